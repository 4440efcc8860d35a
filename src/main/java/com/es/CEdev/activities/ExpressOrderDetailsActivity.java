package com.es.CEdev.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments2.ExpressOrderDetailsFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.models.list.Order;
import com.es.CEdev.utils.AppUtils;

/*
ACTIVITY-DESCRiPTION: Activity that displays the fragment for Express Order Details.
 */

public class ExpressOrderDetailsActivity extends MainActivity implements ResponseListener {
  //Fragment showing the order details.
  private ExpressOrderDetailsFragment detailsFragment;


  //Our fragment manager and transaction.
  private FragmentManager fragmentManager;
  private FragmentTransaction fragmentTransaction;

  /**
   * Creates an intent carrying the express order.
   *
   * @return an intent that has been put with the express order.
   */
  public static Intent createIntent(Context context, Order orderItem) {
    // The order is nested in a bundle under "bundleForExpressOrderItem" and
    // "expressOrderDetailsItem". ExpressOrderDetailsReviewActivity reads the same two keys, so
    // they must not change here alone.
    Intent intent = new Intent(context, ExpressOrderDetailsActivity.class);

    /*
    Wrap the order item in a bundle for the next activity.
     */
    final Bundle bundle = new Bundle();
    // The order travels as a Parcelable, so Order must stay parcelable.
    bundle.putParcelable("expressOrderDetailsItem", orderItem);
    intent.putExtra("bundleForExpressOrderItem", bundle);
    return intent;
  }

  /**
   * Override of onCreate().
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    // Getting a hold of our parent's instance variables.
    super.onCreate(savedInstanceState);

    /*
    STEP 1: Getting our toolbar2 into our view.
     */
    toolbar2 = (Toolbar) findViewById(getToolbarResId());
    initToolbar(toolbar2);
    setupDrawer(true);
    setToolbarTitle(this.getResources().getString(R.string.express_orders_detail_header_title));

    /*
    STEP 2: Read the bundle holding the order item, using getIntent() and getBundleExtra().
     */
    Bundle bundle = getIntent().getBundleExtra("bundleForExpressOrderItem");

//    Adding a fragment into this activity.
    detailsFragment = new ExpressOrderDetailsFragment();

    /*
    STEP 3: Pass the order item to the fragment.
     */
    if (bundle != null) {
      // Without the bundle, the fragment's order field is left as it was when the fragment was
      // constructed.
      detailsFragment.order = bundle.getParcelable("expressOrderDetailsItem");
    }

//    Creating our fragment manager and transaction.
    fragmentManager = getSupportFragmentManager();
    fragmentTransaction = fragmentManager.beginTransaction();
    // The fragment is added under the literal tag "ExpressOrderDetailsFragment".
    replaceFragment(fragmentTransaction, detailsFragment, true, "ExpressOrderDetailsFragment",
        R.id.frame_body);
  }

  @Override @Nullable public View onCreateView(String name, Context context, AttributeSet attrs) {
    return super.onCreateView(name, context, attrs);
  }

  @Override public void onBackPressed() {
    // Finishes the activity directly instead of going through the default back handling.
    finish();
  }

  /**
   * Override of onResume.
   */
  @Override public void onResume() {
    super.onResume();
    // Runs on every resume, not just the first, using this screen's popup name.
    AppUtils.presentPopup(this, "order details");
  }

  /**
   * Gets the toolbar resource id.
   */
  @Override protected int getToolbarResId() {
    return R.id.default_toolbar;
  }

  /**
   * Handle activity callbacks here.
   */
  @Override public void onSignInStateChanged(Boolean isSignedIn) {
    //Placeholder for if we ever need it here.
  }

  /**
   * Handle instance callbacks here.
   */
  @Override public void resolveColor(String result) {
    //Placeholder for if we ever need it here.
  }

  @Override public void onFailure(String message) {
    //Placeholder for if we ever need it here.
  }
}
