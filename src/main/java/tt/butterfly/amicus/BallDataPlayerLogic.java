/*
 * Plays an exercise's ball list on the robot connection held in the connection field.
 * deviceConnected and deviceDisconnected swap that field. startPlay checks that a connected link
 * and at least one ball exist, then starts a new thread that downloads the balls and starts play,
 * and settles the returned promise with the result. The pause, restart, stop and ball-callback
 * methods pass straight through to the current connection. When there is no connection, the
 * promise-returning ones resolve at once with null.
 */
package tt.butterfly.amicus;

import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tt.butterfly.amicus.Callback.Callback2;

public class BallDataPlayerLogic implements PlayerLogic {
    MemorySlotData exercise;
    AmicusRobotConnection connection;

    public BallDataPlayerLogic(AmicusRobotConnection connection, MemorySlotData exercise){
        this.exercise = exercise;
        this.connection = connection;
    }

    public void deviceConnected(AmicusRobotConnection connection){
        this.connection = connection;
    }

    public void deviceDisconnected(AmicusRobotConnection connection){
        // With the field null, startPlay rejects and the forwarding methods below resolve
        // immediately without sending anything.
        this.connection = null;
    }


    @Override
    public Promise startPlay(boolean reverse) {
        Deferred deferred = new DeferredObject();
        // The worker thread and its callbacks keep this connection even if the field is cleared.
        final AmicusRobotConnection connection = this.connection;
        // Failures found here reject a promise before it is returned, and no thread is started.
        if (connection == null || !connection.isConnected()) {
            deferred.reject("Amicus not connected");
            return deferred.promise();
        }
        // An empty ball list is rejected up front rather than downloading nothing and starting
        // play.
        if (exercise.balls.size() <= 0) {
            deferred.reject("No balls to play");
            return deferred.promise();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The download must finish before startPlay is sent, so the robot plays the new
                // balls. A failure at either step rejects the deferred with that step's result.
                connection.download(exercise.balls).then(new DoneCallback() {
                    @Override
                    public void onDone(Object result) {
                        connection.startPlay().then(new DoneCallback() {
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
                        // try to stop
                        connection.queryMode().then(new DoneCallback<AmicusMode>() {
                            @Override
                            public void onDone(AmicusMode result) {
                                if (result.mode == AmicusMode.playing)
                                    connection.stopPlay();
                            }
                        });
                        // The rejection happens right away, without waiting for the mode query or
                        // the stop to finish.
                        deferred.reject(result);
                    }
                });
            }
        }).start();
        return deferred.promise();
    }



    @Override
    public void onBallPlay(Callback2<Integer, Integer> callback) {
        // Without a connection the callback is not stored anywhere, so it will not fire after a
        // later deviceConnected.
        if (connection != null)
            connection.onBallPlay(callback);
    }

    @Override
    public Promise pauseForCycle() {
        if (connection != null)
            return connection.stopPlay();
        // Returning an already resolved promise lets callers chain on pause the same way whether
        // or not a robot is attached.
        Deferred deferred = new DeferredObject();
        deferred.resolve(null);
        return deferred.promise();
    }


    @Override
    public Promise restartForCycle() {
        if (connection != null)
            return connection.startPlay();
        Deferred deferred = new DeferredObject();
        deferred.resolve(null);
        return deferred.promise();
    }

    @Override
    public Promise stopPlay() {
        if (connection != null)
            return connection.stopPlay();
        Deferred deferred = new DeferredObject();
        deferred.resolve(null);
        return deferred.promise();
    }


}
