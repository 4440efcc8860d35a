/*
 * Shows the settings screen in frame_body on creation and moves to the notification settings
 * screen when the settings fragment signals a click. Both fragments get this activity's intent
 * extras as arguments. resolveColor, called with the tag of the fragment that was shown, sets the
 * toolbar title. For the settings fragment it also subscribes the click handler that calls onDone.
 */
package com.es.CEdev.activities;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments2.NotificationSettingsFragment;
import com.es.CEdev.fragments2.SettingsFragment;
import com.es.CEdev.fragments3.MainActivity;

import rx.Subscription;
import rx.functions.Action1;

public class SettingPageActivity extends MainActivity implements ResponseListener{

    private static String TAG4 = "SettingPageActivity";

	private SettingsFragment settingsFragment;
	private NotificationSettingsFragment notificationFragment;
	private FragmentManager fragmentManager;
	private FragmentTransaction transaction;
	private Subscription settingsSubscription;
    private String currentFragment;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
        // With menuHidden true, onCreateOptionsMenu inflates no menu, so the toolbar shows no
        // search, cart or barcode items.
        menuHidden = true;

		toolbar2 = findViewById(getToolbarResId());
		initToolbar(toolbar2);
        
        setupDrawer(true);
        
        showSignedInHeader();

	}

    @Override
    public void onResume() {
        super.onResume();
    }

	@SuppressLint("CommitTransaction")
	private void onDone() {
		// Each call creates a new notification fragment and replaces the body content. The
		// settings fragment is passed true for replaceFragment's flag, while this one is passed
		// false.
		notificationFragment = new NotificationSettingsFragment();
		notificationFragment.setArguments(getIntent().getExtras());
		fragmentManager = getSupportFragmentManager();
		transaction = fragmentManager.beginTransaction();
		replaceFragment(transaction, notificationFragment, false, "NotificationFragment", R.id.frame_body);

	}

    @SuppressLint("CommitTransaction")
    private void showSignedInHeader() {
        //give transactions the fragment we want to show
        settingsFragment = new SettingsFragment();
        settingsFragment.setArguments(getIntent().getExtras());
        //transfer to the transaction to show new fragment
        fragmentManager = getSupportFragmentManager();
        transaction = fragmentManager.beginTransaction();
        replaceFragment(transaction, settingsFragment, true, "SettingsFragment", R.id.frame_body);
    }

    //ResponseListeners
    //////////////
    
	@Override
	public void resolveColor(String fragment) {
		currentFragment = fragment;
		if (currentFragment.equals("SettingsFragment")) {
			setToolbarTitle(getResources().getString(R.string.settings));
			// The subscription is made only when the fragment has already created its subject. Any
			// emitted value opens the notification settings screen.
			if (settingsFragment.clickSubject != null) {
                settingsSubscription = settingsFragment.clickSubject.subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object t) {
                        onDone();
                    }
                });
            }
		} else if (currentFragment.equals("NotificationFragment")) {
			setToolbarTitle(getResources().getString(R.string.notification_page_header));
		}
	}
	
	@Override
	public void onFailure(String fragment) {
		currentFragment = fragment;
		if (currentFragment.equals("SettingsFragment")) {
			// Drops the click subscription made in resolveColor for the settings fragment.
			settingsSubscription.unsubscribe();
		}
	}

    @Override
    public void onSignInStateChanged(Boolean signedIn) {
    }

    //Toolbar Menu Methods
    ///////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Menu items are inflated and hidden only when menuHidden is false. Returning true lets
        // the menu, possibly empty, be displayed either way.
        if (!menuHidden) {
            getMenuInflater().inflate(R.menu.options_menu, menu);

            searchItem = menu.findItem(R.id.action_search);
            searchItem.setVisible(false);

            cartItem = menu.findItem(R.id.shoppingCart);
            cartItem.setVisible(false);

            barcodeItem = menu.findItem(R.id.i_barcode_reader);
            barcodeItem.setVisible(false);
        }

        return true;
    }

    @Override
    protected int getToolbarResId() {
        return R.id.default_toolbar;
    }

}
