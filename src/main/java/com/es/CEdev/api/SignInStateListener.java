package com.es.CEdev.api;

/**
 * Told when the user signs in or out while a screen is shown.
 */
public interface SignInStateListener {

	void onSignInStateChanged(Boolean isSignedIn);
}
