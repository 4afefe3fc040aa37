/*
 * Abstract one-argument handler whose call takes a value and returns nothing.
 */
package tt.butterfly.amicus.Callback;

public abstract class Callback <T> {
    public abstract void call (T value);
}
