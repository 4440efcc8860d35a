/*
 * Shows a prompt to enable location services, with a title that names the pickup feature as the
 * session labels it. createDialog reads that label from the session manager and either lowercases
 * it or falls back to a default, then formats the title. It shows the fragment and bridges the two
 * actions to a CompletableObserver: the highlighted action completes it and the other one errors
 * it.
 */
package com.es.CEdev.docksidepickup.presentation.dialog

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.es.Baker.R
import com.es.CEdev.utils.AppServiceLocator
import io.reactivex.CompletableObserver
import java.util.Locale

class LocationEnableDialog : ActionDialogFragment() {

    companion object {

        private val TAG: String = LocationEnableDialog::class.java.simpleName

        fun createDialog(enableLocation: CompletableObserver,
                         context: Context,
                         fragmentManager: FragmentManager): ActionDialogFragment {

            val dialogFragment = LocationEnableDialog()

            val pickupLabel = AppServiceLocator
                    .getInstance()
                    .getSessionManager()
                    .getDocksideTitle(context)
            // A null label falls back to the fixed text; otherwise it is lowercased with the
            // device locale, so "Dock Pickup" becomes "dock pickup".
            val pickupName = pickupLabel?.lowercase(Locale.getDefault()) ?: "dockside pickup"

            // These arguments are positional, so their order must match createArguments' parameter
            // order: title, then description, then the two button texts.
            dialogFragment.arguments = ActionDialogFragment.createArguments(
                    String.format(context.getString(R.string.dockside_pickup_dialog_location_title), pickupName),
                    context.getString(R.string.dockside_pickup_dialog_location_description),
                    context.getString(R.string.dockside_pickup_dialog_location_action_not_highlighted),
                    context.getString(R.string.dockside_pickup_dialog_location_action_highlighted)
            )

            dialogFragment.show(fragmentManager, TAG)
            dialogFragment.setListener(object : ActionDialogListener {

                override fun onPrimaryActionClick() {
                    enableLocation.onComplete()
                }

                override fun onSecondaryActionClick() {
                    enableLocation.onError(Throwable("User did not want to enable location services"))
                }

            })

            return dialogFragment
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
