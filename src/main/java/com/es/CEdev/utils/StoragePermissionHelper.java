/*
 * Screenshots the current screen and shares it as an image after checking that the app may write
 * external storage. checkAndWriteFile takes one of four paths. It requests again when the system
 * wants a rationale, and it requests or exports on an explicit ask. After a denial it offers the
 * app settings, and when permission is held it exports. It returns false after an explicit ask, so
 * passing that result back in leads to the settings dialog instead of a second request.
 */
package com.es.CEdev.utils;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.legacy.app.ActivityCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;

import java.io.File;

public class StoragePermissionHelper {

    public static boolean checkAndWriteFile(boolean askForPermission, final Activity activity, File file, String shareDialogTitle, String filename) {
        PermissionChecker permissionChecker = new PermissionChecker(activity);

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Requested with code 1, which differs from the code
            // PermissionChecker.onRequestPermissionsResult accepts.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else if (askForPermission) {
            // Stores false as the storage-permission-requested flag before asking.
            AppServiceLocator.getInstance().getSessionManager().saveStoragePermissionRequested(activity, false);
            if (!permissionChecker.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                permissionChecker.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                exportFile(activity, file, shareDialogTitle, filename);
            }
            // Only this branch changes the result: a call with true returns false here, and a call
            // with false never returns true.
            askForPermission = false;
        } else if (!permissionChecker.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // when the permission was denied, show a dialog that leads to the settings
            new MaterialDialog.Builder(activity)
                    .content(activity.getResources().getString(R.string.permission_denied_message))
                    .positiveText(activity.getResources().getString(R.string.permission_denial_setting_button))
                    .negativeText(activity.getResources().getString(R.string.button_cancel))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            AppUtils.openAppSettings(activity);
                        }
                    }).show();
        } else {
            // when has permission, take the screen capture
            exportFile(activity, file, shareDialogTitle, filename);
        }
        return askForPermission;
    }


    private static void exportFile(Activity activity, File file, String shareDialogTitle, String filename){
        // The bitmap covers only the android.R.id.content view under the window's decor view. It
        // is then saved to file and shared with the given title and name.
        Bitmap bitmap = AppUtils.captureViewBitmap(activity.getWindow().getDecorView().findViewById(android.R.id.content));
        File screenImage = AppUtils.saveScreenshot(file, bitmap);
        AppUtils.shareImage(shareDialogTitle, filename, activity, screenImage);
    }

}
