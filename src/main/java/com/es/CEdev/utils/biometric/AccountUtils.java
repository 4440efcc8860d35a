package com.es.CEdev.utils.biometric;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Biometric sign-in needs the platform BiometricPrompt (Android 9) and a fingerprint sensor.
 */
public class AccountUtils {
    public static boolean isBiometricSupported(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT);
    }
}
