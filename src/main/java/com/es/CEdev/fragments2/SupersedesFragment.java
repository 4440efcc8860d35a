/*
 * Shows a part's supersession chain as a list, with a floating inventory header that tracks the
 * list's scroll and sticks at the top once scrolled past. In onResume it subscribes to a
 * notification subject. When a ProductResponse with data arrives, buildItemList flattens it into
 * the shared supersedesItems list, a new adapter is bound, and requestData asks the presenter for
 * inventory and, when e-commerce is allowed, pricing. The inventory and pricing handlers fill each
 * list row by product id and unsubscribe after one event. Add-to-cart taps subscribe three
 * one-shot result handlers before sending the request, and onPause ends the data and adapter
 * subscriptions.
 */
package com.es.CEdev.fragments2;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import com.es.Baker.R;
import com.es.CEdev.activities.BranchInformationActivity;
import com.es.CEdev.activities.ProductDetailsFragmentActivity;
import com.es.CEdev.adapters.ProductResultAdapter;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.enums.StockStatus;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.product.availability.AvailabilityResponse;
import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.product.detail.ProductDetailResponse;
import com.es.CEdev.models.product.pricing.PriceInfo;
import com.es.CEdev.models.product.pricing.PriceResponse;
import com.es.CEdev.models.supersession.PrecededProduct;
import com.es.CEdev.models.supersession.ProductInfo;
import com.es.CEdev.models.supersession.ProductResponse;
import com.es.CEdev.models.supersession.SupersededByProduct;
import com.es.CEdev.models.supersession.SupersessionDetails;
import com.es.CEdev.models.supersession.SupersessionState;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AvailabilityHelper;
import com.es.CEdev.utils.DefaultProductDescriber;
import com.es.CEdev.utils.ProductIdResolver;
import com.es.CEdev.utils.RequestParamsBuilder;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

/**
 * The host activity must implement ResponseListener, because onCreate casts it to that type.
 */
public class SupersedesFragment extends BaseFragment
{
	/**
	 * Moved with setY by the scroll listener rather than by layout, so it floats over the list and
	 * stays pinned once the list scrolls past it.
	 */
	private RelativeLayout inventoryHeaderContainer;
	/**
	 * Blank view inside the list header row whose height is kept equal to
	 * inventoryHeaderContainer. Its position in the row tells the scroll listener where the
	 * floating header should sit.
	 */
	private View stickyPlaceholder;
    private TextView partDescriptionView;
    private TextView modelInfoView;
    private ImageView productIcon;
    private TextView branchInfoView;
    private TextView changeBranchView;
    private LinearLayout collapsableSection;
    private ListView resultsListView;
	/**
	 * Rebuilt for every supersedes response in setupResults. Its item-click and selection subjects
	 * feed itemClickHandler and addToCartHandler.
	 */
	com.es.CEdev.adapters.ProductResultAdapter resultsAdapter;
    private Space topSpace;

	/**
	 * Survives recreation through the "part" key in the saved state. The header views below are
	 * only looked up by bindPartHeader when this is non-null.
	 */
	public ProductDetailResponse part;
	private ProductResponse supersedesResponse;
	Subscription supersedesSubscription;
	Subscription supersedesErrorSubscription;
	Subscription itemClickSubscription;
    Subscription addToCartSubscription;
	/**
	 * Ordered rows shared by the adapter and by applyInventory and applyPricing. Those two methods
	 * attach availability and price to these same objects in place rather than building a new
	 * list.
	 */
	private ArrayList<SupersessionState> supersedesItems;
	private View rootView;
	private Logger logger;
    private Subscription addItemErrorSubscription;
	/**
	 * Source of the inventory, pricing and add-to-cart request methods and of the subjects whose
	 * results this fragment subscribes to.
	 */
	private com.es.CEdev.controller.ProductDetailsController presenter;
    private Subscription addItemSuccessSubscription;
    private Subscription addItemUnauthorizedSubscription;
	/**
	 * Host activity cast to ResponseListener. A host that does not implement it makes onCreate
	 * throw ClassCastException.
	 */
	private ResponseListener callbacks;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Logger and presenter are looked up once per fragment instance and used by the handlers
		// further down.
		logger = AppServiceLocator.getInstance().getAnalyticsService(getActivity());
		presenter = AppServiceLocator.getInstance().getOrderService(getActivity());
		callbacks = (ResponseListener) getActivity();	
		// Only a recreated fragment restores part here. On a first launch the field keeps whatever
		// the caller assigned before the fragment was added.
		if (savedInstanceState != null) part = savedInstanceState.getParcelable("part");
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Written under the same "part" key that onCreate reads back.
		outState.putParcelable("part", part);
	}

    /**
     * Warning banner views, hidden until showErrorMessage reveals them. Both the inventory and
     * pricing error handlers reuse the same banner.
     */
    private LinearLayout errorMessageContainer;
    private ImageView errorIcon;
    private TextView errorMessageText;
    private ImageButton errorCloseButton;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Must be inflated first, because hideSearchComponents and bindPartHeader look their views
		// up in rootView.
		rootView = inflater.inflate(getLayoutId(), container, false);
		hideSearchComponents();
        bindPartHeader();

        /** error message **/
        errorMessageContainer = (LinearLayout) rootView.findViewById(R.id.ll_error_message_container);
        // Starting colours only; showErrorMessage repaints the banner in the yellow warning style
        // each time it is shown.
        errorMessageContainer.setBackgroundColor(AppUtils.getColorCompat(getActivity(), R.color.error_message_container_warning));
        errorMessageContainer.setVisibility(View.GONE);
        errorIcon = (ImageView) rootView.findViewById(R.id.iv_error_message);
        errorMessageText = (TextView) rootView.findViewById(R.id.tv_error_message);
        errorMessageText.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.error_message_container_warning_text));
        errorCloseButton = (ImageButton) rootView.findViewById(R.id.ib_error_message);
        // Left invisible rather than gone so it still takes up its space; showErrorMessage makes
        // it visible.
        errorCloseButton.setVisibility(View.INVISIBLE);

        /** results list view **/
        resultsListView = (ListView) rootView.findViewById(R.id.lv_supersedes_list_view);

        /** inventory header container region **/
        inventoryHeaderContainer = (RelativeLayout) rootView.findViewById(R.id.rl_inventory_header_container);
        // A clickable view consumes its touches, so taps on the floating header do not fall
        // through to list rows underneath it.
        inventoryHeaderContainer.setClickable(true);

        /** placeholder of inventory container for scrolling effect **/
        LayoutInflater layoutInfalater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The placeholder sits in a header row added here, before setupResults sets any adapter,
        // so it is always row 0 of the list.
        View headerView = layoutInfalater.inflate(R.layout.parts_list_header, null);
        stickyPlaceholder = headerView.findViewById(R.id.stickyViewPlaceholder);
        resultsListView.addHeaderView(headerView);

        /** setup scrolling effect **/
        setupScrollListener();
        // Heights are not known until the first layout pass, so placeholder sizing is posted to
        // run after it.
        postLayoutAdjust();

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Runs on every resume, before the data subscriptions are made.
		AppUtils.presentPopup(getActivity(), "supersedes results");
        callbacks.setCurrentFragmentTag(getTag());
		// Paired with unsubscribeAll in onPause, so the supersedes subjects are only listened to
		// while the fragment is resumed.
		subscribeToData();
        // Re-reads the branch name on return from the change-branch screen opened by
        // bindPartHeader.
        showBranchName();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		unsubscribeAll();
	}

    /**
     * Shows text followed by a bold retry label in the link colour. Tapping the text hides the
     * banner and calls requestData, which reissues both the inventory and the pricing request. The
     * close button only hides the banner. Both paths re-post placeholder sizing, because the
     * banner's height changes the layout above the list.
     */
    public void showErrorMessage(String text) {
        // apply general speedbump style
        errorMessageContainer.setVisibility(View.VISIBLE);
        errorMessageContainer.setBackgroundColor(AppUtils.getColorCompat(getActivity(), R.color.yellow_warning_pop_ups));
        errorIcon.setVisibility(View.VISIBLE);
        errorIcon.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.yellow_warning_pop_ups_text));
        errorCloseButton.setVisibility(View.VISIBLE);
        errorCloseButton.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.yellow_warning_pop_ups_text));
        errorCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorMessageContainer.setVisibility(View.GONE);
                postLayoutAdjust();
            }
        });
        errorMessageText.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.yellow_warning_pop_ups_text));

        String retryText = getResources().getString(R.string.product_retry_inventory);
        String retry = "<font color=\"" +
                getResources().getString(R.string.bu_color_link_html) + "\"><b>" +
                getResources().getString(R.string.error_getting_inventory_retry) + "</b></font> ";
        AppUtils.setHtmlText(errorMessageText, text + " " + retry);

        errorMessageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorMessageContainer.setVisibility(View.GONE);
                postLayoutAdjust();
                requestData();
            }
        });
    }

    /**
     * Hides the search box and the model line. bindPartDetails shows the model line again once a
     * product number is known.
     */
    private void hideSearchComponents()
    {
        View searchContainer = rootView.findViewById(R.id.ll_parts_list_search_component_container);
        searchContainer.setVisibility(View.GONE);
        View modelInfoContainer = rootView.findViewById(R.id.tv_parts_list_model_info);
        modelInfoContainer.setVisibility(View.GONE);
    }

    /**
     * Does nothing when part is null, which leaves the header view fields unset. bindPartDetails
     * and showBranchName rely on those fields afterwards.
     */
    private void bindPartHeader()
    {
        if (part!=null) {
            partDescriptionView = ((TextView) rootView.findViewById(R.id.tv_parts_list_part_description));
            partDescriptionView.setTypeface(RobotoTypefaces.getRegular(getActivity()));
            partDescriptionView.setText(part.getDetail().shortDescription);

            modelInfoView = (TextView) rootView.findViewById(R.id.tv_parts_list_model_info);
            modelInfoView.setTypeface(RobotoTypefaces.getRegular(getActivity()));

            // part icon
            productIcon = (ImageView) rootView.findViewById(R.id.iv_product_icon);
            productIcon.setVisibility(View.VISIBLE);
            // The image is only requested when the URL is neither null nor empty; otherwise the
            // icon is shown without loading anything.
            if (part.getDetail().imageUrl != null && !part.getDetail().imageUrl.equals("")) {
                AppServiceLocator.getInstance().getResourceManager(getActivity()).loadUrl(getActivity(), part.getDetail().imageUrl, productIcon);
            }

            branchInfoView = (TextView) rootView.findViewById(R.id.tv_parts_list_branch_info);
            branchInfoView.setTypeface(RobotoTypefaces.getRegular(getActivity()));
            showBranchName();

            changeBranchView = (TextView) rootView.findViewById(R.id.tv_parts_list_change_branch);
            changeBranchView.setTypeface(RobotoTypefaces.getRegular(getActivity()));
            changeBranchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The two extras tell BranchInformationActivity to open its branch lookup in
                    // change-branch mode. The new branch is read back by showBranchName in
                    // onResume.
                    Intent intent = new Intent(getActivity(), BranchInformationActivity.class);
                    intent.putExtra("currentFragment", "branchLookup");
                    intent.putExtra("branchLookupModeKey", "branchLookupChangeBranch");
                    getActivity().startActivity(intent);
                }
            });

            // collapsable section for part icon
            collapsableSection = (LinearLayout) rootView.findViewById(R.id.ll_part_list_collapsable_section);
            // Raises the section above its siblings in z-order, so it is drawn over the list as
            // the scroll listener moves it.
            collapsableSection.bringToFront();

            // The menu service's hide is used around this class to dismiss the progress indicator
            // that its show displays.
            AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
        }
    }

    /**
     * make header view scroll
     */
    private void setupScrollListener() {
        resultsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView arg0, int arg1) {}

            // Header y is the placeholder's top within row 0 plus row 0's current top, floored at
            // computeStickyOffset. Example: placeholder top 300 and row top -120 give 180, so the
            // header sits at 180. Once row top passes -300 the sum goes negative and the floor
            // (normally 0) pins it. Updates stop once row 0 scrolls out of view.
            public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
                // it is possible that this view is not view at top of the list
                if (resultsListView.getFirstVisiblePosition() == 0) {
                    View firstChild = resultsListView.getChildAt(0);
                    int topY = 0;
                    if (firstChild != null) {
                        topY = firstChild.getTop();
                    }
                    int heroTopY = stickyPlaceholder.getTop() + topY;
                    inventoryHeaderContainer.setY(Math.max(computeStickyOffset(), heroTopY));
                    // Keeps the collapsable section's bottom edge flush with the header's top, so
                    // both move together.
                    collapsableSection.setY(inventoryHeaderContainer.getY() - collapsableSection.getMeasuredHeight());
                }
            }
        });
    }

    /**
     * Zero once adjustPlaceholderHeights has made the placeholder as tall as the header. Before
     * that first pass it can be any value.
     */
    private int computeStickyOffset()  {
        return stickyPlaceholder.getHeight() - inventoryHeaderContainer.getHeight();
    }

    /**
     * callback to adjust header placeholder size
     */
    private void postLayoutAdjust() {
        // run after the pending layout pass
        rootView.post(new Runnable ()
        {
            @Override
            public void run() {
                adjustPlaceholderHeights();
            }
        });
    }

    /**
     * adjust place holder size for header container to match header view
     * adjust place holder size for collapsible section
     */
    private void adjustPlaceholderHeights() {
        /** calculate parts container height **/
        LinearLayout partsListLayout = (LinearLayout)rootView.findViewById(R.id.ll_parts_list_collapsable_container);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)partsListLayout.getLayoutParams();
        // Clears only the top margin; the left, right and bottom margins are kept.
        lp.setMargins(lp.leftMargin, 0, lp.rightMargin, lp.bottomMargin);
        partsListLayout.setLayoutParams(lp);
        int totalHeight = partsListLayout.getHeight();
        totalHeight += 0;

        /** set top space height to parts container height **/
        topSpace = (Space)rootView.findViewById(R.id.sp_top_space);
        ViewGroup.LayoutParams spaceParams = topSpace.getLayoutParams();
        spaceParams.height = totalHeight;
        topSpace.setLayoutParams(spaceParams);

        /** set inventory header container's placeholder dimensions to inventory header container height **/
        int invHeaderHeight = inventoryHeaderContainer.getHeight();
        ViewGroup.LayoutParams headerParams = stickyPlaceholder.getLayoutParams();
        headerParams.height = invHeaderHeight;
        stickyPlaceholder.setLayoutParams(headerParams);
    }
	
	private void subscribeToData()
	{
		// Each emission is cast to ProductResponse. A response with null data is stored but leaves
		// the list and header unchanged.
		supersedesSubscription = AppServiceLocator.getInstance().getNotificationService(getActivity()).supersedesHistorySubject.subscribe(new Action1<Object>()
		{
			@Override
			public void call(Object t)
			{
				supersedesResponse = (ProductResponse) t;

                AppServiceLocator.getInstance().getMenuService(getActivity()).hide();

				if (supersedesResponse.data != null) {
                    setupResults(supersedesResponse.data);
                    postLayoutAdjust();
                }
			}
		});
		
		// Any error closes this screen: it shows a short toast, goes back, and logs the message.
		// The emitted object must be a String or the cast throws.
		supersedesErrorSubscription = AppServiceLocator.getInstance().getNotificationService(getActivity()).supersedesErrorSubject.subscribe(new Action1<Object>()
		{
			@Override
			public void call(Object t)
			{
                AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
				String errorMessage = (String) t;
				getActivity().runOnUiThread(new Runnable()
				{				
					@Override
					public void run()
					{
						Toast.makeText(getActivity(), "No parts found", Toast.LENGTH_SHORT).show();
					}
				});
	
				getActivity().onBackPressed();
                
    			AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log(
    					"SupersedesFragment", 'e',
    					"failureSupersedesSubscription: Errors not being handled here = " + errorMessage);
			}
		});
	}
	
	/**
	 * Overwrites the description shown from part with the supersession product's own description.
	 * productNum must be non-null, and the model line is only revealed when it is non-empty.
	 */
	private void bindPartDetails(SupersessionDetails supersessionDetails)
	{
		partDescriptionView.setText(supersessionDetails.product.productDescription);
		if (!supersessionDetails.product.productNum.isEmpty())
		{
			modelInfoView.setText(supersessionDetails.product.productNum);
			modelInfoView.setVisibility(View.VISIBLE);
		}
	}

    private void showBranchName()
    {
        // branchInfoView must already be bound by bindPartHeader.
        String branchName = AppServiceLocator.getInstance().getCartService(getActivity()).getBranchName();
        branchInfoView.setText(branchName);
    }

	/**
	 * The item-click and add-to-cart subscriptions are made on each new adapter. requestData runs
	 * last because it reads the item ids from supersedesItems.
	 */
	private void setupResults(SupersessionDetails details)
	{
		supersedesItems = buildItemList(details);

        // add to cart dialog for the first result
        if (AppServiceLocator.getInstance().getSessionManager().isShowSupersedesSearchDialog(getActivity())) {
            // buildItemList always adds the main product, so this check only guards against the
            // list being changed elsewhere.
            if (!supersedesItems.isEmpty()) {
                showAddToCartDialog(supersedesItems);
            }
        }
		
		resultsAdapter = new ProductResultAdapter(getActivity(), supersedesItems);
		
		itemClickSubscription = resultsAdapter.itemClickSubject.subscribe(itemClickHandler);
        addToCartSubscription = resultsAdapter.selectionSubject.subscribe(addToCartHandler);

        resultsListView.setAdapter(resultsAdapter);
		bindPartDetails(details);

		requestData();
	}
	
    private void requestData()
	{
		// No requests are made and nothing is subscribed when this returns null.
		String[] productIds = AvailabilityHelper.getProductIds(supersedesItems);
		
        if (productIds != null) {
            // Subscribing before the requests go out means a response that arrives quickly is not
            // missed.
            subscribeToRequests();

            requestInventory(productIds);

            // Unboxed for requestPricing, so a null account number from the token service would
            // throw there.
            Integer accountNumber;
            accountNumber = AppServiceLocator.getInstance().getTokenService(getActivity()).getAccountNumber();

            if (AppServiceLocator.getInstance().getTokenService(getActivity()).isEcommerceAllowed()) {
                requestPricing(productIds, accountNumber.intValue());
            }
        }
	}

	//expand the supersession details into a data structure that can be passed to an adapter
	private ArrayList<SupersessionState> buildItemList(SupersessionDetails details)
	{
		// Order is every superseded-by product, then the product itself, then every preceded
		// product. Example: 2 superseded-by and 1 preceded give 4 rows, and rows 0 and 3 get
		// enabled cleared. With neither list filled, the single row is both first and last. Both
		// lists must be non-null, since they are iterated directly.
		ArrayList<SupersessionState> items = new ArrayList<SupersessionState>();
		
		appendSupersededProducts(details.supersededBy, items);
		items.add(new SupersessionState(details.product));
		appendPrecededProducts(details.precededBy, items);
		
		if (items.size() > 0)
		{
			items.get(0).enabled = false;
			items.get(items.size() - 1).enabled = false;
		}
		
		return items;
	}

	/**
	 * Appends to items in place and returns that same list; the return value is not used by
	 * buildItemList.
	 */
	private ArrayList<SupersessionState> appendSupersededProducts(List<SupersededByProduct> list, ArrayList<SupersessionState> items)
	{	
		for (SupersededByProduct superseded : list)
		{
			SupersessionState item = new SupersessionState(superseded);
			items.add(item);
		}
		
		return items;
	}
	
	private ArrayList<SupersessionState> appendPrecededProducts(List<PrecededProduct> list, ArrayList<SupersessionState> items)
	{	
		for (PrecededProduct preceded : list)
		{
			SupersessionState item = new SupersessionState(preceded);
			items.add(item);
		}
		return items;
	}
	
	//unsubscribe from all events
	private void unsubscribeAll()
	{
		// Both are always assigned in onResume before onPause can run. Inventory, pricing and
		// add-to-cart subscriptions are ended by their own handlers after one event instead.
		supersedesSubscription.unsubscribe();
		supersedesErrorSubscription.unsubscribe();
		
		if (itemClickSubscription != null)
			itemClickSubscription.unsubscribe();

        if (addToCartSubscription != null)
            addToCartSubscription.unsubscribe();
	}
	
	// event handler for the item click
	private Action1 itemClickHandler = new Action1()
	{

		@Override
		public void call(Object obj)
		{
			
			SupersessionState item = (SupersessionState) obj;

			openProductDetails(item);
		}
	};

    // click listener for add to cart button
    private Action1 addToCartHandler = new Action1()
    {
        @Override
        public void call(Object obj)
        {
            SupersessionState item = (SupersessionState) obj;

            // list to subscription
            unsubscribeAddItem();
            subscribeAddItemSuccess();
            subscribeAddItemError();
            subscribeAddItemUnauthorizedError();

            // display progress bar
            AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());

            // add product to cart on server
            UserController mUserController = AppServiceLocator.getInstance().getTokenService(getActivity());
            HashMap<String, String> params = new HashMap<String, String>();
            HashMap<String, String> paramsMap = buildProductParams(item, mUserController, params);
            presenter.addProductToShoppingCart(paramsMap);
        }
    };

    /**
     * Each product kind supplies its id through DefaultProductDescriber, always with quantity "1".
     * A source of any other type returns the params argument unchanged.
     */
    private HashMap<String, String> buildProductParams(SupersessionState item, UserController mUserController, HashMap<String, String> params)
    {
        ProductIdResolver productDescriber = new DefaultProductDescriber();
        if (item.source instanceof SupersededByProduct)
        {
            SupersededByProduct superseded = (SupersededByProduct) item.source;
            params = RequestParamsBuilder.buildRequestParams(mUserController, productDescriber.getProductId(superseded), "1");
        }
        else if (item.source instanceof PrecededProduct)
        {
            PrecededProduct preceded = (PrecededProduct) item.source;
            params = RequestParamsBuilder.buildRequestParams(mUserController, productDescriber.getProductId(preceded), "1");
        }
        else if (item.source instanceof ProductInfo)
        {
            ProductInfo productInfo = (ProductInfo) item.source;
            params = RequestParamsBuilder.buildRequestParams(mUserController, productDescriber.getProductId(productInfo), "1");
        }
        return params;
    }

	private void unsubscribeAddItem()
	{
		if (addItemSuccessSubscription != null)
			addItemSuccessSubscription.unsubscribe();
		if (addItemErrorSubscription != null)
			addItemErrorSubscription.unsubscribe();
		if (addItemUnauthorizedSubscription != null)
			addItemUnauthorizedSubscription.unsubscribe();
	}

	/**
	 * presenter.connectionErrorSubject is reported to the user with the
	 * could_not_add_item_unauthorized message.
	 */
	private void subscribeAddItemUnauthorizedError()
	{
		// One-shot: the handler removes all three add-to-cart subscriptions when it fires.
		addItemUnauthorizedSubscription = presenter.connectionErrorSubject
				.subscribeOn(AndroidSchedulers.mainThread())
				.subscribe(new Action1<Throwable>() {
					@Override
					public void call(Throwable throwable) {
						// hide progress bar
                        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
						// unsubscribe subscription
						unsubscribeAddItem();
						// alert user to error
						Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.could_not_add_item_unauthorized), Toast.LENGTH_SHORT).show();
					}
				});
	}

    private void subscribeAddItemError()
    {
        // One-shot: the handler removes all three add-to-cart subscriptions when it fires.
        addItemErrorSubscription = presenter.addToCartErrorSubject
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // hide progress bar
                        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
                        // unsubscribe subscription
                        unsubscribeAddItem();
                        // alert user to error
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.could_not_add_item), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void subscribeAddItemSuccess()
    {
        // One-shot: removes all three add-to-cart subscriptions, then refreshes the cart item count.
        addItemSuccessSubscription = presenter.addToCartSubject
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object response) {
                        // hide progress bar
                        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();

                        // show alert to user
                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.item_added_success), Toast.LENGTH_SHORT).show();

                        // unsubscribe subscription
                        unsubscribeAddItem();

                        // update shopping cart item count
                        presenter.updateShoppingCartItemsCount();
                    }
                });
    }

	/**
	 * The product number sent depends on the row's kind: replacementProductNum, originalProductNum
	 * or productNum. Finishing the host activity before starting details removes this screen from
	 * the back stack.
	 */
	private void openProductDetails(SupersessionState item)
	{
		Intent intent = new Intent(getActivity(), ProductDetailsFragmentActivity.class);
		
		if (item.source instanceof SupersededByProduct)
		{
			SupersededByProduct superseded = (SupersededByProduct) item.source;
			intent.putExtra("productDetailsHeilerNum", superseded.replacementProductNum);
		}
		else if (item.source instanceof PrecededProduct)
		{
			PrecededProduct preceded = (PrecededProduct) item.source;
			intent.putExtra("productDetailsHeilerNum", preceded.originalProductNum);
		}
		else if (item.source instanceof ProductInfo)
		{
			ProductInfo productInfo = (ProductInfo) item.source;
			intent.putExtra("productDetailsHeilerNum", productInfo.productNum);
		}
				
		intent.putExtra("currentFragment", "productDetails");

        getActivity().finish();

		startActivity(intent);
	}

    // ---------- inventory ----------
    private Subscription inventorySubscription;
    private Subscription inventoryErrorSubscription;
    private AvailabilityResponse inventoryResponse;

    private void requestInventory(String[] productIds)
    {
        // Only the AVAILABLE stock status is asked for, for the single branch stored under
        // "my_branch_id".
        String[] invStatusFilter = {StockStatus.AVAILABLE.toString()};

        if (productIds.length > 0) {
            Location currentLocation = AppServiceLocator.getInstance().getAppSettings(getActivity()).getLastLocation();
            String[] branchIds = new String[]{(String) AppServiceLocator.getInstance().getCartService(getActivity()).getBranchSettings().get("my_branch_id")};
            presenter.requestProductInventory(currentLocation, branchIds, productIds, invStatusFilter, false, true);
        } else {
            // With no ids, the last cached response is pushed through the subject again so
            // inventoryHandler re-applies it. With nothing cached, no request is made and the
            // subscription stays open.
            if (inventoryResponse != null) {
                presenter.inventorySubject.onNext(inventoryResponse);
            }
        }
    }

    public void unsubscribeInventory()
    {
        if (inventorySubscription != null)
            inventorySubscription.unsubscribe();
        if (inventoryErrorSubscription != null)
            inventoryErrorSubscription.unsubscribe();
    }

    /**
     * Dropping old subscriptions first keeps a retry from adding a second handler. Pricing is
     * subscribed under the same e-commerce check that requestData uses before requesting prices.
     */
    public void subscribeToRequests()
    {
        unsubscribeInventory();
        unsubscribePricing();
        inventorySubscription = presenter.inventorySubject.subscribe(inventoryHandler);
        inventoryErrorSubscription = presenter.inventoryErrorSubject.subscribe(inventoryErrorHandler);
        if (AppServiceLocator.getInstance().getTokenService(getActivity()).isEcommerceAllowed()) {
            pricingSubscription = presenter.pricingSubject.subscribe(pricingHandler);
            pricingErrorSubscription = presenter.pricingErrorSubject.subscribe(pricingErrorHandler);
        }
    }

    /**
     * inventory request failure handler
     */
    private Action1<Object> inventoryErrorHandler = new Action1<Object>() {
        @Override
        public void call(Object t) {
            // The error object must be an Exception, or this cast throws.
            Exception exception = (Exception) t;
            logger.log("SupersedesFragment", 'e', "InventoryFailureHandler: " + exception.getMessage());

            // A newly constructed response replaces the cached one and is applied below, so rows
            // are refilled from it instead of keeping earlier availability.
            inventoryResponse = new AvailabilityResponse();

            // alert user
            String errMessage = getResources().getString(R.string.product_retry_inventory);
            showErrorMessage(errMessage);
            postLayoutAdjust();
            applyInventory(inventoryResponse);
            // One-shot: a retry from the banner subscribes again through requestData.
            unsubscribeInventory();
        }
    };

    /**
     * inventory request success handler
     */
    private Action1<Object> inventoryHandler = new Action1<Object>()
    {
        @Override
        public void call(Object t)
        {
            inventoryResponse = (AvailabilityResponse) t;
            applyInventory(inventoryResponse);
            unsubscribeInventory();
            // Called directly rather than posted, since by the time a response arrives the views
            // have already been laid out.
            adjustPlaceholderHeights();
        }
    };

    /**
     * Indexes availabilities by itemId, where a later duplicate id replaces an earlier one. Each
     * row then looks up its own productId. Example: records for A and C with rows A, B, C give A
     * and C their records, while B gets a new ItemAvailability holding only itemId B. Rows of any
     * other source type are left unchanged.
     */
    private void applyInventory(AvailabilityResponse response)
    {
        // populate data
        Map<String, ItemAvailability> mapAvail = new LinkedHashMap<>();

        for (int i = 0; i < response.availabilities.size(); i++) {
            mapAvail.put(response.availabilities.get(i).itemId, response.availabilities.get(i));
        }
        for (int i = 0; i < supersedesItems.size(); i++)
        {
            if (supersedesItems.get(i).source instanceof SupersededByProduct) {
                SupersededByProduct superseded = (SupersededByProduct) supersedesItems.get(i).source;
                // apply the matching availability
                if (mapAvail.get(superseded.productId) != null) {
                    supersedesItems.get(i).setProductDetail(mapAvail.get(superseded.productId));
                } else {
                    // no matching availability, apply an empty one for this product
                    ItemAvailability itemAvail = new ItemAvailability();
                    itemAvail.itemId = superseded.productId;
                    supersedesItems.get(i).setProductDetail(itemAvail);
                }
            } else if (supersedesItems.get(i).source instanceof PrecededProduct) {
                PrecededProduct preceded = (PrecededProduct) supersedesItems.get(i).source;
                // apply the matching availability
                if (mapAvail.get(preceded.productId) != null) {
                    supersedesItems.get(i).setProductDetail(mapAvail.get(preceded.productId));
                } else {
                    // no matching availability, apply an empty one for this product
                    ItemAvailability itemAvail = new ItemAvailability();
                    itemAvail.itemId = preceded.productId;
                    supersedesItems.get(i).setProductDetail(itemAvail);
                }
            } else if (supersedesItems.get(i).source instanceof ProductInfo) {
                ProductInfo productInfo = (ProductInfo) supersedesItems.get(i).source;
                // apply the matching availability
                if (mapAvail.get(productInfo.productId) != null) {
                    supersedesItems.get(i).setProductDetail(mapAvail.get(productInfo.productId));
                } else {
                    // no matching availability, apply an empty one for this product
                    ItemAvailability itemAvail = new ItemAvailability();
                    itemAvail.itemId = productInfo.productId;
                    supersedesItems.get(i).setProductDetail(itemAvail);
                }
            }
        }
    }

    // ---------- pricing ----------

    private Subscription pricingSubscription;
    private Subscription pricingErrorSubscription;
    private PriceResponse pricingResponse;


    /**
     * Mirrors requestInventory: the branch comes from "my_branch_id", and with no ids the cached
     * pricing response is replayed instead.
     */
    private void requestPricing(String[] productIds, long accountNumber)
    {
        String currentBranch = (String) AppServiceLocator.getInstance().getCartService(getActivity()).getBranchSettings().get("my_branch_id");

        if (productIds.length > 0)
        {
            presenter.requestProductPricing(currentBranch, productIds, accountNumber);
        }
        else
        {
            if (pricingResponse != null)
            {
                presenter.pricingSubject.onNext(pricingResponse);
            }
        }
    }

    public void unsubscribePricing()
    {
        if (pricingSubscription != null)
            pricingSubscription.unsubscribe();
        if (pricingErrorSubscription != null)
            pricingErrorSubscription.unsubscribe();
    }

    /**
     * pricing request error handler
     */
    private Action1<Object> pricingErrorHandler = new Action1<Object>() {
        @Override
        public void call(Object t) {
            // Unlike the inventory error path, no replacement prices are applied, so rows keep
            // whatever prices they already had.
            Exception exception = (Exception) t;
            logger.log("SupersedesFragment", 'e', "PricingFailureHandler: " + exception.getMessage());

            // alert user
            String errMessage = getResources().getString(R.string.product_retry_pricing);
            showErrorMessage(errMessage);
            unsubscribePricing();
        }
    };

    /**
     * pricing request success handler
     */
    private Action1<Object> pricingHandler = new Action1<Object>()
    {
        @Override
        public void call(Object t)
        {
            pricingResponse = (PriceResponse) t;
            applyPricing(pricingResponse);
            unsubscribePricing();
        }
    };

    /**
     * Same matching as applyInventory, keyed on PriceInfo.itemId. Rows without a match get a new
     * PriceInfo holding only their id.
     */
    private void applyPricing(PriceResponse response)
    {
        // populate data
        Map<String, PriceInfo> mapPricing = new LinkedHashMap<>();

        for (int i = 0; i < response.prices.size(); i++) {
            mapPricing.put(response.prices.get(i).itemId, response.prices.get(i));
        }

        for (int i = 0; i < supersedesItems.size(); i++)
        {
            if (supersedesItems.get(i).source instanceof SupersededByProduct) {
                SupersededByProduct superseded = (SupersededByProduct) supersedesItems.get(i).source;
                // apply the matching price
                if (mapPricing.get(superseded.productId) != null) {
                    supersedesItems.get(i).setSupersessionDetail(mapPricing.get(superseded.productId));
                } else {
                    // no matching price, apply an empty one for this product
                    PriceInfo priceInfo = new PriceInfo();
                    priceInfo.itemId = superseded.productId;
                    supersedesItems.get(i).setSupersessionDetail(priceInfo);
                }
            } else if (supersedesItems.get(i).source instanceof PrecededProduct) {
                PrecededProduct preceded = (PrecededProduct) supersedesItems.get(i).source;
                // apply the matching price
                if (mapPricing.get(preceded.productId) != null) {
                    supersedesItems.get(i).setSupersessionDetail(mapPricing.get(preceded.productId));
                } else {
                    // no matching price, apply an empty one for this product
                    PriceInfo priceInfo = new PriceInfo();
                    priceInfo.itemId = preceded.productId;
                    supersedesItems.get(i).setSupersessionDetail(priceInfo);
                }
            } else if (supersedesItems.get(i).source instanceof ProductInfo) {
                ProductInfo productInfo = (ProductInfo) supersedesItems.get(i).source;
                // apply the matching price
                if (mapPricing.get(productInfo.productId) != null) {
                    supersedesItems.get(i).setSupersessionDetail(mapPricing.get(productInfo.productId));
                } else {
                    // no matching price, apply an empty one for this product
                    PriceInfo priceInfo = new PriceInfo();
                    priceInfo.itemId = productInfo.productId;
                    supersedesItems.get(i).setSupersessionDetail(priceInfo);
                }
            }
        }
    }

    /**
     * show add to cart dialog for the first result
     *
     * @param results supersession results
     */
    private void showAddToCartDialog(ArrayList<SupersessionState> results) {
        SupersessionState state = results.get(0);

        String itemId = getItemNumber(state);

        String itemDesc = getItemName(state);

        AddToCartDialogFragment dialog = AddToCartDialogFragment.newInstance(itemId, itemDesc, "addToCartSupersedesSearch");
        dialog.show(getActivity().getSupportFragmentManager(), "addToCartSupersedesSearch");
    }

    /**
     * Chooses the same product number per kind as openProductDetails, and returns an empty string
     * for any other source type.
     */
    private String getItemNumber(SupersessionState state)
    {
        String itemId = "";

        if (state.source instanceof SupersededByProduct) {
            SupersededByProduct pojMapping = (SupersededByProduct) state.source;
            itemId = pojMapping.replacementProductNum;
        } else if (state.source instanceof PrecededProduct) {
            PrecededProduct pojMapping = (PrecededProduct) state.source;
            itemId = pojMapping.originalProductNum;
        } else if (state.source instanceof ProductInfo) {
            ProductInfo pojMapping = (ProductInfo) state.source;
            itemId = pojMapping.productNum;
        }

        return itemId;
    }

    /**
     * Every kind supplies productDescription; the result is an empty string for any other source
     * type.
     */
    private String getItemName(SupersessionState state)
    {
        String itemDesc = "";

        if (state.source instanceof SupersededByProduct)
        {
            SupersededByProduct pojMapping = (SupersededByProduct) state.source;
            itemDesc = pojMapping.productDescription;
        } else if (state.source instanceof PrecededProduct) {
            PrecededProduct pojMapping = (PrecededProduct) state.source;
            itemDesc = pojMapping.productDescription;
        } else if (state.source instanceof ProductInfo) {
            ProductInfo pojMapping = (ProductInfo) state.source;
            itemDesc = pojMapping.productDescription;
        }

        return itemDesc;
    }

	/**
	 * Inflated by onCreateView; every view id looked up in this class must exist in this layout.
	 */
	@Override
	protected int getLayoutId()
	{
		return R.layout.supersedes_results;
	}
}
