/*
 * Binds the giveaway card's greeting, statistic counters and action button. The greeting and the
 * action button read app state, namely login through the token service and the hosting activity's
 * type, to choose text, listener or visibility. The stats binder applies the bold Roboto face and
 * writes the three counts as plain decimal strings.
 */
package com.es.CEdev.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.activities.landingPages.DailyGiveawayPageActivity;
import com.es.CEdev.controller.UserController;

public class GiveawayButtonBinder {
    public static void bindGreeting(Context context, TextView tvHello) {
        UserController userController = AppServiceLocator.getInstance().getTokenService(context);
        // A logged-out user gets no greeting at all: the view is set to GONE rather than given
        // placeholder text.
        if (userController.isLoggedIn()) {
            String customer = userController.getCustomerName();
            String greetStr = context.getResources().getString(R.string.weekly_giveaway_user_hi, customer);
            tvHello.setText(greetStr);
        } else {
            tvHello.setVisibility(View.GONE);
        }
    }

    public static void bindStats(Context context,
                                 TextView tvGiveawayStats,
                                 TextView tvEntrants,
                                 TextView tvEntries,
                                 TextView tvDays,
                                 int entrants,
                                 int entries,
                                 int days) {
        Typeface typeface = RobotoTypefaces.getBold(context);
        // The stats header only receives the typeface here; its text is left as set elsewhere.
        tvGiveawayStats.setTypeface(typeface);
        tvEntrants.setTypeface(typeface);
        tvEntries.setTypeface(typeface);
        tvDays.setTypeface(typeface);

        tvEntrants.setText(String.valueOf(entrants));
        tvEntries.setText(String.valueOf(entries));
        tvDays.setText(String.valueOf(days));
    }

    public static void bindActionButton(Activity activity,
                                        final Context context,
                                        Typeface typeface,
                                        Button btnAction,
                                        boolean shouldShowAddButton) {

        // On the daily giveaway page itself the action button is only hidden; its text, typeface
        // and listener are left unchanged.
        if (!(activity instanceof DailyGiveawayPageActivity)) {
            btnAction.setTypeface(typeface);

            String btnActionText;

            View.OnClickListener onClickListener;

            //If shouldShowAddButton is false, show the enter button which opens the giveaway page, otherwise show "TELL A FRIEND" to share the link
            if (!shouldShowAddButton) {
                btnActionText = context.getResources().getString(R.string.weekly_giveaway_enter_today);
                // GiveawayHelper builds a new listener on every bind, and that listener holds the
                // context passed in here.
                onClickListener = GiveawayHelper.createOpenPageListener(context);
            } else {
                btnActionText = context.getResources().getString(R.string.weekly_giveaway_tell_a_friend);
                onClickListener = GiveawayHelper.createShareListener(context);
            }

            // Text and listener come from the same branch, so the label matches what a click does:
            // opening the giveaway page or sharing the referral link.
            btnAction.setText(btnActionText);
            btnAction.setOnClickListener(onClickListener);
        } else {
            btnAction.setVisibility(View.GONE);
        }


    }
}
