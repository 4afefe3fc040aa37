/*
 * Abstract callback that hands one typed value to onNameEntered.
 */
package tt.butterfly.amicus.util;

public abstract class ValueCallback<T> {
    public abstract void onNameEntered(T value);
}
