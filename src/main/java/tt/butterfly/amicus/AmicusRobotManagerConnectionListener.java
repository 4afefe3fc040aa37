package tt.butterfly.amicus;

/**
 * Connection lifecycle events, plus robot mode changes.
 */
interface AmicusRobotManagerConnectionListener {
    public void deviceConnected(AmicusRobotConnection conn);

    public void deviceDisconnected(AmicusRobotConnection conn);

    public void deviceConnecting();

    /**
     * Sends both the previous and the new mode, along with the raw error byte.
     */
    public void deviceStateChanged(AmicusMode oldMode, AmicusMode newMode, byte error);
}
