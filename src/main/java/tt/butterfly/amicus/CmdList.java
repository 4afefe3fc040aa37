/*
 * Defines the robot protocol's one-byte command codes as named constants of a small value class.
 * The class does not override equals, so compare two commands by getValue() rather than by
 * reference unless both come from these constants. The constructor is public, so codes outside
 * this list can also be built.
 */
package tt.butterfly.amicus;

class CmdList {
        /**
         * Codes from 0x00 to 0x07 cover robot identity, reset, head recalibration, statistics,
         * mode query and error reports.
         */
        final static CmdList nop = new CmdList((byte) 0x00);
        final static CmdList identifyRobot = new CmdList((byte) 0x01);
        final static CmdList resetRobot = new CmdList((byte) 0x02);
        final static CmdList recalibrateHead = new CmdList((byte) 0x03);
        final static CmdList getPlayStatistics = new CmdList((byte) 0x04);
        final static CmdList queryAmicusMode = new CmdList((byte) 0x05);
        final static CmdList amicusError = new CmdList((byte) 0x07);

        /**
         * The 0x1x codes select balls, set or read their properties and step a parameter.
         */
        final static CmdList setBallState = new CmdList((byte) 0x10);
        final static CmdList selectBall = new CmdList((byte) 0x11);
        final static CmdList setBallProperties = new CmdList((byte) 0x12);
        final static CmdList getBallProperties = new CmdList((byte) 0x13);
        final static CmdList setAllBalls = new CmdList((byte) 0x14);
        final static CmdList stepParameter = new CmdList((byte) 0x15);

        /**
         * These codes wrap calibration: enter the mode, send the data, then exit.
         */
        final static CmdList enterCalibrationMode = new CmdList((byte) 0x18);
        final static CmdList setCalibrationData = new CmdList((byte) 0x19);
        final static CmdList exitCalibrationMode = new CmdList((byte) 0x1A);

        /**
         * The 0x2x codes control play, ball rate, sampling, random and cycle timing, memory and
         * cluster play, and report the ball now playing.
         */
        final static CmdList startPlay = new CmdList((byte) 0x20);
        final static CmdList stopPlay = new CmdList((byte) 0x21);
        final static CmdList setBallPerMin = new CmdList((byte) 0x22);
        final static CmdList startSample = new CmdList((byte) 0x23);
        final static CmdList stopSample = new CmdList((byte) 0x24);
        final static CmdList randomMode = new CmdList((byte)0x25);
        final static CmdList setPlaceType = new CmdList((byte)0x26);
        final static CmdList setCycleTimer = new CmdList((byte) 0x27);
        final static CmdList selectBaseMemory = new CmdList((byte)0x28);
        final static CmdList startClusterPlay = new CmdList((byte)0x29);
        final static CmdList quitMemoryPlay = new CmdList((byte)0x2a);
        final static CmdList getBallPerMin = new CmdList((byte)0x2b);
        final static CmdList playingBall = new CmdList((byte)0x2c);

        /**
         * The 0x3x codes start memory programs and write, read, clear or copy memory.
         */
        final static CmdList startMemoryProgram = new CmdList((byte) 0x30);
        final static CmdList writeBaseMemory = new CmdList((byte) 0x31);
        final static CmdList clearBaseMemory = new CmdList((byte) 0x32);
        final static CmdList readBaseMemory = new CmdList((byte) 0x33);
        final static CmdList clearClusterMemory = new CmdList((byte) 0x35);
        final static CmdList copyBaseMemory = new CmdList((byte) 0x38);

        /**
         * The 0x4x codes run the firmware update steps: bootloader, packet and start.
         */
        final static CmdList startBootloader = new CmdList((byte) 0x40);
        final static CmdList sendFirmwarePacket = new CmdList((byte) 0x41);
        final static CmdList startFirmware = new CmdList((byte) 0x42);

        /**
         * The 0x5x codes drive learning the remote and its actions.
         */
        final static CmdList startRemoteLearn = new CmdList((byte) 0x50);
        final static CmdList remoteLearnTime = new CmdList((byte) 0x51);
        final static CmdList remoteStored =  new CmdList((byte) 0x52);
        final static CmdList finishRemoteLearn = new CmdList((byte) 0x53);
        final static CmdList remoteAction = new CmdList((byte) 0x54);
        final static CmdList changeRemoteState = new CmdList((byte) 0x55);

        /**
         * Codes above 0x7F become negative after the cast: 0x82 is stored as -126.
         */
        final static CmdList pingBLE = new CmdList((byte) 0x82);

        /**
         * 0xFF is stored as -1, so a check against it must use the signed byte value.
         */
        final static CmdList invalidPacket = new CmdList((byte) 0xFF);


        private final byte value;

        public CmdList(byte code){
            value = code;
        }

        public byte getValue(){
            return value;
        }
    }
