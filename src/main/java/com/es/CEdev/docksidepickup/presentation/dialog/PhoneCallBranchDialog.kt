/*
 * Offers to call the branch about a dockside order and passes the answer to a CompletableObserver.
 * formatPhoneNumber formats the raw number, which is then placed into a string resource that
 * serves as the dialog title; no description is set. Once the dialog is shown, the highlighted
 * action completes the observer and the other action fails it with a Throwable.
 */
package com.es.CEdev.docksidepickup.presentation.dialog

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.es.Baker.R
import com.es.CEdev.docksidepickup.util.formatPhoneNumber
import io.reactivex.CompletableObserver

class PhoneCallBranchDialog : ActionDialogFragment() {

    companion object {

        private val TAG: String = PhoneCallBranchDialog::class.java.simpleName

        fun createDialog(phoneNumber: String,
                         signIn: CompletableObserver,
                         context: Context,
                         fragmentManager: FragmentManager): ActionDialogFragment {

            val dialogFragment = PhoneCallBranchDialog()
            // getString with a format argument places the formatted number into the resource, so
            // the resource needs a matching placeholder.
            val callBranchMessage = context.getString(R.string.dockside_pickup_dialog_need_notification_call_branch_message, formatPhoneNumber(phoneNumber))
            val notHighlighted = context.getString(R.string.dockside_pickup_need_notification_selected_action_not_highlighted)
            val highlighted = context.getString(R.string.dockside_pickup_need_notification_selected_action_highlighted)
            dialogFragment.arguments = ActionDialogFragment.createArguments(
                    title = callBranchMessage,
                    notHighlightedActionText = notHighlighted,
                    highlightedButtonText = highlighted
            )

            dialogFragment.show(fragmentManager, TAG)
            dialogFragment.setListener(object : ActionDialogListener {

                override fun onPrimaryActionClick() {
                    signIn.onComplete()
                }

                override fun onSecondaryActionClick() {
                    signIn.onError(Throwable("User did not want to make a call to the branch from dockside orders."))
                }

            })

            // The returned fragment is already shown and has its listener, so callers should not
            // call show() again.
            return dialogFragment
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
