/*
 * Wraps broadcast delivery as an Observable of Intents, handing registration and cleanup to
 * IntentOnSubscribe with no permission and no handler.
 */
package com.es.CEdev.connectivity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import rx.Observable;

public final class IntentObservable {

	public static Observable<Intent> broadcastIntents(Context context,
			IntentFilter intentFilter) {
		return Observable.create(new IntentOnSubscribe(context, intentFilter,
				null, null));
	}
}
