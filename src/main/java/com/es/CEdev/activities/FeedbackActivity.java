package com.es.CEdev.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments2.FeedbackContract;
import com.es.CEdev.fragments2.FeedbackFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.utils.AppServiceLocator;

import rx.functions.Action1;
import rx.Subscription;

import java.util.HashMap;

/**
 * Activity for sending feedback.
 */
public class FeedbackActivity extends MainActivity
        implements FeedbackContract.FeedbackView, ResponseListener {

  private static String logTag = "FeedbackActivity";
  private Context appContext;
  private FeedbackFragment feedbackFragment;
  private FragmentManager fragmentManager;
  private FragmentTransaction fragmentTransaction;
  private int defaultStart;
  private String pageName;
  private String reportedSpecs;
  private String productNumber;
  private Subscription subscription;

  /**
   * Lifecycle method for the activity
   */
  @SuppressLint("CommitTransaction") @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Context for pref manager
    this.appContext = this.getApplicationContext();
    this.activity = this;

    // Read the page details passed in the extras.
    if (this.getIntent().getExtras() != null) {
      Bundle extras = this.getIntent().getExtras();
      // The fallback name is used when the sender omits the page name. DuctulatorActivity sends
      // "Duct Calculator".
      this.pageName = extras.getString("pageComingFromName", "Unknow source");
      this.defaultStart = extras.getInt("pageDefaultStarts", 0);
      // May be null. showGuestHeader turns null into an empty message.
      this.reportedSpecs = extras.getString("reportedSpecs");
      this.productNumber = extras.getString("pageProductNumber", "");
    }

    // Setting up content view and toolbar2.
    toolbar2 = (Toolbar) findViewById(getToolbarResId());
    initToolbar(toolbar2);
    toolbar2.setVisibility(View.VISIBLE);
    setToolbarTitle(getResources().getString(R.string.tools_card_item_feedback));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    //This is how we do our back caret.
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.cancel_white);

    // Disable the cart.
    showCart = false;

    // Set up the drawer.
    setupDrawer(false);

    //Get the fragment manager and begin the transaction.
    fragmentManager = getSupportFragmentManager();
    // The transaction begun here is handed to replaceFragment inside showGuestHeader, so that call
    // must come after this line.
    fragmentTransaction = fragmentManager.beginTransaction();

    showGuestHeader();
  }

  /**
   * Creates and shows the feedback fragment.
   */
  private void showGuestHeader() {
    // Set the default fragment.
    feedbackFragment = new FeedbackFragment();
    // The fragment gets all the intent extras as arguments, and also the parsed values as fields
    // below.
    feedbackFragment.setArguments(getIntent().getExtras());

    feedbackFragment.initialRating = this.defaultStart;

    feedbackFragment.prefilledMessage = this.reportedSpecs == null ? "" : this.reportedSpecs;

    feedbackFragment.productName = this.productNumber;

    replaceFragment(fragmentTransaction, feedbackFragment, true, "FeedbackFragment",
            R.id.frame_body);
  }

  /**
   * Lifecycle method.
   */
  @Override public void onResume() {
    super.onResume();
  }

  /* Subscribes to the fragment's feedback results. */
  @Override public void resolveColor(String result) {
    // Each call stores a new subscription handle, replacing any earlier one. onFailure and
    // resultCallback unsubscribe only the stored handle.
    this.subscription = feedbackFragment.feedbackSubject.subscribe(this.resultCallback);
  }

  /* Stops listening for feedback results. */
  @Override public void onFailure(String message) {
    // The null check covers a failure that arrives before any resolveColor call.
    if(this.subscription != null) {
      this.subscription.unsubscribe();
    }
  }

  @Override public void onSignInStateChanged(Boolean isSignedIn) {
    //No Op
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  @Override public void onDone() {
    // Opens the store page and then finishes this activity.
    setupMessageCenter();
  }

  @Override public void showSignedInHeader() {
    // Closes the feedback screen.
    finish();
  }

  @Override protected int getToolbarResId() {
    return R.id.default_toolbar;
  }

  /**
   * Opens the app store page and finishes.
   */
  private void setupMessageCenter() {
    // Get app store url.
    try {
      // The store URL comes from the session manager. If no app can open it, the fixed web page is
      // opened instead.
      String appStoreUrl =
              AppServiceLocator.getInstance().getSessionManager().getAppMarketUrl(appContext);

      // Open the store page.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl)));
    } catch (ActivityNotFoundException anfe) {
      // No app handles the store link, fall back to the web page.
      startActivity(new Intent(Intent.ACTION_VIEW,
              Uri.parse("https://play.google.com/store/apps/details?id=com.example.app")));
    }

    // Runs whether the first link opened or the fallback was used.
    finish();
  }

  /**
   * Callback receiving the feedback entered in the fragment and submitting it.
   */
  private Action1<Object> resultCallback = new Action1<Object>() {
    // Unsubscribes first, so one subscription delivers at most one submission.
    @SuppressLint("CommitTransaction") @Override public void call(Object objlist) {
      // Unsubscribing from the Observable, since it is done loading.
      subscription.unsubscribe();

      // The result is expected to be a HashMap with "message", "email", "rating" and optionally
      // "user_phone_number".
      HashMap<String, Object> map = (HashMap<String, Object>) objlist;

      // Adding empty = null phone number to request if none given.
      String userPhnNumber = null;
      // The phone number is null only when the key is absent. A key holding null becomes the text
      // "null".
      if (map.containsKey("user_phone_number")) {
        userPhnNumber = String.valueOf(map.get("user_phone_number"));
      }

      // String.valueOf turns a missing message or email into "null". The rating must be a boxed
      // Integer for the int cast to work.
      AppServiceLocator.getInstance()
              .getGiftService(appContext)
              .submitFeedback(String.valueOf(map.get("message")),
                      String.valueOf(map.get("email")), (int) map.get("rating"), pageName,
                      userPhnNumber);
    }
  };
}
