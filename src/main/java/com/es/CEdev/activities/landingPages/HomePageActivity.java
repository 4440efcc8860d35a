/*
 * Builds and starts the home landing screen: createIntent tags it with LandingType.HOME in a
 * nested Bundle, and launch starts that intent from the caller's context.
 */
package com.es.CEdev.activities.landingPages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.es.CEdev.enums.LandingType;

/**
 * Dedicated activity for the Home page (Landing).
 */
public class HomePageActivity extends LandingPageActivity {
    /**
     * Launch the Home page
     * @param context caller context
     */
    public static void launch(Context context){
        context.startActivity(createIntent(context));
    }

    public static Intent createIntent(Context context) {
        final Intent intent;
        intent = new Intent(context, HomePageActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable("landingTypeKey", LandingType.HOME);
        // CLEAR_TASK together with NEW_TASK clears the existing task before the home screen
        // starts, so Back does not return to earlier screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("bundleKey", extras);
        return intent;
    }

    @Override
    public String toString() {
        return "home";
    }
}
