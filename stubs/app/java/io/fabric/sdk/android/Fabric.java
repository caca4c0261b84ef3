package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for Fabric, the kit loader Crashlytics starts through; Maven Central does not serve it.
 * It holds only the member ATOL calls and starts nothing.
 */
public class Fabric {
    /**
     * The kits are ignored here, whereas the real Fabric.with initializes each kit.
     */
    public static void with(Context context, Object... kits) {
    }
}
