/*
 * Hosts the scan-and-stock screens in a single frame: on creation it reads the launching intent's
 * extras, builds fresh instances of four fragments, and shows the one named by the
 * "currentFragment" extra, copying the needed extras into that fragment's arguments. Given a
 * fragment tag, resolveColor sets the toolbar title and the inherited menu flags, and for the
 * stock list it subscribes to that fragment's subjects; onDone then pushes those flags and click
 * handlers onto the menu items. The subject callbacks open the confirmation or summary screen or
 * record a job id. The barcode item starts ScannerActivity for a result, which onActivityResult
 * turns into a list reload or a new job id.
 */
package com.es.CEdev.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.enums.ScanMode;
import com.es.CEdev.fragments.stockjobentry.ScanConfirmationFragment;
import com.es.CEdev.fragments.stockjobentry.StockJobEntryFragment;
import com.es.CEdev.fragments.stockjobentry.StockListFragment;
import com.es.CEdev.fragments.stockjobentry.SummaryListFragment;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.models.inventory.job.Job;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.models.inventory.listing.SupplierCollection;
import com.es.CEdev.models.inventory.stock.ListItem;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;

import rx.Subscription;
import rx.functions.Action1;

import java.util.ArrayList;

public class ScanAndStockFragmentActivity extends MainActivity implements ResponseListener
{

	private Toolbar toolbar;
	/**
	 * Fragment key taken from the "currentFragment" extra and matched case-insensitively; while it
	 * is null, showSignedInHeader shows nothing.
	 */
	private String currentFragment;
	private boolean autoApprove;
	private String stockListType;
	private boolean enterPoNumber;
	/**
	 * Bundle.getInt yields 0 when the key is absent, so this id and stockListId are 0 rather than
	 * null when the extras omit them.
	 */
	private Integer stockListJobId;
	private Job pendingJob;
	private Integer stockListId;
	private String stockListName;
	private ArrayList<SupplierCollection> supplierBranchInfo;
	private ListItem scanItem;
	private boolean fromManualPick;
	/**
	 * Refreshed on every showFragment call; each transaction is used once.
	 */
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;
	private StockListFragment scanListFragment;
	private ScanConfirmationFragment scanConfirmationFragment;
	private SummaryListFragment summaryListFragment;
	private StockJobEntryFragment truckJobInformationFragment;

	/**
	 * These four subscriptions are set only in the stock-list branch of resolveColor and released
	 * together in onFailure.
	 */
	private Subscription scanItemSubscription;
	private Subscription jobIdSubscription;
	private Subscription stockListSubscription;
	private Subscription scanMenuSubscription;
	private boolean fromNeedItems;

	@SuppressLint("CommitTransaction")
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		// Stored in the inherited field so menu listeners and helpers get this activity as their
		// context.
		activity = this;

		toolbar = (Toolbar) findViewById(getToolbarResId());
		initToolbar(toolbar);

		dataService = AppServiceLocator.getInstance().getAnalyticsService(this);

		// Must run after the toolbar is set up, because its branches call setupDrawer and show
		// fragments into the layout.
		showSignedInHeader();
	}

	/**
	 * Begins a new transaction on the support fragment manager and passes it to replaceFragment,
	 * which puts the fragment into R.id.frame_body under the given tag.
	 */
	@SuppressLint("CommitTransaction")
	private void showFragment(final BaseFragment fragment, final String tagName, final boolean onBackStack)
	{
		fragmentManager = getSupportFragmentManager();
		fragmentTransaction = fragmentManager.beginTransaction();
		replaceFragment(fragmentTransaction, fragment, onBackStack, tagName, R.id.frame_body);
	}

	/**
	 * Reads the intent extras and shows the fragment named by "currentFragment".
	 */
	@SuppressLint("CommitTransaction")
	private void showSignedInHeader()
	{
		// Only a non-empty extras bundle is read; otherwise every field keeps its default and an
		// error is logged.
		if (!getIntent().getExtras().isEmpty())
		{
			if (getIntent().getExtras().getString("currentFragment") != null)
			{
				currentFragment = getIntent().getExtras().getString("currentFragment");
			}
			else
			{
				dataService.log("ScanAndStockFragmentActivity", 'e', "Scan and Stock Fragment Activity could not find currentFragment in Intent Extras.");
			}
			// Missing boolean keys read as false, so auto-approve and PO-number entry stay off
			// unless the caller sets them.
			autoApprove = getIntent().getExtras().getBoolean("stockListAutoApprove");
			// A missing list type becomes "" so later ReplenishmentList checks never receive null
			// from this path.
			stockListType = getIntent().getExtras().getString("stockListTypeKey") != null ? getIntent().getExtras().getString("stockListTypeKey") : "";
			enterPoNumber = getIntent().getExtras().getBoolean("stockListEnterPoNumber");
			// Parcelable data travels in a nested bundle; when it is absent, supplier info,
			// pending job and scan item stay null.
			final Bundle commonBundle = getIntent().getBundleExtra("commonBundleForAllScanAndStockItems");
			if (commonBundle != null)
			{
				supplierBranchInfo = commonBundle.getParcelableArrayList("stockConduitSupplierBranchInfo");
				pendingJob = commonBundle.getParcelable("stockListPendingJobKey");
				scanItem = commonBundle.getParcelable("scanItemList");
			}
			stockListId = getIntent().getExtras().getInt("stockListIdKey");
			stockListJobId = getIntent().getExtras().getInt("stockListJobIdKey");
			stockListName = getIntent().getExtras().getString("stockListNameKey");
			fromManualPick = getIntent().getExtras().getBoolean("fromManualPick", false);
			fromNeedItems = getIntent().getExtras().getBoolean("fromNeedItems", false);
		}
		else
		{
			dataService.log("ScanAndStockFragmentActivity", 'e', "Scan and Stock Fragment Activity Intent Extras were empty.");
		}

		// The fragments are created here, before the switch below; the branches call setArguments
		// on them, so this call must come first.
		showGuestHeader();

		if (currentFragment == null)
			return;
		// For example, "SCANANDSTOCK" also selects this branch, because equalsIgnoreCase ignores
		// case.
		if (currentFragment.equalsIgnoreCase("scanAndStock"))
		{
			setupDrawer(true);
			showFragment(scanListFragment, "ScanListFragment", true);
		} else if (currentFragment.equalsIgnoreCase("scanConfirmation"))
		{
			setupDrawer(true);
			// Opening straight into confirmation gives that fragment the list, job and item
			// context it would otherwise get from scanItemCallback.
			Bundle bundle=new Bundle();
			bundle.putString("stockListTypeKey",stockListType);
			bundle.putParcelable("scanItemList",scanItem);
			bundle.putParcelable("stockListPendingJobKey",pendingJob);
			bundle.putInt("stockListIdKey",stockListId);
			bundle.putInt("stockListJobIdKey",stockListJobId);
			bundle.putBoolean("fromManualPick",fromManualPick);
			bundle.putParcelableArrayList("stockConduitSupplierBranchInfo",supplierBranchInfo);
			scanConfirmationFragment.setArguments(bundle);

			showFragment(scanConfirmationFragment, "ScanConfirmationFragment", true);
		} else if (currentFragment.equalsIgnoreCase("summaryList"))
		{
			setupDrawer(true);
			showFragment(summaryListFragment, "SummaryListFragment", true);
		} else if (currentFragment.equalsIgnoreCase("scanTruckJobInformation"))
		{
			// The job-information screen runs without the drawer, and resolveColor sets a cancel
			// icon as its up button.
			setupDrawer(false);
			Bundle newBundle=new Bundle();
			newBundle.putParcelable("stockListPendingJobKey",pendingJob);
			newBundle.putInt("stockListIdKey",stockListId);
			newBundle.putInt("stockListJobIdKey",stockListJobId);
			newBundle.putString("stockListTypeKey",stockListType);
			newBundle.putString("stockListNameKey",stockListName);
			newBundle.putBoolean("stockListAutoApprove",autoApprove);
			newBundle.putBoolean("fromNeedItems",fromNeedItems);
			newBundle.putParcelableArrayList("stockConduitSupplierBranchInfo",supplierBranchInfo);

			truckJobInformationFragment.setArguments(newBundle);
			showFragment(truckJobInformationFragment, StockJobEntryFragment.TAG, true);
		}
	}

	/**
	 * Creates the fragments used by this activity.
	 */
	private void showGuestHeader()
	{
		// Each call replaces all four fragment fields with new instances, dropping any arguments
		// set on the old ones.
		scanListFragment = new StockListFragment();
		scanConfirmationFragment = new ScanConfirmationFragment();
		summaryListFragment = new SummaryListFragment();
		truckJobInformationFragment = new StockJobEntryFragment();
	}

	@Override
	public void onSignInStateChanged(final Boolean state)
	{
	}

	/**
	 * Sets up the toolbar and menu state for the fragment with the given tag.
	 */
	@Override
	public void resolveColor(final String selectedListId)
	{
		// Matching is case-insensitive against the tags that showFragment uses in this class.
		if(selectedListId.equalsIgnoreCase("ScanListFragment"))
		{
			setToolbarTitle(!(stockListName==null || stockListName.isEmpty())?stockListName:getResources().getString(R.string.truck_stock_page_title));
			menuHidden=false;
			showBarcode=true;
			showCart=false;
			showSearch=true;
			showChangeMethod=false;
			// Each call here creates four new subscriptions and keeps only the newest references.
			scanMenuSubscription=scanListFragment.loadingSubject.subscribe(
					scanMenuVisibleCallback);
			scanItemSubscription = scanListFragment.itemSelectSubject.subscribe(
					scanItemCallback);
			stockListSubscription = scanListFragment.orderSubject
					.subscribe(stockListCallback);
			jobIdSubscription = scanListFragment.jobIdSubject
					.subscribe(jobIdCallback);
		} else if (selectedListId.equalsIgnoreCase("ScanConfirmationFragment"))
		{
			setToolbarTitle(getResources().getString(R.string.stock_title));
			menuHidden=false;
			showBarcode=false;
			// Replenishment lists hide the count/visual-inspect switch; every other list type
			// shows it.
			if(ReplenishmentList.isReplenishmentType(stockListType)) {
				showChangeMethod=false;
			}
			else {
				showChangeMethod=true;
			}
			showCart=false;
			showSearch=false;
		} else if (selectedListId.equalsIgnoreCase("SummaryListFragment"))
		{
			setToolbarTitle(getResources().getString(R.string.stock_order_summary));
			// The summary screen hides the menu; the search, cart and change-method flags keep
			// their previous values.
			menuHidden=true;
			showBarcode=false;
		} else if (selectedListId.equalsIgnoreCase(StockJobEntryFragment.TAG))
		{
			setupDrawer(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.cancel_white);
			setToolbarTitle(getResources().getString(R.string.scan_and_stock_truck_job_information));
			menuHidden=true;
		}
		// Runs for every tag, including an unknown one, so the menu items always reflect the
		// current flags.
		onDone();
	}


	/**
	 * Receives the item picked in the stock list and opens the confirmation screen for it,
	 * carrying the product number, list type and supplier info.
	 */
	private Action1<Object> scanItemCallback = new Action1<Object>()
	{

		@Override
		public void call(final Object t)
		{
			Bundle bundle=new Bundle();
			ListItem scannedItem = (ListItem)t;
			bundle.putString("scanItemListCode",scannedItem.productNum);
			bundle.putString("stockListTypeKey",stockListType);
			bundle.putParcelable("scanItemList", scannedItem);
			bundle.putParcelableArrayList("stockConduitSupplierBranchInfo",supplierBranchInfo);
			// Arguments that already exist are cleared and refilled in place, so keys from an
			// earlier item do not carry over.
			if(scanConfirmationFragment.getArguments()==null){
				scanConfirmationFragment.setArguments(bundle);
			}
			else{
				scanConfirmationFragment.getArguments().clear();
				scanConfirmationFragment.getArguments().putAll(bundle);
			}
			// Tagged "scanConfirmation"; back returns to the list.
			showFragment(scanConfirmationFragment, "scanConfirmation", true);
		}
	};

	/**
	 * Keeps the latest job id from the stock list; a null emission leaves the previous id in
	 * place, and it is passed to ScannerActivity later.
	 */
	private Action1<Object> jobIdCallback = new Action1<Object>()
	{

		@Override
		public void call(final Object t)
		{
			if (t != null)
				stockListJobId = (Integer)t;
		}
	};

	/**
	 * Receives a list id from the stock list and opens the summary screen with that id and the
	 * list settings from the extras.
	 */
	private Action1<Object> stockListCallback = new Action1<Object>()
	{

		@Override
		public void call(final Object t)
		{
			Bundle bundle=new Bundle();
			// The emitted object is cast to Integer, so the subject must emit Integer values.
			bundle.putInt("stockListIdKey", (Integer)t);
			bundle.putBoolean("stockListAutoApprove", autoApprove);
			bundle.putBoolean("stockListEnterPoNumber", enterPoNumber);
			bundle.putParcelableArrayList("stockConduitSupplierBranchInfo",supplierBranchInfo);
			bundle.putString("stockListNameKey", stockListName);
			bundle.putString("stockListTypeKey", stockListType);
			if(summaryListFragment.getArguments()!=null)
				summaryListFragment.getArguments().clear();
			summaryListFragment.setArguments(bundle);
			// Shown under the same tag as the confirmation screen, so a lookup by that tag finds
			// whichever of the two was added last.
			showFragment(summaryListFragment, "scanConfirmation", true);
		}
	};

	/**
	 * Shows or hides the barcode item as the stock list's loading state changes.
	 */
	private Action1<Object> scanMenuVisibleCallback = new Action1<Object>()
	{

		@Override
		public void call(final Object t)
		{
			boolean menuVisible=(boolean)t;
			// Before the menu exists, the value is stored in showBarcode so the next onDone
			// applies it.
			if (barcodeItem != null)
				barcodeItem.setVisible(menuVisible);
			else
				showBarcode =menuVisible;
		}
	};

	/**
	 * In the stock-list state a failure drops all four subject subscriptions, so later list events
	 * no longer open screens.
	 */
	@Override
	public void onFailure(String errorMessage) {
		if (currentFragment.equalsIgnoreCase("scanAndStock")) {
			scanMenuSubscription.unsubscribe();
			scanItemSubscription.unsubscribe();
			stockListSubscription.unsubscribe();
			jobIdSubscription.unsubscribe();

		} else if (currentFragment.equalsIgnoreCase("scanConfirmation")) {
			// do nothing ...
		} else if (currentFragment.equalsIgnoreCase("summaryList")) {
			// do nothing ...
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Applies the flags to the items the superclass has just created; returning true shows the
		// menu.
		onDone();
		return true;
	}

	/**
	 * The request code is not checked, so any returned result takes one of the branches below.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// For non-replenishment lists the list only needs a reload, whatever the result data
		// holds.
		if(stockListType!=null && !ReplenishmentList.isReplenishmentType(stockListType)) {
			scanListFragment.needsReload=true;
			return;
		}
		// Replenishment results carry a job id, copied into the list fragment; a missing key reads
		// as 0.
		if(stockListType!=null && ReplenishmentList.isReplenishmentType(stockListType) && data!=null && data.getExtras()!=null) {

			scanListFragment.jobId=data.getExtras().getInt("stockListJobIdKey");
			return;
		}


	}

	/**
	 * Applies the current visibility flags and click handlers to the menu items.
	 */
	public void onDone()
	{
		if (searchItem != null)
		{
			searchItem.setVisible(showSearch);
			searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{

				@Override
				public boolean onMenuItemClick(final MenuItem item)
				{
					return false;
				}
			});
			// Lets the stock list attach its own search behaviour to the search item.
			scanListFragment.setupScanMenu(searchItem);
		}
		if (barcodeItem != null)
		{
			barcodeItem.setVisible(showBarcode);
			barcodeItem.setIcon(ContextCompat.getDrawable(this, R.drawable.navigation_scan));
			barcodeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(final MenuItem item)
				{
					// Moves focus to the list view before the popup and the scanner launch.
					if(scanListFragment.getView()!=null) {
						scanListFragment.getView().requestFocus();
					}
					AppUtils.presentPopup(activity, "stock barcode scan");
					final Intent startBarcode = new Intent(getBaseContext(), ScannerActivity.class);
					startBarcode.putExtra("scanerModekey", ScanMode.SCAN_AND_STOCK);
					startBarcode.putExtra("stockListTypeKey", stockListType);
					startBarcode.putExtra("stockListIdKey", stockListId);
					startBarcode.putExtra("stockListJobIdKey", stockListJobId);
					// Request code 1 is the only code this class uses; the result comes back
					// through onActivityResult.
					startActivityForResult(startBarcode, 1);
					return false;
				}
			});
		}

		if (changeMethodItem != null)
		{
			changeMethodItem.setVisible(showChangeMethod);
			

			// The icon shows the current mode: count when visual inspection is off, visual inspect
			// when it is on.
			Boolean viewByCount = !preferences.isVisualInspect(activity);

			changeMethodItem.setIcon(viewByCount ? AppUtils.getDrawableCompat(activity,R.drawable.inventory_count) : AppUtils.getDrawableCompat(activity,R.drawable.visual_inspect) );

			changeMethodItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(final MenuItem item)
				{
					// Toggle between count and visual inspection mode
					AppServiceLocator.getInstance().getSessionManager().saveVisualInspect(activity, !preferences.isVisualInspect(activity));
					// Reads the saved preference again so the icon matches the value just stored.
					changeMethodItem.setIcon(!preferences.isVisualInspect(activity) ? AppUtils.getDrawableCompat(activity,R.drawable.inventory_count): AppUtils.getDrawableCompat(activity,R.drawable.visual_inspect));
					scanConfirmationFragment.focusInputForMode();
					return false;
				}
			});

		}
	}

	@Override
	protected int getToolbarResId()
	{
		return R.id.default_toolbar;
	}

	/**
	 * Only defers to the superclass, which returns through the fragment back stack that
	 * showFragment fills.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();

	}
}
