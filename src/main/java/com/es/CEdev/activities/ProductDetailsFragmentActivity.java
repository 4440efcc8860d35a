/*
 * Hosts the product detail screens (details, supersedes, specs, parts list, documents,
 * availability, AHRI matches and suggested products) in one frame and routes the events those
 * screens emit. onCreate reads the intent extras and does one of three things: requests a product
 * by number, builds an empty product, or requests AHRI associated products. The replies arrive
 * through subjects on the order service; the handlers store productDetails and call f(), which
 * shows the screen named by currentFragmentName. resolveColor subscribes to the events of the
 * fragment whose tag it is given, and onFailure detaches them again. onResume and onPause attach
 * and detach the product reply handlers as a pair.
 */
package com.es.CEdev.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.connectivity.ConnectivityChecker;
import com.es.CEdev.controller.BranchInformationController;
import com.es.CEdev.controller.ProductDetailsController;
import com.es.CEdev.controller.SearchController;
import com.es.CEdev.enums.Region;
import com.es.CEdev.fragments2.BranchLookupFragment;
import com.es.CEdev.fragments2.PartsListFragment;
import com.es.CEdev.fragments2.SupersedesFragment;
import com.es.CEdev.fragments.availability.AhriProductDetailsFragment;
import com.es.CEdev.fragments.availability.DocumentsFragment;
import com.es.CEdev.fragments.availability.ProductAvailabilityFragment;
import com.es.CEdev.fragments.availability.ProductDetailsFragment;
import com.es.CEdev.fragments.availability.ProductSpecsFragment;
import com.es.CEdev.fragments.availability.SuggestProductsFragment;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.partlookup.parcel.ProductBundle;
import com.es.CEdev.models.partlookup.parcel.ProductDetail;
import com.es.CEdev.models.product2.ProductItem;
import com.es.CEdev.models.product.ValuePair;
import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.product.detail.ProductDetailResponse;
import com.es.CEdev.models.product3.Product;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.StoragePermissionHelper;

import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.Subscription;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Hosts the product details fragments and listens for the events triggered in them.
 */
public class ProductDetailsFragmentActivity extends MainActivity implements ResponseListener
{
	/** Members. */
	public ProductDetailResponse productDetails;
	/**
	 * Tag passed to every logger call in this class.
	 */
	private static String logTag = ProductDetailsFragmentActivity.class.getSimpleName();
	/**
	 * Product service used only for AHRI searches; loadAhriMatches replaces its ahriProductsResult
	 * and searchError subjects, and fillAhriParams rebuilds its extraParams map, before each
	 * search.
	 */
	private SearchController productDetailsStore;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private Toolbar toolbar;
	/**
	 * heilerNumber comes from the "productDetailsHeilerNum" extra, or is set to "" by
	 * createNewProduct. branchId comes from the trimmed "branchDetailsId" extra, or falls back to
	 * the saved "my_branch_id" branch setting.
	 */
	private String heilerNumber, branchId;
	/**
	 * currentFragmentTag is the tag most recently given to resolveColor, onFailure or
	 * setCurrentFragmentTag, and is looked up with findFragmentByTag. currentFragmentName is a key
	 * such as "productDetailsParts" that f() and showSignedInHeader branch on and that is saved
	 * across recreation.
	 */
	private String currentFragmentTag, currentFragmentName;
	/**
	 * firstLoad is set true in onCreate and cleared by saveRecentProduct. hasShareImage is
	 * refreshed on each resume and handed to the share helper. hasPim comes from an intent extra
	 * and is passed to the AHRI fragment.
	 */
	private boolean firstLoad, hasShareImage, hasPim;
	/**
	 * The bundle given to onCreate; handleIntentExtras acts on the extras only while this is null,
	 * so a recreated activity does not reload its product.
	 */
	private Bundle savedState;
	private File shareImageFile;
	private Logger logger;
	/**
	 * Order service that supplies the subjects for product details, add-to-cart results and
	 * associated products, plus the requests that feed them.
	 */
	private ProductDetailsController productRepository;
    /**
     * Cart service that supplies the saved branch ID for the associated products request and the
     * branch settings used by readBranchId.
     */
    private BranchInformationController userSession;
    private Activity activityContext;
    private Context appContext;
    
    /** Subscriptions. */
    private Subscription ahriMatchRequestSubscription, ahriMatchErrorSubscription, fragmentSubscription;
    /**
     * Each field holds one subject link so it can be detached later. signInSubscription,
     * ahriSubscription, associatedSubscription, partsSubscription and documentsSubscription are
     * reused by several screens, so each keeps only the link made most recently.
     */
    private Subscription productSubscription, productErrorSubscription, ahriResultsSubscription, ahriResultsErrorSubscription;
    private Subscription signInSubscription, associatedSubscription, emptySubscription, addToCartSubscription; 
    private Subscription addToCartErrorSubscription, addToCartUnauthorizedSubscription, ahriMatchSubscription;
    private Subscription ahriSubscription, ahriDetailsSubscription, availabilitySubscription;
    private Subscription supersedesSubscription, detailsDataSubscription, specsSubscription, partsSubscription;
    private Subscription documentsSubscription;
	
	/** Fragments. */
	public ProductAvailabilityFragment availabilityFragment; 
	/**
	 * Each screen fragment is created once by createFragments and reused; the show methods fill
	 * its fields or arguments before swapping it into R.id.frame_body.
	 */
	public ProductDetailsFragment productDetailsFragment;
	public ProductSpecsFragment specsFragment;
	public PartsListFragment partsListFragment;
	public DocumentsFragment documentsFragment;
	public AhriProductDetailsFragment ahriFragment;
	public SuggestProductsFragment associatedProductsFragment;
	public BranchLookupFragment extraFragment;
	public SupersedesFragment supersedesFragment;

	/**
	 * Attributes of the loaded product, copied whenever a product is loaded or restored, and
	 * handed to the specs screen as its specs.
	 */
	public LinkedHashMap<String, String> productAttributes = new LinkedHashMap<String, String>();
	
	/**
	 * Share menu action. Returning false leaves the click unconsumed, so the default menu handling
	 * still runs after the file helper is invoked.
	 */
	private MenuItem.OnMenuItemClickListener shareClickListener = new MenuItem.OnMenuItemClickListener() 
    { 
        public boolean onMenuItemClick(MenuItem item) 
        { 
        	// hasShareImage is the value read in onResume, so it reflects the session manager's
        	// state at the last resume.
        	StoragePermissionHelper.checkAndWriteFile(hasShareImage, activityContext, shareImageFile,
    			getString(R.string.product_details_screen_share_title),
		   		getString(R.string.product_details_screen_share_body)); 
        	
            return false; 
        } 
    };
    
    /** Event handlers. */
    private Action1 showPartsAction = new Action1()
	{
		public void call(final Object data)
		{
			showParts(true);
		}
	};
	
	/**
	 * Subscribed to the parts list's documentsClicks subject, which links the parts list forward
	 * to the documents screen.
	 */
	private Action1 showDocsAction = new Action1()
	{
		public void call(final Object data)
		{
			showDocs(true);
		}
	};
	
	/**
	 * Subscribed to the AHRI screen's viewAllSubject; the event carries the list of product items
	 * to show on the suggested products screen.
	 */
	private Action1 associatedProductsHandler = new Action1()
	{
		public void call(final Object data)
		{
			showAssociatedProducts((ArrayList) data);
		}
	};
	
	/**
	 * Subscribed to the details screen's associatedProductsSubject; the event is a ValuePair of a
	 * product list and an optional inventory map.
	 */
	private Action1 associatedInventoryHandler = new Action1()
    {
    	public void call(final Object data)
    	{
    		loadAhriProducts((ValuePair) data);
    	}
    };
	
	/**
	 * Reply to requestProductDetails: it stores the response, copies its attributes, and lets f()
	 * pick the screen from currentFragmentName, which handleIntentExtras has already read.
	 */
	private Action1<Object> productLoadedHandler = new Action1<Object>()
	{
		public void call(final Object data)
        {	
			productDetails = (ProductDetailResponse) data;
			productAttributes = productDetails.getDetail().getAttributes();
			f();
		}
	};
	
	/**
	 * A failed product load logs the message and closes the activity, so no screen is left open
	 * without data. The event is assumed to be an Exception.
	 */
	private Action1<Object> productErrorHandler = new Action1<Object>()
	{
		public void call(final Object data)
        {
			logger.log(logTag, 'e', "ProductDetailsFailureHandler: " + ((Exception) data).getMessage(), true);
			finish();
		}
	};
	
	/**
	 * Starts sign-in only when a connection exists; offline, it shows a dialog telling the user
	 * that sign-in is unavailable.
	 */
	private Action1<Object> signInHandler = new Action1<Object>()
	{
		public void call(final Object data)
        {
			if (connectivityChecker.isConnected(appContext)) 
    		{
				AppUtils.startAuthentication(activity, "signIn");
    		}
    		else
    		{
    			new MaterialDialog.Builder(activityContext).title("")
    			.content(R.string.error_sign_in_region_unavailable).positiveText(android.R.string.ok).show();
    		}
		}
	};
	
	/**
	 * Subscribed to the details screen's addToListSubject so that those events are received and
	 * ignored.
	 */
	private Action1<Object> emptyHandler = new Action1<Object>()
	{
		public void call(final Object data)
        {
		}
	};
	
	/**
	 * Cart request for the AHRI and suggested products screens. The event is a List passed to
	 * addProductsToShoppingCart.
	 */
	private Action1<Object> addToCartHandler = new Action1<Object>()
	{
		public void call(final Object data)
		{
			// The success, error and unauthorized handlers are attached before addToCart runs, so
			// its reply is not missed. The success handler detaches all three on its first event,
			// and each error handler detaches only itself.
			addToCartSubscription = productRepository.addToCartSubject.subscribe(new Action1<Object>()
			{
				public void call(final Object data)
				{
					// The toast and the menu service call touch views, so the work is posted to
					// the UI thread in case the subject emits on another thread.
					runOnUiThread(new Runnable()
					{
					     @Override
					     public void run ()
					     {
					    	AppServiceLocator.getInstance().getMenuService(activityContext).hide();
							Toast.makeText(activityContext, activityContext.getResources().getString(R.string.item_added_success), Toast.LENGTH_SHORT).show();
				        	addToCartSubscription.unsubscribe();
				        	addToCartErrorSubscription.unsubscribe();
				        	addToCartUnauthorizedSubscription.unsubscribe();
				        	// The cart badge count is refreshed only after a successful add.
				        	productRepository.updateShoppingCartItemsCount();
					     }
				    });
				}
			});
        	
        	addToCartErrorSubscription = productRepository.addToCartErrorSubject.subscribe(new Action1()
			{				
				public void call(final Object data)
				{
					onError((Throwable) data);
				}

				// A plain helper, not an Rx callback: call casts the event to Throwable and
				// forwards it here. The success and unauthorized links stay attached after an
				// error.
				public void onError(final Throwable error)
				{
					runOnUiThread(new Runnable()
			    	{
			        	public void run ()
			        	{
			        		AppServiceLocator.getInstance().getMenuService(activityContext).hide();
			        		addToCartErrorSubscription.unsubscribe();
			        		Toast.makeText(activityContext, activityContext.getResources().getString(R.string.could_not_add_item), Toast.LENGTH_SHORT).show();
			        	}
			      	});
				}
			});
        	
        	addToCartUnauthorizedSubscription = productRepository.addToCartUnauthorizedSubject.subscribe(new Action1()
			{				
				public void call(final Object data)
				{
					onError((Throwable) data);
				}

				public void onError(final Throwable error)
				{
					runOnUiThread(new Runnable()
			    	{
			        	public void run ()
			        	{
			        		AppServiceLocator.getInstance().getMenuService(activityContext).hide();
			        		addToCartUnauthorizedSubscription.unsubscribe();
			        		Toast.makeText(activityContext, activityContext.getResources().getString(R.string.could_not_add_item_unauthorized), Toast.LENGTH_SHORT).show();
			        	}
			      	});
				}
			});
        	
        	// Issued only after all three reply listeners above are attached.
        	productRepository.addProductsToShoppingCart((List) data);
        	
        	// The menu service view shown here stays up until one of the three reply handlers
        	// hides it.
        	runOnUiThread(new Runnable()
	    	{
	        	public void run ()
	        	{
	        		AppServiceLocator.getInstance().getMenuService(activityContext).show(activityContext);
	        	}
	      	});
		}
	};
	
	/**
	 * Same three-listener flow as addToCartHandler, but fed by the details screen's
	 * addToCartSubject; the event is a single HashMap passed to addProductToShoppingCart.
	 */
	private Action1<Object> addToCartMapHandler = new Action1<Object>()
	{
		public void call(final Object data)
		{	        	
			addToCartSubscription = productRepository.addToCartSubject.subscribe(new Action1<Object>()
			{
				public void call(final Object data)
				{
					runOnUiThread(new Runnable()
					{
					     @Override
					     public void run ()
					     {
					    	AppServiceLocator.getInstance().getMenuService(activityContext).hide();
							Toast.makeText(activityContext, activityContext.getResources().getString(R.string.item_added_success), Toast.LENGTH_SHORT).show();
				        	addToCartSubscription.unsubscribe();
				        	addToCartErrorSubscription.unsubscribe();
				        	addToCartUnauthorizedSubscription.unsubscribe();
				        	productRepository.updateShoppingCartItemsCount();
					     }
				    });
				}
			});
        	
        	addToCartErrorSubscription = productRepository.addToCartErrorSubject.subscribe(new Action1()
			{				
				public void call(final Object data)
				{
					onError((Throwable) data);
				}

				public void onError(final Throwable error)
				{
					runOnUiThread(new Runnable()
			    	{
			        	public void run ()
			        	{
			        		AppServiceLocator.getInstance().getMenuService(activityContext).hide();
			        		addToCartErrorSubscription.unsubscribe();
			        		Toast.makeText(activityContext, activityContext.getResources().getString(R.string.could_not_add_item), Toast.LENGTH_SHORT).show();
			        	}
			      	});
				}
			});
        	
        	addToCartUnauthorizedSubscription = productRepository.addToCartUnauthorizedSubject.subscribe(new Action1()
			{				
				public void call(final Object data)
				{
					onError((Throwable) data);
				}

				public void onError(final Throwable error)
				{
					runOnUiThread(new Runnable()
			    	{
			        	public void run ()
			        	{
			        		AppServiceLocator.getInstance().getMenuService(activityContext).hide();
			        		addToCartUnauthorizedSubscription.unsubscribe();
			        		Toast.makeText(activityContext, activityContext.getResources().getString(R.string.could_not_add_item_unauthorized), Toast.LENGTH_SHORT).show();
			        	}
			      	});
				}
			});
        	
        	productRepository.addProductToShoppingCart((HashMap) data);
        	
        	runOnUiThread(new Runnable()
	    	{
	        	public void run ()
	        	{
	        		AppServiceLocator.getInstance().getMenuService(activityContext).show(activityContext);
	        	}
	      	});
		}
	};
	
	/**
	 * The event is the item's ItemAvailability, which is passed straight to the availability
	 * screen.
	 */
	private Action1<Object> availabilityHandler = new Action1<Object>()
    {
    	public void call(final Object data)
    	{
    		ItemAvailability inventory = (ItemAvailability) data;
    		showAvailability(inventory);
    	}
    };
    
    private Action1<Object> supersedesHandler = new Action1<Object>()
	{
		public void call(final Object data)
		{
			// Events from the details fragment pass false, meaning the screen is being opened
			// fresh rather than rebuilt after recreation. The history is requested first, as
			// every other opener of the supersedes screen does.
			AppServiceLocator.getInstance().getNotificationService(appContext).requestSupersedesHistory(productDetails.getDetail().productNum);
			showSupersedes(false);
		}
	};
	
	/**
	 * Like the parts and documents handlers below, this opens its screen with isRotation false,
	 * meaning a fresh user action rather than a rebuild.
	 */
	private Action1<Object> specsHandler = new Action1<Object>()
	{
		public void call(final Object data)
		{
			showSpecs(false);
		}
	};
	
	private Action1<Object> partsHandler = new Action1<Object>()
	{
		public void call(final Object data)
		{
			showParts(false);
		}
	};
	
	private Action1<Object> documentsHandler = new Action1<Object>()
	{
		public void call(final Object data)
		{
			showDocs(false);
		}
	};
    
    /**
     * Flags traced through loadAhriMatches: true selects a system without a furnace (StraightCool
     * or HeatPump), true lets an empty result offer the retry popup, and true adds stock_only to
     * the search.
     */
    private Action1<Object> ahriMatchHandler = new Action1<Object>()
    {
    	public void call(final Object data)
    	{
    		HashMap products = (HashMap) data;
    		loadAhriMatches(true, true, products, true);
    	}
    };
    
    /**
     * Differs from ahriMatchHandler only in the first flag. false makes fillAhriParams choose
     * CoolHeat or HeatPumpHybrid and copy the furnace AFUE and heating capacity ranges from the
     * event map.
     */
    private Action1<Object> ahriMatchNoStockHandler = new Action1<Object>()
    {
    	public void call(final Object data)
    	{
    		HashMap products = (HashMap) data;
    		loadAhriMatches(false, true, products, true);
    	}
    };
	
	private Action1<Object> stockToggleHandler = new Action1<Object>()
	{
		public void call(final Object data) 
		{
			Boolean signedIn = (Boolean) data;
			searchItem.setVisible(!signedIn);
			
			if (signedIn == true) {
	            getSupportActionBar().setElevation(4);
	        } else {
	            getSupportActionBar().setElevation(0);
	        }
		}
	};
	
	/**
	 * Initializes the activity.
	 */
	 @SuppressLint("CommitTransaction")
	protected void onCreate(final Bundle savedInstanceState) 
	{
		// Superclass setup runs first; the fields are assigned afterwards because every later step
		// uses them.
		super.onCreate(savedInstanceState);
		
		// Keep references to the activity and the application context.
		activity = this;
		activityContext = this;
		appContext = getApplicationContext();
		savedState = savedInstanceState;

		// Configures the toolbar and turns on search, cart and share before any screen is shown.
		r();
		productDetailsStore = AppServiceLocator.getInstance().getProductService(this);
		// The logger and the services must be resolved before handleIntentExtras, which logs and
		// issues requests through them.
		logger = AppServiceLocator.getInstance().getAnalyticsService(appContext);
		productRepository = AppServiceLocator.getInstance().getOrderService(appContext);
		userSession = AppServiceLocator.getInstance().getCartService(appContext);
        
        // Setup the fragment manager for the initial product details fragment load.
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        firstLoad = true;
        // The fragments must exist before handleIntentExtras, because createNewProduct calls f(),
        // which fills productDetailsFragment.
        createFragments();

        // Handle the intent if the activity is not being recreated from a configuration change.
        handleIntentExtras();
	}
    
    /**
     * See android docs.
     */
    public void onResume()
    {
    	super.onResume();
    	// Read again on every resume, so a storage permission change made while paused is picked
    	// up.
    	hasShareImage = AppServiceLocator.getInstance().getSessionManager().isStoragePermissionFirstRequest(this);
    	// Paired with unsubscribeProduct in onPause, so the product handlers are attached only
    	// while the activity is in the foreground.
    	subscribeProduct();
    }
    
    /**
     * See android docs.
     */
    public void onPause()
    {
    	super.onPause();
    	unsubscribeProduct();
    }
    
    /**
     * See android docs.
     */
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    /**
     * See android docs.
     */
    protected void onSaveInstanceState(final Bundle state) 
    {
    	super.onSaveInstanceState(state);
    	
        // Uses the same keys that onRestoreInstanceState reads back: "product" and
        // "currentFragment".
        state.putParcelable("product", productDetails);
        state.putString("currentFragment", currentFragmentName);
    } 
    
    /**
     * See android docs.
     */
    public void onRestoreInstanceState(final Bundle state)
    {
    	super.onRestoreInstanceState(state);
    	
    	// Restores the product and the screen name, then re-shows that screen through f(), whose
    	// show calls all pass isRotation true.
    	productDetails = (ProductDetailResponse) state.getParcelable("product");
    	if (productDetails != null && productDetails.getDetail() != null) {
    		productAttributes = productDetails.getDetail().getAttributes();
    	}
        currentFragmentName = state.getString("currentFragment");
        f();
    }
    
    /**
     * Shows the fragment matching the current fragment name.
     */
    private void f()
    {
    	// Matching ignores case. Each show call passes true; for example, the name
    	// "PRODUCTDETAILSSPECS" reaches showSpecs(true).
    	if (currentFragmentName.equalsIgnoreCase("productDetails"))
		{
			showProductDetails(true);
		}
		else if (currentFragmentName.equalsIgnoreCase("productDetailsSupersedes"))
		{
			showSupersedes(true);
		}
		else if (currentFragmentName.equalsIgnoreCase("productDetailsSpecs"))
		{
			showSpecs(true);
		}
		else if (currentFragmentName.equalsIgnoreCase("productDetailsParts"))
		{
			showParts(true);
		}
		else if (currentFragmentName.equalsIgnoreCase("productDetailsDocs"))
		{
			showDocs(true);
		}
		else if (currentFragmentName.equalsIgnoreCase("productDetailsAhri"))
		{
			// The AHRI fragment is shown once its associated products are loaded.
		}
    	else
    	{
    		// An unknown name is logged and then raised as IllegalArgumentException, so every
    		// caller must set currentFragmentName to one of the six keys above.
    		logger.log(logTag, 'e', "Product Details Activity fragmentToShow returned unexpected string.");
    		throw new IllegalArgumentException("fragmentToShow returned unexpected string");
    	}
    }

	/**
	 * See android docs.
	 */
	public boolean onCreateOptionsMenu(final Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
        // Menu items are configured after the superclass builds the menu; returning true keeps the
        // menu displayed.
        onDone();
        return true;
	}
	
	/**
	 * Sets the title and subscribes to the events of the fragment with the given tag.
	 */
	@Override
	public void resolveColor(String tag) 
	{
		// Sets the toolbar title, records the tag, and then subscribes to the events of the
		// fragment found under that tag. onFailure removes the same links. Supersedes and specs
		// screens add none.
		updateToolbarTitle(tag);
		currentFragmentTag = tag;
		Fragment frag = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
		
		if (frag instanceof ProductDetailsFragment) {
			currentFragmentName = "productDetails";
			subscribeDetails();
			setupDrawer(true);
			// Resets the notification service's subjects each time the details screen appears,
			// before this product is tracked again.
			AppServiceLocator.getInstance().getNotificationService(appContext).resetSubjects();
			saveRecentProduct();
			associatedSubscription = productDetailsFragment.associatedProductsSubject.subscribe(associatedInventoryHandler);
			
        } else if (frag instanceof SupersedesFragment) {

        } else if (frag instanceof ProductSpecsFragment) {

        } else if (frag instanceof PartsListFragment) {
			currentFragmentName = "productDetailsParts";
			// Detaches the previous parts link, which may belong to the documents screen or the
			// details screen, before the parts list's own link is made.
			if (partsSubscription != null) {
				partsSubscription.unsubscribe();
			}
			documentsSubscription = partsListFragment.documentsClicks.subscribe(showDocsAction);
			
		} else if (frag instanceof DocumentsFragment) {
			currentFragmentName = "productDetailsDocs";
			// Detaches the parts list's documentsClicks link so the two screens do not both react,
			// then listens for a document selection that returns to the parts list.
			documentsSubscription.unsubscribe();
			partsSubscription = documentsFragment.documentSelected.subscribe(showPartsAction);
			
		} else if (frag instanceof AhriProductDetailsFragment) {

            ahriSubscription = ahriFragment.addToCartSubject.subscribe(addToCartHandler);
            signInSubscription = ahriFragment.loginRequestSubject.subscribe(signInHandler);
            associatedSubscription = ahriFragment.viewAllSubject.subscribe(associatedProductsHandler);
            
        } else if (frag instanceof SuggestProductsFragment) {

            signInSubscription = associatedProductsFragment.loginPromptSubject.subscribe(signInHandler);
            ahriSubscription = associatedProductsFragment.requestParamsSubject.subscribe(addToCartHandler);
            
        } else if (frag instanceof ProductAvailabilityFragment) { 

        	// The availability screen gets the reduced toolbar; onFailure restores the full one
        	// with r().
        	q();
        }

	}
	
	/**
	 * Hides the menu, rebuilds the toolbar and shows a cancel icon as the Up button. Used only for
	 * the availability screen.
	 */
	private void q() {
        menuHidden = true;
        toolbar = (Toolbar) findViewById(getToolbarResId());
		initToolbar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.cancel_white);
	}
	
	/**
	 * Hides the menu service view; every show method calls this before swapping screens.
	 */
	private void showAhriContent() {
		AppServiceLocator.getInstance().getMenuService(this).hide();
	}
	
	/**
	 * Builds the toolbar with the drawer and enables search, cart and share. Runs in onCreate and
	 * when the availability screen is left, undoing q().
	 */
	private void r() {
        toolbar = (Toolbar) findViewById(getToolbarResId());
		initToolbar(toolbar);
		setupDrawer(true);
		menuHidden = false;
		showSearch = true;
		showCart = true;
		showShare = true;
	}
	
	@Override
	public void onFailure(String tag) 
	{
		// Mirror of resolveColor: detaches the links that resolveColor made for the fragment type
		// found under the tag.
		this.currentFragmentTag = tag;
		Fragment frag = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
		
		if (frag instanceof ProductDetailsFragment) {
			unsubscribeDetails();

        } else if (frag instanceof SupersedesFragment) {

        } else if (frag instanceof ProductSpecsFragment) {

        } else if (frag instanceof PartsListFragment) {
			documentsSubscription.unsubscribe();

		} else if (frag instanceof DocumentsFragment) {
			partsSubscription.unsubscribe();
			
		} else if (frag instanceof AhriProductDetailsFragment) {
			ahriSubscription.unsubscribe();
			signInSubscription.unsubscribe();
			associatedSubscription.unsubscribe();
			ahriResultsSubscription.unsubscribe();
			ahriResultsErrorSubscription.unsubscribe();

		} else if (frag instanceof SuggestProductsFragment) {
			signInSubscription.unsubscribe();
			ahriSubscription.unsubscribe();

		} else if (frag instanceof ProductAvailabilityFragment) {
			r();
		}
	}
	
	/**
     * Handles the case where the system back button is pressed and there are other fragments in the back stack.
     * Makes sure that the correct fragment is displayed.
     */
    public void onBackPressed()
    {
    	// Counts the support fragment manager's back stack entries to decide how far back to go.
    	int stackCount = getSupportFragmentManager().getBackStackEntryCount();
    	
    	if (stackCount == 0) 
    	{
    		super.onBackPressed();
    	} 
    	else
    	{
    		// With entries on the stack, back from the details screen closes the activity; on any
    		// other screen it pops one entry, returning to the previous screen.
    		Fragment frag = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);
    		
    		if ((stackCount > 0) && (frag instanceof ProductDetailsFragment))
    		{
    			finish();
    		} 
    		else 
    		{
    			fragmentManager.popBackStack();
    		}
    	}
    }
    
    /**
     * Shows the search and cart items and sets the search and share click listeners.
     */
    public void onDone()
    {
    	// Search is shown on every screen. Tapping it opens SearchActivity in the mode that fits
    	// the current screen, and returning false leaves the click unconsumed.
    	searchItem.setVisible(true);
    	searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
    	{
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
            	showSignedInHeader();
                return false;
            }
        });
    	
    	cartItem.setVisible(true);

        shareItem.setOnMenuItemClickListener(shareClickListener);
    }
    
    @SuppressLint("CommitTransaction")
	private void showProductDetails(final boolean isRotation)
    {
    	// Shows the details screen only when a detail payload exists; otherwise it only logs, and
    	// the frame is left as it was.
    	if (productDetails != null && productDetails.getDetail() != null) 
    	{
    		productDetailsFragment.product = productDetails;
    		showAhriContent();
    		setupDrawer(true);
            fragmentManager = getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();
            replaceFragment(fragmentTransaction, productDetailsFragment, isRotation, "ProductDetailsFragment", R.id.frame_body);
    	}
    	else
    	{
    		logger.log(logTag, 'e', "null product detail data inside showProductDetailsFragment", true);
    	}
    }	
	
    @SuppressLint("CommitTransaction")
	private void showSpecs(final boolean isRotation)
    {
    	showAhriContent();
    	fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // The specs screen reads its title, number, image and attributes from these fields, so
        // they are set before the fragment is swapped in.
        specsFragment.pageTitle = productDetails.getDetail().productName;
        specsFragment.productNumber = productDetails.getDetail().productNum;
        specsFragment.imageUrl = productDetails.getDetail().imageUrl;
        specsFragment.specs = productAttributes;
        replaceFragment(fragmentTransaction, specsFragment, isRotation, "ProductDetailsSpecsFragment", R.id.frame_body);
    }

	@SuppressLint("CommitTransaction")
	private void showAvailability(final ItemAvailability inventory)
    {
    	showAhriContent();
    	fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // Availability has no rotation path; it is always shown with isRotation false and the
        // inventory carried by the event.
        availabilityFragment.productTitle = productDetails.getDetail().productName;
        availabilityFragment.imageUrl = productDetails.getDetail().imageUrl;
        availabilityFragment.itemId = productDetails.getDetail().itemId;
        availabilityFragment.inventory = inventory;
        replaceFragment(fragmentTransaction, availabilityFragment, false, "ProductDetailsAvailabilityFragment", R.id.frame_body);
    }
    
    @SuppressLint("CommitTransaction")
	private void showParts(final boolean isRotation)
    {
    	showAhriContent();
    	// Parts list arguments: the brand, MPN and product name from the current detail, with
    	// visibility forced on.
    	Bundle args = new Bundle();
    	args.putString("partsListBrandKey", productDetails.getDetail().brandName);
		args.putString("partsListCriteriaKey", productDetails.getDetail().mpn);
		args.putString("partsListModelDescription", productDetails.getDetail().productName);
		args.putBoolean("partsListVisibility", true);
		
		// The fragment instance is reused, so an existing argument bundle is refilled in place;
		// setArguments is called only the first time.
		if (partsListFragment.getArguments() != null) {
			partsListFragment.getArguments().clear();
			partsListFragment.getArguments().putAll(args);
		
		} else {
			partsListFragment.setArguments(args);
		}
	    
	    showFragment(partsListFragment, "PartsListFragment");
    }

    @SuppressLint("CommitTransaction")
	private void showDocs(final boolean isRotation)
    {
    	// Documents arguments: the MPN, product name and image URL from the current detail, with
    	// visibility forced on.
    	showAhriContent();
    	Bundle args = new Bundle();
		args.putString("documentsCriteriaKey", productDetails.getDetail().mpn);
		args.putString("documentsDescription", productDetails.getDetail().productName);
		args.putString("documentsImageUrl", productDetails.getDetail().imageUrl);
		args.putBoolean("documentsVisibility", true);
		
		if (documentsFragment.getArguments() != null) {
			documentsFragment.getArguments().clear();
			documentsFragment.getArguments().putAll(args);
		
		} else {
			documentsFragment.setArguments(args);
		}
	    
	    showFragment(documentsFragment, "ProductDetailsDocsFragment");
    }
    
    /**
     * The key is spelled "producsAssociatedKey" here and in loadAhriProducts, and both must match
     * the key the suggested products screen reads.
     */
    private void showAssociatedProducts(ArrayList<ProductItem> associatedSearchItems)
    {
    	Bundle args = new Bundle();
    	args.putSerializable("producsAssociatedKey", associatedSearchItems);
    	showAssociatedFragment(args);
    }
    
    private void loadAhriProducts(ValuePair data)
    {
    	Bundle args = new Bundle();
    	// first is expected to be an ArrayList of products. The inventory map is added only when
    	// second is present, so the screen must handle a missing inventory key.
    	args.putSerializable("producsAssociatedKey", (ArrayList) data.first);
    	
    	if (data.second != null) {
    		args.putSerializable("producsAssociatedInventoryKey", (LinkedHashMap) data.second);
    	}
    	
    	showAssociatedFragment(args);
    }
    
    /**
     * Unlike the parts and documents screens, this replaces the arguments with a new bundle after
     * clearing the old one.
     */
    private void showAssociatedFragment(Bundle args)
    {
    	if (associatedProductsFragment.getArguments() != null) {
			associatedProductsFragment.getArguments().clear();
		} 
    	
    	associatedProductsFragment.setArguments(args);
	    showFragment(associatedProductsFragment, "ProductsAssociatedFragment");
    }

    /**
     * Returns to the fragment if it is in the back stack, otherwise replaces the current one with it.
     */
    private void showFragment(BaseFragment fragment, String newFragmentTag)
    {
    	// popBackStackImmediate with flag 0 pops every entry above the one named after the
    	// fragment class, leaving that entry on top. For example, with details, parts and docs on
    	// the stack, requesting the parts list pops only docs. When no such entry exists, it
    	// returns false and the fragment replaces the current one.
    	String backStateName = fragment.getClass().getName();
    	fragmentManager = getSupportFragmentManager();
	    boolean fragmentPopped = fragmentManager.popBackStackImmediate(backStateName, 0);

	    if (!fragmentPopped) {
	    	replaceFragment(fragmentManager.beginTransaction(), fragment, false, newFragmentTag, R.id.frame_body);
	    }
    }
	
    @SuppressLint("CommitTransaction")
	private void showAhriMatches(final boolean isRotation, ProductDetail dto, List<ProductItem> matches)
    {
    	showAhriContent();
    	fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // The matched products are attached to the passed detail object before it becomes the AHRI
        // screen's product.
        dto.relatedItems = matches;
        ahriFragment.product = dto;
        ahriFragment.hasAvailability = hasPim;
        replaceFragment(fragmentTransaction, ahriFragment, isRotation, "ProductDetailsAhriFragment", R.id.frame_body);
    }
    
    @SuppressLint("CommitTransaction")
	private void showSupersedes(final boolean isRotation)
    {
    	showAhriContent();
    	setupDrawer(true);
		fragmentManager = getSupportFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();
		// The supersedes screen receives the whole response, not just the detail.
		supersedesFragment.part = productDetails;
		replaceFragment(fragmentTransaction, supersedesFragment, isRotation, "SupersedesFragment", R.id.frame_body);
    }
	
	/**
	 * Passes the viewed product to the notification service.
	 */
	private void saveRecentProduct()
	{
		// Both checks test the flag against false, so only a flag that is true triggers tracking.
		// Parts lists track the MPN as a product; documents track the same MPN as a model.
		if (productDetails != null && productDetails.getDetail() != null && productDetails.getDetail().hasPartsList != false) {
			AppServiceLocator.getInstance().getNotificationService(appContext).trackProduct(productDetails.getDetail().mpn);
		}
		
		if (productDetails != null && productDetails.getDetail() != null && productDetails.getDetail().hasDocuments != false) {
	        AppServiceLocator.getInstance().getNotificationService(appContext).trackModel(productDetails.getDetail().mpn);
		}
		
		firstLoad = false;
	}
	
	private void subscribeProduct()
    {
    	// Attaches the product reply handlers. Both links are replaced on each resume and detached
    	// on each pause.
    	productSubscription = productRepository.productDetailsSubject.subscribe(productLoadedHandler);
    	productErrorSubscription = productRepository.productDetailsErrorSubject.subscribe(productErrorHandler);
    }
    
    private void subscribeDetails()
    {
    	// Attaches all ten details screen events. unsubscribeDetails detaches these ten plus the
    	// associatedSubscription link made in resolveColor.
    	signInSubscription = productDetailsFragment.signInSubject.subscribe(signInHandler);
    	emptySubscription = productDetailsFragment.addToListSubject.subscribe(emptyHandler);
    	detailsDataSubscription = productDetailsFragment.addToCartSubject.subscribe(addToCartMapHandler);
    	supersedesSubscription = productDetailsFragment.supersedesSubject.subscribe(supersedesHandler);
    	specsSubscription = productDetailsFragment.specsSubject.subscribe(specsHandler);
        availabilitySubscription = productDetailsFragment.availabilitySubject.subscribe(availabilityHandler);
        partsSubscription = productDetailsFragment.partsSubject.subscribe(partsHandler);
        documentsSubscription = productDetailsFragment.docsSubject.subscribe(documentsHandler);
        ahriDetailsSubscription = productDetailsFragment.ahriMatchupSubject.subscribe(ahriMatchHandler);
        ahriMatchSubscription = productDetailsFragment.ahriHeatingSearchSubject.subscribe(ahriMatchNoStockHandler);
    }
    
    private void unsubscribeProduct()
    {
    	// Runs on every pause: it resets the notification subjects and drops the product reply
    	// links. The other two links may never have been made, hence the null checks.
    	AppServiceLocator.getInstance().getNotificationService(appContext).resetSubjects();
    	productSubscription.unsubscribe();
    	productErrorSubscription.unsubscribe();
    	
    	if (fragmentSubscription != null) {
    		fragmentSubscription.unsubscribe();
    	}
    	
    	if (ahriSubscription != null) {
    		ahriSubscription.unsubscribe();
    	}
    }
    
    private void unsubscribeDetails()
    {
    	signInSubscription.unsubscribe();
    	emptySubscription.unsubscribe();
		detailsDataSubscription.unsubscribe();
		supersedesSubscription.unsubscribe();
		specsSubscription.unsubscribe();
		availabilitySubscription.unsubscribe();
	    partsSubscription.unsubscribe();
	    documentsSubscription.unsubscribe();
	    ahriDetailsSubscription.unsubscribe();
	    ahriMatchSubscription.unsubscribe();
	    associatedSubscription.unsubscribe();
    }

	@Override
	public void onSignInStateChanged(Boolean value) {
	}

	/**
	 * Also records the tag. A fragment of any type not listed here, including the suggested
	 * products screen, leaves the title unchanged.
	 */
	public void updateToolbarTitle(String ma) {
		currentFragmentTag = ma;
		Fragment frag = getSupportFragmentManager().findFragmentByTag(currentFragmentTag);

		if (frag instanceof ProductDetailsFragment) {
			setToolbarTitle(getResources().getString(R.string.product_details));
		} else if (frag instanceof SupersedesFragment) {
			setToolbarTitle(getResources().getString(R.string.supersedes));
		} else if (frag instanceof ProductSpecsFragment) {
			setToolbarTitle(getResources().getString(R.string.specifications));
		} else if (frag instanceof PartsListFragment) {
			setToolbarTitle(getResources().getString(R.string.product_details_parts_page_header));
		} else if (frag instanceof DocumentsFragment) {
			setToolbarTitle(getResources().getString(R.string.documents_title));
		} else if( frag instanceof AhriProductDetailsFragment) {
			setToolbarTitle(getResources().getString(R.string.ahri_matched_system));
		} else if (frag instanceof ProductAvailabilityFragment) {
			setToolbarTitle(getResources().getString(R.string.search_check_availability_title));
		}
	}
	
	/**
	 * New fragment instances are created on every onCreate and reused until the activity is
	 * destroyed.
	 */
	private void createFragments()
	{
		availabilityFragment = new ProductAvailabilityFragment();	
		productDetailsFragment = new ProductDetailsFragment();
		specsFragment = new ProductSpecsFragment();
		partsListFragment = new PartsListFragment();
		documentsFragment = new DocumentsFragment();
		ahriFragment = new AhriProductDetailsFragment();
		associatedProductsFragment = new SuggestProductsFragment();
		extraFragment = new BranchLookupFragment();
		supersedesFragment = new SupersedesFragment();
	}
	
	/**
     * Opens the search activity in the mode matching the current fragment.
     */
    public void showSignedInHeader()
    {            
                // Search mode is chosen from the current screen name: "productDetailsParts" gives
                // "searchBom", "productDetailsDocs" gives "searchDocs", and any other name gives
                // "searchProducts".
                Intent intent = new Intent(getBaseContext(), SearchActivity.class);
    			
    			if (currentFragmentName.equalsIgnoreCase("productDetailsParts")) {
    				intent.putExtra("searchModeKey", "searchBom");
    			} 
    			else if (currentFragmentName.equalsIgnoreCase("productDetailsDocs")) 
    			{
    				intent.putExtra("searchModeKey", "searchDocs");
    			}
    			else
    			{
    				intent.putExtra("searchModeKey", "searchProducts");
    			}
    			startActivity(intent);
    }

	/**
	 * AHRI matchup search. addToBackStack picks the system type in fillAhriParams, ahriPopup
	 * decides whether an empty result offers a retry, and includeNonStock controls the stock_only
	 * parameter.
	 */
	private void loadAhriMatches(final boolean addToBackStack, final boolean ahriPopup, final HashMap<String, Object> products, final boolean includeNonStock)
    {
    	ConnectivityChecker connection = new ConnectivityChecker();
    	
       	if (connection.isConnected(appContext) ) 
    	{
       		AppServiceLocator.getInstance().getMenuService(this).show(this);
       		// BehaviorSubject replays its latest value to new subscribers, so fresh subjects are
       		// created to keep a previous search's result or error from firing these handlers at
       		// once.
       		productDetailsStore.ahriProductsResult = BehaviorSubject.create();
       		productDetailsStore.searchError = BehaviorSubject.create();
			
			ahriMatchRequestSubscription = productDetailsStore.ahriProductsResult.subscribe(new Action1()
			{
				public void call(final Object data)
				{
					onProductBundle((ProductBundle) data);
				}

				public void onProductBundle(final ProductBundle bundle) 
				{
					runOnUiThread(new Runnable()
					{
					     @Override
					     public void run ()
					     {
					    	// Each link is dropped on its first event, so each search is handled
					    	// once.
					    	ahriMatchRequestSubscription.unsubscribe();
							// Three outcomes: an empty result with ahriPopup offers a retry popup;
							// an empty result without it shows the error dialog; otherwise a
							// Product is built from the current detail and AhriFragmentActivity
							// opens in "ahriMatchResults" mode.
							if (bundle.productDetails.isEmpty() && ahriPopup == true) {
								AppServiceLocator.getInstance().getMenuService(getParent()).hide();
								showAhriPopup(addToBackStack, products);
								
							} else if(bundle.productDetails.isEmpty() && ahriPopup == false) {
								showAhriError();
							} else {
								
								Product productInfo = new Product();
								productInfo.setMpn(productDetails.getDetail().mpn);
								productInfo.setProductId(productDetails.getDetail().productId);
								productInfo.setTitle(productDetails.getDetail().productName);
								productInfo.setImageUrl(productDetails.getDetail().imageUrl);
								productInfo.setItemId(productDetails.getDetail().itemId);
								
								AppServiceLocator.getInstance().getMenuService(getParent()).hide();
				    			Intent intent = new Intent(appContext, AhriFragmentActivity.class);
				    			intent.putExtra("currentFragment", "ahriMatchResults");
				    			intent.putExtra("productInfo", productInfo);
				        		startActivity(intent);
							}
					     }
				    });
				}
			});
        	
			ahriMatchErrorSubscription = productDetailsStore.searchError.subscribe(new Action1()
			{				
				public void call(final Object data)
				{
					onError((Throwable) data);
				}

				public void onError(final Throwable e)
				{
					ahriMatchErrorSubscription.unsubscribe();
					showAhriError();
				}
			});
        	
			// fillAhriParams replaces extraParams with a new map, so stock_only must be set after
			// it or it would be lost.
			fillAhriParams(addToBackStack, products);
			
			if (includeNonStock == true) {
				productDetailsStore.extraParams.put("stock_only", true);
			} else {
				productDetailsStore.extraParams.remove("stock_only");
			}
			
			productDetailsStore.searchAhriProducts(productDetailsStore.extraParams);
    	} 
    	else
    	{
    		// Offline, no search is issued and only the offline message appears.
    		AppServiceLocator.getInstance().getGiftService(appContext).showOfflineMessage();
    	}
    }
	
	/**
	 * Hides the menu service view and shows a one-button error dialog on the UI thread; it is used
	 * for both empty results and search errors.
	 */
	private void showAhriError()
	{
		runOnUiThread(new Runnable()
		{
		     @Override
		     public void run ()
		     {
		    	AppServiceLocator.getInstance().getMenuService(getParent()).hide();
		    	new MaterialDialog.Builder(activityContext).title(appContext.getResources().getString(R.string.error_ahri_popup_title))
				.content(appContext.getResources().getString(R.string.error_ahri_popup_message))
				.positiveText(appContext.getResources().getString(android.R.string.ok)).show();
		     }
	    });
	}
	
	private void showAhriPopup(final boolean addToBackStack, final HashMap<String, Object> products)
	{
		runOnUiThread(new Runnable()
		{
		     @Override
		     public void run ()
		     {
		    	 // Yes retries with ahriPopup false and includeNonStock false. A second empty
		    	 // result therefore shows the error dialog instead of another popup, and the retry
		    	 // sends no stock_only parameter.
		    	 new MaterialDialog.Builder(activityContext).title(appContext.getResources().getString(R.string.error_ahri_popup_title))
		    	 .content(AppUtils.buildPopupMessage(appContext))
			     .negativeText(appContext.getString(R.string.pop_up_no)).positiveText(appContext.getString(R.string.pop_up_yes)).onPositive(new 
			     MaterialDialog.SingleButtonCallback() {
			     @Override
			     public void onClick(MaterialDialog dialog, DialogAction 
			     which) {
			    	 loadAhriMatches(addToBackStack, false, products, false);
			    	 dialog.dismiss();
			     } }).onNegative(new MaterialDialog.SingleButtonCallback() {
			     @Override
			     public void onClick(MaterialDialog dialog, DialogAction which) 
			     { dialog.dismiss();
			     } }).show();
		     }
	    });
	}
	
	private void fillAhriParams(final boolean addToBackStack, final HashMap<String, Object> products)
	{
		// A new map is built on every search, so no parameter carries over from an earlier one.
		// The outdoor MPN is always the current product's MPN.
		productDetailsStore.extraParams = new LinkedHashMap<String, Object>();
		productDetailsStore.extraParams.put("outdoor_mpn", productDetails.getDetail().mpn);
		
		if (products.get("brand") != null) 
		{
			productDetailsStore.extraParams.put("brand", products.get("brand"));
		}
		
		// products must hold a String under "equipmentType". For example, "Straight Cool" with
		// addToBackStack true sends StraightCool with has_furnace 0. With false it sends CoolHeat
		// with has_furnace 1 and the AFUE and heating capacity ranges from products.
		if (((String) products.get("equipmentType")).equals("Straight Cool")) {
			if (addToBackStack == true) {
				productDetailsStore.extraParams.put("system_type", "StraightCool");
				productDetailsStore.extraParams.put("has_furnace", 0);
				productDetailsStore.extraParams.put("full_furnace_info", 0);
			} else {
				productDetailsStore.extraParams.put("system_type", "CoolHeat");
				productDetailsStore.extraParams.put("has_furnace", 1);
				productDetailsStore.extraParams.put("full_furnace_info", 1);
				productDetailsStore.extraParams.put("afue_min", products.get("afue_min"));
				productDetailsStore.extraParams.put("afue_max", products.get("afue_max"));
				productDetailsStore.extraParams.put("output_heating_capacity_min", products.get("output_heating_capacity_min"));
				productDetailsStore.extraParams.put("output_heating_capacity_max", products.get("output_heating_capacity_max"));
			}
		} else if (addToBackStack == true) {
			productDetailsStore.extraParams.put("system_type", "HeatPump");
			productDetailsStore.extraParams.put("has_furnace", 0);
			productDetailsStore.extraParams.put("full_furnace_info", 0);
		} else {
			productDetailsStore.extraParams.put("system_type", "HeatPumpHybrid");
			productDetailsStore.extraParams.put("has_furnace", 1);
			productDetailsStore.extraParams.put("full_furnace_info", 1);
			productDetailsStore.extraParams.put("afue_min", products.get("afue_min"));
			productDetailsStore.extraParams.put("afue_max", products.get("afue_max"));
			productDetailsStore.extraParams.put("output_heating_capacity_min", products.get("output_heating_capacity_min"));
			productDetailsStore.extraParams.put("output_heating_capacity_max", products.get("output_heating_capacity_max"));
		}
	}
	
	/**
	 * Reads the intent extras and loads the requested product or AHRI results.
	 */
	private void handleIntentExtras()
	{
		// getExtras() is assumed non-null. Extras are handled only on a fresh start; an empty
		// extras bundle on a fresh start is logged and raised as IllegalArgumentException.
		if (!getIntent().getExtras().isEmpty() && savedState == null)
		{
			readCurrentFragment();
			
			if (currentFragmentName.equals("productDetailsAhri"))
			{
				// Defaults to true when the extra is absent.
				hasPim = getIntent().getBooleanExtra("searchResultsByCertificateHasPim", true);
				loadAhriResults();
			}
			else
			{
				// A non-empty product number triggers a network load; otherwise an empty product
				// is shown right away through f().
				if (!getIntent().getExtras().getString("productDetailsHeilerNum", "").isEmpty()) 
				{
					setToolbarTitle(getResources().getString(R.string.product_details));
					AppServiceLocator.getInstance().getMenuService(this).show(this);
					loadHeilerProduct();
				} 
				else 
				{
					createNewProduct();
				}
			}
			
			// Runs after the screen choice for every fresh start with extras, including the AHRI
			// path.
			readBranchId();
		}
		else if(getIntent().getExtras().isEmpty() && savedState == null)
		{
			logger.log(logTag, 'e', "Product Details Activity Intent Extras were empty.", true);
			throw new IllegalArgumentException("Activity can not find extras");
		}
	}
	
	/**
	 * Find out which fragment needs to be displayed when the activity is opened.
	 */
	private void readCurrentFragment()
	{
		// The "currentFragment" extra is required; without it the activity logs and throws before
		// any load starts.
		if (getIntent().getExtras().getString("currentFragment") == null)
		{
			logger.log(logTag, 'e', "Product Details Activity could not find currentFragment in Intent Extras.", true);
			throw new IllegalArgumentException("Activity extras does not include currentFragment");
		}
		else
		{
			currentFragmentName = getIntent().getExtras().getString("currentFragment");
		}
	}
	
	private void loadHeilerProduct()
	{
		// The reply arrives through productLoadedHandler, which is attached in onResume.
		heilerNumber = getIntent().getExtras().getString("productDetailsHeilerNum");
		AppServiceLocator.getInstance().getMenuService(this).show(this);
		productRepository.requestProductDetails(heilerNumber);
	}
	
	private void loadAhriResults()
	{
		// A missing "productInfo2" parcel is only logged, so the activity stays open with nothing
		// loaded.
		final ProductDetail details = (ProductDetail) getIntent().getExtras().getParcelable("productInfo2");
		
		if (details != null)
		{
			requestAssociatedProducts(details);
		}
		else
		{
			logger.log(logTag, 'e', "Product Details Activity could not find AHRI Results in Intent Extras.");
		}
	}

	private void requestAssociatedProducts(final ProductDetail details)
	{
		// Both handlers are attached before requestProductsAssociated is called, so the reply cannot
		// arrive before anything is listening.
		ahriResultsSubscription = productRepository.associatedProductsSubject.subscribe(new Action1()
		{
			public void call(final Object data)
			{
				onItems((List) data);
			}

			public void onItems(final List<ProductItem> items)
			{
				AppServiceLocator.getInstance().getMenuService(activityContext).hide();
				// Both the success and error paths open the AHRI screen with isRotation true; an
				// error shows it with an empty match list.
				showAhriMatches(true, details, items);
			}
		});
		
		ahriResultsErrorSubscription = productRepository.associatedProductsErrorSubject.subscribe(new Action1()
		{				
			public void call(final Object data)
			{
				onError((Throwable) data);
			}

			public void onError(final Throwable e)
			{
				AppServiceLocator.getInstance().getMenuService(activityContext).hide();
				showAhriMatches(true, details, new ArrayList<ProductItem>());
			}
		});
		
		// Each slot defaults to "" and takes the first item number of its list. For example,
		// outdoor [A, B], indoor [C] and furnace [] give cooling "A", coil "C" and furnace "".
		String coolingMatch = "", coilMatch = "", airHandlerMatch = "", furnaceMatch = "", brand = "";
		
		if (details.outdoorUnitModelsPim.size() > 0)
		{
			coolingMatch = details.outdoorUnitModelsPim.get(0).itemNum;
		} 

		if (details.indoorUnitModelsPim.size() > 0)
		{
			coilMatch = details.indoorUnitModelsPim.get(0).itemNum;
		}
		
		if (details.furnaceUnitModelsPim.size() > 0)
		{
			furnaceMatch = details.furnaceUnitModelsPim.get(0).itemNum;
		}
		
		// For SP types only the outdoor model is sent, in the first match slot.
		if (details.ahriType != null && details.ahriType.toUpperCase().startsWith("SP"))
		{
			airHandlerMatch = coolingMatch;
			coolingMatch = "";
			coilMatch = "";
			furnaceMatch = "";
		}
		
		// A brand is sent only in the BK region and only when the detail carries one; otherwise it
		// stays "".
		if (AppConfig.region.equals(Region.BK.toString()) && details.brandName != null) 
		{
			brand = details.brandName;
		}
		
		AppServiceLocator.getInstance().getMenuService(activityContext).show(activityContext);
		// The request is scoped to the user's saved branch.
		productRepository.requestProductsAssociated(userSession.getSavedBranchId(), airHandlerMatch, coolingMatch, coilMatch, furnaceMatch, brand, true);
	}
	
	private void createNewProduct()
	{
		// Starts from an empty response with an empty product number, then shows the screen named
		// in the extras.
		productDetails = new ProductDetailResponse();
		heilerNumber = "";
		f();
	}
	
    private void readBranchId()
    {
    	if (getIntent().getExtras().getString("branchDetailsId") != null)
		{
			// A supplied branch ID is trimmed; otherwise the saved "my_branch_id" setting is used,
			// and it may be null if that setting is absent.
			branchId = getIntent().getExtras().getString("branchDetailsId").trim();
		}
		else
		{
			branchId = (String) userSession.getBranchSettings().get("my_branch_id");
		}
    }
    
    @Override
	protected int getToolbarResId() 
	{
		// Toolbar view that both r() and q() look up and initialise.
		return R.id.default_toolbar;
	}

	@Override
	public void setCurrentFragmentTag(String tag) {
		currentFragmentTag = tag;
	}
}
