/*
 * Declares the HTTP endpoints the app calls through Retrofit, each returning an RxJava 1
 * Observable that emits the parsed response or an error. Retrofit builds the implementation from
 * these annotations; with its RxJava adapter a request is only sent when the Observable is
 * subscribed. Paths starting with "/" resolve from the host root and ignore any path in the base
 * URL, while paths without it are appended to the base URL's path. Values are sent as query
 * strings, path segments or converter-serialized bodies, as each parameter's annotation says.
 */
package com.es.CEdev.api;

import com.es.CEdev.models.email.EmailRequest;
import com.es.CEdev.models.email.EmailValidationResponse;
import com.es.CEdev.models.thirdparty.AccountFlagsResponse;
import com.es.CEdev.models.thirdparty.AppInfoResponse;
import com.es.CEdev.models.thirdparty.AppSettingsResponse;
import com.es.CEdev.models.thirdparty.BranchMetadataResponse;
import com.es.CEdev.models.thirdparty.Feedback;
import com.es.CEdev.models.thirdparty.UserResponse;

import java.util.HashMap;
import java.util.Map;

import rx.Observable;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;

public interface ApiService {

    /**
     * Every profile field goes in the query string rather than a body; booleans are written as
     * "true"/"false", and any String argument passed as null is left out of the URL.
     */
    @PUT("apps/contractor_assist/v1/userinfo")
    Observable<Object> updateUserInfo(
            @Query("app_id") String app_id,
            @Query("app_language") String appLanguage,
            @Query("app_version") String appVersion,
            @Query("device_type") String deviceType,
            @Query("device_os") String deviceOs,
            @Query("gps_enabled") boolean gpsEnabled,
            @Query("push_enabled") boolean pushEnabled,
            @Query("username") String username,
            @Query("user_id") String userId);

    /**
     * The user id is inserted as a URL-encoded path segment, so the same user can be targeted
     * without query parameters besides app_id.
     */
    @PUT("apps/contractor_assist/v1/userinfo/{user_id}/launch-count/increment")
    Observable<Object> incrementLaunchCount(
            @Path("user_id") String userId,
            @Query("app_id") String appId);

    /**
     * Takes the same fields as updateUserInfo except user_id, and uses POST instead of PUT on the
     * same relative path.
     */
    @POST("apps/contractor_assist/v1/userinfo")
    Observable<Object> createUserInfo(
            @Query("app_id") String app_id,
            @Query("app_language") String appLanguage,
            @Query("app_version") String appVersion,
            @Query("device_type") String deviceType,
            @Query("device_os") String deviceOs,
            @Query("gps_enabled") boolean gpsEnabled,
            @Query("push_enabled") boolean pushEnabled,
            @Query("username") String username);

    /**
     * Here user_id is an int, while getUserInfo takes it as a String for the same path segment;
     * callers must convert accordingly.
     */
    @GET("/apps/contractor_assist/v1/userinfo/{user_id}/settings")
    Observable<AppSettingsResponse> getUserSettings(@Path("user_id") int user_id,
                                             @Query("app_id") String app_id);

    @PUT("/apps/contractor_assist/v1/userinfo/{user_id}/settings")
    Observable<Object> updateUserSettings(@Path("user_id") int user_id,
                                   @Query("app_id") String app_id,
                                   @Query("app_language") String appLanguage,
                                   @Query("app_market")
                                   String userMarket);

    /**
     * The request object is serialized into the body by whatever converter the Retrofit instance
     * was built with.
     */
    @POST("/api/v1/notification/validations/email")
    Observable<EmailValidationResponse> sendEmailValidation(@Body
                                                     EmailRequest request);


    /**
     * The message text travels URL-encoded in the query string, so long messages lengthen the
     * request URL.
     */
    @POST("/apps/contractor_assist/v1/log")
    Observable<Object> postLog(@Query("level") String level,
                        @Query("area") String area,
                        @Query("message") String message);

    @POST("apps/contractor_assist/v1/userinfo/feedback")
    Observable<Object> sendFeedback(@Body Feedback feedback);

    /**
     * The user id is an int query parameter here, unlike incrementLaunchCount where it is a String
     * path segment.
     */
    @PUT("apps/contractor_assist/v1/userinfo/preferred_branch")
    Observable<BranchMetadataResponse> setPreferredBranch(
            @Query("app_id") String app_id,
            @Query("branch_id") String branchID,
            @Query("user_id") int userId);

    @GET("apps/contractor_assist/v1/userinfo/{user_id}")
    Observable<AppInfoResponse> getUserInfo(@Path("user_id") String userId,
                                     @Query("app_id") String appID);

    /**
     * No parameters and no body; the path is relative, so it is appended to the base URL's path.
     */
    @POST("rsa_pk")
    Observable<Object> fetchRsaKey();

    /**
     * Each map entry becomes one query parameter; Retrofit throws if a key or value in the map is
     * null.
     */
    @GET("/api/v1/ecommerce/customer")
    Observable<UserResponse> searchCustomers(@QueryMap HashMap<String, Object> params);

    /**
     * The email address is URL-encoded into the path, and the map adds query parameters alongside
     * it.
     */
    @GET("/api/v1/ecommerce/customer/{email_address}/validate")
    Observable<AccountFlagsResponse> validateCustomerEmail(
            @Path("email_address") String emailAddress,
            @QueryMap HashMap<String, String> params);

    /**
     * Map bodies are serialized by the configured converter, so the keys become the body's field
     * names.
     */
    @POST("v2_confirmemail")
    Observable<Object> confirmEmail(@Body HashMap<String, Object> body);

    @POST("v2_verifypasswordrequest")
    Observable<Object> requestPasswordVerification(@Body HashMap<String, Object> body);

    @POST("v2_verifyemailrequest")
    Observable<Object> requestEmailVerification(@Body HashMap<String, Object> body);

    /**
     * Accepts any Map, unlike the three calls above, which require a HashMap.
     */
    @POST("v2_getdw2")
    Observable<Object> fetchDw2Data(@Body Map<String, Object> params);

}
