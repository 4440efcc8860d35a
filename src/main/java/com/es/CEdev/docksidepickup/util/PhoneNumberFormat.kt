/*
 * Formats phone numbers for the device's country, removes separators, and builds a dial intent.
 * The first two return the input unchanged if the platform call throws.
 */
package com.es.CEdev.docksidepickup.util

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.telephony.PhoneNumberUtils
import java.util.Locale

fun formatPhoneNumber(phone: String): String {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, the default locale's country code chooses the formatting rules.
            // Older versions use the single-argument call.
            PhoneNumberUtils.formatNumber(phone, Locale.getDefault().country)
        } else {
            PhoneNumberUtils.formatNumber(phone)
        }

    } catch (e: Exception) {
        phone
    }
}

fun stripPhoneSeparators(phone: String): String {
    return try {
        PhoneNumberUtils.stripSeparators(phone)
    } catch (e: Exception) {
        phone
    }
}

fun createDialIntent(phoneNumber: String): Intent {
    // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
    return Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber"))
}
