package com.es.CEdev.utils;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.ActivityAwareApplication;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.connectivity.ConnectivityChecker;

import java.io.IOException;
import java.net.ConnectException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Interceptor class for error 500 handling and header addition to Retrofit calls
 */
public class ServerErrorInterceptor implements Interceptor {
    private Context context;
    private ConnectivityChecker networkChecker;
    /**
     * Zero permits: on a 5xx the OkHttp worker thread blocks here until a retry succeeds or the
     * user cancels.
     */
    private final Semaphore retrySemaphore = new Semaphore(0);
    private rx.subjects.PublishSubject<Object> retrySubject;
    private rx.subjects.PublishSubject<Object> cancelSubject;
    private String conduitBu;
    private Map<String, String> customHeaders;

    /**
     * Three constructors: the conduit BU defaults to "BK", and only the map constructor sets
     * custom headers.
     */
    public ServerErrorInterceptor(Context context) {
        this.context = context;
        this.networkChecker = new ConnectivityChecker();
        this.conduitBu = "BK";
        this.retrySubject = rx.subjects.PublishSubject.create();
        this.cancelSubject = rx.subjects.PublishSubject.create();
    }

    public ServerErrorInterceptor(Context context, String cbu) {
        this.context = context;
        this.networkChecker = new ConnectivityChecker();
        this.conduitBu = cbu;
        this.retrySubject = rx.subjects.PublishSubject.create();
        this.cancelSubject = rx.subjects.PublishSubject.create();
    }

    public ServerErrorInterceptor(Context context, Map<String, String> customHeaders) {
        this.context = context;
        this.networkChecker = new ConnectivityChecker();
        this.conduitBu = "BK";
        this.retrySubject = rx.subjects.PublishSubject.create();
        this.cancelSubject = rx.subjects.PublishSubject.create();
        this.customHeaders = customHeaders;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Connectivity is checked before anything is sent. ConnectException is an IOException, so
        // OkHttp reports it to the caller as a failed call.
        boolean network = networkChecker.isConnected(context);
        if (!network) {
            AppServiceLocator.getInstance().getGiftService(context).showOfflineMessage();
            throw new ConnectException("No Internet Connection");
        }

        String userId = AppServiceLocator.getInstance().getTokenService(context).getAppId();
        String versionName = AppUtils.getDisplayVersion(context);

        //This block sets headers
        Request originalRequest = chain.request();

        // header() replaces any same-named header from the original request. A null user id is
        // sent as "". x-contractor-assist-BU is always "BK" whatever conduitBu is. Cache-Control
        // is empty on first run and "no-cache" otherwise.
        Request.Builder requestBuilder = originalRequest.newBuilder()
                .header("x-source", "ANDROID | " + versionName)
                .header("x-userid", userId == null ? "" : userId)
                .header("Accept-Language", Locale.getDefault().getLanguage())
                .header("x-contractor-assist-BU", "BK")
                .header("x-conduit-bu", conduitBu)
                .header("Authorization", AppServiceLocator.getInstance().getGiftService(context).getAuthorizationHeader(network))
                .header("Cache-Control", AppConfig.isFirstRun ? "" : "no-cache");

        // Custom headers are applied after the defaults, so a custom entry with the same name,
        // such as Authorization, wins.
        requestBuilder = addCustomHeaders(requestBuilder);

        // The original method and body are carried over onto the rebuilt request.
        Request request = requestBuilder
                .method(originalRequest.method(), originalRequest.body())
                .build();

        //Executes the request. The response will be returned.
        Response response = proceedRequest(chain, request);
        // An interrupted wait is swallowed and the response is still returned.
        try {
            //If the response is failed due to "500" error
            // then we would like to give user optionality to retry
            response = retryOnServerError(chain, request, response);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Adds any custom headers passed to the interceptor's constructor.
     */
    private Request.Builder addCustomHeaders(Request.Builder request) {
        // A null or empty map leaves the builder unchanged.
        if (this.customHeaders != null && !this.customHeaders.isEmpty()) {
            for (Map.Entry<String, String> entry : this.customHeaders.entrySet()) {
                request.header(entry.getKey(), entry.getValue());
            }
        }
        return request;
    }

    /**
     * If the server fails to respond due to "500" error
     * then this method would be called to handle error
     *
     * @param chain    This is required to reuse to proceed the request.
     * @param request  This is required to reprocess the request.
     * @param response The response to check for a 5xx error.
     * @return the retried response if a retry succeeded, otherwise the original response
     * @throws InterruptedException exception
     */
    private Response retryOnServerError(final Chain chain,
                                        final Request request,
                                        final Response response) throws InterruptedException {
        // Check if the response has 5xx error
        if (isServerError(response)) {
            logServerError(response);
            // Both handlers are registered before the dialog is shown, so an early tap is not
            // missed.
            final Response[] retried = new Response[1];
            final rx.Subscription retrySubscription = retrySubject.subscribe(new rx.functions.Action1<Object>() {
                @Override
                public void call(Object object) {
                    // Retry on a background thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Response interResponse = null;
                            try {
                                // If the retry throws IOException, interResponse stays null. Null
                                // is not a server error, so the waiting thread is released.
                                interResponse = chain.proceed(request);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (!isServerError(interResponse)) {
                                // Ok response, release the waiting request.
                                retried[0] = interResponse;
                                retrySemaphore.release();
                            } else {
                                // The retry also failed with a server error: the dialog is shown
                                // again and the original thread keeps waiting.
                                showServerErrorDialog();
                            }
                        }
                    }).start();
                }
            });
            final rx.Subscription cancelSubscription = cancelSubject.subscribe(new rx.functions.Action1<Object>() {
                @Override
                public void call(Object object) {
                    retrySemaphore.release();
                }
            });
            // Blocks the calling network thread; this must never run on the main thread.
            showServerErrorDialog();
            // Block until a retry succeeds or the user cancels
            try {
                retrySemaphore.acquire();
            } finally {
                retrySubscription.unsubscribe();
                cancelSubscription.unsubscribe();
            }
            if (retried[0] != null) {
                response.close();
                return retried[0];
            }
        }
        return response;
    }

    /**
     * Shows the server error dialog to the user.
     */
    private void showServerErrorDialog() {
        final Activity activity = this.getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Without window focus no dialog is shown.
                    if (activity.hasWindowFocus()) {
                        new MaterialDialog.Builder(activity)
                                .title("")
                                .content(context.getResources().getString(R.string.pop_up_server_not_reachable_description_full_description))
                                .neutralText(context.getResources().getString(R.string.pop_up_no))
                                .positiveText(context.getResources().getString(R.string.pop_up_yes))
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Triggers the retry handler registered in
                                        // retryOnServerError.
                                        retrySubject.onNext(true);
                                    }
                                })
                                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Triggers the cancel handler, which releases the waiting
                                        // request.
                                        cancelSubject.onNext(true);
                                    }
                                })
                                .show();
                    } else {
                        // No dialog can be shown, so the waiting request is released.
                        cancelSubject.onNext(true);
                    }
                }
            });
        } else {
            cancelSubject.onNext(true);
        }
    }

    private Response proceedRequest(Chain chain, Request request) throws IOException {
        return chain.proceed(request);
    }

    private boolean isServerError(Response response) {
        // Codes 500 to 511 inclusive count as server errors, so 503 does and 512 does not. The
        // listed endpoints, matched against the response's string form or its URL, are excluded.
        return ((response != null) &&
                ((500 <= response.code()) && (response.code() <= 511)) &&
                !response.toString().contains("ecommerce/price") &&
                !response.request().url().encodedPath().endsWith("ecommerce/customer") &&
                !response.request().url().encodedPath().endsWith("inventory/nearby") &&
                !response.toString().contains("cart/item/qty")
        );
    }

    private void logServerError(Response response) {
        // The exception is built only for its message, e.g. "Error code 503".
        ConnectException exception = new ConnectException("Error code " + response.code());
        AppServiceLocator.getInstance().getAnalyticsService(context).log("RetrofitInterceptor", 'e', exception.getMessage());
    }

    /**
     * @return the current activity, can be null
     */
    private Activity getCurrentActivity() {
        // The current activity comes from the application, provided it is an
        // ActivityAwareApplication.
        Context appContext = this.context.getApplicationContext();
        ActivityAwareApplication activityAwareApplication =
                appContext instanceof ActivityAwareApplication ? (ActivityAwareApplication) appContext : null;
        return activityAwareApplication.getCurrentActivity();
    }

}
