/*
 * Records a BluetoothDevice seen in a scan, the time the record was made and an optional name.
 * Equality and hash code are based on the hardware address. equals also accepts a raw
 * BluetoothDevice or an address string, and the static contains helpers search a list by address.
 */
package tt.butterfly.amicus;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public class DiscoveredBluetoothDevice {
    public BluetoothDevice device;
    public long lastSeen;
    private String name;
    public DiscoveredBluetoothDevice(BluetoothDevice d, String n){
        this(d);
        name = n;

    }
    public DiscoveredBluetoothDevice(BluetoothDevice d){
        device = d;
        lastSeen = System.currentTimeMillis();
    }
    public String getName(){
        // Without a stored name it falls back to the device's own name, which may be null.
        if(name == null)
            return device.getName();
        return name;
    }
    @Override
    public boolean equals(Object other){
        if(other == null) return false;
        if(other instanceof DiscoveredBluetoothDevice){
            BluetoothDevice d = ((DiscoveredBluetoothDevice) other).device;
            // A record whose device is null never matches.
            return d != null && d.getAddress().equals(device.getAddress());
        }
        else if(other instanceof BluetoothDevice){
            return device.getAddress().equals(((BluetoothDevice) other).getAddress());
        }
        else if(other instanceof String){
            return device.getAddress().equals(((String) other));
        }
        return false;
    }

    @Override
    public int hashCode(){
        // Hashing by address matches equals for two records of this class.
        return device.getAddress().hashCode();
    }

    static boolean contains(List<DiscoveredBluetoothDevice> search, DiscoveredBluetoothDevice device){
        return contains(search, device.device.getAddress());
    }

    static boolean contains(List<DiscoveredBluetoothDevice> search, BluetoothDevice device){
        return contains(search, device.getAddress());
    }
    /**
     * A linear scan with an exact, case-sensitive string match on the address.
     */
    static boolean contains(List<DiscoveredBluetoothDevice> search, String addr){
        for (int i = 0; i < search.size(); i++){
            if (search.get(i).device.getAddress().equals(addr)){
                return true;
            }
        }

        return false;
    }
}
