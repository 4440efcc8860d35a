/*
 * Displays the feature bonus tile: a title, an image, and a check mark that shows whether the
 * bonus was earned. bind fills these views and installs a click handler. A tap subscribes to the
 * giveawayService result and error streams, shows claimService, submits a FEATURE bonus entry with
 * the third-party user token, and opens the feature link. The two Action1 fields then pass the
 * response or the error to ClaimsViewHelper along with both subscriptions and claimService. The
 * click handler and the actions share the two subscription fields.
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
import com.es.CEdev.controller.DailyGiveawayController;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.models.giveaway.BonusEntryResponse;
import com.es.CEdev.models.giveaway.BonusEntryType;
import com.es.CEdev.models.promo.GameData;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.ClaimsViewHelper;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.NavigationHelper;
import com.es.CEdev.utils.NightModeUtils;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class FeatureBonusViewHolder extends RecyclerView.ViewHolder {

    private Activity activity;
    private LinearLayout container;
    private ImageView bodyImage;
    private TextView bodyLineText;
    private GlideImageLoader imageLoader;
    private ImageView checkImage;
    private DailyGiveawayController giveawayService;
    private EntitlementWaitingPopup claimService;
    /**
     * Both fields stay null until the first tap. Each tap replaces them: daily tracks
     * bonusEntryResult and board tracks bonusEntryError.
     */
    private Subscription dailyLoadSubscription;
    private Subscription boardLoadSubscription;

    /**
     * Constructor option for the FeatureBonus View Holder for showing the Feature Bonus Tile on Daily Giveaway
     *
     * @param itemView   The root view
     * @param activity   The Daily Giveaway Activity
     */
    public FeatureBonusViewHolder(@NonNull View itemView, Activity activity) {
        super(itemView);
        this.activity = activity;
        // claimService comes from the menu service and giveawayService from the inventory service.
        // Both must exist before bindViews, and before any tap uses them.
        this.claimService = AppServiceLocator.getInstance().getMenuService(this.activity);
        this.giveawayService = AppServiceLocator.getInstance().getInventoryService(this.activity);
        this.bindViews(itemView);
    }

    private void bindViews(View itemView) {
        bodyLineText = itemView.findViewById(R.id.feature_bonus_body_line_one);
        container = itemView.findViewById(R.id.daily_give_away_feature_bonus_main_container);
        bodyImage = itemView.findViewById(R.id.feature_bonus_body_image);
        checkImage = itemView.findViewById(R.id.bonus_earned_check_image);
        // The image loader is fetched here rather than in the constructor. It only works because
        // activity is assigned before bindViews is called.
        imageLoader = AppServiceLocator.getInstance().getResourceManager((Context) activity);
    }

    /**
     * This Method is responsible for Bind item to the views in the Feature Bonus Tile
     *
     * @param gameData Contains all the information from the API
     */
    public void bind(GameData gameData) {
        // Each bind resets the text, replaces the click listener, and sets the check image and
        // body image. A recycled holder therefore shows no leftovers from its previous item.
        this.bindBodyText(gameData);
        this.setClickListener(gameData);
        this.bindCheckImage(gameData);
        this.bindImage(gameData);
    }

    private void bindBodyText(GameData gameData){
        bodyLineText.setText(gameData.featureName);
    }

    /**
     * This Method is responsible for Displaying the Navigation page on pressing the
     * Feature Bonus Tile on Daily Giveaway Page
     *
     * @param gameData Contains all the information from the API
     */
    private void setClickListener(GameData gameData) {
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ending the earlier subscriptions first keeps repeated taps from stacking
                // handlers. Without it, one response would be handled once per earlier tap.
                if (dailyLoadSubscription != null) dailyLoadSubscription.unsubscribe();
                if (boardLoadSubscription != null) boardLoadSubscription.unsubscribe();
                // Subscribing before submitBonusEntryRequest means the result or error produced by
                // this request already has a subscriber when it is emitted.
                dailyLoadSubscription = giveawayService.bonusEntryResult.subscribeOn(AndroidSchedulers.mainThread()).subscribe(dailyLoadAction);
                boardLoadSubscription = giveawayService.bonusEntryError.subscribeOn(AndroidSchedulers.mainThread()).subscribe(boardLoadAction);
                claimService.show(activity);
                String token = AppServiceLocator.getInstance().getSessionManager().getThirdPartyUserToken(activity);
                giveawayService.submitBonusEntryRequest(BonusEntryType.FEATURE.toString(),token);
                // The link opens right away. It does not wait for the bonus entry response, which
                // is handled later by the actions below.
                NavigationHelper.openLink(activity, gameData, FeatureBonusViewHolder.class.toString());
            }
        });
    }

    private void bindImage(GameData gameData){
        this.imageLoader.loadUrl(activity,gameData
                .pickImage(NightModeUtils.isNightMode(this.activity)),this.bodyImage);
    }

    private void bindCheckImage(GameData gameData){
        Drawable drawable;

        // Earned shows the "done" indicator. Otherwise the default indicator is shown, so a
        // recycled tile never keeps a stale check.
        if (gameData.featureBonusEarned){
            drawable = AppUtils.getDrawableCompat(activity, R.drawable.claims_tab_indicator_done);
        }else{
            drawable = AppUtils.getDrawableCompat(activity, R.drawable.claims_tab_indicator_default);
        }
        checkImage.setImageDrawable(drawable);

    }

    /**
     * The anonymous class reads the subscription fields when call runs, not when it is created. It
     * therefore always passes the subscriptions from the most recent tap.
     */
    private Action1<BonusEntryResponse> dailyLoadAction = new Action1<BonusEntryResponse>() {
        @Override
        public void call(BonusEntryResponse bonusEntryResponse) {
            ClaimsViewHelper.bindClaimsTab(activity, checkImage, dailyLoadSubscription, boardLoadSubscription, claimService, bonusEntryResponse);
        }
    };

    /**
     * On error, only the subscriptions and claimService are cleaned up. The check image keeps
     * whatever bindCheckImage set.
     */
    private Action1<Object> boardLoadAction = new Action1<Object>() {
        @Override
        public void call(Object bonusEntryError) {
            ClaimsViewHelper.unsubscribeAll(dailyLoadSubscription , boardLoadSubscription , claimService);
        }
    };

}
