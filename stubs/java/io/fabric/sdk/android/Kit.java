// A stand-in for a crash-reporting service part.
package io.fabric.sdk.android;

public abstract class Kit {
}
