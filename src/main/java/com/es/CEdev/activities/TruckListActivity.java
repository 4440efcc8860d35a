/*
 * Shows the tabbed truck list for one replenishment list in a TruckListTabsFragment placed in the
 * body frame. onCreate reads the list from the nested bundle and two flags from the top-level
 * extras. It titles the toolbar with the list name or a default, and passes all three values to
 * the fragment. When the options menu is created, onDone sets the inherited share and cart flags
 * and shows the cart item.
 */
package com.es.CEdev.activities;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments2.TruckListTabsFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.utils.AppServiceLocator;

public class TruckListActivity extends MainActivity implements ResponseListener {
    private FragmentManager fragmentManager;

    public Logger scanManager;

    private String subtitle;

    private boolean enterPoNumber;

    private boolean autoApprove;

    private TruckListTabsFragment truckListFragment;
    private ReplenishmentList stockItem;

    /**
     * The transaction for the fragmentManager.
     */
    private FragmentTransaction fragmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanManager = AppServiceLocator.getInstance().
                getAnalyticsService(this);

        activity = this;
        toolbar2 = (Toolbar) findViewById(getToolbarResId());
        initToolbar(toolbar2);
        setupDrawer(true);
        scanManager = AppServiceLocator.getInstance().getAnalyticsService(this);

        // The list lives in the nested bundle while the two flags are top-level extras; getBoolean
        // yields false for a missing key, so both flags default to false.
        if (getIntent().getExtras() != null) {

            Bundle b = getIntent().getBundleExtra("commonBundleForAllScanAndStockItems");
            if (b != null) {
                stockItem = b.getParcelable("StockListItemKey");
            }
            enterPoNumber = getIntent().getExtras().getBoolean("stockListEnterPoNumber");
            autoApprove = getIntent().getExtras().getBoolean("stockListAutoApprove");

        }

        // The list name is used only when the list and its name are non-null and the name is
        // non-empty; otherwise the truck stock page title string is shown.
        String titleName = ((stockItem != null && stockItem.listName != null && !stockItem.listName.isEmpty()) ? stockItem.listName : getResources().getString(R.string.truck_stock_page_title));
        setToolbarTitle(titleName);

        truckListFragment = TruckListTabsFragment.newInstance(stockItem, enterPoNumber, autoApprove);

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        replaceFragment(fragmentTransaction, truckListFragment, true, TruckListTabsFragment.TAG, R.id.frame_body);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onDone calls cartItem.setVisible without a null check, so cartItem must already be set
        // once super.onCreateOptionsMenu returns.
        super.onCreateOptionsMenu(menu);
        onDone();
        return true;
    }

    /**
     * Enables menu items that are visible.
     */
    public void onDone() {
        showShare = true;
        showSearch = false;
        showCart = true;

        cartItem.setVisible(true);
    }

    @Override
    public void onSignInStateChanged(Boolean isSignedIn) {

    }

    @Override
    public void resolveColor(String color) {
        // The color string is only stored in subtitle.
        subtitle = color;
    }

    @Override
    public void onFailure(String message) {

    }

    @Override
    protected int getToolbarResId() {
        return R.id.default_toolbar;
    }
}
