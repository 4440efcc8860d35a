/*
 * Shows one pending job's items in a list, lets the user scan stock against them, and submits what
 * was scanned. onCreate fetches the job by id, and a loaded job builds a TruckUsageListAdapter
 * whose subjects drive scanning. Each item the adapter reports is saved on its own, and the server
 * ids in the reply are copied back into that same item. The finish button sends every entry in
 * scannedItems at once and leaves the screen on either outcome, while a failed load replaces the
 * list with a message and a retry or sign-in button. The finish button is disabled while a
 * single-item save is pending, and a scan press made while scanInProgress is true waits in
 * scanPending until that save returns.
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
import com.es.CEdev.adapters.TruckUsageListAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.InventoryRepository;
import com.es.CEdev.enums.ScanMode;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.inventory.job.ItemListResponse;
import com.es.CEdev.models.inventory.job.Job;
import com.es.CEdev.models.inventory.job.JobPayload;
import com.es.CEdev.models.inventory.job.JobResponse;
import com.es.CEdev.models.inventory.listing.SupplierCollection;
import com.es.CEdev.models.inventory.stock.ListItem;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.ClaimMapper;
import com.es.CEdev.utils.ItemListSorter;
import com.es.CEdev.utils.ListStateViews;
import com.es.CEdev.utils.MessageCallback;
import com.es.CEdev.utils.RobotoTypefaces;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class PendingJobFragment extends BaseFragment {

    /**
     * Used as the analytics log tag, and passed to the host activity's resolveColor on resume and
     * onFailure on pause.
     */
    public static final String TAG = "as";
    /**
     * The host activity, cast in onCreate; a host that does not implement ResponseListener makes
     * that cast throw ClassCastException.
     */
    public ResponseListener activity;
    private InventoryRepository repository;
    private View rootView;
    private RecyclerView itemRecyclerView;
    /**
     * Replaced by each loaded job; its jobId is filled in from server replies only while it is
     * still 0.
     */
    public Job pendingJob;
    /**
     * Starts from the arguments, then is overwritten by each item arriving on jobsSubject, so
     * later reloads fetch by the latest scanned item's job id.
     */
    private int jobId;
    private Typeface typeface;
    private TruckUsageListAdapter pendingJobAdapter;
    private Subscription loadJobSubscription;
    private Subscription loadErrorSubscription;
    private Subscription loadAuthSubscription;
    private Subscription submitSubscription;
    private Subscription submitErrorSubscription;
    private MenuItem refreshMenuItem;
    private String listType;
    private Button finishButton;
    private Subscription scanSubscription;
    private Subscription itemSubscription;
    private ArrayList<SupplierCollection> conduitSuppliers;
    /**
     * Mirrors the last value from repository.loadingSubject; while true, each resume reloads the
     * job.
     */
    public boolean selectAllEnabled = false;
    private Subscription scanStatusSubscription;
    public rx.subjects.PublishSubject<Boolean> scanStatusSubject;
    /**
     * Holds the adapter's latest quantityValidSubject value; while true, a scan button press is
     * deferred instead of opening the scanner.
     */
    public boolean scanInProgress = false;
    /**
     * Marks a deferred scan press that createItemCallback honours once the single-item save
     * returns; cleared on each resume.
     */
    private boolean scanPending = false;
    private Subscription adapterItemsSubscription;
    /**
     * The job's items sorted by job order label; this list is what the finish button submits and
     * what syncScannedItem updates.
     */
    public List<ListItem> scannedItems;
    /**
     * Receives the loaded job's name; it must be assigned before a job with a non-null name loads,
     * because saveJob calls it without a null check.
     */
    public MessageCallback jobSaver;
    private Subscription scannedItemsSubscription;
    private Subscription quantitySubscription;

    /**
     * Listens on repository.jobsSubject from onResume; a null emission is ignored.
     */
    private Action1<Object> onScannedItem = new Action1<Object>() {
        @Override
        public void call(Object o) {
            if(o != null) {
                ListItem scannedItem = (ListItem) o;
                jobId = scannedItem.jobId;
                syncScannedItem(scannedItem);
            }
        }
    };

    /**
     * Packs the job id, list type and supplier branch list into the fragment arguments; onCreate
     * reads them back under the same keys.
     */
    public static PendingJobFragment newInstance(int stockListPendingJobId, String stockListType, ArrayList<SupplierCollection> stockConduitSupplierBranchInfo) {
        PendingJobFragment pendingJobFragment = new PendingJobFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("stockListJobIdKey", stockListPendingJobId);
        bundle.putString("stockListTypeKey", stockListType);
        bundle.putParcelableArrayList("stockConduitSupplierBranchInfo", stockConduitSupplierBranchInfo);
        pendingJobFragment.setArguments(bundle);
        return pendingJobFragment;
    }

    /**
     * Hides the menu item at once; a click scrolls the list to position 1 and focuses the
     * adapter's search field, which needs a loaded job because pendingJobAdapter is only created
     * in onJobLoaded.
     */
    public void bindRefreshMenu(MenuItem refreshMenuItem) {
        this.refreshMenuItem = refreshMenuItem;
        this.refreshMenuItem.setVisible(false);
        refreshMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                itemRecyclerView.getLayoutManager().scrollToPosition(1);
                pendingJobAdapter.focusSearchField(true);
                return true;
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.truck_usage_list_for_pending_job;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = AppServiceLocator.getInstance().getRegistrationService(getActivity());
        activity = (ResponseListener) getActivity();
        typeface = RobotoTypefaces.getRegular(getActivity());
        scanStatusSubject = rx.subjects.PublishSubject.create();
        // Without a job id argument, jobId stays 0 and the load below still runs with 0.
        if (getArguments().get("stockListJobIdKey") != null) {
            jobId = getArguments().getInt("stockListJobIdKey");
            listType = getArguments().getString("stockListTypeKey");
            conduitSuppliers = getArguments().getParcelableArrayList(
                    "stockConduitSupplierBranchInfo");
        }
        loadJob(jobId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        itemRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView_truck_usage_list_from_pending_job);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(UAirship.getApplicationContext());
        itemRecyclerView.setLayoutManager(linearLayoutManager);
        itemRecyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecoration = new DividerItemDecoration(itemRecyclerView.getContext(),
                linearLayoutManager.getOrientation());
        itemRecyclerView.addItemDecoration(itemDecoration);
        finishButton = (Button) rootView.findViewById(R.id.btn_finish_job_entry);
        finishButton.setTypeface(typeface);
        initFinishButton();
    }

    private void initFinishButton() {
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is not re-enabled on this path, since both submit outcomes leave the
                // screen through onBackPressed.
                finishButton.setEnabled(false);
                // Both subscriptions are attached before createInventoryJobItems is called, so
                // this request's outcome has listeners; the error subject goes to onSubmitError
                // and the item subject to onSubmitSuccess.
                submitSubscription = repository.inventoryJobItemsErrorSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(onSubmitError);
                submitErrorSubscription = repository.inventoryJobItemsSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(onSubmitSuccess);
                AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
                // Maps the whole job plus every entry in scannedItems into one payload, and the
                // request is keyed by that payload's jobId.
                JobPayload payload = ClaimMapper.
                        toClaimSummary(pendingJob, scannedItems);
                repository.createInventoryJobItems(payload.jobId, payload);
            }
        });
    }

    /**
     * Each call replaces the set of three subscriptions. Whichever callback fires first removes
     * all three and hides progress.
     */
    private void loadJob(int jobId) {
        // All three subscriptions are assigned together, so checking one of them shows that the
        // others exist too.
        if (loadErrorSubscription != null) {
            loadErrorSubscription.unsubscribe();
            loadJobSubscription.unsubscribe();
            loadAuthSubscription.unsubscribe();
        }
        loadErrorSubscription = repository.pendingJobByIdErrorSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onNetworkError);
        loadJobSubscription = repository.pendingJobByIdSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onJobLoaded);
        loadAuthSubscription = repository.pendingJobByIdNetworkErrorSubject
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onAuthError);
        AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
        // The three handlers are already attached when the request goes out, so this request's
        // result has listeners waiting.
        repository.requestPendingJobById(jobId);
    }

    private Action1<Object> onJobLoaded = new Action1<Object>() {
        @Override
        public void call(Object job) {
            unsubscribeLoad();
            if(job != null) {
                ListStateViews.showListById(rootView, itemRecyclerView,
                        R.id.btn_finish_job_entry);
                pendingJob = ((JobResponse) job).job;
                saveJob();
                // Publishes the loaded job to other listeners of the repository's pickItemSubject.
                repository.pickItemSubject.onNext(pendingJob);
                scannedItems = ItemListSorter.sortByJobOrderLabel(pendingJob.items);
                // Every load builds a fresh adapter, and the adapter subscriptions below are made
                // against that new instance.
                pendingJobAdapter = new TruckUsageListAdapter(getActivity(), pendingJob,
                        scannedItems, listType, conduitSuppliers);
                // Scan button presses go to onReadyForScan, reported item changes to
                // onItemScanned, and quantity validity to onScanStatus.
                pendingJobAdapter.scanButtonSubject.subscribe(onReadyForScan);
                itemRecyclerView.setAdapter(pendingJobAdapter);
                adapterItemsSubscription = pendingJobAdapter.itemChangedSubject.subscribe(onItemScanned);
                quantitySubscription = pendingJobAdapter.quantityValidSubject.subscribe(onScanStatus);
            } else {
                // A null response shows the empty-list message instead of building an adapter.
                ListStateViews.showTextFailure(rootView, itemRecyclerView, typeface, getActivity().getResources().getString(R.string.error_message_scan_list_empty));
            }
        }
    };

    private Action1<Boolean> onScanStatus = new Action1<Boolean>() {
        @Override
        public void call(Boolean isComplete) {
            // The reported quantity-valid flag is stored as scanInProgress, which onReadyForScan
            // checks before opening the scanner.
            setScanInProgress(isComplete);
        }

        public void setScanInProgress(Boolean scanInProgress) {
            PendingJobFragment.this.scanInProgress = scanInProgress;
        }
    };

    private Action1<Object> onItemScanned = new Action1<Object>() {
        @Override
        public void call(Object o) {
            if(o != null) {
                AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
                ListItem item = (ListItem) o;
                // The single changed item is wrapped in a list, so the same mapper used for the
                // full submit builds a one-item payload.
                ArrayList<ListItem> items = new ArrayList<>(Arrays.asList(item));
                JobPayload payload = ClaimMapper.toClaimSummary(pendingJob, items);
                // Errors go to onScanSaved, which only releases the subscriptions and re-enables
                // finish; success goes to a callback bound to this item, so the reply's ids land
                // on it.
                scanSubscription = repository.inventoryJobItemsErrorSubject
                        .subscribe(onScanSaved);
                itemSubscription = repository.inventoryJobItemsSubject
                        .subscribe(createItemCallback(item));
                repository.createInventoryJobItems(payload.jobId, payload);
                // Finish stays disabled until one of those two callbacks runs, so a full submit
                // cannot be started while a single-item save is pending.
                finishButton.setEnabled(false);
            }
        }
    };

    private Action1<Object> onScanSaved = new Action1<Object>() {
        @Override
        public void call(Object o) {
            unsubscribeScan();
            finishButton.setEnabled(true);
        }
    };

    private Action1<Object> onNetworkError = new Action1<Object>() {
        @Override
        public void call(Object throwable) {
            unsubscribeLoad();
            // The error payload is cast to String, so a non-string emission would throw
            // ClassCastException here.
            String errorMessage = (String) throwable;
            // With no attached activity, nothing is logged or shown, although the load
            // subscriptions were already released above.
            if (getActivity() != null) {
                AppServiceLocator.getInstance().getAnalyticsService(getActivity())
                        .log(TAG, 'd', errorMessage, true);
                // Code 0 makes showError offer a retry that reloads the job.
                int errorCode = 0;
                showError(getActivity().getResources().getString(R.string.pop_up_network_not_reachable_description_full_description), errorCode);
            }
        }
    };

    private Action1<Object> onSubmitSuccess = new Action1<Object>() {
        @Override
        public void call(Object claimResponse) {
            unsubscribeSubmit();
            // Leaves the screen through the host's back handling once the submit succeeds.
            getActivity().onBackPressed();
        }
    };

    private Action1<Object> onReadyForScan = new Action1<Object>() {
        @Override
        public void call(Object o) {
            rootView.requestFocus();
            // If a quantity is still flagged, the press is remembered in scanPending, and
            // createItemCallback opens the scanner after the pending save returns.
            if (!scanInProgress) {
                launchScanner();
            } else {
                scanPending = true;
            }
        }
    };

    private Action1<Object> onSubmitError = new Action1<Object>() {
        @Override
        public void call(Object claimResponse) {
            unsubscribeSubmit();
            // A failed submit is reported with a short toast, and the screen is still closed
            // afterwards.
            Toast.makeText(getActivity(), getString(R.string.scan_truck_request_failure_submission),
                    Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
        }
    };

    private Action1<Object> onAuthError = new Action1<Object>() {
        @Override
        public void call(Object throwable) {
            unsubscribeLoad();
            String errorMessage = (String) throwable;
            if (getActivity() != null) {
                AppServiceLocator.getInstance().getAnalyticsService(getActivity())
                        .log(TAG, 'd', errorMessage, true);
                // Code 1 makes showError offer sign-in instead of a reload.
                int errorCode = 1;
                showError(getActivity().getResources().getString(R.string.error_message_you_must_signin_to_continue), errorCode);
            }
        }
    };

    private Action1<Boolean> onSelectAllChanged = new Action1<Boolean>() {
        @Override
        public void call(Boolean isVisible) {
            setSelectAllEnabled(isVisible);
        }

        public void setSelectAllEnabled(Boolean isVisible) {
            selectAllEnabled = isVisible;
            // The same flag is forwarded to the adapter's suppressNextFilter, which needs
            // pendingJobAdapter and so a job that has already loaded.
            pendingJobAdapter.suppressNextFilter = isVisible;
        }
    };

    /**
     * Assumes loadJob has already assigned all three subscriptions.
     */
    private void unsubscribeLoad() {
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
        loadAuthSubscription.unsubscribe();
        loadJobSubscription.unsubscribe();
        loadErrorSubscription.unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.presentPopup(getActivity(), "stock truck list");
        activity.resolveColor(TAG);
        // Any scan press deferred before the pause is dropped.
        scanPending = false;
        // While select-all is on, each resume fetches the job again.
        if (selectAllEnabled) {
            loadJob(jobId);
        }
        // These are subscribed again on every resume, replacing the previous ones, and released
        // in onDestroy.
        if (scanStatusSubscription != null) {
            scanStatusSubscription.unsubscribe();
        }
        if (scannedItemsSubscription != null) {
            scannedItemsSubscription.unsubscribe();
        }
        scanStatusSubscription = repository.loadingSubject.subscribe(onSelectAllChanged);
        scannedItemsSubscription = repository.jobsSubject.subscribe(onScannedItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        activity.onFailure(TAG);
    }

    /**
     * Releases the long-lived subscriptions; the load, scan and submit subscriptions are released
     * by their own callbacks instead.
     */
    private void unsubscribeAll() {
        if(adapterItemsSubscription != null) {
            adapterItemsSubscription.unsubscribe();
        }
        if(scanStatusSubscription != null) {
            scanStatusSubscription.unsubscribe();
        }
        if(scannedItemsSubscription != null) {
            scannedItemsSubscription.unsubscribe();
        }
        if(quantitySubscription != null) {
            quantitySubscription.unsubscribe();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unsubscribeAll();
    }

    /**
     * Finds the entry whose listItemId equals the scanned item's parentListItemId and copies the
     * job id, job item id and quantity into it, stopping at the first match; with no match the
     * list is left unchanged.
     */
    private void syncScannedItem(ListItem scannedItem) {
        for(int i = 2; i < scannedItems.size(); i++) {
            ListItem item = scannedItems.get(i);
            if(item.listItemId == scannedItem.parentListItemId) {
                // A job with no id yet (0) adopts the scanned item's job id; an existing id is
                // kept.
                if(pendingJob.jobId == 0) {
                    pendingJob.jobId = scannedItem.jobId;
                }
                item.jobId = scannedItem.jobId;
                item.jobItemId = scannedItem.jobItemId;
                // qty wins when present: for example, qty null with jobOrderQty 4 stores 4, while
                // qty 6 stores 6.
                item.jobOrderQty = scannedItem.qty != null ? scannedItem.qty : scannedItem.jobOrderQty;
                break;
            }
        }
    }

    /**
     * Only a job with a name is passed to jobSaver; a null name skips the call.
     */
    private void saveJob() {
        if(pendingJob.jobName != null) {
            jobSaver.onMessage(pendingJob.jobName);
        }
    }

    /**
     * Builds a success handler bound to the item that was just saved, so the server-assigned ids
     * reach that same object.
     */
    private Action1<Object> createItemCallback(final ListItem scannedItem) {
        return new Action1<Object>() {
            @Override
            public void call(Object response) {
                unsubscribeScan();
                if (response != null) {
                    // Only the first item of the reply is read, which matches the one-item payload
                    // sent by onItemScanned.
                    ListItem createdItem = ((ItemListResponse) response).itemList.items.get(0);
                    // For example, if pendingJob.jobId is 0 and the reply carries jobId 57, the
                    // job becomes 57 and keeps that id, since this branch only runs while the id
                    // is 0.
                    if (pendingJob.jobId == 0) {
                        pendingJob.jobId = createdItem.jobId;
                    }
                    scannedItem.jobId = createdItem.jobId;
                    scannedItem.jobItemId = createdItem.jobItemId;
                    scannedItem.parentListItemId = createdItem.parentListItemId;
                }
                // Finish is re-enabled even when the reply is null.
                finishButton.setEnabled(true);
                // A scan press deferred while this save was in flight is honoured now.
                if (scanPending) {
                    launchScanner();
                }
            }
        };
    }

    /**
     * Assumes onItemScanned has assigned both subscriptions before either callback runs.
     */
    private void unsubscribeScan() {
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
        itemSubscription.unsubscribe();
        scanSubscription.unsubscribe();
    }

    private void unsubscribeSubmit() {
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
        submitSubscription.unsubscribe();
        submitErrorSubscription.unsubscribe();
    }

    /**
     * Starts the scanner in scan-and-stock mode with the list type and the pending job; request
     * code 2 makes onActivityResult reload the job when the scanner returns.
     */
    private void launchScanner() {
        AppUtils.presentPopup(getActivity(), "stock barcode scan");
        Intent scanEntry = new Intent(getActivity(), ScannerActivity.class);
        scanEntry.putExtra("scanerModekey", ScanMode.SCAN_AND_STOCK);
        scanEntry.putExtra("stockListTypeKey", listType);
        Bundle commonBundle = new Bundle();
        commonBundle.putParcelable("stockListPendingJobKey", pendingJob);
        scanEntry.putExtra("commonBundleForAllScanAndStockItems", commonBundle);
        startActivityForResult(scanEntry, 2);
    }

    // retry 0 reloads the job, any other value asks the user to sign in
    private void showError(String message, int retry) {
        // Hides the list and the finish button, then shows the failure message and a retry button
        // labelled by the code.
        itemRecyclerView.setVisibility(View.GONE);
        rootView.findViewById(R.id.btn_finish_job_entry).setVisibility(View.GONE);
        TextView failureMessageTextView = ((TextView) rootView.findViewById(R.id.tv_failure_message_truck_list));
        failureMessageTextView.setTypeface(typeface);
        failureMessageTextView.setText(message);
        failureMessageTextView.setVisibility(View.VISIBLE);
        Button retryActionButton = ((Button) rootView.findViewById(R.id.btn_retry_action_truck));
        retryActionButton.setVisibility(View.VISIBLE);
        retryActionButton.setTypeface(typeface);
        if (retry == 0) {
            retryActionButton.setText(getActivity().getResources().getString(R.string.button_onboarding_retry));
        } else {
            retryActionButton.setText(getActivity().getResources().getString(R.string.button_signin));
        }
        int retryAction = retry;
        setRetryAction(retryAction, retryActionButton);
    }

    /**
     * Code 0 reloads by the current jobId; any other code opens sign-in with request code 1, which
     * onActivityResult handles.
     */
    public void setRetryAction(final int retryAction, Button retryActionButton) {
        retryActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (retryAction == 0) {
                    loadJob(jobId);
                } else {
                    Intent logInEntry = new Intent(getActivity(), AuthenticationFragmentActivity.class);
                    logInEntry.putExtra("currentFragment", "signIn");
                    startActivityForResult(logInEntry, 1);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After sign-in, the job is reloaded only for an E_COMMERCE user type; any other type
        // leaves the error screen in place.
        if(requestCode == 1) {
            if (AppServiceLocator.getInstance().
                    getTokenService(getActivity()).getUserType() == UserType.E_COMMERCE) {
                loadJob(jobId);
            }
        }
        // Any return from the scanner reloads the job, whatever the result code.
        if(requestCode == 2) {
            loadJob(jobId);
        }
    }
}
