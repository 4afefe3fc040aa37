/*
 * Holds seven version and serial bytes from the robot. It can be built from a raw array in wire
 * order, from JSON, or from given version numbers with the rest zeroed. It writes back to the same
 * byte order and JSON keys, gates support on the hardware version and combines the two serial
 * bytes into one number.
 */
package tt.butterfly.amicus;

import org.json.JSONException;
import org.json.JSONObject;

class DeviceInfo {

    byte reserved, hardware_v, bootloader_v, firmware_v, firmware_sub_v,  serial_low,  serial_high;
    public boolean isSupported(){
        // The comparison uses the signed byte, so hardware values 0x10 to 0x7F pass, and 0x80 to
        // 0xFF are negative and fail.
        return hardware_v >= 0x10;
    }

    /**
     * raw needs at least seven bytes, with the reserved byte first.
     */
    public DeviceInfo(byte[] raw){
        reserved = raw[0];
        hardware_v = raw[1];
        bootloader_v = raw[2];
        firmware_v = raw[3];

        firmware_sub_v = raw[4];
        serial_low = raw[5];
        serial_high = raw[6];

    }

    public DeviceInfo(JSONObject json) throws JSONException {
        // The cast keeps the low 8 bits, so a stored 200 becomes -56.
        this.hardware_v = (byte)json.getInt("hardware_v");
        this.bootloader_v = (byte)json.getInt("bootloader_v");
        this.firmware_v = (byte)json.getInt("firmware_v");

        this.reserved = (byte)json.getInt("reserved");
        this.firmware_sub_v = (byte)json.getInt("firmware_sub_v");
        this.serial_low = (byte)json.getInt("serial_low");
        this.serial_high = (byte)json.getInt("serial_high");

    }
    public DeviceInfo(byte hardware, byte bootloader){
        // Firmware version defaults to 0 when not given.
        this(hardware, bootloader, (byte)0);

    }

    public DeviceInfo(byte hardware, byte bootloader, byte firmware){
        hardware_v = hardware;
        bootloader_v = bootloader;
        firmware_v = firmware;
        reserved = 0;
        firmware_sub_v = 0;
        serial_low = 0;
        serial_high = 0;
    }

    /**
     * Uses the same order the raw constructor reads, so the bytes round-trip.
     */
    public byte[] bytes(){
        return new byte[]{
            reserved,
                hardware_v,
                bootloader_v,
                firmware_v,
                firmware_sub_v,
                serial_low,
                serial_high
        };
    }

    /**
     * Writes all seven fields, as the JSON constructor reads them.
     */
    public JSONObject to_json() throws JSONException {
        JSONObject j = new JSONObject();

        // Bytes are stored as signed numbers, for example 0xC8 as -56, which the JSON constructor
        // casts back to the same byte.
        j.put("hardware_v", hardware_v);
        j.put("bootloader_v", bootloader_v);
        j.put("firmware_v", firmware_v);

        j.put("reserved", reserved);
        j.put("firmware_sub_v", firmware_sub_v);
        j.put("serial_low", serial_low);
        j.put("serial_high", serial_high);

        return j;
    }

    public int getSerial(){
        int high = (serial_high & 0xFF);
        int low = (serial_low & 0xFF);
        // The masks stop sign extension, which would otherwise set all the upper bits for a low
        // byte of 0x80. High 0x01 and low 0x2C give 300.
        return (high << 8) | low;
    }

}
