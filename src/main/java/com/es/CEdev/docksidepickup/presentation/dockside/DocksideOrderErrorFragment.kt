/*
 * Shows an error dialog with a single OK button and turns the user's response into a retry signal.
 * Clicking the highlighted button completes the retry observer. The secondary action reports an
 * error instead, since no second button text is supplied.
 */
package com.es.CEdev.docksidepickup.presentation.dockside

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.es.CEdev.docksidepickup.presentation.dialog.ActionDialogFragment
import com.es.CEdev.docksidepickup.presentation.dialog.ActionDialogListener
import io.reactivex.CompletableObserver

class DocksideOrderErrorFragment : ActionDialogFragment() {

    companion object Factory {

        fun newInstance(context: Context, title: String, fragmentManager: FragmentManager, retry: CompletableObserver): ActionDialogFragment {
            val dialog = DocksideOrderErrorFragment()
            val okayButtonText = context.getString(android.R.string.ok)
            dialog.arguments = createArguments(title,
                    highlightedButtonText = okayButtonText)
            // The tag given here is the one the dialog is shown under in the supplied
            // FragmentManager.
            dialog.show(fragmentManager, "DocksideOrderErrorFragment")
            dialog.setListener(object : ActionDialogListener {
                override fun onPrimaryActionClick() {
                    retry.onComplete()
                }

                override fun onSecondaryActionClick() {
                    retry.onError(Throwable("No highlighted button shown to user."))
                }
            })
            return dialog
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
