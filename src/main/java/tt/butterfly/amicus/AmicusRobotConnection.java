/*
 * Declares the operations on one connected robot. Most commands return a jdeferred Promise.
 * Ball-play counts, memory-slot reads, remote-learning results and firmware progress arrive
 * through callbacks instead. Listeners registered with add and remove receive rssiChanged notices.
 */
package tt.butterfly.amicus;

import java.util.ArrayList;

import org.jdeferred.Promise;

import tt.butterfly.amicus.Callback.Callback;
import tt.butterfly.amicus.Callback.Callback2;
import tt.butterfly.amicus.Callback.Callback3;

interface AmicusRobotConnection {

    public String getName();

    public void batch(Callback<AmicusRobotConnection> run);

    public boolean isConnected();

    public void updateRSSI();

    public int getRssi();

    public void add(AmicusRobotConnectionListener listener);

    public void remove(AmicusRobotConnectionListener listener);

    public Promise queryMode();

    public Promise identifyRobot();

    public void onBallPlay(Callback2<Integer, Integer> ballsPlayed);

    public Promise selectBall(byte ballNum);

    public Promise adjustAllBalls(BallParameter p, BallParameterChange direction);

    public Promise setBall(BallData data);

    public Promise clearMemorySlot(byte slot);

    public Promise startSample();

    public Promise stopSample();

    public Promise startPlay();

    public Promise stopPlay();

    public Promise startSequencePlay();

    public Promise stopSequencePlay();

    public Promise startCalibration();

    public Promise stopCalibration(boolean save);

    public Promise resetHead();

    public Promise setBallsPerMin(int percent);

    public Promise getBallsPerMin();

    public Promise setRemoteState(AmicusTransmitterState state, Callback<Integer> callback);

    /**
     * Takes separate Integer callbacks for the error and success paths, as well as returning a
     * Promise.
     */
    public Promise startRemoteLearn(Callback<Integer> onError, Callback<Integer> onSuccess);

    /**
     * Unlike setMemorySlot, which returns a Promise, reading a slot hands the MemorySlotData to
     * onGet.
     */
    public void getMemorySlot(byte slot, Callback<MemorySlotData> onGet);

    public Promise setMemorySlot(byte slot, MemorySlotData data);

    public Promise applyCalibrationCorrection(CalibrationData data);

    /**
     * Reports progress through a three-argument callback that takes a Double and two Strings.
     */
    public Promise updateFirmware(byte[] firmwareData, Callback3<Double, String, String> onProgress);

    public Promise setRandomMode(AmicusRandomMode value);

    public Promise downloadSequence(ArrayList<MemorySlotData> memorySlots);

    public Promise download(ArrayList<BallData> balls);


}
