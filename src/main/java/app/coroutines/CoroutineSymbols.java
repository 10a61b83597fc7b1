/*
 * Holds three static Symbol constants labelled NULL, UNINITIALIZED and DONE, each created once
 * when the class initializes.
 */
package app.coroutines;

import kotlinx.coroutines.internal.Symbol;

public abstract class CoroutineSymbols {
    public static final Symbol nullSymbol = new Symbol("NULL");
    public static final Symbol uninitializedSymbol = new Symbol("UNINITIALIZED");
    public static final Symbol doneSymbol = new Symbol("DONE");
}
