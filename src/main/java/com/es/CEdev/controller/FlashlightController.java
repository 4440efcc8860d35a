/*
 * Turns the device flash on or off as a torch. setTorch records the requested state in torchOn. On
 * Android M and later it sets torch mode on the first camera id that CameraManager reports.
 * Earlier versions go through setTorchLegacy, which opens the old Camera API, keeps it open while
 * the torch is on and releases it when switched off. cameraOpened and camera carry that open
 * camera from one call to the next.
 */
package com.es.CEdev.controller;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

public class FlashlightController {

    private boolean cameraOpened = false;
    private Camera camera = null;
    /**
     * Set to the requested state before any attempt, so it can read true even when switching
     * failed.
     */
    public boolean torchOn = false;
    private Context context;


    public FlashlightController(Context appContext) {
        context =appContext;
    }

    public boolean hasFlash() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setTorch(Context context, boolean switchOn) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        torchOn = switchOn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Only the first listed camera is used; a device that lists none is left
                // unchanged.
                if (cameraManager.getCameraIdList().length > 0) {
                    String cameraId = cameraManager.getCameraIdList()[0];
                    // hasFlash checks a device-wide feature through the constructor's context, not
                    // this camera or the context parameter.
                    if (hasFlash()) {
                        // Check if device supports flash light
                        cameraManager.setTorchMode(cameraId, switchOn);
                    }
                }

            } catch (CameraAccessException e) {
                e.printStackTrace();
            }
        } else {
            setTorchLegacy(switchOn);
        }
    }

    private void setTorchLegacy(boolean switchOn) {
        // Switching off while no camera is open still opens one, only to release it below.
        if (!cameraOpened) {
            try {
                camera = Camera .open();
            } catch (RuntimeException e) {
                Log.e("Error with FlashLight:", "Could not open camera", e);
                return;
            }
            cameraOpened = true;
        }

        try {
            if (switchOn) {
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(parameters);
                camera.startPreview();
            } else {
                Camera .Parameters parameters = camera.getParameters();
                parameters.setFlashMode(Camera .Parameters.FLASH_MODE_OFF);
                camera.setParameters(parameters);
                camera.stopPreview();
                // Releasing and clearing the flag makes the next switch-on open a fresh camera.
                camera.release();
                cameraOpened = false;
            }
        } catch (Exception e) {
            // If a step fails after the camera was opened, cameraOpened stays true, so the next
            // call reuses that camera.
            Log.e("Error with FlashLight:", e.getMessage());
        }
    }
}
