package com.es.CEdev.activities;

import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments2.ExpressOrderReviewFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.models.list.Order;
import com.es.CEdev.utils.AppUtils;

/*
ACTIVITY-DESCRiPTION: Activity that displays the fragment for the Express Review Fragment.
 */

public class ExpressOrderDetailsReviewActivity extends MainActivity
    implements ResponseListener {
  private String currentTag;

  //Our fragment manager and transaction.
  private FragmentManager fragmentManager;
  private FragmentTransaction fragmentTransaction;
  private Order orderItem;

  /**
   * Override of onCreate().
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    // Getting a hold of our parent's instance variables.
    super.onCreate(savedInstanceState);
    hostsFragments = true;

    /*
    STEP 1: Getting our toolbar2 into our view.
     */
    toolbar2 = (Toolbar) findViewById(getToolbarResId());
    initToolbar(toolbar2);
    setupDrawer(true);
    setToolbarTitle(this.getResources()
        .getString(R.string.express_orders_detail_review_header_title));

    /*
    STEP 2: Read the bundle holding the order item, using getIntent() and getBundleExtra().
     */
    Bundle bundle = getIntent().getBundleExtra("bundleForExpressOrderItem");

    // With no bundle, orderItem stays null and newInstance receives null.
    if (bundle!=null){
      // Reads the keys written by ExpressOrderDetailsActivity.createIntent.
      orderItem = bundle.getParcelable("expressOrderDetailsItem");
    }

//    Adding a fragment into this activity.
    ExpressOrderReviewFragment newFragment = ExpressOrderReviewFragment.newInstance(orderItem);

//    Creating our fragment manager and transaction.
    fragmentManager = getSupportFragmentManager();
    fragmentTransaction = fragmentManager.beginTransaction();
    // The fragment is added under ExpressOrderReviewFragment.TAG.
    replaceFragment(fragmentTransaction, newFragment, true, ExpressOrderReviewFragment.TAG,
        R.id.frame_body);
  }

  /**
   * Shows the cart menu item.
   */
  public void onDone() {
    // Display the cart.
    showCart = true;
    // This screen keeps the express order item visible.
    cartItem.setVisible(true);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // onDone must run after super.onCreateOptionsMenu, because it uses the menu item prepared
    // there.
    onDone();
    return true;
  }

  /**
   * Handle instance callbacks here.
   */
  @Override public void resolveColor(String result) {
    //Placeholder for if we ever need it here.
  }

  @Override public void onFailure(String message) {
    String tmptag = message;

    // Only the failure message is recorded, as the current tag.
    currentTag = tmptag;
  }

  /**
   * Resume the fragment.
   */
  @Override public void onResume() {
    super.onResume();
    // Runs on every resume with this screen's popup name.
    AppUtils.presentPopup(this, "order details review");
  }

  /**
   * Handle activity callbacks here.
   */
  @Override public void onSignInStateChanged(Boolean isSignedIn) {
    // We don't care about this here.
  }

  /**
   * Gets the toolbar resource id.
   */
  @Override protected int getToolbarResId() {
    return R.id.default_toolbar;
  }
}
