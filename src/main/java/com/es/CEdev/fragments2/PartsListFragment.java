/*
 * Shows a model's parts list in a ListView with a sticky inventory header, a text filter and
 * collapsible category rows, then fills in stock and price data for the rows page by page. A
 * part-list response arrives on repository.partListSubject, loadPartsList turns it into rows with
 * buildRows and a new adapter, and requestParts or filterAndLoad send inventory and pricing
 * requests whose responses come back on inventoryRepo subjects and are merged into currentItems by
 * applyInventory and applyPricing. The counters pendingInventory and pendingPricing keep one
 * handler subscription alive until every awaited response has arrived, and pageCount grows with
 * each inventory response to drive scroll paging. Header positions need measured views, so
 * waitForLayout defers positionHeaders to the next layout pass. Subscriptions made in onResume are
 * dropped in onPause, and add-to-cart result handlers are subscribed per tap and removed when a
 * result arrives.
 */
package com.es.CEdev.fragments2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.activities.BranchInformationActivity;
import com.es.CEdev.activities.ProductDetailsFragmentActivity;
import com.es.CEdev.adapters.ProductResultAdapter2;
import com.es.CEdev.controller.PartsRepository;
import com.es.CEdev.controller.ProductDetailsController;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.enums.ProductItemType;
import com.es.CEdev.enums.Region;
import com.es.CEdev.enums.StockStatus;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.product.availability.AvailabilityResponse;
import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.product.pricing.PriceInfo;
import com.es.CEdev.models.product.pricing.PriceResponse;
import com.es.CEdev.models.parts.ExpandablePart;
import com.es.CEdev.models.parts.PartBase;
import com.es.CEdev.models.parts.PartItem;
import com.es.CEdev.models.parts.PartParcel;
import com.es.CEdev.models.parts.PartSelection;
import com.es.CEdev.models.response.ErrorResponse;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AvailabilityHelper;
import com.es.CEdev.utils.DefaultProductDescriber;
import com.es.CEdev.utils.RequestParamsBuilder;
import com.es.CEdev.utils.RobotoTypefaces;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class PartsListFragment extends BaseFragment {

    /**
     * Model number the list is requested for. It is read from the arguments, replaced by the
     * choice made in the entitlement dialog, compared case-insensitively with the returned model,
     * and sent on documentsClicks.
     */
    private String criteria;

    /**
     * Emits the search box text on each change. It is set in setupSearch, which also subscribes to
     * it to filter the adapter.
     */
    public rx.Observable<CharSequence> searchTextChanges;

    private Context context;
    private View rootView;

    private Logger logger;
    private ProductDetailsController inventoryRepo;
    private ResponseListener listener;
    private PartsRepository repository;
    private UserController settings;

    private ListView partsListView;
    private ProductResultAdapter2 partsAdapter;
    /**
     * Rows of the last loaded list, kept with partsListResponse so that retries, scroll paging and
     * a branch change can request data again without a new list response.
     */
    private ArrayList<PartBase> partsListRows;

    LinearLayout collapsableSection;
    private RelativeLayout inventoryHeaderContainer;
    private View stickyPlaceholder;
    private TabLayout tabLayout;

    private LinearLayout errorMessageContainer;
    private ImageView errorIcon;
    private TextView errorText;
    private ImageButton errorCloseButton;

    private Typeface typeface;
    private TextView modelInfoText, partDescriptionText, docsText, changeBranchText, branchInfoText;
    private EditText searchEditText;
    private ImageView clearTextButton, barcodeButton;
    RelativeLayout documentsLinkContainer;
    private Space topSpace;

    /**
     * Emits criteria each time the documents link is tapped. The field is public, and this class
     * only emits on it.
     */
    public rx.subjects.PublishSubject<Object> documentsClicks;

    /**
     * Subscription to partListSubject, made in loadPartsList and dropped in unsubscribeAll.
     */
    rx.Subscription inventorySubscription;
    private rx.Subscription inventorySuccessSubscription, inventoryFailureSubscription;
    private rx.Subscription pricingSuccessSubscription, pricingFailureSubscription;
    public rx.Subscription visibilitySubscription;
    rx.Subscription partsFailureSubscription;
    rx.Subscription branchSubscription;
    private rx.Subscription addFailureSubscription;
    private rx.Subscription itemAddedSubscription;
    private rx.Subscription unauthorizedSubscription;

    private String[] partNumbers;

    /**
     * Set when the part-list request fails; positionHeaders then triples the tab height offset.
     */
    private boolean loadFailed = false;

    /**
     * Last inventory and pricing responses. fetchInventory and fetchPricing emit them again when a
     * request has no part numbers.
     */
    private AvailabilityResponse inventory;
    private PriceResponse pricing;
    /**
     * Selections whose stock and price get filled in. It is rebuilt by each requestParts and
     * filterAndLoad call, so later responses only update the newest set.
     */
    private ArrayList<PartSelection> currentItems;

    /**
     * Read from the arguments. It decides whether onResume subscribes to entitlement errors,
     * whether the documents link and the add-to-cart dialog appear after a load, and which sticky
     * offset is used.
     */
    private boolean partsListVisible;
    /**
     * Maps each part-list response to rows on an io thread and delivers them on the main thread.
     * It is built in onResume and combined with visibility in setUserVisibleHint.
     */
    private rx.Observable<ArrayList<PartBase>> partsListObservable;
    private PartParcel partsListResponse;
    /**
     * Number of inventory responses received since onResume. With 25 rows per page, it sets how
     * many rows the scroll listener expects and which page index requestParts passes to
     * getPageSlice.
     */
    private int pageCount;

    /**
     * Value of pageCount when the scroll listener last requested a page. A page is requested at
     * most once until the next inventory response raises pageCount.
     */
    private int lastRequestedPage;
    /**
     * Responses still awaited on the inventory and pricing subjects. subscribeInventory adds to
     * these counts and each handler counts down.
     */
    private int pendingInventory, pendingPricing;

    private boolean userVisible;
    private rx.Observable<Boolean> userVisibleSubject;
    /**
     * Set by a successful branch change. While true, requestParts sends every part number instead
     * of one page. Only onCreate clears it.
     */
    private boolean branchChanged;

    /**
     * Guards the add-to-cart dialog in the visibility combination. It is reset on each load and
     * set when the entitlement dialog is shown instead.
     */
    private boolean addToCartShown;

    @Override
    protected int getLayoutId() {
        return R.layout.parts_list_fragment;
    }

    /**
     * Resolves services and reads the arguments. The host activity must implement ResponseListener
     * or the cast throws, and the fragment must have arguments, since getArguments() returns null
     * otherwise and reading from it throws.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        context = getActivity();
        branchChanged = false;
        typeface = RobotoTypefaces.getRegular(getActivity());

        documentsClicks = rx.subjects.PublishSubject.create();

        logger = AppServiceLocator.getInstance().getAnalyticsService(context);
        listener = (ResponseListener) getActivity();
        repository = AppServiceLocator.getInstance().getNotificationService(context);
        inventoryRepo = AppServiceLocator.getInstance().getOrderService(context);
        settings = AppServiceLocator.getInstance().getTokenService(context);
        // The key partsListCriteriaKey holds the model number; partsListVisibility defaults to
        // false when absent.
        criteria = getArguments().getString("partsListCriteriaKey");
        partsListVisible = getArguments().getBoolean("partsListVisibility", false);

    }

    /**
     * Inflates the layout and sets up the hidden warning banner. It then adds the list header that
     * holds the sticky placeholder, binds views, wires search and scrolling, and schedules header
     * positioning for after layout.
     */
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = layoutInflater.inflate(getLayoutId(), container, false);

        errorMessageContainer = (LinearLayout) rootView.findViewById(R.id.ll_error_message_container);
        errorMessageContainer.setBackgroundColor(AppUtils.getColorCompat(context
                , R.color.error_message_container_warning));
        errorMessageContainer.setVisibility(View.GONE);

        errorIcon = (ImageView) rootView.findViewById(R.id.iv_error_message);
        errorText = (TextView) rootView.findViewById(R.id.tv_error_message);
        errorText.setTextColor(AppUtils.getColorCompat(context
                , R.color.error_message_container_warning_text));

        errorCloseButton = (ImageButton) rootView.findViewById(R.id.ib_error_message);
        // Kept invisible rather than gone so it still takes up its space; showInventoryError makes
        // it visible.
        errorCloseButton.setVisibility(View.INVISIBLE);

        partsListView = (ListView) rootView.findViewById(R.id.lv_parts_list_view);
        inventoryHeaderContainer = (RelativeLayout) rootView.findViewById(R.id.rl_inventory_header_container);
        // Clickable so that taps on the floating header are consumed there instead of reaching the
        // list rows under it.
        inventoryHeaderContainer.setClickable(true);

        View headerView =  ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.parts_list_header, null);

        stickyPlaceholder = headerView.findViewById(R.id.stickyViewPlaceholder);
        // The header is added here, before loadPartsList sets an adapter; older ListView versions
        // reject addHeaderView after setAdapter.
        partsListView.addHeaderView(headerView);

        bindViews();
        setupSearch();
        attachScrollListener();
        waitForLayout();

        return rootView;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the branch lookup started from changeBranchText. Result code 1 means a
        // branch was chosen, so stock and prices are requested again for the whole list, using
        // whatever branch the cart service now holds.
        if (requestCode == 1) {

            if(resultCode == 1){

                branchChanged = true;
                requestParts(partsListResponse, partsListRows);

            }

        }

    }

    /**
     * Turns the banner into a yellow retry notice. Closing it only hides it, while tapping the
     * text hides it and calls requestParts again with the stored response and rows. Both paths run
     * header positioning again, because the banner's height leaves the layout.
     */
    public void showInventoryError() {

        errorMessageContainer.setVisibility(View.VISIBLE);
        errorMessageContainer.setBackgroundColor(AppUtils.getColorCompat(context
                , R.color.yellow_warning_pop_ups));
        errorIcon.setVisibility(View.VISIBLE);
        errorIcon.setColorFilter(AppUtils.getColorCompat(context
                , R.color.yellow_warning_pop_ups_text));
        errorCloseButton.setVisibility(View.VISIBLE);
        errorCloseButton.setColorFilter(AppUtils.getColorCompat(context
                , R.color.yellow_warning_pop_ups_text));

        errorCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                errorMessageContainer.setVisibility(View.GONE);
                waitForLayout();

            }

        });

        errorText.setTextColor(AppUtils.getColorCompat(context
                , R.color.yellow_warning_pop_ups_text));
        String errorMessage1 = getResources().getString(R.string.product_retry_inventory);
        // The second half is bold, link-colored HTML rendered by AppUtils.setHtmlText, so the
        // retry part reads as a link.
        String errorMessage2 = "<font color=\"" + getResources().getString(R.string.bu_color_link_html)
                + "\"><b>" + getResources().getString(R.string.error_getting_inventory_retry) + "</b></font> ";
        String errorMessage = errorMessage1 + " " + errorMessage2;
        AppUtils.setHtmlText(errorText, errorMessage);
        errorText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                errorMessageContainer.setVisibility(View.GONE);
                waitForLayout();
                requestParts(partsListResponse, partsListRows);
            }

        });

    }

    /**
     * Resets paging so that the first inventory response sets pageCount to 1, then subscribes
     * again to part-list responses and errors. partsListObservable is built only here, so
     * setUserVisibleHint combines nothing until the first resume.
     */
    @Override
    public void onResume() {

        super.onResume();

        pageCount = 0;
        lastRequestedPage = 0;

        AppUtils.presentPopup(getActivity(), "parts list parts results");
        // The tag is passed to the host listener only when the fragment was added with one.
        if(getTag() != null) {
            listener.resolveColor(getTag());
        }
        if(partsListVisible){
            subscribeBranchSelection();
        }
        showBranchInfo();
        loadPartsList();

        partsListObservable = repository.partListSubject
                .map(new rx.functions.Func1() {
                    @Override
                    public Object call(Object response) {
                        return buildRows((PartParcel) response);
                    }
                })
                .subscribeOn(rx.schedulers.Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
        addToCartShown = false;

    }

    /**
     * Drops the part-list, error, entitlement and visibility subscriptions. Inventory and pricing
     * handlers stay subscribed until their pending counts run out.
     */
    @Override
    public void onPause() {

        super.onPause();
        unsubscribeAll();

    }

    /**
     * Installs the listener that does scroll paging and keeps the inventory header and collapsible
     * section stuck above the list. setOnScrollListener replaces any earlier listener, so calling
     * this again, as loadPartsList does on a model mismatch, does not stack listeners.
     */
    private void attachScrollListener() {

        partsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
                // Example: after one inventory response pageCount is 1, so rpp is 25. With 30
                // current items, first visible row 12 and 8 visible rows, 12 + 8 + 5 = 25 reaches
                // rpp and page 1 is requested. lastRequestedPage becomes 1, which blocks repeats
                // until the next response makes pageCount 2.
                int rpp = pageCount * 25;

                if(currentItems != null && currentItems.size() >= rpp) {
                    // A firstVisibleItem of 0 means the list is at its top, so no page is
                    // requested before the user scrolls.
                    if (firstVisibleItem != 0 && lastRequestedPage < pageCount) {
                        if (firstVisibleItem + visibleItemCount + 5 >= rpp) {
                            lastRequestedPage = pageCount;
                            requestParts(partsListResponse, partsListRows);
                        }
                    }
                }

                // The offset changes only while the header row is first on screen; further down,
                // the header stays where it was last placed.
                if(partsListView.getFirstVisiblePosition() == 0) {

                    View firstChild = partsListView.getChildAt(0);
                    int topY = 0;
                    if (firstChild != null) {
                        topY = firstChild.getTop();
                    }
                    int headerY = stickyPlaceholder.getTop();
                    // The header follows the placeholder as it scrolls up and stops at the sticky
                    // offset. Example: a placeholder top of 300 and a first child top of -120 give
                    // 180; at -250 the sum is 50, and an offset of, say, 100 wins.
                    inventoryHeaderContainer.setY(Math.max(getStickyOffset(), headerY + topY));

                    // The collapsible section sits directly above the header, so it slides off
                    // with it.
                    collapsableSection.setY(
                            inventoryHeaderContainer.getY() - collapsableSection.getMeasuredHeight());

                }

            }

        });

    }

    /**
     * Starts product details with the given number; rowClickListener passes an empty number for
     * the supersedes mode.
     */
    public void openProductDetails(String heilerNumber, String currentFragment) {

        Intent productDetailsIntent = new Intent(context, ProductDetailsFragmentActivity.class);
        productDetailsIntent.putExtra("productDetailsHeilerNum", heilerNumber);
        productDetailsIntent.putExtra("currentFragment", currentFragment);
        context.startActivity(productDetailsIntent);

    }

    /**
     * Lowest Y the sticky header may reach. With the parts list visible it is the placeholder
     * height minus the header height, which is 0 once positionHeaders has matched the two heights.
     * Otherwise it is the tab bar height, or 0 when no tab bar was found.
     */
    private int getStickyOffset(){

        if(partsListVisible) {

            return stickyPlaceholder.getHeight() - inventoryHeaderContainer.getHeight();

        } else if(tabLayout != null) {

            return tabLayout.getHeight();

        } else {

            return 0;

        }

    }

    /**
     * Applies the regular typeface and subscribes to text changes of the search box to filter the
     * adapter. The subscription is not stored, so onPause does not remove it.
     */
    private void setupSearch() {

        // Apply necessary styles
        modelInfoText.setTypeface(typeface);
        partDescriptionText.setTypeface(typeface);
        docsText.setTypeface(typeface);
        changeBranchText.setTypeface(typeface);
        branchInfoText.setTypeface(typeface);
        searchEditText.setTypeface(typeface);

        searchTextChanges = com.jakewharton.rxbinding.widget.RxTextView.textChanges(searchEditText);

        // Observe searchTextChanges and update the filter on the ListView adapter
        searchTextChanges.subscribe(new rx.functions.Action1() {

            @Override
            public void call(Object sequence) {

                onSearchTextChanged((CharSequence) sequence);

            }

            // Nothing happens before loadPartsList has created an adapter. Text that is blank
            // after trimming counts as empty. saveHidden runs before filtering and restoreHidden
            // runs after resetVisibleItems, so the hidden state saved before a search is put back
            // when the box is cleared.
            public void onSearchTextChanged(CharSequence sequence) {

                if(partsAdapter != null) {

                    if (sequence.toString().trim().length() > 0) {

                        partsAdapter.saveHidden();
                        partsAdapter.getFilter().filter(sequence.toString());
                        clearTextButton.setVisibility(View.VISIBLE);
                        barcodeButton.setVisibility(View.GONE);

                    } else {

                        partsAdapter.resetVisibleItems();
                        partsAdapter.restoreHidden();
                        partsAdapter.notifyDataSetChanged();
                        clearTextButton.setVisibility(View.GONE);
                        barcodeButton.setVisibility(View.VISIBLE);

                    }

                }

            }

        });
    }

    /**
     * Writes the model label and number, plus the part and model descriptions joined by a space,
     * all taken from the parcel's partInfo.
     */
    private void showModelInfo(PartParcel parcel) {

        String modelLabel = context.getResources().getString(R.string.product_details_model_number);
        modelInfoText.setText(modelLabel + " " + parcel.partInfo.modelNumber);
        partDescriptionText.setText(parcel.partInfo.partDescription + " " + parcel.partInfo.modelDescription);

    }

    /**
     * Finds the header views and wires their clicks. It must run after rootView is inflated and
     * before setupSearch, which styles these views.
     */
    private void bindViews() {

        modelInfoText = (TextView) rootView.findViewById(R.id.tv_parts_list_model_info);
        partDescriptionText = (TextView) rootView.findViewById(R.id.tv_parts_list_part_description);
        docsText = (TextView) rootView.findViewById(R.id.tv_parts_list_docs);

        changeBranchText = (TextView) rootView.findViewById(R.id.tv_parts_list_change_branch);
        changeBranchText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent findFragment = new Intent(context, BranchInformationActivity.class);
                findFragment.putExtra("currentFragment", "branchLookup");
                findFragment.putExtra("branchLookupModeKey"
                        , "branchLookupChangeBranch");
                findFragment.putExtra("closeOnResultKey", true);
                // Request code 1 is matched in onActivityResult.
                startActivityForResult(findFragment, 1);

            }

        });

        branchInfoText = (TextView) rootView.findViewById(R.id.tv_parts_list_branch_info);
        // An empty listener still makes the container clickable, so taps on it are consumed there.
        rootView.findViewById(R.id.ll_parts_list_product_info_container).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                    }

                });

        barcodeButton = (ImageView) rootView.findViewById(R.id.ib_entitlement_barcode_reader);

        searchEditText = (EditText) rootView.findViewById(R.id.et_parts_list_search);
        // Plain text input with suggestions turned off.
        searchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        clearTextButton = (ImageView) rootView.findViewById(R.id.ib_entitlement_clean_text);
        clearTextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting empty text emits an empty change, which restores the unfiltered list
                // through the search subscription.
                searchEditText.setText("");
            }

        });

        collapsableSection = (LinearLayout) rootView.findViewById(R.id.ll_part_list_collapsable_section);
        // Drawn above its siblings because the scroll listener moves it over the list.
        collapsableSection.bringToFront();
        documentsLinkContainer = (RelativeLayout) rootView.findViewById(R.id.ll_documents_link_container);
        documentsLinkContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                documentsClicks.onNext(criteria);
            }

        });

    }

    /**
     * Shows the branch name from the cart service. It is called on each resume, so a name changed
     * while paused is shown.
     */
    private void showBranchInfo() {

        String info = AppServiceLocator.getInstance().getCartService(context).getBranchName();
        branchInfoText.setText(info);

    }

    /**
     * Subscribes to part-list responses and failures. Each response hides the menu service view,
     * clears any banner and checks the model number: an empty one means no parts list and hides
     * the content, and a different one shows a warning with both numbers. In every case the rows
     * are built, a new adapter is attached with its click, swipe, toggle and filter streams wired,
     * and stock and price are requested for the first page.
     */
    private void loadPartsList() {

        inventorySubscription = repository.partListSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object partListResponse) {

                AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
                PartParcel response = (PartParcel) partListResponse;
                showContent();

                // An empty model number still falls through to build rows and an adapter below;
                // only the content is hidden.
                if(response.partInfo.modelNumber.length() == 0){

                    String noPartsList = getResources().getString(R.string.error_no_parts_list);

                    errorText.setText(noPartsList);
                    errorMessageContainer.setVisibility(View.VISIBLE);
                    hideContent();

                } else if(!response.partInfo.modelNumber
                        .equalsIgnoreCase(criteria)){

                    String differentWarning = String.format(AppUtils.getLocale(context)
                            , getResources().getString(R.string.different_model_number_warning_with_arguments)
                            , criteria, response.partInfo.modelNumber);

                    errorText.setText(differentWarning);
                    errorMessageContainer.setVisibility(View.VISIBLE);

                    attachScrollListener();

                }

                showModelInfo(response);
                updateDocumentsLink(response);
                ArrayList<PartBase> rows = buildRows(response);
                // The dialog is offered only when e-commerce is allowed, the parts list is visible
                // and there is at least one row.
                if(AppServiceLocator.getInstance().getTokenService(context).isEcommerceAllowed()) {

                    if (!rows.isEmpty() && partsListVisible) {

                        showAddToCartDialog(rows);

                    }

                }
                // A new adapter is made for every response, and the four listeners are subscribed
                // to its streams.
                partsAdapter = new ProductResultAdapter2(context
                        , rows);

                partsAdapter.cartClicks.subscribe(rowClickListener);
                partsAdapter.swipeClicks.subscribe(addToCartListener);
                partsAdapter.categoryToggles.subscribe(rangeListener);
                partsAdapter.filterSubject.subscribe(entitlementListener);

                partsListView.setAdapter(partsAdapter);
                // The rows are stored before positionHeaders and requestParts run.
                // partsListResponse is stored after requestParts, which uses its own argument.
                partsListRows = rows;
                positionHeaders(loadFailed);
                requestParts(response, rows);
                partsListResponse = response;
                waitForLayout();
                addToCartShown = false;

            }

        });

        // A failure delivers a message string. The search area is hidden, the message replaces the
        // model line, and loadFailed makes later header positioning add twice the tab height.
        partsFailureSubscription = repository.partListErrorSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object error) {

                AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
                String errMsg = (String) error;

                logger.log("PartsList request failure", 'e', errMsg);

                rootView.findViewById(R.id.ll_parts_list_search_component_container)
                        .setVisibility(View.GONE);
                loadFailed = true;
                modelInfoText.setText(errMsg);
                waitForLayout();
                addToCartShown = false;

            }

        });

    }

    /**
     * Shows an unauthorized-add toast for a connection error. The handler unsubscribes itself on
     * the first error, and subscribeItemAdded also removes it on success.
     */
    private void subscribeUnauthorizedAdd(){

        unauthorizedSubscription =
                inventoryRepo
                        .connectionErrorSubject
                        .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new rx.functions.Action1() {
                            @Override
                            public void call(Object error) {

                                onError((Throwable) error);

                            }

                            public void onError(Throwable error) {

                                AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
                                unauthorizedSubscription.unsubscribe();
                                String couldntAdd = context.getResources()
                                        .getString(R.string.could_not_add_item_unauthorized);
                                Toast errorNotice = Toast.makeText(context
                                        , couldntAdd, Toast.LENGTH_SHORT);
                                errorNotice.show();

                            }

                        });

    }

    /**
     * Shows a could-not-add toast on the first add-to-cart error, then unsubscribes itself; a
     * success removes it too.
     */
    private void subscribeAddFailure(){

        addFailureSubscription =
                inventoryRepo
                        .addToCartErrorSubject
                        .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new rx.functions.Action1() {
                            @Override
                            public void call(Object error) {

                                onError((Throwable) error);

                            }

                            public void onError(Throwable error) {

                                AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
                                addFailureSubscription.unsubscribe();
                                String couldntAdd = context.getResources()
                                        .getString(R.string.could_not_add_item);
                                Toast errorNotice = Toast.makeText(context
                                        , couldntAdd, Toast.LENGTH_SHORT);
                                errorNotice.show();

                            }

                        });

    }

    /**
     * On a successful add, shows a toast, removes all three handlers subscribed for this tap and
     * refreshes the cart count. addToCartListener subscribes all three before sending the request,
     * so none of these fields is null here.
     */
    private void subscribeItemAdded(){

        itemAddedSubscription =
                inventoryRepo
                        .addToCartSubject
                        .subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new rx.functions.Action1<Object>() {
                            @Override
                            public void call(Object response) {

                                AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
                                String couldntAdd = context.getResources().getString(R.string.item_added_success);
                                Toast errorNotice = Toast.makeText(context, couldntAdd, Toast.LENGTH_SHORT);
                                errorNotice.show();
                                itemAddedSubscription.unsubscribe();
                                addFailureSubscription.unsubscribe();
                                unauthorizedSubscription.unsubscribe();
                                inventoryRepo.updateShoppingCartItemsCount();

                            }

                        });

    }

    /**
     * Hides the product info, search and inventory header; used when the response has no parts
     * list.
     */
    private void hideContent() {

        rootView.findViewById(R.id.ll_parts_list_product_info_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_parts_list_search_component_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.rl_inventory_header_container).setVisibility(View.GONE);

    }

    /**
     * Also hides the banner, so each new response starts without the previous message.
     */
    private void showContent() {

        errorMessageContainer.setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_parts_list_product_info_container).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.ll_parts_list_search_component_container).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.rl_inventory_header_container).setVisibility(View.VISIBLE);

    }

    /**
     * Requests stock and price for the current page of rows, or for all rows after a branch
     * change. It does nothing while no response has been loaded, for example when a retry is
     * tapped after a failed list request. currentItems starts empty and is handed to
     * getResultNames with the rows; the appliers later update the selections it holds.
     */
    private void requestParts(PartParcel response, ArrayList<PartBase> rows) {

        if (response != null) {

            currentItems = new ArrayList<>();

            partNumbers = AvailabilityHelper.getResultNames(rows, currentItems);

            if (partNumbers != null) {

                String[] currentPartNumbers = partNumbers;
                if(!branchChanged) {
                    // The slice is chosen by pageCount, the number of inventory responses so far,
                    // so each request passes the index after the pages already received.
                    currentPartNumbers = AppUtils.getPageSlice(pageCount, partNumbers);
                }

                if (currentPartNumbers != null) {

                    // One page is registered before the requests go out, so the handlers are
                    // subscribed when the responses arrive.
                    subscribeInventory(1);
                    fetchInventory(currentPartNumbers);
                    UserController settings = AppServiceLocator.getInstance().getTokenService(getActivity());
                    // The account number is passed as the pricing unit.
                    fetchPricing(currentPartNumbers, settings.getAccountNumber().intValue());

                }

            }

        }

    }

    /**
     * The link shows only when the parts list is visible and the part info has documents.
     */
    private void updateDocumentsLink(PartParcel response) {

        if(!partsListVisible){

            documentsLinkContainer.setVisibility(View.GONE);
            return;

        }

        if (response.partInfo.hasDocuments) {
            documentsLinkContainer.setVisibility(View.VISIBLE);
        } else {
            documentsLinkContainer.setVisibility(View.GONE);
        }

        waitForLayout();

    }

    /**
     * Offers the part names from an entitlement error as a single-choice list that cannot be
     * dismissed. Choosing one makes it the new criteria, resets pageCount and requests that part
     * list, whose response comes back through loadPartsList. The dialog is built inside
     * runOnUiThread because dialogs must be shown from the UI thread.
     */
    private void showEntitlementDialog(final List<String> entitledItems) {

        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {

                String entitlementTitle = getActivity().getResources()
                        .getString(R.string.entitlement_pop_up_title);

                MaterialDialog.Builder entitlementDialog = new MaterialDialog.Builder(getActivity())
                        .title(entitlementTitle)
                        .items(entitledItems)
                        .cancelable(false);

                // An index of -1 preselects no item.
                entitlementDialog.itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {

                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
                        criteria = text.toString();
                        pageCount = 0;
                        repository.requestPartList(criteria);
                        return true;

                    }

                });

                entitlementDialog.show();

            }

        });

    }

    /**
     * Records visibility and subscribes to entitlement errors when the fragment is shown. It then
     * combines visibility with built rows so the add-to-cart dialog appears once.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);
        userVisible = isVisibleToUser;
        if(isVisibleToUser){
            subscribeBranchSelection();
        }

        // defer reads userVisible when the observable is subscribed, not when it is built, so the
        // combination uses the value at that moment.
        userVisibleSubject = rx.Observable
                .defer(new rx.functions.Func0() {

                    @Override
                    public Object call() {
                        return rx.Observable.just(Boolean.valueOf(userVisible));
                    }
                });

        if(partsListObservable != null) {
            if (visibilitySubscription != null) visibilitySubscription.unsubscribe();
            // combineLatest emits only after partsListObservable delivers rows, and each new list
            // is checked again. The dialog shows only if the fragment is visible, e-commerce is
            // allowed, rows exist and no dialog was shown for this load. Any earlier combination
            // is dropped first, so at most one runs.
            visibilitySubscription = rx.Observable
                    .combineLatest(userVisibleSubject, partsListObservable, new rx.functions.Func2<Boolean, ArrayList<PartBase>, Boolean>() {
                        @Override
                        public Boolean call(Boolean first, ArrayList<PartBase> second) {
                            boolean canEcommerce = AppServiceLocator.getInstance().getTokenService(context).isEcommerceAllowed();
                            if (first && canEcommerce && !second.isEmpty() && !addToCartShown) {
                                showAddToCartDialog(second);
                            }
                            return first;
                        }
                    })
                    .subscribe();
        }

    }

    /**
     * Subscribes to HTTP errors of the part-list request. Each error shows the entitlement dialog
     * with the part names extracted from it and sets addToCartShown so the visibility combination
     * skips its dialog. Any earlier subscription is dropped first, since onResume and
     * setUserVisibleHint can both call this.
     */
    private void subscribeBranchSelection(){

        if (branchSubscription != null) branchSubscription.unsubscribe();

        branchSubscription =
                repository
                        .partListHttpErrorSubject
                        .subscribe(new rx.functions.Action1<Object>() {
                            @Override
                            public void call(Object error) {

                                AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
                                ErrorResponse errorResponse = (ErrorResponse) error;
                                List<String> partNames = repository.extractPartNames(errorResponse);
                                showEntitlementDialog(partNames);
                                addToCartShown = true;

                            }

                        });

    }

    /**
     * Groups parts into a critical category, named categories and plain rows. For CE and PP with a
     * non-empty list, a BOM category holding every part is created first, so it comes before the
     * named categories in the map's insertion order. A part can appear in several groups. Example
     * for CE, with A critical in Motor and B uncategorized: Critical(1), A, BOM(2), A, B,
     * Motor(1), A, then a visible B.
     */
    private ArrayList<PartBase> buildRows(PartParcel parcel) {

        ArrayList<PartBase> rows = new ArrayList<>();

        LinkedHashMap<String, ArrayList<PartItem>> categorizedParts = new LinkedHashMap<>();
        LinkedHashMap<String, ArrayList<PartItem>> criticalPart = new LinkedHashMap<>();
        ArrayList<PartItem> uncategorizedParts = new ArrayList<>();

        if((AppConfig.BUSINESS_UNIT.equalsIgnoreCase(Region.CE.toString())
                || AppConfig.BUSINESS_UNIT.equalsIgnoreCase(Region.PP.toString()))
                && !parcel.partInfo.partsList.isEmpty()) {

            categorizedParts.put("BOM", new ArrayList<PartItem>());

        }


        for (PartItem item : parcel.partInfo.partsList) {

            // Critical items are copied into the critical group and still go on to BOM and their
            // own category below.
            if (item.isCritical == true) {

                if(criticalPart.containsKey("criticalParts")){

                    ArrayList<PartItem> part = criticalPart.get("criticalParts");
                    part.add(item);

                } else {

                    ArrayList<PartItem> part = new ArrayList<>();
                    part.add(item);

                    criticalPart.put("criticalParts", part);

                }

            }

            if(categorizedParts.containsKey("BOM")){

                ArrayList<PartItem> bomCategory = categorizedParts.get("BOM");
                bomCategory.add(item);

            }

            String category = item.partCategory;
            // An empty category sends the part to the uncategorized rows, which get no header.
            if (!category.equals("")) {

                if (categorizedParts.containsKey(category)) {

                    categorizedParts.get(category).add(item);

                } else {

                    ArrayList<PartItem> list = new ArrayList<>();
                    list.add(item);
                    categorizedParts.put(category, list);

                }

            } else {

                uncategorizedParts.add(item);

            }

        }

        if (criticalPart.size() > 0) {

            ArrayList<PartItem> critical = criticalPart.get("criticalParts");
            // The critical header's close stream scrolls the list. Its rows start hidden and are
            // opened through the header's openSubject.
            ExpandablePart categoryRow = new ExpandablePart(ProductItemType.CATEGORY, critical.size()
                    , context.getString(R.string.critical_parts), false);
            rows.add(categoryRow);
            categoryRow.closeSubject.subscribe(scrollListener);
            for (PartItem row: critical) {

                PartSelection selection = new PartSelection(ProductItemType.RESULT, row);
                selection.visible = false;
                categoryRow.openSubject.subscribe(selection.onToggle);
                rows.add(selection);

            }

        }

        if (categorizedParts.size() > 0) {

            Set<String> keySet = categorizedParts.keySet();
            int index = 0;
            for (String category : keySet) {

                ArrayList<PartItem> categoryRows = categorizedParts.get(category);
                ExpandablePart categoryRow = new ExpandablePart(ProductItemType.CATEGORY, categoryRows.size(), category, false);
                rows.add(categoryRow);
                for(PartItem row : categoryRows) {

                    PartSelection selection = new PartSelection(ProductItemType.RESULT, row);
                    categoryRow.openSubject.subscribe(selection.onToggle);
                    selection.visible = false;
                    rows.add(selection);

                }
                // Only the last category's header scrolls the list on close.
                if(index == keySet.size() - 1){

                    categoryRow.closeSubject.subscribe(scrollListener);

                }
                index++;

            }

        }

        if (uncategorizedParts.size() > 0) {

            for (PartItem part : uncategorizedParts) {

                // Uncategorized rows keep their default visibility and have no header to toggle
                // them.
                rows.add(new PartSelection(ProductItemType.RESULT, part));

            }

        }

        return rows;

    }

    /**
     * Adds one unit of the swiped row to the cart. The position indexes the adapter's visibleItems
     * and must point at a PartSelection. The three result handlers are subscribed before the
     * request, and the menu service view is shown until one of them hides it.
     */
    private rx.functions.Action1 addToCartListener = new rx.functions.Action1() {

        @Override
        public void call(Object obj) {

            Integer position = (Integer) obj;
            PartSelection selection = (PartSelection) partsAdapter.visibleItems.get(position);
            subscribeItemAdded();
            subscribeAddFailure();
            subscribeUnauthorizedAdd();
            AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());

            DefaultProductDescriber parser = new DefaultProductDescriber();
            String productId = parser.getProductId(selection);
            HashMap<String, String> params = RequestParamsBuilder
                    .buildRequestParams(settings, productId, "1");
            inventoryRepo.addProductToShoppingCart(params);

        }

    };

    /**
     * Handles a row tap, checking in this order. A product id with stock above zero opens details.
     * Otherwise a part with supersedes requests its history and opens details in supersedes mode.
     * Otherwise any product id opens details, and failing that a dialog says there is no number.
     * Example: a product id present, stock 0 and supersedes true take the second branch.
     */
    private rx.functions.Action1 rowClickListener = new rx.functions.Action1() {

        @Override
        public void call(Object obj) {

            Integer position = (Integer) obj;
            PartSelection selection = (PartSelection) partsAdapter.visibleItems.get(position);
            if (!selection.item.productId.equals("")
                    && selection.model != null
                    && selection.model.totalQtyAvailable.intValue() > 0) {
                openProductDetails(selection.item.productId, "productDetails");
            } else if (selection.item.hasSupersedes) {
                PartsRepository repository = AppServiceLocator
                        .getInstance().getNotificationService(context);
                repository.requestSupersedesHistory(selection.item.partNumber);
                openProductDetails("", "productDetailsSupersedes");
            } else if (!selection.item.productId.equals("")){
                openProductDetails(selection.item.productId, "productDetails");
            } else {
                MaterialDialog.Builder noFinancialDialog = new MaterialDialog
                        .Builder(context)
                        .content(R.string.search_no_heiler_number)
                        .positiveText(android.R.string.ok);
                noFinancialDialog.show();
            }

        }

    };

    /**
     * A toggle delivers a pair of start index and row count, which loadRange uses.
     */
    private rx.functions.Action1 rangeListener = new rx.functions.Action1() {

        @Override
        public void call(Object obj) {

            Pair<Integer, Integer> pair = (Pair<Integer, Integer>) obj;
            int start = pair.first;
            int end = pair.second;
            loadRange(start, end);

        }

    };

    /**
     * Copies the emitted rows because filterAndLoad removes rows from its list in place.
     */
    private rx.functions.Action1 entitlementListener = new rx.functions.Action1() {

        @Override
        public void call(Object obj) {

            List<PartBase> rows = (List<PartBase>) obj;
            ArrayList<PartBase> rowArray = new ArrayList<>(rows);
            filterAndLoad(rowArray);

        }

    };

    /**
     * When a category closes, scrolls by the scroll Y plus the first child's height over 2000 ms.
     * The scroll is posted to the UI thread because it moves views.
     */
    rx.functions.Action1<? super Integer> scrollListener = new rx.functions.Action1<Object>() {

        @Override
        public void call(Object obj) {

            getActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    partsListView.smoothScrollBy(partsListView.getScrollY() + partsListView.getChildAt(0).getHeight(), 2000);

                }

            });

        }

    };

    /**
     * The second value is a count. Example: a header at 4 with 3 rows gives subList(5, 8), which
     * is rows 5 to 7 after the header. The sub-list is copied because filterAndLoad removes from
     * it.
     */
    private void loadRange(int first, int last) {

        List<PartBase> selections = partsAdapter.visibleItems.subList(first + 1, last + (first + 1));
        ArrayList<PartBase> selectionList = new ArrayList<>(selections);
        filterAndLoad(selectionList);

    }

    /**
     * Requests stock and price for a chosen set of rows in one burst, all pages at once, instead
     * of following scroll paging.
     */
    private void filterAndLoad(ArrayList<PartBase> rows) {
        // Rows are removed in place while looping, so i is stepped back after each removal to
        // recheck the element that shifted into slot i. A row is kept only if it has a non-empty
        // itemId, a model and a totalQtyAvailable below zero. Every row must be a PartSelection.
        for(int i = 0; i < rows.size(); i++) {
            if (((PartSelection) rows.get(i)).item.itemId == null
                    || ((PartSelection) rows.get(i)).item.itemId.isEmpty()
                    || ((PartSelection) rows.get(i)).model == null
                    || ((PartSelection) rows.get(i)).model.totalQtyAvailable.intValue() >= 0) {
                rows.remove(i);
                i--;
            }
        }

        currentItems = new ArrayList<>();

        partNumbers = AvailabilityHelper.getResultNames(rows, currentItems);

        if (partNumbers != null) {

            String[] currentPartNumbers = null;

            if (partNumbers != null && partNumbers.length > 0) {

                // This local count shadows the field, so the loop leaves scroll paging alone,
                // though each response still raises the field. Example: 60 part numbers give 60 %
                // 25 = 10, so 60 / 25 + 1 = 3 pages.
                int pageCount;
                if (partNumbers.length % 25 == 0) {

                    pageCount = partNumbers.length / 25;

                } else {

                    pageCount = (partNumbers.length / 25) + 1;

                }

                int currentPage = 0;
                // Sends one inventory request and one pricing request per page. The handlers are
                // subscribed once before the requests and unsubscribe after the last response.
                subscribeInventory(pageCount);
                while (pageCount > 0) {

                    // Pages are taken from index 0, whatever the field pageCount is.
                    currentPartNumbers = AppUtils.getPageSlice(currentPage, partNumbers);
                    fetchInventory(currentPartNumbers);
                    UserController settings = AppServiceLocator.getInstance().getTokenService(getActivity());
                    fetchPricing(currentPartNumbers, settings.getAccountNumber().intValue());
                    pageCount--;
                    currentPage++;

                }

            }

        }

    }

    /**
     * Stores the response, counts one more page received and fills in the models of currentItems.
     */
    private rx.functions.Action1<Object> inventorySuccessHandler = new rx.functions.Action1<Object>() {

        @Override
        public void call(Object obj) {

            inventory = (AvailabilityResponse) obj;
            // Raising pageCount moves the scroll threshold 25 rows further and makes the next
            // requestParts pass the following page index.
            pageCount = pageCount + 1;
            applyInventory(inventory);
            // The subscription ends with the last response awaited. The next request subscribes
            // again through requestParts or filterAndLoad.
            if (--pendingInventory <= 0) unsubscribeInventory();

        }

    };

    /**
     * Logs the failure, shows the retry banner and applies an empty availability response.
     * pageCount is not raised, so scroll paging stays blocked until a retry succeeds.
     */
    private rx.functions.Action1<Object> inventoryFailureHandler = new rx.functions.Action1<Object>() {

        @Override
        public void call(Object obj) {

            Exception e = (Exception) obj;
            logger.log("partsListFragment", 'e', "InventoryFailureHandler: " + e.getMessage());
            showInventoryError();
            waitForLayout();
            inventory = new AvailabilityResponse();
            applyInventory(inventory);
            if (--pendingInventory <= 0) unsubscribeInventory();

        }

    };

    /**
     * Stores the prices and applies them to currentItems.
     */
    private rx.functions.Action1<Object> pricingSuccessHandler = new rx.functions.Action1<Object>() {

        @Override
        public void call(Object obj) {

            pricing = (PriceResponse) obj;
            applyPricing(pricing);
            if (--pendingPricing <= 0) unsubscribePricing();

        }

    };

    /**
     * Only logs; prices already on the rows stay as they were.
     */
    private rx.functions.Action1<Object> pricingFailureHandler = new rx.functions.Action1<Object>() {

        @Override
        public void call(Object obj) {

            Exception e = (Exception) obj;
            logger.log("partsListFragment", 'e', "PricingFailureHandler: " + e.getMessage());
            if (--pendingPricing <= 0) unsubscribePricing();

        }

    };

    /**
     * Asks for available stock at the user's branch and last location. With no part numbers, the
     * last inventory is emitted again so the handler still counts the page down. If none was
     * cached, nothing is emitted and the count stays up.
     */
    private void fetchInventory(String[] partList) {

        String[] statusTypes = new String[]{StockStatus.AVAILABLE.toString()};

        if (partList.length > 0) {

            Location location = AppServiceLocator.getInstance().getAppSettings(getActivity()).getLastLocation();
            String branchId = (String) AppServiceLocator.getInstance().getCartService(context)
                    .getBranchSettings().get("my_branch_id");
            String[] branchArray = new String[]{branchId};
            inventoryRepo.requestProductInventory(location, branchArray, partList
                    , statusTypes, false, true);

        } else {

            if (inventory != null) {

                inventoryRepo.inventorySubject.onNext(inventory);

            }

        }

    }

    /**
     * Runs only when e-commerce is allowed, matching subscribeInventory, which counts pricing only
     * then.
     */
    private void fetchPricing(String[] partList, long unit) {

        if(settings.isEcommerceAllowed()) {
            String branchId = (String) AppServiceLocator.getInstance().getCartService(context)
                    .getBranchSettings().get("my_branch_id");
            if (partList.length > 0) {

                inventoryRepo.requestProductPricing(branchId, partList, unit);

            } else {

                if (pricing != null) {

                    inventoryRepo.pricingSubject.onNext(pricing);

                }

            }
        }

    }

    /**
     * Example: with nothing pending, subscribeInventory(3) subscribes and sets the count to 3. A
     * call with 1 before those responses arrive raises it to 4 without subscribing again.
     */
    public void subscribeInventory(int pages) {

        // One subscription serves all responses still awaited; each request adds its pages.
        if (pendingInventory <= 0) {
            inventorySuccessSubscription = inventoryRepo.inventorySubject.subscribe(inventorySuccessHandler);
            inventoryFailureSubscription = inventoryRepo.inventoryErrorSubject.subscribe(inventoryFailureHandler);
        }
        pendingInventory += pages;
        if(settings.isEcommerceAllowed()) {
            if (pendingPricing <= 0) {
                pricingSuccessSubscription = inventoryRepo.pricingSubject.subscribe(pricingSuccessHandler);
                pricingFailureSubscription = inventoryRepo.pricingErrorSubject.subscribe(pricingFailureHandler);
            }
            pendingPricing += pages;
        }

    }

    /**
     * Ends both inventory handler subscriptions. The pending count is left as it is, which is zero
     * or below when the handlers call this.
     */
    public void unsubscribeInventory() {

        if (inventorySuccessSubscription != null)
            inventorySuccessSubscription.unsubscribe();
        if (inventoryFailureSubscription != null)
            inventoryFailureSubscription.unsubscribe();

    }

    /**
     * Ends both pricing handler subscriptions and leaves pendingPricing as it is.
     */
    public void unsubscribePricing() {

        if (pricingSuccessSubscription != null)
            pricingSuccessSubscription.unsubscribe();
        if (pricingFailureSubscription != null)
            pricingFailureSubscription.unsubscribe();

    }

    /**
     * Keys availabilities by itemId, with a later duplicate replacing an earlier one. Each current
     * selection then gets the entry whose key equals its trimmed itemId; selections with no entry
     * keep their previous model.
     */
    private void applyInventory(AvailabilityResponse inventory) {

        LinkedHashMap<String, ItemAvailability> mapping = new LinkedHashMap<>();

        for (int i = 0; i < inventory.availabilities.size(); i++) {

            mapping.put(inventory.availabilities.get(i).itemId, inventory.availabilities.get(i));

        }

        for (int i = 0; i < currentItems.size(); i++) {

            if (mapping.get(currentItems.get(i).item.itemId.trim()) != null) {

                currentItems.get(i).setModel(mapping.get(currentItems.get(i).item.itemId.trim()));

            }

        }

    }

    /**
     * Keys prices by itemId, with a later duplicate replacing an earlier one. Each current
     * selection whose trimmed itemId matches a key gets that price through setSelection; the
     * others keep theirs.
     */
    private void applyPricing(PriceResponse pricing) {

        LinkedHashMap<String, PriceInfo> pricingMap = new LinkedHashMap<>();

        for (int i = 0; i < pricing.prices.size(); i++) {

            pricingMap.put(pricing.prices.get(i).itemId, pricing.prices.get(i));

        }

        for (int i = 0; i < currentItems.size(); i++) {

            if (pricingMap.get(currentItems.get(i).item.itemId.trim()) != null) {

                currentItems.get(i).setSelection(pricingMap.get(currentItems.get(i).item.itemId.trim()));

            }

        }

    }

    /**
     * Ends the load, error, entitlement and visibility subscriptions.
     */
    private void unsubscribeAll() {

        if (inventorySubscription != null) inventorySubscription.unsubscribe();
        if (partsFailureSubscription != null) partsFailureSubscription.unsubscribe();
        if(branchSubscription != null){
            // The entitlement error subject is replaced with a new BehaviorSubject that holds no
            // value, so a later subscribeBranchSelection does not receive an error kept from
            // before the pause.
            repository.partListHttpErrorSubject = rx.subjects.BehaviorSubject.create();
            branchSubscription.unsubscribe();
            repository.partListHttpErrorSubject = rx.subjects.BehaviorSubject.create();
        }
        if (visibilitySubscription != null) visibilitySubscription.unsubscribe();

    }

    /**
     * Runs positionHeaders once on the next layout pass, when view heights are measured, then
     * removes the listener. API 16 added removeOnGlobalLayoutListener; earlier versions use the
     * older name.
     */
    private void waitForLayout() {

        rootView.getViewTreeObserver().addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                positionHeaders(loadFailed);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                } else {

                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                }

            }

        });

    }

    /**
     * Lays out the header area from measured heights. The collapsible container gets a top margin
     * of the tab bar height, the top space gets that margin plus the container's height, and the
     * sticky placeholder matches the inventory header's height. Example: a tab of 48 and a
     * container of 200 give a margin of 48 and a space of 248; after a failed load they are 144
     * and 344.
     */
    private void positionHeaders(boolean addHeight) {

        // The tab bar is looked up from the top of the view hierarchy, outside this fragment's
        // layout, and stays null when absent.
        tabLayout = (TabLayout)rootView.getRootView().findViewById(R.id.sliding_tabs);
        int adjustment = tabLayout != null ? tabLayout.getHeight() : 0;
        if (addHeight && adjustment > 0) {
            adjustment += (adjustment * 2);
        }
        LinearLayout collapsableContainer = (LinearLayout) rootView.findViewById(R.id.ll_parts_list_collapsable_container);
        LinearLayout.LayoutParams collapsableContainerParams = (LinearLayout.LayoutParams) collapsableContainer.getLayoutParams();
        collapsableContainerParams.setMargins(collapsableContainerParams.leftMargin, adjustment,
                collapsableContainerParams.rightMargin, collapsableContainerParams.bottomMargin);
        collapsableContainer.setLayoutParams(collapsableContainerParams);
        // getHeight returns the height from the last layout, before the new margin takes effect.
        adjustment += collapsableContainer.getHeight();

        topSpace = (Space) rootView.findViewById(R.id.sp_top_space);
        ViewGroup.LayoutParams topSpaceParams = topSpace.getLayoutParams();
        topSpaceParams.height = adjustment;
        topSpace.setLayoutParams(topSpaceParams);

        int placeholderHeight = inventoryHeaderContainer.getHeight();
        ViewGroup.LayoutParams placeholderParams = stickyPlaceholder.getLayoutParams();
        placeholderParams.height = placeholderHeight;
        stickyPlaceholder.setLayoutParams(placeholderParams);

    }

    /**
     * Shows the add-to-cart dialog for the first part row. For CE and PP, buildRows puts a
     * category header at index 0, either Critical or BOM, so index 1 is the first part. The
     * visibility combination is ended once the dialog is shown.
     */
    private void showAddToCartDialog(ArrayList<PartBase> rows){

        String message, title;

        if(AppConfig.BUSINESS_UNIT.equalsIgnoreCase(Region.CE.toString())
                || AppConfig.BUSINESS_UNIT.equalsIgnoreCase(Region.PP.toString())) {

            PartSelection selection = (PartSelection) rows.get(1);
            title = selection.item.partNumber;
            message = AppUtils.formatIndentedText(selection.item.partDescription);

        } else {

            PartSelection selection = (PartSelection) rows.get(0);
            title = selection.item.partNumber;
            message = AppUtils.formatIndentedText(selection.item.partDescription);

        }

        // Skipped when the fragment is detached, since getActivity() is then null.
        if(getActivity() != null && getActivity().getSupportFragmentManager() != null){

            AddToCartDialogFragment addToCartDialog =
                    AddToCartDialogFragment.newInstance(title, message, "addToCartPartsSearch");
            addToCartDialog.show(getActivity().getSupportFragmentManager(), "addToCartPartsSearch");
            if(visibilitySubscription != null) {
                visibilitySubscription.unsubscribe();
            }
        }

    }

}
