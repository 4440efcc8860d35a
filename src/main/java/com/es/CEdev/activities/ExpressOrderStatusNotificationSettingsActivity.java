package com.es.CEdev.activities;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments2.OrderStatusNotificationFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.utils.AppUtils;

/**
 * Hosts the order status notification settings fragment, with the express order menu item shown.
 */
public class ExpressOrderStatusNotificationSettingsActivity extends MainActivity
        implements ResponseListener {

    private OrderStatusNotificationFragment settingsFragment;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    /**
     * Override of onCreate().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Getting a hold of our parent's instance variables.
        super.onCreate(savedInstanceState);
        hostsFragments = true;

        /* Getting our toolbar2 into our view. */
        toolbar2 = (Toolbar) findViewById(getToolbarResId());
        initToolbar(toolbar2);
        setupDrawer(true);
        // Uses the same title string as ExpressOrderDetailsReviewActivity, so changing that string
        // affects both screens.
        setToolbarTitle(this.getResources().getString(R.string.express_orders_detail_review_header_title));

        // Adding a fragment into this activity.
        settingsFragment = OrderStatusNotificationFragment.newInstance();

        // Creating our fragment manager and transaction.
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        replaceFragment(fragmentTransaction,
                settingsFragment,
                true,
                OrderStatusNotificationFragment.TAG,
                R.id.frame_body);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Called after super.onCreateOptionsMenu, because onDone uses the menu item set up there.
        onDone();
        return true;
    }

    /**
     * Shows the cart menu item.
     */
    public void onDone() {
        // Display the cart.
        showCart = true;
        // Shows the express order menu item on this screen.
        cartItem.setVisible(true);
    }

    /**
     * Resume the fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume with this screen's popup name.
        AppUtils.presentPopup(this, "order status notification");
    }

    /**
     * Handle activity callbacks here.
     */
    @Override
    public void onSignInStateChanged(Boolean isSignedIn) {
        // We don't care about this here.
    }

    /**
     * Handle instance callbacks here.
     */
    @Override
    public void resolveColor(String result) {
        //Placeholder for if we ever need it here.
    }

    @Override
    public void onFailure(String message) {
        //Placeholder for if we ever need it here.
    }

    /**
     * Gets the toolbar resource id.
     */
    @Override
    protected int getToolbarResId() {
        return R.id.default_toolbar;
    }

}
