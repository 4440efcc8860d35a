/*
 * Shows an ActionDialogFragment with a title and highlighted button text from the user_not_allowed
 * string resources, and forwards the user's choice to a CompletableObserver.
 */
package com.es.CEdev.docksidepickup.presentation.dialog

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.es.Baker.R
import io.reactivex.CompletableObserver

class DocksideUserNotAllowedDialog : ActionDialogFragment() {

    companion object {
        val factory = Factory()
        private val tag = DocksideUserNotAllowedDialog::class.java.simpleName
        class Factory {
            fun show(positiveAction: CompletableObserver, context: Context, fragmentManager: FragmentManager): ActionDialogFragment {
                val fragment = DocksideUserNotAllowedDialog()
                // Only the title and highlighted button text are passed; every other
                // createArguments parameter keeps its default.
                fragment.arguments = ActionDialogFragment.createArguments(
                    context.getString(R.string.dockside_pickup_dialog_user_not_allowed_title),
                    highlightedButtonText = context.getString(R.string.dockside_pickup_dialog_user_not_allowed_action_highlighted)
                )
                fragment.show(fragmentManager,
                    tag
                )
                // The listener is attached after show(); the Factory returns the fragment with the
                // listener already set.
                fragment.setListener(object : ActionDialogListener {
                    override fun onPrimaryActionClick() {
                        // A primary click completes the caller's observer.
                        positiveAction.onComplete()
                    }

                    override fun onSecondaryActionClick() {
                        // A secondary click is mapped to onError with a Throwable whose message is
                        // "Unreachable".
                        positiveAction.onError(Throwable("Unreachable"))
                    }
                })
                return fragment
            }
        }
    }
}
