/*
 * Static pass-throughs: bindLink sets LinkClickBinder's click listener on the text view, and
 * bindEmpty leaves the view untouched.
 */
package com.es.CEdev.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * Forwards view click bindings to LinkClickBinder.
 */
public class ViewBinder {

    public static void bindLink(Context context, TextView v, String url) {
        LinkClickBinder.bindLink(context, v, url);
    }

    public static void bindEmpty(Context context, View v) {
        LinkClickBinder.bindEmpty(context, v);
    }
}
