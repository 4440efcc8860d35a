/*
 * Checks and requests runtime permissions for one activity and logs each request's outcome.
 * hasPermission asks the platform directly, and requestPermission hands the names to the system
 * under a fixed request code. Once the activity forwards its callback, onRequestPermissionsResult
 * logs each granted or denied permission. The three public subjects are created here for callers
 * to subscribe to.
 */
package com.es.CEdev.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.legacy.app.ActivityCompat;

import com.es.CEdev.logging.Logger;

/**
 * Utility class for checking and requesting permissions.
 */

public class PermissionChecker {
    /**
     * onRequestPermissionsResult accepts only results carrying this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 200;

    private Logger logger;
    private Activity activity;
    public rx.subjects.PublishSubject<Object> grantedSubject;
    public rx.subjects.PublishSubject<Object> requestSubject;
    public rx.subjects.PublishSubject<Object> deniedSubject;

    public PermissionChecker(Activity activity) {
        this.activity = activity;
        // Logging goes through the analytics service from the shared service locator.
        logger = AppServiceLocator.getInstance().getAnalyticsService(activity);
        grantedSubject = rx.subjects.PublishSubject.create();
        requestSubject = rx.subjects.PublishSubject.create();
        deniedSubject = rx.subjects.PublishSubject.create();
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permissions in one request. The result goes to the activity, which has to
     * forward its callback here for it to be logged.
     */
    public void requestPermission(String... permissions) {
        ActivityCompat.requestPermissions(activity,
                permissions,
                PERMISSION_REQUEST_CODE);
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Results from requests made under another code end here with a warning.
        if (requestCode != PERMISSION_REQUEST_CODE) {
            logger.log("PermissionChecker", 'w', "Unknown requestCode returned to onRequestPermissionsResult");
            return;
        }

        // grantResults and permissions are paired by index, and an empty array, as after a
        // cancelled dialog, logs nothing.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                logger.log("PermissionChecker", 'i', "Permission Granted for: " + permissions[i]);
            } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                logger.log("PermissionChecker", 'w', "Permission Denied for: " + permissions[i]);
            }
        }
    }
}
