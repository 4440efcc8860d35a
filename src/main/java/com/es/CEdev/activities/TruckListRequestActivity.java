/*
 * Shows a truck replenishment request for one list. onCreate reads the list and two flags from the
 * launching intent, titles the toolbar from the list's replenishment source, and puts a
 * TruckListFragment into the body frame. Once the parent class has built the options menu, onDone
 * hides the barcode, search, cart and share items, though it still gives the barcode item a
 * scanner launch. resolveColor only keeps its argument in subtitle, and both ResponseListener
 * callbacks do nothing.
 */
package com.es.CEdev.activities;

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
import com.es.CEdev.fragments2.TruckListFragment;
import com.es.CEdev.fragments2.TruckListTabsFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;

public class TruckListRequestActivity extends MainActivity implements ResponseListener {
    public static final String TAG5 = "TruckListRequestActivity";
    public Logger presenter;
    private String subtitle;
    private TruckListFragment fragment;
    private ReplenishmentList stockListItem;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private boolean enterPoNumber, autoApprove;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = AppServiceLocator.getInstance().getAnalyticsService(this);
        activity = this;
        toolbar2 = findViewById(getToolbarResId());
        initToolbar(toolbar2);
        enableHomeAsUp();
        // The extras are read only when the intent has some; otherwise both flags stay false and
        // stockListItem stays null.
        if (getIntent().getExtras() != null){
            // The list arrives parcelled inside a nested bundle under the same keys that
            // TruckManualPickActivity.launch writes.
            Bundle bundle = getIntent().getBundleExtra("commonBundleForAllScanAndStockItems");
            if (bundle != null){
                stockListItem = bundle.getParcelable("StockListItemKey");
            }
            // getBoolean yields false when a key is absent, so a missing flag counts as off.
            enterPoNumber = getIntent().getExtras().getBoolean("stockListEnterPoNumber");
            autoApprove = getIntent().getExtras().getBoolean("stockListAutoApprove");
        }
        // This has to run after the extras are read, because the title depends on the list's
        // replenishmentSource.
        showSignedInHeader();
        // The fragment receives the whole list and, as a separate argument, its listId, plus both
        // flags.
        fragment = TruckListFragment.newInstance(stockListItem, stockListItem.listId, autoApprove, enterPoNumber);
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        replaceFragment(fragmentTransaction, fragment, true, TruckListTabsFragment.TAG, R.id.frame_body);
    }

    private void showSignedInHeader(){
        // The source is compared ignoring case, so "w" or "W" picks the warehouse-request title
        // and any other value picks the order-request title.
        if (stockListItem.replenishmentSource.equalsIgnoreCase("w")) {
            setToolbarTitle(getResources().getString(R.string.scan_truck_warehouse_request_title));
        } else {
            setToolbarTitle(getResources().getString(R.string.scan_truck_order_request_title));
        }
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // onDone runs only after the parent's menu setup, and returning true keeps the menu
        // displayed.
        super.onCreateOptionsMenu(menu);
        onDone();
        return true;
    }
    public void onDone() {
        showShare = false;
        showSearch = false;
        showCart = false;
        showBarcode = false;
        // This is undone further down, because showCart is false and cartItem is then hidden
        // again.
        cartItem.setVisible(true);

        if (barcodeItem != null) {
            barcodeItem.setVisible(showBarcode);
            barcodeItem.setIcon(ContextCompat.getDrawable(this, R.drawable.navigation_scan));
            // The listener is attached even though the item is hidden. A tap opens ScannerActivity
            // in SCAN_AND_STOCK mode with request code 1, and returning false leaves the click
            // unconsumed.
            barcodeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    AppUtils.presentPopup(activity, "stock barcode scan");
                    final Intent intent = new Intent(getBaseContext(), ScannerActivity.class);
                    intent.putExtra("scanerModekey", ScanMode.SCAN_AND_STOCK);
                    activity.startActivityForResult(intent, 0x1);
                    return false;
                }
            });
        }
        if (searchItem != null){
            searchItem.setVisible(showSearch);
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
