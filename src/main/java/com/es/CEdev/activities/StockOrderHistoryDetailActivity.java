/*
 * Shows the order history of one stock replenishment list in a TruckShoppingListFragment placed in
 * the body frame. Callers launch it through start, which packs the list into a nested bundle that
 * onCreate unpacks, and the list's name becomes the toolbar title. When the options menu is
 * created, onDone sets the inherited menu flags and shows the cart item.
 */
package com.es.CEdev.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments2.TruckListTabsFragment;
import com.es.CEdev.fragments2.TruckShoppingListFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.utils.AppUtils;

public class StockOrderHistoryDetailActivity extends MainActivity implements ResponseListener {
    /**
     * The tag for logging.
     */
    private static final String className = "com.es.CEdev.activities.StockOrderHistoryDetailActivity";

    private FragmentManager fragmentManager;

    ReplenishmentList stockItem;

    private TruckShoppingListFragment orderFragment;

    /**
     * The transaction for the fragmentManager.
     */
    private FragmentTransaction fragmentTransaction;

    /**
     * The list is stored as a Parcelable under "StockListItemKey" inside a bundle under
     * "commonBundleForAllScanAndStockItems", the layout onCreate expects; FLAG_ACTIVITY_NEW_TASK
     * allows starting from a non-activity context.
     */
    public static void start(Context context, ReplenishmentList stockItem) {
        Intent intent = new Intent(context, StockOrderHistoryDetailActivity.class);
        Bundle b = new Bundle();
        b.putParcelable("StockListItemKey", stockItem);
        intent.putExtra("commonBundleForAllScanAndStockItems", b);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        toolbar2 = (Toolbar) findViewById(getToolbarResId());
        initToolbar(toolbar2);
        setupDrawer(true);

        // Without the bundle, stockItem stays null and the fragment is created with a null list.
        if (getIntent().getExtras() != null) {
            Bundle b = getIntent().getBundleExtra("commonBundleForAllScanAndStockItems");
            if (b != null) {
                stockItem = b.getParcelable("StockListItemKey");
            }
        }
        // Example: a list named "Main" gives the title "Main Orders"; a null list gives " Orders".
        setToolbarTitle((stockItem != null ? stockItem.listName : "") + " Orders");
        AppUtils.parseApiDate(this, "warehouse orders");
        orderFragment = TruckShoppingListFragment.newInstance(stockItem, false, true);

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        replaceFragment(fragmentTransaction, orderFragment, true, TruckListTabsFragment.TAG, R.id.frame_body);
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

    }

    @Override
    public void onFailure(String message) {

    }

    @Override
    protected int getToolbarResId() {
        return R.id.default_toolbar;
    }
}
