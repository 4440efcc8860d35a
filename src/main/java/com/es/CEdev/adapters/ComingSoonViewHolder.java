/*
 * Shows a countdown tile for a giveaway that has not started yet, as one row of a RecyclerView.
 * The constructor gets the image loader, the regular Roboto typeface and the homeConfig Logger
 * from AppServiceLocator. bindViews then looks up and styles every view once. After that, bind
 * fills a row from a GameData: the theme-matched image, the day/hour/minute/second countdown, the
 * action button and the header text. The typeface must be loaded before bindViews runs, because
 * bindViews applies it to the four countdown fields and the button.
 */
package com.es.CEdev.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.landingPages.HomePageActivity;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.promo.GameData;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.GiveawayHelper;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.NightModeUtils;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.giveaway.ArgumentsHelper;

public class ComingSoonViewHolder extends RecyclerView.ViewHolder {
    private View rootView;
    private Activity activity;
    private ImageView headerImage;
    private GlideImageLoader imageLoader;
    private Button actionButton;
    private TextView headerTitle;
    private TextView daysView;
    private TextView hoursView;
    private TextView minutesView;
    private TextView secondsView;
    private Typeface typeface;
    private Logger homeConfig;
    LinearLayout headerContainer;
    LinearLayout footerContainer;


    public ComingSoonViewHolder(@NonNull View itemView, Activity activity) {
        super(itemView);
        this.rootView = itemView;
        this.activity = activity;
        this.imageLoader = AppServiceLocator.getInstance().getResourceManager((Context) activity);
        // Assigned before bindViews on purpose: bindViews reads this.typeface, and swapping these
        // two lines would apply a null typeface.
        this.typeface = RobotoTypefaces.getRegular(activity);
        this.bindViews(itemView);
        // Only bind uses homeConfig, where it is passed to the countdown, so it can be set after
        // bindViews.
        this.homeConfig = AppServiceLocator.getInstance().getAnalyticsService(activity);
    }

    private void bindViews(View rootView) {
        headerContainer = rootView.findViewById(R.id.daily_give_coming_soon_header_container);
        // The header background is forced to white whatever the host activity or theme.
        headerContainer.setBackgroundColor(activity.getResources().getColor(R.color.white));

        daysView = rootView.findViewById(R.id.days);
        daysView.setTypeface(this.typeface);
        hoursView = rootView.findViewById(R.id.hours);
        hoursView.setTypeface(this.typeface);
        minutesView = rootView.findViewById(R.id.minutes);
        minutesView.setTypeface(this.typeface);
        secondsView = rootView.findViewById(R.id.seconds);
        secondsView.setTypeface(this.typeface);

        footerContainer = rootView.findViewById(R.id.daily_give_coming_soon_footer);
        // The footer is hidden once here and is never shown again by this holder.
        footerContainer.setVisibility(View.GONE);

        headerTitle = rootView.findViewById(R.id.daily_give_coming_soon_header_title);
        // HomePageActivity gets dark header text at the layout's size. Every other host gets
        // medium gray text at 14dp.
        if (activity instanceof HomePageActivity) {
            headerTitle.setTextColor(activity.getResources().getColor(R.color.contractor_text_dark));
        }else{
            headerTitle.setTextColor(activity.getResources().getColor(R.color.text_gray_medium));
            headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }

        headerImage = rootView.findViewById(R.id.daily_giveaway_image);
        actionButton = rootView.findViewById(R.id.coming_soon_action);
        actionButton.setTypeface(typeface);

    }

    public void bind(GameData gameData) {

        ArgumentsHelper.loadImage(activity, imageLoader,rootView, headerImage,
                gameData.pickImage(NightModeUtils.isNightMode(activity)));
        // The countdown is driven by gameData.gameStart. The "Home Landing Page" label and
        // homeConfig are handed to the helper together with the four time fields.
        GiveawayHelper.updateCountdown(gameData.gameStart, "Home Landing Page", activity,
                daysView, hoursView, minutesView, secondsView, homeConfig);
        // The button's setup depends on whether the user is already registered for this game.
        GiveawayHelper.bindInviteButton(this.actionButton, this.activity, gameData.registered);
        String startsInText = GiveawayHelper.getStartsInText(gameData.gameName, activity);
        headerTitle.setText(startsInText);
    }
}
