/*
 * Fetches a brand code list from the profile endpoint and hands it to callers through RxJava
 * subjects. The constructor creates both subjects, the error interceptor and the logger.
 * requestBrands builds an OkHttp client with body logging plus that interceptor, runs the call on
 * a new thread and delivers callbacks on the Android main thread. A success pushes the parsed
 * CodeItemList onto brandsSubject and a failure pushes the Throwable onto brandsErrorSubject. A
 * PublishSubject does not replay earlier items, so callers must subscribe before calling
 * requestBrands.
 */
package com.es.CEdev.controller;

import android.content.Context;

import com.es.CEdev.api.ProfileApi;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.common.CodeItemList;
import com.es.CEdev.remote.ApiClientFactory;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.ServerErrorInterceptor;

import java.util.HashMap;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class BrandsController {

    private Context context;

    public rx.subjects.PublishSubject<Object> brandsSubject;
    /**
     * Failures are sent as onNext items, not onError, so this subject never terminates and still
     * works for later requests.
     */
    public rx.subjects.PublishSubject<Object> brandsErrorSubject;
    public Interceptor authInterceptor;
    public Logger logger;

    /**
     * Puts a fixed provider entry into the given map and returns that same map; an existing value
     * under that key is overwritten.
     */
    public HashMap<String, Object> addServiceProvider(HashMap<String, Object> parameters) {
        parameters.put("service_provider", "AHRI");
        return parameters;
    }

    public void requestBrands() {
        HashMap<String, Object> parameters = new HashMap<>();
        parameters = addServiceProvider(parameters);

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        // A new Retrofit service and client are built on every call, so nothing is cached between
        // requests.
        ProfileApi profileApi = ApiClientFactory.createService(ProfileApi.class, AppConfig.baseUrl, client);
        profileApi.getProfile(parameters)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        logger.log("BrandsController", 'v', "onComplete/getBrands");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("BrandsController", 'e', e.getMessage(), true);
                        brandsErrorSubject.onNext(e);
                    }

                    @Override
                    public void onNext(Object result) {
                        // If the reply is not a CodeItemList, this cast throws and RxJava's
                        // subscribe wrapper routes the exception to onError, so it reaches
                        // brandsErrorSubject.
                        onBrandsLoaded((CodeItemList)result);
                    }

                    public void onBrandsLoaded(CodeItemList result) {
                        logger.log("BrandsController", 'v',  "onSuccess/getBrands");
                        brandsSubject.onNext(result);
                    }
                });
    }

    /**
     * The subjects exist as soon as the object is built, so subscribers can attach before the
     * first request.
     */
    public BrandsController(Context appContext)
    {
        context = appContext;

        brandsSubject = rx.subjects.PublishSubject.create();
        brandsErrorSubject = rx.subjects.PublishSubject.create();

        authInterceptor = new ServerErrorInterceptor(context);
        logger = AppServiceLocator.getInstance().getAnalyticsService(context);
    }
}
