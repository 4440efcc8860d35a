package com.es.CEdev.utils.biometric;

import android.hardware.biometrics.BiometricPrompt;

/**
 * Outcome of the prompt shown by BiometricPromptLauncher. onBiometricCancelled follows the
 * prompt's cancel button, onBiometricSignalCancelled a cancel through its CancellationSignal.
 */
public interface BiometricCallback {
    void onAuthenticationError(int errorCode, CharSequence errorMessage);

    void onAuthenticationHelp(int helpCode, CharSequence helpString);

    void onAuthenticationFailed();

    void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result);

    void onBiometricCancelled();

    void onBiometricSignalCancelled();
}
