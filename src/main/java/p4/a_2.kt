package p4

object a_2 {
    /** What a call returns when it suspended; Kotlin's own marker. */
    @JvmField
    val COROUTINE_SUSPENDED: Any = kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
}
