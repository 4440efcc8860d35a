/*
 * Stand-in for Fabric (not served by any registry). The reporting service behind its kits is not
 * rebuilt, so starting them needs no work: Crashlytics logs to Logcat as it is called.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
