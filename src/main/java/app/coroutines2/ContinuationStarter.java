/*
 * Starts a continuation, or a p_2 with a receiver, and turns any throwable raised while starting
 * into a failure for the completion. Both start paths pass their input through n.b_2 helpers and
 * then into a g_2 call with k_2.a(r_2.a). Their catch blocks call resumeWithException, which
 * resumes the completion with the failure and then rethrows it without a checked declaration.
 * startCoroutineDefault only adjusts the handler argument before delegating to startCoroutine.
 */
package app.coroutines2;

import k.k_2;
import k.l_2;
import k.r_2;

import kotlinx.coroutines.internal.g_2;

import m.d_2;

import t.p_2;

public abstract class ContinuationStarter {

    // Resumes the continuation with the failure, then rethrows it.
    private static final void resumeWithException(d_2 continuation, Throwable exception) {
        try {
            k_2.a_2 companion = k_2.e;
            continuation.resumeWith(k_2.a(l_2.a(exception)));
            // This throw lands in the catch below, which rethrows it unchanged; if resumeWith
            // itself throws, that throwable is rethrown instead.
            throw exception;
        } catch (Throwable thrown) {

                // rethrow always throws; writing throw here just ends the branch as far as Java's
                // flow rules can see.
                throw rethrow(thrown);

        }

    }

    public static final void startContinuation(d_2 continuation, d_2 completion) {
        try {
            d_2 intercepted = n.b_2.b(continuation);
            k_2.a_2 companion = k_2.e;
            g_2.c(intercepted, k_2.a(r_2.a), null, 2, null);
        } catch (Throwable e) {
            // The completion is resumed with the failure, and the same throwable then propagates
            // out of this method.
            resumeWithException(completion, e);
        }
    }

    public static final void startCoroutine(
            p_2 function2, Object receiver, d_2 completion, t.l_2 onUnhandledException) {

        try {
            d_2 intercepted = n.b_2.b(n.b_2.a(function2, receiver, completion));
            r_2 unit = r_2.a;
            k_2.a_2 companion = k_2.e;
            g_2.b(intercepted, k_2.a(unit), onUnhandledException);
        } catch (Throwable e) {

                resumeWithException(completion, e);

        }

    }

    public static void startCoroutineDefault(p_2 function2,
                                             Object receiver, d_2 completion,
                                             t.l_2 onUnhandledException, int mask, Object marker) {
        // Bit value 4 in mask drops the supplied handler: mask 5 has that bit set, so null is
        // passed on, while mask 3 keeps the handler.
        if ((mask & 4) != 0) {
            onUnhandledException = null;
        }

        startCoroutine(function2, receiver, completion, onUnhandledException);
    }

    // Throws any throwable without declaring it as checked.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at run time, so a checked throwable passes through a
        // method that declares only the generic T.
        throw (T) thrown;
    }
}
