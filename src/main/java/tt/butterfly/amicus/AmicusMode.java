/*
 * Holds one robot mode byte, read from a single byte or from the first byte of a response, and
 * compares it with the named mode constants.
 */
package tt.butterfly.amicus;

public class AmicusMode {

    public AmicusMode(byte m)
    {
        mode = m;
    }

    public AmicusMode(byte[] m)
    {
        mode = m[0];
    }

    /**
     * Returns a new one-element array on each call, so a caller can change it without touching
     * mode.
     */
    public byte[] bytes()
    {
        return new byte[]{mode};
    }
    byte mode;
    public final static byte // the mode
            stepperMotorInitialization = (byte)0,
            headMotorInitialization = (byte) 1,
            stopped = (byte) 2,
            playing = (byte) 3,
            stopping = (byte) 4,
            rfu0 = (byte) 5,
            bootLoader0Mode = (byte) 6,
            ballJammedFirst = (byte) 7,
            ballJammedTryToRelease = (byte) 8,
            rfu2 = (byte) 9,
            ballJammedPermanentlyPlayDisabled = (byte) 10,
            cycleWait = (byte) 11,
            headMotorRecalibrationMode = (byte) 12,
            rfTransmitterLearningMode = (byte) 13,
            bootLoaderMode = (byte) 0x40;
    public boolean equals(byte o)
    {
        return (mode==o);
    }

    /**
     * Matches another AmicusMode, or a boxed Byte, by its byte value. Any other type, including
     * Integer, gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof AmicusMode)
            return mode == ((AmicusMode) o).mode;
        else if (o instanceof Byte)
            return mode == ((Byte)o).byteValue();
        else
            return false;
    }
}
