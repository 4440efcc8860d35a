/*
 * Requests a model's parts list and a part's supersession history through ProductApi, using the
 * same client setup and threading as the order requests and the region code fetched with the flag
 * true. Outcomes are published on public subjects, and most failures become localized message
 * strings chosen by HTTP status. Most subjects are BehaviorSubjects, so a subscriber that arrives
 * after a request finishes still gets the latest value. resetSubjects swaps in fresh instances to
 * drop those cached values, and anyone holding an old instance must subscribe again.
 */
package com.es.CEdev.controller;

import android.content.Context;

import com.es.Baker.R;
import com.es.CEdev.api.ProductApi;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.parts.PartParcel;
import com.es.CEdev.models.response.ErrorResponse;
import com.es.CEdev.models.supersession.ProductResponse;
import com.es.CEdev.remote.ApiClientFactory;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.HttpErrorHandler;
import com.es.CEdev.utils.ServerErrorInterceptor;

import java.util.ArrayList;
import java.util.List;

import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.adapter.rxjava.HttpException;

public class PartsRepository {

    private Context context;

    /**
     * Shared by both request methods, added after the logging interceptor.
     */
    public ServerErrorInterceptor interceptor;

    /**
     * Typed as Object: the error and message subjects carry Strings, partListSubject a PartParcel,
     * supersedesHistorySubject a ProductResponse, and partListHttpErrorSubject the parsed API
     * error body.
     */
    public BehaviorSubject<Object> supersedesHistorySubject;
    public BehaviorSubject<Object> supersedesErrorSubject;
    public BehaviorSubject<Object> supersedesMessageSubject;
    public BehaviorSubject<Object> partListSubject;
    public BehaviorSubject<Object> partListErrorSubject;
    /**
     * Publish rather than behavior subjects, so they replay nothing to late subscribers.
     */
    public PublishSubject<Object> partListAuxSubject;
    public PublishSubject<Object> partListAuxErrorSubject;
    public BehaviorSubject<Object> partListHttpErrorSubject;
    public BehaviorSubject<Object> partListMessageSubject;

    public Logger logger;

    public PartsRepository(Context context) {
        this.context = context;
        this.interceptor = new ServerErrorInterceptor(context);

        supersedesHistorySubject = BehaviorSubject.create();
        supersedesErrorSubject = BehaviorSubject.create();
        supersedesMessageSubject = BehaviorSubject.create();
        partListSubject = BehaviorSubject.create();
        partListErrorSubject = BehaviorSubject.create();
        partListAuxSubject = PublishSubject.create();
        partListAuxErrorSubject = PublishSubject.create();
        partListHttpErrorSubject = BehaviorSubject.create();
        partListMessageSubject = BehaviorSubject.create();

        logger = AppServiceLocator.getInstance().getAnalyticsService(context);
    }


    /**
     * A null or empty model id publishes the "model number not available" string and returns
     * without a network call; a whitespace-only id is still sent.
     */
    public void requestPartList(String modelId) {
        if (modelId == null || modelId.equals("")) {
            partListErrorSubject.onNext(this.context.getResources().getString(R.string.error_model_number_not_available));
            return;
        }

        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(interceptor)
                .build();
        ApiClientFactory.createService(ProductApi.class, AppConfig.apiUrl, okHttpClient).getPartsList(modelId, AppServiceLocator.getInstance().getTokenService(context).getRegionCode(true))
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<PartParcel>() {
                    @Override
                    public void onNext(PartParcel partParcel) {
                        handleSuccess(partParcel);
                    }

                    @Override
                    public void onCompleted() {
                        logger.log("PartsListController", 'v', "onComplete/requestPartList");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The checks run in order: 422 publishes the parsed error body,
                        // unauthorized publishes the raw exception message, not found publishes
                        // its own string, and anything else reuses the empty-id message.
                        if (HttpErrorHandler.isUnprocessableEntity(e)) {
                            partListHttpErrorSubject.onNext(HttpErrorHandler.parseApiErrorBody((HttpException) e));
                        } else if (HttpErrorHandler.isUnauthorized(e)) {
                            partListMessageSubject.onNext(e.getMessage());
                        } else if (HttpErrorHandler.isNotFound(e)) {
                            partListErrorSubject.onNext(context.getResources().getString(R.string.not_found_error_message_for_parts));
                        } else {
                            partListErrorSubject.onNext(context.getResources().getString(R.string.error_model_number_not_available));
                        }
                        // Logged after publishing, so subscribers react before the log entry is
                        // written.
                        logger.log("PartsListController", 'e', e.getMessage(), true);
                    }

                    private void handleSuccess(PartParcel partParcel) {
                        partListSubject.onNext(partParcel);
                        logger.log("PartsListController", 'v', "onSuccess/requestPartList");
                    }
                });
    }

    /**
     * Sends the id as given, with no empty check, and publishes the ProductResponse on
     * supersedesHistorySubject.
     */
    public void requestSupersedesHistory(String trp) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(interceptor)
                .build();
        ApiClientFactory.createService(ProductApi.class, AppConfig.apiUrl, okHttpClient).getSupersedesHistory(trp, AppServiceLocator.getInstance().getTokenService(context).getRegionCode(true))
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<ProductResponse>() {
                    @Override
                    public void onNext(final ProductResponse productResponse) {
                        handleSuccess(productResponse);
                    }

                    @Override
                    public void onCompleted() {
                        logger.log("PartsListController", 'v', "onComplete/requestSupersedesHistory");
                    }

                    @Override
                    public void onError(final Throwable e) {
                        // Only unauthorized errors keep their raw message; every other failure,
                        // including network errors, becomes the generic bad-request string.
                        if (HttpErrorHandler.isUnauthorized(e)) {
                            supersedesMessageSubject.onNext(e.getMessage());
                        } else {
                            supersedesErrorSubject.onNext(context.getResources().getString(R.string.bad_request_error_message));
                        }
                        logger.log("PartsListController", 'e', e.getMessage(), true);
                    }

                    private void handleSuccess(ProductResponse productResponse) {
                        supersedesHistorySubject.onNext(productResponse);
                        logger.log("PartsListController", 'v', "onSuccess/requestSupersedesHistory");
                    }
                });
    }

    /**
     * Only logs the criteria to analytics; nothing is sent to the API.
     */
    public void trackProduct(String criteria) {
        logger.log("PartsListController", 'v', "trackProduct/" + criteria);
    }

    public void trackModel(String mpn) {
        logger.log("PartsListController", 'v', "trackModel/" + mpn);
    }

    /**
     * Reads only the first entry of errors and returns the model numbers in its meta, in order. A
     * null or empty errors list throws.
     */
    public List<String> extractPartNames(ErrorResponse partErrorResponse) {
        List<String> errorMessages = new ArrayList<>();
        // errors.get(0) is re-read on each pass, and a null meta list throws here.
        for (int i = 0; i < partErrorResponse.errors.get(0).meta.size(); i++) {
            errorMessages.add(partErrorResponse.errors.get(0).meta.get(i).modelNum);
        }
        return errorMessages;
    }

    /**
     * Creates new instances rather than clearing the old ones, because a BehaviorSubject cannot
     * drop its cached value. Subscriptions on the old instances stay live but receive nothing
     * further, since requests publish only to the new ones.
     */
    public void resetSubjects() {
        supersedesHistorySubject = BehaviorSubject.create();
        supersedesErrorSubject = BehaviorSubject.create();
        supersedesMessageSubject = BehaviorSubject.create();
        partListSubject = BehaviorSubject.create();
        partListErrorSubject = BehaviorSubject.create();
        partListAuxSubject = PublishSubject.create();
        partListAuxErrorSubject = PublishSubject.create();
        partListHttpErrorSubject = BehaviorSubject.create();
        partListMessageSubject = BehaviorSubject.create();
    }
}
