package tt.butterfly.amicus;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs only the latest of a burst of changes, once the delay has passed without a newer one. The
 * change runs on a thread of its own, as the callers wait there for the robot's replies.
 */
class ActivateLatestChangeAfterDelay {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final long delayMs;
    private Runnable pending;

    ActivateLatestChangeAfterDelay(double seconds) {
        // Example: 0.25 seconds gives 250 ms.
        delayMs = Math.round(seconds * 1000);
    }

    synchronized void activateChange(final Runnable change) {
        // Removing the queued runnable is what drops the older changes of a burst. A change whose
        // thread has already started keeps running.
        if (pending != null) handler.removeCallbacks(pending);
        pending = new Runnable() {
            @Override
            public void run() {
                new Thread(change).start();
            }
        };
        handler.postDelayed(pending, delayMs);
    }
}
