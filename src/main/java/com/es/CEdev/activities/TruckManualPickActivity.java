/*
 * Hosts manual picking for one replenishment list. launch packs the list into the shared nested
 * bundle and starts the activity in a new task. onCreate unpacks the list, titles the toolbar with
 * the list's name or a fallback string, and places a TruckManualPickFragment in the body frame.
 * When the menu is built, onDone shows only the barcode item, which opens the scanner carrying the
 * list's type and id, and it hands the hidden search item to the fragment.
 */
package com.es.CEdev.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.enums.ScanMode;
import com.es.CEdev.fragments2.TruckManualPickFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;

public class TruckManualPickActivity extends MainActivity implements ResponseListener {
    public Logger presenter;
    private ReplenishmentList stockListItem;
    private String subtitle;
    private TruckManualPickFragment fragment;

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a caller start this screen from a context that is not an
     * activity.
     */
    public static void launch(Context from, ReplenishmentList stockListItem) {
        final Intent intent = new Intent(from, TruckManualPickActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final Bundle bundle = new Bundle();
        // These keys must match the ones onCreate reads, and the same pair is read by
        // TruckListRequestActivity.
        bundle.putParcelable("StockListItemKey" , stockListItem);
        intent.putExtra("commonBundleForAllScanAndStockItems", bundle);
        from.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = AppServiceLocator.getInstance().getAnalyticsService(this);
        activity = this;
        toolbar2 = findViewById(getToolbarResId());
        initToolbar(toolbar2);
        enableHomeAsUp();

        Bundle bundle = getIntent().getBundleExtra("commonBundleForAllScanAndStockItems");
        if (bundle != null){
            stockListItem = bundle.getParcelable("StockListItemKey");
        }
        // The fallback title is used when the list is missing or its name is null or empty, so a
        // listName of "" gets the scandAndStock string.
        String title = (stockListItem != null && stockListItem.listName != null && !stockListItem.listName.isEmpty()) ? stockListItem.listName :
                getResources().getString(R.string.scandAndStock);
        setToolbarTitle(title);

        fragment = TruckManualPickFragment.newInstance(stockListItem);
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        replaceFragment(fragmentTransaction, fragment, true, TruckManualPickFragment.TAG, R.id.frame_body);
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        onDone();
        return true;
    }
    public void onDone() {
        showShare = false;
        showSearch = false;
        showCart = false;
        // Barcode is the only item this screen shows.
        showBarcode = true;

        if (barcodeItem != null) {
            barcodeItem.setVisible(showBarcode);
            barcodeItem.setIcon(ContextCompat.getDrawable(this, R.drawable.navigation_scan));
            barcodeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // getView is null until the fragment's view exists, so focus is only requested
                    // once the view is there.
                    if (fragment.getView() != null) {
                        fragment.getView().requestFocus();
                    }
                    AppUtils.presentPopup(activity, "stock barcode scan");
                    final Intent intent = new Intent(getBaseContext(), ScannerActivity.class);
                    // The scanner gets SCAN_AND_STOCK mode, the list type, the list id and a
                    // manual-pick marker. It is started with request code 1, the same code
                    // TruckListRequestActivity uses.
                    intent.putExtra("scanerModekey", ScanMode.SCAN_AND_STOCK);
                    intent.putExtra("stockListTypeKey", stockListItem.listType);
                    intent.putExtra("fromManualPick", true);
                    intent.putExtra("stockListIdKey", stockListItem.listId);
                    activity.startActivityForResult(intent, 0x1);
                    return false;
                }
            });
        }
        if (searchItem != null){
            searchItem.setVisible(showSearch);
            // The search item stays hidden because showSearch is false, yet it is still bound to
            // the fragment. Its listener returns false, so the click is not consumed here.
            searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return false;
                }
            });
            // The fragment already exists at this point, because onCreate creates it before the
            // menu is built.
            fragment.bindMenuItem(searchItem);
        }
        if (cartItem != null) {
            cartItem.setVisible(showCart);
        }
        if (shareItem != null) {
            shareItem.setVisible(showShare);
        }
    }
    @Override
    public void resolveColor(final String number) {
        subtitle = number;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results, including the scanner's request code 1, are only passed on to the parent class.
        super.onActivityResult(requestCode, resultCode, intent);
    }
    @Override
    protected int getToolbarResId() {
        return R.id.default_toolbar;
    }

    @Override
    public void onFailure(String errorMessage) {

    }
    @Override
    public void onSignInStateChanged(Boolean signedIn) {

    }
}
