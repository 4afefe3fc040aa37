/*
 * Abstract handler whose call maps one value to a CommandHandlerResponse.
 */
package tt.butterfly.amicus.Callback;

import tt.butterfly.amicus.CommandHandlerResponse;

public abstract class CallbackResponse<T> {
    public abstract CommandHandlerResponse call (T value);
}
