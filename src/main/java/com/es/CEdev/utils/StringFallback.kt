/*
 * Chooses the display text between a preferred and a fallback string, skipping null or blank
 * values.
 */
package com.es.CEdev.utils

internal class StringFallback {

    companion object {
        @JvmStatic
        fun pickText(useFirstFirst: Boolean, first: String?, secondary: String?): String {
            // For example, (true, "a", "b") gives "a", (false, "a", "b") gives "b" and (true, " ",
            // null) gives "".
            return when {
                useFirstFirst && !first.isNullOrBlank() -> first
                !secondary.isNullOrBlank() -> secondary
                else -> ""
            } as String
        }
    }
}
