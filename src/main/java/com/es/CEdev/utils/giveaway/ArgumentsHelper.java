package com.es.CEdev.utils.giveaway;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.es.Baker.R;
import com.es.CEdev.utils.GlideImageLoader;

/**
 * Hands a card's arguments and placement to the card, and loads card images.
 */
public class ArgumentsHelper {

    private final ArgumentsListener listener;

    public ArgumentsHelper(ArgumentsListener listener) {
        this.listener = listener;
    }

    /**
     * The "image" argument becomes the card's title and the "uri" argument its subtitle.
     */
    public void setArguments(Bundle arguments) {
        listener.setTitle(arguments.getString("image"));
        listener.setSubTitle(arguments.getString("uri"));
    }

    public void setCounts(int padding, int margin) {
        listener.setPadding(padding);
        listener.setMargin(margin);
    }

    public void attach(Activity activity, int index) {
        listener.setIndex(index);
        listener.attach(activity);
    }

    /**
     * Loads imageUrl into imageView, or into the card's image view when imageView is null, and
     * returns the view it loaded into.
     */
    public static ImageView loadImage(Context context, GlideImageLoader imageLoader, View view,
                                      ImageView imageView, String imageUrl) {
        ImageView target = imageView != null ? imageView : (ImageView) view.findViewById(R.id.daily_giveaway_image);
        imageLoader.loadUrl(context, imageUrl, target);
        return target;
    }

    /**
     * As loadImage, sized for width pixels.
     */
    public static ImageView loadImage(Context context, GlideImageLoader imageLoader, View view,
                                      ImageView imageView, String imageUrl, int width) {
        ImageView target = imageView != null ? imageView : (ImageView) view.findViewById(R.id.daily_giveaway_image);
        imageLoader.loadUrlWithWidth(context, imageUrl, target, width);
        return target;
    }
}
