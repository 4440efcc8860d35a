/*
 * Shows the line items of one stock-truck order in a RecyclerView and, when the order's status is
 * "o", merges in a separately fetched list of express orders. initViews starts both loads. Each
 * result passes through a mapper (completedItemsMapper or ordersMapper) and then a handler that
 * stores the list, submits it to PartsListAdapter and calls updateHeader. The flags ordersLoaded
 * and completedLoaded are shared by mappers, handlers and updateHeader: whichever list arrives
 * second is appended to or prepended onto the one already stored, and the menu service shown at
 * load start is hidden once the flags agree. The fragment also acts as the adapter's Filterable
 * search, and row clicks request an express order that opens ExpressOrderDetailsActivity on
 * success.
 */
package com.es.CEdev.fragments2;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.AuthenticationFragmentActivity;
import com.es.CEdev.activities.ExpressOrderDetailsActivity;
import com.es.CEdev.adapters.PartsListAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.controller.InventoryRepository;
import com.es.CEdev.controller.OrderRepository;
import com.es.CEdev.enums.ListItemType;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.models.inventory.ListEntry;
import com.es.CEdev.models.inventory.OrderInfo;
import com.es.CEdev.models.inventory.OrderItem;
import com.es.CEdev.models.inventory.job.Order;
import com.es.CEdev.models.list.OrderResponse;
import com.es.CEdev.models.thirdparty.AccountInfo;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.ListStateViews;
import com.es.CEdev.utils.RobotoTypefaces;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.functions.Func2;

/**
 * Implements Filterable so the adapter, which is given this fragment as its searchFilter, can run
 * getFilter over whichever list is currently stored.
 */
public class TruckCompletedListFragment extends BaseFragment implements Filterable {

    public static final String TAG = TruckCompletedListFragment.class.getSimpleName();
    /**
     * Host activity cast in onCreate; it receives resolveColor on resume and onFailure on pause,
     * both with TAG.
     */
    public ResponseListener tracker;
    private View rootView;
    private RecyclerView recyclerView;
    private PartsListAdapter adapter;
    private Order shoppingListItem;
    private TextView headingText;
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    private MenuItem scrollMenuItem;
    /**
     * One FILTERITEM entry created in initViews and added by reference to every list built here,
     * including search results.
     */
    private ListEntry filterItem;
    /**
     * orderItems holds the list delivered to listLoadedAction and completedItems the list
     * delivered by the express-order path or the merge branch of completedItemsMapper;
     * filteredItems holds the last search result.
     */
    private List<ListEntry> orderItems;
    private List<ListEntry> completedItems;
    private List<ListEntry> filteredItems;
    private Integer stockListId;
    private Subscription filterSubscription;
    private boolean approvedStatus;
    private boolean waitingApproval;
    private Subscription expressOrderSubscription;
    /**
     * True once the item list (ordersLoaded) or the express-order list (completedLoaded) has
     * arrived or failed; the mappers read them to decide whether to merge with the list already
     * stored.
     */
    private boolean ordersLoaded;
    private boolean completedLoaded;
    private TruckCompletedListFragment owner;

    /**
     * Built in onResume with defer, so each subscription made in updateHeader reads the flag
     * values at that moment rather than when the observable was created.
     */
    private Observable<Boolean> ordersLoadedSignal;
    private Observable<Boolean> completedLoadedSignal;
    private Subscription listSubscription;
    private Subscription itemsSubscription;
    private Subscription ordersSubscription;
    private Subscription completedOrdersSubscription;
    private Subscription submitOrderSubscription;
    private Subscription submitOrderErrorSubscription;

    /**
     * Index the scroll menu item jumps back to: the filter entry's index when items are appended
     * after express orders, or the number of express orders when those are prepended.
     */
    private int topPosition;

    /**
     * Packs the order and stock list id into the arguments that onCreate reads back; stockListId
     * must be non-null because putInt unboxes it.
     */
    public static TruckCompletedListFragment newInstance(Order shoppingListItem, Integer stockListId){
        Bundle args = new Bundle();
        args.putParcelable("stockShoppingListItem", shoppingListItem);
        args.putInt("stockListIdKey", stockListId);
        TruckCompletedListFragment truckCompletedListFragment = new TruckCompletedListFragment();
        truckCompletedListFragment.setArguments(args);
        return truckCompletedListFragment;
    }

    /**
     * Hides the item at first, and updateScrollMenuVisibility shows it later. A click scrolls to
     * topPosition and asks the adapter to show the search keyboard; if the recycler has no layout
     * manager, the click is still consumed but does nothing.
     */
    public void setScrollMenuItem(MenuItem scrollMenuItem) {
        this.scrollMenuItem = scrollMenuItem;
        this.scrollMenuItem.setVisible(false);
        scrollMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (recyclerView.getLayoutManager() != null) {
                    recyclerView.getLayoutManager().scrollToPosition(topPosition);
                    adapter.showSearchKeyboard(true);
                }
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must implement ResponseListener, or this cast throws
        // ClassCastException.
        tracker = (ResponseListener) getActivity();
        // Kept so the adapter can be handed this fragment as its search filter from inside
        // initViews.
        owner = this;

        if(getArguments() != null) {
            shoppingListItem = getArguments().getParcelable("stockShoppingListItem");
            stockListId = getArguments().getInt("stockListIdKey");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        initViews();
        return rootView;
    }

    @Override protected int getLayoutId() {
        return R.layout.truck_completed_shopping_list;
    }

    private void initViews(){
        regularTypeface = RobotoTypefaces.getRegular(getActivity());
        boldTypeface = RobotoTypefaces.getBold(getActivity());
        headingText = rootView.findViewById(R.id.truck_completed_shopping_list_heading_text);
        recyclerView = rootView.findViewById(R.id.truck_completed_shopping_list_recyclerview);

        LinearLayoutManager layoutManager = new LinearLayoutManager(UAirship.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);

        // shoppingListItem comes from the arguments, so the fragment must be created through
        // newInstance, or this dereference throws on null.
        adapter = new PartsListAdapter(getActivity(), shoppingListItem.isTransferred());
        adapter.searchFilter = owner;

        // View.OnScrollChangeListener exists only from API 23. Older devices fall back to
        // RecyclerView's scroll-state callback, which updates the menu only when the scroll state
        // changes, not on every offset change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            recyclerView.setOnScrollChangeListener( new View.OnScrollChangeListener(){
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    updateScrollMenuVisibility();
                }
            });
        } else {
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    updateScrollMenuVisibility();
                }
            });
        }
        topPosition = 0;

        // Only an approved order waits for a second load; otherwise completedLoaded starts true,
        // so updateHeader treats the data as complete once the item list arrives. Both flags must
        // be set before the loads start, because the mappers read them.
        ordersLoaded = false;
        completedLoaded = true;

        // Status "o" turns on the express-order merge, and "a" turns on the waiting-approval
        // heading in updateHeader.
        approvedStatus = shoppingListItem.status.equalsIgnoreCase("o");
        waitingApproval = shoppingListItem.status.equalsIgnoreCase("a");
        orderItems = new ArrayList<>();
        completedItems = new ArrayList<>();
        filterItem = new ListEntry(ListItemType.FILTERITEM);
        recyclerView.setAdapter(adapter);

        // Shown before the loads begin; hidden by updateHeader once both flags match.
        AppServiceLocator.getInstance()
                .getMenuService(getActivity())
                .show(getActivity());

        loadShoppingList(shoppingListItem);
        if(approvedStatus){
            completedLoaded = false;
            loadCompletedOrders();
        }

        // Any insertion into the adapter scrolls back to the top, so a merged list that arrives
        // second starts from its first row.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                recyclerView.scrollToPosition(0);
            }
        });
    }

    /**
     * Shows the scroll-to-top item once the first visible row is index 2 or later; for example,
     * index 1 hides it and index 3 shows it. Visibility changes only while the adapter reports a
     * search holder.
     */
    private void updateScrollMenuVisibility(){
        if (recyclerView.getLayoutManager() != null) {
            int delta = 2;
            int firstVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            if (scrollMenuItem != null && (adapter.getSearchHolder() != null)) {
                scrollMenuItem.setVisible(firstVisiblePosition >= delta);
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
        AppUtils.presentPopup(getActivity(), getStatusText());
        tracker.resolveColor(TAG);

        // Recreated on each resume. updateHeader combines these, so header updates rely on
        // onResume having run.
        ordersLoadedSignal = Observable.defer(new Func0<Observable<Boolean>>() {

            @Override
            public Observable<Boolean> call() {
                return Observable.just(ordersLoaded);
            }
        });
        completedLoadedSignal = Observable.defer(new Func0<Observable<Boolean>>() {

            @Override
            public Observable<Boolean> call() {
                return Observable.just(completedLoaded);
            }
        });

        // Row clicks are handled only between here and onPause, which unsubscribes this.
        expressOrderSubscription = adapter.clickSubject.subscribe(expressOrderAction);
    }

    /**
     * Looks the lowercased status up in getStatusLabels; for example, "O" yields the approved
     * label, and a code missing from the map keeps the unknown-status text.
     */
    private String getStatusText() {
        String statusText = "stock truck shopping list unknown status";
        HashMap<String, String> statusMap = getStatusLabels();
        String status = shoppingListItem.status.toLowerCase();
        if (statusMap.containsKey(status)) {
            statusText = statusMap.get(status);
        }
        return statusText;
    }

    @Override public void onPause() {
        super.onPause();
        tracker.onFailure(TAG);
        // Drops the current header check and the click subscription; onResume subscribes to clicks
        // again.
        if (filterSubscription != null) {
            filterSubscription.unsubscribe();
        }
        if (expressOrderSubscription != null) {
            expressOrderSubscription.unsubscribe();
        }
    }

    /**
     * Each check guards a pair of subscriptions that are assigned together, so testing one is
     * enough for the helper that unsubscribes both. ordersSubscription exists only for approved
     * orders.
     */
    @Override public void onDestroy() {
        super.onDestroy();
        if (listSubscription != null) {
            unsubscribeListLoads();
        }
        if (ordersSubscription != null) {
            unsubscribeCompletedLoads();
        }
        if (submitOrderSubscription != null) {
            unsubscribeExpressOrder();
        }
    }

    /**
     * Subscribes to the repository's error and result subjects before calling getOrderFromRor, so
     * that the reply reaches these handlers. Results pass through completedItemsMapper before
     * reaching listLoadedAction. Both handlers unsubscribe, so each call takes one reply, and a
     * retry calls this method again.
     */
    private void loadShoppingList(Order shoppingListItem) {
        InventoryRepository inventoryRepository
                = AppServiceLocator.getInstance().getRegistrationService(getActivity());
        listSubscription = inventoryRepository.orderFromRorErrorSubject
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(networkErrorAction, errorAction);

        itemsSubscription = inventoryRepository.orderFromRorSubject
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(completedItemsMapper)
                .subscribe(listLoadedAction, errorAction);

        inventoryRepository.getOrderFromRor(shoppingListItem.orderId,
                shoppingListItem.customerCompanyId, stockListId, shoppingListItem.supplier);
    }

    /**
     * Receives orders emitted by the adapter's clickSubject while the fragment is resumed.
     */
    private Action1<com.es.CEdev.models.list.Order> expressOrderAction = new Action1<com.es.CEdev.models.list.Order>() {
        @Override
        public void call(com.es.CEdev.models.list.Order order) {
            submitExpressOrder(order);
        }
    };

    /**
     * Drops any earlier pair of order subscriptions so that repeated clicks do not leave extra
     * handlers attached. It then subscribes the failure and success actions, shows the menu
     * service and requests the order with its orderId and podOrder.
     */
    private void submitExpressOrder(com.es.CEdev.models.list.Order order) {
        OrderRepository orderRepository = AppServiceLocator.getInstance().getAccountService(getActivity());
        if (submitOrderSubscription != null) {
            unsubscribeExpressOrder();
        }
        // submitOrderSubscription holds the error-subject subscription and
        // submitOrderErrorSubscription the success one; unsubscribeExpressOrder drops both
        // together.
        submitOrderSubscription = orderRepository.orderErrorSubject
                .subscribe(expressOrderFailureAction, errorAction);

        submitOrderErrorSubscription = orderRepository.orderSubject
                .subscribe(expressOrderSuccessAction, errorAction);

        AppServiceLocator.getInstance()
                .getMenuService(getActivity())
                .show(getActivity());
        orderRepository.getOrder(order.orderId, order.podOrder);
    }

    /**
     * A failed express-order fetch still counts as loaded, so updateHeader is not left waiting.
     * The list is shown here only if the item handler has not run yet, and the error is logged.
     */
    private Action1<Throwable> completedErrorAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            handleCompletedError(throwable);
        }

        private void handleCompletedError(Throwable error) {
            unsubscribeCompletedLoads();
            completedLoaded = true;
            if (!ordersLoaded) {
                ListStateViews.showListWithOptionalText(
                        rootView, recyclerView, headingText,
                        waitingApproval);
            }
            updateHeader();
            AppServiceLocator.getInstance()
                    .getAnalyticsService(getActivity())
                    .log(TAG, 'd', error.getMessage(), true);
        }
    };

    /**
     * Marks express orders as loaded and, when the list is non-empty, stores and shows it. That
     * list already includes the item entries if they arrived first. An empty result leaves
     * completedItems and the displayed list untouched.
     */
    private Action1<List<ListEntry>> completedListAction = new Action1<List<ListEntry>>() {
        @Override
        public void call(List<ListEntry> orderList) {
            handleCompletedList(orderList);
        }

        private void handleCompletedList(List<ListEntry> orderList) {
            unsubscribeCompletedLoads();
            completedLoaded = true;
            // Shown here only while the item list is still pending; listLoadedAction shows it in
            // the other order.
            if (!ordersLoaded) {
                ListStateViews.showListWithOptionalText(
                        rootView, recyclerView, headingText,
                        waitingApproval);
            }
            if (!orderList.isEmpty()) {
                completedItems = new ArrayList<>(orderList);
                adapter.submitList(completedItems);
            }
            updateHeader();
        }
    };

    /**
     * Turns express orders into ORDERITEM entries. If the item list has already loaded, each entry
     * is inserted at index 0 of a copy of orderItems, which reverses their order, and topPosition
     * becomes their count; for example, o1 and o2 over [filter, item] give [o2, o1, filter, item]
     * and topPosition 2. Otherwise the entries keep response order, and the item mapper appends to
     * them later. A null or empty response yields an empty list.
     */
    private Func1<OrderResponse, List<ListEntry>> ordersMapper = new Func1<OrderResponse, List<ListEntry>>() {
        @Override
        public List<ListEntry> call(OrderResponse orderResponse) {
            List<ListEntry> orderList;
            if (orderResponse.orders != null && !orderResponse.orders.isEmpty()) {
                if (ordersLoaded) {
                    orderList = new ArrayList<>(orderItems);
                    for (com.es.CEdev.models.list.Order order : orderResponse.orders) {
                        orderList.add(0, new ListEntry(order, ListItemType.ORDERITEM));
                    }
                    topPosition = orderResponse.orders.size();
                } else {
                    orderList = new ArrayList<>();
                    for (com.es.CEdev.models.list.Order order : orderResponse.orders) {
                        orderList.add(new ListEntry(order, ListItemType.ORDERITEM));
                    }
                }
            } else {
                orderList = new ArrayList<>();
            }
            return orderList;
        }
    };

    /**
     * A failed item-list fetch still counts as loaded for updateHeader. The handler drops both
     * list subscriptions, logs the error and replaces the list with the network message and a
     * retry button (action 0).
     */
    private Action1<Throwable> networkErrorAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            handleNetworkError(throwable);
        }

        private void handleNetworkError(Throwable error) {
            ordersLoaded = true;
            updateHeader();
            unsubscribeListLoads();
            AppServiceLocator.getInstance()
                    .getAnalyticsService(getActivity())
                    .log(TAG, 'd', error.getMessage(), true);
            showFailureMessage(getActivity().getResources()
                    .getString(R.string.pop_up_network_not_reachable_description_full_description), 0);
        }
    };

    /**
     * Builds the filter entry, the optional special instructions, then one RORCOMPLETEDLISTITEM
     * per item. When an approved order's express orders are already loaded, these go after a copy
     * of completedItems, topPosition becomes the filter entry's index, and the result is stored
     * back into completedItems; for example, three order entries put the filter at index 3. An
     * empty items list yields an empty list with no filter entry.
     */
    private Func1<OrderInfo, List<ListEntry>> completedItemsMapper = new Func1<OrderInfo, List<ListEntry>>() {
        @Override
        public List<ListEntry> call(OrderInfo orderInfo) {
            List<ListEntry> items;
            if (!orderInfo.items.isEmpty()) {
                if (completedLoaded && approvedStatus) {
                    items = new ArrayList<>(completedItems);
                    addFilterItem(items);
                    topPosition = items.size() - 1;
                    addSpecialInstructions(orderInfo, items);
                    for (OrderItem orderItem : orderInfo.items) {
                        items.add(new ListEntry(orderItem, ListItemType.RORCOMPLETEDLISTITEM));
                    }
                    completedItems = items;
                } else {
                    items = new ArrayList<>();
                    addFilterItem(items);
                    addSpecialInstructions(orderInfo, items);
                    for (OrderItem orderItem : orderInfo.items) {
                        items.add(new ListEntry(orderItem, ListItemType.RORCOMPLETEDLISTITEM));
                    }
                }
            } else {
                items = new ArrayList<>();
            }
            return items;
        }
    };

    /**
     * Marks items as loaded and stores the mapped list in orderItems; in the merge case that list
     * also holds the express orders.
     */
    private Action1<List<ListEntry>> listLoadedAction = new Action1<List<ListEntry>>() {
        @Override
        public void call(List<ListEntry> orderInfo) {
            handleListLoaded(orderInfo);
        }

        private void handleListLoaded(List<ListEntry> items) {
            unsubscribeListLoads();
            ordersLoaded = true;
            // Skips showing the list when an approved order's express-order handler has already
            // shown it.
            if (!completedLoaded || !approvedStatus) {
                ListStateViews.showListWithOptionalText(
                        rootView, recyclerView, headingText,
                        waitingApproval);
            }
            // An empty result shows the empty-list message instead of the recycler.
            if (!items.isEmpty()) {
                orderItems = new ArrayList<>(items);
                adapter.submitList(orderItems);
            } else {
                ListStateViews.showTextFailureStyled(
                        rootView, recyclerView, headingText, regularTypeface,
                        getActivity().getResources()
                                .getString(R.string.error_message_scan_list_empty));
            }
            updateHeader();
        }
    };

    /**
     * Drops the order subscriptions, hides the menu service and opens ExpressOrderDetailsActivity
     * for the returned order.
     */
    private Action1<com.es.CEdev.models.list.Order> expressOrderSuccessAction
            = new Action1<com.es.CEdev.models.list.Order>() {
        @Override
        public void call(com.es.CEdev.models.list.Order order) {
            handleExpressOrderSuccess(order);
        }

        private void handleExpressOrderSuccess(com.es.CEdev.models.list.Order order) {
            unsubscribeExpressOrder();
            AppServiceLocator.getInstance()
                    .getMenuService(getActivity())
                    .hide();
            Intent intent = ExpressOrderDetailsActivity.createIntent(getActivity(), order);
            getActivity().startActivity(intent);
        }
    };

    /**
     * Drops the order subscriptions, shows a short toast and hides the menu service.
     */
    private Action1<Throwable> expressOrderFailureAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            handleExpressOrderFailure(throwable);
        }

        private void handleExpressOrderFailure(Throwable error) {
            unsubscribeExpressOrder();
            Toast.makeText(getActivity(), "Handle expressOrderFailure", Toast.LENGTH_SHORT).show();
            AppServiceLocator.getInstance()
                    .getMenuService(getActivity())
                    .hide();
        }
    };

    /**
     * Adds an instructions entry only when the text is non-null and non-blank; "  " adds nothing.
     */
    private void addSpecialInstructions(OrderInfo orderInfo, List<ListEntry> items) {
        if (orderInfo.specialInstructions != null && !orderInfo.specialInstructions.trim().isEmpty()) {
            items.add(new ListEntry(ListItemType.SPECIALINSTRUCTIONS, orderInfo.specialInstructions));
        }
    }

    /**
     * Subscribes to the express-order result and error subjects before calling fetchExpressOrders.
     * The call passes the cached customer accounts and the order's PO number.
     */
    private void loadCompletedOrders() {
        OrderRepository orderRepository = AppServiceLocator.getInstance().getAccountService(getActivity());
        ordersSubscription = orderRepository.expressOrdersSubject
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(ordersMapper)
                .subscribe(completedListAction, errorAction);

        completedOrdersSubscription = orderRepository.expressOrdersErrorSubject
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(completedErrorAction, errorAction);

        List<AccountInfo> accounts =
                AppServiceLocator.getInstance().getTokenService(getActivity()).getCachedCustomerInfo().accounts;

        String requestDate = AppServiceLocator.getInstance()
                .getSessionManager().getPreviewDate(getActivity());
        // Uses the session's preview date when it is non-null and non-blank, otherwise the order's
        // own requestDate; "  " trims to empty and falls back.
        String useDate = (requestDate != null &&
                !requestDate.isEmpty() && !requestDate
                .trim()
                .equalsIgnoreCase("")) ? requestDate : shoppingListItem.requestDate;
        orderRepository.fetchExpressOrders(
                accounts, useDate, 5, true, shoppingListItem.getPoNumber());
    }

    /**
     * Combines the two deferred signals, each emitting the current flag once, into a single check
     * that the flags are equal. For an approved order, items arriving first give true vs false and
     * nothing happens; express orders arriving next give true vs true and the menu service is
     * hidden. A non-approved order starts with completedLoaded true, so the item list alone
     * completes it.
     */
    private void updateHeader() {
        filterSubscription = Observable.combineLatest(ordersLoadedSignal, completedLoadedSignal,
                new Func2<Boolean, Boolean, Boolean>() {

                    @Override
                    public Boolean call(Boolean ordersLoaded, Boolean completedLoaded) {
                        // Boolean == compares references; it works here because autoboxed values
                        // are the cached Boolean.TRUE and Boolean.FALSE.
                        return  (ordersLoaded == completedLoaded);
                    }
                }).subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean dataLoaded) {
                if (dataLoaded) {
                    AppServiceLocator.getInstance()
                            .getMenuService(getActivity())
                            .hide();
                    // Only a waiting-approval order gets a heading. Its message uses the
                    // lowercased order status and includes the PO number when that is non-blank.
                    if (waitingApproval) {
                        headingText.setTypeface(boldTypeface);
                        String status = shoppingListItem.orderStatus.toLowerCase();
                        String headingStatusMessage;
                        if (shoppingListItem.poNumber.trim().isEmpty()) {
                            headingStatusMessage = getString(R.string
                                            .truck_shopping_list_action_order_waiting_status_with_no_po_number,
                                    status);
                        } else {
                            headingStatusMessage = getString(R.string
                                            .truck_shopping_list_action_order_waiting_status_with_po_number,
                                    shoppingListItem.poNumber, status);
                        }
                        String message = getString(
                                R.string.truck_completed_order_waiting_status_header_text, headingStatusMessage);
                        headingText.setText(message);
                        headingText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Log.e(TAG, "call: " + throwable.getMessage());
            }
        });
    }

    /**
     * Appends the shared filter entry; a null list is ignored.
     */
    private void addFilterItem(List<ListEntry> orderList) {
        if (orderList != null) {
            orderList.add(filterItem);
        }
    }

    /**
     * Each call returns a new Filter that reads the fragment's lists and writes filteredItems from
     * both of its callbacks.
     */
    @Override public Filter getFilter() {
        return new Filter() {

            @Override protected FilterResults performFiltering(final CharSequence query) {
                final String searchString = query.toString();
                List<ListEntry> sourceItems;
                // Searches completedItems, falling back to orderItems while completedItems is
                // empty.
                if (completedItems.isEmpty()) {
                    sourceItems = orderItems;
                } else {
                    sourceItems = completedItems;
                }

                // An empty query restores the source list object itself, not a copy.
                if (searchString.isEmpty()) {
                    filteredItems = sourceItems;
                } else {
                    // A non-empty query keeps the filter entry on top, then adds only the entries
                    // that have an item state and match; entries without an item state are
                    // dropped.
                    List<ListEntry> updatedFilteredList = new ArrayList<>();
                    addFilterItem(updatedFilteredList);

                    for (ListEntry item : sourceItems) {
                        if (item.getItemState() != null) {
                            final OrderItem inventoryItem = item.getItemState();
                            if (matchesQuery(inventoryItem, searchString)) {
                                updatedFilteredList.add(item);
                            }
                        }
                    }
                    filteredItems = updatedFilteredList;
                }

                final FilterResults results = new FilterResults();
                results.values = filteredItems;
                return results;
            }

            // Both branches store the result in filteredItems and submit it to the adapter.
            @Override protected void publishResults(CharSequence query, FilterResults results) {
                List<ListEntry> shoppingListEntries = (List<ListEntry>) results.values;
                if (!query.toString().isEmpty()) {
                    filteredItems = shoppingListEntries;
                    adapter.submitList(filteredItems);
                } else {
                    filteredItems = shoppingListEntries;
                    adapter.submitList(filteredItems);
                }
            }
        };
    }

    /**
     * Case-insensitive substring match over product number, product name, customer item code and
     * customer description, skipping null fields; for example, query "ab" matches product number
     * "XAB-1".
     */
    private boolean matchesQuery(OrderItem inventoryItem, String query) {
        boolean isQueryInFields = false;
        boolean isQueryInCustMatId = false;
        boolean isQueryInName = false;
        boolean isQueryInDesc = false;
        if (inventoryItem.getProductNo() != null) {
            isQueryInFields = inventoryItem.getProductNo().toLowerCase().contains(query.toLowerCase());
        }
        if (inventoryItem.getProductName() != null) {
            isQueryInName = inventoryItem.getProductName().toLowerCase().contains(query.toLowerCase());
        }
        if (inventoryItem.getCustomerItemCode() != null) {
            isQueryInCustMatId = inventoryItem.getCustomerItemCode().toLowerCase().contains(query.toLowerCase());
        }
        if (inventoryItem.getCustomerItemDescription() != null) {
            isQueryInDesc = inventoryItem.getCustomerItemDescription().toLowerCase().contains(query.toLowerCase());
        }
        return isQueryInFields || isQueryInCustMatId || isQueryInName || isQueryInDesc;
    }

    /**
     * Maps lowercase status codes to popup text; "a" and "3" share the waiting-approval label.
     */
    private HashMap<String, String> getStatusLabels() {
        HashMap<String, String> items = new HashMap<>();
        items.put("t", "stock truck shopping list manual pick completed");
        items.put("o", "stock truck shopping list order approved");
        items.put("x", "stock truck shopping list order canceled");
        items.put("a", "stock truck shopping list order waiting approval");
        items.put("3", "stock truck shopping list order waiting approval");
        return items;
    }

    /**
     * Both fields must already be assigned; loadShoppingList sets them together.
     */
    private void unsubscribeListLoads() {
        listSubscription.unsubscribe();
        itemsSubscription.unsubscribe();
    }

    /**
     * Both fields must already be assigned; loadCompletedOrders sets them together.
     */
    private void unsubscribeCompletedLoads() {
        ordersSubscription.unsubscribe();
        completedOrdersSubscription.unsubscribe();
    }

    /**
     * Both fields must already be assigned; submitExpressOrder sets them together.
     */
    private void unsubscribeExpressOrder() {
        submitOrderSubscription.unsubscribe();
        submitOrderErrorSubscription.unsubscribe();
    }

    /**
     * Error callback shared by every subscription here. It only logs, and skips even that when the
     * fragment has no activity.
     */
    private Action1<Throwable> errorAction = new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            handleError(throwable);
        }

        private void handleError(Throwable error) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                AppServiceLocator.getInstance()
                        .getAnalyticsService(activity).log(TAG, 'e',
                        error.getMessage()
                );
            }
        }
    };

    /**
     * Hides the heading and list and shows the failure text with one button: action 0 labels it
     * retry and any other value sign in. setRetryAction wires the matching click.
     */
    private void showFailureMessage(String message, int actionType) {

        headingText.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        TextView failureMessageTextView = rootView.findViewById(R.id.tv_failure_message_truck_list);
        failureMessageTextView.setTypeface(regularTypeface);
        failureMessageTextView.setText(message);
        failureMessageTextView.setVisibility(View.VISIBLE);
        Button positiveActionButton = rootView.findViewById(R.id.btn_retry_action_truck);
        positiveActionButton.setVisibility(View.VISIBLE);
        positiveActionButton.setTypeface(regularTypeface);
        positiveActionButton.setText((actionType == 0) ? getActivity().getResources()
                .getString(R.string.button_onboarding_retry) :
                getActivity().getResources()
                        .getString(R.string.button_signin));

        setRetryAction(actionType, positiveActionButton);
    }

    // set OnClick Listener to the retry button.
    public void setRetryAction(final int actionType, Button positiveActionButton) {

        positiveActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Retry reloads both lists. The other action opens sign-in with request code 1,
                // which onActivityResult checks.
                if (actionType == 0) {
                    loadShoppingList(shoppingListItem);
                    reloadCompletedOrders();
                } else {
                    Intent intent = new Intent(getActivity(), AuthenticationFragmentActivity.class);
                    intent.putExtra("currentFragment", "signIn");
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    /**
     * For approved orders, resets both flags so that the mappers build fresh lists instead of
     * merging with earlier ones, then fetches express orders again. Other orders keep their flags.
     */
    private void reloadCompletedOrders() {
        if(approvedStatus){
            ordersLoaded = false;
            completedLoaded = false;
            loadCompletedOrders();
        }
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only for request code 1 and an e-commerce user; the result code is not checked.
        if (requestCode == 1 &&
                AppServiceLocator.getInstance()
                        .getTokenService(getActivity()).getUserType() == UserType.E_COMMERCE) {
            loadShoppingList(shoppingListItem);
            reloadCompletedOrders();
        }
    }
}
