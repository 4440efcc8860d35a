/*
 * Shows a recycler row with a share image and turns the whole row into a share button. All the
 * work happens once, in the constructor. The image is loaded through the locator's
 * GlideImageLoader, and the click listener comes from GiveawayHelper. Both are tied to the
 * activity passed in, so rebinding the holder to other row data changes nothing.
 */
package com.es.CEdev.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.GiveawayHelper;
import com.es.CEdev.utils.GlideImageLoader;

public class DailyGiveAwayShareViewHolder extends RecyclerView.ViewHolder {
    private ImageView shareImage;
    private LinearLayout shareContainer;
    private Activity activity;

    public DailyGiveAwayShareViewHolder(@NonNull View itemView, Activity activity) {
        super(itemView);
        this.activity = activity;

        bindViews(itemView);
    }

    private void bindViews(View itemView) {
        shareImage = itemView.findViewById(R.id.share_image);
        // shareContainer must be found before setClickListener runs at the end of this method, or
        // the listener call would hit a null view.
        shareContainer = itemView.findViewById(R.id.daily_give_away_share_main_container);

        // The loader is looked up with the activity cast to Context and is only used for this
        // single load.
        GlideImageLoader resourceManager = AppServiceLocator.getInstance().getResourceManager((Context) activity);
        // The image always comes from AppConfig.giveawayInviteUrl, never from row data.
        resourceManager.loadUrl(activity, AppConfig.giveawayInviteUrl, shareImage);

        setClickListener();
    }

    private void setClickListener() {
        shareContainer.setOnClickListener(GiveawayHelper.createShareListener(activity));
    }
}
