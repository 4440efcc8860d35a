/*
 * Airship deep-link listener that opens links containing "LaunchBK" through a view intent and
 * marks the service locator ready. It returns false for every other link, so that link is reported
 * as not handled here.
 */
package com.es.CEdev.logging;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

import com.es.CEdev.utils.AppServiceLocator;
import com.urbanairship.UAirship;
import com.urbanairship.actions.DeepLinkListener;

public class UrlLaunchAction implements DeepLinkListener {

	@Override
	public boolean onDeepLink(@NonNull String url) {
		// Only LaunchBK links are handled here; they are opened with a view intent
		if (url.contains("LaunchBK")) {
			AppServiceLocator.getInstance().ready = true;
			url = url.replace("\\", "");
			Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setData(Uri.parse(url));
			// NEW_TASK is required because the activity is started from the application context,
			// not from an activity.
			viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			UAirship.getApplicationContext().startActivity(viewIntent);
			return true;
		}
		return false;
	}
}
