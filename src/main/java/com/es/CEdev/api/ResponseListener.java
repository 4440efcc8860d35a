package com.es.CEdev.api;

/**
 * Receives a failure message or a resolved color value.
 */
public interface ResponseListener {

	/**
	 * Carries the failure text passed on by the caller.
	 */
	void onFailure(String message);
	/**
	 * The color is passed as an unparsed string.
	 */
	void resolveColor(String colorValue);
	/**
	 * Tells a host that keeps track of its shown fragment which one is showing.
	 */
	default void setCurrentFragmentTag(String tag) {
	}
}
