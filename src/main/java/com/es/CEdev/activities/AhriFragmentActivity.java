/*
 * Screen for AHRI searches, hosting a system-needs fragment and a match-results fragment in one
 * frame. onCreate takes the start screen, product and any results from the intent extras or from
 * saved state, creates both fragments and shows one of them. When a fragment reports through
 * resolveColor, the activity subscribes its handlers to that fragment's subjects and sets the
 * toolbar flags. Results go through applySearchResults: it collects item keys, subscribes to the
 * product service's inventory and pricing subjects and requests both. The success handlers then
 * write each response into the matching result items. Filtering runs in FilterActivity, with the
 * results passed both ways through the session manager.
 */
package com.es.CEdev.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.controller.ProductDetailsController;
import com.es.CEdev.controller.SearchController;
import com.es.CEdev.fragments2.AhriSystemNeedsFragment;
import com.es.CEdev.fragments2.MatchupResultsFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.enums.StockStatus;
import com.es.CEdev.models.product.availability.AvailabilityResponse;
import com.es.CEdev.models.partlookup.parcel.ItemSelection;
import com.es.CEdev.models.partlookup.parcel.ItemSpecs;
import com.es.CEdev.models.partlookup.parcel.ProductBundle;
import com.es.CEdev.models.partlookup.parcel.ProductDetails;
import com.es.CEdev.models.partlookup.parcel.ProductDetailsAirflow;
import com.es.CEdev.models.product.pricing.PriceResponse;
import com.es.CEdev.models.product3.Product;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AvailabilityHelper;
import com.es.CEdev.utils.StoragePermissionHelper;

import rx.subjects.PublishSubject;
import rx.Subscription;
import rx.functions.Action1;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * AHRI search activity
 */
public class AhriFragmentActivity extends MainActivity implements ResponseListener {

    /**
     * Sends filtered result bundles from onActivityResult to the match fragment's
     * searchResultAction, which resolveColor subscribes.
     */
    public PublishSubject<Object> searchResultSubject = PublishSubject.create();
    /**
     * Filter selection returned by FilterActivity, kept sorted by key; it is set back to null
     * whenever a new result bundle arrives.
     */
    TreeMap<String, HashSet<String>> selectedFilters;
    /**
     * Subscribed to the match fragment's priceSubject, so matchSubscription is set and can be
     * unsubscribed in onFailure.
     */
    private Action1 noopAction = new Action1() {
        @Override
        public void call(Object o) {
        }
    };
    /**
     * Runs when the system-needs fragment emits results: it sets the flags for the match screen,
     * refreshes the menu items and replaces the fragment without animation.
     */
    private Action1 showMatchResultsAction = new Action1() {
        @Override
        public void call(Object o) {
            showCart = false;
            matchResultsMode = true;
            showGuestHeader();
            switchFragment("ahriMatchResults", false);
        }
    };
    /**
     * Runs when the system-needs view is ready; it only updates the flags and menu items and does
     * not change fragments.
     */
    private Action1 showSystemNeedsAction = new Action1() {
        @Override
        public void call(Object o) {
            matchResultsMode = false;
            showCart = true;
            showGuestHeader();
        }
    };
    /**
     * Returning false leaves the click unconsumed by this listener.
     */
    private MenuItem.OnMenuItemClickListener screenShareClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            StoragePermissionHelper.checkAndWriteFile(screenShareEnabled, activity2, screenshotFile, getString(R.string.ahri_screen_share_title), getString(R.string.ahri_screen_share_body));
            return false;
        }
    };
    private Subscription pricingSubscription, pricingErrorSubscription, searchResultsSubscription, systemNeedsSubscription, matchSubscription, resultsRefreshSubscription, filterSubscription, systemNeedsSearchSubscription;
    private String currentFragment;
    private Product productInfo;
    private SearchController repository;
    private ProductBundle searchResults;
    private File screenshotFile;
    /**
     * Counts inventory responses applied; resolveColor fetches results only while it is zero.
     */
    private int loadCount;
    /**
     * Items from the last applySearchResults call; the inventory and pricing handlers write into
     * these objects.
     */
    private ArrayList<ItemSelection> resultItems;
    private boolean screenShareEnabled;
    private Activity activity2 = this;
    private AvailabilityResponse inventoryResult;
    private PriceResponse pricingResult;
    /**
     * Sort clicks emit here, and resolveColor connects it to the match fragment's
     * sortToggleAction.
     */
    private PublishSubject<Object> refreshSubject = PublishSubject.create();
    /**
     * Receives an Exception from inventoryErrorSubject, logs it, shows a retry warning in the
     * match fragment and drops both inventory subscriptions.
     */
    private Action1<Object> inventoryFailureHandler = new Action1<Object>() {
        @Override
        public void call(Object o) {
            Exception e = (Exception) o;
            dataService.log("AhriFragmentActivity", 'e', "InventoryFailureHandler: " + e.getMessage());
            matchResultsFragment.showWarning(getResources().getString(R.string.product_retry_inventory));
            unsubscribeInventory();
        }
    };
    private Action1<Object> pricingFailureHandler = new Action1<Object>() {
        @Override
        public void call(Object o) {
            Exception e = (Exception) o;
            dataService.log("AhriFragmentActivity", 'e', "PricingFailureHandler: " + e.getMessage());
            matchResultsFragment.showWarning(getResources().getString(R.string.product_retry_pricing));
            unsubscribePricing();
        }
    };
    /**
     * Unsubscribes before applying, so only the first pricing response after each onDone reaches
     * applyPricing.
     */
    private Action1<Object> pricingSuccessHandler = new Action1<Object>() {
        @Override
        public void call(Object o) {
            pricingResult = (PriceResponse) o;
            unsubscribePricing();
            applyPricing(pricingResult);
        }
    };
    /**
     * Counts the response, applies it to resultItems, then drops both inventory subscriptions
     * until the next onDone.
     */
    private Action1<Object> inventorySuccessHandler = new Action1<Object>() {
        @Override
        public void call(Object o) {
            inventoryResult = (AvailabilityResponse) o;
            loadCount = loadCount + 1;
            applyInventory(inventoryResult);
            unsubscribeInventory();
        }
    };
    /**
     * A retry from the match fragment runs the full inventory and pricing fetch again for the
     * current results.
     */
    private Action1<Object> resultsRefreshHandler = new Action1<Object>() {
        @Override
        public void call(Object o) {
            applySearchResults(searchResults);
        }
    };
    /**
     * Takes a new result bundle, shows its item count in the title and clears the filter
     * selection, which belonged to the previous results.
     */
    private Action1<Object> searchResultsHandler = new Action1<Object>() {
        @Override
        public void call(Object o) {
            searchResults = (ProductBundle) o;
            updateDrawerBadge(searchResults.productDetails.size());
            selectedFilters = null;
        }
    };
    private MatchupResultsFragment matchResultsFragment;
    private AhriSystemNeedsFragment systemNeedsFragment;
    private Toolbar toolbar;
    private Subscription inventoryErrorSubscription;
    private Subscription searchSubscription, inventorySubscription;
    private ProductDetailsController productService;
    private boolean matchResultsMode = false;
    private boolean hasSearchResults = false;
    private FragmentManager fragmentManager;
    /**
     * Rebuilt by each show method before replaceFragment.
     */
    private FragmentTransaction transaction;

    @Override
    @SuppressLint("CommitTransaction")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent's activity field is used by the tutorial showcase in showGuestHeader.
        activity = this;
        menuHidden = false;
        toolbar = findViewById(getToolbarResId());
        initToolbar(toolbar);
        enableHomeAsUp();
        loadCount = 0;
        repository = AppServiceLocator.getInstance().getProductService(this);
        dataService = AppServiceLocator.getInstance().getAnalyticsService(this);
        productService = AppServiceLocator.getInstance().getOrderService(this);

        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();

        // Three cases: a fresh launch with extras, a fresh launch with empty extras (rejected), or
        // a re-created activity that reads the state saved in onSaveInstanceState. A fresh launch
        // must carry a "currentFragment" extra.
        if (getIntent().getExtras().isEmpty() == false && savedInstanceState == null) {
            if (getIntent().getExtras().getString("currentFragment") == null) {
                dataService.log("AhriFragmentActivity", 'e', "AhriFragmentActivity could not find currentFragment in Intent Extras.");
                throw new IllegalArgumentException("Activity extras does not include currentFragment");
            } else {
                currentFragment = getIntent().getExtras().getString("currentFragment");
                productInfo = getIntent().getExtras().getParcelable("productInfo");
                // Results passed in by certificate count as existing results; hasSearchResults
                // later sets the match fragment's hideTabs.
                ProductBundle certificateResult = getIntent().getExtras().getParcelable("searchResultsByCertificate");

                if(certificateResult != null)
                {
                    searchResults = certificateResult;
                    hasSearchResults = true;
                }
                // The match screen shows productInfo as its featured matchup, so it cannot open
                // without it.
                if (currentFragment.equalsIgnoreCase("ahriMatchResults") && productInfo == null) {
                    dataService.log("AhriFragmentActivity", 'e', "AhriFragmentActivity Intent Extras does not contains product info.");
                    throw new IllegalArgumentException("Activity can not find extras");
                }
            }
        } else if (getIntent().getExtras().isEmpty() && savedInstanceState == null) {
            dataService.log("AhriFragmentActivity", 'e', "AhriFragmentActivity Intent Extras were empty.");
            throw new IllegalArgumentException("Activity can not find extras");
        } else if (savedInstanceState != null) {
            currentFragment = savedInstanceState.getString("currentFragment");
            productInfo = savedInstanceState.getParcelable("productInfo");
            searchResults = savedInstanceState.getParcelable("searchResults");
            hasSearchResults = savedInstanceState.getBoolean("hasSearchResults");
        }

        // This first subscriber is dropped in onPause; onResume then subscribes
        // searchResultsHandler in its place.
        searchSubscription = repository.ahriProductsResult.subscribe(new Action1() {
            @Override
            public void call(Object o) {
                onSearchResults((ProductBundle) o);
            }

            public void onSearchResults(ProductBundle bundle) {
                searchResults = bundle;
                selectedFilters = null;
                updateDrawerBadge(searchResults.productDetails.size());
            }
        });
        // Creates both fragments; it must come before switchFragment, which hands them to
        // replaceFragment.
        setupMessageCenter();
        switchFragment(currentFragment, true);
    }

    /**
     * Records the tag in every case; a tag other than the two known ones changes no fragment.
     */
    private void switchFragment(String viewTag, Boolean animate)
    {
        currentFragment = viewTag;
        if(viewTag.equalsIgnoreCase("ahriSearchSystemNeeds"))
        {
            showSignedInHeader();
        }
        else if(viewTag.equalsIgnoreCase("ahriMatchResults"))
        {
            showMatchResultsFragment(animate);
        }
    }

    /**
     * Shows the system-needs fragment under the tag "AhriSearchSystemNeeds", always with
     * animation, and sets the flags for that screen.
     */
    @SuppressLint("CommitTransaction")
    private void showSignedInHeader() {
        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        showCart = true;
        matchResultsMode = false;
        showSort = false;
        replaceFragment(transaction, systemNeedsFragment, true, "AhriSearchSystemNeeds", R.id.frame_body);
    }

    /**
     * Passes the current results, product and tab flag to the match fragment before it is placed
     * in the frame.
     */
    @SuppressLint("CommitTransaction")
    private void showMatchResultsFragment(Boolean animate) {
        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();

        MatchupResultsFragment fragment = matchResultsFragment;
        fragment.hideTabs = hasSearchResults;

        fragment.lastResult = searchResults;

        fragment.featuredMatchup = productInfo;

        showCart = false;
        matchResultsMode = true;
        showSort = false;
        replaceFragment(transaction, fragment, animate, "AhriMatchResults", R.id.frame_body);
    }

    /**
     * Only the search, refresh and filter subscriptions end here; inventory and pricing
     * subscriptions stay until their handlers or onDone drop them.
     */
    @Override
    public void onPause() {
        super.onPause();
        searchSubscription.unsubscribe();

        if (resultsRefreshSubscription != null) {
            resultsRefreshSubscription.unsubscribe();
        }
        if (filterSubscription != null) {
            filterSubscription.unsubscribe();
        }
    }

    @Override
    public void onDestroy(){
        // finish runs before the parent's onDestroy.
        finish();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (searchSubscription.isUnsubscribed()) {
            // The subject replays its last value; the results already held are not taken again,
            // so a filtered selection survives the return from the filter screen.
            boolean held = repository.ahriProductsResult.hasValue() && repository.ahriProductsResult.getValue() == searchResults;
            searchSubscription = repository.ahriProductsResult.skip(held ? 1 : 0).subscribe(searchResultsHandler);
        }

        // Read again on every resume, so the share button uses the latest permission state.
        screenShareEnabled = AppServiceLocator.getInstance().getSessionManager().isStoragePermissionFirstRequest(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These four values are what onCreate reads back when savedInstanceState is present.
        super.onSaveInstanceState(outState);
        outState.putString("currentFragment", currentFragment);
        outState.putParcelable("productInfo", productInfo);
        outState.putParcelable("searchResults", searchResults);
        outState.putBoolean("hasSearchResults", hasSearchResults);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The menu items are set up by the parent's onCreateOptionsMenu, so the header is applied
        // only after that call.
        showGuestHeader();
        return true;
    }

    /**
     * Sets visibility from showCart, matchResultsMode and showSort; the actions call it again
     * after changing these flags.
     */
    private void showGuestHeader() {
        searchItem.setVisible(false);
        cartItem.setVisible(showCart);
        barcodeItem.setVisible(false);
        filterItem.setVisible(matchResultsMode);
        filterItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                openFilters();
                return false;
            }
        });
        sortItem.setVisible(showSort);
        sortItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Emits into refreshSubject, which reaches the match fragment's sortToggleAction once
                // resolveColor has subscribed it.
                refreshSubject.onNext(true);
                return false;
            }
        });

        if (matchResultsMode) {
            // Posted to the main thread's queue so the showcase runs after the current menu setup
            // returns; showOnce with key "tutorial_filter" limits it to one showing.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    com.github.florent37.tutoshowcase.TutoShowcase.from(activity).setContentView(R.layout.tutorial_ahri_filters).on(R.id.action_filter)
                            .addCircle().withBorder().showOnce("tutorial_filter");
                }
            });
        }

        if(showShare)
            shareItem.setOnMenuItemClickListener(screenShareClickListener);
    }


    @Override
    public void onBackPressed() {
        // Pops fragment back-stack entries before leaving the activity; the first screen's entry leaves it.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            super.onBackPressed();
        } else {
            // Uses the fragmentManager field, which each show method sets.
            fragmentManager.popBackStack();
        }
    }

    /**
     * New fragment instances are made on every onCreate, including when the activity is
     * re-created.
     */
    private void setupMessageCenter() {
        systemNeedsFragment = new AhriSystemNeedsFragment();
        matchResultsFragment = new MatchupResultsFragment();
    }

    /**
     * Does nothing without results. The results go to FilterActivity through the session manager,
     * and request code 1 is the code onActivityResult checks.
     */
    private void openFilters() {
        if (searchResults != null) {
            AppServiceLocator.getInstance().getSessionManager().saveAhriResults(this, searchResults);
            Bundle filterBundle = new Bundle();
            filterBundle.putSerializable("filtersSelected", selectedFilters);
            Intent startFilter = new Intent(this, FilterActivity.class);
            startFilter.putExtras(filterBundle);
            startActivityForResult(startFilter, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled filter screen or another request code leaves the results and selection as
        // they were.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Bundle filterBundle = data.getExtras();
            Bundle localBundle = (Bundle) filterBundle.get("filterReturn");
            Object selection = localBundle.get("filtersSelected");
            // The selection is replaced only when a HashMap comes back; otherwise the previous
            // selection stays.
            if (selection != null && selection instanceof HashMap) {
                selectedFilters = new TreeMap<String, HashSet<String>>((HashMap) selection);
            }

            // Filtered results come back through the session manager; an empty list is ignored, so
            // the title and items keep the earlier results. Otherwise the title count is set, the
            // fragment gets the bundle, and inventory and pricing are fetched for it.
            ProductBundle tmpResults = AppServiceLocator.getInstance().getSessionManager().getAhriResults(this);
            if (tmpResults != null && tmpResults.productDetails.size() > 0) {
                updateDrawerBadge(tmpResults.productDetails.size());
                searchResultSubject.onNext(tmpResults);
                applySearchResults(tmpResults);
            }
        }
    }

    /**
     * The caller tag chooses which fragment's subjects to connect, and sets the toolbar flags for
     * that screen.
     */
    @Override
    public void resolveColor(String caller){
        if(caller.equalsIgnoreCase("ahriSearchSystemNeeds"))
        {
            setToolbarTitle(getResources().getString(R.string.ahri_search_by_system_needs_page_header));
            showCart = true;
            matchResultsMode = false;
            showSort = false;

            systemNeedsSubscription = systemNeedsFragment.resultsSubject.subscribe(showMatchResultsAction);
            systemNeedsSearchSubscription = systemNeedsFragment.viewReadySubject.subscribe(showSystemNeedsAction);
        }
        else if(caller.equalsIgnoreCase("ahriMatchResults"))
        {
            showCart = false;
            matchResultsMode = true;
            showSort = false;

            matchSubscription = matchResultsFragment.priceSubject.subscribe(noopAction);
            resultsRefreshSubscription = matchResultsFragment.retrySubject.subscribe(resultsRefreshHandler);
            searchResultsSubscription = matchResultsFragment.resultSubject.subscribe(searchResultsHandler);
            filterSubscription = refreshSubject.subscribe(matchResultsFragment.sortToggleAction);
            searchResultSubject.subscribe(matchResultsFragment.searchResultAction);

            // Results are fetched only before the first inventory response; afterwards resultItems
            // already carry inventory data.
            if (loadCount == 0) {
                applySearchResults(searchResults);
            }
        }


    }

    /**
     * Drops the subscriptions that resolveColor made for the fragment named by the caller tag.
     */
    @Override
    public void onFailure(String caller) {
        if(caller.equals("ahriSearchSystemNeeds"))
        {
            systemNeedsSubscription.unsubscribe();
        }
        else if(caller.equalsIgnoreCase("ahriMatchResults"))
        {
            matchSubscription.unsubscribe();
            searchResultsSubscription.unsubscribe();
            resultsRefreshSubscription.unsubscribe();
        }
    }

    // Making ahri search inventory call
    private void fetchInventory(String[] results) {
        // Without a selected branch no inventory request is made. With one, the request covers
        // only the user's branch and the AVAILABLE stock status. The response arrives on
        // inventorySubject, handled by inventorySuccessHandler.
        if (AppServiceLocator.getInstance().getCartService(this).hasBranch()) {
            String[] branches = new String[]{(String) AppServiceLocator.getInstance().getCartService(this).getBranchSettings().get("my_branch_id")};
            String[] stockStatus = new String[]{StockStatus.AVAILABLE.toString()};
            Location deviceLocation = AppServiceLocator.getInstance().getAppSettings(this).getLastLocation();
            productService.requestProductInventory(deviceLocation, branches, results, stockStatus, false, true);

        }
    }

    /**
     * Example: a bundle whose items share two item numbers gives one key, since the keys are
     * gathered in a HashSet. resultItems is replaced even when there are no keys; in that case
     * nothing is requested.
     */
    private void applySearchResults(ProductBundle bundle) {
        Pair<HashSet<String>, ArrayList<ItemSelection>> allSearchResults = AvailabilityHelper.collectSearchKeys(bundle);
        resultItems = allSearchResults.second;
        Set<String> searchKeys = allSearchResults.first;
        String[] searchResultKeys = searchKeys.toArray(new String[searchKeys.size()]);
        if (searchResultKeys != null && searchResultKeys.length > 0) {
            // onDone subscribes before the requests go out, so a response that arrives at once
            // still reaches the handlers.
            onDone();
            if (searchResultKeys != null) {
                fetchInventory(searchResultKeys);
                // The token service's account number is passed on as loadInventory's long argument
                // for the pricing request.
                loadInventory(searchResultKeys, AppServiceLocator.getInstance().getTokenService(this).getAccountNumber());
            }
        }
    }

    /**
     * Drops the previous round's subscriptions first, so each subject has a single handler.
     * Pricing is subscribed only when e-commerce is allowed, the same condition loadInventory
     * checks before requesting prices.
     */
    public void onDone() {
        unsubscribeInventory();
        unsubscribePricing();
        inventorySubscription = productService.inventorySubject.subscribe(inventorySuccessHandler);
        inventoryErrorSubscription = productService.inventoryErrorSubject.subscribe(inventoryFailureHandler);

        if (sessionManager.isEcommerceAllowed()) {
            pricingSubscription = productService.pricingSubject.subscribe(pricingSuccessHandler);
            pricingErrorSubscription = productService.pricingErrorSubject.subscribe(pricingFailureHandler);
        }
    }

    /**
     * Requests prices for the given keys from the user's branch. With an empty key set, a held
     * pricingResult is emitted again on pricingSubject instead.
     */
    private void loadInventory(String[] set, long initRequestTime) {
        if (sessionManager.isEcommerceAllowed()) {
            String branchId = (String) AppServiceLocator.getInstance().getCartService(this).getBranchSettings().get("my_branch_id");
            if (set.length > 0) {
                productService.requestProductPricing(branchId, set, initRequestTime);
            } else {
                if (pricingResult != null) {
                    productService.pricingSubject.onNext(pricingResult);
                }
            }
        }

    }

    /**
     * Compares every availability with every item, for example 3 × 20 = 60 checks. The id match
     * ignores case. An item of any other type keeps key "" and can match only an empty id. When
     * two availabilities share an id, the later one wins.
     */
    private void applyInventory(AvailabilityResponse inventoryResult) {
        //Collect and apply overall inventory data
        for (int x = 0; x < inventoryResult.availabilities.size(); x++) {
            for (int y = 0; y < resultItems.size(); y++) {
                String compareKey = "";

                if (resultItems.get(y) instanceof ProductDetails) {
                    ProductDetails item = (ProductDetails) resultItems.get(y);
                    compareKey = item.itemNum;
                } else if (resultItems.get(y) instanceof ProductDetailsAirflow) {
                    ProductDetailsAirflow airflowItem = (ProductDetailsAirflow) resultItems.get(y);
                    compareKey = airflowItem.itemNum;
                } else if (resultItems.get(y) instanceof ItemSpecs) {
                    ItemSpecs itemSpecs = (ItemSpecs) resultItems.get(y);
                    compareKey = itemSpecs.mpn;
                }

                if (inventoryResult.availabilities.get(x).itemId.equalsIgnoreCase(compareKey)) {
                    // Every item whose key matches takes the availability, so duplicate keys all
                    // receive it.
                    resultItems.get(y).setModel(inventoryResult.availabilities.get(x));
                }
            }
        }
    }

    /**
     * Uses the same key rules as applyInventory but writes prices with setPart; for example 2
     * prices and 5 items make 10 checks.
     */
    private void applyPricing(PriceResponse pricingResult) {
        for (int x = 0; x < pricingResult.prices.size(); x++) {
            for (int y = 0; y < resultItems.size(); y++) {
                String compareKey = "";

                if (resultItems.get(y) instanceof ProductDetails) {
                    ProductDetails item = (ProductDetails) resultItems.get(y);
                    compareKey = item.itemNum;
                } else if (resultItems.get(y) instanceof ProductDetailsAirflow) {
                    ProductDetailsAirflow airflowItem = (ProductDetailsAirflow) resultItems.get(y);
                    compareKey = airflowItem.itemNum;
                } else if (resultItems.get(y) instanceof ItemSpecs) {
                    ItemSpecs itemSpecs = (ItemSpecs) resultItems.get(y);
                    compareKey = itemSpecs.mpn;
                }

                if (pricingResult.prices.get(x).itemId.equalsIgnoreCase(compareKey)) {
                    resultItems.get(y).setPart(pricingResult.prices.get(x));
                }
            }
        }
    }

    /**
     * The subscriptions are null until the first onDone, hence the checks.
     */
    private void unsubscribeInventory() {
        if (inventorySubscription != null)
            inventorySubscription.unsubscribe();

        if (inventoryErrorSubscription != null)
            inventoryErrorSubscription.unsubscribe();
    }

    private void unsubscribePricing() {
        if (pricingSubscription != null)
            pricingSubscription.unsubscribe();
        if (pricingErrorSubscription != null)
            pricingErrorSubscription.unsubscribe();
    }

    @Override
    public void onSignInStateChanged(Boolean isSignedIn) {
    }
    /**
     * Puts the count into the header string resource and shows the result as the toolbar title.
     */
    private void updateDrawerBadge(int count)
    {
        String format = String.format(getResources().getString(R.string.ahri_search_matchups_header), count);
        setToolbarTitle(format);
    }

    @Override
    protected int getToolbarResId() {
        return R.id.default_toolbar;
    }
}
