/*
 * Application subclass that installs multidex and starts crash reporting, then runs a startup
 * sequence through the controller it gets from the service locator. It registers itself for its
 * own activity lifecycle callbacks and keeps a coarse lifecycle state in a static string that each
 * callback overwrites. The first activity start creates the location manager, puts it and several
 * services into the locator and starts location updates. A start that follows a stop refreshes
 * cart data, and customer data when the activity is the home page. A memory trim while stopped
 * halts location updates and clears servicesStarted, so the next start turns them on again.
 */
package com.es.CEdev;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Bundle;

import androidx.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.es.CEdev.activities.landingPages.HomePageActivity;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.controller.AnalyticsController;
import com.es.CEdev.controller.BarcodeRulesManager;
import com.es.CEdev.controller.ContractorAssistController;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.CustomLocationManager;

import io.fabric.sdk.android.Fabric;

public class ApplicationContractorAssist extends ActivityAwareApplication implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2{
    /**
     * Set true only by onTrimMemory when the last callback was a stop; cleared again when any
     * activity is created or destroyed.
     */
    static public boolean memoryTrimmed;
    /**
     * Starts empty, so the first onActivityStarted never takes the "Stop" branch.
     */
    static public String lifecycleState = "";
    private ContractorAssistController appInitializer;

    /**
     * Guards the service and location setup in onActivityStarted; set after that setup and reset
     * only by onTrimMemory.
     */
    private boolean servicesStarted = false;
    /**
     * Becomes true only once user properties have been set, so that call runs at most once per
     * process.
     */
    boolean homeActionDone = false;

    private CustomLocationManager activityMonitor;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing multidex here, before onCreate, lets classes from secondary dex files load
        // during the rest of startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        registerActivityLifecycleCallbacks(this);

        appInitializer = AppServiceLocator.getInstance().getGiftService(
            getApplicationContext());

        appInitializer.recordLibraryVersions();
        boolean isDebug = AppConfig.isDebugPackage(getApplicationContext());
        appInitializer.setUserLanguage(isDebug);
        // In a test environment the service setup below is skipped; onActivityStarted checks the
        // same flag and also skips location setup.
        if (appInitializer.isTestEnvironment()) {
            return;
        }
        appInitializer.registerServices();

        appInitializer.migrateV1Settings();
        appInitializer.initPlugPdfAsync();
        appInitializer.setupFirebase();
        appInitializer.initAirship(this);
        appInitializer.setCrashlyticsKeys();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        memoryTrimmed = false;
        lifecycleState = "Create";
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The state is "Stop" only when no other callback came after a stop, as when the app comes
        // back from the background; moving between activities leaves it at "Pause" or "Create".
        if(lifecycleState.equals("Stop"))
        {
            if(activity instanceof HomePageActivity)
            {
                AppServiceLocator.getInstance().getTokenService(getBaseContext()).refreshCustomerInfo();
            }
            AppServiceLocator.getInstance().getOrderService(getApplicationContext()).updateShoppingCartItemsCount();
        }
        lifecycleState = "Start";
        if (!servicesStarted && !appInitializer.isTestEnvironment()) {

            // The manager and the locator entries below are created once per process; a restart
            // after a memory trim only re-enables updates on the existing manager.
            if (activityMonitor == null) {
                activityMonitor = new CustomLocationManager(activity);
                AppServiceLocator.getInstance().putAppSettings(activityMonitor);
                // Replaces the controller that onCreate took from the locator with a new one built
                // on the base context.
                AppServiceLocator.getInstance().setGiftService(new ContractorAssistController(getBaseContext()));
                AppServiceLocator.getInstance().putBannerService(new BarcodeRulesManager(getBaseContext()));
                AppServiceLocator.getInstance().getBannerService(getBaseContext()).loadBarcodeRules();
                AppServiceLocator.getInstance().getCartService(this.getBaseContext()).startLocationUpdates(activity);

                activityMonitor.getLastLocation();
            }

            // The flag is set again on every restart, because onTrimMemory may have stopped the
            // updates.
            activityMonitor.locationEnabled = true;
            activityMonitor.startLocationUpdates();

            servicesStarted = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Updated on every resume, so getCurrentActivity returns the activity that was resumed
        // last.
        currentActivity = activity;

        if (activity instanceof HomePageActivity) {
            if (!homeActionDone) {
                AnalyticsController analyticsService = AppServiceLocator.getInstance().getAddressService(activity);
                // When the service is null the flag stays false, and the call is tried again on
                // the next resume of the home page.
                if (analyticsService != null) {
                    analyticsService.setUserProperties();
                    homeActionDone = true;
                }
            }
        }

        lifecycleState = "Resume";
    }

    @Override
    public void onActivityPaused(Activity activity) {
        lifecycleState = "Pause";
    }

    @Override
    public void onActivityStopped(Activity activity) {
        lifecycleState = "Stop";
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        memoryTrimmed = false;
        lifecycleState = "Destroy";
    }

    @Override
    public void onTrimMemory(int level) {
        // Trimming only acts when the app has been stopped; a trim while an activity is in use
        // leaves location updates running.
        if(this.lifecycleState.equals("Stop"))
        {
            this.memoryTrimmed = true;
            if (this.activityMonitor != null) {
                this.activityMonitor.stopLocationUpdates();
            }
            this.servicesStarted = false;

        }
        super.onTrimMemory(level);
    }

    /**
     * Events are ignored by this application.
     */
    @Override
    public void onEvent(String event) {
    }


}
