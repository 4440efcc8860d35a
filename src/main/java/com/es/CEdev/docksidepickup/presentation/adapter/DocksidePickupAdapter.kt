/*
 * Fills a RecyclerView from a list of dockside pickup models and turns each row type into one of
 * three view types: order rows, SMS notification rows, and header rows. onCreateViewHolder
 * inflates the layout for a view type. onBindViewHolder looks up the model again by the holder's
 * adapter position and binds it, with the branch and region details for headers. Every order
 * holder shares two subjects owned by the adapter, so outside code can watch loading state and
 * orders coming from any order row. Holder subscriptions are released when a holder is recycled.
 */
package com.es.CEdev.docksidepickup.presentation.adapter

import android.app.Activity
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.es.Baker.R
import com.es.CEdev.adapters.cards.SmsNotificationHolder
import com.es.CEdev.docksidepickup.model.DocksidePickupModel
import com.es.CEdev.docksidepickup.model.RowType
import com.es.CEdev.docksidepickup.presentation.cards.DocksidePickupViewHolder
import com.es.CEdev.docksidepickup.presentation.cards.PickupOrderViewHolder
import com.es.CEdev.models.list.Order
import com.es.CEdev.utils.RobotoTypefaces
import io.reactivex.subjects.BehaviorSubject

/**
 * The branch and region values are fixed at construction and passed to every header row. Changing
 * them needs a new adapter.
 */
class DocksidePickupAdapter(private val context: Activity,
                            private val docksidePickupModels: List<DocksidePickupModel>,
                            private val branchId: String,
                            private val branchName: String,
                            private val branchPhoneNumber: String,
                            private val regionCode: String?,
                            private val countryCode: String?): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    companion object {
        const val DOCKSIDE_PICKUP_ORDER = 1
        const val DOCKSIDE_PICKUP_HEADER = 2
        const val DOCKSIDE_PICKUP_SMS = 3
    }

    /**
     * Both fonts are loaded once per adapter and shared by all holders instead of being loaded for
     * each row.
     */
    private val regularFont: Typeface = RobotoTypefaces.getRegular(context)
    private val boldFont: Typeface = RobotoTypefaces.getBold(context)

    /**
     * Starts as false, so a new subscriber gets an initial loading state before any row emits.
     */
    val loadingSubject = BehaviorSubject.createDefault(false)
    /**
     * Has no initial value, so subscribers get nothing until an order row emits. After that, each
     * new subscriber gets the latest order.
     */
    val orderSubject = BehaviorSubject.create<Order>()

    override fun getItemCount() = docksidePickupModels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when(viewType) {
            DOCKSIDE_PICKUP_ORDER -> {
                val rowView = LayoutInflater.from(parent.context).inflate(
                    R.layout.dockside_pickup_order_item, parent, false)
                // Every order holder gets the same two subjects, so all order rows emit into one
                // shared stream.
                PickupOrderViewHolder(rowView, loadingSubject, orderSubject, regularFont, boldFont)
            }
            DOCKSIDE_PICKUP_SMS -> {
                val rowView = LayoutInflater.from(parent.context).inflate(
                    R.layout.express_order_notification_switch_and_input_text_item, parent, false)
                // The false flag is passed as the holder's last constructor argument.
                SmsNotificationHolder(context, rowView, regularFont, false)
            }
            else -> {
                // Any view type other than order or SMS gets the header layout, matching the
                // fallback in getItemViewType.
                val rowView = LayoutInflater.from(parent.context).inflate(
                    R.layout.dockside_pickup_header, parent, false)
                DocksidePickupViewHolder(rowView, regularFont, regionCode, countryCode)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when(getItemViewType(position)){
            DOCKSIDE_PICKUP_ORDER -> {
                holder as PickupOrderViewHolder
                // Reads the model by holder.adapterPosition rather than the position parameter.
                // The order row needs its order and its check-in permission.
                val order = docksidePickupModels[holder.adapterPosition].expressOrder
                val checkInAllowed = docksidePickupModels[holder.adapterPosition].isCheckInAllowed
                holder.bind(context, order, checkInAllowed)
            }
            DOCKSIDE_PICKUP_SMS -> {
                holder as SmsNotificationHolder
                // SMS rows bind only the model's notification type.
                val notificationType = docksidePickupModels[holder.adapterPosition].notificationType
                holder.bind(notificationType)
            }
            else -> {
                holder as DocksidePickupViewHolder
                // Header rows get the whole model plus the branch id, name and phone number.
                val docksidePickupModel = docksidePickupModels[holder.adapterPosition]
                holder.bind(context, docksidePickupModel, branchId, branchName, branchPhoneNumber)
            }
        }
    }

    // Every row type other than orders and notification settings is shown as a header
    override fun getItemViewType(position: Int): Int = when (docksidePickupModels[position].rowType) {
        // For example, a DOCKSIDE_NOTIFICATION_TYPE model maps to 3, and any unlisted row type
        // maps to 2.
        RowType.DOCKSIDE_PICKUP_ORDER -> DOCKSIDE_PICKUP_ORDER
        RowType.DOCKSIDE_NOTIFICATION_TYPE -> DOCKSIDE_PICKUP_SMS
        else -> DOCKSIDE_PICKUP_HEADER
    }

    /**
     * Releases a holder's subscriptions before it is reused, so events from its old binding do not
     * reach its new row.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {

        if (holder is PickupOrderViewHolder) {
            holder.disposables.clear()
        }

        if (holder is DocksidePickupViewHolder) {
            holder.disposables.clear()
        }

        // SMS holders keep three separate subscriptions, and each one is unsubscribed on its own.
        if (holder is SmsNotificationHolder) {
            holder.phoneSubscription.unsubscribe()
            holder.switchSubscription.unsubscribe()
            holder.phoneFocusSubscription.unsubscribe()
        }
    }
}
