package tt.butterfly.amicus;

/**
 * Wraps a device reply whose first byte is the error code.
 */
public class AmicusErrorCodeResponse {
    AmicusErrorCode mode;

    public AmicusErrorCodeResponse(byte v)
    {
        mode = new AmicusErrorCode(v);
    }

    public AmicusErrorCodeResponse(byte[] r)
    {
        // Reads only r[0]; an empty array throws, and later bytes are ignored.
        mode = new AmicusErrorCode(r[0]);
    }

    public boolean ok()
    {
        return mode.ok();
    }

    public String description()
    {
        return mode.description();
    }

    public AmicusErrorCode asError()
    {
        return this.mode;
    }
}
