/*
 * Names the known status bytes. AmicusErrorCode counts both ok and ok_old as success and the rest
 * as errors.
 */
package tt.butterfly.amicus;

public enum AmicusErrorCodeValues {
    ok((byte)0xF0),
    ok_old((byte)0x00),
    invalidBallState((byte)0xF1),
    invalidBallNumber((byte)0xF2),
    invalidBallParameter((byte)0xF3),
    cannotPlay((byte)0xF4),
    cannotSet((byte)0xFA);


    private byte value;
    AmicusErrorCodeValues(byte i)
    {
        value = i;
    }
    public byte getValue()
    {
        return value;
    }

}
