/*
 * Shows a summary list of scanned stock items in a RecyclerView, with supplier rows, an optional
 * select-all filter row and a footer holding special instructions, a grand total, auto-approve and
 * a save button. Each entry's SelectionType and header flag decide its row type, and the position
 * after the last entry is always the footer. Rows talk to each other through Rx subjects. A
 * checkbox toggle on an item row makes every supplier row recount its unordered items and totals,
 * and those in turn can prompt the footer to recompute the grand total. A quantity edit makes
 * every supplier row refresh its selected total. The owner listens on the public subjects for
 * saves, auto-approve changes and supplier trackers, and a quantity field losing focus submits
 * that row's item through the registration service.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.enums.SelectionType;
import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.product.pricing.PriceInfo;
import com.es.CEdev.models.inventory.ProgressTracker;
import com.es.CEdev.models.inventory.Selection;
import com.es.CEdev.models.inventory.stock.ListItem;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AvailabilityHelper;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.SummaryListHelper;
import com.es.CEdev.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Listeners of every bound row read and write the fields below, so one row's action can change
 * what another row shows.
 */
public class ScanSummaryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Emits the footer save button's view on each tap, after focus has been moved onto the button.
     */
    public rx.subjects.PublishSubject<View> saveButtonClicks;
    /**
     * Emits every value of the footer auto-approve checkbox, including the one RxBinding sends
     * when the footer binds.
     */
    public rx.subjects.PublishSubject<Boolean> autoApproveChanges;
    /**
     * Emits the same scanItemsByKey map instance on each supplier-row bind, so subscribers also
     * see later label and subtitle edits made to the trackers it holds.
     */
    public rx.subjects.PublishSubject<LinkedHashMap<String, ProgressTracker>> summaryItemsChanged;
    /**
     * Each item-row bind appends its dataSubject subscription here, and this class never removes
     * any.
     */
    public List<rx.Subscription> qtySubscriptions = new ArrayList<>();
    /**
     * Each item-row bind appends its metaSubject subscription here, and this class never removes
     * any.
     */
    public List<rx.Subscription> priceSubscriptions = new ArrayList<>();
    private rx.Subscription qtySubscription;
    private rx.Subscription priceSubscription;
    /**
     * Holds only the checkedChanges subscription from the most recent item-row bind; earlier rows'
     * subscriptions are no longer referenced here.
     */
    public rx.Subscription checkedSubscription;
    public rx.Subscription totalPriceSubscription;
    /**
     * Supplier-row subscriptions below also keep only the one from the latest supplier bind.
     */
    public rx.Subscription supplierPriceSubscription;
    public rx.Subscription supplierQtySubscription;
    public rx.Subscription supplierCheckedSubscription;
    private Activity activity;
    private List<Selection> items;
    private Typeface typeface;
    private boolean showAutoApprove;
    /**
     * Read when a footer holder is created to set its checkbox, so a recreated footer shows the
     * last choice.
     */
    private boolean autoApprove;
    /**
     * State of the filter checkbox; while true, quantity edits reselect items by their limits.
     */
    private boolean selectAll;
    private boolean editable;
    /**
     * A PublishSubject, so only rows already bound when a value is sent receive it; nothing is
     * replayed to rows bound later.
     */
    private rx.subjects.PublishSubject<Boolean> checkedChanges;
    /**
     * A BehaviorSubject: a supplier row bound after any checkbox event receives the latest value
     * at once and recounts on bind.
     */
    private rx.subjects.BehaviorSubject<Boolean> itemCheckedChanges;
    /**
     * Also a BehaviorSubject, so a footer bound after a price change shows the grand total
     * immediately.
     */
    private rx.subjects.BehaviorSubject<Boolean> priceChanges;
    private rx.subjects.BehaviorSubject<Boolean> quantityChanges;
    private String orderTitle;
    private String userLabel;
    /**
     * Starting at 1 rather than 0 means a real sum of 0 still counts as a change in
     * supplierRowUpdater, so priceChanges fires before the footer has computed anything.
     */
    private float grandTotal = 1f;
    /**
     * Every row's dataSubject writes here, so it holds the latest value from any row, not the
     * value for a particular row.
     */
    private Object pricingInfo;
    /**
     * Per-position copy of the latest dataSubject value, read by saveListener for that row.
     */
    private final Map<Integer, Object> pricingInfoByPosition = new HashMap<>();
    /**
     * Keyed by supplier key in first-bind order; rebinding the same key replaces the tracker
     * without moving it.
     */
    private LinkedHashMap<String, ProgressTracker> scanItemsByKey;
    /**
     * Unchecking the filter marks every scan item selected, while checking selects only items
     * within their limits. Flags are set before checkedChanges is sent because each row's
     * checkedStateListener reads isSelected in the unchecked case.
     */
    @NonNull
    private rx.functions.Action1<Boolean> selectAllListener = new rx.functions.Action1<Boolean>() {
        @Override
        public void call(Boolean checked) {
            selectAll = checked;
            if (!checked) {
                checkAllScanItems();
            } else {
                syncItemSelection();
            }
            checkedChanges.onNext(checked);
        }
    };
    /**
     * Stores the value first so a footer holder created later starts with it, then forwards it to
     * the owner.
     */
    @NonNull
    private rx.functions.Action1<Boolean> autoApproveListener = new rx.functions.Action1<Boolean>() {
        @Override
        public void call(Boolean value) {
            autoApprove = value;
            autoApproveChanges.onNext(autoApprove);
        }
    };

    /**
     * All subjects are created here, before any bind can subscribe to them; the typeface is loaded
     * once and shared by every holder.
     */
    public ScanSummaryAdapter(Activity activity, List<Selection> items, boolean showAutoApprove, boolean editable, String title, String userLabel) {
        this.activity = activity;
        this.items = items;
        this.orderTitle = title;
        this.userLabel = userLabel;
        this.showAutoApprove = showAutoApprove;
        this.editable = editable;
        typeface = RobotoTypefaces.getRegular(activity);
        saveButtonClicks = rx.subjects.PublishSubject.create();
        autoApproveChanges = rx.subjects.PublishSubject.create();
        summaryItemsChanged = rx.subjects.PublishSubject.create();
        checkedChanges = rx.subjects.PublishSubject.create();
        itemCheckedChanges = rx.subjects.BehaviorSubject.create();
        priceChanges = rx.subjects.BehaviorSubject.create();
        quantityChanges = rx.subjects.BehaviorSubject.create();
        scanItemsByKey = new LinkedHashMap<>();
    }

    @Override
    public int getItemCount() {
        // One extra position for the footer, so an empty list still shows the footer.
        return items.size() + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        // Codes come from getItemViewType: 1 header, 2 item row, 3 supplier row, 4 filter row;
        // anything else, which is 0, is the footer.
        switch (viewType) {
            case 1:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_list_header, parent, false);
                return new HeaderViewHolder(itemView, typeface);
            case 2:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_summary_list_item_row, parent, false);
                return new SummaryItemViewHolder(itemView);
            case 3:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_by_supplier_list_item, parent, false);
                return new SupplierSummaryViewHolder(itemView);
            case 4:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_checkbox_dmi_summary_list, parent, false);
                return new FilterCheckboxViewHolder(itemView);
            default:
                itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_stock_buttons_container, parent, false);
                return new ScanStockButtonsViewHolder(itemView, typeface);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are not reused, so the listeners created below, which capture this holder and
        // position, stay tied to the row they were made for.
        holder.setIsRecyclable(false);
        // The footer position has no entry in items.
        if (position != items.size()) {
            // Copies qtyOrdered into extraQty on every bind, so rebinding after an edit copies the
            // edited value.
            saveOriginalQty(position);
        }
        int viewType = getItemViewType(position);
        // Header rows only show the item's searchKey.
        if (viewType == 1) {
            ((HeaderViewHolder) holder).headerTextView.setText(items.get(position).getItem().getItem().searchKey);
        } else if (viewType == 2) {
            ListItem item = items.get(position).getItem().getItem();
            // The checkbox is set from the flag before checkedAlphaListener subscribes, so that
            // listener's first value writes the same flag back.
            if (item.isSelected()) {
                ((SummaryItemViewHolder) holder).orderBelowMinCheckBox.setChecked(true);
            } else {
                ((SummaryItemViewHolder) holder).orderBelowMinCheckBox.setChecked(false);
            }
            SummaryItemViewHolder itemHolder = (SummaryItemViewHolder) holder;
            // Tapping anywhere on the row flips the checkbox, which in turn fires
            // checkedAlphaListener.
            itemHolder.containerView.setOnClickListener(checkToggleListener(itemHolder));
            itemHolder.itemIdView.setText(item.getDisplayCode());
            itemHolder.descriptionView.setText(item.getDisplayName());
            // A null quantity shows an empty field, which qtyChangeListener ignores.
            itemHolder.qtyField.setText((items.get(position).getItem().getItem().qtyOrdered == null ? "" : String.valueOf(item.qtyOrdered)));
            itemHolder.qtyField.setSelectAllOnFocus(true);
            // setSelectAllOnFocus covers the first focus; this click listener selects all again
            // when the field already has focus.
            itemHolder.qtyField.setOnClickListener(selectAllOnClickListener(itemHolder));
            // Pressing done moves focus away from the field, which triggers the save in
            // saveListener.
            itemHolder.qtyField.setOnEditorActionListener(qtyEditorActionListener(itemHolder));
            // The availability Boolean expands or collapses this row; this subscription is not
            // kept in any field.
            item.getAvailabilitySubject().subscribe(layoutVisibilityListener(holder, position));
            // A null minimum becomes an empty string inside the formatted text; for example,
            // minQty 4 fills R.string.min_items with "4".
            String min = item.minQty != null ? String.valueOf(item.minQty) : "";
            String formattedMin = activity.getString(R.string.min_items, min);
            itemHolder.minView.setText(formattedMin);
            String max = item.maxQty != null ? String.valueOf(item.maxQty) : "";
            String formattedMax = activity.getString(R.string.max_items, max);
            itemHolder.maxView.setText(formattedMax);
            // Pack size shows only when the item has a purchase unit; otherwise the view takes no
            // space.
            if (item.hasPurchaseUnit()) {
                String packSize = activity.getString(R.string.pack_of, item.purchaseUnitQty);
                itemHolder.packRightView.setText(packSize);
                itemHolder.packRightView.setVisibility(View.VISIBLE);
            } else {
                itemHolder.packRightView.setVisibility(View.GONE);
            }
            // textChanges emits the current text on subscribe, and skip(1) drops it so only real
            // edits update qtyOrdered.
            com.jakewharton.rxbinding.widget.RxTextView.textChanges(itemHolder.qtyField).skip(1)
                    .subscribe(qtyChangeListener(itemHolder, position));
            // focusChanges also emits the current focus on subscribe, and it is skipped; a later
            // false means focus left the field and the item is submitted.
            com.jakewharton.rxbinding.view.RxView.focusChanges(itemHolder.qtyField).skip(1)
                    .subscribe(saveListener(position));
            // No skip here: the initial checked state is sent at once, so each bind sets the flag
            // and alpha and notifies every supplier row.
            com.jakewharton.rxbinding.widget.RxCompoundButton.checkedChanges(itemHolder.orderBelowMinCheckBox)
                    .subscribe(checkedAlphaListener(itemHolder, position));
            checkedSubscription = checkedChanges
                    .subscribe(checkedStateListener(itemHolder, position));
            // pricingRecorder runs before pricingListener for each value, so the per-position map
            // is filled first.
            qtySubscription = items.get(position).getItem().dataSubject
                    .doOnNext(pricingRecorder(position))
                    .subscribe(pricingListener(itemHolder));
            // metaSubject values are treated as PriceInfo and drive the price views.
            priceSubscription = items.get(position).getItem().metaSubject
                    .subscribe(pricingResultListener(itemHolder, item));
            qtySubscriptions.add(qtySubscription);
            priceSubscriptions.add(priceSubscription);
            // Looks at the row below, which is the footer for the last entry; before a supplier
            // row the divider is made INVISIBLE, which keeps its space.
            int currentPosition = position + 1;
            if (currentPosition >= getItemCount()) currentPosition = getItemCount() - 1;
            if (getItemViewType(currentPosition) == 3) {
                itemHolder.rowDividerView.setVisibility(View.INVISIBLE);
            }
        } else if (viewType == 3) {
            // The order header shows only when the entry directly above is a scan item.
            if ((items.get(position - 1).getSession() == SelectionType.SCANLISTITEM))
                ((SupplierSummaryViewHolder) holder).summaryOrderHeader.setVisibility(View.VISIBLE);
            // getProgress is the ordered count; for example 3 picks the plural string, while 1 or
            // 0 picks the singular one here.
            ProgressTracker supplierProgress = items.get(position).getProgress();
            String key = supplierProgress.getKey();
            int attempts = supplierProgress.getProgress();
            String supplierRow = attempts > 1 ?
                    activity.getResources().getString(R.string.supplier_with_items_row, key, attempts) :
                    activity.getResources().getString(R.string.supplier_with_item_row, key, attempts);
            SupplierSummaryViewHolder supplierHolder = (SupplierSummaryViewHolder) holder;
            supplierHolder.supplierNameView.setText(supplierRow);
            // A null or empty label shows a blank PO field.
            if (items.get(position).getProgress().getLabel() != null && !items.get(position).getProgress().getLabel().isEmpty())
                supplierHolder.poNumberField.setText(items.get(position).getProgress().getLabel());
            else
                supplierHolder.poNumberField.setText("");
            // When every item is ordered the not-ordered text is removed from layout.
            if ((supplierProgress.getProgress() == supplierProgress.getTotal())) {
                supplierHolder.itemsNotOrderedView.setVisibility(View.GONE);
            }
            // The emitted value is unused; supplierTotalListener reads both ratios from the
            // tracker.
            supplierQtySubscription = supplierProgress.rawRatioSubject
                    .subscribe(supplierTotalListener(supplierHolder, supplierProgress));
            // Because of the BehaviorSubject replay, this can recount and redraw the row right
            // away if any checkbox has already changed.
            supplierCheckedSubscription = itemCheckedChanges
                    .subscribe(supplierRowUpdater(supplierHolder, position));
            supplierPriceSubscription = quantityChanges
                    .subscribe(supplierPriceUpdater(supplierHolder, position));
            // No skip, so the field's current text is written back as the label at once; a null
            // label becomes an empty string this way.
            com.jakewharton.rxbinding.widget.RxTextView.textChanges(supplierHolder.poNumberField)
                    .subscribe(supplierNameListener(position));
            // Registers the tracker under its key, then sends the whole map to subscribers.
            scanItemsByKey.put(key, supplierProgress);
            summaryItemsChanged.onNext(scanItemsByKey);
        } else if (viewType == 0) {
            // The footer reads the tracker of the last entry in items. An empty items list has no
            // such entry, so no tracker is read.
            ProgressTracker supplierProgress = position > 0 ? items.get(position - 1).getProgress() : null;
            // The stored subtitle wins; otherwise the default instructions text built from
            // orderTitle is shown.
            if (supplierProgress != null && supplierProgress.getSubtitle() != null && !supplierProgress.getSubtitle().isEmpty()) {
                ((ScanStockButtonsViewHolder) holder).specialInstructionsField.setText(supplierProgress.getSubtitle());
            } else {
                String instructions = activity.getString(R.string.special_instructions, orderTitle);
                ((ScanStockButtonsViewHolder) holder).specialInstructionsField.setText(instructions);
            }
            ScanStockButtonsViewHolder actions = (ScanStockButtonsViewHolder) holder;
            // The first textChanges value stores the shown text, so when no subtitle was set the
            // default instructions text becomes the subtitle.
            if (supplierProgress != null)
                com.jakewharton.rxbinding.widget.RxTextView.textChanges(actions.specialInstructionsField)
                        .subscribe(poNumberListener(supplierProgress));
            // Without skip, autoApproveChanges gets the checkbox's starting state from autoApprove
            // on each footer bind.
            com.jakewharton.rxbinding.widget.RxCompoundButton.checkedChanges(actions.autoApproveCheckBox)
                    .subscribe(autoApproveListener);
            // Until priceChanges has sent a value, the grand total views keep their layout state.
            totalPriceSubscription = priceChanges
                    .subscribe(grandTotalListener(actions));
        } else if (viewType == 4) {
            FilterCheckboxViewHolder filterHolder = (FilterCheckboxViewHolder) holder;
            // skip(1) keeps binding from firing selectAllListener with the starting state, and
            // distinctUntilChanged drops repeated values.
            com.jakewharton.rxbinding.widget.RxCompoundButton.checkedChanges(filterHolder.autoApproveCheckBox)
                    .skip(1)
                    .distinctUntilChanged()
                    .subscribe(selectAllListener);
        }
    }

    /**
     * Ignores the sent value and sums all supplier totals again, keeping the result in grandTotal
     * for later comparison. The total views are only ever made visible, when the sum is nonzero,
     * and never hidden here.
     */
    @NonNull
    private rx.functions.Action1<Boolean> grandTotalListener(final ScanStockButtonsViewHolder holder) {
        return new rx.functions.Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                grandTotal = SummaryListHelper.sumSupplierTotal(items);
                String total = AppUtils.formatCurrency(grandTotal);
                holder.grandTotalView.setText(total);
                if (grandTotal != 0) {
                    holder.grandTotalTitleView.setVisibility(View.VISIBLE);
                    holder.grandTotalView.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Ignores the sent value. When the display ratio differs from the raw ratio, the display value
     * is shown and the footer is asked to recompute; for example, raw 30 and display 20 shows 20
     * and sends priceChanges.
     */
    @NonNull
    private rx.functions.Action1<Float> supplierTotalListener(final SupplierSummaryViewHolder holder, final ProgressTracker supplierProgress) {
        return new rx.functions.Action1<Float>() {
            @Override
            public void call(Float value) {
                String priceTotal;
                if (supplierProgress.getRawRatio() != supplierProgress.getDisplayRatio()) {
                    priceTotal = AppUtils.formatCurrency(supplierProgress.getDisplayRatio());
                    priceChanges.onNext(true);
                } else {
                    priceTotal = AppUtils.formatCurrency(supplierProgress.getRawRatio());
                }
                holder.pricePerBuView.setText(priceTotal);
                holder.pricePerBuView.setVisibility(View.VISIBLE);
            }
        };
    }

    /**
     * Stores the PO field text as the tracker's label, reading the entry at the captured position
     * on each change.
     */
    @NonNull
    private rx.functions.Action1<CharSequence> supplierNameListener(final int position) {
        return new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence value) {
                String key = value.toString();
                (items.get(position)).getProgress().setLabel(key);
            }
        };
    }

    /**
     * Handles only the done action and leaves others to default handling.
     */
    @NonNull
    private TextView.OnEditorActionListener qtyEditorActionListener(final SummaryItemViewHolder holder) {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Moves the cursor to the end, which clears a select-all selection.
                    holder.qtyField.setSelection(holder.qtyField.length(), holder.qtyField.length());
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the soft keyboard for this window.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // itemIdView is made focusable so requestFocus can actually take focus off the
                    // quantity field; that focus loss reaches saveListener.
                    holder.itemIdView.setFocusable(true);
                    holder.itemIdView.setFocusableInTouchMode(true);
                    holder.itemIdView.requestFocus();
                }
                // Returning false lets the system also run its default handling of the action.
                return false;
            }
        };
    }

    @NonNull
    private View.OnClickListener selectAllOnClickListener(final SummaryItemViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects the whole quantity so typing replaces it.
                holder.qtyField.setSelection(0, holder.qtyField.length());
            }
        };
    }

    @NonNull
    private View.OnClickListener checkToggleListener(final SummaryItemViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the current state; setChecked notifies checkedAlphaListener through
                // RxBinding.
                boolean checked = !holder.orderBelowMinCheckBox.isChecked();
                holder.orderBelowMinCheckBox.setChecked(checked);
            }
        };
    }

    /**
     * Runs on each quantity change and sets this supplier's display total to the sum of its
     * selected items before showing it.
     */
    @NonNull
    private rx.functions.Action1<Boolean> supplierPriceUpdater(final SupplierSummaryViewHolder holder, final int position) {
        return new rx.functions.Action1<Boolean>() {
            @Override
            public void call(Boolean value) {
                ProgressTracker supplierProgress = (items.get(position)).getProgress();
                computeCheckedTotal(supplierProgress);
                String priceTotal = AppUtils.formatCurrency(supplierProgress.getDisplayRatio());
                holder.pricePerBuView.setText(priceTotal);
            }
        };
    }

    /**
     * Runs on every checkbox change in any row. For example, 4 items with 1 unselected give
     * attempts 1 and progress 3, so the plural row with 3 and the singular not-ordered text are
     * shown; with all 4 selected, progress equals total and the not-ordered text is hidden.
     */
    @NonNull
    private rx.functions.Action1<Boolean> supplierRowUpdater(final SupplierSummaryViewHolder holder, final int position) {
        return new rx.functions.Action1<Boolean>() {
            @Override
            public void call(Boolean value) {
                ProgressTracker supplierProgress = (items.get(position)).getProgress();
                String key = supplierProgress.getKey();
                int attempts = applyOrderedQty(supplierProgress);
                // Unlike the bind code, 0 also uses the plural string.
                String supplierRow = attempts > 1 || attempts == 0 ?
                        activity.getResources().getString(R.string.supplier_with_items_row, key, attempts) :
                        activity.getResources().getString(R.string.supplier_with_item_row, key, attempts);
                holder.supplierNameView.setText(supplierRow);
                String priceTotal = AppUtils.formatCurrency(supplierProgress.getDisplayRatio());
                holder.pricePerBuView.setText(priceTotal);
                // After applyOrderedQty, attempts is the count of unselected items for this
                // supplier.
                if (supplierProgress.getAttempts() != 0) {
                    showNotOrdered(position, holder);
                }
                // INVISIBLE keeps the text's space in the layout.
                if (supplierProgress.getTotal() == supplierProgress.getProgress()) {
                    holder.itemsNotOrderedView.setVisibility(View.INVISIBLE);
                }
                // The footer is only prompted when the fresh sum differs from the last computed
                // grand total.
                if (grandTotal != SummaryListHelper.sumSupplierTotal(items)) {
                    priceChanges.onNext(true);
                }
            }
        };
    }

    /**
     * dataSubject values are cast to ItemAvailability to show stock status; a null value is stored
     * but leaves the view unchanged.
     */
    @NonNull
    private rx.functions.Action1<Object> pricingListener(final SummaryItemViewHolder holder) {
        return new rx.functions.Action1<Object>() {
            @Override
            public void call(Object value) {
                pricingInfo = value;
                if (pricingInfo != null) {
                    AvailabilityHelper.applyInventoryStatus(activity, (ItemAvailability) pricingInfo, holder.availableQtyView);
                    holder.availableQtyView.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    @NonNull
    private rx.functions.Action1<Object> pricingResultListener(final SummaryItemViewHolder holder, final ListItem item) {
        return new rx.functions.Action1<Object>() {
            @Override
            public void call(Object value) {
                // A null result leaves the price views unchanged.
                if (value != null) {
                    PriceInfo priceInfo = (PriceInfo) value;
                    if (priceInfo.hasNoErrors()) {
                        float eachPrice = priceInfo.price;
                        // For example, qtyOrdered 3 at 2.50 each gives 7.50. A missing qtyOrdered
                        // counts as 0.
                        float total = (item.qtyOrdered != null ? item.qtyOrdered : 0) * eachPrice;
                        String eachPriceText = AppUtils.formatCurrency(eachPrice);
                        String totalPriceText = AppUtils.formatCurrency(total);
                        holder.pricesEachView.setText(String.format("%s each", eachPriceText));
                        holder.pricesTotalView.setText(totalPriceText);
                        holder.pricesContainer.setVisibility(View.VISIBLE);
                    } else {
                        final String errorMessage = activity.getString(R.string.truck_request_pricing_error);
                        holder.pricesEachView.setText(errorMessage);
                        holder.pricesEachView.setTextColor(ContextCompat.getColor(activity, R.color.red));
                        holder.pricesContainer.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
    }

    /**
     * Submits only when focus was lost and this row has a recorded non-null availability value;
     * the third argument is always false.
     */
    @NonNull
    private rx.functions.Action1<Boolean> saveListener(final int position) {
        return new rx.functions.Action1<Boolean>() {
            @Override
            public void call(Boolean value) {
                Object rowPricingInfo = pricingInfoByPosition.get(position);
                if (!value && rowPricingInfo != null) {
                    AppServiceLocator.getInstance().getRegistrationService(activity)
                            .submitInventoryListItem(items.get(position).getItem().getItem(), (ItemAvailability) rowPricingInfo, false);
                }
            }
        };
    }

    /**
     * Stores every value, null included; a stored null makes saveListener skip the submit.
     */
    @NonNull
    private rx.functions.Action1<Object> pricingRecorder(final int position) {
        return new rx.functions.Action1<Object>() {
            @Override
            public void call(Object value) {
                pricingInfoByPosition.put(position, value);
            }
        };
    }

    /**
     * The item keeps the visibility in manualFlag. True sizes the row to its content, and false
     * sets its height to 0 so it stays in the list but takes no space.
     */
    @NonNull
    private rx.functions.Action1 layoutVisibilityListener(final RecyclerView.ViewHolder holder, final int position) {
        return new rx.functions.Action1<Boolean>() {
            @Override
            public void call(Boolean value) {
                ListItem item = (items.get(position)).getItem().getItem();
                item.manualFlag = value;
                // Children of a RecyclerView carry RecyclerView.LayoutParams, so the cast holds
                // for item views.
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                params.height = value ? RecyclerView.LayoutParams.WRAP_CONTENT : 0;
                holder.itemView.setLayoutParams(params);
            }
        };
    }

    /**
     * Applies each edit to the item's qtyOrdered and refreshes the row's price and selection.
     */
    @NonNull
    private rx.functions.Action1<CharSequence> qtyChangeListener(final SummaryItemViewHolder holder, final int position) {
        return new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence value) {
                // Empty text is ignored and qtyOrdered keeps its last value; any other text must
                // parse as an int, or parseInt throws NumberFormatException.
                if (!value.toString().equals("")) {
                    Integer qty = Integer.parseInt(value.toString());
                    ListItem item = (items.get(position)).getItem().getItem();
                    item.qtyOrdered = qty;
                    // Totals update only when prices are shown; for example, 3 at 2.50 each shows
                    // 7.50, and supplier rows are told to refresh.
                    if (holder.pricesContainer.isShown()) {
                        float eachPrice = (items.get(position)).getItem().getExtraModel().price;
                        String totalPriceText = AppUtils.formatCurrency(eachPrice * item.qtyOrdered);
                        holder.pricesTotalView.setText(totalPriceText);
                        quantityChanges.onNext(true);
                    }
                    // While select-all is on, an edit selects the item only if the new quantity is
                    // within its limits.
                    if (selectAll) {
                        if (item.isWithinLimits()) {
                            item.setSelected(true);
                            holder.orderBelowMinCheckBox.setChecked(true);
                            holder.containerView.setAlpha(1.0f);
                        } else {
                            item.setSelected(false);
                            holder.orderBelowMinCheckBox.setChecked(false);
                            holder.containerView.setAlpha(0.3f);
                        }
                    }
                }
            }
        };
    }

    /**
     * Mirrors the checkbox into the selection flag and the row's alpha: full for selected and 0.3
     * for unselected.
     */
    @NonNull
    private rx.functions.Action1<Boolean> checkedAlphaListener(final SummaryItemViewHolder holder, final int position) {
        return new rx.functions.Action1<Boolean>() {
            @Override
            public void call(Boolean value) {
                ListItem item = (items.get(position)).getItem().getItem();
                if (value) {
                    holder.containerView.setAlpha(1.0f);
                    item.setSelected(true);
                } else {
                    holder.containerView.setAlpha(0.3f);
                    item.setSelected(false);
                }
                // Every toggle, including the one sent on bind, notifies all supplier rows.
                itemCheckedChanges.onNext(value);
            }
        };
    }

    /**
     * Applies the filter checkbox's new state to this row; each setChecked that changes the box
     * also fires checkedAlphaListener, which updates the flag.
     */
    @NonNull
    private rx.functions.Action1<Boolean> checkedStateListener(final SummaryItemViewHolder holder, final int position) {
        return new rx.functions.Action1<Boolean>() {
            @Override
            public void call(Boolean value) {
                ListItem item = (items.get(position)).getItem().getItem();
                // Checked: limits decide. Unchecked: the row follows the flag, which
                // selectAllListener has just set to true.
                if (value) {
                    if (item.isWithinLimits()) {
                        holder.orderBelowMinCheckBox.setChecked(true);
                        holder.containerView.setAlpha(1.0f);
                    } else {
                        holder.containerView.setAlpha(0.3f);
                        holder.orderBelowMinCheckBox.setChecked(false);
                    }
                } else {
                    holder.orderBelowMinCheckBox.setChecked(item.isSelected());
                    float alpha = item.isSelected() ? 1.0f : 0.3f;
                    holder.containerView.setAlpha(alpha);
                }
            }
        };
    }

    /**
     * Uses the plural text for more than one unordered item and the singular text otherwise.
     */
    private void showNotOrdered(int position, SupplierSummaryViewHolder holder) {
        int unorderedQty = items.get(position).getProgress().getAttempts();
        String unorderedText = unorderedQty > 1 ?
                activity.getResources().getString(R.string.supplier_items_not_ordered, items.get(position).getProgress().getAttempts()) :
                activity.getResources().getString(R.string.supplier_item_not_ordered, items.get(position).getProgress().getAttempts());
        holder.itemsNotOrderedView.setText(unorderedText);
        holder.itemsNotOrderedView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets attempts to the unordered count and progress to total minus that count; for example,
     * total 5 with 2 unselected gives attempts 2 and progress 3, which is returned.
     */
    private int applyOrderedQty(ProgressTracker supplierProgress) {
        int unorderedQty = computeUnorderedCount(supplierProgress);
        supplierProgress.setAttempts(unorderedQty);
        supplierProgress.setProgress(supplierProgress.getTotal() - unorderedQty);
        return supplierProgress.getProgress();
    }

    /**
     * Writes the footer text into the tracker's subtitle. Putting the same tracker back under its
     * existing key keeps the map order and sends no new summaryItemsChanged value.
     */
    @NonNull
    private rx.functions.Action1<CharSequence> poNumberListener(final ProgressTracker progress) {
        return new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence value) {
                String orderNumber = value.toString();
                progress.setSubtitle(orderNumber);
                scanItemsByKey.put(progress.getKey(), progress);
            }
        };
    }

    /**
     * Selects scan items within their limits and deselects the rest; other entry types are left
     * alone.
     */
    private void syncItemSelection() {
        for (Selection item : items) {
            if (item.getSession() == SelectionType.SCANLISTITEM) {
                ListItem listItem = item.getItem().getItem();
                if (listItem.isWithinLimits()) {
                    listItem.setSelected(true);
                } else {
                    listItem.setSelected(false);
                }
            }
        }
    }

    /**
     * Marks every scan item selected, whatever its limits.
     */
    private void checkAllScanItems() {
        for (Selection item : items) {
            if (item.getSession() == SelectionType.SCANLISTITEM) {
                item.getItem().getItem().setSelected(true);
            }
        }
    }

    /**
     * Only scan entries carry a ListItem quantity to copy.
     */
    private void saveOriginalQty(int position) {
        if ((items.get(position).getSession() == SelectionType.SCANLISTITEM)) {
            ListItem listItem = (items.get(position)).getItem().getItem();
            listItem.extraQty = listItem.qtyOrdered;
        }
    }

    /**
     * Supplier match ignores case. Every matching scan item needs a non-null supplier; one without
     * priceInfo or qtyOrdered adds 0. The display total becomes the selected total: for example, items worth 20
     * selected and 5 unselected give 25 − 5 = 20.
     */
    private int computeUnorderedCount(ProgressTracker supplierProgress) {
        // count and currentTotal cover this supplier's unselected items, and total covers all of
        // its items.
        int count = 0;
        float total = 0, currentTotal = 0;
        for (Selection item : items) {
            if (item.getSession() == SelectionType.SCANLISTITEM) {
                PriceInfo pricing = item.getItem().getExtraModel();
                ListItem listItem = item.getItem().getItem();
                if (!listItem.isSelected() && listItem.supplier.equalsIgnoreCase(supplierProgress.getKey())) {
                    count += 1;
                    currentTotal += lineTotal(listItem, pricing);
                }
                if (listItem.supplier.equalsIgnoreCase(supplierProgress.getKey()))
                    total += lineTotal(listItem, pricing);
            }
        }
        supplierProgress.setDisplayRatio(total - currentTotal);
        return count;
    }

    /**
     * Sums only the selected items of this supplier directly, which gives the same display total
     * as computeUnorderedCount's total minus unselected.
     */
    private void computeCheckedTotal(ProgressTracker supplierProgress) {
        float currentTotal = 0;
        for (Selection item : items) {
            if (item.getSession() == SelectionType.SCANLISTITEM) {
                PriceInfo pricing = item.getItem().getExtraModel();
                ListItem listItem = item.getItem().getItem();
                if (listItem.isSelected() && listItem.supplier.equalsIgnoreCase(supplierProgress.getKey())) {
                    currentTotal += lineTotal(listItem, pricing);
                }

            }
        }
        supplierProgress.setDisplayRatio(currentTotal);
    }

    private float lineTotal(ListItem listItem, PriceInfo pricing) {
        // A missing price or quantity makes the line worth 0.
        if (pricing == null || listItem.qtyOrdered == null) return 0;
        return listItem.qtyOrdered * pricing.price;
    }

    @Override
    public int getItemViewType(int position) {
        // The position after the last entry is the footer.
        if (position == items.size()) {
            return 0;
        } else if (items.get(position).getSession() == SelectionType.SCANLISTITEM) {
            // A scan entry with initialFlag set is drawn as a header rather than an item row.
            if (items.get(position).getItem().getItem().initialFlag) {
                return 1;
            }
            return 2;
        } else if (items.get(position).getSession() == SelectionType.FILTERITEM) {
            return 4;
        } else {
            return 3;
        }
    }

    /**
     * Footer holder; it reads adapter fields when created, so it starts with the current
     * auto-approve state.
     */
    public class ScanStockButtonsViewHolder extends RecyclerView.ViewHolder {
        public EditText specialInstructionsField;
        public TextView specialInstructionsTitle;
        public AppCompatCheckBox autoApproveCheckBox;
        public Button saveButton;
        public Button secondaryButton;
        public View dividerView;
        public TextView grandTotalTitleView;
        public TextView grandTotalView;

        public ScanStockButtonsViewHolder(View view, Typeface typeface) {
            super(view);
            specialInstructionsTitle = view.findViewById(R.id.special_instructions_scan_stock_title);
            specialInstructionsTitle.setVisibility(View.VISIBLE);
            specialInstructionsField = view.findViewById(R.id.special_instructions_scan_stock);
            specialInstructionsField.setVisibility(View.VISIBLE);
            specialInstructionsField.setHorizontallyScrolling(false);
            grandTotalView = view.findViewById(R.id.grand_total_scan_stock);
            grandTotalTitleView = view.findViewById(R.id.grand_total_title_scan_stock);
            saveButton = view.findViewById(R.id.btn_save_job_entry);
            saveButton.setText(activity.getResources().getString(R.string.scan_and_stock_button_purchase_items));
            // Focus is moved onto the button before notifying the owner, so a quantity field that
            // had focus loses it first and its save runs first.
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveButton.setFocusable(true);
                    saveButton.setFocusableInTouchMode(true);
                    saveButton.requestFocus();
                    // Turning focusable-in-touch-mode off again after taking focus keeps later
                    // taps acting as clicks instead of focus grabs.
                    saveButton.setFocusableInTouchMode(false);
                    saveButtonClicks.onNext(v);
                }
            });
            secondaryButton = view.findViewById(R.id.btn_scan_secondary_action);
            // The secondary action is always hidden.
            secondaryButton.setVisibility(View.GONE);
            autoApproveCheckBox = view.findViewById(R.id.switch_scan_auto_approve);
            // The auto-approve checkbox and its divider both follow showAutoApprove.
            autoApproveCheckBox.setVisibility(showAutoApprove ? View.VISIBLE : View.GONE);
            dividerView = view.findViewById(R.id.v_divider_scan_stock_buttons);
            dividerView.setVisibility(showAutoApprove ? View.VISIBLE : View.GONE);
            if (autoApprove) {
                autoApproveCheckBox.setChecked(true);
            } else {
                autoApproveCheckBox.setChecked(false);
            }
            applyTypeface();
        }

        private void applyTypeface() {
            specialInstructionsTitle.setTypeface(ScanSummaryAdapter.this.typeface);
            specialInstructionsField.setTypeface(ScanSummaryAdapter.this.typeface);
            saveButton.setTypeface(ScanSummaryAdapter.this.typeface);
            secondaryButton.setTypeface(ScanSummaryAdapter.this.typeface);
            autoApproveCheckBox.setTypeface(ScanSummaryAdapter.this.typeface);
            grandTotalView.setTypeface(ScanSummaryAdapter.this.typeface);
            grandTotalTitleView.setTypeface(ScanSummaryAdapter.this.typeface);
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView headerTextView;

        public HeaderViewHolder(View view, Typeface typeface) {
            super(view);
            headerTextView = view.findViewById(R.id.tv_header_text);
            headerTextView.setTypeface(typeface);
        }
    }

    public class FilterCheckboxViewHolder extends RecyclerView.ViewHolder {
        public CheckBox autoApproveCheckBox;

        public FilterCheckboxViewHolder(View view) {
            super(view);
            autoApproveCheckBox = view.findViewById(R.id.switch_scan_auto_approve);
            // Starts from selectAll so a recreated filter row shows the current state; its binding
            // skips this starting value.
            if (selectAll) {
                autoApproveCheckBox.setChecked(true);
            } else {
                autoApproveCheckBox.setChecked(false);
            }
        }
    }

    /**
     * Item-row holder; it only finds views and sets fonts, and all behaviour is attached in
     * onBindViewHolder.
     */
    public class SummaryItemViewHolder extends RecyclerView.ViewHolder {
        public TextView itemIdView, descriptionView, qtyHeaderView, packRightView;
        public EditText qtyField;
        public TextView availableQtyView, minView, maxView;
        public CheckBox orderBelowMinCheckBox;
        public View containerView;
        public LinearLayoutCompat pricesContainer;
        public TextView pricesEachView;
        public TextView pricesTotalView;
        public View rowDividerView;

        public SummaryItemViewHolder(View itemView) {
            super(itemView);
            itemIdView = itemView.findViewById(R.id.tv_summary_item_id);
            descriptionView = itemView.findViewById(R.id.tv_summary_description);
            qtyHeaderView = itemView.findViewById(R.id.tv_summary_qty_header);
            qtyField = itemView.findViewById(R.id.et_summary_qty_field);
            packRightView = itemView.findViewById(R.id.tv_title_right_pack);
            availableQtyView = itemView.findViewById(R.id.tv_summary_available_quantity);
            minView = itemView.findViewById(R.id.tv_summary_min);
            maxView = itemView.findViewById(R.id.tv_summary_max);
            orderBelowMinCheckBox = itemView.findViewById(R.id.summary_list_filter_order_below_min_checkbox);
            containerView = itemView.findViewById(R.id.summary_list_container);
            pricesContainer = itemView.findViewById(R.id.summary_list_prices_container);
            pricesEachView = itemView.findViewById(R.id.summary_list_prices_each);
            pricesTotalView = itemView.findViewById(R.id.summary_list_prices_total);
            rowDividerView = itemView.findViewById(R.id.scan_summary_list_item_row_divider);
            applyTypeface();
        }

        private void applyTypeface() {
            itemIdView.setTypeface(ScanSummaryAdapter.this.typeface);
            descriptionView.setTypeface(ScanSummaryAdapter.this.typeface);
            qtyField.setTypeface(ScanSummaryAdapter.this.typeface);
            qtyHeaderView.setTypeface(ScanSummaryAdapter.this.typeface);
            qtyField.setTypeface(ScanSummaryAdapter.this.typeface);
            packRightView.setTypeface(ScanSummaryAdapter.this.typeface);
            availableQtyView.setTypeface(ScanSummaryAdapter.this.typeface);
            minView.setTypeface(ScanSummaryAdapter.this.typeface);
            maxView.setTypeface(ScanSummaryAdapter.this.typeface);
            pricesTotalView.setTypeface(ScanSummaryAdapter.this.typeface);
            pricesEachView.setTypeface(ScanSummaryAdapter.this.typeface);
        }
    }

    /**
     * Supplier-row holder; its PO field is bound to the tracker label and its price view to the
     * supplier total.
     */
    public class SupplierSummaryViewHolder extends RecyclerView.ViewHolder {
        public TextView supplierNameView;
        public TextView itemsNotOrderedView;
        public TextView pricePerBuView;
        public EditText poNumberField;
        public TextView summaryOrderHeader;

        public SupplierSummaryViewHolder(@NonNull View itemView) {
            super(itemView);
            supplierNameView = itemView.findViewById(R.id.tv_bu_name);
            poNumberField = itemView.findViewById(R.id.et_po_number);
            itemsNotOrderedView = itemView.findViewById(R.id.tv_summary_items_not_ordered);
            pricePerBuView = itemView.findViewById(R.id.tv_summary_items_total_price_per_bu);
            summaryOrderHeader = itemView.findViewById(R.id.summary_order_header);
            applyTypeface();
        }

        private void applyTypeface() {
            supplierNameView.setTypeface(ScanSummaryAdapter.this.typeface);
            poNumberField.setTypeface(ScanSummaryAdapter.this.typeface);
            pricePerBuView.setTypeface(ScanSummaryAdapter.this.typeface);
            summaryOrderHeader.setTypeface(ScanSummaryAdapter.this.typeface);
        }
    }
}
