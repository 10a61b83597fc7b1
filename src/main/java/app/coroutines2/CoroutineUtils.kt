package app.coroutines2

import B.s0
import B.v_2
import kotlinx.coroutines.internal.D_2
import kotlinx.coroutines.internal.x_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.h_2
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Runs this block right away in the current thread with [receiver], using the context of [completion].
 * Unless the block suspends, [completion] is resumed with its result or with the exception it threw.
 */
public fun <R, T> (suspend R.() -> T).startCoroutine(
    receiver: R,
    completion: Continuation<T>
) {
    // The value returned here is what [completion] gets resumed with, both below and when the
    // block suspends and finishes later.
    val actualCompletion = h_2.a(completion)
    val result = try {
        val context = completion.context
        // The value saved here is handed back in the finally below, so it is put back whether the
        // block returns, suspends or throws.
        val oldValue = D_2.c(context, null)
        try {
            @Suppress("UNCHECKED_CAST")
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            D_2.a(context, oldValue)
        }
    } catch (e: Throwable) {
        // A throw from the block or from the finally goes to the completion, not the caller. The
        // return keeps it from being resumed a second time.
        actualCompletion.resumeWithException(e)
        return
    }
    // On COROUTINE_SUSPENDED the block resumes the completion itself later, so resuming here would
    // resume it twice.
    if (result !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        actualCompletion.resume(result as T)
    }
}

/**
 * Runs [block] right away with [receiver] as part of [coroutineScope] and returns its final value,
 * or [COROUTINE_SUSPENDED] when the block or the scope is not done yet.
 */
public fun <R, T> startUndispatched(coroutineScope: x_2<T>, receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        @Suppress("UNCHECKED_CAST")
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, coroutineScope)
    } catch (e: Throwable) {
        // A throw is wrapped so it takes the same path through c0 as a normal result.
        v_2(e)
    }
    if (result === COROUTINE_SUSPENDED) {
        return COROUTINE_SUSPENDED
    }
    val state = coroutineScope.c0(result)
    // the scope still has to wait before it can complete
    if (state === s0.b) {
        return COROUTINE_SUSPENDED
    }
    // The exception is rethrown to the caller instead of being returned as a value.
    if (state is v_2) {
        throw state.a
    }
    return s0.h(state)
}
