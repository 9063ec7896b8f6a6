/*
 * Moves a geofence's request id across a Parcel in the Play services safe-parcelable layout.
 * writeToParcel frames field 1 inside an object header. CREATOR reads that header back, walks the
 * fields up to its end, keeps field 1 and steps over any other field. A parcel with no field 1
 * gives an empty request id.
 */
package geofence

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter

/**
 * One geofence as Play services marshals it: a safe-parcelable object whose field 1 is the
 * request id. The other fields are skipped.
 */
class GeofenceItem(val requestId: String) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // beginObjectHeader returns the header's position, which finishObjectHeader needs so it
        // can write the object's size once the fields are written.
        val start = SafeParcelWriter.beginObjectHeader(dest)
        SafeParcelWriter.writeString(dest, 1, requestId, false)
        SafeParcelWriter.finishObjectHeader(dest, start)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<GeofenceItem> {
            override fun createFromParcel(parcel: Parcel): GeofenceItem {
                // validateObjectHeader returns the object's end position, and that position bounds
                // the field loop below.
                val end = SafeParcelReader.validateObjectHeader(parcel)
                var requestId = ""
                while (parcel.dataPosition() < end) {
                    val header = SafeParcelReader.readHeader(parcel)
                    if (SafeParcelReader.getFieldId(header) == 1) {
                        requestId = SafeParcelReader.createString(parcel, header)
                    } else {
                        // Unknown fields are stepped over by their header's size, so the parcel
                        // stays aligned for the next field.
                        SafeParcelReader.skipUnknownField(parcel, header)
                    }
                }
                // Throws if reading went past the end position that the header declared.
                SafeParcelReader.ensureAtEnd(parcel, end)
                return GeofenceItem(requestId)
            }

            override fun newArray(size: Int): Array<GeofenceItem?> = arrayOfNulls(size)
        }
    }
}
