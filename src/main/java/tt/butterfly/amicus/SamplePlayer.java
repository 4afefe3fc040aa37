/*
 * Plays one chosen ball repeatedly over a robot connection for sampling. setBallToSample stores a
 * copy in the normal state and queues an update through the delay activator. startSample forwards
 * ball-play events, then in one batch sets the ball, selects slot 1, sets 20 balls per minute and
 * starts sampling. Updates reach the robot only while the sampling flag is set. stopSample clears
 * the keep-screen-on flag and asks the connection to stop.
 */
package tt.butterfly.amicus;

import android.app.Activity;
import android.view.WindowManager;

import org.jdeferred.Deferred;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tt.butterfly.amicus.Callback.Callback;
import tt.butterfly.amicus.Callback.Callback2;

public class SamplePlayer {
    private Activity activity;

    BallData ballToSample;
    ActivateLatestChangeAfterDelay activator = new ActivateLatestChangeAfterDelay(.2);
    final int sampleModeBallPerMin = 20;
    boolean sampling = false;
    OnBallPlayListener listener = null;
    public AmicusRobotConnection connection = null;

    public SamplePlayer(Activity activity) {
        this.activity = activity;
    }

    public void setBallToSample(BallData data)
    {
        ballToSample = new BallData(data);
        // The state is forced to State_Normal whatever the passed ball had.
        ballToSample.state = BallData.State_Normal;
        this.updateData();
    }

    /**
     * Returns null rather than a rejected promise when there is no connection, so callers must
     * check for null. stopSample rejects instead.
     */
    public Promise startSample() {
        if (connection != null) {
            final Deferred deferred = new DeferredObject();
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            connection.onBallPlay(new Callback2<Integer, Integer>() {
                @Override
                public void call(Integer ballIndex, Integer baseMemory) {
                    if (listener != null)
                        listener.onBallPlay(ballIndex, baseMemory);
                }
            });

            connection.batch(new Callback<AmicusRobotConnection>() {
                @Override
                public void call(AmicusRobotConnection conn) {
                    // If any wait is interrupted, the promise is rejected with the message and
                    // sampling stays false.
                    try {

                        conn.setBall(ballToSample).waitSafely(1000);
                        conn.selectBall((byte) 1).waitSafely(1000);
                        conn.setBallsPerMin(sampleModeBallPerMin).waitSafely(1000);
                        conn.startSample().waitSafely(1000);

                        // Set only after all four steps, so updateData sends nothing until
                        // sampling has started.
                        sampling = true;

                        deferred.resolve(null);
                    } catch (InterruptedException e) {
                        deferred.reject(e.getMessage());
                    }
                }
            });
            return deferred.promise();
        }
        return null;
    }

    public Promise stopSample()
    {
        // The screen flag is cleared even when there is no connection.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(this.connection!=null)
        {
            this.sampling = false;
            return this.connection.stopSample();
        }
        else
            return (new DeferredObject()).reject(null);
    }

    public boolean isSampling() {
        return sampling;
    }

    public void updateData()
    {
        // The runnable reads ballToSample and the sampling flag when it runs, not when it is
        // queued, so it sends whatever ball is set at that moment.
        this.activator.activateChange(new Runnable() {
            @Override
            public void run() {
                if(connection!=null && isSampling()) {
                    connection.batch(new Callback<AmicusRobotConnection>() {
                        @Override
                        public void call(AmicusRobotConnection conn) {
                            try {
                                // An interrupted wait is ignored; the ball simply stays as last
                                // sent.
                                conn.setBall(ballToSample).waitSafely(2000);
                            }
                            catch(InterruptedException e)
                            {}
                        }
                    });
                }
            }
        });
    }
}
