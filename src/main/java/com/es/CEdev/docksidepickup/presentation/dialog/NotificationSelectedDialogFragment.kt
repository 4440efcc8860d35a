/*
 * Shows a one-button ActionDialogFragment telling the user that a notification must be selected.
 * show sets only title and highlighted text and no listener, so any close just dismisses.
 */
package com.es.CEdev.docksidepickup.presentation.dialog

import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentManager
import com.es.Baker.R

class NotificationSelectedDialogFragment : ActionDialogFragment() {
    /**
     * super clears the base class cache first, then this class clears its own separate one.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {
        fun show(
            context: Context,
            fragmentManager: FragmentManager
        ): ActionDialogFragment {
            val dialogFragment = NotificationSelectedDialogFragment()
            val title = context.getString(R.string.dockside_pickup_dialog_need_notification_selected_message)
            val highlightedAction = context.getString(R.string.dockside_pickup_need_notification_selected_message_action_highlighted)
            // With two keys only, the base hides the description view and the not-highlighted
            // button and makes the highlighted button wrap its text.
            dialogFragment.arguments = createArguments(
                title = title,
                highlightedButtonText = highlightedAction
            )
            dialogFragment.show(fragmentManager, TAG)
            return dialogFragment
        }

        private val TAG = NotificationSelectedDialogFragment::class.java.simpleName
    }
    private var viewCache: HashMap<Int, View>? = null

    private fun clearViewCache() {
        viewCache?.clear()
    }
}
