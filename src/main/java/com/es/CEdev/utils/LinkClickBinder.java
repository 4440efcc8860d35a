package com.es.CEdev.utils;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.es.CEdev.activities.WebViewActivity;
import com.es.CEdev.activities.landingPages.HomePageActivity;

public class LinkClickBinder {

    /**
     * Set click listener for a link
     *
     * @param context      Current context
     * @param boundControl the bound control being displayed
     * @param url          url for the link
     */
    public static void bindLink(final Context context, final TextView boundControl, final String url) {

        boundControl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // override link and sign in for past orders

                if (context instanceof HomePageActivity) {

                    String pastOrderURL = AppConfig.baseUrl + "sales/order/history/";
                    String mLoginUrl = "/customer/account/login/?referer=";
                    WebViewActivity.start(context, pastOrderURL, mLoginUrl);
                } else {

                    WebViewActivity.start(context, url);
                }
            }
        });
    }

    /**
     * Does nothing with the given view.
     *
     * @param context      Current context
     * @param boundControl the bound control being displayed
     */
    public static void bindEmpty(final Context context, final View boundControl) {

    }
}
