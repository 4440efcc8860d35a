package com.es.CEdev.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.models.giveaway.Winner;
import com.es.CEdev.models.promo.GameData;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.List;

/**
 * Past Winners tile: one row per winner, and tapping a row opens that winner's image full screen.
 */
public class PastWinnersViewHolder extends RecyclerView.ViewHolder {
    private LinearLayout winnersContainer;
    private Activity activity;
    private View itemRoot;
    private Typeface regularTypeface;
    private GlideImageLoader imageLoader;
    private View parentView;

    public PastWinnersViewHolder(@NonNull View itemView, Activity activity, View view) {
        super(itemView);
        this.activity = activity;
        this.itemRoot = itemView;
        // The popup is anchored to R.id.ll_generic_page_container found in this view, so that view
        // must contain it and be attached to a window.
        this.parentView = view;
        this.regularTypeface = RobotoTypefaces.getRegular(activity);
        this.imageLoader = AppServiceLocator.getInstance().getResourceManager((Context) activity);
        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        winnersContainer = itemView.findViewById(R.id.daily_give_away_past_winners_rows_container);
    }

    /**
     * Accepts the GameData object from the adapter and binds it to the Past Winners Tile
     *
     * @param gameData Contains all the information from the API
     */
    public void bind(GameData gameData) {
        // A null winners list throws here. An empty list clears the previous rows and collapses
        // the row height to 0.
        int size = gameData.winners.size();
        if (size > 0) {
            addWinnerRows(gameData.winners);
            setListHeight(size);
        } else {
            winnersContainer.removeAllViews();
            setListHeight(0);
        }
    }

    /**
     * Is responsible for displaying all the winners information in the Past Winner
     *
     * @param winners Winners of type List
     */
    private void addWinnerRows(List<Winner> winners) {
        // The rows are cleared first, so binding again replaces them rather than appending.
        winnersContainer.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        for (final Winner leader : winners) {
            View leaderRow = inflater.inflate(R.layout.daily_giveaway_past_winners_item_view
                    , null, false);
            TextView nameTextView = leaderRow.findViewById(R.id.daily_giveaway_past_winner_name_text_view);
            final ImageView imageView = leaderRow.findViewById(R.id.daily_giveaway_past_winner_image);
            nameTextView.setTypeface(this.regularTypeface);
            nameTextView.setText(leader.name);
            this.imageLoader.loadUrl(activity, leader.imageUrl, imageView);
            // Each listener captures its own winner and image view, so a tap always opens the
            // image of that row.
            leaderRow.setOnClickListener(winnerClickListener(leader, imageView));
            winnersContainer.addView(leaderRow);
        }

    }

    @NonNull
    private View.OnClickListener winnerClickListener(final Winner leader, final ImageView imageView) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExpandedImage(imageView, leader);
            }
        };
    }

    /**
     * Displays the expanded image for the Past winners tile
     *
     * @param view         The image view that was tapped
     * @param pastWinner Contains all the information from the API
     */
    private void showExpandedImage(View view, Winner pastWinner) {

        LayoutInflater layoutInflater
                = activity
                .getLayoutInflater();
        View popupView = layoutInflater.inflate(R.layout.popup_product_expanded_image, null);
        // The popup fills the screen in both directions. The close container dismisses it.
        final PopupWindow popupWindow = new PopupWindow(
                popupView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout closeContainer = popupView.findViewById(R.id.iv_close_container);
        closeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        ImageView imageView = popupView.findViewById(R.id.iv_expanded_image);
        // The image is loaded again from the winner's URL into the popup's own image view.
        imageLoader.loadUrl(activity, pastWinner.imageUrl, imageView);

        int[] coordinates = new int[2];
        view.getLocationOnScreen(coordinates);
        // The popup is centred on the page container with no offset.
        popupWindow.showAtLocation((View) parentView.findViewById(R.id.ll_generic_page_container), Gravity.CENTER, 0, 0);

    }

    /**
     * Sets the height for the views in the Past Winners tile
     *
     * @param size Sets according to the size of the view
     */
    private void setListHeight(final int size) {
        // The change runs on the UI thread, and any size above 0 gives WRAP_CONTENT.
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemRoot.getLayoutParams();
                layoutParams.height = size == 0 ? 0 : RecyclerView.LayoutParams.WRAP_CONTENT;
                itemRoot.setLayoutParams(layoutParams);
            }
        });
    }
}
