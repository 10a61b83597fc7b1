/*
 * Pairs a Throwable with another g_2 instance. The four overridden methods pass their arguments
 * straight to that instance and return its result unchanged, so the throwable field is the only
 * data this class adds.
 */
package app.coroutines;

import m.g_2;

import t.p_2;

// Carries a throwable and delegates all context operations to the wrapped context.
public final class ThrowableContext implements g_2 {

    public final Throwable throwable;
    private final g_2 context;

    public ThrowableContext(Throwable throwable, g_2 context) {

        this.throwable = throwable;
        this.context=context;
    }



    @Override
    public Object fold(Object o, p_2 function2) {
        return context.fold(o,function2);
    }

    @Override
    public g_2.b_2 get(g_2.c key) {
        return context.get (key);
    }

    @Override
    public g_2 minusKey(g_2.c key) {
        return context.minusKey(key);
    }

    /**
     * The returned value comes from the wrapped instance, not from a new ThrowableContext, so the
     * throwable is not attached to it.
     */
    @Override
    public g_2 plus(g_2 coroutineContext) {
        return context.plus(coroutineContext);
    }
}
