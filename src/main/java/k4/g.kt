package k4

/** A pair. */
data class g<A, B>(val first: A, val second: B)
