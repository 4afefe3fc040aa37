/*
 * Abstract handler whose call takes three typed values and returns nothing.
 */
package tt.butterfly.amicus.Callback;

public abstract class Callback3<T, S, E> {
    public abstract void call (T p1, S p2, E p3);
}
