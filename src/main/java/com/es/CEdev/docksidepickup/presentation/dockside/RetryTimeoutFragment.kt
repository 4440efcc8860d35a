/*
 * Builds and shows a yes/no dialog with the timeout message, and turns the user's choice into a
 * signal on the caller's CompletableObserver. Choosing yes completes the observer so the caller
 * can retry. Choosing no sends an error carrying a fixed message. The listener is attached right
 * after show, and the dialog is returned to the caller.
 */
package com.es.CEdev.docksidepickup.presentation.dockside

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.es.Baker.R
import com.es.CEdev.docksidepickup.presentation.dialog.ActionDialogFragment
import com.es.CEdev.docksidepickup.presentation.dialog.ActionDialogListener
import io.reactivex.CompletableObserver

/**
 * Presents a dialog with a timeout message and asks the user whether to retry.
 */
class RetryTimeoutFragment : ActionDialogFragment() {
    companion object Factory {
        /**
         * Shows the dialog immediately under the tag "RetryTimeoutFragment". The caller only needs
         * to react to retry.
         */
        fun newInstance(context: Context, fragmentManager: FragmentManager, retry: CompletableObserver): ActionDialogFragment {
            val errorDialog = RetryTimeoutFragment()

            val b18nMessage = context.getString(R.string.dockside_pickup_dialog_timeout_message)
            val b18nPositiveActionText = context.getString(R.string.pop_up_yes)
            val b18nNegativeActionText = context.getString(R.string.pop_up_no)

            // The "Yes" text labels the primary (retry) action and the "No" text the secondary
            // action.
            errorDialog.arguments = ActionDialogFragment.createArguments(
                    title = b18nMessage,
                    highlightedButtonText = b18nPositiveActionText,
                    notHighlightedActionText = b18nNegativeActionText)

            errorDialog.show(fragmentManager, "RetryTimeoutFragment")
            errorDialog.setListener(RetryChoiceListener(context, fragmentManager, retry))
            return errorDialog
        }

        /**
         * Only retry is used when the buttons are clicked.
         */
        private class RetryChoiceListener(
                private val context: Context,
                private val fragmentManager: FragmentManager,
                private val retry: CompletableObserver): ActionDialogListener {

            override fun onPrimaryActionClick() {
                // Retries the timed-out request.
                retry.onComplete()
            }

            override fun onSecondaryActionClick() {
                // A refusal reaches the caller as onError rather than as a missing callback, so
                // the caller's error path must treat it as the end of retrying.
                retry.onError(Throwable("User did not want to retry."))
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
