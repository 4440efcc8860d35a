package com.es.CEdev.utils.giveaway;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;

import com.es.CEdev.logging.Logger;

/**
 * A home-page card that takes its settings through setters (fragments3/BaseWidget has them all):
 * the image address as title, the link as subtitle, its place, its spacing, and what it draws
 * and logs with.
 */
public interface ArgumentsListener {
    void setTitle(String title);

    void setSubTitle(String subText);

    void setIndex(int index);

    void setPadding(int padding);

    void setMargin(int margin);

    void setTypeface(Typeface typeface);

    void setLogger(Logger logger);

    void setContext(Context context);

    /**
     * The card is shown in activity, which is also its context from now on.
     */
    default void attach(Activity activity) {
        setContext(activity);
    }
}
