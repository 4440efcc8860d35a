/*
 * Shows a confirmation screen for one stock list item and submits the quantity the user enters for
 * it. The item either arrives in the fragment arguments from a list, or comes from a scan code:
 * the code is first looked up in the shared InventoryRepository, and a barcode product search runs
 * when the lookup finds nothing. Once an item is known, bindViews wires the views and starts
 * availability and price requests for the supplier whose code matches the item's business unit;
 * fillFields and bindInputWatchers then keep the count and order fields in step with the item. The
 * confirm button picks one of three submissions: add to cart, a manual pick, or an inventory job
 * item. Each submission subscribes to a success and error subject pair before firing its request,
 * and unsubscribes both when the first reply arrives. Outcomes end either in onBackPressed or in
 * finishWithResult, which returns a message, action and type to the calling activity.
 */
package com.es.CEdev.fragments.stockjobentry;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;

import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.activities.ProductDetailsFragmentActivity;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.InventoryRepository;
import com.es.CEdev.controller.ProductDetailsController;
import com.es.CEdev.controller.SearchController;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.enums.Region;
import com.es.CEdev.enums.SearchType;
import com.es.CEdev.enums.StockStatus;
import com.es.CEdev.models.product.availability.AvailabilityResponse;
import com.es.CEdev.models.inventory.job.InventoryItemResponse;
import com.es.CEdev.models.inventory.job.ItemListResponse;
import com.es.CEdev.models.inventory.job.Job;
import com.es.CEdev.models.inventory.job.JobPayload;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.models.inventory.listing.SupplierCollection;
import com.es.CEdev.models.inventory.stock.ListItem;
import com.es.CEdev.models.product.pricing.PriceResponse;
import com.es.CEdev.models.product3.Product;
import com.es.CEdev.models.product3.ProductResponse;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AvailabilityHelper;
import com.es.CEdev.utils.ClaimMapper;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.ScanListItemMapper;
import com.es.CEdev.utils.SummaryListHelper;

import com.jakewharton.rxbinding.widget.RxTextView;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Screen state lives in fields shared across callbacks: scanItem is resolved in onCreate or after
 * a search, views are bound only once scanItem is known, and the submission callbacks read the
 * flags set in onCreate to choose between returning a result and going back.
 */
public class ScanConfirmationFragment extends BaseFragment {
    private TextView maxText;
    private TextView lastActivityText;
    private TextView orderedText;
    private TextView packText;
    private AppCompatTextView defaultQtyTitle;
    private AppCompatTextView defaultQtyText;
    private Group defaultQtyGroup;

    /**
     * Payload returned to the caller through finishWithResult; type is set to 0 for an item that
     * is not available, 1 for below minimum and 2 for the other outcomes.
     */
    class ScanResult {
        public String message;
        public String action;
        public int type;
    }

    private Button whiteButton;
    private Button accentButton;
    private LinearLayout skipAddContainer;
    private LinearLayout minMaxContainer;
    private TextView notListedText;
    private ImageView plusButton;
    private ImageView minusButton;
    private LinearLayout inventoryCountContainer;
    private EditText inventoryCountEdit;
    private EditText qtyEdit;
    private TextView orderQtyTitle;
    private TextView productInventoryText;
    private LinearLayout headerContainer;
    private LinearLayout fullContainer;
    private TextView priceText;
    private AvailabilityResponse productDetails;
    /**
     * Each request keeps its success and error subscriptions in fields so that whichever handler
     * runs first can unsubscribe both, leaving no listener to react to a later emission.
     */
    private Subscription priceSubscription, priceErrorSubscription, submitFailureSubscription, submitSuccessSubscription, updateSuccessSubscription, updateFailureSubscription, searchSubscription, searchErrorSubscription, addToCartSuccessSubscription, addToCartFailureSubscription;

    /**
     * The hosting activity, cast in onCreate; it is told the screen name on resume and on pause.
     */
    public ResponseListener stockListListener;

    /**
     * Non-null after onCreate in the scan flow; in the list flow it is taken from the arguments
     * instead.
     */
    private String scanCode = "";

    // whether a list item was found; picks the result message
    private boolean hasItem = false;
    /**
     * Set to true only in the scan flow of onCreate; it makes the success paths call
     * finishWithResult instead of onBackPressed.
     */
    public boolean resultRequested;
    Subscription productSubscription;
    Subscription productErrorSubscription;
    /**
     * Repository from the registration service; its subjects carry every submission reply and its
     * lookups resolve scanned codes to stock items.
     */
    private InventoryRepository eventBus;
    private ListItem scanItem;
    /**
     * When set, submitScannedItem builds the payload from this job instead of from the item ids.
     */
    private Job pendingJob;
    /**
     * Reported back in finishWithResult; the job submission success path overwrites it with the
     * job id of the updated item.
     */
    private Integer stockListJobId;
    private Integer stockListId;
    /**
     * Decides, through ReplenishmentList.isReplenishmentType, which submission confirm uses and
     * which quantity the order field edits.
     */
    private String stockListType;
    private boolean fromManualPick;
    /**
     * Runs when a manual pick succeeds; showResultMessage unsubscribes both manual pick
     * subscriptions before the new inventory item id is stamped onto the pending request and
     * republished on manualPickItemSubject.
     */
    private Action1<Object> orderUpdatedCallback = new Action1<Object>() {
        @Override
        public void call(Object o) {
            showResultMessage("Order updated");
            InventoryItemResponse response = (InventoryItemResponse) o;
            Integer listItemId = response.inventoryItem.inventoryItemId;
            if (resultRequested) {
                stockUpdateRequest.listItemId = listItemId;
                eventBus.manualPickItemSubject.onNext(stockUpdateRequest);
                finishWithResult(true);
            } else {
                stockUpdateRequest.listItemId = listItemId;
                eventBus.manualPickItemSubject.onNext(stockUpdateRequest);
                getActivity().onBackPressed();
            }
        }
    };
    /**
     * Unsubscribes both job submission subscriptions and clears the loading flag, so the previous
     * screen does not keep waiting.
     */
    private Action1<Object> submitFailureCallback = new Action1<Object>() {
        @Override
        public void call(Object o) {
            submitFailureSubscription.unsubscribe();
            submitSuccessSubscription.unsubscribe();
            eventBus.loadingSubject.onNext(false);
            Toast.makeText(getActivity(), getString(R.string.scan_truck_request_failure_submission), Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
        }
    };
    /**
     * Manual pick failure; showResultMessage drops both manual pick subscriptions and hides the
     * loading indicator before going back.
     */
    private Action1<Object> orderErrorCallback = new Action1<Object>() {
        @Override
        public void call(Object o) {
            showResultMessage("There was a problem submitting your request");
            getActivity().onBackPressed();
        }
    };
    /**
     * Job submission success: the first item of the returned list is published on jobsSubject for
     * other listeners.
     */
    private Action1<Object> submitSuccessCallback = new Action1<Object>() {
        @Override
        public void call(Object o) {
            submitFailureSubscription.unsubscribe();
            submitSuccessSubscription.unsubscribe();
            AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
            Toast.makeText(getActivity(), "Order updated", Toast.LENGTH_SHORT).show();
            // Only index 0 is read, so the response is expected to hold at least the one submitted
            // item.
            ListItem updatedItem = ((ItemListResponse) o).itemList.items.get(0);
            eventBus.jobsSubject.onNext(updatedItem);
            if (!resultRequested) {
                // Going back with loading set to true hands the loading indicator over to the
                // previous screen.
                eventBus.loadingSubject.onNext(true);
                getActivity().onBackPressed();
            } else {
                // Keeps the server's job id so finishWithResult returns it under
                // stockListJobIdKey.
                stockListJobId = updatedItem.jobId;
                finishWithResult(true);
            }
        }
    };

    private List<SupplierCollection> conduitSuppliers;
    private ImageView scanImage;
    private LinearLayout bodyContainer;
    private TextView idText;
    private TextView descriptionText;
    private TextView minText;
    private ImageView productImage;
    private Typeface typeface;
    private View rootView;
    private LinearLayout errorBar;
    private TextView errorText;
    /**
     * Built from scanItem when a manual pick is confirmed and kept in a field so
     * orderUpdatedCallback can stamp the new list item id on it.
     */
    private com.es.CEdev.models.inventory.job.ListItem stockUpdateRequest;
    /**
     * Updated by the quantity watcher only for replenishment list types; a blank field counts as
     * 0.
     */
    private int qtyEntered;
    private Subscription countWatchSubscription, qtyWatchSubscription, maxWatchSubscription;

    /**
     * Non-replenishment lists go to the cart. Replenishment lists copy qtyEntered into
     * manualPickQty for a manual pick or into jobOrderQty otherwise, then submit.
     */
    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!ReplenishmentList.isReplenishmentType(stockListType)) {
                addItemToCart();
            } else if (fromManualPick) {
                scanItem.manualPickQty = qtyEntered;
                // The mapper turns the edited stock item and the list id into the job model that
                // createManualPick expects.
                stockUpdateRequest = ScanListItemMapper.toListEntry(scanItem, stockListId);
                submitOrder(stockUpdateRequest);
            } else {
                scanItem.jobOrderQty = qtyEntered;
                submitScannedItem();
            }
        }
    };
    /**
     * Both paths publish false on loadingSubject, so listeners learn that nothing was
     * submitted.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (resultRequested) {
                eventBus.loadingSubject.onNext(false);
                getActivity().setResult(Activity.RESULT_CANCELED);
                finishWithResult(false);
            } else {
                eventBus.loadingSubject.onNext(false);
                getActivity().onBackPressed();
            }
        }
    };
    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            /* ignore */
        }
    };
    /**
     * Fills the order field with the item's required packs, moves the cursor to the end and hides
     * the default quantity row once it has been used.
     */
    private View.OnClickListener defaultQtyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            qtyEdit.setText(String.valueOf(scanItem.getRequiredPacks()));
            qtyEdit.setSelection(qtyEdit.length());
            defaultQtyGroup.setVisibility(View.GONE);
        }
    };

    /**
     * Decides between the list flow and the scan flow by whether the activity intent carries a
     * scanerModekey extra; both flows read list type, pending job, list id and the manual pick
     * flag from the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        stockListListener = (ResponseListener) getActivity();
        typeface = RobotoTypefaces.getRegular(getActivity());
        eventBus = AppServiceLocator.getInstance().getRegistrationService(getActivity());

        scanCode = getActivity().getIntent().getExtras().getString("scanerModekey");
        if (scanCode == null) {
            scanCode = getArguments().getString("scanItemListCode");
            scanItem = (ListItem) getArguments().getParcelable("scanItemList");
            conduitSuppliers = getArguments().getParcelableArrayList("stockConduitSupplierBranchInfo");
            stockListType = getArguments().getString("stockListTypeKey");
            pendingJob = getArguments().getParcelable("stockListPendingJobKey");
            fromManualPick = getArguments().getBoolean("fromManualPick");
            stockListId = getArguments().getInt("stockListIdKey");

            // A stored count of -1 becomes null so fillFields shows an empty count field; the
            // count watcher writes -1 back when that field is cleared.
            if (scanItem.qtyInStock != null && scanItem.qtyInStock == -1) {
                scanItem.qtyInStock = null;
            }
        } else {
            stockListType = getArguments().getString("stockListTypeKey");
            pendingJob = getArguments().getParcelable("stockListPendingJobKey");
            stockListId = getArguments().getInt("stockListIdKey");
            // Defaults to 0 when the argument is absent.
            stockListJobId = getArguments().getInt("stockListJobIdKey", 0);
            fromManualPick = getArguments().getBoolean("fromManualPick");
            resultRequested = true;
            // findStockItem returns the item and a flag; when the pair is missing, both fall back
            // to null and false, so the barcode search runs.
            Pair<ListItem, Boolean> itemPair = eventBus.findStockItem(scanCode);
            scanItem = itemPair != null ? itemPair.first : null;
            boolean isSpecial = itemPair != null ? itemPair.second : false;

            // With no item and the flag false, the search result later binds the views through
            // onProductMatched or ends the screen.
            if (scanItem == null && !isSpecial) {
                searchByScanCode();
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.scan_confirmation_fragment;
    }

    /**
     * Views are bound only when scanItem is already known. In the list flow a missing item ends
     * the screen with the not-available message; in the scan flow the pending search binds later.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);

        errorBar = (LinearLayout) rootView.findViewById(R.id.ll_top_error_message_bar_container);
        errorBar.setVisibility(View.GONE);
        errorText = (TextView) rootView.findViewById(R.id.tv_error_message);

        headerContainer = (LinearLayout) rootView.findViewById(R.id.ll_scan_and_stock_item_details_header);
        productImage = (ImageView) rootView.findViewById(R.id.iv_product_details_header_right_image);
        fullContainer = (LinearLayout) rootView.findViewById(R.id.ll_full_container);
        if (scanItem != null) {
            hasItem = true;
            bindViews();
        } else if (!resultRequested) {
            hasItem = false;
            finishWithResult(false);
        }

        return rootView;
    }

    /**
     * Requests availability for one product at one branch, wrapping the branch, product and
     * AVAILABLE status each in a one-element array and sending the last known location with them.
     */
    private void searchProductByCode(String productCode, String supplier, String servicingBranch, ProductDetailsController controller) {
        String[] buCodes = new String[1];
        buCodes[0] = servicingBranch;
        Location location = AppServiceLocator.getInstance().getAppSettings(getActivity()).getLastLocation();
        String[] status = new String[1];
        status[0] = StockStatus.AVAILABLE.toString();
        String[] prodIds = new String[1];
        prodIds[0] = productCode;

        // Both handlers unsubscribe both subscriptions, so only the first reply or error is
        // handled.
        productSubscription = controller.inventorySubject.subscribe(new Action1() {
            @Override
            public void call(Object response) {
                onAvailabilityLoaded((AvailabilityResponse) response);
            }

            public void onAvailabilityLoaded(AvailabilityResponse response) {
                // Stored so addItemToCart can send the availability along with the item; it stays
                // null when the request fails.
                productDetails = response;
                showProductImage(response);

                productSubscription.unsubscribe();
                productErrorSubscription.unsubscribe();
            }
        });

        productErrorSubscription = controller.inventoryErrorSubject.subscribe(new Action1() {
            @Override
            public void call(Object throwable) {
                onError((Throwable) throwable);
            }

            public void onError(Throwable t) {
                showProductImage(null);

                productSubscription.unsubscribe();
                productErrorSubscription.unsubscribe();
            }
        });

        controller.requestProductInventoryForBranch(location, buCodes, prodIds, status, supplier, false, true);
    }

    /**
     * Shows the status of the first availability in productInventoryText, or hides that text when
     * the response is null or has no availabilities.
     */
    private void showProductImage(AvailabilityResponse response) {
        if (response == null || response.availabilities == null || response.availabilities.size() <= 0) {
            productInventoryText.setVisibility(View.GONE);
            return;
        }

        AvailabilityHelper.applyInventoryStatus(getActivity(), response.availabilities.get(0), productInventoryText);
        productInventoryText.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the price of one item and shows the first returned price, formatted as currency, in
     * priceText; bindViews passes the servicing branch as card and the parsed account number as
     * account.
     */
    private void loadPrices(final String itemId, String supplier, String card, long account, boolean empty, ProductDetailsController controller, String shipto) {
        String[] prodIds = new String[1];
        prodIds[0] = itemId;
        priceSubscription = controller.pricingSubject.subscribe(new Action1() {
            @Override
            public void call(Object response) {
                onPriceLoaded((PriceResponse) response);
            }

            public void onPriceLoaded(PriceResponse response) {
                priceErrorSubscription.unsubscribe();
                priceSubscription.unsubscribe();

                // Reads index 0 without checking the list, so a reply with no prices would throw
                // here.
                String price = AppUtils.formatCurrency(response.prices.get(0).price.floatValue());
                priceText.setText(price);
                priceText.setVisibility(View.VISIBLE);
            }
        });

        priceErrorSubscription = controller.pricingErrorSubject.subscribe(new Action1() {
            @Override
            public void call(Object Error) {
                onError((Throwable) Error);
            }

            public void onError(Throwable t) {
                // A pricing failure is only logged; priceText stays hidden.
                priceErrorSubscription.unsubscribe();
                priceSubscription.unsubscribe();
                AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log("ScanConfirmationFragment", 'v', "Failure to get product prices from DMI Details Screen", true);
            }
        });

        // Both subscriptions are in place before the request goes out, so the reply reaches the
        // handlers above.
        controller.requestProductPricingIfAllowed(card, prodIds, account, empty, supplier, shipto);
    }

    /**
     * Searches products by the scanned barcode while the loading indicator shows. No match ends
     * the screen as not available, several matches open a picker, and one match binds directly.
     */
    private void searchByScanCode() {
        final SearchController searchController = AppServiceLocator.getInstance().getProductService(getActivity());
        searchSubscription = searchController.productQueryResult.subscribe(new Action1<Object>() {
            @Override
            public void call(Object object) {
                AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
                searchSubscription.unsubscribe();
                searchErrorSubscription.unsubscribe();
                final ProductResponse response = (ProductResponse) object;
                if (response.getProducts().size() == 0) {
                    // The UI work is posted to the main thread because the reply may not arrive on
                    // it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hasItem = false;
                            finishWithResult(false);
                        }
                    });
                } else if (response.getProducts().size() > 1) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showMatchDialog(response.getProducts());
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onProductMatched(response.getProducts().get(0));
                        }
                    });
                }
            }
        });

        // A failed search ends the screen with the not-available message, after hiding the loading
        // indicator.
        searchErrorSubscription = searchController.productQueryError.subscribe(new Action1<Object>() {
            @Override
            public void call(Object object) {
                searchSubscription.unsubscribe();
                searchErrorSubscription.unsubscribe();
                AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
                hasItem = false;
                finishWithResult(false);
            }
        });

        AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
        searchController.searchProductResultsByQuery(scanCode, 15, SearchType.BARCODE);
    }

    /**
     * Lists the matched products in a dialog that cannot be dismissed without a choice; -1
     * preselects nothing, and returning true accepts the selection.
     */
    private void showMatchDialog(final List<Product> products) {
        String title = getActivity().getResources().getString(R.string.confirm_multiple_product_match);
        new MaterialDialog.Builder(getActivity())
                .title(title)
                .items(products)
                .cancelable(false)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        onProductMatched(products.get(position));
                        return true;
                    }
                }).show();
    }

    /**
     * Looks the chosen product id up in the repository. A hit binds and fills the views, which
     * onResume could not do earlier because they did not exist yet; a miss ends the screen as not
     * available.
     */
    private void onProductMatched(Product product) {
        Pair<ListItem, Boolean> itemPair = eventBus.findStockItem(product.getProductId());
        scanItem = itemPair != null ? itemPair.first : null;
        if (scanItem != null) {
            hasItem = true;
            bindViews();
            fillFields();
        } else {
            hasItem = false;
            finishWithResult(false);
        }
    }

    /**
     * True when the item's supplier code, upper-cased and mapped to a Region, is one of
     * AppConfig.PRODUCT_DETAILS_REGIONS.
     */
    private boolean isSpecialItem() {
        return Region.isIn(Region.fromCode(scanItem.supplier.toUpperCase()), AppConfig.PRODUCT_DETAILS_REGIONS) ? true : false;
    }

    /**
     * True when the item's business unit code maps to a Region; it gates the supplier lookup in
     * bindViews and the availability variant of the cart submission.
     */
    private boolean hasSupplierBranch() {
        return Region.fromCode(scanItem.buCode) != null;
    }

    /**
     * Only special items get a clickable header that opens product details by product id. For
     * other items the listener is cleared, so a header bound for an earlier item does not keep its
     * click.
     */
    private void bindHeaderClick(final ListItem item) {
        if (isSpecialItem()) {
            headerContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent productDetailsIntent = new Intent(getActivity(), ProductDetailsFragmentActivity.class);
                            productDetailsIntent.putExtra("productDetailsHeilerNum", item.productId);
                            productDetailsIntent.putExtra("currentFragment", "productDetails");
                            getActivity().startActivity(productDetailsIntent);
                        }
                    });
                }
            });
        } else {
            headerContainer.setOnClickListener(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume calls fillFields, which returns early until bindViews has created the edit
        // fields.
        AppUtils.presentPopup(getActivity(), "stock detail");

        stockListListener.resolveColor("ScanConfirmationFragment");

        fillFields();

    }

    /**
     * Copies the item into the count and order fields. The order quantity comes from jobOrderQty
     * for replenishment lists outside a manual pick, from manualPickQty for a manual pick, and
     * from qtyOrdered otherwise; the watchers are bound last.
     */
    private void fillFields() {
        // Both guards let onResume run before the views are bound or before a scanned item is
        // found.
        if (inventoryCountEdit == null || qtyEdit == null) return;
        if (scanItem == null) return;

        inventoryCountEdit.setText(scanItem.qtyInStock == null ? "" : String.valueOf(scanItem.qtyInStock));
        inventoryCountEdit.setSelection(inventoryCountEdit.getText().toString().length());

        if (stockListType != null && ReplenishmentList.isReplenishmentType(stockListType) && !fromManualPick) {
            qtyEdit.setText(String.valueOf(scanItem.resolveOrderQty(scanItem.jobOrderQty)));
        } else if (fromManualPick) {
            qtyEdit.setText(String.valueOf(scanItem.resolveOrderQty(scanItem.manualPickQty)));
        } else {
            qtyEdit.setText(scanItem.qtyOrdered == null ? "" : String.valueOf(scanItem.qtyOrdered));
        }

        // Keeps the quantity already ordered, or 0 when none, in extraQty.
        this.scanItem.extraQty = scanItem.qtyOrdered == null ? 0 : scanItem.qtyOrdered;
        qtyEdit.setSelection(qtyEdit.getText().length());
        // Prepares the default quantity value that focusInputForMode may offer in pack mode.
        defaultQtyText.setText(String.valueOf(scanItem.getRequiredPacks()));
        updateMaxHighlight();
        bindInputWatchers();
    }

    /**
     * Earlier watchers are dropped first, because fillFields runs on every resume and would
     * otherwise stack duplicate listeners.
     */
    private void bindInputWatchers() {
        if (countWatchSubscription != null) countWatchSubscription.unsubscribe();
        if (qtyWatchSubscription != null) qtyWatchSubscription.unsubscribe();
        if (maxWatchSubscription != null) maxWatchSubscription.unsubscribe();
        // skip(1) ignores the emission of the current text on subscribe, so a count just written
        // by fillFields does not recompute the order quantity.
        countWatchSubscription = RxTextView.textChanges(inventoryCountEdit).skip(1).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                onTextChanged((CharSequence) o);
            }

            public void onTextChanged(CharSequence charSequence) {
                if (scanItem != null) {
                    if (charSequence.toString().equals("")) {
                        // A cleared count is stored as -1 and empties the order quantity.
                        scanItem.qtyInStock = -1;
                        qtyEdit.setText("");
                    } else {
                        scanItem.qtyInStock = Integer.valueOf(charSequence.toString());
                        // Recomputes the order only when the item has both a min and a max. For
                        // example, with min 5 a count of 7 clears the order field, while a count
                        // of 3 fills it with calcRemainingPacks(3).
                        if (scanItem.minQty != null && scanItem.maxQty != null) {
                            if (scanItem.qtyInStock > scanItem.minQty) {
                                qtyEdit.setText("");
                            } else {
                                int requiredQty = scanItem.calcRemainingPacks(scanItem.qtyInStock);
                                qtyEdit.setText(String.valueOf(requiredQty));
                            }
                        }
                    }

                    // In pack mode, order one when both the stock count and the min are zero
                    if (AppServiceLocator.getInstance().getSessionManager().isVisualInspect(getActivity())) {
                        if (scanItem.qtyInStock != null && scanItem.minQty != null) {
                            if (scanItem.qtyInStock == 0 && scanItem.minQty == 0) {
                                qtyEdit.setText(String.valueOf(1));
                            }
                        }
                    }
                }
            }
        });

        // Non-replenishment lists write the typed number straight into qtyOrdered, which the cart
        // submission sends. Replenishment lists keep it in qtyEntered until confirm copies it into
        // the item; blank text becomes 0 in both cases.
        qtyWatchSubscription = RxTextView.textChanges(qtyEdit).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                onTextChanged((CharSequence) o);
            }

            public void onTextChanged(CharSequence charSequence) {
                if (scanItem != null) {
                    if (!ReplenishmentList.isReplenishmentType(stockListType)) {
                        scanItem.qtyOrdered = !charSequence.toString().equals("") ? Integer.valueOf(charSequence.toString()) : 0;
                    } else if (scanItem != null) {
                        qtyEntered = !charSequence.toString().equals("") ? Integer.valueOf(charSequence.toString()) : 0;
                    }
                }
            }
        });

        // A second watcher on the same field re-evaluates the max highlight on each order change.
        maxWatchSubscription = RxTextView.textChanges(qtyEdit).subscribe(new Action1() {
            @Override
            public void call(Object o) {
                onTextChanged((CharSequence) o);
            }

            public void onTextChanged(CharSequence charSequence) {
                updateMaxHighlight();
            }
        });
    }

    /**
     * Highlights the max in yellow when the order would exceed it. The order field is multiplied
     * by purchaseUnitQty when the item has a purchase unit, and in pieces mode the counted stock
     * is added.
     */
    private void updateMaxHighlight() {
        try {
            Integer requested = Integer.valueOf(qtyEdit.getText().toString());
            Integer numberOfUnits = scanItem.hasPurchaseUnit() ? (Integer.valueOf(scanItem.purchaseUnitQty) * requested) : requested;
            Integer st = inventoryCountEdit.getText().toString().isEmpty() ? 0 : Integer.valueOf(inventoryCountEdit.getText().toString());
            // maxText is empty when the item has no max, which lands in the catch below.
            Integer maxQty = Integer.valueOf(maxText.getText().toString());

            // Are we in Pack mode or pieces mode?
            boolean invalid;
            // Example with purchaseUnitQty 6, order 2, count 5 and max 15: units are 12, so pack
            // mode compares 12 > 15 and stays grey, while pieces mode compares 17 > 15 and turns
            // yellow.
            if (AppServiceLocator.getInstance().getSessionManager().isVisualInspect(getActivity())) {
                invalid = numberOfUnits > maxQty;
            } else {
                invalid = Integer.valueOf(numberOfUnits + st) > maxQty;
            }

            if (invalid) {
                // Highlight the max in yellow
                maxText.setBackground(getResources().getDrawable(R.drawable.text_border_grey_yellow_flat));
            } else {
                // Set the bg color to grey
                maxText.setBackground(getResources().getDrawable(R.color.gray_common_light));
            }
        } catch (NumberFormatException ex) {
            // A blank or non-numeric field: remove any highlighting.
            maxText.setBackground(getResources().getDrawable(R.color.gray_common_light));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Tells the host the screen is leaving, through onFailure with the screen name.
        stockListListener.onFailure("ScanConfirmationFragment");
    }

    /**
     * Pieces mode shows and focuses the count field and toggles the soft keyboard. Pack mode hides
     * the count field, offers the default quantity only when nothing was ordered before, and asks
     * for the keyboard implicitly.
     */
    public void focusInputForMode() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (!AppServiceLocator.getInstance().getSessionManager().isVisualInspect(getActivity())) {
            // Not in pack mode
            defaultQtyGroup.setVisibility(View.GONE);
            inventoryCountContainer.setVisibility(View.VISIBLE);
            inventoryCountEdit.setFocusableInTouchMode(true);
            inventoryCountEdit.setFocusable(true);
            inventoryCountEdit.requestFocus();
            inventoryCountEdit.setSelection(inventoryCountEdit.length());
            imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
        } else {
            // In pack mode
            inventoryCountContainer.setVisibility(View.GONE);
            if (scanItem.qtyOrdered == null || scanItem.qtyOrdered == 0) {
                // Only show the highlight and text if we have no previous order qty
                showDefaultQtyOptions();
            }
            qtyEdit.setSelection(qtyEdit.length());
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        }
    }

    /**
     * Title and value are both clickable and share one listener.
     */
    private void showDefaultQtyOptions() {
        defaultQtyGroup.setVisibility(View.VISIBLE);
        defaultQtyTitle.setOnClickListener(defaultQtyClickListener);
        defaultQtyText.setOnClickListener(defaultQtyClickListener);
    }

    /**
     * Needs rootView and a non-null scanItem. Looks up and styles every view, fills the static
     * item details, hides the min and max for replenishment lists, and starts the supplier
     * requests.
     */
    private void bindViews() {
        ((TextView) rootView.findViewById(R.id.tv_scan_confirmation_min_header)).setTypeface(typeface);
        ((TextView) rootView.findViewById(R.id.tv_scan_confirmation_max_header)).setTypeface(typeface);

        bodyContainer = (LinearLayout) rootView.findViewById(R.id.ll_confirmation_body_container);
        inventoryCountContainer = (LinearLayout) rootView.findViewById(R.id.ll_confirmation_inventory_count_container);

        scanImage = (ImageView) rootView.findViewById(R.id.img_scan);
        scanImage.setVisibility(View.GONE);

        inventoryCountEdit = (EditText) rootView.findViewById(R.id.tv_scan_confirmation_inventory_count);
        inventoryCountEdit.setTypeface(typeface);

        qtyEdit = (EditText) rootView.findViewById(R.id.et_confirmation_qty);
        qtyEdit.setTypeface(typeface);

        orderQtyTitle = (TextView) rootView.findViewById(R.id.tv_confirmation_order_qty_title);
        orderQtyTitle.setTypeface(typeface);

        minText = (TextView) rootView.findViewById(R.id.tv_scan_confirmation_min);
        minText.setTypeface(typeface);

        maxText = (TextView) rootView.findViewById(R.id.tv_scan_confirmation_max);
        maxText.setTypeface(typeface);

        productInventoryText = (TextView) rootView.findViewById(R.id.tv_scan_and_stock_product_details_inv_text);
        productInventoryText.setTypeface(typeface);

        priceText = (TextView) rootView.findViewById(R.id.text_view_product_details_price);
        priceText.setTypeface(typeface);

        lastActivityText = (TextView) rootView.findViewById(R.id.tv_confirmation_last_activity_value);
        orderedText = (TextView) rootView.findViewById(R.id.tv_confirmation_ordered_value);

        minusButton = (ImageView) rootView.findViewById(R.id.ib_confirmation_minus_action);
        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank field counts as 0 and the value never goes below 0; the cursor is kept
                // at the end.
                final int value = qtyEdit.getText().toString().isEmpty() ? 0 : Integer.parseInt(qtyEdit.getText().toString());
                if (value > 0) {
                    qtyEdit.setText(String.valueOf(value - 1));
                    qtyEdit.setSelection(qtyEdit.getText().length());
                }
            }
        });

        plusButton = (ImageView) rootView.findViewById(R.id.ib_confirmation_plus_action);
        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank field counts as 0, so the first press sets 1.
                final int value = qtyEdit.getText().toString().isEmpty() ? 0 : Integer.parseInt(qtyEdit.getText().toString());
                qtyEdit.setText(String.valueOf(value + 1));
                qtyEdit.setSelection(qtyEdit.getText().length());
            }
        });

        idText = (TextView) rootView.findViewById(R.id.tv_scan_confirmation_id);
        idText.setTypeface(typeface);

        descriptionText = (TextView) rootView.findViewById(R.id.tv_scan_confirmation_description);
        descriptionText.setTypeface(typeface);

        defaultQtyTitle = (AppCompatTextView) rootView.findViewById(R.id.tv_confirmation_order_default_qty_title);
        defaultQtyTitle.setTypeface(typeface);

        defaultQtyText = (AppCompatTextView) rootView.findViewById(R.id.tv_confirmation_order_default_qty);
        defaultQtyText.setTypeface(typeface);

        defaultQtyGroup = (Group) rootView.findViewById(R.id.conformation_order_default_components_group);

        // Without a last activity date the date reads N/A and the ordered row is hidden.
        boolean hasLastActivity = scanItem.lastActivityDate != null && !scanItem.lastActivityDate.isEmpty();
        lastActivityText.setText(hasLastActivity ? AppUtils.formatApiDate(getActivity(), scanItem.lastActivityDate) : "N/A");
        orderedText.setVisibility(hasLastActivity ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.tv_confirmation_ordered_title).setVisibility(hasLastActivity ? View.VISIBLE : View.GONE);
        orderedText.setText(String.valueOf(scanItem.lastOrderQty));

        packText = (TextView) rootView.findViewById(R.id.tv_confirmation_pack);
        // The pack line appears only for items with a purchase unit, the same check
        // updateMaxHighlight uses to multiply the order.
        if (scanItem.hasPurchaseUnit()) {
            packText.setText(getActivity().getResources().getString(R.string.scan_stock_pack_qty) + " " + scanItem.purchaseUnitQty);
            packText.setVisibility(View.VISIBLE);
        } else {
            packText.setVisibility(View.GONE);
        }

        minMaxContainer = (LinearLayout) rootView.findViewById(R.id.ll_min_max_container);
        // Replenishment lists hide the min and max and treat the order field as a quantity used or
        // picked; selecting all on focus lets a new number replace the old one.
        if (stockListType != null && ReplenishmentList.isReplenishmentType(stockListType)) {
            minMaxContainer.setVisibility(View.GONE);
            /* Build the quantity title based on if it is a manual pick or not */
            String titleText = getString(fromManualPick ? R.string.scan_truck_pick_quantity : R.string.scan_truck_quantity_used);
            orderQtyTitle.setText(titleText);

            /* Automatically select the quantity in the numeric field */
            qtyEdit.setSelectAllOnFocus(true);

            /* Create an editor action listener for the number pad */
            qtyEdit.setOnEditorActionListener(createEditorActionListener());
        }

        skipAddContainer = (LinearLayout) rootView.findViewById(R.id.ll_scan_container_skip_add);
        whiteButton = (Button) rootView.findViewById(R.id.btn_white);
        whiteButton.setTypeface(typeface);
        whiteButton.setOnClickListener(cancelClickListener);

        accentButton = (Button) rootView.findViewById(R.id.btn_accent);
        accentButton.setTypeface(typeface);
        accentButton.setOnClickListener(confirmClickListener);

        notListedText = (TextView) rootView.findViewById(R.id.tv_scan_item_not_list);
        notListedText.setTypeface(typeface);
        notListedText.setVisibility(View.GONE);

        fullContainer.setVisibility(View.VISIBLE);
        bodyContainer.setVisibility(View.VISIBLE);
        idText.setText("Id: " + scanItem.getDisplayCode());
        descriptionText.setText(scanItem.getDisplayName());
        minText.setText(scanItem.minQty != null ? String.valueOf(scanItem.minQty) : "");
        maxText.setText(scanItem.maxQty != null ? String.valueOf(scanItem.maxQty) : "");
        // Both fields are cleared here; fillFields fills them from the item afterwards.
        qtyEdit.setText("");
        inventoryCountEdit.setText("");

        // Only a valid URL is loaded into the header image; otherwise the image is hidden.
        if (URLUtil.isValidUrl(scanItem.imageUrl)) {
            AppServiceLocator.getInstance().getResourceManager((Context) getActivity()).loadUrl(getActivity(), scanItem.imageUrl, productImage);
            productImage.setVisibility(View.VISIBLE);
        } else {
            productImage.setVisibility(View.GONE);
        }

        // Replenishment lists skip the mode-based focus and count field setup.
        if (!ReplenishmentList.isReplenishmentType(stockListType)) {
            focusInputForMode();
        }

        // Supplier requests need an item that maps to a Region, a non-empty item id and a supplier
        // list from the arguments.
        if (hasSupplierBranch()) {
            if (scanItem.itemId != null && !scanItem.itemId.isEmpty()) {
                if (conduitSuppliers != null) {
                    for (SupplierCollection supplier : conduitSuppliers) {
                        // the first supplier matching the item's business unit supplies the servicing branch
                        // used for the availability and price requests
                        if (scanItem.buCode.equalsIgnoreCase(supplier.getSupplier())) {
                            String branch = supplier.getServicingBranch();
                            String bu = supplier.getSupplier();
                            String shipTo = supplier.getShipto();
                            // A parsed account number of 0 stops the price request below.
                            long conexiom = SummaryListHelper.parseAccountNumber(supplier.getConexiomAccount());
                            // The cached customer's hasBranchEmail flag decides whether the price
                            // request runs for every supplier or only for the literal "BK"
                            // supplier, with the empty flag set.
                            boolean emptyCards = AppServiceLocator.getInstance().getTokenService(getActivity()).getCachedCustomerInfo().hasBranchEmail;
                            ProductDetailsController controller = AppServiceLocator.getInstance().getOrderService(getActivity());

                            /* Load supplier product */
                            if (branch != null) {
                                searchProductByCode(scanItem.itemId, bu, branch, controller);
                            }

                            /* Are we ready to load the price? */
                            if (branch != null && conexiom != 0) {
                                /* Are empty cards allowed? */
                                if (!emptyCards) {
                                    loadPrices(scanItem.itemId, bu, branch, conexiom, false, controller, shipTo);
                                }

                                /* Otherwise only for the BK supplier */
                                else if (bu.equalsIgnoreCase("BK")) {
                                    loadPrices(scanItem.itemId, bu, branch, conexiom, true, controller, shipTo);
                                }
                            }
                            // Only the first matching supplier is used.
                            break;
                        }
                    }
                }
            }
        }

        // Bound last so the header click reflects the item just shown.
        bindHeaderClick(scanItem);
    }

    /**
     * On Done the cursor moves to the end, the keyboard is hidden and focus moves to the outer
     * container. Returning false leaves the event to the default handling as well.
     */
    @NonNull
    private TextView.OnEditorActionListener createEditorActionListener() {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    qtyEdit.setSelection(qtyEdit.length(), qtyEdit.length());
                    InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    fullContainer.setFocusable(true);
                    fullContainer.setFocusableInTouchMode(true);
                    fullContainer.requestFocus();
                }
                return false;
            }
        };
    }

    /**
     * Shows the loading indicator and subscribes to both manual pick subjects before
     * createManualPick runs, so its reply finds the callbacks; the callbacks unsubscribe through
     * showResultMessage.
     */
    private void submitOrder(final com.es.CEdev.models.inventory.job.ListItem stockUpdateRequest) {
        AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
        updateSuccessSubscription = eventBus.manualPickSubject.subscribeOn(AndroidSchedulers.mainThread()).subscribe(orderUpdatedCallback);
        updateFailureSubscription = eventBus.manualPickErrorSubject.subscribeOn(AndroidSchedulers.mainThread()).subscribe(orderErrorCallback);
        eventBus.createManualPick(stockUpdateRequest);
    }

    /**
     * Only valid after submitOrder has set both manual pick subscriptions; an empty message skips
     * the toast.
     */
    private void showResultMessage(String message) {
        updateSuccessSubscription.unsubscribe();
        updateFailureSubscription.unsubscribe();

        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();

        if (!message.isEmpty())
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

    }

    /**
     * Subscribes to both job submission subjects, shows the loading indicator and posts a one-item
     * payload to the payload's job id.
     */
    private void submitScannedItem() {
        submitFailureSubscription = eventBus.inventoryJobItemsErrorSubject.subscribeOn(AndroidSchedulers.mainThread()).subscribe(submitFailureCallback);
        submitSuccessSubscription = eventBus.inventoryJobItemsSubject.subscribeOn(AndroidSchedulers.mainThread()).subscribe(submitSuccessCallback);
        AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
        List<ListItem> items = new ArrayList<>(Arrays.asList(scanItem));
        // A pending job wraps the item into that job. Without one, the list flow uses the item's
        // own job and list ids, and the scan flow uses the ids from the arguments.
        JobPayload payload = pendingJob != null ?
                ClaimMapper.toClaimSummary(pendingJob, items) :
                !resultRequested ?
                        ClaimMapper.buildClaimSummary(scanItem, scanItem.jobId, scanItem.listId, getActivity()) :
                        ClaimMapper.buildClaimSummary(scanItem, stockListJobId, stockListId, getActivity());
        eventBus.createInventoryJobItems(payload.jobId, payload);
    }

    /**
     * Success shows a toast and finishes or goes back; failure keeps the screen open with a
     * dismissable error banner so the user can retry.
     */
    private void addItemToCart() {
        addToCartSuccessSubscription = eventBus.submitListItemSubject.subscribe(
                new Action1<Object>() {
                    @Override
                    public void call(Object response) {
                        addToCartSuccessSubscription.unsubscribe();
                        addToCartFailureSubscription.unsubscribe();
                        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
                        Toast.makeText(getActivity(), "Order updated", Toast.LENGTH_SHORT).show();

                        if (resultRequested) {
                            finishWithResult(true);
                        } else {
                            getActivity().onBackPressed();
                        }
                    }
                });

        addToCartFailureSubscription = eventBus.submitListItemErrorSubject.subscribe(
                new Action1<Object>() {
                    @Override
                    public void call(Object response) {
                        addToCartSuccessSubscription.unsubscribe();
                        addToCartFailureSubscription.unsubscribe();
                        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
                        showErrorBanner(getResources().getString(R.string.error_generic));
                    }
                });

        AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
        // The availability variant is used only when availability was loaded, the item maps to a
        // Region and the matching supplier has a servicing branch.
        if (hasSupplierBranch() && conduitSuppliers != null && productDetails != null && conduitSuppliers.size() > 0 && isSupplierComplete(conduitSuppliers, scanItem)) {
            eventBus.submitInventoryListItem(scanItem, productDetails, false);
        } else {
            eventBus.submitInventoryListItem(scanItem);
        }
    }

    /**
     * Returns false only when a supplier matching the item's business unit has no servicing
     * branch. An empty list or no match returns true; for example, a list holding supplier B with
     * a null branch makes an item with buCode "b" return false.
     */
    private boolean isSupplierComplete(List<SupplierCollection> collection, ListItem item) {
        boolean isComplete = true;
        for (SupplierCollection supplier : collection) {
            if (item.buCode.equalsIgnoreCase(supplier.getSupplier())) {
                if (supplier.getServicingBranch() == null) {
                    isComplete = false;
                    break;
                }
            }
        }
        return isComplete;
    }

    /**
     * Shows the message in the top bar with warning colours; the close button hides the bar again.
     */
    private void showErrorBanner(final String message) {
        errorText.setText(message);
        errorText.setTypeface(typeface);
        errorBar.setVisibility(View.VISIBLE);
        ImageView errorImage = (ImageView) errorBar.findViewById(R.id.iv_error_message);
        errorImage.setImageResource(R.drawable.error_info);
        errorImage.setVisibility(View.VISIBLE);

        ImageButton closeError = (ImageButton) errorBar.findViewById(R.id.ib_error_message);
        closeError.setImageResource(R.drawable.cancel_info);
        closeError.setVisibility(View.VISIBLE);

        errorBar.setBackgroundColor(AppUtils.getColorCompat(getActivity(), R.color.yellow_warning_pop_ups));
        errorText.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.error_message_container_warning_text));
        errorImage.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.error_message_container_warning_text));
        closeError.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.error_message_container_warning_text));

        closeError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorBar.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Ends the activity with result code 4. Without an item the message says not available with
     * type 0; otherwise buildResult decides. The list and job ids are returned as well.
     */
    private void finishWithResult(boolean resultHandled) {
        Intent returnIntent = new Intent();
        ScanResult result = new ScanResult();
        if (!hasItem) {
            result.message = getActivity().getResources().getString(R.string.scan_and_stock_confirmation_not_available);
            result.type = 0;
            result.action = "";
        } else {
            result = buildResult(resultHandled);
        }
        returnIntent.putExtra("message", result.message);
        returnIntent.putExtra("action", result.action);
        returnIntent.putExtra("type", result.type);
        returnIntent.putExtra("stockListJobIdKey", stockListJobId);
        returnIntent.putExtra("stockListIdKey", stockListId);
        getActivity().setResult(4, returnIntent);
        getActivity().finish();
    }

    /**
     * Reads the order, count and min from the views, treating a blank field or an unbound view as
     * 0. An unhandled result reports no action taken, with type 2.
     */
    private ScanResult buildResult(boolean resultHandled) {
        ScanResult result = new ScanResult();
        int requestedQty = qtyEdit != null && !qtyEdit.getText().toString().equals("") ? Integer.valueOf(qtyEdit.getText().toString()) : 0;
        int countQty = inventoryCountEdit != null && !inventoryCountEdit.getText().toString().equals("") ? Integer.valueOf(inventoryCountEdit.getText().toString()) : 0;
        int minQty = minText != null && !minText.getText().toString().equals("") ? Integer.valueOf(minText.getText().toString()) : 0;
        if (resultHandled) {
            fillResultMessage(result, requestedQty, countQty, minQty);
        } else {
            result.message = getActivity().getResources().getString(R.string.scan_and_stock_confirmation_no_action_taken);
            result.type = 2;
            result.action = "";
        }

        return result;
    }

    /**
     * Example outside replenishment: order 3 says 3 items were added; order 0 with count 2 and min
     * 5 says below minimum, with type 1; order 0 with count 6 and min 5 says not added.
     * Replenishment lists skip the minimum check.
     */
    private void fillResultMessage(ScanResult result, int requestedQty, int countQty, int minQty) {
        if (!ReplenishmentList.isReplenishmentType(stockListType)) {
            if (requestedQty > 0) {
                result.message = requestedQty + " " + scanItem.productNum + " " + getActivity().getResources().getString(R.string.scan_and_stock_confirmation_added_to_cart);
                result.type = 2;
                result.action = "";
            } else if ((requestedQty + countQty) < minQty) {
                result.message = getActivity().getResources().getString(R.string.scan_and_stock_confirmation_bellow_minimum);
                result.type = 1;
                result.action = "";
            } else if (requestedQty == 0) {
                result.message = scanItem.productNum + " " + getActivity().getResources().getString(R.string.scan_and_stock_confirmation_not_added_to_list);
                result.type = 2;
                result.action = "";
            }
        } else {
            if (requestedQty > 0) {
                result.message = requestedQty + " " + scanItem.productNum + " " + getActivity().getResources().getString(R.string.scan_and_stock_confirmation_added_to_cart);
                result.type = 2;
                result.action = "";
            } else if (requestedQty == 0) {
                result.message = scanItem.productNum + " " + getActivity().getResources().getString(R.string.scan_and_stock_confirmation_not_added_to_list);
                result.type = 2;
                result.action = "";
            }
        }
    }
}
