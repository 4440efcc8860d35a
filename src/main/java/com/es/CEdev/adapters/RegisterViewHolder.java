package com.es.CEdev.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.DailyGiveawayActivity;
import com.es.CEdev.models.promo.GameData;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.NightModeUtils;

/**
 * Register view holder for showing the Register Tile on Daily Giveaway
 */
public class RegisterViewHolder extends RecyclerView.ViewHolder {

    /**
     * The image loader is fetched per holder from the service locator.
     */
    private Activity activity;
    private LinearLayout container;
    private ImageView registerImage;
    private GlideImageLoader imageLoader;

    /**
     * Constructor option for the Register View Holder for showing the Register Tile on Daily Giveaway
     *
     * @param itemView   The root view
     * @param activity   The Daily Giveaway Activity
     */
    public RegisterViewHolder(@NonNull View itemView, Activity activity) {
        super(itemView);
        this.activity = activity;
        this.imageLoader = AppServiceLocator.getInstance().getResourceManager((Context) this.activity);
        this.bindViews(itemView);
    }

    private void bindViews(View itemView) {
        registerImage = itemView.findViewById(R.id.register_body_image_view);
        container = itemView.findViewById(R.id.daily_give_away_main_container);
    }

    /**
     * This Method is responsible for Bind item to the views in the Register Tile
     *
     * @param gameData Contains all the information from the API
     */
    public void bind(GameData gameData) {
        // The listener is set again on every bind. A tap ignores gameData and always opens the
        // base DailyGiveawayActivity intent.
        this.setClickListener(this.activity);
        bindImage(gameData);
    }

    /**
     * This Method is responsible for Displaying the Daily Giveaway Registration Journey on pressing the
     * Register Tile on Daily Giveaway Page
     *
     * @param activity The Daily Giveaway Activity
     */
    private void setClickListener(Activity activity) {
        // The activity parameter shadows the field, and bind passes the same object.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = DailyGiveawayActivity.createBaseIntent(activity);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * The image is picked from the night mode at bind time, so a mode change only shows after the
     * next bind.
     */
    private void bindImage(GameData gameData){
        this.imageLoader.loadUrl(activity,gameData.
                pickImage(NightModeUtils.isNightMode(this.activity)),this.registerImage);
    }
}
