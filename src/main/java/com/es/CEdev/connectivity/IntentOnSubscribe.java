/*
 * Registers a BroadcastReceiver for each subscriber and forwards every matching Intent to that
 * subscriber's onNext. The cleanup action is attached before registering, so unsubscribing
 * unregisters the receiver. The stream never completes or errors on its own.
 */
package com.es.CEdev.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

class IntentOnSubscribe implements Observable.OnSubscribe<Intent> {

	private final Context context;
	private final IntentFilter intentFilter;
	/**
	 * Passed to registerReceiver; null means senders need no permission.
	 */
	private final String broadcastPermission;
	/**
	 * Null makes onReceive run on the main thread.
	 */
	private final Handler handler;

	public IntentOnSubscribe(Context context, IntentFilter intentFilter,
			String broadcastPermission, Handler handler) {
		this.context = context;
		this.intentFilter = intentFilter;
		this.broadcastPermission = broadcastPermission;
		this.handler = handler;
	}

	@Override
	public void call(Subscriber<? super Intent> subscriber) {
		final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				subscriber.onNext(intent);
			}
		};

		// Make sure we remove the receiver
		subscriber.add(Subscriptions.create(new Action0() {
			@Override
			public void call() {
				context.unregisterReceiver(broadcastReceiver);
			}
		}));

		context.registerReceiver(broadcastReceiver,
				intentFilter, broadcastPermission, handler);
	}
}
