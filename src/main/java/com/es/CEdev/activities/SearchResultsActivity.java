/*
 * Displays search results in a SearchResultsFragment and fills its product items with availability
 * and pricing, fetched page by page through the order controller. On first launch the result and
 * mode come from intent extras; after recreation they come from the saved bundle. The fragment
 * drives loading by emitting a Boolean on adapterSubject, which onResume subscribes to.
 * loadResults then subscribes the inventory and pricing handlers, requests the current slice of
 * item ids and advances pageIndex. Each result handler merges its response into the fragment's
 * items by item id and unsubscribes itself, so every page load subscribes afresh. Retry events and
 * sign-in changes reset paging to page zero and reload.
 */
package com.es.CEdev.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.ProductDetailsController;
import com.es.CEdev.enums.Region;
import com.es.CEdev.enums.StockStatus;
import com.es.CEdev.fragments2.SearchResultsFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.product.availability.AvailabilityResponse;
import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.product.pricing.PriceInfo;
import com.es.CEdev.models.product.pricing.PriceResponse;
import com.es.CEdev.models.product3.ProductResponse;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AvailabilityHelper;

import rx.Subscription;
import rx.functions.Action1;

import java.util.LinkedHashMap;

public class SearchResultsActivity extends MainActivity implements ResponseListener {
	
	private static String TAG3 = "SearchResultsActivity";
	
	private SearchResultsFragment resultsFragment;
	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	private Subscription pricingSubscription;
	private Subscription pricingErrorSubscription;
	private Subscription inventorySubscription;
	private Subscription inventoryErrorSubscription;
	private PriceResponse pricingResult;
	/**
	 * Bundle passed to onCreate. Non-null means the activity was recreated, and the request
	 * methods then replay cached responses instead of calling the controller.
	 */
	private Bundle savedState;
	/**
	 * True only when onCreate found intent extras and no saved state. The request methods send
	 * network requests only in that case.
	 */
	private boolean fromIntent = false;

    private Subscription retrySubscription;
    private Subscription resultSubscription;
	
	private String searchMode;
	private String[] branchIds;
    private String searchTitle;
    private boolean searchItemVisible = true;
	
	/**
	 * Holds one of three values: the parcelable from the intent, a bare Object when the intent
	 * lacks a result, or the value pushed by searchResultHandler. Only a ProductResponse is saved
	 * across recreation.
	 */
	private Object searchResult;
	private AvailabilityResponse inventoryResult;
	private ProductDetailsController productDetailsController;
	private String currentFragmentTag;
	
	private rx.subjects.PublishSubject<Object> adapterSubject;
	/**
	 * Counts the pages requested so far. loadResults advances it after each inventory request, and
	 * retry or a sign-in change resets it to zero.
	 */
	private int pageIndex;
	private Subscription adapterSubscription;
	private Subscription sessionSubscription;
    private boolean signedIn;
    private String branchId = "";
	private Context context;
	private Logger logger;
	
	@SuppressLint("CommitTransaction")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

        context = getApplicationContext();
        
        logger = AppServiceLocator.getInstance().getAnalyticsService(context);
        productDetailsController = AppServiceLocator.getInstance().getOrderService(context);

        signedIn = sessionManager.isLoggedIn();
        
        toolbar2 = findViewById(getToolbarResId());
        initToolbar(toolbar2);
        
        setupDrawer(true);

        adapterSubject = rx.subjects.PublishSubject.create();
        pageIndex = 0;
	
        // branchId always starts empty here, so the branch id is read from the cart service's
        // branch settings on every creation.
        if (branchId.equals("")) {
        	branchId = (String) AppServiceLocator.getInstance().getCartService(context).getBranchSettings().get("my_branch_id");
        }
		
        savedState = savedInstanceState;
        
		// On a fresh launch the intent supplies the result, mode and title. Mode "ahri" hides the
		// toolbar search item.
		if (getIntent().getExtras() != null && savedState == null) {
			fromIntent = true;
			if (getIntent().hasExtra("successfulSearchResults")) {
				searchResult = getIntent().getExtras().getParcelable("successfulSearchResults");
				searchMode = getIntent().getExtras().getString("searchModeKey");
                searchTitle = getIntent().getExtras().getString("searchTitleKey");
				if (searchMode.equals("ahri")) {
					searchItemVisible = false;
				}
                setToolbarTitle(searchTitle);
			} else {
				searchResult = new Object();
			}
		} else if ((getIntent().getExtras() == null || getIntent().getExtras().isEmpty()) && savedState == null) {
			logger.log(TAG3, 'e', "Search Results Activity Intent Extras were empty.");
		}
		fragmentManager = getSupportFragmentManager();
		transaction = fragmentManager.beginTransaction();
		// After recreation the fragment manager restores the fragment, which
		// onRestoreInstanceState fetches, so a new one is made only on a fresh launch.
		if (savedState == null) {
			createResultsFragment();
		}
	}
	
	//Search Event Handler
	private void setupMessageCenter() {
		// The fragment emits a Boolean on adapterSubject. True requests all item ids at once;
		// false requests the page slice at pageIndex.
		adapterSubscription = adapterSubject.subscribe(new Action1<Object>() {
			@Override
			public void call(Object t) {
				boolean updateToolbar = (Boolean) t;
				loadResults(updateToolbar);
			}
		});
	}
	
	private void subscribeBranchChange() {
		// Reacts to a sign-in emission only when three conditions hold: the fragment under the
		// current tag is the results fragment, the search is a product or "ahri" search, and the
		// state differs from the stored one. It then resets paging and both controller subjects,
		// rebuilds the adapter over the current items and reloads starting from the first slice.
		sessionSubscription = AppServiceLocator.getInstance().getGiftService(context).signInSubject.subscribe(new Action1<Object>() {
			@Override
			public void call(Object t) {
				onSignInStateChanged((Boolean) t);
			}
			
			public void onSignInStateChanged(Boolean signedIn) {
				Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
                if (currentFragment instanceof SearchResultsFragment &&
                        (searchMode.equals("searchProducts") || (searchMode.equals("ahri")))) {
                    if (SearchResultsActivity.this.signedIn != signedIn) {
                    	pageIndex = 0;
                    	resultsFragment.updateBranchHeader();
                    	SearchResultsActivity.this.signedIn = signedIn;
                    	productDetailsController.resetInventorySubjects();
            			productDetailsController.resetPricingSubjects();
                        resultsFragment.setupAdapter(resultsFragment.productItems);
                        loadResults(false);
                    }
                }
			}
		});
	}
	
	private void unsubscribeAll() {
		unsubscribeSearch();
        // Pricing subscriptions are made only when ecommerce is allowed, matching subscribeSearch.
        if (sessionManager.isEcommerceAllowed()) {
            unsubscribePricing();
        }
        if (adapterSubscription != null) {
            adapterSubscription.unsubscribe();
        }
		sessionSubscription.unsubscribe();
	}
	
	@Override
    public void onResume() {
        super.onResume();
        showLoader(true);
        // Each resume creates new adapter and sign-in subscriptions, so the previous ones are
        // dropped first. Otherwise a single emission would run the handlers more than once.
        if (adapterSubscription != null) {
            adapterSubscription.unsubscribe();
        }
        if (sessionSubscription != null) {
            sessionSubscription.unsubscribe();
        }
        setupMessageCenter();
        subscribeBranchChange();
    }
	
	@Override
    public void onPause() {
        super.onPause();
        showLoader(false);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		unsubscribeAll();
	}


	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		//save onSaveInstanceState values
		
		savedInstanceState.putString("searchModeKey", searchMode);
		// Other result types, such as the bare Object set when the intent has no result, are not
		// saved and come back as null.
		if (searchResult instanceof ProductResponse) {
			savedInstanceState.putParcelable("searchResult", (ProductResponse) searchResult);
		}
		if (inventoryResult != null) {
			savedInstanceState.putParcelable("inventoryResult", inventoryResult);
		}
		if (pricingResult != null) {
			savedInstanceState.putParcelable("pricingResult", pricingResult);
		}
		// Stores the fragment reference so onRestoreInstanceState can get the same instance back.
		getSupportFragmentManager().putFragment(savedInstanceState, "searchResultFragment", resultsFragment);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		
		//retrieve onRestoreInstanceState values
		
		searchMode = savedState.getString("searchModeKey");
		searchResult = savedState.getParcelable("searchResult");
		inventoryResult = savedState.getParcelable("inventoryResult");
		pricingResult = savedState.getParcelable("pricingResult");
		resultsFragment = (SearchResultsFragment) getSupportFragmentManager().getFragment(savedState, "searchResultFragment");

        // searchResult and adapterSubject are plain fields on the fragment, not part of its saved
        // state, so they are set again. The adapterSubject is the new one created in this
        // onCreate.
        resultsFragment.searchResult = searchResult;
        resultsFragment.adapterSubject = adapterSubject;
	}
	
	private void createResultsFragment() {
		resultsFragment = new SearchResultsFragment();
		// The fragment gets the whole intent extras as arguments, plus the result, mode, title and
		// subject as fields, before the transaction replaces frame_body.
		resultsFragment.setArguments(getIntent().getExtras());
        resultsFragment.searchResult = searchResult;
        resultsFragment.searchMode = searchMode;
        resultsFragment.lastQuery = searchTitle;
		resultsFragment.adapterSubject = adapterSubject;
		replaceFragment(transaction, resultsFragment, true, "searchResultFragment", R.id.frame_body);
	}
	
	//Toolbar Menu Methods
    ///////////////////////////
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		onDone();
		return true;
	}
	public void onDone() {
		// If either menu item is null, nothing is configured. A search click returns to the search
		// screen and closes this activity.
		if (searchItem != null && cartItem != null) {
			searchItem.setVisible(searchItemVisible);
			searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					openHome();
					finish();
					return false;
				}
			});
			cartItem.setVisible(true);
		}
	}
    //ResponseListener
    //////////////
	
	@Override
	public void resolveColor(String result) {
		currentFragmentTag = result;
		Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
		if (currentFragment instanceof SearchResultsFragment) {
			// Subscribes to retry and result events only for product or "ahri" searches, and only
			// while pageIndex is zero: before the first page is requested or after a reset.
			if ((searchMode.equals("searchProducts") || searchMode.equals("ahri"))  && pageIndex == 0) {
                retrySubscription = resultsFragment.retrySubject.subscribe(retryHandler);
                resultSubscription = resultsFragment.resultSubject.subscribe(searchResultHandler);
			}
		}
	}
	
	@Override
	public void onFailure(String result) {
		currentFragmentTag = result;
		Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
		if (currentFragment instanceof SearchResultsFragment) {
			// Drops the retry and result subscriptions made in resolveColor.
			retrySubscription.unsubscribe();
			resultSubscription.unsubscribe();
		}
	}

    @Override
    public void onSignInStateChanged(Boolean signedIn) {
    }

    //Event handlers
    /////////////////
    
	private Action1<Object> inventoryResultHandler = new Action1<Object>() {
		@Override
		public void call(Object t) {
			// Stores the response so onSaveInstanceState can keep it, and merges it into the
			// items. It then drops both inventory subscriptions so this handler runs once per
			// request.
			inventoryResult = (AvailabilityResponse) t;
			applyInventory((AvailabilityResponse) t);
			unsubscribeSearch();
		}
	};

    private Action1 searchResultHandler = new Action1() {
        @Override
        public void call(Object o) {
			// Replaces the result that loadResults derives item ids from on its next call.
			searchResult = o;
        }
    };
	
	private Action1<Object> inventoryFailureHandler = new Action1<Object>() {
		@Override
		public void call(Object t) {
			// The emitted object must be an Exception. Its message is logged, and the fragment
			// shows the inventory retry text.
			Exception e = (Exception) t;
			logger.log(TAG3, 'e', "InventoryFailureHandler: " + e.getMessage());
			resultsFragment.showInventoryError(context.getResources().getString(R.string.product_retry_inventory));
			unsubscribeSearch();
		}
	};
	
	private Action1<Object> pricingResultHandler = new Action1<Object>() {
		@Override
		public void call(Object t) {
			// Stores the response for saving, merges it into the items, then drops both pricing
			// subscriptions.
			pricingResult = (PriceResponse) t;
			applyPricing(pricingResult);
			unsubscribePricing();
		}
	};
	
	private Action1<Object> pricingFailureHandler = new Action1<Object>() {
		@Override
		public void call(Object t) {
			Exception e = (Exception) t;
			logger.log(TAG3, 'e', "PricingFailureHandler: " + e.getMessage());
			// Pricing failures go through the same fragment error method, with the pricing retry
			// text.
			resultsFragment.showInventoryError(context.getResources().getString(R.string.product_retry_pricing));
			unsubscribePricing();
		}
	};

    private Action1 retryHandler = new Action1() {
		@Override
		public void call(Object t) {
			// Starts over from page zero with cleared controller subjects and a rebuilt adapter,
			// then requests the first slice.
			pageIndex = 0;
			productDetailsController.resetInventorySubjects();
			productDetailsController.resetPricingSubjects();
			resultsFragment.setupAdapter(resultsFragment.productItems);
			loadResults(false);
		}
	};
    
    //Methods
	
	private void requestInventory(String[] itemId) {
		
		// Nothing is requested without a branch. Only the AVAILABLE stock status is asked for,
		// using the last known location.
		if (AppServiceLocator.getInstance().getCartService(context).hasBranch()) {
			
			String[] stockStatus = new String[] {StockStatus.AVAILABLE.toString()};
			// Three cases follow. A fresh launch with ids sends a request, to the branches in the
			// "branchDetailsId" extra if present or else to the user's own branch. A fresh launch
			// without extras is only logged. After recreation, a cached response is pushed through
			// inventorySubject so inventoryResultHandler applies it. A fresh launch with an empty
			// slice sends nothing.
			Location currentLocation = AppServiceLocator.getInstance().getAppSettings(this).getLastLocation();
			//get the item availabilities
			if (fromIntent && savedState == null && itemId.length > 0) {
				if (getIntent().hasExtra("branchDetailsId")) {
					String[] branchDetailsId = getIntent().getExtras().getStringArray("branchDetailsId");
					productDetailsController.requestProductInventory(currentLocation, branchDetailsId, itemId, stockStatus, false, true);
				} else {
					String[] myBranchId = new String[]{(String) AppServiceLocator.getInstance().getCartService(context).getBranchSettings().get("my_branch_id")};
					productDetailsController.requestProductInventory(currentLocation, myBranchId, itemId, stockStatus, false, true);
				}
			} else if (!fromIntent && savedState == null) {
				logger.log(TAG3, 'e', "Search Results Activity Intent Extras were empty. Expecting itemId");
			} else if (savedState != null && inventoryResult != null) {
				productDetailsController.inventorySubject.onNext(inventoryResult);
			}
		}
	}
	
	private void requestPricing(String[] itemId, long accountNumber) {
		// Follows the same three cases as requestInventory, gated on ecommerce being allowed, and
		// always prices at the user's own branch.
		if (sessionManager.isEcommerceAllowed()) {
			String myBranchId = (String) AppServiceLocator.getInstance().getCartService(context).getBranchSettings().get("my_branch_id");
			if (fromIntent && savedState == null && itemId.length > 0) {
				productDetailsController.requestProductPricing(myBranchId, itemId, accountNumber);
			} else if (!fromIntent && savedState == null) {
				logger.log(TAG3, 'e', "Search Results Activity Intent Extras were empty. Expecting itemId");
			} else if (savedState != null && pricingResult != null) {
				productDetailsController.pricingSubject.onNext(pricingResult);
			}
		}
		}
	
	public void subscribeSearch() {
		// Called by loadResults before each request, so the one-shot handlers are in place when
		// the response or error is emitted.
		inventorySubscription = productDetailsController.inventorySubject.subscribe(inventoryResultHandler);
		inventoryErrorSubscription = productDetailsController.inventoryErrorSubject.subscribe(inventoryFailureHandler);
        if (sessionManager.isEcommerceAllowed()) {
            pricingSubscription = productDetailsController.pricingSubject.subscribe(pricingResultHandler);
            pricingErrorSubscription = productDetailsController.pricingErrorSubject.subscribe(pricingFailureHandler);
        }
	}
	
	private void unsubscribeSearch() {
        if (inventorySubscription != null) {
            inventorySubscription.unsubscribe();
        }
        if (inventoryErrorSubscription != null) {
            inventoryErrorSubscription.unsubscribe();
        }
	}
	
	private void unsubscribePricing() {
        if (pricingSubscription != null) {
            pricingSubscription.unsubscribe();
        }
        if (pricingErrorSubscription != null) {
            pricingErrorSubscription.unsubscribe();
        }
	}
	
	private void applyInventory(AvailabilityResponse availabilityResponse) {

        // Availabilities are keyed by item id so each product item can be matched with one lookup.
        // A later entry with the same id replaces an earlier one.
        LinkedHashMap<Object, ItemAvailability> inventory = new LinkedHashMap<Object, ItemAvailability>();
        
        ItemAvailability itemAvailability;
        
        for (int i = 0; i< availabilityResponse.availabilities.size(); i++) {
        	itemAvailability = availabilityResponse.availabilities.get(i);
            inventory.put(itemAvailability.itemId, itemAvailability);
        }

        if (searchMode.equals("searchProducts") || (searchMode.equals("ahri"))) {
            // Only product and "ahri" searches are merged, and items with no matching id are left
            // unchanged. Example: a response for A and B applied to items A and C updates only A.
            resultsFragment.setViewMode(pageIndex);
            for (int j = 0; j < resultsFragment.productItems.size(); j++) {
				if (inventory.get(resultsFragment.productItems.get(j).getQuery().getItemId()) != null) {
					resultsFragment.productItems.get(j).setSelection(inventory.get(resultsFragment.productItems.get(j).getQuery().getItemId()));
				}
            }
        }
    }
	
	private void applyPricing(PriceResponse pr) {

        // Uses the same matching as applyInventory, keyed by item id, with each matched item
        // receiving its PriceInfo through setStock.
        LinkedHashMap<Object, PriceInfo> prices = new LinkedHashMap<Object, PriceInfo>();
        
        PriceInfo priceInfo;

        for (int i = 0; i < pr.prices.size(); i++) {
        	priceInfo = pr.prices.get(i);
            prices.put(priceInfo.itemId, priceInfo);
        }

        if (searchMode.equals("searchProducts") || (searchMode.equals("ahri"))) {
            resultsFragment.setViewMode(pageIndex);
            for (int j = 0; j < resultsFragment.productItems.size(); j++) {
				if (prices.get(resultsFragment.productItems.get(j).getQuery().getItemId()) != null) {
					resultsFragment.productItems.get(j).setStock(prices.get(resultsFragment.productItems.get(j).getQuery().getItemId()));
				}
            }
        }
    }

	private void loadResults(boolean isFirstPage) {
		// Prices are shown only to an authenticated user when the configured region is CE.
		resultsFragment.updatePriceVisibility(preferences.isAuthenticated(context) && AppConfig.region.equalsIgnoreCase(Region.CE.toString()));
		// The ids come from AvailabilityHelper for the current mode and result. With none, nothing
		// is subscribed or requested.
		branchIds = AvailabilityHelper.getSearchTerms(searchMode, searchResult);
		if (branchIds != null && branchIds.length > 0) {
			//get the item availabilities/prices
			subscribeSearch();
			// Example: with isFirstPage false and pageIndex 0, the slice for page 0 is requested
			// and pageIndex becomes 1, so the next false emission asks for page 1. True sends
			// every id. A null slice requests nothing and leaves pageIndex unchanged.
			String[] itemSlice = isFirstPage ? branchIds : AppUtils.getPageSlice(pageIndex, branchIds);
			if (itemSlice != null) {
				requestInventory(itemSlice);
				pageIndex++;
				if (sessionManager.isEcommerceAllowed()) {
                    if (signedIn) {
                        // Pricing also needs a signed-in user in addition to ecommerce being
                        // allowed.
                        requestPricing(itemSlice, AppServiceLocator.getInstance().getTokenService(context).getAccountNumber().intValue());
                    }
				}
			}
		}
	}

	public void openHome() {
		// Returns to the search screen in the same mode. onDone also finishes this activity after
		// calling it.
		Intent searchIntent = new Intent(getBaseContext(),SearchActivity.class);
		searchIntent.putExtra("searchModeKey", searchMode);
		startActivity(searchIntent);
	}

    @Override
    protected int getToolbarResId() {
        return R.id.default_toolbar;
    }

	@Override
	public void setCurrentFragmentTag(String tag) {
		currentFragmentTag = tag;
	}
}
