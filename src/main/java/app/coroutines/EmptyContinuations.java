/*
 * Exposes one shared zero-length d_2 array as a constant.
 */
package app.coroutines;

import m.d_2;

public abstract class EmptyContinuations {
    public static final d_2[] emptyContinuations = new d_2[]{};
}
