/*
 * Drives MainActivity under Robolectric against the StandInRobot that RobotTests puts in range.
 * Each test builds the activity with start(), then moves the main looper on with idle, run or
 * until while the robot answers the app's GATT traffic on its binder thread. It then checks both
 * the robot's recorded state and the widgets. The helpers reach into the activity's fields and
 * find views by id, so they work only while ac is set, and the control-screen helpers only while
 * that screen is up.
 */
package tt.butterfly.amicus;

import static tt.butterfly.amicus.RobotTests.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RobotJobsTest {
    StandInRobot robot;
    ActivityController<MainActivity> ac;

    @Before
    public void setUp() {
        // Storage permissions come on top of the Bluetooth ones, so the firmware test can write
        // its image to external storage and the app can read it there.
        robot = robotInRange(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // The clock runs while the activity is still up, so the app handles the lost link before
        // stop() tears the activity down.
        robotLeaves();
        stop();
    }

    void stop() {
        // ac is null when the test never started the activity or already stopped it, and resetting
        // it keeps a second call harmless.
        if (ac != null) ac.pause().stop().destroy();
        ac = null;
        idle(500);
    }

    void start() {
        ac = Robolectric.buildActivity(MainActivity.class).setup();
    }

    AHBottomNavigation nav() {
        return ac.get().findViewById(R.id.navigation);
    }

    int icon() {
        // drawableRes is private in the tab item; reading it tells ic_amicus from
        // ic_amicus_connected on the Robot tab.
        return ReflectionHelpers.getField(nav().getItem(1), "drawableRes");
    }

    BleAmicusRobotManager manager() {
        return (BleAmicusRobotManager) ac.get().getRobotManager();
    }

    RobotFragment robots() {
        return (RobotFragment) ac.get().fragmentManager.getFragment(1, 0);
    }

    RecyclerView list() {
        return robots().getView().findViewById(R.id.list);
    }

    String pref() {
        return ac.get().getPreferences(0).getString(ac.get().getString(R.string.pref_connected_robot), null);
    }

    View view(int id) {
        // control() turns null once the link is lost, so view, click and text work only while the
        // control screen is shown.
        return control().getView().findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idle(0);
    }

    TextView text(int id) {
        return (TextView) view(id);
    }

    RobotControlFragement control() {
        return ac.get().robotEditor;
    }

    boolean ready() {
        return control() != null && control().identified && control().isVisible();
    }

    void tapConnect() {
        list().getChildAt(0).findViewById(R.id.robotConnectButton).performClick();
    }

    /** Robot tab, the listed robot's Connect button, until the control screen is up and the link's handshake is done. */
    void connect() {
        nav().getViewAtPosition(1).performClick();
        until("robot listed", () -> list().getChildCount() == 1);
        tapConnect();
        until("control screen", this::ready);
        // getReceived lists each command code the robot parsed, so this waits until the app has
        // queried the robot's mode.
        until("handshake", () -> robot.getReceived().contains(CmdList.queryAmicusMode.getValue()));
    }

    @Test
    public void j11ScanConnectRememberReconnectAndLose() {
        start();
        BleAmicusRobotManager closed = manager();
        // 5.7 s places the teardown inside the scan's pause, as the next comment says; the manager
        // captured above must end stopped rather than scan again once the pause is over.
        idle(5700);
        stop(); // in the scan's one-second pause
        idle(1500);
        assertEquals(BleAmicusRobotManager.ScanningState.stopped, closed.mScanningState);

        // the robot is switched off just as Connect is tapped: the link waits
        start();
        nav().getViewAtPosition(1).performClick();
        until("robot listed", () -> list().getChildCount() == 1);
        // Out of range, the robot ignores connectGatt, so the app's link gets no callback at all.
        robot.goOutOfRange();
        tapConnect();
        BluetoothGatt waiting = manager().connectedGatt;
        // 20 s pass with no connection callback. The second tap must close the waiting gatt, and
        // stopping the activity must close the one opened next.
        idle(20000);
        tapConnect(); // the button is back: tapped again
        assertTrue(shadowOf(waiting).isClosed());
        waiting = manager().connectedGatt;
        stop();
        assertTrue(shadowOf(waiting).isClosed());
        robot.comeBack();

        start();
        connect();
        View row = list().getChildAt(0);
        assertEquals("Robot 1", ((TextView) row.findViewById(R.id.robotName)).getText().toString());
        assertTrue(robot.isConnected());
        assertEquals(R.drawable.ic_amicus_connected, icon());
        assertEquals(ADDRESS, pref());

        stop();
        start();
        // There is no tap here: the address remembered in preferences alone must bring the link
        // back after the activity is rebuilt.
        until("reconnected", () -> manager().isConnected() && robot.isConnected());
        assertEquals(R.drawable.ic_amicus_connected, icon());
        ac.pause().stop();
        run(200);
        // The activity is only paused and stopped, for 200 ms; the link must be up again at once
        // and still up 1.5 s later.
        ac.restart().resume(); // back within a second
        until("reconnected at once", () -> manager().isConnected() && robot.isConnected());
        run(1500);
        assertTrue(robot.isConnected());

        nav().getViewAtPosition(1).performClick();
        until("control screen", this::ready);
        robot.goOutOfRange();
        // Losing the link must close the control screen, switch the tab icon back and restart
        // scanning.
        until("disconnected", () -> !manager().isConnected() && control() == null);
        assertEquals(R.drawable.ic_amicus, icon());
        assertEquals(BleAmicusRobotManager.ScanningState.scanning, manager().mScanningState);
        assertEquals(View.VISIBLE, robots().getView().findViewById(R.id.scanning).getVisibility());

        // the list keeps following the scan once its rows were redrawn
        for (String name : new String[]{"Robot 2", "Robot 3"}) {
            // charAt(6) is the name's digit, so "Robot 2" gets AA:BB:CC:DD:EE:02.
            new StandInRobot(name, "AA:BB:CC:DD:EE:0" + name.charAt(6));
            until(name + " listed", () -> robots().adapter.robots.stream().anyMatch(r -> name.equals(r.getName())));
        }
        robot.comeBack();
        until("back", () -> manager().isConnected() && robot.isConnected());
        BluetoothGatt link = manager().connectedGatt;
        // The call goes through the Tap the robot installed, so the app gets a disconnect with a
        // non-zero status on the binder thread, while the shadow link itself is left open.
        shadowOf(link).getGattCallback().onConnectionStateChange(link, 8, BluetoothProfile.STATE_DISCONNECTED); // the link times out
        // The app must close that gatt and hold a different one in connectedGatt.
        until("timed-out link dropped", () -> shadowOf(link).isClosed() && manager().connectedGatt != link);
    }

    @Test
    public void j12ControlScreenShowsRobotAndDisconnectForgets() {
        // Hardware 0x21 shows as 2.1, one digit per nibble, and firmware 5 and 17 as 5.17. Serial
        // 4660 (0x1234) travels as its low byte, then its high byte.
        robot.setDeviceInfo(0x21, 3, 5, 17, 4660);
        start();
        connect();
        assertEquals("Robot 1", text(R.id.robotControlName).getText().toString());
        assertEquals("Hardware version: 2.1\nFirmware version: 5.17\nSerial number: 4660\nBootloader version: 3",
                text(R.id.robotControlVersions).getText().toString());
        View signal = view(R.id.robotControlSignalStrength);
        robot.setRssi(-77);
        // signalStr is a private field of the widget; the app must read the new RSSI from the
        // link, which setRssi also updates.
        until("rssi shown", () -> "-77".equals(ReflectionHelpers.getField(signal, "signalStr")));

        click(R.id.robotControlDisconnect);
        until("disconnected", () -> !robot.isConnected() && control() == null);
        // Forgetting writes an empty string, not a removed key.
        assertEquals("", pref());
        // 8 s pass with the robot still advertising: a forgotten robot must not be reconnected.
        run(8000);
        assertFalse(robot.isConnected());
        assertFalse(manager().isConnected());
    }

    byte[] image(int size) throws Exception {
        // Each call overwrites the previous image at this path.
        File f = new File(Environment.getExternalStorageDirectory(), "Amicus/firmware.bin");
        f.getParentFile().mkdirs();
        byte[] b = new byte[size];
        // The i / 128 term shifts each 128-byte block, so swapped packets would differ: index 128
        // gives 897, stored as its low byte 129.
        for (int i = 0; i < size; i++) b[i] = (byte) (i * 7 + i / 128);
        Files.write(f.toPath(), b);
        return b;
    }

    ProgressDialog update() {
        // Opens the confirmation, accepts it with the positive button, then returns the progress
        // dialog the app shows next.
        click(R.id.robotControlFirmwareUpdate);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    static String message(ProgressDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    @Test
    public void j13FirmwareUpdateSendsAlignedImageInOrder() throws Exception {
        start();
        connect();
        byte[] img = image(5 * 128);
        ProgressDialog d = update();
        until("uploaded", () -> robot.getFirmwarePackets().size() == 5 && robot.getMode() == AmicusMode.stopped);
        run(3000);
        assertEquals(View.VISIBLE, d.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        assertEquals("Updated sucessfully", message(d));
        List<byte[]> packets = robot.getFirmwarePackets();
        for (int i = 0; i < 5; i++) {
            // The packet index is little-endian in bytes 0 and 1.
            assertEquals(i, packets.get(i)[0] | packets.get(i)[1] << 8);
            assertArrayEquals(Arrays.copyOfRange(img, i * 128, i * 128 + 128), Arrays.copyOfRange(packets.get(i), 2, 130));
        }

        // 389 bytes is not a multiple of 128. The app must refuse before entering the bootloader,
        // so the count stays 5, the mode stays stopped and the link stays up.
        image(3 * 128 + 5);
        ProgressDialog u = update();
        until("refused", () -> message(u).startsWith("Error during update:"));
        assertEquals(View.VISIBLE, u.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        run(7000);
        assertEquals(5, robot.getFirmwarePackets().size());
        assertEquals(AmicusMode.stopped, robot.getMode());
        assertTrue(robot.isConnected());

        // the robot reports an error instead of entering its bootloader: the failure comes on the link's thread
        image(2 * 128);
        ProgressDialog f = update();
        // raiseError stops the robot, marks it jammed and pushes amicusError with code 5.
        robot.raiseError((byte) 0x05);
        until("failed", () -> message(f).equals("Error during update:Bootloader mode failed"));
        assertEquals(View.VISIBLE, f.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void j14LearnRemote() {
        start();
        connect();
        TextView learn = text(R.id.robotControlLearnRemote);
        click(R.id.robotControlLearnRemote);
        // The robot pushes its remaining seconds once a second, starting at 10, so 8 shows two
        // ticks later.
        until("countdown", () -> learn.getText().toString().equals("Learning (10 secs.)"));
        until("countdown runs", () -> learn.getText().toString().equals("Learning (8 secs.)"));
        robot.pressRemoteKey(3);
        until("stored toast", () -> "Stored button 3".equals(ShadowToast.getTextOfLatestToast()));
        // After the count reaches 0, the robot pushes finishRemoteLearn.
        until("learning ends", () -> !robot.isLearning() && learn.getText().toString().equals("Learn remote")
                && robot.getRemoteState() == AmicusTransmitterState.disabled.getValue());
    }

    String[] shown() {
        return new String[]{text(R.id.lblHeightValue).getText().toString(), text(R.id.lblTopSpinValue).getText().toString(),
                text(R.id.lblSideSpinValue).getText().toString(), text(R.id.lblSpeedValue).getText().toString()};
    }

    /** Clicks a +/- button until the robot and the labels hold the corrections (height, spin, side spin, speed). */
    void adjust(int button, int... c) {
        click(button);
        // The robot gets each step at once, so its bytes match before anything is saved.
        byte[] b = {(byte) c[0], (byte) c[1], (byte) c[2], (byte) c[3]};
        String[] t = {"" + c[0], "" + c[1], "" + c[2], "" + c[3]};
        until("corrections", () -> Arrays.equals(b, robot.getCalibration()) && Arrays.equals(t, shown()));
    }

    void calibrate() {
        click(R.id.robotControlCalibrate);
        click(R.id.btnGoToPage2);
    }

    @Test
    public void j15CalibrationAdjustSaveAndCancel() {
        robot.setCalibration(1, -2, 3, 4);
        start();
        connect();
        calibrate();
        until("corrections shown", () -> Arrays.equals(new String[]{"1", "-2", "3", "4"}, shown()));
        // Starting from 1, -2, 3, 4: height goes from 1 to 2, then speed from 4 to 3, top spin
        // from -2 to -1, and side spin from 3 to 2.
        adjust(R.id.btnHeightInc, 2, -2, 3, 4);
        adjust(R.id.btnSpeedDec, 2, -2, 3, 3);
        adjust(R.id.btnTopSpinInc, 2, -1, 3, 3);
        adjust(R.id.btnSideSpinDec, 2, -1, 2, 3);
        click(R.id.btnSaveCalibration);
        until("saved", () -> view(R.id.buttonsView).getVisibility() == View.VISIBLE);
        assertArrayEquals(new byte[]{2, -1, 2, 3}, robot.getCalibration());

        calibrate();
        until("shown again", () -> Arrays.equals(new String[]{"2", "-1", "2", "3"}, shown()));
        // Height 2 to 1 reaches the robot; then Cancel must bring back 2, -1, 2, 3, the values
        // held when calibration was entered.
        adjust(R.id.btnHeightDec, 1, -1, 2, 3);
        click(R.id.btnCancelCalibration);
        until("closed", () -> view(R.id.calibrateView).getVisibility() == View.GONE);
        assertArrayEquals(new byte[]{2, -1, 2, 3}, robot.getCalibration());
    }
}
