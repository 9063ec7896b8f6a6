/*
 * Defines date and offset layouts, built by appending elements to an ElementList through part
 * helpers such as YearMonthParts and OffsetVariantBuilder; the order of calls sets the order of
 * elements. build copies the list into the format a Layout holds. The builder and layout
 * subclasses add no behaviour and differ only in type. The default layouts come from ModuleFactory
 * lazily, on first access.
 */
package datetime

import app.registry.ModuleFactory
import elements.ElementList
import formatspec.FormatElement

/** Builds a layout's format from the parts appended to [parts]. */
open class LayoutBuilder(val parts: ElementList) {
    /**
     * Copies the elements, so appends made after build don't change a format already built.
     */
    fun build(): List<Any> = parts.elements.toList()
}

class DateLayoutBuilder(parts: ElementList) : LayoutBuilder(parts)
class DateWithOffsetLayoutBuilder(parts: ElementList) : LayoutBuilder(parts)
class OffsetLayoutBuilder(parts: ElementList) : LayoutBuilder(parts)
class YearMonthLayoutBuilder(parts: ElementList) : LayoutBuilder(parts)

class OffsetVariantBuilder(parts: ElementList) : LayoutBuilder(parts) {
    companion object {
        @JvmStatic
        fun appendFirstPart(builder: LayoutBuilder) = builder.parts.append(FormatElement(HoursField(Padding.ZERO)))

        @JvmStatic
        fun appendSecondPart(builder: LayoutBuilder) = builder.parts.append(FormatElement(MinutesField(Padding.ZERO)))
    }
}

/** A layout holds the format that was built. */
open class Layout(val format: List<Any>)

class DateLayout(format: List<Any>) : Layout(format)
class DateWithOffsetLayout(format: List<Any>) : Layout(format)
class OffsetLayout(format: List<Any>) : Layout(format)
class OffsetVariantLayout(format: List<Any>) : Layout(format)
class YearMonthLayout(format: List<Any>) : Layout(format)

enum class Padding { ZERO }

/**
 * Data classes, so two fields with the same padding compare equal.
 */
data class HoursField(val padding: Padding)
data class MinutesField(val padding: Padding)

object YearMonthParts {
    fun year(builder: LayoutBuilder) = builder.parts.append(FormatElement("year"))

    fun month(builder: LayoutBuilder) = builder.parts.append(FormatElement("month"))
}

object DayParts {
    fun day(builder: LayoutBuilder) = builder.parts.append(FormatElement("day"))
}

object DateLayouts {
    val defaultLayout = lazy { ModuleFactory(18)() }
}

object OffsetLayouts {
    /**
     * Built once, on the first read of value, under lazy's default synchronisation; the cast fails
     * at that point if the factory returns another type.
     */
    val defaultLayout = lazy { ModuleFactory(21)() as OffsetLayout }
}
