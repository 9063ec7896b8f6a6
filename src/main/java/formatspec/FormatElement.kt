package formatspec

/** One field of a format. */
data class FormatElement(val field: Any)
