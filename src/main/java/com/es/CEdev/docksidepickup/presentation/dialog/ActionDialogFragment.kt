/*
 * Shows a dialog with a title, an optional description and one or two buttons, all read from an
 * arguments Bundle that the companion's createArguments builds. onCreate checks that Bundle and
 * copies its strings into fields; onCreateDialog then inflates the layout, fills the views from
 * those fields and wires both buttons to the listener. Subclasses supply the text and, through
 * setListener, the listener. A button press, a back press or outside touch, and a pause of the
 * host all end in dismiss.
 */
package com.es.CEdev.docksidepickup.presentation.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.es.Baker.R

@Suppress("unused")
open class ActionDialogFragment : DialogFragment() {
    /**
     * Stays null unless a subclass calls setListener; every callback is a safe call, so with no
     * listener a button only closes the dialog.
     */
    @JvmField protected var listener: ActionDialogListener? = null
    private lateinit var title: String
    private lateinit var description: String
    private lateinit var notHighlightedButtonText: String
    private lateinit var highlightedButtonText: String

    /**
     * Set from key presence in onCreate, these flags guard every read of description and
     * notHighlightedButtonText, which stay uninitialised when their key is absent and would throw
     * if read.
     */
    private var hasDescription = false
    private var hasNotHighlightedAction = false

    private lateinit var tvTitle: TextView
    private lateinit var tvDescription: TextView
    private lateinit var btnNotHighlightedAction: Button
    private lateinit var btnHighlightedAction: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments must be set before the fragment is created, or onCreate throws
        // IllegalArgumentException, as it also does when the title or highlighted text is missing.
        arguments?.let { bundle ->
            hasDescription = bundle.containsKey(ARG_DESCRIPTION)
            hasNotHighlightedAction = bundle.containsKey(ARG_ACTION_NOT_HIGHLIGHTED)

            title = bundle.getString(ARG_TITLE)
                ?: throw IllegalArgumentException("$ARG_TITLE argument is null")
            highlightedButtonText = bundle.getString(ARG_ACTION_HIGHLIGHTED)
                ?: throw IllegalArgumentException("$ARG_ACTION_HIGHLIGHTED argument is null")
            // createArguments puts these keys only for non-null text, so in a Bundle built that
            // way a present key always holds a string and the !! below cannot fail.
            if (hasDescription) {
                description = bundle.getString(ARG_DESCRIPTION)!!
            }
            if (hasNotHighlightedAction) {
                notHighlightedButtonText = bundle.getString(ARG_ACTION_NOT_HIGHLIGHTED)!!
            }
        } ?: throw java.lang.IllegalArgumentException(
            "Argument object is null"
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater
            // Inflated with no parent because AlertDialog hosts the view through setView below.
            val dialogFragmentView = inflater.inflate(R.layout.fragment_dialog_dockside_pickup, null)

            tvTitle = dialogFragmentView.findViewById(R.id.tvTitle)
            tvDescription = dialogFragmentView.findViewById(R.id.tvDescription)
            btnNotHighlightedAction = dialogFragmentView.findViewById(R.id.btnNotHighlightedAction)
            btnHighlightedAction = dialogFragmentView.findViewById(R.id.btnHighlightedAction)

            tvTitle.text = title
            btnHighlightedAction.text = highlightedButtonText

            // Each button notifies the listener first and dismisses second, so the callback runs
            // before the fragment is removed.
            btnNotHighlightedAction.setOnClickListener {
                listener?.onSecondaryActionClick()
                dismiss()
            }
            btnHighlightedAction.setOnClickListener {
                listener?.onPrimaryActionClick()
                dismiss()
            }

            if (hasDescription) {
                tvDescription.text = description
                tvDescription.visibility = View.VISIBLE
            } else {
                tvDescription.visibility = View.GONE
            }

            if (hasNotHighlightedAction) {
                btnNotHighlightedAction.text = notHighlightedButtonText
                btnNotHighlightedAction.visibility = View.VISIBLE
            } else {
                // With only one action left, the remaining button wraps its text
                btnHighlightedAction.layoutParams = btnHighlightedAction.layoutParams.also {
                    it.width = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                btnNotHighlightedAction.visibility = View.GONE
            }

            builder
                .setView(dialogFragmentView)
                .create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }

    /**
     * Leaving the host, for example by switching apps, closes the dialog without any listener
     * callback.
     */
    override fun onPause() {
        super.onPause()
        dismiss()
    }

    /**
     * A back press or outside touch counts as the not-highlighted action.
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        listener?.onSecondaryActionClick()
        dismiss()
    }

    protected fun setListener(dialogFragmentClickListener: ActionDialogListener) {
        listener = dialogFragmentClickListener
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
        const val ARG_TITLE = "dialog_title"
        const val ARG_DESCRIPTION = "dialog_description"
        const val ARG_ACTION_NOT_HIGHLIGHTED = "dialog_action_not_highlighted"
        const val ARG_ACTION_HIGHLIGHTED = "dialog_action_highlighted"

        /**
         * Only title and highlighted text are required: createArguments(title = "T",
         * highlightedButtonText = "OK") yields a Bundle with two keys, so the dialog shows no
         * description and a single button that wraps its text.
         */
        fun createArguments(
            title: String,
            description: String? = null,
            notHighlightedActionText: String? = null,
            highlightedButtonText: String
        ): Bundle {
            return Bundle().apply {
                putString(ARG_TITLE, title)
                putString(ARG_ACTION_HIGHLIGHTED, highlightedButtonText)
                description?.let {
                    putString(ARG_DESCRIPTION, it)
                }
                notHighlightedActionText?.let {
                    putString(ARG_ACTION_NOT_HIGHLIGHTED, it)
                }
            }
        }
    }
}
