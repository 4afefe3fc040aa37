// A stand-in for the crash-reporting service's crash reporter.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
