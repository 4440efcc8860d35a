package com.es.CEdev.utils;

import android.content.Context;
import android.net.Uri;

public class ReferralLinks {

    /**
     * Builds the deep link for a customer referral.
     *
     * @param context the calling context
     * @return referral link string
     */
    public static String buildReferralLink(Context context) {

        String id = String.valueOf(AppServiceLocator.getInstance().getGiftService(context).getUserId());                 // use the user id as the referral code
        String host = "www.shop.example";
        String query = "deeplink?location=register&referral_code=";
        String pattern = "https://%1$s/%2$s%3$s";
        return String.format(pattern, host, query, id);
    }

    /**
     * Returns whether a url is from a LaunchBK CTA
     *
     * @param url uri of the url
     * @return true if its from LaunchBK or false if not
     */
    public static boolean isLaunchLink(Uri url) {
        return url != null && url.toString().contains("LaunchBK");
    }
}
