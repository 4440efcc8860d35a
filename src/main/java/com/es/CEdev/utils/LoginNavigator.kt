/*
 * Opens the login page in a web view, building the URL from AppConfig.baseUrl and passing a fixed
 * referrer path and name.
 */
package com.es.CEdev.utils

import android.content.Context

class LoginNavigator {
    fun openLoginPage(context: Context) {
        val url = "${AppConfig.baseUrl}/customer/account/login/"
        val referrerPath = "/customer/account/login/?referer="
        val loginName = "message webview"

        IntentHelper.openWebView(context, url, referrerPath, loginName)
    }
}
