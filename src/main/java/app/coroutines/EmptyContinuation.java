/*
 * A singleton whose resumeWith ignores every result passed to it and whose getContext always
 * returns the value read from h_2.e.
 */
package app.coroutines;

import m.d_2;
import m.g_2;
import m.h_2;

final class EmptyContinuation implements d_2 {
    public static final EmptyContinuation instance;
    private static final g_2 emptyContext;

    private EmptyContinuation() {
    }

    @Override
    public g_2 getContext() {
        return emptyContext;
    }

    /**
     * Has an empty body, so any result given here, success or failure, is dropped.
     */
    @Override
    public void resumeWith(Object result) {
    }

    static {
        // The static initializer sets both fields once, and the private constructor stops any
        // other instance from being made.
        EmptyContinuation continuation = new EmptyContinuation();
        instance = continuation;
        emptyContext = h_2.e;
    }
}
