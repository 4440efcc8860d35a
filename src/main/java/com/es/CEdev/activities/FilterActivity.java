/*
 * Hosts a FilterFragment where the user picks filters, and hands the selection back to the calling
 * activity when the user leaves. onCreate reuses a fragment already restored under
 * FilterFragment.TAG, or otherwise builds a new one from the intent extras. onBackPressed then
 * reads the fragment's selected filters and filtered results. It returns the filters as an
 * activity result and saves the results through the session manager.
 */
package com.es.CEdev.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments.FilterFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.utils.AppServiceLocator;

public class FilterActivity extends MainActivity implements ResponseListener {

  private FilterFragment filterFragment;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Setting up content view and toolbar2.
    toolbar2 = (Toolbar) findViewById(getToolbarResId());
    initToolbar(toolbar2);
    toolbar2.setVisibility(View.VISIBLE);
    setToolbarTitle(getResources().getString(R.string.filter_results));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    //This is how we do our back caret.
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.cancel_white);

    // Disable the cart.
    showCart = false;

    // Set up the drawer.
    setupDrawer(false);

    // After recreation the fragment manager may already hold the fragment. Returning early keeps
    // that fragment and its selections instead of adding a second copy.
    if (savedInstanceState != null) {
      this.filterFragment = (FilterFragment) getSupportFragmentManager()
              .findFragmentByTag(FilterFragment.TAG);
      if (this.filterFragment != null) {
        return;
      }
    }

    this.filterFragment = new FilterFragment();

    // Set the incoming arguments.
    Bundle bundle = getIntent().getExtras();

    // The whole extras bundle becomes the fragment's arguments, and with no extras it gets none.
    if (bundle != null) {
      this.filterFragment.setArguments(bundle);
    }

    replaceFragment(getSupportFragmentManager().beginTransaction(), this.filterFragment, true,
            FilterFragment.TAG, R.id.frame_body);
  }

  @Override public void onBackPressed() {
    // Set up the returned values.
    Intent returnIntent = new Intent();
    Bundle bundle = new Bundle();
    // The selected filters travel in a nested bundle: the caller reads "filterReturn" from the
    // result intent, then "filtersSelected" inside it.
    bundle.putSerializable("filtersSelected", this.filterFragment.selectedFilters);
    // Persist any filtered results for later.
    AppServiceLocator.getInstance().getSessionManager()
            .saveAhriResults(this, this.filterFragment.filteredResults);
    returnIntent.putExtra("filterReturn", bundle);
    // The result is set before super.onBackPressed, so it is already in place if that call
    // finishes the activity.
    setResult(RESULT_OK, returnIntent);
    super.onBackPressed();
  }

  /**
   * Handle activity callbacks here.
   */
  @Override public void onSignInStateChanged(Boolean isSignedIn) {

  }

  /**
   * Handle instance callbacks here.
   */
  @Override public void resolveColor(String result) {

  }

  @Override public void onFailure(String message) {

  }

  @Override protected int getToolbarResId() {
    return R.id.default_toolbar;
  }
}
