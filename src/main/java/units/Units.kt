/*
 * Local names for kotlinx-datetime unit types; each alias is the same type, not a wrapper.
 */
package units

import kotlinx.datetime.DateTimeUnit

typealias TimeSpanUnit = DateTimeUnit
typealias DateBasedUnit = DateTimeUnit.DateBased
typealias DayBasedUnit = DateTimeUnit.DayBased
typealias MonthBasedUnit = DateTimeUnit.MonthBased
typealias TimeBasedUnit = DateTimeUnit.TimeBased
