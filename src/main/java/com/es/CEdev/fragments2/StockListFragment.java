/*
 * Shows one supplier's stock list for a shopping list and lets the user pick it, receive it or
 * view it, depending on the status string given at creation. newInstance packs the ids, supplier
 * and status into arguments, onCreate reads them back, and onCreateView inflates a status-specific
 * layout, wires the buttons and starts loadItems. Loading, submitting, completing and receiving
 * follow one pattern: subscribe to a repository success/error subject pair, show the progress
 * indicator, call the repository, then in either handler drop both subscriptions and hide the
 * indicator. The adapter built from the loaded list reports scan clicks, per-item changes and the
 * current selection map, which the completion path reads later.
 */
package com.es.CEdev.fragments2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.activities.AuthenticationFragmentActivity;
import com.es.CEdev.activities.ScannerActivity;
import com.es.CEdev.adapters.TruckShoppingListItemAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.connectivity.ConnectivityChecker;
import com.es.CEdev.controller.InventoryRepository;
import com.es.CEdev.enums.ScanMode;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.inventory.PickLine;
import com.es.CEdev.models.inventory.SupplierGroup;
import com.es.CEdev.models.inventory.SupplierItem;
import com.es.CEdev.models.inventory.listing.ReplenishmentResponse;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.ItemListSorter;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.SummaryListHelper;
import com.urbanairship.UAirship;

import rx.Subscription;
import rx.functions.Action1;
import rx.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StockListFragment extends BaseFragment{
    public static final String TAG = "aq";

    /**
     * Passed to SummaryListHelper with the retry and error screens, so those helpers share this
     * fragment's connectivity subject.
     */
    public rx.subjects.PublishSubject<Boolean> connectedSubject;
    public Subscription loadSubscription, loadErrorSubscription;
    private String shoppingListId;
    private String supplier;
    private Integer stockListId;
    private Typeface typeface;

    private View rootView;
    private MenuItem menuItem;
    private RecyclerView recyclerView;
    private TruckShoppingListItemAdapter adapter;
    public ResponseListener activity;
    private InventoryRepository repository;
    /**
     * Sorted list the adapter displays; it stays null until the first successful load.
     */
    private List<SupplierItem> items;
    private Button completeButton, receivedButton;
    /**
     * Latest selection map pushed by the adapter through selectedItemsSubject; areAllSelected and
     * collectSelectedEntries read it when Complete is tapped.
     */
    private LinkedHashMap<Integer, SupplierItem> selectedItems;
    private Group buttonGroup;
    private String status;
    /**
     * Set from areAllSelected on each Complete tap and reset to false whenever a single item
     * changes, so a per-item submit never carries a stale all-selected flag.
     */
    private boolean allSelected;
    public rx.subjects.PublishSubject<Object> refreshSubject;

    private Subscription mapSubscription, scanSubscription, submitSubscription, completeSubscription, receiveSubscription;
    private Subscription submitErrorSubscription, completeErrorSubscription, receiveErrorSubscription;

    /**
     * The keys written here must match the ones onCreate reads. Status decides layout, buttons and
     * screen name: "w", "p" and "r" are handled, compared without regard to case.
     */
    public static StockListFragment newInstance(int stockListId, String shoppingListId, String supplier, String status) {
        StockListFragment stockListFragment = new StockListFragment();
        Bundle args = new Bundle();
        args.putInt("stockListIdKey", stockListId);
        args.putString("stockListShoppingListIdKey", shoppingListId);
        args.putString("stockListShoppingSupplier", supplier);
        args.putString("stockListShoppingStatus", status);
        stockListFragment.setArguments(args);
        return stockListFragment;
    }

    /**
     * The item starts hidden; updateMenuVisibility shows it once the list has scrolled past its
     * first rows.
     */
    public void bindMenuItem(MenuItem menuItem) {
        this.menuItem = menuItem;

        this.menuItem.setVisible(false);

        this.menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Scrolls to the top before focusing the search field, so the header is on
                // screen.
                recyclerView.getLayoutManager().scrollToPosition(0);
                adapter.focusSearchField(true);
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The repository comes from the service locator, and every load and submit in this
        // fragment goes through it.
        repository = AppServiceLocator.getInstance().getRegistrationService(getActivity());
        // The host activity must implement ResponseListener, or this cast throws
        // ClassCastException.
        activity = (ResponseListener) getActivity();
        typeface = RobotoTypefaces.getRegular(getActivity());
        connectedSubject = rx.subjects.PublishSubject.create();
        refreshSubject = rx.subjects.PublishSubject.create();
        // getInt returns 0 when the key is absent, so a fragment built without newInstance loads
        // with id 0.
        stockListId = getArguments().getInt("stockListIdKey");
        shoppingListId = getArguments().getString("stockListShoppingListIdKey");
        supplier = getArguments().getString("stockListShoppingSupplier");
        status = getArguments().getString("stockListShoppingStatus");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        setupRecyclerView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the screen under a name derived from status, so status must already be set in
        // onCreate.
        AppUtils.presentPopup(getActivity(), getScreenName());
        activity.resolveColor(TAG);
        // onPause drops scanSubscription, so the pick screen has to rejoin the adapter's change
        // stream here to keep sending per-item updates.
        resubscribeIfWaiting();
    }

    private String getScreenName() {
        String screenName;
        // Lower-casing first means "P" and "p" both map to the receive name. Any status other than
        // the three letters falls to the "unknown status" name.
        switch (status.toLowerCase()) {
            case "w": screenName = "stock truck shopping list pick";
                break;
            case "p": screenName = "stock truck shopping list receive";
                break;
            case "r": screenName = "stock truck shopping list completed";
                break;
            default: screenName = "stock truck shopping list unknown status";
        }
        return screenName;
    }

    private void resubscribeIfWaiting() {
        // The adapter is null until the first load succeeds, so on an early resume nothing is
        // subscribed; onListLoaded subscribes then instead.
        if (status.equalsIgnoreCase("w") && adapter != null && adapter.changedItemSubject != null) {
            scanSubscription = adapter.changedItemSubject.subscribe(onItemSelected);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the resolveColor call in onResume, using the same TAG.
        activity.onFailure(TAG);
        unsubscribeAll();
    }

    /**
     * Called from onPause. The selection and change subscriptions are released while the screen is
     * hidden.
     */
    private void unsubscribeAll() {
        if(adapter != null) {
            mapSubscription.unsubscribe();
        }

        if (scanSubscription != null && !scanSubscription.isUnsubscribed()) {
            scanSubscription.unsubscribe();
        }
    }

    private void updateMenuVisibility() {
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Example: with the first visible row at position 0 or 1 the search item stays hidden; at
        // position 2 or later it shows.
        int pos = linearLayoutManager.findFirstVisibleItemPosition();
        if(menuItem != null) {
            menuItem.setVisible(pos >= 2);
        }
    }

    @Override
    protected int getLayoutId() {
        // onCreateView calls this, so status must be read in onCreate first. Only "w" gets the
        // waiting layout; "p", "r" and anything else share the other one.
        return status.equalsIgnoreCase("w") ? R.layout.stock_list_wating : R.layout.stock_list_to_be_picked;
    }

    private void setupRecyclerView() {
        recyclerView = rootView.findViewById(R.id.truck_shopping_list_to_be_picked_recycler_view);
        // The layout manager is built on the application context from UAirship, not on the
        // activity.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(UAirship.getApplicationContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                recyclerView.getContext(),
                linearLayoutManager.getOrientation()
        );

        recyclerView.addItemDecoration(dividerItemDecoration);

        // View.OnScrollChangeListener exists only from API 23. Older devices use RecyclerView's
        // scroll listener instead, which reacts only when the scroll state changes, not on every
        // pixel scrolled.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            recyclerView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    updateMenuVisibility();
                }
            });
        } else {
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    updateMenuVisibility();
                }
            });
        }

        // Buttons are wired before loading starts, so they exist by the time load or submit
        // handlers enable or disable them.
        setupButtons();
        loadItems();
    }

    private void setupButtons() {
        buttonGroup = rootView.findViewById(R.id.button_group_shopping_list_to_be_picked);
        // Each status wires at most one button. Pick ("w") gets Complete and receive ("p") gets
        // Received. Completed ("r") hides the button group and moves the guideline to the parent's
        // end edge.
        if(status.equalsIgnoreCase("w")) {
            completeButton = rootView.findViewById(R.id.btn_complete_pick_entry);
            completeButton.setTypeface(typeface);
            completeButton.setEnabled(true);
            completeButton.setOnClickListener(createCompleteListener());
        } else if(status.equalsIgnoreCase("p")) {
            receivedButton = rootView.findViewById(R.id.btn_received);
            receivedButton.setTypeface(typeface);
            receivedButton.setOnClickListener(createSubmitListener());
        } else if(status.equalsIgnoreCase("r")) {
            buttonGroup.setVisibility(View.GONE);
            Guideline guideline = rootView.findViewById(R.id.truck_shopping_list_to_be_picked_guideline);
            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) guideline.getLayoutParams();
            lp.guideEnd = 0;
            guideline.setLayoutParams(lp);
        }
    }

    @NonNull
    private View.OnClickListener createSubmitListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRequest();
            }
        };
    }

    /**
     * Success and failure share onSubmitFinished and differ only in the toast text.
     */
    private Action1<Object> onSubmitSuccess = new Action1<Object>() {
        @Override
        public void call(Object o) {
            onSubmitFinished("Your request has been submitted");
        }
    };

    private Action1<Object> onSubmitError = new Action1<Object>() {
        @Override
        public void call(Object o) {
            onSubmitFinished("There was a problem submitting your request");
        }
    };

    private void submitRequest() {
        // Both result subjects are subscribed before the request is sent, so whichever one replies
        // finds its handler already attached.
        submitSubscription = repository.requestStatusSubject
                .subscribeOn(AndroidSchedulers.mainThread()).subscribe(onSubmitSuccess);

        submitErrorSubscription = repository.requestStatusErrorSubject
                .subscribeOn(AndroidSchedulers.mainThread()).subscribe(onSubmitError);

        AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
        // Disabled so the request cannot be sent twice while it is in flight. Both outcomes leave
        // the screen, so it is never re-enabled.
        receivedButton.setEnabled(false);
        repository.updateInventoryOrderWithRequestStatus(shoppingListId, supplier);
    }

    /**
     * Runs for success and for error. It drops both subscriptions so the other handler cannot fire
     * later, hides the progress indicator, shows the message and navigates back.
     */
    private void onSubmitFinished(String message) {
        submitSubscription.unsubscribe();
        submitErrorSubscription.unsubscribe();
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        getActivity().onBackPressed();
    }

    @NonNull
    private View.OnClickListener createCompleteListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If any selected item is unflagged, the user is asked to confirm first; if every
                // entry is flagged, completion goes ahead at once. An empty selection map counts
                // as all selected.
                allSelected = areAllSelected();
                if(!allSelected) {
                    showConfirmDialog();
                } else {
                    completePick();
                }
            }
        };
    }

    /**
     * Public entry point, also re-run by the retry button and after the sign-in and scanner
     * activities return.
     */
    public void loadItems() {

        // When offline, no request is made; a retry screen is shown whose button calls loadItems
        // again.
        if(new ConnectivityChecker().isConnected(getActivity())) {
            loadSubscription = repository.inventoryItemDetailsSubject
                    .subscribeOn(AndroidSchedulers.mainThread()).subscribe(onListLoaded);
            loadErrorSubscription = repository.inventoryItemDetailsErrorSubject
                    .subscribeOn(AndroidSchedulers.mainThread()).subscribe(onLinkedOrderError);

            AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
            // Either onListLoaded or onLinkedOrderError receives the result, and both start with
            // stopLoading.
            repository.requestRorInventoryListDetails(shoppingListId, stockListId, supplier);
        } else {
            SummaryListHelper.showRetryError(
                    getActivity(),
                    rootView,
                    typeface,
                    recyclerView,
                    connectedSubject,
                    getActivity().getResources().getString(R.string.pop_up_network_not_reachable_description_full_description),
                    0,
                    createRetryListener(0));
        }
    }

    /**
     * Handles the loaded list: unpacks the first supplier group, sorts its items, builds the
     * adapter and connects its subjects. A null response only stops loading and leaves the screen
     * unchanged. A missing or empty group shows the empty-list error screen.
     */
    Action1<Object> onListLoaded = new Action1<Object>() {
        @Override
        public void call(final Object response) {
            stopLoading();
            if(response != null) {
                SupplierGroup group = ((ReplenishmentResponse) response).data.ror.getFirst();
                if(group != null && group.items != null && group.items.size() > 0) {
                    // Sorting happens before applyItemStates and before the adapter is built, so
                    // the adapter gets the list already sorted.
                    items = ItemListSorter.sortBySummary(group.items);
                    applyItemStates();
                    String specialInstructions = group.specialInstructions;
                    adapter = new TruckShoppingListItemAdapter(getActivity(), items, status, specialInstructions);
                    // Scan taps from the list open the scanner through onScanClick.
                    adapter.clickSubject.subscribe(onScanClick);
                    // Pick and receive screens show the button group with the list. The completed
                    // screen shows the list alone.
                    if (!status.equalsIgnoreCase("r")) {
                        SummaryListHelper.switchViews(rootView, recyclerView, R.id.button_group_shopping_list_to_be_picked, R.id.full_screen_error_screen_container);
                        if(status.equalsIgnoreCase("w")) {
                            // Only the pick screen submits each item as it changes; the receive
                            // screen submits the whole order through its button.
                            scanSubscription = adapter.changedItemSubject.subscribe(onItemSelected);
                        }
                    } else {
                        SummaryListHelper.hideAndShowList(rootView, recyclerView, R.id.full_screen_error_screen_container);
                    }
                    // The adapter is attached after the visible views are switched, and only now
                    // may resubscribeIfWaiting subscribe, since adapter is no longer null.
                    recyclerView.setAdapter(adapter);

                    // Keeps selectedItems pointed at whatever map the adapter last emitted; the
                    // fragment keeps no selection state of its own.
                    mapSubscription = adapter.selectedItemsSubject.subscribe(new Action1() {
                        @Override
                        public void call(Object o) {
                            onSelectionChanged((LinkedHashMap<Integer, SupplierItem>)o);
                        }
                        public void onSelectionChanged(LinkedHashMap<Integer, SupplierItem> timberMap) {
                            selectedItems = timberMap;
                        }
                    });
                } else {
                    SummaryListHelper.showErrorScreen(
                            rootView,
                            typeface,
                            connectedSubject,
                            recyclerView,
                            getActivity().getResources().getString(R.string.error_message_scan_list_empty)
                    );
                }
            }
        }
    };

    /**
     * Starts every item's pending count at its pick quantity, so the adapter begins with the full
     * amount outstanding.
     */
    private void applyItemStates() {
        for(SupplierItem item : items) {
            item.setPendingCount(item.getPickQty());
        }
    }

    /**
     * Each change reported by the adapter on the pick screen is sent straight to the repository as
     * a partial, not complete, update.
     */
    Action1<SupplierItem> onItemSelected = new Action1() {
        @Override
        public void call(Object o) {
            selectItem((SupplierItem) o);
        }

        public void selectItem(SupplierItem item) {
            allSelected = false;
            receiveItem(item);
        }
    };

    /**
     * Shared by load success and load error: hides the progress indicator and drops both load
     * subscriptions so neither handler runs again.
     */
    private void stopLoading() {
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
        loadSubscription.unsubscribe();
        loadErrorSubscription.unsubscribe();
    }

    Action1<Object> onLinkedOrderError = new Action1<Object>() {
        @Override
        public void call(Object o) {
            stopLoading();
            SummaryListHelper.showRetryError(
                    getActivity(),
                    rootView,
                    typeface,
                    recyclerView,
                    connectedSubject,
                    getActivity().getResources().getString(R.string.linked_order_error_message),
                    0,
                    createRetryListener(0));
        }
    };

    private boolean areAllSelected() {

        // Returns false on the first unflagged entry. Example: flags {true, false, true} return
        // false at the second entry.
        for (Integer id : selectedItems.keySet()) {
            boolean isSelected = selectedItems.get(id).isFlagged();
            if (!isSelected) {
                return false;
            }
        }
        return true;
    }

    @NonNull
    private View.OnClickListener createRetryListener(final int target) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(target == 0) {
                    loadItems();
                } else {
                    Intent intent = new Intent(getActivity(), AuthenticationFragmentActivity.class);
                    intent.putExtra("currentFragment", "signIn");
                    startActivityForResult(intent, 1);
                }
            }
        };
    }

    private Action1<Object> onScanClick = new Action1<Object>() {
        @Override
        public void call(Object o) {
            AppUtils.presentPopup(getActivity(), "stock barcode scan");
            Intent scanner = new Intent(getActivity(), ScannerActivity.class);
            scanner.putExtra("scanerModekey", ScanMode.SCAN_AND_STOCK);
            // Started from the fragment, not the activity, so the result comes back to this
            // fragment's onActivityResult with request code 2.
            StockListFragment.this.startActivityForResult(scanner, 2);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After sign-in, the list reloads only for e-commerce users.
        if(requestCode == 1) {
            if(AppServiceLocator.getInstance().getTokenService(getActivity()).getUserType() == UserType.E_COMMERCE) {
                loadItems();
            }
        }

        // Returning from the scanner always reloads, whatever resultCode was, so scanned stock
        // shows up in the list.
        if(requestCode == 2)
            loadItems();
    }

    private void showConfirmDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.scan_truck_shopping_list_to_be_picked_dialog_message))
                .setNegativeButton(R.string.scan_truck_shopping_list_to_be_picked_text_dismiss, null)
                .setPositiveButton(R.string.truck_list_button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Confirming completion with unflagged items still present forces the
                        // whole order to be processed, the same as when everything is flagged.
                        pendingSave = true;
                        completePick();
                    }
                }).show();
    }

    /**
     * One-shot flag set by the confirm dialog; completePick reads it and clears it.
     */
    private boolean pendingSave = false;

    public void completePick() {
        List<PickLine> lines = collectSelectedEntries();
        // The flagged-entry check runs before processAll is considered, so a selection with no
        // flagged item shows the no-items dialog even when completion was confirmed.
        if(lines.size() > 0) {
            completeSubscription = repository.rorCompleteSubject.subscribeOn(AndroidSchedulers.mainThread()).subscribe(
                    onCompleteSuccess);
            completeErrorSubscription = repository.rorCompleteErrorSubject.subscribeOn(AndroidSchedulers
                    .mainThread()).subscribe
                    (onCompleteError);
            AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());

            // When processAll is true no lines are sent, so the repository gets null lines and the
            // process-all flag. Example: allSelected false and pendingSave true gives processAll
            // true.
            boolean processAll = allSelected || pendingSave;
            // Cleared before the call so a later completion without the dialog does not inherit
            // it.
            pendingSave = false;
            repository.submitRorInventoryListItemsComplete(
                    shoppingListId,
                    supplier,
                    processAll ? null : lines,
                    processAll);

            // Disabled while the request runs. Only the error handler re-enables it, because
            // success leaves the screen.
            completeButton.setEnabled(false);
        } else {
            showNoItemsDialog();
        }
    }

    private Action1<Object> onCompleteSuccess = new Action1<Object>() {
        @Override
        public void call(Object o) {
            // Success leaves the screen after the progress indicator is hidden.
            unsubscribeComplete();
            getActivity().onBackPressed();
        }
    };
    
    private Action1<Object> onCompleteError = new Action1<Object>() {
        @Override
        public void call(Object o) {
            unsubscribeComplete();
            Toast.makeText(getActivity(), "There was a problem submitting your request", Toast.LENGTH_LONG).show();
            completeButton.setEnabled(true);
        }
    };

    /**
     * Submits one item, marked complete only if allSelected is true; onItemSelected always clears
     * it first, so per-item changes go out as partial updates. An item that yields no line shows
     * the no-items dialog instead.
     */
    public void receiveItem(SupplierItem item) {
        List<PickLine> lines = buildEntriesFor(item);
        if (lines.size() > 0) {
            receiveSubscription = repository.rorSubmitSubject.subscribeOn(AndroidSchedulers.mainThread()).subscribe(
                    onReceiveSuccess);
            receiveErrorSubscription = repository.rorSubmitErrorSubject.subscribeOn(AndroidSchedulers
                    .mainThread()).subscribe
                    (onReceiveError);
            AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
            boolean complete = allSelected;
            repository.submitRorInventoryListItems(
                    shoppingListId,
                    supplier,
                    lines,
                    complete);

            // Blocks Complete until this item's update returns; both outcomes re-enable it.
            completeButton.setEnabled(false);
        } else {
            showNoItemsDialog();
        }
    }

    /**
     * Success and error do the same thing here: the user stays on the list and can keep picking.
     */
    private Action1<Object> onReceiveSuccess = new Action1<Object>() {
        @Override
        public void call(Object o) {
            unsubscribeReceive();
            completeButton.setEnabled(true);
        }
    };

    private Action1<Object> onReceiveError = new Action1<Object>() {
        @Override
        public void call(Object o) {
            unsubscribeReceive();
            completeButton.setEnabled(true);
        }
    };

    private void showNoItemsDialog() {
        Typeface medium = RobotoTypefaces.getMedium(getActivity());
        Typeface regular = RobotoTypefaces.getRegular(getActivity());
        new MaterialDialog.Builder(getActivity()).typeface(medium, regular)
                .content(R.string.no_request_items_to_save)
                .contentColor(AppUtils.getColorCompat(getActivity(), R.color.black))
                .positiveText(R.string.button_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Both subscriptions are dropped so the pair's other handler cannot fire for a later,
     * unrelated emission.
     */
    private void unsubscribeReceive() {
        receiveErrorSubscription.unsubscribe();
        receiveSubscription.unsubscribe();
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
    }

    private void unsubscribeComplete() {
        completeErrorSubscription.unsubscribe();
        completeSubscription.unsubscribe();
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
    }

    private List<PickLine> collectSelectedEntries() {
        List<PickLine> lines = new ArrayList<PickLine>();
        for (Map.Entry<Integer, SupplierItem> entry : selectedItems.entrySet()) {
            SupplierItem item = entry.getValue();
            if (item.isFlagged()) {
                PickLine pickLine = new PickLine();
                // A missing line number or quantity is sent as 0, not null.
                pickLine.itemLineNumber = item.itemLineNumber != null ? item.itemLineNumber : 0;
                pickLine.pickQty = item.pickQty != null ? item.pickQty : 0;
                lines.add(pickLine);
                // only the first flagged item is collected
                break;
            }
        }
        return lines;
    }

    /**
     * Builds at most one line. Flagged with pickQty 3 sends 3, and flagged with null pickQty sends
     * 0. Unflagged with pickQty 0 or more sends null, marking the line as not picked. Unflagged
     * with null or negative pickQty, or a null item, yields an empty list.
     */
    private List<PickLine> buildEntriesFor(SupplierItem item) {
        List<PickLine> lines = new ArrayList<PickLine>();

        // The inner !item.isFlagged() repeats what the || already implies, so the condition reads
        // as: flagged, or pickQty known and not negative.
        if(item != null && (item.isFlagged() || (!item.isFlagged() && item.pickQty != null && item.pickQty >= 0))) {
            PickLine pickLine = new PickLine();
            pickLine.itemLineNumber = item.itemLineNumber != null ? item.itemLineNumber : 0;

            if(item.pickQty != null && item.isFlagged()) {
                pickLine.pickQty = item.pickQty;
            } else {
                // Only flagged items reach this zero, which happens when their quantity is null;
                // unflagged items overwrite it with null just below.
                pickLine.pickQty = 0;
                if(!item.isFlagged())
                    pickLine.pickQty = null;
            }

            lines.add(pickLine);
        }

        return lines;
    }

}
