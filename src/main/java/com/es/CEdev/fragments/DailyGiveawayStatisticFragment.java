/*
 * Shows the user's giveaway point totals. onCreate reads the statistics GameData and passes the
 * arguments to GiveawayHelper with the inherited padding, margin and gravity. onCreateView
 * inflates the layout and lets GiveawayButtonBinder fill the greeting, the entries and point
 * texts, and the action button. onCreateView depends on statisticData having been set in onCreate.
 */
package com.es.CEdev.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.fragments3.BaseWidget;
import com.es.CEdev.models.promo.GameData;
import com.es.CEdev.utils.GiveawayButtonBinder;
import com.es.CEdev.utils.GiveawayHelper;
import com.es.CEdev.utils.giveaway.ArgumentsHelper;
import com.es.CEdev.utils.giveaway.ArgumentsListener;

/**
 * Card showing the user's giveaway points. Its arguments must hold a GameData under
 * "dg_statistics_card", which is a different key from the one the prize card reads.
 */
public class DailyGiveawayStatisticFragment extends BaseWidget implements ArgumentsListener {

    /**
     * Wraps this fragment as its ArgumentsListener and goes to GiveawayHelper along with the
     * bundle.
     */
    private ArgumentsHelper fragmentHelper;
    private GameData statisticData;

    private TextView userText, weeksPointText, bonusPointText, grandPrizePointText, entriesText;
    private Button statisticButton;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        fragmentHelper = new ArgumentsHelper(this);
        Bundle arguments = getArguments();
        statisticData = arguments.getParcelable("dg_statistics_card");
        GiveawayHelper.bindGiveawayDetails(getActivity(), arguments, fragmentHelper,
                this, padding, margin, gravity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        container = (ViewGroup) inflater.inflate(getLayoutId(), viewGroup, false);

        userText = container.findViewById(R.id.daily_giveaway_user);
        weeksPointText = container.findViewById(R.id.weeks_point);
        bonusPointText = container.findViewById(R.id.bonus_point);
        grandPrizePointText = container.findViewById(R.id.grand_prize_point);
        statisticButton = container.findViewById(R.id.statistic_action);
        entriesText = container.findViewById(R.id.daily_giveaway_entries);

        GiveawayButtonBinder.bindGreeting(context, userText);

        // intValue() unboxes the three point fields, so a null in any of them throws a
        // NullPointerException here. The ints go in the order weeks, bonus, grand prize, which
        // matches the order of the three TextViews before them.
        GiveawayButtonBinder.bindStats(context, entriesText, weeksPointText,
                bonusPointText, grandPrizePointText, statisticData.weeksPoints.intValue(),
                statisticData.bonusPoints.intValue(), statisticData.grandPrizePoints.intValue());

        // entryBonusEarned is the only GameData field the button binding reads, and the binder
        // gets the activity as well as the context.
        GiveawayButtonBinder.bindActionButton(getActivity(), context, typeface, statisticButton, statisticData.entryBonusEarned);

        return container;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.daily_giveaway_statistic;
    }
}
