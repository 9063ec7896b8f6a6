package q4

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * The base of a suspension state: built on its caller's state, which it resumes with what
 * invokeSuspend gives once that no longer suspends. A failure skips invokeSuspend and goes on up.
 * Built directly on a coroutine, it hands the coroutine the value inside a finished result.
 */
open class c_2(private val completion: Continuation<Any?>) : Continuation<Any?> {
    override val context: CoroutineContext get() = completion.context

    @Throws(Exception::class)
    open fun invokeSuspend(result: Any?): Any? = k4.i.unwrap(result)

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            val value = invokeSuspend(result.getOrThrow())
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (error: Throwable) {
            Result.failure(error)
        }
        completion.resumeWith(outcome)
    }
}

/** Runs a call that takes a suspension state, from a coroutine. */
suspend fun suspending(call: (c_2) -> Any?): Any? = suspendCoroutineUninterceptedOrReturn { caller ->
    k4.i.unwrap(call(c_2(caller.intercepted())))
}
