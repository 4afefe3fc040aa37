/*
 * Wraps one status byte in an AmicusErrorCode, taken either directly or from the first element of
 * a response array, and forwards ok, description and asError to it.
 */
package tt.butterfly.amicus;

public class AmicusErrorCodeResponse {
    AmicusErrorCode errorCode;

    public AmicusErrorCodeResponse(byte v)
    {
        errorCode = new AmicusErrorCode(v);
    }

    public AmicusErrorCodeResponse(byte[] r)
    {
        errorCode = new AmicusErrorCode(r[0]);
    }

    public boolean ok()
    {
        return errorCode.ok();
    }

    public String description()
    {
        return errorCode.description();
    }

    public AmicusErrorCode asError()
    {
        return this.errorCode;
    }
}
