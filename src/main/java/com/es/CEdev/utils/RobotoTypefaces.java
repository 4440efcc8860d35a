/*
 * Loads Roboto typefaces from the app's asset folder. Each call creates a new Typeface, so callers
 * that style many views should keep the result. The fallback methods read the same files as
 * getBold and getMedium.
 */
package com.es.CEdev.utils;

import android.content.Context;
import android.graphics.Typeface;

public abstract class RobotoTypefaces {
	public static Typeface getBold(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
	}
	public static Typeface getRegular(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
	}
	public static Typeface getMedium(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
	}
	public static Typeface getBoldFallback(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
	}
	public static Typeface getMediumFallback(Context context) {
		return Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf");
	}
}
