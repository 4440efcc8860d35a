/*
 * Builds per-supplier tracking rows for a summary list and fills them with inventory and prices
 * fetched through ProductDetailsController, plus static helpers for error screens, dialogs and
 * validation. processSummaryList groups item ids by upper-cased supplier and appends one
 * SUPPLIERITEM row per group. It then matches each group to a SupplierCollection for branch,
 * account and ship-to, and requests inventory and, when allowed, prices. Replies arrive on the
 * controller's subjects; applyInventory and applyPrices write them into the rows in place, and
 * counters of pending requests decide when the handles are released.
 */
package com.es.CEdev.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.enums.SelectionType;
import com.es.CEdev.enums.Region;
import com.es.CEdev.enums.StockStatus;
import com.es.CEdev.controller.ProductDetailsController;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.models.inventory.ProgressTracker;
import com.es.CEdev.models.inventory.Selection;
import com.es.CEdev.models.inventory.Supplier;
import com.es.CEdev.models.inventory.listing.SupplierCollection;
import com.es.CEdev.models.inventory.stock.ListItem;
import com.es.CEdev.models.product.availability.AvailabilityResponse;
import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.product.pricing.PriceInfo;
import com.es.CEdev.models.product.pricing.PriceResponse;
import com.es.CEdev.models.thirdparty.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import rx.functions.Action1;
import rx.Subscription;

public class SummaryListHelper {
    /**
     * Only one handle is kept in each of these four slots, and each new request releases and
     * replaces it. The kept handles stay until every pending request of their kind has answered.
     */
    private Subscription inventorySubscription;
    private Subscription inventoryErrorSubscription;
    private Subscription priceSubscription;
    private Subscription priceErrorSubscription;
    /**
     * Example: three suppliers in one processSummaryList call raise pendingPrices to 3 while only
     * the last pair of price handles is live; replies take it to 2, 1 and 0, and the last one
     * releases the handles.
     */
    private int pendingInventory;
    private int pendingPrices;
    public static final String LOG_TAG = "bz";
    private boolean submitted = false;
    /**
     * Public and not set by the constructor; the positive button of showAutoApprovalDialog calls
     * it, so it must be assigned before that dialog is shown.
     */
    public SubmitCallback submitCallback;

    public SummaryListHelper() {
    }

    public static SummaryListHelper create() {
        return new SummaryListHelper();
    }

    /**
     * Appends one SUPPLIERITEM row per supplier after all existing rows, in first-seen order
     * because the maps are LinkedHashMaps. Each tracker gets the supplier key, the item count and
     * the id list. The second loop then sets the description to the buCode stored in itemInfo
     * under the tracker's key, and processSummaryList later matches that description against
     * supplier names and passes it on as the supplier.
     */
    private void addSupplierItems(List<Selection> summaryRows, LinkedHashMap<String, List<String>> supplierItems, LinkedHashMap<String, String> itemInfo, List<ProgressTracker> trackers) {
        for (String key : supplierItems.keySet()) {
            ProgressTracker tracker = new ProgressTracker(key, supplierItems.get(key).size(), supplierItems.get(key));
            trackers.add(tracker);
            Selection supplier = new Selection(tracker, SelectionType.SUPPLIERITEM);
            summaryRows.add(supplier);
        }
        for (ProgressTracker tracker : trackers) {
            if (itemInfo.containsKey(tracker.getKey())) {
                tracker.setDescription(itemInfo.get(tracker.getKey()));
            }
        }
    }

    /**
     * Keeps rows whose buCode maps to a known Region and whose session is not FILTERITEM; the
     * region test is evaluated first.
     */
    private void addScannedItems(List<Selection> summaryItems, List<String> ids, LinkedHashMap<String, List<String>> supplierItems, LinkedHashMap<String, String> itemInfo) {
        for (Selection item : summaryItems) {
            if (isRegionValid(item.getItem().getItem()) && !item.getSession().equals(SelectionType.FILTERITEM)) {
                addSelectionItem(ids, supplierItems, itemInfo, item);
            }
        }
    }

    /**
     * Groups every row without filtering; processSummaryList uses this when source is true.
     */
    private void addAllItems(List<Selection> summaryItems, List<String> ids, LinkedHashMap<String, List<String>> supplierItems, LinkedHashMap<String, String> itemInfo) {
        for (Selection item : summaryItems) {
            addSelectionItem(ids, supplierItems, itemInfo, item);
        }
    }

    /**
     * Groups by upper-cased supplier, so "bk" and "BK" share one group, and keeps the buCode of
     * the first item seen for each supplier. Example: (bk, B1, 1), (BK, B2, 2), (xy, B3, 3) give
     * supplierItems {BK: [1, 2], XY: [3]} and itemInfo {BK: B1, XY: B3}, while ids collects [1, 2,
     * 3].
     */
    private static void addSelectionItem(List<String> ids, LinkedHashMap<String, List<String>> supplierItems, LinkedHashMap<String, String> itemInfo, Selection item) {
        String supplier = item.getItem().getItem().supplier.toUpperCase();
        String itemId = item.getItem().getItem().itemId;
        String branch = item.getItem().getItem().buCode;
        ids.add(item.getItem().getItem().itemId);
        if (!supplierItems.containsKey(supplier)) {
            supplierItems.put(supplier, new ArrayList<String>(Arrays.asList(itemId)));
        } else {
            supplierItems.get(supplier).add(itemId);
        }
        if (!itemInfo.containsKey(supplier))
            itemInfo.put(supplier, branch);
    }

    /**
     * Indexes availabilities by itemId, where a later duplicate replaces an earlier one, and sets
     * the data model only on SCANLISTITEM rows with a match; other rows keep their previous model.
     */
    private void applyInventory(AvailabilityResponse response, List<Selection> summaryRows) {
        LinkedHashMap<String, ItemAvailability> availabilityList = new LinkedHashMap<>();
        for (int i = 0; i < response.availabilities.size(); i++) {
            availabilityList.put(response.availabilities.get(i).itemId, response.availabilities.get(i));
        }
        for (int i = 0; i < summaryRows.size(); i++) {
            if (summaryRows.get(i).getSession() == SelectionType.SCANLISTITEM && availabilityList.get(summaryRows.get(i).getItem().getItem().itemId) != null) {
                summaryRows.get(i).getItem().setDataModel(availabilityList.get(summaryRows.get(i).getItem().getItem().itemId));
            }
        }
    }

    /**
     * Adds qtyOrdered × price over matched scan rows, in list order; for example, 3 × 2.50 + 1 ×
     * 4.00 = 11.50; a missing qtyOrdered counts as 0. Supplier rows come after every scan row, so a
     * matching supplier row receives the full total. The arithmetic is float.
     */
    private void applyPrices(PriceResponse response, List<Selection> summaryRows) {
        LinkedHashMap<String, PriceInfo> priceList = new LinkedHashMap<>();
        float invoice = 0;
        for (int i = 0; i < response.prices.size(); i++) {
            PriceInfo info = response.prices.get(i);
            // A repeated itemId keeps the last entry, while the supplier check below always uses
            // the first entry of the list.
            priceList.put(response.prices.get(i).itemId, info);
        }
        for (int i = 0; i < summaryRows.size(); i++) {
            if (summaryRows.get(i).getSession() == SelectionType.SCANLISTITEM) {
                String itemId = summaryRows.get(i).getItem().getItem().itemId;
                if (priceList.get(itemId) != null) {
                    summaryRows.get(i).getItem().setExtraModel(priceList.get(itemId));
                    Integer qty = summaryRows.get(i).getItem().getItem().qtyOrdered;
                    invoice += (qty != null ? qty : 0) * summaryRows.get(i).getItem().getExtraModel().price;
                }
            }
            if (summaryRows.get(i).getSession() == SelectionType.SUPPLIERITEM) {
                ProgressTracker tracker = summaryRows.get(i).getProgress();
                // The first price's branchId is compared as text, ignoring case, with the
                // tracker's reference, which processSummaryList sets from the supplier's account
                // value; an empty price list updates no supplier row.
                PriceInfo priceInfo = response.prices.isEmpty() ? null : response.prices.get(0);
                if (priceInfo != null && tracker.getReference() != null && tracker.getReference().equalsIgnoreCase(String.valueOf(priceInfo.branchId)))
                    tracker.setRawRatio(invoice);
            }
        }
    }

    /**
     * Releases the previous price handles before subscribing again but still raises pendingPrices,
     * so answers to earlier requests land on the new handlers and count against the same counter.
     * The handlers are attached before requestProductPricingIfAllowed is called, so a reply
     * emitted during that call already has a listener.
     */
    private void requestPrices(final String[] ids, String supplier, String branch, long account_number, boolean is_logged_in, ProductDetailsController controller, final List<Selection> summaryRows, final Activity activity, final String shipto) {
        if (priceSubscription != null)
            unsubscribePrices();
        pendingPrices++;
        priceSubscription = controller.pricingSubject.subscribe(new Action1<PriceResponse>() {
            @Override
            public void call(PriceResponse priceResponse) {
                handlePriceResponse(priceResponse);
            }

            public void handlePriceResponse(PriceResponse priceResponse) {
                // The result for the last pending request releases both price handles, so later
                // emissions are ignored.
                if (--pendingPrices <= 0)
                    unsubscribePrices();
                applyPrices(priceResponse, summaryRows);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                handleError(throwable);
            }

            // Runs when pricingSubject itself terminates with an error; it is only logged, and the
            // counter is left unchanged.
            public void handleError(Throwable throwable) {
                showError(throwable, activity);
            }
        });

        priceErrorSubscription = controller.pricingErrorSubject.subscribe(new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                handleError(throwable);
            }

            public void handleError(Throwable throwable) {
                // A pricing error also counts as an answer. It is only logged at 'v' level, and
                // nothing is shown on screen.
                if (--pendingPrices <= 0)
                    unsubscribePrices();
                AppServiceLocator.getInstance().getAnalyticsService(activity).log(LOG_TAG, 'v', "Failure to get product prices from Summary list", true);
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                handleError(throwable);
            }

            // The same applies to a terminal error on pricingErrorSubject.
            public void handleError(Throwable throwable) {
                showError(throwable, activity);
            }
        });

        controller.requestProductPricingIfAllowed(branch, ids, account_number, is_logged_in, supplier, shipto);
    }

    private void showError(Throwable e, Activity activity) {
        AppServiceLocator.getInstance().getAnalyticsService(activity).log(LOG_TAG, 'e', e.getMessage(), true);
    }

    /**
     * The fields keep the released handles and are never cleared, so the null check in
     * requestPrices skips this only before the first request.
     */
    private void unsubscribePrices() {
        priceErrorSubscription.unsubscribe();
        priceSubscription.unsubscribe();
    }

    /**
     * Asks for the ids at one branch, restricted to the AVAILABLE stock status and passing the
     * last known location from the app settings. Handle and counter rules are those of
     * requestPrices, except that a successful reply is applied before the counter is decremented.
     */
    private void requestInventory(String[] ids, String supplier, String branch, ProductDetailsController controller, final List<Selection> summaryRows, final Activity activity) {
        String[] branches = new String[1];
        branches[0] = branch;
        Location loc = AppServiceLocator.getInstance().getAppSettings(activity).getLastLocation();
        final String[] stocks = new String[1];
        stocks[0] = StockStatus.AVAILABLE.toString();
        if (inventorySubscription != null)
            unsubscribeInventory();
        pendingInventory++;
        inventorySubscription = controller.inventorySubject.subscribe(new Action1<AvailabilityResponse>() {
            @Override
            public void call(AvailabilityResponse availabilityResponse) {
                handleInventory(availabilityResponse);
            }

            public void handleInventory(AvailabilityResponse availabilityResponse) {
                applyInventory(availabilityResponse, summaryRows);
                if (--pendingInventory <= 0)
                    unsubscribeInventory();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                handleError(throwable);
            }

            // A terminal error on inventorySubject, like one on inventoryErrorSubject below, is
            // only logged at 'e' and leaves the counter unchanged.
            public void handleError(Throwable throwable) {
                AppServiceLocator.getInstance().getAnalyticsService(activity).log(LOG_TAG, 'e', throwable.getMessage(), true);
            }
        });

        inventoryErrorSubscription = controller.inventoryErrorSubject.subscribe(new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                handleError(throwable);
            }

            public void handleError(Throwable throwable) {
                AppServiceLocator.getInstance().getAnalyticsService(activity).log(LOG_TAG, 'v', "Failure to get product Inventory from Summary list", true);
                if (--pendingInventory <= 0)
                    unsubscribeInventory();
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                handleError(throwable);
            }

            public void handleError(Throwable throwable) {
                AppServiceLocator.getInstance().getAnalyticsService(activity).log(LOG_TAG, 'e', throwable.getMessage(), true);
            }
        });
        controller.requestProductInventoryForBranch(loc, branches, ids, stocks, supplier, false, true);
    }

    private void unsubscribeInventory() {
        inventorySubscription.unsubscribe();
        inventoryErrorSubscription.unsubscribe();
    }

    /**
     * With source false only scanned rows are grouped (those with a valid region and not
     * FILTERITEM); with true every row is. summaryRows is changed in place: supplier rows are
     * appended to it, and the reply handlers fill it later.
     */
    public void processSummaryList(List<Selection> summaryRows, List<SupplierCollection> suppliers, final Activity activity, boolean source) {
        ArrayList<String> ids = new ArrayList<>();
        LinkedHashMap<String, List<String>> supplierItems = new LinkedHashMap<>();
        LinkedHashMap<String, String> itemInfo = new LinkedHashMap<>();
        List<ProgressTracker> trackers = new ArrayList<ProgressTracker>();
        if (!source) {
            addScannedItems(summaryRows, ids, supplierItems, itemInfo);
        } else {
            addAllItems(summaryRows, ids, supplierItems, itemInfo);
        }
        addSupplierItems(summaryRows, supplierItems, itemInfo, trackers);
        // Each tracker takes branch, account reference and ship-to from the first
        // SupplierCollection whose supplier equals its description ignoring case. With no match
        // those values stay as the tracker had them, and a null branch skips both requests.
        for (ProgressTracker tracker : trackers) {
            for (SupplierCollection info : suppliers) {
                if (tracker.getDescription().equalsIgnoreCase(info.getSupplier())) {
                    tracker.setName(info.getServicingBranch());
                    tracker.setReference(info.getConexiomAccount());
                    tracker.setOwner(info.getShipto());
                    break;
                }
            }
            String[] ids_array = tracker.getLabels().toArray(new String[0]);
            String supplier = tracker.getDescription();
            String branch = tracker.getName();
            String shipto = tracker.getOwner();
            // A null or non-numeric reference gives 0, which blocks the price request below.
            long account_number = parseAccountNumber(tracker.getReference());
            AppServiceLocator service = AppServiceLocator.getInstance();
            UserController userService = service.getTokenService(activity);
            UserProfile cachedCustomerInfo = userService.getCachedCustomerInfo();
            // The login flag is the profile's hasBranchEmail; it decides which suppliers get
            // prices and the is_logged_in value sent with them.
            boolean logged_in = cachedCustomerInfo.hasBranchEmail;
            ProductDetailsController controller = service.getOrderService(activity);

            if (branch != null)
                requestInventory(ids_array, supplier, branch, controller, summaryRows, activity);

            // Prices are requested for every supplier when not logged in, otherwise only for "BK"
            if (branch != null && account_number != 0)
                if (!logged_in)
                    requestPrices(ids_array, supplier, branch, account_number, false, controller, summaryRows, activity, shipto);
                else if (supplier.equalsIgnoreCase("BK"))
                    requestPrices(ids_array, supplier, branch, account_number, true, controller, summaryRows, activity, shipto);
        }
    }

    // Walks back from the end of the list until the last scanned item, summing supplier rows
    public static float sumSupplierTotal (List<Selection> summaryRows) {
        // Example: rows [scan, supplier 11.5, supplier 4.0] give 15.5 from the two display ratios.
        // An empty or single-row list returns 0, and index 0 is never read.
        int i = summaryRows.size() - 1;
        float supplierTotal = 0;
        while (i > 0 && summaryRows.get(i).getSession() != SelectionType.SCANLISTITEM) {
            if (summaryRows.get(i).getSession() == SelectionType.SUPPLIERITEM) {
                supplierTotal += summaryRows.get(i).getProgress().getDisplayRatio();
            }
            i--;
        }
        return supplierTotal;
    }

    /**
     * One-button dialog that only closes; the button reuses the network-not-reachable button text.
     */
    public static void showMustEnterPo(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.must_enter_po))
                .setNegativeButton(R.string.pop_up_network_not_reachable_button1, null)
                .show();
    }

    public static void showMustSelectItem(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.must_select_one_item))
                .setNegativeButton(R.string.pop_up_network_not_reachable_button1, null)
                .show();
    }

    /**
     * A buCode for which Region.fromValue returns null counts as invalid.
     */
    private static boolean isRegionValid(ListItem item) {
        Region itemRegion = Region.fromValue(item.buCode);
        if (itemRegion != null) {
            return true;
        } else return false;
    }

    /**
     * Starts from enterButton, so false stays false. Otherwise the result is true only when every
     * tracker's label, the PO text that toSummaryRows reads, is non-empty, and an empty map
     * returns enterButton.
     */
    public static boolean validateItems(LinkedHashMap<String, ProgressTracker> map, boolean enterButton) {
        boolean complete = enterButton;
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            if (map.get(it.next()).getLabel().isEmpty()) {
                complete = false;
                break;
            }
        }
        return complete;
    }

    /**
     * Appends one Supplier per tracker in map order: the id from the key, the PO number from the
     * label, and the instructions from the subtitle, with null turned into "".
     */
    public static void toSummaryRows(LinkedHashMap<String, ProgressTracker> map, List<Supplier> summaryRows) {
        Supplier row;
        for (String key : map.keySet()) {
            row = new Supplier();
            row.supplierId = map.get(key).getKey();
            row.poNumber = map.get(key).getLabel();
            row.specialInstructions = (map.get(key).getSubtitle() != null) ? map.get(key).getSubtitle() : "";
            summaryRows.add(row);
        }
    }

    /**
     * Returns 0 for null or any text Long.valueOf rejects and logs at debug level; for example
     * "12345" gives 12345, while "12A" and " 12" give 0.
     */
    public static long parseAccountNumber (String account) {
        long number;
        try {
            number = Long.valueOf(account);
        } catch (NumberFormatException e) {
            Log.d(LOG_TAG, "account number not numeric");
            number = 0;
        }
        return number;
    }

    /**
     * Shows the same full-screen error as showRetryError, but with the action button hidden, so
     * the screen offers no action.
     */
    public static void showErrorScreen (View layout, Typeface bold, rx.subjects.PublishSubject<Boolean> enabler, RecyclerView list, String message) {
        enabler.onNext(false);
        list.setVisibility(View.GONE);
        layout.findViewById(R.id.button_group_shopping_list_to_be_picked).setVisibility(View.GONE);
        RelativeLayout screen = (RelativeLayout) layout.findViewById(R.id.full_screen_error_screen_container);
        screen.setVisibility(View.VISIBLE);
        TextView label = (TextView)screen.findViewById(R.id.tv_failure_message);
        Button button = (Button)screen.findViewById(R.id.btn_retry_action);
        label.setTypeface(bold);
        label.setText(message);
        button.setVisibility(View.GONE);
    }

    /**
     * footer 0 labels the button with the retry text and any other value with the sign-in text;
     * the click goes to listener.
     */
    public static void showRetryError (Activity activity, View layout, Typeface bold, RecyclerView list, rx.subjects.PublishSubject<Boolean> enabler, String message, int footer, View.OnClickListener listener) {
        enabler.onNext(false);
        list.setVisibility(View.GONE);
        layout.findViewById(R.id.button_group_shopping_list_to_be_picked).setVisibility(View.GONE);
        RelativeLayout screen = (RelativeLayout) layout.findViewById(R.id.full_screen_error_screen_container);
        screen.setVisibility(View.VISIBLE);
        TextView label = (TextView)screen.findViewById(R.id.tv_failure_message);
        Button button = (Button)screen.findViewById(R.id.btn_retry_action);
        label.setTypeface(bold);
        label.setText(message);
        button.setVisibility(View.VISIBLE);
        button.setTypeface(bold);
        String category = (footer == 0 ? activity.getResources().getString(R.string.button_onboarding_retry) : activity.getResources().getString(R.string.button_signin));
        button.setText(category);
        button.setOnClickListener(listener);
    }

    /**
     * The view with id gone is hidden before the other is shown, so passing the same id for both
     * leaves that view visible.
     */
    public static void switchViews (View layout, RecyclerView list, @IdRes int go, @IdRes int gone) {
        layout.findViewById(gone).setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        layout.findViewById(go).setVisibility(View.VISIBLE);
    }

    public static void hideAndShowList(View layout, RecyclerView list, @IdRes int hide) {
        layout.findViewById(hide).setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
    }

    /**
     * Despite the name, the view stays enabled; only focusability is turned off.
     */
    public static void makeUnfocusable (View layout) {
        layout.setFocusable(false);
        layout.setEnabled(true);
    }

    /**
     * Both buttons set submitted, so the dismiss listener, which runs after either button, skips
     * its cleanup. Cancel and a plain dismissal therefore end the same way, hiding the menu and
     * making layout unfocusable, while Yes hands items and layout to submitCallback. The listener
     * then resets submitted for the next dialog.
     */
    public void showAutoApprovalDialog (final View layout, final List<ListItem> items, final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.submit_without_auto_approval))
                .setNegativeButton(R.string.permission_denial_cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AppServiceLocator.getInstance().getMenuService(activity).hide();
                        makeUnfocusable(layout);
                        submitted = true;
                    }
                })
                .setPositiveButton(R.string.truck_list_button_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        submitCallback.onSubmit(items, layout);
                        submitted = true;
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Dismissed without choosing a button
                        if (!submitted) {
                            AppServiceLocator.getInstance().getMenuService(activity).hide();
                            makeUnfocusable(layout);
                        }
                        submitted = false;
                    }
                })
                .show();
    }
}
