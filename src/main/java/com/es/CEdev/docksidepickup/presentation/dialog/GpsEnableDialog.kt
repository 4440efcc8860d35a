/*
 * Asks the user to turn on GPS and reports the answer through a CompletableObserver: the
 * highlighted action completes it, and the other action fails it with a Throwable. The factory
 * puts a fixed title and button texts into fragment arguments and shows the fragment under its
 * class-name tag. Only after that does it register the listener.
 */
package com.es.CEdev.docksidepickup.presentation.dialog

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.es.Baker.R
import io.reactivex.CompletableObserver

class GpsEnableDialog : ActionDialogFragment() {

    companion object {

        /**
         * Simple class name, used as the fragment tag passed to show().
         */
        private val TAG: String = GpsEnableDialog::class.java.simpleName

        fun createDialog(enableGps: CompletableObserver,
                         context: Context,
                         fragmentManager: FragmentManager): ActionDialogFragment {

            val dialogFragment = GpsEnableDialog()

            dialogFragment.arguments = ActionDialogFragment.createArguments(
                    title = context.getString(R.string.dockside_pickup_dialog_gps_title),
                    notHighlightedActionText = context.getString(R.string.dockside_pickup_dialog_location_action_not_highlighted),
                    highlightedButtonText = context.getString(R.string.dockside_pickup_dialog_location_action_highlighted)
            )

            dialogFragment.show(fragmentManager, TAG)
            dialogFragment.setListener(object : ActionDialogListener {

                override fun onPrimaryActionClick() {
                    enableGps.onComplete()
                }

                // Declining is sent as an error, so subscribers take their error path instead of
                // their completion path.
                override fun onSecondaryActionClick() {
                    enableGps.onError(Throwable("User did not want to enable location services"))
                }

            })

            return dialogFragment
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
