/*
 * Loads images into ImageViews through Glide from URLs, drawable resource ids or raw bytes, and
 * logs each URL request through the analytics logger taken from AppServiceLocator at construction.
 * Most loaders catch any exception thrown while starting the request and log it instead of
 * rethrowing. loadResource lets such exceptions reach the caller.
 */
package com.es.CEdev.utils;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.es.CEdev.logging.Logger;

public class GlideImageLoader {

    /**
     * Shared by every loader method and set once in the constructor.
     */
    private Logger logger;

    public GlideImageLoader(Context context) {
        logger = AppServiceLocator.getInstance()
                .getAnalyticsService(context);
    }

    public void loadUrl(Context context, String imageUrl, ImageView imageView) {
        logger.log("ImageLoader", 'd', "Glide URL Loading: " + imageUrl);
        try {
            Glide.with(context)
                 .load(imageUrl)
                 .into(imageView);
        } catch (NullPointerException exc) {
            logger.log("ImageLoader", 'e', "Glide could not reach image: " + exc);
        } catch (Exception exc) {
            logger.log("ImageLoader", 'e', "Glide could not reach image: " + exc);
        }
    }

    /**
     * Adds a wid query parameter unless the URL already contains "?wid=" or "&wid=". Sizes from 1
     * to 1023 are used as given; zero, negative values and anything from 1024 up become 1024.
     * Example: "img.jpg" with 300 becomes "img.jpg?wid=300", and "img.jpg?fmt=png" with 2000
     * becomes "img.jpg?fmt=png&wid=1024".
     */
    public void loadUrlWithWidth(Context context, String imageUrl, ImageView imageView, int functionalSize) {
        int maxSize = functionalSize;
        // Append a width parameter (capped at 1024) unless the URL already has one
        if (!imageUrl.contains("?wid=") && !imageUrl.contains("&wid=")) {
            String joinerStyle = "?";
            // A URL that already has a query string needs "&" rather than "?" to add another
            // parameter.
            if (imageUrl.contains("?")) {
                joinerStyle = "&";
            }
            if (functionalSize < 1024 && functionalSize > 0) {
                imageUrl += joinerStyle + "wid=" + maxSize;
            }
            else {
                imageUrl += joinerStyle + "wid=1024";
            }
        }
        // The logged URL includes any width parameter added above.
        logger.log("ImageLoader", 'd', "Glide URL Loading: " + imageUrl);
        try {
            Glide.with(context)
                 .load(imageUrl)
                 .into(imageView);
        } catch (NullPointerException exc) {
            logger.log("ImageLoader", 'e', "Glide could not reach image: " + exc);
        } catch (Exception exc) {
            logger.log("ImageLoader", 'e', "Glide could not reach image: " + exc);
        }
    }

    public void loadResourceSafe(Context context, int resourceId, ImageView imageView) {
        try {
            Glide.with(context)
                 .load(resourceId)
                 .into(imageView);
        } catch (Exception exc) {
            logger.log("ImageLoader", 'e', "Glide could not reach image: " + exc);
        }
    }

    public void loadResource(Context context, int resourceId, ImageView imageView) {
        Glide.with(context)
             .load(resourceId)
             .into(imageView);
    }

    public void loadBytes(Context context, byte[] byteArr, ImageView imageView) {
        try {
            Glide.with(context)
                 .load(byteArr)
                 .into(imageView);
        } catch (Exception exc) {
            logger.log("ImageLoader", 'e', "Glide could not reach image: " + exc);
        }
    }
}
