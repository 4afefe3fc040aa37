package tt.butterfly.amicus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Logs screen-on and power-save changes, so an issue report shows them next to Bluetooth events.
 */
public class AmicusBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the action is logged. The intent's extras are not read.
        Logger.info("Broadcast " + intent.getAction());
    }
}
