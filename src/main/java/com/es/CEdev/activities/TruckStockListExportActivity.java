/*
 * Shows the export screen for a set of replenishment lists. onCreate takes the lists from the
 * shared nested bundle and the signed-in email from the token service, then showExport sets the
 * title and adds TruckStockListExportFragment unless a rebuilt screen already has it. The menu
 * only turns the cart on, onFailure stores the message in subtitle, and losing sign-in sends the
 * user to the stock landing page.
 */
package com.es.CEdev.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.activities.landingPages.StockPageActivity;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.fragments2.TruckStockListExportFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.IntentHelper;

import java.util.ArrayList;

public class TruckStockListExportActivity extends MainActivity implements ResponseListener {
    private static final String TAG7 = TruckStockListExportActivity.class.toString();
    TruckStockListExportFragment fragment;
    public Logger presenter;
    private Context context;
    private String subtitle;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // context is this activity itself, used later for the services and for the sign-out
        // intent.
        context = this;
        super.onCreate(savedInstanceState);
        presenter = AppServiceLocator.getInstance().getAnalyticsService(context);
        activity = this;
        toolbar2 = findViewById(getToolbarResId());
        initToolbar(toolbar2);
        enableHomeAsUp();
        final Bundle bundle = getIntent().getBundleExtra("commonBundleForAllScanAndStockItems");
        // The empty list is used only when no bundle came with the intent. If the bundle is there
        // but lacks the key, getParcelableArrayList returns null and that null goes to the
        // fragment.
        ArrayList<ReplenishmentList> stockListItems = new ArrayList<ReplenishmentList>();
        if (bundle != null) {
            stockListItems = bundle.getParcelableArrayList("replenishmentStockListItem");
        }
        String email = AppServiceLocator.getInstance().getTokenService(context).getEmail() ;
        showExport(email, stockListItems);
    }

    private void showExport(String email, ArrayList<ReplenishmentList> replenishment) {
        // The title is set before the early return, so a rebuilt screen still gets its title.
        setToolbarTitle(getResources().getString(R.string.truck_stuck_list_export_title));
        // A screen rebuilt by the system already has its export fragment back on the back stack.
        if (getSupportFragmentManager().findFragmentByTag(TruckStockListExportFragment.TAG) != null) return;
        fragment = TruckStockListExportFragment.newInstance(email, replenishment);
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        replaceFragment(fragmentTransaction, fragment, true, TruckStockListExportFragment.TAG , R.id.frame_body);
    }
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        onDone();
        return true;
    }
    public void onDone() {
        // Only the cart is changed, so the other item flags keep the values set by the parent.
        showCart = true;
        cartItem.setVisible(true);
    }
    @Override
    public void resolveColor(final String number) {
        subtitle = number;
    }
    @Override
    public void onFailure(String erroeMessage) {
        // The failure message is kept in subtitle, which is not read in this class.
        subtitle = erroeMessage;
    }
    @Override
    public void onSignInStateChanged(Boolean signedIn) {
        // Only a change to signed-out leads anywhere. It opens StockPageActivity through
        // IntentHelper with the STOCKS landing type.
        if (!signedIn) {
            final Intent intent = new Intent(context, StockPageActivity.class);
            IntentHelper.startLandingIntent(this, LandingType.STOCKS, intent);
        }
    }
    @Override
    protected int getToolbarResId() {
        return R.id.default_toolbar;
    }
}
