package com.es.CEdev.connectivity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import rx.Observable;
import rx.functions.Func1;

public class ConnectivityChecker {

	/**
	 * Provides the connectivity state of the device
	 * 
	 * @return true if device has internet connection else false
	 */
	public boolean isConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null active network means no network at all, so it counts as disconnected.
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null
				&& activeNetwork.isConnected();

		return isConnected;
	}

	/**
	 * Listens changes on internet connectivity
	 * 
	 * @param context
	 *            context of the component registering
	 * @return an {@link Observable} which gives active internet connectivity
	 *         state
	 */
	public Observable<Boolean> observeConnectivity(final Context context) {
		// State checks use the application context, while the receiver is registered on the passed
		// context.
		final Context applicationContext = context.getApplicationContext();
		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);

		return IntentObservable.broadcastIntents(context, intentFilter)
				.startWith((Intent) null)
				.map(new Func1<Intent, Boolean>() {
					@Override
					public Boolean call(Intent intent) {
						// The intent's contents are ignored, and the current state is read again
						// on every broadcast.
						return isConnected(applicationContext);
					}
				}).distinctUntilChanged();
	}
}
