/*
 * Abstract converter whose call turns a T input into a ResultOrError of S.
 */
package tt.butterfly.amicus.Callback;

public abstract class CallbackResultOrError<T, S> {
    public abstract ResultOrError<S> call (T p);
}
