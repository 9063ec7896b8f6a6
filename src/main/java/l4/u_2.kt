package l4

import k4.g

object u_2 {
    /** A map of the pairs, in their order. */
    @JvmStatic
    fun X(pairs: Array<out g<*, *>>): Map<Any?, Any?> = pairs.associate { it.first to it.second }
}
