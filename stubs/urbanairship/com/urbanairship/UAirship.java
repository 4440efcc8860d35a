/*
 * Stand-in for the Urban Airship SDK (push, named user, tags, attributes and the rich-push inbox),
 * which no registry serves. Push delivery is a service that is not rebuilt: nothing arrives from a
 * server; the inbox holds its messages in memory. Only the members the app calls.
 */
package com.urbanairship;

import android.app.Application;
import android.content.Context;

import com.urbanairship.actions.DeepLinkListener;
import com.urbanairship.messagecenter.MessageCenter;
import com.urbanairship.push.NamedUser;
import com.urbanairship.push.PushManager;
import com.urbanairship.richpush.RichPushInbox;

public class UAirship {

    private static UAirship sharedAirship;
    private static Application application;

    private AirshipConfigOptions airshipConfigOptions = new AirshipConfigOptions.Builder().build();
    private final RichPushInbox inbox = new RichPushInbox();
    private final PushManager pushManager = new PushManager();
    private final NamedUser namedUser = new NamedUser();
    private final MessageCenter messageCenter = new MessageCenter();
    private DeepLinkListener deepLinkListener;

    public static synchronized void takeOff(Application app, AirshipConfigOptions options) {
        application = app;
        shared().airshipConfigOptions = options;
    }

    public static synchronized UAirship shared() {
        if (sharedAirship == null) sharedAirship = new UAirship();
        return sharedAirship;
    }

    /** The application given to takeOff, or the running one when the app has not taken off. */
    public static Context getApplicationContext() {
        if (application != null) return application;
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return airshipConfigOptions;
    }

    public RichPushInbox getInbox() {
        return inbox;
    }

    public PushManager getPushManager() {
        return pushManager;
    }

    public NamedUser getNamedUser() {
        return namedUser;
    }

    public MessageCenter getMessageCenter() {
        return messageCenter;
    }

    public DeepLinkListener getDeepLinkListener() {
        return deepLinkListener;
    }

    public void setDeepLinkListener(DeepLinkListener listener) {
        this.deepLinkListener = listener;
    }
}
