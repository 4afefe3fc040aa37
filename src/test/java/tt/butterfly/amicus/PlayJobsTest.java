package tt.butterfly.amicus;

import static tt.butterfly.amicus.RobotTests.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

import org.jdeferred.Promise;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import segmented_control.widget.custom.android.com.segmentedcontrol.SegmentedControl;

@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {
    StandInRobot robot;
    /**
     * Both ac and a are set by open(), and a later open() call replaces them.
     */
    ActivityController<MainActivity> ac;
    MainActivity a;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        robot = robotInRange();
        // The activity is built later, in open(), so this saved address is already in place when
        // the activity starts.
        app.getSharedPreferences("MainActivity", 0).edit()
                .putString(app.getString(R.string.pref_connected_robot), ADDRESS).commit();
    }

    @After
    public void tearDown() {
        robotLeaves();
        // ac is still null if a test failed before it called open().
        if (ac != null) ac.pause().stop().destroy();
        idle(500);
    }

    /**
     * Counts every received byte that equals the command code, so payload bytes with the same
     * value are counted as well.
     */
    int sent(CmdList c) {
        int n = 0;
        for (byte b : robot.getReceived()) if (b == c.getValue()) n++;
        return n;
    }

    /** Starts the app, waits for the robot handshake, opens the game as the list would. */
    ABaseFragment open(Game g) {
        // The count is taken before the activity is built, so that after restart() the wait is for
        // a new identify command rather than for one sent to the previous activity.
        int handshakes = sent(CmdList.identifyRobot);
        ac = Robolectric.buildActivity(MainActivity.class).setup();
        a = ac.get();
        until("connected", () -> sent(CmdList.identifyRobot) > handshakes && a.getRobotManager().isConnected());
        a.getGames().append(g);
        // The game was just appended, so count() - 1 is its index.
        a.onListFragmentInteraction(a.getGames().count() - 1);
        idle(0);
        return a.gameEditor;
    }

    void restart() {
        ac.pause().stop().destroy();
        idle(500);
    }

    static MemorySlotData part(int... speeds) {
        BallData[] b = new BallData[speeds.length];
        // The first argument takes the values 100, 101 and so on, which keeps the balls apart;
        // each ball's speed comes from the speeds argument in order.
        for (int i = 0; i < b.length; i++) b[i] = new BallData(100 + i, 5, 6, speeds[i], 8, 6);
        return new MemorySlotData(b);
    }

    static Game exercise() {
        return new Game("Ex", part(20, 22, 21));
    }

    static Game sequence() {
        Game g = new Game(true, "Seq");
        g.exercises.add(part(10, 11));
        g.exercises.add(part(12));
        g.exercises.add(part(13, 14));
        return g;
    }

    View view(int id) {
        // Views are looked up inside the editor fragment that is open at the time of the call.
        return a.gameEditor.getView().findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idle(0);
    }

    /**
     * Waits for a keep-alive reply first: starting blocks the main looper on robot replies for a few seconds,
     * and the link watchdog drops the robot after 6 s of real time without data.
     */
    void fresh() {
        int n = sent(CmdList.queryAmicusMode);
        until("keep-alive", () -> sent(CmdList.queryAmicusMode) > n);
        tick();
    }

    void play(int id) {
        fresh();
        click(id);
    }

    boolean viewMode() {
        // View mode means the description area is shown and the play controller is gone.
        return view(R.id.descriptionArea).getVisibility() == View.VISIBLE && view(R.id.playController).getVisibility() == View.GONE;
    }

    int playing(int table) {
        return ((SequenceEditFragment) a.gameEditor).tablePreviewView[table].getPlaying();
    }

    String status() {
        return ((TextView) view(R.id.txtPlayStatus)).getText().toString();
    }

    int slider(int id) {
        return ReflectionHelpers.callInstanceMethod(view(id), "getValue");
    }

    void step(int slider, int button) {
        view(slider).findViewById(button).performClick();
        idle(0);
    }

    int[] speeds(BallData[] b) {
        int[] r = new int[3];
        // Only the first three balls are read, which are the three balls an exercise() part holds.
        for (int i = 0; i < 3; i++) r[i] = b[i].speed;
        return r;
    }

    boolean robotHolds(Game g) {
        for (int i = 0; i < g.exercises.size(); i++) {
            // The robot holds the parts of a sequence in consecutive slots starting at 0x65, one
            // slot per exercise.
            MemorySlotData s = robot.getSlot(0x65 + i);
            if (s == null || !Arrays.equals(s.to_bytes(), g.exercises.get(i).to_bytes())) return false;
        }
        return true;
    }

    @Test
    public void j16PlayExercise() throws InterruptedException {
        Game g = exercise();
        ExerciseEditFragement f = (ExerciseEditFragement) open(g);
        play(R.id.btnPlay);
        until("plays", () -> robot.getMode() == AmicusMode.playing && sent(CmdList.startPlay) == 1);
        assertEquals(1, sent(CmdList.setAllBalls));
        // Play sends one setAllBalls with ten ball slots; the first three must equal the
        // exercise's balls and the rest must be empty.
        for (int i = 0; i < 10; i++)
            if (i < 3) assertArrayEquals(g.exercises.get(0).balls.get(i).to_bytes(), robot.getBalls()[i].to_bytes());
            else assertTrue(robot.getBalls()[i].empty());
        assertFalse(viewMode());
        // The spin view and the table preview must both step through balls 0, 1 and 2 and back to
        // 0, so the wait covers a full loop.
        for (int i : new int[]{0, 1, 2, 0}) until("ball " + i, () -> f.spinView.ballPlaying == i && f.tablePreviewView.getPlaying() == i);

        for (int i = 0; i < 5; i++) step(R.id.playBallsPerMin, R.id.buttonInc);
        // Five increments of the play-rate slider must bring the robot to 45 balls per minute.
        until("balls per minute", () -> robot.getBallsPerMin() == 45);
        click(R.id.tglRandom);
        until("random", () -> robot.getRandomMode() == AmicusRandomMode.typeRND.rawValue);

        click(R.id.btnSpeedInc);
        // Speed + raises each ball by one on the robot, turning 20, 22, 21 into 21, 23, 22. The
        // second press below gives 22, 24, 23, after which the button is disabled.
        until("speed +", () -> Arrays.equals(new int[]{21, 23, 22}, speeds(robot.getBalls())));
        assertTrue(view(R.id.btnSpeedInc).isEnabled());
        click(R.id.btnSpeedInc);
        until("speed + at top", () -> Arrays.equals(new int[]{22, 24, 23}, speeds(robot.getBalls())));
        assertEquals(25, f.spinView.balls[1].speed);
        assertEquals(23, f.spinView.balls[0].speed);
        assertFalse(view(R.id.btnSpeedInc).isEnabled());

        click(R.id.tglCycle);
        until("cycle plays", () -> status().startsWith("Playing for"));
        // The cycle plays, then pauses by sending stopPlay so that the robot stops, then resumes
        // with a second startPlay.
        until("cycle pause", () -> status().startsWith("Paused for") && robot.getMode() == AmicusMode.stopped);
        assertEquals(1, sent(CmdList.stopPlay));
        until("cycle plays again", () -> status().startsWith("Playing for") && robot.getMode() == AmicusMode.playing);
        assertEquals(2, sent(CmdList.startPlay));
        Thread restarted = new Thread(Player.shared::cycleStarted); // a restart resolving on a robot thread just before Stop
        restarted.start();
        restarted.join();
        click(R.id.btnStop);
        until("stopped", () -> robot.getMode() == AmicusMode.stopped && viewMode());
        // 41 s of simulated time must pass with no further stopPlay, so Stop has to cancel the
        // cycle even though cycleStarted was reported from another thread just before Stop.
        run(41000);
        assertEquals("no cycle pause after Stop", 2, sent(CmdList.stopPlay));

        restart();
        open(exercise());
        // After the restart, the balls-per-minute value, the random toggle and the cycle toggle
        // come back as they were set before the restart.
        assertEquals(45, slider(R.id.playBallsPerMin));
        play(R.id.btnPlay);
        until("plays", () -> robot.getMode() == AmicusMode.playing && sent(CmdList.startPlay) == 3);
        assertTrue(((ToggleButton) view(R.id.tglRandom)).isChecked());
        assertTrue(((ToggleButton) view(R.id.tglCycle)).isChecked());

        BallDataPlayerLogic logic = new BallDataPlayerLogic(((ExerciseEditFragement) a.gameEditor).connection, g.exercises.get(0));
        Promise started = logic.startPlay(false);
        logic.deviceDisconnected(null);
        // A start that is interrupted by a disconnect must still end resolved, not stay pending.
        until("start settles", started::isResolved);
    }

    @Test
    public void j17SampleBall() {
        Game g = exercise();
        ExerciseEditFragement f = (ExerciseEditFragement) open(g);
        // Ball 1 is selected, so sampling must send only that ball into the robot's first ball
        // slot and report 1 as the selected ball, at 20 balls per minute.
        f.spinView.setSelected(1);
        idle(0);
        play(R.id.tglSample);
        until("sampling", () -> robot.getMode() == AmicusMode.playing && sent(CmdList.startSample) == 1);
        assertArrayEquals(g.exercises.get(0).balls.get(1).to_bytes(), robot.getBalls()[0].to_bytes());
        assertEquals(1, robot.getSelectedBall());
        assertEquals(20, robot.getBallsPerMin());
        int sets = sent(CmdList.setBallProperties);
        step(R.id.speedSlider, R.id.buttonInc);
        // The slider step does not send setBallProperties straight away; the new speed of 23 for
        // ball 1 (22 + 1) reaches the robot a little later.
        assertEquals(sets, sent(CmdList.setBallProperties));
        until("speed sent", () -> robot.getBalls()[0].speed == 23);
        click(R.id.tglSample);
        until("sample stopped", () -> robot.getMode() == AmicusMode.stopped && sent(CmdList.stopSample) == 1);
    }

    @Test
    public void j18PlaySequence() {
        Game g = sequence();
        SequenceEditFragment f = (SequenceEditFragment) open(g);
        play(R.id.btnPlay);
        until("sequence plays", () -> robot.getMode() == AmicusMode.playing && sent(CmdList.startClusterPlay) == 1);
        assertTrue(robotHolds(g));
        // Play writes each of the three parts once and sends seven clearBaseMemory commands.
        assertEquals(3, sent(CmdList.writeBaseMemory));
        assertEquals(7, sent(CmdList.clearBaseMemory));
        assertFalse(viewMode());
        // playing() returns -1 for a table whose part is not playing; the wait follows both balls
        // of part one, then the move to part two.
        until("first ball", () -> playing(0) == 0);
        until("second ball", () -> playing(0) == 1);
        until("second part", () -> playing(1) == 0 && playing(0) == -1);
        view(R.id.playCycleButton).performClick();
        View cycle = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((SegmentedControl) cycle.findViewById(R.id.cycleSegment)).setSelectedSegment(2);
        CycleSettings preset = ReflectionHelpers.<PlaySettingsOnConnection>getField(f, "playSettings").getCycle();
        assertEquals(40, preset.play);
        assertEquals(20, preset.pause);
        click(R.id.btnResetHead);
        until("reset head", () -> sent(CmdList.recalibrateHead) == 1);
        click(R.id.btnStop);
        until("stopped", () -> robot.getMode() == AmicusMode.stopped && viewMode());
        assertEquals(-1, playing(1));

        play(R.id.btnPlay);
        until("plays again", () -> robot.getMode() == AmicusMode.playing && sent(CmdList.startClusterPlay) == 2);
        // Playing the unchanged sequence again adds no writeBaseMemory, so parts the robot already
        // holds are not rewritten.
        assertEquals(3, sent(CmdList.writeBaseMemory));
        click(R.id.btnStop);
        until("stopped again", () -> robot.getMode() == AmicusMode.stopped && viewMode());

        // Moving the first part right rewrites all three parts (three writes to six) and swaps
        // what slots 0x65 and 0x66 hold; after the revert the robot must again hold g's original
        // order.
        view(R.id.sequenceTablePreview1).performLongClick();
        f.onMenuItemClick(new RoboMenuItem(R.id.sequenceMoveRight));
        play(R.id.btnPlay);
        until("plays the edit", () -> robot.getMode() == AmicusMode.playing && sent(CmdList.startClusterPlay) == 3);
        assertEquals(6, sent(CmdList.writeBaseMemory));
        assertArrayEquals(g.exercises.get(1).to_bytes(), robot.getSlot(0x65).to_bytes());
        assertArrayEquals(g.exercises.get(0).to_bytes(), robot.getSlot(0x66).to_bytes());
        click(R.id.btnStop);
        until("stopped for revert", () -> robot.getMode() == AmicusMode.stopped && viewMode());
        f.onMenuItemClick(new RoboMenuItem(R.id.menu_item_dorevert));
        play(R.id.btnPlay);
        until("plays the revert", () -> robot.getMode() == AmicusMode.playing && sent(CmdList.startClusterPlay) == 4);
        assertTrue(robotHolds(g));
    }

    @Test
    public void j19RemoteKeys() {
        open(sequence());
        // Opening a game must switch the robot's remote into messageOnly state.
        until("remote on", () -> robot.getRemoteState() == AmicusTransmitterState.messageOnly.getValue());
        click(R.id.tglCycle);
        fresh();
        robot.pressRemoteKey(1);
        // Key 1 is pressed twice, yet only one startClusterPlay may follow within 2 s.
        robot.pressRemoteKey(1);
        until("key 1 plays", () -> robot.getMode() == AmicusMode.playing);
        run(2000);
        assertEquals(1, sent(CmdList.startClusterPlay));
        assertEquals(3, sent(CmdList.writeBaseMemory));
        assertFalse(viewMode());
        until("cycle runs", () -> status().startsWith("Playing for"));

        for (int key : new int[]{4, 2}) {
            // Key 4 raises the rate by one and key 2 lowers it by one. The robot applies the
            // change itself as soon as the key is pressed, and the app's two sliders must then
            // follow.
            int bpm = robot.getBallsPerMin() + (key == 4 ? 1 : -1);
            robot.pressRemoteKey(key);
            assertEquals("the robot's own rate step", bpm, robot.getBallsPerMin());
            until("sliders read back", () -> slider(R.id.playBallsPerMin) == bpm && slider(R.id.viewBallsPerMin) == bpm);
        }

        robot.pressRemoteKey(8);
        until("key 8 view mode", this::viewMode);
        // Key 8 returns to view mode, and with the cycle on, no pause command may follow in the
        // next 45 s.
        run(45000);
        assertEquals("cycle stopped: no pause", 0, sent(CmdList.stopPlay));
        assertEquals(AmicusMode.stopped, robot.getMode());

        robot.pressRemoteKey(1);
        robot.pressRemoteKey(8);
        robot.pressRemoteKey(1);
        run(2000);
        // Pressing keys 1, 8 and 1 in quick succession may add only one more start.
        assertEquals("key 1 starts at most once a second", 2, sent(CmdList.startClusterPlay));
    }

    @Test
    public void j20RobotError() {
        open(sequence());
        play(R.id.btnPlay);
        until("plays", () -> robot.getMode() == AmicusMode.playing);
        // A robot error must show an alert dialog and a toast holding the error title, return to
        // view mode and send stopPlay once; the dialog text is the formatted string with 10 and
        // "0x05".
        robot.raiseError((byte) 0x05);
        until("error shown", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && viewMode());
        assertEquals(a.getString(R.string.robot_error_title), ShadowToast.getTextOfLatestToast());
        TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(a.getString(R.string.dialog_robot_error, 10, "0x05"), msg.getText().toString());
        until("play stopped", () -> sent(CmdList.stopPlay) == 1);
        run(3000);
        assertNotEquals(AmicusMode.playing, robot.getMode());

        play(R.id.btnPlay);
        until("plays", () -> robot.getMode() == AmicusMode.playing);
        robot.goOutOfRange();
        // Losing the robot must return to view mode and disable Play.
        until("disconnected", () -> viewMode() && !view(R.id.btnPlay).isEnabled());
        SequencePlayerLogic logic = new SequencePlayerLogic(((SequenceEditFragment) a.gameEditor).connection, sequence().exercises);
        logic.deviceDisconnected(null);
        // Once a disconnect is reported, a new logic object must reject both cycle pause and cycle
        // restart.
        assertTrue(logic.pauseForCycle().isRejected() && logic.restartForCycle().isRejected());
    }
}
