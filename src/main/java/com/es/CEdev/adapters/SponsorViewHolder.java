/*
 * Row for one giveaway sponsor. bind shows the sponsor name, a check image showing whether the
 * sponsor bonus has been earned, and a day or night image. A tap subscribes to the inventory
 * service's bonusEntryResult and bonusEntryError streams and shows the waiting popup. It then
 * submits a SPONSOR bonus-entry request with the third-party user token and opens the sponsor
 * link. The two subscription fields are shared by both callbacks, which pass them to
 * ClaimsViewHelper to update the check image or unsubscribe.
 */
package com.es.CEdev.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.models.giveaway.BonusEntryResponse;
import com.es.CEdev.models.giveaway.BonusEntryType;
import com.es.CEdev.models.promo.GameData;
import com.es.CEdev.controller.DailyGiveawayController;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.ClaimsViewHelper;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.NavigationHelper;
import com.es.CEdev.utils.NightModeUtils;

public class SponsorViewHolder extends RecyclerView.ViewHolder {
    private TextView sponsorName;
    private ImageView sponsorBodyImage, sponsorCheckImage;
    private LinearLayout sponsorContainer;
    private GlideImageLoader imageLoader;
    private EntitlementWaitingPopup sponsorPrefs;
    private DailyGiveawayController sponsorSession;

    private Activity activity;
    /**
     * The callbacks read these fields when they run, so they always see the pair stored by the
     * latest tap.
     */
    private rx.Subscription firstSubscription, secondSubscription;
    private rx.functions.Action1<BonusEntryResponse> firstCallback = new rx.functions.Action1<BonusEntryResponse>() {
        @Override
        public void call(BonusEntryResponse response) {
            // On a result, ClaimsViewHelper gets the check image, both subscriptions and the
            // popup.
            ClaimsViewHelper.bindClaimsTab(activity, sponsorCheckImage, firstSubscription, secondSubscription, sponsorPrefs, response);
        }
    };

    private rx.functions.Action1<Object> secondCallback = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object o) {
            // On an error, the subscriptions and the popup are handed to
            // ClaimsViewHelper.unsubscribeAll; the check image is left as it is.
            ClaimsViewHelper.unsubscribeAll(firstSubscription, secondSubscription, sponsorPrefs);
        }
    };

    public SponsorViewHolder(@NonNull View itemView, Activity activity) {
        super(itemView);
        this.activity = activity;
        // The image loader, popup and inventory service are looked up once for each holder and
        // reused across binds.
        this.imageLoader = AppServiceLocator.getInstance().getResourceManager((Context) activity);
        this.sponsorPrefs = AppServiceLocator.getInstance().getMenuService(activity);
        this.sponsorSession = AppServiceLocator.getInstance().getInventoryService(activity);

        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        sponsorName = itemView.findViewById(R.id.daily_give_away_sponsor_name);
        sponsorBodyImage = itemView.findViewById(R.id.sponsor_body_image);
        sponsorContainer = itemView.findViewById(R.id.daily_give_away_sponsor_main_container);

        sponsorCheckImage = itemView.findViewById(R.id.sponsor_check_image);
    }

    public void bind(GameData entry) {
        // Each bind replaces the click listener, so a tap always acts on the entry bound most
        // recently.
        bindName(entry);
        setClickListener(entry);
        bindCheckImage(entry);
        loadImage(entry);
    }

    private void bindName(GameData entry) {
        sponsorName.setText(entry.sponsorName);
    }

    private void setClickListener(GameData entry) {
        sponsorContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both handlers are attached before the request is submitted. Each tap releases
                // and replaces the previously stored pair of subscription fields.
                if (firstSubscription != null) firstSubscription.unsubscribe();
                if (secondSubscription != null) secondSubscription.unsubscribe();
                // subscribeOn sets the thread on which subscribing happens; the thread the
                // callback runs on is decided by the source stream.
                firstSubscription = sponsorSession.bonusEntryResult.subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(firstCallback);
                secondSubscription = sponsorSession.bonusEntryError.subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(secondCallback);
                sponsorPrefs.show(activity);

                // The token is read fresh on every tap, not cached by the holder.
                String sessionToken = AppServiceLocator.getInstance().getSessionManager().getThirdPartyUserToken(activity);

                sponsorSession.submitBonusEntryRequest(BonusEntryType.SPONSOR.toString(), sessionToken);

                // Passes FeatureBonusViewHolder's class string, not this class's, along with the
                // entry.
                NavigationHelper.openLink(activity, entry, FeatureBonusViewHolder.class.toString());
            }
        });
    }

    private void loadImage(GameData entry) {
        // pickImage gets the current night-mode flag, so the image follows the theme in effect at
        // bind time.
        imageLoader.loadUrl(activity, entry.pickImage(NightModeUtils.isNightMode(activity)), sponsorBodyImage);
    }

    private void bindCheckImage(GameData game) {
        // sponsorBonusEarned picks between the done and default indicator drawables.
        int drawId = game.sponsorBonusEarned ? R.drawable.claims_tab_indicator_done : R.drawable.claims_tab_indicator_default;
        Drawable d = AppUtils.getDrawableCompat(activity, drawId);
        sponsorCheckImage.setImageDrawable(d);
    }
}
