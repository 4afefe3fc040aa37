// A stand-in for the crash-reporting service: starting it does nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Returns nothing here; the real Fabric.with returns the Fabric instance.
     */
    public static void with(Context context, Kit... kits) {
    }
}
