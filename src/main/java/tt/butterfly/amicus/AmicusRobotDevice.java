/*
 * Describes one robot device: its name, state text, last-seen time, connection flag and UUID.
 */
package tt.butterfly.amicus;

interface AmicusRobotDevice {

    public String getName();

    public String getState();

    public long lastSeen();

    public boolean isConnected();

    public String getUUID();
}
