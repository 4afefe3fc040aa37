/*
 * Holds the error byte of a firmware reply, given directly or read from the payload's first byte.
 */
package tt.butterfly.amicus;

public class FirmwareResponse {
    byte error;

    public FirmwareResponse(byte error) {
        this.error = error;
    }

    public FirmwareResponse(byte[] payload) {
        this.error = payload[0];
    }
}
