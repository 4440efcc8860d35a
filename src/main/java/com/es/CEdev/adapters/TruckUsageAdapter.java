/*
 * Shows a truck usage request as one RecyclerView: a row per Selection, then one trailing button
 * row. Scan list items become editable product rows, other selections become supplier summary
 * rows, and the last position is the button row with instructions, auto approve and purchase.
 * Totals flow through subjects. A quantity edit updates qtyOrdered and fires scanStockChanges.
 * Each supplier row then recomputes its total and fires summaryChanges, and the button row
 * recomputes the grand total. User actions leave through the public purchaseClicks,
 * autoApproveChanges and itemsChanges subjects. Subscriptions made during binding are kept in
 * fields so the caller can drop them.
 */
package com.es.CEdev.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.enums.SelectionType;
import com.es.CEdev.models.inventory.ProgressTracker;
import com.es.CEdev.models.inventory.Selection;
import com.es.CEdev.models.inventory.stock.ListItem;
import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.product.pricing.PriceInfo;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AvailabilityHelper;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.SummaryListHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TruckUsageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Activity activity;
    /**
     * Emits the purchase button view on each tap.
     */
    public rx.subjects.PublishSubject<View> purchaseClicks;
    /**
     * Emits the checkbox state on each change and also once per bind, because checkedChanges
     * reports the current state when subscribed.
     */
    public rx.subjects.PublishSubject<Boolean> autoApproveChanges;
    private Typeface typeface;
    private String requestLabel;
    private List<Selection> items;
    /**
     * autoApprove mirrors the last checkbox state and is read when a button row holder is created
     * to restore the check; the other two are fixed by the constructor.
     */
    private boolean autoApprove, autoApproveAllowed, itemLevelInstructions;
    /**
     * Emits the same changedItems map instance each time, so subscribers see later puts made
     * through it.
     */
    public rx.subjects.PublishSubject<LinkedHashMap<String, ProgressTracker>> itemsChanges;
    /**
     * Supplier trackers keyed by supplier key in first-insertion order; putting an existing key
     * replaces the tracker but keeps its place.
     */
    private LinkedHashMap<String, ProgressTracker> changedItems;
    /**
     * pricingDetails holds the last availability value from any product row; showItemDetails
     * reads the value kept for its own position; scanStockDetails is read only inside the
     * callback that sets it.
     */
    private Object scanStockDetails, pricingDetails;
    /**
     * Last availability value received per product row position, read by showItemDetails when the
     * quantity field loses focus.
     */
    private final Map<Integer, Object> availabilityByPosition = new HashMap<>();
    /**
     * Per supplier row position, the pair {subtotal subscription, quantity subscription}; a rebind
     * swaps in a new pair and unsubscribes the old one.
     */
    private final Map<Integer, rx.Subscription[]> supplierSubscriptions = new HashMap<>();
    /**
     * Each product row bind adds one subscription here and nothing in this adapter removes them,
     * so the owner is left to unsubscribe.
     */
    public List<rx.Subscription> productSubscriptions = new ArrayList<>();
    public List<rx.Subscription> priceSubscriptions = new ArrayList<>();
    /**
     * Each holds only the most recent subscription of its kind; an earlier one is overwritten
     * without being unsubscribed here.
     */
    public rx.Subscription itemSubscription, buttonSubscription, totalSubscription;
    /**
     * BehaviorSubjects replay their latest value, so a row bound after an edit still gets one
     * update at once; created empty, they replay nothing before the first emission.
     */
    private rx.subjects.BehaviorSubject<Boolean> scanStockChanges, summaryChanges;


    public TruckUsageAdapter(Activity activity, List<Selection> items, boolean autoApproveAllowed, boolean itemInstructions, String requestLabel) {
        super();
        this.activity = activity;
        this.requestLabel = requestLabel;
        this.items = items;
        this.autoApproveAllowed = autoApproveAllowed;
        this.itemLevelInstructions = itemInstructions;
        this.typeface = RobotoTypefaces.getRegular(activity);
        this.purchaseClicks = rx.subjects.PublishSubject.create();
        this.autoApproveChanges = rx.subjects.PublishSubject.create();
        this.itemsChanges = rx.subjects.PublishSubject.create();
        this.changedItems = new LinkedHashMap<>();
        this.scanStockChanges = rx.subjects.BehaviorSubject.create();
        this.summaryChanges = rx.subjects.BehaviorSubject.create();
    }

    @Override
    public int getItemCount() {
        // The extra position is the trailing button row, so an empty list still shows one row.
        return items.size() + 1;
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {
        public TextView productId, productName, qtyPicked, packageText, availableInventory, unitPrice, totalPrice;
        public EditText quantityInput;

        public ProductViewHolder(View itemView) {
            super(itemView);
            productId = itemView.findViewById(R.id.product_id_title_truck_usage_list);
            productName = itemView.findViewById(R.id.product_name_title_truck_usage_list);
            qtyPicked = itemView.findViewById(R.id.product_qty_picked_truck_usage_list);
            quantityInput = itemView.findViewById(R.id.quantity_to_be_pick_edit_text_truck_usage_list);
            packageText = itemView.findViewById(R.id.package_text_view_truck_usage_list);
            availableInventory = itemView.findViewById(R.id.available_inventory_truck_usage_list);
            unitPrice = itemView.findViewById(R.id.individual_price_truck_usage_list);
            totalPrice = itemView.findViewById(R.id.total_price_truck_usage_list);

            applyTypefaces();
        }

        private void applyTypefaces(){
            productId.setTypeface(typeface);
            productName.setTypeface(typeface);
            quantityInput.setTypeface(typeface);
            qtyPicked.setTypeface(typeface);
            quantityInput.setTypeface(typeface);
            packageText.setTypeface(typeface);
            availableInventory.setTypeface(typeface);
            unitPrice.setTypeface(typeface);
            totalPrice.setTypeface(typeface);
        }
    }

    public class ButtonContainerViewHolder extends RecyclerView.ViewHolder {

        public EditText instructionsInput;
        public TextView instructionsTitle, grandTotalView, grandTotalTitle;
        public Button purchaseButton;
        public View dividerView;
        public AppCompatCheckBox autoApproveCheckBox;

        public ButtonContainerViewHolder(View view, Typeface typeface) {
            super(view);

            instructionsTitle = itemView.findViewById(R.id.special_instructions_truck_list_usage_request_items_title);
            instructionsTitle.setVisibility(View.VISIBLE);

            instructionsInput = itemView.findViewById(R.id.special_instructions_truck_list_usage_request_items);
            instructionsInput.setVisibility(View.VISIBLE);
            instructionsInput.setHorizontallyScrolling(false);

            grandTotalView = view.findViewById(R.id.grand_total_scan_stock);
            grandTotalTitle = view.findViewById(R.id.grand_total_title_scan_stock);
            dividerView = view.findViewById(R.id.truck_summary_divider);

            purchaseButton = view.findViewById(R.id.btn_save_job_entry_truck_request);
            purchaseButton.setText(activity.getResources().getString(R.string.scan_and_stock_button_purchase_items));
            purchaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchaseClicks.onNext(v);
                }
            });

            autoApproveCheckBox = view.findViewById(R.id.switch_truck_list_usage_auto_approve);
            // In item-level mode the visibility is left as the layout defines it; otherwise the
            // checkbox shows only when auto approve is allowed.
            if (!itemLevelInstructions) {
                autoApproveCheckBox.setVisibility(autoApproveAllowed ? View.VISIBLE : View.GONE);
            }

            // Restores the last state the checkbox reported, so a newly created button row does
            // not reset the user's choice.
            if (autoApprove) {
                autoApproveCheckBox.setChecked(true);
            } else {
                autoApproveCheckBox.setChecked(false);
            }

            applyTypefaces();
        }

        private void applyTypefaces() {
            instructionsTitle.setTypeface(typeface);
            instructionsInput.setTypeface(typeface);
            purchaseButton.setTypeface(typeface);
            autoApproveCheckBox.setTypeface(typeface);
            grandTotalView.setTypeface(typeface);
            grandTotalTitle.setTypeface(typeface);
        }
    }

    public class SupplierViewHolder extends RecyclerView.ViewHolder {
        public TextView supplierName, totalPriceView, summaryHeader;
        public EditText poNumberInput;
        public rx.Observable<CharSequence> poNumberChanges;

        public SupplierViewHolder(@NonNull View itemView) {
            super(itemView);
            supplierName = itemView.findViewById(R.id.tv_bu_name);
            poNumberInput = itemView.findViewById(R.id.et_po_number);
            poNumberChanges = com.jakewharton.rxbinding.widget.RxTextView.textChanges(poNumberInput);
            totalPriceView = itemView.findViewById(R.id.tv_summary_items_total_price_per_bu);
            summaryHeader = itemView.findViewById(R.id.summary_order_header);
            applyTypefaces();
        }

        private void applyTypefaces() {
            supplierName.setTypeface(typeface);
            poNumberInput.setTypeface(typeface);
            totalPriceView.setTypeface(typeface);
            summaryHeader.setTypeface(typeface);
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int itemType) {
        View view;

        // Types come from getItemViewType: 0 button row, 1 product row, 2 supplier row; an unknown
        // type also gets a button row.
        switch (itemType){
            case 0:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.truck_list_usage_request_button_container, parent, false);
                return new ButtonContainerViewHolder(view, typeface);
            case 1:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.truck_usage_list_item_for_pending_job, parent, false);
                return new ProductViewHolder(view);
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.scan_by_supplier_list_item, parent, false);
                return new SupplierViewHolder(view);
            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.truck_list_usage_request_button_container, parent, false);
                return new ButtonContainerViewHolder(view, typeface);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Holders are not returned to the pool for other positions, so the text and focus watchers
        // attached below stay tied to the position captured when they were bound.
        holder.setIsRecyclable(false);


        // Record the entered quantity for every row except the trailing button row.
        if(position != items.size()) {
            // The button row is skipped because position items.size() has no Selection.
            captureScanQuantity(position);
        }

        switch (getItemViewType(position)) {

            case 1:
                ProductViewHolder productViewHolder = (ProductViewHolder) holder;
                bindProductTexts(productViewHolder,position);
                bindPackInfo(productViewHolder,position);
                bindQuantityWatcher(productViewHolder,position);
                bindProductPricing(productViewHolder, position);
                bindStockPricing(productViewHolder, position);
                break;
            case 2:
                // Shows the summary header only on a supplier row that directly follows a product
                // row.
                if(this.items.get(position - 1).getSession() == SelectionType.SCANLISTITEM) {
                    ((SupplierViewHolder) holder).summaryHeader.setVisibility(View.VISIBLE);
                }

                ProgressTracker progress = this.items.get(position).getProgress();
                String supplier = progress.getKey();
                int itemCount = progress.getTotal();
                SupplierViewHolder summaryItemsHolder = (SupplierViewHolder) holder;
                bindSupplierHeader(summaryItemsHolder, position, supplier, itemCount);
                bindPoNumberWatcher(summaryItemsHolder, progress);

                // Refreshes this row's subtotal whenever the tracker's raw ratio emits.
                itemSubscription = progress.rawRatioSubject.subscribe(subtotalUpdater(summaryItemsHolder, progress));
                // Recomputes this supplier's total after every quantity edit in any product row.
                totalSubscription = this.scanStockChanges.subscribe(supplierQtyUpdater(summaryItemsHolder, position));
                // put returns the pair stored for this position by an earlier bind, which is then
                // unsubscribed so only the newest pair updates this row.
                rx.Subscription[] earlier = supplierSubscriptions.put(position, new rx.Subscription[]{itemSubscription, totalSubscription});
                if (earlier != null) {
                    earlier[0].unsubscribe();
                    earlier[1].unsubscribe();
                }

                // Registers the tracker under its supplier key and publishes the whole map on
                // every bind of a supplier row.
                changedItems.put(supplier, progress);
                itemsChanges.onNext(changedItems);
                break;
            case 0:
                ButtonContainerViewHolder buttonContainerViewHolder = (ButtonContainerViewHolder) holder;
                bindSpecialInstructions(buttonContainerViewHolder, position);
                bindInstructionsWatcher(buttonContainerViewHolder, position);
                bindAutoApproveCheckbox(buttonContainerViewHolder);
                // Recomputes the grand total whenever any supplier total changes.
                buttonSubscription = summaryChanges.subscribe(grandTotalUpdater(buttonContainerViewHolder));
                break;
            default:
                break;
        }
    }

    /**
     * Recomputes the grand total over all items; the Boolean passed in is not read. A total of
     * exactly 0 updates the text but leaves visibility as it was.
     */
    @NonNull
    private rx.functions.Action1<Boolean> grandTotalUpdater(ButtonContainerViewHolder buttonContainerViewHolder) {
        return new rx.functions.Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                updateGrandTotal(aBoolean);
            }

            private void updateGrandTotal(Boolean aBoolean) {
                float grandTotal = SummaryListHelper.sumSupplierTotal(items);
                String grandTotalFormated = AppUtils.formatCurrency(grandTotal);
                buttonContainerViewHolder.grandTotalView.setText(grandTotalFormated);
                if (grandTotal != 0) {
                    buttonContainerViewHolder.grandTotalTitle.setVisibility(View.VISIBLE);
                    buttonContainerViewHolder.grandTotalView.setVisibility(View.VISIBLE);
                    buttonContainerViewHolder.dividerView.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * Recomputes before formatting because getDisplayRatio returns the value recalculateItemTotal
     * stores; it then fires summaryChanges so the grand total follows the new supplier total.
     */
    @NonNull
    private rx.functions.Action1<Boolean> supplierQtyUpdater(SupplierViewHolder summaryItemsHolder, int position) {
        return new rx.functions.Action1<Boolean>() {
            @Override
            public void call(Boolean aBoolean) {
                updateSupplierQty(aBoolean);
            }

            private void updateSupplierQty(Boolean aBoolean) {
                ProgressTracker updateProgress = items.get(position).getProgress();
                recalculateItemTotal(updateProgress);
                String totalDisplayPrice = AppUtils.formatCurrency(updateProgress.getDisplayRatio());
                summaryItemsHolder.totalPriceView.setText(totalDisplayPrice);
                summaryChanges.onNext(true);
            }
        };
    }

    /**
     * Both branches show the display ratio's value, since the raw branch runs only when the two
     * are equal; the emitted Float itself is not read.
     */
    @NonNull
    private rx.functions.Action1<Float> subtotalUpdater(SupplierViewHolder summaryItemsHolder, ProgressTracker progress) {
        return new rx.functions.Action1<Float>() {
            @Override
            public void call(Float aFloat) {
                updateSubtotal(aFloat);
            }

            private void updateSubtotal(Float aFloat) {
                String totalDisplayPrice;
                if (progress.getRawRatio() != progress.getDisplayRatio()) {
                    totalDisplayPrice = AppUtils.formatCurrency(progress.getDisplayRatio());
                } else {
                    totalDisplayPrice = AppUtils.formatCurrency(progress.getRawRatio());
                }
                summaryItemsHolder.totalPriceView.setText(totalDisplayPrice);
                summaryItemsHolder.totalPriceView.setVisibility(View.VISIBLE);
                summaryChanges.onNext(true);
            }
        };
    }

    /**
     * Sums price × qtyOrdered over scan list items whose supplier matches the tracker key ignoring
     * case, e.g. 2.50 × 4 + 1.00 × 3 = 13.00. An item without a price or qtyOrdered adds 0. No
     * matching item stores 0.
     */
    private void recalculateItemTotal(ProgressTracker updateProgress) {
        float supplierTotal = 0;
        for (Selection entity : items) {
            if (entity.getSession() == SelectionType.SCANLISTITEM) {
                PriceInfo price = entity.getItem().getExtraModel();
                ListItem item = entity.getItem().getItem();
                if (item.supplier.equalsIgnoreCase(updateProgress.getKey()) && price != null && item.qtyOrdered != null) {
                    int qty = item.qtyOrdered;
                    supplierTotal += price.price * qty;
                }
            }
        }
        updateProgress.setDisplayRatio(supplierTotal);
    }

    /**
     * The plural resource is used for more than one item and the singular one for 0 or 1, each
     * formatted with the supplier and count.
     */
    private void bindSupplierHeader(SupplierViewHolder summaryItemsHolder, int position, String supplier, int itemCount) {
        String supplierTitle = "";

        if (itemCount > 1) {
            supplierTitle = this.activity.getResources().getString(R.string.supplier_with_items_row, supplier, itemCount);
        } else {
            supplierTitle = this.activity.getResources().getString(R.string.supplier_with_item_row, supplier, itemCount);
        }

        summaryItemsHolder.supplierName.setText(supplierTitle);
        // The PO field is cleared before a saved non-empty label is restored, so a rebind shows
        // the tracker's label or nothing.
        summaryItemsHolder.poNumberInput.setText("");
        if (this.items.get(position).getProgress().getLabel() != null && !this.items.get(position).getProgress().getLabel().isEmpty()) {
            summaryItemsHolder.poNumberInput.setText(this.items.get(position).getProgress().getLabel());
        }
    }

    /**
     * Every text change, including the current text emitted on subscribe, is copied into the
     * tracker label, which is what bindSupplierHeader reads back later.
     */
    private void bindPoNumberWatcher(SupplierViewHolder summaryItemsHolder, ProgressTracker progress) {
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(summaryItemsHolder.poNumberInput).subscribe(new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                updatePoNumber(charSequence);
            }

            private void updatePoNumber(CharSequence charSequence) {
                String text = charSequence.toString();
                progress.setLabel(text);
            }
        });
    }

    /**
     * Position is the button row, so position - 1 is the last Selection. In item-level mode the
     * text becomes its note; otherwise it becomes its tracker's subtitle, and the tracker is
     * stored in changedItems without firing itemsChanges. With an empty list input is ignored.
     */
    private void bindInstructionsWatcher(ButtonContainerViewHolder buttonContainerViewHolder, int position) {
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(buttonContainerViewHolder.instructionsInput)
                .subscribe(new rx.functions.Action1<CharSequence>() {
                    @Override
                    public void call(CharSequence charSequence) {
                        updateInstructions(charSequence);
                    }

                    private void updateInstructions(CharSequence charSequence) {
                        if (items.size() != 0) {
                            if (itemLevelInstructions) {
                                String instruction = charSequence.toString();
                                items.get(position - 1).setNote(instruction);
                            } else {
                                String instructions = charSequence.toString();
                                ProgressTracker progressTracker = items.get(position - 1).getProgress();
                                progressTracker.setSubtitle(instructions);
                                changedItems.put(progressTracker.getKey(), progressTracker);
                            }
                        }
                    }
                });
    }

    /**
     * Every availability emission, null included, is saved both as the latest overall and for this
     * position; only a non-null value is cast to ItemAvailability and shown.
     */
    private void bindProductPricing(ProductViewHolder productHolder, int position) {
        rx.Subscription availabilityObservable = items.get(position).getItem().dataSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object object) {
                pricingDetails = object;
                availabilityByPosition.put(position, object);
                if (pricingDetails != null) {
                    AvailabilityHelper.applyInventoryStatus(activity, (ItemAvailability) pricingDetails, productHolder.availableInventory);
                    productHolder.availableInventory.setVisibility(View.VISIBLE);
                }
            }
        });

        productSubscriptions.add(availabilityObservable);
    }

    /**
     * A price with no errors shows the unit price and price × qtyOrdered, e.g. 2.50 with qty 4
     * gives "2.50 each" and 10.00; a null qtyOrdered counts as 0. A price with errors shows the
     * error text in red and leaves the total view as it was.
     */
    private void bindStockPricing(ProductViewHolder productHolder, int position) {
        rx.Subscription priceObservable = items.get(position).getItem().metaSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object object) {
                scanStockDetails = object;
                if (scanStockDetails != null) {
                    PriceInfo pricing = (PriceInfo) object;

                    ListItem item = items.get(position).getItem().getItem();
                    if (pricing.hasNoErrors()) {
                        int qty = item.qtyOrdered == null ? 0 : item.qtyOrdered;
                        float priceTotal = pricing.price;
                        float totalPrice = pricing.price * qty;
                        String priceEachFormated = AppUtils.formatCurrency(priceTotal);
                        String totalPriceFormated = AppUtils.formatCurrency(totalPrice);
                        productHolder.unitPrice.setText(String.format("%s each", priceEachFormated));
                        productHolder.totalPrice.setText(totalPriceFormated);
                        productHolder.unitPrice.setVisibility(View.VISIBLE);
                        productHolder.totalPrice.setVisibility(View.VISIBLE);
                    } else {
                        String pricingError = activity.getString(R.string.truck_request_pricing_error);
                        productHolder.unitPrice.setText(pricingError);
                        productHolder.unitPrice.setTextColor(ContextCompat.getColor(activity, R.color.red));
                        productHolder.unitPrice.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        priceSubscriptions.add(priceObservable);
    }

    /**
     * skip(1) drops the current text that textChanges emits on subscribe, so binding alone does
     * not rewrite qtyOrdered; a later empty field stores 0.
     */
    private void bindQuantityWatcher(ProductViewHolder productHolder, int position) {
        rx.Observable<CharSequence> qtyObservable = com.jakewharton.rxbinding.widget.RxTextView.textChanges(productHolder.quantityInput);

        qtyObservable.skip(1)
                .subscribe(new rx.functions.Action1<CharSequence>() {
                    @Override
                    public void call(CharSequence charSequence) {
                        updateQuantity(charSequence);
                    }

                    private void updateQuantity(CharSequence charSequence) {

                        int qtyVal = charSequence.toString().equals("") ? 0 : Integer.parseInt(charSequence.toString());
                        ListItem item = items.get(position).getItem().getItem();
                        item.qtyOrdered = qtyVal;

                        // The total is refreshed only while the total view is shown, which
                        // bindStockPricing does after a price with no errors, and only then is
                        // scanStockChanges fired.
                        if (productHolder.totalPrice.isShown()) {
                            float priceTotal = items.get(position).getItem().getExtraModel().price;
                            float total = priceTotal * item.qtyOrdered;
                            String totalPriceFormated = AppUtils.formatCurrency(total);
                            productHolder.totalPrice.setText(totalPriceFormated);
                            scanStockChanges.onNext(true);
                        }
                    }
                });

        // skip(1) drops the initial focus state; each later loss of focus saves the item through
        // showItemDetails.
        rx.Observable<Boolean> qtyFocusObserable = com.jakewharton.rxbinding.view.RxView.focusChanges(productHolder.quantityInput);
        qtyFocusObserable.skip(1)
                .subscribe(new rx.functions.Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        updateQuantityFocus(aBoolean);
                    }

                    private void updateQuantityFocus(Boolean aBoolean) {
                        if (!aBoolean) {
                            showItemDetails(position);
                        }
                    }
                });
    }

    /**
     * A null qtyOrdered is shown as an empty string rather than 0.
     */
    private void bindProductTexts(ProductViewHolder holder, int position) {
       holder.productId.setText(items.get(position).getItem().getItem().getDisplayCode());

       holder.productName.setText(items.get(position).getItem().getItem().getDisplayName());

       holder.qtyPicked.setText(items.get(position).getItem().getItem().qtyOrdered == null ? "" : String.valueOf(items.get(position).getItem().getItem().qtyOrdered));
    }

    private void bindPackInfo(ProductViewHolder holder, int position) {
        if(items.get(position).getItem().getItem().hasPurchaseUnit()){
            // Shows the pack quantity label resource, a space, then purchaseUnitQty; rows without
            // a purchase unit hide the text.
            holder.packageText.setText(activity.getResources().getString(R.string.scan_stock_pack_qty) + " "+ items.get(position).getItem().getItem().purchaseUnitQty);
            holder.packageText.setVisibility(View.VISIBLE);
        }
        else{
            holder.packageText.setVisibility(View.GONE);
        }
    }

    /**
     * Saves without availability in item-level mode or before any availability has arrived.
     * Availability is looked up by position, so it is the value most recently reported by this
     * product row.
     */
    private void showItemDetails(int position) {
        Object availability = availabilityByPosition.get(position);
        if (itemLevelInstructions || availability == null) {
            AppServiceLocator.getInstance().getRegistrationService(activity).submitInventoryListItem(items.get(position).getItem().getItem());
        } else {
            AppServiceLocator.getInstance().getRegistrationService(activity).submitInventoryListItem(items.get(position).getItem().getItem(), (ItemAvailability) availability, false);
        }
    }

    /**
     * Fills the field from the last Selection: its note in item-level mode when set, else its
     * tracker subtitle when non-empty, else the default text with requestLabel when the subtitle
     * is null. An empty subtitle leaves the field unchanged.
     */
    private void bindSpecialInstructions(ButtonContainerViewHolder buttonContainerViewHolder, int position) {
        if (this.items.isEmpty()) {
            return;
        }
        if(this.itemLevelInstructions && this.items.get(position-1).getNote() != null){
            buttonContainerViewHolder.instructionsInput.setText(this.items.get(position-1).getNote());
        } else if(this.items.get(position-1).getProgress() != null && this.items.get(position-1).getProgress().getSubtitle() != null && !this.items.get(position-1).getProgress().getSubtitle().isEmpty()){
            buttonContainerViewHolder.instructionsInput.setText(this.items.get(position-1).getProgress().getSubtitle());
        } else if (this.items.get(position-1).getProgress() != null && this.items.get(position-1).getProgress().getSubtitle() == null) {
            String defaultInstructions = this.activity.getString(R.string.special_instructions, requestLabel);
            buttonContainerViewHolder.instructionsInput.setText(defaultInstructions);
        }
    }

    /**
     * checkedChanges emits the current state on subscribe, so autoApprove and autoApproveChanges
     * receive one value per bind even without a tap.
     */
    private void bindAutoApproveCheckbox(ButtonContainerViewHolder holder) {
        rx.Observable<Boolean> checkObservable = com.jakewharton.rxbinding.widget.RxCompoundButton.checkedChanges(holder.autoApproveCheckBox);
        checkObservable
                .subscribe(new rx.functions.Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        toggleAutoAprove(aBoolean);
                    }

                    private void toggleAutoAprove(Boolean toggleChanged) {
                        autoApprove = toggleChanged;
                        autoApproveChanges.onNext(toggleChanged);
                    }
                });
    }

    /**
     * Copies the entered quantity of a scan list item into its extra quantity field.
     *
     * @param position adapter position of the item
     */
    private void captureScanQuantity (int position){
        if (items.get(position).getSession() == SelectionType.SCANLISTITEM) {
               ListItem item = items.get(position).getItem().getItem();
               // Runs at bind time, so extraQty keeps the quantity from the last bind, while later
               // typing only updates qtyOrdered.
               item.extraQty = item.qtyOrdered;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with items [scan, scan, supplier] positions 0 and 1 are type 1, position 2
        // is type 2 and position 3 is the button row, type 0.
        if(position == this.items.size()) {
            return 0;
        } else if(this.items.get(position).getSession() == SelectionType.SCANLISTITEM){
            return 1;
        }
        return 2;
    }

}
