/*
 * Shows one document inside a DocumentViewingFragment placed in the frame_body container. On first
 * creation, onCreate reads the document URI, page title, stream flag, raw PDF bytes, document name
 * and toolbar flag from the intent extras. It then creates the fragment and copies those values
 * into it before replacing the container. On recreation it reads the same keys back from the saved
 * state and takes the fragment saved by onSaveInstanceState instead of building a new one. The
 * page title and toolbar visibility are applied in both cases, and a granted permission result
 * asks the fragment to share its document.
 */
package com.es.CEdev.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments2.DocumentViewingFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.utils.AppServiceLocator;

/**
 * Activity hosting the document viewing fragment.
 */
public class DocumentViewingActivity extends MainActivity
        implements ResponseListener {

  /**
   * Tag passed to the analytics logger when onCreate finds neither extras nor saved state.
   */
  private static String logTag = "DocumentViewingActivity";
  private Bundle instanceState;
  private Toolbar toolbar;
  private DocumentViewingFragment viewerFragment;
  private Context appContext;
  private Logger logger;
  private FragmentManager fragmentManager;
  private FragmentTransaction fragmentTransaction;
  /**
   * These defaults stay in force when the matching extra is absent. With no extras the title reads
   * "Document Viewer", the URI and name are empty, the stream data is a zero-length array and the
   * toolbar is shown.
   */
  public String documentUri = "";
  public String pageTitle = "Document Viewer";
  public boolean showToolbar = true;
  private String currentTag;
  public boolean loadingFromStream = false;
  public byte[] pdfStreamData = new byte[0];
  public String pdfDocumentName = "";

  @Override protected void onCreate(Bundle savedInstanceState) {
    // Get a hold of our parent's instance variables.
    super.onCreate(savedInstanceState);

    // Setting variables.
    this.activity = this;
    appContext = getApplicationContext();
    instanceState = savedInstanceState;

    // Setting up content view and toolbar.
    toolbar = (Toolbar) findViewById(getToolbarResId());
    initToolbar(toolbar);
    setupDrawer(false);

    // Find the analytics service.
    logger = AppServiceLocator.getInstance().getAnalyticsService(appContext);

    // Extras are read only on a fresh start. When savedInstanceState is non-null the values come
    // from the saved state instead, even if the intent still carries extras.
    if (getIntent().getExtras() != null && !getIntent().getExtras().isEmpty()
            && savedInstanceState == null) {
      // Each string extra is copied only if present, so a missing key keeps the field's default
      // rather than setting it to null.
      if (getIntent().getExtras().getString("documentUri") != null) {
        documentUri = getIntent().getExtras().getString("documentUri");
      }

      if (getIntent().getExtras().getString("documentViewPageTitle") != null) {
        pageTitle = getIntent().getExtras().getString("documentViewPageTitle");
      }
      // A missing boolean extra falls back to false here and to true for the toolbar flag below.
      loadingFromStream = getIntent().getExtras().getBoolean(
              "loadingFromStream", false);
      if (getIntent().getExtras().getByteArray("pdfStreamData") != null) {
        pdfStreamData = getIntent().getExtras().getByteArray("pdfStreamData");
      }

      if (getIntent().getExtras().getString("pdfDocumentName") != null) {
        pdfDocumentName = getIntent().getExtras().getString("pdfDocumentName");
      }

      showToolbar = getIntent().getExtras().getBoolean("documentShowToolbar",
              true);

      // Creating the viewer fragment.
      showSignedInHeader();

      // Show the viewer fragment.
      showViewerFragment(true);
    } else if (savedInstanceState != null) {
      // These keys match the ones written in onSaveInstanceState. Unlike the extras path, a
      // missing key here yields null or false with no fallback default.
      pageTitle = savedInstanceState.getString("documentViewPageTitle");
      documentUri = savedInstanceState.getString("documentUri");

      // The fragment is taken from the saved reference rather than rebuilt, and showViewerFragment
      // is not called on this path.
      viewerFragment = (DocumentViewingFragment) getSupportFragmentManager()
              .getFragment(savedInstanceState, "DocumentViewingFragment");
      loadingFromStream = savedInstanceState.getBoolean("loadingFromStream");
      pdfStreamData = savedInstanceState.getByteArray("pdfStreamData");
      pdfDocumentName = savedInstanceState.getString("pdfDocumentName");
      showToolbar = savedInstanceState.getBoolean("documentShowToolbar");
    } else {
      // Reached when there are no extras and no saved state. The fields keep their defaults and no
      // viewer fragment is created.
      logger.log(logTag, 'e',
              "Document Viewing Activity could not find " + "currentFragment "
                      + "in Intent Extras.");
    }

    // The title is set after the branches, so it uses whichever source filled pageTitle, or the
    // default.
    setToolbarTitle(pageTitle);

    // The toolbar is hidden only when the flag is false. GONE also removes the toolbar's space
    // from the layout.
    if (!showToolbar) {
      toolbar.setVisibility(View.GONE);
    }
  }

  @Override public void onResume() {
    super.onResume();
  }

  @Override public void onPause() {
    super.onPause();
  }

  @Override public void onStop() {
    super.onStop();
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
          @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // An empty result means the request was cancelled.
    if (grantResults.length == 0) {
      return;
    }

    // Only the first grant result is checked. Any value other than PERMISSION_DENIED goes on to
    // share the document through the fragment.
    switch (grantResults[0]) {
      case PackageManager.PERMISSION_DENIED:
        // .. Permission not granted.
        break;
      default:
        viewerFragment.shareDocument();
    }
  }

  /**
   * Saving the activity's state.
   *
   * @param outState The bundle to save state in.
   */
  @Override protected void onSaveInstanceState(Bundle outState) {
    // Saving the activity's state.
    super.onSaveInstanceState(outState);
    // Each key written here is read back in onCreate's restore branch, and the PDF bytes are
    // stored in the bundle as well.
    outState.putString("documentViewPageTitle", pageTitle);
    outState.putString("documentUri", documentUri);
    outState.putBoolean("loadingFromStream", loadingFromStream);
    outState.putByteArray("pdfStreamData", pdfStreamData);
    outState.putString("pdfDocumentName", pdfDocumentName);
    outState.putBoolean("documentShowToolbar", showToolbar);

    // The fragment reference is saved only when one exists, so the restore branch may get null
    // back for it.
    if (viewerFragment != null) {
      getSupportFragmentManager().putFragment(outState,
              "DocumentViewingFragment", viewerFragment);
    }
  }

  @Override public void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Creates the document viewing fragment.
   */
  private void showSignedInHeader() {
    // The fragment is created without arguments. Its fields are filled in by showViewerFragment,
    // which must run after this method.
    viewerFragment = new DocumentViewingFragment();
  }

  /**
   * Method to show the DocumentViewingFragment.
   *
   * @param isSwipe Passed on to the fragment replacement.
   */
  @SuppressLint("CommitTransaction") private void showViewerFragment(
          boolean isSwipe) {
    // Enable the back caret.
    enableHomeAsUp();
    // Get the fragment manager.
    fragmentManager = getSupportFragmentManager();
    // Get the fragment transaction.
    fragmentTransaction = fragmentManager.beginTransaction();
    // Pass the document attributes to the fragment.
    DocumentViewingFragment viewerFragment = this.viewerFragment;
    // The values are copied into the fragment's public fields before the transaction is handed to
    // replaceFragment, so they are set before the fragment is added.
    viewerFragment.documentUri = documentUri;
    viewerFragment.loadingFromStream = loadingFromStream;
    viewerFragment.streamData = pdfStreamData;
    viewerFragment.documentName = pdfDocumentName;
    replaceFragment(fragmentTransaction, viewerFragment, isSwipe,
            "DocumentViewingFragment", R.id.frame_body);
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // onDone runs after the parent's menu setup and hides the cart item there.
    onDone();
    return true;
  }

  public void onDone() {
    // Cart does not show on this activity.
    cartItem.setVisible(false);
  }

  /**
   * Handle instance callbacks here.
   */
  @Override public void resolveColor(String result) {
    String tmptag = result;
    // The callback string is treated as a fragment tag: it is kept in currentTag and used to look
    // up the fragment with that tag.
    currentTag = tmptag;

    Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentTag);

    if (fragment instanceof DocumentViewingFragment) {
    }
  }

  @Override public void onFailure(String message) {
    String tmptag = message;
    // Failure messages are handled the same way, as a tag for the fragment lookup.
    currentTag = tmptag;

    Fragment fragment = getSupportFragmentManager().findFragmentByTag(currentTag);

    if (fragment instanceof DocumentViewingFragment) {
    }
  }

  /**
   * Handle activity callbacks here.
   */
  @Override public void onSignInStateChanged(Boolean isSignedIn) {
    // Currently not in use here.
  }

  // Pops the back stack if it has entries, otherwise falls back to the
  // default behaviour.
  @Override public void onBackPressed() {
    if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
      super.onBackPressed();
    } else {
      fragmentManager.popBackStack();
    }
  }

  @Override protected int getToolbarResId() {
    return R.id.default_toolbar;
  }
}
