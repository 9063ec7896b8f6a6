package com.google.android.gms.internal.auth

import datetime.LayoutBuilder
import formatblocks.FormatBlock

/** Keys and the two format steps that the layouts share. */
object n_2 {
    data class Key(val name: String)

    /** A block that parses one of [alternatives], and formats as [primary]. */
    data class Alternatives(val alternatives: List<FormatBlock>, val primary: FormatBlock)

    @JvmStatic
    fun F(name: String) = Key(name)

    /** Appends the literal character [char]. */
    @JvmStatic
    fun S(builder: LayoutBuilder, char: Char) = builder.parts.append(char)

    @JvmStatic
    fun I(builder: LayoutBuilder, alternatives: Array<FormatBlock>, primary: FormatBlock) =
        builder.parts.append(Alternatives(alternatives.toList(), primary))
}
