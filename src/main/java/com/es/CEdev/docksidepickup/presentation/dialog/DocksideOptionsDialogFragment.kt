/*
 * Offers three dockside choices as buttons and reports the chosen one to a PickupDialogListener.
 * show creates and shows the fragment, then wraps the caller's listener in a forwarder and sets
 * it. onCreateDialog binds the cancel dockside button to onPositive, view order details to
 * onNegative and view dockside order to onNeutral, while a back press or outside touch becomes
 * onDismiss. Every one of these paths then dismisses, and onPause also closes the dialog, without
 * any callback.
 */
package com.es.CEdev.docksidepickup.presentation.dialog

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.es.Baker.R
import com.es.CEdev.controller.EntitlementWaitingPopup
import com.es.CEdev.utils.AppServiceLocator

@Suppress("unused")
class DocksideOptionsDialogFragment : DialogFragment() {

    private val loadingHandler: EntitlementWaitingPopup? by lazy { AppServiceLocator.getInstance().getMenuService(activity as Activity?) }
    /**
     * Null until show attaches it; callbacks are safe calls, so without it the buttons only close
     * the dialog.
     */
    private var listener: PickupDialogListener? = null

    private lateinit var btnCancelDockside: Button
    private lateinit var btnViewOrderDetails: Button
    private lateinit var btnViewDocksideOrder: Button

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater
            // Inflated with no parent because AlertDialog hosts the view through setView below.
            val dialogFragmentView = inflater.inflate(R.layout.fragment_dialog_dockside_options, null)

            btnCancelDockside = dialogFragmentView.findViewById(R.id.btnCancelDockside)
            btnViewOrderDetails = dialogFragmentView.findViewById(R.id.btnViewOrderDetails)
            btnViewDocksideOrder = dialogFragmentView.findViewById(R.id.btnViewDocksideOrder)

            // As in every handler here, the listener hears first and the dialog is dismissed
            // after.
            btnCancelDockside.setOnClickListener {
                listener?.onPositive()
                dismiss()
            }

            btnViewOrderDetails.setOnClickListener {
                listener?.onNegative()
                dismiss()
            }

            btnViewDocksideOrder.setOnClickListener {
                listener?.onNeutral()
                dismiss()
            }

            builder
                .setView(dialogFragmentView)
                .create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    /**
     * A dialog left open is gone when the host returns, and no listener method runs for this
     * close.
     */
    override fun onPause() {
        super.onPause()
        dismiss()
    }

    /**
     * A cancel is reported as onDismiss, never as one of the three button choices.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onDismiss()
        dismiss()
    }

    private fun setListener(listener: PickupDialogListener) {
        this.listener = listener
    }

    private var viewCache: HashMap<Int, View>? = null

    private fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {
        fun show(
            listener: PickupDialogListener,
            fragmentManager: FragmentManager
        ): DocksideOptionsDialogFragment {
            val dialogFragment = DocksideOptionsDialogFragment()

            dialogFragment.show(fragmentManager, TAG)

            // Set after show(), whose transaction commits asynchronously, so the listener is in
            // place before the dialog view exists.
            dialogFragment.setListener(
                DocksideOptionsListenerForwarder(
                    fragmentManager,
                    listener
                )
            )

            return dialogFragment
        }

        // Passes every dialog event straight on to the caller's listener
        private class DocksideOptionsListenerForwarder(
            private val fragmentManager: FragmentManager,
            private val listener: PickupDialogListener
        ) : PickupDialogListener {
            override fun onPositive() {
                listener.onPositive()
            }

            override fun onNegative() {
                listener.onNegative()
            }

            override fun onNeutral() {
                listener.onNeutral()
            }

            override fun onDismiss() {
                listener.onDismiss()
            }
        }

        private val TAG = DocksideOptionsDialogFragment::class.java.simpleName
    }
}
