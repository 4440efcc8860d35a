/*
 * Shows a list of lookup entries, after AppUtils.mergeByGroup has merged them, as a RecyclerView
 * of group header rows and key/count rows. Entries with selected set become headers, and all
 * others become simple rows. Binding a header re-emits its entry's enabled flag through the
 * entry's subject, and a header click publishes the toggled flag. Each simple row subscribes to
 * its own entry's subject and collapses to zero height or expands to wrap its content when a value
 * arrives. Holders are not recycled, and a simple row's subscription is dropped when it is rebound
 * or detached.
 */
package com.es.CEdev.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.models.common.LookupEntry;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.List;

/**
 * Adapter class for making dynamically expandable/collapsible list views
 */

public class ExpandableItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for colour and drawable lookups when rows are bound and when chevrons are redrawn.
     */
    private Activity activity;
    /**
     * Regular Roboto face, shared by the text views of both holder types.
     */
    private Typeface typeface;
    private List<LookupEntry> items;

    public ExpandableItemAdapter(Activity activity, List<LookupEntry> data) {
        this.activity = activity;
        typeface = RobotoTypefaces.getRegular(activity);
        // Every position used by this adapter indexes this merged list, not the list passed in.
        items =  AppUtils.mergeByGroup(data);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // view type 1 is a group header, every other type is a simple key/value row
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, which returns 1 for a selected entry and 2
        // otherwise, so anything other than 1 gets the key/value layout.
        if (viewType != 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item_key_value_unbalanced, parent, false);
            return new SimpleViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_list_header, parent, false);
        return new HeaderViewHolder(view, typeface);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final int type = getItemViewType(position);
        // Keeps this holder out of the reuse pool, since the subscription made below captures this
        // position and this holder's view.
        holder.setIsRecyclable(false);
        if (type == 1) {
            final HeaderViewHolder hholder = ((HeaderViewHolder)holder);
            hholder.titleText.setText(items.get(position).name);
            // The click handler only toggles when expandable is true, so a header whose entry is
            // not visible never publishes.
            hholder.expandable = items.get(position).visible;
            // The chevron is hidden unless the entry is visible, and it points up when enabled;
            // this also sets the holder's expanded flag to enabled.
            hholder.updateChevron(items.get(position).visible,
                    items.get(position).enabled);
            // Re-emits the stored enabled flag on every bind so subscribers receive the current
            // state again after scrolling.
            items.get(position).getSubject().onNext(items.get(position).enabled);
            if (items.get(position).expanded) {
                hholder.setAmount(items.get(position).rank);
            }
        } else if (type == 2) {
            ((SimpleViewHolder)holder).valueText.setText(String.valueOf(items.get(position).count));
            // For example, a count of 3 is shown in the in-stock colour, while 0 or a negative
            // count is shown in red.
            if (items.get(position).count > 0) {
                ((SimpleViewHolder)holder).valueText.setTextColor(AppUtils.getColorCompat(activity, R.color.inventory_highlight_in_stock));
            } else {
                ((SimpleViewHolder)holder).valueText.setTextColor(AppUtils.getColorCompat(activity, R.color.red));
            }
            ((SimpleViewHolder)holder).keyText.setText(items.get(position).key);
            final SimpleViewHolder sholder = (SimpleViewHolder) holder;
            // A holder bound again must stop listening to the earlier subject before it subscribes
            // anew.
            if (sholder.subscription != null) {
                sholder.subscription.unsubscribe();
            }
            // The emitted value is cast to Boolean, so only Boolean values may be pushed through
            // the subject.
            sholder.subscription = items.get(position).getSubject().subscribe(new rx.functions.Action1() {

                @Override
                public void call(Object o) {
                    // expand or reduce height to 0 if enabled or not
                    Boolean isEnabled = (Boolean) o;
                    // Writes the flag back into the entry, so the next bind re-emits the same
                    // state.
                    items.get(position).enabled = isEnabled;
                    RecyclerView.LayoutParams params  = (RecyclerView.LayoutParams) (holder.itemView
                            .getLayoutParams());
                    // A height of 0 hides the row but keeps it in the adapter; WRAP_CONTENT shows
                    // it again.
                    params.height =  isEnabled ? RecyclerView.LayoutParams.WRAP_CONTENT : 0;
                    holder.itemView.setLayoutParams(params);
                }
            });
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Only simple rows hold subscriptions; clearing the field to null means the next bind
        // starts without one.
        if (holder instanceof SimpleViewHolder) {
            SimpleViewHolder sholder = (SimpleViewHolder) holder;
            if (sholder.subscription != null) {
                sholder.subscription.unsubscribe();
                sholder.subscription = null;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // only show header or simple cell based on main category
        if (items.get(position).selected) {
            // Selected entries are headers (1); every other entry is a key/value row (2).
            return 1;
        } else{
            return 2;
        }
    }

    /**
     * The non-header element holder type
     */
    public class SimpleViewHolder extends RecyclerView.ViewHolder {

        public TextView keyText;
        public TextView valueText;
        /**
         * The live subscription to the entry's subject, or null when none is held.
         */
        private rx.Subscription subscription;

        public SimpleViewHolder(View parent) {
            super(parent);
            keyText = (TextView) parent.findViewById(R.id.listview_item_simple_key_text);
            valueText = (TextView) parent.findViewById(R.id.listview_item_simple_value_text);
            applyTypeface();
        }

        private void applyTypeface() {
            valueText.setTypeface(typeface);
            keyText.setTypeface(typeface);
        }

    }

    /**
     * The header with an expand/collapse button
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        /**
         * Copied from the entry's visible flag on bind and checked by the click handler.
         */
        public boolean expandable;
        /**
         * Tracks the direction the chevron currently shows; updateChevron and the click handler
         * keep it in step.
         */
        private boolean expanded;
        public TextView titleText;
        public TextView amountText;
        public RelativeLayout actionContainer;
        public ImageView chevron;

        public HeaderViewHolder(View parent, Typeface typeface) {
            super(parent);
            titleText = (TextView) parent.findViewById(R.id.tv_header_text);
            titleText.setTypeface(typeface);
            amountText = (TextView) parent.findViewById(R.id.tv_availability_burble_amount);
            amountText.setTypeface(typeface);
            actionContainer = (RelativeLayout) parent.findViewById(R.id.rl_info_dropdown_action_container);
            // The dropdown container is forced visible whatever the layout sets, so it can take
            // clicks.
            actionContainer.setVisibility(View.VISIBLE);
            chevron = (ImageView) parent.findViewById(R.id.ib_dropdown_action);

            actionContainer.setOnClickListener(new View.OnClickListener() {

                // emit enabled state of viewholder
                @Override
                public void onClick(View view) {
                    // On a click the handler reads the current adapter position, publishes the
                    // inverse of expanded, stores the same value in the entry's enabled flag,
                    // flips the local flag and redraws the chevron.
                    if (expandable) {
                        int position = getAdapterPosition();
                        items.get(position).publish(!expanded);
                        items.get(position).enabled = !expanded;
                        expanded = !expanded;
                        updateChevron(expandable, expanded);
                    }
                }
            });
        }

        /**
         * Bind passes the entry's visible and enabled flags, so expanded always mirrors the
         * entry's enabled flag after a bind.
         */
        public void updateChevron(boolean expandable, boolean expanded) {
            this.expanded = expanded;
            chevron.setImageDrawable(AppUtils.getDrawableCompat(activity, expanded ? R.drawable.chevron_up_2 : R.drawable.chevron_down_2));
            chevron.setVisibility(expandable ? View.VISIBLE : View.GONE);
        }

        /**
         * Only bind calls this, and only for expanded entries; nothing here hides the amount
         * again.
         */
        public void setAmount(int amount) {
            amountText.setText(String.valueOf(amount));
            amountText.setVisibility(View.VISIBLE);
        }
    }


}
