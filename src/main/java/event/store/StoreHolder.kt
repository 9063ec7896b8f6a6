/*
 * Holds one EventStore, the form in which EventStore passes itself to EventStoreTask.
 */
package event.store

import persistence.EventStore

class StoreHolder(val store: EventStore)
