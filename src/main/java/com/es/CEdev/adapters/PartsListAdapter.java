/*
 * Shows a parts list in a RecyclerView, where each ListEntry's target picks one of four row kinds:
 * a search row, a special-instructions row, an express order row or a stock pick row.
 * getItemViewType maps the entry's target to a view type number. onCreateViewHolder builds the
 * holder for that number, and onBindViewHolder casts the holder back and fills it from the same
 * entry. The search row is kept in one shared field, so the keyboard helper and getSearchHolder
 * reach it directly, and its text changes are handed to the externally assigned searchFilter. Taps
 * on an order's status area are published on clickSubject, and pickMode only changes the quantity
 * label of stock rows.
 */
package com.es.CEdev.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.es.Baker.R;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.customViews.SwipeRevealLayout;
import com.es.CEdev.enums.ListItemType;
import com.es.CEdev.fragments3.StepProgressView;
import com.es.CEdev.models.inventory.ListEntry;
import com.es.CEdev.models.inventory.OrderItem;
import com.es.CEdev.models.list.LifeCycleStep;
import com.es.CEdev.models.list.Order;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

public class PartsListAdapter extends ListAdapter {

    /**
     * Lets the list diff work out changes when a new list is submitted: entries with the same id
     * count as the same row, and equals decides whether that row must be rebound.
     */
    public static final DiffUtil.ItemCallback<ListEntry> DIFF_CALLBACK = new DiffUtil.ItemCallback<ListEntry>() {

        @Override
        public boolean areItemsTheSame(@NonNull ListEntry oldItem, @NonNull ListEntry newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(@NonNull ListEntry oldItem, @NonNull ListEntry newItem) {
            return oldItem.equals(newItem);
        }

    };

    private boolean pickMode;
    private Activity activity;
    public Filterable searchFilter;
    public PublishSubject<Order> clickSubject;

    private RecyclerView.ViewHolder searchHolder;

    /**
     * Routes the base class's untyped item lookup through getItemAt, so both return the same entry
     * for a position.
     */
    @Override
    protected Object getItem(int position) {
        return getItemAt(position);
    }

    /**
     * Only show == true does anything. It focuses the search field, then posts the keyboard
     * request to the field's message queue so it runs after the focus change is handled. It casts
     * searchHolder, so the search row must already have been created; passing false leaves focus
     * and keyboard as they are.
     */
    public void showSearchKeyboard(boolean show) {
        if (show) {
            SearchHolder holder = (SearchHolder) searchHolder;
            holder.searchEdit.requestFocus();
            holder.searchEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(((SearchHolder) searchHolder).searchEdit, 0);
                }
            }, 0);
        }
    }

    /**
     * The activity is kept for the resources and system services every holder uses. The regular
     * typeface is loaded once here and shared by all rows.
     */
    public PartsListAdapter(Activity activity, boolean pickMode) {
        super(DIFF_CALLBACK);
        this.activity = activity;
        this.pickMode = pickMode;
        typeface = RobotoTypefaces.getRegular(activity);
        clickSubject = PublishSubject.create();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type numbers come from getItemViewType: 0 is the search row, 3 special instructions
        // and 2 an express order. Any other number gets a stock pick row.
        if (viewType == 0) {
            // The search row is created once and reused
            if (searchHolder == null) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.parts_list_search_component, parent, false);
                searchHolder = new SearchHolder(view, typeface);
                return searchHolder;
            }

            return this.searchHolder;
        } else if (viewType == 3) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.truck_shopping_list_special_instructions, parent, false);
            return new SpecialInstructionsHolder(view, typeface);
        } else if ( viewType == 2){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.express_order_row, parent, false);
            return new ExpressOrderHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout. stock_list_item_to_be_picked, parent, false);
            return new StockPickHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Each holder was created by onCreateViewHolder for this same view type, so each cast
        // matches the class built for it.
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            ((StockPickHolder)holder).bind(getItemAt(position));
        } else if (viewType == 0) {
            // The search row takes no data from its entry. Passing false means binding it does not
            // touch focus or the keyboard.
            showSearchKeyboard(false);
        } else if (viewType == 3) {
            ((SpecialInstructionsHolder)holder).bind(getItemAt(position));
        } else if ( viewType == 2){
            ((ExpressOrderHolder)holder).bind(getItemAt(position));
        }
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Checks the entry's target against three types in turn. Any other target falls through to
        // type 1, the stock pick row.
        if (getItemAt(position).getTarget() == ListItemType.FILTERITEM) {
            return 0;
        } else if (getItemAt(position).getTarget() == ListItemType.SPECIALINSTRUCTIONS) {
            return 3;
        } else if (getItemAt(position).getTarget() == ListItemType.ORDERITEM){
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Gives typed access to the entry at a position in the current list. The cast assumes the
     * submitted list holds only ListEntry objects.
     */
    protected ListEntry getItemAt(int position) {
        return (ListEntry) super.getItem(position);
    }

    /**
     * Regular Roboto face set in the constructor and read by every holder.
     */
    private Typeface typeface;

    /**
     * Row at type 0 that feeds typed text into searchFilter and switches between a clear button
     * and a barcode button.
     */
    public class SearchHolder extends RecyclerView.ViewHolder {

        public ImageView clearButton;
        public ImageView barcodeButton;
        public EditText searchEdit;

        public SearchHolder(View view, Typeface typeface) {
            super(view);

            searchEdit = ((EditText)view.findViewById(R.id.et_parts_list_search));
            searchEdit.setHint(activity.getResources().getString(R.string.scan_and_stock_search_component_hint_text));
            searchEdit.setTypeface(typeface);
            searchEdit.clearFocus();

            clearButton = ((ImageView)view.findViewById(R.id.ib_entitlement_clean_text));
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires the text-change stream, which resets the buttons and
                    // the filter, and then the keyboard is closed.
                    searchEdit.setText("");
                    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            });

            barcodeButton = ((ImageView)view.findViewById(R.id.ib_entitlement_barcode_reader));
            // The field starts empty, so the barcode button shows and the clear button is hidden
            // until text is typed.
            clearButton.setVisibility(View.GONE);
            barcodeButton.setVisibility(View.VISIBLE);

            // Each text change is turned into a String, except the first value RxTextView emits on
            // subscribe, and is dropped if it equals the previous one. searchFilter must be
            // assigned before the first real edit arrives.
            RxTextView.textChanges(searchEdit)
                    .skip(1)
                    .map(new Func1<CharSequence, String>() {
                        @Override
                        public String call(CharSequence charSequence) {
                            return charSequence.toString();
                        }
                    })
                    .distinctUntilChanged()
                    .subscribe(new Action1<String>() {
                        @Override
                        public void call(String newFilter) {
                            // Whitespace-only text counts as empty. Typing three spaces hides the
                            // clear button, shows the barcode button and filters with an empty
                            // string, while text such as " ab " is passed to the filter untrimmed.
                            if (newFilter.trim().length() > 0) {
                                searchFilter.getFilter().filter(newFilter);
                                clearButton.setVisibility(View.VISIBLE);
                                barcodeButton.setVisibility(View.GONE);
                            } else {
                                clearButton.setVisibility(View.GONE);
                                barcodeButton.setVisibility(View.VISIBLE);
                                searchFilter.getFilter().filter("");
                            }
                        }
                    });

            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The search action only closes the keyboard. Returning false leaves the event
                    // for other handling.
                    if(actionId == EditorInfo.IME_ACTION_SEARCH){
                        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Row at type 2 showing the Order from the entry's payload: its name, date, number, a status
     * line and a step progress bar built from the order's life cycle.
     */
    class ExpressOrderHolder extends RecyclerView.ViewHolder {

        private TextView statusText;
        private TextView dateText;
        private TextView numberText;
        private LinearLayout stepBarContainer;
        private TextView nameText;
        private FrameLayout statusContainer;
        private SwipeRevealLayout swipeLayout;

        public ExpressOrderHolder(@NonNull View itemView) {
            super(itemView);
            swipeLayout = itemView.findViewById(R.id.express_order_row_container);
            // setSetLockDrag receives true whenever AppConfig.isNotificationsEnabled is false.
            swipeLayout.setSetLockDrag(!AppConfig.isNotificationsEnabled);
            statusContainer = itemView.findViewById(R.id.express_order_status_container);
            statusText = itemView.findViewById(R.id.tv_express_order_status);
            stepBarContainer = itemView.findViewById(R.id.ll_step_bar_container);
            nameText = itemView.findViewById(R.id.tv_express_order_name);
            dateText = itemView.findViewById(R.id.tv_express_order_date);
            numberText = itemView.findViewById(R.id.tv_express_order_number);

            applyFonts();
        }

        public void applyFonts() {
            statusText.setTypeface(PartsListAdapter.this.typeface);
            numberText.setTypeface(PartsListAdapter.this.typeface);
            nameText.setTypeface(PartsListAdapter.this.typeface);
            dateText.setTypeface(PartsListAdapter.this.typeface);
        }

        public void bind(ListEntry listEntry) {
            final Order order = listEntry.getPayload();
            List<LifeCycleStep> lifeCycle = order.lifeCycle;

            // A null or empty life cycle makes statusOk true. The cancelled status text is then
            // shown in red, and any step bar left from an earlier bind of this recycled row is
            // cleared.
            boolean statusOk = lifeCycle == null || lifeCycle.isEmpty();

            if(statusOk){
                statusText.setText(activity.getResources().getString(R.string.express_orders_cancelled_status));
                statusText.setTextColor(activity.getResources().getColor(R.color.red));
                statusText.setVisibility(View.VISIBLE);
                stepBarContainer.removeAllViews();
            } else {
                // Otherwise a new StepProgressView is built from the steps, and its view replaces
                // whatever the container held.
                List<StepProgressView.StepItem> listItems = toListItems(lifeCycle);
                StepProgressView progressView = new StepProgressView(activity, listItems, false);
                stepBarContainer.removeAllViews();
                stepBarContainer.addView(progressView.statusView);
                String pickUpStatus = order.customerOrderPickupStatus;

                // With no pickup status, the order status is written but hidden. A non-empty
                // pickup status is shown in red instead.
                if (pickUpStatus == null || pickUpStatus.isEmpty()) {
                    statusText.setText(order.customerOrderStatus);
                    statusText.setVisibility(View.GONE);
                } else {
                    statusText.setText(pickUpStatus);
                    statusText.setTextColor(activity.getResources().getColor(R.color.red));
                    statusText.setVisibility(View.VISIBLE);
                }
            }
            nameText.setText(order.poNumber);
            dateText.setText(AppUtils.formatApiDate(activity, order.createDate));
            numberText.setText(activity.getString(R.string.express_orders_card_order_number_without_text_format, order.orderId));

            // The listener is replaced on every bind, so a click always publishes the order this
            // holder currently shows.
            statusContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickSubject.onNext(order);
                }
            });
        }



    }

    /**
     * Maps each life-cycle step to a step item in the same order. Each item takes the step's
     * display name and completed flag, with an empty string as the first argument.
     */
    private List<StepProgressView.StepItem> toListItems(List<LifeCycleStep> steps) {
        List<StepProgressView.StepItem> result = new ArrayList<>();
        for(LifeCycleStep step : steps){
            String name = step.displayName;
            boolean isDone = step.completed;
            StepProgressView.StepItem stepItem = new StepProgressView.StepItem("", name, isDone);
            result.add(stepItem);
        }

        return result;
    }

    /**
     * Row at type 1 showing the OrderItem from the entry's item state. The quantity field is
     * display-only and the checkbox is hidden.
     */
    class StockPickHolder extends RecyclerView.ViewHolder {

        private CheckBox checkbox;
        private TextView binLocationText;
        private TextView productNameText;
        private TextView originalQuantityText;
        private TextView productIdText;
        private TextView quantityPickedText;
        private TextView truckWarehouseText;
        private EditText quantityEdit;
        private ConstraintLayout rowLayout;

        public StockPickHolder(@NonNull View itemView) {
            super(itemView);
            checkbox = itemView.findViewById(R.id.stock_list_to_be_picked_checkbox);
            productIdText = itemView.findViewById(R.id.stock_list_to_be_picked_product_id_title);
            productNameText = itemView.findViewById(R.id.stock_list_to_be_picked_product_name_title);
            truckWarehouseText = itemView.findViewById(R.id.package_text_view_truck_warehouse_list);
            quantityPickedText = itemView.findViewById(R.id.stock_list_to_be_picked_product_qty_picked);
            quantityEdit = itemView.findViewById(R.id.stock_list_item_quantity_to_be_pick_edit_text);
            rowLayout = itemView.findViewById(R.id.stock_list_to_be_picked_row);
            quantityEdit.setEnabled(false);
            checkbox.setVisibility(View.GONE);
            originalQuantityText = itemView.findViewById(R.id.stock_list_to_be_picked_original_qty_picked);
            binLocationText = itemView.findViewById(R.id.stock_list_to_be_picked_bin_location);

            applyFonts();
        }

        private void applyFonts() {
            productIdText.setTypeface(PartsListAdapter.this.typeface);
            productNameText.setTypeface(PartsListAdapter.this.typeface);
            quantityPickedText.setTypeface(PartsListAdapter.this.typeface);
            quantityEdit.setTypeface(PartsListAdapter.this.typeface);
            originalQuantityText.setTypeface(PartsListAdapter.this.typeface);
            binLocationText.setTypeface(PartsListAdapter.this.typeface);
            truckWarehouseText.setTypeface(PartsListAdapter.this.typeface);
        }

        private void bind(ListEntry listEntry) {
            OrderItem item = listEntry.getItemState();
            productIdText.setText(item.getBinOrCustomerCode());
            productNameText.setText(item.getDisplayName());

            bindBinLocation(item);
            disableIfEmpty(item);

            // pickMode only selects the label the quantity gets. The value shown is the item's
            // order quantity either way.
            int textId = pickMode
                    ? R.string.scan_truck_shopping_list_to_be_picked_quantity
                    : R.string.scan_truck_shopping_list_order_quanitty ;
            quantityPickedText.setText(textId);
            String quantityToBePickedString = String.valueOf(item.getItemOrderQuantity());
            quantityEdit.setText(quantityToBePickedString);

            // Multi-unit items show their purchasing unit quantity through the package string.
            // Other items hide that text, so a recycled row does not keep an old value.
            if(item.isMultiUnit()){
                String packageQty = String.valueOf(item.getPurchasingUnitQty());
                String multiQtyString = activity.getString(R.string.scan_truck_package, packageQty);
                truckWarehouseText.setText(multiQtyString);
                truckWarehouseText.setVisibility(View.VISIBLE);
            } else {
                truckWarehouseText.setVisibility(View.GONE);
            }
        }

        /**
         * The bin location must be non-null since it is trimmed. A blank value such as "  " hides
         * the label instead of showing an empty one.
         */
        private void bindBinLocation(OrderItem item) {
            String binLocation = item.getBinLocation();
            if (!binLocation.trim().isEmpty()) {
                String binLocationString = activity.getString(R.string.scan_truck_shopping_list_to_be_picked_bin_location, binLocation);
                binLocationText.setText(binLocationString);
                binLocationText.setVisibility(View.VISIBLE);
            } else {
                binLocationText.setVisibility(View.GONE);
            }
        }

        /**
         * A zero order quantity disables the row and fades it to 35% opacity; any other value
         * restores it. Both branches are needed because holders are reused for other items. The
         * quantity must be non-null for intValue.
         */
        private void disableIfEmpty(OrderItem item) {
            if (item.getItemOrderQuantity().intValue() == 0) {
                rowLayout.setEnabled(false);
                rowLayout.setAlpha(0.35f);
            } else {
                rowLayout.setEnabled(true);
                rowLayout.setAlpha(1f);
            }
        }
    }

    /**
     * Row at type 3 whose text is the entry's tag.
     */
    public class SpecialInstructionsHolder extends RecyclerView.ViewHolder {

        private TextView instructionsText;

        public SpecialInstructionsHolder(View view, Typeface typeface) {
            super(view);
            instructionsText = view.findViewById(R.id.special_instructions);
            applyTypeface(typeface);
        }

        private void applyTypeface(Typeface typeface) {
            instructionsText.setTypeface(typeface);
        }

        public void bind(ListEntry listEntry) {
            instructionsText.setText(listEntry.getTag());
        }

    }

    /**
     * Returns null until onCreateViewHolder has created the search row.
     */
    public RecyclerView.ViewHolder getSearchHolder() {
        return searchHolder;
    }
}
