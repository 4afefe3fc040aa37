/*
 * Receives notices of scan start and stop, device list changes and status changes.
 */
package tt.butterfly.amicus;

interface AmicusRobotManagerListener {
    public void scanStarted();

    public void scanStopped();

    public void devicesChanged();

    public void statusChanged();
}
