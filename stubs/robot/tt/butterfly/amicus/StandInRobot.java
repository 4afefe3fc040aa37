// Stand-in BLE peripheral for the robot device (under Robolectric's Bluetooth shadows), used by tests and the start; not a test.
package tt.butterfly.amicus;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothManager;

import tt.butterfly.amicus.Callback.Callback;

/**
 * Advertises the app's service, accepts connectGatt, answers each write through the following read and
 * pushes packets as notifications. Create it after Bluetooth is enabled; it starts in range.
 */
public class StandInRobot {
    static final byte OK = AmicusErrorCodeValues.ok.getValue();
    static final int FIRST_SEQUENCE_SLOT = 0x65, SEQUENCE_SLOTS = 10, LEARN_SECONDS = 10;

    private final Handler main = new Handler(Looper.getMainLooper());
    // the app's GATT callbacks run one after another on a thread of their own, as on the system's binder thread
    private final ExecutorService binder = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "binder");
        t.setDaemon(true);
        return t;
    });
    private final String address;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic data;
    private final ScanResult advert;
    private volatile Tap tap;
    private volatile boolean inRange, notifying;
    private volatile int rssi = -50;

    private final ArrayDeque<byte[]> replies = new ArrayDeque<>();
    private final Data in = new Data(0);
    private final List<Byte> received = new ArrayList<>();
    private byte[] info = {0, 0x10, 1, 5, 17, 0x34, 0x12};
    private byte mode = AmicusMode.stopped;
    private final BallData[] balls = new BallData[10];
    private final Map<Integer, MemorySlotData> slots = new TreeMap<>();
    private int selectedBall = 1, ballsPerMin = 40, randomMode, remoteState, learnLeft = -1, playPos;
    private byte[] calibration = new byte[4], savedCalibration;
    private final List<byte[]> firmware = new ArrayList<>();
    private final List<byte[]> plan = new ArrayList<>();

    public StandInRobot(String name, String address) {
        this.address = address;
        service = new BluetoothGattService(UUID.fromString(BleUtil.ServiceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(UUID.fromString(BleUtil.DataCharacteristic),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        data.setValue(new byte[0]);
        data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUtil.IndicateCharacteristic1),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);

        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::connect);

        // flags, the complete list of 128-bit service UUIDs (little-endian) and the complete local name
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        UUID s = service.getUuid();
        ByteBuffer raw = ByteBuffer.allocate(23 + n.length).order(ByteOrder.LITTLE_ENDIAN);
        raw.put(new byte[]{2, 0x01, 0x06, 17, 0x07}).putLong(s.getLeastSignificantBits()).putLong(s.getMostSignificantBits());
        raw.put((byte) (n.length + 1)).put((byte) 0x09).put(n);
        // The advertised signal strength is fixed here at -50, and setRssi changes only what a
        // link reads; a real scanner reports the strength it measured for each advertisement.
        advert = new ScanResult(device, ScanRecord.parseFromBytes(raw.array()), rssi, System.nanoTime());
        comeBack();
    }

    private static ShadowBluetoothLeScanner scanner() {
        return Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    /** Advertises again: running scans get the result on the main looper, later scans when they start. */
    public void comeBack() {
        inRange = true;
        ShadowBluetoothLeScanner s = scanner();
        for (ShadowBluetoothLeScanner.ScanParams p : s.getActiveScans()) {
            if (p.scanFilters() == null || p.scanFilters().stream().anyMatch(f -> f.matches(advert))) {
                // Each running scan gets this one result, once. A real peripheral keeps
                // advertising, so a scan asking for all matches would hear it again and again.
                main.post(() -> {
                    if (s.getScanCallbacks().contains(p.scanCallback()))
                        p.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
                });
            }
        }
        s.addScanResult(advert);
    }

    /** Stops advertising and drops the link (the app sees GATT_SUCCESS, STATE_DISCONNECTED). */
    public void goOutOfRange() {
        inRange = false;
        try {
            Field f = ShadowBluetoothLeScanner.class.getDeclaredField("scanResults");
            f.setAccessible(true);
            ((Set<?>) f.get(scanner())).remove(advert);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Tap t = tap;
        // The link drops at once, whereas a phone notices a lost peripheral only when the link's
        // supervision timeout runs out.
        if (t != null) t.sg.notifyDisconnection(address);
    }

    private void connect(BluetoothGatt g) {
        if (!inRange) return;
        ShadowBluetoothGatt sg = Shadow.extract(g);
        Tap t = new Tap(sg.getGattCallback(), sg, g);
        sg.setGattCallback(t);
        sg.addDiscoverableService(service);
        sg.allowCharacteristicNotification(data);
        sg.setRssi(rssi);
        synchronized (this) {
            replies.clear();
            in.empty();
            notifying = false;
            tap = t;
        }
        main.post(() -> sg.notifyConnection(address));
    }

    /** Waits, at most ms of real time, until the callbacks handed to the app so far have run. */
    public void awaitCallbacks(long ms) {
        try {
            binder.submit(() -> { }).get(ms, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // a callback still waits, as the app's own waits do on a phone
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isConnected() {
        Tap t = tap;
        return t != null && t.sg.isConnected() && !t.sg.isClosed();
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
        Tap t = tap;
        if (t != null) t.sg.setRssi(rssi);
    }

    public synchronized void setDeviceInfo(int hardware, int bootloader, int firmware, int firmwareSub, int serial) {
        info = new byte[]{0, (byte) hardware, (byte) bootloader, (byte) firmware, (byte) firmwareSub, (byte) serial, (byte) (serial >> 8)};
    }

    public synchronized void setCalibration(int trajectory, int spin, int sideSpin, int speed) {
        calibration = new byte[]{(byte) trajectory, (byte) spin, (byte) sideSpin, (byte) speed};
    }

    /**
     * While learning the robot stores the button; otherwise an enabled remote reports the key, after
     * keys 2 and 4 step the balls per minute down and up, and key 8 stops play when the remote can control.
     */
    public synchronized void pressRemoteKey(int key) {
        if (learnLeft >= 0) push(CmdList.remoteStored, (byte) key);
        else if (remoteState != 0) {
            if (key == 2) ballsPerMin = Math.max(10, ballsPerMin - 1);
            if (key == 4) ballsPerMin = Math.min(90, ballsPerMin + 1);
            if (key == 8 && remoteState == AmicusTransmitterState.canControl.getValue()) stop();
            push(CmdList.remoteAction, (byte) remoteState, (byte) key);
        }
    }

    public synchronized void raiseError(byte code) {
        stop();
        mode = AmicusMode.ballJammedPermanentlyPlayDisabled;
        push(CmdList.amicusError, code);
    }

    public synchronized byte getMode() { return mode; }
    public synchronized BallData[] getBalls() { return balls.clone(); }
    public synchronized MemorySlotData getSlot(int slot) { return slots.get(slot); }
    public synchronized int getSelectedBall() { return selectedBall; }
    public synchronized int getBallsPerMin() { return ballsPerMin; }
    public synchronized int getRandomMode() { return randomMode; }
    public synchronized byte[] getCalibration() { return calibration.clone(); }
    /** Each packet as sent: 16-bit little-endian index, then 128 image bytes. */
    public synchronized List<byte[]> getFirmwarePackets() { return new ArrayList<>(firmware); }
    public synchronized int getRemoteState() { return remoteState; }
    public synchronized boolean isLearning() { return learnLeft >= 0; }
    public synchronized List<Byte> getReceived() { return new ArrayList<>(received); }

    // the app reads each reply from a characteristic of its own, so a write in between cannot replace it
    private BluetoothGattCharacteristic holding(byte[] v) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(data.getUuid(), data.getProperties(), data.getPermissions());
        c.setValue(v);
        return c;
    }

    private void push(CmdList c, byte... payload) {
        Tap t = tap;
        if (t == null || !t.sg.isConnected() || !notifying) return;
        byte[] v = AmicusBinaryProtocol.command(c, payload);
        t.post(() -> t.app.onCharacteristicChanged(t.g, holding(v), v));
    }

    private synchronized void onWrite(byte[] bytes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.append(bytes);
        AmicusBinaryProtocol.parse_packets(in, new Callback<byte[]>() {
            @Override
            public void call(byte[] p) {
                byte c = p[3];
                received.add(c);
                byte[] r = answer(c, Arrays.copyOfRange(p, 4, p.length - 1));
                if (r == null) return;
                // recalibrateHead is answered with the mode
                r = AmicusBinaryProtocol.command(is(c, CmdList.recalibrateHead) ? CmdList.queryAmicusMode : new CmdList(c), r);
                out.write(r, 0, r.length);
            }
        }, new Callback<String>() {
            @Override
            public void call(String text) {
            }
        });
        replies.add(out.toByteArray());
    }

    private synchronized byte[] nextReply() {
        byte[] r = replies.poll();
        return r == null ? new byte[0] : r;
    }

    private static boolean is(byte c, CmdList cmd) {
        return c == cmd.getValue();
    }

    private static BallData ball(byte[] d, int at) {
        return new BallData(Arrays.copyOfRange(d, at + 1, at + 8), d[at]);
    }

    /** The reply payload for one command, null for none. */
    private byte[] answer(byte c, byte[] d) {
        if (is(c, CmdList.identifyRobot)) return info.clone();
        if (is(c, CmdList.queryAmicusMode) || is(c, CmdList.recalibrateHead)) return new byte[]{mode};
        if (is(c, CmdList.selectBall)) {
            selectedBall = d[0];
            return new byte[]{d[0], OK};
        }
        if (is(c, CmdList.setBallProperties)) {
            balls[d[0] - 1] = ball(d, 1);
            return new byte[]{OK};
        }
        if (is(c, CmdList.setAllBalls)) {
            for (int i = 0; i < balls.length; i++) balls[i] = ball(d, i * 8 + 1);
            return new byte[]{OK};
        }
        if (is(c, CmdList.stepParameter)) {
            int param = d[0] == 0 ? BallData.BallParam_Trajectory : d[0] == 1 ? BallData.BallParam_Spin : BallData.BallParam_Speed;
            for (BallData b : balls) if (b != null) b.adjustBall(param, d[1]);
            return new byte[]{OK};
        }
        if (is(c, CmdList.startPlay) || is(c, CmdList.startSample) || is(c, CmdList.startClusterPlay)) return play(c);
        if (is(c, CmdList.stopPlay) || is(c, CmdList.stopSample)) {
            stop();
            return new byte[]{OK};
        }
        if (is(c, CmdList.setBallPerMin)) ballsPerMin = d[0] & 0xFF;
        if (is(c, CmdList.setBallPerMin) || is(c, CmdList.getBallPerMin)) return new byte[]{(byte) ballsPerMin};
        if (is(c, CmdList.randomMode)) {
            randomMode = d[0];
            return new byte[]{d[0]};
        }
        if (is(c, CmdList.writeBaseMemory)) {
            slots.put(d[0] & 0xFF, new MemorySlotData(Arrays.copyOfRange(d, 1, d.length)));
            return new byte[]{OK};
        }
        if (is(c, CmdList.clearBaseMemory) || is(c, CmdList.clearClusterMemory)) {
            slots.remove(d[0] & 0xFF);
            return new byte[]{d[0], OK};
        }
        if (is(c, CmdList.readBaseMemory)) {
            byte[] r = new byte[82];
            r[0] = OK;
            r[1] = d[0];
            MemorySlotData m = slots.get(d[0] & 0xFF);
            if (m != null) System.arraycopy(m.to_bytes(), 0, r, 2, 80);
            return r;
        }
        if (is(c, CmdList.enterCalibrationMode) || is(c, CmdList.setCalibrationData)) {
            if (is(c, CmdList.enterCalibrationMode)) savedCalibration = calibration.clone();
            else calibration = Arrays.copyOf(d, 4);
            byte[] r = new byte[5];
            r[0] = OK;
            System.arraycopy(calibration, 0, r, 1, 4);
            return r;
        }
        if (is(c, CmdList.exitCalibrationMode)) {
            // byte 0 is the save flag
            if (d[0] == 0 && savedCalibration != null) calibration = savedCalibration;
            savedCalibration = null;
            return new byte[]{OK};
        }
        if (is(c, CmdList.startBootloader)) {
            stop();
            mode = AmicusMode.bootLoaderMode;
            return null;
        }
        // the bootloader takes firmware; after the restart these are unknown commands
        if (is(c, CmdList.sendFirmwarePacket) && mode == AmicusMode.bootLoaderMode) {
            firmware.add(d);
            return new byte[]{0};
        }
        if (is(c, CmdList.startFirmware) && mode == AmicusMode.bootLoaderMode) {
            mode = AmicusMode.stopped;
            return new byte[]{0};
        }
        if (is(c, CmdList.startRemoteLearn)) {
            learnLeft = LEARN_SECONDS;
            mode = AmicusMode.rfTransmitterLearningMode;
            main.post(learnTick);
            return null;
        }
        if (is(c, CmdList.changeRemoteState)) {
            remoteState = d[0];
            return new byte[]{d[0]};
        }
        return new byte[]{0x07};
    }

    /** Plays the stored exercise, the selected ball of it, or the sequence parts in slots 0x65 on. */
    private byte[] play(byte c) {
        stop();
        if (is(c, CmdList.startClusterPlay)) {
            for (int s = FIRST_SEQUENCE_SLOT; s < FIRST_SEQUENCE_SLOT + SEQUENCE_SLOTS; s++)
                if (slots.containsKey(s)) plan(slots.get(s).balls.toArray(new BallData[0]), s - FIRST_SEQUENCE_SLOT + 1);
        } else {
            plan(balls, 1);
            if (is(c, CmdList.startSample)) plan.removeIf(p -> p[0] != selectedBall);
        }
        if (plan.isEmpty()) return new byte[]{AmicusErrorCodeValues.cannotPlay.getValue()};
        mode = AmicusMode.playing;
        main.postDelayed(ballTick, 60000 / Math.max(1, ballsPerMin));
        return new byte[]{OK};
    }

    private void plan(BallData[] bs, int slot) {
        for (int i = 0; i < bs.length; i++)
            if (bs[i] != null && !bs[i].empty())
                plan.add(new byte[]{(byte) (i + 1), (byte) bs[i].trajectory, (byte) bs[i].spin, (byte) slot});
    }

    private void stop() {
        main.removeCallbacks(ballTick);
        plan.clear();
        playPos = 0;
        mode = AmicusMode.stopped;
    }

    private final Runnable ballTick = new Runnable() {
        @Override
        public void run() {
            synchronized (StandInRobot.this) {
                if (mode != AmicusMode.playing || plan.isEmpty()) return;
                push(CmdList.playingBall, plan.get(playPos++ % plan.size()));
                main.postDelayed(this, 60000 / Math.max(1, ballsPerMin));
            }
        }
    };

    private final Runnable learnTick = new Runnable() {
        @Override
        public void run() {
            synchronized (StandInRobot.this) {
                if (learnLeft > 0) {
                    push(CmdList.remoteLearnTime, (byte) learnLeft--);
                    main.postDelayed(this, 1000);
                } else if (learnLeft == 0) {
                    learnLeft = -1;
                    mode = AmicusMode.stopped;
                    push(CmdList.finishRemoteLearn, OK);
                }
            }
        }
    };

    /**
     * Wraps the app's callback. The stock shadow calls it on the caller's thread; the tap takes the
     * data at once and hands the app's callback to the binder thread, dropped once the app closed the gatt.
     */
    private final class Tap extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final ShadowBluetoothGatt sg;
        final BluetoothGatt g;

        Tap(BluetoothGattCallback app, ShadowBluetoothGatt sg, BluetoothGatt g) {
            this.app = app;
            this.sg = sg;
            this.g = g;
        }

        void post(Runnable r) {
            binder.execute(() -> {
                if (!sg.isClosed()) r.run();
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // the system's GATT links, which BluetoothManager.getConnectionState reads
            ShadowBluetoothManager.reset();
            if (newState == BluetoothProfile.STATE_CONNECTED)
                ((ShadowBluetoothManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class)))
                        .addDevice(BluetoothProfile.GATT, newState, gatt.getDevice());
            post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            onWrite(c.getValue().clone());
            post(() -> app.onCharacteristicWrite(gatt, c, status));
        }

        // the stock shadow would hand back the app's own bytes: the queued reply goes instead
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] reply = nextReply();
            post(() -> app.onCharacteristicRead(gatt, holding(reply), reply, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            notifying = d.getValue() != null && d.getValue().length > 0 && d.getValue()[0] != 0;
            post(() -> app.onDescriptorWrite(gatt, d, status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int value, int status) {
            post(() -> app.onReadRemoteRssi(gatt, value, status));
        }
    }
}
