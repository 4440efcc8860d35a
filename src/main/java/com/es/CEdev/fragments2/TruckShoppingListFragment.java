/*
 * Lists the orders available for one truck replenishment list, grouped for display, and opens a
 * screen chosen by the tapped order's status. Each resume checks connectivity, then subscribes to
 * the list subject and two error subjects before requesting the available lists. The first reply
 * releases all three and either fills the adapter or shows an empty or failure state. A failure
 * shows a button that either reloads or opens sign-in, and a successful sign-in reloads. The
 * manual pick button opens the manual pick screen unless a loaded order has status "m", in which
 * case a dialog is shown instead.
 */
package com.es.CEdev.fragments2;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.AuthenticationFragmentActivity;
import com.es.CEdev.activities.TruckCompletedShoppingListActivity;
import com.es.CEdev.activities.TruckManualPickActivity;
import com.es.CEdev.activities.TruckShoppingListToBePickedActivity;
import com.es.CEdev.adapters.TruckShoppingListAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.connectivity.ConnectivityChecker;
import com.es.CEdev.controller.InventoryRepository;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.inventory.job.Order;
import com.es.CEdev.models.inventory.job.OrderList;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.CustomLocationManager;
import com.es.CEdev.utils.ViewTypeDividerItemDecoration;
import com.es.CEdev.utils.ListStateViews;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.ShoppingListGrouper;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.List;

/**
 * List of available jobs
 */
public class TruckShoppingListFragment extends BaseFragment {

    /**
     * Class.toString yields "class " followed by the full class name. That text is used as the log
     * tag and as the key passed to the listener.
     */
    public static final String TAG = TruckShoppingListFragment.class.toString();
    // failure types deciding what the retry button does
    private static final int RETRY_CONTENT = 0;
    private static final int SIGNIN_AGAIN = 1;
    /**
     * The only request code that onActivityResult acts on.
     */
    private static final int SIGN_IN_REQUEST_CODE = 1;
    private Logger logger;
    private TruckShoppingListAdapter adapter;
    private ReplenishmentList stockListItem;
    public ResponseListener listener;
    private Typeface typeface;
    private RecyclerView recyclerView;
    private View rootView;
    private InventoryRepository api;
    private rx.Subscription networkSubscription;
    private rx.Subscription listSubscription;
    private rx.Subscription userSubscription;
    private Button manualPickButton;
    /**
     * Set to true in onResume and before a retry. unsubscribeAll hides the loading overlay only
     * when it is true.
     */
    private boolean resumed;
    private CustomLocationManager preferences;
    /**
     * Recomputed from each non-empty load; an empty load leaves the previous value. It decides
     * whether the manual pick button navigates or shows a dialog.
     */
    private boolean hasManualPickItems;
    private List<Order> items;
    /**
     * The defaults match those used by the one-argument newInstance and by the getBoolean
     * fallbacks in onCreate.
     */
    private boolean showActionButton = true;
    private boolean showBackgroundText = false;
    /**
     * Subscription to the adapter's item clicks. It is released in onPause and attached again in
     * onResume or when a new adapter is built.
     */
    private rx.Subscription adapterSubscription;

    /**
     * Action to take when order is selected.
     */
    private rx.functions.Action1<Order> itemClickListener = new rx.functions.Action1<Order>() {
        @Override
        public void call(Order order) {
            handleItemClick(order);
        }

        /**
         * Handle Position from select of item.
         * @param order - The order selected on screen.
         */
        public void handleItemClick(Order order) {
            // The status checks run in a fixed order (receivable, then shippable, then manual),
            // and the first one that matches decides the screen.
            if (order.isReceivable()) {
                TruckShoppingListToBePickedActivity.launch(getActivity(), stockListItem, order);
            } else if (order.isShippable()) {
                TruckCompletedShoppingListActivity.start(getActivity(), order, stockListItem.listId, stockListItem.listName);
            } else if (order.isManual()) {
                TruckManualPickActivity.launch(getActivity(), stockListItem);
            } else {
                // An order matching none of the three statuses opens nothing and only shows a
                // short toast.
                Toast.makeText(getActivity(), "Status is unknown please click on another item.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Action to take on error from external service.
     */
    private rx.functions.Action1<Throwable> errorListener = new rx.functions.Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            handleError(throwable);
        }
        public void handleError(Throwable throwable) {
            // Errors from the adapter's click stream are logged both to the analytics logger and
            // to logcat; the screen itself does not change.
            logger.log(TAG, 'e', "Error From within ShoppingListAdapter " + throwable.getMessage(), true);
            Log.d(TAG, "Error From within ShoppingListAdapter " + throwable.toString());
        }

    };

    /**
     * Static method for creating an instance of a fragment.  Set up initial arguments.
     * @param stockListItem - The list on to select orders for.
     * @return - A new instance of this fragment.
     */
    public static TruckShoppingListFragment newInstance(ReplenishmentList stockListItem) {
        TruckShoppingListFragment fragment = new TruckShoppingListFragment();
        Bundle args = new Bundle();
        // No flags are stored, so onCreate falls back to showing the action button and using the
        // image empty state.
        args.putParcelable("StockListItemKey", stockListItem);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Static method for creating an instance of a fragment for the empty truck.  Set up initial arguments.
     * @param stockListItem - The list to select orders for.
     * @param showActionButton - If the Top Button should be visible.
     * @param showBackgroundText - Show back-ground text and no pop-up.
     * @return - A new instance of this fragment.
     */
    public static TruckShoppingListFragment newInstance(ReplenishmentList stockListItem, boolean showActionButton, boolean showBackgroundText) {
        Bundle args = new Bundle();
        args.putParcelable("StockListItemKey", stockListItem);
        args.putBoolean("showActionButton", showActionButton);
        args.putBoolean("showBackgroundText", showBackgroundText);
        TruckShoppingListFragment listFragment = new TruckShoppingListFragment();
        listFragment.setArguments(args);
        return listFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listener = (ResponseListener) getActivity();
        typeface = RobotoTypefaces.getRegular(getActivity());

        api = AppServiceLocator.getInstance().getRegistrationService(getActivity());
        preferences = AppServiceLocator.getInstance().getAppSettings(getActivity());
        logger = AppServiceLocator.getInstance().getAnalyticsService(getActivity());
        items = new ArrayList<>();
        // Missing flag keys fall back to the field defaults: button shown, background text off.
        if (getArguments() != null) {
            stockListItem = getArguments().getParcelable("StockListItemKey");
            showActionButton = getArguments().getBoolean("showActionButton", true);
            showBackgroundText = getArguments().getBoolean("showBackgroundText", false);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.truck_list_warehouse_tab;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        initViews();
        return rootView;
    }

    /**
     * Initialise screen views and settings.
     */
    private void initViews() {
        //Init Views
        recyclerView = (RecyclerView) rootView.findViewById(R.id.truck_shopping_list_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(UAirship.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        //add dividers to the recyclerView
        RecyclerView.ItemDecoration itemDecoration = new ViewTypeDividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation(), 0);
        recyclerView.addItemDecoration(itemDecoration);

        //Init buttons
        manualPickButton = (Button) rootView.findViewById(R.id.btn_manual_pick_entry);

        // When the button is hidden, the method returns before a click listener is bound, so the
        // button never gets one.
        if (!showActionButton) {
            manualPickButton.setVisibility(View.GONE);
            return;
        }

        manualPickButton.setTypeface(typeface);
        manualPickButton.setEnabled(true);


        //manual pick button rules
        manualPickButton.setOnClickListener(new View.OnClickListener() {
            /**
             * This method will be invoked when the manual pick button is clicked
             */
            @Override
            public void onClick(View view) {
                // Any order with status "m" in the last loaded list blocks a new manual pick and
                // shows the still-active dialog instead.
                if (!hasManualPickItems){
                    TruckManualPickActivity.launch(getActivity(), stockListItem);
                } else {
                    //present dialogue
                    showStillActiveDialog();
                }

            }
        });
    }

    /**
     * Load Screen information.
     */
    private void loadData() {
        ConnectivityChecker checker = new ConnectivityChecker();
        boolean isConnected = checker.isConnected(getActivity());
        // When offline, no request is made and no subscriptions are created; the network failure
        // view with a retry button appears immediately.
        if (isConnected) {
            // loadData runs on every resume and retry, so earlier load subscriptions are released
            // first. Without this, old and new handlers would both react to the next reply.
            releaseLoadSubscriptions();
            loadShoppingList();
            subscribeToNetworkErrors();
            subscribeToSignInErrors();
            // The overlay shown here is hidden in unsubscribeAll when the first reply arrives, as
            // long as resumed is true.
            AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
            api.requestTruckAvailableShoppingLists(stockListItem.listId, 2);
        } else {
            showFailure(getActivity().getResources().getString(R.string.pop_up_network_not_reachable_description_full_description), RETRY_CONTENT);
        }
    }

    /**
     * Subscribe to listen for if user should sign in again.
     */
    private void subscribeToSignInErrors() {
        // A reply on truckAvailableNetworkErrorSubject is logged as a String and leads to the
        // sign-in failure view.
        userSubscription = api.truckAvailableNetworkErrorSubject
                .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        unsubscribeAll();
                        String s = (String) o;
                        AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log(TAG, 'd', s, true);
                        showFailure(getActivity().getResources().getString(R.string.error_message_you_must_signin_to_continue), SIGNIN_AGAIN);
                    }
                });
    }

    /**
     * Subscribe to listen to network errors that effect this screen.
     */
    private void subscribeToNetworkErrors() {
        // A reply on truckAvailableErrorSubject is logged as a String and leads to the network
        // failure view with a retry button.
        networkSubscription = api.truckAvailableErrorSubject
                .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        unsubscribeAll();
                        String s = (String) o;
                        AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log(TAG, 'd', s, true);
                        showFailure(getActivity().getResources().getString(R.string.pop_up_network_not_reachable_description_full_description), RETRY_CONTENT);
                    }
                });
    }

    /**
     * Load shopping list and manage view.
     */
    private void loadShoppingList() {
        //shopping list response
        listSubscription = api.truckAvailableListsSubject
                .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // Releasing all three load subscriptions first means only the first reply
                        // of a load is handled.
                        unsubscribeAll();
                        // A null payload releases everything but leaves the current view as it
                        // was.
                        if (o != null) {
                            OrderList orders = (OrderList) o;
                            // The list is shown, and the manual pick button is shown only when
                            // showActionButton is true.
                            ListStateViews.showListByIdToggle(rootView, recyclerView, R.id.btn_manual_pick_entry, showActionButton);
                            if (orders.orders.size() > 0) {
                                // The grouper turns the OrderList into the Order list the adapter
                                // displays, and hasManualPickItems scans that same grouped list.
                                items = ShoppingListGrouper.groupShoppingLists(orders);
                                adapter = new TruckShoppingListAdapter(getActivity(), items, stockListItem);
                                // Each non-empty load builds a new adapter and a new click
                                // subscription; the previous adapter's subscription is not
                                // released here.
                                adapterSubscription = adapter.itemClicks.subscribe(itemClickListener, errorListener);
                                recyclerView.setAdapter(adapter);
                                hasManualPickItems = hasManualPickItems(items);
                            } else {
                                // With no orders, the empty state is either the image from
                                // AppConfig or, when showBackgroundText is set, the
                                // no-recent-orders text without an image.
                                if (!showBackgroundText) {
                                    ListStateViews.showImageFailure(getActivity(),rootView, recyclerView, AppConfig.emptyWarehouseHelperUrl);
                                } else {
                                    ListStateViews.showTextFailureNoImage(rootView, recyclerView, getActivity().getResources().getString(R.string.truck_stuck_no_recent_orders));
                                }
                            }
                        }
                    }
                }, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Errors on the list stream are logged only; the load subscriptions stay
                        // in place and the overlay stays shown.
                        handleError(throwable);
                    }
                    public void handleError(Throwable throwable) {
                        logger.log(TAG, 'e', throwable.getMessage(), true);
                        Log.d(TAG, "Error " + throwable.toString());
                    }
                });
    }

    /**
     * If there are any manual pick items available matching the job.
     * @param shoppingList - the list of items associated with the job (order) data.
     * @return - false if none exist
     */
    private boolean hasManualPickItems(List<Order> shoppingList) {
        boolean hasManualPick = false ;
        // The check is case-insensitive, skips null statuses and stops at the first match. For
        // example, statuses null, "R", "M" give true at the third order.
        for (Order i : shoppingList){
            if (i.status!= null && i.status.equalsIgnoreCase("m")){
                hasManualPick=true;
                break;
            }
        }
        return hasManualPick;
    }

    /**
     * Un-subscribe the load listeners that have been attached, if any.
     */
    private void releaseLoadSubscriptions() {
        // Each field is null-checked because none is set before the first load, and none is set
        // when the device was offline.
        if (userSubscription != null) {
            userSubscription.unsubscribe();
        }
        if (networkSubscription != null) {
            networkSubscription.unsubscribe();
        }
        if (listSubscription != null) {
            listSubscription.unsubscribe();
        }
    }

    /**
     * Un-subscribe to all subscribed service listeners.
     */
    private void unsubscribeAll() {
        // Ends a load by releasing its three subscriptions; the overlay is hidden only once the
        // fragment has resumed.
        userSubscription.unsubscribe();
        networkSubscription.unsubscribe();
        listSubscription.unsubscribe();

        if (resumed) {
            AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.resolveColor(TAG);
        resumed = true;
        // The list is reloaded on every resume, so it is refreshed whenever the user comes back
        // from an order screen.
        loadData();
        // onPause releases the click subscription, so it is attached again here. On the first
        // resume the adapter is still null, and the load handler attaches it.
        if (adapter != null) {
            adapterSubscription = adapter.itemClicks.subscribe(itemClickListener, errorListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        listener.onFailure(TAG);
        // Releases pending load listeners so a reply arriving while paused does not update the
        // view.
        releaseLoadSubscriptions();
        if (adapterSubscription != null){
            adapterSubscription.unsubscribe();
        }
    }

    /**
     * Show screen information on error.
     *
     * @param message      The message to display
     * @param typeOfAction Changes the listener based on the type of
     *                     failure and button action
     */
    private void showFailure(String message, int typeOfAction) {
        // Swaps the list and manual pick button for the failure message and one action button.
        // RETRY_CONTENT gives a retry title; any other value gives a sign-in title.
        recyclerView.setVisibility(View.GONE);
        rootView.findViewById(R.id.btn_manual_pick_entry).setVisibility(View.GONE);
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
     * Refresh the screen if connection is realised.
     *
     * @param retryAction for how the retry button is bound and what action
     *                    should take place on retryAction confirmation
     * @param button      to set in the layout
     */
    public void bindRetryButton(final int retryAction, final Button button) {
        // setOnClickListener replaces the previous listener, so repeated failures leave only the
        // latest action bound.
        button.setOnClickListener(new View.OnClickListener() {
            /**
             * This method will be invoked when the retry button is clicked
             */
            @Override
            public void onClick(View view) {
                if (retryAction == RETRY_CONTENT) {
                    // Setting resumed before reloading lets unsubscribeAll hide the overlay when
                    // the retried request answers.
                    resumed = true;
                    loadData();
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
        // Reloads only when the sign-in request returns and the user type is now E_COMMERCE;
        // resultCode is not checked.
        if (requestCode == SIGN_IN_REQUEST_CODE && AppServiceLocator.getInstance().getTokenService(getActivity()).getUserType() == UserType.E_COMMERCE) {
            loadData();
        }
    }

    private void showStillActiveDialog() {
        // The dialog has only a negative button with no listener, which simply dismisses it.
        new AlertDialog.Builder(getActivity())
                .setMessage(getActivity().getString(R.string.truck_shopping_list_manual_pick_still_active_message))
                .setNegativeButton(R.string.pop_up_network_not_reachable_button1, null).show();
    }

}
