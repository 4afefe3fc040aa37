package tt.butterfly.amicus;

/**
 * A bundled firmware image, assets/Firmware/<name>.bin, and its version.
 */
class FirmwareFile {
    final String name;
    final int major;
    final int minor;

    FirmwareFile(String name, int major, int minor) {
        this.name = name;
        this.major = major;
        this.minor = minor;
    }

    /**
     * The newest of the files, null for none.
     */
    static FirmwareFile filter(FirmwareFile[] files) {
        FirmwareFile best = null;
        for (FirmwareFile f : files) {
            // Ties keep the earlier file, since only a strictly higher major, or the same major
            // with a higher minor, replaces it.
            if (best == null || f.major > best.major || f.major == best.major && f.minor > best.minor) best = f;
        }
        return best;
    }
}
