/*
 * Runs a part where-used lookup as a search fragment and a detail fragment sharing one frame.
 * onCreate creates both and shows the search fragment as the only back stack entry. When
 * resolveColor receives "WhereUsedFragment", it titles the toolbar and subscribes
 * searchResultCallback to the search fragment's resultSubject. Each emitted PartSearchResponse is
 * given to the detail fragment, which is then shown. onFailure with the same key ends that
 * subscription, and the cart item opens the cart or sign-in depending on user type.
 */
package com.es.CEdev.activities;

import android.annotation.SuppressLint;
import android.content.Context;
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
import com.es.CEdev.fragments.WhereUsedDetailFragment;
import com.es.CEdev.fragments.WhereUsedFragment;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.models.partlookup.PartSearchResponse;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.DefaultAccountNavigator;

import rx.Subscription;
import rx.functions.Action1;

public class WhereUsedActivity extends MainActivity implements ResponseListener {
    private Toolbar toolbar;
    private WhereUsedFragment searchFragment;
    private WhereUsedDetailFragment detailFragment;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private Subscription searchSubscription;

    private MenuItem cancelItem;

    @Override
    @SuppressLint("CommitTransaction")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        hostsFragments = true;
        // initialize toolbar
        toolbar = (Toolbar) findViewById(getToolbarResId());
        initToolbar(toolbar);
        // The up button shows a cancel icon.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.cancel_white);

        dataService = AppServiceLocator.getInstance().getAnalyticsService(this);
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // set activity content
        onDone();
        showFragment("WhereUsedFragment", searchFragment, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // an empty result means the request was cancelled
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED)
            searchFragment.openBarcodeScanner();
    }

    @SuppressLint("CommitTransaction")
    private void showFragment(String tag, BaseFragment fragment, boolean addToStack) {
        // popBackStack is asynchronous, so the count stays fixed during the loop and one pop is
        // queued per existing entry. With 2 entries, for example, two pops are queued, leaving the
        // new fragment as the only entry.
        if (addToStack) {
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                fragmentManager.popBackStack();
            }
        }
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // addToStack is forwarded to replaceFragment. The search screen passes true and the detail
        // screen passes false.
        replaceFragment(fragmentTransaction, fragment, addToStack, tag, R.id.frame_body);
    }

    /**
     * Raw Action1. Anything other than a PartSearchResponse fails the cast. The same
     * detailFragment instance is reused and its data replaced on each result.
     */
    private Action1 searchResultCallback = new Action1() {
        @Override
        public void call(Object o) {

            detailFragment.whereUsedData = (PartSearchResponse) o;
            showFragment("WhereUsedFragmentDetail", detailFragment, false);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cancel_menu, menu);
        bindMenuItems(menu);
        return true;
    }

    private void bindMenuItems(Menu menu) {
        cancelItem = menu.findItem(R.id.cancel_action);
        // The cancel action from the shared menu layout stays hidden here.
        cancelItem.setVisible(false);
        cartItem = menu.findItem(R.id.shoppingCart);
        cartItem.setVisible(true);
        cartItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                WhereUsedActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DefaultAccountNavigator defaultAccountNavigator = new DefaultAccountNavigator();
                        // Signed-in users go to the cart web view and guests go to sign-in, both
                        // through DefaultAccountNavigator.
                        if (WhereUsedActivity.this.sessionManager.getUserType() != UserType.GUEST) {
                            defaultAccountNavigator.openCartWebView((Context) WhereUsedActivity.this.activity);
                        } else
                            defaultAccountNavigator.signIn(WhereUsedActivity.this.activity);
                    }
                });
                // Returning false leaves the click unconsumed for normal menu dispatch.
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity when no entry but the search screen's remains. Otherwise it pops one.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1)
            super.onBackPressed();
        else
            fragmentManager.popBackStack();
    }

    // region container
    private void onDone() {
        // Both fragments are made once and reused for the whole activity.
        searchFragment = new WhereUsedFragment();
        detailFragment = new WhereUsedDetailFragment();
    }

    @Override
    public void onSignInStateChanged(Boolean isSignIn) {

    }
    // endregion

    @Override
    public void resolveColor(String object) {
        if (object.equals("WhereUsedFragment")) {
            setToolbarTitle(getResources().getString(R.string.where_used_search_title));
            // Each call subscribes again and overwrites the stored subscription.
            searchSubscription = searchFragment.resultSubject.subscribe(searchResultCallback);
        }

    }

    @Override
    public void onFailure(String object) {
        if (object.equals("WhereUsedFragment")) {
            // The null check covers a failure reported before resolveColor ever subscribed.
            if (searchSubscription != null)
                searchSubscription.unsubscribe();
        }
    }


    @Override
    protected int getToolbarResId() {
        // MainActivity uses this id to find the toolbar in onCreate.
        return R.id.default_toolbar;
    }
}
