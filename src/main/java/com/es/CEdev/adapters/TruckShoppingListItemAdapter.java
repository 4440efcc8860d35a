/*
 * Backs a pick list of supplier items, with a search header at position 0, an optional
 * special-instructions header at position 1, and item rows after them. The mode string decides row
 * behavior: "w" gives each row a checkbox and a quantity field whose commits update the item and
 * are pushed on changedItemSubject, while "p" and "r" only dim rows with no pick quantity. Text
 * typed in the search header runs getFilter, which swaps visibleItems between the full list and a
 * filtered copy that keeps the headers. The headers are placeholder SupplierItem objects inserted
 * into the caller's list, so adapter positions count them too.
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.models.inventory.SupplierItem;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class TruckShoppingListItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    public rx.subjects.PublishSubject<Object> clickSubject = rx.subjects.PublishSubject.create();
    /**
     * Receives the same selectedItems map instance after every bind, not a copy.
     */
    public rx.subjects.PublishSubject<LinkedHashMap<Integer, SupplierItem>> selectedItemsSubject = rx.subjects.PublishSubject.create();
    /**
     * Emits an item after a checkbox toggle or a committed quantity edit, in "w" mode only.
     */
    public rx.subjects.PublishSubject<SupplierItem> changedItemSubject = rx.subjects.PublishSubject.create();

    private String mode;
    private List<SupplierItem> items;
    /**
     * Keyed by itemLineNumber, so two items with the same line number keep only the later one; it
     * holds every bound item row, whether checked or not.
     */
    private LinkedHashMap<Integer, SupplierItem> selectedItems;
    /**
     * Either the same list as items or a filtered copy; positions and getItemCount both come from
     * this list.
     */
    private List<SupplierItem> visibleItems;
    private RecyclerView.ViewHolder searchHolder;
    private Activity activity;
    private Typeface typeface;
    private String specialInstructions;

    public TruckShoppingListItemAdapter(Activity activity, List<SupplierItem> items, String mode, String specialInstructions) {
        this.specialInstructions = specialInstructions;
        this.activity = activity;
        // The caller's list is changed in place: the search placeholder goes in at index 0, then
        // the instructions placeholder at index 1 when instructions are non-empty. The order
        // matters, because index 1 assumes the search placeholder is already there.
        this.items = items;
        this.items = insertFilterHeader(this.items);
        this.items = insertInstructionsHeader(this.items);
        this.visibleItems = this.items;
        this.typeface = RobotoTypefaces.getRegular(activity);
        this.selectedItems = new LinkedHashMap<>();
        this.mode = mode;
    }

    @Override
    public @NonNull
    RecyclerView.ViewHolder onCreateViewHolder(final @NonNull ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;
        // View type codes come from getItemViewType: 2 is an item row, 1 is the instructions
        // header, and anything else is the search header.
        if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stock_list_item_to_be_picked, parent, false);
            holder = new PickItemViewHolder(view);
        } else if (viewType == 1) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.truck_shopping_list_special_instructions, parent, false);
            holder = new SpecialInstructionsViewHolder(view, typeface);
        } else {
            // The latest search header is kept, so focusSearchField can reach its field.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.parts_list_search_component, parent, false);
            searchHolder = new SearchViewHolder(view, typeface);
            holder = searchHolder;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final @NonNull RecyclerView.ViewHolder holder, int position) {
        int itemType = getItemViewType(position);
        if (itemType == 2) {
            // The holder is never reused for another position, so the listeners and subscriptions
            // tied to this item below do not move to other rows.
            holder.setIsRecyclable(false);
            final PickItemViewHolder pickHolder = (PickItemViewHolder) holder;
            final SupplierItem item = visibleItems.get(position);
            pickHolder.bindItem(item);
            // RxBinding emits the current checked state as soon as it subscribes, so every bound
            // item row lands in selectedItems at once, flagged or not.
            com.jakewharton.rxbinding.widget.RxCompoundButton.checkedChanges(pickHolder.checkBox)
                    .subscribe(new rx.functions.Action1() {
                        @Override
                        public void call(Object o) {
                            Boolean checked = (Boolean) o;
                            item.setFlagged(checked);
                            selectedItems.put(item.itemLineNumber, item);
                        }
                    });
            // Only "w" gets the editing listeners. "p" and "r" are read-only and only dim rows
            // with no quantity. Any other mode just shows the row.
            if (mode.equalsIgnoreCase("w")) {
                bindQuantityEdit(pickHolder, item);
                bindRowClick(pickHolder, item);
                bindCheckBox(pickHolder, item);
            } else if (mode.equalsIgnoreCase("p") || mode.equalsIgnoreCase("r")) {
                pickHolder.disableIfUnset(item);
            }
        } else if (itemType == 0) {
            // Re-binding the search header gives its field focus again without opening the
            // keyboard.
            focusSearchField(false);
        } else if (itemType == 1) {
            SpecialInstructionsViewHolder instructionsViewHolder = (SpecialInstructionsViewHolder) holder;
            instructionsViewHolder.setInstructions(specialInstructions);
        }
        // Runs for header rows too, so listeners get the map after every bind.
        selectedItemsSubject.onNext(selectedItems);
    }

    private void bindCheckBox(final PickItemViewHolder holder, final SupplierItem item) {
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                item.setFlagged(isChecked);
                // The typed quantity is read at toggle time, and an empty field is reset to "0"
                // here. A row click or a quantity commit reaches this listener through setChecked.
                item.pickQty = readQuantity(holder);
                holder.bindOriginalQuantity(item);
                changedItemSubject.onNext(item);
            }
        });
    }

    private void bindRowClick(final PickItemViewHolder holder, SupplierItem item) {
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = !holder.checkBox.isChecked();
                // Setting the checkbox fires the bindCheckBox listener, so a row click follows the
                // same path as tapping the box.
                holder.checkBox.setChecked(checked);
            }
        });
    }

    private void bindQuantityEdit(final PickItemViewHolder holder, final SupplierItem item) {
        // RxBinding emits the current focus state when it subscribes; skip(1) drops that, so only
        // later focus changes are handled, and only a loss of focus commits.
        com.jakewharton.rxbinding.view.RxView.focusChanges(holder.quantityEdit).skip(1).subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object o) {
                Boolean checked = (Boolean) o;
                Integer quantity = readQuantity(holder);
                if (!checked) {
                    boolean quantityChanged = isQuantityChanged(item, quantity);
                    if (quantityChanged) {
                        // With pickQty 0 and 5 typed into an unchecked row, the box gets checked,
                        // and its listener stores 5 and emits. With 0 typed into a checked row,
                        // the box is unchecked and its listener stores 0. A change such as 3 to 5
                        // on a checked row leaves the box alone, so the item is updated here.
                        if (quantity > 0 && !holder.checkBox.isChecked()) {
                            item.setFlagged(true);
                            holder.checkBox.setChecked(true);
                        } else if (quantity == 0 && holder.checkBox.isChecked()) {
                            item.setFlagged(false);
                            holder.checkBox.setChecked(false);
                        } else {
                            item.pickQty = quantity;
                            holder.bindOriginalQuantity(item);
                            changedItemSubject.onNext(item);
                        }
                    }
                }
            }
        });
    }

    private void resetQuantity(PickItemViewHolder holder) {
        holder.quantityEdit.setText("0");
    }

    /**
     * An empty field is written back as "0" and read as 0. Text that is not a number, or is
     * outside int range, makes parseInt throw NumberFormatException.
     */
    private Integer readQuantity(PickItemViewHolder holder) {
        Integer inputQuantity = 0;
        String q = holder.quantityEdit.getText().toString();
        if (q.isEmpty()) {
            resetQuantity(holder);
            inputQuantity = 0;
        } else {
            inputQuantity = Integer.parseInt(q);
        }
        return inputQuantity;
    }

    private boolean isQuantityChanged(SupplierItem item, Integer inputQuantity) {
        // A null pickQty counts as 0, so typing 0 for an item with no quantity is not a change.
        Integer existingQuantity = item.pickQty != null ? item.pickQty : 0;
        return inputQuantity != null && !existingQuantity.equals(inputQuantity);
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * Must only be called once a search header holder has been created; it works on the most
     * recently created one.
     */
    public void focusSearchField(boolean showKeyBoard) {
        SearchViewHolder searchHolder = (SearchViewHolder) this.searchHolder;
        final TextView searchField = searchHolder.searchField;
        searchField.requestFocus();
        if (showKeyBoard) {
            // Posting the keyboard request with no delay lets it run after the focus request has
            // been handled.
            searchField.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchField, 0);
                }
            }, 0);
        }
    }

    /**
     * Case-insensitive substring match against four fields, skipping null ones; for example "ab"
     * matches a productNum of "XAB12".
     */
    private boolean matchesFilter(SupplierItem item, String filterString) {
        boolean matchesProductNumber = item.productNum != null && item.productNum.toLowerCase().contains(filterString.toLowerCase());
        boolean matchesProductName = item.productName != null && item.productName.toLowerCase().contains(filterString.toLowerCase());
        boolean matchesCustomerProductNum = item.customerProductNum != null && item.customerProductNum.toLowerCase().contains(filterString.toLowerCase());
        boolean matchesCustomerProductName = item.customerProductName != null && item.customerProductName.toLowerCase().contains(filterString.toLowerCase());

        return matchesProductNumber || matchesProductName || matchesCustomerProductNum || matchesCustomerProductName;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // Android's Filter runs this off the main thread, and publishResults runs on the
                // main thread.
                String filterString = charSequence.toString();
                List<SupplierItem> result;
                // An empty query returns the full list, headers included, unchanged.
                if (filterString.isEmpty()) {
                    result = items;
                } else {
                    List<SupplierItem> filtered = new ArrayList<>();
                    // A filtered copy gets its own header placeholders first, so positions 0 and 1
                    // keep the same meaning as in the full list.
                    insertFilterHeader(filtered);
                    insertInstructionsHeader(filtered);
                    for (SupplierItem item : items) {
                        if (matchesFilter(item, filterString)) {
                            filtered.add(item);
                        }
                    }
                    result = filtered;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = result;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                List<SupplierItem> results = (List<SupplierItem>) filterResults.values;
                String error = charSequence.toString();
                // With an empty query the computed results are ignored and items is restored
                // directly.
                if (!error.isEmpty()) {
                    visibleItems = results;
                    notifyDataSetChanged();
                } else {
                    visibleItems = items;
                    notifyDataSetChanged();
                }
            }
        };
    }

    public class PickItemViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView productIdView;
        TextView productNameView;
        TextView warehouseView;
        EditText quantityEdit;
        TextView originalQuantityView;
        TextView binLocationView;
        boolean editable;
        ConstraintLayout rowLayout;

        public PickItemViewHolder(@NonNull View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.stock_list_to_be_picked_checkbox);
            productIdView = itemView.findViewById(R.id.stock_list_to_be_picked_product_id_title);
            productNameView = itemView.findViewById(R.id.stock_list_to_be_picked_product_name_title);
            warehouseView = itemView.findViewById(R.id.package_text_view_truck_warehouse_list);
            quantityEdit = itemView.findViewById(R.id.stock_list_item_quantity_to_be_pick_edit_text);
            quantityEdit.setSelectAllOnFocus(true);
            // Editing is on only in "w" mode. Otherwise the quantity field is disabled and the
            // checkbox is hidden.
            editable = mode.equalsIgnoreCase("w");
            rowLayout = itemView.findViewById(R.id.stock_list_to_be_picked_row);
            if (editable) {
                bindEditorAction();
                selectAllOnClick();
            } else {
                quantityEdit.setEnabled(false);
                checkBox.setVisibility(View.GONE);
            }
            originalQuantityView = itemView.findViewById(R.id.stock_list_to_be_picked_original_qty_picked);
            binLocationView = itemView.findViewById(R.id.stock_list_to_be_picked_bin_location);
            applyTypeface();
        }

        private void applyTypeface() {
            productIdView.setTypeface(typeface);
            productNameView.setTypeface(typeface);
            quantityEdit.setTypeface(typeface);
            originalQuantityView.setTypeface(typeface);
            binLocationView.setTypeface(typeface);
            warehouseView.setTypeface(typeface);
        }

        private void selectAllOnClick() {
            quantityEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    quantityEdit.setSelection(0, quantityEdit.length());
                }
            });
        }

        private void bindEditorAction() {
            quantityEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    // Moving focus to productIdView makes the quantity field lose focus, which
                    // lets the focusChanges subscription in bindQuantityEdit commit the typed
                    // value. Returning false leaves the default Done handling in place.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        quantityEdit.setSelection(quantityEdit.length(), quantityEdit.length());
                        InputMethodManager imm = (InputMethodManager)
                                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        productIdView.setFocusable(true);
                        productIdView.setFocusableInTouchMode(true);
                        productIdView.requestFocus();
                    }
                    return false;
                }
            });
        }

        private void bindItem(SupplierItem item) {
            productIdView.setText(item.getDisplayNumber());
            productNameView.setText(item.getDisplayName());
            bindBinLocation(item);
            bindOriginalQuantity(item);
            String qtyPick = String.valueOf(item.getPickQty());
            quantityEdit.setText(qtyPick);
            // The package line shows only when the item has a purchase unit.
            if (item.hasPurchaseUnit()) {
                String warehouseLabel = activity.getString(R.string.scan_truck_package, item.purchaseUnitQty);
                warehouseView.setText(warehouseLabel);
                warehouseView.setVisibility(View.VISIBLE);
            } else {
                warehouseView.setVisibility(View.GONE);
            }
            // This only ever checks the box and never unchecks it. The box is checked when the
            // item is flagged or already has a pick quantity, and only in editable mode.
            if ((item.isFlagged() || item.hasPickQty()) && editable) {
                checkBox.setChecked(true);
            }
        }

        private void bindOriginalQuantity(SupplierItem item) {
            // The original quantity is qtyOrdered (null counts as 0) only when hasQtyChanged, and
            // 0 otherwise. For example, 10 ordered and 6 picked shows the line, while an unchanged
            // quantity gives 0 and hides it. The line is also hidden when it equals the pick
            // quantity.
            int originalQty = item.hasQtyChanged()
                    ? (item.qtyOrdered != null ? item.qtyOrdered : 0)
                    : 0;
            String originalQtyValue = String.valueOf(originalQty);
            String lineText = activity.getString(R.string.scan_truck_shopping_list_to_be_picked_original_quantity, originalQtyValue);
            originalQuantityView.setText(lineText);
            int visibility = item.getPickQty() == originalQty || originalQty == 0
                    ? View.GONE
                    : View.VISIBLE;
            originalQuantityView.setVisibility(visibility);
        }

        private void bindBinLocation(SupplierItem item) {
            String binLocation = item.binLocation;
            // A null or empty bin location hides the line, and this method never sets it visible
            // again.
            if (binLocation != null && !binLocation.isEmpty()) {
                String lineText = activity.getString(R.string.scan_truck_shopping_list_to_be_picked_bin_location, binLocation);
                binLocationView.setText(lineText);
            } else {
                binLocationView.setVisibility(View.GONE);
            }
        }

        private void disableIfUnset(SupplierItem item) {
            // Rows with a non-zero pick quantity are left alone. Rows with a null or zero quantity
            // are dimmed to 35% and disabled.
            if (item.pickQty != null && item.pickQty != 0) return;
            rowLayout.setAlpha(0.35f);
            rowLayout.setEnabled(false);
        }
    }

    public class SpecialInstructionsViewHolder extends RecyclerView.ViewHolder {
        private TextView instructionsView;

        public SpecialInstructionsViewHolder(View view, Typeface typeface) {
            super(view);
            instructionsView = view.findViewById(R.id.special_instructions);
            applyTypeface(typeface);
        }

        private void applyTypeface(Typeface typeface) {
            instructionsView.setTypeface(typeface);
        }

        public void setInstructions(String instructions) {
            instructionsView.setText(instructions);
        }
    }

    public class SearchViewHolder extends RecyclerView.ViewHolder {
        public TextView searchField;
        public ImageView clearButton;
        public ImageView barcodeButton;

        public SearchViewHolder(View itemView, Typeface typeface) {
            super(itemView);
            itemView.setVisibility(View.VISIBLE);
            searchField = itemView.findViewById(R.id.et_parts_list_search);
            searchField.setHint(activity.getResources().getString(R.string.scan_and_stock_search_component_hint_text));
            searchField.setTypeface(typeface);
            searchField.clearFocus();
            clearButton = itemView.findViewById(R.id.ib_entitlement_clean_text);
            // Clearing the text also fires the textChanges subscription below, which filters with
            // "" a second time and swaps the buttons back.
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchField.setText("");
                    getFilter().filter("");
                    InputMethodManager imm = (InputMethodManager)
                            activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            });
            barcodeButton = itemView.findViewById(R.id.ib_entitlement_barcode_reader);
            clearButton.setVisibility(View.GONE);
            barcodeButton.setVisibility(View.VISIBLE);
            // RxBinding emits the current text on subscribe, so building the header immediately
            // runs an empty filter. Blank or whitespace-only text resets to the full list. Other
            // text filters by the untrimmed string and shows the clear button instead of the
            // barcode button.
            com.jakewharton.rxbinding.widget.RxTextView.textChanges(searchField)
                    .subscribe(new rx.functions.Action1() {
                        @Override
                        public void call(Object o) {
                            CharSequence text = (CharSequence) o;
                            if (text.toString().trim().length() > 0) {
                                getFilter().filter(text.toString());
                                clearButton.setVisibility(View.VISIBLE);
                                barcodeButton.setVisibility(View.GONE);
                            } else {
                                clearButton.setVisibility(View.GONE);
                                barcodeButton.setVisibility(View.VISIBLE);
                                getFilter().filter("");
                            }
                        }
                    });
            searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager)
                                activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * A null list is returned as is. Otherwise the placeholder is inserted at index 0 of the same
     * list, which is then returned.
     */
    private List<SupplierItem> insertFilterHeader(List<SupplierItem> items) {
        if (items != null) {
            items.add(0, new SupplierItem("Filter_Item"));
            return items;
        } else {
            return items;
        }
    }

    /**
     * Inserts at index 1 and so needs at least one element already present, which
     * insertFilterHeader provides.
     */
    private List<SupplierItem> insertInstructionsHeader(List<SupplierItem> items) {
        if (specialInstructions != null && !specialInstructions.isEmpty()) {
            items.add(1, new SupplierItem("Special_Instructions"));
            return items;
        } else {
            return items;
        }
    }

    // 0 = search header, 1 = special instructions, 2 = item to be picked
    @Override
    public int getItemViewType(int position) {
        // With instructions present, positions 0 and 1 are always the headers, in filtered lists
        // too. Without them, a row is the search header only when its label is "Filter_Item".
        if (specialInstructions != null && !specialInstructions.isEmpty()) {
            switch (position) {
                case 0:
                    return 0;
                case 1:
                    return 1;
                default:
                    return 2;
            }
        } else {
            SupplierItem item = visibleItems.get(position);
            return item.label.equals("Filter_Item") ? 0 : 2;
        }
    }
}
