/*
 * Drives one robot over a Bluetooth LE GATT link. Commands are encoded by AmicusBinaryProtocol and
 * written to one characteristic. Incoming bytes reach readData, which buffers them and passes each
 * parsed packet to an AmicusBinaryProtocolHandler, where callbacks are registered per CmdList.
 * commandAndMultiResponse is the hub: it registers one-time reply handlers, writes the command,
 * may arm a timeout, and feeds the reply through a parse callback into a result callback; most
 * public operations wrap it in a worker thread and a jdeferred promise. After each connect,
 * sendIndicate enables indications and starts handshakeAfterConnect, which starts a watchdog,
 * while a 2 s keep-alive re-queries the mode.
 */
package tt.butterfly.amicus;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Deferred;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.Promise;
import org.jdeferred.impl.DeferredObject;

import tt.butterfly.amicus.Callback.Callback;
import tt.butterfly.amicus.Callback.Callback2;
import tt.butterfly.amicus.Callback.Callback3;
import tt.butterfly.amicus.Callback.CallbackResponse;
import tt.butterfly.amicus.Callback.CallbackResultOrError;
import tt.butterfly.amicus.Callback.ResultOrError;

/**
 * Work reaches this object from several threads: the worker threads the promise methods start,
 * Runnables posted to Handlers on the main looper, the watchdog's Timer thread, and whatever
 * thread calls readData. Only the two writeData methods, flushData and the batch flush hold the
 * instance lock.
 */
public class BleAmicusRobotConnection implements AmicusRobotConnection {
    private static final String TAG = "BLEARC";
    /**
     * Last signal strength, set by onReadRemoteRssi or reconnect; 0 until one of them runs.
     */
    private int rssi = 0;
    /**
     * Wall-clock milliseconds of the latest readData call. The watchdog compares it with now minus
     * 6000, and the handshake refreshes it just before starting the watchdog.
     */
    private long _lastSeen = 0;
    /**
     * Non-null while a watchdog Timer runs: handshakeAfterConnect creates it and disconnect
     * cancels and nulls it. sendSomeCode also reads it to decide whether to disconnect.
     */
    private Timer watchDogTimer = null;

    @Override
    public String getName() {
        return peripheral.getDevice().getName();
    }
    @Override
    public int getRssi() {
        return rssi;
    }

    /**
     * Stores the reported value, then calls rssiChanged with this connection on each registered
     * listener, in the order they were added.
     */
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        this.rssi = rssi;
        for (AmicusRobotConnectionListener l: connectionListeners) {
            l.rssiChanged(this);
        }
    }


    /**
     * Set true by the constructor and reconnect, and false only by disconnect. flushData,
     * setupSendSomething, the keep-alive and the watchdog consult it.
     */
    boolean connected = false;
    boolean newHW = true;
    /**
     * Last mode known here. setRobotMode updates it and notifies the manager, but stopPlay and
     * stopSample overwrite it directly with stopping, so no notification is sent for that step.
     */
    private AmicusMode robotMode = new AmicusMode(AmicusMode.stopped);

    /**
     * Main-looper Handler holding the pending keep-alive. Null means none is armed, and it also
     * makes a keep-alive that is already running skip its mode query.
     */
    private Handler sendSomething = null;
    /**
     * Delay in milliseconds. Each setupSendSomething call removes the previous pending keep-alive
     * first, so the keep-alive fires 2000 ms after the most recent call.
     */
    int sendSomethingTimeout = 2000;
    /**
     * Keep-alive body. Its queryMode(true) goes through commandAndResponse with setupSendSomething
     * true, and the resulting write posts this runnable again, so while connected and not batching
     * it repeats about every 2 s.
     */
    private Runnable sendSomeCode = new Runnable() {
        @Override
        public void run() {
            if (!connected) return;
            // queryMode starts its own thread and returns at once, so the check on the next line
            // runs before any reply to this query can be seen.
            if (sendSomething != null) queryMode(/*setupSendSomething*/true);
            // Disconnects whenever the watchdog is not running and robotMode is anything but
            // bootLoaderMode. For example, if the handshake's mode reply has not arrived 2 s after
            // the identify command, robotMode is still the initial stopped and the link is
            // dropped.
            if (!robotMode.equals(AmicusMode.bootLoaderMode) && watchDogTimer == null) disconnect(); // disconnect if we cant get mode refresh but only if we're not in bootloader mode!
        }
    };

    /**
     * Runs every 1000 ms once the handshake starts it. If nothing has arrived for more than 6000
     * ms while connected, it asks the manager to drop the current connection. Each handshake
     * schedules it in a new TimerTask on a new Timer, so it runs again after a reconnect.
     */
    private Runnable watchDogTask = new Runnable() {
        @Override
        public void run() {
            // Example: last packet at t=10000 ms. At t=16001 the test 10000 < 10001 holds, so if
            // still connected the manager is asked to drop the link. This runs on the Timer
            // thread, not on the main looper.
            if (_lastSeen < System.currentTimeMillis()-6000 && connected == true) {
                manager.disconnectCurrent();
            }
        }
    };

    /**
     * Listeners here only ever receive rssiChanged. Duplicates are kept and each entry is
     * notified, and remove drops only the first equal entry.
     */
    private ArrayList<AmicusRobotConnectionListener> connectionListeners = new ArrayList<>();
    /**
     * Reply dispatcher keyed by CmdList. readData feeds it each parsed packet, and the command
     * methods register one-time handlers or long-lived observers on it.
     */
    private AmicusBinaryProtocolHandler handlers = new AmicusBinaryProtocolHandler();
    double speed = 0.2;

    /**
     * Appends the new bytes to inBuffer and lets parse_packets pass each complete packet to
     * handlers.handle. The String callback has an empty body, so whatever parse_packets hands to
     * it is dropped.
     */
    public void readData(byte[] data) {
        Logger.logBleIn(data, "");
        // Stamped before parsing, so bytes that never form a valid packet still count as traffic
        // for the watchdog.
        _lastSeen = System.currentTimeMillis();
        inBuffer.append(data);

        ParseResult result = AmicusBinaryProtocol.parse_packets(inBuffer, new Callback<byte[]>() {
            @Override
            public void call(byte[] packet) {
                handlers.handle(packet);
            }
        }, new Callback<String>() {
            @Override
            public void call(String packet) {
            }
        });

        // a readBaseMemory reply that arrived 4 bytes short is padded and parsed again
        if (result == ParseResult.partialPacket) {
            // Only a 66-byte buffer whose byte at index 3 equals the readBaseMemory command value
            // is padded. After four zero bytes are appended the buffer holds 70 bytes, and
            // parse_packet makes one more pass over it; its result is not examined.
            if (inBuffer.length() == 66) {
                if (inBuffer.get(3) == CmdList.readBaseMemory.getValue()) {
                    inBuffer.append(new byte[]{ (byte)0x0, (byte)0x0, (byte)0x0, (byte)0x0 });
                    AmicusBinaryProtocol.parse_packet(inBuffer, new Callback<byte[]>() {
                        @Override
                        public void call(byte[] packet) {
                            handlers.handle(packet);
                        }
                    }, new Callback<String>() {
                        @Override
                        public void call(String packet) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Static, so a single receive buffer is shared by every instance of this class.
     */
    private static Data inBuffer = new Data(0);

    /**
     * The order of steps matters. sendIndicate sleeps 1 s on the calling thread and posts the
     * handshake through new Handler(), which binds to that thread's Looper and throws if it has
     * none. manager is assigned only after sendIndicate returns, but the handshake runs a further
     * 1 s later, so it sees the manager.
     */
    public BleAmicusRobotConnection(BluetoothGatt peripheral, BluetoothGattCharacteristic dataCharacteristic, BluetoothGattDescriptor indicate, BleAmicusRobotManager manager) {
        this.peripheral = peripheral;
        this.dataCharacteristic = dataCharacteristic;
        this.indicate = indicate;
        this.connected = true;
        this.sentIndicate = false;
        sendIndicate();
        this.manager = manager;

        this.robotMode = new AmicusMode(AmicusMode.stopped);

        // sendSomething is still null here, so this does nothing. The keep-alive is first armed by
        // the writes the handshake's commands make.
        stopSendSomething();
    }

    /**
     * Runs 500 ms after addToWriteBuffer queues data. isWriting is cleared first so that the
     * writeData below actually writes instead of queuing again. If writeCharacteristic refuses the
     * bytes, writeData queues them once more and schedules another flush.
     */
    public synchronized void flushData() {
        isWriting = false;
        if (writeBuffer != null) {
            if (!isConnected()) {
                writeBuffer = null; // not connected. drop!!!
                return;
            }
            // The copy is taken and writeBuffer is nulled before writeData. Otherwise writeData
            // would put the same queued bytes in front of themselves and send them twice.
            byte[] d = writeBuffer.clone();
            writeBuffer = null;
            Logger.logBleOut(d, "flush");
            writeData(d);
        }
    }

    /**
     * removeCallbacksAndMessages(null) removes every pending message on this Handler, not only the
     * keep-alive. Nulling the field also makes a keep-alive that is already running skip its
     * query.
     */
    public void stopSendSomething() {
        if (sendSomething != null) {
            sendSomething.removeCallbacksAndMessages(null);
            sendSomething = null;
        }
    }

    /**
     * Restarts the countdown by removing any pending keep-alive, creating a fresh main-looper
     * Handler and posting sendSomeCode 2000 ms out. When disconnected the Handler is still created
     * but nothing is posted.
     */
    public void setupSendSomething() {
        stopSendSomething();
        if (sendSomething == null) {
            sendSomething = new Handler(Looper.getMainLooper());
        }
        if (!connected) return;
        sendSomething.postDelayed(sendSomeCode, sendSomethingTimeout);
    }

    /**
     * Blocks the caller for 1000 ms, writes the descriptor, then schedules handshakeAfterConnect
     * 1000 ms later. The handshake therefore starts about 2 s after construction or reconnect.
     */
    private void sendIndicate() {
        try {
            Thread.sleep(1000);
        } catch (Exception e) {

        }
        indicate.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        // setValue replaces the stored value, so the descriptor is written holding the indication
        // value.
        indicate.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        peripheral.writeDescriptor(indicate);
        sentIndicate = true;

        // The no-argument Handler binds to the current thread's Looper, so the handshake runs on
        // the thread that called the constructor or reconnect.
        final Handler h = new Handler();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                handshakeAfterConnect();
            }
        };

        h.postDelayed(r, 1000);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * These overloads default error to 0. Under the rule in the four-argument form, they notify
     * only when the mode actually changes.
     */
    public void setRobotMode(byte mode) {
        setRobotMode(mode, (byte) 0);
    }
    public void setRobotMode(byte mode, byte error) {
        setRobotMode(new AmicusMode(mode), error);
    }
    public void setRobotMode(AmicusMode mode) {
        setRobotMode(mode, (byte) 0);
    }
    /**
     * Notifies the manager with the old mode, new mode and error, then stores the new mode. A
     * notification is sent only when the mode differs or error is non-zero. Example: stopped
     * followed by stopped with 0 is silent, but stopped followed by stopped with 0x40 notifies.
     */
    public void setRobotMode(AmicusMode mode, byte error) {
        if (error != 0 || !robotMode.equals(mode)) {

            manager.notifyAmicusMode(robotMode, mode, error);

            robotMode = mode;
        }
    }


    /**
     * Registers the playingBall and amicusError observers at once, while identification and the
     * mode query run asynchronously behind them. The mode query is sent only after identifyRobot
     * resolves.
     */
    public void handshakeAfterConnect() {
        identifyRobot().then(new DoneCallback<DeviceInfo>() {
            @Override
            public void onDone(DeviceInfo result) {
                // An unsupported device ends the handshake here: no mode query is sent, so no
                // watchdog is started.
                if (!result.isSupported()) return;

                newHW = true;
                // The timeout is 0.0, so there is none. If the robot never answers, this callback
                // never runs and the watchdog never starts.
                commandAndResponse(CmdList.queryAmicusMode, null, 0.0 ,new Callback<ResultOrError<AmicusMode>>() {
                    @Override
                    public void call(ResultOrError<AmicusMode> e) {
                        // In bootloader mode the watchdog is not started, so a silent robot does
                        // not trigger a disconnect from the watchdog.
                        if (e.value.equals(AmicusMode.bootLoaderMode)) {
                            // ignore watchdog!
                        } else {
                            // Refreshed because the first tick runs immediately (initial delay 0).
                            // An old value from an earlier session could otherwise trip the 6000
                            // ms test on that first tick.
                            _lastSeen = System.currentTimeMillis();
                            // The null check keeps a repeated handshake from starting a second
                            // timer while one runs.
                            if (watchDogTimer == null) {
                                watchDogTimer = new Timer();
                                // Fixed-rate schedule with a 0 ms initial delay and a 1000 ms
                                // period, running on the Timer's own background thread.
                                watchDogTimer.scheduleAtFixedRate(new TimerTask() {
                                    @Override
                                    public void run() {
                                        watchDogTask.run();
                                    }
                                }, 0, 1000);
                            }
                        }
                    }
                }, new CallbackResultOrError<byte[], AmicusMode>() {
                    @Override
                    public ResultOrError<AmicusMode> call(byte[] res) {
                        AmicusMode mode = new AmicusMode(res);

                        // bootloaderMode
                        if (res[0] == AmicusMode.bootLoaderMode) {
                            setRobotMode(mode, (byte) 0x40);
                        } else {
                            setRobotMode(mode);
                        }

                        return ResultOrError.success(mode);
                    }
                });
            }
        });

        // Cleared before registering, the same pattern onBallPlay uses. This observer reads bytes
        // 0 to 2 but uses none of them, and it returns remove rather than readd.
        handlers.clear(CmdList.playingBall);
        handlers.registerObserver(CmdList.playingBall, new CallbackResponse<byte[]>() {
            @Override
            public CommandHandlerResponse call(byte[] response) {
                // Needs a payload of at least 3 bytes; a shorter one throws
                // ArrayIndexOutOfBoundsException inside the observer.
                byte ballState = response[0];
                byte trajectory = response[1];
                byte spin = response[2];

                return CommandHandlerResponse.remove;

            }
        });

        handlers.clear(CmdList.amicusError);
        handlers.registerObserver(CmdList.amicusError, new CallbackResponse<byte[]>() {
            @Override
            public CommandHandlerResponse call(byte[] response) {
                byte errorCode = response[0];

                // Any amicusError packet forces ballJammedPermanentlyPlayDisabled and passes the
                // robot's byte as error. A non-zero code always notifies the manager; code 0
                // notifies only if the mode changes.
                setRobotMode(AmicusMode.ballJammedPermanentlyPlayDisabled, errorCode);

                // keep listening
                return CommandHandlerResponse.readd;

            }
        });



    }

    /**
     * GATT connection from the constructor. reconnect keeps it and replaces only the
     * characteristic and rssi.
     */
    BluetoothGatt peripheral;
    /**
     * While this or peripheral is null, writeData returns without writing or queuing anything.
     */
    BluetoothGattCharacteristic dataCharacteristic;
    BluetoothGattDescriptor indicate;
    boolean sentIndicate;
    /**
     * Receives mode-change notifications from setRobotMode and disconnect requests from the
     * watchdog.
     */
    BleAmicusRobotManager manager;

    /**
     * Reuses this object for a new link. The characteristic and rssi are replaced and connected is
     * set. sendIndicate then repeats the descriptor write and the handshake, blocking the caller
     * for 1 s just as the constructor does. The descriptor reference and peripheral are kept.
     */
    public void reconnect(BluetoothGattCharacteristic dataCharacteristic, int rssi) {
        this.dataCharacteristic = dataCharacteristic;
        this.connected = true;
        this.sentIndicate = false;
        this.rssi = rssi;

        sendIndicate();
    }
    /**
     * Reports stopped first, while connected is still true. It then stops further watchdog ticks
     * and pending keep-alives and asks the GATT to disconnect. Bytes still in writeBuffer are
     * discarded by the next flushData, because connected is now false.
     */
    public void disconnect() {
        setRobotMode(AmicusMode.stopped);
        if (watchDogTimer != null) {
            watchDogTimer.cancel();
            watchDogTimer = null;
        }
        this.connected = false;
        this.sentIndicate = false;
        if (sendSomething != null) {
            sendSomething.removeCallbacksAndMessages(null);
        }
        sendSomething = null;

        peripheral.disconnect();
    }

    /**
     * Encodes the command and payload through AmicusBinaryProtocol.command. Many callers here pass
     * null data for commands without a payload.
     */
    public byte[] cmd(CmdList command, byte[] data) {
        return AmicusBinaryProtocol.command(command, data);
    }

    /**
     * Bytes waiting for a later write, kept in send order. It is touched only under the instance
     * lock: addToWriteBuffer appends to it, and writeData or flushData empty it.
     */
    private byte[] writeBuffer = null;
    /**
     * Set when writeData issues a GATT write, and cleared in this class only by flushData. While
     * it is set, writeData queues instead of writing, and the queued bytes wait for a flushData
     * call, at the latest the one addToWriteBuffer posts 500 ms out.
     */
    private boolean isWriting = false;
    /**
     * Puts any queued bytes in front of data and sends them in one characteristic write. Example:
     * writeBuffer holds 5 bytes and data 7, so realData is 12 bytes with the queued 5 first. If
     * writeCharacteristic returns false, all 12 go back into writeBuffer and isWriting stays true
     * until a flush.
     */
    private synchronized void writeData(byte[] data) {
        if (dataCharacteristic == null || peripheral == null) return;
        if (isWriting) {
            addToWriteBuffer(data);
            return;
        }

        isWriting = true;

        int curlen = 0;
        if (writeBuffer != null) curlen = writeBuffer.length;
        byte[] realData = new byte[curlen + data.length];

        if (writeBuffer != null) {
            System.arraycopy(writeBuffer, 0, realData, 0, writeBuffer.length);
            writeBuffer = null;
        }
        System.arraycopy(data, 0, realData, curlen, data.length);

        dataCharacteristic.setValue(realData);
        if (!peripheral.writeCharacteristic(dataCharacteristic)) {
            addToWriteBuffer(realData);
        }
    }

    /**
     * Encodes and writes at once, bypassing batch mode, registering no reply handler and not
     * re-arming the keep-alive. _updateFirmware uses it for startBootloader, where no reply is
     * awaited.
     */
    public void commandWithoutResponse(CmdList command, byte[] data) {
        byte[] d;
        d = cmd(command, data);
        Logger.logBleOut(d, "immediate");
        writeData(d);
    }

    /**
     * Single-reply shorthand. With no responseCommand, the reply is expected under the command
     * itself, because commandAndMultiResponse maps a null entry to command. setupSendSomething
     * defaults to true.
     */
    public <T> void commandAndResponse(CmdList command, byte[] data, double timeoutInSeconds, Callback<ResultOrError<T>> block, CallbackResultOrError<byte[], T> parse) {
        commandAndResponse(command, data, null, timeoutInSeconds, true, block, parse);
    }
    public <T> void commandAndResponse(CmdList command, byte[] data, double timeoutInSeconds, boolean setupSendSomething, Callback<ResultOrError<T>> block, CallbackResultOrError<byte[], T> parse) {
        commandAndResponse(command, data, null, timeoutInSeconds, setupSendSomething, block, parse);
    }

    public <T> void commandAndResponse(final CmdList command, byte[] data, final CmdList responseCommand, final double timeoutInSeconds, final Callback<ResultOrError<T>> block, final CallbackResultOrError<byte[], T> parse) {
        commandAndResponse(command, data, responseCommand, timeoutInSeconds, true, block, parse);
    }

    /**
     * Wraps the one response command in a one-element array, which may hold null.
     */
    public <T> void commandAndResponse(final CmdList command, byte[] data, final CmdList responseCommand, final double timeoutInSeconds, final boolean setupSendSomething, final Callback<ResultOrError<T>> block, final CallbackResultOrError<byte[], T> parse) {
        commandAndMultiResponse(command, data, new CmdList[]{ responseCommand }, timeoutInSeconds, setupSendSomething, block, parse);
    }


    public <T> void commandAndMultiResponse(final CmdList command, byte[] data, final CmdList[] responseCommandList, final double timeoutInSeconds, final Callback<ResultOrError<T>> block, final CallbackResultOrError<byte[], T> parse) {
        commandAndMultiResponse(command, data, responseCommandList, timeoutInSeconds, true, block, parse);
    }
    /**
     * Registers one one-time handler per response command, writes the command, then may arm a
     * timeout. The first reply on any listed command wins: it moves the shared ResponseState out
     * of waiting under its lock, clears every handler in handlerRefs, and passes the payload
     * through parse to block. With timeoutInSeconds at or below 0 there is no timeout, so block
     * runs only if a reply arrives.
     */
    public <T> void commandAndMultiResponse(final CmdList command, byte[] data, final CmdList[] responseCommandList, final double timeoutInSeconds, final boolean _setupSendSomething, final Callback<ResultOrError<T>> block, final CallbackResultOrError<byte[], T> parse) {

        // first wipe in case
        stopSendSomething();

        // state 1: waiting for a response, 2: timed out, 3: responded
        final ResponseState handled = new ResponseState(ResponseState.waiting);
        // Handlers are registered before the write, so a fast reply finds one waiting. Every
        // handler captures the same array, so whichever fires first can clear all of them.
        final HandlerRef[] handlerRefs = new HandlerRef[responseCommandList.length];
        for (int i = 0; i < responseCommandList.length; i++) {

            // A null entry means the reply comes back under the command that was sent.
            handlerRefs[i] = handlers.registerOnetimer(responseCommandList[i] == null ? command : responseCommandList[i], new CallbackResponse<byte[]>() {
                @Override
                public CommandHandlerResponse call(byte[] response) {
                    // The reply handler and the timeout Runnable can run on different threads.
                    // Locking the shared state object lets only the first of them to leave waiting
                    // act on the result.
                    synchronized (handled) {
                        if (handled.is(ResponseState.timeouted)) {
                            Logger.error("command is received but it was timeouted? already!");
                            return CommandHandlerResponse.remove;
                        } else if (handled.is(ResponseState.handled)) {
                            return CommandHandlerResponse.remove;
                        }

                        handled.set(ResponseState.handled);
                    }

                    // The other registrations from this call go through clearOneTimer, since only
                    // the first reply is used.
                    for (HandlerRef i : handlerRefs) {
                        handlers.clearOneTimer(i);
                    }

                    // Example: the payload {0x07} of length 1 becomes a protocolError failure and
                    // parse is never called. A longer payload that starts with 0x07 is parsed
                    // normally.
                    if (response.length == 1 && response[0] == 0x07) {
                        // errorCode
                        Logger.error("received error for "+command+"!");
                        ResultOrError e = ResultOrError.failure(AmicusError.protocolError, "received bad data");
                        block.call(e);
                        return CommandHandlerResponse.remove;
                    }

                    // The ResultOrError that parse returns goes straight to block. If parse
                    // throws, block is not called.
                    block.call(parse.call(response));

                    return CommandHandlerResponse.remove;
                }
            });
        }

        // Goes through the batching writeData. In batch mode the bytes are only appended to
        // batchedData, but the handlers and the timeout are still set up now.
        byte[] d = cmd(command, data);
        writeData(command, d, _setupSendSomething);

        // Example: 2.0 s gives a postDelayed of 2000 ms. The timeout fires only if no response has
        // been handled yet; it marks the state before block runs, so a late reply is dropped.
        // Exceptions thrown from block on timeout are swallowed, so the handlers are still cleared.
        if (timeoutInSeconds > 0) {
            // Posted on the main looper whatever thread this method was called on.
            Handler timeoutHandler = new Handler(Looper.getMainLooper());
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    boolean waiting;
                    synchronized (handled) {
                        waiting = handled.is(ResponseState.waiting);
                        if (waiting) handled.set(ResponseState.timeouted);
                    }
                    if (waiting) {
                        String msg = "No valid response arrived in "+timeoutInSeconds+" seconds";
                        Logger.error("timeoutError: " + msg);
                        ResultOrError e = ResultOrError.failure(AmicusError.timeoutError, msg);
                        try {
                            block.call(e);
                        } catch (Exception ex) {

                        }
                        handlers.clearOneTimer(handlerRefs);
                    }
                }
            }, Math.round(timeoutInSeconds*1000));
        }
    }

    /**
     * Appends data to writeBuffer, or stores a copy of data when the queue is empty, and posts
     * flushData 500 ms later on the main looper. Each queued piece schedules its own flush: the
     * first one sends everything queued, and later ones find writeBuffer null or refilled. It is
     * called only from writeData, under the instance lock.
     */
    private void addToWriteBuffer(byte[] data) {
        if (writeBuffer != null) {
            byte[] clone = writeBuffer.clone();
            writeBuffer = new byte[clone.length + data.length];

            if (writeBuffer != null) {
                for (int i = 0; i < clone.length; i++) {
                    writeBuffer[i] = clone[i];
                }
                for (int i = 0; i < data.length; i++) {
                    writeBuffer[clone.length + i] = data[i];
                }
            }
        } else {
            writeBuffer = data.clone();
        }

        // for sure run a check on this buffer in 500ms
        if (writeBuffer != null) {
            Handler writeBufferHandle = new Handler(Looper.getMainLooper());
            writeBufferHandle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flushData();
                }
            }, 500);
        }
    }

    /**
     * Commands collected while batchMode is set. The flush thread in batch writes them as one
     * unit.
     */
    private byte[] batchedData = null;
    /**
     * batch sets it and batch's flush thread clears it. The command writeData reads it under the
     * instance lock.
     */
    private boolean batchMode = false;

    /**
     * Command path used by commandAndMultiResponse. In batch mode the bytes are only appended to
     * batchedData: no log, no write and no keep-alive re-arm. Otherwise they are logged and
     * written, and the keep-alive is restarted if requested.
     */
    private synchronized void writeData(CmdList command, byte[] data, boolean setupSendSomething) {
        if (batchMode) {
            if (batchedData != null) {
                byte[] clone = batchedData.clone();
                batchedData = new byte[clone.length + data.length];

                for (int i = 0; i < clone.length; i++) {
                    batchedData[i] = clone[i];
                }
                for (int i = 0; i < data.length; i++) {
                    batchedData[clone.length+i] = data[i];
                }
            } else {
                batchedData = data.clone();
            }
        }
        else {
            Logger.logBleOut(data, "immediate");
            writeData(data);

            if (setupSendSomething) setupSendSomething();
        }
    }

    /**
     * Resolves with the DeviceInfo built from the identifyRobot reply, or rejects with the message
     * of a protocol-error payload. The request is sent from a new thread with no timeout, so the
     * promise stays pending if nothing comes back. The isPending check prevents a second settle.
     */
    @Override
    public Promise identifyRobot() {

        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Callback<ResultOrError<DeviceInfo>> block = new Callback<ResultOrError<DeviceInfo>>() {
                    @Override
                    public void call(ResultOrError<DeviceInfo> e) {
                        if (deferred.isPending()) {
                            if (e.isSuccess) {
                                deferred.resolve(e.value);
                            } else {
                                deferred.reject(e.errorMessage);
                            }
                        }
                    }
                };

                CallbackResultOrError<byte[], DeviceInfo> parse = new CallbackResultOrError<byte[], DeviceInfo>() {
                    @Override
                    public ResultOrError<DeviceInfo> call(byte[] res) {
                        DeviceInfo i = new DeviceInfo(res);
                        return ResultOrError.success(i);
                    }
                };

                commandAndResponse(CmdList.identifyRobot, null, 0.0, block, parse);
            }
        }).start();
        return deferred.promise();
    }


    @Override
    public Promise queryMode() {
        return queryMode(true);
    }

    /**
     * Sends queryAmicusMode and resolves with the parsed mode. parse updates robotMode, and
     * notifies the manager on a change, before the promise settles. The flag controls whether the
     * write re-arms the keep-alive; the keep-alive itself passes true, which keeps it cycling.
     */
    public Promise queryMode(boolean setupSendSomething) {
        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Callback<ResultOrError<AmicusMode>> block = new Callback<ResultOrError<AmicusMode>>() {
                    @Override
                    public void call(ResultOrError<AmicusMode> e) {
                        if (e.isSuccess) {
                            deferred.resolve(e.value);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], AmicusMode> parse = new CallbackResultOrError<byte[], AmicusMode>() {
                    @Override
                    public ResultOrError<AmicusMode> call(byte[] res) {
                        AmicusMode mode = new AmicusMode(res);
                        setRobotMode(mode);
                        return ResultOrError.success(mode);
                    }
                };

                // The reply is awaited under queryAmicusMode itself, with no timeout.
                commandAndResponse(CmdList.queryAmicusMode, null, CmdList.queryAmicusMode, 0.0, setupSendSomething, block, parse);
            }
        }).start();
        return deferred.promise();
    }

    @Override
    public void getMemorySlot(byte slot, final Callback<MemorySlotData> callback) {
        byte[] data = new byte[1];
        data[0] = slot;

        Callback<ResultOrError<MemorySlotData>> block = new Callback<ResultOrError<MemorySlotData>>() {
            @Override
            public void call(ResultOrError<MemorySlotData> e) {
                if (e.isSuccess) {
                    callback.call(e.value);
                }
            }
        };

        CallbackResultOrError<byte[], MemorySlotData> parse = new CallbackResultOrError<byte[], MemorySlotData>() {
            @Override
            public ResultOrError<MemorySlotData> call(byte[] res) {
                // Reply layout: error code, slot, then the slot data. Example: a 34-byte reply
                // gives 32 bytes of slot data, and a reply of 2 bytes or fewer fails as
                // protocolError. A reply that readData padded carries its four zero bytes at the
                // end of the slot data.
                if (res.length > 2) {
                    byte errorCode = res[0];
                    byte slot = res[1];
                    byte[] slotData = new byte[res.length - 2];
                    System.arraycopy(res, 2, slotData, 0, slotData.length);
                    MemorySlotData md = new MemorySlotData(slotData);
                    return ResultOrError.success(md);
                }
                return ResultOrError.failure(AmicusError.protocolError, "Not enough bytes in getMemorySlot");
            }
        };

        commandAndResponse(CmdList.readBaseMemory, data, 0.0, block, parse);
    }

    @Override
    public Promise clearMemorySlot(final byte slot) {
        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final byte[] data = new byte[1];
                data[0] = slot;

                Callback<ResultOrError<AmicusErrorCodeResponse>> block = new Callback<ResultOrError<AmicusErrorCodeResponse>>() {
                    @Override
                    public void call(ResultOrError<AmicusErrorCodeResponse> e) {
                        if (e.isSuccess) {
                            deferred.resolve(null);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], AmicusErrorCodeResponse> parse = new CallbackResultOrError<byte[], AmicusErrorCodeResponse>() {
                    @Override
                    public ResultOrError<AmicusErrorCodeResponse> call(byte[] res) {
                        // new format memory, returns slot also...
                        AmicusErrorCodeResponse code;
                        // Two reply layouts are accepted. If byte 0 equals the requested slot,
                        // byte 1 is the code; otherwise the whole payload goes to
                        // AmicusErrorCodeResponse. Example: clearing slot 0x66 with reply {0x66,
                        // c} judges c. An empty reply throws here.
                        if (res[0] == slot) {
                            code = new AmicusErrorCodeResponse(res[1]);
                        }
                        else {
                            code = new AmicusErrorCodeResponse(res);
                        }

                        if (code.ok() == true) {
                            return ResultOrError.success(code);
                        } else {
                            return ResultOrError.failure(AmicusError.amicusError, code.toString());
                        }
                    }
                };

                commandAndResponse(CmdList.clearBaseMemory, data, 0.0, block, parse);
            }
        }).start();
        return deferred.promise();
    }



    @Override
    public Promise setMemorySlot(final byte slot, MemorySlotData data) {
        final Deferred deferred = new DeferredObject();
        int len = data.size_in_bytes();
        final byte[] dataBytes = new byte[len+1];
        dataBytes[0] = slot;
        byte[] slotDataBytes = data.to_bytes();
        System.arraycopy(slotDataBytes, 0, dataBytes, 1, len);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Callback<ResultOrError<WriteBaseMemoryResponse>> block = new Callback<ResultOrError<WriteBaseMemoryResponse>>() {
                    @Override
                    public void call(ResultOrError<WriteBaseMemoryResponse> e) {
                        if (e.isSuccess) {
                            deferred.resolve(null);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], WriteBaseMemoryResponse> parse = new CallbackResultOrError<byte[], WriteBaseMemoryResponse>() {
                    @Override
                    public ResultOrError<WriteBaseMemoryResponse> call(byte[] res) {
                        WriteBaseMemoryResponse wmr = new WriteBaseMemoryResponse(res);

                        return ResultOrError.success(wmr);
                    }
                };

                // 10 s timeout and no keep-alive re-arm. The parsed WriteBaseMemoryResponse is
                // accepted without inspection, and the promise resolves with null.
                commandAndResponse(CmdList.writeBaseMemory, dataBytes, 10, false, block, parse);
            }
        }).start();

        return deferred.promise();
    }


    /**
     * Starts the upload at packet 0 without resolve or reject callbacks.
     */
    private void _sendFirmwarePackets(final byte[] bytes, final Callback3<Double, String, String> progressCallback, final double startProgress) {
        _sendFirmwarePackets(bytes, progressCallback, startProgress, 0, null, null);
    }

    private void _sendFirmwarePackets(final byte[] bytes, final Callback3<Double, String, String> progressCallback, final double startProgress, final int packet) {
        _sendFirmwarePackets(bytes, progressCallback, startProgress, packet, null, null);
    }
    /**
     * Sends the image in 128-byte (0x80) chunks, each acknowledged before the next one goes out.
     * An image whose length is not a multiple of 128 is refused by _updateFirmware before it gets
     * here. After the last chunk, startFirmware is sent and the mode is checked 1 s later.
     */
    private void _sendFirmwarePackets(final byte[] bytes, final Callback3<Double, String, String> progressCallback, final double startProgress, final int packet, final Callback<Void> resolve, final Callback<String> reject) {
        final int packetSize = 0x80;
        int packets = bytes.length/packetSize;
        // Returns without calling any callback, so a caller's promise stays pending.
        if (bytes.length%packetSize != 0) return; // something wrong with the image! not aligned!!
        final int numberOfPackets = packets;
        // Past the last packet: send startFirmware, show progress 0.99, and check the mode 1 s
        // later. Resolve or reject depends only on that mode check, not on the startFirmware
        // reply.
        if (packet >= packets) {

            Callback<ResultOrError<FirmwareResponse>> block = new Callback<ResultOrError<FirmwareResponse>>() {
                @Override
                public void call(ResultOrError<FirmwareResponse> e) {
                    if (e.isSuccess) {
                        if (e.value.error == 0) {
                            // Example: startProgress 0.2 with 4 packets, reached with packet 4:
                            // 0.2 + 5 * 0.8 / 5 = 1.0.
                            double prog = startProgress + (packet+1) * (1.0-startProgress)/(numberOfPackets+1);
                            progressCallback.call(prog, null, null);
                        } else {
                            Logger.error("FW update failed startFW " + (int) e.value.error);
                            progressCallback.call(-1.0, null, "BL mode failed!");
                        }
                    } else {
                        Logger.error("FW update failed startFW " + e.errorMessage);
                    }
                }
            };

            CallbackResultOrError<byte[], FirmwareResponse> parse = new CallbackResultOrError<byte[], FirmwareResponse>() {
                @Override
                public ResultOrError<FirmwareResponse> call(byte[] res) {
                    // Only byte 0 of the reply is used, unlike the packet acknowledgement, which
                    // passes the whole payload.
                    FirmwareResponse md = new FirmwareResponse(res[0]);
                    return ResultOrError.success(md);
                }
            };

            commandAndResponse(CmdList.startFirmware, null, null, 0.0, false, block, parse);

            progressCallback.call(0.99, "Finishing update", "Upload almost finished");

            Handler timeoutHandler = new Handler(Looper.getMainLooper());
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Callback<ResultOrError<AmicusMode>> block = new Callback<ResultOrError<AmicusMode>>() {
                        @Override
                        public void call(ResultOrError<AmicusMode> e) {
                            if (e.isSuccess) {
                                // Success means the robot has left bootloader mode. If it is still
                                // in that mode, the upload is rejected with BL mode failed.
                                if (e.value.mode != AmicusMode.bootLoaderMode) {
                                    progressCallback.call(1.0, null, "Upload finished!");
                                    if (resolve != null) {
                                        resolve.call(null);
                                    }
                                } else {
                                    progressCallback.call(-1.0, null, "BL mode failed!");
                                    Logger.error("BL mode failed "+e.errorMessage);
                                    if (reject != null) {
                                        reject.call("BL mode failed!");
                                    }
                                }
                            } else {
                                Logger.error("FW update error "+e.errorMessage);
                                if (reject != null) {
                                    reject.call(e.errorMessage);
                                }
                            }
                        }
                    };

                    CallbackResultOrError<byte[], AmicusMode> parse = new CallbackResultOrError<byte[], AmicusMode>() {
                        @Override
                        public ResultOrError<AmicusMode> call(byte[] res) {
                            AmicusMode mode = new AmicusMode(res);
                            setRobotMode(mode);
                            return ResultOrError.success(mode);
                        }
                    };

                    commandAndResponse(CmdList.queryAmicusMode, null, null, 0.0, false, block, parse);
                }
            }, 1000);

        } else {
            // Packet layout: a 2-byte packet index, low byte first, then 128 image bytes. Example:
            // packet 300 sends 0x2C, 0x01, then image bytes 38400 to 38527.
            int offset = packet*packetSize;
            byte[] data = new byte[packetSize+2];
            data[0] = (byte)(packet & 0xff);
            data[1] = (byte)(packet >> 8);
            for (int i = 0; i < packetSize; i++) {
                data[i+2] = bytes[i+offset];
            }

            Callback<ResultOrError<FirmwareResponse>> block = new Callback<ResultOrError<FirmwareResponse>>() {
                @Override
                public void call(ResultOrError<FirmwareResponse> e) {
                    if (e.isSuccess) {
                        if (e.value.error == 0) {
                            // Example: startProgress 0.2 with 4 packets, packet 1 acknowledged:
                            // 0.2 + 2 * 0.8 / 5 = 0.52, reported as 0.5148 after the 0.99 scaling.
                            // The scaling keeps the upload phase below the 0.99 of the finishing
                            // step.
                            double prog = startProgress + (packet+1) * (1.0-startProgress)/(numberOfPackets+1);

                            progressCallback.call(prog*0.99, "Packet "+packet+"/"+numberOfPackets, null);
                            // The next packet is sent only from this acknowledgement callback, so
                            // one packet is in flight at a time. The call stack does not grow with
                            // each packet: every call returns once its write is issued, and the
                            // next one starts from a later reply.
                            _sendFirmwarePackets(bytes, progressCallback, startProgress, packet+1, resolve, reject);
                        } else {
                            progressCallback.call(-1.0, null, "BL mode failed!");
                            reject.call("BL mode failed!");
                        }
                    } else {
                        progressCallback.call(-1.0, null, "BL mode failed!");
                        reject.call("BL mode failed!");
                    }
                }
            };

            CallbackResultOrError<byte[], FirmwareResponse> parse = new CallbackResultOrError<byte[], FirmwareResponse>() {
                @Override
                public ResultOrError<FirmwareResponse> call(byte[] res) {
                    FirmwareResponse md = new FirmwareResponse(res);
                    return ResultOrError.success(md);
                }
            };

            // No timeout and no keep-alive, so the upload advances only when an acknowledgement
            // arrives.
            commandAndResponse(CmdList.sendFirmwarePacket, data, null, 0.0, false, block, parse);
        }
    }

    /**
     * Refuses an image whose length is not a multiple of 128 before anything is sent. Sends
     * startBootloader without waiting for a reply. After 1 s it queries the mode, and only
     * mode 0x06 or 0x40 lets the upload start at progress 0.2.
     */
    public Promise _updateFirmware(final byte[] bytes, final Callback3<Double, String, String> progressCallback) {
        final Deferred deferred = new DeferredObject();
        if (bytes.length % 0x80 != 0) {
            deferred.reject("Firmware image is not aligned to 128 bytes");
            return deferred.promise();
        }

        // No reply handler is registered, so the only check that the robot switched modes is the
        // mode query 1 s later.
        commandWithoutResponse(CmdList.startBootloader, null);

        progressCallback.call(0.1, "Preparing for update", null);

        Handler timeoutHandler = new Handler(Looper.getMainLooper());
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Callback<ResultOrError<AmicusMode>> block = new Callback<ResultOrError<AmicusMode>>() {
                    @Override
                    public void call(ResultOrError<AmicusMode> e) {
                        if (e.isSuccess) {
                            // Either bootloader mode is accepted. Any other mode rejects the
                            // promise without sending a single packet.
                            if (e.value.mode == AmicusMode.bootLoader0Mode || e.value.mode == AmicusMode.bootLoaderMode) {
                                progressCallback.call(0.2, "Downloading...", null);
                                // The resolve and reject callbacks tie the end of the upload to
                                // this method's promise.
                                _sendFirmwarePackets(bytes, progressCallback, 0.2, 0, new Callback<Void>() {
                                    @Override
                                    public void call(Void yes) {
                                        deferred.resolve(yes);
                                    }
                                }, new Callback<String>() {
                                    @Override
                                    public void call(String error) {
                                        deferred.reject(error);
                                    }
                                });

                            } else {
                                progressCallback.call(-1.0, null, "BL mode failed!");
                                deferred.reject("Bootloader mode failed");
                            }
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], AmicusMode> parse = new CallbackResultOrError<byte[], AmicusMode>() {
                    @Override
                    public ResultOrError<AmicusMode> call(byte[] res) {
                        AmicusMode mode = new AmicusMode(res);
                        setRobotMode(mode);
                        return ResultOrError.success(mode);
                    }
                };

                commandAndResponse(CmdList.queryAmicusMode, null, null, 0.0, false, block, parse);
            }
        }, 1000);

        return deferred.promise();
    }

    /**
     * Keeps the keep-alive off for the whole update: every command inside passes false, or for
     * startBootloader bypasses it. It is restarted once the promise settles, whether resolved or
     * rejected.
     */
    @Override
    public Promise updateFirmware(final byte[] bytes, final Callback3<Double, String, String> progressCallback) {
        stopSendSomething();

        return _updateFirmware(bytes, progressCallback).always(new AlwaysCallback() {
            @Override
            public void onAlways(Promise.State state, Object result, Object reject) {
                setupSendSomething();
            }
        });
    }


    @Override
    public Promise selectBall(byte ball) {
        byte[] data = new byte[1];
        data[0] = ball;

        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {

                Callback<ResultOrError<AmicusErrorCodeResponse>> block = new Callback<ResultOrError<AmicusErrorCodeResponse>>() {
                    @Override
                    public void call(ResultOrError<AmicusErrorCodeResponse> e) {
                        if (e.isSuccess) {
                            deferred.resolve(null);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], AmicusErrorCodeResponse> parse = new CallbackResultOrError<byte[], AmicusErrorCodeResponse>() {
                    @Override
                    public ResultOrError<AmicusErrorCodeResponse> call(byte[] res) {
                        AmicusErrorCodeResponse errCode;
                        if (res.length > 1) {
                            errCode = new AmicusErrorCodeResponse(res[1]);
                        } else {
                            errCode = new AmicusErrorCodeResponse(AmicusErrorCodeValues.ok.getValue());
                        }
                        if (errCode.ok() == true) {
                            return ResultOrError.success(errCode);
                        } else {
                            return ResultOrError.failure(AmicusError.amicusError);
                        }
                    }
                };

                commandAndResponse(CmdList.selectBall, data, CmdList.selectBall, 0.0, block, parse);
            }
        }).start();

        return deferred.promise();
    }


    @Override
    public Promise setBall(BallData ball) {
        final byte[] data = new byte[9];
        data[0] = 1; // ball number
        data[1] = (byte) ball.state;
        byte[] b = ball.to_bytes(true);
        for (int i = 0; i < b.length; i++) {
            data[2+i] = b[i];
        }

        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Callback<ResultOrError<AmicusErrorCodeResponse>> block = new Callback<ResultOrError<AmicusErrorCodeResponse>>() {
                    @Override
                    public void call(ResultOrError<AmicusErrorCodeResponse> e) {
                        if (e.isSuccess) {
                            deferred.resolve(null);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], AmicusErrorCodeResponse> parse = new CallbackResultOrError<byte[], AmicusErrorCodeResponse>() {
                    @Override
                    public ResultOrError<AmicusErrorCodeResponse> call(byte[] res) {
                        AmicusErrorCodeResponse errCode;
                        // An empty reply counts as ok; otherwise the whole payload is read as the
                        // error code.
                        if (res.length > 0) {
                            errCode = new AmicusErrorCodeResponse(res);
                        } else {
                            errCode = new AmicusErrorCodeResponse(AmicusErrorCodeValues.ok.getValue());
                        }
                        if (errCode.ok() == true) {
                            return ResultOrError.success(errCode);
                        } else {
                            return ResultOrError.failure(AmicusError.amicusError);
                        }
                    }
                };

                commandAndResponse(CmdList.setBallProperties, data, CmdList.setBallProperties, 0.0, block, parse);
            }
        }).start();

        return deferred.promise();
    }


    @Override
    public Promise download(ArrayList<BallData> balls) {
        final byte[] data = new byte[81];

        data[0] = 0; // ball number
        for (int i = 0; i < balls.size(); i++) {
            BallData ball = balls.get(i);
            data[i*8+1+0] = (byte)ball.state;
            byte[] b = ball.to_bytes(true);
            for (int j = 0; j < b.length; j++) {
                try {
                    data[i * 8 + 2 + j] = b[j];

                } catch (Exception e) {

                }
            }
        }

        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Callback<ResultOrError<AmicusErrorCodeResponse>> block = new Callback<ResultOrError<AmicusErrorCodeResponse>>() {
                    @Override
                    public void call(ResultOrError<AmicusErrorCodeResponse> e) {
                        if (e.isSuccess) {
                            deferred.resolve(null);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], AmicusErrorCodeResponse> parse = new CallbackResultOrError<byte[], AmicusErrorCodeResponse>() {
                    @Override
                    public ResultOrError<AmicusErrorCodeResponse> call(byte[] res) {
                        AmicusErrorCodeResponse errCode;
                        if (res.length > 0) {
                            errCode = new AmicusErrorCodeResponse(res);
                        } else {
                            errCode = new AmicusErrorCodeResponse(AmicusErrorCodeValues.ok.getValue());
                        }
                        if (errCode.ok() == true) {
                            return ResultOrError.success(errCode);
                        } else {
                            return ResultOrError.failure(AmicusError.amicusError);
                        }
                    }
                };

                // The reply is expected under setAllBalls, with no timeout. An empty reply counts
                // as ok.
                commandAndResponse(CmdList.setAllBalls, data, CmdList.setAllBalls, 0.0, block, parse);
            }
        }).start();

        return deferred.promise();
    }

    private Promise clearClusterMemory(final byte slot) {
        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final byte[] data = new byte[1];
                data[0] = slot;

                Callback<ResultOrError<AmicusErrorCodeResponse>> block = new Callback<ResultOrError<AmicusErrorCodeResponse>>() {
                    @Override
                    public void call(ResultOrError<AmicusErrorCodeResponse> e) {
                        if (e.isSuccess) {
                            deferred.resolve(null);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], AmicusErrorCodeResponse> parse = new CallbackResultOrError<byte[], AmicusErrorCodeResponse>() {
                    @Override
                    public ResultOrError<AmicusErrorCodeResponse> call(byte[] res) {
                        // new format memory, returns slot also...
                        AmicusErrorCodeResponse code;
                        if (res[0] == slot) {
                            code = new AmicusErrorCodeResponse(res[1]);
                        }
                        else {
                            code = new AmicusErrorCodeResponse(res);
                        }

                        if (code.ok() == true) {
                            return ResultOrError.success(code);
                        } else {
                            return ResultOrError.failure(AmicusError.amicusError, code.toString());
                        }
                    }
                };

                commandAndResponse(CmdList.clearClusterMemory, data, 0.0, block, parse);
            }
        }).start();

        return deferred.promise();
    }


    @Override
    public Promise downloadSequence(final ArrayList<MemorySlotData> exercises) {
        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The keep-alive is stopped first. setMemorySlot's writes do not re-arm it,
                    // but clearMemorySlot's do. It is restarted here when this thread finishes or
                    // is interrupted while the promise is still pending.
                    stopSendSomething();

                    byte exerciseNumber = 0x65;

                    for (int i = 0; i < 10; i++) {
                        if (i < exercises.size()) {
                            final int slot = i;
                            MemorySlotData exercise = exercises.get(i);

                            setMemorySlot(exerciseNumber, exercise).fail(new FailCallback() {
                                @Override
                                public void onFail(Object result) {
                                    if (deferred.isPending()) deferred.reject(result);
                                }
                            }).done(new DoneCallback() {
                                @Override
                                public void onDone(Object result) {
                                    if (deferred.isPending()) deferred.notify(slot);
                                }
                            }).waitSafely(10000);

                            exerciseNumber++;
                        } else {
                            final int slot = i;
                            clearMemorySlot(exerciseNumber).fail(new FailCallback() {
                                @Override
                                public void onFail(Object result) {
                                    if (deferred.isPending()) deferred.reject(result);
                                }
                            }).done(new DoneCallback() {
                                @Override
                                public void onDone(Object result) {
                                    if (deferred.isPending()) deferred.notify(slot);
                                }
                            }).waitSafely(2000);

                            exerciseNumber++;
                        }
                    }

                    // Reached after all ten steps; it resolves only if no step has already
                    // rejected the promise.
                    if (deferred.isPending()) {
                        setupSendSomething();
                        deferred.resolve(null);
                    }
                } catch (InterruptedException e) {
                    if (deferred.isPending()) {
                        setupSendSomething();
                        deferred.reject(null);
                    }
                }

            }
        }).start();
        return deferred.promise();
    }

    @Override
    public Promise startPlay() {
        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {

                Callback<ResultOrError<AmicusErrorCodeResponse>> block = new Callback<ResultOrError<AmicusErrorCodeResponse>>() {
                    @Override
                    public void call(ResultOrError<AmicusErrorCodeResponse> e) {
                        if (e.isSuccess) {
                            deferred.resolve(null);
                        } else {
                            deferred.reject(null);
                        }
                    }
                };

                CallbackResultOrError<byte[], AmicusErrorCodeResponse> parse = new CallbackResultOrError<byte[], AmicusErrorCodeResponse>() {
                    @Override
                    public ResultOrError<AmicusErrorCodeResponse> call(byte[] res) {
                        AmicusErrorCodeResponse code = new AmicusErrorCodeResponse(res);
                        return ResultOrError.success(code);
                    }
                };

                commandAndResponse(CmdList.startPlay, null, CmdList.startPlay, 1.0, block, parse);

            }
        }).start();

        return deferred.promise();
    }


    @Override
    public Promise stopPlay() {
        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {
                robotMode = new AmicusMode(AmicusMode.stopping);
                Callback<ResultOrError<AmicusErrorCodeResponse>> block = new Callback<ResultOrError<AmicusErrorCodeResponse>>() {
                    @Override
                    public void call(ResultOrError<AmicusErrorCodeResponse> e) {
                        if (e.isSuccess) {
                            handlers.clear(CmdList.playingBall);
                            if (deferred.isPending()) deferred.resolve(null);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], AmicusErrorCodeResponse> parse = new CallbackResultOrError<byte[], AmicusErrorCodeResponse>() {
                    @Override
                    public ResultOrError<AmicusErrorCodeResponse> call(byte[] res) {
                        AmicusErrorCodeResponse code = new AmicusErrorCodeResponse(res);
                        return ResultOrError.success(code);
                    }
                };
                commandAndResponse(CmdList.stopPlay, null, CmdList.stopPlay, 2, block, parse);
            }
        }).start();
        return deferred.promise();
    }

    @Override
    public Promise startSample() {
        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Callback<ResultOrError<AmicusErrorCodeResponse>> block = new Callback<ResultOrError<AmicusErrorCodeResponse>>() {
                    @Override
                    public void call(ResultOrError<AmicusErrorCodeResponse> e) {
                        if (e.isSuccess) {
                            deferred.resolve(null);
                        } else {
                            deferred.reject(null);
                        }
                    }
                };

                CallbackResultOrError<byte[], AmicusErrorCodeResponse> parse = new CallbackResultOrError<byte[], AmicusErrorCodeResponse>() {
                    @Override
                    public ResultOrError<AmicusErrorCodeResponse> call(byte[] res) {
                        AmicusErrorCodeResponse code = new AmicusErrorCodeResponse(res);
                        return ResultOrError.success(code);
                    }
                };

                commandAndResponse(CmdList.startSample, null, CmdList.startSample, 1.0, block, parse);
            }
        }).start();


        return deferred.promise();
    }

    @Override
    public Promise stopSample() {
        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {
                robotMode = new AmicusMode(AmicusMode.stopping);
                Callback<ResultOrError<AmicusErrorCodeResponse>> block = new Callback<ResultOrError<AmicusErrorCodeResponse>>() {
                    @Override
                    public void call(ResultOrError<AmicusErrorCodeResponse> e) {
                        if (e.isSuccess) {
                            handlers.clear(CmdList.playingBall);
                            deferred.resolve(null);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], AmicusErrorCodeResponse> parse = new CallbackResultOrError<byte[], AmicusErrorCodeResponse>() {
                    @Override
                    public ResultOrError<AmicusErrorCodeResponse> call(byte[] res) {
                        AmicusErrorCodeResponse code = new AmicusErrorCodeResponse(res);
                        return ResultOrError.success(code);
                    }
                };
                commandAndResponse(CmdList.stopSample, null, CmdList.stopSample, 2, block, parse);
            }
        }).start();
        return deferred.promise();
    }

    @Override
    public Promise startSequencePlay() {
        byte[] b = new byte[1];
        b[0] = 1;
        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Callback<ResultOrError<AmicusErrorCodeResponse>> block = new Callback<ResultOrError<AmicusErrorCodeResponse>>() {
                    @Override
                    public void call(ResultOrError<AmicusErrorCodeResponse> e) {
                        if (e.isSuccess) {
                            deferred.resolve(null);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], AmicusErrorCodeResponse> parse = new CallbackResultOrError<byte[], AmicusErrorCodeResponse>() {
                    @Override
                    public ResultOrError<AmicusErrorCodeResponse> call(byte[] res) {
                        AmicusErrorCodeResponse code = new AmicusErrorCodeResponse(res);
                        return ResultOrError.success(code);
                    }
                };

                commandAndMultiResponse(CmdList.startClusterPlay, b, new CmdList[] { CmdList.startClusterPlay, CmdList.queryAmicusMode }, 2.0, block, parse);
            }
        }).start();
        return deferred.promise();
    }

    @Override
    public Promise stopSequencePlay() {
        return stopPlay();
    }


    @Override
    public void onBallPlay(Callback2<Integer, Integer> callback) {
        handlers.clear(CmdList.playingBall);
        handlers.registerObserver(CmdList.playingBall, new CallbackResponse<byte[]>() {
            @Override
            public CommandHandlerResponse call(byte[] response) {
                byte n = response[0];
                byte trajectory = response[1];
                byte spin = response[2];
                byte speed = response[3];

                callback.call((int)n,(int)speed);

                return CommandHandlerResponse.readd;

            }
        });
    }


    @Override
    public Promise getBallsPerMin() {
        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Callback<ResultOrError<Integer>> block = new Callback<ResultOrError<Integer>>() {
                    @Override
                    public void call(ResultOrError<Integer> e) {
                        if (e.isSuccess) {
                            deferred.resolve(e.value);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], Integer> parse = new CallbackResultOrError<byte[], Integer>() {
                    @Override
                    public ResultOrError<Integer> call(byte[] response) {
                        int perMin = (int)response[0];
                        return ResultOrError.success(perMin);
                    }
                };

                commandAndResponse(CmdList.getBallPerMin, null, CmdList.getBallPerMin, 0.0, block, parse);
            }
        }).start();
        return deferred.promise();
    }

    @Override
    public Promise setBallsPerMin(final int perMin) {
        byte[] b = new byte[1];
        b[0] = (byte)perMin;
        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Callback<ResultOrError<Integer>> block = new Callback<ResultOrError<Integer>>() {
                    @Override
                    public void call(ResultOrError<Integer> e) {
                        if (e.isSuccess) {
                            deferred.resolve(e.value);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], Integer> parse = new CallbackResultOrError<byte[], Integer>() {
                    @Override
                    public ResultOrError<Integer> call(byte[] response) {
                        int newPerMin = (int)response[0];
                        if (newPerMin == AmicusErrorCodeValues.ok.getValue()) {
                            newPerMin = perMin;
                        }
                        return ResultOrError.success(newPerMin);
                    }
                };

                commandAndResponse(CmdList.setBallPerMin, b, CmdList.setBallPerMin, 0.0, block, parse);
            }
        }).start();
        return deferred.promise();
    }


    @Override
    public Promise setRandomMode(final AmicusRandomMode mode) {
        byte[] b = new byte[1];
        b[0] = (byte)(mode.rawValue);
        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Callback<ResultOrError<AmicusRandomMode>> block = new Callback<ResultOrError<AmicusRandomMode>>() {
                    @Override
                    public void call(ResultOrError<AmicusRandomMode> e) {
                        if (e.isSuccess) {
                            deferred.resolve(null);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], AmicusRandomMode> parse = new CallbackResultOrError<byte[], AmicusRandomMode>() {
                    @Override
                    public ResultOrError<AmicusRandomMode> call(byte[] response) {
                        AmicusRandomMode mode = new AmicusRandomMode(response[0]);
                        return ResultOrError.success(mode);
                    }
                };

                commandAndResponse(CmdList.randomMode, b, CmdList.randomMode, 0.0, block, parse);
            }
        }).start();
        return deferred.promise();
    }



    @Override
    public Promise resetHead() {
        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {
                Callback<ResultOrError<AmicusErrorCodeResponse>> block = new Callback<ResultOrError<AmicusErrorCodeResponse>>() {
                    @Override
                    public void call(ResultOrError<AmicusErrorCodeResponse> e) {
                        if (e.isSuccess) {
                            deferred.resolve(null);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], AmicusErrorCodeResponse> parse = new CallbackResultOrError<byte[], AmicusErrorCodeResponse>() {
                    @Override
                    public ResultOrError<AmicusErrorCodeResponse> call(byte[] res) {
                        AmicusErrorCodeResponse code = new AmicusErrorCodeResponse(res);
                        return ResultOrError.success(code);
                    }
                };

                commandAndResponse(CmdList.recalibrateHead, null, CmdList.queryAmicusMode, 0.0, block, parse);
            }
        }).start();
        return deferred.promise();
    }



    /**
     * batchMode is set before the flush thread starts. That thread clears it straight away, so
     * batchFn is not guaranteed to be batched: which commands are queued depends on thread timing.
     * Whatever lands in batchedData is sent as one write, with one keep-alive re-arm. Queuing and
     * the flush hold the same lock, so a command queued while batch mode ends is still sent.
     */
    @Override
    public void batch(Callback<AmicusRobotConnection> batchFn) {
        batchMode = true;

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (BleAmicusRobotConnection.this) {
                    batchMode = false;

                    if (batchedData != null) {

                        Logger.logBleOut(batchedData, "batch");
                        // Batched bytes take the normal write path, so they too are queued if a
                        // write is already in flight.
                        writeData(batchedData);

                        setupSendSomething();
                        batchedData = null;
                    }
                }
            }
        });

        th.start();

        batchFn.call(this);
    }

    @Override
    public void add(AmicusRobotConnectionListener listener) {
        connectionListeners.add(listener);
    }

    @Override
    public void remove(AmicusRobotConnectionListener listener) {
        connectionListeners.remove(listener);
    }


    @Override
    public Promise adjustAllBalls(final BallParameter param, final BallParameterChange change) {
        final Deferred deferred = new DeferredObject();
        byte d[] = new byte[2];

        if (param == BallParameter.speed) d[0] = 0x3;
        else if (param == BallParameter.trajectory) d[0] = 0x0;
        else if (param == BallParameter.spin) d[0] = 0x1;

        if (change == BallParameterChange.decrease) d[1] = -1;
        else if (change == BallParameterChange.increase) d[1] = 1;

        commandAndResponse(CmdList.stepParameter, d, CmdList.stepParameter, 0.0, new Callback<ResultOrError<AmicusErrorCodeResponse>>() {
            @Override
            public void call(ResultOrError<AmicusErrorCodeResponse> e) {
                if (e.isSuccess) {
                    deferred.resolve(null);
                } else {
                    Logger.error("*** adjustAllBalls.Error resp: "+e.errorMessage);
                    deferred.reject(e.errorMessage);
                }
            }
        }, new CallbackResultOrError<byte[], AmicusErrorCodeResponse>() {
            @Override
            public ResultOrError<AmicusErrorCodeResponse> call(byte[] res) {
                AmicusErrorCodeResponse code = new AmicusErrorCodeResponse(res);
                return ResultOrError.success(code);
            }
        });

        return deferred.promise();
    }


    @Override
    public Promise startCalibration() {

        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {

                Callback<ResultOrError<CalibrationData>> block = new Callback<ResultOrError<CalibrationData>>() {
                    @Override
                    public void call(ResultOrError<CalibrationData> e) {
                        if (e.isSuccess) {
                            deferred.resolve(e.value);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], CalibrationData> parse = new CallbackResultOrError<byte[], CalibrationData>() {
                    @Override
                    public ResultOrError<CalibrationData> call(byte[] res) {
                        AmicusErrorCodeResponse ec = new AmicusErrorCodeResponse(res[0]);
                        if (ec.ok()) {
                            return ResultOrError.success(new CalibrationData(Arrays.copyOfRange(res, 1, 5)));
                        } else {
                            return ResultOrError.failure(AmicusError.protocolError);
                        }
                    }
                };

                commandAndResponse(CmdList.enterCalibrationMode, null, CmdList.enterCalibrationMode, 0.0, block, parse);

            }
        }).start();

        return deferred.promise();
    }

    @Override
    public Promise applyCalibrationCorrection(CalibrationData cdata) {
        byte b[] = cdata.bytes();

        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {

                Callback<ResultOrError<CalibrationData>> block = new Callback<ResultOrError<CalibrationData>>() {
                    @Override
                    public void call(ResultOrError<CalibrationData> e) {
                        if (e.isSuccess) {
                            deferred.resolve(e.value);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], CalibrationData> parse = new CallbackResultOrError<byte[], CalibrationData>() {
                    @Override
                    public ResultOrError<CalibrationData> call(byte[] res) {
                        AmicusErrorCodeResponse ec = new AmicusErrorCodeResponse(res[0]);
                        if (ec.ok()) {
                            return ResultOrError.success(new CalibrationData(Arrays.copyOfRange(res, 1, 5)));
                        } else {
                            return ResultOrError.failure(AmicusError.protocolError);
                        }
                    }
                };

                commandAndResponse(CmdList.setCalibrationData, b, CmdList.setCalibrationData, 0.0, block, parse);

            }
        }).start();

        return deferred.promise();
    }


    @Override
    public Promise stopCalibration(boolean save) {
        byte b[] = new byte[1];
        b[0] = save ? (byte)1 : (byte)0;

        final Deferred deferred = new DeferredObject();
        new Thread(new Runnable() {
            @Override
            public void run() {

                Callback<ResultOrError<AmicusErrorCodeResponse>> block = new Callback<ResultOrError<AmicusErrorCodeResponse>>() {
                    @Override
                    public void call(ResultOrError<AmicusErrorCodeResponse> e) {
                        if (e.isSuccess) {
                            deferred.resolve(null);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], AmicusErrorCodeResponse> parse = new CallbackResultOrError<byte[], AmicusErrorCodeResponse>() {
                    @Override
                    public ResultOrError<AmicusErrorCodeResponse> call(byte[] res) {
                        return ResultOrError.success( new AmicusErrorCodeResponse(res) );
                    }
                };

                commandAndResponse(CmdList.exitCalibrationMode, b, CmdList.exitCalibrationMode, 0.0, block, parse);

            }
        }).start();

        return deferred.promise();
    }


    @Override
    public Promise startRemoteLearn(final Callback<Integer> timeRemaining, final Callback<Integer> remoteStored) {
        final Deferred deferred = new DeferredObject();

        handlers.registerObserver(CmdList.remoteLearnTime, new CallbackResponse<byte[]>() {
            @Override
            public CommandHandlerResponse call(byte[] response) {
                timeRemaining.call((int) response[0]);
                // keep listening
                return CommandHandlerResponse.readd;

            }
        });
        handlers.registerObserver(CmdList.remoteStored, new CallbackResponse<byte[]>() {
            @Override
            public CommandHandlerResponse call(byte[] response) {
                remoteStored.call((int)response[0]);
                // keep listening
                return CommandHandlerResponse.readd;

            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {

                Callback<ResultOrError<AmicusErrorCodeResponse>> block = new Callback<ResultOrError<AmicusErrorCodeResponse>>() {
                    @Override
                    public void call(ResultOrError<AmicusErrorCodeResponse> e) {
                        handlers.clear(CmdList.remoteLearnTime);
                        handlers.clear(CmdList.remoteStored);
                        if (e.isSuccess) {
                            deferred.resolve(null);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], AmicusErrorCodeResponse> parse = new CallbackResultOrError<byte[], AmicusErrorCodeResponse>() {
                    @Override
                    public ResultOrError<AmicusErrorCodeResponse> call(byte[] res) {
                        AmicusErrorCodeResponse ec = new AmicusErrorCodeResponse(res);
                        return ResultOrError.success(ec);
                    }
                };

                commandAndResponse(CmdList.startRemoteLearn, null, CmdList.finishRemoteLearn, 0.0, block, parse);

            }
        }).start();


        return deferred.promise();
    }

    @Override
    public Promise setRemoteState(final AmicusTransmitterState state, final Callback<Integer> onRemoteAction) {
        final Deferred deferred = new DeferredObject();

        byte b[] = new byte[1];
        b[0] = state.getValue();

        new Thread(new Runnable() {
            @Override
            public void run() {

                Callback<ResultOrError<Byte>> block = new Callback<ResultOrError<Byte>>() {
                    @Override
                    public void call(ResultOrError<Byte> e) {
                        handlers.clear(CmdList.remoteLearnTime);
                        handlers.clear(CmdList.remoteStored);
                        if (e.isSuccess) {
                            deferred.resolve(null);
                        } else {
                            deferred.reject(e.errorMessage);
                        }
                    }
                };

                CallbackResultOrError<byte[], Byte> parse = new CallbackResultOrError<byte[], Byte>() {
                    @Override
                    public ResultOrError<Byte> call(byte[] res) {
                        if (state.getValue() == res[0]) {
                            return ResultOrError.success(res[0]);
                        } else {
                            return ResultOrError.failure(AmicusError.amicusError, "Remote cant be set "+state.getValue()+" vs. "+res[0]);
                        }
                    }
                };

                commandAndResponse(CmdList.changeRemoteState, b, CmdList.changeRemoteState, 0.0, block, parse);

            }
        }).start();

        if (onRemoteAction != null) {
            handlers.clear(CmdList.remoteAction);

            if (state != AmicusTransmitterState.disabled) {
                handlers.registerObserver(CmdList.remoteAction, new CallbackResponse<byte[]>() {
                    @Override
                    public CommandHandlerResponse call(byte[] response) {
                        byte action = response[1];
                        onRemoteAction.call((int) action);
                        // keep listening
                        return CommandHandlerResponse.readd;
                    }
                });
            }
        }

        return deferred.promise();
    }

    @Override
    public void updateRSSI() {
        peripheral.readRemoteRssi();
    }

}
