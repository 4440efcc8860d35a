/*
 * Fills one order row of the pickup list and reports user actions through subjects owned by the
 * caller. A row shows the order in one of three modes: already requested (label, no checkbox),
 * selectable (checkbox plus a tappable row) or neither. Checkbox changes write `order.selected`
 * back to the order and push the new state to `selectionSubject`. The details button pushes the
 * order to `detailSelectionSubject`. Each `bind` adds a subscription to `disposables`.
 */
package com.es.CEdev.docksidepickup.presentation.cards

import android.app.Activity
import android.graphics.Typeface
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding2.widget.RxCompoundButton
import com.es.Baker.R
import com.es.CEdev.models.list.Order
import com.es.CEdev.utils.AppUtils
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.subjects.BehaviorSubject

/**
 * Binds one order row of the Dockside pickup order list and reports
 * checkbox selection and detail requests through the given subjects.
 */
class PickupOrderViewHolder(
    private val rootView: View,
    private val selectionSubject: BehaviorSubject<Boolean>,
    private val detailSelectionSubject: BehaviorSubject<Order>,
    private val typeface: Typeface,
    private val boldTypeface: Typeface,
) : RecyclerView.ViewHolder(rootView) {

    private val container = rootView.findViewById<ConstraintLayout>(R.id.dockside_pickup_order_item_container)
    private val orderNumberView = rootView.findViewById<TextView>(R.id.dockside_pickup_order_number)
    private val poNumberView = rootView.findViewById<TextView>(R.id.dockside_pickup_po_number)
    private val orderDateView = rootView.findViewById<TextView>(R.id.dockside_pickup_order_date)
    private val alreadyRequestedView = rootView.findViewById<TextView>(R.id.dockside_pickup_already_requested)
    private val checkBox = rootView.findViewById<AppCompatCheckBox>(R.id.dockside_pickup_checkbox)
    private val paymentView = rootView.findViewById<TextView>(R.id.dockside_pickup_payment)
    private val detailsButton = rootView.findViewById<ImageButton>(R.id.dockside_pickup_order_details_image_button)

    /**
     * Holds the checkbox subscriptions made in `bindStatus`; it is public, so code holding this
     * holder can clear it.
     */
    val disposables = CompositeDisposable();


    fun bind(context: Activity, order: Order?, isSelectable: Boolean) {
        // A null order, or one without dockside data, counts as not requested and not cash-due.
        val previouslyRequested = order?.dockside?.isSelected() ?: false
        val cashDue : Boolean = order?.isCashDue() ?: false
        applyTypefaces()

        orderNumberView.text = order?.orderId
        poNumberView.text = order?.poNumber
        orderDateView.text = AppUtils.formatApiDate(context, order?.createDate)
        bindStatus(context, previouslyRequested, order, isSelectable)

        // The else branch empties the label so a row reused from an unpaid order doesn't keep the
        // unpaid text.
        if (cashDue) {
            paymentView.setText(R.string.dockside_pickup_order_unpaid)
            paymentView.setTextColor(ContextCompat.getColor(context, R.color.error_message_container_error))
        } else {
            paymentView.setText("")
        }

        // With a null order the click does nothing.
        detailsButton.setOnClickListener { order?.let { detailSelectionSubject.onNext(it) } }
    }

    /**
     * Already-requested wins over `isSelectable`: such a row never shows the checkbox, even when
     * selection is allowed.
     */
    private fun bindStatus(activity : Activity, previouslyRequested: Boolean, order: Order?, isSelectable: Boolean) {
          if (previouslyRequested) {
              alreadyRequestedView.visibility = View.VISIBLE
              checkBox.visibility = View.GONE

              val requestor = order?.dockside?.requestor
              alreadyRequestedView.text = activity.getString(R.string.dockside_pickup_order_previously_requested, requestor)
              container.isClickable = false
          } else if (isSelectable) {
              alreadyRequestedView.visibility = View.GONE
              checkBox.visibility = View.VISIBLE
              // Set before the subscription below exists, so restoring the saved state is not
              // reported as a change.
              checkBox.setChecked(order?.selected ?: false)
              container.isClickable = true
              // A row tap toggles the checkbox, which reaches the subscribers through the
              // checked-change stream like a direct tap.
              container.setOnClickListener { checkBox.setChecked(!checkBox.isChecked) }

          } else {
              alreadyRequestedView.visibility = View.GONE
              checkBox.visibility = View.GONE
              container.isClickable = false
          }


          // RxBinding's `checkedChanges` emits the current state on subscribe; `skip(1)` drops
          // that value, so only later changes update the order and reach `selectionSubject`.
          val checkboxSelectionSubscription = RxCompoundButton.checkedChanges(checkBox)
              .skip(1L)
              .subscribe(Consumer<Boolean> { checked ->

                  order?.selected = checked
                  selectionSubject.onNext(checked)
              })

        checkboxSelectionSubscription.addTo(disposables)
      }



    /**
     * Regular typeface for the order fields, bold for the already-requested label.
     */
    private fun applyTypefaces() {
        orderNumberView.typeface = typeface
        poNumberView.typeface = typeface
        orderDateView.typeface = typeface
        paymentView.typeface = typeface
        alreadyRequestedView.typeface = boldTypeface
    }
}
