/*
 * Asks the user whether to cancel the pickup and reports the answer to a CompletableObserver. show
 * builds a two-button ActionDialogFragment whose title embeds the pickup type from the session
 * manager, then attaches a listener that completes the observer for the not-highlighted button and
 * errors it for the highlighted button or a cancel. A dismissal from onPause reaches the observer
 * with neither call.
 */
package com.es.CEdev.docksidepickup.presentation.dialog

import android.content.Context
import android.content.DialogInterface
import android.view.View
import androidx.fragment.app.FragmentManager
import com.es.Baker.R
import com.es.CEdev.utils.AppServiceLocator
import io.reactivex.CompletableObserver
import java.util.Locale

class CancelPickupDialogFragment : ActionDialogFragment() {
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * A back press or outside touch keeps the pickup, as the highlighted button does.
     */
    override fun onCancel(dialog: DialogInterface) {
        // super.onCancel is skipped, so the base mapping of a cancel to onSecondaryActionClick
        // never runs here.
        listener?.onPrimaryActionClick()
        dismiss()
    }

    companion object {
        fun show(
            signIn: CompletableObserver,
            context: Context,
            fragmentManager: FragmentManager
        ): ActionDialogFragment {
            val dialogFragment = CancelPickupDialogFragment()
            // getDocksideTitle may return null, which falls back to "dockside pickup"; otherwise
            // the text is lowercased with the default locale, so "Dockside Pickup" becomes
            // "dockside pickup" before String.format puts it into the title string.
            val pickupType = AppServiceLocator.getInstance().getSessionManager()
                .getDocksideTitle(context)?.lowercase(Locale.getDefault())
                ?: "dockside pickup"
            val title = String.format(
                context.getString(R.string.dockside_pickup_dialog_cancel_pickup_title),
                pickupType
            )
            val actionNotHighlighted =
                context.getString(R.string.dockside_pickup_dialog_cancel_pickup_action_not_highlighted)
            val actionHighlighted =
                context.getString(R.string.dockside_pickup_dialog_cancel_pickup_action_highlighted)
            dialogFragment.arguments = createArguments(
                title = title,
                notHighlightedActionText = actionNotHighlighted,
                highlightedButtonText = actionHighlighted
            )
            dialogFragment.show(fragmentManager, TAG)
            // Attached after show(), whose transaction commits asynchronously, so the dialog is
            // not built yet and no click can arrive before this line.
            dialogFragment.setListener(CancelPickupListener(context, fragmentManager, signIn))
            return dialogFragment
        }

        private class CancelPickupListener(
            private val context: Context,
            private val fragmentManager: FragmentManager,
            private val signIn: CompletableObserver
        ) : ActionDialogListener {
            /**
             * Reached by the not-highlighted button.
             */
            override fun onSecondaryActionClick() {
                // Completion tells signIn the user chose to go ahead with the cancel.
                signIn.onComplete()
            }

            /**
             * The highlighted button, a back press or outside touch passes signIn a Throwable with a fixed message instead.
             */
            override fun onPrimaryActionClick() {
                signIn.onError(Throwable("User does not want to cancel"))
            }
        }

        private val TAG = CancelPickupDialogFragment::class.java.simpleName
    }

    private var viewCache: HashMap<Int, View>? = null

    private fun clearViewCache() {
        viewCache?.clear()
    }
}
