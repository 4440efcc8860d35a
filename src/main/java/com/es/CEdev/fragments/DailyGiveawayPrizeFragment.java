/*
 * Shows one daily giveaway prize card. onCreate takes the GameData from the arguments, hands the
 * bundle to GiveawayHelper with the inherited padding, margin and gravity, and creates the Glide
 * image loader. onCreateView inflates the layout and fills the header, image and two prize names
 * through GiveawayViewBinder, then decides whether to bind the entry button and click listeners.
 * onCreate must run first, because onCreateView reads both prizeData and imLoader.
 */
package com.es.CEdev.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.es.Baker.R;
import com.es.CEdev.activities.landingPages.DailyGiveawayPageActivity;
import com.es.CEdev.fragments3.BaseWidget;
import com.es.CEdev.models.promo.GameData;
import com.es.CEdev.utils.GiveawayHelper;
import com.es.CEdev.utils.GiveawayViewBinder;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.giveaway.ArgumentsHelper;
import com.es.CEdev.utils.giveaway.ArgumentsListener;

/**
 * Card for one daily giveaway prize. Its arguments must carry a GameData under
 * "daily_giveaway_data", because onCreateView reads that object's fields without a null check.
 */
public class DailyGiveawayPrizeFragment extends BaseWidget implements ArgumentsListener {

    /**
     * Built around this fragment as its ArgumentsListener and passed to GiveawayHelper together
     * with the argument bundle.
     */
    private ArgumentsHelper fragmentHelper;
    private GameData prizeData;

    private ConstraintLayout prizeContainer;
    private TextView headerTitle, prizeNameOne, prizeNameTwo;
    private ImageView prizeImage;
    private Button actionButton;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        fragmentHelper = new ArgumentsHelper(this);
        Bundle arguments = getArguments();
        prizeData = arguments.getParcelable("daily_giveaway_data");
        GiveawayHelper.bindGiveawayDetails(getActivity(), arguments, fragmentHelper,
                this, padding, margin, gravity);
        // Created here so the loader exists before onCreateView passes it to loadGiveawayImage.
        imLoader = new GlideImageLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        container = (ViewGroup) inflater.inflate(getLayoutId(), viewGroup, false);

        headerTitle = container.findViewById(R.id.daily_giveaway_prize_header_title);
        prizeNameOne = container.findViewById(R.id.prize_name_one);
        prizeNameOne.setTypeface(RobotoTypefaces.getBoldFallback(context));
        prizeNameTwo = container.findViewById(R.id.prize_name_two);
        actionButton = container.findViewById(R.id.prize_action);

        prizeContainer = container.findViewById(R.id.daily_giveaway_prize_container);

        GiveawayViewBinder.setPrizeText(context, prizeData.gameName, prizeData.prizeDate, headerTitle);
        // The current prizeImage field is passed in and replaced by the view the binder returns,
        // so the field is only set after this call.
        prizeImage = GiveawayViewBinder.loadGiveawayImage(getActivity(), imLoader, container,
                prizeImage, title, 300);

        GiveawayViewBinder.setTwoTexts(prizeNameOne, prizeNameTwo, prizeData.prizeName1, prizeData.prizeName2);

        // The button and listeners are bound unless both conditions hold: the host is
        // DailyGiveawayPageActivity and the user is already registered. For example, a registered
        // user on any other activity still gets the button, while on the giveaway page only
        // unregistered users get it. Otherwise the button keeps the visibility the layout gives
        // it.
        if (!(getActivity() instanceof DailyGiveawayPageActivity) || !prizeData.registered) {
            GiveawayViewBinder.bindEntryButton(context, actionButton, typeface, prizeData.registered, prizeData.entryBonusEarned);
            actionButton.setVisibility(View.VISIBLE);
            GiveawayViewBinder.bindClickListeners(context, prizeData.registered, prizeImage, prizeNameOne, prizeNameTwo, prizeContainer);
        }

        return container;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.daily_giveaway_prize;
    }
}
