/*
 * Shows a prize tile: a header built from the game name and prize date, two prize-name lines, an
 * image and an entry button. The constructor looks up and styles the views once through bindViews.
 * bind then fills them from a GameData through GiveawayViewBinder. When the host is
 * DailyGiveawayPageActivity and the user is registered, the entry button and click listeners are
 * not bound. In every other case the button is bound and made visible, and the click listeners are
 * attached.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.landingPages.DailyGiveawayPageActivity;
import com.es.CEdev.activities.landingPages.HomePageActivity;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.promo.GameData;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.GiveawayViewBinder;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.NightModeUtils;
import com.es.CEdev.utils.RobotoTypefaces;

public class PrizeViewHolder extends RecyclerView.ViewHolder {

    private Activity activity;
    private ImageView prizeImage;
    private TextView prizeNameOne;
    private TextView prizeNameTwo;
    private TextView headerTitle;
    private GlideImageLoader imageLoader;
    private View rootView;
    private Button actionButton;
    private Typeface typeface;
    private Logger homeConfig;
    LinearLayout headerContainer;
    LinearLayout footerContainer;
    private ConstraintLayout prizeContainer;

    /**
     * Creates a PrizeViewHolder and binds references to its views.
     */
    public PrizeViewHolder(@NonNull View itemView, Activity activity) {
        super(itemView);
        this.rootView = itemView;
        this.activity = activity;
        this.imageLoader = AppServiceLocator.getInstance().getResourceManager((Context) activity);
        // bindViews runs before this.typeface is loaded, so bindViews must not read that field; it
        // loads its own bold typeface instead. The field is only used later, in bind.
        this.bindViews();
        this.typeface = RobotoTypefaces.getRegular(activity);
        this.homeConfig = AppServiceLocator.getInstance().getAnalyticsService(activity);
    }

    private void bindViews() {
        prizeContainer = rootView.findViewById(R.id.daily_giveaway_prize_container);

        headerContainer = rootView.findViewById(R.id.daily_giveaway_prize_header_container);
        // The header background is always white.
        headerContainer.setBackgroundColor(activity.getResources().getColor(R.color.white));

        footerContainer = rootView.findViewById(R.id.daily_give_prize_footer);
        // The footer is hidden once and never shown again by this holder.
        footerContainer.setVisibility(View.GONE);

        headerTitle = rootView.findViewById(R.id.daily_giveaway_prize_header_title);
        // HomePageActivity keeps dark text at the layout size. Other hosts get medium gray text at
        // 14dp.
        if (activity instanceof HomePageActivity) {
            headerTitle.setTextColor(activity.getResources().getColor(R.color.contractor_text_dark));
        } else {
            headerTitle.setTextColor(activity.getResources().getColor(R.color.text_gray_medium));
            headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }

        prizeNameOne = rootView.findViewById(R.id.prize_name_one);
        // Only the first prize line is bold. The second keeps the layout's typeface.
        prizeNameOne.setTypeface(RobotoTypefaces.getBoldFallback(activity));
        prizeNameTwo = rootView.findViewById(R.id.prize_name_two);
        actionButton = rootView.findViewById(R.id.prize_action);
    }

    public void bind(GameData gameData) {
        GiveawayViewBinder.setPrizeText(activity, gameData.gameName, gameData.prizeDate, headerTitle);
        GiveawayViewBinder.setTwoTexts(prizeNameOne, prizeNameTwo, gameData.prizeName1, gameData.prizeName2);
        // The current prizeImage, which is null on first bind, is passed in, and the returned view
        // replaces it. bindClickListeners below uses that returned view.
        prizeImage = GiveawayViewBinder.loadGiveawayImage(activity, imageLoader, rootView, prizeImage,
                gameData.pickImage(NightModeUtils.isNightMode(activity)), 300);
        /*
        Do not set text if user is done with registration
        */
        if (!(activity instanceof DailyGiveawayPageActivity) || !gameData.registered) {
            // The registration flag and the entry-bonus flag both affect how the button is bound.
            GiveawayViewBinder.bindEntryButton(activity, actionButton, typeface, gameData.registered, gameData.entryBonusEarned);
            actionButton.setVisibility(View.VISIBLE);
            GiveawayViewBinder.bindClickListeners(activity, gameData.registered, prizeImage, prizeNameOne, prizeNameTwo, prizeContainer);

        }
    }
}
