/*
 * onCreate reads the list settings and supplier info from the arguments. onCreateView builds the
 * rows from the repository's non-zero stock items and hands them to a ScanSummaryAdapter. The
 * adapter's streams keep isApproved and selectedItems current, and its save button triggers
 * purchaseClickAction. That action checks the selection and the PO numbers, then either opens
 * SummaryListHelper's approval dialog or calls onSubmit directly. onSubmit subscribes to the
 * repository's success and error subjects before it sends the order. Either outcome drops both
 * subscriptions and hides the menu service's popup.
 */
package com.es.CEdev.fragments.stockjobentry;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.landingPages.StockPageActivity;
import com.es.CEdev.adapters.ScanSummaryAdapter;
import com.es.CEdev.controller.InventoryRepository;
import com.es.CEdev.enums.SelectionType;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.inventory.ProgressTracker;
import com.es.CEdev.models.inventory.Selection;
import com.es.CEdev.models.inventory.Supplier;
import com.es.CEdev.models.inventory.listing.SupplierCollection;
import com.es.CEdev.models.inventory.stock.ListItem;
import com.es.CEdev.models.inventory.stock.ListItemViewModel;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.SubmitCallback;
import com.es.CEdev.utils.SummaryListHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * Order summary of a stock list: the items of the last loaded list that have an order quantity,
 * grouped by supplier with availability and prices, a PO number per supplier and the auto-approve
 * switch. Purchasing submits one replenishment order with the selected items.
 */
public class SummaryListFragment extends BaseFragment implements SubmitCallback {

    public static final String TAG = "SummaryListFragment";
    private View rootView;
    private RecyclerView recyclerView;
    private ScanSummaryAdapter adapter;
    private InventoryRepository repository;
    private SummaryListHelper submitHelper;
    private List<Selection> summaryItems;
    private List<SupplierCollection> suppliers;
    /**
     * Starts empty and is replaced, not merged, by each summaryItemsChanged emission; onSubmit
     * turns it into supplier rows and the PO check reads it.
     */
    private LinkedHashMap<String, ProgressTracker> selectedItems = new LinkedHashMap<>();
    private Integer stockListId;
    private String stockListName;
    /**
     * autoApprove is the list's setting from the arguments, while isApproved is the switch state
     * that the adapter reports and the value sent with the order.
     */
    private boolean autoApprove;
    private boolean enterPoNumber;
    private boolean isApproved;

    private Subscription submitSubscription;
    private Subscription submitFailureSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = AppServiceLocator.getInstance().getRegistrationService(getActivity());
        // The fragment needs its arguments bundle; if stockListIdKey is absent, getInt yields 0.
        stockListId = getArguments().getInt("stockListIdKey");
        stockListName = getArguments().getString("stockListNameKey");
        autoApprove = getArguments().getBoolean("stockListAutoApprove");
        enterPoNumber = getArguments().getBoolean("stockListEnterPoNumber");
        suppliers = getArguments().getParcelableArrayList("stockConduitSupplierBranchInfo");
        submitHelper = SummaryListHelper.create();
        // The helper reaches onSubmit through this callback field.
        submitHelper.submitCallback = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        recyclerView = rootView.findViewById(R.id.rv_truck_list_request);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        loadSummary();
        return rootView;
    }

    /**
     * The rows are the filter row, one row per item with an order quantity, each selected, then the
     * supplier rows that processSummaryList appends and fills with availability and prices.
     */
    private void loadSummary() {
        // The rows are rebuilt on every onCreateView, so a recreated view starts with every
        // ordered item selected again.
        summaryItems = new ArrayList<>();
        // The filter row comes first and is never sent, because purchaseClickAction keeps only
        // SCANLISTITEM rows.
        summaryItems.add(new Selection(new ListItemViewModel(new ListItem("Filter_Item", false)), SelectionType.FILTERITEM));
        for (ListItem item : repository.getNonZeroStockItems()) {
            item.setSelected(true);
            summaryItems.add(new Selection(new ListItemViewModel(item), SelectionType.SCANLISTITEM));
        }
        submitHelper.processSummaryList(summaryItems, suppliers, getActivity(), false);
        String userName = AppServiceLocator.getInstance().getTokenService(getActivity()).getUserName();
        adapter = new ScanSummaryAdapter(getActivity(), summaryItems, autoApprove, true, stockListName, userName);
        adapter.autoApproveChanges.subscribe(new Action1<Boolean>() {
            @Override
            public void call(Boolean approved) {
                isApproved = approved;
            }
        });
        adapter.summaryItemsChanged.subscribe(new Action1<LinkedHashMap<String, ProgressTracker>>() {
            @Override
            public void call(LinkedHashMap<String, ProgressTracker> items) {
                selectedItems = items;
            }
        });
        adapter.saveButtonClicks.subscribe(purchaseClickAction);
        recyclerView.setAdapter(adapter);
    }

    private Action1<View> purchaseClickAction = new Action1<View>() {
        @Override
        public void call(View view) {
            // Collects only the items still ticked; for example, three loaded items with one
            // unticked send two.
            List<ListItem> orderItems = new ArrayList<>();
            for (Selection selection : summaryItems) {
                if (selection.getSession() == SelectionType.SCANLISTITEM && selection.getItem().getItem().isSelected()) {
                    orderItems.add(selection.getItem().getItem());
                }
            }
            if (orderItems.isEmpty()) {
                SummaryListHelper.showMustSelectItem(getActivity());
            } else if (enterPoNumber && !SummaryListHelper.validateItems(selectedItems, true)) {
                SummaryListHelper.showMustEnterPo(getActivity());
                SummaryListHelper.makeUnfocusable(view);
            } else {
                // The popup is shown before the approval choice, in both branches;
                // releaseSubmitSubscriptions hides it once the order gets an answer.
                AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
                // The approval dialog appears only when the list allows auto-approve and the
                // switch is off.
                if (autoApprove && !isApproved) {
                    submitHelper.showAutoApprovalDialog(view, orderItems, getActivity());
                } else {
                    onSubmit(orderItems, view);
                }
            }
        }
    };

    @Override
    public void onSubmit(List<ListItem> items, final View view) {
        ArrayList<Supplier> supplierRows = new ArrayList<>();
        SummaryListHelper.toSummaryRows(selectedItems, supplierRows);
        // Both subjects are subscribed before the request goes out, so an answer that arrives
        // right away still finds a listener.
        submitSubscription = repository.replenishmentBatchSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object result) {
                releaseSubmitSubscriptions();
                Toast.makeText(getActivity(), getString(R.string.scan_truck_request_success_submission), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getActivity(), StockPageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("landingTypeKey", LandingType.STOCKS);
                // CLEAR_TOP together with SINGLE_TOP returns to an existing StockPageActivity,
                // closing the screens above it, instead of stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("bundleKey", bundle);
                startActivity(intent);
            }
        });
        submitFailureSubscription = repository.replenishmentBatchErrorSubject.observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Object>() {
            @Override
            public void call(Object message) {
                releaseSubmitSubscriptions();
                // Re-enables the button that onSubmit disabled, so the user can send again after a
                // failure.
                view.setEnabled(true);
                Toast.makeText(getActivity(), getString(R.string.scan_truck_request_failure_submission), Toast.LENGTH_SHORT).show();
            }
        });
        // The button stays disabled until an answer arrives, so a second tap cannot send the order
        // again meanwhile.
        view.setEnabled(false);
        repository.submitReplenishmentOrderRequest(stockListId, supplierRows, isApproved, items);
    }

    /**
     * This runs from inside one of the two subscribers and drops both subscriptions, so only the
     * first answer of this submit is handled.
     */
    private void releaseSubmitSubscriptions() {
        submitSubscription.unsubscribe();
        submitFailureSubscription.unsubscribe();
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.presentPopup(getActivity(), "stock order summary");
        callbacks.resolveColor(TAG);
    }

    @Override
    public void onPause() {
        super.onPause();
        callbacks.onFailure(TAG);
    }

    @Override
    public void onDestroy() {
        // Either subscription is null if no order was ever sent from this fragment.
        if (submitSubscription != null) {
            submitSubscription.unsubscribe();
        }
        if (submitFailureSubscription != null) {
            submitFailureSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.truck_list_usage_request;
    }
}
