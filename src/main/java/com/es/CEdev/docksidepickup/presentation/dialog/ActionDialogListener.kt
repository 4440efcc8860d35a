/*
 * Callbacks for ActionDialogFragment's buttons; secondary is the not-highlighted one.
 */
package com.es.CEdev.docksidepickup.presentation.dialog

interface ActionDialogListener {
    fun onSecondaryActionClick()

    fun onPrimaryActionClick()
}
