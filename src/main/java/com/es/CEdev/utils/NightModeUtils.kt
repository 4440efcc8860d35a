package com.es.CEdev.utils

import android.content.Context
import android.content.res.Configuration

/**
 * A utility class for handling operations related to Night Mode within the application.
 *
 * This class provides functionalities to determine the current night mode state.
 */
class NightModeUtils {

    /**
     * Companion object providing utility functions for checking the current night mode state.
     */
    companion object NightModeChecker {

        /**
         * Checks if the application or device is currently in Night Mode.
         *
         * This function inspects the UI mode configuration of the provided context's
         * resources to determine if [Configuration.UI_MODE_NIGHT_YES] is set.
         *
         * @param context The [Context] to get the resources from. Can be nullable.
         * @return `true` if the device is in Night Mode, `false` otherwise.
         *         Returns `false` if the [context] is null or the UI mode cannot be determined.
         */
        @JvmStatic
        fun isNightMode(context: Context?): Boolean {
            // uiMode packs the UI type bits and the night bits together, and the mask keeps only
            // the night bits. A null anywhere in the chain gives null, which never equals
            // UI_MODE_NIGHT_YES, so the result is false. UI_MODE_NIGHT_UNDEFINED also gives false.
            return context?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        }
    }
}
