/*
 * Supplies the base URL and the login referrer path used by LoginLauncher.
 */
package com.es.CEdev.utils

class LoginUrls {

    companion object {

        fun getBaseUrl(): String {
            return "" + AppConfig.baseUrl
        }

        fun getLoginReferrerPath(): String {
            return "/customer/account/login/?referer="
        }
    }
}
