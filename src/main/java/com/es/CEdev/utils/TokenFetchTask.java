package com.es.CEdev.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.es.Baker.R;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.remote.AuthService;

import java.util.concurrent.Semaphore;

/**
 * Fetches an id token on the background thread and publishes it on the main thread through
 * tokenSubject. Every path through refreshSession or authHandler releases tokenLock exactly once,
 * and fetchToken acquires it once.
 */
public class TokenFetchTask extends AsyncTask<Void, Void, String> {

    private AuthService tokenSource;
    private String accessToken;
    public rx.subjects.PublishSubject<Object> tokenSubject;
    private Context context;
    /**
     * Starts with zero permits, so acquire blocks until a callback or the no-user path releases. A
     * release that happens before acquire is kept, so the order does not matter.
     */
    private final Semaphore tokenLock = new Semaphore(0);
    public rx.Subscription tokenProvider;
    private Logger logger;
    private CognitoManager sessionManager;

    /**
     * Each callback sets accessToken before releasing. Releasing first would let fetchToken read
     * the old value.
     */
    AuthenticationHandler authHandler = new AuthenticationHandler() {
        @Override
        public void onSuccess(CognitoUserSession cognitoUserSession, CognitoDevice device) {
            // The session and device are stored before the token is taken from the session.
            sessionManager.setSession(cognitoUserSession);
            sessionManager.setDevice(device);
            accessToken = cognitoUserSession.getIdToken().getJWTToken();

            tokenLock.release();
        }

        //Get user Authentication details and new session created
        @Override
        public void getAuthenticationDetails(
                AuthenticationContinuation continuation, String userId) {

            // Reached when the session cannot be refreshed without credentials. The user is marked
            // logged out, and the empty token then triggers the fallback in fetchToken.
            UserController userController = AppServiceLocator.getInstance().getTokenService(context);
            //If the session couldn't be refreshed let's clear it so the user needs to fill the login credentials again
            userController.setSavedName(context.getResources().getString(R.string.error_user_logout_by_app));
            SessionErrorLogger.showNoTokensError(context);
            AppServiceLocator.getInstance().getSessionManager().saveAuthenticated(context, false);
            // Empty rather than null; fetchToken treats both as no token.
            accessToken = "";
            tokenLock.release();
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation continuation) {

            accessToken = "";
            SessionErrorLogger.showMfaError(context);
            tokenLock.release();
        }

        @Override
        public void onFailure(Exception exception) {
            accessToken = "";
            SessionErrorLogger.showCognitoInternalError(context, exception.getMessage());
            tokenLock.release();
        }

        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            accessToken = "";
            SessionErrorLogger.showAuthChallengeError(context);
            tokenLock.release();
        }
    };

    @Override
    protected String doInBackground(Void... params) {
        // Blocking on the semaphore is acceptable because doInBackground runs off the main thread.
        return fetchToken(params);
    }

    @Override
    protected void onPostExecute(String idToken) {
        // Runs on the main thread, so subscribers to tokenSubject are notified there.
        publishToken(idToken);
    }

    public TokenFetchTask(AuthService tokenSource, Context context) {
        this.tokenSource = tokenSource;
        this.context = context;
        this.sessionManager = AppServiceLocator.getInstance().getConfigStore(context);
        tokenSubject = rx.subjects.PublishSubject.create();
        logger = AppServiceLocator.getInstance().getAnalyticsService(context);

    }

    /**
     * Refreshes the session and returns its id token, falling back to the token source.
     *
     * @return id token for the current user, or the token source's token when none was obtained.
     */
    protected String fetchToken(Void... params) {
        // Any exception, including an interrupted acquire, falls back to the token source.
        try {

            refreshSession();
            //Aquire the lock to wait for finish to release and return refreshed token
            tokenLock.acquire();
            //If the token is null or "" fall back to the token source
            if (accessToken == null || accessToken.equals("")) {
                accessToken = fetchLocalToken();
            }

            //return id token
            return accessToken;
        } catch (Exception e) {
            e.printStackTrace();
            SessionErrorLogger.showSessionError(context, e.getMessage());
            return fetchLocalToken();
        }
    }

    public void refreshSession() {
        CognitoUserPool userPool = sessionManager.getUserPool();
        CognitoUser user = userPool.getCurrentUser();
        // userId is null when no user is stored in the pool.
        String userId = user.getUserId();
        //If there's a valid username lets call cognito to get a new token.
        if (userId != null) {
            sessionManager.setUsername(userId);
            user.getSessionInBackground(authHandler);
        } else {
            //otherwise lets try with the last known token, even though it's expired
            accessToken = fetchLocalToken();
            // No callback runs on this path, so the lock must be released here or fetchToken would
            // wait forever.
            tokenLock.release();
        }
    }

    /**
     * Every fallback logs the user out: it sets the logout message, signs out if still logged in
     * and calls onLoggedOut, then returns the token source's token.
     */
    private String fetchLocalToken() {
        UserController userController = AppServiceLocator.getInstance().getTokenService(context);

        userController.setSavedName(context.getResources().getString(R.string.error_user_logout_by_app));
        if (userController.isLoggedIn()) {
            userController.signOut("CALLED FROM REFRESH TOKEN FLOW.");
        }
        userController.onLoggedOut(false);

        return tokenSource.getOpenIdToken(context);
    }

    protected void publishToken(String idToken) {
        // Publishes whatever fetchToken produced, including a fallback token.
        tokenSubject.onNext(idToken);
    }

}
