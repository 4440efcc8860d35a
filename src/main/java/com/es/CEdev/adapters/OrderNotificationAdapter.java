/*
 * Shows a list of OrderTarget entries in three row kinds, chosen by each entry's handler: a switch
 * row for ORDER_NOTIFICATION_OPTION, an SmsNotificationHolder row with a switch and a text field
 * for ORDER_NOTIFICATION_TYPE, and a header row for any other handler. getItemViewType maps the
 * handler to 1, 3 or 2, and onCreateViewHolder and onBindViewHolder branch on those same numbers.
 * Switch rows subscribe to checked changes through RxBinding and write each value into the entry's
 * version option. onViewRecycled cancels these subscriptions, and the SMS holder's, so a reused
 * view stops writing into the entry it showed before.
 */
package com.es.CEdev.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.adapters.cards.SmsNotificationHolder;
import com.es.CEdev.enums.ItemType;
import com.es.CEdev.models.list.OrderTarget;
import com.es.CEdev.models.notification.NotificationOption;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.List;

public class OrderNotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<OrderTarget> items;
    private Activity activity;
    private Typeface typeface;

    /**
     * View type for switch rows; SMS rows use 3 and header rows use 2, written as literals in the
     * three methods.
     */
    private final int SWITCH_HOLDER_ID = 1;

    public OrderNotificationAdapter(Activity activity, List<OrderTarget> items) {
        this.activity = activity;
        this.items = items;
        this.typeface = RobotoTypefaces.getRegular(activity);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The numbers compared here must match what getItemViewType returns; any number other than
        // 1 or 3 gets a header row.
        if (viewType == SWITCH_HOLDER_ID) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.express_order_notification_switch_item, parent, false);
            return new OrderSwitchViewHolder(itemView);
        } else if (viewType == 3) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.express_order_notification_switch_and_input_text_item, parent, false);
            return new SmsNotificationHolder(activity, itemView, typeface, true);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.express_order_notification_header_item, parent, false);
            return new OrderHeaderViewHolder(itemView);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);

        if (viewType == SWITCH_HOLDER_ID) {
            OrderSwitchViewHolder switchHolder = (OrderSwitchViewHolder) holder;
            switchHolder.bind();
        } else if (viewType == 3) {
            SmsNotificationHolder smsNotificationHolder = (SmsNotificationHolder) holder;
            // The entry is found through the holder's own adapter position rather than the
            // position argument, as the other holders' bind methods also do.
            int pos = smsNotificationHolder.getAdapterPosition();
            smsNotificationHolder.bind(items.get(pos).getGroup());
        } else {
            OrderHeaderViewHolder headerHolder = (OrderHeaderViewHolder) holder;
            headerHolder.bind();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position).getHandler() == ItemType.ORDER_NOTIFICATION_OPTION) {
            return SWITCH_HOLDER_ID;
        } else if (items.get(position).getHandler() == ItemType.ORDER_NOTIFICATION_TYPE) {
            return 3;
        }
        // Covers every other handler value, so unknown kinds still get a header row rather than a
        // failure.
        return 2;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Cancelling here ends the bindings made in bind, so events from the reused view no longer
        // reach the entry it showed before.
        if (holder instanceof SmsNotificationHolder) {
            SmsNotificationHolder smsNotificationHolder = (SmsNotificationHolder) holder;
            smsNotificationHolder.switchSubscription.unsubscribe();
            smsNotificationHolder.phoneSubscription.unsubscribe();
        }
        if (holder instanceof OrderNotificationAdapter.OrderSwitchViewHolder) {
            OrderSwitchViewHolder switchHolder = (OrderSwitchViewHolder) holder;
            switchHolder.subscription.unsubscribe();
        }
    }

    public class OrderSwitchViewHolder extends RecyclerView.ViewHolder {
        private SwitchCompat switchView;
        private rx.Subscription subscription;

        public OrderSwitchViewHolder(@NonNull View itemView) {
            super(itemView);
            switchView = itemView.findViewById(R.id.express_order_notifications_switchCompat);
            switchView.setTypeface(typeface);
        }

        /**
         * The title and selected state come from the OrderTarget's version option first. The
         * binding is attached only after that.
         */
        public void bind() {
            // The entry is looked up by the holder's current adapter position each time the holder
            // is bound.
            int pos = getAdapterPosition();
            NotificationOption item = items.get(pos).getVersion();
            switchView.setText(item.title);
            // The checked state is set before subscribing. RxBinding's checkedChanges emits the
            // current state as soon as it is subscribed, so the first value written back equals
            // item.selected and the option is left as it was.
            switchView.setChecked(item.selected);

            //Binding
            subscription = com.jakewharton.rxbinding.widget.RxCompoundButton.checkedChanges(switchView)
                    .subscribe(createCheckedBinding(item));
        }

        /**
         * Every value received is written straight into orderSetting.selected. The option, not the
         * view, keeps the switch state when rows are recycled.
         */
        private rx.functions.Action1<Boolean> createCheckedBinding(final NotificationOption orderSetting) {
            return new rx.functions.Action1<Boolean>() {
                @Override
                public void call(Boolean value) {
                    orderSetting.selected = value;
                }
            };
        }
    }

    public class OrderHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView headerText;

        public OrderHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.express_order_notifications_header);
        }

        public void bind() {
            int pos = getAdapterPosition();
            OrderTarget item = items.get(pos);
            // The entry's key is used as a string resource id for the header text.
            headerText.setText(activity.getString(item.getKey()));
        }
    }
}
