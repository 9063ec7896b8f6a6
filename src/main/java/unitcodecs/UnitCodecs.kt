/*
 * Exposes the kotlinx-datetime serializers for day-based, month-based and time-based units as
 * static INSTANCE fields, each typed as a plain KSerializer. Each holder class has no members
 * besides its companion field, so each holder only points at the library's serializer object.
 */
package unitcodecs

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.serializers.DayBasedDateTimeUnitSerializer
import kotlinx.datetime.serializers.MonthBasedDateTimeUnitSerializer
import kotlinx.datetime.serializers.TimeBasedDateTimeUnitSerializer
import kotlinx.serialization.KSerializer

class DayBasedUnitCodec {
    companion object {
        @JvmField
        val INSTANCE: KSerializer<DateTimeUnit.DayBased> = DayBasedDateTimeUnitSerializer
    }
}

class MonthBasedUnitCodec {
    companion object {
        @JvmField
        val INSTANCE: KSerializer<DateTimeUnit.MonthBased> = MonthBasedDateTimeUnitSerializer
    }
}

class TimeBasedUnitCodec {
    companion object {
        @JvmField
        val INSTANCE: KSerializer<DateTimeUnit.TimeBased> = TimeBasedDateTimeUnitSerializer
    }
}
