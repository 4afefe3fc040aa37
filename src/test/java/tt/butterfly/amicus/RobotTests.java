package tt.butterfly.amicus;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared by the robot and play tests and the start: the stand-in robot in range, and the app's clock run while it talks to it. */
final class RobotTests {
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * The robot from the latest robotInRange; robotLeaves and tick use it, so it must be called
     * first, and robots made elsewhere are not awaited.
     */
    private static StandInRobot robot;

    /** A phone with Bluetooth LE, Bluetooth on, the permissions granted as a user would (the robot's and any given), the robot in range. */
    static StandInRobot robotInRange(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // Bluetooth must be on before the robot is made, as its constructor uses the default
        // adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return robot = new StandInRobot("Robot 1", ADDRESS);
    }

    /** Ends a test: the robot leaves, so no link of this test's app outlives it (its watchdog would drop the next test's link). */
    static void robotLeaves() {
        robot.goOutOfRange();
        // Lets the disconnection reach the app before the test ends.
        run(500);
    }

    static void idle(long ms) {
        // Moves the main looper's clock, running only tasks due within ms; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void until(String what, BooleanSupplier c) {
        // A real-time limit: the app's clock moves 50 ms per tick, however long the tick takes.
        long end = System.currentTimeMillis() + 30000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            tick();
        }
    }

    /** 50 ms of the app's clock, once the robot's callbacks so far have run (or waited a second, as the app's waits do). */
    static void tick() {
        // The app's clock first, so its writes go out; the short sleep lets the binder thread take
        // them before waiting on it.
        idle(50);
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        robot.awaitCallbacks(1500);
    }

    /** Runs the app's clock for ms while it keeps talking to the robot. */
    static void run(long ms) {
        // Rounds up to whole ticks: run(120) is 150 ms, run(0) does nothing.
        for (long t = 0; t < ms; t += 50) tick();
    }
}
