/*
 * Maps the three transmitter states to their byte values, which getValue returns.
 */
package tt.butterfly.amicus;

enum AmicusTransmitterState {
    disabled((byte)0),
    messageOnly((byte)1),
    canControl((byte)2);

    private byte value;
    AmicusTransmitterState(byte i)
    {
        value = i;
    }
    public byte getValue()
    {
        return value;
    }
}
