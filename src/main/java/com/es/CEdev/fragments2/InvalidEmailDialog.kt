/*
 * Asks the user whether to replace an entered email with a suggested one, or to keep it, when an
 * email check fails. newInstance() packs the EmailCheckResult into the arguments. onAttach() takes
 * the listener from the target fragment. onCreateDialog() unpacks the result, picks a message by
 * whether a suggestion exists and wires each button to one listener callback before dismissing.
 */
package com.es.CEdev.fragments2

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.es.Baker.R
import com.es.CEdev.models.email.EmailCheckResult
import com.es.CEdev.utils.AppServiceLocator
import com.es.CEdev.utils.EmailValidationListener
import com.es.CEdev.utils.errors.BlankArgumentException

class InvalidEmailDialog : DialogFragment() {
    private val tag = InvalidEmailDialog::class.java.simpleName

    companion object {
        @JvmStatic
        fun newInstance(emailValidation: EmailCheckResult): InvalidEmailDialog {
            val bundle = Bundle()
            // This key must match the one read back in onCreateDialog().
            bundle.putParcelable("emailValidation", emailValidation)
            val popupDialog = InvalidEmailDialog()
            popupDialog.arguments = bundle

            return popupDialog
        }
    }

    /**
     * Assigned in onAttach(), which the fragment lifecycle runs before onCreateDialog().
     */
    lateinit var listener: EmailValidationListener

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments or a missing parcelable both end in BlankArgumentException.
        val emailValidation = arguments?.let { arg ->
            arg.getParcelable<EmailCheckResult>("emailValidation")
        } ?: throw BlankArgumentException("EmailValidation in InvalidEmailDialog cannot be null")

        // The flag picks the message and goes to both callbacks, so the listener can tell whether
        // "yes" had a suggestion behind it.
        val hasSuggestion = emailValidation.suggestedValue != null

        val message = if (hasSuggestion) {
            activity?.getString(
                R.string.invalid_email_dialog_message_with_suggestion,
                emailValidation.suggestedValue
            )
        } else {
            activity?.getString(R.string.invalid_email_dialog_message_with_no_suggestion)
        }

        // A dialog cannot be built without a host activity, so this fails fast with
        // IllegalStateException.
        return AlertDialog.Builder(activity ?: throw IllegalStateException("Activity cannot be null"))
            .setMessage(message)
            .setPositiveButton(R.string.popup_optional_update_button_yes) { _, _ ->
                listener.onUseSuggested(emailValidation, hasSuggestion)
                dismiss()
            }
            .setNegativeButton(R.string.popup_optional_update_button_no) { _, _ ->
                listener.onKeepOriginal(emailValidation, hasSuggestion)
                dismiss()
            }
            .create()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val target = targetFragment
        // When the target fragment does not implement EmailValidationListener, the error is logged
        // through the analytics service and the dialog is dismissed, and listener is never
        // assigned.
        when (target) {
            is EmailValidationListener -> listener = target
            else -> {
                val exc = "Target fragment must implement InvalidEmailDialogListener Interface."
                AppServiceLocator.getInstance()
                    .getAnalyticsService(context)
                    .log(tag, 'e', exc, true)

                dismiss()
            }
        }
    }
}
