/*
 * Builds and shows a two-outcome prompt about a cash order, and turns the user's choice into a
 * terminal event on a caller-supplied CompletableObserver. createDialog picks the title from the
 * unpaid-cash flag, packs the texts into fragment arguments, shows the fragment, and then attaches
 * a listener. That listener maps the highlighted action to onComplete and the other action to
 * onError.
 */
package com.es.CEdev.docksidepickup.presentation.dialog

import android.content.Context
import androidx.fragment.app.FragmentManager
import com.es.Baker.R
import io.reactivex.CompletableObserver

class CashOrderDialog : ActionDialogFragment() {

    companion object {

        private val TAG: String = CashOrderDialog::class.java.simpleName

        fun createDialog(isNotPaidAndCashOrder: Boolean,
                         signIn: CompletableObserver,
                         context: Context,
                         fragmentManager: FragmentManager): ActionDialogFragment {

            val dialogFragment = CashOrderDialog()

            // True selects the cash-order title; false, whether the order is paid or not cash,
            // selects the non-cash title.
            val title = if (isNotPaidAndCashOrder)
                context.getString(R.string.dockside_pickup_dialog_cash_order_title)
            else
                context.getString(R.string.dockside_pickup_dialog_non_cash_order_title)

            dialogFragment.arguments = ActionDialogFragment.createArguments(
                    title = title,
                    highlightedButtonText = context.getString(R.string.dockside_pickup_dialog_non_cash_order_action_highlighted)
            )

            dialogFragment.show(fragmentManager, TAG)
            // Either click ends the observer, so whatever waits on it resumes on both paths, as
            // success or as error.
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
