/*
 * Row that shows a user's giveaway statistics. Views are looked up once in the constructor, and
 * bind passes them together with GameData values to GiveawayButtonBinder. The binder fills in the
 * greeting, the point counts and the action button.
 */
package com.es.CEdev.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.models.promo.GameData;
import com.es.CEdev.utils.GiveawayButtonBinder;
import com.es.CEdev.utils.RobotoTypefaces;

public class StatisticsViewHolder extends RecyclerView.ViewHolder {
    private TextView entriesText, userText, weeksPointText, bonusPointText, grandPrizePointText;
    private Button actionButton;
    private Activity activity;
    private Typeface typeface;
    private View itemView;

    public StatisticsViewHolder(@NonNull View itemView, Activity activity) {
        super(itemView);
        // Kept in its own field because the public bindViews reads it; it must be set before
        // bindViews runs.
        this.itemView = itemView;
        this.activity = activity;

        bindViews();

        // The typeface is loaded after the views are found and is only needed when bind styles the
        // action button.
        typeface = RobotoTypefaces.getRegular(activity);
    }

    public void bindViews() {
        userText = itemView.findViewById(R.id.daily_giveaway_user);

        weeksPointText = itemView.findViewById(R.id.weeks_point);
        bonusPointText = itemView.findViewById(R.id.bonus_point);
        grandPrizePointText = itemView.findViewById(R.id.grand_prize_point);

        actionButton = itemView.findViewById(R.id.statistic_action);

        entriesText = itemView.findViewById(R.id.daily_giveaway_entries);
    }

    public void bind(GameData game) {
        GiveawayButtonBinder.bindGreeting(activity, userText);
        // weeksPoints, bonusPoints and grandPrizePoints must be non-null, because intValue is
        // called on each of them.
        GiveawayButtonBinder.bindStats(activity, entriesText, weeksPointText, bonusPointText, grandPrizePointText, game.weeksPoints.intValue(), game.bonusPoints.intValue(), game.grandPrizePoints.intValue());
        // entryBonusEarned is passed through to the binder, together with the shared typeface.
        GiveawayButtonBinder.bindActionButton(activity, activity, typeface, actionButton, game.entryBonusEarned);
    }
}
