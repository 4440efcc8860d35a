/*
 * Shows the items of one replenishment list for manual picking, lets the user change pick
 * quantities item by item, and then submits the whole batch. loadItems subscribes to the item
 * subject and two error subjects before it requests the list. The first reply of any kind releases
 * all three, then either builds the adapter or shows a failure view with a retry or sign-in
 * button. Each quantity edit comes from the adapter's updateSubject, is sent through
 * createManualPick, and its reply is merged into the shared items list by applyUpdate. The finish
 * button subscribes to the submit subjects, sends the batch, and leaves the screen when either
 * submit reply arrives.
 */
package com.es.CEdev.fragments2;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.AuthenticationFragmentActivity;
import com.es.CEdev.activities.ScannerActivity;
import com.es.CEdev.adapters.ManualPickAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.InventoryRepository;
import com.es.CEdev.enums.ScanMode;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.inventory.job.InventoryItemResponse;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.models.inventory.stock.ItemList;
import com.es.CEdev.models.inventory.stock.ListItem;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.ItemListSorter;
import com.es.CEdev.utils.ListStateViews;
import com.es.CEdev.utils.RobotoTypefaces;
import com.urbanairship.UAirship;

import java.util.List;

public class TruckManualPickFragment extends BaseFragment {
    public static final String TAG = "ap";
    // failure types deciding what the retry button does
    private static final int RETRY_CONTENT = 0;
    private static final int SIGNIN_AGAIN = 1;
    /**
     * Request codes passed to startActivityForResult. onActivityResult acts only on
     * SIGN_IN_REQUEST_CODE; SIGNIN_AGAIN shares the value 1 but is a failure type, compared only
     * in the retry logic.
     */
    private static final int SIGN_IN_REQUEST_CODE = 1;
    private static final int SCAN_REQUEST_CODE = 2;

    /**
     * Set in onCreate by casting the host activity. resolveColor is called with TAG on every
     * resume and onFailure on every pause.
     */
    public ResponseListener listener;
    /**
     * Read back from the arguments in onCreate. Its listId keys the load, the retry, the reload
     * after sign-in and the batch submit.
     */
    private ReplenishmentList stockListItem;
    private RecyclerView recyclerView;
    private View rootView;
    private Typeface typeface;

    private InventoryRepository api;
    /**
     * Built in the load handler by sorting the service's items. applyUpdate edits its elements in
     * place, and onItemUpdated then calls notifyDataSetChanged so the list is redrawn.
     */
    private List<ListItem> items;
    private ManualPickAdapter adapter;
    /**
     * Subscriptions have different lifetimes. The three items ones last until the first load
     * reply. The submit pair lasts from a finish click until a submit reply. The update pair lasts
     * for one createManualPick round trip. The stock and switch pair lasts from each resume until
     * destroy.
     */
    private rx.Subscription itemsSubscription;
    private rx.Subscription itemsErrorSubscription;
    private rx.Subscription itemsNetworkSubscription;
    private rx.Subscription submitSubscription;
    private rx.Subscription submitErrorSubscription;
    private rx.Subscription adapterSubscription;
    private rx.Subscription updateSubscription;
    private rx.Subscription updateErrorSubscription;
    private Button finishButton;
    private rx.Subscription stockSubscription;
    private rx.Subscription switchSubscription;
    private MenuItem menuItem;

    /**
     * This method used to binding the menu items to the fragment
     *
     * @param menuItem the menu item that scrolls to and focuses the search
     */
    public void bindMenuItem(MenuItem menuItem) {
        // The item starts hidden. Its click handler scrolls to position 1 and focuses the
        // adapter's search, so it expects the list to have loaded and the adapter to exist.
        this.menuItem = menuItem;
        menuItem.setVisible(false);
        this.menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                recyclerView.getLayoutManager().scrollToPosition(1);
                adapter.focusSearch(true);
                return true;
            }
        });
    }

    public static TruckManualPickFragment newInstance(ReplenishmentList stockListItem) {
        TruckManualPickFragment fragment = new TruckManualPickFragment();
        Bundle args = new Bundle();
        // onCreate reads this same key back, so the two must stay in step.
        args.putParcelable("StockListItemKey", stockListItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = AppServiceLocator.getInstance().getRegistrationService(getActivity());
        listener = (ResponseListener) getActivity();
        typeface = RobotoTypefaces.getRegular(getActivity());
        // Without arguments stockListItem stays null, and the listId read on the next line needs
        // it.
        if (getArguments() != null) stockListItem = getArguments().getParcelable("StockListItemKey");
        // Loading runs once per fragment instance, from onCreate rather than from each resume.
        // Later reloads come only from the retry button or from onActivityResult after sign-in.
        loadItems(stockListItem.listId);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.truck_manual_pick;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        initViews();
        return rootView;
    }

    /**
     * Initialise the subscriber views and data view recycler
     */
    private void initViews() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView_truck_warehouse_manual_pick);
        LinearLayoutManager layoutManager = new LinearLayoutManager(UAirship.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        finishButton = (Button) rootView.findViewById(R.id.btn_finish_pick);
        // The listener bound next owns the button's enabled state: it disables the button on
        // submit and finishWithMessage enables it again.
        finishButton.setTypeface(typeface);
        bindFinishButton();
    }

    private void bindFinishButton() {
        finishButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Both reply subjects are subscribed before submitReplenishmentBatch is called, so
                // handlers are in place for either outcome.
                submitSubscription = api.replenishmentSubmitSubject
                        .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(onSubmitSuccess);

                submitErrorSubscription = api.replenishmentSubmitErrorSubject
                        .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(onSubmitError);
                // The menu service overlay shown here is hidden again in finishWithMessage,
                // whichever reply arrives.
                AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
                // The picker is identified by the signed-in user's email from the token service.
                String pickerUserId = AppServiceLocator.getInstance().getTokenService(getActivity()).getEmail();
                api.submitReplenishmentBatch(stockListItem.listId, pickerUserId);

                // Disabled so repeated taps cannot start a second submit while the first is
                // pending.
                finishButton.setEnabled(false);
            }
        });
    }

    /**
     * The payload is ignored. Success and failure differ only in the message passed to
     * finishWithMessage.
     */
    private rx.functions.Action1<Object> onSubmitSuccess = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object o) {
            finishWithMessage("Your request has been submitted");
        }
    };

    private rx.functions.Action1<Object> onSubmitError = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object o) {
            finishWithMessage("There was a problem submitting your request");
        }
    };

    /**
     * Finish page with a message displayed to the screen
     *
     * @param message - message to display on the screen
     */
    private void finishWithMessage(String message) {
        // Both submit subscriptions are released whichever one fired, so a single reply ends the
        // wait and a later one is not handled twice.
        submitSubscription.unsubscribe();
        submitErrorSubscription.unsubscribe();
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        // Leaves the screen through the activity's back handling. The button is re-enabled
        // afterwards so the view is left usable if it stays.
        getActivity().onBackPressed();
        finishButton.setEnabled(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Presents the screen's popup with the key "stock truck manual pick" each time the
        // fragment resumes.
        AppUtils.presentPopup(getActivity(), "stock truck manual pick");
        listener.resolveColor(TAG);
        // onPause releases the adapter subscription, so it is attached again here. On the first
        // resume the adapter is still null, and the load handler attaches it instead.
        if (adapter != null) {
            adapterSubscription = adapter.updateSubject.subscribe(onStockLoaded);
        }
        // stockSubscription and switchSubscription are released only in onDestroy, not in onPause,
        // as the screens opened on top publish to them; each resume renews them.
        if (stockSubscription != null) {
            stockSubscription.unsubscribe();
        }
        if (switchSubscription != null) {
            switchSubscription.unsubscribe();
        }
        // The manualPickItemSubject items are merged into the list by onItemUpdated, and
        // loadingSubject values are copied into the adapter by onSwitchChanged.
        stockSubscription = api.manualPickItemSubject
                .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(onItemUpdated);
        switchSubscription = api.loadingSubject.subscribe(onSwitchChanged);
    }

    private rx.functions.Action1<Boolean> onSwitchChanged = new rx.functions.Action1<Boolean>() {
        @Override
        public void call(Boolean f) {
            // Copies each loadingSubject value into the adapter's clickedItem flag. This needs the
            // adapter to have been built by the load handler.
            adapter.clickedItem = f;
        }
    };

    private rx.functions.Action1<com.es.CEdev.models.inventory.job.ListItem> onItemUpdated = new rx.functions.Action1<com.es.CEdev.models.inventory.job.ListItem>() {
        @Override
        public void call(com.es.CEdev.models.inventory.job.ListItem i) {
            // Merges the published item into the matching row and redraws the whole list, not only
            // the changed row.
            applyUpdate(i);
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Apply updates to a list item with the provided list item object
     *
     * @param listItem - the updated item to apply to the existing item
     */
    private void applyUpdate(com.es.CEdev.models.inventory.job.ListItem listItem) {
        // Scanning starts at index 1: index 0 holds the adapter's search row, which has no ids.
        for (int i = 1; i < items.size(); i++) {
            ListItem existingItem = items.get(i);

            // A row matches when its source ids equal the update's parent ids, compared with
            // intValue so Integer values are compared by value rather than by reference. Only the
            // first match is changed, and no match leaves the list unchanged.
            if (existingItem.sourceListItemId.intValue() == listItem.parentListItemId.intValue() && existingItem.sourceListId.intValue() == listItem.parentListId.intValue()) {
                // For example, a row with sourceListItemId 7 and sourceListId 3 meets an update
                // with parentListItemId 7, parentListId 3 and qty 5. The row's manualPickQty
                // becomes 5, it takes the update's listItemId, and any overrideQty is cleared.
                existingItem.manualPickQty = listItem.qty;
                existingItem.listItemId = listItem.listItemId;
                existingItem.overrideQty = null;
                break;
            }
        }
    }

    private rx.functions.Action1<com.es.CEdev.models.inventory.job.ListItem> onStockLoaded = new rx.functions.Action1<com.es.CEdev.models.inventory.job.ListItem>() {
        @Override
        public void call(com.es.CEdev.models.inventory.job.ListItem item) {
            // Runs for each item the adapter emits on updateSubject. It shows the overlay, then
            // onItemSaved hides it when the reply comes back.
            AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
            // New listeners are attached for each update, and onItemSaved removes both after one
            // reply. Listeners left from an earlier update are removed first.
            if (updateSubscription != null) {
                updateSubscription.unsubscribe();
            }
            if (updateErrorSubscription != null) {
                updateErrorSubscription.unsubscribe();
            }
            // The success handler closes over this item, so the saved id is written back to the
            // row that was edited.
            updateSubscription = api.manualPickSubject
                    .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(createItemUpdater(item));
            updateErrorSubscription = api.manualPickErrorSubject
                    .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(onSubmitFailure);
            // Sent only after both reply listeners are attached, so either outcome of this request
            // is handled.
            api.createManualPick(item);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Tells the host activity the screen is leaving. Only the adapter subscription is released
        // here; the others wait for onDestroy or for their own reply.
        listener.onFailure(TAG);
        if (adapter != null && adapterSubscription != null) {
            adapterSubscription.unsubscribe();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each subscription is null-checked because some are created only on demand; the submit
        // pair, for example, exists only after a finish tap.
        if (itemsSubscription != null) {
            itemsSubscription.unsubscribe();
        }
        if (itemsErrorSubscription != null) {
            itemsErrorSubscription.unsubscribe();
        }
        if (itemsNetworkSubscription != null) {
            itemsNetworkSubscription.unsubscribe();
        }
        if (submitSubscription != null) {
            submitSubscription.unsubscribe();
        }
        if (submitErrorSubscription != null) {
            submitErrorSubscription.unsubscribe();
        }
        if (stockSubscription != null) {
            stockSubscription.unsubscribe();
        }
        if (switchSubscription != null) {
            switchSubscription.unsubscribe();
        }
    }

    /**
     * Load items using the order identifier associated.
     *
     * @param orderId - the order identifier associated to the order to retrieve
     */
    private void loadItems(Integer orderId) {
        // A reply on listItemSubject is treated as an expired session. Its payload is cast to
        // String, logged, and the sign-in failure view is shown.
        itemsErrorSubscription = api.listItemSubject
                .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // Releasing all three load subscriptions first means whichever reply
                        // arrives first is the only one handled for this load.
                        unsubscribeAll();
                        String s = (String) o;
                        AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log(TAG, 'd', s, true);
                        loadItemsFailure(getActivity().getResources().getString(R.string.error_message_you_must_signin_to_continue), SIGNIN_AGAIN);
                    }
                });

        // A reply on inventoryItemsErrorSubject is logged and shows the network message with a
        // retry button.
        itemsNetworkSubscription = api.inventoryItemsErrorSubject
                .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        unsubscribeAll();
                        String s = (String) o;
                        AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log(TAG, 'd', s, true);
                        loadItemsFailure(getActivity().getResources().getString(R.string.pop_up_network_not_reachable_description_full_description), RETRY_CONTENT);
                    }
                });

        // manage ui when loading items from the service
        itemsSubscription = api.inventoryItemsSubject
                .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        unsubscribeAll();
                        // A null payload releases the subscriptions and hides the overlay but
                        // leaves the view unchanged.
                        if (o != null) {
                            ItemList itemList = (ItemList) o;
                            ListStateViews.showListById(rootView, recyclerView, R.id.btn_finish_pick);

                            // With no items, a text failure message is shown and no adapter is
                            // built, so the adapter stays null.
                            if (itemList.items.size() > 0) {
                                //sorts the item list
                                items = ItemListSorter.sortByManualPickLabel(itemList.items);
                                adapter = new ManualPickAdapter(getActivity(), items, stockListItem.listId, stockListItem.listType, stockListItem.supplierCollections);
                                // When the adapter emits on refreshSubject, onScanRequested opens
                                // the scanner.
                                adapter.refreshSubject.subscribe(onScanRequested);
                                // Quantity edits from the adapter go to onStockLoaded, which saves
                                // each one to the service.
                                adapterSubscription = adapter.updateSubject.subscribe(onStockLoaded);
                                recyclerView.setAdapter(adapter);
                            } else {
                                //no items to display
                                ListStateViews.showTextFailure(rootView, recyclerView,
                                        typeface, getActivity().getResources().getString(R.string.error_message_scan_list_empty));
                            }
                        }
                    }
                });
        // The overlay shown before the request is hidden in unsubscribeAll by whichever reply
        // comes first.
        AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
        api.requestInventoryListItems(orderId, true);
    }

    /**
     * Un-subscribe from services
     */
    private void unsubscribeAll() {
        // Ends a load by releasing the three load subscriptions set in loadItems and hiding the
        // loading overlay.
        itemsSubscription.unsubscribe();
        itemsErrorSubscription.unsubscribe();
        itemsNetworkSubscription.unsubscribe();
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
    }

    /**
     * Update Listener for Items that have been manually picked
     *
     * @param item - the ListItem model with all of the provided item information
     * @return the update listener
     */
    private rx.functions.Action1<Object> createItemUpdater(final com.es.CEdev.models.inventory.job.ListItem item) {
        return new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                // The reply's inventoryItemId becomes the item's listItemId before applyUpdate
                // copies the item onto its matching row.
                InventoryItemResponse r = (InventoryItemResponse) o;
                Integer id = r.inventoryItem.inventoryItemId;
                item.listItemId = id;
                applyUpdate(item);
                // An empty message closes the round trip without a toast.
                onItemSaved("");
            }
        };
    }

    /**
     * This callback will be invoked when item has been saved.  Handle operation outcome accordingly to show appropriate ui
     *
     * @param s - the message
     */
    private void onItemSaved(String s) {
        // Releases both update listeners whichever one fired, so each createManualPick gets
        // exactly one handled reply.
        updateSubscription.unsubscribe();
        updateErrorSubscription.unsubscribe();
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
        if (!s.isEmpty()) {
            Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * App Submit failure method with error message to display
     */
    private rx.functions.Action1<Object> onSubmitFailure = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object o) {
            // Handles errors from manualPickErrorSubject: it ends the update round trip and shows
            // the message as a toast.
            onItemSaved("There was a problem submitting your request");
        }
    };

    /**
     * Opens the scanner when a scan is requested from the list
     */
    private rx.functions.Action1<Object> onScanRequested = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object o) {
            AppUtils.presentPopup(getActivity(), "stock barcode scan");
            // Opens the scanner in SCAN_AND_STOCK mode under SCAN_REQUEST_CODE.
            Intent intent = new Intent(getActivity(), ScannerActivity.class);
            intent.putExtra("scanerModekey", ScanMode.SCAN_AND_STOCK);
            startActivityForResult(intent, SCAN_REQUEST_CODE);
        }
    };

    /**
     * Show the Screen data upon requested failure
     *
     * @param message      The message to display
     * @param typeOfAction Changes the listener based on the type of
     *                     failure and button action
     */
    private void loadItemsFailure(String message, int typeOfAction) {
        // Swaps the list and finish button for the failure message and one action button.
        // RETRY_CONTENT gives a retry title; any other value gives a sign-in title.
        recyclerView.setVisibility(View.GONE);
        rootView.findViewById(R.id.btn_finish_pick).setVisibility(View.GONE);
        TextView retry = (TextView) rootView.findViewById(R.id.tv_failure_message_truck_list);
        retry.setTypeface(typeface);
        retry.setText(message);
        retry.setVisibility(View.VISIBLE);

        Button retryActionButton = (Button) rootView.findViewById(R.id.btn_retry_action_truck);
        retryActionButton.setVisibility(View.VISIBLE);
        retryActionButton.setTypeface(typeface);

        String buttonTitle;
        if (typeOfAction == RETRY_CONTENT) {
            buttonTitle = getActivity().getResources().getString(R.string.button_onboarding_retry);
        } else {
            buttonTitle = getActivity().getResources().getString(R.string.button_signin);
        }

        retryActionButton.setText(buttonTitle);
        bindRetryButton(typeOfAction, retryActionButton);
    }

    /**
     * Bind retry actions to the app screen
     *
     * @param retryAction retry action for either Sign In or just a retry
     * @param button      - the action button
     */
    public void bindRetryButton(final int retryAction, Button button) {
        // setOnClickListener replaces the previous listener, so repeated failures do not stack up
        // actions on the same button.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (retryAction == RETRY_CONTENT) {
                    // Reloading subscribes three new listeners and sends a new request, just as
                    // the first load did.
                    loadItems(stockListItem.listId);
                } else {
                    //pushes the sign in screen
                    Intent intent = new Intent(getActivity(), AuthenticationFragmentActivity.class);
                    intent.putExtra("currentFragment", "signIn");
                    startActivityForResult(intent, SIGN_IN_REQUEST_CODE);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads after sign-in only when the user type is now E_COMMERCE; resultCode is not
        // checked.
        if (requestCode == SIGN_IN_REQUEST_CODE && AppServiceLocator.getInstance().getTokenService(getActivity()).getUserType() == UserType.E_COMMERCE) {
            loadItems(stockListItem.listId);
        }
    }
}
