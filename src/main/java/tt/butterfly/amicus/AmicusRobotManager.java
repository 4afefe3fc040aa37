/*
 * Abstract base for listing robot devices and managing the current connection. connect hands the
 * new AmicusRobotConnection to a callback, and two kinds of listener receive manager and
 * connection events.
 */
package tt.butterfly.amicus;

import tt.butterfly.amicus.Callback.Callback;

abstract class AmicusRobotManager {

    public abstract void setRobotManagerListener(AmicusRobotManagerListener listener);

    public abstract void disconnectCurrent();

    public abstract void destroy();

    public abstract void connect(AmicusRobotDevice device, Callback<AmicusRobotConnection> onConnected);

    public abstract boolean isConnected();

    public abstract void add(AmicusRobotManagerConnectionListener listener);

    public abstract void remove(AmicusRobotManagerConnectionListener listener);

    public abstract AmicusRobotDevice[] devices();
}
