/*
 * Replaces the drawer toggle's hamburger/arrow drawable with a BadgeArrowDrawable as soon as the
 * base toggle is built. It then forwards badge visibility, text and dot colour to that drawable.
 * The drawable is created with the action bar's themed context, read by reflection, and falls back
 * to the activity when that lookup fails.
 */
package com.es.CEdev.utils;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ArrowDrawerToggle extends ActionBarDrawerToggle {
    private BadgeArrowDrawable arrowDrawable;

    public ArrowDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        // Must run after super, because getActionBarContext reads state the base constructor sets.
        // The badge setters also depend on arrowDrawable being assigned here.
        installArrowDrawable(activity);
    }

    private void installArrowDrawable(Activity activity) {
        Context context = getActionBarContext();
        if (context == null) {
            context = activity;
        }

        arrowDrawable = new BadgeArrowDrawable(context);
        setDrawerArrowDrawable(arrowDrawable);
    }

    public void setBadgeVisible(boolean visible) {
        arrowDrawable.setBadgeVisible(visible);
    }

    public void setBadgeText(String text) {
        arrowDrawable.setText(text);
    }

    public void setBadgeColor(int color) {
        arrowDrawable.setDotColor(color);
    }

    /**
     * Reads the base class's private mActivityImpl field and calls its getActionBarThemedContext.
     * Any reflection failure, such as the field or method being absent, gives null.
     */
    private Context getActionBarContext() {
        try {
            Field activityImplField = ActionBarDrawerToggle.class.getDeclaredField("mActivityImpl");
            activityImplField.setAccessible(true);
            Object activityImpl = activityImplField.get(this);
            // getDeclaredMethod searches only the runtime class itself, not its superclasses.
            Method method = activityImpl.getClass().getDeclaredMethod("getActionBarThemedContext");
            return (Context) method.invoke(activityImpl);
        } catch (Exception e) {
            return null;
        }
    }
}
