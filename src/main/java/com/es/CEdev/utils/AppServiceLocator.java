/*
 * Process-wide registry from which the app fetches its controllers, repositories and helpers. Each
 * slot has a put or set method that stores an object, and a get method that returns the stored
 * object. While the slot is null, the get method returns a new object built from the Context or
 * Activity passed in. Those fallback objects are not stored, so each call made before registration
 * yields a separate instance, and state kept in one is not seen through the next. getConfigHolder
 * is the only getter that keeps its fallback.
 */
package com.es.CEdev.utils;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

public class AppServiceLocator {

    /**
     * The single shared locator. It is assigned only by getInstance, on the first call, and never
     * replaced afterward.
     */
    private static AppServiceLocator instance;

    private com.es.CEdev.controller.BranchInformationController cartService;
    private GlideImageLoader resourceManager;
    private CustomLocationManager appSettings;
    private com.es.CEdev.remote.AuthService locationProvider;
    private com.es.CEdev.logging.Logger analyticsService;
    private com.es.CEdev.controller.FlashlightController historyService;
    /**
     * Starts null. Unlike the other slots, it is filled by getConfigHolder the first time it is
     * read.
     */
    private com.es.CEdev.connectivity.ConnectivityChecker configHolder = null;
    private com.es.CEdev.controller.PartsRepository notificationService;
    private com.es.CEdev.controller.EntitlementWaitingPopup menuService;
    private com.es.CEdev.controller.AirshipController storeService;
    private com.es.CEdev.controller.AnalyticsController addressService;
    private com.es.CEdev.controller.BarcodeRulesManager bannerService;
    private com.es.CEdev.controller.GenericPageController loginService;
    private com.es.CEdev.controller.OrderRepository accountService;
    private com.es.CEdev.controller.InventoryRepository registrationService;
    private com.es.CEdev.controller.ProductDetailsController orderService;
    private com.es.CEdev.controller.SearchController productService;
    private com.es.CEdev.controller.ContractorAssistController giftService;
    private SslWarningWebViewClient navigator;
    private WebView webView;
    private CognitoManager configStore;
    private com.es.CEdev.controller.UserController tokenService;
    public boolean ready = false;
    private com.es.CEdev.controller.ClaimsController favoriteService;
    private AppPreferences sessionManager;
    private com.es.CEdev.controller.DailyGiveawayController inventoryService;
    private com.es.CEdev.controller.BrandsController dataService;
    /**
     * A separate slot from analyticsService, so the two Logger getters can return different
     * objects even though both build a Logger as their fallback.
     */
    private com.es.CEdev.logging.Logger analyticsServiceLogger;

    private AppServiceLocator() {
    }

    /**
     * Creates the locator on the first call, and later calls return that same object, so every
     * slot registered through it is visible to all callers of getInstance.
     */
    public static AppServiceLocator getInstance() {

        if (instance == null) {

            instance = new AppServiceLocator();
        }

        return instance;
    }

    public void putAccountService(com.es.CEdev.controller.OrderRepository accountService) {

        this.accountService = accountService;
    }

    /**
     * Returns the registered OrderRepository, or a new one bound to context when none is
     * registered. The new one is not saved, so call putAccountService first if callers must share
     * one instance.
     */
    public com.es.CEdev.controller.OrderRepository getAccountService(Context context) {

        if (accountService == null) { return new com.es.CEdev.controller.OrderRepository(context); }

        return accountService;
    }

    public void setNavigator(SslWarningWebViewClient client) {
        this.navigator = client;
    }

    /**
     * Returns the stored client. Otherwise it builds a new SslWarningWebViewClient for this
     * activity on every call.
     */
    public SslWarningWebViewClient getNavigator(Activity activity) {
        if (this.navigator == null) {
            return new SslWarningWebViewClient(activity);
        } else {
            return this.navigator;
        }
    }

    /**
     * Returns webView when it holds a view. Otherwise it builds a new WebView on the activity, and
     * the caller is responsible for that view.
     */
    public WebView getWebView(Activity activity) {
        if (this.webView == null) {
            return new WebView(activity);
        } else {
            return this.webView;
        }
    }

    public void setConfigStore(CognitoManager configStore) {
        this.configStore = configStore;
    }

    /**
     * Same fallback rule: until setConfigStore is called, a CognitoManager is rebuilt from context
     * on every call.
     */
    public CognitoManager getConfigStore(Context context) {
        if (this.configStore == null) {
            return new CognitoManager(context);
        } else {
            return this.configStore;
        }
    }

    public void putAddressService(com.es.CEdev.controller.AnalyticsController addressService) {
        this.addressService = addressService;

    }

    /**
     * Needs an Activity rather than a plain Context because the fallback AnalyticsController is
     * built from one.
     */
    public com.es.CEdev.controller.AnalyticsController getAddressService(Activity activity) {
        if (this.addressService == null) {
            return new com.es.CEdev.controller.AnalyticsController(activity);
        } else {
            return this.addressService;
        }

    }

    public void setStoreService(com.es.CEdev.controller.AirshipController storeService) {
        this.storeService = storeService;
    }

    /**
     * Returns the AirshipController passed to setStoreService, or a fresh one from context that is
     * discarded after use.
     */
    public com.es.CEdev.controller.AirshipController getStoreService(Context context) {
        if (this.storeService == null) {
            return new com.es.CEdev.controller.AirshipController(context);
        } else {
            return this.storeService;
        }
    }

    public void putMenuService(com.es.CEdev.controller.EntitlementWaitingPopup menuService) {
        this.menuService = menuService;
    }

    /**
     * The parameter is named context but is typed Activity, and it is what the fallback
     * EntitlementWaitingPopup constructor receives.
     */
    public com.es.CEdev.controller.EntitlementWaitingPopup getMenuService(Activity context) {
        if (this.menuService == null) {
            return new com.es.CEdev.controller.EntitlementWaitingPopup(context);
        } else {
            return this.menuService;
        }
    }

    public void putBannerService(com.es.CEdev.controller.BarcodeRulesManager bannerService) {
        this.bannerService = bannerService;
    }

    /**
     * Returns the registered BarcodeRulesManager. Without one, each call builds and returns a
     * separate BarcodeRulesManager.
     */
    public com.es.CEdev.controller.BarcodeRulesManager getBannerService(Context context) {
        if (this.bannerService == null) {
            return new com.es.CEdev.controller.BarcodeRulesManager(context);
        } else {
            return this.bannerService;
        }
    }

    public void putNotificationService(com.es.CEdev.controller.PartsRepository notificationService) {
        this.notificationService = notificationService;
    }

    /**
     * Returns the registered PartsRepository, or a new unsaved one from context when
     * putNotificationService has not been called.
     */
    public com.es.CEdev.controller.PartsRepository getNotificationService(Context context) {
        if (this.notificationService == null) {
            return new com.es.CEdev.controller.PartsRepository(context);
        } else {
            return this.notificationService;
        }

    }

    public void putAppSettings(CustomLocationManager appSettings) {
        this.appSettings = appSettings;
    }

    /**
     * Takes an Activity, because the fallback CustomLocationManager is constructed from it.
     * Without registration, every call yields a different manager.
     */
    public CustomLocationManager getAppSettings(Activity context) {
        if (this.appSettings == null) {
            return new CustomLocationManager(context);
        } else {
            return this.appSettings;
        }
    }

    public void putHistoryService(com.es.CEdev.controller.FlashlightController historyService) {
        this.historyService = historyService;
    }

    /**
     * Returns the FlashlightController from putHistoryService, else a new one built on the given
     * Activity.
     */
    public com.es.CEdev.controller.FlashlightController getHistoryService(Activity context) {
        if (this.historyService == null) {
            return new com.es.CEdev.controller.FlashlightController(context);
        } else {
            return this.historyService;
        }
    }

    public void putConfigHolder(com.es.CEdev.connectivity.ConnectivityChecker holder) {
        this.configHolder = holder;
    }

    /**
     * Unlike the other getters, this stores the ConnectivityChecker it builds, so every later call
     * returns that same object until putConfigHolder replaces it. No context is needed because the
     * checker is constructed without arguments.
     */
    public com.es.CEdev.connectivity.ConnectivityChecker getConfigHolder() {
        if (this.configHolder == null) {
            this.configHolder = new com.es.CEdev.connectivity.ConnectivityChecker();
        }

        return this.configHolder;
    }

    public void putResourceManager(GlideImageLoader resourceManager) {
        this.resourceManager = resourceManager;
    }

    /**
     * Returns the registered GlideImageLoader, or a new one from context that is not kept.
     */
    public GlideImageLoader getResourceManager(Context context) {
        if (this.resourceManager == null) {
            return new GlideImageLoader(context);
        } else {
            return this.resourceManager;
        }
    }

    public void setLocationProvider(com.es.CEdev.remote.AuthService provider) {
        this.locationProvider = provider;
    }

    /**
     * Returns the AuthService given to setLocationProvider, else a new AuthService from context on
     * each call.
     */
    public com.es.CEdev.remote.AuthService getLocationProvider(Context context) {
        if (this.locationProvider == null) {
            return new com.es.CEdev.remote.AuthService(context);
        } else {
            return this.locationProvider;
        }
    }

    public void setAnalyticsService(com.es.CEdev.logging.Logger service) {
        this.analyticsService = service;
    }

    /**
     * Backed by analyticsService only. Registering a Logger here does not fill the
     * analyticsServiceLogger slot, and the reverse is also true.
     */
    public com.es.CEdev.logging.Logger getAnalyticsService(Context context) {
        if (this.analyticsService == null) {
            return new com.es.CEdev.logging.Logger(context);
        } else {
            return this.analyticsService;
        }
    }

    public void putCartService(com.es.CEdev.controller.BranchInformationController cartService) {
        this.cartService = cartService;
    }

    /**
     * Returns the registered BranchInformationController, or a new, unsaved one bound to context.
     */
    public com.es.CEdev.controller.BranchInformationController getCartService(Context context) {
        if (this.cartService == null) {
            return new com.es.CEdev.controller.BranchInformationController(context);
        } else {
            return this.cartService;
        }
    }

    public void setProductService(com.es.CEdev.controller.SearchController productService) {
        this.productService = productService;
    }

    /**
     * Returns the SearchController from setProductService, else a new one from context on each
     * call.
     */
    public com.es.CEdev.controller.SearchController getProductService(Context context) {
        if (this.productService == null) {
            return new com.es.CEdev.controller.SearchController(context);
        } else {
            return this.productService;
        }
    }

    public void putLoginService(com.es.CEdev.controller.GenericPageController loginService) {
        this.loginService = loginService;
    }

    /**
     * Returns the registered GenericPageController, or a separate new one built from context.
     */
    public com.es.CEdev.controller.GenericPageController getLoginService(Context context) {
        if (this.loginService == null) {
            return new com.es.CEdev.controller.GenericPageController(context);
        } else {
            return this.loginService;
        }
    }

    public void putRegistrationService(com.es.CEdev.controller.InventoryRepository registrationService) {
        this.registrationService = registrationService;
    }

    /**
     * Returns the InventoryRepository from putRegistrationService, else a new one from context
     * that is not stored.
     */
    public com.es.CEdev.controller.InventoryRepository getRegistrationService(Context context) {
        if (this.registrationService == null) {
            return new com.es.CEdev.controller.InventoryRepository(context);
        } else {
            return this.registrationService;
        }
    }

    public void putOrderService(com.es.CEdev.controller.ProductDetailsController orderService) {
        this.orderService = orderService;
    }

    /**
     * Returns the registered ProductDetailsController, or a new one from context on each call.
     */
    public com.es.CEdev.controller.ProductDetailsController getOrderService(Context context) {
        if (this.orderService == null) {
            return new com.es.CEdev.controller.ProductDetailsController(context);
        } else {
            return this.orderService;
        }
    }

    public void setGiftService(com.es.CEdev.controller.ContractorAssistController giftService) {
        this.giftService = giftService;
    }

    /**
     * Returns the ContractorAssistController from setGiftService, else a new one built from
     * context.
     */
    public com.es.CEdev.controller.ContractorAssistController getGiftService(Context context) {
        if (this.giftService == null) {
            return new com.es.CEdev.controller.ContractorAssistController(context);
        } else {
            return this.giftService;
        }
    }


    /**
     * Returns the Logger stored by setAnalyticsServiceLogger, else a new Logger from context that
     * is independent of getAnalyticsService.
     */
    public com.es.CEdev.logging.Logger getAnalyticsServiceLogger(Context context) {
        if (this.analyticsServiceLogger == null) {
            return new com.es.CEdev.logging.Logger(context);
        } else {
            return this.analyticsServiceLogger;
        }
    }

    public void setAnalyticsServiceLogger(com.es.CEdev.logging.Logger service) {
        this.analyticsServiceLogger = service;
    }

    public void setSessionManager(AppPreferences sessionManager) {
        this.sessionManager = sessionManager;
    }

    /**
     * The fallback AppPreferences is built with no arguments, so this getter needs no context.
     * Callers pass a context to its save methods instead, as the debug panel does.
     */
    public AppPreferences getSessionManager() {
        if (this.sessionManager == null) {
            return new AppPreferences();
        } else {
            return this.sessionManager;
        }
    }

    public void setFavoriteService(com.es.CEdev.controller.ClaimsController favoriteService) {
        this.favoriteService = favoriteService;
    }

    /**
     * Returns the registered ClaimsController, or a new unsaved one from context.
     */
    public com.es.CEdev.controller.ClaimsController getFavoriteService(Context context) {
        if (this.favoriteService == null) {
            return new com.es.CEdev.controller.ClaimsController(context);
        } else {
            return this.favoriteService;
        }
    }

    public void setInventoryService(com.es.CEdev.controller.DailyGiveawayController inventoryService) {
        this.inventoryService = inventoryService;
    }

    /**
     * Returns the DailyGiveawayController from setInventoryService, else a new one from context on
     * each call.
     */
    public com.es.CEdev.controller.DailyGiveawayController getInventoryService(Context context) {
        if (this.inventoryService == null) {
            return new com.es.CEdev.controller.DailyGiveawayController(context);
        } else {
            return this.inventoryService;
        }
    }

    public void setTokenService(com.es.CEdev.controller.UserController tokenService) {
        this.tokenService = tokenService;
    }

    /**
     * Returns the registered UserController, or a fresh one bound to context that is not kept.
     */
    public com.es.CEdev.controller.UserController getTokenService(Context context) {
        if (this.tokenService == null) {
            return new com.es.CEdev.controller.UserController(context);
        } else {
            return this.tokenService;
        }
    }

    public void setDataService(com.es.CEdev.controller.BrandsController dataService) {
        this.dataService = dataService;
    }

    /**
     * Returns the BrandsController from setDataService, else a new BrandsController from context.
     */
    public com.es.CEdev.controller.BrandsController getDataService(Context context) {
        if (this.dataService == null) {
            return new com.es.CEdev.controller.BrandsController(context);
        } else {
            return this.dataService;
        }
    }
}
