/*
 * Shows one stock list in a RecyclerView as either an order list or a replenishment list, where
 * the user edits quantities, scans barcodes and then submits. onCreate reads the list id, name,
 * type, job id and pending job from the host activity's intent extras. setupList then loads the
 * saved job when the job id is above zero, or the plain list otherwise, and the repository answers
 * through Rx subjects whose listener fields build a ScanStockListAdapter. The adapter's streams
 * drive the flags canSave, hasPendingJob, jobInProgress, saveRequested, pendingScanComplete and
 * pendingScanStart, which hold back saving, taps and scans while a per-item job write runs. Each
 * repository subscription is made around its request and released by whichever listener receives
 * the answer.
 */
package com.es.CEdev.fragments.stockjobentry;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.AuthenticationFragmentActivity;
import com.es.CEdev.activities.ScannerActivity;
import com.es.CEdev.adapters.ScanStockListAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.connectivity.ConnectivityChecker;
import com.es.CEdev.controller.InventoryRepository;
import com.es.CEdev.enums.ScanMode;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.models.inventory.job.Job;
import com.es.CEdev.models.inventory.job.JobPayload;
import com.es.CEdev.models.inventory.job.JobResponse;
import com.es.CEdev.models.inventory.job.ItemListResponse;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.models.inventory.stock.ItemList;
import com.es.CEdev.models.inventory.stock.ListItem;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.ClaimMapper;
import com.es.CEdev.utils.ItemListSorter;
import com.es.CEdev.utils.AppUtils;
import com.urbanairship.UAirship;

import java.util.Calendar;
import java.util.List;

/**
 * The hosting activity must implement ResponseListener, because onCreate casts it, and it must
 * launch this fragment with the stock list extras that onCreate reads.
 */
public class StockListFragment extends BaseFragment {

    /**
     * Kept across onCreateView calls, but reused only for replenishment lists; other list types
     * inflate a new view each time.
     */
    private View rootView;
    /**
     * Sorted rows shown by the adapter. positionListener indexes into it directly with adapter
     * positions, and updateItemFromJob skips its first two entries.
     */
    private List<ListItem> items;
    private RecyclerView listView;
    private Typeface typeface;
    /**
     * Receives resolveColor on resume and onFailure on pause, both tagged "ScanListFragment".
     */
    public ResponseListener host;

    // flags that hold back saving while list edits are still being stored
    private boolean canSave = true;
    /**
     * Mirrors adapter.editFocused. Together with jobInProgress it decides whether a save tap runs
     * now or is deferred.
     */
    private boolean hasPendingJob = false;
    /**
     * Set when a save tap is blocked. idleListener consumes it for replenishment lists, and
     * refreshListener consumes it for any list type.
     */
    private boolean saveRequested = false;
    /**
     * Set when an item tap arrives while a replenishment job write is running.
     * createItemJobListener replays the selection once that write answers.
     */
    private boolean pendingScanComplete = false;
    /**
     * Same deferral as pendingScanComplete, but for the scan button. createItemJobListener then
     * calls launchScanner.
     */
    private boolean pendingScanStart = false;
    /**
     * A null or non-positive value means no saved job exists. The value is overwritten from
     * repository job responses, quantitySubject and per-item write results, and is copied into
     * adapter.jobId each time.
     */
    public Integer jobId;

    // list from navigation
    private Integer stockListId;
    private String stockListName;
    /**
     * Checked throughout with ReplenishmentList.isReplenishmentType to choose between
     * replenishment behaviour and order behaviour.
     */
    private String stockListType;
    /**
     * Starts from the intent's parcelable and is replaced by the job that jobLoadListener
     * receives.
     */
    private Job pendingJob;

    // scan button
    private MenuItem scanMenuItem;

    /** Network subscriptions*/
    private rx.Subscription scanSubscription;
    private rx.Subscription valueSavedSubscription;
    /**
     * Error and sign-in subscriptions for loadItems. cancelLoads releases them as soon as any one
     * of the three answers.
     */
    private rx.Subscription stockListErrorSubscription, signInSubscription;

    // pending job by id list
    private rx.Subscription jobByIdErrorSubscription, jobByIdSubscription, jobByIdNetworkErrorSubscription;

    /**
     * Shared data source. Every request and every result subject used here comes from it.
     */
    private InventoryRepository repository;

    /**
     * Per-item write subscriptions made in positionListener and released by whichever of the two
     * answers first.
     */
    private rx.Subscription itemJobSubscription;
    private rx.Subscription orderCreatedSubscription;
    private rx.Subscription itemSelectedSubscription;
    /**
     * A BehaviorSubject, so its last value replays to a late subscriber. It emits true after each
     * per-item job write succeeds or fails.
     */
    private rx.subjects.BehaviorSubject<Boolean> idleSubject;
    /**
     * Emits true once an adapter has been built from loaded data, and false whenever an error
     * screen replaces the list.
     */
    public rx.subjects.PublishSubject<Boolean> loadingSubject;
    public rx.subjects.PublishSubject<Object> itemSelectSubject;
    /**
     * Emits stockListId when an order is submitted and the repository reports non-zero stock
     * items.
     */
    public rx.subjects.PublishSubject<Integer> orderSubject;
    /**
     * A BehaviorSubject holding the latest job id set from a per-item write or a repository item
     * update.
     */
    public rx.subjects.BehaviorSubject<Integer> jobIdSubject;
    /**
     * When true, onResume reloads the list. onPause and unsubscribeAll clear it, so it must be set
     * again before each resume.
     */
    public boolean needsReload = false;
    /**
     * While true, onCreateView runs setupList for replenishment lists too. It is cleared after an
     * item update or an idle signal.
     */
    public boolean firstLoad = true;
    /**
     * Mirrors repository.loadingSubject through restoreListener. When true, onResume reloads the
     * current job.
     */
    private boolean needsRestore = false;
    private rx.Subscription idleSubscription;
    rx.Subscription orderSuccessSubscription, orderErrorSubscription;

    private rx.Subscription refreshSubscription, positionRequestSubscription, editFocusedSubscription, saveEnabledSubscription;
    private rx.Subscription finishFailureSubscription, finishSuccessSubscription;
    private rx.Subscription jobIdSubscription;
    private rx.Subscription needsRestoreSubscription;
    private Integer selectedPosition;

    // ui action binding
    private Button saveButton;
    private ScanStockListAdapter adapter;
    /**
     * Mirrors adapter.saveEnabled. True means a replenishment job write is under way, so taps and
     * scans are deferred.
     */
    public boolean jobInProgress = false;

    @Override
    protected int getLayoutId() {
        return R.layout.stock_create_list_fragment;
    }

    /**
     * Stores the toolbar scan item and hides it, because updateMenuVisibility reveals it only once
     * the list has scrolled. The click handler relies on listView and adapter already being set up
     * by setupList and a completed load.
     */
    public void setupScanMenu(MenuItem menuItem){
        scanMenuItem = menuItem;
        scanMenuItem.setVisible(false);
        scanMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int scrollPos = 0;
                // The scroll target is row 1 for replenishment lists and row 0 otherwise. After
                // scrolling, the adapter is asked to focus its search field.
                if(ReplenishmentList.isReplenishmentType(stockListType))
                {
                    scrollPos = 1;
                }
                if(listView.getLayoutManager() != null){
                    listView.getLayoutManager().scrollToPosition(scrollPos);
                    adapter.focusSearchField(true);
                }
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This repository instance provides every request and subject the fragment subscribes to.
        repository = AppServiceLocator.getInstance().getRegistrationService(getActivity());

        host = ((ResponseListener) getActivity());
        typeface = RobotoTypefaces.getRegular(getActivity());

        // All of these extras must be present on the launching intent. The Integer values may be
        // null, which setupList treats the same as having no job.
        stockListId =(Integer) getActivity().getIntent().getExtras().get("stockListIdKey");
        stockListName = (String) getActivity().getIntent().getExtras().get("stockListNameKey");
        stockListType = (String) getActivity().getIntent().getExtras().get("stockListTypeKey");
        jobId =(Integer) getActivity().getIntent().getExtras().get("stockListJobIdKey");
        pendingJob = getActivity().getIntent().getExtras().getParcelable("stockListPendingJobKey");
        // The subjects are created here, before any view exists, so the listeners that onResume
        // and onCreateView wire up can emit to them immediately.
        idleSubject = rx.subjects.BehaviorSubject.create();
        jobIdSubject = rx.subjects.BehaviorSubject.create();
        loadingSubject = rx.subjects.PublishSubject.create();
        itemSelectSubject = rx.subjects.PublishSubject.create();
        orderSubject = rx.subjects.PublishSubject.create();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // For a replenishment list, the first inflated view is reused so its loaded state survives
        // view recreation. Every other type gets a fresh layout.
        if(rootView == null || !ReplenishmentList.isReplenishmentType(stockListType)){
            rootView = inflater.inflate(getLayoutId(), container, false);;
        }

            // Non-replenishment lists rebuild and reload on every view creation. Replenishment
            // lists do so only while firstLoad is still true.
            if(!ReplenishmentList.isReplenishmentType(stockListType) || firstLoad){
                setupList();

            }


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.parseApiDate(getActivity(),"stock list");
        host.resolveColor("ScanListFragment");
        // reset the save synchronizing flags
        canSave = true;
        hasPendingJob = false;
        saveRequested = false;
        jobInProgress = false;
        pendingScanComplete = false;
        pendingScanStart = false;
        // Clearing focus and hiding the keyboard stops an edit field from keeping focus after the
        // screen returns.
        rootView.clearFocus();
        hideKeyboard();

        // Items reload before the job, so when both flags are set, the later job answer is applied
        // last.
        if(needsReload) {
            loadItems();
        }
        if(needsRestore){
            loadJob(jobId);
        }

        // The idle subscription lives until onDestroy. The observer check stops repeated resumes
        // from attaching a second idleListener.
        if(!idleSubject.hasObservers()) {
            idleSubscription = idleSubject.subscribe(idleListener);
        }
        // The three repository subscriptions are replaced on each resume, so each listener is
        // attached exactly once.
        if(itemSelectedSubscription != null) itemSelectedSubscription.unsubscribe();
        if(jobIdSubscription != null) jobIdSubscription.unsubscribe();
        if(needsRestoreSubscription != null) needsRestoreSubscription.unsubscribe();
        itemSelectedSubscription = repository.jobsSubject.subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(itemSelectListener);
        jobIdSubscription = repository.quantitySubject.asObservable().subscribe(jobIdListener);
        // distinctUntilChanged passes on only changes of the restore flag, so needsRestore changes
        // only when the repository's state flips.
        needsRestoreSubscription = repository.loadingSubject.distinctUntilChanged().subscribe(restoreListener);
    }

    @NonNull
    private rx.functions.Action1<Object> createItemJobListener(final ListItem listItem) {
        return new rx.functions.Action1<Object>() {
            @Override
            public void call(Object item) {
                // Both subscriptions are dropped first so this request is handled exactly once,
                // whether the answer is success or error.
                itemJobSubscription.unsubscribe();
                orderCreatedSubscription.unsubscribe();
                AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
                if(item != null) {
                    ItemListResponse itemList = (ItemListResponse) item;
                    // Only the first returned item is read. The response must therefore contain at
                    // least one item.
                    ListItem orderItem = itemList.itemList.items.get(0);
                    jobId = orderItem.jobId;
                    jobIdSubject.onNext(jobId);
                    adapter.jobId = jobId;

                    listItem.jobId = orderItem.jobId;
                    listItem.jobItemId = orderItem.jobItemId;
                    listItem.parentListItemId = orderItem.parentListItemId;
                    listItem.rank = stockListId;
                }
                // This idle signal re-enables the save button and, for replenishment lists, lets
                // idleListener send a save that was deferred.
                idleSubject.onNext(true);
                if(pendingScanComplete){
                    itemSelectSubject.onNext(listItem);
                }
                if(pendingScanStart){
                    launchScanner();
                }
            }
        };
    }

    /**
     * Finds the row whose listItemId equals the update's parentListItemId, searching from index 2,
     * and copies the job fields into it. qty takes priority over jobOrderQty. For example, qty
     * null and jobOrderQty 5 sets the row's jobOrderQty to 5. Only the first match changes. When
     * nothing matches, neither the rows nor jobId change.
     */
    private void updateItemFromJob(ListItem orderItem) {
        for (int i = 2; i < items.size(); i++) {
            ListItem item = items.get(i);
            if (item.listItemId == orderItem.parentListItemId.intValue()) {
                jobId = orderItem.jobId;
                jobIdSubject.onNext(jobId);
                item.jobId = orderItem.jobId;
                item.jobItemId = orderItem.jobItemId;
                if(orderItem.qty != null)
                    item.jobOrderQty = orderItem.qty;
                else
                    item.jobOrderQty = orderItem.jobOrderQty;
                break;
            }
        }
    }

    public void hideKeyboard(){
        // Uses the root view's window token, so it works whichever child currently holds focus.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }


    @NonNull
    private rx.functions.Action1<Object> createOrderSuccessAction() {
        return new rx.functions.Action1<Object>() {
            @Override
            public void call(Object item) {
                orderSuccessSubscription.unsubscribe();
                orderErrorSubscription.unsubscribe();
                AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
                if(repository.getNonZeroStockItems() != null && repository.getNonZeroStockItems().size() > 0){
                    orderSubject.onNext(stockListId);
                }else{
                    saveButton.clearFocus();
                    saveButton.setFocusableInTouchMode(false);
                    Toast.makeText(getActivity(), "Your order is empty", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }
    @NonNull
    private rx.functions.Action1<Object> createOrderErrorAction() {
        return new rx.functions.Action1<Object>() {
            @Override
            public void call(Object item) {
                orderSuccessSubscription.unsubscribe();
                orderErrorSubscription.unsubscribe();
                AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
                Toast.makeText(getActivity(), (String)item, Toast.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        host.onFailure("ScanListFragment");
        needsReload = false;
        needsRestore = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unsubscribeAll();
    }

    /**
     * Releases the long-lived subscriptions when the fragment is destroyed. The per-request load,
     * job, order and finish subscriptions are released instead by the listeners that receive their
     * answers.
     */
    private void unsubscribeAll() {
        needsReload = false;
        if(valueSavedSubscription != null)
            valueSavedSubscription.unsubscribe();
        if(itemSelectedSubscription != null)
            itemSelectedSubscription.unsubscribe();
        if(idleSubscription != null)
            idleSubscription.unsubscribe();
        if(refreshSubscription != null)
            refreshSubscription.unsubscribe();
        if(editFocusedSubscription != null)
            editFocusedSubscription.unsubscribe();
        if(saveEnabledSubscription != null)
            saveEnabledSubscription.unsubscribe();
        if(positionRequestSubscription != null)
            positionRequestSubscription.unsubscribe();
        if(jobIdSubscription != null)
            jobIdSubscription.unsubscribe();
        if(needsRestoreSubscription != null)
            needsRestoreSubscription.unsubscribe();
    }

    /**
     * Wires up the RecyclerView and the scroll-driven scan menu, then gives the save button its
     * order or finish role. It ends by starting the first load.
     */
    private void setupList(){
        // Get recyclerview
        listView = (RecyclerView) rootView.findViewById(R.id.rv_scan_and_stock_list);

        LinearLayoutManager lm = new LinearLayoutManager(UAirship.getApplicationContext());
        listView.setLayoutManager(lm);
        listView.setItemAnimator(new DefaultItemAnimator());
        // View.setOnScrollChangeListener exists only from API 23. Older devices use RecyclerView's
        // scroll listener, which updates the menu only when the scroll state changes.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            listView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    updateMenuVisibility();
                }
            });
        else
            listView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    updateMenuVisibility();
                }
            });

        saveButton = (Button) rootView.findViewById(R.id.btn_save_job_entry);
        saveButton.setTypeface(typeface);
        saveButton.setEnabled(true);
        if(ReplenishmentList.isReplenishmentType(stockListType)){
            setupFinishButton();
        }else {
            setupOrderButton();
        }

        rootView.findViewById(R.id.btn_scan_secondary_action).setVisibility(View.GONE);

        // A positive job id restores the saved job. A null or zero id, for example 0, loads the
        // plain list through loadItems.
        if(jobId != null && jobId > 0){
            loadJob(jobId);
        }else {
            loadItems();
        }
    }

    /**
     * Subscribes to the three job-by-id result subjects before sending the request.
     * pendingJobByIdErrorSubject goes to networkErrorListener, which shows the retry screen.
     * pendingJobByIdNetworkErrorSubject goes to signInErrorListener, which shows the sign-in
     * screen.
     */
    private void loadJob(int jobId) {
        jobByIdErrorSubscription = repository.pendingJobByIdErrorSubject.subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(networkErrorListener);
        jobByIdSubscription = repository.pendingJobByIdSubject.subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(jobLoadListener);
        jobByIdNetworkErrorSubscription = repository.pendingJobByIdNetworkErrorSubject.subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(signInErrorListener);
        AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());

        repository.requestPendingJobById(jobId);
    }

    /**
     * Each tap subscribes fresh result handlers, moves focus onto the button and disables it. The
     * list request is sent now unless saving is blocked. It is blocked when canSave is false, or
     * when hasPendingJob and jobInProgress are both true. For example, if canSave is true and both
     * other flags are true, the tap only sets saveRequested, and refreshListener sends the request
     * later.
     */
    private void setupOrderButton() {
        saveButton.setText(getActivity().getResources().getString(R.string.scan_and_stock_process_your_order));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderErrorSubscription = repository.listItemSubject.subscribe(createOrderErrorAction());
                orderSuccessSubscription = repository.inventoryItemsSubject.subscribe(createOrderSuccessAction());

                saveButton.setFocusable(true);
                saveButton.setFocusableInTouchMode(true);
                saveButton.requestFocus();
                saveButton.setEnabled(false);
                if (canSave && (!hasPendingJob || !jobInProgress)) {
                    AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
                    repository.requestInventoryListItems(stockListId);
                } else {
                    saveRequested = true;
                }
            }
        });
    }

    /**
     * Uses the same gating as the order button, but submits the whole job. finishBackListener and
     * finishErrorListener both leave the screen. A save deferred here is sent by idleListener once
     * the running write reports idle.
     */
    private void setupFinishButton() {
        saveButton.setText(getActivity().getResources().getString(R.string.finish_job));
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishFailureSubscription = repository.inventoryJobItemsErrorSubject.subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(finishErrorListener);
                finishSuccessSubscription = repository.inventoryJobItemsSubject.subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(finishBackListener);

                saveButton.setFocusable(true);
                saveButton.setFocusableInTouchMode(true);
                saveButton.requestFocus();
                saveButton.setEnabled(false);
                if (canSave && (!hasPendingJob || !jobInProgress)) {
                    AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
                    JobPayload request = buildJobRequest();
                    repository.createInventoryJobItems(request.jobId, request);
                } else {
                    saveRequested = true;
                }
            }
        });
    }

    @NonNull
    private JobPayload buildJobRequest() {
        JobPayload request = new JobPayload();
        if(jobId != null)
            request.jobId = jobId;
        else
            request.jobId = 0;
        request.listId = stockListId;
        request.jobName = ClaimMapper.getCurrentDate(getActivity());
        request.jobDate = AppUtils.formatIsoTimestamp(getActivity(), Calendar.getInstance());
        request.items = ClaimMapper.mapClaimItems(items);
        return request;
    }

    private void updateMenuVisibility(){
        // The scan item appears once the first visible row index is 2 or more. Index 1 keeps it
        // hidden, and so does the -1 returned when no row is visible.
        int firstPos = ((LinearLayoutManager)listView.getLayoutManager()).findFirstVisibleItemPosition();
        if(scanMenuItem != null)
            scanMenuItem.setVisible(firstPos >= 2);
    }

    /**
     * Shows the in-page warning bar in warning colours with the given message. The close button
     * only hides the bar, and a later call fills the same views again.
     */
    private void showTopError(String message){

        final TextView view = (TextView) rootView.findViewById(R.id.tv_error_message);
        final LinearLayout container  = (LinearLayout) rootView.findViewById(R.id.ll_top_error_message_bar_container);

        view.setText(message);
        view.setTypeface(typeface);
        container.setVisibility(View.VISIBLE);

        ImageView image = (ImageView) container.findViewById(R.id.iv_error_message);
        image.setImageResource(R.drawable.error_info);
        image.setVisibility(View.VISIBLE);

        ImageButton button = (ImageButton) container.findViewById(R.id.ib_error_message);
        button.setImageResource(R.drawable.cancel_info);
        button.setVisibility(View.VISIBLE);

        container.setBackgroundColor(AppUtils.getColorCompat(getActivity(), R.color.yellow_warning_pop_ups));
        view.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.error_message_container_warning_text));
        image.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.error_message_container_warning_text));
        button.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.error_message_container_warning_text));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                container.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Checks connectivity first. When offline, it shows the retry screen without making any
     * request. When online, it subscribes the result, error and sign-in handlers, shows progress
     * and requests the list items. A non-empty answer builds the adapter, and an empty one shows a
     * full-screen message without a retry button.
     */
    private void loadItems(){
        final ConnectivityChecker checker = new ConnectivityChecker();
        if(checker.isConnected(getActivity())) {
            scanSubscription = repository.inventoryItemsSubject.subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new rx.functions.Action1<Object>() {
                @Override
                public void call(Object stockList) {
                    // Whichever of the three handlers fires first releases all three and hides
                    // progress, so a response is handled once.
                    cancelLoads();
                    ItemList itemList = (ItemList) stockList;
                    if(itemList.items.size() > 0){

                        items = filterItems(itemList.items);

                        adapter = new ScanStockListAdapter(getActivity(), items, pendingJob, stockListName, stockListType, stockListId, jobId);

                        // These four adapter streams are subscribed without keeping a handle. The
                        // five stored below are the ones unsubscribeAll releases.
                        adapter.itemClicks.subscribe(itemClickListener);
                        adapter.jobFinished.subscribe(genericErrorListener);
                        adapter.scanClicks.subscribe(tapScanListener);
                        adapter.searchEmpty.subscribe(saveVisibilityListener);

                        listView.setAdapter(adapter);
                        listView.setVisibility(View.VISIBLE);
                        rootView.findViewById(R.id.full_screen_error_screen_container).setVisibility(View.GONE);

                        valueSavedSubscription = adapter.valueSaved.subscribe(loadingListener);
                        refreshSubscription = adapter.refreshRequested.subscribe(refreshListener);
                        editFocusedSubscription = adapter.editFocused.subscribe(hasPendingJobListener);
                        saveEnabledSubscription = adapter.saveEnabled.subscribe(saveEnabledListener);
                        positionRequestSubscription = adapter.positionRequests.subscribe(positionListener);

                        rootView.findViewById(R.id.btn_scan_stock_purchase_items).setVisibility(View.VISIBLE);
                        loadingSubject.onNext(true);

                    }else {
                        showFullScreenError(getActivity().getResources().getString(R.string.error_message_scan_list_empty));
                    }
                }
            });
            stockListErrorSubscription = repository.listItemSubject.subscribe(stockListErrorListener);
            signInSubscription = repository.inventoryItemsErrorSubject.subscribe(signInRequiredListener);
            AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());

            repository.requestInventoryListItems(stockListId);
        }else
        {
            showErrorScreen(getActivity().getResources().getString(R.string.pop_up_network_not_reachable_description_full_description), 0);
        }
    }

    /**
     * Only sorts, by ItemListSorter. Non-replenishment lists sort by ordered label and
     * replenishment lists by job order label. The result is the sorter's return value.
     */
    private List<ListItem> filterItems(List<ListItem> sourceItems){
        List<ListItem> returnItems;

        if(!ReplenishmentList.isReplenishmentType(stockListType)){
            returnItems = ItemListSorter.sortByOrderedLabel(sourceItems);


        }else {
            returnItems = ItemListSorter.sortByJobOrderLabel(sourceItems);


        }
        return returnItems;
    }

    /**
     * Opens the scanner in SCAN_AND_STOCK mode with the list type, list id and current job id.
     * Request code 2 is not acted on by onActivityResult.
     */
    private void launchScanner() {
        AppUtils.parseApiDate(getActivity(), "stock barcode scan");
        Intent intent = new Intent(getActivity(), ScannerActivity.class);
        intent.putExtra("scanerModekey", ScanMode.SCAN_AND_STOCK);
        intent.putExtra("stockListTypeKey", stockListType);
        intent.putExtra("stockListIdKey", stockListId);
        intent.putExtra("stockListJobIdKey", jobId);
        startActivityForResult(intent, 2);
    }

    /**
     * Releases the three subscriptions made by loadItems and hides progress. It must only run
     * after loadItems has created them.
     */
    private void cancelLoads(){
        scanSubscription.unsubscribe();
        stockListErrorSubscription.unsubscribe();
        signInSubscription.unsubscribe();
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
    }

    /**
     * Counterpart of cancelLoads for the three subscriptions made by loadJob.
     */
    private void cancelScanLoads(){
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
        jobByIdNetworkErrorSubscription.unsubscribe();
        jobByIdSubscription.unsubscribe();
        jobByIdErrorSubscription.unsubscribe();
    }

    /**
     * Replaces the list with a message and hides the retry button. It is used when the loaded list
     * is empty.
     */
    private void showFullScreenError(String message){
        loadingSubject.onNext(false);
        listView.setVisibility(View.GONE);
        rootView.findViewById(R.id.btn_scan_stock_purchase_items).setVisibility(View.GONE);
        final RelativeLayout container = (RelativeLayout) rootView.findViewById(R.id.full_screen_error_screen_container);
        container.setVisibility(View.VISIBLE);

        TextView tv = (TextView) container.findViewById(R.id.tv_failure_message);
        tv.setTypeface(typeface);
        tv.setText(message);

        Button button = (Button) container.findViewById(R.id.btn_retry_action);
        button.setVisibility(View.GONE);
    }

    /**
     * Replaces the list with a message and an action button. Action 0 labels the button Retry and
     * calls loadItems, even when the failed load was a job. Any other action labels it Sign in and
     * opens the authentication screen with request code 1.
     */
    private void showErrorScreen(String message, final int action){
        loadingSubject.onNext(false);
        listView.setVisibility(View.GONE);
        rootView.findViewById(R.id.btn_scan_stock_purchase_items).setVisibility(View.GONE);
        final RelativeLayout container = (RelativeLayout) rootView.findViewById(R.id.full_screen_error_screen_container);
        container.setVisibility(View.VISIBLE);

        TextView tv = (TextView) container.findViewById(R.id.tv_failure_message);
        tv.setTypeface(typeface);
        tv.setText(message);

        Button button = (Button) container.findViewById(R.id.btn_retry_action);
        button.setVisibility(View.VISIBLE);
        button.setTypeface(typeface);
        // action 0 retries the load, otherwise the user is sent to sign in
        button.setText((action == 0) ? getActivity().getResources().getString(R.string.button_onboarding_retry) :
                getActivity().getResources().getString(R.string.button_signin));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(action == 0){
                    loadItems();
                }else{
                    Intent intent = new Intent(getActivity(), AuthenticationFragmentActivity.class);
                    intent.putExtra("currentFragment", "signIn");
                    startActivityForResult(intent, 1);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == 1){
            UserType userType = AppServiceLocator.getInstance().getTokenService(getActivity()).getUserType();
            if(userType == UserType.E_COMMERCE){
                if(jobId != null && jobId > 0){
                    loadJob(jobId);
                }else {
                    loadItems();
                }
            }
        }
    }

    /**
     * Applies an item update from repository.jobsSubject. A null value is ignored. Otherwise it
     * adopts the update's job id, clears firstLoad, merges the job fields into the matching row
     * and redraws the whole list.
     */
    private rx.functions.Action1<Object> itemSelectListener = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object object) {
            if(object != null) {
                ListItem orderItem = (ListItem) object;
                jobId = orderItem.jobId;
                adapter.jobId = jobId;
                firstLoad = false;
                updateItemFromJob(orderItem);
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Handles the job-by-id answer. It builds the adapter from the job's own items, sorted the
     * same way as a plain list, and wires the same adapter streams as loadItems. A null answer
     * shows the retry screen.
     */
    private rx.functions.Action1<Object> jobLoadListener = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object item) {
            cancelScanLoads();
            if (item != null) {
                JobResponse jobItem = (JobResponse) item;
                pendingJob = jobItem.job;
                items = filterItems(pendingJob.items);
                adapter = new ScanStockListAdapter(getActivity(), items, pendingJob, stockListName, stockListType, stockListId, jobId);

                adapter.itemClicks.subscribe(itemClickListener);
                adapter.jobFinished.subscribe(genericErrorListener);
                adapter.scanClicks.subscribe(tapScanListener);
                adapter.searchEmpty.subscribe(saveVisibilityListener);

                listView.setAdapter(adapter);

                valueSavedSubscription = adapter.valueSaved.subscribe(loadingListener);
                refreshSubscription = adapter.refreshRequested.subscribe(refreshListener);
                editFocusedSubscription = adapter.editFocused.subscribe(hasPendingJobListener);
                saveEnabledSubscription = adapter.saveEnabled.subscribe(saveEnabledListener);
                positionRequestSubscription = adapter.positionRequests.subscribe(positionListener);
                rootView.findViewById(R.id.btn_scan_stock_purchase_items).setVisibility(View.VISIBLE);
                loadingSubject.onNext(true);
            }else{
                showErrorScreen(getActivity().getResources().getString(R.string.pop_up_network_not_reachable_description_full_description), 0);
            }
        }
    };

    /**
     * Declared as a raw Action1, so call receives Object and casts it to Integer. The adapter must
     * already exist when a value arrives.
     */
    private rx.functions.Action1<Integer> jobIdListener = new rx.functions.Action1() {
        @Override
        public void call(Object id) {
            jobId =  ((Integer) id);
            adapter.jobId = jobId;
        }
    };

    /**
     * The null-activity check skips logging and UI work once the fragment is detached. The
     * subscriptions are released either way.
     */
    private rx.functions.Action1<Object>
            networkErrorListener = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object value) {
            cancelScanLoads();
            String msg = (String) value;
            if(getActivity() != null) {
                AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log("ScanListFragment", 'd', msg, true);
                showErrorScreen(getActivity().getResources().getString(R.string.pop_up_network_not_reachable_description_full_description), 0);
            }
        }
    };

    /**
     * The same as networkErrorListener, but it shows the sign-in screen, action 1, instead of
     * Retry.
     */
    private rx.functions.Action1<Object> signInErrorListener = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object value) {
            cancelScanLoads();
            String msg = (String) value;
            if (getActivity() != null) {

                AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log("ScanListFragment", 'd', msg, true);

                showErrorScreen(getActivity().getResources().getString(R.string.error_message_you_must_signin_to_continue), 1);
            }
        }
    };

    /**
     * An idle true unblocks saving, re-enables the button and clears firstLoad and jobInProgress.
     * Only replenishment lists send a deferred save here. For order lists saveRequested stays set,
     * and refreshListener acts on it instead. False values are ignored.
     */
    private rx.functions.Action1<Boolean> idleListener = new rx.functions.Action1<Boolean>() {
        @Override
        public void call(Boolean isIdle) {
            if(isIdle) {
                canSave = true;
                saveButton.setEnabled(true);
                firstLoad = false;
                jobInProgress = false;
                if (saveRequested) {
                    if(ReplenishmentList.isReplenishmentType(stockListType)) {
                        saveRequested = false;
                        AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());

                        JobPayload request = buildJobRequest();
                        repository.createInventoryJobItems(request.jobId, request);
                    }
                }
            }
        }
    };


    @NonNull
    private rx.functions.Action1<Object> orderCreatedListener = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object item) {
            itemJobSubscription.unsubscribe();
            orderCreatedSubscription.unsubscribe();
            AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
            idleSubject.onNext(true);
        }
    };

    /**
     * Only a flag is kept when the tap is deferred. The later replay in createItemJobListener
     * emits the row that was being written, not the tapped row.
     */
    private rx.functions.Action1<Object> itemClickListener = new rx.functions.Action1() {
        @Override
        public void call(Object o) {
            rootView.requestFocus();
            if (ReplenishmentList.isReplenishmentType(stockListType) && jobInProgress) {
                pendingScanComplete = true;
            } else {
                ListItem listItem = (ListItem) o;
                itemSelectSubject.onNext(listItem);
            }
        }
    };

    /**
     * The adapter asks for a row to be stored. The position indexes items directly. The payload is
     * built by ClaimMapper.buildClaimSummary, and the answer arrives on inventoryJobItemsSubject
     * or on its error subject.
     */
    private rx.functions.Action1<Object> positionListener = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object value) {
            if (value != null) {
                selectedPosition = (Integer) value;

                ListItem listItem = items.get(selectedPosition);
                JobPayload payload = ClaimMapper.buildClaimSummary(listItem, jobId, stockListId, getActivity());
                AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
                repository.createInventoryJobItems(payload.jobId, payload);
                itemJobSubscription = repository.inventoryJobItemsSubject.subscribe(createItemJobListener(listItem));
                orderCreatedSubscription = repository.inventoryJobItemsErrorSubject.subscribe(orderCreatedListener);
            }
        }
    };

    /**
     * Finish failed. It shows a toast and leaves the screen through the activity's back handling.
     */
    private rx.functions.Action1<Object> finishErrorListener = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object value) {
            finishFailureSubscription.unsubscribe();
            finishSuccessSubscription.unsubscribe();
            Toast.makeText(getActivity(),"There was a problem submitting your request", Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
        }
    };

    /**
     * Finish succeeded. It leaves the screen through back handling. It listens on
     * inventoryJobItemsSubject, the same subject that positionListener's per-item writes answer
     * on.
     */
    private rx.functions.Action1<Object> finishBackListener = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object value) {
            finishFailureSubscription.unsubscribe();
            finishSuccessSubscription.unsubscribe();
            getActivity().onBackPressed();
        }
    };

    /**
     * Reacts to adapter.jobFinished by showing the generic error in the warning bar, not a
     * full-screen message.
     */
    private rx.functions.Action1<Object> genericErrorListener  = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object value) {
            showTopError(getResources().getString(R.string.error_generic));
        }
    };

    /**
     * List request failed. It logs the repository's message and offers Retry, action 0.
     */
    private rx.functions.Action1<Object> stockListErrorListener  = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object value) {
            cancelLoads();
            String msg = (String) value;
            AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log("ScanListFragment", 'd', msg, true);
            showErrorScreen(getActivity().getResources().getString(R.string.pop_up_network_not_reachable_description_full_description),0);
        }
    };

    /**
     * The list request needs authentication, so it offers the Sign in button, action 1.
     */
    private rx.functions.Action1<Object> signInRequiredListener  = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object value) {
            cancelLoads();
            showErrorScreen(getActivity().getResources().getString(R.string.error_message_you_must_signin_to_continue), 1);
        }
    };

    /**
     * Raw Action1, so the value is cast and unboxed to boolean. A null value would fail to unbox.
     */
    private rx.functions.Action1<Boolean> hasPendingJobListener  = new rx.functions.Action1() {
        @Override
        public void call(Object value) {
            hasPendingJob = (boolean) value;
        }
    };

    /**
     * A true value from adapter.saveEnabled marks a job write as in progress. That makes
     * replenishment taps and scans defer.
     */
    private rx.functions.Action1<Boolean> saveEnabledListener  = new rx.functions.Action1() {
        @Override
        public void call(Object pending) {
            jobInProgress = (boolean) pending;
        }
    };

    /**
     * A true value unblocks saving and clears jobInProgress. If a save was deferred, it re-sends
     * the list request, whose answer reaches the handlers subscribed at the order tap.
     */
    private rx.functions.Action1<Boolean> refreshListener  = new rx.functions.Action1() {
        @Override
        public void call(Object value) {
            boolean refresh = (boolean) value;
            if(refresh) {
                canSave = true;
                saveButton.setEnabled(true);
                jobInProgress = false;
                if (saveRequested) {
                    saveRequested = false;
                    AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());

                    repository.requestInventoryListItems(stockListId);
                }
            }
        }
    };

    /**
     * Called on adapter.valueSaved. canSave becomes the inverse of the value, and the button is
     * disabled for both true and false. Only idleListener or refreshListener enable it again.
     */
    private rx.functions.Action1<Boolean> loadingListener  = new rx.functions.Action1() {
        @Override
        public void call(Object value) {
            boolean loading = (boolean) value;
            canSave = !loading;
            saveButton.setEnabled(false);
        }
    };

    /**
     * Stores the repository's restore flag for onResume to act on.
     */
    private rx.functions.Action1<Boolean> restoreListener = new rx.functions.Action1<Boolean>() {
        @Override
        public void call(Boolean needsRestore) {
            StockListFragment.this.needsRestore = needsRestore;
        }
    };

    /**
     * A true value shows the save button and a false value hides it.
     */
    private rx.functions.Action1<Object> saveVisibilityListener  = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object hasSearchResults) {
            if((boolean)hasSearchResults){
                saveButton.setVisibility(View.VISIBLE);
            }else{
                saveButton.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Scans are deferred while a replenishment job write runs. Otherwise the scanner opens
     * immediately.
     */
    private rx.functions.Action1<Object> tapScanListener  = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object value) {
            rootView.requestFocus();
            if(ReplenishmentList.isReplenishmentType(stockListType) && jobInProgress){
                pendingScanStart = true;
            }else {
                launchScanner();
            }
        }
    };
}
