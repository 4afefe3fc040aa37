/*
 * Carries either a value or a failure. The success and failure factories set isSuccess, and
 * failure also sets an AmicusError and an optional message.
 */
package tt.butterfly.amicus.Callback;

import tt.butterfly.amicus.AmicusError;

public class ResultOrError<T> {
    public T value;
    public boolean isSuccess = false;
    /**
     * Package-private, so code outside this package can reach only value, isSuccess and
     * errorMessage.
     */
    AmicusError error;
    public String errorMessage = null;

    public static <T> ResultOrError<T> success(T value) {
        ResultOrError<T> res = new ResultOrError<T>();
        res.value = value;
        res.isSuccess = true;
        return res;
    }

    public static <T> ResultOrError<T> failure(AmicusError error) {
        return ResultOrError.failure(error, null);
    }

    public static <T> ResultOrError<T> failure(AmicusError error, String errorMessage) {
        ResultOrError<T> res = new ResultOrError<T>();

        res.error = error;
        res.isSuccess = false;
        // A null message leaves errorMessage at its null default, which is what the one-argument
        // failure relies on.
        if (errorMessage != null)
            res.errorMessage = errorMessage;

        return res;
    }
}
