/*
 * Runs an entitlement lookup as three fragments that take turns in one frame: a search screen, a
 * results screen and a service history screen. onCreate builds all three, passes any launch bundle
 * to the search fragment and shows it. When resolveColor receives a screen key, it sets the
 * toolbar title and subscribes resultCallback to that fragment's subject; onFailure drops the
 * matching subscription. resultCallback reads the emitted map and routes through showScreen to a
 * freshly built results or service history fragment, whose arguments travel in a Bundle. Back
 * handling depends on the back stack depth and on whether the flow was opened from product search.
 */
package com.es.CEdev.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments2.entitlement.service.ServiceHistoryFragment;
import com.es.CEdev.fragments2.EntitlementResultsFragment;
import com.es.CEdev.fragments2.EntitlementSearchFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.IntentHelper;
import com.es.CEdev.utils.StoragePermissionHelper;

import rx.Subscription;
import rx.functions.Action1;

import java.io.File;
import java.util.Map;

public class WarrantyFragmentActivity extends MainActivity implements ResponseListener {
    private Toolbar toolbar;
    /**
     * Holds this activity for the share listener, which passes it to StoragePermissionHelper.
     */
    private Activity activity6 = this;
    private EntitlementSearchFragment searchFragment;
    private EntitlementResultsFragment resultsFragment;
    private ServiceHistoryFragment serviceHistoryFragment;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    /**
     * entitlementResultSubscription holds the subscription to the search fragment's detailSubject,
     * and entitlementSearchSubscription holds the one to the results fragment's resultSubject.
     * onFailure ends each of them by screen key.
     */
    private Subscription entitlementResultSubscription, entitlementSearchSubscription;
    private MenuItem cancelItem;
    /**
     * Refreshed in onResume from the session manager's first-storage-request flag, then handed to
     * StoragePermissionHelper when share is tapped.
     */
    private boolean shareEnabled;
    /**
     * Read from the launch bundle. When true, back closes this activity and brings SearchActivity
     * forward instead of popping fragments.
     */
    private boolean warrantyFromProductSearch;
    private File shareFile;

    @Override
    @SuppressLint("CommitTransaction")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        hostsFragments = true;
        // initialize toolbar
        toolbar = (Toolbar) findViewById(getToolbarResId());
        initToolbar(toolbar);
        setupDrawer(true);

        dataService = AppServiceLocator.getInstance().getAnalyticsService(this);
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // create fragments
        showSignedInHeader();
        // set activity content
        if (getIntent().getBundleExtra("bundleKey") != null) {
            // showSignedInHeader must already have run, because it creates searchFragment;
            // setArguments below would otherwise be called on null.
            Bundle bundle = getIntent().getBundleExtra("bundleKey");
            warrantyFromProductSearch = bundle.getBoolean("warrantyFromProductSearch");
            // The whole launch bundle, including the warrantyFromProductSearch flag, becomes the
            // search fragment's arguments.
            searchFragment.setArguments(bundle);
        }
        // The search screen uses none of the other arguments, so empty strings are passed and
        // showScreen routes to onDone.
        showScreen("entitlementSearch", "", "", "","");
    }

    // region user interface - main
    private void showScreen(String screen, String entitlementResultObject, String detailManufacturerKey, String serviceDetail,String lastName) {
        // For every screen, entitlementResultObject is the payload. serviceDetail is
        // the service detail text, and only the service history screen uses it.
        if (screen.equalsIgnoreCase("entitlementSearch"))
            onDone();
        else if (screen.equalsIgnoreCase("entitlementResult")) {
            // Screen keys are matched case-insensitively, so "EntitlementResult" would also land
            // here.
            showEntitlementResult(entitlementResultObject, detailManufacturerKey,lastName);
        } else if (screen.equalsIgnoreCase("serviceHistory")) {
            showServiceHistory(entitlementResultObject, serviceDetail, detailManufacturerKey);
        }

    }

    /**
     * Only request code 4 is acted on, and only the first grant result is checked. A grant starts
     * the search fragment's barcode scanner.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an empty result means the request was cancelled
        if (requestCode == 4 && grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED)
            searchFragment.startBarcodeScanner();
    }

    @SuppressLint("CommitTransaction")
    private void onDone() {
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // The same searchFragment instance is reused, so it keeps the launch bundle as its
        // arguments. It is the only screen passed true here, and onBackPressed treats it as the
        // bottom entry.
        replaceFragment(fragmentTransaction, searchFragment, true, "EntitlementSearchFragment", R.id.frame_body);
    }

    @SuppressLint("CommitTransaction")
    private void showEntitlementResult(String entitlementResultObject, String detailManufacturerKey,String lastName) {
        // A new instance on each call gives each result its own arguments rather than reusing the
        // one made in showSignedInHeader.
        resultsFragment = new EntitlementResultsFragment();
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // set activity content
        Bundle bundle = new Bundle();
        bundle.putString("entitlementResultObject", entitlementResultObject);
        bundle.putString("detailManufacturerKey", detailManufacturerKey);
        // The key "sentLastName" is the same one resultCallback reads from the emitted map.
        bundle.putString("sentLastName",lastName);

        resultsFragment.setArguments(bundle);
        // false is passed here where the search screen passes true, and a distinct tag names the
        // results screen.
        replaceFragment(fragmentTransaction, resultsFragment, false, "EntitlementResultsFragment", R.id.frame_body);
    }

    @SuppressLint("CommitTransaction")
    private void showServiceHistory(String entitlementResultObject, String warrantyResultSectionServiceDetail, String detailManufacturerKey) {
        // The toolbar title becomes the service detail text before the history fragment is shown.
        setToolbarTitle(warrantyResultSectionServiceDetail);
        serviceHistoryFragment = new ServiceHistoryFragment();
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("entitlementResultObject", entitlementResultObject);
        bundle.putString("warrantyResultSectionServiceDetail", warrantyResultSectionServiceDetail);
        bundle.putString("detailManufacturerKey", detailManufacturerKey);
        serviceHistoryFragment.setArguments(bundle);
        // The tag differs from the class name; anything that looks this fragment up by tag must
        // use this string.
        replaceFragment(fragmentTransaction, serviceHistoryFragment, false, "EntitlementResultsServiceHistoryDetailFragment", R.id.frame_body);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        finish();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Read again on every resume, so a share tap always uses the latest flag value.
        shareEnabled = AppServiceLocator.getInstance().getSessionManager().isStoragePermissionFirstRequest(this);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Routes one emitted map to the next screen. For example, {"entitlementResult": r,
     * "detailManufacturerKey": k} gives showScreen("entitlementResult", r, k, "", null), where
     * lastName is null because "sentLastName" is absent. "entitlementResult" is checked first, so
     * it wins when both keys are present. A map with neither key does nothing.
     */
    private Action1 resultCallback = new Action1<Map<String, String>>() {
        @Override
        public void call(Map<String, String> extras) {
            String detailManufacturerKey = extras.get("detailManufacturerKey");
            String lastName = extras.get("sentLastName");
            String serviceDetail = "";
            if (extras.containsKey("warrantyResultSectionServiceDetail"))
                serviceDetail = extras.get("warrantyResultSectionServiceDetail");
            if (extras.containsKey("sentLastName"))
                lastName = extras.get("sentLastName");
            if (extras.containsKey("entitlementResult"))
                showScreen("entitlementResult", extras.get("entitlementResult"), detailManufacturerKey, serviceDetail,lastName);
            else if (extras.containsKey("serviceHistory")) {
                showScreen("serviceHistory", extras.get("serviceHistory"), detailManufacturerKey, serviceDetail,lastName);

            }

        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cancel_menu, menu);
        // Items can only be found once the menu has been inflated, so binding comes after inflate.
        bindMenuItems(menu);
        return true;
    }

    private void bindMenuItems(Menu menu) {
        cancelItem = menu.findItem(R.id.cancel_action);
        // The cancel action from the shared menu layout is never shown on this screen.
        cancelItem.setVisible(false);

        cartItem = menu.findItem(R.id.shoppingCart);
        cartItem.setVisible(true);
        cartItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                WarrantyFragmentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Signed-in users get a web view of PUBLIC_DOMAIN_NAME +
                        // "/checkout/cart/", with the login path passed along. Guests are sent to
                        // sign-in.
                        if (WarrantyFragmentActivity.this.sessionManager.getUserType() != UserType.GUEST) {
                            final String PUBLIC_DOMAIN_NAME = AppConfig.PUBLIC_DOMAIN_NAME;
                            final String URL = PUBLIC_DOMAIN_NAME + "/checkout/cart/";
                            IntentHelper.openWebView(WarrantyFragmentActivity.this, URL, "/customer/account/login/?referer=",
                                    "cart webview");
                        } else
                            AppUtils.startAuthentication(WarrantyFragmentActivity.this.activity, "signIn");
                    }
                });
                // Returning false leaves the click unconsumed, so normal menu dispatch still
                // continues after this listener.
                return false;
            }
        });

        shareItem = menu.findItem(R.id.action_share);
        // Share stays hidden until resolveColor receives "entitlementResult" and turns it on.
        shareItem.setVisible(false);
        shareItem.setOnMenuItemClickListener(shareClickListener);
    }

    private MenuItem.OnMenuItemClickListener shareClickListener = new MenuItem.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The permission flag, the file and the localized share title and body are passed on,
            // and the helper handles writing and sharing.
            StoragePermissionHelper.checkAndWriteFile(shareEnabled, activity6, shareFile,
                    getString(R.string.warranty_screen_share_title),
                    getString(R.string.warranty_screen_share_body));
            return false;
        }
    };


    @Override
    public void onBackPressed() {
        // With no entry but the search screen's, back behaves as the default. When the screen was opened from
        // product search, this activity is closed and SearchActivity is brought forward.
        // Otherwise, one fragment is popped.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1 && !warrantyFromProductSearch)
            super.onBackPressed();
        else if (warrantyFromProductSearch) {
            // The activity is finished before SearchActivity starts. CLEAR_TOP with SINGLE_TOP
            // reuses an existing SearchActivity instance in the task rather than stacking a new
            // one.
            finish();
            Intent intent = new Intent(this, SearchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            // Uses the fragmentManager field, which onCreate and every screen switch assign.
            fragmentManager.popBackStack();
        }
    }

    // endregion

    // region container
    private void showSignedInHeader() {
        // All three are created up front. The results and history instances are replaced on each
        // navigation; only the search instance lives for the whole activity.
        searchFragment = new EntitlementSearchFragment();
        resultsFragment = new EntitlementResultsFragment();
        serviceHistoryFragment = new ServiceHistoryFragment();
    }

    @Override
    public void onSignInStateChanged(Boolean isSignIn) {

    }
    // endregion

    //call back method
    @Override
    public void resolveColor(String object) {
        if (object.equals("entitlementSearch")) {
            // Each "entitlementSearch" call subscribes anew and overwrites the stored
            // subscription.
            entitlementResultSubscription = searchFragment.detailSubject.subscribe(resultCallback);
            setToolbarTitle(getResources().getString(R.string.entitlement_search_title));
            showCart = true;
            // shareItem is only set once bindMenuItems runs, so this check covers a call that
            // arrives before the menu exists.
            if (shareItem != null) {
                shareItem.setVisible(false);
            }
        } else if (object.equals("entitlementResult")) {
            setToolbarTitle(getResources().getString(R.string.entitlement_result_title));
            showCart = true;
            showShare = true;
            shareItem.setVisible(true);
            // The results screen's resultSubject feeds the same resultCallback, which leads on to
            // the service history screen.
            entitlementSearchSubscription = resultsFragment.resultSubject.subscribe(resultCallback);

        }
    }

    @Override
    public void onFailure(String object) {
        if (object.equals("entitlementSearch")) {
            // Which subscription is dropped depends on the same screen keys that resolveColor
            // uses.
            entitlementResultSubscription.unsubscribe();
        } else if (object.equals("entitlementResult")) {
            entitlementSearchSubscription.unsubscribe();
        }
    }


    @Override
    protected int getToolbarResId() {
        // MainActivity uses this id to find the toolbar in onCreate.
        return R.id.default_toolbar;
    }
}
