/*
 * Shows the items of one shopping list (an order) that belongs to a replenishment list. launch
 * flattens the list id and name and the order's id, supplier and status into top-level extras.
 * onCreate reads those extras back, titles the toolbar, and builds a StockListFragment from them.
 * onDone shows only the search item and passes it to the fragment.
 */
package com.es.CEdev.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments2.StockListFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.models.inventory.job.Order;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.utils.AppServiceLocator;

public class TruckShoppingListToBePickedActivity extends MainActivity implements ResponseListener {
    public static final String TAG6 = "TruckShoppingListToBePickedActivity";
    private String subtitle;
    private StockListFragment fragment;
    private FragmentTransaction fragmentTransaction;
    private FragmentManager fragmentManager;
    private Integer stockListId;
    private String shoppingListId;
    private String supplier;
    private String status;
    private String stockListName;

    /**
     * The intent extras are keyed by the strings below, and onCreate reads back exactly these
     * keys. FLAG_ACTIVITY_NEW_TASK allows a context that is not an activity to call this.
     */
    public static void launch(final Context context, ReplenishmentList stockListItem, Order shoppingListItem) {
        final Intent intent = new Intent(context, TruckShoppingListToBePickedActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The id is read back with getInt, which yields 0 if the key is missing.
        intent.putExtra("stockListIdKey", stockListItem.listId);
        intent.putExtra("stockListShoppingListIdKey", shoppingListItem.orderId);
        intent.putExtra("stockListShoppingSupplier", shoppingListItem.supplier);
        intent.putExtra("stockListShoppingStatus", shoppingListItem.status);
        intent.putExtra("stockListNameKey", stockListItem.listName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The analytics service goes into the inherited dataService field, not a field of this
        // class.
        dataService = AppServiceLocator.getInstance().getAnalyticsService(this);
        activity = this;
        toolbar2 = findViewById(getToolbarResId());
        initToolbar(toolbar2);
        enableHomeAsUp();

        // Without extras every field stays null, and those nulls go straight into
        // StockListFragment.newInstance.
        if (getIntent().getExtras() != null) {
            stockListId = getIntent().getExtras().getInt("stockListIdKey");
            shoppingListId = getIntent().getExtras().getString("stockListShoppingListIdKey");
            supplier = getIntent().getExtras().getString("stockListShoppingSupplier");
            stockListName = getIntent().getExtras().getString("stockListNameKey");
            status = getIntent().getExtras().getString("stockListShoppingStatus");
        }
        // The page title is used as a fallback when the list name is null or empty.
        String title = (stockListName != null && !stockListName.isEmpty()) ? stockListName :
                getResources().getString(R.string.truck_stock_page_title);
        setToolbarTitle(title);

        fragment = StockListFragment.newInstance(stockListId, shoppingListId, supplier, status);
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        replaceFragment(fragmentTransaction, fragment, true, StockListFragment.TAG, R.id.frame_body);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        onDone();
        return true;
    }
    public void onDone() {
        showShare = false;
        // Search is the only item shown here, and barcodeItem is never touched, so it keeps
        // whatever state the parent gave it.
        showSearch = true;
        showCart = false;
        showBarcode = false;

        if (searchItem != null){
            searchItem.setVisible(showSearch);
            // The listener returns false, so taps are not consumed here, and the fragment's
            // bindMenuItem gets the item for its own handling.
            searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return false;
                }
            });
            // fragment is non-null here because onCreate assigns it before the options menu is
            // created.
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
        // Results are only passed on to the parent class.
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
