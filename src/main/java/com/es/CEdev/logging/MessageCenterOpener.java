package com.es.CEdev.logging;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.es.CEdev.utils.AppServiceLocator;
import com.urbanairship.messagecenter.MessageCenterActivity;

public class MessageCenterOpener implements com.urbanairship.messagecenter.MessageCenter.OnShowMessageCenterListener {

	private Context context;

	public MessageCenterOpener(Context context) {
		this.context = context;
	}

	@Override
	public boolean onShowMessageCenter(@Nullable String s) {
		// The flag is set before any activity is started.
		AppServiceLocator.getInstance().ready = true;

		// The message id, when given, travels as the URI "message:<s>". SINGLE_TOP reuses the screen if it is
		// already on top.
		Intent i = new Intent("com.urbanairship.VIEW_RICH_PUSH_INBOX")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (s != null) {
			i.setData(Uri.fromParts("message", s, null));
		}

		// Restricts resolution to activities in this app's own package.
		i.setPackage(context.getPackageName());

		// Fall back to the message action, then to the default message center screen
		if (i.resolveActivity(context.getPackageManager()) == null) {
			i.setAction("com.urbanairship.VIEW_RICH_PUSH_MESSAGE");

			if (i.resolveActivity(context.getPackageManager()) == null) {
				// The explicit class means startActivity always has a target, even when neither
				// action resolves.
				i.setClass(context, MessageCenterActivity.class);
			}
		}

		context.startActivity(i);
		// Always reports the request as handled.
		return true;
	}
}
