/*
 * Runs the claims workflow: remote defect-code and claim queries, claim submission, update,
 * import, form save and transfer-code requests, plus local storage of claims. Each network method
 * builds its own OkHttp client with a logging interceptor and the shared ServerErrorInterceptor,
 * creates a Retrofit service for AppConfig.baseUrl, and runs the call on a new thread with results
 * observed on the Android main thread. Results and errors go onto pairs of public subjects, and
 * callers subscribe to those instead of getting return values. Local saves and deletes go through
 * the database DAO on a fresh thread, while getClaims reads on the caller's thread.
 * AppConfig.region and stored session data decide service types, credentials and whether claims
 * are shown.
 */
package com.es.CEdev.controller;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.es.Baker.R;
import com.es.CEdev.api.ClaimsApi;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.auth.Login;
import com.es.CEdev.models.claims.Claim;
import com.es.CEdev.models.claims.ClaimBodyPostModel;
import com.es.CEdev.models.claims.ClaimModelData;
import com.es.CEdev.models.claims.ClaimsModelData;
import com.es.CEdev.models.claims.SubmitClaimResult;
import com.es.CEdev.models.claims.WarrantyDefectCode;
import com.es.CEdev.models.common.SearchCatalog;
import com.es.CEdev.models.thirdparty.RegionChoice;
import com.es.CEdev.enums.KeyAlias;
import com.es.CEdev.enums.Region;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.remote.ApiClientFactory;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.HttpErrorHandler;
import com.es.CEdev.utils.ServerErrorInterceptor;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.LinkedTreeMap;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.adapter.rxjava.HttpException;

public class ClaimsController {
    /**
     * Gson shape of the transfer-code reply: an email subject and its HTML body, emitted by
     * transferClaimRemotely.
     */
    public class EmailContent {
        @Expose
        @SerializedName("subject")
        public String subject;

        @Expose
        @SerializedName("html_body")
        public String htmlBody;
    }

    public class EmailResponse {
        @Expose
        @SerializedName("data")
        public EmailContent data;
    }

    public class ClaimIdentifier {
        @Expose
        @SerializedName("id")
        public String id;
    }

    /**
     * Reply of saveClaimForm; only data.id is passed on to subscribers.
     */
    public class SaveClaimResponse {
        @Expose
        @SerializedName("data")
        public ClaimIdentifier data;
    }

    /**
     * Reply of requestClaims; only the inner Claim reaches claimsSubject.
     */
    public class ClaimResponse {
        @Expose
        @SerializedName("data")
        public Claim data;
    }

    /**
     * One entry of a server error body.
     */
    public class ErrorDetail {
        @Expose
        @SerializedName("status")
        public String status;

        @Expose
        @SerializedName("title")
        public String title;

        @Expose
        @SerializedName("detail")
        public String detail;

        @Expose
        @SerializedName("code")
        public String code;

        @Override
        public String toString()
        {
            // String concatenation prints "null" for any unset field.
            return status + " " + title + " " + detail;
        }
    }

    /**
     * Error body parsed in submitClaim, or built there with one generic entry when the body cannot
     * be read.
     */
    public class ErrorResponse {
        @Expose
        @SerializedName("errors")
        public List<ErrorDetail> errors = new ArrayList<>();

        @Override
        public String toString()
        {
            String output = "";
            String message;
            for (ErrorDetail detail : errors) {
                // Uses only the detail text: the first letter is upper-cased and a period is added
                // unless one is already there. So "invalid serial" becomes "Invalid serial.\n" and
                // "Bad code." becomes "Bad code.\n". A null or empty detail adds nothing, so a
                // list of only such entries yields "".
                message = detail.detail == null || detail.detail.isEmpty() ? "" : detail.detail.substring(0, 1).toUpperCase() + detail.detail.substring(1) + (detail.detail.endsWith(".") ? "\n" : ".\n");
                output += message;
            }
            return output;
        }
    }

    /**
     * Class.toString gives "class com.es.CEdev.controller.ClaimsController", which becomes the log
     * tag for every message here.
     */
    public static String TAG = ClaimsController.class.toString();

    /**
     * Each request type has its own success and error subject pair. Errors are sent with onNext so
     * no subject terminates, and all of them keep working for later requests. A PublishSubject
     * reaches only subscribers attached when the item is emitted.
     */
    public rx.subjects.PublishSubject<Object> defectCodesSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Object> defectCodesErrorSubject = rx.subjects.PublishSubject.create();

    public rx.subjects.PublishSubject<SubmitClaimResult> submitClaimResultSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<ErrorResponse> errorResponseSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Object> networkErrorSubject = rx.subjects.PublishSubject.create();

    public rx.subjects.PublishSubject<String> saveClaimFormSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Object> saveClaimErrorSubject = rx.subjects.PublishSubject.create();

    public rx.subjects.PublishSubject<Object> transferClaimSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Object> transferClaimErrorSubject = rx.subjects.PublishSubject.create();

    public rx.subjects.PublishSubject<Object> updateClaimSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Object> updateClaimErrorSubject = rx.subjects.PublishSubject.create();

    public rx.subjects.PublishSubject<Object> importClaimSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Object> importClaimErrorSubject = rx.subjects.PublishSubject.create();

    public rx.subjects.PublishSubject<Object> serviceBenchCredentialsSubject = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Object> serviceBenchErrorSubject = rx.subjects.PublishSubject.create();

    /**
     * A BehaviorSubject replays the latest reply to each new subscriber, so a screen that
     * subscribes after the reply arrives still gets it.
     */
    public rx.subjects.BehaviorSubject<Object> userClaimsSubject = rx.subjects.BehaviorSubject.create();
    public rx.subjects.PublishSubject<Object> userClaimsErrorSubject = rx.subjects.PublishSubject.create();

    /**
     * Also a BehaviorSubject: keeps the last Claim returned by requestClaims for late subscribers.
     */
    public rx.subjects.BehaviorSubject<Object> claimsSubject = rx.subjects.BehaviorSubject.create();
    public rx.subjects.PublishSubject<Object> claimsErrorSubject = rx.subjects.PublishSubject.create();

    /**
     * One instance is shared by every client built below.
     */
    public ServerErrorInterceptor authInterceptor;
    private Context context;
    public Logger logger;

    public ContractorAssistController database;

    public ClaimsController(Context appContext)
    {
        context = appContext;
        authInterceptor = new ServerErrorInterceptor(context);
        logger = AppServiceLocator.getInstance().getAnalyticsService(context);
        // The DAO is reached through this object's own database field, as
        // database.database.claimDao().
        database = AppServiceLocator.getInstance().getGiftService(context);
    }

    public void requestDefectCodes(String modelNumber) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        // A null or empty model number sends an empty list, not a list holding an empty string.
        List<String> modelNumbers = new ArrayList<>();
        if (modelNumber != null && !modelNumber.isEmpty()) {
            modelNumbers.add(modelNumber);
        }

        List<String> serviceTypes = new ArrayList<>();
        // The service-type filter is added only when the region matches CE, ignoring case; every
        // other region sends an empty list.
        if (AppConfig.region.equalsIgnoreCase(Region.CE.toString())) {
            serviceTypes.add("carrier");
        }

        ClaimsApi claimsApi = ApiClientFactory.createService(ClaimsApi.class, AppConfig.baseUrl, client);

        claimsApi.getDefectCodes(serviceTypes, modelNumbers)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        logger.log(TAG, 'v', "onCompleted/requestDefectCodes");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log(TAG, 'e', e.getMessage(), true);
                        defectCodesErrorSubject.onNext(e);
                    }

                    @Override
                    public void onNext(Object result) {
                        // A reply of another type makes this cast throw, and RxJava routes that to
                        // onError and so to defectCodesErrorSubject.
                        onDefectCodesLoaded((WarrantyDefectCode)result);
                    }

                    public void onDefectCodesLoaded(WarrantyDefectCode result) {
                        logger.log(TAG, 'v', "onSuccess/requestDefectCodes");
                        // Only the data part of the reply is emitted.
                        defectCodesSubject.onNext(result.data);
                    }
                });
    }

    public void deleteClaim(Claim claim)
    {
        // The delete runs on a new thread, so it may not have finished when this method returns.
        // Only SQLiteConstraintException is caught and logged; any other exception ends that
        // thread uncaught.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    database.database.claimDao().delete(claim);
                    Log.e("ClaimDel",String.valueOf(claim.idPrimaryKey));
                } catch (SQLiteConstraintException e) {
                    AppServiceLocator.getInstance().getAnalyticsService(context).log(TAG, 'e', e.getMessage());
                }
            }

        });
        thread.start();
    }

    public List<Claim> getClaims()
    {
        // Runs synchronously on the caller's thread and returns whatever the DAO returns.
        return database.database.claimDao().getAllClaims();
    }

    public void saveClaim(Claim claim)
    {
        // A claim that already has a positive server claimId is not stored locally; a null or zero
        // id goes on to be saved.
        if (claim.claimId != null && claim.claimId > 0) {

            return;
        }

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // A null primary key means the claim has never been stored. The key that
                    // insert returns is written back onto the same Claim object from the
                    // background thread, so a later saveClaim with that object updates the row
                    // instead of inserting again.
                    if (claim.idPrimaryKey != null) {
                        database.database.claimDao().update(claim);
                        Log.e("ClaimUpda",String.valueOf(claim.idPrimaryKey));
                    } else {
                        claim.idPrimaryKey = database.database.claimDao().insert(claim);
                        Log.e("ClaimIns",String.valueOf(claim.idPrimaryKey));
                    }

                } catch (SQLiteException e) {
                    // After any SQLite error on either path, the claim is written again as an
                    // update; an exception from this update is not caught.
                    database.database.claimDao().update(claim);
                    Log.e("ClaimUpda",String.valueOf(claim.idPrimaryKey));
                }


            }

        });
        thread.start();
    }


    public void requestServiceBenchAuthentication(Login login) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // Bodies carry login data and returned credentials, so only the request line is logged
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        ClaimsApi claimsApi = ApiClientFactory.createService(ClaimsApi.class, AppConfig.baseUrl, client);
        // The interceptor above logs only the request line; the Login body still goes through the
        // shared auth interceptor.
        claimsApi.authenticate(login)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        logger.log(TAG, 'v', "onComplete/requestServiceBenchAuthentication");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log(TAG, 'e', e.getMessage(), true);
                        serviceBenchErrorSubject.onNext(e);
                    }

                    @Override
                    public void onNext(Object result) {
                        // Gson parses the untyped JSON reply into nested LinkedTreeMaps, so keys
                        // are looked up by name.
                        LinkedTreeMap response = (LinkedTreeMap)result;
                        // A reply without "data" emits nothing and logs no success. A reply with
                        // data but no "credentials" logs success but emits nothing, so the
                        // credentials subscriber gets no item in either case.
                        if (response.containsKey("data")) {
                            LinkedTreeMap data = (LinkedTreeMap)response.get("data");
                            if (data.containsKey("credentials")) {
                                // A credentials value that is not a string makes this cast throw,
                                // and RxJava routes that to onError.
                                String credentials = (String)data.get("credentials");
                                serviceBenchCredentialsSubject.onNext(credentials);
                            }

                            logger.log(TAG, 'v',  "onSuccess/requestServiceBenchAuthentication");
                        }
                    }
                });
    }

    public void requestUserClaims(List<String> modelNumbers) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        ClaimsApi claimsApi = ApiClientFactory.createService(ClaimsApi.class, AppConfig.baseUrl, client);
        // accountNumber stays null except for e-commerce users, who are identified by the email of
        // their cached customer info.
        String accountNumber = null;
        if (AppServiceLocator.getInstance().getTokenService(context).getUserType() == UserType.E_COMMERCE) {
            accountNumber = AppServiceLocator.getInstance().getTokenService(context).getCachedCustomerInfo().email;
        }
        claimsApi.getUserClaims(modelNumbers, accountNumber)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        logger.log(TAG, 'v', "onComplete/requestUserClaims");
                    }

                    @Override
                    public void onError(Throwable e) {
                        userClaimsErrorSubject.onNext(e);
                        logger.log(TAG, 'e', e.getMessage(), true);
                    }

                    @Override
                    public void onNext(Object result) {
                        onUserClaimsLoaded((ClaimsModelData)result);
                    }

                    public void onUserClaimsLoaded(ClaimsModelData result) {
                        logger.log(TAG, 'v', "onSuccess/requestUserClaims");
                        userClaimsSubject.onNext(result);
                    }
                });
    }

    public void requestClaims(List<String> modelNumbers, String claimId) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        ClaimsApi claimsApi = ApiClientFactory.createService(ClaimsApi.class, AppConfig.baseUrl, client);
        RegionChoice regionChoice = AppServiceLocator.getInstance().getSessionManager().getServiceBenchCredentials(context);
        // Credentials default to an empty string and are replaced only when a stored fallback
        // payload exists, decrypted with the service-bench key alias.
        String credentials = "";
        if (regionChoice != null && regionChoice.fallback != null) {
            credentials = AppUtils.decryptPayload(regionChoice.fallback, KeyAlias.ALIAS_SERVICE_BENCH_TOKEN);
        }

        String accountNumber = null;
        if (AppServiceLocator.getInstance().getTokenService(context).getUserType() == UserType.E_COMMERCE) {
            // Here the e-commerce account is the current username, while requestUserClaims uses
            // the cached email.
            accountNumber = AppServiceLocator.getInstance().getTokenService(context).getCurrentUsername();
        }

        // claimId is passed as both the second and the third argument.
        claimsApi.getClaim(credentials, claimId, claimId, modelNumbers, accountNumber)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        logger.log(TAG, 'v', "onComplete/requestClaims");
                    }

                    @Override
                    public void onError(Throwable e) {
                        claimsErrorSubject.onNext(e);
                        logger.log(TAG, 'e', e.getMessage(), true);
                    }

                    @Override
                    public void onNext(Object result) {
                        // The reply is cast to ClaimResponse, and only its inner Claim is stored
                        // in the BehaviorSubject.
                        onClaimsLoaded((ClaimResponse)result);
                    }

                    public void onClaimsLoaded(ClaimResponse result) {
                        logger.log(TAG, 'v', "onSuccess/requestClaims");
                        claimsSubject.onNext(result.data);
                    }
                });
    }

    public void submitClaim(String credentials, ClaimBodyPostModel claim) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // No request or response is logged for submission.
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        ClaimsApi claimsApi = ApiClientFactory.createService(ClaimsApi.class, AppConfig.baseUrl, client);
        claimsApi.submitClaim(credentials, claim)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        logger.log(TAG, 'v', "onCompleted/submitClaim");
                    }
                    @Override
                    public void onError(Throwable e) {
                        logger.log(TAG, 'e', e.getMessage(), true);
                        // Unauthorized errors go to networkErrorSubject as they are; every other
                        // error becomes an ErrorResponse on errorResponseSubject.
                        if (HttpErrorHandler.isUnauthorized(e)) {
                            networkErrorSubject.onNext(e);
                        } else {
                            try {
                                // Only an HttpException carries a response body. Any other error,
                                // such as a timeout, fails this cast and falls to the catch below,
                                // as does a missing or unreadable body.
                                String errorBody = ((HttpException) e).response().errorBody().string();

                                Gson gson = new Gson();
                                // Gson returns null for an empty body, and that null is emitted as
                                // it is.
                                ErrorResponse error = gson.fromJson(errorBody, ErrorResponse.class);
                                errorResponseSubject.onNext(error);
                            } catch(Exception bodyException) {
                                logger.log(TAG, 'e', "onError/submitClaim " + bodyException.getMessage() + bodyException.getStackTrace(), true);
                                // Fallback entry with the localized generic error text, so
                                // subscribers get an ErrorResponse whose toString is that text
                                // with a trailing period and newline.
                                ErrorDetail errorDetail = new ErrorDetail();
                                errorDetail.detail = context.getResources().getString(R.string.error_generic);
                                errorDetail.title = "";
                                errorDetail.status = "";

                                ErrorResponse error = new ErrorResponse();
                                error.errors.add(errorDetail);
                                errorResponseSubject.onNext(error);
                            }
                        }
                    }

                    @Override
                    public void onNext(Object result) {
                        // A reply that is not a SubmitClaimResult makes this cast throw, and
                        // RxJava routes that to onError, which handles it like any other non-401
                        // error.
                        onClaimSubmitted((SubmitClaimResult)result);
                    }

                    public void onClaimSubmitted(SubmitClaimResult result) {
                        logger.log(TAG, 'v',  "onSuccess/submitClaim");
                        submitClaimResultSubject.onNext(result);
                    }
                });
    }

    public void updateClaim(ClaimBodyPostModel updatedClaim) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // OkHttp runs application interceptors in the order they are added. Here the auth
        // interceptor is first, so the logger sees each request after that interceptor has passed
        // it on.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .addInterceptor(interceptor)
                .build();

        ClaimsApi claimsApi = ApiClientFactory.createService(ClaimsApi.class, AppConfig.baseUrl, client);
        // The nested claimId must be non-null; a null one throws NullPointerException on the
        // caller's thread before any request is made.
        claimsApi.updateUserClaim(updatedClaim, Integer.valueOf(updatedClaim.claim.claimId.intValue()))
            .subscribeOn(rx.schedulers.Schedulers.newThread())
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(new rx.Subscriber<Object>() {
                @Override
                public void onCompleted() {
                    logger.log(TAG, 'v', "onCompleted/updateClaim");
                }
                @Override
                public void onError(Throwable e) {
                    // Only the message string is emitted, not the Throwable, so subscribers cannot
                    // inspect the HTTP status.
                    updateClaimErrorSubject.onNext(e.getMessage());
                    logger.log(TAG, 'e', e.getMessage(), true);
                }

                @Override
                public void onNext(Object result) {
                    onClaimUpdated((ClaimModelData)result);
                }

                public void onClaimUpdated(ClaimModelData result) {
                    // Only the inner claim model is emitted.
                    updateClaimSubject.onNext(result.claimModel);
                    logger.log(TAG, 'v',  "onSuccess/updateClaim");
                }
            });
    }

    public void importClaim(String claimId) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .addInterceptor(interceptor)
                .build();

        ClaimsApi claimsApi = ApiClientFactory.createService(ClaimsApi.class, AppConfig.baseUrl, client);
        claimsApi.importClaim(claimId)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        logger.log(TAG, 'v', "onCompleted/importClaim");
                    }
                    @Override
                    public void onError(Throwable e) {
                        logger.log(TAG, 'e', e.getMessage(), true);
                        importClaimErrorSubject.onNext(e.getMessage());
                    }

                    @Override
                    public void onNext(Object result) {
                        onClaimImported((ClaimModelData)result);
                    }

                    public void onClaimImported(ClaimModelData result) {
                        logger.log(TAG, 'v',  "onSuccess/importClaim");
                        // The whole ClaimModelData is emitted, whereas updateClaim emits only its
                        // claimModel.
                        importClaimSubject.onNext(result);
                    }
                });
    }

    public void saveClaimForm(final ClaimBodyPostModel claim) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .addInterceptor(interceptor)
                .build();

        ClaimsApi claimsApi = ApiClientFactory.createService(ClaimsApi.class, AppConfig.baseUrl, client);
        claimsApi.saveClaim(claim)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        logger.log(TAG, 'v', "onCompleted/saveClaimForm");
                    }
                    @Override
                    public void onError(Throwable e) {
                        logger.log(TAG, 'e', e.getMessage(), true);
                        saveClaimErrorSubject.onNext(e.getMessage());
                    }

                    @Override
                    public void onNext(Object result) {
                        onSaveClaimFormLoaded((SaveClaimResponse)result);
                    }

                    public void onSaveClaimFormLoaded(SaveClaimResponse result) {
                        logger.log(TAG, 'v',  "onSuccess/saveClaimForm");
                        // Subscribers receive just the server id of the saved form as a string.
                        saveClaimFormSubject.onNext(result.data.id);
                    }
                });
    }

    /**
     * Request body for a transfer code; it carries only the claim id.
     */
    public class TransferRequest {
        @Expose
        @SerializedName("id")
        public String id;
    }

    public void transferClaimRemotely(String claimId) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(authInterceptor)
                .addInterceptor(interceptor)
                .build();

        TransferRequest request = new TransferRequest();
        request.id = claimId;

        ClaimsApi claimsApi = ApiClientFactory.createService(ClaimsApi.class, AppConfig.baseUrl, client);
        claimsApi.generateTransferCode(request)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        logger.log(TAG, 'v', "onCompleted/transferClaimRemotely");
                    }
                    @Override
                    public void onError(Throwable e) {
                        logger.log(TAG, 'e', e.getMessage(), true);
                        transferClaimErrorSubject.onNext(e.getMessage());
                    }

                    @Override
                    public void onNext(Object result) {
                        onTransferClaimLoaded((EmailResponse)result);
                    }

                    public void onTransferClaimLoaded(EmailResponse result) {
                        logger.log(TAG, 'v',  "onSuccess/transferClaimRemotely");
                        // Emits the EmailContent, that is the subject and HTML body returned for
                        // the transfer.
                        transferClaimSubject.onNext(result.data);
                    }
                });
    }

    public boolean hasCredentials() {
        RegionChoice regionChoice = AppServiceLocator.getInstance().getSessionManager().getServiceBenchCredentials(context);
        // True only when a stored fallback exists and its contentType is non-empty. requestClaims
        // decrypts the fallback whenever it is non-null, without this contentType check.
        return (regionChoice != null && regionChoice.fallback != null && regionChoice.fallback.contentType != null && !regionChoice.fallback.contentType.isEmpty());
    }

    public boolean isClaimsAvailable() {
        SearchCatalog searchCatalog = AppServiceLocator.getInstance().getSessionManager().loadHiddenModules(context);
        // Region names are compared exactly here, case included, unlike the case-insensitive check
        // in requestDefectCodes. For BK and FCS the hidden-module catalog decides, and it is
        // loaded even when another region makes it unused.
        if (AppConfig.region.equals(Region.BK.toString()) || AppConfig.region.equals(Region.FCS.toString())) {
            return searchCatalog.isVisible("?CLAIMS?");
        } else if (AppConfig.region.equals(Region.CE.toString()) || AppConfig.region.equals(Region.PP.toString())) {
            return true; // Show claims by default
        }

        return false; // Otherwise, hide claims.
    }

    public String generateClaimId() {
        // ClaimIds
        String prefix = "APP2";
        // The prefix is quoted so SimpleDateFormat copies it literally. It is followed by month,
        // day, 12-hour hour, minutes, seconds and milliseconds padded to at least two digits, so 7
        // ms gives "07", 42 gives "42" and 315 gives "315", for 16 or 17 characters in all.
        // Locale.US keeps the digits ASCII.
        SimpleDateFormat dateFormat = new SimpleDateFormat("'" + prefix + "'MMddhhmmssSS", Locale.US);
        Date date = new Date();
        return dateFormat.format(date);
    }

    public List<String> getDefaultServiceTypes() {
        // Arrays.asList returns a fixed-size list, so calling add or remove on the result throws
        // UnsupportedOperationException.
        return Arrays.asList("carrier");
    }
}
