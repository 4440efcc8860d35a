/*
 * Builds a platform BiometricPrompt and forwards every outcome to one BiometricCallback: the four
 * authentication results pass through unchanged, the negative button becomes onBiometricCancelled
 * and a cancelled signal becomes onBiometricSignalCancelled. BiometricPrompt and
 * Context.getMainExecutor need API 28, so callers check the version first, as
 * AccountUtils.isBiometricSupported does.
 */
package com.es.CEdev.utils.biometric;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import com.es.Baker.R;

/**
 * Shows the platform biometric prompt and reports its outcome to the callback.
 */
@TargetApi(Build.VERSION_CODES.P)
public class BiometricPromptLauncher {
    /**
     * Each path calls it without a null check, so it must be set.
     */
    private BiometricCallback callback;

    public BiometricPromptLauncher(BiometricCallback callback) {
        this.callback = callback;
    }

    public void launch(Context context) {
        // A new signal is made for each launch and is not kept in a field.
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(new CancellationSignal.OnCancelListener() {
            @Override
            public void onCancel() {
                callback.onBiometricSignalCancelled();
            }
        });
        // The builder requires a negative button; build throws without one.
        new BiometricPrompt.Builder(context)
                .setTitle(context.getString(R.string.biometric_prompt_title))
                .setNegativeButton(context.getString(R.string.biometric_prompt_cancel), context.getMainExecutor(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onBiometricCancelled();
                    }
                })
                .build()
                .authenticate(cancellationSignal, context.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // An error ends this authentication; no further callbacks follow for it.
                        callback.onAuthenticationError(errorCode, errString);
                    }

                    @Override
                    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                        callback.onAuthenticationHelp(helpCode, helpString);
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        callback.onAuthenticationSucceeded(result);
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // A biometric was read but not recognized; the prompt stays open for
                        // another try.
                        callback.onAuthenticationFailed();
                    }
                });
    }
}
