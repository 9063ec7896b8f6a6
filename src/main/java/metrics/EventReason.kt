package metrics

/** Why events were dropped. */
enum class EventReason { INVALID_PAYLOD }
