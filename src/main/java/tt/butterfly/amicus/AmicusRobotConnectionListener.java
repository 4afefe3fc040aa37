/*
 * Callback that receives the connection whose RSSI changed.
 */
package tt.butterfly.amicus;

interface AmicusRobotConnectionListener {
    public void rssiChanged(AmicusRobotConnection con);
}
