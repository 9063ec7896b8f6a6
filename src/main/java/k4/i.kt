package k4

/** A finished value, wrapped as a result. */
class i(@JvmField val value: Any?) {
    companion object {
        /** The value inside a wrapped result; anything else as it is. */
        @JvmStatic
        fun unwrap(result: Any?): Any? = if (result is i) result.value else result
    }
}
