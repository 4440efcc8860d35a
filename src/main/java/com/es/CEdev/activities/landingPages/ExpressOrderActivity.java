/*
 * Opens the landing screen as a new task, tagged with LandingType.EXPRESS_ORDER under the
 * "landingTypeKey" entry of a Bundle stored as the "bundleKey" extra; toString gives its label.
 */
package com.es.CEdev.activities.landingPages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.es.CEdev.enums.LandingType;

/**
 * Dedicated activity for the Express Order page.
 */
public class ExpressOrderActivity extends LandingPageActivity {
    /**
     * Launch the activity
     * @param context caller context
     */
    public static void launch(Context context){
        Intent intent = new Intent(context, ExpressOrderActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("landingTypeKey", LandingType.EXPRESS_ORDER);
        // setFlags replaces any flags already set on the intent, and NEW_TASK lets a non-activity
        // context start it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("bundleKey", bundle);
        context.startActivity(intent);
    }

    @Override
    public String toString() {
        return "order status";
    }
}
