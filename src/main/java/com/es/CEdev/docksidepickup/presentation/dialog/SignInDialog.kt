/*
 * Prompts the user to sign in, with a title that names the pickup feature by the session's label,
 * and turns the answer into a CompletableObserver event. createDialog resolves the label, formats
 * the title, shows the fragment and then sets a listener. The listener's highlighted action calls
 * onComplete and its other action calls onError.
 */
package com.es.CEdev.docksidepickup.presentation.dialog

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.es.Baker.R
import com.es.CEdev.utils.AppServiceLocator
import io.reactivex.CompletableObserver
import java.util.Locale

class SignInDialog : ActionDialogFragment() {

    companion object {

        private val TAG: String = SignInDialog::class.java.simpleName

        fun createDialog(signIn: CompletableObserver,
                         context: Context,
                         fragmentManager: FragmentManager): ActionDialogFragment {

            val dialogFragment = SignInDialog()

            val pickupLabel = AppServiceLocator
                    .getInstance()
                    .getSessionManager()
                    .getDocksideTitle(context)
            // No label gives the fixed default; otherwise the label is lowercased with
            // Locale.getDefault() before it goes into the title.
            val pickupName = pickupLabel?.lowercase(Locale.getDefault()) ?: "dockside pickup"

            dialogFragment.arguments = ActionDialogFragment.createArguments(
                    title = String.format(context.getString(R.string.dockside_pickup_dialog_must_sign_in_title), pickupName),
                    notHighlightedActionText = context.getString(R.string.dockside_pickup_dialog_must_sign_in_action_not_highlighted),
                    highlightedButtonText = context.getString(R.string.dockside_pickup_dialog_must_sign_in_action_highlighted)
            )

            dialogFragment.show(fragmentManager, TAG)
            // The listener is set after show() returns, and the observer receives nothing until
            // one of the two actions is clicked.
            dialogFragment.setListener(object : ActionDialogListener {

                override fun onPrimaryActionClick() {
                    signIn.onComplete()
                }

                override fun onSecondaryActionClick() {
                    signIn.onError(Throwable("User did not want to sign in"))
                }

            })

            return dialogFragment
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
