/*
 * Declares an abstract check of whether a target is selected and a method returning its d_2 array.
 */
package app.coroutines;

import m.d_2;

public abstract class ContinuationSelector {
    public abstract boolean isSelected(Object target);

    public abstract d_2[] selectContinuations(Object target);
}
