/*
 * Keeps the app's user account state and drives sign-in, sign-up, confirmation, password reset and
 * sign-out, through an AuthService that takes Cognito handlers and through the app's REST API.
 * Most Cognito and network results are not returned; they are pushed onto public Rx subjects, so a
 * caller starts a flow with a method and listens on the matching success and error subjects.
 * Persistent state (session, customer profile, regions, tokens) lives in AppPreferences, while
 * fields hold the profile being edited, pending reset credentials, the account number and a
 * one-time biometric token. URL helpers move store links onto the user's region and token, and the
 * encrypted endpoints sign each request with a fresh AES key that also decrypts that request's
 * reply.
 */
package com.es.CEdev.controller;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.es.Baker.R;
import com.es.CEdev.api.ApiService;
import com.es.CEdev.enums.AuthErrorCode;
import com.es.CEdev.enums.Brand;
import com.es.CEdev.enums.LogLevel;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.auth.AccountResult;
import com.es.CEdev.models.auth.ConfirmationResult;
import com.es.CEdev.models.email.EmailCheckResult;
import com.es.CEdev.models.email.EmailRequest;
import com.es.CEdev.models.email.EmailValidationResponse;
import com.es.CEdev.models.branch.Branch;
import com.es.CEdev.models.thirdparty.AccountFlagsResponse;
import com.es.CEdev.models.thirdparty.Region;
import com.es.CEdev.models.thirdparty.ThirdPartyUserMetadata;
import com.es.CEdev.models.thirdparty.UserProfile;
import com.es.CEdev.models.thirdparty.UserResponse;
import com.es.CEdev.remote.ApiClientFactory;
import com.es.CEdev.remote.AuthService;
import com.es.CEdev.utils.AesCrypto;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppPreferences;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.CognitoManager;
import com.es.CEdev.utils.DefaultStringMapSource;
import com.es.CEdev.utils.JwtSigner;
import com.es.CEdev.utils.ServerErrorInterceptor;
import com.es.CEdev.utils.SslWarningWebViewClient;
import com.es.CEdev.utils.TokenFetchTask;
import com.es.CEdev.utils.biometric.AccountUtils;
import com.es.CEdev.utils.errors.ErrorResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.internal.LinkedTreeMap;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.adapter.rxjava.HttpException;

/**
 * Several collaborators are fetched from AppServiceLocator on each use rather than held in fields,
 * so a call always reaches whatever instance the locator currently returns.
 */
public class UserController {
    /**
     * Receives every Cognito call (sign-in, sign-up, reset, sign-out) along with the handler
     * fields below, and holds the current session that getUserType checks.
     */
    private AuthService userPool;
    /**
     * Only initUserPool and setUsername are called on it; initUserPool runs once in the
     * constructor.
     */
    private CognitoManager sessionManager;

    private Context context;

    /**
     * Must be set before userPool.signIn, because getAuthenticationDetails reads this field, not
     * the username Cognito passes in; loadUserInfo also restores it from the saved profile.
     */
    public String userName = "";
    public String fullName = "";
    public String email = "";
    /**
     * Read only by getAuthenticationDetails; signIn writes it just before starting authentication.
     */
    public String password = "";
    public String companyName = "";
    public String companySize = "";
    public String companyRole = "";
    /**
     * Holds the text "true" or "false", not a boolean, because it is saved and restored through
     * the same string map as the other profile fields.
     */
    public String userConfirmed = "false";

    /**
     * A BehaviorSubject, so a late subscriber still gets the latest login state;
     * registerLogoutObserver subscribes to it during construction.
     */
    public rx.subjects.BehaviorSubject<Object> loggedInSubject;
    public rx.subjects.BehaviorSubject<Object> sessionReadySubject;
    /**
     * Carries the username and password across the forgot-password steps: startForgotPassword
     * stores the email as first, and resetPassword keeps that first while replacing second.
     */
    private Pair<String,String> credentials;
    public rx.subjects.PublishSubject tokenEvents;
    public rx.subjects.PublishSubject sessionEvents;
    /**
     * -1 means no account number is known; onLoggedOut resets it to -1 and updateAccountNumber
     * fills it from customer info.
     */
    private Integer accountNumber = -1;

    /**
     * One ServerErrorInterceptor shared by every request client except getCustomerInfo, which
     * builds its own with default headers.
     */
    public Interceptor authInterceptor;

    public AppPreferences userPrefs;

    /**
     * Set from a confirmation reply and used once: the next successful authentication saves it and
     * then clears it, so a later login cannot save it again.
     */
    private String biometricToken;

    /**
     * Each subject is a PublishSubject, so only subscribers present at the time of an event
     * receive it; screens must subscribe before starting the matching flow.
     */
    public rx.subjects.PublishSubject<Object> signUpErrors,
            signUpSuccesses,
            forgotPasswordSuccesses,
            forgotPasswordErrors,
            resetCodeRequests,
            multipleAccounts,
            postUserInfoErrors,
            postUserInfoSuccesses,
            confirmationStartSuccesses,
            confirmationStartErrors;

    /**
     * Emits the password recovered by requestPassword; an empty string means the reply had neither
     * expected key.
     */
    public rx.subjects.PublishSubject<String> passwordReceived;

    public rx.subjects.PublishSubject<Object> passwordErrors,
            userIdSuccesses,
            userIdErrors,
            authErrors,
            loginSuccesses;
    /**
     * A BehaviorSubject, so a screen opened after login still sees that a session was established.
     */
    public rx.subjects.BehaviorSubject<Object> sessionEstablished;
    public rx.subjects.PublishSubject<Object> ecommerceVerified,
            ecommerceVerifyErrors,
            customerInfoLoaded,
            customerInfoErrors,
            confirmationSuccesses,
            confirmationErrors,
            codeDeliveries,
            verificationErrors,
            logoutEvents,
            logoutErrors,
            logSent,
            unusedEvents;
    /**
     * A BehaviorSubject: whoever subscribes after fetchPublicKey finishes still receives the last
     * key text.
     */
    public rx.subjects.BehaviorSubject<String> publicKeySubject;
    /**
     * Stored by getResetCode and consumed by resetPassword; stays null until Cognito asks for a
     * reset code.
     */
    public ForgotPasswordContinuation resetContinuation;

    /**
     * Kept so refreshCustomerInfo can cancel a previous pair of listeners before adding new ones
     * and avoid acting twice on one response.
     */
    rx.Subscription customerInfoSubscription;
    rx.Subscription customerErrorSubscription;
    /**
     * Replaced on each loadPromoBanner call; the old subscription is cancelled first so branch
     * updates are not stored twice.
     */
    private rx.Subscription promoBranchSubscription;
    public Logger logger;

    /**
     * The AES key of the latest encrypted request; each flow replaces it, which is why the reply
     * handlers use a captured copy instead.
     */
    private String secureKey;

    /**
     * Field initializers, including the handler objects below, run before this body; the subjects
     * are created before registerLogoutObserver subscribes and before any handler can fire.
     */
    public UserController(Context context) {
        this.context = context;
        userPool = AppServiceLocator.getInstance().getLocationProvider(context);
        sessionManager = AppServiceLocator.getInstance().getConfigStore(context);
        loggedInSubject = rx.subjects.BehaviorSubject.create();
        sessionReadySubject = rx.subjects.BehaviorSubject.create();
        credentials = new Pair<>(null, null);
        tokenEvents = rx.subjects.PublishSubject.create();
        sessionEvents = rx.subjects.PublishSubject.create();
        authInterceptor = new ServerErrorInterceptor(context);
        userPrefs = AppServiceLocator.getInstance().getSessionManager();

        signUpErrors = rx.subjects.PublishSubject.create();
        signUpSuccesses = rx.subjects.PublishSubject.create();

        forgotPasswordSuccesses = rx.subjects.PublishSubject.create();
        forgotPasswordErrors = rx.subjects.PublishSubject.create();
        resetCodeRequests = rx.subjects.PublishSubject.create();

        multipleAccounts = rx.subjects.PublishSubject.create();
        postUserInfoErrors = rx.subjects.PublishSubject.create();
        postUserInfoSuccesses = rx.subjects.PublishSubject.create();
        confirmationStartSuccesses = rx.subjects.PublishSubject.create();
        confirmationStartErrors = rx.subjects.PublishSubject.create();

        passwordReceived = rx.subjects.PublishSubject.create();
        passwordErrors = rx.subjects.PublishSubject.create();
        userIdSuccesses = rx.subjects.PublishSubject.create();
        userIdErrors = rx.subjects.PublishSubject.create();
        authErrors = rx.subjects.PublishSubject.create();
        loginSuccesses = rx.subjects.PublishSubject.create();
        sessionEstablished = rx.subjects.BehaviorSubject.create();

        ecommerceVerified = rx.subjects.PublishSubject.create();
        ecommerceVerifyErrors = rx.subjects.PublishSubject.create();
        customerInfoLoaded = rx.subjects.PublishSubject.create();
        customerInfoErrors = rx.subjects.PublishSubject.create();
        confirmationSuccesses = rx.subjects.PublishSubject.create();
        confirmationErrors = rx.subjects.PublishSubject.create();
        codeDeliveries = rx.subjects.PublishSubject.create();
        verificationErrors = rx.subjects.PublishSubject.create();
        logoutEvents = rx.subjects.PublishSubject.create();
        logoutErrors = rx.subjects.PublishSubject.create();
        logSent = rx.subjects.PublishSubject.create();
        unusedEvents = rx.subjects.PublishSubject.create();
        publicKeySubject = rx.subjects.BehaviorSubject.create();

        logger = AppServiceLocator.getInstance().getAnalyticsService(context);

        // Must come after loggedInSubject is created, since it subscribes to it.
        registerLogoutObserver();

        // Runs before loadUserInfo and the isLoggedIn check, so the pool is set up before anything
        // else relies on this controller.
        sessionManager.initUserPool();

        // Fills the editable profile fields from preferences; with no saved profile they keep
        // their defaults of "" and "false".
        loadUserInfo();

        // Failsafe check in case accountNumber hasn't been updated via updateAccountNumber() but is already locally cached
        if (isLoggedIn()) {
            updateAccountNumber(getCachedCustomerInfo()); // Initial account number on startup. Sets accountNumber with ID from saved info/cache.
        }
    }

    /**
     * Callback methods for Cognito authentication
     */
    public AuthenticationHandler authenticationHandler = new AuthenticationHandler() {
        // The session and the authenticated flag are saved before any subject fires, so
        // subscribers that call isLoggedIn or getToken already see the new session.
        @Override
        public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice newDevice) {
            // getUserType treats the user as a guest while the pool's session is null, so the
            // session is set first of all.
            userPool.setSession(cognitoUserSession);

            Map<String,Object> response = new HashMap<>();
            response.put("userSession", cognitoUserSession);
            response.put("newDevice",newDevice);

            // Records the session under userName, the field signIn set, not the username Cognito
            // echoes back.
            userPrefs.saveAuthenticatedUser(context, cognitoUserSession, userName);
            userPrefs.saveAuthenticated(context, true);

            // Saving biometric tokens only when token != null.
            if(biometricToken != null && !(biometricToken.isEmpty()) && AccountUtils.isBiometricSupported(context)  &&userPrefs.isBiometricEnabled(context)){
                // getRefreshToken reads the value written by setIdToken; it is stored next to the
                // biometric token as a pair.
                String refreshToken = getRefreshToken();
                userPrefs.saveBiometricToken(context, biometricToken,refreshToken);
                biometricToken = null; // nullifying after saving
            }
            // Writes the same preference that isProfileComplete reads, so a successful login
            // leaves isProfileComplete false until getCustomerInfo sets it again.
            setKeepSignedIn(false);
            userPool.setDevice(newDevice);
            // The three subjects all fire after the session is stored; loggedInSubject(true) also
            // triggers the cart count refresh set up in registerLogoutObserver.
            loginSuccesses.onNext(response);
            sessionEstablished.onNext(true);
            loggedInSubject.onNext(true);
            sessionReadySubject.onNext(true);
            // Marks the gift service as connected; onLoggedOut sets it back to false.
            AppServiceLocator.getInstance().getGiftService(context).setUserLanguage("");
            AppServiceLocator.getInstance().getGiftService(context).setConnectivity(true);
            logger.log("UserController", 'v', "onSuccess/AuthenticationHandler");
        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String username) {
            // Changes the default locale of the whole process, not just this request.
            Locale.setDefault(Locale.US);
            // Uses the fields set by signIn; the username argument is ignored, and the null third
            // argument passes no validation data.
            AuthenticationDetails authenticationDetails = new AuthenticationDetails(userName, password, null);
            authenticationContinuation.setAuthenticationDetails(authenticationDetails);
            authenticationContinuation.continueTask();
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation multiFactorAuthenticationContinuation) {
            // Do nothing.
        }

        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            // Do nothing.
        }

        @Override
        public void onFailure(Exception e) {
            // The username is attached so subscribers to authErrors know which account failed
            // without holding their own copy.
            ErrorResult errorResult = new ErrorResult(e);
            errorResult.userName = userName;
            authErrors.onNext(errorResult);
            logger.log("UserController", 'e', e.getMessage(), true);
        }
    };

    /**
     * Reports sign-up results as an AccountResult built from the code delivery details, or the raw
     * exception on signUpErrors.
     */
    public SignUpHandler signUpHandler = new SignUpHandler() {
        @Override
        public void onSuccess(CognitoUser cognitoUser, boolean userConfirmed, CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
            logger.log("UserController", 'd', "onSuccess/signUpHandler");

            // This local shadows the userName field, so a sign-up never changes the field that
            // later sign-ins read.
            String userName = cognitoUser.getUserId();
            AccountResult accountResult = new AccountResult(
                    cognitoUserCodeDeliveryDetails.getDestination(),
                    cognitoUserCodeDeliveryDetails.getDeliveryMedium(),
                    cognitoUserCodeDeliveryDetails.getAttributeName(),
                    userConfirmed,
                    userName);
            signUpSuccesses.onNext(accountResult);
        }

        @Override
        public void onFailure(Exception e) {
            signUpErrors.onNext(e);
            logger.log("UserController", 'e', "onFailure/signUpHandler: " + e.getMessage(), true);
        }
    };

    /**
     * Results of requestVerificationCode: delivery details on codeDeliveries, or the exception on
     * verificationErrors.
     */
    public VerificationHandler verificationHandler = new VerificationHandler() {
        @Override
        public void onSuccess(CognitoUserCodeDeliveryDetails cognitoUserCodeDeliveryDetails) {
            codeDeliveries.onNext(cognitoUserCodeDeliveryDetails);
            logger.log("UserController", 'v', "onSuccess/verificationHandler");
        }

        @Override
        public void onFailure(Exception e) {
            verificationErrors.onNext(e);
            logger.log("UserController", 'e', "onFailure/verificationHandler" + e.getMessage(), true);
        }
    };

    /**
     * Besides emitting, keeps userConfirmed in step with the outcome; it is persisted only when
     * saveUserInfo runs next.
     */
    public GenericHandler userConfirmationHandler = new GenericHandler() {
        @Override
        public void onSuccess() {
            confirmationSuccesses.onNext(true);
            // Set after the emit, so a subscriber that reads userConfirmed synchronously still
            // sees the old value.
            userConfirmed = "true";
            logger.log("UserController", 'v', "onSuccess/userConfirmationHandler");
        }

        @Override
        public void onFailure(Exception e) {
            confirmationErrors.onNext(e);
            userConfirmed = "false";
            logger.log("UserController", 'e', "onFailure/userConfirmationHandler: " + e.getMessage(), true);
        }
    };

    /**
     * Both outcomes call onLoggedOut, so local sign-out happens whether or not the server call
     * succeeds; the boolean tells subscribers which one occurred.
     */
    public GenericHandler userLogOutHandler = new GenericHandler() {
        @Override
        public void onSuccess() {
            onLoggedOut(true);
        }

        @Override
        public void onFailure(Exception e) {
            // Signs user out locally
            onLoggedOut(false);

            // Sent after onLoggedOut, so logoutEvents(false) always arrives before the error
            // itself.
            logoutErrors.onNext(e);
            logger.log("UserController", 'e', "onFailure/userLogOutHandler: " + e.getMessage(), true);
        }
    };

    /**
     * A non-null map from the caller is modified in place; null gets a fresh map. Three keys are
     * always overwritten with fixed values, replacing any the caller supplied.
     */
    public void signUp(String username, String password, Map<String, String> userAttributes) {
        Map<String, String> attributes = (userAttributes == null) ? new HashMap<String, String>() : userAttributes;
        attributes.put("name", "unknown");
        attributes.put("family_name","unknown");
        attributes.put("preferred_username","customSignUpV2");

        userPool.signUp(username, password, attributes, signUpHandler);
    }

    /**
     * The order matters: the fields must hold the credentials before userPool.signIn, because the
     * handler's getAuthenticationDetails reads them instead of taking them as arguments.
     */
    public void signIn(String username, String password) {
        this.userName = username;
        this.password = password;
        // The session manager is given the username too, separately from userPool.
        sessionManager.setUsername(username);
        userPool.signIn(username, authenticationHandler);
    }

    /**
     * A single handler shared by startForgotPassword and confirmForgotPassword; a new flow
     * replaces resetContinuation.
     */
    public ForgotPasswordHandler forgotPasswordHandler = new ForgotPasswordHandler() {
        @Override
        public void onSuccess() {
            logger.log("UserController", 'v', "onSuccess/forgotPassword");
            forgotPasswordSuccesses.onNext(true);
        }

        @Override
        public void getResetCode(ForgotPasswordContinuation forgotPasswordContinuation) {
            logger.log("UserController", 'v', "getResetCode/forgotPassword");
            // Kept so resetPassword can finish this step later with the code and password the user
            // types.
            resetContinuation = forgotPasswordContinuation;
            resetCodeRequests.onNext(true);
        }

        @Override
        public void onFailure(Exception e) {
            logger.log("UserController", 'e', "onFailure/ForgotPassword: " + e.getMessage(), true);
            // Only the message text is emitted, not the exception, so subscribers cannot read the
            // exception's type.
            forgotPasswordErrors.onNext(e.getMessage());
        }
    };

    /**
     * Begins the reset; Cognito later asks for the code through getResetCode, which enables
     * resetPassword.
     */
    public void startForgotPassword(String email) {
        userPool.forgotPassword(email, forgotPasswordHandler);
        // Stores the email as the username with no password yet; resetPassword fills in the
        // password.
        credentials = new Pair<>(email, null);
    }

    /**
     * Finishes a reset in one call when the code is already known, without needing
     * resetContinuation.
     */
    public void confirmForgotPassword(String username, String verifyCode, String password) {
        credentials = new Pair<>(username, password);
        userPool.confirmForgotPassword(username, verifyCode, password, forgotPasswordHandler);
    }

    /**
     * The result arrives on codeDeliveries or verificationErrors through verificationHandler.
     */
    public void requestVerificationCode(String username) {
        userPool.resendConfirmationCode(username, verificationHandler);
    }

    /**
     * Signs out locally and right away: the pool sign-out and onLoggedOut(true) run without
     * waiting for a server reply, unlike globalSignOut.
     */
    public void signOut(String reason) {
        userPool.signOut();
        onLoggedOut(true);
        // Clears the saved account region and customer profile, so getUserType reports GUEST
        // afterwards and getRegionCode falls back to the branch default.
        userPrefs.saveAccountRegion(context, (Region) null);
        userPrefs.saveCustomerInfo(context, (UserProfile) null);
        AppServiceLocator.getInstance().getStoreService(context).syncUserTags();

        // The reason is formatted into a string resource and posted to the server log through the
        // controller that AppServiceLocator returns.
        String logMessage = context.getResources().getString(R.string.user_signed_out, reason);
        AppServiceLocator.getInstance().getTokenService(context).sendLog(LogLevel.info.toString(), "UserController", logMessage);
    }

    /**
     * Asks the server to sign out; the local cleanup happens in userLogOutHandler whatever the
     * outcome.
     */
    public void globalSignOut() {
        userPool.globalSignOut(userLogOutHandler);
    }

    /**
     * Loads the store's logout page in a WebView so the web session is ended too.
     */
    public void logoutWebAccount(Activity activity) {
        WebView webView = AppServiceLocator.getInstance().getWebView(activity);
        SslWarningWebViewClient webViewClient = AppServiceLocator.getInstance().getNavigator(activity);
        // Set before the client is attached, so the client's automatic loading is off for this
        // logout load.
        webViewClient.autoLoadEnabled = false;
        webView.setWebViewClient(webViewClient);

        // Goes through buildUrl so the logout page uses the same host and region rewrite as other
        // store links; the success flag is ignored.
        Pair<String, Boolean> response = buildUrl(AppConfig.storeUrl + "/customer/account/logout/");
        String responseUrl = response.first;

        webView.loadUrl(responseUrl);
    }

    /**
     * Does nothing until getResetCode has stored a continuation; calling it before then drops the
     * code and password.
     */
    public void resetPassword(String verifyCode, String password) {
        // The username stored by startForgotPassword is kept, and only the password is updated.
        if(resetContinuation != null) {
            String username = credentials.first;
            credentials = new Pair<>(username, password);

            resetContinuation.setVerificationCode(verifyCode);
            resetContinuation.setPassword(password);
            resetContinuation.continueTask();
        }
    }

    /**
     * Returns the pair as stored; either part may be null, for example before any reset or after
     * clearCredentials.
     */
    public Pair<String, String> getCredentials() {
        return credentials;
    }

    public void setCredentials(String username, String password) {
        credentials = new Pair<>(username, password);
    }

    /**
     * Both parts become null, not empty strings.
     */
    public void clearCredentials() {
        credentials = new Pair<>(null, null);
    }

    /**
     * Guests get an OpenID token from the pool; signed-in users go through fetchFreshTokens, which
     * blocks until a token is ready.
     */
    public String getAuthToken() {
        if (!isLoggedIn()) {
            String found = userPool.getOpenIdToken(context);
            logger.log("UserController", 'd', "getTokenForHttpRequest/GUEST Token");
            return found;
        } else {
            logger.log("UserController", 'd', "getTokenForHttpRequest/looking for fresh tokens");
            return fetchFreshTokens();
        }
    }

    /**
     * The id token of the saved session, read without a network call; null for a guest.
     */
    public String getToken() {
        Map<String, String> user = userPrefs.getLastAuthenticatedUser(context);
        return user == null ? null : user.get("token_id");
    }

    /**
     * Starts a TokenFetchTask and then waits for it with get(), so the calling thread is blocked
     * until the task finishes.
     */
    public String fetchFreshTokens(){

        TokenFetchTask tokenFetcher = new TokenFetchTask(userPool, context);
        tokenFetcher.execute();
        try {
            // get() returns the task's result after it completes; any exception from waiting or
            // from the task is caught below.
            String token = tokenFetcher.get();
            // The task's token subscription is released only after the result is read, and only on
            // this successful path.
            if (tokenFetcher.tokenProvider != null) {
                tokenFetcher.tokenProvider.unsubscribe();
            }
            return token;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every failure returns this fixed text instead of null, so callers cannot detect a
        // failure by checking for null.
        return "could not resolve a valid tokens";
    }

    /**
     * Returns the saved profile map, or null when none has been saved.
     */
    public Map<String, String> getUserAttributes() {
        Map<String, String> user = userPrefs.getActiveUserProfile(context);
        if (user == null)
            return null;
        else
            return user;
    }

    /**
     * Gives "" when no authenticated user is saved or the saved map lacks a user_name key.
     */
    public String getUserName() {
        if (userPrefs.getLastAuthenticatedUser(context) != null && userPrefs.getLastAuthenticatedUser(context).containsKey("user_name")) {
            return userPrefs.getLastAuthenticatedUser(context).get("user_name");
        } else {
            return "";
        }
    }

    /**
     * Stored through the preference accessor named saveUserPhoneNumber; getDeviceToken reads it
     * back through the matching getter.
     */
    public void storeAccessToken(String accessToken) {
        userPrefs.saveUserPhoneNumber(context, accessToken);
    }

    /**
     * Returns whatever storeAccessToken last saved, since both go through the same preference key.
     */
    public String getDeviceToken() {

        return userPrefs.getUserPhoneNumber(context);
    }

    /**
     * Reads the value that setIdToken saves, as both use the last-email preference accessors;
     * onSuccess pairs it with the biometric token.
     */
    public String getRefreshToken() {

        return userPrefs.getLastEmail(context);
    }

    /**
     * Written to the same preference that getRefreshToken reads.
     */
    public void setIdToken(String idToken) {
        userPrefs.saveLastEmail(context, idToken);
    }

    /**
     * Shared cleanup for every sign-out path; serverResponse only changes the value emitted on
     * logoutEvents.
     */
    public void onLoggedOut(boolean serverResponse) {
        setAccountNumber(-1);
        userPrefs.saveAuthenticated(context, false);
        loggedInSubject.onNext(false);
        logoutEvents.onNext(serverResponse); // Send out boolean if logout success over server or just local failure
        // Pushes -1 to the cart count subject so cart displays update without waiting for a new
        // count.
        AppServiceLocator.getInstance().getOrderService(context).cartCountSubject.onNext(-1);
        AppServiceLocator.getInstance().getGiftService(context).setConnectivity(false);
        // The session is cleared last, so subscribers reacting to the events above can still read
        // it.
        userPool.setSession((CognitoUserSession)null);
        logger.log("UserController", 'v', "onSuccess/userLogOutHandler");
    }

    /**
     * Writes the editable fields under fixed keys that loadUserInfo reads back; any field never
     * set is saved as "" (userConfirmed as "false").
     */
    public void saveUserInfo() {

        Map<String, String> newMap = new HashMap<>();
        newMap.put("user_name", userName);
        newMap.put("full_name", fullName);
        newMap.put("email_address", email);
        newMap.put("company_name", companyName);
        newMap.put("company_size", companySize);
        newMap.put("company_role", companyRole);
        newMap.put("user_confirmed", userConfirmed);
        userPrefs.saveActiveUserProfile(context, newMap);
    }

    /**
     * Each missing key falls back to the field's default, so a partly saved profile never leaves a
     * null in these fields.
     */
    public void loadUserInfo() {
        HashMap<String, String> userAttributes = (HashMap) getUserAttributes();
        if (userAttributes != null) {
            userName = userAttributes.get("user_name") == null ? "" : userAttributes.get("user_name");
            fullName = userAttributes.get("full_name") == null ? "" : userAttributes.get("full_name");
            email = userAttributes.get("email_address") == null ? "" : userAttributes.get("email_address");
            companyName = userAttributes.get("company_name") == null ? "" : userAttributes.get("company_name");
            companySize = userAttributes.get("company_size") == null ? "" : userAttributes.get("company_size");
            companyRole = userAttributes.get("company_role") == null ? "" : userAttributes.get("company_role");
            userConfirmed = userAttributes.get("user_confirmed") == null ? "false" : userAttributes.get("user_confirmed");
        }
    }

    /**
     * Keeps the pool's username in step with the field.
     */
    public void setUserName(String userName) {
        this.userName = userName;
        userPool.setUsername(userName);
    }

    /**
     * Reads only the saved flag; it does not check whether the Cognito session is still valid.
     */
    public boolean isLoggedIn() {
        return userPrefs.isAuthenticated(context);
    }

    /**
     * Reads the flag written by setKeepSignedIn, so both methods share one stored value.
     */
    public boolean isProfileComplete() {
        return userPrefs.isPasswordHashed(context);
    }

    /**
     * Writes the flag that isProfileComplete reads; onSuccess clears it and getCustomerInfo sets
     * it when the server reports a password change.
     */
    public void setKeepSignedIn(boolean keepSignedIn) {
        userPrefs.savePasswordHashFlag(context, keepSignedIn);
    }

    /**
     * Example: a saved profile with hasEcommerceAccount true but no pool session still gives
     * GUEST, because the session check comes first.
     */
    public UserType getUserType() {
        UserProfile userProfile = getCachedCustomerInfo();

        // A missing session or profile means GUEST; only then are the profile flags examined.
        if (userPool.getSession() == null || userProfile == null) {
            return UserType.GUEST;
        } else {
            // E-commerce takes precedence, so a profile with both flags set is E_COMMERCE.
            if (userProfile.hasEcommerceAccount) {
                return UserType.E_COMMERCE;
            } else if (userProfile.hasBranchEmail) {
                return UserType.PROFILE;
            } else {
                return UserType.GUEST;
            }
        }
    }

    /**
     * For the CE brand the saved branch-region flag must also be true; other brands only need an
     * e-commerce user who can view prices.
     */
    public boolean isEcommerceAllowed() {
        if (!AppConfig.appRegion.equalsIgnoreCase(Brand.CE.toString())) {
            // Since getUserType returns E_COMMERCE only with a cached profile and && stops at the
            // first false test, canViewPrice is read only when a profile exists.
            return getUserType().equals(UserType.E_COMMERCE) && getCachedCustomerInfo().canViewPrice;
        } else {
            return getUserType().equals(UserType.E_COMMERCE) && getCachedCustomerInfo().canViewPrice && userPrefs.getBranchRegion(context);
        }
    }

    /**
     * Resets the fields and persists the empty profile at once, so loadUserInfo afterwards also
     * gives empty values.
     */
    public void clearUserInfo() {
        userName = "";
        fullName = "";
        email = "";
        companyName = "";
        companySize = "";
        companyRole = "";
        userConfirmed = "false";

        saveUserInfo();
    }

    /**
     * Builds a new client for this call with full body logging and the shared interceptor, then
     * reports the user id on userIdSuccesses or a Throwable on userIdErrors.
     */
    public void updateUserInformation(String userId, String fullName, String email, String companyName, String companySize, boolean om, boolean marketingOptIn, String companyRole, String mojassplId) {

        // Add logging
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Create OkHttpClient
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(authInterceptor)
                .build();

        // Create a service instance
        ApiService service = ApiClientFactory.createService(ApiService.class, AppConfig.apiUrl, client);

        // Make the API call
        service.updateUserInfo(userId, fullName, email, companyName, companySize, om, marketingOptIn, companyRole, mojassplId)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        logger.log("onCompleted :", 'v', "updateUserInformation");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("UserController", 'e', "onFailure/updateUserInformation: " + e.getMessage(), true);
                        userIdErrors.onNext(e);
                    }

                    @Override
                    public void onNext(Object response) {
                        logger.log("UserController", 'v', "onSuccess/updateUserInformation");
                        // The response arrives untyped as Gson's LinkedTreeMap, so the user id is
                        // found by walking the data map by key.
                        LinkedTreeMap treeMap = (LinkedTreeMap) response;
                        LinkedTreeMap dataMap;
                        // This local shadows the userId parameter; only the id in the response
                        // counts here.
                        String userId = null;
                        if(treeMap.containsKey("data")){
                            dataMap =(LinkedTreeMap) treeMap.get("data");
                            if(dataMap.containsKey("user_id")){
                                userId = String.valueOf(dataMap.get("user_id"));
                            }
                        }

                        // A successful call whose data or user_id is missing, or whose id is
                        // empty, is still reported as an error.
                        if (userId != null && !userId.equals("")) {
                            userIdSuccesses.onNext(userId);
                        } else {
                            userIdErrors.onNext(new Throwable("Was success but userId is invalid."));
                        }
                    }
                });
    }

    /**
     * Registers this install with the server using the Android ID and device details, and stores
     * the user id the server returns.
     */
    public void postNewUserInfo(String emailCapturePopUpToken, boolean om) {
        // Add logging
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(authInterceptor)
                .build();

        // Uses the custom-converter factory, which is why onNext can cast the response to a
        // JSONObject instead of a Gson map.
        ApiService service = ApiClientFactory.createServiceWithCustomConverter(ApiService.class, AppConfig.apiUrl, client);

        // Settings.Secure.ANDROID_ID identifies the device for this app and signing key; it is
        // also saved as the app id below.
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Saved before the request, so it is stored even when the call fails.
        userPrefs.saveAppId(context, deviceId);
        service.createUserInfo(deviceId,
                AppServiceLocator.getInstance().getGiftService(context).validateLanguage(Locale.getDefault().getLanguage()),
                AppUtils.getDisplayVersion(context),
                AppUtils.getDeviceName(),
                "android",
                om,
                true,
                emailCapturePopUpToken)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        logger.log("UserController", 'v',"onComplete triggered/postNewUserInfo");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("UserController", 'e',e.getMessage(), true);
                        postUserInfoErrors.onNext(e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {
                        logger.log("UserController", 'v', "onSuccess/postNewUserInfo");

                        // A reply without data or user_id, or with a user_id that getInt cannot
                        // read, saves user id 0.
                        JSONObject jsonObj = (JSONObject)o;
                        if (jsonObj.has("data")) {
                            try {
                                JSONObject jsonData = jsonObj.getJSONObject("data");
                                if (jsonData.has("user_id")) {
                                    userPrefs.saveUserId(context, jsonData.getInt("user_id"));
                                } else {
                                    userPrefs.saveUserId(context, 0);
                                }
                            } catch (JSONException e) {
                                userPrefs.saveUserId(context, 0); // Error parsing the response
                            }
                        } else {
                            userPrefs.saveUserId(context, 0);
                        }

                        // Emitted for every reply that reaches onNext, whichever user id was
                        // saved.
                        postUserInfoSuccesses.onNext(o);
                    }
                });
    }

    /**
     * Checks the e-mail's account flags with 20-second connect and read timeouts, using the region
     * parameters from buildRequestParams.
     */
    public void verifyUserEcommerce(String emailAddress) {

        // Create an interceptor to log HTTP requests and responses
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Custom OkHttpClient that includes the logging interceptor
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(authInterceptor)
                .connectTimeout(20, TimeUnit.SECONDS) // 20 seconds connection timeout
                .readTimeout(20, TimeUnit.SECONDS)
                .build();

        ApiService service = ApiClientFactory.createService(ApiService.class,
                AppConfig.apiUrl, okHttpClient);

        // The parsed AccountFlagsResponse goes out unchanged on ecommerceVerified; failures go to
        // ecommerceVerifyErrors.
        service.validateCustomerEmail(emailAddress, buildRequestParams())
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {

                    @Override
                    public void onCompleted() {
                        logger.log("onCompleted :", 'v', "verifyUserEcommerce");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("UserController", 'e',e.getMessage(), true);
                        ecommerceVerifyErrors.onNext(e);
                    }

                    @Override
                    public void onNext(Object response) {
                        handleAccountFlags((AccountFlagsResponse)response);
                    }

                    public void handleAccountFlags(AccountFlagsResponse response) {
                        logger.log("UserController", 'v', "onSuccess/verifyUserEcommerce");
                        ecommerceVerified.onNext(response);
                    }
                });
    }

    /**
     * Always sends version "2"; region_code is added only for the CE brand.
     */
    public HashMap<String, String> buildRequestParams()
    {
        HashMap<String, String> params = new HashMap<>();

        // The brand is matched case-sensitively here, while isEcommerceAllowed and buildUrl
        // compare ignoring case.
        if (AppConfig.appRegion.equals(Brand.CE.toString())) {
            params.put("region_code", getRegionCode(false));
        }

        params.put("version", "2");
        return params;
    }

    public String getRegionCode(boolean force)
    {
        // String.valueOf turns a missing settings entry into the text "null", so this value is
        // never null itself.
        String defaultRegionCode = String.valueOf(AppServiceLocator.getInstance().getCartService(context).getBranchSettings().get("my_branch_REGION"));

        // force skips the saved account region; guests always get the branch default.
        if (force || getUserType() == UserType.GUEST) {
            return defaultRegionCode;
        } else {
            Region accountRegion = userPrefs.getAccountRegion(context);

            if (accountRegion != null) {
                return accountRegion.regionCode;
            } else {
                return defaultRegionCode;
            }
        }
    }

    /**
     * Loads the customer profile with its accounts; the result is handled in handleCustomerInfo,
     * which decides between customerInfoLoaded and multipleAccounts.
     */
    public void getCustomerInfo(boolean ignoreTTL, String forceRegion) {
        // Add logging
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // This client uses a new interceptor built with the default header map instead of the
        // shared authInterceptor.
        Map<String, String> defaultMap = new DefaultStringMapSource().getHeaders(context);
        ServerErrorInterceptor mInterceptor = new ServerErrorInterceptor(context, defaultMap);

        // Create OkHttpClient
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(mInterceptor)
                .connectTimeout(0, TimeUnit.SECONDS)
                .readTimeout(45, TimeUnit.SECONDS)
                .build();

        // Create a service instance
        ApiService service = ApiClientFactory.createService(ApiService.class, AppConfig.apiUrl, client);

        // connectTimeout(0) on the client above means OkHttp waits without limit to connect; reads
        // give up after 45 seconds.
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("include_accounts", true);
        paramsMap.put("version", 2);
        // no_cache is sent only when true; otherwise the key is left out instead of being sent as
        // false.
        if (ignoreTTL) {
            paramsMap.put("no_cache", ignoreTTL);
        }
        // region_code is sent only when a region is forced; otherwise the server picks one.
        if (forceRegion != null) {
            paramsMap.put("region_code", forceRegion);
        }

        service.searchCustomers(paramsMap)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {

                    @Override
                    public void onCompleted() {
                        logger.log("onCompleted :", 'v', "getCustomerInfo");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("UserController", 'e',e.getMessage(), true);
                        customerInfoErrors.onNext(e);
                    }

                    @Override
                    public void onNext(Object response) {
                        handleCustomerInfo((UserResponse)response);
                    }

                    // Order matters: the region is saved before needsAccountSelection runs, so
                    // that check sees the region just chosen.
                    public void handleCustomerInfo(UserResponse userResponse) {
                        if (userResponse.data.accounts.isEmpty()) {
                            logger.log("UserController", 'e', "onSuccess/getCustomerInfo : No accounts related with this user");
                        }

                        // Example: with forceRegion "A" and a single account region "B", "B" is
                        // used; with several regions, "A" is kept even if it is null.
                        String regionCode = forceRegion;
                        if (userResponse.data.accountRegions != null && userResponse.data.accountRegions.size() == 1) {
                            regionCode = userResponse.data.accountRegions.get(0).regionCode;
                        }
                        // Saves the matched region and updates the branch's preferred flag before
                        // deciding whether the user must choose an account.
                        saveAccountSelection(userResponse.data, regionCode);
                        saveShippingAddress(userResponse.data.ppMetadata);
                        saveBillingAddress(userResponse.data.ppMetadata);

                        // When several regions exist and none can be chosen, the profile is not
                        // emitted; screens receive the region list instead.
                        if (!needsAccountSelection(userResponse)) {
                            // A server-reported password change sets the keep-signed-in flag and
                            // turns off biometric login, so stored biometric tokens cannot be
                            // reused.
                            if (userResponse.data.hasPasswordChanged) {
                                setKeepSignedIn(true);
                                resetCustomerFlags();
                            }
                            // Sets the account number from the fresh data before subscribers
                            // receive customerInfoLoaded.
                            updateAccountNumber(userResponse.data);
                            UserResponse userProfile = selectCustomerAccount(userResponse);
                            loadPromoBanner();
                            customerInfoLoaded.onNext(userProfile);
                        } else {
                            // Subscribers can turn this list into display names with
                            // getAccountNames.
                            multipleAccounts.onNext(userResponse.data.accountRegions);
                        }

                        // Emitted in both branches, so the cart refresh in registerLogoutObserver
                        // runs even while an account choice is still pending.
                        loggedInSubject.onNext(true);

                        logger.log("UserController", 'v', "onSuccess/getCustomerInfo");
                    }
                });
    }

    /**
     * Turns off the biometric setting if it was on and always removes stored biometric tokens.
     */
    private void resetCustomerFlags(){
        if(userPrefs.isBiometricEnabled(context))
            userPrefs.saveBiometricEnabled(context, false);

        userPrefs.clearBiometricTokens(context);

    }

    /**
     * Acts only when the saved account region is "CH10" (ignoring case); every other region,
     * including no region, does nothing.
     */
    private void loadPromoBanner() {
        Region region = userPrefs.getAccountRegion(context);
        String regionCode = (region != null) ? region.regionCode : "";

        if (regionCode.equalsIgnoreCase("CH10")) {
            BranchInformationController myBranchController = AppServiceLocator.getInstance().getCartService(context);
            // Cancels the previous subscription so repeated calls do not store each branch more
            // than once.
            if (promoBranchSubscription != null) {
                promoBranchSubscription.unsubscribe();
            }
            // Subscribes before requesting details, so a branch emitted while the request runs is
            // still stored.
            promoBranchSubscription = myBranchController.preferredBranchSubject.subscribe(new rx.functions.Action1<Object>() {
                @Override
                public void call(Object o) {
                    Branch branch = (Branch)o;
                    myBranchController.storeBranch(branch);
                }
            });

            // A fixed branch number is requested whatever the user's own branch is.
            String branchNumber = "5801";

            myBranchController.requestPreferredBranchDetails(branchNumber);
        }
    }

    /**
     * Keeps the previously chosen account when it is still in the fresh list; otherwise the
     * response goes through unchanged with the server's selection.
     */
    private UserResponse selectCustomerAccount(UserResponse userResponse) {

        UserProfile userProfile = getCachedCustomerInfo();

        // With no cached profile or no earlier selection there is nothing to carry over.
        if (userProfile == null || userProfile.selectedAccount == null) {
            return userResponse;
        }

        // Accounts are matched by account number; a match copies both the selected account and its
        // id into the response data.
        for (int i = 0; i < userResponse.data.accounts.size(); i++) {
            if (userResponse.data.accounts.get(i).accountNum.equals(userProfile.selectedAccount.accountNum)) {
                userResponse.data.selectedAccount = userProfile.selectedAccount;
                userResponse.data.selectedAccountId = userProfile.selectedAccountId;
                return userResponse;
            }
        }

        return userResponse;
    }

    /**
     * Updates accountNumber from the given customer information.
     */
    private void updateAccountNumber(UserProfile userProfile){

        // The primary account wins; without one, the first listed account is used.
        if (userProfile != null && userProfile.primaryAccount != null) {
            accountNumber = userProfile.primaryAccount.accountNum;
        } else if (userProfile != null && userProfile.accounts.size() > 0) {
            accountNumber = userProfile.accounts.get(0).accountNum;
        } else {
            // Neither source gives a number, so accountNumber keeps whatever value it had before
            // this call.
            logger.log("UserController", 'e', "Account number -1 because could not retrieve it from Customer Information.");
        }
    }


    /**
     * Example: regions ["A","B"], saved region "B", email present gives false; saved region "C"
     * gives true; a single region always gives false.
     */
    private boolean needsAccountSelection(UserResponse userResponse) {
        boolean emailAddressNotAvailable = userResponse.data.email == null;
        boolean hasMultipleAccounts = userResponse.data.accountRegions != null && userResponse.data.accountRegions.size() > 1;

        Region accountRegion = userPrefs.getAccountRegion(context);
        String regionCode = (accountRegion != null) ? accountRegion.regionCode : "";

        // For lists with more than one region, the saved region code must equal one of them
        // exactly; an empty code never matches.
        boolean accountPropertiesHidden = !findMatchingAccount(userResponse.data, regionCode).first;

        // Having more than one region is required in both cases, so a missing email alone never
        // asks the user to choose.
        return (emailAddressNotAvailable && hasMultipleAccounts) || (accountPropertiesHidden && hasMultipleAccounts);
    }

    /**
     * Returns the login path with a referer parameter for store URLs and "" for anything else, so
     * callers can prefix it without further checks.
     */
    public String getLoginRedirect(String storeUrl) {

        if (isStoreUrl(storeUrl.replace("https://", "").replace("www.", ""))) {
            return "/customer/account/login/?referer=";
        } else {
            return "";
        }
    }

    private boolean isStoreUrl(String url) {
        String domainName = AppUtils.getDomainName();

        String storeUrlWithoutHttps = AppConfig.storeUrl.replace("https://", "");
        String storeUrlWithoutWww = storeUrlWithoutHttps.replace("www.", "");

        // Define the list of URLs to compare
        List<String> urlsToCompare = new ArrayList<>();
        urlsToCompare.add(AppConfig.storeUrl);
        urlsToCompare.add(storeUrlWithoutWww);
        urlsToCompare.add("https://www.shop.example/".replace("https://", "").replace("www.", ""));
        urlsToCompare.add("https://www-ninja.shop.example/".replace("https://", "").replace("www.", ""));
        urlsToCompare.add("https://www-ninja.shop.example/".replace("https://", "").replace("www.", ""));

        // The device's domain name is added only when it is not empty; an empty prefix would match
        // every URL.
        if (!domainName.equals("")) {
            urlsToCompare.add(domainName);
        }

        // The first matching prefix ends the search; a URL matching none returns false.
        for (String compareUrl : urlsToCompare) {
            if (url.startsWith(compareUrl)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the rewritten URL and whether any rewrite happened; links outside the store skip the
     * host and region steps but still go through addTokenToUrl.
     */
    public Pair<String, Boolean> buildUrl(String url) {
        boolean success = false;

        if (isStoreUrl(url.replace("https://", "").replace("www.", ""))) {
            // Rebase the URL
            if (!AppConfig.referrer.equals("") && !url.startsWith("https://s3")) {
                url = rebaseUrlPath(url, AppConfig.referrer);
                success = true;
            }

            // Region paths apply only to the CE and HM brands; other brands keep the URL as it
            // stands after the referrer step.
            if (AppConfig.appRegion.equalsIgnoreCase(Brand.CE.toString()) || AppConfig.appRegion.equalsIgnoreCase(Brand.HM.toString())) {
                // E-commerce users get their account region's URL; guests and profile users get
                // the app's URL region; an empty or missing value leaves the URL alone.
                if (getUserType().equals(UserType.E_COMMERCE)) {
                    Region accountRegion = userPrefs.getAccountRegion(context);
                    if (accountRegion != null && accountRegion.regionUrl != null && !accountRegion.regionUrl.equals("")) {
                        url = appendUriPath(url, accountRegion.regionUrl);
                        success = true;
                    }
                } else if (getUserType().equals(UserType.GUEST) || getUserType().equals(UserType.PROFILE)) {
                    // The region value replaces the host in appendUriPath, so with both steps the
                    // region URL decides the final host.
                    String appUrlRegion = userPrefs.getAppUrlRegion(context);
                    if (appUrlRegion != null && !appUrlRegion.equals("")) {
                        url = appendUriPath(url, appUrlRegion);
                        success = true;
                    }
                }
            }
        }

        // The token step runs for every URL, including non-store ones, and can set the success
        // flag by itself.
        return addTokenToUrl(url, success);
    }

    /**
     * Acts only for the PP brand; other brands return the URL and success flag as passed in.
     */
    private Pair<String, Boolean> addTokenToUrl(String url, boolean success) {
        if (AppConfig.appRegion.equalsIgnoreCase(Brand.PP.toString())) {
            if (getUserType().equals(UserType.E_COMMERCE)) {
                // Append user token
                if (url.contains("token=")) {
                    // String.replace changes every "token=" in the URL, filling each with the
                    // saved third-party user token.
                    url = url.replace("token=", "token=" + userPrefs.getThirdPartyUserToken(context));
                    success = true;
                }
            } else {
                // Remove user token
                if (url.contains("token=")) {
                    // Removes only the literal "token=" text; for example "...?token=&x=1" becomes
                    // "...?&x=1".
                    url = url.replace("token=", "");
                    success = true;
                }
            }
        }

        return new Pair<>(url, success);
    }

    /**
     * Changes the url host but keeps the path.
     */
    private String rebaseUrlPath(String b2bUrl, String baseUrl) {
        // Append slash if needed
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }

        // Reduces the store URL to a bare host so it can be found inside the full link.
        String storeUrlWithoutHttps = AppConfig.storeUrl.replace("https://", "");
        String storeUrlWithoutWww = storeUrlWithoutHttps.replace("www.", "");

        // Removes one "www-<letters>." prefix; for example "www-abc.shop.example" becomes
        // "shop.example".
        if (storeUrlWithoutWww.contains("www-")) {
            storeUrlWithoutWww = storeUrlWithoutWww.replaceFirst("(www-[a-z]+\\.)", "");
        }

        // split treats its argument as a regular expression, so each dot in the host matches any
        // character; the text after the host is the path to keep.
        String[] urlChunks = b2bUrl.split(storeUrlWithoutWww);

        // When the store host is not in the link, the referrer host is tried instead.
        if (urlChunks.length <= 1) {
            urlChunks = b2bUrl.split(AppConfig.referrer.replace("https://", "").replace("www.", ""));
        }

        // Only the piece after the first occurrence of the host is kept; a link that ends at the
        // host or at "/" returns the bare base URL.
        if (urlChunks.length > 1 && !urlChunks[1].equalsIgnoreCase("/")) {
            return baseUrl + urlChunks[1];
        } else {
            return baseUrl;
        }
    }

    // Applies the path and query of uriString to baseUrl
    private String appendUriPath(String uriString, String baseUrl) {
        // Append slash if needed
        if (!baseUrl.endsWith("/")) {
            baseUrl = baseUrl + "/";
        }

        Uri uri = Uri.parse(uriString);
        String path = uri.getPath();
        // The leading slash is removed because the base already ends with one.
        if (path != null && !path.isEmpty()) {
            if (path.startsWith("/")) {
                path = path.replaceFirst("/", "");
            }
            baseUrl += path;
        }

        // Grab the query string (everything after the ?)
        String query = uri.getQuery();
        // getQuery returns the query without "?", so the "?" is added back before appending; a URL
        // without a query appends nothing.
        if (query != null && !query.startsWith("?")) {
            query = "?" + query;
            baseUrl += query;
        }

        return baseUrl;
    }

    /**
     * Saves the region only when findMatchingAccount finds one, but always passes regionCode, even
     * null, to the branch controller's preferred flag.
     */
    public void saveAccountSelection(UserProfile userProfile, String regionCode) {
        Pair<Boolean, Region> matchResult = findMatchingAccount(userProfile, regionCode);

        if (matchResult.first) {
            Region accountRegion = matchResult.second;
            userPrefs.saveAccountRegion(context, accountRegion);
        }

        BranchInformationController myBranchController = AppServiceLocator.getInstance().getCartService(context);
        // Runs even when no region matched, so the preferred flag follows the requested code, not
        // the saved region.
        myBranchController.updatePreferredFlag(regionCode);
    }

    /**
     * Saves the third-party user token that addTokenToUrl later puts into PP store links; an empty
     * token leaves the saved one in place.
     */
    private void saveShippingAddress(@Nullable ThirdPartyUserMetadata thirdPartyUserMetadata) {
        if (thirdPartyUserMetadata != null) {
            String token = thirdPartyUserMetadata.getThirdPartyUserToken();
            if (!token.isEmpty()) {
                userPrefs.saveThirdPartyUserToken(context, token);
            }
        }
    }

    /**
     * Saves the third-party user session from the same metadata; an empty value keeps the one
     * already saved.
     */
    private void saveBillingAddress(@Nullable ThirdPartyUserMetadata thirdPartyUserMetadata) {
        if(thirdPartyUserMetadata != null) {
            String session = thirdPartyUserMetadata.getThirdPartyUserSession();
            if (!session.isEmpty()) {
                userPrefs.saveThirdPartyUserSession(context, session);
            }
        }
    }

    /**
     * Example: regions ["A","B"] with "B" gives (true, B); with "C" or a null list gives (false,
     * null); a single region matches any code.
     */
    private Pair<Boolean, Region> findMatchingAccount(UserProfile userProfile, String regionCode) {
        Pair<Boolean, Region> result = new Pair<>(false, null);
        boolean success;

        if (userProfile.accountRegions != null) {
            // With exactly one region that region is chosen whatever code was passed, including
            // null or "".
            if (userProfile.accountRegions.size() == 1) {
                result = new Pair<>(true, userProfile.accountRegions.get(0));
            } else {
                for (int i = 0; i < userProfile.accountRegions.size(); i++) {
                    // Codes are compared case-sensitively, and the first match in list order wins.
                    if (userProfile.accountRegions.get(i).regionCode.equals(regionCode)) {
                        success = true; // Account region passed in exists in account region list
                        result = new Pair<>(success, userProfile.accountRegions.get(i));
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Keeps list order, so a chosen index maps back to the same Region in the list emitted on
     * multipleAccounts.
     */
    public List<String> getAccountNames(List<Region> accountRegions) {
        List<String> accountNames = new ArrayList<>();
        for (Region accountRegion : accountRegions) {
            accountNames.add(accountRegion.regionName);
        }
        return accountNames;
    }

    /**
     * The subscription is never cancelled and lasts as long as this controller; because the
     * subject is a BehaviorSubject, the latest state is delivered at once if one exists.
     */
    public void registerLogoutObserver() {
        loggedInSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                // Only true triggers work; logout already pushes -1 to the cart count in
                // onLoggedOut.
                boolean isLoggedIn = (boolean)o;

                // Refresh orders when the user logs in
                if (isLoggedIn) {
                    AppServiceLocator.getInstance()
                            .getOrderService(context)
                            .updateShoppingCartItemsCount();
                }
            }
        });
    }

    /**
     * A saved greeting is returned as is, without the "hello" prefix that the built greetings get.
     */
    public String getGreeting()  {

        String name;
        // getSavedName is compared with equals, so the stored greeting is expected to be non-null.
        if (!getSavedName().equals(""))
            return getSavedName();
        else {
            if (isLoggedIn())
                name = getDisplayName();
            else
                name = context.getResources().getString(R.string.greeting_guest);

            return context.getResources().getString(R.string.greeting_hello) + " " + name;
        }
    }

    /**
     * Codes without a dedicated message fall back to the enum constant's name.
     */
    public String getResetErrorMessage(AuthErrorCode code) {
        switch (code) {
            case CODE_MISMATCH:
                return context.getResources().getString(R.string.reset_password_code_mismatch);
            case EXPIRED_CODE:
                return context.getResources().getString(R.string.reset_password_code_expired);
            case LIMIT_EXCEEDED:
                return context.getResources().getString(R.string.reset_password_limit_exceeded);
            case USER_NOT_FOUND:
                return context.getResources().getString(R.string.error_email_not_found);
            default:
                return code.toString();
        }
    }

    private String getDisplayName(){
        if(getCustomerName() != null && !getCustomerName().equals(""))
            return getCustomerName();
        else
            return getUserName().split("@")[0];
    }

    /**
     * Replaces the cached profile that getUserType, getRegionCode and the customer getters read.
     */
    public void setCustomerInfo(UserProfile userProfile) {
        userPrefs.saveCustomerInfo(context, userProfile);
    }

    /**
     * Reads the same preference that clearCache sets.
     */
    public boolean isRegistered(){
        return userPrefs.isLogOutPopupShown(context);
    }

    /**
     * Only sets the logout-popup flag that isRegistered reads; nothing else is removed.
     */
    public void clearCache(){
        userPrefs.markLogOutPopupShown(context);
    }

    /**
     * Returns null when nothing is cached, for example after signOut.
     */
    public UserProfile getCachedCustomerInfo() {

        UserProfile userProfile = userPrefs.getCustomerInfo(context);
        return userProfile;
    }

    /**
     * Gives the cached first name, or "" when there is no profile or no first name.
     */
    public String getCustomerName() {
        UserProfile customerInfo = userPrefs.getCustomerInfo(context);

        if (customerInfo != null && customerInfo.firstName != null)
            return customerInfo.firstName;
        else
            return "";
    }

    /**
     * Returns the cached profile's lastName field, or "" when there is no profile or no value.
     */
    public String getCustomerEmail() {
        UserProfile customerInfo = userPrefs.getCustomerInfo(context);

        if (customerInfo != null && customerInfo.lastName != null)
            return customerInfo.lastName;
        else
            return "";
    }

    /** The signed-in customer's e-mail address ("" when there is no customer info). */
    public String getEmail() {
        UserProfile customerInfo = userPrefs.getCustomerInfo(context);
        return customerInfo != null && customerInfo.email != null ? customerInfo.email : "";
    }

    /**
     * Returns the in-memory field used by the profile editor, which can differ from the cached
     * customer e-mail returned by getEmail.
     */
    public String getEmailAddress() {
        return this.email;
    }

    public void setEmailAddress(String email) {
        this.email = email;
    }

    /**
     * May hold a full greeting; getGreeting returns it unchanged when it is not empty.
     */
    public String getSavedName(){
        return userPrefs.getGreetingMessage(context);
    }

    public void setSavedName(String name) {
        userPrefs.saveGreetingMessage(context, name);
    }

    /**
     * Always the same fixed text, whatever the user.
     */
    public String getJobRole() {
        return "Job Role Not Implemented";
    }

    /**
     * The gift service's user id as text, the same value requestPassword puts in its payload.
     */
    public String getAppId() {
        return String.valueOf(AppServiceLocator.getInstance().getGiftService(context).getUserId());
    }

    /**
     * The pool's identity id, whether or not the user is signed in.
     */
    public String getStoredUsername() {
        return userPool.getIdentityId(context);
    }

    /**
     * Non-guest users always had a session when getUserType checked, so getSession() is
     * dereferenced only in that case.
     */
    public String getCurrentUsername() {
        return getUserType().equals(UserType.GUEST)
                ? userPool.getIdentityId(context)
                : userPool.getSession().getUsername();
    }

    // Returns false for the Mexico/CIAC markets and region codes, true otherwise
    public Boolean isMarketSupported(Context context) {
        // The setting is read with the passed context, while getRegionCode below uses the
        // controller's own context.
        String market = userPrefs.getAllSettings(context).get("settingMarket");
        if (market != null && (market.equalsIgnoreCase("Mexico") || market.equalsIgnoreCase("CIAC"))) {
            return Boolean.FALSE;
        }
        // Falls back to the saved account region or the branch default, so guests are checked
        // against the branch region.
        String regionCode = getRegionCode(false);
        if (regionCode != null && (regionCode.equalsIgnoreCase("10MX") || regionCode.equalsIgnoreCase("2CIA"))) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * -1 until updateAccountNumber finds an account, and again after any logout.
     */
    public Integer getAccountNumber() {
        return accountNumber;
    }

    /**
     * @return if customer has ecommerce flag and no accounts on profile
     */
    public boolean isCustomerWithoutAccounts() {
        // Users who are signed out or have no cached profile count as having no e-commerce flag,
        // so the method returns false for them.
        boolean isLoggedIn = isLoggedIn();
        boolean hasCustomerProfile = isLoggedIn && getCachedCustomerInfo() != null;

        List accounts = hasCustomerProfile ? getCachedCustomerInfo().accounts : new ArrayList<>();
        boolean isEcommerceCustomer = hasCustomerProfile ? getCachedCustomerInfo().hasEcommerceAccount : false;

        return isEcommerceCustomer && accounts.isEmpty();
    }

    public void setAccountNumber(Integer accountNumber) {
        this.accountNumber = accountNumber;
    }

    /**
     * Reads only the cached flag; unlike getUserType it does not require a live session.
     */
    public Boolean isEcommerce() {

        UserProfile userProfile = getCachedCustomerInfo();

        return userProfile != null && userProfile.hasEcommerceAccount;
    }

    /**
     * The subscriptions and request all go through the controller the service locator returns;
     * each listener cancels both once the first result or error arrives.
     */
    public void refreshCustomerInfo() {

        if (isLoggedIn()) {

        // final because the anonymous listeners below use it.
        final UserController controller = AppServiceLocator.getInstance().getTokenService(context);
        // Cancels listeners from an earlier refresh so one response is not handled twice.
        if (customerInfoSubscription != null) {
            customerInfoSubscription.unsubscribe();
        }
        if (customerErrorSubscription != null) {
            customerErrorSubscription.unsubscribe();
        }
        // Subscribed before getCustomerInfo runs, since customerInfoLoaded is a PublishSubject and
        // an earlier reply would be lost.
        customerInfoSubscription = controller.customerInfoLoaded.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                UserResponse response = (UserResponse) o;

                // Both listeners are cancelled on the first result, making this a one-shot
                // refresh.
                customerInfoSubscription.unsubscribe();
                customerErrorSubscription.unsubscribe();
                // The profile is cached only when the password is unchanged and the user has a
                // branch email or an e-commerce account; any other case signs out.
                if(!response.data.hasPasswordChanged  && (response.data.hasBranchEmail || response.data.hasEcommerceAccount ))
                    controller.setCustomerInfo(response.data);
                else
                    controller.signOut("CALLED AFTER ECOMMERCE CUSTOMER CALL LAUNCH. PASSWORD CHANGED OR CUSTOMER INFORMATION WITH NO BRANCH EMAIL AND NO ECOMMERCE ACCOUNT.");
            }
        });

            // Errors are only logged; the cached profile stays as it was.
            customerErrorSubscription = controller.customerInfoErrors.subscribe(new rx.functions.Action1<Object>() {
                @Override
                public void call(Object o) {
                    Throwable error = (Throwable) o;

                    customerInfoSubscription.unsubscribe();
                    customerErrorSubscription.unsubscribe();
                    logger.log("UserController", 'e', error.getMessage());
                }
            });

        // Uses the saved region, or the branch default for guests, without forcing it.
        controller.getCustomerInfo(false, controller.getRegionCode(false));
        }
        else{
            // A refresh while not signed in reports the mismatch instead of requesting customer
            // info.
            reportCognitoMismatch();
        }
    }

    /**
     * Sends a warning log only when a cached profile still has an e-mail, which means profile data
     * remains while the user is signed out.
     */
    public void reportCognitoMismatch() {
        ContractorAssistController logController = AppServiceLocator.getInstance().getGiftService(context);

        UserController controller = AppServiceLocator.getInstance().getTokenService(context);

        UserProfile userProfile = controller.getCachedCustomerInfo();

        // A missing or empty e-mail sends nothing.
        if (userProfile != null && userProfile.email != null && !userProfile.email.isEmpty()) {
            String email = userProfile.email;
            controller.sendLog(LogLevel.warn.name(), "Cognito", "Mismatch cognito guest app user "+ email);
        }
    }

    /**
     * Fetches the server's RSA key from the auth URL, loads it into AppUtils and publishes the key
     * text on publicKeySubject.
     */
    public void fetchPublicKey() {
        // Add logging
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Create OkHttpClient
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(authInterceptor)
                .build();

        // Create a service instance
        ApiService service = ApiClientFactory.createService(ApiService.class, AppConfig.authUrl, client);

        service.fetchRsaKey()
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {

            @Override
            public void onCompleted() {
                // Reads the key that loadPublicKey set in onNext, which runs before onCompleted.
                String publicKey = Base64.encodeToString(AppUtils.publicKey.getEncoded(), Base64.NO_WRAP);
                logger.log("onCompleted/getPublicKey", 'v', publicKey);
            }

            @Override
            public void onError(Throwable e) {
                logger.log("UserController", 'e', "onError/getPublicKey: " + e.getMessage(), true);
            }

            @Override
            public void onNext(Object o) {
                logger.log("UserController", 'v', "onSuccess/getPublicKey");
                // Non-map replies and maps without "pk" are ignored, so publicKeySubject keeps its
                // previous value.
                if (o instanceof Map) {
                    Map response = (Map) o;

                    if (response.containsKey("pk")) {
                        String publicKey = (String)response.get("pk");

                        // Loaded before the emit, so subscribers reacting to publicKeySubject can
                        // already use AppUtils.publicKey.
                        AppUtils.loadPublicKey(publicKey);

                        publicKeySubject.onNext(publicKey);
                    }
                }
            }
        });
    }

    /**
     * Posts a log line to the server; the reply is passed on through logSent, and failures are
     * only logged locally.
     */
    public void sendLog(String serv, String clientVar, String message) {

        // Add logging
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Create OkHttpClient
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(authInterceptor)
                .build();

        // Create a service instance
        ApiService service = ApiClientFactory.createService(ApiService.class, AppConfig.apiUrl, client);

        service.postLog(serv, clientVar, message)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        logger.log("UserController", 'v', "onCompleted/sendLog");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("UserController", 'e', "onError/sendLog: " + e.getMessage(), true);
                    }

                    @Override
                    public void onNext(Object o) {
                        logger.log("UserController", 'v', "onSuccess/sendLog");
                        logSent.onNext(o);
                    }
                });
    }

    /**
     * Asks the auth server for the user's password; the request is a JWT signed with a fresh key,
     * and the encrypted reply is decrypted with that same key.
     */
    public void requestPassword(String email) {
        // Add logging; bodies are not logged because the response carries the password
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Create OkHttpClient
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(authInterceptor)
                .build();

        // Create a service instance
        ApiService service = ApiClientFactory.createService(ApiService.class, AppConfig.authUrl, client);

        // The payload carries the e-mail and the gift service's user id as text under the key
        // "app_Id".
        Map<String, Object> payload = new HashMap<>();
        payload.put("user_email", email);
        payload.put("app_Id", String.valueOf(AppServiceLocator.getInstance().getGiftService(context).getUserId()));

        // A new key for each request; only its first 16 characters are used, for both signing and
        // decryption.
        secureKey = AesCrypto.generateKey().substring(0, 16); // 16-char, 128 bit, secure key
        final String requestKey = secureKey;

        String jwtToken = "";
        try {
            // A signing failure goes to passwordErrors and the request is not sent.
            jwtToken = JwtSigner.createSignedToken(payload, secureKey);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            passwordErrors.onNext(e);
            return;
        }

        Map<String, Object> requestBody = new HashMap<>();

        // Only the signed token is sent; the e-mail and app id travel inside it.
        requestBody.put("secure_jwt", jwtToken);

        service.fetchDw2Data(requestBody)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {

                    @Override
                    public void onCompleted() {
                        logger.log("onCompleted/getPasswordAws",'v', "getPasswordAws");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("UserController", 'e', "onError/getPasswordAws: " + e.getMessage(), true);
                        passwordErrors.onNext(e);
                    }

                    @Override
                    public void onNext(Object obj) {
                        logger.log("UserController", 'v', "onSuccess/getPasswordAws");
                        // The key that signed this request is used for its reply, so another
                        // flow that replaces secureKey meanwhile does not affect it.
                        String password = extractPasswordFromResponse(obj, requestKey);
                        passwordReceived.onNext(password);
                    }
                });
    }

    /**
     * Handles two reply shapes: an encrypted "secure_response" holding JSON with "dw2", or a plain
     * "dw2" value; anything else yields "".
     */
    public String extractPasswordFromResponse(Object rawResponse, String secureKey) {
        String password = "";

        if (rawResponse instanceof Map) {
            Map response = (Map) rawResponse;

            // The encrypted form is checked first, so it wins when both keys are present.
            if (response.containsKey("secure_response")){
                String encryptedResponse = (String)response.get("secure_response");
                String decryptedString = AesCrypto.decrypt(encryptedResponse, secureKey);

                JsonParser parser = new JsonParser();
                JsonObject dw2Json = parser.parse(decryptedString).getAsJsonObject();
                password = dw2Json.get("dw2").getAsString();
            } else if (response.containsKey("dw2")) {
                password = (String)response.get("dw2");
            }
        }

        return password;
    }

    /**
     * Same two reply shapes as extractPasswordFromResponse, also reading "biometric_token"; a
     * reply with neither key returns the result with its default values.
     */
    public ConfirmationResult parseConfirmationResponse(Object rawResponse, String secureKey) {
        ConfirmationResult result = new ConfirmationResult();

        if (rawResponse instanceof Map) {
            Map response = (Map) rawResponse;

            if (response.containsKey("secure_response")){
                String encryptedResponse = (String)response.get("secure_response");
                String rawJson = AesCrypto.decrypt(encryptedResponse, secureKey);

                JsonParser parser = new JsonParser();
                JsonObject confirmationJson = parser.parse(rawJson).getAsJsonObject();

                result.confirmationData = confirmationJson.get("dw2").getAsString();
                // In the encrypted form both "dw2" and "biometric_token" must be present; in the
                // plain form a missing token simply stays null.
                result.biometricToken = confirmationJson.get("biometric_token").getAsString();
            } else if (response.containsKey("dw2")) {
                result.confirmationData = (String)response.get("dw2");
                result.biometricToken = (String)response.get("biometric_token");
            }
        }

        return result;
    }

    /**
     * Returns the request without subscribing, so nothing is sent until the caller subscribes; no
     * schedulers are set, so the caller chooses the threads.
     */
    public rx.Observable<EmailCheckResult> validateEmailAddress(EmailRequest emailRequest) {
        // Add logging
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Create OkHttpClient
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(authInterceptor)
                .build();

        // Create a service instance
        ApiService service = ApiClientFactory.createService(ApiService.class, AppConfig.apiUrl, client);

         // The doOn steps only log; the mapped EmailCheckResult and any error reach the caller's
         // subscriber unchanged.
         return service
                 .sendEmailValidation(emailRequest)
                 .map(new rx.functions.Func1() {
                     @Override
                     public Object call(Object response) {
                         EmailValidationResponse validResponse = (EmailValidationResponse)response;
                         EmailCheckResult result = extractEmailCheckResult(validResponse);
                         return result;
                     }

                     private EmailCheckResult extractEmailCheckResult(EmailValidationResponse response) {
                         // Unwraps the result field so callers receive the EmailCheckResult
                         // directly.
                         return response.result;
                     }
                 })
                 .doOnCompleted(new rx.functions.Action0() {
                     @Override
                     public void call() {
                         logger.log("UserController", 'v', "onCompleted/validateEmailAddress");
                     }
                 })
                 .doOnError(new rx.functions.Action1() {
                     @Override
                     public void call(Object result) {
                         Throwable t = (Throwable) result;
                         handleValidationError(t);
                     }

                     private void handleValidationError(Throwable t) {
                         logger.log("UserController", 'e', t.getMessage(), true);
                     }
                 })
                 .doOnNext(new rx.functions.Action1() {
                     @Override
                     public void call(Object result) {
                         EmailCheckResult emailResponse = (EmailCheckResult) result;
                         handleEmailCheck(emailResponse);
                     }

                     private void handleEmailCheck(EmailCheckResult result) {
                         logger.log("UserController", 'v', "onNext/validateEmailAddress");
                     }
                 });
    }

    /**
     * Starts e-mail confirmation by sending the signed metadata; the reply is passed on as is on
     * confirmationStartSuccesses, not decrypted.
     */
    public void startConfirmationFlow(HashMap<String, Object> metadata) {
        // Add logging
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        // Create OkHttpClient
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(authInterceptor)
                .build();

        // Create a service instance
        ApiService service = ApiClientFactory.createService(ApiService.class, AppConfig.authUrl, client);

        // 16-character, 128 bit, secure key
        secureKey = AesCrypto.generateKey().substring(0, 16);

        String jwtToken = "";
        try {
            // A signing failure goes to confirmationStartErrors and no request is sent.
            jwtToken = JwtSigner.createSignedToken(metadata, secureKey);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            confirmationStartErrors.onNext(e);
            return;
        }

        HashMap<String, Object> requestBody = new HashMap<>();
        requestBody.put("secure_jwt", jwtToken);

        // The secureKey set above is not needed by this reply, so no copy is captured, unlike the
        // other signed flows.
        service.requestEmailVerification(requestBody)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        logger.log("onCompleted/startConfirmationFlowAWSUser", 'v', "startConfirmationFlowAWSUser");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("UserController", 'e', "onError/startConfirmationFlowAWSUser: " + e.getMessage(), true);
                        confirmationStartErrors.onNext(e);
                    }

                    @Override
                    public void onNext(Object o) {
                        // The raw reply is emitted; screens wait for it before calling one of the
                        // endConfirmationFlow methods.
                        confirmationStartSuccesses.onNext(o);
                    }
                });
    }

    /**
     * Finishes confirmation with a password, allowing reads of up to 60 seconds, and keeps the
     * biometric token from the decrypted reply for the next successful login.
     */
    public void endConfirmationFlowWithPassword(HashMap<String, Object> metadata) {
        // Add logging; bodies are not logged because the response carries credentials
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Create OkHttpClient
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(authInterceptor)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        // Create a service instance
        ApiService service = ApiClientFactory.createService(ApiService.class, AppConfig.authUrl, client);

        // 16-character, 128 bit, secure key
        secureKey = AesCrypto.generateKey().substring(0, 16);
        // Captured so the reply is decrypted with this request's key even if another flow replaces
        // secureKey meanwhile.
        final String requestKey = secureKey;

        String jwtToken = "";
        try {
            jwtToken = JwtSigner.createSignedToken(metadata, secureKey);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            confirmationStartErrors.onNext(e);
            return;
        }

        HashMap<String, Object> requestBody = new HashMap<>();
        requestBody.put("secure_jwt", jwtToken);

        service.requestPasswordVerification(requestBody)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        logger.log("onCompleted/endConfirmationFlowAWSUserWithPassword", 'v', "endConfirmationFlowAWSUserWithPassword");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("UserController", 'e', "onError/endConfirmationFlowAWSUserWithPassword: " + e.getMessage(), true);
                        confirmationErrors.onNext(e);
                    }

                    @Override
                    public void onNext(Object o) {
                        logger.log("UserController", 'v', "onSuccess/endConfirmationFlowAWSUserWithPassword");
                        ConfirmationResult result = parseConfirmationResponse(o,requestKey);
                        // Held until authenticationHandler.onSuccess saves it, which happens only
                        // if biometrics are supported and enabled then.
                        biometricToken = result.biometricToken;
                        confirmationSuccesses.onNext(result.confirmationData);
                        userConfirmed = "true";
                    }
                });
    }

    /**
     * Finishes e-mail confirmation; on success it behaves like endConfirmationFlowWithPassword,
     * and on expired or exhausted codes it starts a new confirmation by itself.
     */
    public void endConfirmationFlow(HashMap<String, Object> metadata) {
        // Add logging; bodies are not logged because the response carries credentials
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        // Create OkHttpClient
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(authInterceptor)
                .build();

        // Create a service instance
        ApiService service = ApiClientFactory.createService(ApiService.class, AppConfig.authUrl, client);

        // 16-character, 128 bit, secure key
        secureKey = AesCrypto.generateKey().substring(0, 16);
        final String requestKey = secureKey;

        String jwtToken = "";
        try {
            // A signing failure goes to confirmationErrors and no request is sent.
            jwtToken = JwtSigner.createSignedToken(metadata, secureKey);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            confirmationErrors.onNext(e);
            return;
        }

        HashMap<String, Object> requestBody = new HashMap<>();
        requestBody.put("secure_jwt", jwtToken);

        service.confirmEmail(requestBody)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        logger.log("onCompleted/endConfirmationFlowAWSUser", 'v', "endConfirmationFlowAWSUser");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("UserController", 'e', "onError/endConfirmationFlowAWSUser: " + e.getMessage(), true);

                        // Only HTTP errors have their body read; a body that is not JSON with an
                        // error_type field is handled like any other failure.
                        if (e instanceof HttpException) {
                            // The error body is read once, and closed in the finally block whether
                            // parsing succeeds or not.
                            HttpException httpException = (HttpException)e;
                            String errorType = "";
                            ResponseBody errorBody = null;
                            try {
                                errorBody = httpException.response().errorBody();
                                JsonParser parser = new JsonParser();
                                JsonObject errorJson = parser.parse(errorBody.charStream()).getAsJsonObject();
                                errorType = errorJson.get("error_type").getAsString();
                            } catch (RuntimeException parseError) {
                                logger.log("UserController", 'e', "onError/endConfirmationFlowAWSUser: " + parseError.getMessage(), true);
                            } finally {
                                if (errorBody != null) {
                                    errorBody.close();
                                }
                            }
                            // For an expired code a new confirmation starts with the same
                            // metadata, so a fresh code is sent before subscribers see the typed
                            // error.
                            if (errorType.equals("expired_code")) {
                                // startConfirmationFlow generates a new key and replaces
                                // secureKey; this request's own copy is unaffected.
                                startConfirmationFlow(metadata);
                                confirmationErrors.onNext(new ExpiredCodeException());
                                userConfirmed = "false";
                                return;
                            } else if (errorType.equals("allowed_attemps_exceeded")) {
                                startConfirmationFlow(metadata);
                                confirmationErrors.onNext(new AttemptsExceededException());
                                userConfirmed = "false";
                                return;
                            }
                        }

                        // Any other failure, including a non-HTTP error, is wrapped in a plain
                        // Exception that keeps only the message.
                        confirmationErrors.onNext(new Exception(e.getMessage()));
                        userConfirmed = "false";
                    }

                    @Override
                    public void onNext(Object o) {
                        logger.log("UserController", 'v', "onSuccess/endConfirmationFlowAWSUser");
                        ConfirmationResult result = parseConfirmationResponse(o,requestKey);
                        biometricToken = result.biometricToken;
                        confirmationSuccesses.onNext(result.confirmationData);
                        userConfirmed = "true";
                    }
                });
    }

    /**
     * Emitted on confirmationErrors when the server reports too many attempts, so subscribers can
     * test its type with instanceof; it carries no message.
     */
    public class AttemptsExceededException extends Exception {}

    /**
     * Emitted on confirmationErrors for an expired code, after a new confirmation has already been
     * requested.
     */
    public class ExpiredCodeException extends Exception {}
}
