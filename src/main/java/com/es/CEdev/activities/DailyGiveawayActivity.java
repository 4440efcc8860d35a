/*
 * Shows either a daily-giveaway profile screen or a prizes screen in frame_body, choosing it from
 * the intent's data URI or from its "currentFragment" extra, with profile as the fallback. Each
 * screen subscribes to a success subject and an error subject on DailyGiveawayController, starts
 * the request, and both callbacks drop both subscriptions. The loaded data is then put in the
 * fragment's arguments and the fragment is swapped in on the UI thread. The static factories build
 * intents that default to the profile and carry NEW_TASK, and a "forceToGoHomeActivity" extra
 * makes the back key open the home page.
 */
package com.es.CEdev.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.activities.landingPages.HomePageActivity;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.DailyGiveawayController;
import com.es.CEdev.fragments2.DailyGiveawayPrizesFragment;
import com.es.CEdev.fragments2.DailyGiveawayProfileFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.models.giveaway.DailyGiveawayProfile;
import com.es.CEdev.models.giveaway.DailyGiveawayPrizesResponse.DailyGiveawayPrizes;
import com.es.CEdev.utils.AppServiceLocator;

import rx.Subscription;
import rx.functions.Action1;

public class DailyGiveawayActivity extends MainActivity
        implements
        ResponseListener {

    /**
     * Null until onCreate picks a screen. showSignedInHeader defaults it to "dg_profile", so it is
     * never null when onCreate compares it.
     */
    private String currentFragment;
    /**
     * Passed to the profile fragment. It comes from the "dailyGiveawayProfileReferalCode" extra or
     * the URI's "q" parameter and stays "" when neither is present.
     */
    private String referralCode = "";
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;
    private DailyGiveawayController giveawayService;
    private DailyGiveawayProfileFragment profileFragment;
    private DailyGiveawayPrizesFragment prizesFragment;
    /**
     * The same object as this activity, used by the callbacks for runOnUiThread and the menu
     * service.
     */
    private Activity hostActivity;

    // Profile
    private Subscription profileLoadSubscription;
    private Subscription profileErrorSubscription;
    // Prizes
    private Subscription prizesLoadSubscription;
    private Subscription prizesErrorSubscription;
    // When set, back press opens the home page instead of returning
    private boolean forceGoHome = false;

    // MARK: Launch
    public static void start(Context context, String inReferralCode) {
        // Launches the profile screen with the given referral code.
        Intent profileIntent = createProfileIntent(context, inReferralCode);
        context.startActivity(profileIntent);
    }

    public static Intent createProfileIntent(
            Context context
            , String inReferralCode) {
        Intent intent = createBaseIntent(context);
        intent.putExtra("dailyGiveawayProfileReferalCode", inReferralCode);
        return intent;
    }

    /**
     * Builds a profile intent whose back key leads to the home page when forceToHome is true.
     */
    public static Intent createForceHomeIntent(Context context
            , boolean forceToHome) {

        Intent intent = createBaseIntent(context);
        intent.putExtra("forceToGoHomeActivity", forceToHome);

        return intent;
    }

    public static Intent createBaseIntent(Context context) {
        // Every factory starts here, so each intent defaults to "dg_profile". NEW_TASK allows
        // starting it from a non-Activity context.
        Intent intent = new Intent(context, DailyGiveawayActivity.class);
        intent.putExtra("currentFragment", "dg_profile");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = this;
        this.hostActivity = this;
        this.menuHidden = false;

        toolbar2 = findViewById(getToolbarResId());
        initToolbar(toolbar2);
        setupDrawer(true);

        fragmentManager = getSupportFragmentManager();
        giveawayService = AppServiceLocator.getInstance().getInventoryService(this);
        profileFragment = new DailyGiveawayProfileFragment();
        prizesFragment = new DailyGiveawayPrizesFragment();

        // Pick the fragment to load from the intent data or extras
        if (getIntent().getData() != null && getIntent().getData().toString().contains("dg_profile")) {
            // The URI checks run in order and the first match wins. Extras are only read when
            // there is no data URI or none of its keywords match, and only that branch reads the
            // referral-code extra.
            currentFragment = "dg_profile";
        } else if (getIntent().getData() != null && getIntent().getData().toString().contains("GiveawayRegistration")) {
            showSignedInHeader();
        } else if (getIntent().getData() != null && getIntent().getData().toString().contains("dg_prizes")) {
            currentFragment = "dg_prizes";
        } else if (getIntent().getExtras() != null && getIntent().getExtras().getString("currentFragment") != null) {
            currentFragment = getIntent().getExtras().getString("currentFragment");
            readReferralCode(getIntent().getExtras());
        }

        // Covers the "GiveawayRegistration" case too, which sets the same default again.
        if (currentFragment == null) {
            showSignedInHeader();
        }
        // Reads the force-home flag from the extras.
        onDone();

        // Initial Load
        if (currentFragment.equalsIgnoreCase("dg_profile")) {
            // "dg_profile" loads the profile and "dg_prizes" loads the prizes. Any other extra
            // value loads nothing.
            showGuestHeader();
        } else if (currentFragment.equalsIgnoreCase("dg_prizes")) {
            setupMessageCenter();
        }
    }

    private void readReferralCode(Bundle bundle) {

        // A missing key keeps the previous referral code, "" by default.
        if(bundle.getString("dailyGiveawayProfileReferalCode") != null) {
            referralCode = bundle.getString("dailyGiveawayProfileReferalCode");
        }
    }

    private void onDone() {

        // A missing key reads as false, so only an explicit true sets forceGoHome, and nothing
        // here clears it.
        if (getIntent().getExtras() != null) {
            boolean intentForceToHome = getIntent().getExtras()
                    .getBoolean("forceToGoHomeActivity");
            if (intentForceToHome) {
                forceGoHome = true;
            }
        }

    }


    // MARK: View Model Logic
    private void showSignedInHeader() {
        // Always selects the profile. A "q" query parameter replaces the referral code, so a URI
        // with q=ABC12 gives "ABC12".
        currentFragment = "dg_profile";
        // extract query data.
        Uri uri = getIntent().getData();

        if (uri != null ){
            String candidateReferralCode = uri.getQueryParameter("q");
            if (candidateReferralCode != null) {
                referralCode = candidateReferralCode;
            }
        }
    }

    private void showGuestHeader() {
        // The field named for loading holds the profileError subscription and the error field
        // holds the profileLoaded one. Both are set before getProfile runs so that neither
        // emission is missed.
        profileLoadSubscription = giveawayService.profileError.subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                profileLoadSubscription.unsubscribe();
                profileErrorSubscription.unsubscribe();
                // On error the stored profile is read off the main thread, and showProfile then
                // switches back to the UI thread for the transaction.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        DailyGiveawayProfile local = giveawayService.getStoredProfile();
                        showProfile(local);
                    }
                }).start();
            }
        });
        profileErrorSubscription = giveawayService.profileLoaded.subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                profileLoadSubscription.unsubscribe();
                profileErrorSubscription.unsubscribe();
                DailyGiveawayProfile local = (DailyGiveawayProfile) o;
                showProfile(local);
            }
        });
        // Identifies the user and app for the profile request, using the gift service.
        String userId = String.valueOf(AppServiceLocator.getInstance().getGiftService(this).getUserId());
        String appId = AppServiceLocator.getInstance().getGiftService(this).getAppId();
        giveawayService.getProfile(userId, appId);
    }

    private void showProfile(DailyGiveawayProfile profile) {
        // Clears earlier arguments and sets a new bundle with the profile and referral code. The
        // transaction is created here but committed inside runOnUiThread, tagged for resolveColor.
        if (profileFragment.getArguments() != null) {
            profileFragment.getArguments().clear();
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("dailyGiveawayProfile", profile);
        bundle.putSerializable("dailyGiveawayProfileReferalCode",referralCode);
        profileFragment.setArguments(bundle);
        fragmentTransaction = fragmentManager.beginTransaction();
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                replaceFragment(fragmentTransaction,
                        profileFragment, true, "DailyGiveawayProfileFragment", R.id.frame_body);
            }
        });
    }

    private void showPrizes(DailyGiveawayPrizes prizes) {
        // Same pattern as showProfile, with the prizes as the only argument.
        if (prizesFragment.getArguments() != null) {
            prizesFragment.getArguments().clear();
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("dailyGiveawayPrizes", prizes);
        prizesFragment.setArguments(bundle);
        fragmentTransaction = fragmentManager.beginTransaction();
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                replaceFragment(fragmentTransaction,
                        prizesFragment, true, "DailyGiveawayPrizesFragment", R.id.frame_body);
            }
        });
    }

    private void setupMessageCenter() {

        // The progress indicator is hidden in both callbacks, but only success opens the prizes
        // screen. After an error nothing is shown in frame_body.
        prizesLoadSubscription = giveawayService.prizeLoaded.subscribe(new Action1() {
            @Override
            public void call(Object o) {
                DailyGiveawayPrizes prize = (DailyGiveawayPrizes) o;
                prizesLoadSubscription.unsubscribe();
                prizesErrorSubscription.unsubscribe();
                AppServiceLocator.getInstance().getMenuService(hostActivity).hide();
                showPrizes(prize);
            }
        });
        prizesErrorSubscription = giveawayService.prizeError.subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                prizesLoadSubscription.unsubscribe();
                prizesErrorSubscription.unsubscribe();
                AppServiceLocator.getInstance().getMenuService(hostActivity).hide();
            }
        });

        // The progress indicator is shown before the request and hidden by the prizeLoaded or
        // prizeError callback.
        AppServiceLocator.getInstance().getMenuService(hostActivity).show(hostActivity);
        giveawayService.getPrize();
    }

    // MARK: Callbacks
    @Override
    public void onFailure(String tag) {

    }

    @Override
    public void onSignInStateChanged(Boolean isSignedIn) {

    }

    @Override
    public void resolveColor(String tag) {
        // Exact, case-sensitive comparison with the tags used in showProfile and showPrizes.
        if (tag.equals("DailyGiveawayProfileFragment")) {
            setToolbarTitle(getResources().getString(R.string.profile_title));
        }
        if (tag.equals("DailyGiveawayPrizesFragment")) {
            setToolbarTitle(getResources().getString(R.string.daily_giveaway_title));
        }
    }

    @Override
    public void onBackPressed() {

        // With forceGoHome set, back opens the home page instead of the default back handling, and
        // this method does not finish the activity.
        if (forceGoHome) {
            HomePageActivity.launch(this);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // Each field is null until its load starts. Unsubscribing here stops a late response from
        // running its callbacks against this destroyed activity.
        if (profileLoadSubscription != null) {
            profileLoadSubscription.unsubscribe();
        }
        if (profileErrorSubscription != null) {
            profileErrorSubscription.unsubscribe();
        }
        if (prizesLoadSubscription != null) {
            prizesLoadSubscription.unsubscribe();
        }
        if (prizesErrorSubscription != null) {
            prizesErrorSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    // MARK: Toolbar
    @Override
    protected int getToolbarResId() {
        return R.id.default_toolbar;
    }
}
