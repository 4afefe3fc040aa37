/*
 * Drives sequence play on an Amicus robot connection through jdeferred promises. startPlay hands
 * back a promise at once and works on a new thread. There it either downloads the exercise list or
 * only queries the mode, then starts sequence play, and settles the promise with the result. If
 * the first step fails, it also asks the mode and stops play when the robot reports playing.
 * pauseForCycle, restartForCycle and stopPlay stop or start sequence play on whichever connection
 * deviceConnected last set and deviceDisconnected has not cleared.
 */
package tt.butterfly.amicus;

import java.util.ArrayList;
import java.util.Arrays;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tt.butterfly.amicus.Callback.Callback2;

public class SequencePlayerLogic implements PlayerLogic {
    ArrayList<MemorySlotData> exercises;
    AmicusRobotConnection connection;

    public SequencePlayerLogic(AmicusRobotConnection connection, MemorySlotData[] exercises) {
        // Copies the array into a fresh list.
        this.exercises = new ArrayList<>(Arrays.asList(exercises));
        this.connection = connection;
    }

    public SequencePlayerLogic(AmicusRobotConnection connection, ArrayList<MemorySlotData> exercises) {
        // Keeps the caller's list itself, so later changes the caller makes to it are seen by the
        // next startPlay.
        this.exercises = exercises;
        this.connection = connection;

    }

    public void deviceConnected(AmicusRobotConnection connection) {
        this.connection = connection;
    }

    /**
     * Clears the connection whichever device is passed in.
     */
    public void deviceDisconnected(AmicusRobotConnection device) {
        this.connection = null;
    }

    @Override
    public Promise startPlay(boolean resetSequences) {
        final Deferred deferred = new DeferredObject();
        // The worker thread and its callbacks keep this connection even if the field is cleared.
        final AmicusRobotConnection connection = this.connection;

        if (connection != null && connection.isConnected() && exercises.size() > 0) {
            // The promise chain is built off the caller's thread; the deferred is settled later
            // from its callbacks.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ((resetSequences) ? connection.downloadSequence(exercises) : connection.queryMode())
                            .then(new DoneCallback() {
                                @Override
                                public void onDone(Object result) {
                                    // Runs only after the download or mode query succeeds, and its
                                    // outcome decides the returned promise.
                                    connection.startSequencePlay().then(new DoneCallback() {
                                        @Override
                                        public void onDone(Object result) {
                                            deferred.resolve(null);
                                        }
                                    }, new FailCallback() {
                                        @Override
                                        public void onFail(Object result) {
                                            deferred.reject(result);
                                        }
                                    });
                                }
                            }, new FailCallback() {
                                @Override
                                public void onFail(Object result) {
                                    // Stops a robot left playing after the first step failed; the
                                    // reject below runs without waiting for this query to answer.
                                    connection.queryMode().then(new DoneCallback<AmicusMode>() {
                                        @Override
                                        public void onDone(AmicusMode mode) {
                                            if (mode.mode == AmicusMode.playing)
                                                connection.stopSequencePlay();
                                        }
                                    });

                                    // Passes the first step's failure reason straight to the
                                    // caller.
                                    deferred.reject(result);

                                }
                            }).progress(new ProgressCallback() {
                        @Override
                        public void onProgress(Object progress) {
                            // Forwards progress reported by the first step, download or mode
                            // query, to the caller's promise.
                            deferred.notify(progress);
                        }
                    }).fail(new FailCallback() {
                        @Override
                        public void onFail(Object result) {
                            // The failure callback above may already have rejected, so this only
                            // rejects while still pending and never settles the deferred twice.
                            if (deferred.isPending())
                                deferred.reject(result);
                        }
                    });
                }
            }).start();


        } else {
            // A live connection with an empty exercise list gives "No balls to play"; a null or
            // disconnected connection gives "Amicus not connected".
            deferred.reject((connection != null && connection.isConnected()) ? "No balls to play" : "Amicus not connected");
        }

        return deferred.promise();
    }

    @Override
    public void onBallPlay(Callback2<Integer, Integer> callback) {
        // With no connection the callback is registered nowhere and is simply dropped.
        if (connection != null)
            this.connection.onBallPlay(callback);
    }

    @Override
    public Promise pauseForCycle() {
        // With no connection, this and restartForCycle reject, so the cycle does not go on.
        if (connection == null)
            return new DeferredObject().reject("Amicus not connected").promise();
        return connection.stopSequencePlay();
    }

    @Override
    public Promise restartForCycle() {
        if (connection == null)
            return new DeferredObject().reject("Amicus not connected").promise();
        return connection.startSequencePlay();
    }


    @Override
    public Promise stopPlay() {
        if (connection != null)
            return connection.stopSequencePlay();
        // With no connection there is nothing to stop, so this resolves at once instead of
        // rejecting as pauseForCycle does.
        Deferred deferred = new DeferredObject();
        deferred.resolve(null);
        return deferred.promise();
    }
}
