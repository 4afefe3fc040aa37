/*
 * Runs play sessions through a PlayerLogic and, when the cycle setting is on, alternates timed
 * play and pause phases with two CountDownTimers. start registers ball-play forwarding, uploads
 * settings, keeps the screen on and calls startPlay on a worker thread; its success calls
 * cycleStarted. cycleStarted posts the play countdown to the UI thread, and its finish calls
 * cyclePause. cyclePause pauses the logic and runs the pause countdown, whose finish calls
 * restartForCycle and then cycleStarted again. The flags inCyclePause and isPlayingOrInPause are
 * shared by these steps. settings and playerLogic are used without null checks, so both must be
 * assigned before start.
 */
package tt.butterfly.amicus;

import android.app.Activity;
import android.os.CountDownTimer;
import android.view.WindowManager;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tt.butterfly.amicus.Callback.Callback2;

public class Player {
    /**
     * The only instance built in this class; the constructor is private.
     */
    static Player shared = new Player();

    private static final String TAG = "PLAYER";
    PlayerLogic playerLogic;
    PlaySettingsOnConnection settings;
    Activity activity;
    CountDownTimer cyclePlayTimer, cyclePauseTimer;
    /**
     * True from cyclePause until the pause countdown finishes or cancelCycle ends it; cancelCycle
     * uses it to pick which timer to cancel.
     */
    boolean inCyclePause = false;
    /**
     * Set by start and cleared by stop; the play countdown's UI task reads it before it starts.
     */
    boolean isPlayingOrInPause = true;
    OnBallPlayListener listener;

    private Player()
    {}

    public void setOnBallPlayListener(OnBallPlayListener listener) {
        this.listener = listener;
    }

    /**
     * Cancels both timers and posts the play countdown only when the cycle is enabled.
     * onCycleRestart fires in every case, and it can fire before the posted task runs.
     */
    public void cycleStarted()
    {
        Logger.info("cycleStarted ["+this.hashCode()+"]");
        this.clearCycleTimer();
        if(settings.getCycle().enabled)
        {
            final CycleSettings cycle = settings.getCycle();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A stop or a cancel that ran before this task leaves no countdown to start.
                    if (!isPlayingOrInPause || !settings.getCycle().enabled)
                        return;
                    // cycle.play is multiplied by 1000 for milliseconds, so a value of 30 gives a
                    // 30000 ms countdown that ticks every 1000 ms.
                    cyclePlayTimer = new CountDownTimer(1000 * cycle.play, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            // The setting is read again on each tick, so turning the cycle off
                            // during a countdown silences the listener while the timer runs to its
                            // end.
                            if(listener!=null && settings.getCycle().enabled)
                                listener.onCyclePlay(Math.round(millisUntilFinished / 1000));
                        }

                        @Override
                        public void onFinish() {
                            // The end of the play phase starts the pause phase.
                            cyclePause();
                        }
                    }.start();
                }
            });
        }

        if(listener!=null)
            listener.onCycleRestart();
    }

    /**
     * Cancels the cycle timers and stops play; the done callback ignores the result.
     */
    public void stopOnDisconnect()
    {
        Logger.info("stopOnDisconnect ["+this.hashCode()+"]");
        this.clearCycleTimer();
        this.stop().then(new DoneCallback() {
            @Override
            public void onDone(Object o) {

            }
        });
    }

    /**
     * The fields keep their cancelled timers, and each new phase assigns a new timer.
     */
    public void clearCycleTimer()
    {
        this.clearCycleTimer(cyclePlayTimer);
        this.clearCycleTimer(cyclePauseTimer);
    }

    public void clearCycleTimer(CountDownTimer timer)
    {
        // Both fields are null until the first countdown of their kind is created.
        if(timer!=null)
        {
            Logger.info("clearCycleTimer ["+this.hashCode()+"]");
            timer.cancel();
        }
    }

    /**
     * In the pause phase, this skips the rest of the pause and starts a new play phase at once. In
     * the play phase, it only cancels the play countdown, so no pause follows.
     */
    public void cancelCycle()
    {
        if(inCyclePause)
        {
            this.clearCycleTimer(cyclePauseTimer);
            inCyclePause = false;
            // Ball-play forwarding is registered again before restartForCycle, as the pause
            // countdown's onFinish also does.
            this._registerOnBallPlay();
            playerLogic.restartForCycle().then(new DoneCallback() {
                @Override
                public void onDone(Object o) {
                    Player.this.cycleStarted();
                }
            }, new FailCallback() {
                @Override
                public void onFail(Object e) {
                    Logger.error("cycle restart failed ["+this.hashCode()+"] "+e);
                    Player.this.stopInResponseOfError(e);
                }
            });
        }
        else
            this.clearCycleTimer(cyclePlayTimer);
    }

    /**
     * inCyclePause is set before the enabled check, so it becomes true even when the cycle is off.
     * The pause countdown starts without waiting for pauseForCycle's promise.
     */
    public void cyclePause()
    {
        Logger.info("cyclePause ["+this.hashCode()+"]");
        inCyclePause = true;
        if(settings.getCycle().enabled) {
            final CycleSettings cycle = settings.getCycle();
            playerLogic.pauseForCycle()
                    .then(new DoneCallback<Object>() {
                        @Override
                        public void onDone(Object o) {
                            // The listener gets the full pause length both on success and after
                            // the error handler on failure.
                            if (listener != null && settings.getCycle().enabled)
                                listener.onCyclePause(cycle.pause);
                        }
                    }, new FailCallback<Object>() {
                        @Override
                        public void onFail(Object e) {
                            Player.this.stopInResponseOfError(e);
                            if (listener != null && settings.getCycle().enabled)
                                listener.onCyclePause(cycle.pause);
                        }
                    });

            this.clearCycleTimer(cyclePauseTimer);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // millisUntilFinished / 1000 is long division before Math.round, so a tick at
                    // 9500 ms reports 9 seconds.
                    cyclePauseTimer = new CountDownTimer(1000 * cycle.pause,
                            1000) {
                        @Override
                        public void onFinish() {
                            // Once the pause ends, the flag is cleared, forwarding is registered
                            // again and the logic restarts. A successful restart begins the next
                            // play phase.
                            Player.this.inCyclePause = false;
                            Player.this._registerOnBallPlay();
                            playerLogic.restartForCycle().then(new DoneCallback() {
                                @Override
                                public void onDone(Object o) {
                                    Player.this.cycleStarted();
                                }
                            }, new FailCallback() {
                                @Override
                                public void onFail(Object e) {
                                    Logger.error("cycle restart failed ["+this.hashCode()+"] "+e);
                                    Player.this.stopInResponseOfError(e);
                                }
                            });
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (listener != null && settings.getCycle().enabled)
                                listener.onCyclePause(Math.round(millisUntilFinished / 1000));
                        }

                    }.start();
                }
            });
        }
    }

    public void stopInResponseOfError(Object e)
    {

    }

    /**
     * The callback reads the listener field when each ball event arrives, so a listener set later
     * still receives events.
     */
    public void _registerOnBallPlay()
    {
        playerLogic.onBallPlay(new Callback2<Integer, Integer>() {
            @Override
            public void call(Integer ballIndex, Integer baseMemory) {
                if(listener!=null) {
                    listener.onBallPlay(ballIndex,baseMemory);
                }
            }
        });
    }

    public Promise start()
    {
        // The default passes true as startPlay's argument.
        return this.start(true);
    }

    /**
     * Returns at once. The promise resolves after startPlay succeeds and the cycle has started, or
     * it is rejected with startPlay's error.
     */
    public Promise start(boolean download)
    {
        if(activity!=null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        // Both flags are reset before play begins, so a cycle left over from an earlier session
        // cannot stay in its pause phase.
        isPlayingOrInPause = true;
        inCyclePause = false;
        settings.uploadSettings();
        this._registerOnBallPlay();
        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {
                playerLogic.startPlay(download).then(new DoneCallback<Object>() {
                    @Override
                    public void onDone(Object o) {
                        // cycleStarted runs before resolve, so callers see the promise done only
                        // after the cycle timers have been scheduled.
                        Player.this.cycleStarted();
                        deferred.resolve(null);
                    }
                }, new FailCallback<Object>() {
                    @Override
                    public void onFail(Object e) {
                        deferred.reject(e);
                    }
                });
            }
        }).start();
        return deferred.promise();
    }

    public Promise stop()
    {
        // The flag is cleared before the timers are cancelled. The promise from
        // playerLogic.stopPlay is returned as it is.
        isPlayingOrInPause = false;
        clearCycleTimer();
        if(activity!=null)
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });
        return playerLogic.stopPlay();
    }
}
