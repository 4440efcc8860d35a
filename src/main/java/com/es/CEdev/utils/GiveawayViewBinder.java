/*
 * Binds the giveaway card's texts, image and click targets. One rule chooses every click listener:
 * while the daily giveaway is open a click opens the giveaway page, otherwise it starts the daily
 * giveaway activity. bindEntryButton and bindClickListeners both take their listener from that
 * rule, so for the same flag the button and the card lead to the same place.
 */
package com.es.CEdev.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.es.Baker.R;
import com.es.CEdev.utils.giveaway.ArgumentsHelper;

public class GiveawayViewBinder {
    public static void setPrizeText(Context context, String prize, String offsetDays, TextView tvGiveawayPrize) {
        // The prize and offset days fill the prize string resource's two placeholders, in that
        // order.
        String text = context.getResources().getString(R.string.weekly_giveaway_prize,
                prize,
                offsetDays);

        tvGiveawayPrize.setText(text);
    }

    public static ImageView loadGiveawayImage(Context context,
                                              GlideImageLoader glideImageLoader,
                                              View view,
                                              ImageView imageView,
                                              String imageUrl,
                                              int defaultRes) {
        // Delegates to ArgumentsHelper.loadImage and returns whatever ImageView that returns.
        return ArgumentsHelper.loadImage(context, glideImageLoader, view, imageView, imageUrl, defaultRes);
    }

    public static void setTwoTexts(TextView tvGiveawayName,
                                   TextView tvStartingInfo,
                                   String giveawayName,
                                   String startingInfo) {

        tvGiveawayName.setText(giveawayName);
        tvStartingInfo.setText(startingInfo);
    }

    public static void bindEntryButton(final Context context, Button btnEnter, Typeface typeface, boolean isDailyGiveawayOpen, boolean isEntryFulfilled) {
        //Apply typeface on the desired TextView
        btnEnter.setTypeface(typeface);

        //Decide which listener to use
        View.OnClickListener onClickListener = GiveawayViewBinder.createClickListener(context, isDailyGiveawayOpen);

        //set the btnEnter button text
        String btnTxtEnterString = "";

        // Example: open and not fulfilled gives the enter-today label, and open and fulfilled
        // gives the bonus-entry label. When the giveaway is closed the string stays empty, and the
        // isEmpty check below leaves the button's current text in place.
        if (isDailyGiveawayOpen) {

            if (!isEntryFulfilled) {
                btnTxtEnterString = context.getResources().getString(R.string.weekly_giveaway_enter_today);
            } else {
                btnTxtEnterString = context.getResources().getString(R.string.weekly_giveaway_statistic_bonus_entry);
            }

        }

        if (!btnTxtEnterString.isEmpty()) {
            btnEnter.setText(btnTxtEnterString);
        }

        //Attach the click listener
        btnEnter.setOnClickListener(onClickListener);
    }

    public static View.OnClickListener createClickListener(Context context, boolean isDailyGiveawayOpen) {

        View.OnClickListener onClickListener;

        if (!isDailyGiveawayOpen) {
            onClickListener = GiveawayHelper.createEnterListener(context);
        } else {
            onClickListener = GiveawayHelper.createOpenPageListener(context);
        }

        return onClickListener;
    }

    /**
     * Gives the image, both texts and the enclosing layout one shared listener instance, so a tap
     * anywhere on the card does the same thing.
     */
    public static void bindClickListeners(Context context,
                                          boolean isDailyGiveawayOpen,
                                          ImageView ivGiveaway,
                                          TextView tvGiveawayName,
                                          TextView tvStartingInfo,
                                          ConstraintLayout clGiveaway) {

        //Decide which listener to use
        View.OnClickListener onClickListener = GiveawayViewBinder.createClickListener(context, isDailyGiveawayOpen);

        //Attach the click listener
        ivGiveaway.setOnClickListener(onClickListener);
        tvGiveawayName.setOnClickListener(onClickListener);
        tvStartingInfo.setOnClickListener(onClickListener);
        clGiveaway.setOnClickListener(onClickListener);
    }
}
