/*
 * Binds a server-described card, taken from CardItemProvider at the holder's adapter position,
 * into a shared card layout. bind() sets the click handler, the background, and the header and
 * body text and colours from the card's string fields, where an empty string means "not set". It
 * then branches on view type: 10 loads a full-width billboard image and 9 shows a chevron and a
 * navigation icon. Both image paths choose the URL through pickImage using the current night-mode
 * state. Clicks pass the card and its "Media" or "Navigation" label to NavigationHelper.openLink.
 */
package com.es.CEdev.adapters.cards;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.models.promo.GameData;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.NavigationHelper;
import com.es.CEdev.utils.NightModeUtils;
import com.es.CEdev.utils.RobotoTypefaces;

public class DynamicCardViewHolder extends RecyclerView.ViewHolder {

    private CardItemProvider adapterCallback;
    private GameData card;
    private Activity activity;
    private String cardType;
    private int viewType;
    private Context context;

    private CardView cardView;
    /**
     * Saved from the freshly inflated view so that a recycled holder can restore it when the next
     * card has no bgColor.
     */
    private Drawable defaultCardBackground;
    private LinearLayout containerLayout;
    private RelativeLayout textContainer, chevronContainer;
    private TextView headerText, contentText;

    public DynamicCardViewHolder(int type, View v, Context context, CardItemProvider callback) {
        super(v);
        // The context must be an Activity, because window metrics and the image loaders need one;
        // any other Context fails this cast.
        this.activity =  (Activity) context;
        this.context = context;
        this.adapterCallback = callback;
        this.viewType = type;
        this.defaultCardBackground = v.findViewById(R.id.cv_dynamic_card_container).getBackground();
        // view type 10 is the billboard card, everything else is tracked as navigation
        cardType = (type == 10)
                ?  "Media"
                : "Navigation";
    }

    public void bind() {
        // Read at bind time, so bind must be called once the holder has a current adapter
        // position.
        int index = this.getAdapterPosition();
        this.card = adapterCallback.getItemAt(index);

        containerLayout = itemView.findViewById(R.id.ll_dynamic_card_view_container);
        cardView = itemView.findViewById(R.id.cv_dynamic_card_container);
        textContainer = itemView.findViewById(R.id.rl_dynamic_card_text_container);

        headerText = itemView.findViewById(R.id.tv_dynamic_card_text_header);
        headerText.setTypeface(RobotoTypefaces.getRegular(this.context));

        contentText = itemView.findViewById(R.id.tv_dynamic_card_text_content);
        contentText.setTypeface(RobotoTypefaces.getRegular(this.context));

        // Every flag is an empty-string test, so all of these GameData string fields must be
        // non-null.
        boolean hasLink = !card.link.equalsIgnoreCase("");
        boolean hasHeader = !card.title.equalsIgnoreCase("");
        boolean hasText = !card.text.equalsIgnoreCase("");
        boolean hasHeaderColor = !card.titleColor.equalsIgnoreCase("");
        boolean hasTextColor = !card.textColor.equalsIgnoreCase("");
        boolean hasCardColor = !card.bgColor.equalsIgnoreCase("");
        boolean hasTextContainer = !card.title.equalsIgnoreCase("");


        if(hasLink) {
            containerLayout.setOnClickListener(clickListener);
        } else {
            // Clearing the listener matters on a recycled view, which would otherwise keep the
            // previous card's link.
            containerLayout.setOnClickListener(null);
        }

        if(hasCardColor) {
            // Color.parseColor takes "#RRGGBB" or "#AARRGGBB", e.g. "#FF0000" for red, and throws
            // IllegalArgumentException on anything it cannot parse.
            cardView.setBackgroundColor(Color.parseColor(this.card.bgColor.toString()));
        } else {
            cardView.setBackground(defaultCardBackground);
        }

        if(hasTextContainer) {
            textContainer.setVisibility(View.VISIBLE);

            if (hasHeader) {
                headerText.setText(card.title);
                headerText.setVisibility(View.VISIBLE);

                if (hasHeaderColor) {
                    headerText.setTextColor(Color.parseColor(this.card.titleColor.toString()));
                }
            } else {
                headerText.setVisibility(View.GONE);
            }



            if (hasText) {
                contentText.setText(card.text);
                contentText.setVisibility(View.VISIBLE);

                if (hasTextColor) {
                    contentText.setTextColor(Color.parseColor(this.card.textColor.toString()));
                }
            } else {
                contentText.setVisibility(View.GONE);
            }
        } else {
            textContainer.setVisibility(View.GONE);
        }


        // 10: billboard card, 9: navigation card
        if(this.viewType == 10) {
            bindBillboardCard();
        } else if(this.viewType == 9) {
            bindNavigationCard();
        }

    }

    private void  bindNavigationCard(){
        chevronContainer = itemView.findViewById(R.id.rl_dynamic_card_chevron_container);
        chevronContainer.setVisibility(View.VISIBLE);
        ImageView navigationIcon = itemView.findViewById(R.id.iv_navigation_card_icon);
        new GlideImageLoader(activity)
                .loadUrl(activity.getApplicationContext(), this.card.pickImage(NightModeUtils.isNightMode(context)), navigationIcon);
    }

    private void bindBillboardCard(){
        ImageView bgLayout = itemView.findViewById(R.id.iv_billboard_image);

        // An empty image string hides the billboard image and loads nothing.
        if(this.card.pickImage(NightModeUtils.isNightMode(context)).isEmpty()){
            bgLayout.setVisibility(View.GONE);
        }else {
            bgLayout.setVisibility(View.VISIBLE);

            //getting screen width
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // The display width is passed to the loader so the image is fetched at full screen
            // width.
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int displayWidth = displayMetrics.widthPixels;

            new GlideImageLoader(activity)
                    .loadUrlWithWidth(activity.getApplicationContext(), this.card.pickImage(NightModeUtils.isNightMode(context)), bgLayout, displayWidth);
        }

        ViewGroup.LayoutParams layoutParams = bgLayout.getLayoutParams();
        // FILL_PARENT has the same value as MATCH_PARENT; the params are rewritten only when the
        // width is not already that and the height is not WRAP_CONTENT.
        if(layoutParams.width != ViewGroup.LayoutParams.FILL_PARENT
                && layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
            layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            bgLayout.setLayoutParams(layoutParams);
        }

        // The aspect fit needs both dimensions positive, e.g. 16 and 9; a zero in either keeps the
        // wrap-content height.
        if(this.card.aspectWidth > 0 && this.card.aspectHeight > 0) {
            AppUtils.fitViewWithPadding(activity, bgLayout, this.card.aspectWidth, this.card.aspectHeight);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Uses the card from the latest bind, so a recycled view opens its current card's
            // link.
            NavigationHelper.openLink(activity, card, cardType);
        }
    };

}
