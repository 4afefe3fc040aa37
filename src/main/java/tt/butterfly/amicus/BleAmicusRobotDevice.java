/*
 * Wraps a scanned BluetoothDevice for the robot-device interface. It reports the device name, uses
 * the hardware address as the ID and gives the time the wrapper was created as lastSeen.
 * Connection state is read live from a BluetoothManager stored statically and shared by every
 * instance.
 */
package tt.butterfly.amicus;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

public class BleAmicusRobotDevice implements AmicusRobotDevice {
    BluetoothDevice peripheral;
    long lastSeen = 0;
    /**
     * Set by the first constructor call and reused after that, so later contexts passed in do not
     * replace it.
     */
    private static BluetoothManager mManager;
    String name = "";

    public BleAmicusRobotDevice(BluetoothDevice device, Context context){
        if (mManager == null) {
            mManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        this.peripheral = device;
        lastSeen = System.currentTimeMillis();
    }
    public BleAmicusRobotDevice(BluetoothDevice device, Context context, String name){
        this(device, context);
        this.name = name;
    }

    @Override
    public String getName() {
        String n = peripheral.getName();
        // A device that has not reported a name yields an empty string instead of null.
        return n == null ? "" : n;
    }

    @Override
    public String getUUID() {
        return peripheral.getAddress();
    }

    @Override
    public String getState() {
        // Maps the GATT connection state to a display string. Any other value falls through to an
        // empty string.
        switch (mManager.getConnectionState(peripheral, BluetoothProfile.GATT)) {
            case BluetoothProfile.STATE_CONNECTED: return "Connected";
            case BluetoothProfile.STATE_CONNECTING: return "Connecting";
            case BluetoothProfile.STATE_DISCONNECTED: return "Disconnected";
            case BluetoothProfile.STATE_DISCONNECTING: return "Disconnecting";
        }
        return  "";
    }

    @Override
    public long lastSeen() {
        return lastSeen;
    }

    @Override
    public boolean isConnected() {
        // Only a fully connected GATT link counts, so a device that is still connecting reports
        // false.
        int state = mManager.getConnectionState(peripheral, BluetoothProfile.GATT);
        return state == BluetoothProfile.STATE_CONNECTED;
    }
}
