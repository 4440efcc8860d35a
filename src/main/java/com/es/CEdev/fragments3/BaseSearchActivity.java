/*
 * Runs a search screen whose behaviour is set by the searchMode string read from the launching
 * intent: products, parts lists, documents, AHRI outdoor models, AHRI certificates, superseded
 * parts, or Voice. Text edits go through handleQueryText to fetchSuggestions once three characters
 * are typed, and submits go through submitQuery to runSearch. Replies reach the callback fields,
 * which subscribeAll attaches to SearchController and adapter subjects in onResume and
 * unsubscribeAll detaches in onPause. The shared fields searchStatus, suggestions and
 * lastSearchText decide whether the list shows typeahead suggestions or the per-mode history, and
 * callbacks open result, detail or warranty screens or an empty state.
 */
package com.es.CEdev.fragments3;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.es.Baker.R;
import com.es.CEdev.activities.AhriFragmentActivity;
import com.es.CEdev.activities.FeedbackActivity;
import com.es.CEdev.activities.ProductDetailsFragmentActivity;
import com.es.CEdev.activities.SearchResultsActivity;
import com.es.CEdev.activities.WarrantyFragmentActivity;
import com.es.CEdev.activities.landingPages.HomePageActivity;
import com.es.CEdev.adapters.SearchHistoryAdapter;
import com.es.CEdev.adapters.SuggestionsAdapter;
import com.es.CEdev.adapters.cards.stock.ToolsGridAdapter;
import com.es.CEdev.connectivity.ConnectivityChecker;
import com.es.CEdev.controller.ContractorAssistController;
import com.es.CEdev.controller.SearchController;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.enums.SearchOption;
import com.es.CEdev.models.documents.BrandFamily;
import com.es.CEdev.models.documents.BrandListResponse;
import com.es.CEdev.models.parts.PartList;
import com.es.CEdev.models.parts.typeahead.ModelInfo;
import com.es.CEdev.models.parts.typeahead.ModelListResponse;
import com.es.CEdev.models.partlookup.SupersedesResponse;
import com.es.CEdev.models.partlookup.parcel.ProductBundle;
import com.es.CEdev.models.partlookup.parcel.ProductDetails;
import com.es.CEdev.models.product3.Product;
import com.es.CEdev.models.product3.ProductResponse;
import com.es.CEdev.models.selection.IdLabel;
import com.es.CEdev.utils.AppPreferences;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.SearchType;

import rx.Subscription;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses inherit the whole search flow; the hooks they can use are skipModeInit,
 * keepFlashlightOn, onResultsCleared and the protected subjects, and the layout from
 * getLayoutResId must hold every view id looked up in onCreate.
 */
public abstract class BaseSearchActivity extends BaseNavigationActivity {
    //region Instance fields
    protected rx.subjects.PublishSubject<Object> barcodeClicks;
    /**
     * Emits true when the change-branch link in the empty-state branch header is tapped.
     */
    protected rx.subjects.PublishSubject<Object> branchChangeClicks;
    /**
     * Emits whatever was tapped, either the microphone menu item or the voice card in the
     * no-results options.
     */
    protected rx.subjects.PublishSubject<Object> voiceClicks;
    protected rx.subjects.PublishSubject<Object> resultsSubject;
    protected rx.subjects.PublishSubject<Object> productSubject;
    /**
     * Emits true when the search action view expands, and false on collapse just before the
     * activity finishes.
     */
    protected rx.subjects.PublishSubject<Object> searchExpandedSubject;
    protected rx.subjects.PublishSubject<Object> clearSubject;

    /**
     * History rows for the current mode; its rowClicks stream gives typeaheadCallback a pair of
     * row text and submit flag, and removeClicks gives historyCallback the row text.
     */
    protected SearchHistoryAdapter historyAdapter;
    /**
     * Rebuilt whenever a no-results option switches searchMode; each rebuild is followed by
     * unsubscribeAll and subscribeAll so itemCallback listens to the new adapter's clickSubject
     * rather than the old one.
     */
    protected SuggestionsAdapter suggestionAdapter;
    /**
     * Holds the recent-search lists, keyed by the string from unsubscribeSessionEvents, and the
     * show-product-image flag behind the product checkboxes.
     */
    protected AppPreferences appPreferences;
    protected ConnectivityChecker configStore;
    /**
     * Subscription to searchSettings.loadingSubject, whose emissions show the network error
     * dialog.
     */
    private Subscription searchSubscription;
    /**
     * Subscription to barcodeSource, which feeds the cart badge count.
     */
    private Subscription connectionSubscription;
    /**
     * Created once in showSignedInHeader; unsubscribeAll cancels it and subscribeAll does not
     * re-create it, so connectivity logging ends at the first pause.
     */
    private Subscription connectivitySubscription;


    /**
     * Saved to and restored from instance state as parcelable lists converted by searchController,
     * for the products, parts and documents modes only.
     */
    ArrayList<Object> results;
    /**
     * The one list handed to suggestionAdapter; typeahead callbacks clear and refill it in place,
     * and onRestoreInstanceState swaps in a new list that refreshSuggestionList then gives the
     * adapter.
     */
    ArrayList<Object> suggestions;
    /**
     * Reloaded, sorted, from appPreferences on every showHistory for the current mode's key.
     */
    ArrayList<String> searchHistory;

    protected LinearLayout searchComponent;
    FrameLayout fullLoaderFrame;
    FrameLayout searchResultsFrame;
    /**
     * One of searchProducts, searchBom, searchDocs, searchOutdoorModel, searchAhriCertificate,
     * searchSuperseded or Voice. Many checks use case-sensitive equals, so values must keep this
     * exact casing; no-results options can change it at run time.
     */
    protected String searchMode;
    /**
     * When true, onPause leaves the torch on instead of turning it off.
     */
    protected boolean keepFlashlightOn = false;

    /**
     * Used by closeDrawer to toggle the soft keyboard; setupMessageCenter fetches its own manager
     * instead.
     */
    public InputMethodManager inputMethodManager;
    private Bundle savedState;
    /**
     * This activity, kept so anonymous listeners can pass the activity where this would mean the
     * listener.
     */
    private Activity searchActivity;

    //endregion
    protected SearchType searchStatus = SearchType.SEARCH_HISTORY;
    /**
     * The last submitted query of three or more characters; the flagged serial number option hands
     * it to the warranty screen.
     */
    private String lastSearchQuery;
    protected SearchController searchController;
    /**
     * Typeahead text whose request returned no items or failed, or empty after a non-empty reply.
     * fetchSuggestions skips parts, documents and superseded requests whose text contains it:
     * after abc returns nothing, typing abcd sends no parts typeahead request.
     */
    private String lastSearchText = "";
    /**
     * Query restored from instance state; onCreateOptionsMenu submits it, and handleQueryText puts
     * it back once when the field is emptied. An empty value submits nothing, as SearchView only
     * submits non-empty text.
     */
    protected String savedQuery = "";
    /**
     * Obtained from getGiftService; its loadingSubject drives the network error dialog, and
     * enableSetting decides whether a query wrapped in question marks opens the home screen
     * instead of searching.
     */
    private ContractorAssistController searchSettings;
    /**
     * Read from the launching intent; when true, onCreateOptionsMenu emits on barcodeClicks and
     * onResume never re-runs the search after a branch change.
     */
    private boolean fromBarcodeScanner;
    private RelativeLayout loaderContainer;
    /**
     * These are made in subscribeAll and cancelled in unsubscribeAll; their names do not follow
     * the streams they hold, so check subscribeAll before changing one.
     */
    protected Subscription suggestionsSubscription;
    protected Subscription queryErrorSubscription;
    protected Subscription partsSubscription;
    protected Subscription docsSubscription;
    protected Subscription supersededSubscription;
    protected Subscription noResultsSubscription;
    protected Subscription docSearchSubscription;
    protected Subscription barcodeSubscription;
    protected Subscription partsListSubscription;
    protected Subscription searchResultSubscription;
    protected Subscription clearHistorySubscription;
    protected Subscription suggestionClickSubscription;
    protected Subscription queryChangeSubscription;
    protected Subscription typeaheadSubscription;
    protected Subscription historyClickSubscription;
    protected Subscription itemClickSubscription;
    protected Subscription historySubscription;

    /**
     * One-shot subscriptions for a certificate lookup; both certificate callbacks cancel both of
     * them on the first reply or error.
     */
    private Subscription certificateSubscription;
    private Subscription certificateErrorSubscription;

    /**
     * Menu items exist only after onCreateOptionsMenu; code that touches them, such as
     * handleQueryText, setFlashlightVisible or onActivityResult's torch branch, must run after the
     * menu is inflated.
     */
    protected MenuItem microphoneItem;
    protected MenuItem barcodeItem;
    private MenuItem shoppingCartItem;
    protected MenuItem flashlightItem;
    /**
     * The torch icon in the no-results tool bar, kept in step with flashlightItem's icon.
     */
    protected ImageView flashlightImage;

    protected MenuItem searchItem;
    /**
     * Null until onCreateOptionsMenu; onActivityResult and onResume check for that, while the
     * callbacks that read its query assume the menu exists.
     */
    protected SearchView searchView;
    private LayoutInflater layoutInflater;
    /**
     * Header added to suggestionList in onCreate; it carries the mode title and the two option
     * checkboxes.
     */
    private ViewGroup resultsHeaderView;
    private ListView suggestionList;

    /**
     * Branch name last shown by showBranchHeader, or empty; onResume compares the cart's current
     * branch with it.
     */
    private String branchHeaderText = "";
    private Context appContext;
    /**
     * Gates onQueryTextChange: while false, edits do not reach handleQueryText.
     */
    protected boolean suggestionsEnabled = true;
    /**
     * When true, onCreate skips reading the mode from the intent, so a subclass must set
     * searchMode itself first, and handleQueryText only acts in superseded and parts list modes.
     */
    protected boolean skipModeInit = false;
    /**
     * Set by a scanner result or a history row with the scan prefix; the next submit of three or
     * more characters clears it and stores the query with the prefix.
     */
    protected boolean barcodeSearchPending = false;
    /**
     * These two mirror the AHRI outdoor header checkboxes; both start false.
     */
    protected boolean outdoorCheckboxChecked = false;
    protected boolean certificateCheckboxChecked = false;
    /**
     * The enums SearchType sent with requests (TYPEAHEAD, STANDARD, BARCODE, VOICE, AHRI), a
     * different type from the utils SearchType held in searchStatus.
     */
    protected com.es.CEdev.enums.SearchType searchType = com.es.CEdev.enums.SearchType.TYPEAHEAD;
    private TextView branchInfoView;
    /**
     * Built in showGuestHeader during onCreate and shown by dialogCallback, so it exists before
     * onResume subscribes that callback.
     */
    private AlertDialog networkErrorDialog;
    /**
     * Takes the count emitted by barcodeSource, which must be an Integer for the cast, and shows
     * it on the cart badge.
     */
    private rx.functions.Action1 barcodeCallback = new rx.functions.Action1() {
        @Override
        public void call(Object barcodeCount) {
            int count = (int)barcodeCount;
            updateDrawerBadge(count);
        }
    };

    //region Callbacks
    private rx.functions.Action1<Object> suggestionCallback = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object suggestedProducts) {
            // Subscribed to productQueryResult. Zero products shows the empty state plus
            // no-results options built from the reply's included flags; more than one opens the
            // results screen; exactly one passes both checks by and only hides the loader.
            ProductResponse response = (ProductResponse)suggestedProducts;
            if (response.getProducts().size() == 0){
                showEmptyResults(false);
                showNoResultsOptions(response.included);
            }

            if (response.getProducts().size() > 1) {
                setEmptyStateVisible(false);
                // runOnUiThread runs this at once when already on the main thread, and posts it
                // there otherwise.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openResultsActivity(response);
                    }
                });
            }

            // Reached for every size, so the loader is always hidden and typing is handled again.
            setLoaderVisible(false);
            suggestionsEnabled = true;
        }
    };
    /**
     * Subscribed to productQueryError: re-enables typing, redraws the list and hides the loader,
     * showing no message.
     */
    private rx.functions.Action1<Object> retryCallback = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object response) {
            suggestionsEnabled = true;
            refreshSuggestionList();
            setLoaderVisible(false);
        }
    };
    /**
     * Subscribed to productSuggestionsResult; replaces the typeahead suggestions with the returned
     * products.
     */
    private rx.functions.Action1<Object> resultsCallback = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object productsResult) {
            ProductResponse response = (ProductResponse) productsResult;
            ArrayList<Object> newProducts = new ArrayList<>();

            for (Product product: response.getProducts()) {
                newProducts.add(product);
            }

            // An empty reply records the current text so fetchSuggestions can skip queries that
            // contain it; a non-empty reply clears the record.
            if (response.getProducts().isEmpty()) {
                lastSearchText = searchView.getQuery().toString();

            } else {
                lastSearchText = "";
            }

            suggestions.clear();
            suggestions.addAll(newProducts);
            // Shows these suggestions only if searchStatus is already SEARCH_SUGGESTION, which
            // handleQueryText sets for non-empty text; otherwise history is shown.
            refreshSuggestionList();

            // In outdoor model mode an empty typeahead reply counts as no results and shows the
            // empty state at once.
            if(response.getProducts().isEmpty() && searchMode.equals("searchOutdoorModel")){
                showEmptyResults(false);
            }
        }
    };
    /**
     * Subscribed to productSuggestionsError; records the failed text, so later parts, documents
     * and superseded requests containing it are skipped, then redraws.
     */
    private rx.functions.Action1<Object> queryCallback = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object response) {
            lastSearchText = searchView.getQuery().toString();
            refreshSuggestionList();
        }
    };
    /**
     * Subscribed to historyAdapter.rowClicks; item.first is the row text and item.second says
     * whether to submit it.
     */
    private rx.functions.Action1<Pair<CharSequence, Boolean>> typeaheadCallback = new rx.functions.Action1<Pair<CharSequence, Boolean>>() {
        @Override
        public void call(Pair<CharSequence, Boolean> item) {
            String query = item.first.toString();

            // A row stored with the scan prefix is stripped back to the bare code and marked as a
            // barcode search, so its submit stores it with the prefix again. Example: the prefix
            // followed by 12345 becomes 12345.
            if (query.contains(getResources().getString(R.string.search_history_prefix_scan))) {
                query = query.replace(getResources().getString(R.string.search_history_prefix_scan), "").trim();
                searchType = com.es.CEdev.enums.SearchType.BARCODE;
                barcodeSearchPending = true;
            }
            else if(!searchType.toString().equalsIgnoreCase("Voice")){
                searchType = com.es.CEdev.enums.SearchType.STANDARD;
            }

            boolean isAhriOutdoor = searchMode.equalsIgnoreCase("searchOutdoorModel");
            boolean isSupersedes = searchMode.equalsIgnoreCase("searchSuperseded");

            if(isSupersedes){
                searchStatus = SearchType.SEARCH_SUGGESTION;
            }

            suggestionsEnabled = true;
            // Setting the text fires onQueryTextChange and, when submitting, onQueryTextSubmit;
            // outdoor model and superseded modes never submit from a history row, so they only get
            // typeahead.
            searchView.setQuery(query, isAhriOutdoor || isSupersedes ? false: item.second);

            // A submitted row hides the keyboard; an unsubmitted one redraws the history list.
            if (item.second) {
                setupMessageCenter();
            }
            else {
                showHistory();
            }
        }
    };
    /**
     * Subscribed to historyAdapter.removeClicks; deletes that text from the current mode's stored
     * list and reloads the history.
     */
    private rx.functions.Action1<Object> historyCallback = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object recentItem) {
            appPreferences.removeItemFromList(getBaseContext(), (String)recentItem, unsubscribeSessionEvents());
            showHistory();
        }
    };
    /**
     * Subscribed to suggestionAdapter.clickSubject; hands the clicked suggestion to the
     * onResultsCleared hook, then hides the keyboard.
     */
    private rx.functions.Action1<Object> itemCallback = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object product) {
            onResultsCleared(product);
            setupMessageCenter();
        }
    };
    /**
     * Subscribed to partsListResult. With no parts it shows the empty state and passes null flags,
     * so the no-results options only hide the view-matches container; more than one part opens the
     * results screen; exactly one only hides the loader.
     */
    private rx.functions.Action1<Object> emptyCallback = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object response) {
            final PartList result = (PartList)response;

            if (result.parts.size() == 0) {
                showEmptyResults(false);
                showNoResultsOptions((ProductResponse.ProductFlags)null);
            }

            if (result.parts.size() > 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openResultsActivity(result);
                    }
                });
            }

            setLoaderVisible(false);
        }
    };
    /**
     * Subscribed to partsTypeaheadResult; fills suggestions with the returned models, records or
     * clears lastSearchText like the other typeahead callbacks, and hides the loader.
     */
    private rx.functions.Action1<Object> historyResultCallback = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object modelListResult) {
            ModelListResponse response = (ModelListResponse)modelListResult;
            ArrayList<Object> newModels = new ArrayList<>();

            for (ModelInfo model: response.getData()) {
                newModels.add(model);
            }

            if (response.getData().isEmpty()) {
                lastSearchText = searchView.getQuery().toString();
            } else {
                lastSearchText = "";
            }

            suggestions.clear();
            suggestions.addAll(newModels);
            refreshSuggestionList();
            setLoaderVisible(false);
        }
    };
    /**
     * Subscribed to partsTypeaheadError; only records the failed text so queries containing it are
     * not requested again.
     */
    private rx.functions.Action1<Object> queryUpdateCallback = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object response) {
            lastSearchText = searchView.getQuery().toString();
        }
    };
    /**
     * Subscribed to partsListError; only hides the loader, leaving the list as it was.
     */
    private rx.functions.Action1<Object> hideCallback = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object response) {
            setLoaderVisible(false);
        }
    };

    /**
     * Subscribed to searchSettings.loadingSubject; any emission shows the network error dialog on
     * the main thread.
     */
    private rx.functions.Action1 dialogCallback = new rx.functions.Action1() {
        @Override
        public void call(Object o) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    networkErrorDialog.show();
                }
            });
        }
    };

    /**
     * Subscribed to documentsSearchResult. No documents shows the empty state with the typed text
     * as selectedModel; more than one opens the results screen; exactly one only hides the loader.
     */
    private rx.functions.Action1<Object> noResultsCallback = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object documentList) {
            final ModelListResponse result = (ModelListResponse)documentList;

            if (result.getData().size() == 0) {
                showNoResults(searchView.getQuery().toString(), false);
                showNoResultsOptions((ProductResponse.ProductFlags)null);
            }

            if (result.getData().size() > 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openResultsActivity(result);
                    }
                });
            }

            setLoaderVisible(false);
        }
    };
    /**
     * Subscribed to documentsTypeaheadResult; fills suggestions with the returned brand families.
     */
    private rx.functions.Action1<Object> partsCallback = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object partsListResult) {
            BrandListResponse response = (BrandListResponse)partsListResult;
            ArrayList<Object> newParts = new ArrayList<>();

            for (BrandFamily part: response.getData()) {
                newParts.add(part);
            }

            if (response.getData().isEmpty()) {
                lastSearchText = searchView.getQuery().toString();
            } else {
                lastSearchText = "";
            }

            suggestions.clear();
            suggestions.addAll(newParts);
            refreshSuggestionList();
        }
    };
    /**
     * Subscribed to supersededSuggestionsResult; unlike the other typeahead callbacks it sets
     * SEARCH_SUGGESTION itself, so suggestions show even if history was showing.
     */
    private rx.functions.Action1<Object> docsCallback = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object supersededSuggestionsResult) {
            ArrayList<Object> newSuggestions = new ArrayList<>();
            SupersedesResponse result = (SupersedesResponse)supersededSuggestionsResult;

            for (SupersedesResponse.SupersedesItem suggestion: result.items) {
                newSuggestions.add(suggestion);
            }

            if (result.items.isEmpty()) {
                lastSearchText = searchView.getQuery().toString();
            } else {
                lastSearchText = "";
            }

            suggestions.clear();
            suggestions.addAll(newSuggestions);
            searchStatus = SearchType.SEARCH_SUGGESTION;
            refreshSuggestionList();
        }
    };
    /**
     * Subscribed to supersededSuggestionsError; the error is ignored and lastSearchText is left as
     * it was.
     */
    private rx.functions.Action1<Object> emptyActionCallback = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object response) {

        }
    };

    //endregion

    private rx.functions.Action1<Object> clearCallback = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object response) {
            // Subscribed to documentsTypeaheadError; records the failed text so fetchSuggestions
            // skips queries containing it.
            lastSearchText = searchView.getQuery().toString();
        }
    };
    /**
     * Subscribed to documentsSearchError; hides the loader only.
     */
    private rx.functions.Action1<Object> loaderCallback = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object response) {
            setLoaderVisible(false);
        }
    };

    //region Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: searchMode must be set by onDone before subscribeSessionEvents
        // reads it, the header must be added before any adapter is set on the list, and
        // showGuestHeader must build the dialog before onResume subscribes dialogCallback.
        super.onCreate(savedInstanceState);

        appContext = getApplicationContext();
        searchActivity = this;
        savedState = savedInstanceState;
        inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        configStore = AppServiceLocator.getInstance().getConfigHolder();

        appPreferences = new AppPreferences();

        // Created before any subscriber exists; a PublishSubject drops emissions made while nobody
        // is subscribed.
        barcodeClicks = rx.subjects.PublishSubject.create();
        voiceClicks = rx.subjects.PublishSubject.create();
        branchChangeClicks = rx.subjects.PublishSubject.create();
        productSubject = rx.subjects.PublishSubject.create();
        resultsSubject = rx.subjects.PublishSubject.create();
        searchExpandedSubject = rx.subjects.PublishSubject.create();
        clearSubject = rx.subjects.PublishSubject.create();

        searchSettings = AppServiceLocator.getInstance().getGiftService(appContext);
        searchController = AppServiceLocator.getInstance().getProductService(appContext);

        suggestionList = (ListView)findViewById(R.id.lv_search_suggestion);
        // A null divider removes the line between rows.
        suggestionList.setDivider(null);

        layoutInflater = getLayoutInflater();
        resultsHeaderView = (ViewGroup)layoutInflater.inflate(R.layout.list_results_header, suggestionList, false);
        suggestionList.addHeaderView(resultsHeaderView);

        // Unless a subclass skips it, the mode comes from the intent, defaulting to
        // searchProducts.
        if (!skipModeInit) {
            onDone();
        }

        View headerOne = resultsHeaderView.findViewById(R.id.search_header_checkbox1);
        CheckBox check1 = (CheckBox)headerOne.findViewById(R.id.search_header_checkbox);

        // The first checkbox differs per mode: in outdoor model mode it sets
        // outdoorCheckboxChecked, in products mode on phones it edits the stored show-image
        // preference, and otherwise it is hidden.
        if (searchMode != null && searchMode.equalsIgnoreCase("searchOutdoorModel")) {
            headerOne.setVisibility(View.VISIBLE);
            check1.setText(R.string.ahri_search_checkbox1);
            check1.setChecked(false);
            check1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    outdoorCheckboxChecked = isChecked;
                }
            });
        }
        else if (searchMode != null && searchMode.equalsIgnoreCase("searchProducts") && !getResources().getBoolean(R.bool.isTablet)) {
            headerOne.setVisibility(View.VISIBLE);
            check1.setText(R.string.search_product_availability_checkbox);
            // The stored value is shown before the listener is attached, so this setChecked does
            // not write the preference back.
            check1.setChecked(appPreferences.isShowProdImage(appContext));
            check1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    appPreferences.saveShowProdImage(appContext, isChecked);
                }
            });
        }
        else {
            headerOne.setVisibility(View.GONE);
        }

        // The second checkbox is visible only in outdoor model mode, though its listener is
        // attached in every mode.
        View headerTwo = resultsHeaderView.findViewById(R.id.search_header_checkbox2);
        headerTwo.setVisibility(searchMode != null && searchMode.equalsIgnoreCase("searchOutdoorModel")
                ? View.VISIBLE
                : View.GONE);

        CheckBox check2 = (CheckBox)headerTwo.findViewById(R.id.search_header_checkbox);
        check2.setText(R.string.ahri_search_checkbox2);
        check2.setChecked(false);
        check2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                certificateCheckboxChecked = isChecked;
            }
        });

        // Needs searchMode, since it builds the suggestion adapter for the mode and reads that
        // mode's history.
        subscribeSessionEvents();

        loaderContainer = (RelativeLayout) findViewById(R.id.ll_loader_container);
        fullLoaderFrame = (FrameLayout)findViewById(R.id.frame_full_loader);
        searchResultsFrame = (FrameLayout)findViewById(R.id.frame_search_results);
        searchComponent = (LinearLayout)findViewById(R.id.ll_search_component);
        flashlightImage = (ImageView)findViewById(R.id.flashlight_in_no_search_results_tools_bar);

        // showGuestHeader builds the network error dialog and showSignedInHeader starts
        // connectivity logging.
        showGuestHeader();
        showSignedInHeader();
    }

    /**
     * Reads searchMode and fromBarcodeScanner from the intent extras; missing extras or a missing
     * searchModeKey log an error and fall back to searchProducts, leaving fromBarcodeScanner
     * false.
     */
    private void onDone() {
        Bundle extras = getIntent().getExtras();

        if (extras == null || extras.isEmpty()) {
            dataService.log(TAG, 'e', "Search Mode Intent Extras were empty.");
            searchMode = "searchProducts";
        }
        else {
            if (getIntent().getExtras().getString("searchModeKey") != null) {
                searchMode = getIntent().getExtras().getString("searchModeKey");
                fromBarcodeScanner = getIntent().getExtras().getBoolean("fromBarcodeScanner");
            }
            else {
                dataService.log(TAG, 'e', "Search Activity could not find search mode in Intent Extras.");
                searchMode = "searchProducts";
            }
        }
    }

    /**
     * Handles the scanner's reply: any result other than RESULT_OK just redraws the list;
     * otherwise text_result is normalised and either shows the dmi message or is submitted as a
     * barcode search.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode != RESULT_OK) {
            refreshSuggestionList();
        }
        else {
            String barcodeResult = data.getStringExtra("text_result");
            String dmi = AppServiceLocator.getInstance().getBannerService(appContext).normalizeBarcode(barcodeResult);

            // When normalizeBarcode returns "dmi", the dmi message is shown instead of a search.
            if(dmi.equalsIgnoreCase("dmi")){
                showNoResults("dmi", false);

            } else if (searchView != null) {
                // The flags are set before setQuery, because its submit reaches submitQuery, which
                // reads barcodeSearchPending and searchType.
                barcodeSearchPending = true;
                searchType = com.es.CEdev.enums.SearchType.BARCODE;
                suggestionsEnabled = true;
                searchView.setQuery(dmi, true);

            }
            else {
                AppServiceLocator.getInstance().getAnalyticsService(appContext)
                        .log(
                                TAG,
                                'd',
                                "onActivityResult searchView = null");
            }

        }

        // re-apply the flashlight state after returning from the scanner
        if (AppServiceLocator.getInstance().getHistoryService(this).torchOn) {
            // Logs a flashlight screen view and switches the torch back on with both icons set to
            // on.
            AppServiceLocator.getInstance().getAddressService(this).logScreenView("flashlight", this);
            AppServiceLocator.getInstance().getHistoryService(this).setTorch(this, true);
            flashlightItem.setIcon(R.drawable.search_flashlight_on);
            flashlightImage.setImageResource(R.drawable.search_flashlight_on);
        }
        else
        {
            updateDebugPanelVisibility();
        }
    }

    /**
     * Maps searchMode to the header title string; Voice or any unknown mode leaves the title
     * empty.
     */
    private void setResultsHeaderTitle(View headerView) {
        String headerText = "";

        if (searchMode.equalsIgnoreCase("searchProducts")) {
            headerText = appContext.getResources().getString(R.string.header_search_product);
        }
        else if(searchMode.equalsIgnoreCase("searchBom")) {
            headerText = appContext.getResources().getString(R.string.header_search_part);
        }
        else if(searchMode.equalsIgnoreCase("searchOutdoorModel")){
            headerText = appContext.getResources().getString(R.string.header_search_outdoor);
        }
        else if(searchMode.equalsIgnoreCase("searchAhriCertificate")){
            headerText = appContext.getResources().getString(R.string.header_search_certificate);
        }
        else if(searchMode.equalsIgnoreCase("searchSuperseded")){
            headerText = appContext.getResources().getString(R.string.header_search_superseded);
        }
        else if(searchMode.equalsIgnoreCase("searchDocs")) {
            headerText = appContext.getResources().getString(R.string.header_search_document);
        }

        ((TextView)headerView.findViewById(R.id.results_header_title)).setText(headerText);
        ((TextView)headerView.findViewById(R.id.results_header_title)).setTypeface(RobotoTypefaces.getRegular(this));
    }

    /**
     * Creates fresh result and suggestion lists, the suggestion adapter for the current mode, and
     * the history adapter loaded from that mode's stored list.
     */
    private void subscribeSessionEvents() {
        results = new ArrayList<>();
        suggestions = new ArrayList<>();
        suggestionAdapter = new SuggestionsAdapter(this, suggestions, searchMode);
        searchHistory = appPreferences.getItemsSorted(this, true, unsubscribeSessionEvents());
        historyAdapter = new SearchHistoryAdapter(this, searchHistory);
    }

    /**
     * Returns the preferences key of the current mode's history list; unknown modes, Voice
     * included, share the products key. It throws if searchMode is null.
     */
    private String unsubscribeSessionEvents(){
        String filter;

        if (searchMode.equalsIgnoreCase("searchProducts")){
            filter = "historySearchForProductsList";
        }
        else if(searchMode.equalsIgnoreCase("searchBom")){
            filter = "historySearchForPartsList";
        }
        else if(searchMode.equalsIgnoreCase("searchDocs")) {
            filter = "historySearchForDocs";
        }
        else if(searchMode.equalsIgnoreCase("searchOutdoorModel")){
            filter = "historySearchForAhriOutdoor";
        }
        else if(searchMode.equalsIgnoreCase("searchAhriCertificate")){
            filter = "historySearchForAhriCertificate";
        }
        else if(searchMode.equalsIgnoreCase("searchSuperseded")){
            filter = "historySearchForSuperseded";
        }
        else{
            filter = "historySearchForProductsList";
        }

        return filter;
    }

    /**
     * Drops every subscription so no callback touches the views while paused, hides the empty
     * state, and turns the torch off unless keepFlashlightOn is set.
     */
    @Override
    public void onPause() {
        super.onPause();
        unsubscribeAll();
        setEmptyStateVisible(false);
        if (!keepFlashlightOn)
        {
            updateDebugPanelVisibility();
        }
    }

    /**
     * Re-attaches the callbacks cut in onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        suggestionsEnabled = true;
        subscribeAll();
        String currentBranch = AppServiceLocator.getInstance().getCartService(this).getBranchName();

        // Re-runs the search only when the cart's branch differs from the one last shown, the
        // query has more than three characters, and the screen was not opened from the scanner.
        // Example: after a branch change, abcd runs again but abc does not.
        if (searchView != null && currentBranch != null && !currentBranch.equals(branchHeaderText)) {
            if (searchView != null && searchView.getQuery().toString().length() > 3) {
                if (!fromBarcodeScanner) {
                    runSearch(searchView.getQuery().toString());
                }
            }
        }
    }

    /**
     * Shows the torch item only when visible is asked for and the device has a flash.
     */
    protected void setFlashlightVisible(boolean visible) {
        if(AppServiceLocator.getInstance().getHistoryService(searchActivity).hasFlash() && visible) {
            flashlightItem.setVisible(true);
        }
        else {
            flashlightItem.setVisible(false);
        }
    }

    /**
     * Only products, parts list and documents modes save their result and suggestion lists; every
     * mode saves searchStatus and, once the menu exists, the typed query.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (searchMode.equals("searchProducts")) {
            savedState.putParcelableArrayList("results", searchController.toProductList(results));
            savedState.putParcelableArrayList("suggestions", searchController.toProductList(suggestions));
        }
        else if (searchMode.equals("searchBom")) {
            savedState.putParcelableArrayList("results", searchController.toPartList(results));
            savedState.putParcelableArrayList("suggestions", searchController.toPartTypeaheadList(suggestions));
        }
        else if (searchMode.equals("searchDocs")) {
            savedState.putParcelableArrayList("results", searchController.toDocumentList(results));
            savedState.putParcelableArrayList("suggestions", searchController.toDocumentTypeaheadList(suggestions));
        }

        savedState.putSerializable("search_status", searchStatus);

        if(searchView != null) {
            savedState.putString("search_criteria", searchView.getQuery().toString());
        }
    }

    /**
     * Rebuilds the lists for the same three modes, restores searchStatus and keeps the query in
     * savedQuery, which onCreateOptionsMenu applies.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        if (searchMode.equals("searchProducts")) {
            ArrayList savedResults = savedState.getParcelableArrayList("results");
            results = searchController.toObjectsFromProducts(savedResults);
            ArrayList savedSuggestions = savedState.getParcelableArrayList("suggestions");
            suggestions = searchController.toObjectsFromProducts(savedSuggestions);
        }
        else if (searchMode.equals("searchBom")) {
            ArrayList savedResults = savedState.getParcelableArrayList("results");
            results = searchController.toObjectsFromParts(savedResults);
            ArrayList savedSuggestions = savedState.getParcelableArrayList("suggestions");
            suggestions = searchController.toObjectsFromPartTypeaheads(savedSuggestions);
        }
        else if (searchMode.equals("searchDocs")) {
            ArrayList savedResults = savedState.getParcelableArrayList("results");
            results = searchController.toObjectsFromDocuments(savedResults);
            ArrayList savedSuggestions = savedState.getParcelableArrayList("suggestions");
            suggestions = searchController.toObjectsFromDocumentTypeaheads(savedSuggestions);
        }

        // onSaveInstanceState always writes search_status, so the key is present here.
        searchStatus = (SearchType)savedState.getSerializable("search_status");
        savedQuery = savedState.getString("search_criteria");
        refreshSuggestionList();
    }

    /**
     * A search intent only fills the field without submitting; a missing query extra becomes the
     * text null through String.valueOf.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            searchView.setQuery(String.valueOf(query), false);
        }
    }

    /**
     * Builds and styles the search menu per mode, then submits any saved query and expands the
     * search view, which fires the expand listener.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.options_search_menu, menu);
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);

        // Must come before the mode checks below, which use microphoneItem.
        bindMenuItems(menu);
        searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Per mode: a query hint, microphone visibility (shown only for products and outdoor
        // model) and a label passed to AppUtils.parseApiDate; unknown modes keep the label empty.
        searchView.setIconified(false);
        String analyticName = "";

        if (searchMode.equals("searchProducts")) {
            searchView.setQueryHint(getResources().getString(R.string.search_product_availability_hint));
            microphoneItem.setVisible(true);
            analyticName = "product search";
        }
        else if (searchMode.equals("searchBom")) {
            searchView.setQueryHint(getResources().getString(R.string.place_holder_for_search_component_in_parts));
            microphoneItem.setVisible(false);
            analyticName = "parts list search";
        }
        else if (searchMode.equals("searchDocs")) {
            searchView.setQueryHint(getResources().getString(R.string.search_documents_hint));
            microphoneItem.setVisible(false);
            analyticName = "document search";
        }
        else if(searchMode.equals("searchOutdoorModel")) {
            searchView.setQueryHint(getResources().getString(R.string.search_ahri_outdoor));
            microphoneItem.setVisible(true);
            analyticName = "ahri search outdoor model";
        }
        else if(searchMode.equals("searchAhriCertificate")) {
            searchView.setQueryHint(getResources().getString(R.string.search_ahri_certificate));
            microphoneItem.setVisible(false);
            analyticName = "ahri search certificate";
        }
        else if(searchMode.equals("searchSuperseded")) {
            searchView.setQueryHint(getResources().getString(R.string.search_superseded));
            microphoneItem.setVisible(false);
            analyticName = "superseded search";
        }

        AppUtils.parseApiDate(this, analyticName);
        // Listeners are set before setQuery so the saved query's submit reaches onQueryTextSubmit,
        // and before expandActionView so the expand callback runs.
        setupQueryListener();
        setupExpandListener();
        searchView.setQuery(savedQuery, true);
        searchItem.expandActionView();

        // When opened from the scanner, emits on barcodeClicks once the menu exists.
        if (fromBarcodeScanner) {
            barcodeClicks.onNext(true);
        }

        return true;
    }

    //endregion

    private void updateDrawerBadge(int count) {
        // The cart icon must be a LayerDrawable; before the menu is inflated there is no badge yet.
        if (shoppingCartItem == null) return;
        LayerDrawable icon = (LayerDrawable)shoppingCartItem.getIcon();
        AppUtils.setBadgeCount(this, icon, count);
    }

    /**
     * Looks up the menu items and wires their click streams; the search item is hidden from the
     * bar, the cart is shown, and barcode and torch start hidden.
     */
    private void bindMenuItems(Menu menu) {
        searchItem = menu.findItem(R.id.action_search);
        searchItem.setVisible(false);
        shoppingCartItem = menu.findItem(R.id.shoppingCart);
        shoppingCartItem.setVisible(true);
        microphoneItem = menu.findItem(R.id.microPhone);

        microphoneItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                voiceClicks.onNext(menuItem);

                // Returning false lets the menu framework go on with its normal handling of the
                // click after the emission.
                return false;
            }
        });

        barcodeItem = menu.findItem(R.id.i_barcode_reader);

        barcodeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                barcodeClicks.onNext(menuItem);

                return false;
            }
        });

        barcodeItem.setVisible(false);
        flashlightItem = menu.findItem(R.id.i_flash_light);
        setFlashlightVisible(false);
        // Toggles the torch: when on, updateDebugPanelVisibility turns it off and resets both
        // icons; when off, it logs a flashlight screen view and turns it on, updating only the
        // menu icon.
        flashlightItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (AppServiceLocator.getInstance().getHistoryService(searchActivity).torchOn){
                    updateDebugPanelVisibility();
                }
                else{
                    AppServiceLocator.getInstance().getAddressService(searchActivity).logScreenView("flashlight", searchActivity);
                    AppServiceLocator.getInstance().getHistoryService(searchActivity).setTorch(appContext, true);
                    flashlightItem.setIcon(R.drawable.search_flashlight_on);
                }
                return false;
            }
        });
    }

    /**
     * Subscribes to connectivity changes and only logs each state; the emitted value must be a
     * Boolean for the cast.
     */
    protected void showSignedInHeader() {
        connectivitySubscription = AppServiceLocator.getInstance().getConfigHolder().observeConnectivity(getApplicationContext()).subscribe(
                new rx.functions.Action1(){

                    @Override
                    public void call(Object o) {
                        logConnectivity((Boolean)o);
                    }

                    public void logConnectivity(Boolean isConnected){
                        dataService.log(TAG, 'e', "isConnected = " + isConnected);
                    }
                });


    }

    /**
     * Builds, without showing it, the network error dialog from its popup layout; the close and
     * dismiss buttons both just dismiss it.
     */
    void showGuestHeader(){
        networkErrorDialog = new AlertDialog.Builder(this).create();

        View popupView = getLayoutInflater().inflate(R.layout.network_error_popup, null);

        ImageButton close = (ImageButton)popupView.findViewById(R.id.ib_close_no_connection_error_popup);
        close.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
               networkErrorDialog.dismiss();
            }
        });

        Button dismiss = (Button)popupView.findViewById(R.id.bt_network_error_dismiss);
        dismiss.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                networkErrorDialog.dismiss();
            }
        });

        networkErrorDialog.setView(popupView);

        networkErrorDialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.connection_error_background));
    }



    /**
     * Both handlers return true, so SearchView never fires its default search intent.
     */
    private void setupQueryListener() {
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (query == null) {
                    return true;
                }

                // A query wrapped in question marks, such as ?abc?, is passed to enableSetting,
                // and only if that returns true does the home screen open; a plain query, or one
                // enableSetting rejects, is submitted.
                if(query.matches("^\\?.+\\?$") && searchSettings.enableSetting(query)) {
                    openHome();
                }
                else {
                    submitQuery(query);
                }

                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (suggestionsEnabled) {
                    handleQueryText(s);
                }

                return true;
            }
        });
    }

    /**
     * Switches between typeahead and history as the text changes; non-empty text hides the barcode
     * item, empty text shows it and returns to history with the mode title.
     */
    private void handleQueryText(String query) {

        // Runs in normal mode, and with skipModeInit only in superseded or parts list mode.
        if ((!skipModeInit || searchMode.equalsIgnoreCase("searchSuperseded") || searchMode.equalsIgnoreCase("searchBom"))){
            // Once after savedQuery is set, clearing the field puts the saved text back and uses it
            // up. setQuery with submit false passes it through onQueryTextChange again.
            if(savedQuery != null && savedQuery.length() > 0 && query.length() == 0){
                query = savedQuery;
                savedQuery = "";
                searchView.setQuery(query, false);
            }

            // Any non-empty text switches to suggestion display at once, but a request is sent
            // only from three characters: ab shows the current suggestions, abc fetches new ones.
            if (!query.isEmpty() && suggestionsEnabled) {
                searchStatus = SearchType.SEARCH_SUGGESTION;
                setEmptyStateVisible(false);
                refreshSuggestionList();
                barcodeItem.setVisible(false);

                if (query.length() >= 3){
                    fetchSuggestions(query);
                }
            }
            else {
                // Empty text clears suggestions and shows history for the current mode.
                barcodeItem.setVisible(true);
                searchStatus = SearchType.SEARCH_HISTORY;
                suggestions.clear();
                setEmptyStateVisible(false);
                refreshSuggestionList();
                setResultsHeaderTitle(resultsHeaderView);
            }
        }
    }

    /**
     * Queries under three characters show the short-query empty state instead of searching; both
     * search branches store the query in history, mark results status and keep it for the serial
     * number option.
     */
    private void submitQuery(String query) {
        if(query.length() >= 3 && barcodeSearchPending) {
            barcodeSearchPending = false;
            // A barcode query is stored as the scan prefix, a space and the code, so
            // typeaheadCallback can recognise it later.
            String queryStorage = searchType == com.es.CEdev.enums.SearchType.BARCODE ? getResources().getString(R.string.search_history_prefix_scan) + " " + query : query;

            resolveColor(queryStorage);
            searchStatus = SearchType.SEARCH_RESULTS;
            // A pending scan keeps BARCODE or VOICE; any other type becomes STANDARD.
            searchType = searchType == com.es.CEdev.enums.SearchType.BARCODE || searchType == com.es.CEdev.enums.SearchType.VOICE ?
                    searchType : com.es.CEdev.enums.SearchType.STANDARD;
            lastSearchQuery = query;  // Capture for serial number search

            runSearch(query);
        }
        else if (query.length() >= 3 && !barcodeSearchPending) {
            resolveColor(query);
            searchStatus = SearchType.SEARCH_RESULTS;
            // Here the type depends on searchMode, not searchType: VOICE only when the mode string
            // is exactly Voice.
            searchType = searchMode.equals("Voice") ? com.es.CEdev.enums.SearchType.VOICE : com.es.CEdev.enums.SearchType.STANDARD;
            lastSearchQuery = query;  // Capture for serial number search

            runSearch(query);
        }
        else {
            showEmptyResults(true);
        }
    }

    /**
     * Adds the query to the recent list stored under the current mode's history key.
     */
    public void resolveColor(String query){
        appPreferences.addRecentItem(getBaseContext(), query, unsubscribeSessionEvents());
    }

    /**
     * Extracts the brand from the "fq" filter parameter
     * @param paramMap HashMap containing filter parameters
     * @return extracted brand string or null if not present
     */
    protected String extractBrandFromFilter(HashMap<String, String> paramMap) {
        String filterCondition = paramMap.get("fq");
        // The marker is lowercase brand: and contains is case-sensitive, so an uppercase BRAND:
        // filter returns null. Example: fq brand:%22Foo%20Bar%22 loses the marker, decodes to a
        // quoted Foo Bar, and returns BRAND:Foo Bar.
        String filter = "BRAND:".toLowerCase();
        
        if (filterCondition != null && !filterCondition.isEmpty() && filterCondition.contains(filter)) {
            String brand = filterCondition.replace(filter, "");
            if (!brand.isEmpty()) {
                try {
                    brand = URLDecoder.decode(brand, StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException ex) {
                    // If decoding fails, the raw text is kept and only its quotes are stripped.
                    dataService.log(TAG, 'e', ex.getMessage(), true);
                }
                return "BRAND:" + brand.replace("\"", "");
            }
        }
        return null;
    }

    /**
     * Checks if query contains brand search syntax
     * @param query search query string
     * @return true if query contains BRAND: syntax
     */
    protected boolean containsBrandQuery(String query) {
        // Case-sensitive: only uppercase BRAND: counts, and null gives false.
        return query != null && query.contains("BRAND:");
    }

    /**
     * Builds parameter map for API request based on query
     * @param query search query (may contain BRAND: syntax)
     * @return parameter map for API
     */
    protected Map<String, String> buildSearchParams(@NonNull String query) {
        // Sends an empty q and the brand clause as fq; for BRAND:Foo OR Bar, fq becomes
        // BRAND:"Foo" OR "Bar".
        String brandString = brandQuery(query);
        Map<String, String> params = new HashMap<>();
        params.put("q", "");
        params.put("fq", brandString);
        return params;
    }

    /**
     * Removes every BRAND: marker and wraps the rest in one quoted clause, so BRAND:Foo becomes
     * BRAND:"Foo".
     */
    private String brandQuery(@NonNull String value) {
        String brand = "BRAND:\"" + value.replace("BRAND:", "") + "\"";
        return normalizeBrandQuery(brand);
    }

    /**
     * Closes and reopens the quotes around each OR and AND so each term is quoted alone: BRAND:"A
     * AND B" becomes BRAND:"A" AND "B". Only uppercase operators with one space on each side are
     * split.
     */
    private String normalizeBrandQuery(@NonNull String brandString) {
        if (brandString.contains(" OR ")) {
            brandString = brandString.replace(" OR ", "\" OR \"");
        }

        if (brandString.contains(" AND ")) {
            brandString = brandString.replace(" AND ", "\" AND \"");
        }

        return brandString;
    }

    /**
     * Sends the submitted query for the current mode, with a limit of 75 for product searches;
     * outdoor model and superseded modes send nothing and only hide the keyboard.
     */
    private void runSearch(String query) {
        if (searchMode.equals("searchOutdoorModel") || searchMode.equals("searchSuperseded")) {
            setupMessageCenter();
        }
        else {
            // Shown before the request; the matching result or error callback hides it.
            setLoaderVisible(true);

            if (searchMode.equals("Voice")) {
                searchController.searchProductResultsByQuery(query, 75, searchType);
            }
            else if (searchMode.equals("searchProducts")){

                // Check if query contains brand syntax and handle it
                if (containsBrandQuery(query)) {
                    // Brand queries go as a parameter map with an empty q and the brand clause in
                    // fq.
                    Map<String, String> paramMap = buildSearchParams(query);
                    searchController.searchProductResultsByQuery(paramMap, 75, searchType);
                } else {
                    searchController.searchProductResultsByQuery(query, 75, searchType);
                }
            }
            else if(searchMode.equals("searchBom")) {
                searchController.requestPartsListSearch(query, searchType);
            }
            else if (searchMode.equals("searchDocs")) {
                searchController.requestDocumentsSearch(query, searchType);
            }
            else if (searchMode.equalsIgnoreCase("searchAhriCertificate")) {
                runCertificateSearch(query);
            }
        }
    }

    /**
     * Runs a one-shot AHRI certificate lookup with the certificate number and the saved branch id,
     * listening on fresh result and error subjects.
     */
    private void runCertificateSearch(String query) {
        HashMap<String, Object> paramMap = new HashMap<>();
        paramMap.put("v2_cert_number", query);

        // Get branch_id from cart service
        paramMap.put("branch_id", AppServiceLocator.getInstance().getCartService(appContext).getSavedBranchModel().branchId);

        // Initialize subjects, and drop the options an earlier outdoor model search left
        searchController.extraParams = new java.util.LinkedHashMap<String, Object>();
        // New BehaviorSubjects are made before subscribing, so the callbacks cannot receive a
        // value replayed from an earlier lookup.
        searchController.ahriProductsResult = rx.subjects.BehaviorSubject.create();
        searchController.searchError = rx.subjects.BehaviorSubject.create();

        // Subscribed before the request goes out, so a reply emitted during searchAhriProducts is
        // still caught.
        certificateSubscription = searchController.ahriProductsResult.subscribe(certificateCallback);
        certificateErrorSubscription = searchController.searchError.subscribe(certificateErrorCallback);

        searchController.searchAhriProducts(paramMap);
    }

    private rx.functions.Action1<ProductBundle> certificateCallback = new rx.functions.Action1<ProductBundle>() {
        @Override
        public void call(ProductBundle products) {
            // Both subscriptions are cancelled on the first reply, so each lookup is handled once.
            certificateSubscription.unsubscribe();
            certificateErrorSubscription.unsubscribe();
            setLoaderVisible(false);

            // Null or empty productDetails shows the certificate empty state, and the null flags
            // hide the view-matches container.
            if (products.productDetails != null &&  products.productDetails.size() > 0) {
                // One match with outdoor PIM models opens product details for its first PIM model;
                // several matches with PIM models on the first open the AHRI match list; a first
                // match without PIM models opens product details by its outdoor unit model, even
                // when there are several matches.
                if (products.productDetails.size() == 1 && products.productDetails.get(0).outdoorUnitModelsPim.size() > 0) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Intent intent = new Intent(appContext, ProductDetailsFragmentActivity.class);
                            intent.putExtra("productDetailsHeilerNum", products.productDetails.get(0).outdoorUnitModelsPim.get(0).itemNum);
                            intent.putExtra("productInfo2", products.productDetails.get(0));
                            intent.putExtra("currentFragment", "productDetailsAhri");
                            startActivity(intent);
                        }
                    });

                }
                else if (products.productDetails.size() > 1 && products.productDetails.get(0).outdoorUnitModelsPim.size() > 0) {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The match list gets a Product built from the first match's first PIM
                            // model, with its mpn as both mpn and product id, plus the whole
                            // bundle.
                            ProductDetails info = products.productDetails.get(0).outdoorUnitModelsPim.get(0);
                            Product product = new Product();
                            product.setMpn(info.mpn);
                            product.setProductId(info.mpn);
                            product.setTitle(info.productName);
                            product.setImageUrl(info.imageUrl);
                            product.setItemId(info.itemNum);

                            Intent intent = new Intent(appContext, AhriFragmentActivity.class);
                            intent.putExtra("currentFragment", "ahriMatchResults");
                            intent.putExtra("productInfo", product);
                            intent.putExtra("searchResultsByCertificate", products);
                            startActivity(intent);
                        }
                    });

                }
                else if (products.productDetails.get(0).outdoorUnitModelsPim.size() == 0) {

                    Intent intent = new Intent(appContext, ProductDetailsFragmentActivity.class);
                    intent.putExtra("productDetailsHeilerNum", products.productDetails.get(0).outdoorUnitModel);
                    intent.putExtra("productInfo2", products.productDetails.get(0));
                    // Tells the details screen that this match came without PIM data.
                    intent.putExtra("searchResultsByCertificateHasPim", false);
                    intent.putExtra("currentFragment", "productDetailsAhri");
                    startActivity(intent);
                }
            }
            else {
                showEmptyResults(false);
                showNoResultsOptions((ProductResponse.ProductFlags)null);
            }
        }
    };

    /**
     * On error both subscriptions are cancelled and the loader hidden; no message is shown.
     */
    private rx.functions.Action1<Throwable> certificateErrorCallback = new rx.functions.Action1<Throwable>() {
        @Override
        public void call(Throwable error) {
            certificateSubscription.unsubscribe();
            certificateErrorSubscription.unsubscribe();
            setLoaderVisible(false);
        }
    };

    /**
     * Products and outdoor model typeahead are always requested, outdoor with the AHRI type and
     * outdoor unit; the lastSearchText check below only limits parts, documents and superseded
     * requests.
     */
    private void fetchSuggestions(String query) {

        if (searchMode.equals("searchProducts")) {
            searchController.searchProductSuggestionsByQuery(query, 35, searchType);
        }
        if (searchMode.equals("searchOutdoorModel")) {
            searchController.searchProductSuggestionsByQuery(query, 35, com.es.CEdev.enums.SearchType.AHRI, "outdoor");
        }

        // Skips the request when the text contains earlier text that returned nothing: with
        // lastSearchText abc, query abcd returns here but abd goes on.
        if (query.contains(lastSearchText) && !lastSearchText.isEmpty()) {
            return;
        }

        if (searchMode.equals("searchBom")) {
            searchController.requestPartsListTypeahead(query, searchType);
        }
        else if(searchMode.equals("searchDocs")){
            searchController.requestDocumentsTypeahead(query, searchType);
        }
        else if (searchMode.equalsIgnoreCase("searchSuperseded"))
        {
            searchController.searchSupersededSuggestions(query);
        }
    }

    /**
     * Barcode and cart are shown opposite each other: true shows the cart and hides the barcode
     * item.
     */
    private void setToolbarItemsVisible(boolean visible) {
        barcodeItem.setVisible(!visible);
        shoppingCartItem.setVisible(visible);
    }

    /**
     * Expanding styles the search view and shows history; collapsing the search closes this
     * activity.
     */
    private void setupExpandListener() {
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Brought to front so the list draws over the rest of the layout.
                suggestionList.bringToFront();
                configureSearchViewStyle();

                setResultsHeaderTitle(resultsHeaderView);
                refreshSuggestionList();
                setToolbarItemsVisible(false);
                searchExpandedSubject.onNext(true);
                // Set after refreshSuggestionList, so this refresh uses the previous status and
                // later ones use history.
                searchStatus = SearchType.SEARCH_HISTORY;

                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchExpandedSubject.onNext(false);
                searchStatus = SearchType.SEARCH_HISTORY;
                finish();

                return true;
            }
        });
    }

    /**
     * Gives the action bar a white background, shows the barcode and torch items, and sets the
     * input field: digits only in certificate mode, uppercase text otherwise, a Done key, regular
     * Roboto at the large size, a grey hint, black text and a replaced close icon.
     */
    private void configureSearchViewStyle() {
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getSupportActionBar().setHomeButtonEnabled(false);
        barcodeItem.setVisible(true);
        setFlashlightVisible(true);

        TextView textView = (TextView)searchView.findViewById(R.id.search_src_text);

        if (searchMode.equals("searchAhriCertificate")) {
            textView.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else {
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        }

        textView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        textView.setTypeface(RobotoTypefaces.getRegular(this));
        // The dimension is read in pixels, so it is applied with COMPLEX_UNIT_PX to avoid scaling
        // it twice.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)getResources().getDimensionPixelSize(R.dimen.text_size_large));
        textView.setHintTextColor(AppUtils.getColorCompat(getBaseContext(), R.color.GraylightCardsText));
        textView.setTextColor(Color.BLACK);

        ImageView close = (ImageView)searchView.findViewById(R.id.search_close_btn);
        close.setImageResource(R.drawable.cancel_grey);
    }


    /**
     * Only acts while the torch is on: turns it off and sets both torch icons to off.
     */
    protected void updateDebugPanelVisibility()
    {
        if (AppServiceLocator.getInstance().getHistoryService(searchActivity).torchOn)
        {
            // turn flashlight off
            AppServiceLocator.getInstance().getHistoryService(searchActivity).setTorch(searchActivity, false);
            flashlightItem.setIcon(R.drawable.search_flashlight_off);
            flashlightImage.setImageResource(R.drawable.search_flashlight_off);
        }
    }

    /**
     * Builds the no-results panel only for flags whose count is 0; null flags or any other count
     * hide the view-matches container instead. The panel hides the microphone and torch menu items
     * and offers voice, barcode and torch cards, the show-image checkbox and a list of other
     * searches.
     */
    private void showNoResultsOptions(@Nullable ProductResponse.ProductFlags productFlags) {
        setupMessageCenter();

        if(productFlags != null && productFlags.count == 0){
            findViewById(R.id.ll_no_results_container).setVisibility(View.VISIBLE);

            microphoneItem.setVisible(false);

            View optionsLayout = findViewById(R.id. no_results_search_options);
            optionsLayout.setVisibility(View.VISIBLE);
            CardView voice = (CardView)optionsLayout.findViewById(R.id.search_option_voice);

            voice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    voiceClicks.onNext(v);
                }
            });
            CardView barcode = (CardView)optionsLayout.findViewById(R.id.search_option_barcode);
            barcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    barcodeClicks.onNext(v);
                }
            });

            CardView flashlight = (CardView)optionsLayout.findViewById(R.id.search_option_Light);

            setFlashlightVisible(false);
            flashlight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (AppServiceLocator.getInstance().getHistoryService(searchActivity).torchOn)
                    {
                        // turn flashlight off
                        updateDebugPanelVisibility();
                    }
                    else
                    {
                        AppServiceLocator.getInstance().getAddressService(searchActivity).logScreenView("flashlight", searchActivity);
                        AppServiceLocator.getInstance().getHistoryService(searchActivity).setTorch(appContext, true);
                        flashlightImage.setImageResource(R.drawable.search_flashlight_on);
                    }
                }
            });

            // Edits the same stored show-image preference as the header checkbox in products mode.
            View headerOne = findViewById(R.id.no_results_checkbox);

            CheckBox check = (CheckBox)headerOne.findViewById(R.id.search_header_checkbox);
            check.setChecked(false);
            headerOne.setVisibility(View.VISIBLE);
            check.setText(R.string.search_product_availability_checkbox);
            check.setChecked(appPreferences.isShowProdImage(appContext));

            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    appPreferences.saveShowProdImage(appContext, isChecked);
                }
            });

            // With any flag set the list holds only the flagged searches; with none it falls back
            // to four other searches and shows the view-matches container.
            boolean showOptions = productFlags.hasAlternatives
                    || productFlags.hasDocuments
                    || productFlags.hasPartsList
                    || productFlags.hasSupersedes
                    || productFlags.isSerialNumber;

            ArrayList<IdLabel> tools = new ArrayList<>();

            ListView list = (ListView)findViewById(R.id.lv_included_search_types);

            if (showOptions){
                if(productFlags.hasSupersedes) {
                    // List order is supersedes, parts list, documents, alternatives, serial
                    // number; every flagged option except alternatives is marked selected with
                    // index 1.
                    IdLabel id = new IdLabel(R.drawable.supersedes_search, SearchOption.SUPERSEDES.toString());
                    id.selected = true;
                    id.index = 1;
                    tools.add(id);
                }

                if (productFlags.hasPartsList){
                    IdLabel id = new IdLabel(R.drawable.parts, SearchOption.PARTSLIST.toString());
                    id.selected = true;
                    id.index = 1;
                    tools.add(id);
                }

                if (productFlags.hasDocuments){
                    IdLabel id = new IdLabel(R.drawable.documents, SearchOption.DOCUMENTS.toString());
                    id.selected = true;
                    id.index = 1;
                    tools.add(id);
                }

                if (productFlags.hasAlternatives){
                    IdLabel id = new IdLabel(R.drawable.barcode, SearchOption.ALTERNATIVES.toString());
                    tools.add(id);
                }

                if(productFlags.isSerialNumber) {
                    IdLabel id = new IdLabel(R.drawable.warranty, SearchOption.SERIALNUMBER.toString());
                    id.selected = true;
                    id.index = 1;
                    tools.add(id);
                }

                final ToolsGridAdapter adapter = new ToolsGridAdapter(searchActivity, R.layout.tools_cardview_noresults_item, tools);
                list.setAdapter(adapter);

                adapter.clickSubject.subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        IdLabel id = (IdLabel) o;

                        // Requests the supersedes history for the trimmed query, then opens the
                        // supersedes details screen from the application context.
                        if (id.label.equals(SearchOption.SUPERSEDES.toString())){
                            AppServiceLocator.getInstance().getNotificationService(appContext).requestSupersedesHistory(searchView.getQuery().toString().trim());
                            Intent intent = new Intent(appContext, ProductDetailsFragmentActivity.class);
                            intent.putExtra("currentFragment", "productDetailsSupersedes");
                            appContext.startActivity(intent);

                        } else if (id.label.equals(SearchOption.PARTSLIST.toString())) {
                            // Parts list and documents here switch the mode and resubmit the
                            // current text, keeping the existing suggestion adapter and
                            // subscriptions.
                            searchMode = "searchBom";
                            searchView.setQuery(searchView.getQuery(), true);

                        } else if (id.label.equals(SearchOption.DOCUMENTS.toString())) {
                            searchMode = "searchDocs";
                            searchView.setQuery(searchView.getQuery(), true);

                        } else if (id.label.equals(SearchOption.SERIALNUMBER.toString())){
                            // Gets the last submitted query as the serial number;
                            // FLAG_ACTIVITY_NEW_TASK is set because it starts from the application
                            // context.
                            Intent intent = new Intent(appContext, WarrantyFragmentActivity.class);
                            Bundle bundleSet = new Bundle();
                            bundleSet.putString("serialNumberFromProductSearch", lastSearchQuery);
                            bundleSet.putBoolean("warrantyFromProductSearch", true);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("bundleKey", bundleSet);
                            appContext.startActivity(intent);

                        } else if (id.label.equals(SearchOption.ALTERNATIVES.toString())){
                            Toast.makeText(searchActivity, "Not implemented yet", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            else
            {
                findViewById(R.id.ll_view_matches_to_get_more_results_container).setVisibility(View.VISIBLE);

                tools.add(new IdLabel(R.drawable.parts, SearchOption.PARTSLIST.toString()));
                tools.add(new IdLabel(R.drawable.documents, SearchOption.DOCUMENTS.toString()));
                tools.add(new IdLabel(R.drawable.supersede, SearchOption.SUPERSEDES.toString()));
                tools.add(new IdLabel(R.drawable.warranty, SearchOption.SERIALNUMBER.toString()));

                findViewById(R.id.v_horizontal_divider_included_search_types).setVisibility(View.VISIBLE);
                final ToolsGridAdapter adapter = new ToolsGridAdapter(searchActivity, R.layout.tools_cardview_noresults_item, tools);
                list.setAdapter(adapter);

                // A tap hides the no-results panel and shows the list again; parts list, documents
                // and supersedes switch the mode and empty the field so a new query is typed in
                // that mode.
                adapter.clickSubject.subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        findViewById(R.id. ll_no_results_container).setVisibility(View.GONE);
                        suggestionList.setVisibility(View.VISIBLE);

                        IdLabel id = (IdLabel)o;

                        if (id.label.equals(SearchOption.PARTSLIST.toString())) {
                            searchMode = "searchBom";
                            searchView.setQuery("", false);
                            // A new adapter is bound to the new mode, then all subscriptions are
                            // redone so itemCallback follows its clickSubject.
                            suggestionAdapter = new SuggestionsAdapter(activity, suggestions, searchMode);
                            unsubscribeAll();
                            subscribeAll();
                        } else if (id.label.equals(SearchOption.DOCUMENTS.toString())) {
                            searchMode = "searchDocs";
                            searchView.setQuery("", false);
                            suggestionAdapter = new SuggestionsAdapter(activity, suggestions, searchMode);
                            unsubscribeAll();
                            subscribeAll();
                        } else if (id.label.equals(SearchOption.SUPERSEDES.toString())) {
                            searchMode = "searchSuperseded";
                            searchView.setQuery("", false);
                            suggestionAdapter = new SuggestionsAdapter(activity, suggestions, searchMode);
                            unsubscribeAll();
                            subscribeAll();
                        }
                        else if (id.label.equals(SearchOption.SERIALNUMBER.toString())){
                            // Unlike the flagged option, this opens the warranty screen without
                            // passing the query.
                            Intent intent = new Intent(appContext, WarrantyFragmentActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            appContext.startActivity(intent);
                        }

                        // Runs after every option, toggling the soft keyboard.
                        closeDrawer();
                    }
                });
            }
        }
        else{
            findViewById(R.id.ll_view_matches_to_get_more_results_container).setVisibility(View.GONE);
        }
    }

    /**
     * Fills the empty-state branch header: the cart's branch name, or a set-branch prompt when
     * none is saved, and a change-branch link that emits on branchChangeClicks.
     */
    private void showBranchHeader() {
        LinearLayout layout = (LinearLayout)findViewById(R.id.ll_branch_information_header);
        branchInfoView = (TextView)layout.findViewById(R.id.results_header_preferred_branch_info);

        branchInfoView.setVisibility(View.VISIBLE);
        branchInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                branchChangeClicks.onNext(true);
            }
        });

        String branchName = null;

        if (!AppServiceLocator.getInstance().getCartService(appContext).hasBranch()){
            branchName = getResources().getString(R.string.product_details_set_branch_when_is_not_saved);
        }
        else{
            branchName = AppServiceLocator.getInstance().getCartService(appContext).getBranchName();
        }

        ((TextView)layout.findViewById(R.id.results_header_title)).setText(branchName);
        ((TextView)layout.findViewById(R.id.results_header_title)).setTypeface(RobotoTypefaces.getRegular(this));

        ((TextView)layout.findViewById(R.id.results_header_preferred_branch_info)).setText(getResources().getString(R.string.branch_information_change_branch_link) + " " +
                getResources().getString(R.string.bu_store_branch_flavor));
        ((TextView)layout.findViewById(R.id.results_header_preferred_branch_info)).setTypeface(RobotoTypefaces.getRegular(this));

        // Remembered so onResume can tell when the branch changed.
        branchHeaderText = branchName;
    }

    /**
     * Passes an empty selectedModel, so the documents empty state gets no query; isShortQuery
     * picks the short-query message.
     */
    private void showEmptyResults(boolean isShortQuery){
        showNoResults("", isShortQuery);
    }

    /**
     * selectedModel "dmi" is the value sent by onActivityResult. The products report link carries
     * the search text; the documents one uses selectedModel as its query.
     */
    private void showNoResults(String selectedModel, boolean isShortQuery) {
        // Clears suggestions, switches to the empty state, fills it per mode, then refreshes in
        // suggestion display.
        suggestions.clear();
        setEmptyStateVisible(true);

        LinearLayout layout = (LinearLayout)findViewById(R.id.ll_empty_view_to_dynamic_content);

        // The dmi value wins over the mode: only its message and the mode title show, with no
        // branch header.
        if(selectedModel.equals("dmi")) {
            String message = getResources().getString(R.string.search_dmi_barcode);
            ((TextView)findViewById(R.id.tv_no_results_title)).setText(message);
            findViewById(R.id.ll_branch_information_header).setVisibility(View.GONE);
            setResultsHeaderTitle(findViewById(R.id.ll_type_search_header));
        }
        else if (searchMode.equals("searchProducts") || searchMode.equalsIgnoreCase("voice")) {
            // Example: with isShortQuery false and query abc, the message is the products empty
            // text, abc in quotes, then the try-other-searches text.
            String message = isShortQuery
                    ? getResources().getString(R.string.search_short_query)
                    : getResources().getString(R.string.search_products_suggestion_empty) + " \""
                    + searchView.getQuery().toString()
                    + "\". " + getResources().getString(R.string.try_our_other_searches);
            ((TextView)findViewById(R.id.tv_no_results_title)).setText(message);
            setResultsHeaderTitle(findViewById(R.id.ll_type_search_header));
            showBranchHeader();

            final String query = searchView.getQuery().toString();
            LayoutInflater inflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Built on every call but added below only for barcode searches, as a missing-barcode
            // report button that opens feedback with the query.
            View child = inflater.inflate(R.layout.report_docs_button_row, null);
            Button reportDocs = (Button)child.findViewById(R.id.btn_report_docs);
            reportDocs.setText(getString(R.string.report_missing_barcode));
            reportDocs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(searchActivity, FeedbackActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("pageComingFromName", "Report Docs: " + query);
                    appContext.startActivity(intent);
                }
            });

            Log.d("SEARCHTYPE", "search type is barcode? " + searchType.toString().equalsIgnoreCase("barcode"));

            Log.d("TAG", "Child count at " + ((LinearLayout) findViewById(R.id.ll_branch_information_header)).getChildCount());

            LinearLayout container = (LinearLayout) findViewById(R.id.ll_branch_information_header);


            // Empties the dynamic area, removing a row an earlier documents empty state added.
            if (layout != null) {
                layout.removeAllViews();
            }

            // Child index 4 is the slot for the report row: it is added for a barcode search while
            // there are at most four children, and removed at index 4 for other search types.
            if (container.getChildCount() <= 4 && searchType.toString().equalsIgnoreCase("barcode")) {
                container.addView(child);
            }

            if (!searchType.toString().equalsIgnoreCase("barcode") && container.getChildCount() > 4) {
                container.removeViewAt(4);
            }
        }
        else if(searchMode.equals("searchBom")) {
            // Parts, certificate and outdoor modes only show their message and mode title and hide
            // the branch header.
            String message = isShortQuery
                    ? getResources().getString(R.string.search_short_query)
                    : getResources().getString(R.string.search_parts_suggestion_empty);
            ((TextView)findViewById(R.id.tv_no_results_title)).setText(message);
            findViewById(R.id.ll_branch_information_header).setVisibility(View.GONE);
            setResultsHeaderTitle(findViewById(R.id.ll_type_search_header));
        }
        else if(searchMode.equals("searchDocs")) {
            String message = isShortQuery
                    ? getResources().getString(R.string.search_short_query)
                    : getResources().getString(R.string.search_documents_suggestion_empty);

            final String query = selectedModel;
            ((TextView)findViewById(R.id.tv_no_results_title)).setText(message);
            findViewById(R.id.ll_branch_information_header).setVisibility(View.GONE);
            setResultsHeaderTitle(findViewById(R.id.ll_type_search_header));

            LayoutInflater inflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View child = inflater.inflate(R.layout.report_docs_button_row, null);

            // The row holds a single Search product documents option and the report button; the
            // whole row replaces the dynamic area's content.
            ListView list = (ListView)child.findViewById(R.id.lv_included_doc_search_types);
            ArrayList<IdLabel> tools = new ArrayList<>();
            IdLabel id = new IdLabel(R.drawable.products, "Search product documents");
            tools.add(id);
            list.setVisibility(View.VISIBLE);

            final ToolsGridAdapter adapter = new ToolsGridAdapter(searchActivity, R.layout.tools_cardview_noresults_item, tools);
            list.setAdapter(adapter);

            // Choosing it switches to products mode and submits the query, then rebinds the
            // adapter and subscriptions to the new mode.
            adapter.clickSubject.subscribe(new rx.functions.Action1<Object>() {
                @Override
                public void call(Object o) {
                    IdLabel id = (IdLabel)o;
                    if(id.label.equals("Search product documents")) {
                        searchMode = "searchProducts";
                        searchView.setQuery(query, true);
                        suggestionAdapter = new SuggestionsAdapter(activity, suggestions, searchMode);
                        unsubscribeAll();
                        subscribeAll();
                    }
                }
            });

            Button reportDocs = (Button)child.findViewById(R.id.btn_report_docs);
            reportDocs.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(searchActivity, FeedbackActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("pageComingFromName", "Report Docs: " + query);
                    appContext.startActivity(intent);
                }
            });

            layout.removeAllViews();
            layout.addView(child);
        }
        else if(searchMode.equals("searchAhriCertificate")) {
            String message = isShortQuery
                    ? getResources().getString(R.string.search_short_query)
                    : getResources().getString(R.string.search_ahri_cert_results_empty);
            ((TextView)findViewById(R.id.tv_no_results_title)).setText(message);
            findViewById(R.id.ll_branch_information_header).setVisibility(View.GONE);
            setResultsHeaderTitle(findViewById(R.id.ll_type_search_header));
        }
        else if (searchMode.equals("searchOutdoorModel")) {
            String message = isShortQuery
                    ? getResources().getString(R.string.search_short_query)
                    : getResources().getString(R.string.search_ahri_outdoor_results_empty);
            ((TextView)findViewById(R.id.tv_no_results_title)).setText(message);
            findViewById(R.id.ll_branch_information_header).setVisibility(View.GONE);
            setResultsHeaderTitle(findViewById(R.id.ll_type_search_header));
        }

        // With suggestions cleared, this shows the empty suggestion list holding only its header.
        searchStatus = SearchType.SEARCH_SUGGESTION;
        refreshSuggestionList();
    }

    /**
     * Hides the keyboard from whichever view has focus; nothing happens when none does.
     */
    public void setupMessageCenter(){

        // The Thread only serves as a Runnable: runOnUiThread calls its run method, which calls
        // the wrapped Runnable, so no new thread starts.
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                View vfocus = searchActivity.getCurrentFocus();
                if (vfocus != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(vfocus.getWindowToken(), 0);
                }
            }
        }));
    }

    /**
     * Toggles the soft keyboard with HIDE_IMPLICIT_ONLY on the main thread, through the same
     * Thread-as-Runnable pattern.
     */
    public void closeDrawer(){
        runOnUiThread(new Thread(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }));
    }

    /**
     * SEARCH_SUGGESTION shows suggestions through suggestionAdapter; any other status, results
     * included, shows history.
     */
    private void refreshSuggestionList() {
        if (searchStatus.equals(SearchType.SEARCH_SUGGESTION)) {
            suggestionAdapter.setItems(suggestions);
            suggestionList.setAdapter(suggestionAdapter);
            suggestionList.setVisibility(View.VISIBLE);
            suggestionList.bringToFront();
        }
        else {
            showHistory();
        }
    }

    /**
     * Empty hook called by itemCallback with the clicked suggestion; subclasses override it to act
     * on the choice.
     */
    protected void onResultsCleared(Object resultsObject) {
    }

    /**
     * Opens SearchResultsActivity with the reply cast to the current mode's type, so callers must
     * pass a ProductResponse for products or Voice, a PartList for parts and a ModelListResponse
     * for documents. Other modes add only the mode and title keys.
     */
    public void openResultsActivity(Object response) {
        Bundle bundleSet = new Bundle();

        if (searchMode.equals("searchProducts")) {
            bundleSet.putParcelable("successfulSearchResults", (ProductResponse)response);

            HashMap<String, Object> searchParameters = new HashMap<>();
            searchParameters.put("q", searchView.getQuery().toString());
            // Records the product request's parameters, with the same limit of 75 that runSearch
            // uses.
            searchParameters.put("limit", 75);
            searchParameters.put("region_code", sessionManager.getRegionCode(false));
            searchParameters.put("search_type", com.es.CEdev.enums.SearchType.STANDARD.toString());

            bundleSet.putSerializable("search_parameters", searchParameters);
        }
        else if(searchMode.equals("searchBom")){
            bundleSet.putParcelable("successfulSearchResults", (PartList)response);
        }
        else if(searchMode.equals("searchDocs")){
            bundleSet.putParcelable("successfulSearchResults", (ModelListResponse)response);
        }
        else if(searchMode.equals("Voice")){
            HashMap<String, Object> searchParameters = new HashMap<>();
            searchParameters.put("q", searchView.getQuery().toString());
            searchParameters.put("limit", 75);
            searchParameters.put("region_code", sessionManager.getRegionCode(false));
            searchParameters.put("search_type", com.es.CEdev.enums.SearchType.VOICE.toString());

            bundleSet.putSerializable("search_parameters", searchParameters);
            bundleSet.putParcelable("successfulSearchResults", (ProductResponse)response);
            // Voice results are handed on as products mode, and this activity stays in products
            // mode afterwards.
            searchMode = "searchProducts";
        }

        // Written after the branches, so a Voice search arrives labelled searchProducts.
        bundleSet.putString("searchModeKey", searchMode);
        bundleSet.putString("searchTitleKey", searchView.getQuery().toString());

        Intent intent = new Intent(getBaseContext(), SearchResultsActivity.class);
        intent.putExtras(bundleSet);

        startActivity(intent);
    }

    /**
     * Opens the home landing page with LandingType.HOME in the nested bundleKey bundle; CLEAR_TOP
     * closes activities above it if it is already in the task.
     */
    private void openHome() {
        Intent intent = new Intent(getBaseContext(), HomePageActivity.class);
        Bundle bundleSet = new Bundle();

        bundleSet.putSerializable("landingTypeKey", LandingType.HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("bundleKey", bundleSet);
        startActivity(intent);
    }

    /**
     * The suggestion list and the no-results container are shown one at a time.
     */
    private void setEmptyStateVisible(boolean visible) {
        suggestionList.setVisibility(visible ? View.GONE : View.VISIBLE);
        findViewById(R.id.ll_no_results_container).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Every view id looked up in this class must exist in this layout.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    /**
     * Reloads history from storage for the current mode on each call, so removals and new searches
     * appear at once.
     */
    private void showHistory() {
        setEmptyStateVisible(false);
        searchHistory = appPreferences.getItemsSorted(this, true, unsubscribeSessionEvents());

        historyAdapter.replaceItems(searchHistory);
        suggestionList.setAdapter(historyAdapter);
        suggestionList.bringToFront();
    }

    /**
     * Needs searchController, searchSettings and both adapters from onCreate; runs from onResume
     * and after each mode switch.
     */
    private void subscribeAll() {

        searchSubscription = searchSettings.loadingSubject.subscribe(dialogCallback);
        connectionSubscription = barcodeSource.subscribe(barcodeCallback);

        suggestionsSubscription = searchController.productQueryResult.subscribe(suggestionCallback);
        queryErrorSubscription = searchController.productQueryError.subscribe(retryCallback);
        partsSubscription = searchController.productSuggestionsResult.subscribe(resultsCallback);
        docsSubscription = searchController.productSuggestionsError.subscribe(queryCallback);
        noResultsSubscription = searchController.partsListError.subscribe(hideCallback);

        historySubscription = searchController.partsTypeaheadError.subscribe(queryUpdateCallback);
        supersededSubscription = searchController.partsListResult.subscribe(emptyCallback);
        partsListSubscription = searchController.partsTypeaheadResult.subscribe(historyResultCallback);
        docSearchSubscription = searchController.supersededSuggestionsResult.subscribe(docsCallback);
        barcodeSubscription = searchController.supersededSuggestionsError.subscribe(emptyActionCallback);
        searchResultSubscription = searchController.documentsSearchResult.subscribe(noResultsCallback);
        clearHistorySubscription = searchController.documentsSearchError.subscribe(loaderCallback);
        suggestionClickSubscription = searchController.documentsTypeaheadResult.subscribe(partsCallback);
        queryChangeSubscription = searchController.documentsTypeaheadError.subscribe(clearCallback);
        // Adapter streams: history row clicks, history removals and suggestion clicks; the last
        // must be redone whenever suggestionAdapter is replaced.
        typeaheadSubscription = historyAdapter.rowClicks.subscribe(typeaheadCallback);
        historyClickSubscription = historyAdapter.removeClicks.subscribe(historyCallback);
        itemClickSubscription = suggestionAdapter.clickSubject.subscribe(itemCallback);
    }

    /**
     * The first three are null-checked; the rest assume subscribeAll already ran, as onResume does
     * before any onPause.
     */
    private void unsubscribeAll() {
        if(searchSubscription != null){
            searchSubscription.unsubscribe();
        }

        if(connectionSubscription != null) {
            connectionSubscription.unsubscribe();
        }

        if(connectivitySubscription != null) {
            connectivitySubscription.unsubscribe();
        }

        suggestionsSubscription.unsubscribe();
        queryErrorSubscription.unsubscribe();
        partsSubscription.unsubscribe();
        docsSubscription.unsubscribe();
        docSearchSubscription.unsubscribe();
        barcodeSubscription.unsubscribe();
        noResultsSubscription.unsubscribe();
        historySubscription.unsubscribe();
        supersededSubscription.unsubscribe();
        partsListSubscription.unsubscribe();
        searchResultSubscription.unsubscribe();
        clearHistorySubscription.unsubscribe();
        suggestionClickSubscription.unsubscribe();
        queryChangeSubscription.unsubscribe();
        typeaheadSubscription.unsubscribe();
        historyClickSubscription.unsubscribe();
        itemClickSubscription.unsubscribe();
    }

    /**
     * visible is unboxed, so it must not be null; showing reloads the fan drawable into the loader
     * image and brings the loader over other views, and hiding only sets it gone.
     */
    public void setLoaderVisible(Boolean visible) {
        if(visible) {
            ImageView loaderImage = (ImageView)loaderContainer.findViewById(R.id.ivLoader);
            AppServiceLocator.getInstance().getResourceManager(appContext).loadResource(appContext, R.drawable.fan, loaderImage);
            loaderImage.bringToFront();
            loaderContainer.setVisibility(View.VISIBLE);
            loaderContainer.bringToFront();
        }
        else {
            loaderContainer.setVisibility(View.GONE);
        }
    }
}
