/*
 * Abstract handler whose call takes two typed values and returns nothing.
 */
package tt.butterfly.amicus.Callback;

public abstract class Callback2<T, S> {
    public abstract void call (T p1, S p2);
}
