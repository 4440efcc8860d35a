/*
 * Sends background session-refresh failures to the server log at warn level. Each public method
 * picks a string resource, appends the caller's detail for the two that take one, and passes the
 * text to logRefreshError. That method adds the last sign-in email from the session manager and
 * sends the result through the token service under a fixed category.
 */
package com.es.CEdev.utils;

import android.content.Context;

import com.es.Baker.R;
import com.es.CEdev.enums.LogLevel;

public class SessionErrorLogger {
    public static void showNoTokensError(Context context) {
        String errorMessage = context.getResources().getString(R.string.no_valid_tokens_cached_on_device);
        logRefreshError(context, errorMessage);
    }

    public static void showCognitoInternalError(Context context, String message) {
        // The detail is appended directly after the resource text, with no separator added here.
        String errorMessage = context.getResources().getString(R.string.cognito_internal_error_getting_session_in_background) + message;
        logRefreshError(context, errorMessage);
    }

    public static void showSessionError(Context context, String message) {
        String errorMessage = context.getResources().getString(R.string.error_getting_session_in_background) + message;
        logRefreshError(context, errorMessage);
    }

    public static void showMfaError(Context context) {
        String errorMessage = context.getResources().getString(R.string.cognito_getting_session_in_background_mfa);
        logRefreshError(context, errorMessage);
    }

    public static void showAuthChallengeError(Context context) {
        String errorMessage = context.getResources().getString(R.string.cognito_getting_session_in_background_with_auth_challenge);
        logRefreshError(context, errorMessage);
    }

    public static void logRefreshError(Context context, String errorMessage) {
        String errorMessageWithEmail = errorMessage + ". " + "Last Email Used To Sign In: " + AppServiceLocator.getInstance().getSessionManager().getLastEmail(context);
        AppServiceLocator.getInstance().getTokenService(context).sendLog(LogLevel.warn.name(), "Refresh Token / Cognito", errorMessageWithEmail);
    }
}
