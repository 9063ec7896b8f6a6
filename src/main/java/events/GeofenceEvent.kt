package events

import geofence.GeofenceItem

/**
 * A geofencing event: errorCode is -1 when there is none.
 */
class GeofenceEvent(val errorCode: Int, val geofences: List<GeofenceItem>?)
