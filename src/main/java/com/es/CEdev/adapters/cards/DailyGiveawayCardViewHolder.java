/*
 * Loads today's giveaway prize and binds it into a card; a null prize shows a "next prize"
 * placeholder instead. The constructor gets the shared controller, subscribes to its error and
 * loaded streams, then asks it for prizes. The first event on either stream cancels both
 * subscriptions. On data, the prize for the current date is picked and passed to bindPrize, which
 * fills the views and attaches the click listeners. The listeners open the entry screen, the prize
 * landing page, or the sponsor's shop in a web view, with the shop URL chosen by AppConfig.region.
 */
package com.es.CEdev.adapters.cards;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.DailyGiveawayActivity;
import com.es.CEdev.activities.WebViewActivity;
import com.es.CEdev.activities.landingPages.DailyGiveawayPageActivity;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.enums.Region;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.AppConfig;

import java.util.Calendar;

import rx.Subscription;
import rx.functions.Action1;

public class DailyGiveawayCardViewHolder extends RecyclerView.ViewHolder {

    /**
     * Shared controller from AppServiceLocator; its prizeError and prizeLoaded streams and
     * getPrize drive all binding in this holder.
     */
    private com.es.CEdev.controller.DailyGiveawayController presenter;

    /**
     * Each callback holds both subscriptions so it can cancel both, whichever stream fires first.
     */
    private Subscription eventSubscription;
    private Subscription dataSubscription;

    /**
     * Null until a prize is bound, and stays null when no prize matches today; the shop listener
     * checks this before building a URL.
     */
    private com.es.CEdev.models.giveaway.DailyGiveawayPrize prize;
    private View cardView;
    private Activity activity;

    private GlideImageLoader imageLoader;
    private TextView prizeName, headerTitle, headerLink, enterQualify, sponsorName, sponsorShopLink;
    private ImageView prizeImage;
    private Typeface typeface, sponsorTypeface;
    private RelativeLayout topContainer;

    /**
     * Chooses the header link text and target, and whether enterQualify shows; while false the
     * header invites entry and enterQualify is visible.
     */
    private boolean entered = false;

    public DailyGiveawayCardViewHolder(View layout, Activity parent) {
        super(layout);
        cardView = layout;
        activity = parent;
        typeface = RobotoTypefaces.getRegular(activity);
        sponsorTypeface = RobotoTypefaces.getBold(activity);
        presenter = AppServiceLocator.getInstance().getInventoryService(activity);
        imageLoader = new GlideImageLoader(activity);

        // Runs last, after presenter is assigned, because subscribe reads presenter at once.
        subscribe();
    }

    private void subscribe(){
        // On error both subscriptions are dropped, so no later prize event binds this card and the
        // views keep their layout defaults.
        eventSubscription = presenter.prizeError.subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                dataSubscription.unsubscribe();
                eventSubscription.unsubscribe();
            }
        });

        // On data both subscriptions are dropped before binding, so the card is filled from the
        // first loaded response only.
        dataSubscription = presenter.prizeLoaded.subscribe(new Action1<com.es.CEdev.models.giveaway.DailyGiveawayPrizesResponse.DailyGiveawayPrizes>() {
            @Override
            public void call(com.es.CEdev.models.giveaway.DailyGiveawayPrizesResponse.DailyGiveawayPrizes prizes) {
                dataSubscription.unsubscribe();
                eventSubscription.unsubscribe();
                // findPrizeForDate gets the current time; a null result is passed on and renders
                // the placeholder state.
                bindPrize(presenter.findPrizeForDate(prizes.prizes, Calendar.getInstance()));
            }
        });
        // Requested only after both subscriptions exist, so events triggered by the request reach
        // them.
        presenter.getPrize();
    }

    /**
     * With a null prize: the today label and sponsor container are hidden, the star shows, the
     * name shows the next-prize string, the sponsor name is empty, and no image is loaded.
     */
    private void bindPrize(com.es.CEdev.models.giveaway.DailyGiveawayPrize givenPrize){
        this.prize = givenPrize;

        TextView todayTxt = cardView.findViewById(R.id.daily_giveaway_card_tv_today);
        todayTxt.setTypeface(typeface);
        todayTxt.setVisibility(prize != null ? View.VISIBLE : View.GONE);

        ImageView star = cardView.findViewById(R.id.daily_giveaway_card_prize_star);
        star.setVisibility(this.prize != null ? View.GONE : View.VISIBLE);

        LinearLayout sponsorContainer = cardView.findViewById(R.id.daily_giveaway_sponsor_container);
        sponsorContainer.setVisibility(prize != null ? View.VISIBLE : View.GONE);

        prizeName = cardView.findViewById(R.id.daily_giveaway_card_prize_name);
        prizeName.setTypeface(typeface);
        // Title and subtitle are joined with one space, e.g. "Mixer" and "Blue" give "Mixer Blue".
        prizeName.setText(prize != null ? prize.title + " " + prize.subtitle : activity.getString(R.string.daily_giveaway_next_prize));

        topContainer = cardView.findViewById(R.id.daily_giveaway_card_top_container);
        topContainer.setOnClickListener(prizeClickListener);

        headerTitle = cardView.findViewById(R.id.tv_tools_cardview_header_title);
        headerTitle.setTypeface(typeface);
        headerTitle.setText(activity.getResources().getString(R.string.daily_giveaway_title).toUpperCase());

        headerLink = cardView.findViewById(R.id.tv_tools_cardview_header_link);
        headerLink.setTypeface(typeface);
        headerLink.setText(entered ? R.string.daily_giveaway_prizes_and_terms : R.string.daily_giveaway_enter_to_win);
        headerLink.setOnClickListener(entered ? prizeClickListener : enterClickListener);

        enterQualify = cardView.findViewById(R.id.daily_giveaway_enter_qualify);
        enterQualify.setTypeface(typeface);
        enterQualify.setVisibility(entered ? View.GONE : View.VISIBLE);
        enterQualify.setOnClickListener(enterClickListener);

        sponsorName = cardView.findViewById(R.id.daily_giveaway_sponsor_name);
        sponsorName.setTypeface(sponsorTypeface);
        sponsorName.setText(prize != null ? prize.sponsorName : "");

        sponsorShopLink = cardView.findViewById(R.id.daily_giveaway_card_sponsor_shop_link);
        sponsorShopLink.setTypeface(typeface);
        // The sponsor name fills the format placeholder of the string resource in upper case; with
        // no prize an empty string is used.
        sponsorShopLink.setText(String.format(activity.getResources().getString(R.string.daily_giveaway_shop_sponsor), prize != null ? prize.sponsorName.toUpperCase() : ""));
        // Always visible, even with no prize; shopClickListener then returns without doing
        // anything.
        sponsorShopLink.setVisibility(View.VISIBLE);
        sponsorShopLink.setOnClickListener(shopClickListener);

        prizeImage = cardView.findViewById(R.id.daily_giveaway_card_prize_img);
        if(prize != null){
            // If the lower-cased image value already contains the fixed base prefix, it is used as
            // is; otherwise the prefix is put in front, e.g. "abc" becomes prefix + "abc".
            String imageUrl = (prize.image.toLowerCase().contains("http://s7d2.scene7.com/is/image/examplebrand/")
                    ? prize.image
                    : "http://s7d2.scene7.com/is/image/examplebrand/" + prize.image);

            // An invalid URL skips loading, leaving prizeImage as it was.
            if(URLUtil.isValidUrl(imageUrl)){
                imageLoader.loadUrl(activity, imageUrl, prizeImage);
            }
        }
    }

    private View.OnClickListener enterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent myIntent = new Intent(activity, DailyGiveawayActivity.class);
            // NO_HISTORY keeps the launched screen out of the back stack once the user leaves it.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // Asks DailyGiveawayActivity to open on its "dg_profile" fragment.
            myIntent.putExtra("currentFragment", "dg_profile");
            activity.startActivity(myIntent);
        }
    };

    private View.OnClickListener prizeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent launchIntent = new Intent(activity, DailyGiveawayPageActivity.class);
            Bundle appBundle = new Bundle();
            // The landing type goes in a nested Bundle stored under "bundleKey", not directly in
            // the intent extras.
            appBundle.putSerializable("landingTypeKey", LandingType.DAILY_GIVEAWAY);
            launchIntent.putExtra("bundleKey", appBundle);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(launchIntent);
        }
    };

    private View.OnClickListener shopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // no prize loaded, so there is no shop link to open
            if(prize == null){
                return;
            }
            Intent myIntent = new Intent(activity, WebViewActivity.class);
            String shopLink = getShopUrl();
            // An invalid shop link means nothing is launched.
            if(URLUtil.isValidUrl(shopLink)){
                myIntent.putExtra("urlString", shopLink);
                myIntent.putExtra("source", "Form_Claims");
                activity.startActivity(myIntent);
            }
        }
    };


    /**
     * Picks the shopLinks field for AppConfig.region, compared case-insensitively. A region matched
     * by no branch falls back to ce. The caller has already checked that prize is non-null.
     */
    private String getShopUrl(){
        String result;
        if(AppConfig.region.equalsIgnoreCase(Region.CE.toString())){
            result = prize.shopLinks.ceUrl;
        } else if (AppConfig.region.equalsIgnoreCase(Region.BK.toString())) {
            result = prize.shopLinks.bkUrl;
        } else if (AppConfig.region.equalsIgnoreCase(Region.GM.toString())) {
            result = prize.shopLinks.gmUrl;
        } else if (AppConfig.region.equalsIgnoreCase(Region.ECM.toString())) {
            result = prize.shopLinks.ecmUrl;
        } else if (AppConfig.region.equalsIgnoreCase(Region.FCS.toString())) {
            result = prize.shopLinks.fcsUrl;
        } else if (AppConfig.region.equalsIgnoreCase(Region.HC.toString())) {
            result = prize.shopLinks.hcUrl;
        } else if (AppConfig.region.equalsIgnoreCase(Region.HM.toString())) {
            result = prize.shopLinks.hmUrl;
        } else {
            result = prize.shopLinks.ceUrl;
        }

        return result;
    }
}
