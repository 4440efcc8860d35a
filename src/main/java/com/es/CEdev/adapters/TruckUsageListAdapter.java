/*
 * Adapts a job's stock items to a RecyclerView with two placeholder rows on top: a header with
 * scan and job-detail buttons, then a search field, then one row per item with an editable
 * quantity. Typing in the search field filters the rows, keeping both placeholders in front. Row
 * views report back through the public Rx subjects: the search field drives the header's
 * visibility, and quantity edits update the item and emit it. Tapping a row or the job-detail
 * button opens ScanAndStockFragmentActivity with the job and item in a bundle. The public
 * suppressNextFilter flag is set by a row tap and cleared by the next focus change of a quantity
 * field.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.ScanAndStockFragmentActivity;
import com.es.CEdev.models.inventory.job.Job;
import com.es.CEdev.models.inventory.listing.SupplierCollection;
import com.es.CEdev.models.inventory.stock.ListItem;
import com.es.CEdev.utils.BadgeHelper;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.List;

public class TruckUsageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * The full list with both placeholder rows inserted; it is the same list object the caller
     * passed in.
     */
    private List<ListItem> originalItems;
    /**
     * Either originalItems itself or a filtered list that also starts with the two placeholder
     * rows; every position lookup reads from here.
     */
    private List<ListItem> displayedItems;
    private Typeface typeface;
    private Activity activity;
    /**
     * Only passed on to the scan-confirmation screen when a row is tapped.
     */
    private ArrayList<SupplierCollection> conduitSupplierBranchInfo;
    private String stockListType;
    private Job pendingJob;
    /**
     * The most recently created search-row holder, which focusSearchField casts and uses.
     */
    private RecyclerView.ViewHolder searchHolder;

    /**
     * Receives false while the search query has non-blank text and true otherwise; each header
     * holder subscribes and hides or shows itself to match.
     */
    public rx.subjects.PublishSubject<Object> searchVisibilitySubject = rx.subjects.PublishSubject.create();
    /**
     * Emits true each time the header's scan button is tapped.
     */
    public rx.subjects.PublishSubject<Object> scanButtonSubject = rx.subjects.PublishSubject.create();
    /**
     * Emits the ListItem whose jobOrderQty was just updated from its quantity field.
     */
    public rx.subjects.PublishSubject<Object> itemChangedSubject = rx.subjects.PublishSubject.create();
    /**
     * Being a BehaviorSubject, it replays the latest changed-or-not result to new subscribers.
     */
    public rx.subjects.BehaviorSubject<Boolean> quantityValidSubject = rx.subjects.BehaviorSubject.create();
    /**
     * Set by a row tap so that the focus change it causes is not treated as a quantity edit; the
     * focus subscriber clears it again.
     */
    public boolean suppressNextFilter;


    /**
     * The placeholder rows are inserted into the given list itself, so the caller's list grows by
     * two.
     */
    public TruckUsageListAdapter(Activity activity, Job job, List<ListItem> trucks, String stockListType, ArrayList<SupplierCollection> conduitSupplierBranchInfo) {
        this.activity = activity;
        pendingJob = job;
        originalItems = trucks;
        this.stockListType = stockListType;
        originalItems = addTopItem(originalItems);
        originalItems = addFilterItem(originalItems);
        displayedItems = originalItems;
        this.conduitSupplierBranchInfo = conduitSupplierBranchInfo;

        typeface = RobotoTypefaces.getRegular(activity);
    }

    // The first two rows are placeholders for the header and the search field.
    private List<ListItem> addTopItem(List<ListItem> items) {
        // Since a size is never negative, any non-null list gets Top_Item at index 0, including an
        // empty one.
        if (items != null && items.size() >= 0) {
            ListItem topItem = new ListItem("Top_Item", false);
            items.add(0, topItem);
        }
        return items;
    }

    private List<ListItem> addFilterItem(List<ListItem> items) {
        // This runs after addTopItem, so a non-null list always has at least one element here and
        // Filter_Item lands at index 1.
        if (items != null && items.size() >= 1) {
            ListItem topItem = new ListItem("Filter_Item", false);
            items.add(1, topItem);
        }
        return items;
    }

    @Override
    public Filter getFilter() {
        // Android's Filter runs performFiltering on a worker thread and publishResults on the main
        // thread, so displayedItems only changes on the main thread.
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                String text = charSequence.toString();

                List<ListItem> result;
                // An empty query reuses originalItems as is; untrimmed text is passed through, but
                // queryListener turns blank input into an empty query.
                if (text.isEmpty()) {
                    result = originalItems;
                } else {
                    List<ListItem> filteredList = new ArrayList<>();

                    filteredList = addTopItem(filteredList);
                    filteredList = addFilterItem(filteredList);

                    // Matching is tested against originalItems, so the placeholder rows there are
                    // checked by BadgeHelper.matchesQuery too.
                    for (ListItem item : originalItems) {
                        if (BadgeHelper.matchesQuery(item, text)) {
                            filteredList.add(item);
                        }
                    }

                    result = filteredList;

                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = result;

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {

                List<ListItem> filteredList = (List<ListItem>) filterResults.values;

                // An empty query restores originalItems rather than the result list; the
                // performFiltering result for an empty query is that same list.
                if(!charSequence.toString().isEmpty()) {
                    displayedItems = filteredList;
                    notifyDataSetChanged();
                } else {
                    displayedItems = originalItems;
                    notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v;
        // View types come from getItemViewType: 0 is the header, 1 the search field, and any other
        // value an item row.
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.top_item_truck_usage_list_for_pending_job, parent, false);
                return new TopItemViewHolder(v, typeface);
            case 1:
                // The latest search row is kept for focusSearchField.
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.parts_list_search_component, parent, false);
                searchHolder = new SearchViewHolder(v, typeface);

                return searchHolder;
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.truck_usage_list_item_for_pending_job, parent, false);
                return new ItemViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final int type = getItemViewType(position);

        if (type == 2) {
            // Subscriptions below capture this holder and this item and are never disposed.
            // Keeping the holder out of RecyclerView's pool stops it from being reused at another
            // position while they still point at this item.
            holder.setIsRecyclable(false);
            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            final ListItem item = displayedItems.get(position);
            itemHolder.bind(item);
            // RxBinding emits the current focus state on subscribe, which skip(1) drops. The
            // emitted Boolean, named handled here, is the field's new focus state.
            com.jakewharton.rxbinding.view.RxView.focusChanges(itemHolder.quantityEdit)
                    .skip(1)
                    .subscribe(new rx.functions.Action1<Boolean>() {
                        @Override
                        public void call(Boolean handled) {
                            String quantity = itemHolder.quantityEdit.getText().toString();
                            // With jobOrderQty 5 and a cleared field on an item with a jobItemId,
                            // the value becomes "0", which differs from 5, so losing focus sets
                            // jobOrderQty to 0 and emits the item.
                            if (item.jobItemId != null && quantity.isEmpty()) {
                                quantity = "0";
                            }
                            // The validity result is published on every focus change, but the item
                            // is only written when focus is lost and the value differs.
                            if (!suppressNextFilter) {
                                quantityValidSubject.onNext(hasQuantityChanged(item, quantity));
                                if (!handled && hasQuantityChanged(item, quantity)) {
                                    item.jobOrderQty = Integer.valueOf(quantity);
                                    itemChangedSubject.onNext(item);
                                }
                            }
                            // The flag is cleared on every pass, so a row tap suppresses at most
                            // one focus change.
                            if (suppressNextFilter) {
                                suppressNextFilter = false;
                            }
                        }
                    });
            // skip(1) drops the text RxBinding emits on subscribe, so binding the row does not set
            // overrideQty; any later edit records raw text, and clearing the field records null.
            com.jakewharton.rxbinding.widget.RxTextView.textChanges(itemHolder.quantityEdit)
                    .skip(1)
                    .subscribe(new rx.functions.Action1<CharSequence>() {
                        @Override
                        public void call(CharSequence charSequence) {
                            if (!charSequence.toString().isEmpty()) {
                                item.overrideQty = charSequence.toString();
                            } else {
                                item.overrideQty = null;
                            }
                        }
                    });
            bindEditorAction(itemHolder, item);
        } else if (type == 1) {
            // Rebinding the search row gives its field focus again without opening the keyboard.
            focusSearchField(false);
        }
    }

    private void bindEditorAction(final ItemViewHolder holder, final ListItem item) {
        holder.quantityEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // When Done is pressed, the keyboard is hidden; if the value changed, focus moves
                // to the product id view. That focus loss fires the focus subscriber above, which
                // commits the new quantity.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    holder.quantityEdit.setSelection(holder.quantityEdit.length(), holder.quantityEdit.length());
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    if (hasQuantityChanged(item, holder.quantityEdit.getText().toString())) {
                        holder.productIdView.setFocusable(true);
                        holder.productIdView.setFocusableInTouchMode(true);
                        holder.productIdView.requestFocus();
                    }
                }
                // Returning false leaves the editor action unconsumed.
                return false;
            }
        });
    }

    // An empty field counts as zero for items that already belong to the job.
    private boolean hasQuantityChanged(ListItem listItem, String quantity) {
        // A null jobOrderQty compares as 0. For example, with no jobItemId and an empty field, the
        // result is false; with the text "3" and a null quantity, it is true.
        Integer itemQuantity = listItem.jobOrderQty != null ? listItem.jobOrderQty : 0;
        if (listItem.jobItemId != null && quantity.isEmpty()) {
            quantity = "0";
        }
        return quantity != null && !quantity.isEmpty() && !itemQuantity.equals(Integer.valueOf(quantity));
    }


    @Override
    public int getItemCount() {
        return displayedItems.size();
    }

    /**
     * Holds one item row's views. A tap on the row opens the scan-confirmation screen for that
     * item.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView productIdView;
        TextView productNameView;
        EditText quantityEdit;
        TextView packageView;

        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);

            productIdView = itemView.findViewById(R.id.product_id_title_truck_usage_list);
            productNameView = itemView.findViewById(R.id.product_name_title_truck_usage_list);
            quantityEdit = itemView.findViewById(R.id.quantity_to_be_pick_edit_text_truck_usage_list);
            packageView = itemView.findViewById(R.id.package_text_view_truck_usage_list);

            applyTypeface();

            itemView.setOnClickListener(this);
        }

        private void applyTypeface() {
            productIdView.setTypeface(typeface);
            productNameView.setTypeface(typeface);
            quantityEdit.setTypeface(typeface);
        }

        private void bind(final ListItem item) {
            productIdView.setText(item.getDisplayCode());
            productNameView.setText(item.getDisplayName());

            // A null or zero quantity shows as an empty field rather than "0".
            String quantity = item.jobOrderQty != null && item.jobOrderQty != 0 ? String.valueOf(item.jobOrderQty) : "";
            quantityEdit.setText(quantity);
            // Only this branch touches packageView, and it only makes it visible.
            if (item.hasPurchaseUnit()) {
                String purchaseQty = item.purchaseUnitQty;
                packageView.setText(activity.getString(R.string.scan_truck_package, purchaseQty));
                packageView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onClick(View view) {
            // The tap is about to move focus away, so the next focus change must not commit a
            // quantity.
            suppressNextFilter = true;
            int position = getAdapterPosition();

            Intent intent = new Intent(activity, ScanAndStockFragmentActivity.class);
            // setFlags replaces the whole flag set, so after the second call the intent carries
            // only FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("currentFragment", "scanConfirmation");
            intent.putExtra("stockListTypeKey", stockListType);

            // The adapter position indexes displayedItems, so while a filter is active this is the
            // filtered row, not the one at the same index of originalItems.
            ListItem item = displayedItems.get(position);

            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("stockConduitSupplierBranchInfo", conduitSupplierBranchInfo);
            bundle.putParcelable("scanItemList", item);
            bundle.putParcelable("stockListPendingJobKey", pendingJob);
            intent.putExtra("commonBundleForAllScanAndStockItems", bundle);

            activity.startActivity(intent);
        }
    }

    /**
     * Holds the search row. Its clear and barcode icons swap places depending on whether the query
     * is blank.
     */
    public class SearchViewHolder extends RecyclerView.ViewHolder {

        public TextView searchEdit;
        public ImageView clearButton;
        public ImageView barcodeButton;

        public SearchViewHolder(View v, Typeface typeface) {
            super(v);

            // The two listener fields are assigned by field initializers, which run after super(v)
            // and before the rest of this body, so they are set when used below.
            v.setVisibility(View.VISIBLE);
            searchEdit = v.findViewById(R.id.et_parts_list_search);
            searchEdit.setHint(activity.getResources().getString(R.string.scan_and_stock_search_component_hint_text));
            searchEdit.setTypeface(typeface);
            searchEdit.clearFocus();

            clearButton = v.findViewById(R.id.ib_entitlement_clean_text);
            clearButton.setOnClickListener(clearClickListener);

            barcodeButton = v.findViewById(R.id.ib_entitlement_barcode_reader);

            clearButton.setVisibility(View.GONE);
            barcodeButton.setVisibility(View.VISIBLE);

            // textChanges emits the current, empty text on subscribe, so creating this holder
            // immediately shows the barcode icon, emits true for the header and clears any filter.
            com.jakewharton.rxbinding.widget.RxTextView.textChanges(searchEdit).subscribe(queryListener);
        }

        private View.OnClickListener clearClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also triggers queryListener through textChanges, so the empty
                // filter request runs twice.
                searchEdit.setText("");
                getFilter().filter("");
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        };

        private rx.functions.Action1<CharSequence> queryListener = new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence query) {
                // Whitespace-only text counts as empty, but non-blank text is filtered untrimmed,
                // so "  ab" is matched with its leading spaces.
                if (query.toString().trim().length() > 0) {
                    getFilter().filter(query.toString());
                    clearButton.setVisibility(View.VISIBLE);
                    barcodeButton.setVisibility(View.GONE);
                    searchVisibilitySubject.onNext(false);
                } else {
                    clearButton.setVisibility(View.GONE);
                    barcodeButton.setVisibility(View.VISIBLE);
                    searchVisibilitySubject.onNext(true);
                    getFilter().filter("");
                }

            }
        };

    }

    public void focusSearchField(boolean showKeyboard) {
        // Call this only after the search row's holder has been created; searchHolder is cast and
        // dereferenced without a check.
        SearchViewHolder holder = (SearchViewHolder) searchHolder;
        holder.searchEdit.requestFocus();
        if (showKeyboard) {
            // Posting with no delay runs showSoftInput on a later pass of the main looper, after
            // the focus request above has been handled.
            holder.searchEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(((SearchViewHolder) searchHolder).searchEdit, 0);
                }
            }, 0);
        }
    }

    public class TopItemViewHolder extends RecyclerView.ViewHolder {
        private Button scanButton;
        private Button jobDetailButton;

        // Collapses the row completely when hidden.
        public void setVisible(boolean isVisible) {
            // Besides GONE, the width and height are zeroed so the header takes no space in the
            // list.
            RecyclerView.LayoutParams param = (RecyclerView.LayoutParams) itemView.getLayoutParams();
            if (isVisible) {
                param.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                param.width = ViewGroup.LayoutParams.MATCH_PARENT;
                itemView.setVisibility(View.VISIBLE);
            } else {
                itemView.setVisibility(View.GONE);
                param.height = 0;
                param.width = 0;
            }
            // The params are set again so the changed size is applied.
            itemView.setLayoutParams(param);
        }



        public TopItemViewHolder(View v, Typeface typeface) {
            super(v);
            scanButton = v.findViewById(R.id.scan_button_truck_usage_list_for_pending_job);
            jobDetailButton = v.findViewById(R.id.job_detail_button_truck_usage_list_for_pending_job);

            scanButton.setOnClickListener(scanClickListener);
            jobDetailButton.setOnClickListener(jobDetailClickListener);

            // Each header holder adds its own subscription, and a PublishSubject delivers only
            // values emitted after subscribing.
            searchVisibilitySubject.subscribe(selectionSubscriber);
            applyTypeface(typeface);
        }

        private void applyTypeface(Typeface typeface) {
            scanButton.setTypeface(typeface);
            jobDetailButton.setTypeface(typeface);
        }

        private View.OnClickListener scanClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanButtonSubject.onNext(true);
            }
        };

        private View.OnClickListener jobDetailClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ScanAndStockFragmentActivity.class);
                // As in the row tap, the second setFlags call leaves only FLAG_ACTIVITY_NEW_TASK
                // set. Only the pending job goes in the bundle, for the job-information fragment.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("currentFragment", "scanTruckJobInformation");

                Bundle bundle = new Bundle();
                bundle.putParcelable("stockListPendingJobKey", pendingJob);
                intent.putExtra("commonBundleForAllScanAndStockItems", bundle);

                activity.startActivity(intent);
            }
        };

        private rx.functions.Action1<Object> selectionSubscriber = new rx.functions.Action1<Object>() {
            @Override
            public void call(Object value) {
                // The unboxing cast expects a Boolean, which is what queryListener emits.
                setVisible((boolean) value);
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the searchKey text alone, so a real item whose searchKey is
        // "Top_Item" or "Filter_Item" would get a placeholder row type.
        if (displayedItems.get(position).searchKey.equals("Top_Item")) {
            return 0;
        } else if (displayedItems.get(position).searchKey.equals("Filter_Item")) {
            return 1;
        } else {
            return 2;
        }
    }




}
