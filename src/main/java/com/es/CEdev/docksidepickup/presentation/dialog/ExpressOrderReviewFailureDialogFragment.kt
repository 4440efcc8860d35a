/*
 * Shows a one-button ActionDialogFragment with the review failure message as its title. No
 * listener is set, so the button, a back press or an outside touch only dismisses it.
 */
package com.es.CEdev.docksidepickup.presentation.dialog

import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentManager
import com.es.Baker.R

class ExpressOrderReviewFailureDialogFragment : ActionDialogFragment() {
    /**
     * super clears the base class cache, then this class clears its own.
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
            val dialogFragment = ExpressOrderReviewFailureDialogFragment()
            val title = context.getString(R.string.express_order_review_failure_message)
            val highlightedAction = context.getString(R.string.express_order_review_failure_action_highlighted)
            // Without description or not-highlighted text, the base hides the description and the
            // second button and lets the remaining button wrap its text.
            dialogFragment.arguments = createArguments(
                title = title,
                highlightedButtonText = highlightedAction
            )
            dialogFragment.show(fragmentManager, TAG)
            return dialogFragment
        }

        private val TAG = ExpressOrderReviewFailureDialogFragment::class.java.simpleName
    }
    private var viewCache: HashMap<Int, View>? = null

    private fun clearViewCache() {
        viewCache?.clear()
    }
}
