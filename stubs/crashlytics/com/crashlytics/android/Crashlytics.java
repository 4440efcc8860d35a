/*
 * Stand-in for Crashlytics (Fabric), which no registry serves. Crash reporting is a service that
 * is not rebuilt: reports go to Logcat under the tag "Crashlytics".
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.e(TAG, "non-fatal", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        Log.i(TAG, "user " + identifier);
    }
}
