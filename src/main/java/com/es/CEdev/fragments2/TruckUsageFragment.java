/*
 * Lists the pending jobs of one replenishment list and offers three buttons that open the
 * scan-and-stock or request screens for it. Each onResume calls loadData, which subscribes to
 * three repository subjects and then asks the repository for the jobs. The first event on any of
 * those subjects drops all three subscriptions. A failure replaces the list with a message and a
 * retry button: the button either calls loadData again or opens sign-in, whose result comes back
 * through onActivityResult. onPause drops the subscriptions, and the next onResume renews them.
 */
package com.es.CEdev.fragments2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.AuthenticationFragmentActivity;
import com.es.CEdev.activities.ScanAndStockFragmentActivity;
import com.es.CEdev.activities.TruckListRequestActivity;
import com.es.CEdev.adapters.TruckPendingJobAdapter;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.controller.InventoryRepository;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.inventory.job.JobSummary;
import com.es.CEdev.models.inventory.job.PendingJobsResponse;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.CustomLocationManager;
import com.es.CEdev.utils.ListStateViews;
import com.es.CEdev.utils.RobotoTypefaces;
import com.urbanairship.UAirship;

import java.util.List;

public class TruckUsageFragment extends BaseFragment {
    public static final String TAG = TruckUsageFragment.class.toString();
    private View rootView;
    private Context context;
    private RecyclerView recyclerView;
    private Button requestItemsButton, needItemsButton, newJobButton;
    private Typeface typeface;
    private TruckPendingJobAdapter adapter;
    InventoryRepository repository;
    private CustomLocationManager settings;
    private Logger logger;
    List<JobSummary> items;
    private ReplenishmentList stockListItem;
    private boolean enterPoNumber, autoApprove;
    private rx.Subscription networkSubscription, itemsSubscription, signInSubscription;

    /**
     * Takes the flags in the order (autoApprove, enterPoNumber), the reverse of
     * TruckListTabsFragment.newInstance.
     */
    public static TruckUsageFragment newInstance(ReplenishmentList stockListItem, boolean autoApprove, boolean enterPoNumber) {
        TruckUsageFragment fragment = new TruckUsageFragment();
        Bundle args = new Bundle();
        args.putParcelable("StockListItemKey", stockListItem);
        args.putBoolean("stockListAutoApprove", autoApprove);
        args.putBoolean("stockListEnterPoNumber", enterPoNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        typeface = RobotoTypefaces.getRegular(context);
        // This repository owns the subjects that loadData subscribes to and the requestPendingJobs
        // call that feeds them.
        repository = AppServiceLocator.getInstance().getRegistrationService(context);
        settings = AppServiceLocator.getInstance().getAppSettings(getActivity());
        logger = AppServiceLocator.getInstance().getAnalyticsService(context);
        // onResume and every click handler dereference stockListItem, so this fragment expects to
        // be created through newInstance with a non-null list.
        if (getArguments() != null) {
            stockListItem = getArguments().getParcelable("StockListItemKey");
            autoApprove = getArguments().getBoolean("stockListAutoApprove");
            enterPoNumber = getArguments().getBoolean("stockListEnterPoNumber");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the parent tabs fragment, this fragment inflates a new view on every
        // onCreateView, and the setup calls below rebind all fields to it.
        rootView = inflater.inflate(getLayoutId(), container, false);
        setupRecyclerView();
        setupButtons();
        setupClickListeners();
        return rootView;
    }

    private void setupRecyclerView() {
        recyclerView = rootView.findViewById(R.id.pending_jobs_list_recycler_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(UAirship.getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The divider follows the layout manager's orientation, which is vertical for a default
        // LinearLayoutManager.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                mLayoutManager.getOrientation());
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    private void setupButtons() {
        needItemsButton = rootView.findViewById(R.id.btn_need_items);
        needItemsButton.setTypeface(typeface);
        newJobButton = rootView.findViewById(R.id.btn_new_job);
        newJobButton.setTypeface(typeface);
        requestItemsButton = rootView.findViewById(R.id.btn_request_items);
        requestItemsButton.setTypeface(typeface);
        // The label names the warehouse or the branch as the source, depending on
        // isWarehouseSource. Without a list, the layout's own text stays.
        if (stockListItem != null) {
            String howRequestMessage = stockListItem.isWarehouseSource()
                    ? context.getResources().getString(R.string.request_from_warehouse_items_truck_list_usage)
                    : context.getResources().getString(R.string.request_from_branch_items_truck_list_usage);
            requestItemsButton.setText(howRequestMessage);
        }
    }

    private void setupClickListeners() {
        needItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ScanAndStockFragmentActivity.class);
                intent.putExtra("currentFragment", "scanAndStock");
                intent.putExtra("stockListIdKey", stockListItem.listId);
                intent.putExtra("stockListNameKey", stockListItem.listName);
                intent.putExtra("stockListTypeKey", stockListItem.listType);
                intent.putExtra("stockListAutoApprove", autoApprove);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("stockConduitSupplierBranchInfo", stockListItem.supplierCollections);
                intent.putExtra("commonBundleForAllScanAndStockItems", bundle);
                context.startActivity(intent);
            }
        });
        newJobButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ScanAndStockFragmentActivity.class);
                // NO_HISTORY keeps the job-information screen out of the back stack once the user
                // leaves it. Apart from this flag and the fragment key, the extras match the
                // need-items button.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.putExtra("currentFragment", "scanTruckJobInformation");
                intent.putExtra("stockListIdKey", stockListItem.listId);
                intent.putExtra("stockListNameKey", stockListItem.listName);
                intent.putExtra("stockListTypeKey", stockListItem.listType);
                intent.putExtra("stockListAutoApprove", autoApprove);
                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("stockConduitSupplierBranchInfo", stockListItem.supplierCollections);
                intent.putExtra("commonBundleForAllScanAndStockItems", bundle);
                context.startActivity(intent);
            }
        });
        requestItemsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TruckListRequestActivity.class);
                // Unlike the other two buttons, this one passes the whole list as a parcelable,
                // together with both flags.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putParcelable("StockListItemKey", stockListItem);
                intent.putExtra("commonBundleForAllScanAndStockItems", bundle);
                intent.putExtra("stockListEnterPoNumber", enterPoNumber);
                intent.putExtra("stockListAutoApprove", autoApprove);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, paired with the unsubscribes in onPause.
        loadData(stockListItem.listId);
        AppUtils.presentPopup(getActivity(), "stock truck usage");
    }

    @Override
    public void onPause() {
        super.onPause();
        // onResume subscribes again through loadData
        if (signInSubscription != null) signInSubscription.unsubscribe();
        if (itemsSubscription != null) itemsSubscription.unsubscribe();
        if (networkSubscription != null) networkSubscription.unsubscribe();
    }

    // Subscribes to all result streams before the pending jobs request is sent
    private void loadData(Integer listId) {
        // Each call creates three fresh subscriptions. The first outcome on any stream runs
        // unsubscribeAll, so each request is handled once. A retry calls loadData again to listen
        // again. Streams left from an earlier call are released first.
        if (signInSubscription != null) signInSubscription.unsubscribe();
        if (itemsSubscription != null) itemsSubscription.unsubscribe();
        if (networkSubscription != null) networkSubscription.unsubscribe();
        // unsubscribeAll calls unsubscribe on all three fields without null checks, so every
        // handler relies on all three having been assigned here before it runs.
        observeNetworkError();
        loadJobs();
        observeSignInError();
        repository.requestPendingJobs(listId);
    }

    private void observeSignInError() {
        signInSubscription = repository.pendingJobsNetworkErrorSubject
                .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object response) {
                        // Unsubscribes first, so any later emission on the three streams is
                        // ignored until loadData subscribes again.
                        unsubscribeAll();
                        // The emission is cast to String, so this subject is expected to carry a
                        // message text.
                        String error = (String) response;
                        AppServiceLocator.getInstance().getAnalyticsService(context).log(TAG, 'd', error, true);
                        // Error code 1 makes showFailure label the retry button as sign-in and
                        // route it to the authentication screen.
                        showFailure(context.getResources().getString(R.string.error_message_you_must_signin_to_continue), 1);
                    }
                });
    }

    private void loadJobs() {
        itemsSubscription = repository.pendingJobsSubject
                .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object response) {
                        unsubscribeAll();
                        // A null response still ends all three subscriptions but leaves the view
                        // unchanged.
                        if (response != null) {
                            PendingJobsResponse pendingJobResult = (PendingJobsResponse) response;
                            items = pendingJobResult.pendingJobList.pendingJobs;
                            // The list and the bottom button group are shown first. An empty job
                            // list then switches to the empty-state image loaded from
                            // AppConfig.emptyJobHelperUrl.
                            ListStateViews.showListById(rootView, recyclerView, R.id.truck_list_usage_bottom_buttons_group);
                            if (items.size() > 0) {
                                // A new adapter replaces the old one on each load, so a retry
                                // shows only the latest job list.
                                adapter = new TruckPendingJobAdapter(getActivity(), items, stockListItem.listType, stockListItem.listName, stockListItem.supplierCollections);
                                recyclerView.setAdapter(adapter);
                            } else {
                                ListStateViews.showImageFailure(context, rootView, recyclerView, AppConfig.emptyJobHelperUrl);
                            }
                        }
                    }
                }, new rx.functions.Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // This error path only logs and does not call unsubscribeAll, so the other
                        // two streams stay subscribed.
                        String errorMessage = throwable.getMessage();
                        AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log(TAG, 'e', errorMessage, true);
                    }
                });
    }

    private void observeNetworkError() {
        networkSubscription = repository.pendingJobsErrorSubject
                .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object response) {
                        unsubscribeAll();
                        String error = (String) response;
                        AppServiceLocator.getInstance().getAnalyticsService(context).log(TAG, 'd', error, true);
                        // Error code 0 makes the retry button reload the data in place.
                        showFailure(getActivity().getResources().getString(R.string.pop_up_network_not_reachable_description_full_description), 0);
                    }
                });
    }

    private void unsubscribeAll() {
        signInSubscription.unsubscribe();
        itemsSubscription.unsubscribe();
        networkSubscription.unsubscribe();
        // Also calls hide on the menu service, once for each handled outcome.
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
    }

    private void showFailure(String error, final int errorCode) {
        // Hides the list and the bottom buttons, then shows the message and a retry button in
        // their place.
        recyclerView.setVisibility(View.GONE);
        rootView.findViewById(R.id.truck_list_usage_bottom_buttons_group).setVisibility(View.GONE);
        TextView errorMessage = rootView.findViewById(R.id.tv_failure_message_truck_list);
        errorMessage.setTypeface(typeface);
        errorMessage.setText(error);
        errorMessage.setVisibility(View.VISIBLE);
        Button retryAction = rootView.findViewById(R.id.btn_retry_action_truck);
        retryAction.setVisibility(View.VISIBLE);
        retryAction.setTypeface(typeface);
        // Code 0 labels the button as retry; any other code labels it as sign-in.
        retryAction.setText(errorCode == 0 ? getActivity().getResources().getString(R.string.button_onboarding_retry) : getActivity().getResources().getString(R.string.button_signin));
        setRetryAction(errorCode, retryAction);
    }

    /**
     * Each call replaces the button's click listener, so the error code from the most recent
     * failure decides what the button does.
     */
    public void setRetryAction(final int errorCode, Button retry) {
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Code 0 calls hide and reloads through loadData. Any other code starts sign-in
                // with request code 1, which onActivityResult handles.
                if (errorCode == 0) {
                    AppServiceLocator.getInstance().getMenuService(getActivity()).hide(getActivity());
                    loadData(stockListItem.listId);
                } else {
                    Intent intent = new Intent(context, AuthenticationFragmentActivity.class);
                    intent.putExtra("currentFragment", "signIn");
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    // Request code 1 is the sign-in screen started from the retry button
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            // Reloads only when the user type is E_COMMERCE. resultCode is not checked, and other
            // user types leave the failure view showing. onResume also calls loadData, and
            // loadData releases the earlier subscriptions before subscribing again.
            if (AppServiceLocator.getInstance().getTokenService(context).getUserType() == UserType.E_COMMERCE) {
                AppServiceLocator.getInstance().getMenuService(getActivity()).hide(getActivity());
                loadData(stockListItem.listId);
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.truck_list_usage_tab;
    }
}
