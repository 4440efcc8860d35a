/*
 * Shows a completed shopping list of a truck stock list in a TruckCompletedListFragment in the
 * body frame. start packs the order, the stock list's id and its name into a nested bundle.
 * onCreate unpacks them, titles the toolbar with the name or a default string, and builds the
 * fragment from the order and id. Once the options menu exists, onDone leaves only the search item
 * visible and hands it to the fragment.
 */
package com.es.CEdev.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments2.StockListFragment;
import com.es.CEdev.fragments2.TruckCompletedListFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.models.inventory.job.Order;

public class TruckCompletedShoppingListActivity extends MainActivity implements ResponseListener {
    private FragmentManager fragmentManager;

    private Order shoppingListItem;
    private Integer stockListId;
    private String stockListName;
    private TruckCompletedListFragment shoppingListFragment;

    /**
     * The transaction for the fragmentManager.
     */
    private FragmentTransaction fragmentTransaction;

    private String subtitle;

    /**
     * stockListId is unboxed by putInt, so it must not be null; FLAG_ACTIVITY_NEW_TASK lets this
     * start from a non-activity context.
     */
    public static void start(Context context, Order shoppingListItem, Integer stockListId, String stockListName) {
        Intent intent = new Intent(context, TruckCompletedShoppingListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle b = new Bundle();
        b.putParcelable("stockShoppingListItem", shoppingListItem);
        b.putInt("stockListIdKey", stockListId);
        b.putString("stockListNameKey", stockListName);
        intent.putExtra("commonBundleForAllScanAndStockItems", b);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = null;
        if (getIntent().getExtras() != null) {
            b = getIntent().getExtras().getBundle("commonBundleForAllScanAndStockItems");
        }

        if (b != null) {
            shoppingListItem = b.getParcelable("stockShoppingListItem");
            // getInt returns 0 when the key is absent, so stockListId becomes 0 rather than null;
            // with no bundle at all it stays null.
            stockListId = b.getInt("stockListIdKey");
            stockListName = b.getString("stockListNameKey");
        }

        // A null or empty name falls back to the truck stock page title string.
        String titleName = (stockListName != null && !stockListName.isEmpty()) ? stockListName : getResources().getString(R.string.truck_stock_page_title);

        toolbar2 = (Toolbar) findViewById(getToolbarResId());
        initToolbar(toolbar2);
        setToolbarTitle(titleName);
        setupDrawer(true);

        shoppingListFragment = TruckCompletedListFragment.newInstance(shoppingListItem, stockListId);

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        replaceFragment(fragmentTransaction, shoppingListFragment, true, StockListFragment.TAG, R.id.frame_body);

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
        showSearch = true;
        showCart = false;
        showBarcode = false;
        // Each menu item is null-checked because it may not exist when the menu is built; the
        // fragment gets the search item only when it exists.
        if (searchItem != null) {
            searchItem.setVisible(showSearch);
            // Returning false lets the click continue through normal menu handling.
            searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                public boolean onMenuItemClick(MenuItem item) {
                    return false;
                }
            });
            shoppingListFragment.setScrollMenuItem(searchItem);
        }

        if (cartItem != null) {
            cartItem.setVisible(showCart);
        }
        if (shareItem != null) {
            shareItem.setVisible(showShare);
        }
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
