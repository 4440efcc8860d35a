/*
 * Receives the button choices of InvalidEmailDialog, with the check result and whether it held a
 * suggestion.
 */
package com.es.CEdev.utils

import com.es.CEdev.models.email.EmailCheckResult

interface EmailValidationListener {
    fun onUseSuggested(result: EmailCheckResult?, hasSuggestion: Boolean)

    fun onKeepOriginal(result: EmailCheckResult?, hasSuggestion: Boolean)
}
