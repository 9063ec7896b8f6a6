/*
 * Steps shared by layout builders: appending a literal character, and appending a block that
 * parses one of several forms and formats with its primary.
 */
package datetime

import formatblocks.FormatBlock

/** The two format steps that the layouts share. */
object FormatSteps {
    /** A block that parses one of [alternatives], and formats as [primary]. */
    data class Alternatives(val alternatives: List<FormatBlock>, val primary: FormatBlock)

    /** Appends the literal character [char]. */
    @JvmStatic
    fun char(builder: LayoutBuilder, char: Char) = builder.parts.append(char)

    /**
     * Copies the array into a list, so later changes to the array don't affect the appended step.
     */
    @JvmStatic
    fun alternativeParsing(builder: LayoutBuilder, alternatives: Array<FormatBlock>, primary: FormatBlock) =
        builder.parts.append(Alternatives(alternatives.toList(), primary))
}
