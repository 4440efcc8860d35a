/*
 * Shows either a branch lookup screen (BranchTabsFragment) or a branch details screen
 * (BranchDetailsFragment) in one frame. The first screen comes from a launch deep link ("Map" or
 * "BranchDetails" with a q parameter) or from the "currentFragment" and "branchDetailsId" extras.
 * Later intents can switch screens and pass a parcelled Branch. While resumed, the activity
 * listens to PermissionChecker's subjects, and a result for request code 200 copies the last GPS
 * location into the shared branchSearchParams before the lookup screen is shown again. Both
 * fragments are built once in onCreate and reused.
 */
package com.es.CEdev.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.BranchInformationController;
import com.es.CEdev.fragments2.BranchDetailsFragment;
import com.es.CEdev.fragments2.BranchTabsFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.branch.Branch;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.Callback;
import com.es.CEdev.utils.PermissionChecker;
import com.es.CEdev.utils.ReferralLinks;

import rx.Subscription;
import rx.functions.Action1;

public class BranchInformationActivity extends MainActivity implements ResponseListener, Callback {
    private Logger logger;
    private String currentFragmentTag;
    private Toolbar toolbar;
    /**
     * Wraps runtime permission requests; its three subjects are subscribed in onResume and
     * released in onPause.
     */
    public PermissionChecker permissionHelper;

    private Subscription permissionGrantedSubscription;
    private Subscription permissionDeniedSubscription;
    private Subscription permissionRationaleSubscription;
    private Subscription locationSubscription;

    private Location lastKnownLocation;
    private LocationManager locationManager;

    /**
     * Shared object whose latitude and longitude are filled from the last GPS location; it is also
     * handed to the details fragment as branchRepository.
     */
    public BranchInformationController branchSearchParams;

    public BranchTabsFragment branchLookupFragment;
    public BranchDetailsFragment branchDetailsFragment;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    public String currentFragment;
    /**
     * Defaults to "" so the details fragment still gets an id when neither extras nor a deep link
     * provide one.
     */
    private String branchDetailsId = "";
    /**
     * Last Branch received through onNewIntent.
     */
    Branch branchDetails;
    private Context appContext;

    /**
     * A grantedSubject emission leads to a request for fine location.
     */
    private Action1<Object> grantPermissionListener = new Action1<Object>() {
        @Override
        public void call(Object o) {
            permissionHelper.requestPermission("android.permission.ACCESS_FINE_LOCATION");
        }
    };

    /**
     * Fed by requestSubject: drops any stored location and shows the lookup screen as root.
     */
    private Action1<Object> locationClearedListener = new Action1<Object>() {
        @Override
        public void call(Object o) {
            lastKnownLocation = null;
            showBranchLookup(true);
        }
    };

    /**
     * Fed by deniedSubject, with the same effect as locationClearedListener.
     */
    private Action1<Object> locationDeniedListener = new Action1<Object>() {
        @Override
        public void call(Object o) {
            lastKnownLocation = null;
            showBranchLookup(true);
        }
    };

    @Override
    protected int getToolbarResId() {
        return R.id.default_toolbar;
    }

    @Override
    public void onSignInStateChanged(Boolean isUserSignedIn) {}

    @Override
    public void onFailure(String currentFragmentTag) {}

    @SuppressLint("CommitTransaction")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        appContext = getApplicationContext();
        menuHidden = true;

        toolbar = (Toolbar) findViewById(getToolbarResId());
        initToolbar(toolbar);

        // The drawer is set up only when the token service reports no signed-in user.
        if (!AppServiceLocator.getInstance().getTokenService(appContext).isLoggedIn()) {
            setupDrawer(true);
        }

        logger = AppServiceLocator.getInstance().getAnalyticsService(appContext);
        this.branchSearchParams = AppServiceLocator.getInstance().getCartService(appContext);
        this.permissionHelper = new PermissionChecker(this);
        this.locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);

        // A launch deep link takes priority over extras; otherwise currentFragment and
        // branchDetailsId come from the extras, and each missing one is logged.
        Uri deeplink = getIntent().getData();

        if (ReferralLinks.isLaunchLink(deeplink)) {
            handleDeepLink(deeplink);
        } else if (getIntent().getExtras() == null || getIntent().getExtras().isEmpty()) {
            logger.log("BranchInformationActivity", 'e', "Branch Information Intent Extras were empty.");
        } else {
            if (getIntent().getExtras().getString("currentFragment") != null) {
                currentFragment = getIntent().getExtras().getString("currentFragment");
            } else {
                logger.log("BranchInformationActivity", 'e', "CURRENT_FRAGMENT_KEY empty.");
            }

            if (getIntent().getExtras().getString("branchDetailsId") != null) {
                branchDetailsId = getIntent().getExtras().getString("branchDetailsId");
            } else {
                logger.log("BranchInformationActivity", 'e', "BUNDLE_EXTRA_BRANCH_DETAILS_ID empty.");
            }
        }

        applyToolbarColor();
        // An empty Bundle stands in for missing extras, so the lookup fragment is always built
        // with a Bundle.
        initFragments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        // currentFragment must by now be "branchDetails" or "branchLookup" in any case; any other
        // string is logged and throws IllegalArgumentException. The first screen is shown as root.
        if (currentFragment.equalsIgnoreCase("branchDetails")) {
            showBranchDetails(true, null);
        } else if (currentFragment.equalsIgnoreCase("branchLookup")) {
            showBranchLookup(true);
        } else {
            logger.log("BranchInformationActivity", 'e', "Branch Information fragmentToShow returned unexpected string.");
            throw new IllegalArgumentException("fragmentToShow returned unexpected string");
        }
    }

    private void handleDeepLink(Uri deeplink) {
        // The checks are case-sensitive and "Map" is tested first, so a link containing both opens
        // lookup. An unrecognised link is logged and leaves currentFragment unchanged.
        if (deeplink.toString().contains("Map")) {
            currentFragment = "branchLookup";
        } else if (deeplink.toString().contains("BranchDetails")) {
            // Get branch ID from deep link as a query parameter.
            currentFragment = "branchDetails";

            // The whole URL is lowercased before parsing, so the key "Q" also matches and the id
            // comes out lowercased: "...BranchDetails?q=AB12" gives "ab12".
            String url = deeplink.toString().toLowerCase();
            branchDetailsId = AppUtils.parseQueryString(url).get("q");
        } else {
            logger.log("BranchInformationActivity", 'e', "Unhandled deeplink", true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Permission listeners are attached on every resume and removed in onPause, so they act
        // only while the activity is in the foreground.
        showSignedInHeader();
    }

    @Override
    public void onPause() {
        super.onPause();
        showGuestHeader();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // "branchDetails" shows details for the parcelled "branchDetailsData" Branch, and
        // "branchLookup" shows lookup; both are non-root, so the back stack is cleared first. Any
        // other value still overwrites currentFragment but changes nothing on screen.
        Bundle extras = intent.getExtras();

        if (extras != null) {
            currentFragment = extras.getString("currentFragment");

            if("branchDetails".equalsIgnoreCase(currentFragment)){
                branchDetails = (Branch) extras.getParcelable("branchDetailsData");
                showBranchDetails(false, branchDetails);
            } else if ("branchLookup".equalsIgnoreCase(currentFragment)) {
                showBranchLookup(false);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void resolveColor(String currentFragmentTag) {
        this.currentFragmentTag = currentFragmentTag;
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(this.currentFragmentTag);

        // Both screens get a title through setToolbarTitle and a blank Toolbar title; only the
        // lookup screen reapplies the toolbar colour to its search bar.
        if (currentFragment instanceof BranchTabsFragment) {
            setToolbarTitle(getResources().getString(R.string.bu_lookup_flavor));
            onDone();
            toolbar.setTitle("");
        } else if (currentFragment instanceof BranchDetailsFragment) {
            setToolbarTitle(getResources().getString(R.string.bu_details_flavor));
            toolbar.setTitle("");
        }
    }

    @Override
    public void onDone() {
        // applyToolbarColor returns a colour resource id or null; the search bar is tinted only
        // when an id is returned and the container exists.
        Integer colorResID = applyToolbarColor();

        if (colorResID != null && branchLookupFragment.searchBarContainer != null) {
            branchLookupFragment.searchBarContainer.setBackgroundColor(getResources().getColor(colorResID));
        }
    }

    @Override
    public void onBackPressed() {
        // With an empty back stack the default handling runs; otherwise the top entry is popped.
        if(getSupportFragmentManager().getBackStackEntryCount() == 0) {
            super.onBackPressed();
        } else {
            fragmentManager.popBackStack();
        }
    }

    @SuppressLint("CommitTransaction")
    private void showBranchLookup(boolean isRootFragment) {
        // A non-root display clears the back stack first, while a root display keeps it; the same
        // lookup instance is reused each time.
        if(!isRootFragment) {
            setupMessageCenter();
        }

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        replaceFragment(fragmentTransaction, branchLookupFragment,isRootFragment, "BranchLookupFragment", R.id.frame_body);
    }

    @SuppressLint("CommitTransaction")
    private void showBranchDetails(boolean isRootFragment, Branch branchDetails){
        if(!isRootFragment) {
            setupMessageCenter();
        }

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        // A passed Branch supplies the id. Without one, the id from extras or the deep link is
        // used and branch is set to null.
        String id = (branchDetails == null) ? branchDetailsId : branchDetails.branchId;
        branchDetailsFragment.storeId = id;
        branchDetailsFragment.branch = branchDetails;
        replaceFragment(fragmentTransaction, branchDetailsFragment, isRootFragment, "BranchDetailsFragment", R.id.frame_body);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The helper sees every result first; only request code 200 is handled here.
        this.permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 200:
                // Counts as denied when no result came back, the first result is not granted, or
                // the helper reports the permission missing.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED
                        || !this.permissionHelper.hasPermission(permissions[0])) {
                    lastKnownLocation = null;
                    showBranchLookup(true);
                } else {
                    // May be null when GPS has no stored location; the search coordinates then
                    // keep their previous values.
                    lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                    if (lastKnownLocation != null) {
                        branchSearchParams.latitude = lastKnownLocation.getLatitude();
                        branchSearchParams.longitude = lastKnownLocation.getLongitude();
                    }
                    showBranchLookup(true);
                }

                break;
        }
    }

    private void showSignedInHeader() {
        permissionGrantedSubscription = permissionHelper.grantedSubject.subscribe(grantPermissionListener);
        permissionDeniedSubscription = permissionHelper.requestSubject.subscribe(locationClearedListener);
        permissionRationaleSubscription = permissionHelper.deniedSubject.subscribe(locationDeniedListener);
    }

    /**
     * Called from onPause, after onResume has assigned the three handles; locationSubscription is
     * released only when set.
     */
    private void showGuestHeader() {
        permissionGrantedSubscription.unsubscribe();
        permissionDeniedSubscription.unsubscribe();
        permissionRationaleSubscription.unsubscribe();

        if (locationSubscription != null) {
            locationSubscription.unsubscribe();
        }
    }

    private void setupMessageCenter() {
        // popBackStack is asynchronous, so one pop is queued per entry; this uses the
        // fragmentManager field assigned in onCreate.
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++){
            fragmentManager.popBackStack();
        }
    }

    private void initFragments(Bundle bundle){
        // The details fragment starts with the id known at creation, which showBranchDetails later
        // overwrites.
        branchLookupFragment = BranchTabsFragment.newInstance(bundle);
        branchLookupFragment.filter = this;
        branchDetailsFragment = new BranchDetailsFragment();
        branchDetailsFragment.storeId = branchDetailsId;
        branchDetailsFragment.appState = this;
        branchDetailsFragment.branchRepository = branchSearchParams;
    }
}
