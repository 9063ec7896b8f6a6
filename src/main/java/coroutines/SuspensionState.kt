/*
 * Lets calls that take a SuspensionState be used from coroutines. A state wraps its caller's
 * continuation; when resumed, it runs invokeSuspend and passes the outcome up unless that parks
 * again. suspending starts such a chain from a suspend function.
 */
package coroutines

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
open class SuspensionState(private val completion: Continuation<Any?>) : Continuation<Any?> {
    /**
     * Shares the caller's context, so the dispatcher and job come from the coroutine at the top of
     * the chain.
     */
    override val context: CoroutineContext get() = completion.context

    @Throws(Exception::class)
    open fun invokeSuspend(result: Any?): Any? = WrappedResult.unwrap(result)

    override fun resumeWith(result: Result<Any?>) {
        val outcome = try {
            val value = invokeSuspend(result.getOrThrow())
            // A step that parks will be resumed again later, so nothing is passed up yet.
            if (value === COROUTINE_SUSPENDED) return
            Result.success(value)
        } catch (error: Throwable) {
            Result.failure(error)
        }
        completion.resumeWith(outcome)
    }
}

/** Runs a call that takes a suspension state, from a coroutine. */
suspend fun suspending(call: (SuspensionState) -> Any?): Any? = suspendCoroutineUninterceptedOrReturn { caller ->
    WrappedResult.unwrap(call(SuspensionState(caller.intercepted())))
}
