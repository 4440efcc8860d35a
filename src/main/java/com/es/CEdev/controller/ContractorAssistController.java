package com.es.CEdev.controller;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.room.Room;

import com.crashlytics.android.Crashlytics;
import com.es.Baker.R;
import com.epapyrus.plugpdf.core.PlugPDF;
import com.es.CEdev.api.ApiService;
import com.es.CEdev.api.ModuleApi;
import com.es.CEdev.databases.AppDataBase;
import com.es.CEdev.enums.Environment;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.logging.MessageCenterOpener;
import com.es.CEdev.logging.PushNotificationBuilder;
import com.es.CEdev.logging.UrlLaunchAction;
import com.es.CEdev.models.common.SearchCatalog;
import com.es.CEdev.models.thirdparty.AppSettingsResponse;
import com.es.CEdev.models.thirdparty.BranchMetadataResponse;
import com.es.CEdev.models.thirdparty.Feedback;
import com.es.CEdev.models.version.Version;
import com.es.CEdev.remote.ApiClientFactory;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppPreferences;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.CognitoManager;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.ServerErrorInterceptor;
import com.es.CEdev.utils.ToolsListBuilder;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.OkHttpClient;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;

/**
 * Starts the app's services and keeps the install's settings: user and app ids, language and
 * market, the preferred branch on the server, and the catalog of modules ("gifts") whose cards and
 * tools an unlock code typed into search makes visible. Also owns the Room database.
 */
public class ContractorAssistController {

    private static final String TAG = "ContractorAssistController";
    private static final List<String> languages = Arrays.asList("en", "fr", "es");

    private Context context;
    private AppPreferences preferences;
    private Logger logger;

    public AppDataBase database;
    public boolean rateAppShown = false;

    public PublishSubject<Object> branchUpdateSubject = PublishSubject.create();
    public PublishSubject<Object> branchUpdateErrorSubject = PublishSubject.create();
    /** Emits when a request finds no connection; screens show the network error dialog. */
    public PublishSubject<Object> loadingSubject = PublishSubject.create();
    /** Emits when the server cannot be reached; screens show the server error dialog. */
    public PublishSubject<Object> logSubject = PublishSubject.create();
    /** Emits the sign-in state (Boolean) whenever it changes; a screen subscribing on resume gets the latest. */
    public BehaviorSubject<Object> signInSubject = BehaviorSubject.create();
    /** Emits a greeting; an empty one makes the greeting card show the session greeting. */
    public PublishSubject<Object> greetingSubject = PublishSubject.create();
    /** Emits when the module catalog changed, so the tools list is rebuilt. */
    public PublishSubject<Object> toolsUpdatedSubject = PublishSubject.create();

    public ContractorAssistController(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.preferences = AppServiceLocator.getInstance().getSessionManager();
        this.logger = AppServiceLocator.getInstance().getAnalyticsService(this.context);
        // Room finds the checked-in AppDataBase_Impl by name; claims are read on the calling thread.
        this.database = Room.databaseBuilder(this.context, AppDataBase.class, "contractor_assist.db")
                .allowMainThreadQueries()
                .build();
    }

    // region start-up

    /**
     * Records which of the reporting libraries are present, for the debug panel.
     */
    public void recordLibraryVersions() {
        com.es.CEdev.config.AppConfig.presentStatus = isPresent("com.crashlytics.android.Crashlytics") ? "Present" : "No Present";
        com.es.CEdev.config.AppConfig.presentStatusFallback = isPresent("com.testfairy.TestFairy") ? "Present" : "No Present";
    }

    private boolean isPresent(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * True under an instrumentation test (Espresso on the class path), where the tests drive the
     * screens and start no services.
     */
    public boolean isTestEnvironment() {
        return isPresent("androidx.test.espresso.Espresso");
    }

    /**
     * Registers the services shared by all screens, so every screen gets the same instance (and
     * the same subjects). The screen-bound ones (loader, analytics, location, flashlight) are
     * registered by the splash screen and the application.
     */
    public void registerServices() {
        AppServiceLocator locator = AppServiceLocator.getInstance();
        locator.setSessionManager(preferences);
        locator.setAnalyticsService(logger);
        locator.setGiftService(this);
        locator.setConfigStore(new CognitoManager(context));
        locator.setTokenService(new UserController(context));
        locator.putCartService(new BranchInformationController(context));
        locator.setProductService(new SearchController(context));
        locator.putOrderService(new ProductDetailsController(context));
        locator.putNotificationService(new PartsRepository(context));
        locator.putRegistrationService(new InventoryRepository(context));
        locator.putAccountService(new OrderRepository(context));
        locator.setFavoriteService(new ClaimsController(context));
        locator.setInventoryService(new DailyGiveawayController(context));
        locator.setDataService(new BrandsController(context));
        locator.putLoginService(new GenericPageController(context));
        locator.putBannerService(new BarcodeRulesManager(context));
        locator.putResourceManager(new GlideImageLoader(context));
    }

    /**
     * Moves the language and market of the first app version, kept in the default preferences,
     * into the settings file.
     */
    public void migrateV1Settings() {
        SharedPreferences v1 = PreferenceManager.getDefaultSharedPreferences(context);
        String language = v1.getString("settingLanguage", null);
        String market = v1.getString("settingMarket", null);
        if (language != null || market != null) {
            Map<String, String> settings = preferences.getAllSettings(context);
            if (settings.get("settingLanguage") == null && settings.get("settingMarket") == null) {
                preferences.saveLanguageAndMarket(context, language, market);
            }
            v1.edit().remove("settingLanguage").remove("settingMarket").apply();
        }
    }

    /**
     * The PDF library loads off the main thread; documents open once it is ready.
     */
    public void initPlugPdfAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PlugPDF.init(context, context.getString(R.string.plugpdf_license_key));
                } catch (Exception e) {
                    logger.log(TAG, 'e', "PlugPDF: " + e.getMessage(), true);
                }
            }
        }).start();
    }

    public void setupFirebase() {
        FirebaseAnalytics.getInstance(context);
    }

    /**
     * Takes off, builds push notifications with PushNotificationBuilder, opens the message center
     * and LaunchBK links, and registers the Airship controller.
     */
    public void initAirship(Application application) {
        AirshipConfigOptions options = new AirshipConfigOptions.Builder().build();
        UAirship.takeOff(application, options);
        UAirship airship = UAirship.shared();
        airship.getPushManager().setNotificationProvider(new PushNotificationBuilder(context, options));
        airship.setDeepLinkListener(new UrlLaunchAction());
        airship.getMessageCenter().setOnShowMessageCenterListener(new MessageCenterOpener(context));
        AirshipController airshipController = new AirshipController(context);
        airshipController.airship = airship;
        AppServiceLocator.getInstance().setStoreService(airshipController);
    }

    public void setCrashlyticsKeys() {
        Crashlytics.setUserIdentifier(String.valueOf(getUserId()));
    }

    /**
     * Switches to the environment chosen in the debug panel (stored under its display name, in the
     * order production, SIT, development of R.array.environments) and builds the services again,
     * so sign-in and requests start over against the settings of AppConfig.
     */
    public void reinitialize() {
        List<String> names = Arrays.asList(context.getResources().getStringArray(R.array.environments));
        int index = names.indexOf(preferences.getConduitEnv(context));
        Environment[] order = {Environment.PRODUCTION, Environment.SIT, Environment.DEVELOPMENT};
        if (index >= 0 && index < order.length) {
            AppConfig.environment = order[index].toString();
        }
        registerServices();
    }

    // endregion

    // region language and settings

    /**
     * Applies the stored language, or the device language when none is stored.
     */
    public void setUserLanguage(boolean debug) {
        setUserLanguage("");
        if (debug) {
            logger.log(TAG, 'd', "language = " + com.es.CEdev.config.AppConfig.locale);
        }
    }

    public void setUserLanguage(String language) {
        if (language == null || language.isEmpty()) {
            language = preferences.getAllSettings(context).get("settingLanguage");
        }
        if (language == null) {
            language = Locale.getDefault().getLanguage();
        }
        language = validateLanguage(language);
        com.es.CEdev.config.AppConfig.locale = language;
        setLocale(language, context);
    }

    /**
     * Returns the language when the app has texts for it, else English.
     */
    public String validateLanguage(String language) {
        if (language != null && languages.contains(language.toLowerCase(Locale.US))) {
            return language.toLowerCase(Locale.US);
        }
        return "en";
    }

    /**
     * Switches the process and the given context to the language; null keeps the current one.
     */
    public void setLocale(String language, Context context) {
        if (language == null || language.isEmpty()) {
            return;
        }
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Stores the device language and market when neither is stored yet.
     */
    public void ensureDefaultSettings() {
        Map<String, String> settings = preferences.getAllSettings(context);
        if (settings.get("settingLanguage") == null && settings.get("settingMarket") == null) {
            preferences.saveLanguageAndMarket(context, validateLanguage(Locale.getDefault().getLanguage()), "US");
        }
    }

    public int getUserId() {
        Map<String, Object> profile = preferences.getUserProfile(context);
        if (profile != null && profile.get("user_id") instanceof Integer) {
            return (Integer) profile.get("user_id");
        }
        return 0;
    }

    public String getAppId() {
        Map<String, Object> profile = preferences.getUserProfile(context);
        if (profile != null && profile.get("app_id") != null) {
            return String.valueOf(profile.get("app_id"));
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private ApiService createApiService() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new ServerErrorInterceptor(context))
                .build();
        return ApiClientFactory.createService(ApiService.class, AppConfig.apiUrl, client);
    }

    /**
     * Loads the language and market stored on the server and keeps them on the device.
     */
    public void getApplicationSettings(int userId, String appId) {
        createApiService().getUserSettings(userId, appId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<AppSettingsResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log(TAG, 'e', "getApplicationSettings: " + e.getMessage());
                    }

                    @Override
                    public void onNext(AppSettingsResponse response) {
                        if (response != null && response.data != null) {
                            preferences.saveLanguageAndMarket(context, response.data.appLanguage, response.data.appMarket);
                        }
                    }
                });
    }

    /**
     * Keeps the language and market on the device and sends them to the server.
     */
    public void storeApplicationSettings(int userId, String appId, String language, String market) {
        preferences.saveLanguageAndMarket(context, language, market);
        createApiService().updateUserSettings(userId, appId, language, market)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log(TAG, 'e', "storeApplicationSettings: " + e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {
                        logger.log(TAG, 'v', "onSuccess/storeApplicationSettings");
                    }
                });
    }

    /**
     * Sends the preferred branch to the server and keeps the region URL it answers with. The
     * outcome goes to branchUpdateSubject or branchUpdateErrorSubject.
     */
    public void updateUserPreferredBranch(String branchId) {
        createApiService().setPreferredBranch(getAppId(), branchId, getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<BranchMetadataResponse>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log(TAG, 'e', "updateUserPreferredBranch: " + e.getMessage());
                        branchUpdateErrorSubject.onNext(e);
                    }

                    @Override
                    public void onNext(BranchMetadataResponse response) {
                        if (response != null && response.data != null && response.data.branchRegionUrl != null) {
                            preferences.saveAppUrlRegion(context, response.data.branchRegionUrl);
                        }
                        branchUpdateSubject.onNext(response);
                    }
                });
    }

    // endregion

    // region requests and web pages

    /**
     * The Cognito token for requests; without a connection there is none to fetch.
     */
    public String getAuthorizationHeader(boolean network) {
        if (!network) {
            return "";
        }
        String token = AppServiceLocator.getInstance().getTokenService(context).getAuthToken();
        return token == null ? "" : token;
    }

    /**
     * The utm_campaign of the web pages the app opens: the install's user id.
     */
    public int getTrackingParam() {
        return getUserId();
    }

    public void showOfflineMessage() {
        loadingSubject.onNext(true);
    }

    /**
     * Shows a short message over whatever screen is open.
     */
    public void showMessage(final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Sends the user's feedback about a page.
     */
    public void submitFeedback(String message, String email, int rating, String pageName, String phoneNumber) {
        Feedback feedback = new Feedback(getUserId(), email, message, rating, pageName, phoneNumber);
        createApiService().sendFeedback(feedback)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log(TAG, 'e', "submitFeedback: " + e.getMessage());
                    }

                    @Override
                    public void onNext(Object o) {
                        logger.log(TAG, 'v', "onSuccess/submitFeedback");
                    }
                });
    }

    /**
     * Called on sign-in (true) and sign-out (false).
     */
    public void setConnectivity(boolean signedIn) {
        signInSubject.onNext(signedIn);
        greetingSubject.onNext("");
    }

    // endregion

    // region gifts: the module catalog

    private SearchCatalog catalog;

    private SearchCatalog getCatalog() {
        if (catalog == null) {
            catalog = preferences.loadHiddenModules(context);
        }
        return catalog;
    }

    /**
     * Loads the module catalog for the install's branch and region and keeps it on the device.
     */
    public void refreshGifts() {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new ServerErrorInterceptor(context))
                .build();
        HashMap<String, Object> params = new HashMap<>();
        params.put("branch_id", preferences.getMyBranchId(context));
        params.put("region_code", AppConfig.regionCode);
        params.put("app_version", AppUtils.getDisplayVersion(context));
        ApiClientFactory.createService(ModuleApi.class, AppConfig.baseUrl, client).getCatalog(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SearchCatalog>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log(TAG, 'e', "refreshGifts: " + e.getMessage());
                    }

                    @Override
                    public void onNext(SearchCatalog response) {
                        if (response != null) {
                            catalog = response;
                            preferences.saveHiddenModules(context, response);
                            toolsUpdatedSubject.onNext(true);
                        }
                    }
                });
    }

    /**
     * Drops the catalog held in memory; the next lookup reads the stored one. Called once
     * onboarding or an upgrade is done: the installed version is stored as the one set up, so the
     * splash screen opens the upgrade screen only after the app is updated.
     */
    public void reset() {
        catalog = null;
        rateAppShown = false;
        Version version = Version.parse(AppUtils.getDisplayVersion(context));
        preferences.saveAppVersion(context, version.major, version.minor, version.patch);
    }

    public SearchCatalog.CatalogItem findByCode(String code) {
        SearchCatalog searchCatalog = getCatalog();
        return searchCatalog == null ? null : searchCatalog.findByCode(code);
    }

    /**
     * Makes the module with this unlock code visible. False when no module has the code.
     */
    public boolean enableSetting(String code) {
        SearchCatalog.CatalogItem item = findByCode(code);
        if (item == null) {
            return false;
        }
        item.visible = true;
        preferences.saveHiddenModules(context, catalog);
        toolsUpdatedSubject.onNext(true);
        return true;
    }

    /**
     * The tools of the tools card, without those whose module is hidden.
     */
    public ArrayList<String> getToolNames(Context context) {
        ArrayList<String> names = ToolsListBuilder.getToolsCardList(context);
        ArrayList<String> visible = new ArrayList<>();
        for (String name : names) {
            SearchCatalog.CatalogItem item = findByCode(name);
            if (item == null || item.visible) {
                visible.add(name);
            }
        }
        return visible;
    }

    // endregion
}
