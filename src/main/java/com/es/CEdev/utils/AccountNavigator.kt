package com.es.CEdev.utils

import android.app.Activity
import android.content.Context

interface AccountNavigator {
   fun signIn(context: Activity)
    fun openCartWebView(context: Context)
    object AccountNavigatorDefaults {

       @JvmStatic
       fun signIn(navigator: AccountNavigator, context: Activity) {
           // Starts authentication with the "signIn" type.
           AppUtils.startAuthentication(context, "signIn")
        }
       @JvmStatic
       fun openCartWebView(navigator: AccountNavigator, context: Context) {
            // Opens the cart page under AppConfig.baseUrl and passes the login referer path as
            // the redirect.
            IntentHelper.openWebView(
                context, AppConfig.baseUrl + "/checkout/cart/",
                "/customer/account/login/?referer=", "cart webview"
            )

        }
    }
}
