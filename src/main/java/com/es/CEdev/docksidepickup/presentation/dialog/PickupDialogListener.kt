/*
 * Four callbacks for a dialog's positive, negative, neutral and dismiss outcomes.
 */
package com.es.CEdev.docksidepickup.presentation.dialog

interface PickupDialogListener {

    fun onPositive()

    fun onNegative()

    fun onNeutral()

    fun onDismiss()

}
