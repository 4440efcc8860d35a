/*
 * Lists parts for manual picking in a RecyclerView, with a search field as its first row and one
 * editable quantity row per part. The constructor inserts a placeholder item at index 0 of the
 * caller's list, and getItemViewType renders that placeholder as the search row. Typing in the
 * search row runs the Filter, which swaps filteredItems between the full list and a matching
 * subset that always keeps the placeholder first. When a quantity field loses focus with a changed
 * value, the new count is written into the item and published on updateSubject as a job list
 * entry. Tapping a row opens the scan-and-stock screen for that item instead.
 */
package com.es.CEdev.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.ScanAndStockFragmentActivity;
import com.es.CEdev.controller.InventoryRepository;
import com.es.CEdev.models.inventory.stock.ListItem;
import com.es.CEdev.models.inventory.listing.SupplierCollection;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.BadgeHelper;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.ScanListItemMapper;

import java.util.ArrayList;
import java.util.List;

//RV adapter for parts list
public class ManualPickAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * View-type codes returned by getItemViewType; a value that is neither of these still gets the
     * search holder in onCreateViewHolder.
     */
    private static final int VIEW_ITEM = 2;
    private static final int VIEW_SEARCH = 1;
    private       Activity            activity;
    /**
     * Built once and handed back on every request for a search row, so the adapter only ever has
     * one search view; focusSearch casts and uses it, so it must have been created first.
     */
    private       RecyclerView.ViewHolder searchHolder;
    private       Typeface            typeface;
    private       InventoryRepository themeStyle;
    private       List<ListItem>      items;
    /**
     * The list actually bound and counted. It is either the same object as items or a new list
     * from the filter, and both start with the placeholder.
     */
    private       List<ListItem>      filteredItems;
    private       Integer             stockListId;
    private       String              stockListType;
    private       ArrayList<SupplierCollection>       conduitBranchInfo;
    /**
     * Set by a row tap and cleared by the next focus change on a quantity field, so the focus loss
     * that comes with a tap does not publish an update.
     */
    public boolean clickedItem;
    public rx.subjects.PublishSubject<Object> refreshSubject = rx.subjects.PublishSubject.create();
    private       Filter              filter;
    /**
     * Emits the mapped job entry each time a quantity edit is committed by losing focus.
     */
    public rx.subjects.PublishSubject<com.es.CEdev.models.inventory.job.ListItem> updateSubject = rx.subjects.PublishSubject.create();

    public ManualPickAdapter(Activity activity, List<ListItem> items, Integer stockListId, String stockListType, ArrayList<SupplierCollection> conduitBranchInfo) {
        this.activity = activity;
        this.stockListId = stockListId;
        this.items = items;
        this.stockListType = stockListType;
        this.conduitBranchInfo = conduitBranchInfo;
        // addFilterItem modifies the list the caller passed in, so the caller's list also gains
        // the placeholder at index 0; a null list stays null.
        this.items = addFilterItem(this.items);
        filteredItems = this.items;
        typeface = RobotoTypefaces.getRegular(activity);
        themeStyle = AppServiceLocator.getInstance().getRegistrationService(activity);
    }

    // Position 0 holds a placeholder entry that is rendered as the search field
    private List<ListItem> addFilterItem(List<ListItem> items) {
        // With a null list no placeholder is added and null is returned.
        if (items != null) {
            items.add(0, new ListItem("Filter_Item", false));
        }
        return items;
    }

    @Override
    public Filter getFilter() {
        if (filter != null) {
            return filter;
        }
        return filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // An empty query returns the full list unchanged. Any other query builds a new
                // list that starts with a fresh placeholder and then keeps each item, in order,
                // that BadgeHelper.matchesQuery accepts.
                String charString = charSequence.toString();
                List<ListItem> result;
                if (charString.isEmpty()) {
                    result = items;
                } else {
                    List<ListItem> newItems = new ArrayList<>();
                    addFilterItem(newItems);
                    for (ListItem item : items) {
                        if (BadgeHelper.matchesQuery(item, charString)) {
                            newItems.add(item);
                        }
                    }
                    result = newItems;
                }

                FilterResults results = new FilterResults();
                results.values = result;
                return results;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                List<ListItem> filteredList =  (List<ListItem> ) filterResults.values;
                // The branch follows the query text, not the result, so an empty query always
                // restores the original items list itself.
                if (!charSequence.toString().isEmpty()) {
                    filteredItems = filteredList;
                    notifyDataSetChanged();
                } else {
                    filteredItems = items;
                    notifyDataSetChanged();
                }
            }
        };
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_ITEM) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.truck_usage_list_item_for_pending_job, parent, false);
            return new ItemViewHolder(itemView);
        } else if (viewType == VIEW_SEARCH) {
            // Reuses the one cached search holder, so the search field keeps its text and
            // listeners across rebinds.
            if (searchHolder == null) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.parts_list_search_component, parent, false);
                searchHolder = new SearchViewHolder(itemView,typeface);
            }
            return searchHolder;
        }
        return searchHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == VIEW_ITEM) {
            // The holder is not recycled, so the focus and text subscriptions made below stay
            // bound to this row's listItem and are not carried to another row.
            holder.setIsRecyclable(false);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            ListItem listItem = filteredItems.get(position);
            itemHolder.bindItem(listItem);
            com.jakewharton.rxbinding.view.RxView.focusChanges(itemHolder.quantityEdit)
                    .skip(1).subscribe(new rx.functions.Action1() {
                @Override
                public void call(Object o) {
                    handleFocusChange((Boolean) o);
                }

                public void handleFocusChange(Boolean focused) {
                    String qty = itemHolder.quantityEdit.getText().toString();
                    if (qty.isEmpty())
                        qty = "0";
                    // Publishes only when focus is lost, no row tap is pending and the number
                    // differs. For example, with manualPickQty null and "3" typed, 0 differs from
                    // 3, so manualPickQty becomes 3 and the mapped entry is emitted.
                    if (!clickedItem && !focused && isQuantityChanged(listItem, qty)) {
                        listItem.manualPickQty = Integer.valueOf(qty);
                        com.es.CEdev.models.inventory.job.ListItem updateItem =
                                ScanListItemMapper.toListEntry(listItem, stockListId);
                        updateSubject.onNext(updateItem);
                    }
                    if (clickedItem) {
                        clickedItem = false;
                    }
                }
            });
            com.jakewharton.rxbinding.widget.RxTextView.textChanges(itemHolder.quantityEdit)
                    .skip(1).subscribe(new rx.functions.Action1() {
                @Override
                public void call(Object o) {
                    handleTextChange((CharSequence) o);
                }

                public void handleTextChange(CharSequence s) {
                    if (!s.toString().isEmpty()) {
                        // overrideQty keeps the raw field text on every keystroke, or null when
                        // the field is cleared, separately from manualPickQty, which changes only
                        // when focus is lost.
                        listItem.overrideQty = s.toString();
                    } else {
                        listItem.overrideQty = null;
                    }
                }
            });
            bindEditorAction(itemHolder, listItem);
        } else {
            if (type == VIEW_SEARCH) {
                focusSearch(false);
            }
        }
    }

    private boolean isQuantityChanged(ListItem listItem, String qty) {
        if (qty.isEmpty()) {
            qty = "0";
        }
        // A null stored quantity is treated as 0 before both values are compared as numbers, so
        // "05" equals a stored 5.
        return (!Integer.valueOf(listItem.manualPickQty!= null ? listItem.manualPickQty:0).equals(Integer.valueOf(qty)));
    }

    private void bindEditorAction(ItemViewHolder itemHolder, ListItem listItem) {
        itemHolder.quantityEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // On Done, the caret moves to the end and the keyboard hides. If the value
                // changed, focus moves to the product id view, so the quantity field loses focus
                // and the focus handler publishes the new count.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    itemHolder.quantityEdit.setSelection(itemHolder.quantityEdit.length(),
                            itemHolder.quantityEdit.length());
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    if (isQuantityChanged(listItem, itemHolder.quantityEdit.getText().toString())) {
                        itemHolder.productIdView.setFocusable(true);
                        itemHolder.productIdView.setFocusableInTouchMode(true);
                        itemHolder.productIdView.requestFocus();
                    }
                }
                // Returning false lets the default editor action handling still run.
                return false;
            }
        });
    }
    @Override
    public int getItemCount() {
        return filteredItems.size();
    }


    public void focusSearch(boolean isKeyboardNeeded) {
        ((SearchViewHolder) searchHolder).searchEdit.requestFocus();
        // Showing the keyboard is posted, not run inline, so it runs after the focus request has
        // been handled.
        if (isKeyboardNeeded) {
            ((SearchViewHolder) searchHolder).searchEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm =
                            (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(((SearchViewHolder) searchHolder).searchEdit, 0);
                }
            }, 0);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The placeholder is found by its searchKey value, so a real item with the same searchKey
        // would also be drawn as a search row.
        return filteredItems.get(position).searchKey.equals("Filter_Item")? VIEW_SEARCH : VIEW_ITEM;
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener{
         TextView  packageView;
         TextView productIdView;
         TextView productNameView;
         TextView qtyPickedView;
         EditText quantityEdit;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            productIdView = itemView.findViewById(R.id.product_id_title_truck_usage_list);
            productNameView = itemView.findViewById(R.id.product_name_title_truck_usage_list);
            quantityEdit = itemView.findViewById(R.id.quantity_to_be_pick_edit_text_truck_usage_list);
            qtyPickedView = itemView.findViewById(R.id.product_qty_picked_truck_usage_list);
            qtyPickedView.setText(activity.getString(R.string.scan_truck_list_for_manual_pick_quantity_title));
            packageView = itemView.findViewById(R.id.package_text_view_truck_usage_list);
            applyTypeface();
            itemView.setOnClickListener(this);
        }

        private void applyTypeface() {
            productIdView.setTypeface(typeface);
            productNameView.setTypeface(typeface);
            quantityEdit.setTypeface(typeface);
        }

        private void bindItem(ListItem item) {
            productIdView.setText(item.getDisplayCode());
            productNameView.setText(item.getDisplayName());
            // A null quantity leaves the field empty rather than showing 0.
            String qty = (item.manualPickQty != null ? String.valueOf(item.manualPickQty) : "");
            quantityEdit.setText(qty);
            // The pack size line appears only for items with a purchase unit and is hidden
            // otherwise, because views in this holder are not reset between items.
            if (item.hasPurchaseUnit()) {
                packageView.setText(activity.getResources().getString(R.string.scan_stock_pack_qty) + " " + item.purchaseUnitQty);
                packageView.setVisibility(View.VISIBLE);
            } else {
                packageView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Marks the tap before the screen changes, so the focus loss it causes on a quantity
            // field is ignored once.
            clickedItem = true;
            int position = getAdapterPosition();
            Intent intent = new Intent(activity, ScanAndStockFragmentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("currentFragment", "scanConfirmation");
            intent.putExtra("stockListTypeKey", stockListType);
            intent.putExtra("fromManualPick", true);
            intent.putExtra("stockListIdKey", stockListId);
            // The position comes from filteredItems, so a tap while filtered opens the item shown
            // in that row.
            ListItem item = filteredItems.get(position);
            Bundle getCategoryData = new Bundle();
            // The supplier branch list and the tapped item go into a nested bundle, which is
            // attached to the intent under one key.
            getCategoryData.putParcelableArrayList ("stockConduitSupplierBranchInfo",conduitBranchInfo);
            getCategoryData.putParcelable("scanItemList", item);
            intent.putExtra("commonBundleForAllScanAndStockItems",getCategoryData);
            activity.startActivity(intent);
        }
    }
    public class SearchViewHolder extends RecyclerView.ViewHolder {

        public TextView searchEdit;
        public ImageView clearButton;
        public ImageView barcodeButton;
        public SearchViewHolder(View itemView, Typeface typeface) {
            super(itemView);
            itemView.setVisibility(View.VISIBLE);
            searchEdit = itemView.findViewById(R.id.et_parts_list_search);
            searchEdit.setHint(activity.getResources().getString(R.string.scan_and_stock_search_component_hint_text));
            searchEdit.setTypeface(typeface);
            searchEdit.clearFocus();

            clearButton = itemView.findViewById(R.id.ib_entitlement_clean_text);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text also fires the text-change subscription below, which
                    // filters with an empty query again.
                    searchEdit.setText("");
                    getFilter().filter("");
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            });

            barcodeButton = itemView.findViewById(R.id.ib_entitlement_barcode_reader);

            clearButton.setVisibility(View.GONE);
            barcodeButton.setVisibility(View.VISIBLE);
            // This subscription is not skipped, so it fires at once with the current empty text
            // and runs an empty filter when the holder is built.
            com.jakewharton.rxbinding.widget.RxTextView.textChanges(searchEdit).subscribe(new rx.functions.Action1() {
                @Override
                public void call(Object o) {
                    handleTextChange((CharSequence) o);
                }

                public void handleTextChange(CharSequence o) {
                    // Blank-only text counts as empty for the button swap and resets the filter,
                    // while non-blank text is passed to the filter untrimmed.
                    if (o.toString().trim().length() > 0) {
                        getFilter().filter(o.toString());
                        clearButton.setVisibility(View.VISIBLE);
                        barcodeButton.setVisibility(View.GONE);
                    } else {
                        clearButton.setVisibility(View.GONE);
                        barcodeButton.setVisibility(View.VISIBLE);
                        getFilter().filter("");
                    }
                }
            });
            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    // Search runs as the user types, so the search key only hides the keyboard,
                    // and false keeps the default action handling.
                    return false;
                }
            });
        }
    }
}
