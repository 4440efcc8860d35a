/*
 * Loads barcode validation rules and applies them to scanned barcodes, taking the rules from the
 * preferences cache or, when none are cached, from the server. loadBarcodeRules checks the cache
 * first; on a miss, requestBarcodeRules fetches the metadata on a new thread and delivers the
 * outcome on the Android main thread. Each outcome is published to successSubject, errorSubject or
 * unauthorizedSubject, so callers must subscribe before loading. normalizeBarcode reads the
 * barcodeRules field, which is set only by a cache hit or a successful response.
 */
package com.es.CEdev.controller;

import android.content.Context;

import com.es.CEdev.api.BarcodeApi;
import com.es.CEdev.models.product.BarcodeRules;
import com.es.CEdev.remote.ApiClientFactory;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppPreferences;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.HttpErrorHandler;
import com.es.CEdev.utils.RuleValidator;
import com.es.CEdev.utils.ServerErrorInterceptor;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class BarcodeRulesManager {
    private Context context;
    private AppPreferences preferences;

    public BarcodeRules barcodeRules;
    /**
     * A PublishSubject emits only to subscribers attached at emission time and replays nothing, so
     * a listener that subscribes after a response misses it.
     */
    public rx.subjects.PublishSubject successSubject;
    public rx.subjects.PublishSubject errorSubject;
    public rx.subjects.PublishSubject unauthorizedSubject;
    public com.es.CEdev.logging.Logger logger;
    public ServerErrorInterceptor headerInterceptor;

    public BarcodeRulesManager(Context context) {
        this.context = context;
        preferences = AppServiceLocator.getInstance().getSessionManager();
        successSubject = rx.subjects.PublishSubject.create();
        errorSubject = rx.subjects.PublishSubject.create();
        unauthorizedSubject = rx.subjects.PublishSubject.create();
        logger = AppServiceLocator.getInstance().getAnalyticsService(context);
        headerInterceptor = new ServerErrorInterceptor(context);
    }

    public void loadBarcodeRules() {
        // A null result means no rules were saved or they were cleared. That triggers an
        // asynchronous request, and barcodeRules stays unset until the response arrives.
        if(preferences.getBarcodeRules(context) == null){
            requestBarcodeRules();
        } else {
            barcodeRules = preferences.getBarcodeRules(context);
        }
    }

    public void clearCachedRules(){
        preferences.clearBarcodeRules(context);
    }

    void requestBarcodeRules(){
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Level.BODY logs full request and response bodies, and headerInterceptor sees every call
        // this client makes.
        OkHttpClient httpClient = new OkHttpClient.Builder().addInterceptor(logging).addInterceptor(headerInterceptor).build();
        BarcodeApi api = ApiClientFactory.createService(BarcodeApi.class, AppConfig.apiBaseUrl, httpClient);
        // The call runs on a fresh background thread, but the callbacks and every subject emission
        // happen on the main thread.
        api.getBarcodeMetadata()
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onNext(Object o) {
                        handleRulesResponse((BarcodeRules) o);
                    }

                    @Override
                    public void onCompleted() {
                        logger.log("BARCODE_RULES_RESPONSE", 'v', "onComplete");
                    }

                    @Override
                    public void onError(Throwable e) {

                        // Unauthorized failures go to their own subject so callers can tell them
                        // apart from other errors; both paths forward only the message text.
                        if(HttpErrorHandler.isUnauthorized(e)){
                            unauthorizedSubject.onNext(e.getMessage());
                            logger.log("FAILURE_UNAUTHORIZED_BARCODE_RULES_RESPONSE", 'e', e.getMessage(), true);
                        } else {
                            errorSubject.onNext(e.getMessage());
                            logger.log("FAILURE_BARCODE_RULES_RESPONSE", 'e', e.getMessage(),true);
                        }
                    }

                    public void handleRulesResponse(BarcodeRules rulesReturned) {
                        // Check for empty rules
                        if (rulesReturned.metadata.rules == null || rulesReturned.metadata.formats == null) {
                            errorSubject.onNext("Empty data coming from server.");
                            logger.log("FAILURE_BARCODE_RULES_RESPONSE", 'e', "Empty data coming from server.", true);
                        } else {
                            // The cache is cleared before subscribers are notified, and the new
                            // rules are saved and assigned only afterwards. A success subscriber
                            // that reads barcodeRules inside onNext still sees the previous value.
                            clearCachedRules();
                            successSubject.onNext(rulesReturned);
                            // Save rules in Shared Preferences
                            preferences.saveBarcodeRules(context, rulesReturned);
                            // Update instance variable
                            barcodeRules = rulesReturned;
                            logger.log("SUCCESS_BARCODE_RULES_RESPONSE", 'v', "onNext successful");
                        }
                    }
                });
    }

    public String normalizeBarcode(String barcode) {
        // Any barcode containing "DMI" in any letter case, for example "abcdmi12", returns the
        // fixed "dmi" without applying rules.
        if (barcode.toUpperCase().contains("DMI")) {
            return "dmi";
        } else {
            // If applying the rules throws, the reassignment never happens, so the input barcode
            // is returned unchanged.
            try {
                barcode = RuleValidator.applyValidationRules(barcodeRules, barcode);
            } catch (Exception e) {
                e.printStackTrace();
                //Could not apply rule
            }
            return barcode;
        }
    }
}
