/*
 * Base application that keeps the activity a subclass records and declares an event hook for
 * subclasses.
 */
package com.es.CEdev;

import android.app.Activity;
import android.app.Application;

public abstract class ActivityAwareApplication extends Application{
    protected Activity currentActivity;

    public abstract void onEvent(String event);

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
