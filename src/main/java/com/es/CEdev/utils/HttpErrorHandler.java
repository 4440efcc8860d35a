/*
 * Classifies failures from Retrofit's RxJava adapter and turns error responses into app models.
 * The boolean checks look at the HTTP status of an HttpException, or at whether the failure is an
 * IOException, and return false for anything else. toAuthErrorCode maps an authentication error
 * message to an AuthErrorCode by substring search. The two parse methods read an HttpException's
 * error body and decode it with Gson into one of two ErrorResponse models.
 */
package com.es.CEdev.utils;

import android.content.Context;

import com.es.CEdev.enums.AuthErrorCode;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.errors.ErrorResponse;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.adapter.rxjava.HttpException;

public class HttpErrorHandler {
    /**
     * True only for an HttpException with status 422; any other throwable, including null, gives
     * false.
     */
    public static boolean isUnprocessableEntity(Throwable throwable) {
        boolean isValidEnt = false;
        if (throwable instanceof HttpException) {
            HttpException exception = (HttpException) throwable;
            if (exception.code() == 422)
                isValidEnt = true;
        }
        return isValidEnt;
    }

    /**
     * Both 401 and 403 count, so callers handle missing and refused authorization the same way.
     */
    public static boolean isUnauthorized(Throwable throwable) {
        boolean isUnAuthorized = false;
        if (throwable instanceof HttpException) {
            HttpException exception = (HttpException) throwable;
            if (exception.code() == 401 || exception.code() == 403)
                isUnAuthorized = true;
        }
        return isUnAuthorized;
    }

    /**
     * True only for an HttpException with status 404.
     */
    public static boolean isNotFound(Throwable throwable) {
        boolean isNotFound = false;
        if (throwable instanceof HttpException) {
            HttpException exception = (HttpException) throwable;
            if (exception.code() == 404)
                isNotFound = true;
        }
        return isNotFound;
    }

    /**
     * True when the request never got an answer: no connection, unknown host or a timeout.
     */
    public static boolean isConnectionError(Throwable throwable) {
        return throwable instanceof IOException;
    }

    /**
     * Checks run in order and the first substring found wins, so a message containing both
     * "UserNotFoundException" and "NotAuthorizedException" maps to USER_NOT_FOUND. "User is
     * disabled" and "UserNotConfirmedException" both map to USER_UNVERIFIED. The message must be
     * non-null.
     */
    public static AuthErrorCode toAuthErrorCode(Context context, String s) {
        if (s.contains("User is disabled")) {
            return AuthErrorCode.USER_UNVERIFIED;
        } else if (s.contains("UserNotFoundException")) {
            return AuthErrorCode.USER_NOT_FOUND;
        } else if (s.contains("NotAuthorizedException")) {
            return AuthErrorCode.USER_UNAUTHORIZED;
        } else if (s.contains("UserNotConfirmedException")) {
            return AuthErrorCode.USER_UNVERIFIED;
        } else if (s.contains("User is already confirmed")) {
            return AuthErrorCode.USER_ALREADY_CONFIRMED;
        } else if (s.contains("PasswordResetRequiredException")) {
            return AuthErrorCode.USER_NEEDS_RESET_PASSWORD;
        } else if (s.contains("CodeMismatchException")) {
            return AuthErrorCode.CODE_MISMATCH;
        } else if (s.contains("ExpiredCodeException")) {
            return AuthErrorCode.EXPIRED_CODE;
        } else if (s.contains("LimitExceededException")) {
            return AuthErrorCode.LIMIT_EXCEEDED;
        } else if (s.contains("InvalidParameterException") && s.contains("there is no registered/verified email or phone_number")) {
            return AuthErrorCode.USER_NEED_CONFIRM_ACCOUN_BEFORE_RESET_PASSWORD;
        } else {
            // Unrecognized messages are logged at error level before UNKNOWN_ERROR is returned, so
            // new server messages show up in the logs.
            final Logger analyticsService = AppServiceLocator.getInstance()
                                                             .getAnalyticsService(context);
            analyticsService.log("HttpErrorHandler", 'e', s, true);
            return AuthErrorCode.UNKNOWN_ERROR;
        }
    }

    /**
     * Returns null when reading the body fails with an IOException. OkHttp's error body can be
     * read only once, so only one of the two parse methods can decode a given exception.
     */
    public static ErrorResponse parseAuthErrorBody(HttpException throwable) {
        Gson gson = new Gson();
        ResponseBody response = throwable.response().errorBody();
        TypeAdapter<ErrorResponse> adapter = gson.getAdapter(ErrorResponse.class);
        ErrorResponse errorResponse = null;
        try {
            errorResponse = adapter.fromJson(response.string());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return errorResponse;
    }

    /**
     * Follows the same steps as parseAuthErrorBody but decodes into the response-package
     * ErrorResponse model.
     */
    public static com.es.CEdev.models.response.ErrorResponse parseApiErrorBody(HttpException throwable) {
        Gson gson = new Gson();
        ResponseBody response = throwable.response().errorBody();
        TypeAdapter<com.es.CEdev.models.response.ErrorResponse> adapter = gson.getAdapter(com.es.CEdev.models.response.ErrorResponse.class);
        com.es.CEdev.models.response.ErrorResponse errorResponse = null;
        try {
            errorResponse = adapter.fromJson(response.string());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return errorResponse;
    }
}
