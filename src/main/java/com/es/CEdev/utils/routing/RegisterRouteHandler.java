package com.es.CEdev.utils.routing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.es.CEdev.activities.AuthenticationFragmentActivity;

/**
 * "location=register": opens the sign-up screen.
 */
public class RegisterRouteHandler implements RouteHandler {

    public RegisterRouteHandler() {
    }

    @Override
    public void handle(Context context, Uri data) {
        Intent intent = new Intent(context, AuthenticationFragmentActivity.class);
        intent.putExtra("currentFragment", "signUp");
        context.startActivity(intent);
    }
}
