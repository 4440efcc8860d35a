/*
 * Runs the upgrade step. The screen shows a themed image and an online or offline panel, and on
 * Continue it sends user information and makes sure a branch is stored before going home.
 * Connectivity and user-update subscriptions are made in onResume and dropped in onPause. The
 * Continue handler adds its own branch subscriptions, and either a success or an error from the
 * user update calls goToHome, which syncs tags, resets the gift service, starts HomePageActivity
 * and finishes.
 */
package com.es.CEdev.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.es.Baker.R;
import com.es.CEdev.activities.landingPages.HomePageActivity;
import com.es.CEdev.controller.BranchInformationController;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.models.branch.Branch;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.NightModeUtils;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.Locale;

import rx.functions.Action1;
import rx.Subscription;

public class UpgradeActivity extends AppCompatActivity{
    private BranchInformationController viewModel;
    private UserController upgradeRepository;
    private ImageView upgradeImage;
    private Button continueButton;
    private RelativeLayout bodyLayout;
    private Activity activity;

    /**
     * These subscriptions are kept as fields so that onPause and the one-shot handlers can cancel
     * them.
     */
    private Subscription onlineStatusSubscription, userSubscription, errorSubscription, onlineSubscription, branchSubscription;
    private Subscription detailsSubscription, detailsErrorSubscription;
    private RelativeLayout onlineContainer;
    private RelativeLayout offlineContainer;
    private TextView offlineTitle;
    private TextView offlineDescription;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrading_body);

        viewModel = AppServiceLocator.getInstance().getCartService(this);
        upgradeRepository = AppServiceLocator.getInstance().getTokenService(getApplicationContext());

        activity = this;
        upgradeImage =  findViewById(R.id.iv_upgrading_image);
        // bodyLayout must be found before the next line, because getThemeKey paints its
        // background.
        bodyLayout = findViewById(R.id.rl_upgrading_body);

        // getThemeKey both chooses the dark or light image URL and sets the body colour to match.
        AppServiceLocator.getInstance().getResourceManager((Context) this).loadUrl(this, this.getThemeKey().equals(AppConfig.DARK_THEME_KEY) ? AppConfig.upgradeDarkImageUrl : AppConfig.upgradeImageUrl, upgradeImage);

        continueButton = findViewById(R.id.btn_upgrading_continue);
        continueButton.setOnClickListener(continueClickListener);

        onlineContainer = findViewById(R.id.ll_onboarding_upgrade_online_container);
        offlineContainer = findViewById(R.id.rl_onboarding_offline_mode_container);
        offlineTitle = findViewById(R.id.tv_onboarding_offline_title);
        offlineDescription = findViewById(R.id.tv_onboarding_offline_description);

        offlineTitle.setTypeface(RobotoTypefaces.getRegular(this));
        offlineDescription.setTypeface(RobotoTypefaces.getRegular(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtils.presentPopup(this, "ob upgrade user");
        // Subscribing on every resume pairs with the unsubscribing in onPause, so these listeners
        // only live while the screen is in the foreground.
        subscribeUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unsubscribeAll();
    }

    /**
     * Null checks are needed because these two subscriptions exist only after Continue is tapped
     * and no usable branch is saved.
     */
    private void unsubscribeBranchDetails() {
        if (detailsSubscription != null) {
            detailsSubscription.unsubscribe();
        }
        if (detailsErrorSubscription != null) {
            detailsErrorSubscription.unsubscribe();
        }
    }

    /**
     * The initializer captures activity before onCreate sets it, but a click can only come later,
     * by which time the field holds this activity.
     */
    private View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AppServiceLocator.getInstance().getGiftService(activity).refreshGifts();
            String branchId = AppServiceLocator.getInstance().getSessionManager().getMyBranchId(activity);
            AppServiceLocator.getInstance().getGiftService(activity).updateUserPreferredBranch(branchId);
            // The updated install goes to the server as onboarding registered it; the answer, on
            // userIdSuccesses or userIdErrors, leads home.
            upgradeRepository.updateUserInformation(AppServiceLocator.getInstance().getGiftService(activity).getAppId(),
                    AppServiceLocator.getInstance().getGiftService(activity).validateLanguage(Locale.getDefault().getLanguage()),
                    AppUtils.getDisplayVersion(activity), AppUtils.getDeviceName(), "android",
                    AppServiceLocator.getInstance().getAppSettings(activity).isLocationAvailable(), true,
                    upgradeRepository.getStoredUsername(), String.valueOf(AppServiceLocator.getInstance().getGiftService(activity).getUserId()));

            Branch branch = viewModel.getSavedBranchModel();
            // A saved branch counts only if it has an id and both coordinates are non-zero. A
            // latitude of 0, for example, sends the code to the details request instead.
            if (branch != null && branch.branchId != null && branch.latitude != 0 && branch.longitude != 0) {
                loadLocationAndBranch();
            } else {
                // Clearing earlier detail subscriptions first stops repeated taps from stacking
                // handlers.
                unsubscribeBranchDetails();
                // Each handler cancels both subscriptions, so only the first outcome acts. Success
                // just stores the fetched branch, while an error falls back to the nearest-branch
                // lookup.
                detailsSubscription = viewModel.branchDetailsSubject.subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object BranchDetailsData) {
                        unsubscribeBranchDetails();
                        Branch branch = (Branch) BranchDetailsData;
                        viewModel.storeBranch(branch);
                    }
                });
                detailsErrorSubscription = viewModel.branchDetailsErrorSubject.subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object throwable) {
                        unsubscribeBranchDetails();
                        loadLocationAndBranch();
                    }
                });
                viewModel.requestBranchDetails(branchId);
            }
        }
    };

    private void loadLocationAndBranch() {
        // Both outcomes cancel both subscriptions. Only success stores the branch and refreshes
        // user properties, and an error just stops listening.
        onlineSubscription = viewModel.preferredBranchSubject.subscribe(new Action1<Object>() {
            @Override
            public void call(Object branchDetailsResponse) {
                onlineSubscription.unsubscribe();
                branchSubscription.unsubscribe();

                Branch branch = (Branch) branchDetailsResponse;
                viewModel.storeBranch(branch);
                AppServiceLocator.getInstance().getAddressService(activity).setUserProperties();
            }
        });
        branchSubscription = viewModel.preferredBranchErrorSubject.subscribe(new Action1<Object>() {
            @Override
            public void call(Object throwable) {
                onlineSubscription.unsubscribe();
                branchSubscription.unsubscribe();
            }
        });

        // The device's last location replaces the stored coordinates only when one is known.
        Location location = AppServiceLocator.getInstance().getAppSettings(this).getLastLocation();
        if (location != null) {
            viewModel.latitude = location.getLatitude();
            viewModel.longitude = location.getLongitude();
        }
        // Both values are cast straight to double from the settings map. Coordinates in settings
        // win when both are non-zero, so a lat of 0 falls back to the device coordinates.
        double lat = (double) viewModel.getBranchSettings().get("my_branch_lat");
        double lon = (double) viewModel.getBranchSettings().get("my_branch_lon");
        if (lat != 0 && lon != 0){
            //Load branch location from settings
            viewModel.requestNearestBranch(lat, lon);
        } else {
            //Load branch location from device location
            viewModel.requestNearestBranch(viewModel.latitude, viewModel.longitude);
        }
    }

    /**
     * The connectivity stream gives a boolean, and exactly one of the two containers is visible at
     * a time.
     */
    private Action1 onlineStatusAction = new Action1 () {
        @Override
        public void call(Object data) {
            boolean isOnline = (boolean) data;
            if (isOnline) {
                onlineContainer.setVisibility(View.VISIBLE);
                offlineContainer.setVisibility(View.GONE);
            } else {
                onlineContainer.setVisibility(View.GONE);
                offlineContainer.setVisibility(View.VISIBLE);
            }
        }
    };

    private Action1 completeAction = new Action1() {
        @Override
        public void call(Object emptyObj) {
            // A successful user update goes straight home.
            goToHome();
        }
    };

    private Action1 errorAction = new Action1() {
        @Override
        public void call(Object throwableObj) {
            // The failure is logged at level 'e' with its message, and the user still goes home,
            // so an update error never holds the user on this screen.
            Throwable throwable = (Throwable) throwableObj;
            AppServiceLocator.getInstance().getAnalyticsService(activity).log("updateUserInfoFailureHandler/", 'e', throwable.getMessage());
            goToHome();
        }
    };

    private void subscribeUpdates() {
        onlineStatusSubscription = AppServiceLocator.getInstance().getConfigHolder().observeConnectivity(this).subscribe(onlineStatusAction);
        userSubscription = upgradeRepository.userIdSuccesses.subscribe(completeAction);
        errorSubscription = upgradeRepository.userIdErrors.subscribe(errorAction);
    }

    /**
     * Only the connectivity subscription is null-checked. The other two are always set by
     * subscribeUpdates, because onResume always runs before onPause.
     */
    private void unsubscribeAll() {
        if (onlineStatusSubscription != null) {
            onlineStatusSubscription.unsubscribe();
        }
        errorSubscription.unsubscribe();
        userSubscription.unsubscribe();
    }

    private void goToHome() {
        // Tags and user properties are synced before the gift service reset and the start of the
        // home page.
        clearUpgradeSession();
        AppServiceLocator.getInstance().getGiftService(activity).reset();
        Intent intent = new Intent(this.getBaseContext(), HomePageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("landingTypeKey", LandingType.HOME);
        intent.putExtra("bundleKey", bundle);
        startActivityForResult(intent, 0);
        // finish removes this screen from the back stack, so Back from home does not return here.
        finish();
    }

    private void clearUpgradeSession(){
        AppServiceLocator.getInstance().getStoreService((Context) activity).syncUserTags();
        AppServiceLocator.getInstance().getAddressService(activity).setUserProperties();
    }

    /**
     * Besides returning the key, this sets the body background to black or white, so bodyLayout
     * must already be assigned.
     */
    public String getThemeKey() {
        final String themeKey;
        if (NightModeUtils.isNightMode(getApplicationContext())) {
            themeKey = AppConfig.DARK_THEME_KEY;
            bodyLayout.setBackgroundColor(getResources().getColor(R.color.black));
        } else {
            themeKey = AppConfig.LIGHT_THEME_KEY;
            bodyLayout.setBackgroundColor(getResources().getColor(R.color.white));
        }
        return themeKey;
    }
}
