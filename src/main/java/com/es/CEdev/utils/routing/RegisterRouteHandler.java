package com.es.CEdev.utils.routing;

import android.content.Context;
import android.net.Uri;

import com.es.CEdev.activities.DailyGiveawayActivity;

/**
 * "location=register": a shared referral link (ReferralLinks.buildReferralLink) opens the
 * giveaway registration with the link's referral code filled in.
 */
public class RegisterRouteHandler implements RouteHandler {

    public RegisterRouteHandler() {
    }

    @Override
    public void handle(Context context, Uri data) {
        DailyGiveawayActivity.start(context, data.getQueryParameter("referral_code"));
    }
}
