/*
 * Holds four signed correction bytes read from the first four entries of a raw array. bytes()
 * returns them in the same order, so the two conversions round-trip.
 */
package tt.butterfly.amicus;

public class CalibrationData {
    byte trajectoryCorrection = 0;
    byte spinCorrection = 0;
    byte sideSpinCorrection = 0;
    byte speedCorrection = 0;

    /**
     * raw must have at least four bytes or this throws; any extra bytes are ignored.
     */
    public CalibrationData(byte[] raw){
        trajectoryCorrection = raw[0];
        spinCorrection = raw[1];
        sideSpinCorrection = raw[2];
        speedCorrection = raw[3];
    }
    public byte[] bytes(){
        return new byte[]{trajectoryCorrection,
            spinCorrection,
            sideSpinCorrection,
            speedCorrection
        };
    }
}
