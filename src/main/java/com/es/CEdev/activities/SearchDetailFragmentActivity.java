/*
 * Hosts one of two product detail screens in the frame_body container, a parts list or a documents
 * list, and lets the user switch between them. The "currentFragment" intent extra picks the first
 * screen. loadArguments copies the needed intent extras into the shared fields criteriaKey,
 * partsDescription, imageUrl and partsVisibility, creating the fragment lazily. showGuestHeader or
 * setupMessageCenter then packs those fields into the fragment's arguments, and showFragment
 * displays it. When a fragment reports itself through resolveColor, the activity subscribes to
 * that fragment's click subject, and the key it emits drives a switch to the other screen. Product
 * details for the current key are requested from the order service on creation and on each new
 * intent.
 */
package com.es.CEdev.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments2.PartsListFragment;
import com.es.CEdev.fragments.availability.DocumentsFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.utils.AppServiceLocator;

import rx.functions.Action1;

public class SearchDetailFragmentActivity extends MainActivity implements ResponseListener {

	private Toolbar toolbar;
	private PartsListFragment partsListFragment;
	private DocumentsFragment docsFragment;
	/**
	 * Holds the screen name from the latest intent. The handlers that switch screens do not change
	 * it, so it also decides the search mode offered by the toolbar search item.
	 */
	private String currentFragment;
	private String partsDescription;
	private String criteriaKey;
	private String imageUrl;
	private FragmentManager fragmentManager;
	
	/**
	 * Sent to both fragments. It starts true, and only the documents branch of loadArguments
	 * reassigns it, from the "documentsVisibility" extra with a default of true.
	 */
	private Boolean partsVisibility = true;

	@SuppressLint("CommitTransaction")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = this;
        menuHidden = false;

        toolbar = findViewById(getToolbarResId());
        initToolbar(toolbar);
        
        setupDrawer(true);
        
        dataService = AppServiceLocator.getInstance().getAnalyticsService(this);
        
        // With no extras the value is the empty string, which loadArguments rejects with an
        // IllegalArgumentException. This activity therefore has to be started with a
        // "currentFragment" extra naming one of the two screens.
        currentFragment = getIntent().getExtras() != null ? getIntent().getExtras().getString("currentFragment") : "";
        
        AppServiceLocator.getInstance().getMenuService(this).register(this);

        loadArguments(currentFragment);
        
		showFragmentFor(currentFragment);
		
		// Runs after loadArguments, so criteriaKey already holds the key taken from the intent
		// extras when the details request is made.
		AppServiceLocator.getInstance().getOrderService(getApplicationContext()).resetDocumentSubjects();
		AppServiceLocator.getInstance().getOrderService(getApplicationContext()).requestProductDetails(criteriaKey);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// The intent and currentFragment are replaced, and loadArguments reads the new extras.
			setIntent(intent);
			currentFragment = intent.getExtras() != null ? intent.getExtras().getString("currentFragment") : "";
			// The current back stack entry is popped before the new screen is shown, so a new
			// intent replaces the displayed screen rather than stacking on top of it.
			fragmentManager.popBackStack();
            loadArguments(currentFragment);
			showFragmentFor(currentFragment);
			AppServiceLocator.getInstance().getOrderService(getApplicationContext()).requestProductDetails(criteriaKey);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		AppServiceLocator.getInstance().getNotificationService(this).resetSubjects();
	}
	
	@Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}
	
	/**
	 * Unknown names do nothing here. From onCreate and onNewIntent they never get this far,
	 * because loadArguments throws first.
	 */
	private void showFragmentFor(String fragmentToShow) {
		if (fragmentToShow.equalsIgnoreCase("productDetailsParts")) {
			showGuestHeader();
		} else if (fragmentToShow.equalsIgnoreCase("productDetailsDocs")) {
			setupMessageCenter();
		}
	}
	
	@SuppressLint("CommitTransaction")
	private void showGuestHeader() {
		
		// loadArguments overwrites criteriaKey from the intent extras. The key set by
		// docsLoadedHandler is saved before the call and restored after it, while the description
		// is still reread from the extras.
		String selectedKey = criteriaKey;
		loadArguments("productDetailsParts");
		criteriaKey = selectedKey;
		
        Bundle args = new Bundle();
        args.putString("partsListCriteriaKey", criteriaKey);
        args.putString("partsListModelDescription", partsDescription);
        args.putBoolean("partsListVisibility", partsVisibility);
        
        // setArguments is refused once a fragment's state is saved, so a reused instance has its
        // existing bundle cleared and refilled in place.
        if (partsListFragment.getArguments() != null) {
            partsListFragment.getArguments().clear();
            partsListFragment.getArguments().putAll(args);
        } else {
            partsListFragment.setArguments(args);
        }
        showFragment(partsListFragment, "PartsListFragment");
	}

	/**
	 * Switches the frame_body container to newFragment. The fragment's class name serves as the
	 * back stack entry name, and tag is used to find an instance already present.
	 */
	private void showFragment(Fragment newFragment, String tag) {
        String fragmentName = newFragment.getClass().getName();
        fragmentManager = getSupportFragmentManager();

        // returns to an existing back stack entry of this fragment class if there is one
        boolean doesInBackStack = fragmentManager.popBackStackImmediate(fragmentName, 0);
        // Checked before replacing, so a fragment already present under this tag is swapped in
        // without adding another back stack entry.
        boolean isExistent = fragmentManager.findFragmentByTag(tag) != null;

        // If popping reached an existing entry, nothing more is done. Otherwise the fragment
        // replaces the container content, and the commit allows state loss so it does not throw
        // after state has been saved.
        if (!doesInBackStack) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.frame_body, newFragment, tag);
            if (!isExistent)
                transaction.addToBackStack(fragmentName);
            transaction.commitAllowingStateLoss();
        }
    }
	
	@SuppressLint("CommitTransaction")
	private void setupMessageCenter() {

		// In this branch a null extra keeps the current value, so a key set by partsLoadedHandler
		// survives when the intent carries no "documentsCriteriaKey". Example: the extras hold
		// only parts keys and a parts click emits "K1", so the documents fragment receives "K1".
		loadArguments("productDetailsDocs");
		
        Bundle args = new Bundle();
        
        args.putString("documentsCriteriaKey", criteriaKey);
        args.putString("documentsDescription", partsDescription);
        args.putString("documentsImageUrl", imageUrl);
        args.putBoolean("documentsVisibility", partsVisibility);
        
        if (docsFragment.getArguments() != null) {
            docsFragment.getArguments().clear();
            docsFragment.getArguments().putAll(args);
        } else {
            docsFragment.setArguments(args);
        }
        showFragment(docsFragment, "ProductDetailsDocsFragment");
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
		// searchItem and cartItem are inherited menu items. Both are shown, and a search click
		// opens the search screen for the current mode.
		searchItem.setVisible(true);
		searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				showSignedInHeader();
				return false;
			}
		});
		cartItem.setVisible(true);
	}
	
	public void showSignedInHeader() {
		Intent searchIntent = new Intent(getBaseContext(), SearchActivity.class);
		String currentSearchMode = "";
		// Maps the intent's screen name to a search mode: documents gives "searchDocs", parts
		// gives "searchBom", and anything else gives an empty mode.
		if (currentFragment.equalsIgnoreCase("productDetailsDocs")) {
			currentSearchMode = "searchDocs";
		} else if (currentFragment.equalsIgnoreCase("productDetailsParts")) {
			currentSearchMode = "searchBom";
		}
		searchIntent.putExtra("searchModeKey", currentSearchMode);
		startActivity(searchIntent);
	}
	
	@Override
	public void onBackPressed() {
		// With one entry left, going back would empty the container, so the activity finishes
		// instead. fragmentManager is the instance stored by showFragment.
		if(getSupportFragmentManager().getBackStackEntryCount() == 1) {
			finish();
		} else {
			fragmentManager.popBackStack();
		}
	}

    /**
     * Needs getIntent() to carry extras for either known name, and logs and throws for any other
     * name. The parts branch reads its two extras unconditionally. The documents branch keeps the
     * current values when the key or description is missing, and uses defaults for the image URL
     * and visibility.
     */
    private void loadArguments(String fragmentToShow) {

        if (fragmentToShow.equalsIgnoreCase("productDetailsParts")) {
            partsDescription = getIntent().getExtras().getString("partsListModelDescription");
            criteriaKey = getIntent().getExtras().getString("partsListCriteriaKey");
            if (partsListFragment == null) {
                partsListFragment = new PartsListFragment();
            }
        } else if (fragmentToShow.equalsIgnoreCase("productDetailsDocs")) {
            criteriaKey = getIntent().getExtras().getString("documentsCriteriaKey") != null ? getIntent().getExtras().getString("documentsCriteriaKey") : criteriaKey;
            partsDescription = getIntent().getExtras().getString("documentsDescription") != null ? getIntent().getExtras().getString("documentsDescription") : partsDescription;
            imageUrl = getIntent().getExtras().getString("documentsImageUrl", "");
            partsVisibility = getIntent().getExtras().getBoolean("documentsVisibility", true);
            if (docsFragment == null) {
                docsFragment = new DocumentsFragment();
            }
        } else {
            dataService.log("SearchDetailFragmentActivity", 'e', "Search Details fragmentToShow returned unexpected string.");
            throw new IllegalArgumentException("fragmentToShow returned unexpected string");
        }
    }

	//ResponseListener
	//////////////
	
	@Override
	public void resolveColor(String fragment) {
		// Called with the tag a fragment was shown under. The matching subject is subscribed so
		// that a click in one screen switches to the other.
		if (fragment.equals("PartsListFragment")) {
            setToolbarTitle(getResources().getString(R.string.product_details_parts_page_header));
			partsListFragment.documentsClicks.subscribe(partsLoadedHandler);
		} else if (fragment.equals("ProductDetailsDocsFragment")) {
            setToolbarTitle(getResources().getString(R.string.product_details_docs));
			docsFragment.documentSelected.subscribe(docsLoadedHandler);
            // Only non-empty values overwrite the fields already on the documents fragment. An
            // empty or null key or description leaves the fragment's own value in place.
            docsFragment.criteriaKey = criteriaKey != null && !criteriaKey.equals("") ? criteriaKey : docsFragment.criteriaKey;
            docsFragment.description = partsDescription != null && !partsDescription.equals("") ? partsDescription : docsFragment.description;
		}
	}
	
	@Override
	public void onFailure(String fragment) {
		if (fragment.equals("PartsListFragment")) {
		} else if (fragment.equals("ProductDetailsDocsFragment")) {
		}
	}

    @Override
    public void onSignInStateChanged(Boolean signedIn) {
    }

  //Event handlers
    /////////////////
    
    private Action1<Object> partsLoadedHandler = new Action1<Object>() {
        @Override
        public void call(Object t) {
            // The emitted object is cast to String and becomes the key for the documents screen
            // that is shown next.
            criteriaKey = (String) t;
            if (docsFragment == null) {
                docsFragment = new DocumentsFragment();
            }
            showFragmentFor("productDetailsDocs");
        }
    };
    
    private Action1<Object> docsLoadedHandler = new Action1<Object>() {
        @Override
        public void call(Object t) {
            // The emitted object is cast to String and becomes the key kept by showGuestHeader for
            // the parts screen.
            criteriaKey = (String) t;
            if (partsListFragment == null) {
                partsListFragment = new PartsListFragment();
            }
            showFragmentFor("productDetailsParts");
        }
        
    };

    @Override
    protected int getToolbarResId() {
        return R.id.default_toolbar;
    }

}
