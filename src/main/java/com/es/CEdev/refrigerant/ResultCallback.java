/*
 * Receives a QueryTask result, which is null when the lookup found nothing.
 */
package com.es.CEdev.refrigerant;

public interface ResultCallback {

	public void onResult(Object result);
}
