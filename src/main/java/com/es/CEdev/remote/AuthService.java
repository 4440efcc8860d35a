/*
 * Fronts a Cognito user pool and identity pool through a shared CognitoManager obtained from
 * AppServiceLocator. The constructor initialises the user pool so that later calls can reach
 * getUserPool. Sign-up, sign-in, password reset, code resend and global sign-out run in the
 * background and report through the handler passed in. The session, device and username setters
 * store state on the manager. getOpenIdToken blocks on a network call, and both identity methods
 * return an empty string when Cognito fails.
 */
package com.es.CEdev.remote;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.cognitoidentity.model.GetIdRequest;
import com.amazonaws.services.cognitoidentity.model.GetOpenIdTokenRequest;
import com.amazonaws.services.cognitoidentity.model.GetOpenIdTokenResult;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.CognitoManager;

import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class AuthService {

	private CognitoManager client;
	private Context context;

	public AuthService(Context context) {
		this.context = context;
		client = AppServiceLocator.getInstance().getConfigStore(context);
		// Must run before any method here calls getUserPool.
		client.initUserPool();
	}

	public void signUp(String username, String password,
			Map<String, String> attributes, SignUpHandler signUpHandler) {

		final CognitoUserAttributes userAttributes = toCognitoAttributes(attributes);
		// The null argument sends no validation data; the outcome, including whether confirmation
		// is still needed, arrives on signUpHandler.
		client.getUserPool().signUpInBackground(username, password,
				userAttributes, null, signUpHandler);
	}

	/**
	 * Starts authentication for the user. The handler is asked for credentials such as the
	 * password through its callbacks and gets the session on success.
	 */
	public void signIn(String userName, AuthenticationHandler authenticationHandler) {
		client.getUserPool().getUser(userName)
				.getSessionInBackground(authenticationHandler);
	}

	/**
	 * Cognito sends a confirmation code and the handler is asked for it through getResetCode;
	 * confirmForgotPassword completes the reset with that code.
	 */
	public void forgotPassword(String userName,
			ForgotPasswordHandler forgotPasswordHandler) {
		client.getUserPool().getUser(userName)
				.forgotPasswordInBackground(forgotPasswordHandler);
	}

	/**
	 * @param userName
	 *            user whose password is reset
	 * @param code
	 *            confirmation code
	 * @param newPassword
	 *            new password
	 * @param handler
	 *            Callback to receive the result of the password reset.
	 */
	public void confirmForgotPassword(String userName, String code,
			String newPassword, ForgotPasswordHandler handler) {
		client.getUserPool().getUser(userName).confirmPasswordInBackground(
				code, newPassword, handler);

	}

	public void setUsername(String username) {
		client.setUsername(username);
	}

	public CognitoUserSession getSession() {
		return client.getSession();

	}

	public void setDevice(CognitoDevice device) {
		client.setDevice(device);
	}

	public void setSession(CognitoUserSession session) {
		client.setSession(session);
	}

	public void resendConfirmationCode(String userName, VerificationHandler handler) {
		client.getUserPool().getUser(userName).resendConfirmationCodeInBackground(handler);
	}

	/**
	 * Clears the current user's cached tokens on this device only, without a server call;
	 * globalSignOut below revokes them in Cognito.
	 */
	public void signOut() {
		client.getCurrentUser().signOut();
	}
	
	public void globalSignOut(GenericHandler handler) {
		client.getCurrentUser().globalSignOutInBackground(handler);
	}

	/**
	 * Copies each map entry into a Cognito attribute under the same key.
	 */
	private CognitoUserAttributes toCognitoAttributes(
			Map<String, String> attributes) {
		final CognitoUserAttributes userAttributes = new CognitoUserAttributes();

		Set<Entry<String, String>> entrySet = attributes.entrySet();
		for (Entry<String, String> entry : entrySet) {
			userAttributes.addAttribute(entry.getKey(), entry.getValue());
		}
		return userAttributes;
	}
	
	/**
	 * Blocks on network calls, so it must run off the Android main thread.
	 */
	public String getOpenIdToken(Context context){
		return fetchOpenIdToken(client.createCredentialsProvider(context));
	}
	
	/**
	 * Returns the identity id from a fresh credentials provider, or an empty string after logging
	 * an AmazonClientException.
	 */
	public String getIdentityId(Context context){
		String id = "";
		try {
			CognitoCachingCredentialsProvider credentialsProvider = client.createCredentialsProvider(context);
			id = credentialsProvider.getIdentityId();
		} catch (AmazonClientException e) {
			AppServiceLocator.getInstance().getAnalyticsService(context).log("UserAuthenticationService", 'e', e.toString());
			
		}
		return id;
	}
	
	/**
	 * Asks the Cognito identity service directly for an OpenID token for the provider's identity.
	 * Anonymous credentials suffice because this request needs no AWS credentials, and the
	 * endpoint comes from AppConfig.
	 */
	private String fetchOpenIdToken(CognitoCachingCredentialsProvider credentialsProvider) {
		String token = "";
		try {
			GetIdRequest getIdRequest = new GetIdRequest();
			getIdRequest.setAccountId(AppConfig.accountId);
			getIdRequest.setIdentityPoolId(AppConfig.identityPoolId);

			GetOpenIdTokenRequest tokenRequest = new GetOpenIdTokenRequest();
			tokenRequest.setIdentityId(credentialsProvider.getIdentityId());

			AWSCredentials newTokenCredentials = new AnonymousAWSCredentials();
			AmazonCognitoIdentityClient idBrokerClient = new AmazonCognitoIdentityClient(newTokenCredentials);
			idBrokerClient.setEndpoint(AppConfig.cognitoIdentityUrl);

			// Synchronous call; on AmazonClientException the token stays empty.
			GetOpenIdTokenResult tokenResult = idBrokerClient.getOpenIdToken(tokenRequest);

			token = tokenResult.getToken();
		} catch (AmazonClientException e) {
			// Logs with the context given to the constructor, not the one passed to
			// getOpenIdToken.
			AppServiceLocator.getInstance().getAnalyticsService(context).log("UserAuthenticationService", 'e', e.toString());
		}
		return token;
	}


}
