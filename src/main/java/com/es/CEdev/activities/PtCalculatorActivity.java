/*
 * Hosts a pressure/temperature calculator inside MainActivity's toolbar and drawer shell, swapping
 * an input fragment and a refrigerant details fragment in frame_body. resolveColor and onFailure
 * receive a fragment TAG that becomes currentTag, which drives the toolbar title and back
 * navigation. When the input tag arrives, the activity subscribes to the input fragment's
 * detailsClicks. Each Refrigerant it emits is bundled and shown in the details fragment. The
 * options menu shows only share, which sends the selected tab value as plain text.
 */
package com.es.CEdev.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments2.PtCalculatorFragment;
import com.es.CEdev.fragments2.RefrigerantDetailsFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.refrigerant.Refrigerant;

import rx.Subscription;
import rx.functions.Action1;

public class PtCalculatorActivity extends MainActivity implements ResponseListener {
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private String currentTag;
    private PtCalculatorFragment inputFragment;
    private RefrigerantDetailsFragment resultFragment;

    /**
     * For each Refrigerant emitted by the input fragment, it builds a new bundle, empties any old
     * arguments and sets the new ones. It then opens the details fragment and sets the title, for
     * example name "X" gives "X Details".
     */
    Action1<Object> detailsCallback = new Action1<Object>() {
        @Override
        public void call(Object o) {
            Bundle resultBundle = new Bundle();
            Refrigerant refrigerantDetails = (Refrigerant) o;

            resultBundle.putSerializable("refrigerantDetails", refrigerantDetails);
            setToolbarTitle(refrigerantDetails.name + " Details");

            if (resultFragment.getArguments() != null) {
                resultFragment.getArguments().clear();
            }

            resultFragment.setArguments(resultBundle);
            fragmentTransaction = fragmentManager.beginTransaction();
            replaceFragment(fragmentTransaction, resultFragment, false, RefrigerantDetailsFragment.TAG, com.es.Baker.R.id.frame_body);
        }
    };

    private Subscription detailsSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity and toolbar2 are inherited fields and must be set before initToolbar and
        // setupDrawer use them.
        activity = this;
        toolbar2 = (Toolbar) findViewById(getToolbarResId());
        initToolbar(toolbar2);
        setupDrawer(true);

        setToolbarTitle(getResources().getString(com.es.Baker.R.string.pt_calc_header));

        inputFragment = new PtCalculatorFragment();
        resultFragment = new RefrigerantDetailsFragment();

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // The input fragment is shown first; the details fragment is created now but only shown by
        // detailsCallback.
        replaceFragment(fragmentTransaction, inputFragment, true, PtCalculatorFragment.TAG, com.es.Baker.R.id.frame_body);
    }

    @Override
    protected int getToolbarResId() {
        return com.es.Baker.R.id.default_toolbar;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        onDone();
        return true;
    }

    /**
     * Share is sent only when the selected tab value is non-empty, with the refrigerant name as
     * subject. It returns false from the click, and the cart item is hidden.
     */
    public void onDone() {
        showShare = true;
        showSearch = false;
        showCart = false;
        shareItem.setVisible(true);
        shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(inputFragment.getSelectedTabValue().length() > 0) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, inputFragment.getRefrigerantName());
                    sendIntent.putExtra(Intent.EXTRA_TEXT, inputFragment.getSelectedTabValue());
                    sendIntent.setType("text/plain");
                    startActivity(sendIntent);
                }
                return false;
            }
        });
        cartItem.setVisible(false);
    }
    @Override
    public void onSignInStateChanged(Boolean signedIn) {

    }

    /**
     * Each time the input tag arrives it subscribes again, provided detailsClicks exists, and
     * overwrites detailsSubscription.
     */
    @Override
    public void resolveColor(String tag) {
        currentTag = tag;

        if (currentTag.equals(PtCalculatorFragment.TAG)) {
            setToolbarTitle(getResources().getString(com.es.Baker.R.string.pt_calc_header));

            if (inputFragment.detailsClicks != null)
                detailsSubscription = inputFragment.detailsClicks.subscribe(detailsCallback);
        }
        currentTag.equals(RefrigerantDetailsFragment.TAG);
    }

    /**
     * Drops the details subscription when the input tag fails; other tags only update currentTag.
     */
    @Override
    public void onFailure(String tag) {
        currentTag = tag;

        if (currentTag.equals(PtCalculatorFragment.TAG)) {
            detailsSubscription.unsubscribe();
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the input screen closes the activity. Back from details pops it and restores
        // the calculator title. super is not called, so any other tag ignores back.
        if (currentTag.equals(PtCalculatorFragment.TAG)) {
            finish();
        } else if (currentTag.equals(RefrigerantDetailsFragment.TAG)) {
            fragmentManager.popBackStack();
            setToolbarTitle(getResources().getString(com.es.Baker.R.string.pt_calc_header));
        }
    }
}
