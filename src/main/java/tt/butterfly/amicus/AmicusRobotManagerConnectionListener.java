package tt.butterfly.amicus;

/**
 * Connection lifecycle events, plus robot mode changes.
 */
interface AmicusRobotManagerConnectionListener {
    public void deviceConnected(AmicusRobotConnection conn);

    public void deviceDisconnected(AmicusRobotConnection conn);

    public void deviceConnecting();

    /**
     * Sends both the new and the previous mode, along with the raw reset cause byte.
     */
    public void deviceStateChanged(AmicusMode new_mode, AmicusMode last_mode, byte resetCause);
}
