/*
 * Opens one of two duct calculator screens in frame_body, chosen by the type query parameter of
 * the intent's data URI. onCreate sets up the logger before parsing, so parseTypeParam can log a
 * missing URI. openForType then sends "new" to a DuctCalculatorFragment and every other value to a
 * DuctulatorFragment, each with its own toolbar title. Once the options menu is built, onDone
 * shows the FAQ item, which opens the feedback screen, and the terms item, which opens a web page,
 * and it hides the cart.
 */
package com.es.CEdev.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.fragments2.DuctCalculatorFragment;
import com.es.CEdev.fragments2.DuctulatorFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;

/**
 * Activity for the ductulator.
 */
public class DuctulatorActivity extends MainActivity implements ResponseListener {

  private Context appContext;
  public Logger logger;
  private DuctulatorFragment existingFragment;
  private DuctCalculatorFragment newFragment;
  private String currentTag;
  private FragmentManager fragmentManager;
  private FragmentTransaction fragmentTransaction;

  @Override protected void onCreate(Bundle savedInstanceState) {
    this.appContext = this;
    super.onCreate(savedInstanceState);

    // Find the analytics service.
    logger = AppServiceLocator.getInstance().getAnalyticsService(appContext);

    // Setting the instances variables.
    this.activity = this;

    // Setting the toolbar.
    toolbar2 = (Toolbar) findViewById(getToolbarResId());
    initToolbar(toolbar2);
    setupDrawer(true);

    // getData() is null when the activity is started without a URI, and parseTypeParam handles
    // that case.
    Uri data = getIntent().getData();
    String type = parseTypeParam(data);

    openForType(type);
  }

  private String parseTypeParam(Uri data) {
    // The value starts at "existing" so that a null URI still yields the existing calculator. In
    // that case getQueryParameter throws NullPointerException, which is caught and logged.
    String param = "existing";

    try {
      param = data.getQueryParameter("type");
    } catch (NullPointerException e) {
      logger.log("DuctulatorActivity", 'e', e.getMessage(), true);
    }

    // A link without a type parameter opens the existing calculator.
    return param == null ? "existing" : param;
  }

  /**
   * Opens the calculator screen for the given type.
   *
   * @param type The calculator type.
   */
  private void openForType(String type) {
    // For example, a URI ending in ?type=new shows the DuctCalculatorFragment. The values
    // ?type=existing and ?type=other, and a URI with no type at all, all show the
    // DuctulatorFragment.
    switch (type) {
      case "new":
        showGuestHeader();
        break;
      case "existing":
        showSignedInHeader();
        break;
      default:
        showSignedInHeader();
    }
  }

  /**
   * Shows the existing duct calculator.
   */
  private void showSignedInHeader() {
    // The title is taken from string resources and set before the fragment is swapped into
    // frame_body.
    setToolbarTitle(getResources().getString(R.string.existing_ductulator_toolbar_title));
    existingFragment = new DuctulatorFragment();
    fragmentManager = getSupportFragmentManager();
    fragmentTransaction = fragmentManager.beginTransaction();
    replaceFragment(fragmentTransaction, existingFragment, true, DuctulatorFragment.TAG,
            R.id.frame_body);
  }

  /**
   * Shows the new duct calculator.
   */
  private void showGuestHeader() {
    setToolbarTitle(getResources().getString(R.string.new_ductulator_toolbar_title));
    newFragment = new DuctCalculatorFragment();
    // The new calculator gets isExisting set to true and the fixed session id "newDuctTab" before
    // it is added.
    newFragment.isExisting = true;
    newFragment.sessionId = "newDuctTab";

    //Get the fragment manager and begin the transaction.
    fragmentManager = getSupportFragmentManager();
    fragmentTransaction = fragmentManager.beginTransaction();
    replaceFragment(fragmentTransaction, newFragment, true, DuctCalculatorFragment.TAG,
            R.id.frame_body);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // onDone runs after the parent's menu setup so that it can change the visibility and listeners
    // of the menu items.
    onDone();
    return true;
  }

  public void onDone() {
    // Show the faq item, which opens the feedback screen.
    showFaq = true;
    faqItem.setVisible(true);
    faqItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        // The feedback screen reads "Duct Calculator" from pageComingFromName and uses it as the
        // page name it sends with the feedback.
        Intent feedbackActivity = new Intent(getBaseContext(), FeedbackActivity.class);
        feedbackActivity.putExtra("pageComingFromName", "Duct Calculator");
        feedbackActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(feedbackActivity);
        // Returning false leaves the click unconsumed, so the default menu handling still runs.
        return false;
      }
    });

    // Cart not shown on duct calculator.
    showCart = false;
    cartItem.setVisible(false);
    showTerms = true;
    termsItem.setVisible(true);
    termsItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      public boolean onMenuItemClick(MenuItem item) {
        // The terms page name from AppConfig is appended to the fixed FAQ base path and opened
        // through AppUtils.openWebUrl.
        String url = "https://docs.example/web-root/FAQs/" + AppConfig.ductulatorTermsPage;
        AppUtils.openWebUrl(appContext, url, "terms webview");
        return false;
      }
    });
  }

  /**
   * Handle instance callbacks here.
   */
  @Override public void resolveColor(String result) {
    String tmptag = result;
    // Both callbacks only record the received string in currentTag.
    currentTag = tmptag;
  }

  @Override public void onFailure(String message) {
    String tmptag = message;
    currentTag = tmptag;
  }


  @Override public void onSignInStateChanged(Boolean isSignedIn) {
    // We don't care about this here.
  }

  @Override protected int getToolbarResId() {
    return R.id.default_toolbar;
  }
}
