/*
 * Shows search results in one of four modes held in searchMode (products, ahri, BoM parts,
 * documents), which is restored from saved state when there is one. onCreateView picks a view
 * builder by mode, and each builder feeds searchResult into a new SearchResultsAdapter on the
 * RecyclerView. The product and ahri views also get All products / In store filter tabs that edit
 * searchParameters and re-run the search through the product service. New results arrive through
 * that service's productQueryResult and productQueryError subjects, which are subscribed in
 * onResume and dropped in onPause. One top notification bar is reused for a sign-in banner, a
 * branch warning and an inventory error.
 */
package com.es.CEdev.fragments2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.activities.BranchInformationActivity;
import com.es.CEdev.adapters.SearchResultsAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.parts.typeahead.ModelListResponse;
import com.es.CEdev.models.parts.PartDetails;
import com.es.CEdev.models.parts.PartInfo;
import com.es.CEdev.models.parts.PartList;
import com.es.CEdev.models.product2.ProductModel;
import com.es.CEdev.models.product3.Product;
import com.es.CEdev.models.product3.ProductResponse;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.RobotoTypefaces;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchResultsFragment extends BaseFragment {

    private View rootView;
    private Context context;
    /**
     * Page size handed to every adapter; setupAdapter reapplies it each time a new adapter is
     * built.
     */
    private int viewMode;
    private UserController account;
    private Logger settings;
    private EntitlementWaitingPopup loadingController;

    private Button allProductsButton;
    private Button inStoreButton;

    private LinearLayout topNotificationBar;
    private TextView signInTitle;
    private TextView signInSubtitle;
    private TextView branchTitle;
    private TextView changeBranchLink;
    private ImageView warningIcon;
    private RecyclerView resultsRecyclerView;
    /**
     * Rebuilt from searchResult on every updateResults call, so it always mirrors the latest
     * product response.
     */
    public ArrayList<ProductModel> productItems = new ArrayList<>();
    public ArrayList<PartDetails> bomItems = new ArrayList<>();

    public String lastQuery;
    public String searchMode;

    /**
     * Never created here; setupAdapter passes whatever it holds, possibly null, to each adapter as
     * its loadMoreSubject.
     */
    public PublishSubject<Object> adapterSubject;
    /**
     * Emits every product result that updateResults displays, so other code can follow the current
     * result.
     */
    public PublishSubject<Object> resultSubject;
    /**
     * Emits true when a product search returns at least one item, and when the inventory-error
     * retry link is tapped.
     */
    public PublishSubject<Object> retrySubject;

    /**
     * Latest raw result. Its type follows the mode: ProductResponse for products and ahri,
     * PartList for BoM, and for documents it goes to the adapter unconverted.
     */
    public Object searchResult;
    /**
     * Result last bound to a view; onSaveInstanceState picks the parcel type from its runtime
     * class. Until a view is built it holds the plain Object set in onCreate.
     */
    private Object currentResult;
    /**
     * Empty means no branch yet; createProductsView fills it once from the cart's branch settings,
     * and the adapter and in-store ahri search read it.
     */
    public String branchId = "";

    Subscription resultSubscription;
    Subscription errorSubscription;
    Subscription addToCartSubscription;

    /**
     * Search arguments from the activity intent's "search_parameters" extra; the filter tabs add
     * or remove "branch_id" and "stock_only" before re-searching. It stays null when the intent
     * has no extras.
     */
    private HashMap<String, Object> searchParameters;

    public SearchResultsAdapter adapter;
    ResponseListener shownListener;

    /**
     * Needs an adapter, so it only works after onCreateView has run setupAdapter.
     */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        adapter.setPageSize(viewMode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingController = AppServiceLocator.getInstance().getMenuService(getActivity());
        settings = AppServiceLocator.getInstance().getAnalyticsService(getActivity());
        retrySubject = PublishSubject.create();
        resultSubject = PublishSubject.create();
        // Takes the host as the listener again; onAttach has already done the same cast and fails
        // if the host does not implement it.
        shownListener = (ResponseListener) getActivity();
        // Placeholder until a view builder stores the real result.
        currentResult = new Object();
        account = AppServiceLocator.getInstance().getTokenService(getActivity());
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            // Unchecked cast of the serialized map; the tabs later change this same map.
            searchParameters = (HashMap<String, Object>) extras.getSerializable("search_parameters");
        }
        // Brings back the mode and result saved by onSaveInstanceState, so onCreateView can
        // rebuild the same view after recreation.
        if (savedInstanceState != null) {
            searchMode = savedInstanceState.getString("searchModeKey");
            searchResult = savedInstanceState.getParcelable("searchResult");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // Products and ahri share one view with tabs and branch header. BoM and documents get
        // header-less views, and any other mode returns no view.
        if (searchMode.equals("searchProducts") || searchMode.equals("ahri")) {
            return createProductsView(inflater, container);
        } else if (searchMode.equals("searchBom")) {
            return createBomView(inflater, container);
        } else if (searchMode.equals("searchDocs")) {
            return createDocsView(inflater, container);
        }
        return null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops the service subscriptions, so results and errors that arrive while the fragment is
        // paused are not applied to its views.
        unsubscribeSearch();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribes before the header and price checks run, so a result published from here on
        // reaches updateResults.
        subscribeToResults();
        // Only product and ahri modes refresh the branch header, because only their view binds
        // branchTitle and the notification bar.
        if (searchMode.equals("searchProducts")) {
            AppUtils.presentPopup(getActivity(), "product search results" );
            updateBranchHeader();
        } else if (searchMode.equals("ahri")) {
            AppUtils.presentPopup(getActivity(), "ahri search results" );
            updateBranchHeader();
        } else if (searchMode.equals("searchBom")) {
            AppUtils.presentPopup(getActivity(), "parts list search results" );
        } else if (searchMode.equals("searchDocs")) {
            AppUtils.presentPopup(getActivity(), "document search results" );
        }
        shownListener.resolveColor(getTag());
        // Passes true only when e-commerce is not allowed and AppConfig.region is "CE" in any
        // letter case.
        updatePriceVisibility(!AppServiceLocator.getInstance().getTokenService(context).isEcommerceAllowed() && AppConfig.region.equalsIgnoreCase("CE"));
    }

    private void unsubscribeSearch() {
        // Both subscriptions are null until the first onResume.
        if (resultSubscription != null) resultSubscription.unsubscribe();
        if (errorSubscription != null) errorSubscription.unsubscribe();
    }

    private void subscribeToResults() {
        // For each result: store it, rebuild the list and adapter through updateResults (which
        // casts it to ProductResponse), then call showCurrent to end the loading state that a tab
        // click started.
        resultSubscription = AppServiceLocator.getInstance().getProductService(context).productQueryResult.subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object a) {
                        searchResult = a;
                        updateResults();
                        loadingController.showCurrent();
                    }
                });
        errorSubscription = AppServiceLocator.getInstance().getProductService(context).productQueryError.subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        // Error items are cast to Throwable and their localized message is shown
                        // in a short toast; loading is ended the same way as on success.
                        Throwable t = (Throwable) o;
                        Toast.makeText(getActivity(), t.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        loadingController.showCurrent();
                    }
                });

    }

    public void updateBranchHeader() {
        // A logged-out user gets the sign-in banner; a logged-in user has the bar hidden here,
        // though updatePriceVisibility may show it again right after in onResume.
        if (!AppServiceLocator.getInstance().getTokenService(context).isLoggedIn()) {
            showSignInBanner();
        } else {
            topNotificationBar.setVisibility(View.GONE);
        }
        // Shows the saved branch name from the cart service, or a "set branch" prompt string when
        // no branch is stored.
        String branchName = AppServiceLocator.getInstance().getCartService(context).hasBranch() ? AppServiceLocator.getInstance().getCartService(context).getBranchName() : getResources().getString(R.string.product_details_set_branch_when_is_not_saved);
        branchTitle.setText(branchName);
        // Link text is the change-branch string, a space, and the store/branch flavor string;
        // tapping it opens branch lookup.
        String changeText = getResources().getString(R.string.branch_information_change_branch_link) + " " + getResources().getString(R.string.bu_store_branch_flavor);
        changeBranchLink.setText(changeText);
        changeBranchLink.setOnClickListener(changeBranchClickListener);
    }

    /**
     * Restyles the shared bar as a gray sign-in prompt: the warning icon is hidden and a black
     * close icon hides the bar. The title is HTML with text2 in the link color, then text1.
     */
    private void showSignInBanner() {
        topNotificationBar.setBackgroundResource(R.color.gray_for_notification_bar);
        topNotificationBar.setVisibility(View.VISIBLE);
        ImageView warningIcon = (ImageView) topNotificationBar.findViewById(R.id.iv_top_bar_warning);
        warningIcon.setVisibility(View.GONE);
        ImageView closeAction = (ImageView) topNotificationBar.findViewById(R.id.iv_top_bar_close_action);
        closeAction.setVisibility(View.VISIBLE);
        closeAction.setColorFilter(AppUtils.getColorCompat(context, R.color.black));
        closeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topNotificationBar.setVisibility(View.GONE);
            }
        });
        String signInSpannable = "<font color=" + getResources().getString(R.string.bu_color_link_html) + ">" + getResources().getString(R.string.product_details_pricing_sign_in_text2) + "</font> " + getResources().getString(R.string.product_details_pricing_sign_in_text1);
        AppUtils.setHtmlText(signInTitle, signInSpannable);
        // Tapping anywhere on the bar starts sign-in. This click listener replaces any set earlier
        // by showBranchWarning.
        topNotificationBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If cached customer info says the password changed and the account is not
                        // registered, the cache is cleared and a logout notice must be confirmed
                        // with Continue before sign-in starts; in every other case sign-in starts
                        // directly.
                        if (account.getCachedCustomerInfo() != null && account.getCachedCustomerInfo().hasPasswordChanged && !account.isRegistered()) {
                            account.clearCache();
                            new MaterialDialog.Builder(context)
                                    .content(context.getResources().getString(R.string.logout_popup_information))
                                    .positiveText(context.getResources().getString(R.string.button_continue))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action) {
                                            signIn();
                                        }
                                    }).show();
                        } else {
                            signIn();
                        }
                    }
                });
            }
        });
    }

    private void signIn() {
        // Authentication starts only in supported markets; elsewhere a dialog with an empty title
        // shows the region-unavailable error.
        if (account.isMarketSupported(context)) {
            AppUtils.startAuthentication(getActivity(), "signIn");
        } else {
            new MaterialDialog.Builder(context).title("").content(R.string.error_sign_in_region_unavailable).positiveText(android.R.string.ok).show();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outSate) {
        super.onSaveInstanceState(outSate);
        outSate.putString("searchModeKey", searchMode);
        // The result is written under "searchResult" using the cast that matches its runtime
        // class; any class other than ProductResponse or PartList takes the ModelListResponse
        // cast.
        if (currentResult instanceof ProductResponse) {
            outSate.putParcelable("searchResult", (ProductResponse) currentResult);
        } else if (currentResult instanceof PartList) {
            outSate.putParcelable("searchResult", (PartList) currentResult);
        } else {
            outSate.putParcelable("searchResult", (ModelListResponse) currentResult);
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.search_results;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Rethrows with the context's description in the message, so a host that does not
            // implement the listener fails as soon as it attaches.
            shownListener = (ResponseListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement FragmentShownInterface");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one changeBranchClickListener uses, so this runs after a
        // successful branch change.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            updatePriceVisibility(!AppServiceLocator.getInstance().getTokenService(context).isEcommerceAllowed() && AppConfig.region.equalsIgnoreCase("CE"));
            // Clicking the selected tab again re-runs that tab's search and shows the loading
            // state, the same as a user tap.
            if (inStoreButton.isSelected()) {
                inStoreButton.performClick();
            } else {
                allProductsButton.performClick();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setupAdapter(final Object items) {
        // A new adapter is built on every call, with the items, branchId and searchMode as they
        // are at that moment.
        adapter = new SearchResultsAdapter(getActivity(), items, branchId, searchMode);
        adapter.setPageSize(viewMode);
        adapter.loadMoreSubject = adapterSubject;
        // Each new adapter gets a fresh subscription; the field keeps only the latest one.
        addToCartSubscription = adapter.selectionSubject.subscribe(addToCartAction);
        // Stable ids are set before the adapter is attached, because RecyclerView rejects this
        // change once the adapter has observers.
        adapter.setHasStableIds(true);
        resultsRecyclerView.setAdapter(adapter);
    }

    Action1 addToCartAction = new Action1() {
        @Override
        public void call(Object o) {
            // Unsubscribes at once, so only the first selection from an adapter reaches this
            // action until setupAdapter subscribes a new one.
            addToCartSubscription.unsubscribe();
            // The selection is cast to ProductModel, and the dialog is shown only when the session
            // manager says the product-search dialog is enabled.
            if (AppServiceLocator.getInstance().getSessionManager().isShowProductSearchDialog(context)) {
                ProductModel item = (ProductModel) o;
                AddToCartDialogFragment.newInstance(item.getQuery().getDisplayNumber(), item.getQuery().getTitle(), "addToCartProductSearch")
                        .show(getActivity().getSupportFragmentManager(), "addToCartProductSearch");
            }
        }
    };

    //region Product Items
    private void setupFilterTabs(boolean showInitialTab) {
        // Shows the two-tab container and wires the tabs; each tap updates the tab styles and the
        // stock flag, shows loading, edits searchParameters and calls the matching product-service
        // search.
        rootView.findViewById(R.id.ll_two_tabs_container).setVisibility(View.VISIBLE);
        allProductsButton = (Button) rootView.findViewById(R.id.bt_filter_all_products);
        allProductsButton.setTypeface(RobotoTypefaces.getRegular(context));
        allProductsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFilterTab(true);
                setStockOnly(false);
                loadingController.show(getActivity());
                if (searchMode.equals("ahri")) {
                    // For ahri, All products drops both the branch and stock filters before
                    // searching.
                    searchParameters.remove("branch_id");
                    searchParameters.remove("stock_only");
                    AppServiceLocator.getInstance().getProductService(context).searchAhriProducts(searchParameters);
                } else if (searchParameters != null) {
                    if (searchMode.equals("searchProducts")) {
                        searchParameters.remove("stock_only");
                        AppServiceLocator.getInstance().getProductService(context).searchProductResultsByFilters(searchParameters);
                    }
                }
            }
        });

        inStoreButton = (Button) rootView.findViewById(R.id.bt_filter_in_store);
        inStoreButton.setText(getActivity().getResources().getString(R.string.ahri_outdoor_models_filters_in_store) + " " + getActivity().getResources().getString(R.string.bu_store_branch_flavor));
        inStoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectFilterTab(false);
                setStockOnly(true);
                loadingController.show(getActivity());
                if (searchMode.equals("ahri")) {
                    // For ahri, In store limits the search to the current branchId with stock_only
                    // set to Boolean true; plain product search only adds stock_only.
                    searchParameters.put("branch_id", branchId);
                    searchParameters.put("stock_only", true);
                    AppServiceLocator.getInstance().getProductService(context).searchAhriProducts(searchParameters);
                } else if (searchParameters != null) {
                    if (searchMode.equals("searchProducts")) {
                        searchParameters.put("stock_only", true);
                        AppServiceLocator.getInstance().getProductService(context).searchProductResultsByFilters(searchParameters);
                    }
                }
            }
        });

        // Sets the starting tab without firing a search: products start on All products, ahri on
        // In store.
        selectFilterTab(showInitialTab);
    }

    /**
     * This changes the product service's shared extraParams, not searchParameters. In-store
     * stores the integer 1, and all products removes the key entirely.
     */
    private void setStockOnly(boolean stockOnly) {
        if (stockOnly) {
            AppServiceLocator.getInstance().getProductService(getActivity()).extraParams.put("stock_only", 1);
        } else {
            AppServiceLocator.getInstance().getProductService(getActivity()).extraParams.remove("stock_only");
        }
    }

    private void selectFilterTab(boolean isAllProducts) {
        // Keeps the service's stock flag in line with the visible tab, including at setup, where
        // no click handler runs.
        setStockOnly(!isAllProducts);

        // The selected tab gets the accent color at full opacity, and the other gets black at 0.54
        // alpha.
        if (isAllProducts) {
            allProductsButton.setSelected(true);
            allProductsButton.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.contractor_color_accent));
            allProductsButton.setAlpha(1);
            inStoreButton.setSelected(false);
            inStoreButton.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.black));
            inStoreButton.setAlpha(0.54f);
        } else {
            inStoreButton.setSelected(true);
            inStoreButton.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.contractor_color_accent));
            inStoreButton.setAlpha(1);
            allProductsButton.setSelected(false);
            allProductsButton.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.black));
            allProductsButton.setAlpha(0.54f);
        }
    }

    /**
     * Opens branch lookup in change-branch mode and asks it to close once it has a result; request
     * code 1 ties the reply to onActivityResult.
     */
    private View.OnClickListener changeBranchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, BranchInformationActivity.class);
            intent.putExtra("currentFragment", "branchLookup");
            intent.putExtra("branchLookupModeKey", "branchLookupChangeBranch");
            intent.putExtra("closeOnResultKey", true);
            SearchResultsFragment.this.startActivityForResult(intent, 1);
        }
    };

    private View createProductsView(LayoutInflater inflater, ViewGroup container) {
        // The layout is inflated first, because setupFilterTabs and updateResults look up views
        // inside rootView.
        rootView = inflater.inflate(getLayoutId(), container, false);
        if (branchId.equals("")) {
            // Read only while branchId is still empty, so a branch found earlier is kept; the
            // value is cast to String and may be null.
            branchId = (String) AppServiceLocator.getInstance().getCartService(context).getBranchSettings().get("my_branch_id");
        }
        // Tabs must exist before updateResults, because the no-stock dialog clicks
        // allProductsButton.
        setupFilterTabs(!searchMode.equals("ahri"));

        topNotificationBar = (LinearLayout) rootView.findViewById(R.id.ll_top_notificationbar_container);
        signInTitle = (TextView) rootView.findViewById(R.id.tv_sign_in_for_price_message_title);
        signInTitle.setTypeface(RobotoTypefaces.getRegular(context));
        signInTitle.setTextColor(AppUtils.getColorCompat(context, R.color.error_message_container_standard_text));
        signInSubtitle = (TextView) rootView.findViewById(R.id.tv_sign_in_for_price_message_subtitle);
        signInSubtitle.setTypeface(RobotoTypefaces.getRegular(context));
        signInSubtitle.setTextColor(AppUtils.getColorCompat(context, R.color.error_message_container_standard_text));
        branchTitle = (TextView) rootView.findViewById(R.id.tv_search_results_branch_title);
        branchTitle.setTypeface(RobotoTypefaces.getRegular(context));
        changeBranchLink = (TextView) rootView.findViewById(R.id.tv_search_results_change_branch_link);
        changeBranchLink.setTypeface(RobotoTypefaces.getRegular(context));
        warningIcon = (ImageView) rootView.findViewById(R.id.search_results_header_warning_icon);
        resultsRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_search_results_recycler_view);
        resultsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Nested scrolling and focus are off for the list, as in the BoM and document views.
        resultsRecyclerView.setNestedScrollingEnabled(false);
        resultsRecyclerView.setFocusable(false);
        updateResults();
        return rootView;
    }

    private void updateResults() {
        // A null response becomes an empty list. For example, a response with three products gives
        // three ProductModels and a fresh adapter over them.
        productItems = toProductItems((ProductResponse) searchResult);
        setupAdapter(productItems);

        currentResult = searchResult;
        resultSubject.onNext(searchResult);

        TextView emptyText = (TextView) rootView.findViewById(R.id.tv_search_results_empty);
        // An empty list shows the empty-state text. Only ahri mode adds a popup, which depends on
        // whether the in-store filter was on.
        if (productItems.size() == 0) {
            emptyText.setVisibility(View.VISIBLE);
            if (searchMode.equals("ahri")) {
                AppServiceLocator.getInstance().getMenuService(getActivity()).showCurrent();
                // Check if in store tab (where 'stock_only' == true)
                if (searchParameters.containsKey("stock_only")) {
                    showNoStockDialog();
                } else {
                    showNoResultsDialog();
                }
            }
        } else {
            emptyText.setVisibility(View.GONE);
            // Non-empty results emit true on retrySubject.
            retrySubject.onNext(true);
        }
    }

    /**
     * The Yes button clicks All products, which re-runs the search without the stock filter; No
     * has no callback.
     */
    private void showNoStockDialog() {
        String message = AppUtils.buildPopupMessage(context);
        new MaterialDialog.Builder(getActivity())
                .title(getResources().getString(R.string.error_ahri_popup_title))
                .content(message)
                .positiveText(context.getResources().getString(R.string.pop_up_yes))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction action) {
                        allProductsButton.performClick();
                    }
                })
                .negativeText(context.getResources().getString(R.string.pop_up_no))
                .show();
    }

    private void showNoResultsDialog() {
        // Posts to the UI thread, ends the loading state, and shows an OK-only dialog with the
        // ahri error title and message.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AppServiceLocator.getInstance().getMenuService(getActivity()).showCurrent();
                new MaterialDialog.Builder(context)
                        .title(context.getResources().getString(R.string.error_ahri_popup_title))
                        .content(context.getResources().getString(R.string.error_ahri_popup_message))
                        .positiveText(context.getResources().getString(android.R.string.ok)).show();
            }
        });
    }

    public void updatePriceVisibility(boolean showPrice) {
        // The branch warning is shown only when the user is logged in, a branch is saved, the flag
        // is true and the mode is products or ahri. For example, region "ce" with e-commerce not
        // allowed shows it, while region "US" shows nothing. Nothing here hides the bar when these
        // checks fail.
        if (account.isLoggedIn()) {
            if (AppServiceLocator.getInstance().getCartService(getActivity()).hasBranch() && showPrice) {
                // Appends a bold white change-branch label to the can't-show-prices message as
                // HTML.
                String branchAction = "<font color=\"#FFFFFF\"><b>" + getString(R.string.bu_branch_information_change_link) + "</b></font> ";
                String message = getActivity().getResources().getString(R.string.error_can_not_show_prices);
                if (searchMode.equals("searchProducts") || searchMode.equals("ahri")) {
                    showBranchWarning(message + " " + branchAction);
                }
            }
        }
    }

    // displays the branch warning in the top bar
    public void showBranchWarning(String message) {
        topNotificationBar.setVisibility(View.VISIBLE);
        // Tapping the bar opens branch lookup, which replaces the sign-in click listener.
        topNotificationBar.setOnClickListener(changeBranchClickListener);
        topNotificationBar.setBackgroundColor(AppUtils.getColorCompat(context, R.color.error_message_container_error));

        ImageView warningIcon = (ImageView) topNotificationBar.findViewById(R.id.iv_top_bar_warning);
        // Swaps in the branch warning icon tinted white; the close icon, also white, only hides
        // the bar.
        warningIcon.setImageResource(R.drawable.branch_warning);
        warningIcon.setVisibility(View.VISIBLE);
        warningIcon.setColorFilter(AppUtils.getColorCompat(context, R.color.white));
        ImageView closeAction = (ImageView) topNotificationBar.findViewById(R.id.iv_top_bar_close_action);
        closeAction.setColorFilter(AppUtils.getColorCompat(context, R.color.white));
        closeAction.setVisibility(View.VISIBLE);
        closeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topNotificationBar.setVisibility(View.GONE);
            }
        });
        signInTitle.setTextColor(AppUtils.getColorCompat(context, R.color.white));
        AppUtils.setHtmlText(signInTitle, message );
    }

    /**
     * Restyles the shared bar in yellow with a warning icon. It appends a bold retry link in the
     * link color, and tapping the title hides the bar and emits true on retrySubject.
     */
    public void showInventoryError(String message) {
        topNotificationBar.setVisibility(View.VISIBLE);
        topNotificationBar.setBackgroundColor(AppUtils.getColorCompat(context, R.color.yellow_warning_pop_ups));
        ImageView warningIcon = (ImageView) topNotificationBar.findViewById(R.id.iv_top_bar_warning);
        warningIcon.setVisibility(View.VISIBLE);
        warningIcon.setColorFilter(AppUtils.getColorCompat(context, R.color.yellow_warning_pop_ups_text));
        ImageView closeAction = (ImageView) topNotificationBar.findViewById(R.id.iv_top_bar_close_action);
        closeAction.setColorFilter(AppUtils.getColorCompat(context, R.color.yellow_warning_pop_ups_text));
        closeAction.setVisibility(View.VISIBLE);
        closeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topNotificationBar.setVisibility(View.GONE);
            }
        });
        signInTitle.setTextColor(AppUtils.getColorCompat(context, R.color.yellow_warning_pop_ups_text));
        String retryLink = "<font color=\"" + getResources().getString(R.string.bu_color_link_html) + "\"><b>" + getResources().getString(R.string.error_getting_inventory_retry) + "</b></font> ";
        String newMessage = message + " " + retryLink;
        AppUtils.setHtmlText(signInTitle, newMessage);
        signInTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                topNotificationBar.setVisibility(View.GONE);
                retrySubject.onNext(true);
            }
        });
    }

    /**
     * Wraps each Product in a ProductModel in response order; null gives an empty list, which
     * drives the empty state.
     */
    private ArrayList<ProductModel> toProductItems(ProductResponse productResponse) {
        ArrayList<ProductModel> products = new ArrayList<>();
        if (productResponse != null) {
            for (Product product : productResponse.getProducts()) {
                products.add(new ProductModel(product));
            }
        }
        return products;
    }
    //endregion

    //region BoM Parts
    private View createBomView(LayoutInflater inflater, ViewGroup container) {
        // The results header is hidden, so branch, tab and notification views are never bound in
        // this mode, and updateBranchHeader is not called for it.
        rootView = inflater.inflate(getLayoutId(), container, false);
        rootView.findViewById(R.id.ll_search_results_header).setVisibility(View.GONE);

        resultsRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_search_results_recycler_view);
        resultsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        resultsRecyclerView.setNestedScrollingEnabled(false);
        resultsRecyclerView.setFocusable(false);
        // searchResult must be a PartList with a non-null parts list here, since toBomItems loops
        // over it without a null check.
        bomItems = toBomItems((PartList) searchResult);
        setupAdapter(bomItems);

        currentResult = searchResult;
        return rootView;
    }

    private ArrayList<PartDetails> toBomItems(PartList partList) {
        ArrayList<PartDetails> items = new ArrayList<>();
        // One PartDetails per PartInfo, in the same order.
        for (PartInfo partInfo : partList.parts) {
            items.add(new PartDetails(partInfo));
        }
        return items;
    }
    //endregion

    //region Documents
    private View createDocsView(LayoutInflater inflater, ViewGroup container) {
        // Same bare layout as BoM, but the raw result goes to the adapter unconverted.
        rootView = inflater.inflate(getLayoutId(), container, false);
        rootView.findViewById(R.id.ll_search_results_header).setVisibility(View.GONE);

        resultsRecyclerView = (RecyclerView) rootView.findViewById(R.id.rv_search_results_recycler_view);
        resultsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        resultsRecyclerView.setNestedScrollingEnabled(false);
        resultsRecyclerView.setFocusable(false);
        setupAdapter(searchResult);

        currentResult = searchResult;
        return rootView;
    }
    //endregion
}
