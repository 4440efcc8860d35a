/*
 * Shows one pending job's stock list in a PendingJobFragment and lets the user scan barcodes into
 * it. onCreate reads the job id, list type, name and supplier branches from the intent and builds
 * the fragment. It also registers this activity as the fragment's message callback, so the
 * fragment can change the toolbar title through onMessage. While resumed, the activity caches the
 * latest Job emitted by the repository's pickItemSubject, and the barcode item sends that job to
 * ScannerActivity. Returning from the scanner sets the fragment's selectAllEnabled.
 */
package com.es.CEdev.activities;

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
import com.es.CEdev.controller.InventoryRepository;
import com.es.CEdev.enums.ScanMode;
import com.es.CEdev.fragments2.PendingJobFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.inventory.job.Job;
import com.es.CEdev.models.inventory.listing.SupplierCollection;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.MessageCallback;

import rx.Subscription;
import rx.functions.Action1;

import java.util.ArrayList;

public class TruckListForPendingJobActivity extends MainActivity implements ResponseListener, MessageCallback {
    public static final String logTag = "TruckListForPendingJobActivity";
    private PendingJobFragment truckListFragment;
    private FragmentManager fragmentManager;
    private InventoryRepository pendingJobStore;

    String stockListName;

    private String subtitle;

    private int jobId;
    private String stockListType;
    private ArrayList<SupplierCollection> supplierBranches;

    private Job pendingJob;

    /**
     * The transaction for the fragmentManager.
     */
    private FragmentTransaction fragmentTransaction;

    /**
     * Created in onResume and cancelled in onPause, so the cached job only updates while the
     * activity is in the foreground.
     */
    private Subscription jobSubscription;
    public Logger scanManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanManager = AppServiceLocator.getInstance().getAnalyticsService(this);
        pendingJobStore = AppServiceLocator.getInstance().getRegistrationService(this);

        activity = this;
        toolbar2 = (Toolbar) findViewById(getToolbarResId());
        initToolbar(toolbar2);
        setupDrawer(true);

        // Missing keys give jobId 0 and a null type and name; the supplier branches come from the
        // nested bundle and stay null when it is absent.
        if (getIntent().getExtras() != null) {
            jobId = getIntent().getExtras().getInt("stockListJobIdKey");
            stockListType = getIntent().getExtras().getString("stockListTypeKey");
            stockListName = getIntent().getExtras().getString("stockListNameKey");

            Bundle b = getIntent().getBundleExtra("commonBundleForAllScanAndStockItems");
            if (b != null) {
                supplierBranches = b.getParcelableArrayList("stockConduitSupplierBranchInfo");
            }
        }

        // A null or empty name falls back to the scan-and-stock string.
        String titleName = (stockListName != null && !stockListName.isEmpty() ? stockListName : getResources().getString(R.string.scandAndStock));
        setToolbarTitle(titleName);

        truckListFragment = PendingJobFragment.newInstance(jobId, stockListType, supplierBranches);
        // jobSaver receives this activity as a MessageCallback; each onMessage call replaces the
        // toolbar title.
        truckListFragment.jobSaver = this;
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        replaceFragment(fragmentTransaction, truckListFragment, true, PendingJobFragment.TAG, R.id.frame_body);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        onDone();
        return true;
    }

    /**
     * Enables menu items that are visible.
     */
    public void onDone() {
        showShare = false;
        showSearch = false;
        showCart = false;
        showBarcode = true;

        // The cart item is made visible here, but showCart is false, so the null-checked call
        // below hides it again; in the end only the barcode item is shown.
        cartItem.setVisible(true);
        if (barcodeItem != null) {
            barcodeItem.setVisible(showBarcode);
            barcodeItem.setIcon(ContextCompat.getDrawable(this, R.drawable.navigation_scan));
            barcodeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                public boolean onMenuItemClick(MenuItem item) {
                    // When the fragment's view exists, it takes focus before the scanner opens.
                    if (truckListFragment.getView() != null) {
                        truckListFragment.getView().requestFocus();
                    }
                    String insertAt = "stock barcode scan";
                    AppUtils.parseApiDate(activity, insertAt);
                    Intent intent = new Intent(getBaseContext(), ScannerActivity.class);
                    intent.putExtra("scanerModekey", ScanMode.SCAN_AND_STOCK);
                    intent.putExtra("stockListTypeKey", stockListType);

                    Bundle b = new Bundle();
                    // pendingJob holds whatever pickItemSubject last emitted while the activity
                    // was resumed, and is null if nothing has been emitted since creation.
                    b.putParcelable("stockListPendingJobKey", pendingJob);
                    intent.putExtra("commonBundleForAllScanAndStockItems", b);
                    // Request code 1 is used, but onActivityResult does not check it.
                    activity.startActivityForResult(intent, 1);

                    // Returning false lets the click continue through normal menu handling after
                    // the scanner has been started.
                    return false;
                }
            });
        }

        if (searchItem != null) {
            searchItem.setVisible(showSearch);
            searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                public boolean onMenuItemClick(MenuItem item) {
                    return false;
                }
            });
            // The search item stays hidden but is still passed to the fragment through
            // bindRefreshMenu.
            truckListFragment.bindRefreshMenu(searchItem);
        }

        if (cartItem != null) {
            cartItem.setVisible(showCart);
        }
        if (shareItem != null) {
            shareItem.setVisible(showShare);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        jobSubscription = pendingJobStore.pickItemSubject.subscribe(new Action1() {
            @Override
            public void call(Object result) {
                setPendingJob((Job) result);
            }

            public void setPendingJob(Job job) {
                pendingJob = job;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the subscribe in onResume, which creates a new subscription on every resume.
        jobSubscription.unsubscribe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSignInStateChanged(Boolean isSignedIn) {

    }

    @Override
    public void resolveColor(String color) {
        subtitle = color;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request or result code, including a cancelled scan, enables select-all in the
        // fragment.
        truckListFragment.selectAllEnabled = true;
    }

    @Override
    public void onFailure(String message) {

    }

    @Override
    public void onMessage(String message) {
        // Messages from the fragment through MessageCallback become the toolbar title.
        setToolbarTitle(message);
    }

    @Override
    protected int getToolbarResId() {
        return R.id.default_toolbar;
    }
}
