/*
 * Default login launch that opens a web view at the base URL with the login referrer path and an
 * empty name, whatever the userType is.
 */
package com.es.CEdev.utils

import android.content.Context
import com.es.CEdev.enums.UserType

interface LoginLauncher {

    fun launchLogin(context: Context, userType: UserType) {
        IntentHelper.openWebView(
            context,
            LoginUrls.getBaseUrl(),
            LoginUrls.getLoginReferrerPath(),
            ""
        )
    }
}
