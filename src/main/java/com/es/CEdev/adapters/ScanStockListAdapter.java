/*
 * Shows a stock list in a RecyclerView with four kinds of row: a header, an editable item with two
 * quantity fields, a top row with scan and job buttons for replenishment lists, and a search row.
 * The constructor puts the top and search rows into the caller's list, and the Filter switches
 * displayedItems between that full list and a filtered list that starts with those same rows.
 * Quantity edits are written into the bound ListItem. When a changed field loses focus, the item
 * is sent to InventoryRepository through subscribeToJob, whose success or error subject ends the
 * wait and asks for a refresh. The public rx subjects carry clicks, saves, focus state and refresh
 * requests out to any subscriber.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.ScanAndStockFragmentActivity;
import com.es.CEdev.controller.InventoryRepository;
import com.es.CEdev.models.inventory.job.Job;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.models.inventory.stock.ListItem;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.BadgeHelper;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.List;

/**
 * Recycler adapter for the items of a stock list
 */
public class ScanStockListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * These strings become the searchKey of the two synthetic rows, and getItemViewType finds
     * those rows only by comparing searchKey with them, so a real item must not use either value
     * as its key.
     */
    private static final String TOP_ITEM_TYPE = "Top_Item";
    private static final String FILTER_ITEM_TYPE = "Filter_Item";
    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder, where any
     * id other than 1 to 3 falls through to the search row.
     */
    private static final int HEADER_VIEW_TYPE = 1;
    private static final int EDITABLE_ITEM_VIEW_TYPE = 2;
    private static final int TOP_ITEM_VIEW_TYPE = 3;
    private static final int FILTER_ITEM_VIEW_TYPE = 4;

    /**
     * Emits the tapped ListItem after rank and jobId have been written onto it by the row's click
     * listener.
     */
    public rx.subjects.PublishSubject<ListItem> itemClicks = rx.subjects.PublishSubject.create();
    /**
     * Emits null only when a submission made by subscribeToJob reports an error.
     */
    public rx.subjects.PublishSubject<Object> jobFinished = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Object> scanClicks = rx.subjects.PublishSubject.create();
    /**
     * Carries true while the search text is blank and false once it has text; every top-row holder
     * subscribes to it to show or collapse itself.
     */
    public rx.subjects.PublishSubject<Object> searchEmpty = rx.subjects.PublishSubject.create();
    /**
     * Emits true whenever a quantity field loses focus with a changed value; as a BehaviorSubject
     * it replays the latest value to later subscribers.
     */
    public rx.subjects.BehaviorSubject<Boolean> valueSaved = rx.subjects.BehaviorSubject.create();
    /**
     * Emits true after a submission ends, on success or on error.
     */
    public rx.subjects.BehaviorSubject<Boolean> refreshRequested = rx.subjects.BehaviorSubject.create();
    /**
     * Emits true each time a quantity field gains focus; nothing in this adapter emits false on
     * it.
     */
    public rx.subjects.BehaviorSubject<Boolean> editFocused = rx.subjects.BehaviorSubject.create();
    /**
     * Emitted on every focus change of a quantity field, telling whether that field's text differs
     * from the stored value.
     */
    public rx.subjects.BehaviorSubject<Boolean> saveEnabled = rx.subjects.BehaviorSubject.create();
    /**
     * Positions of replenishment rows whose order quantity changed; for those rows the position is
     * sent here and the item is not submitted.
     */
    public rx.subjects.PublishSubject<Integer> positionRequests = rx.subjects.PublishSubject.create();
    private Activity activity;
    /**
     * The full list including the synthetic rows; it is the same list object the constructor
     * received, and the rows are inserted into it in place.
     */
    private List<ListItem> items;
    /**
     * The list that getItemCount and every bind read: either items itself or a filtered list built
     * by getFilter.
     */
    private List<ListItem> displayedItems;
    /**
     * Success and error subscriptions for the latest submission; subscribeToJob cancels both
     * before creating new ones, so only one submission is watched at a time.
     */
    private rx.Subscription stockSubscription;
    private rx.Subscription jobSubscription;
    /**
     * The last search row holder created, null until onCreateViewHolder builds one;
     * focusSearchField casts and uses it.
     */
    private RecyclerView.ViewHolder searchHolder;
    private Typeface typeface;
    private String stockListName;
    private String listType;
    /**
     * Running sum of qtyOrdered, published through totalChanges.
     */
    private Integer totalQuantity = 0;
    /**
     * A BehaviorSubject, so a subscriber that arrives after the constructor still receives the
     * total computed there.
     */
    public rx.subjects.BehaviorSubject<Object> totalChanges;
    private Integer stockListId;
    /**
     * When null or 0, the top row's job details button opens the scan screen without the pending
     * job bundle.
     */
    public Integer jobId;
    private Job pendingJob;

    /**
     * Creates the adapter and adds the top and filter rows to the list
     *
     * @param activity The activity which is creating the recycler
     * @param items    The list of StockItems that the recycler is going to display
     */
    public ScanStockListAdapter(Activity activity, List<ListItem> items, Job pendingJob, String stockListName, String stockListType,
                                Integer stockListId, Integer stockListJobId) {
        this.activity = activity;
        this.items = items;
        this.pendingJob = pendingJob;
        this.totalChanges = rx.subjects.BehaviorSubject.create();
        this.stockListName = stockListName;
        this.listType = stockListType;
        this.stockListId = stockListId;
        this.jobId = stockListJobId;
        // The top row goes in first and the filter row second, so that the filter row lands after
        // it. A replenishment list [A, B] becomes [Top, Filter, A, B]; any other type becomes
        // [Filter, A, B].
        this.items = insertTopItem(this.items, listType);
        this.items = insertFilterItem(this.items, listType);
        // Both fields start as the same list, which is what an empty search query restores.
        this.displayedItems = this.items;
        // The total is computed once here, over displayedItems, which equals the full list at this
        // point.
        updateTotal(this.displayedItems);
        typeface = RobotoTypefaces.getRegular(activity);
    }

    /**
     * Adds the top row at index 0 only for replenishment types. A null list is returned unchanged,
     * and a non-null list is modified and returned as the same object.
     */
    private List<ListItem> insertTopItem(List<ListItem> items, String listType) {
        if (items != null && ReplenishmentList.isReplenishmentType(listType)) {
            // add top item view as first item
            items.add(0, new ListItem(TOP_ITEM_TYPE, false));
        }
        return items;
    }

    /**
     * Returns the same list it was given, with the filter row added at index 1 or 0; a null list
     * passes through untouched.
     */
    private List<ListItem> insertFilterItem(List<ListItem> items, String listType) {
        if (items != null) {
            // filter item view as first item if there are no job details showing
            ListItem filterItem = new ListItem(FILTER_ITEM_TYPE, false);
            // For replenishment types the top row is already at index 0, so the size check holds
            // and the filter row goes after it. The check also keeps add(1, ...) from throwing on
            // an empty list.
            if (ReplenishmentList.isReplenishmentType(listType) && items.size() >= 1) {
                items.add(1, filterItem);
            } else {
                items.add(0, filterItem);
            }
        }
        return items;
    }

    /**
     * Adds to the existing totalQuantity rather than starting from zero. Starting from 0 with
     * qtyOrdered values 3, null and 5 gives 0 + 3 + 0 + 5 = 8, and 8 is emitted.
     */
    private void updateTotal(List<ListItem> items) {
        for (ListItem item : items) {
            totalQuantity += (item.qtyOrdered != null) ? item.qtyOrdered : 0;
        }
        totalChanges.onNext(totalQuantity);
    }

    @Override
    public Filter getFilter() {
        // Builds a new Filter on each call. Android's Filter runs performFiltering on a worker
        // thread and publishResults on the main thread, so displayedItems is only reassigned on
        // the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String query = constraint.toString();
                List<ListItem> resultList;
                // An empty query returns the full items list itself, not a copy.
                if (query.isEmpty()) {
                    resultList = items;
                } else {
                    // A non-empty query gives a fresh list that begins with the synthetic rows and
                    // then holds each entry of items that BadgeHelper.matchesQuery accepts, in the
                    // original order.
                    List<ListItem> filteredList = new ArrayList<>();
                    insertTopItem(filteredList, listType); // add top item view if exists
                    insertFilterItem(filteredList, listType); //re add filter item
                    for (ListItem item : items) {
                        if (BadgeHelper.matchesQuery(item, query)) {
                            //add rest of items that match the query
                            filteredList.add(item);
                        }
                    }
                    resultList = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = resultList;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                List<ListItem> filtered = (List<ListItem>) results.values;
                // An empty constraint shows items directly and ignores the results; any other
                // constraint shows the filtered list. Both cases redraw every row.
                if (!constraint.toString().isEmpty()) {
                    displayedItems = filtered;
                    notifyDataSetChanged();
                } else {
                    displayedItems = items;
                    notifyDataSetChanged();
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        // The count includes the synthetic top and search rows.
        return displayedItems.size();
    }

    // Renders the templates inside the recycler
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View view;
        switch (viewType) {
            // Each case inflates its layout with attachToRoot false, because RecyclerView attaches
            // the row view itself.
            case HEADER_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_list_header, parent, false);
                return new HeaderViewHolder(view, typeface);
            case EDITABLE_ITEM_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_list_item_row, parent, false);
                return new EditableItemViewHolder(view, listType);
            case TOP_ITEM_VIEW_TYPE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scan_stock_top_item_layout_for_replanishment_list_type, parent, false);
                return new TopItemViewHolder(view, listType);
            default:
                // focusSearchField reads searchHolder, the latest search row, which is set only here.
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.parts_list_search_component, parent, false);
                searchHolder = new SearchViewHolder(view, typeface);
                return searchHolder;
        }
    }

    // Binds the components inside the recycler templates with the data from the items
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        int viewType = getItemViewType(position);
        if (viewType == HEADER_VIEW_TYPE) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // Header rows show the item's searchKey, and the chevron follows manualFlag, which
            // keeps the expanded state across rebinds.
            headerViewHolder.headerText.setText(displayedItems.get(position).searchKey);
            headerViewHolder.updateExpanded(displayedItems.get(position).manualFlag);
        } else if (viewType == EDITABLE_ITEM_VIEW_TYPE) {
            // The listeners below capture this position and this holder, and each bind adds new
            // subscriptions, so the holder is kept out of reuse for other positions.
            holder.setIsRecyclable(false);

            final EditableItemViewHolder itemViewHolder = (EditableItemViewHolder) holder;

            itemViewHolder.itemIdText.setText(displayedItems.get(position).getDisplayCode());

            itemViewHolder.descriptionText.setText(displayedItems.get(position).getDisplayName());

            // A null minimum or maximum is shown as a blank inside the formatted min_items or
            // max_items text.
            String minValue = displayedItems.get(position).minQty != null ? String.valueOf(displayedItems.get(position).minQty) : "";
            String minText = activity.getString(R.string.min_items, minValue);
            itemViewHolder.leftTitleText.setText(minText);

            String maxValue = displayedItems.get(position).maxQty != null ? String.valueOf(displayedItems.get(position).maxQty) : "";
            String maxText = activity.getString(R.string.max_items, maxValue);
            itemViewHolder.rightTitleText.setText(maxText);

            if (displayedItems.get(position).hasPurchaseUnit()) {
                String packText = activity.getString(R.string.pack_of, displayedItems.get(position).purchaseUnitQty);
                itemViewHolder.packText.setText(packText);
                itemViewHolder.packText.setVisibility(View.VISIBLE);
            } else {
                itemViewHolder.packText.setVisibility(View.GONE);
            }

            // The last activity, date, counted and ordered labels are always hidden by this
            // adapter.
            itemViewHolder.lastActivityTitleText.setVisibility(View.GONE);
            itemViewHolder.dateText.setVisibility(View.GONE);
            itemViewHolder.countedText.setVisibility(View.GONE);
            itemViewHolder.orderedText.setVisibility(View.GONE);

            // The click reads displayedItems at the bound position when the tap happens. It then
            // writes stockListId into rank and the adapter's jobId onto that shared ListItem
            // before emitting it.
            itemViewHolder.stockItemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ListItem item = displayedItems.get(position);
                    item.rank = stockListId;
                    item.jobId = jobId;
                    itemClicks.onNext(item);
                }
            });

            // A null qtyInStock or one of -1 shows a blank field. -1 is what emptyToMinusOne
            // stores for a blank field, so a cleared value shows as blank again after a rebind.
            if (displayedItems.get(position).qtyInStock != null && displayedItems.get(position).qtyInStock != -1) {
                itemViewHolder.leftField.setText(String.valueOf(displayedItems.get(position).qtyInStock));
            } else {
                itemViewHolder.leftField.setText("");
            }

            // The right field shows qtyOrdered for ordinary lists and jobOrderQty for
            // replenishment lists, the same split that setItemValue and isValueChanged use.
            if (!ReplenishmentList.isReplenishmentType(listType)) {
                String countValue = displayedItems.get(position).qtyOrdered != null ? String.valueOf(displayedItems.get(position).qtyOrdered) : "";
                itemViewHolder.rightField.setText(countValue);
            } else {
                String orderValue = displayedItems.get(position).jobOrderQty != null ? String.valueOf(displayedItems.get(position).jobOrderQty) : "";
                itemViewHolder.rightField.setText(orderValue);
            }

            // textChanges emits the current text on subscribe, and skip(1) drops that emission, so
            // only later changes to the left field recalculate. When min and max are both set, a
            // value at or below minQty fills the right field and qtyOrdered with
            // calcRemainingPacks of it; a value above minQty blanks the right field and sets
            // qtyOrdered to 0. With minQty 5, typing 3 fills in calcRemainingPacks(3), and typing
            // 7 blanks the field. A blank left field also sets 0.
            com.jakewharton.rxbinding.widget.RxTextView.textChanges(itemViewHolder.leftField).skip(1).subscribe(new rx.functions.Action1<CharSequence>() {
                @Override
                public void call(CharSequence text) {
                    ListItem item = displayedItems.get(position);
                    if (!text.toString().equals("")) {
                        Integer rightFieldValue = Integer.parseInt(text.toString());
                        if (displayedItems.get(position).minQty != null && displayedItems.get(position).maxQty != null) {
                            if (rightFieldValue <= displayedItems.get(position).minQty) {
                                int countedValue = item.calcRemainingPacks(rightFieldValue);
                                itemViewHolder.rightField.setText(String.valueOf(countedValue));
                                item.qtyOrdered = countedValue;
                            } else if (rightFieldValue >= item.minQty) {
                                itemViewHolder.rightField.setText("");
                                item.qtyOrdered = 0;
                            }
                        }
                    } else {
                        itemViewHolder.rightField.setText("");
                        item.qtyOrdered = 0;
                    }
                }
            });

            // Attach the Done-key handlers, which move focus away so that the focus listeners
            // below do the saving.
            bindRightEditor(itemViewHolder, displayedItems.get(position));
            bindLeftEditor(itemViewHolder, displayedItems.get(position));

            // skip(1) drops the focus state that focusChanges emits on subscribe. When focus is
            // lost with a changed value, the text is stored in qtyInStock (a blank becomes -1)
            // before subscribeToJob runs, so the submission carries the new value.
            com.jakewharton.rxbinding.view.RxView.focusChanges(itemViewHolder.leftField).skip(1).subscribe(new rx.functions.Action1<Boolean>() {
                @Override
                public void call(Boolean hasFocus) {
                    ListItem item = displayedItems.get(position);
                    String value = itemViewHolder.leftField.getText().toString();
                    if (hasFocus) {
                        editFocused.onNext(hasFocus);
                    }
                    saveEnabled.onNext(isMinChanged(item, value));

                    if (!hasFocus && isMinChanged(item, value)) {
                        item.qtyInStock = Integer.valueOf(emptyToMinusOne(value));
                        valueSaved.onNext(true);
                        subscribeToJob(item);
                    }
                }
            });

            // When focus is lost with a changed value, setItemValue stores the text before
            // requestEditAt runs, so a submission for an ordinary list sends the new quantity.
            com.jakewharton.rxbinding.view.RxView.focusChanges(itemViewHolder.rightField).skip(1).subscribe(new rx.functions.Action1<Boolean>() {
                @Override
                public void call(Boolean hasFocus) {
                    ListItem item = displayedItems.get(position);
                    String value = itemViewHolder.rightField.getText().toString();
                    if (hasFocus) {
                        editFocused.onNext(hasFocus);
                    }
                    saveEnabled.onNext(isValueChanged(item, value));

                    if (!hasFocus && isValueChanged(item, value)) {
                        valueSaved.onNext(true);
                        setItemValue(value, position);
                        requestEditAt(position);
                    }
                }
            });

            // The item is captured once at bind time. Each value published on its availability
            // subject is cast to Boolean, stored in manualFlag, and used to set the row height to
            // WRAP_CONTENT when true or to 0 when false, which collapses the row.
            final ListItem boundItem = displayedItems.get(position);
            boundItem.getAvailabilitySubject().subscribe(new rx.functions.Action1<Object>() {
                @Override
                public void call(Object o) {
                    ListItem item = boundItem;
                    Boolean expanded = (Boolean) o;
                    item.manualFlag = expanded;
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                    layoutParams.height = expanded ? RecyclerView.LayoutParams.WRAP_CONTENT : 0;
                    holder.itemView.setLayoutParams(layoutParams);
                }
            });
        } else if (viewType == FILTER_ITEM_VIEW_TYPE) {
            // Binding the search row gives focus to the latest search field without opening the
            // keyboard.
            focusSearchField(false);
        }
    }

    /**
     * Ordinary lists submit the item at once; replenishment lists only emit the position on
     * positionRequests.
     */
    private void requestEditAt(int position) {
        if (!ReplenishmentList.isReplenishmentType(listType)) {
            subscribeToJob(displayedItems.get(position));
        } else {
            positionRequests.onNext(position);
        }
    }

    /**
     * A blank value is stored as 0, for example "" becomes 0. The value is written into qtyOrdered
     * or jobOrderQty, whichever the right field shows for this list type.
     */
    private void setItemValue(String value, int position) {
        if (value.isEmpty()) {
            value = "0";
        }
        if (!ReplenishmentList.isReplenishmentType(listType)) {
            displayedItems.get(position).qtyOrdered = Integer.valueOf(value);
        } else {
            displayedItems.get(position).jobOrderQty = Integer.valueOf(value);
        }
    }

    /**
     * Only the empty string is changed, so "" becomes "-1" while "4" and null come back as they
     * are.
     */
    private String emptyToMinusOne(String s) {
        return s != null && s.isEmpty() ? "-1" : s;
    }

    /**
     * Same as emptyToMinusOne but maps "" to "0".
     */
    private String emptyToZero(String s) {
        return s != null && s.isEmpty() ? "0" : s;
    }

    /**
     * On Done, the handler moves the cursor to the end and hides the keyboard. If the value
     * changed, it makes the row container focusable in touch mode and gives it focus, so the field
     * loses focus and its focus listener saves the value. Returning false lets the default Done
     * handling go on as well.
     */
    private void bindRightEditor(final EditableItemViewHolder holder, final ListItem item) {
        holder.rightField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView editText, int action, KeyEvent keyEvent) {
                if (action == EditorInfo.IME_ACTION_DONE) {
                    holder.rightField.setSelection(holder.rightField.length(), holder.rightField.length());

                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                    String value = holder.rightField.getText().toString();
                    if (isValueChanged(item, value)) {
                        holder.stockItemContainer.setFocusable(true);
                        holder.stockItemContainer.setFocusableInTouchMode(true);
                        holder.stockItemContainer.requestFocus();
                    }
                }
                return false;
            }
        });
    }

    /**
     * Mirrors bindRightEditor for the left field, using isMinChanged to decide whether to move
     * focus away and trigger the save.
     */
    private void bindLeftEditor(final EditableItemViewHolder holder, final ListItem item) {
        holder.leftField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView editText, int action, KeyEvent keyEvent) {
                if (action == EditorInfo.IME_ACTION_DONE) {
                    holder.leftField.setSelection(holder.leftField.length(), holder.leftField.length());

                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                    String value = holder.leftField.getText().toString();
                    if (isMinChanged(item, value)) {
                        holder.stockItemContainer.setFocusable(true);
                        holder.stockItemContainer.setFocusableInTouchMode(true);
                        holder.stockItemContainer.requestFocus();
                    }
                }

                return false;
            }
        });
    }

    private boolean isValueChanged(ListItem item, String value) {
        // Ordinary lists compare the right field with qtyOrdered; replenishment lists compare it
        // with jobOrderQty.
        return (!ReplenishmentList.isReplenishmentType(listType)) ? isCountedChanged(item, value) : isOrderedChanged(item, value);
    }

    /**
     * A null qtyOrdered and a blank field both count as 0. With qtyOrdered null, "" compares 0
     * with 0 and is no change, while "2" is a change.
     */
    private boolean isCountedChanged(ListItem item, String value) {
        boolean isChanged = false;
        Integer countedValue = item.qtyOrdered != null ? item.qtyOrdered : 0;
        value = emptyToZero(value);
        if (value != null && !countedValue.equals(Integer.valueOf(value))) {
            isChanged = true;
        }
        return isChanged;
    }

    /**
     * A null countedQuantity and a blank field are both taken as -1. With countedQuantity
     * null, '' compares -1 with -1 and is not a change, while '0' is.
     */
    private boolean isMinChanged(ListItem item, String value) {
        boolean isChanged = false;
        Integer minValue = item.qtyInStock != null ? item.qtyInStock : -1;
        value = emptyToMinusOne(value);
        if (value != null && !minValue.equals(Integer.valueOf(value))) {
            isChanged = true;
        }
        return isChanged;
    }

    /**
     * A blank field counts as 0 only when the item has a jobItemId; without one, a blank is never
     * a change. With jobOrderQty 4 and a blank field, the result is no change without a jobItemId,
     * and 4 against 0 (a change) with one.
     */
    private boolean isOrderedChanged(ListItem item, String value) {
        boolean isChanged = false;
        Integer recommendedValue = item.jobOrderQty != null ? item.jobOrderQty : 0;
        value = item.jobItemId != null ? emptyToZero(value) : value;
        if (value != null && !value.isEmpty() && !recommendedValue.equals(Integer.valueOf(value))) {
            isChanged = true;
        }
        return isChanged;
    }

    /**
     * The repository comes from the service locator on each call. Both subscriptions are made
     * before submitInventoryListItem runs, so a result emitted during that call is still seen.
     */
    private void subscribeToJob(final ListItem item) {
        InventoryRepository inventoryRepository = AppServiceLocator.getInstance().getRegistrationService(activity);
        if (stockSubscription != null) {
            stockSubscription.unsubscribe();
        }
        if (jobSubscription != null) {
            jobSubscription.unsubscribe();
        }
        stockSubscription = inventoryRepository.submitListItemSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                // Whichever subject fires first cancels both subscriptions, so each submission
                // leads to one refresh request. The error path also emits jobFinished.
                stockSubscription.unsubscribe();
                jobSubscription.unsubscribe();
                refreshRequested.onNext(true);
            }
        });

        jobSubscription = inventoryRepository.submitListItemErrorSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                stockSubscription.unsubscribe();
                jobSubscription.unsubscribe();
                jobFinished.onNext(null);
                refreshRequested.onNext(true);
            }
        });
        inventoryRepository.submitInventoryListItem(item);
    }

    /**
     * Requires that a search row has already been created. With showKeyboard true, showSoftInput
     * is posted so that it runs after the focus request has been handled.
     */
    public void focusSearchField(boolean showKeyboard) {
        ((SearchViewHolder) searchHolder).searchText.requestFocus();
        if (showKeyboard) {
            ((SearchViewHolder) searchHolder).searchText.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(((SearchViewHolder) searchHolder).searchText, 0);
                }
            }, 0);

        }
    }

    // Checks the type of the item in the position send
    @Override
    public int getItemViewType(int position) {

        // initialFlag is checked first and marks a header row. The two synthetic searchKey values
        // mark the top and search rows, and every other item is editable.
        if (displayedItems.get(position).initialFlag) {
            return HEADER_VIEW_TYPE;
        } else if (displayedItems.get(position).searchKey.equals(TOP_ITEM_TYPE)) {
            return TOP_ITEM_VIEW_TYPE;
        } else if (displayedItems.get(position).searchKey.equals(FILTER_ITEM_TYPE)) {
            return FILTER_ITEM_VIEW_TYPE;
        } else {
            return EDITABLE_ITEM_VIEW_TYPE;
        }
    }

    /**
     * Holder of the header of the recycler
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView headerText;
        public ImageView dropdownIcon;
        public RelativeLayout actionContainer;
        /**
         * Local copy of the header's state, set from manualFlag by updateExpanded at bind time and
         * flipped on each click.
         */
        private boolean expanded;

        public HeaderViewHolder(View view, Typeface typeface) {
            super(view);
            headerText = (TextView) view.findViewById(R.id.tv_header_text);
            headerText.setTypeface(typeface);

            actionContainer = (RelativeLayout) view.findViewById(R.id.rl_info_dropdown_action_container);
            actionContainer.setVisibility(View.VISIBLE);

            dropdownIcon = (ImageView) view.findViewById(R.id.ib_dropdown_action);
            actionContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the holder's current adapter position. Starting collapsed, a tap
                    // publishes true on that item, stores true in manualFlag so a rebind keeps it,
                    // and switches the icon to chevron_down_2.
                    int position = getAdapterPosition();
                    displayedItems.get(position).publishAvailable(!expanded);
                    displayedItems.get(position).manualFlag = !expanded;
                    expanded = !expanded;
                    updateExpanded(expanded);
                }
            });
        }

        /**
         * Shows chevron_down_2 when expanded and chevron_up_2 when collapsed.
         */
        public void updateExpanded(boolean expanded) {
            this.expanded = expanded;
            int resId = expanded ? R.drawable.chevron_down_2 : R.drawable.chevron_up_2;
            dropdownIcon.setImageDrawable(AppUtils.getDrawableCompat(activity, resId));
        }
    }

    /**
     * Holder of the editable item components
     */
    public class EditableItemViewHolder extends RecyclerView.ViewHolder {
        public TextView itemIdText;
        public TextView descriptionText;
        public TextView lastActivityTitleText;
        public TextView dateText;
        public TextView countedText;
        public TextView orderedText;
        public LinearLayout rightContainer;
        public TextView rightHeaderText;
        public EditText rightField;
        public LinearLayout leftContainer;
        public TextView leftHeaderText;
        public EditText leftField;
        public LinearLayout stockItemContainer;
        public TextView leftTitleText;
        public TextView rightTitleText;
        public TextView packText;

        public EditableItemViewHolder(View view, String listType) {
            super(view);
            stockItemContainer = (LinearLayout) view.findViewById(R.id.ll_stock_list_item_container);
            itemIdText = (TextView) view.findViewById(R.id.tv_scan_item_id);
            descriptionText = (TextView) view.findViewById(R.id.tv_scan_item_description);
            lastActivityTitleText = (TextView) view.findViewById(R.id.tv_scan_item_last_activity_title);
            dateText = (TextView) view.findViewById(R.id.tv_scan_item_date);
            countedText = (TextView) view.findViewById(R.id.tv_scan_item_counted);
            orderedText = (TextView) view.findViewById(R.id.tv_scan_item_ordered);
            packText = (TextView) view.findViewById(R.id.tv_title_right_pack);

            rightContainer = (LinearLayout) view.findViewById(R.id.ll_editable_component_right_container);
            rightHeaderText = (TextView) view.findViewById(R.id.tv_editable_right_header);
            rightField = (EditText) view.findViewById(R.id.et_editable_right_field);

            leftContainer = (LinearLayout) view.findViewById(R.id.ll_editable_component_left_container);
            leftHeaderText = (TextView) view.findViewById(R.id.ll_editable_left_header);
            leftField = (EditText) view.findViewById(R.id.et_editable_left_field);

            leftTitleText = (TextView) view.findViewById(R.id.tv_title_left_header);
            rightTitleText = (TextView) view.findViewById(R.id.tv_title_right_header);

            // Replenishment rows hide the left in-stock field, its header, the min/max titles and
            // the pack text, and relabel the right header as quantity_used.
            if (ReplenishmentList.isReplenishmentType(listType)) {
                leftHeaderText.setVisibility(View.GONE);
                leftField.setVisibility(View.GONE);
                leftTitleText.setVisibility(View.GONE);
                packText.setVisibility(View.GONE);
                rightTitleText.setVisibility(View.GONE);
                rightHeaderText.setText(view.getResources().getString(R.string.quantity_used));
            }
            applyTypeface();
        }

        /**
         * Uses the adapter's regular typeface loaded in the constructor.
         */
        private void applyTypeface() {
            itemIdText.setTypeface(typeface);
            descriptionText.setTypeface(typeface);
            lastActivityTitleText.setTypeface(typeface);
            dateText.setTypeface(typeface);
            countedText.setTypeface(typeface);
            orderedText.setTypeface(typeface);
            rightField.setTypeface(typeface);
            rightHeaderText.setTypeface(typeface);
            leftHeaderText.setTypeface(typeface);
            leftField.setTypeface(typeface);
            rightField.setTypeface(typeface);
            leftTitleText.setTypeface(typeface);
            rightTitleText.setTypeface(typeface);
        }
    }

    public class TopItemViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public Button scanButton;
        public Button jobDetailsButton;
        public String listType;
        /**
         * Attached only to the job details button, which exists only for replenishment lists.
         */
        private View.OnClickListener actionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (jobId == null || jobId == 0) {
                    openScanActivity();
                } else {
                    openJobWithBundle();
                }
            }
        };

        /**
         * Hiding sets the row to GONE and its layout size to 0 by 0 so it takes no space; showing
         * restores full width and wrapped height.
         */
        public void setContentVisible(boolean visible) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) rootView.getLayoutParams();
            if (visible) {
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                rootView.setVisibility(View.VISIBLE);
            } else {
                rootView.setVisibility(View.GONE);
                lp.height = 0;
                lp.width = 0;
            }
            rootView.setLayoutParams(lp);
        }

        public TopItemViewHolder(View view, String listType) {
            super(view);
            this.rootView = view;
            this.listType = listType;
            this.scanButton = (Button) view.findViewById(R.id.btn_scan_stock_scan_inventory);
            this.scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    scanClicks.onNext(true);
                }
            });

            // The subscription lasts for the holder's life: true from a blank search shows the
            // row, and false hides it while a query is typed.
            searchEmpty.subscribe(new rx.functions.Action1<Object>() {
                @Override
                public void call(Object o) {
                    setContentVisible((boolean) o);
                }
            });

            // For any other list type jobDetailsButton stays null.
            if (ReplenishmentList.isReplenishmentType(listType)) {
                bindJobDetails(view);
            }
        }

        private void bindJobDetails(View parent) {
            jobDetailsButton = (Button) parent.findViewById(R.id.btn_job_details);
            jobDetailsButton.setOnClickListener(actionClickListener);
        }

        public void openScanActivity() {
            Intent scanAndStockIntent = buildIntent();
            activity.startActivity(scanAndStockIntent);
        }

        /**
         * Same intent as openScanActivity, plus the pending job as a Parcelable inside a bundle
         * under the keys shown.
         */
        public void openJobWithBundle() {
            Intent scanAndStockIntent = buildIntent();
            Bundle bundle = new Bundle();
            bundle.putParcelable("stockListPendingJobKey", pendingJob);
            scanAndStockIntent.putExtra("commonBundleForAllScanAndStockItems", bundle);
            activity.startActivity(scanAndStockIntent);
        }

        @NonNull
        public Intent buildIntent() {
            // FLAG_ACTIVITY_NO_HISTORY keeps the opened screen out of the back stack once the user
            // leaves it. Both open methods start from this intent, so they pass the same list id,
            // name, type and job id extras.
            Intent scanAndStockIntent = new Intent(activity, ScanAndStockFragmentActivity.class);
            scanAndStockIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            scanAndStockIntent.putExtra("currentFragment", "scanTruckJobInformation");
            scanAndStockIntent.putExtra("stockListIdKey", stockListId);
            scanAndStockIntent.putExtra("stockListNameKey", stockListName);
            scanAndStockIntent.putExtra("stockListTypeKey", listType);
            scanAndStockIntent.putExtra("fromNeedItems", true);
            scanAndStockIntent.putExtra("stockListJobIdKey", jobId);
            return scanAndStockIntent;
        }
    }

    public class SearchViewHolder extends RecyclerView.ViewHolder {
        public TextView searchText;
        public ImageView barcodeButton;
        public ImageView clearButton;

        public SearchViewHolder(View view, Typeface typeface) {
            super(view);
            // The clear button starts hidden and the barcode button visible; the text listener
            // below swaps them as text appears or goes away.
            view.setVisibility(View.VISIBLE);
            searchText = (TextView) view.findViewById(R.id.et_parts_list_search);
            searchText.setHint(activity.getResources().getString(R.string.scan_and_stock_search_component_hint_text));
            searchText.setTypeface(typeface);
            searchText.clearFocus();

            clearButton = (ImageView) view.findViewById(R.id.ib_entitlement_clean_text);
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting the text to "" also fires the textChanges listener, which emits
                    // searchEmpty true; the direct filter("") call then restores the full list a
                    // second time.
                    searchText.setText("");
                    getFilter().filter("");

                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            });

            barcodeButton = (ImageView) view.findViewById(R.id.ib_entitlement_barcode_reader);
            clearButton.setVisibility(View.GONE);
            barcodeButton.setVisibility(View.VISIBLE);

            // There is no skip here, so a newly created row at once filters with "" and emits
            // searchEmpty true. Text that is blank after trimming counts as empty; otherwise the
            // untrimmed text is filtered, and "  " behaves like "".
            com.jakewharton.rxbinding.widget.RxTextView.textChanges(searchText).subscribe(new rx.functions.Action1<CharSequence>() {
                @Override
                public void call(CharSequence query) {
                    if (query.toString().trim().length() > 0) {
                        getFilter().filter(query.toString());
                        clearButton.setVisibility(View.VISIBLE);
                        barcodeButton.setVisibility(View.GONE);
                        searchEmpty.onNext(false);
                    } else {
                        clearButton.setVisibility(View.GONE);
                        barcodeButton.setVisibility(View.VISIBLE);
                        searchEmpty.onNext(true);
                        getFilter().filter("");
                    }
                }
            });
        }
    }
}
