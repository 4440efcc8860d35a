/*
 * Implements AccountNavigator by forwarding both calls to AccountNavigatorDefaults, which starts
 * authentication or opens the cart web view.
 */
package com.es.CEdev.utils

import android.app.Activity
import android.content.Context
import com.es.CEdev.utils.AccountNavigator.AccountNavigatorDefaults

class DefaultAccountNavigator : AccountNavigator {

    override  fun signIn(context: Activity) =
        AccountNavigatorDefaults.signIn(this, context)

    override fun openCartWebView(context: Context) =
        AccountNavigatorDefaults.openCartWebView(this, context)

}
