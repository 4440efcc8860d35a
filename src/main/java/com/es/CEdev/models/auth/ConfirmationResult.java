package com.es.CEdev.models.auth;

/**
 * What the confirmation service sends back: the confirmation data ("dw2") and the token for
 * biometric sign-in. Both stay null when the reply has neither.
 */
public class ConfirmationResult {
    public String confirmationData;
    public String biometricToken;
}
