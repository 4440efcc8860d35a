/*
 * Shows the items of one stock list for a truck replenishment request and submits the order.
 * onCreate reads the arguments written by newInstance and sets the mode by comparing the list's
 * replenishment source with "w". It then attaches three listeners to the inventory repository's
 * subjects before calling combineInventoryJobs, and whichever listener fires first releases all
 * three. A successful load wraps each item in a Selection and builds the adapter, whose click,
 * approval and selection streams drive the submit. The purchase click sends either one warehouse
 * supplier or rows built from the selected items, and two further subjects report the outcome: on
 * success the stock page opens, and on failure a toast is shown.
 */
package com.es.CEdev.fragments2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.AuthenticationFragmentActivity;
import com.es.CEdev.activities.landingPages.StockPageActivity;
import com.es.CEdev.adapters.TruckUsageAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.InventoryRepository;
import com.es.CEdev.enums.SelectionType;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.inventory.ProgressTracker;
import com.es.CEdev.models.inventory.Selection;
import com.es.CEdev.models.inventory.Supplier;
import com.es.CEdev.models.inventory.job.ItemListResponse;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.models.inventory.listing.SupplierCollection;
import com.es.CEdev.models.inventory.stock.ListItem;
import com.es.CEdev.models.inventory.stock.ListItemViewModel;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.CustomLocationManager;
import com.es.CEdev.utils.ViewTypeDividerItemDecoration;
import com.es.CEdev.utils.ListStateViews;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.SubmitCallback;
import com.es.CEdev.utils.SummaryListHelper;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Registers itself as submitHelper's submitCallback in onCreate, so the helper holds a callback
 * into this fragment's onSubmit alongside the direct call made from clickAction.
 */
public class TruckListFragment extends BaseFragment implements SubmitCallback {

    public static final String TAG = "an";
    private TruckUsageAdapter adapter;
    /**
     * Supplier collections taken from the passed stock list; they are handed to processSummaryList
     * only when statusMatches is false.
     */
    private List<SupplierCollection> lineItems;
    /**
     * Rebuilt on every successful load with one Selection per ListItem, in response order; it
     * stays null until the first load completes.
     */
    private List<Selection> requestItems;
    /**
     * Starts empty so validateItems and toSummaryRows have a map before the adapter emits; each
     * itemsChanges emission replaces it whole rather than merging into it.
     */
    private LinkedHashMap<String, ProgressTracker> selectedItems = new LinkedHashMap<>();

    /**
     * Mirrors the latest autoApproveChanges value from the adapter and stays false until the
     * adapter emits.
     */
    private boolean isApproved;
    private View rootView;
    private SummaryListHelper submitHelper;
    private RecyclerView recyclerView;

    public Integer stockListId;
    private Typeface typeface;
    /**
     * Fixed once in onCreate; when true, clickAction takes the warehouse path and skips
     * validation, and the same flag is passed to the adapter.
     */
    private boolean statusMatches;
    private InventoryRepository requestService;
    private ReplenishmentList stockListItem;

    private Subscription approvedSubscription;
    private Subscription mapSubscription;
    private Subscription submitSubscription;
    private Subscription submitFailureSubscription;
    private Subscription networkErrorSubscription;
    private Subscription signInErrorSubscription;

    /**
     * Success listener for the load; it is released together with the two error listeners when any
     * of the three fires.
     */
    private Subscription fetchSubscription;

    public ResponseListener callbacks;

    private CustomLocationManager settings;
    private Logger config;
    private boolean autoApprove;
    private boolean enterPoNumber;


    /**
     * The four bundle keys written here must match the keys read back in onCreate, or the fragment
     * starts with default values.
     */
    public static TruckListFragment newInstance(ReplenishmentList item, int stockListId, boolean autoApprove, boolean enterPoNumber) {
        TruckListFragment fragment = new TruckListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("stockListIdKey", stockListId);
        bundle.putParcelable("StockListItemKey", item);
        bundle.putBoolean("stockListAutoApprove", autoApprove);
        bundle.putBoolean("stockListEnterPoNumber", enterPoNumber);
        
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
        // The cast requires the host activity to implement ResponseListener; any other host throws
        // ClassCastException here.
        callbacks = (ResponseListener) getActivity();
        typeface = RobotoTypefaces.getRegular(getActivity());
        requestService = AppServiceLocator.getInstance().getRegistrationService(getActivity());
        settings = AppServiceLocator.getInstance().getAppSettings(getActivity());
        config = AppServiceLocator.getInstance().getAnalyticsService(getActivity());
        if(getArguments() != null) {
            stockListItem = getArguments().getParcelable("StockListItemKey");
            stockListId = getArguments().getInt("stockListIdKey");
            autoApprove = getArguments().getBoolean("stockListAutoApprove");
            enterPoNumber = getArguments().getBoolean("stockListEnterPoNumber");
            // stockListItem is also read outside this check on the next line, so the fragment
            // relies on being created through newInstance.
            lineItems = stockListItem.supplierCollections;
        }
        setStatusMatch(stockListItem.replenishmentSource, "w");
        submitHelper = SummaryListHelper.create();
        submitHelper.submitCallback = this;
        // The load starts before any view exists; its results come through observeOn on the main
        // thread and use rootView and recyclerView, which onCreateView sets.
        loadTruckList(stockListId);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        initRecyclerView();
        return rootView;
    }
    
    private void initRecyclerView() {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_truck_list_request);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(UAirship.getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        RecyclerView.ItemDecoration dividerItemDecoration = new ViewTypeDividerItemDecoration(recyclerView.getContext(),
                layoutManager.getOrientation(), 0);
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    /**
     * Listeners are attached before combineInventoryJobs is called so they are in place when the
     * result is emitted. Retry and sign-in call this again and create fresh listeners; the earlier
     * ones were already released by whichever handler fired.
     */
    private void loadTruckList(Integer stockListId) {
        subscribeNetworkError();
        subscribeSignInError();
        subscribeListItems();
        // This show call is matched by the hide inside releaseSubscriptions, which runs as soon as
        // any load handler fires.
        AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
        requestService.combineInventoryJobs(stockListId);
    }

    private void subscribeListItems() {
        fetchSubscription = requestService.combineSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object response) {
                // Releases all three load listeners first, so a later emission from any load
                // subject is ignored.
                unsubscribeLoadSubscriptions();
                ListStateViews.showListOnly(rootView, recyclerView);
                // The response is cast to ItemListResponse; any other payload type on this subject
                // throws ClassCastException.
                List<ListItem> items = ((ItemListResponse) response).itemList.items; 
                populateItems(items, statusMatches);
                // For example, a response with three items gives three rows and a live purchase
                // button, while an empty list shows the dialog and leaves the screen.
                if (!requestItems.isEmpty()) {
                    adapter = new TruckUsageAdapter(getActivity(), requestItems, autoApprove, statusMatches, stockListItem.listName);
                    // Every purchase click goes through clickAction, which re-arms the submit
                    // listeners before sending.
                    adapter.purchaseClicks.subscribe(clickAction);
                    subscribeSelections();
                    recyclerView.setAdapter(adapter);
                } else {
                    showNoItemsDialog();
                }
            }
        });
    }

    private void showNoItemsDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.truck_request_no_items_list_items_dialog)
                .setNegativeButton(R.string.service_bench_transfer_claim_go_back_popup_action_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Acknowledging the dialog leaves the screen, because there is
                                // nothing to request.
                                getActivity().onBackPressed();
                            }
                        }).show();
    }

    private void subscribeSignInError() {
        // Listens on combineNetworkErrorSubject but shows the sign-in message with action 1, so
        // the button opens sign-in instead of reloading.
        signInErrorSubscription = requestService.combineNetworkErrorSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object message) {
                unsubscribeLoadSubscriptions();
                String msg = (String) message;
                AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log(TAG, 'd', msg, true);
                showErrorState(getActivity().getResources().getString(R.string.error_message_you_must_signin_to_continue), 1);
            }
        });
    }

    private void subscribeNetworkError() {
        // Listens on combineErrorSubject and shows the network message with action 0, so the retry
        // button reloads the list.
        networkErrorSubscription = requestService.combineErrorSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object message) {
                unsubscribeLoadSubscriptions();
                String msg = (String) message;
                AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log(TAG, 'd', msg, true);
                showErrorState(getActivity().getResources().getString(R.string.pop_up_network_not_reachable_description_full_description), 0);
            }
        });
    }

    /**
     * Ends the load on success or on either error; releaseSubscriptions also hides the menu
     * service that loadTruckList showed.
     */
    private void unsubscribeLoadSubscriptions() {           
        networkErrorSubscription.unsubscribe();
        releaseSubscriptions(signInErrorSubscription, fetchSubscription);
    }

    /**
     * Called once for each new adapter; both subscriptions are released in onPause through
     * unsubscribeStreams.
     */
    private void subscribeSelections() {       
        /**
         * approval changes
         */
        approvedSubscription =adapter.autoApproveChanges.subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean selected) {
                isApproved = selected;
            }
        });

        /**
         * items selected, deselected
         */
        mapSubscription = adapter.itemsChanges.subscribe(new Action1<LinkedHashMap<String, ProgressTracker>>() {
            @Override
            public void call(LinkedHashMap<String, ProgressTracker> response) {
                selectedItems = response;
            }
        });
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Passes a fixed screen label on every resume, then asks the host to resolve its color for
        // this fragment's TAG.
        AppUtils.presentPopup(getActivity(), "stock truck summary");
        callbacks.resolveColor(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        callbacks.onFailure(TAG);
        // Only the adapter-related streams are released here. Load and submit listeners are
        // released by their own callbacks or when the fragment is destroyed.
        unsubscribeStreams();              
    }

    @Override
    public void onDestroy() {
        // Releases the load and submit listeners; the adapter streams were already released in
        // onPause.
        unsubscribeIfActive(fetchSubscription);
        unsubscribeIfActive(networkErrorSubscription);
        unsubscribeIfActive(signInErrorSubscription);
        unsubscribeIfActive(submitSubscription);
        unsubscribeIfActive(submitFailureSubscription);
        super.onDestroy();
    }

    private void unsubscribeIfActive(Subscription subscription) {
        if (subscription != null) {
            subscription.unsubscribe();
        }
    }
    /**
     * Releases any earlier submit listeners before subscribing new ones, so a repeated click never
     * leaves two success or failure handlers active. Warehouse mode sends at once, while the other
     * mode checks approval and the selected items first.
     */
    private Action1<Object> clickAction = new Action1<Object>() {
        @Override
        public void call(Object v) {
            final View view = (View) v;
            unsubscribeIfActive(submitSubscription);
            unsubscribeIfActive(submitFailureSubscription);
            subscribeSubmitSuccess();
            subscribeSubmitFailure(view);
            if (statusMatches) {
                AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
                ArrayList<Supplier> suppliers = new ArrayList<>();
                // Only the last Selection's note is used; it becomes the special instructions of
                // the single warehouse supplier.
                Selection item = requestItems.get(requestItems.size() - 1);
                addWarehouseEntry(suppliers, item);               
                // Sends null for the item list here, while onSubmit passes the items it is given.
                requestService.submitReplenishmentOrderRequest(stockListId, suppliers, isApproved, null, "J");
                // The button stays disabled after sending; only the failure handler enables it
                // again.
                view.setEnabled(false);
            } else {
                AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
                boolean eitherSubmit = SummaryListHelper.validateItems(selectedItems, true);
                // With isApproved true and validation false, the PO prompt shows and nothing is
                // sent. With isApproved false and autoApprove true, the approval dialog opens.
                // With both false, the order is sent directly.
                if (isApproved && !eitherSubmit) {
                    // Hides the menu service shown two lines above, because no request is made on
                    // this branch.
                    AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
                    SummaryListHelper.showMustEnterPo(getActivity());
                    SummaryListHelper.makeUnfocusable(view);
                } else if (autoApprove && !isApproved) {
                    submitHelper.showAutoApprovalDialog(view, null, getActivity());
                } else {
                    onSubmit(null, view);
                }
            }                                                        
        }
    };
    
    /**
     * Null checks are needed because onPause can run before any load has built the adapter.
     */
    private void unsubscribeStreams() {
        if(approvedSubscription != null) {
            approvedSubscription.unsubscribe();
        }
        if(mapSubscription != null) {
            mapSubscription.unsubscribe();
        }
        if(adapter != null) {
            unsubscribeAdapter();
        }
    }

    /**
     * Releases every product and price subscription the adapter holds, plus its three single
     * subscriptions when they are set.
     */
    private void unsubscribeAdapter() {
        for(Subscription s : adapter.productSubscriptions) {
            s.unsubscribe();
        }
        for(Subscription s : adapter.priceSubscriptions) {
            s.unsubscribe();
        }
        if(adapter.buttonSubscription != null) {
            adapter.buttonSubscription.unsubscribe();
        }
        if(adapter.itemSubscription != null) {
            adapter.itemSubscription.unsubscribe();
        }
        if(adapter.totalSubscription != null) {
            adapter.totalSubscription.unsubscribe();
        }
    }
    
    @Override
    public void onSubmit(List<ListItem> items, View view) {
        ArrayList<Supplier> suppliers = new ArrayList<>();
        SummaryListHelper.toSummaryRows(selectedItems, suppliers);              
        requestService.submitReplenishmentOrderRequest(stockListId, suppliers, isApproved, items, "J");
        view.setEnabled(false);

    }

    private void addWarehouseEntry(
            List<Supplier> items, Selection warehouseItem) {
        Supplier supplier = new Supplier();
        supplier.supplierId = "-warehouse-";
        // A null note becomes an empty string, so specialInstructions is never null.
        supplier.specialInstructions = warehouseItem.getNote() != null ? warehouseItem.getNote() : "";
        items.add(supplier);
    }

    private void subscribeSubmitFailure(final View view) {
        // Unsubscribes both submit listeners and hides the menu service, then enables the button
        // again so the user can resubmit.
        submitFailureSubscription = requestService.replenishmentErrorSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object message) {
                releaseSubscriptions(submitSubscription, submitFailureSubscription);
               // The fragment may already be detached; in that case the toast uses the application
               // context and there is no activity to go back from.
               if(getActivity() != null) { 
                   view.setEnabled(true);
                   Toast.makeText(getActivity(), getString(R.string.scan_truck_request_failure_submission), Toast.LENGTH_SHORT).show();
                   // Leaves the screen after the failure toast when an activity is present.
                   getActivity().onBackPressed();
               }else {
                   view.setEnabled(true);
                   Toast.makeText(UAirship.getApplicationContext(), UAirship.getApplicationContext().getString(R.string.scan_truck_request_failure_submission), Toast.LENGTH_SHORT).show();
               }
            }
        });
    }

    private void subscribeSubmitSuccess() {
        // distinctUntilChanged drops an emission equal to the one before it on this stream, so an
        // identical repeated result does not start the stock page twice.
        submitSubscription = requestService.replenishmentOrderSubject.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object message) {
                releaseSubscriptions(submitSubscription, submitFailureSubscription);
                Toast.makeText(getActivity(), getString(R.string.scan_truck_request_success_submission), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getActivity(), StockPageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("landingTypeKey", LandingType.STOCKS);
                // CLEAR_TOP together with SINGLE_TOP reuses an existing StockPageActivity and
                // removes the activities above it rather than stacking a new copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The landing type is nested in a Bundle stored under "bundleKey", not placed
                // directly on the intent.
                intent.putExtra("bundleKey", bundle);
                startActivity(intent);
            }
        });
    }

    /**
     * Both arguments must be non-null; callers pass only subscriptions that were assigned before
     * the handler that calls this could fire.
     */
    private void releaseSubscriptions(Subscription subscription,
            Subscription otherSubscription) {
        subscription.unsubscribe();
        otherSubscription.unsubscribe();
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
    }
    
    private void populateItems(List<ListItem> items,
            boolean statusMatches) {
        // A new list replaces the previous one, so a reload never duplicates rows.
        requestItems = new ArrayList<>();
        for(ListItem item : items) {
            ListItemViewModel vm = new ListItemViewModel(item);
            Selection accept = new Selection(vm, SelectionType.SCANLISTITEM);
            requestItems.add(accept);
        }
        if(!statusMatches) {
            // Summary processing runs only in the non-warehouse mode and works on the new
            // selections together with lineItems.
            submitHelper.processSummaryList(requestItems, lineItems, getActivity(), true);
        }
    }

    private void setStatusMatch(String status, String matchedWith) {
        // Case-insensitive, so "W" also matches; a null status throws here.
        this.statusMatches = status.equalsIgnoreCase(matchedWith) ? true : false;
    }
    
    private void showErrorState(String message, int action) {
        recyclerView.setVisibility(View.GONE);
        TextView truckFailure = (TextView) rootView.findViewById(R.id.tv_failure_message_truck_list);
        truckFailure.setTypeface(typeface);
        truckFailure.setText(message);
        truckFailure.setVisibility(View.VISIBLE);
        final Button retry = (Button) rootView.findViewById(R.id.btn_retry_action_truck);
        retry.setVisibility(View.VISIBLE);
        retry.setTypeface(typeface);
        // Action 0 labels the button as retry and any other value labels it as sign-in;
        // setRetryAction uses the same test.
        retry.setText((action == 0) ? getActivity().getResources().getString(R.string.button_onboarding_retry )
                : getActivity().getResources().getString(R.string.button_signin)); 
        setRetryAction(action, retry); 
    }

    /**
     * Action 0 reloads with the stored stockListId. Any other value starts the sign-in activity
     * with request code 1, which onActivityResult checks.
     */
    public void setRetryAction(final int action, Button button) {
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {                  
                if(action == 0) {
                    loadTruckList(stockListId);
                } else {
                    Intent intent = new Intent(getActivity(), AuthenticationFragmentActivity.class);
                    intent.putExtra("currentFragment", "signIn");
                    startActivityForResult(intent, 1);
                }                  
            }
        });
    }
    
    // request code 1 is the sign-in started from the retry button
    @Override
    public void onActivityResult(int requestCode,int resultCode, Intent data) {
        // Reloads only when the signed-in user type is E_COMMERCE; resultCode is not checked, so a
        // cancelled sign-in with that user type also reloads.
        if(requestCode == 1 && AppServiceLocator.getInstance().getTokenService(getActivity()).getUserType() == UserType.E_COMMERCE) {
           loadTruckList(stockListId); 
        }
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.truck_list_usage_request;
    }
}
