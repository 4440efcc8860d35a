/*
 * Adapts a list of Order objects into a RecyclerView that mixes header rows and order rows.
 * getItemViewType marks an order as a header when getPosition() is non-null, onCreateViewHolder
 * inflates the matching layout, and onBindViewHolder casts the holder and calls its bind. Order
 * rows show the formatted request date, the item count and a status text coloured by the status
 * code. A tap on an order row pushes that Order to itemClicks. Header rows show the string
 * resource whose id getPosition() returns.
 */
package com.es.CEdev.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.models.inventory.job.Order;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.ShoppingListActionStrings;

import java.util.List;

public class TruckShoppingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Activity activity;
    private List<Order> items;
    private ReplenishmentList listener;
    private Typeface typeface;
    /**
     * Emits the Order of each tapped order row; as a PublishSubject it only delivers taps made
     * after a subscriber attaches.
     */
    public rx.subjects.PublishSubject<Order> itemClicks;


    public TruckShoppingListAdapter(Activity activity, List<Order> items, ReplenishmentList listener) {
        this.items = items;
        this.activity = activity;
        this.listener = listener;
        // Loaded once here and shared by the text views of every holder this adapter creates.
        this.typeface = RobotoTypefaces.getRegular(activity);
        this.itemClicks = rx.subjects.PublishSubject.create();
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder{
        TextView dateText,amountText, actionText;
        ConstraintLayout container;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            actionText = itemView.findViewById(R.id.truck_shopping_list_action_text);
            dateText = itemView.findViewById(R.id.truck_shopping_list_date);
            amountText = itemView.findViewById(R.id.truck_shopping_list_amount);
            container = itemView.findViewById(R.id.truck_shopping_list_item_container);
            applyTypefaces();
        }

        private void applyTypefaces(){
            dateText.setTypeface(typeface);
            actionText.setTypeface(typeface);
            amountText.setTypeface(typeface);
        }

        /**
         * Reads the row from getAdapterPosition() rather than a passed position, so it must run
         * while the holder is bound, as it does from onBindViewHolder.
         */
        public void bind() {
            int position = getAdapterPosition();
            Order order = items.get(position);
            String date = AppUtils.formatApiDateTimeUtc(activity, order.requestDate);
            dateText.setText(date);
            String amount = Integer.toString(order.itemCount);
            amountText.setText(amount);
            ShoppingListActionStrings actionStrings = new ShoppingListActionStrings(activity);
            actionText.setText(order.formatStatus(actionStrings));
            applyStatusStyle(order);

            // The listener is replaced on every bind, so a reused holder emits the order from its
            // latest bind, not its first.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClicks.onNext(order);
                }
            });
        }

        /**
         * The code is lowercased first, so "P" and "p" style alike; a code not listed here sets no
         * colours and keeps whatever the views already show.
         */
        private void applyStatusStyle(Order order) {
            // The amount text's background is tinted in place; it serves as the count bubble whose
            // colour follows the status.
            Drawable drawable = amountText.getBackground();
            switch (order.status.toLowerCase()) {
                case "m":
                    applyStyle(drawable, R.color.dark_red_bubble, R.color.dark_red_bubble, R.color.white);
                    break;
                case "p":
                    applyStyle(drawable, R.color.claim_supersedes_link_color, R.color.green, R.color.white);
                    break;
                case "w":
                    applyStyle(drawable, R.color.claim_supersedes_link_color, R.color.dark_red_bubble, R.color.white);
                    break;
                case "a":
                    applyStyle(drawable, R.color.claim_supersedes_link_color, R.color.yellow_warning_pop_ups, R.color.white);
                    break;
                case "r":
                case "t":
                case "o":
                case "3":
                case "x":
                    applyNeutralStyle(drawable);
                    break;
                default:
                    break;
            }
        }

        /**
         * textStatus colours the status text, bgStatus tints the amount bubble and textAmount
         * colours the count, each given as a colour resource id.
         */
        private void applyStyle(Drawable drawable, int textStatus, int bgStatus, int textAmount) {
            actionText.setTextColor(ContextCompat.getColor(activity, textStatus));
            AppUtils.tintDrawable(activity, drawable, bgStatus);
            amountText.setTextColor(ContextCompat.getColor(activity, textAmount));
        }

        private void applyNeutralStyle(Drawable drawable) {
            actionText.setTextColor(ContextCompat.getColor(activity, R.color.gray));
            AppUtils.tintDrawable(activity, drawable, R.color.gray_common_light);
            amountText.setTextColor(ContextCompat.getColor(activity, R.color.black));
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder{
        private TextView headerText;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            headerText = itemView.findViewById(R.id.truck_shopping_list_header);
        }

        public void bind() {
            int position = getAdapterPosition();
            Order order = items.get(position);
            // getPosition() is used here as a string resource id, so a header order must carry a
            // valid one or getString fails.
            headerText.setText(activity.getString(order.getPosition()));
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        // Type 2 comes from getItemViewType for header orders; every other type falls through to
        // the order row layout.
        if(viewType == 2) {
             view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.truck_shopping_list_item_header, parent, false);
             return new HeaderViewHolder(view);
        }
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.truck_shopping_list_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Type 1 is an order row; anything else is treated as a header, matching the two values
        // getItemViewType returns.
        if(getItemViewType(position) == 1){
            ((ItemViewHolder) holder).bind();
        } else {
            ((HeaderViewHolder) holder).bind();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, an order whose getPosition() returns a resource id renders as a header (2),
        // and one returning null renders as an order row (1).
        return items.get(position).getPosition() != null ? 2 : 1;
    }
}
