package com.es.CEdev.activities.landingPages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.es.CEdev.enums.LandingType;

/**
 * Dedicated activity for the Daily Giveaway landing page.
 */
public class DailyGiveawayPageActivity extends LandingPageActivity{
    /**
     * Launch the Daily Giveaway landing page
     * @param context caller context
     */
    public static void launch(Context context){
        context.startActivity(createIntent(context));
    }

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, DailyGiveawayPageActivity.class);
        Bundle extras = new Bundle();
        // The landing type is placed inside a nested Bundle stored under bundleKey, not as a
        // direct intent extra.
        extras.putSerializable("landingTypeKey", LandingType.DAILY_GIVEAWAY);
        // NEW_TASK allows launch() to start the activity from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("bundleKey", extras);
        return intent;
    }

    /**
     * Overrides Object.toString with a fixed label for string conversion.
     */
    @Override
    public String toString() {
        return "daily_giveaway";
    }
}
