/*
 * Builds the query for a page's module layout, requests it from ModuleApi and publishes the
 * server's TextCardResponse on layoutLoaded. When the request fails, it falls back to layouts
 * assembled locally and publishes them on fallbackLayoutLoaded. If the market is unsupported, any
 * view gets the banner, tools and retryConnection layout. If the market is supported, only the
 * home view gets the tools, nearest_branch, home_feedback and home_faq layout. The query combines
 * region, app version, customer-info flags, branch id and an optional preview date held in the
 * static AppConfig.userName, which is shared across all requests in the process.
 */
package com.es.CEdev.controller;

import android.content.Context;

import com.es.CEdev.api.ModuleApi;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.banner.Banner;
import com.es.CEdev.models.banner.BannerModel;
import com.es.CEdev.models.promo.TextCardModule;
import com.es.CEdev.models.promo.TextCardResponse;
import com.es.CEdev.remote.ApiClientFactory;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.ServerErrorInterceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class GenericPageController {

    private static String TAG = "GenericPageController";
    /**
     * layoutLoaded carries layouts returned by the server; fallbackLayoutLoaded carries the local
     * ones built in onError.
     */
    public rx.subjects.PublishSubject<TextCardResponse> layoutLoaded;
    public rx.subjects.PublishSubject<Object> fallbackLayoutLoaded;
    public rx.subjects.PublishSubject<BannerModel> branchesLoaded;
    public rx.subjects.PublishSubject<Object> secondaryLayoutLoaded;
    public rx.subjects.PublishSubject<Object> errorSubject;
    public rx.subjects.PublishSubject<Object> refreshSubject;
    public Logger logger;
    public Interceptor authInterceptor;
    private Context context;

    public GenericPageController(Context context) {
        this.context = context;
        this.layoutLoaded = rx.subjects.PublishSubject.create();
        this.fallbackLayoutLoaded = rx.subjects.PublishSubject.create();
        this.branchesLoaded = rx.subjects.PublishSubject.create();
        this.secondaryLayoutLoaded = rx.subjects.PublishSubject.create();
        this.errorSubject = rx.subjects.PublishSubject.create();
        this.refreshSubject = rx.subjects.PublishSubject.create();

        this.authInterceptor = new ServerErrorInterceptor(context);
        this.logger = AppServiceLocator.getInstance().getAnalyticsService(context);
    }

    /**
     * The modules come in the order banner, tools, retryConnection. The banner module holds the
     * single placeholder banner from buildDefaultBranch, and the other modules carry only a name.
     */
    public TextCardResponse buildDefaultLayout() {

        TextCardModule moduleBanner = new TextCardModule();
        moduleBanner.setModuleName("banner");
        moduleBanner.banners = buildDefaultBranch().getBanners();

        TextCardModule errorModule = new TextCardModule();
        errorModule.setModuleName("retryConnection");

        TextCardModule toolsModule = new TextCardModule();
        toolsModule.setModuleName("tools");

        List<TextCardModule> data = new ArrayList<TextCardModule>();
        data.add(moduleBanner);
        data.add(toolsModule);
        data.add(errorModule);

        TextCardResponse response = new TextCardResponse();
        response.setData(data);

        return response;
    }


    /**
     * Four modules carrying only their names, in the order tools, nearest_branch, home_feedback,
     * home_faq.
     */
    public TextCardResponse buildHomeLayout() {

        TextCardModule toolsModule = new TextCardModule();
        toolsModule.setModuleName("tools");

        TextCardModule storesModule = new TextCardModule();
        storesModule.setModuleName("nearest_branch");

        TextCardModule homeFeedbackModule = new TextCardModule();
        homeFeedbackModule.setModuleName("home_feedback");

        TextCardModule homeFAQModule = new TextCardModule();
        homeFAQModule.setModuleName("home_faq");

        List<TextCardModule> data = new ArrayList<TextCardModule>();
        data.add(toolsModule);
        data.add(storesModule);
        data.add(homeFeedbackModule);
        data.add(homeFAQModule);

        TextCardResponse response = new TextCardResponse();
        response.setData(data);

        return response;
    }


    /**
     * Builds a BannerModel holding one Banner whose id and url are both "-1"; buildDefaultLayout
     * uses it as a placeholder banner.
     */
    public BannerModel buildDefaultBranch() {
        Banner bannerModel = new Banner();
        bannerModel.setBannerId("-1");
        bannerModel.url = "-1";

        List<Banner> branches = new ArrayList<Banner>();
        branches.add(bannerModel);

        BannerModel response = new BannerModel();
        response.setBanners(branches);

        return response;
    }

    /**
     * Looks up the current user from the token service on every call, so region and customer flags
     * reflect the latest cached state. getRegionCode is called with false.
     */
    public HashMap<String, Object> buildRequestParams(String viewName) {
        HashMap<String, Object> params = new HashMap<>();

        UserController currentUser = AppServiceLocator.getInstance().getTokenService(context);
        String region = currentUser.getRegionCode(false);
        String version = AppUtils.getDisplayVersion(this.context);

        params.put("view_name", viewName);
        params.put("region_code", region);
        // A display version ending in ".JENKINS_BUILD" is sent without that suffix.
        // getDisplayVersion must not return null.
        params.put("app_version", version.replace(".JENKINS_BUILD",""));
        params.put("device_os", "android");

        // Requests made before customer info is cached omit both has_ecommerce_account and
        // has_branch_email.
        if(currentUser.getCachedCustomerInfo() != null) {
            params.put("has_ecommerce_account", currentUser.getCachedCustomerInfo().hasEcommerceAccount);
            params.put("has_branch_email", currentUser.getCachedCustomerInfo().hasBranchEmail);
        }

        // Copies the stored preview date into AppConfig.userName only when it has none yet, so the
        // first value copied is kept for later requests in the process.
        if(AppServiceLocator.getInstance().getSessionManager().isPassPreviewDate(context) && AppConfig.userName.equalsIgnoreCase(""))
            AppConfig.userName = AppServiceLocator.getInstance().getSessionManager().getPreviewDate(context);

        // preview_date is sent only when AppConfig.userName is non-empty, whether it was copied
        // just above or set earlier in the process.
        if (!AppConfig.userName.equalsIgnoreCase(""))
            params.put("preview_date", AppConfig.userName);
        // branch_id is added on every request, whatever the session manager returns.
        params.put("branch_id",AppServiceLocator.getInstance().getSessionManager().getMyBranchId(context));

        return params;
    }

    /**
     * Logging is fixed at BODY here, with no debuggable check, so full bodies are logged in every
     * build.
     */
    public void loadPageLayout(String viewName) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        ModuleApi moduleService = ApiClientFactory.createService(ModuleApi.class, AppConfig.baseUrl, httpClient);
        // The parameters are built at request time, so AppConfig.userName may be set as a side
        // effect before the call starts.
        HashMap<String, Object> queryMap = buildRequestParams(viewName);
        moduleService.getModules(queryMap)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log(TAG, 'v', "onComplete/requestGenericPageLayout");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log(TAG, 'e', e.getMessage(), true);
                        // An unsupported market falls back to the default layout for any view. In
                        // a supported market only "home", compared case-insensitively, gets a
                        // fallback; other views log the error and emit on no subject.
                        if (!AppServiceLocator.getInstance().getTokenService(context).isMarketSupported(context)) {
                            fallbackLayoutLoaded.onNext(buildDefaultLayout());
                        } else {
                            if(viewName.equalsIgnoreCase("home")) {
                                fallbackLayoutLoaded.onNext(buildHomeLayout());
                            }
                        }
                    }

                    @Override
                    public void onNext(Object o) {
                        // Casts the raw item to TextCardResponse and routes it to the typed
                        // overload below; an item of another type throws ClassCastException.
                        onNext((TextCardResponse) o);
                    }

                    public void onNext(TextCardResponse response) {
                        logger.log(TAG, 'v', "onSuccess/requestGenericPageLayout");
                        layoutLoaded.onNext(response);
                    }
                });
    }
}
