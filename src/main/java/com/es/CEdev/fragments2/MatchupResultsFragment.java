/*
 * Shows matchup search results in a list, with filter buttons for all products versus in-store
 * stock, a sort panel, and an error or warning bar for branch pricing and inventory retry. Results
 * reach the list by two routes: the search store's result stream, which is subscribed between
 * onResume and onPause, and searchResultAction, which other code can subscribe to an observable.
 * Both routes turn a ProductBundle into matchup states with buildMatchups and then rebuild the
 * adapter with bindAdapter. The hasSearchResult flag makes the store stream stand aside once a
 * result arrives through searchResultAction, until a filter button clears it. Each filter tap sets
 * or removes "stock_only" in the store's shared extra parameters and starts a new search.
 */
package com.es.CEdev.fragments2;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.BranchInformationActivity;
import com.es.CEdev.adapters.SearchResultsAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.controller.SearchController;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.partlookup.parcel.ProductBundle;
import com.es.CEdev.models.partlookup.parcel.ProductDetail;
import com.es.CEdev.models.product3.Product;
import com.es.CEdev.models.supersession.SupersessionState;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;

public class MatchupResultsFragment extends BaseFragment {
    /**
     * Bundle last delivered through searchResultAction; null there means no pushed result is
     * active.
     */
    public ProductBundle searchResult;
    /**
     * Rows shown in the list; buildMatchups never returns null, so after onCreate this is non-null
     * unless outside code assigns null.
     */
    public ArrayList<SupersessionState> matchups;
    public SearchResultsAdapter adapter;
    /**
     * Re-emits each bundle the store stream delivers while no pushed result is active.
     */
    public rx.subjects.PublishSubject<Object> resultSubject;
    /**
     * Emits true when a store result has at least one matchup or when the warning's retry link is
     * tapped.
     */
    public rx.subjects.PublishSubject<Object> retrySubject;
    /**
     * When set, it is placed first in every non-empty list that buildMatchups builds.
     */
    public Product featuredMatchup;
    /**
     * Latest bundle from the store stream, also used by onCreate to build the first list.
     */
    public ProductBundle lastResult;
    rx.Subscription resultSubscription;
    rx.Subscription errorSubscription;
    /**
     * Set by outside code; unsubscribeAll releases it if present.
     */
    public rx.Subscription pendingSubscription;
    private Typeface typeface;
    private EntitlementWaitingPopup progressHelper;
    private View rootView;
    private RecyclerView resultsRecyclerView;
    private TextView emptyText;
    private SearchController filterStore;
    /**
     * True while a result pushed through searchResultAction is shown, so store results are
     * ignored.
     */
    private boolean hasSearchResult;
    private RelativeLayout sortPanel;
    private LinearLayout errorBar;
    private ImageView errorIcon;
    private TextView errorText;
    private ImageButton errorCloseButton;
    private Button allProductsButton;
    private Button inStoreButton;
    private CheckBox priceCheckBox;
    private CheckBox availCheckBox;
    private View underlayer;

    /**
     * Read only in setupFilterButtons, so it must be set before onCreateView runs to hide the two
     * filter tabs.
     */
    public boolean hideTabs = false;
    private Logger userPreferences;
    private ResponseListener searchHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        progressHelper = AppServiceLocator.getInstance().getMenuService(getActivity());
        typeface = RobotoTypefaces.getRegular(getActivity());
        userPreferences = AppServiceLocator.getInstance().getAnalyticsService(getActivity());
        filterStore = AppServiceLocator.getInstance().getProductService(getActivity());
        // The host activity must implement ResponseListener, or this cast throws
        // ClassCastException.
        searchHost = (ResponseListener) getActivity();
        priceSubject = rx.subjects.PublishSubject.create();
        retrySubject = rx.subjects.PublishSubject.create();
        resultSubject = rx.subjects.PublishSubject.create();
        // Builds the first list before onCreateView binds it, so any lastResult set before
        // creation is shown at once.
        matchups = buildMatchups(lastResult);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.ahri_match_results_frame;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        emptyText = (TextView) rootView.findViewById(R.id.tv_search_results_empty);
        // The empty message is shown only for a built but empty list, not for a null one.
        if (matchups != null && matchups.isEmpty()) {
            emptyText.setVisibility(View.VISIBLE);
        }
        sortPanel = (RelativeLayout) rootView.findViewById(R.id.sort_fragment);
        TextView priceLabel = (TextView) sortPanel.findViewById(R.id.tv_sort_avail);
        priceLabel.setTypeface(typeface);
        TextView availLabel = (TextView) sortPanel.findViewById(R.id.tv_sort_price);
        availLabel.setTypeface(typeface);
        TextView sortByLabel = (TextView) sortPanel.findViewById(R.id.tv_sort_by);
        sortByLabel.setTypeface(typeface);

        priceCheckBox = (CheckBox) rootView.findViewById(R.id.cb_sort_price);
        availCheckBox = (CheckBox) rootView.findViewById(R.id.cb_sort_avail);
        availCheckBox.setChecked(true);

        // Each box unchecks the other. The echo stops because setChecked fires a listener only
        // when the state changes: checking avail sets price to false, and price's listener then
        // sets avail to true, which it already is.
        availCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                priceCheckBox.setChecked(!b);
                sortByAvailability();
            }
        });

        priceCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                availCheckBox.setChecked(!b);
                sortByPrice();
            }
        });

        // The panel starts hidden and opens only through toggleSortPanel.
        sortPanel.setVisibility(View.GONE);

        sortPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSortOption();
            }
        });

        // The first state set that matches wins: a checked box gets the accent tint, and the empty
        // set catches every other state and gives gray.
        int[][] color = {{android.R.attr.state_checked}, {}};

        CompoundButtonCompat.setButtonTintList(priceCheckBox, new ColorStateList(color, new int[]{getResources().getColor(R.color.contractor_color_accent), getResources().getColor(R.color.gray)}));
        CompoundButtonCompat.setButtonTintList(availCheckBox, new ColorStateList(color, new int[]{getResources().getColor(R.color.contractor_color_accent), getResources().getColor(R.color.gray)}));

        underlayer = rootView.findViewById(R.id.ahri_sort_underlayer);
        // The underlayer mirrors the panel's visibility, so tapping outside the open panel closes
        // it.
        underlayer.setOnClickListener(underlayerClickListener);
        underlayer.setVisibility(View.GONE);

        LinearLayout errorBarContainer = (LinearLayout) rootView.findViewById(R.id.ll_error_bar_container);
        errorBar = (LinearLayout) errorBarContainer.findViewById(R.id.ll_error_bar_container);
        errorBar.setBackgroundColor(AppUtils.getColorCompat(getActivity(), R.color.error_message_container_warning));
        errorBar.setVisibility(View.GONE);

        errorIcon = (ImageView) rootView.findViewById(R.id.iv_error_message);
        errorText = (TextView) rootView.findViewById(R.id.tv_error_message);
        errorText.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.error_message_container_warning_text));

        errorCloseButton = (ImageButton) rootView.findViewById(R.id.ib_error_message);
        errorCloseButton.setVisibility(View.INVISIBLE);

        resultsRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_search_results_recycler_view);
        resultsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        resultsRecyclerView.setNestedScrollingEnabled(false);
        // The recycler view needs its layout manager before the adapter is bound.
        bindAdapter(matchups);

        setupFilterButtons();

        return rootView;
    }

    /**
     * Called from onResume after the views exist, because both handlers touch emptyText and the
     * adapter. The two subscriptions it creates are released in onPause.
     */
    private void subscribe() {

        resultSubscription = filterStore.ahriProductsResult.subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object result) {
                onSearchResult((ProductBundle)result);
            }

            public void onSearchResult(ProductBundle bundle) {
                // Ignored while a result pushed through searchResultAction is shown
                if(!hasSearchResult) {
                    progressHelper.showCurrent();
                    lastResult = bundle;
                    resultSubject.onNext(bundle);
                    // The bundle is stored and re-emitted before the list is rebuilt, so
                    // resultSubject listeners see every bundle, even an empty one.
                    matchups = buildMatchups(lastResult);
                    bindAdapter(matchups);

                    if(matchups.size() == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                    }
                    else {
                        emptyText.setVisibility(View.GONE);
                        // Retry listeners are told only when the new list has rows.
                        retrySubject.onNext(true);
                    }
                }
            }
        });

        errorSubscription = filterStore.searchError.subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object result) {
                onSearchError((Throwable)result);
            }

            public void onSearchError(Throwable error) {
                // Errors are not gated by hasSearchResult, so they surface even while a pushed
                // result is shown.
                progressHelper.showCurrent();
                Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        AppUtils.presentPopup(getActivity(), "ahri matches results");

        // Passes this fragment's tag to the host listener.
        searchHost.resolveColor(getTag());
        // The branch check runs before subscribing, so the price error bar is in place before any
        // result arrives.
        checkPriceAvailability();
        subscribe();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the subscribe call in onResume. Because onPause always follows onResume, both
        // store subscriptions exist here.
        unsubscribeAll();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the branch picker with a branch chosen
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            errorBar.setVisibility(View.GONE);
            checkPriceAvailability();
        }
    }

    /**
     * Needs rootView and typeface, so it runs at the end of onCreateView.
     */
    private void setupFilterButtons() {

        rootView.findViewById(R.id.ll_two_tabs_container).setVisibility(hideTabs ? View.GONE : View.VISIBLE);

        allProductsButton = (Button) rootView.findViewById(R.id.bt_filter_all_products);
        allProductsButton.setTypeface(typeface);
        allProductsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the flag lets the store stream deliver the new search result to this
                // list again.
                hasSearchResult = false;
                progressHelper.show(getActivity());
                updateFilterSelection(false);
                // Removing the key, not setting it to 0, is what marks the all-products search.
                filterStore.extraParams.remove("stock_only");
                filterStore.searchAhriProducts(filterStore.extraParams);
            }
        });

        inStoreButton = (Button) rootView.findViewById(R.id.bt_filter_in_store);
        inStoreButton.setTypeface(typeface);
        inStoreButton.setText(getActivity().getResources().getString(R.string.ahri_outdoor_models_filters_in_store) + " " + getActivity().getResources().getString(R.string.bu_store_branch_flavor));
        inStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hasSearchResult = false;
                progressHelper.show(getActivity());
                updateFilterSelection(true);
                // The key stays in the store's extra parameters for later searches until the
                // all-products button removes it.
                filterStore.extraParams.put("stock_only", 1);
                filterStore.searchAhriProducts(filterStore.extraParams);
            }
        });
        // The highlight starts from whatever the extra parameters already hold, so a stock-only
        // search begun earlier shows as selected.
        updateFilterSelection(filterStore.extraParams.containsKey("stock_only"));

    }

    /**
     * The chosen button gets the accent color at full opacity, and the other gets black at 0.54
     * alpha, so exactly one looks active.
     */
    private void updateFilterSelection(boolean selected) {
        if (selected) {
            inStoreButton.setSelected(true);
            inStoreButton.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.contractor_color_accent));
            inStoreButton.setAlpha(1.0f);
            allProductsButton.setSelected(false);
            allProductsButton.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.black));
            allProductsButton.setAlpha(0.54f);
        } else {
            allProductsButton.setSelected(true);
            allProductsButton.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.contractor_color_accent));
            allProductsButton.setAlpha(1.0f);
            inStoreButton.setSelected(false);
            inStoreButton.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.black));
            inStoreButton.setAlpha(0.54f);
        }
    }

    /**
     * Hides the bar first, so it stays visible only while branch info is enabled. The message gets
     * a bold white link phrase appended, and the HTML is rendered by showError.
     */
    private void checkPriceAvailability() {
        errorBar.setVisibility(View.GONE);
        if (AppServiceLocator.getInstance().getCartService(getActivity()).isBranchInfoEnabled()) {
            String linkString = "<font color=\"#FFFFFF\">" + "<b>" + getString(R.string.bu_branch_information_change_link) + "</b>" + "</font> ";
            String priceString = getActivity().getResources().getString(R.string.error_can_not_show_prices) + " " + linkString;

            showError(priceString);
        }
    }

    private void sortByAvailability() {

    }

    private void sortByPrice() {
    }

    /**
     * Tapping the shaded area behind the open sort panel closes it.
     */
    private View.OnClickListener underlayerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toggleSortPanel();
        }
    };

    /**
     * The whole bar opens the branch picker with request code 1, and onActivityResult handles the
     * return. The text's click listener is cleared and the text made non-clickable, so taps on it
     * reach the bar. The close button only hides the bar.
     */
    public void showError(String errorMessage) {
        errorBar.setVisibility(View.VISIBLE);
        errorBar.setBackgroundColor(AppUtils.getColorCompat(getActivity(), R.color.error_message_container_error));
        errorBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent branchChangeIntent = new Intent(getActivity(), BranchInformationActivity.class);
                branchChangeIntent.putExtra("currentFragment", "branchLookup");
                branchChangeIntent.putExtra("branchLookupModeKey", "branchLookupChangeBranch");
                // Asks the branch screen to close as soon as a branch is picked, so control
                // returns here with a result.
                branchChangeIntent.putExtra("closeOnResultKey", true);
                startActivityForResult(branchChangeIntent, 1);
            }
        });
        errorCloseButton.setImageResource(R.drawable.cancel_white);
        errorCloseButton.setVisibility(View.VISIBLE);
        errorCloseButton.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.white));
        errorIcon.setImageResource(R.drawable.branch_warning);
        errorIcon.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.white));
        errorIcon.setVisibility(View.VISIBLE);
        errorText.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.white));
        AppUtils.setHtmlText(errorText, errorMessage);
        errorText.setOnClickListener(null);
        errorText.setClickable(false);
        errorText.setTypeface(typeface);
        errorCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Flips the panel between VISIBLE and GONE and copies the result to the underlayer; for
     * example, a hidden panel opens and the underlayer appears with it.
     */
    private void toggleSortPanel() {
        if (sortPanel != null) {
            int visibility = sortPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
            sortPanel.setVisibility(visibility);
            underlayer.setVisibility(sortPanel.getVisibility());
        }
    }

    /**
     * Flips which box is checked; the checkbox listeners then keep the pair exclusive and run the
     * matching sort.
     */
    private void toggleSortOption() {
        if (availCheckBox.isChecked()) {
            availCheckBox.setChecked(false);
            priceCheckBox.setChecked(true);
        } else {
            priceCheckBox.setChecked(false);
            availCheckBox.setChecked(true);
        }
    }

    public rx.subjects.PublishSubject<Object> priceSubject;
    private int sortMode = 1;
    /**
     * Outside code subscribes this to a result stream. A non-null bundle takes over the list and
     * blocks store results, while a null one clears the list and the block.
     */
    public rx.functions.Action1<? super Object> searchResultAction = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object result) {
            searchResult = (ProductBundle) result;
            hasSearchResult = searchResult != null;
            matchups = buildMatchups(searchResult);
            bindAdapter(matchups);
        }
    };
    /**
     * Lets outside code open or close the sort panel by emitting any value.
     */
    public rx.functions.Action1<? super Object> sortToggleAction = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object result) {
            toggleSortPanel();
        }
    };

    /**
     * A new adapter is created on every call rather than updating the old one, and the public
     * adapter field is replaced with it.
     */
    private void bindAdapter(Object object) {
        adapter = new SearchResultsAdapter(getActivity(), object, "", "ahriMatchups");
        resultsRecyclerView.setAdapter(adapter);
    }

    /**
     * A null bundle or one with no product details yields an empty list, even when featuredMatchup
     * is set. For example, three details plus a featured matchup give four entries, with the
     * featured one first.
     */
    private ArrayList<SupersessionState> buildMatchups(ProductBundle bundle) {
        ArrayList<SupersessionState> matchupList = new ArrayList<>();

        if (bundle != null && bundle.productDetails.size() > 0) {
            if (featuredMatchup != null) {
                matchupList.add(new SupersessionState(featuredMatchup));
            }

            for (ProductDetail detail : bundle.productDetails) {
                matchupList.add(new SupersessionState(detail));
            }
        }


        return matchupList;
    }

    /**
     * Shares the bar views with showError but uses yellow colors. Tapping the message text hides
     * the bar and emits true on retrySubject, replacing the earlier text listener.
     */
    public void showWarning(String text) {
        errorBar.setVisibility(View.VISIBLE);
        errorBar.setBackgroundColor(AppUtils.getColorCompat(getActivity(), R.color.yellow_warning_pop_ups));
        errorIcon.setVisibility(View.VISIBLE);
        errorIcon.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.yellow_warning_pop_ups_text));
        errorCloseButton.setVisibility(View.VISIBLE);
        errorCloseButton.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.yellow_warning_pop_ups_text));
        errorCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorBar.setVisibility(View.GONE);
            }
        });
        errorText.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.yellow_warning_pop_ups_text));


        // The link color comes from a string resource placed in the font tag, and the retry phrase
        // is bolded after the caller's text.
        String linkString = "<font color=\"" + getResources().getString(R.string.bu_color_link_html) + "\">"
                + "<b>" + getResources().getString(R.string.error_getting_inventory_retry) + "</b>"
                + "</font> ";
        String warningString = text + " " + linkString;

        AppUtils.setHtmlText(errorText, warningString);
        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorBar.setVisibility(View.GONE);
                retrySubject.onNext(true);
            }
        });

    }

    /**
     * pendingSubscription may be null because outside code sets it, while the other two are always
     * set by subscribe in onResume.
     */
    private void unsubscribeAll() {
        if(pendingSubscription != null) {
            pendingSubscription.unsubscribe();
        }
        resultSubscription.unsubscribe();
        errorSubscription.unsubscribe();
    }
}
