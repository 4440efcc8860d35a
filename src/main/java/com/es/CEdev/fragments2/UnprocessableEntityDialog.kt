/*
 * Shows a single-button alert that puts a server-supplied error detail into a fixed message.
 * newInstance() stores the detail in the arguments, and onCreateDialog() reads it back, formats it
 * into the string resource and builds an AlertDialog whose OK button only dismisses.
 */
package com.es.CEdev.fragments2

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.es.Baker.R
import com.es.CEdev.utils.errors.InvalidArgumentException

class UnprocessableEntityDialog : DialogFragment() {
    private val tag = InvalidEmailDialog::class.java.simpleName

    companion object {
        @JvmStatic
        fun newInstance(errorDetail: String): UnprocessableEntityDialog {
            val bundle = Bundle()
            // This key must match the one read in onCreateDialog().
            bundle.putString("unprocessableEntityDetail", errorDetail)
            val popupDialog = UnprocessableEntityDialog()
            popupDialog.arguments = bundle

            return popupDialog
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A missing detail throws InvalidArgumentException instead of showing a message with a
        // blank slot.
        val detail = arguments?.let { arg ->
            arg.getString("unprocessableEntityDetail")
        } ?: throw InvalidArgumentException("Error detail message cannot be null")

        // The detail fills the format argument of the string resource.
        val message = activity?.getString(R.string.warranty_unprocessable_message_for_no_models, detail)

        return AlertDialog.Builder(activity ?: throw IllegalStateException("Activity cannot be null"))
            .setMessage(message)
            .setPositiveButton(R.string.text_ok) { _, _ ->
                dismiss()
            }
            .create()
    }
}
