/*
 * Startup screen that applies the stored language setting, registers app-wide controllers in
 * AppServiceLocator and, after a one-second delay, routes the user onward. Routing uses the stored
 * user profile and a version check. A profile with "user_id" goes to the upgrade screen when the
 * check's first flag is set, and to the home page otherwise. Without such a profile, the user goes
 * to onboarding. Navigation is skipped when the locator's ready flag is set (the flag is then
 * cleared) or in the test environment.
 */
package com.es.CEdev.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;

import androidx.appcompat.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.es.Baker.R;
import com.es.CEdev.ActivityAwareApplication;
import com.es.CEdev.activities.landingPages.HomePageActivity;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.controller.AnalyticsController;
import com.es.CEdev.controller.ContractorAssistController;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.controller.FlashlightController;
import com.es.CEdev.controller.AirshipController;
import com.es.CEdev.controller.OrderRepository;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.SslWarningWebViewClient;

import java.util.Map;

/**
 * Initializes the app's main services
 */
public class SplashActivity extends AppCompatActivity {

    private Activity activity;
    private ContractorAssistController settingsManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The gift service supplies the locale, user id, market id and test-environment check used
        // throughout this activity.
        settingsManager = AppServiceLocator.getInstance().getGiftService(this);

        //setting up the language according to user settings
        String selectedLanguage = AppServiceLocator.getInstance().getSessionManager().getAllSettings(this).get("settingLanguage");
        // The locale is applied before setContentView, so the splash layout is inflated after the
        // language change.
        settingsManager.setLocale(selectedLanguage, getBaseContext());
        setContentView(R.layout.activity_splash);
        activity = this;
        // These registrations run on every launch, before navigateNext's delayed task reads the
        // menu, gift and store services back from the locator.
        AppServiceLocator.getInstance().
                putHistoryService(new FlashlightController(this));

        AppServiceLocator.getInstance().getAnalyticsService(this).
                log("SplashActivity", 'v', "Splash Activity started");

        AppServiceLocator.getInstance().
                putMenuService(new EntitlementWaitingPopup(this));
        AppServiceLocator.getInstance().putAddressService(new AnalyticsController(this));
        AppServiceLocator.getInstance().
                setNavigator(new SslWarningWebViewClient(this));
        AppServiceLocator.getInstance().
                putAccountService(new OrderRepository(this));

        //navigate to next activity if flag not set on and skip test configuration
        if (!AppServiceLocator.getInstance().ready && !settingsManager.isTestEnvironment()) {
            navigateNext();
        } else {
            AppServiceLocator.getInstance().ready = false;
        }
        settingsManager.ensureDefaultSettings();
        applyMarket();
    }

    /**
     * Passes the user token to the application when running as a debug package.
     */
    public void applyMarket() {
        // The token is read on every call but is forwarded to the application's onEvent only in a
        // debug package.
        String token = AppServiceLocator.getInstance().getTokenService(this).getToken();
        if (AppConfig.isDebugPackage(this)) {
            ((ActivityAwareApplication) getApplication()).onEvent(token);
        }
    }

    /**
     * Called on the signed-in paths just before leaving the splash screen.
     */
    private void initSettingsIfMissing() {
        Map<String, String> settings = AppServiceLocator
                .getInstance().getSessionManager().getAllSettings(this);
        int userId = settingsManager.getUserId();
        String id = String.valueOf(userId);
        // The numeric user id is reported to Crashlytics as a string.
        Crashlytics.setUserIdentifier(id);
        //reset the market and language if for some reason they are missing
        if (settings == null || settings.get("settingLanguage") == null && settings.get("settingMarket") == null) {
            String marketId = settingsManager.getAppId();
            settingsManager.getApplicationSettings(userId, marketId);
        }
    }

    private void navigateNext() {
        // The Handler is created on the main thread in onCreate, so the runnable runs there after
        // the delay.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Map<String, Object> sessionData = AppServiceLocator
                        .getInstance().getSessionManager().getUserProfile(getApplicationContext());

                AirshipController store = AppServiceLocator.getInstance().getStoreService(getApplicationContext());
                // versionCheck.first selects the upgrade screen; versionCheck.second only adds a
                // gift refresh before the home page opens.
                Pair<Boolean, Boolean> versionCheck = AppUtils.checkVersionOutdated(getApplicationContext());
                if (sessionData != null && sessionData.containsKey("user_id")) {
                    if (versionCheck.first) {
                        AppServiceLocator.getInstance().getMenuService(activity).showCurrent();
                        AppServiceLocator.getInstance().getMenuService(activity).hide();
                        initSettingsIfMissing();
                        Intent intent = new Intent(getBaseContext(), UpgradeActivity.class);
                        startActivity(intent);
                        store.syncUserTags();
                    } else {
                        if (versionCheck.second)
                            AppServiceLocator.getInstance().getGiftService(activity).refreshGifts();
                        AppServiceLocator.getInstance().getMenuService(activity).hide();
                        initSettingsIfMissing();
                        Intent intent = new Intent(getBaseContext(), HomePageActivity.class);
                        Bundle b = new Bundle();
                        b.putSerializable("landingTypeKey", LandingType.HOME);
                        // The home page receives LandingType.HOME inside a nested bundle under
                        // "bundleKey"; CLEAR_TOP reuses an existing home activity in the task by
                        // clearing the activities above it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("bundleKey", b);
                        startActivity(intent);

                    }

                } else {
                    AppServiceLocator.getInstance().getMenuService(activity).hide();
                    Intent intent = new Intent(getBaseContext(), OnboardActivity.class);
                    startActivity(intent);
                    store.syncUserTags();
                }
            }
        };
        // 1 * 1000 milliseconds gives a one-second splash delay.
        int timeNavigateAfterSeconds = 1 * 1000;
        handler.postDelayed(runnable, timeNavigateAfterSeconds);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Gifts are refreshed on each resume only when a token exists and is not the string "0".
        if (AppServiceLocator.getInstance().getTokenService(this).getToken() != null
                && !AppServiceLocator.getInstance().getTokenService(this).
                getToken().equals("0")) {
            AppServiceLocator.getInstance().
                    getGiftService(this).refreshGifts();
        }
    }

}
