package tt.butterfly.amicus;

import java.util.List;
import java.util.UUID;

/**
 * Service UUIDs and local name read from a BLE advertisement.
 */
class BleAdvertisedData {
    /**
     * Stored as passed in; the caller's list is shared, not copied.
     */
    final List<UUID> uuids;
    private final String name;

    BleAdvertisedData(List<UUID> uuids, String name) {
        this.uuids = uuids;
        this.name = name;
    }

    String getName() {
        return name;
    }
}
