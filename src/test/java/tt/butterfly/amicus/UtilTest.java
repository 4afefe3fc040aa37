/*
 * Checks that ActivateLatestChangeAfterDelay runs only the last of three changes handed to it 150
 * ms apart on the main looper's clock.
 */
package tt.butterfly.amicus;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void onlyTheLastChangeOfABurstRuns() throws Exception {
        final List<String> ran = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        ActivateLatestChangeAfterDelay activator = new ActivateLatestChangeAfterDelay(0.2);
        for (final String name : new String[]{"a", "b", "c"}) {
            activator.activateChange(new Runnable() {
                public void run() {
                    synchronized (ran) { ran.add(name); }
                    done.countDown();
                }
            });
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        }
        // The changes went in at 0, 150 and 300 ms of looper time; at 450 ms none of them has run
        // yet.
        assertEquals(1, done.getCount());
        // 60 ms more brings the clock to 510 ms, by which time only c may have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        synchronized (ran) { assertEquals(Arrays.asList("c"), ran); }
    }
}
