/*
 * Tells the user they are outside the allowed pickup radius and offers to try again, reporting the
 * choice through a CompletableObserver. The caller supplies the distance, nearest branch name and
 * radius text already as strings. createDialog only slots them into string resources alongside the
 * session's pickup label. After show(), the highlighted action completes the observer and the
 * other action fails it.
 */
package com.es.CEdev.docksidepickup.presentation.dialog

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.es.Baker.R
import com.es.CEdev.utils.AppServiceLocator
import io.reactivex.CompletableObserver
import java.util.Locale

class OutOfRangeDialog : ActionDialogFragment() {

    companion object {

        private val TAG: String = OutOfRangeDialog::class.java.simpleName

        fun createDialog(validateRange: CompletableObserver,
                         context: Context,
                         fragmentManager: FragmentManager,
                         milesAwayFromBranch: String,
                         nearestBranchName: String,
                         maximumRadiusMessage: String): ActionDialogFragment {

            val dialogFragment = OutOfRangeDialog()

            val pickupLabel = AppServiceLocator
                    .getInstance()
                    .getSessionManager()
                    .getDocksideTitle(context)
            // Same label rule as the other pickup dialogs: null gives the default text, and any
            // other label is lowercased in the device locale.
            val pickupName = pickupLabel?.lowercase(Locale.getDefault()) ?: "dockside pickup"

            // The title gets the radius text and then the pickup name; the description gets the
            // distance and then the branch name, in that order for the format specifiers.
            dialogFragment.arguments = ActionDialogFragment.createArguments(
                    String.format(context.getString(R.string.dockside_pickup_dialog_out_of_range_title), maximumRadiusMessage, pickupName),
                    String.format(context.getString(R.string.dockside_pickup_dialog_out_of_range_description), milesAwayFromBranch, nearestBranchName),
                    context.getString(R.string.dockside_pickup_dialog_out_of_range_not_hightlighted),
                    context.getString(R.string.dockside_pickup_dialog_out_of_range_highlighted)
            )

            dialogFragment.show(fragmentManager, TAG)
            dialogFragment.setListener(object : ActionDialogListener {

                override fun onPrimaryActionClick() {
                    validateRange.onComplete()
                }

                override fun onSecondaryActionClick() {
                    validateRange.onError(Throwable("User did not want to try again"))
                }

            })

            return dialogFragment
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
