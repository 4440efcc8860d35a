/*
 * Runs a three-step onboarding pager: an intro page, a location page that either asks for GPS
 * permission or falls back to postal-code entry, and a notifications page whose continue button
 * posts the new user's info. currentStep records which step the shared continue and skip buttons
 * act on. The show*Page methods move the pager and currentStep together, so the visible page and
 * the step never drift apart. A coordinate, from GPS or a geocoded postal code, is turned into a
 * nearest branch through Rx subjects on shared controllers; its id is kept in locationId and later
 * sent as the preferred branch. Each callback after posting user info ends in goHome.
 */
package com.es.CEdev.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.es.Baker.R;
import com.es.CEdev.activities.landingPages.HomePageActivity;
import com.es.CEdev.adapters.OnboardingPagerAdapter;
import com.es.CEdev.controller.BranchInformationController;
import com.es.CEdev.controller.ContractorAssistController;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.enums.OnboardStep;
import com.es.CEdev.enums.Region;
import com.es.CEdev.fragments.OnboardingPageFragment;
import com.es.CEdev.models.branch.Branch;
import com.es.CEdev.models.geocode.GeocodeResult.GeocodeResultItem;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.CustomLocationManager;
import com.es.CEdev.utils.PermissionChecker;
import com.es.CEdev.utils.RobotoTypefaces;
import com.google.android.material.tabs.TabLayout;

import rx.Subscription;
import rx.functions.Action1;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OnboardActivity extends AppCompatActivity {

    /**
     * Same object as this, kept so anonymous listeners and the background thread can reach the
     * activity without referring to the inner object.
     */
    private Activity hostActivity;
    private OnboardingPagerAdapter pagerAdapter;

    private CustomLocationManager onboardingTracker;
    private PermissionChecker permissionHelper;
    /**
     * Coordinates from whichever path ran last, GPS or geocoded postal code;
     * sendOnboardingAnalytics derives the default country from them, so they stay 0.0 when neither
     * path set a location.
     */
    private double longitude, latitude;

    /**
     * Set only in onPermissionGranted, before requestLocation reads it; without it requestLocation
     * subscribes but never asks for a branch.
     */
    boolean permissionGranted = false;
    /**
     * Starts at FIRST_PAGE to match pager position 0; changed only by showLocationPage,
     * showZipPage and showNotificationsPage.
     */
    OnboardStep currentStep = OnboardStep.FIRST_PAGE;

    EditText zipCodeInput;
    Button continueButton, skipButton;
    private LinearLayout onlineContainer;
    private RelativeLayout offlineContainer;
    private TextView offlineTitle, offlineDescription;
    private TabLayout tabDots;
    private ViewPager pager;
    private LinearLayout errorContainer;
    private ImageButton errorCloseButton;
    private TextView errorMessage;
    private EntitlementWaitingPopup loaderView;
    private UserController onboardingRepository;
    private BranchInformationController locationRepository;
    /**
     * Reassigned by both requestLocation and applyLocation; both branch callbacks unsubscribe the
     * pair on the first answer of either kind, so each lookup is handled once.
     */
    private Subscription zipLookupSubscription, zipErrorSubscription;
    private ContractorAssistController userSession;
    private Subscription permissionSubscription;
    private Subscription notificationSubscription;
    private Subscription locationSubscription;
    /**
     * Branch id to send as the preferred branch: a real id from zipLookupCallback, "-1" when
     * clearLocation or zipErrorCallback ran, or null if no location step finished.
     */
    private String locationId;

    /**
     * Receives a Boolean connectivity value: true shows the online layout and hides the offline
     * one, false does the reverse.
     */
    private Action1 locationUpdateCallback = new Action1() {
        @Override
        public void call(Object o) {
            if ((Boolean) o) {
                onlineContainer.setVisibility(View.VISIBLE);
                offlineContainer.setVisibility(View.GONE);
            } else {
                onlineContainer.setVisibility(View.GONE);
                offlineContainer.setVisibility(View.VISIBLE);
            }
        }
    };

    private void subscribeLocation() {
        // Attached in onResume and detached in onPause, so connectivity changes reach the views
        // only while the activity is in the foreground.
        locationSubscription = AppServiceLocator.getInstance().getConfigHolder().observeConnectivity(this).subscribe(locationUpdateCallback);
    }

    private void unsubscribeLocation() {
        // Guards the case where onPause runs before any subscription was made.
        if (locationSubscription != null) {
            locationSubscription.unsubscribe();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.onboarding_body);

        hostActivity = this;

        // The same getAppSettings object is fetched again later to start and stop location updates
        // and to reach its subjects; this copy is used by the settings-satisfied callback.
        onboardingTracker = AppServiceLocator.getInstance().getAppSettings(this);
        permissionHelper = new PermissionChecker(this);
        loaderView = AppServiceLocator.getInstance().getMenuService(this);

        onboardingRepository = AppServiceLocator.getInstance().getTokenService(this);
        locationRepository = AppServiceLocator.getInstance().getCartService(this);
        userSession = AppServiceLocator.getInstance().getGiftService(this);

        bindViews(); //binding text fields to make them interactable

        pagerAdapter = new OnboardingPagerAdapter(this, getSupportFragmentManager());

        tabDots = (TabLayout) findViewById(R.id.tl_tabdots_onboarding); //set up tab navigator
        pager = (ViewPager) findViewById(R.id.vp_pager_onboarding); //pager hosting the onboarding pages

        pager.setAdapter(pagerAdapter); //binding pager to our adapter

        //disable page scrolling with dummy touch listener
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        tabDots.setupWithViewPager(pager); //linking pager and tabs

        AppServiceLocator.getInstance().getSessionManager().saveAuthLandingFirstTime(this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, not only on first creation.
        AppUtils.presentPopup(this, "ob overview");

        subscribeLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();

        unsubscribeLocation();
    }

    @Override
    protected void onStop() {
        super.onStop(); //must call superclass first

        // Stops the updates started by onPermissionGranted or by the settings-satisfied callback,
        // so the location provider is not left running after the screen is gone.
        AppServiceLocator.getInstance().getAppSettings(this).stopLocationUpdates();

        // Both subscriptions are made together in showLocationPage, so both are null until the
        // location page has been shown.
        if (permissionSubscription != null && notificationSubscription != null) {
            permissionSubscription.unsubscribe(); //if pager is open but activity stopped, unsub from subject
            notificationSubscription.unsubscribe();
        }
    }

    //permission feedback handler, called when permissions requested calls another function
    @Override
    public void onRequestPermissionsResult(int requestCode, final String permissions[], final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array or a denial of the first permission, which is ACCESS_FINE_LOCATION
        // in both requests, sends the user to postal-code entry. The request code is not checked.
        if (grantResults == null || grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
            showZipPage(); //not pass, show zip field
        } else {
            onPermissionGranted(); //pass, update GPS things
        }
    }

    /**
     * Order matters: updates start, then the flag is set, because requestLocation only asks for a
     * branch when permissionGranted is already true.
     */
    private void onPermissionGranted() { //once permission granted, update GPS
        AppServiceLocator.getInstance().getAppSettings(this).startLocationUpdates();

        permissionGranted = true; //GPS on
        requestLocation(); //gets geolocation data
        showNotificationsPage(); //continue to next page
    }

    /**
     * Subscribes to the branch answer and error subjects before making the request, so an answer
     * that arrives quickly is not missed. If there is no last known location, it drops both
     * subscriptions and clears the branch, which leaves locationId at "-1".
     */
    private void requestLocation() { //grabs coord data
        zipLookupSubscription = locationRepository.preferredBranchSubject.subscribe(zipLookupCallback);
        zipErrorSubscription = locationRepository.preferredBranchErrorSubject.subscribe(zipErrorCallback);

        if (permissionGranted) {
            Location currentLocation = AppServiceLocator.getInstance().getAppSettings(this).getLastLocation();
            if (currentLocation != null) {
                latitude = currentLocation.getLatitude();
                longitude = currentLocation.getLongitude();

                // The fixed "BK" is compared with region names. If it matches CE, "1HOM" goes in
                // the fourth argument. Otherwise, if it matches HM, "1HOM" goes in the third. With
                // no match, both are null.
                if ("BK".equalsIgnoreCase(Region.CE.toString())) {
                    locationRepository.requestNearestBranchExcluding(latitude, longitude, null, "1HOM");
                } else {
                    String excludedBranch = null;
                    if ("BK".equalsIgnoreCase(Region.HM.toString())) {
                        excludedBranch = "1HOM";
                    }
                    locationRepository.requestNearestBranchExcluding(latitude, longitude, excludedBranch, null);
                }
            } else {
                zipLookupSubscription.unsubscribe();
                zipErrorSubscription.unsubscribe();
                clearLocation();
            }
        }
    }

    /**
     * Postal-code path: it subscribes the same branch callbacks as the GPS path, and it also
     * stores the coordinates on the controller before asking for the nearest branch.
     */
    private void applyLocation(double lat, double lng) {
        zipLookupSubscription = locationRepository.preferredBranchSubject.subscribe(zipLookupCallback);
        zipErrorSubscription = locationRepository.preferredBranchErrorSubject.subscribe(zipErrorCallback);

        latitude = lat;
        longitude = lng;

        locationRepository.latitude = latitude;
        locationRepository.longitude = longitude;
        locationRepository.requestNearestBranch(latitude, longitude);
    }

    private void advancePage() { //shift to next pager fragment
        // Moves exactly one page with a smooth scroll. Position 0 goes to 1 on showLocationPage,
        // and 1 goes to 2 on showNotificationsPage. showZipPage does not move, because it rewrites
        // page 1 in place.
        pager.setCurrentItem(pager.getCurrentItem() + 1, true);
    }

    private View.OnClickListener skipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onSkipClicked();
        }
    };

    /**
     * Skip on the intro goes to the location page. On the GPS page it falls back to postal-code
     * entry. On the postal-code page it records no branch and goes on to notifications. On
     * THIRD_PAGE skip is hidden and does nothing.
     */
    private void onSkipClicked() {
        if (currentStep.equals(OnboardStep.FIRST_PAGE)) { //skip from 1st go to 2nd, skip shows btn only on 2nd frag
            showLocationPage();
        } else if (currentStep.equals(OnboardStep.SECOND_PAGE_GPS)) {
            showZipPage();
        } else if (currentStep.equals(OnboardStep.SECOND_PAGE_ZIPCODE)) {
            clearLocation();
            showNotificationsPage();
        }
    }

    private void clearLocation() {
        locationRepository.clearBranch();

        // "-1" is the value later sent as the preferred branch when none was chosen.
        locationId = "-1"; //if no location selected, set to -1
    }

    private View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onContinueClicked();
        }
    };

    private void onContinueClicked() { //based on page, on clicking continue, do different
        switch (currentStep) {
            case FIRST_PAGE:
                showLocationPage();
                break;
            case SECOND_PAGE_GPS:
                requestLocationPermission();
                break;
            case SECOND_PAGE_ZIPCODE:
                // Example: "12345" passes and the geocode lookup starts. The page then advances at
                // once without waiting, so locationId is filled in later by the asynchronous
                // callbacks.
                if (isValidPostalCode(zipCodeInput.getText().toString())) {
                    lookupZip(zipCodeInput.getText().toString()); //try to find location based on zip code
                    showNotificationsPage(); //then new page
                } else {
                    showError(getResources().getString(R.string.error_invalid_postal_short)); //or show error
                }
                break;
            case THIRD_PAGE: //post user info, then go to landing page
                // The loader is shown, and both subscriptions are made before the thread starts,
                // so the success or error signal cannot arrive unobserved.
                showLoader();

                profileSubscription = onboardingRepository.postUserInfoSuccesses.subscribe(profileLoadedCallback);
                profileErrorSubscription = onboardingRepository.postUserInfoErrors.subscribe(profileErrorCallback);

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs off the UI thread; sends the stored username together with whether
                        // location is currently available.
                        boolean locationEnabled = AppServiceLocator.getInstance().getAppSettings(hostActivity).isLocationAvailable();

                        onboardingRepository.postNewUserInfo(onboardingRepository.getStoredUsername(), locationEnabled);
                    }
                });
                thread.start();
                break;
            default: //any other step, go home
                goHome();
                break;
        }
    }

    private Subscription profileSubscription, profileErrorSubscription;
    /**
     * Handles the first success only, by unsubscribing both. It then subscribes to the
     * branch-update answers before requesting the update, so the reply reaches a listener that
     * will open home. Analytics is sent right after the request, without waiting for its answer.
     */
    private Action1<Object> profileLoadedCallback = new Action1<Object>() {

        @SuppressLint("CommitTransaction")
        @Override
        public void call(Object o) {
            profileSubscription.unsubscribe();
            profileErrorSubscription.unsubscribe();

            locationSuccessSubscription = userSession.branchUpdateSubject.subscribe(locationErrorCallback);
            locationErrorSubscription = userSession.branchUpdateErrorSubject.subscribe(locationFailCallback);

            // If neither the GPS nor the zip path set locationId, "-1" is sent as no branch.
            userSession.updateUserPreferredBranch(locationId != null ? locationId : "-1");

            sendOnboardingAnalytics();
        }
    };

    /**
     * The device language, for example "fr", is passed through validateLanguage. The country is
     * derived from latitude and longitude, which are both 0.0 if no location was set.
     */
    private void sendOnboardingAnalytics() {
        String deviceLanguage = Locale.getDefault().getLanguage();
        String systemDefaultLanguage = userSession.validateLanguage(deviceLanguage);

        String systemDefaultCountry = AppUtils.getDefaultCountry(latitude, longitude);
        int userId = userSession.getUserId();
        String smartPhoneId = userSession.getAppId();

        userSession.storeApplicationSettings(userId, smartPhoneId, systemDefaultLanguage, systemDefaultCountry);
    }

    /**
     * On a failed post, it goes straight home and skips the branch update and the analytics.
     */
    private Action1<Object> profileErrorCallback = new Action1<Object>() {
        @SuppressLint("CommitTransaction")
        @Override
        public void call(Object o) {
            profileSubscription.unsubscribe();
            profileErrorSubscription.unsubscribe();

            goHome();
        }
    };

    private Subscription locationSuccessSubscription, locationErrorSubscription;
    /**
     * Failure of the branch update drops both subscriptions and still opens home.
     */
    private Action1<Object> locationFailCallback = new Action1<Object>() {
        @SuppressLint("CommitTransaction")
        @Override
        public void call(Object o) {
            locationSuccessSubscription.unsubscribe();
            locationErrorSubscription.unsubscribe();

            goHome();
        }
    };

    /**
     * Despite its name, it is attached to branchUpdateSubject, the success stream, so home opens
     * whether the branch update succeeds or fails.
     */
    private Action1<Object> locationErrorCallback = new Action1<Object>() {
        @SuppressLint("CommitTransaction")
        @Override
        public void call(Object o) {
            locationSuccessSubscription.unsubscribe();
            locationErrorSubscription.unsubscribe();

            goHome();
        }
    };

    private void showLocationPage() {
        // Whenever the settings object emits on permissionSubject, the location permissions are
        // requested again.
        permissionSubscription = AppServiceLocator.getInstance().getAppSettings(hostActivity).permissionSubject.subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                permissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION); //requesting permission from user
            }
        });

        AppUtils.presentPopup(this, "ob location services");

        advancePage();

        skipButton.setVisibility(View.VISIBLE); //show skip button to chose not to share location

        // From here continue means "ask for GPS permission" (SECOND_PAGE_GPS) rather than "next
        // page".
        continueButton.setText(getResources().getString(R.string.button_onboarding_allow)); //set text allow instead of continue

        currentStep = OnboardStep.SECOND_PAGE_GPS; //current page is this, and clicking continue will do GPS permissions

        // Location updates start once the settings object reports that its settings are satisfied.
        notificationSubscription = AppServiceLocator.getInstance().getAppSettings(hostActivity).settingsSatisfiedSubject.subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                onboardingTracker.startLocationUpdates();
            }
        });
    }

    /**
     * Reached from GPS granted, postal code submitted, or postal code skipped. It hides the zip
     * field, restores the plain continue label and hides skip, because THIRD_PAGE only posts and
     * leaves.
     */
    private void showNotificationsPage() {
        AppUtils.presentPopup(this, "ob push notifications");

        advancePage();

        currentStep = OnboardStep.THIRD_PAGE;//final page, continue will close and go home

        zipCodeInput.setVisibility(View.GONE);

        continueButton.setVisibility(View.VISIBLE);
        continueButton.setText(getResources().getString(R.string.button_continue));

        skipButton.setVisibility(View.GONE);
    }

    /**
     * Reached from a denied permission or skip on the GPS page. It does not advance; instead it
     * rewrites the second page of the adapter (index 1) with a new image and text, so
     * pagerAdapter.pages must already hold that fragment.
     */
    private void showZipPage() { //image, text, input changes for local
        AppUtils.presentPopup(this, "ob location services zip");

        OnboardingPageFragment secondPage = pagerAdapter.pages.get(1);
        secondPage.setImage(R.drawable.onboard_img_4);
        secondPage.setDescription(getResources().getString(R.string.text_onboarding_second_alternative_information));

        currentStep = OnboardStep.SECOND_PAGE_ZIPCODE; //zip entry page

        skipButton.setText(getResources().getString(R.string.button_onboarding_skip_));
        skipButton.setVisibility(View.VISIBLE);

        zipCodeInput.setVisibility(View.VISIBLE);

        continueButton.setText(getResources().getString(R.string.button_onboarding_submit));
    }

    /**
     * User has provided a postal code. Geocodes it and looks up the nearest branch for its coordinates.
     *
     * @param code postal code entered by the user
     */

    private void lookupZip(String code) {
        //getting geolocation data based on zip code (this lookup's answer only: a later lookup elsewhere is not this screen's)
        AppServiceLocator.getInstance().getProductService(this).geocodeResult.takeUntil(AppServiceLocator.getInstance().getProductService(this).geocodeError).take(1).subscribe(new Action1() {

            @Override
            public void call(Object obj) {
                applyResult((GeocodeResultItem) obj);
            }

            public void applyResult(GeocodeResultItem result) {
                // Any missing link from result to latitude or longitude counts as no location, and
                // locationId becomes "-1".
                if (result == null ||
                        result.geometry == null ||
                        result.geometry.location == null ||
                        result.geometry.location.lat == null ||
                        result.geometry.location.lng == null) {

                    clearLocation();

                } else {
                    applyLocation(result.geometry.location.lat.doubleValue(), result.geometry.location.lng.doubleValue());
                }
            }
        });

        // Mirrors the result listener: takeUntil stops it when a result arrives, and take(1) ends
        // it after one error. So whichever answer comes first is the only one acted on, and both
        // listeners finish.
        AppServiceLocator.getInstance().getProductService(this).geocodeError.takeUntil(AppServiceLocator.getInstance().getProductService(this).geocodeResult).take(1).subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                clearLocation();
            }
        });

        // Issued only after both listeners are attached, so an answer that comes back quickly is
        // still caught.
        AppServiceLocator.getInstance().getProductService(this).searchAddressForLatLong(code); //start the geocode request

    }

    /**
     * Handles the nearest-branch answer for both the GPS and postal-code paths. A null branch
     * leaves locationId unchanged. User properties are set in either case.
     */
    private Action1<Object> zipLookupCallback = new Action1<Object>() {
        @SuppressLint("CommitTransaction")
        @Override
        public void call(Object o) {
            zipLookupSubscription.unsubscribe();
            zipErrorSubscription.unsubscribe();

            Branch branch = (Branch) o;
            if (o != null) {
                Branch result = branch;
                locationId = result.branchId;
                locationRepository.storeBranch(result);
            }
            AppServiceLocator.getInstance().getAddressService(hostActivity).setUserProperties();
        }
    };

    /**
     * No branch was found, so "-1" is later sent as the preferred branch.
     */
    private Action1<Object> zipErrorCallback = new Action1<Object>() {
        @SuppressLint("CommitTransaction")
        @Override
        public void call(Object o) {
            zipLookupSubscription.unsubscribe();
            zipErrorSubscription.unsubscribe();
            locationId = "-1"; //no branch found, set location id to invalid
        }
    };

    private void requestLocationPermission() {
        // Only the fine permission is checked. If it is already held, the system dialog is
        // skipped; otherwise the answer arrives in onRequestPermissionsResult.
        if (permissionHelper.hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            onPermissionGranted();
        } else {
            permissionHelper.requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    /**
     * Resets and syncs services, then opens home with the HOME landing type. The clear-task flags
     * remove onboarding from the back stack, so back from home cannot return here.
     */
    private void goHome() {
        AppServiceLocator.getInstance().getGiftService(hostActivity).reset();
        AppServiceLocator.getInstance().getStoreService(hostActivity).syncUserTags();

        final Intent intent = new Intent(getBaseContext(), HomePageActivity.class);

        //tells the home page which landing to show
        Bundle bundlePass = new Bundle();
        bundlePass.putSerializable("landingTypeKey", LandingType.HOME);

        intent.putExtra("bundleKey", bundlePass); //putting extra data into intent

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityForResult(intent, 0);
    }

    private boolean isValidPostalCode(String postalCode) {
        // Example: "12345" and "12345-6789" match the first branch. "K1A 0B1" matches the second:
        // a letter from the set, a digit, a letter, optional spaces, then digit, letter, digit.
        // Lowercase letters and "1234" fail.
        Pattern pattern = Pattern.compile("(^\\d{5}(-\\d{4})?$)|(^[ABCEGHJKLMNPRSTVXY]{1}\\d{1}[A-Z]{1} *\\d{1}[A-Z]{1}\\d{1}$)"); //regex for US zip (optional +4) or Canadian postal code
        Matcher matcher = pattern.matcher(postalCode);
        return matcher.matches();
    }

    private void bindViews() {
        zipCodeInput = (EditText) findViewById(R.id.et_enter_zip_code);

        // A numeric keyboard is used everywhere except the CE region, which keeps the default text
        // input so letters can be typed.
        if(!AppConfig.regionCode.equals(Region.CE.toString())) {
            zipCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        zipCodeInput.setOnKeyListener(keyListener);

        continueButton = (Button) findViewById(R.id.btn_onboarding_continue);
        continueButton.setOnClickListener(continueClickListener);

        skipButton = (Button) findViewById(R.id.btn_onboarding_skip);
        skipButton.setOnClickListener(skipClickListener);

        errorMessage = findViewById(R.id.tv_error_message);
        errorContainer = findViewById(R.id.ll_error_message_container);
        errorCloseButton = findViewById(R.id.ib_error_message);
        errorCloseButton.setOnClickListener(errorCloseListener);

        onlineContainer = findViewById(R.id.ll_onboarding_online_container);
        offlineContainer = findViewById(R.id.rl_onboarding_offline_mode_container);
        offlineTitle = findViewById(R.id.tv_onboarding_offline_title);
        offlineDescription = findViewById(R.id.tv_onboarding_offline_description);

        offlineTitle.setTypeface(RobotoTypefaces.getRegular(this));
        offlineDescription.setTypeface(RobotoTypefaces.getRegular(this));
    }

    /*HIDE THE KEYBOARD WHEN ENTER IS PRESSED*/
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Both the down and up events of Enter are consumed, so Enter never reaches the field.
            // The keyboard is hidden only on the up event, once per press.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(zipCodeInput.getWindowToken(), 0);
                }
                return true;
            }
            return false;
        }
    };

    /*ERROR PLACE HOLDER TEXT SETTER AND BUTTON CLOSER*/
    private View.OnClickListener errorCloseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideError();
        }
    };

    private void showError(String errorMsg) {
        // The message stays visible until the close button calls hideError.
        errorMessage.setText(errorMsg);
        errorContainer.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        errorContainer.setVisibility(View.GONE);
    }

    //shows the loading popup on the UI thread
    private void showLoader() {
        // Posting to the UI thread lets this be called from any thread; the loader popup is shown
        // against this activity.
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loaderView.show(hostActivity);
            }
        });
    }

    //shows or hides the inline loader
    public void setLoaderVisible(Boolean value) {
        RelativeLayout loaderContainer = (RelativeLayout) findViewById(R.id.ll_loader_container);
        // When shown, the fan drawable is loaded into the loader image each time. Both the image
        // and the container are brought to the front so they sit above the other views.
        if (value) {
            ImageView loaderImageView = (ImageView) loaderContainer.findViewById(R.id.ivLoader);
            AppServiceLocator.getInstance().getResourceManager(hostActivity).loadResource(hostActivity, R.drawable.fan, loaderImageView);
            loaderImageView.bringToFront();
            loaderContainer.setVisibility(View.VISIBLE);
            loaderContainer.bringToFront();
        } else {
            loaderContainer.setVisibility(View.GONE);
        }
    }
}
