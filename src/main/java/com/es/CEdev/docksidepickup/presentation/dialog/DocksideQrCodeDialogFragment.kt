/*
 * Shows a dialog whose title carries a pickup ticket number and whose body shows a QR code built
 * from an order id. The companion Factory packs both strings into the fragment arguments, so they
 * survive fragment recreation, and shows the dialog. onCreate reads them back and throws
 * IllegalArgumentException if either is missing. onCreateDialog then inflates the layout, fills
 * the title and QR view, and wires the single button to dismiss.
 */
package com.es.CEdev.docksidepickup.presentation.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.es.Baker.R
import com.es.CEdev.customViews.QuickResponseCodeView

class DocksideQrCodeDialogFragment: DialogFragment() {

    companion object {
        val factory = Factory()
        /**
         * The simple class name is the tag for every show, so each instance is registered under
         * the same name.
         */
        private val tag = DocksideQrCodeDialogFragment::class.java.simpleName
        class Factory {
            fun show(
                orderId: String,
                ticketNumber: String,
                fragmentManager: FragmentManager
            ): DocksideQrCodeDialogFragment {
                val fragment = DocksideQrCodeDialogFragment()
                val params = Bundle()
                // These keys must match the ones read in onCreate; renaming only one side makes
                // onCreate throw.
                params.putString("dockside_ticket_number", ticketNumber)
                params.putString("dockside_order_id", orderId)
                fragment.arguments = params
                fragment.show(fragmentManager, tag)
                return fragment
            }
        }
    }

    private lateinit var ticketNumber: String
    private lateinit var orderId: String

    private lateinit var titleView: TextView
    private lateinit var actionButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before onCreateDialog, so both lateinit fields are set before the title
        // and QR code use them.
        val arguments = this.arguments ?: throw IllegalArgumentException("Argument object is null")
        this.ticketNumber = arguments.getString("dockside_ticket_number") ?: throw IllegalArgumentException("dockside_ticket_number is null")
        this.orderId = arguments.getString("dockside_order_id") ?: throw IllegalArgumentException("dockside_order_id is null")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val activity = this.activity ?: throw IllegalStateException("Activity cannot be null")
        val layoutInflater = requireActivity().layoutInflater
        val view = layoutInflater.inflate(
            R.layout.fragment_dialog_dockside_qr_code, null
        )

        actionButton = view.findViewById(R.id.btnHighlightedAction)
        titleView = view.findViewById(R.id.tvTitle)
        // The ticket number is formatted into the title string resource; if context is null, the
        // title text is set to null.
        titleView.text = context?.getString(R.string.dockside_ticket_number_title,ticketNumber)

        val qrCodeView = view.findViewById<QuickResponseCodeView>(R.id.qr_code)
        // The QR code encodes the order id, not the ticket number, at the view's DEFAULT_SIZE.
        qrCodeView.setQrCode(orderId, context, QuickResponseCodeView.DEFAULT_SIZE)

        // The button only dismisses; nothing is reported back to the caller.
        actionButton.setOnClickListener {
            this.dismiss()
        }

        return AlertDialog.Builder(activity)
            .setView(view)
            .create()
    }

}
