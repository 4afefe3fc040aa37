/*
 * Holds the robot's service and characteristic UUID strings. It parses raw BLE advertisement bytes
 * into service UUIDs and a local name, and checks or requests the Bluetooth and location runtime
 * permissions.
 */
package tt.butterfly.amicus;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleUtil {
    private static final String TAG = "BleUtil";
    public final static String ServiceUuid = "a7bdef44-a80c-11e7-abc4-cec278b6b50a";
    public final static String DataCharacteristic =        "a7bdf2aa-a80c-11e7-abc4-cec278b6b50a";
    public final static String IndicateCharacteristic0 = "5F354660-5461-41F6-9906-AB19953C218A";
    public final static String IndicateCharacteristic1 = "00002902-0000-1000-8000-00805F9B34FB";

    // Parses the service UUIDs and the local name out of raw BLE advertisement data
    public static BleAdvertisedData parseAdvertisedData(byte[] advertisedData)	{
        // Each advertisement record is a length byte, then a type byte, then length-1 data bytes,
        // because the length counts the type byte.
        List<UUID> uuids = new ArrayList<>();
        String name = null;

        if(advertisedData == null){
            return new BleAdvertisedData(uuids, null);
        }

        // Little-endian order makes multi-byte fields come out right: the bytes 0x34 0x12 read as
        // the short 0x1234.
        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        // Parsing stops at a zero length or at a length larger than the bytes left, so truncated
        // data yields whatever was parsed so far.
        while (buffer.remaining() > 2) {
            // Masking with 0xFF keeps lengths of 128 and above from turning negative.
            int length = buffer.get() & 0xFF;
            if (length == 0) break;
            if (length > buffer.remaining()) break;

            byte type = buffer.get();
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // For a record of length 5 (one type byte plus two UUIDs), length goes 5, 3,
                    // 1, so exactly two shorts are read. Negative shorts print as their unsigned
                    // 16-bit value, padded to eight hex digits, inside the base UUID template.
                    while (length >= 2 && buffer.remaining() >= 2) {
                        uuids.add( UUID.fromString(String.format(
                                "%08x-0000-1000-8000-00805f9b34fb", buffer.getShort())));
                        length -= 2;
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    // The little-endian stream carries the low 64 bits first, so lsb is read
                    // before msb. A length of 17 yields one UUID.
                    while (length >= 16 && buffer.remaining() >= 16) {
                        long lsb = buffer.getLong();
                        long msb = buffer.getLong();
                        uuids.add(new UUID(msb, lsb));
                        length -= 16;
                    }
                    break;
                case 0x09: // Complete local name
                    // length-1 leaves out the type byte that was already read.
                    byte[] nameBytes = new byte[length-1];
                    buffer.get(nameBytes);
                    try {
                        name = new String(nameBytes, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    ((Buffer) buffer).position(buffer.position() + length - 1);
                    break;
            }
        }

        return new BleAdvertisedData(uuids, name);
    }

    public static final String[] BLE_PERMISSIONS = new String[]{
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    public static boolean isBLEPermission(Context context) {
        // Below Android M, permissions are granted at install time, so there is nothing to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        boolean hasPermissions = true;
        for (int i = 0; i < BLE_PERMISSIONS.length; i++) {
            // All four permissions must be granted; a single missing one makes the result false.
            hasPermissions = hasPermissions && ContextCompat.checkSelfPermission(context, BLE_PERMISSIONS[i]) == PackageManager.PERMISSION_GRANTED;
        }
        return hasPermissions;
    }
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void askForBluetoothPermissions(Context context){
        if (! BleUtil.isBLEPermission(context)){
            // The context must be an Activity or the cast throws. The outcome arrives in that
            // activity's permission-result callback with request code 1.
            ActivityCompat.requestPermissions((Activity)context, BLE_PERMISSIONS, /*REQUEST_PERMISSION_BLUETOOTH*/ 1);
        }
    }
}
