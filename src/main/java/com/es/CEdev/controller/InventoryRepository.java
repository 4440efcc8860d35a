/*
 * Sends inventory, job and replenishment requests to a REST service through InventoryApi and
 * publishes each outcome on RxJava 1 PublishSubjects that screens subscribe to. Every request
 * method builds its own OkHttpClient with a body-level logging interceptor and the shared
 * authInterceptor, creates the service from AppConfig.baseUrl, runs the call on the io scheduler
 * and delivers the result on the Android main thread. A successful response goes to the method's
 * success subject and a failure goes to its paired error subject; some methods send failures to
 * one of two error subjects depending on HttpErrorHandler.isUnauthorized. Loading a list's items
 * or a single job replaces the stockItems field. findStockItem and getNonZeroStockItems then
 * search that field locally, so one of those loads must finish before those lookups return
 * anything.
 */
package com.es.CEdev.controller;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.Nullable;

import com.es.CEdev.api.InventoryApi;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.product.availability.AvailabilityResponse;
import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.inventory.DataEnvelope;
import com.es.CEdev.models.inventory.InventoryEnvelope;
import com.es.CEdev.models.inventory.InventoryLevel;
import com.es.CEdev.models.inventory.ItemRequest;
import com.es.CEdev.models.inventory.OrderEnvelope;
import com.es.CEdev.models.inventory.OrderInfo;
import com.es.CEdev.models.inventory.PickLine;
import com.es.CEdev.models.inventory.Placeholder;
import com.es.CEdev.models.inventory.ReplenishmentOrder;
import com.es.CEdev.models.inventory.ReplenishmentRequest;
import com.es.CEdev.models.inventory.Supplier;
import com.es.CEdev.models.inventory.job.EmailReport;
import com.es.CEdev.models.inventory.job.InventoryItemResponse;
import com.es.CEdev.models.inventory.job.ItemListResponse;
import com.es.CEdev.models.inventory.job.Job;
import com.es.CEdev.models.inventory.job.JobPayload;
import com.es.CEdev.models.inventory.job.JobResponse;
import com.es.CEdev.models.inventory.job.OrderList;
import com.es.CEdev.models.inventory.job.PendingJobsResponse;
import com.es.CEdev.models.inventory.job.SupplierRequest;
import com.es.CEdev.models.inventory.listing.ListsResponse;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.models.inventory.listing.ReplenishmentResponse;
import com.es.CEdev.models.inventory.stock.ListItem;
import com.es.CEdev.models.inventory.stock.ResponseEnvelope;
import com.es.CEdev.remote.ApiClientFactory;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.HttpErrorHandler;
import com.es.CEdev.utils.ServerErrorInterceptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

/**
 * Holds one PublishSubject per result kind and per error kind. A PublishSubject only delivers to
 * observers that are already subscribed, so a caller must subscribe before starting the matching
 * request or it misses that request's single emission.
 */
public class InventoryRepository {

    /**
     * Added to every client built here, after the logging interceptor. OkHttp runs application
     * interceptors in the order they were added, so the logger sees each request before this
     * interceptor does and each response after this interceptor returns it.
     */
    public ServerErrorInterceptor authInterceptor;
    /**
     * Used for the per-call service locator lookups, such as the region code and the requestor
     * email, and to build the interceptor.
     */
    private Context context;
    /**
     * Receives only the data field of the lists response from requestStockList.
     */
    public PublishSubject<Object> stockListSubject;
    /**
     * Receives the exception message when requestStockList fails.
     */
    public PublishSubject<Object> errorMessageSubject;
    public PublishSubject<Object> stockCountSubject;
    public PublishSubject<Object> pendingSubject;
    public PublishSubject<Object> truckListSubject;
    /**
     * requestInventoryListItems sends here the message of each failure that
     * HttpErrorHandler.isUnauthorized does not flag; flagged failures go to
     * inventoryItemsErrorSubject instead.
     */
    public PublishSubject<Object> listItemSubject;
    /**
     * Receives the data field of the list-items response after it has been sorted.
     */
    public PublishSubject<Object> inventoryItemsSubject;
    public PublishSubject<Object> inventoryItemsErrorSubject;
    /**
     * Fed by the five-argument submitReplenishmentOrderRequest, which carries a replenishment
     * type.
     */
    public PublishSubject<DataEnvelope> replenishmentOrderSubject;
    /**
     * Carries only the exception message from the typed replenishment submit.
     */
    public PublishSubject<Object> replenishmentErrorSubject;
    /**
     * Fed by the four-argument submitReplenishmentOrderRequest, so its results can be observed
     * apart from the typed overload.
     */
    public PublishSubject<DataEnvelope> replenishmentBatchSubject;
    public PublishSubject<Object> replenishmentBatchErrorSubject;
    /**
     * Both submitInventoryListItem request forms emit the response's data field here and their
     * error messages on the next subject.
     */
    public PublishSubject<Object> submitListItemSubject;
    public PublishSubject<Object> submitListItemErrorSubject;

    /**
     * Success, general error and unauthorized error outputs of requestTruckAvailableShoppingLists.
     * Both error subjects carry only the message.
     */
    public PublishSubject<Object> truckAvailableListsSubject;
    public PublishSubject<Object> truckAvailableErrorSubject;
    public PublishSubject<Object> truckAvailableNetworkErrorSubject;

    /**
     * The rorSubmit pair serves submitRorInventoryListItems and the rorComplete pair serves
     * submitRorInventoryListItemsComplete. Their error subjects carry the Throwable itself rather
     * than its message, so observers can inspect the exception type.
     */
    public PublishSubject<Object> rorSubmitErrorSubject;
    public PublishSubject<Object> rorSubmitSubject;
    public PublishSubject<Object> rorCompleteSubject;
    public PublishSubject<Object> rorCompleteErrorSubject;

    /**
     * Outputs of requestPendingJobs. Failures flagged by HttpErrorHandler.isUnauthorized go to the
     * network-error subject; all others go to the error subject, both as messages.
     */
    public PublishSubject<Object> pendingJobsSubject;
    public PublishSubject<Object> pendingJobsErrorSubject;
    public PublishSubject<Object> pendingJobsNetworkErrorSubject;

    /**
     * Outputs of requestPendingJobById, with the same split of failures as the pending-jobs trio.
     */
    public PublishSubject<Object> pendingJobByIdSubject;
    public PublishSubject<Object> pendingJobByIdErrorSubject;
    public PublishSubject<Object> pendingJobByIdNetworkErrorSubject;

    /**
     * Outputs of createInventoryJobItems; the error subject carries the message.
     */
    public PublishSubject<Object> inventoryJobItemsErrorSubject;
    public PublishSubject<Object> inventoryJobItemsSubject;


    /**
     * createInventoryJob emits the job taken from the response, not the whole response.
     */
    public PublishSubject<Object> inventoryJobErrorSubject;
    public PublishSubject<Object> inventoryJobSubject;
    /**
     * Typed as Throwable because getOrderFromRor passes on the exception itself.
     */
    public PublishSubject<Throwable> orderFromRorErrorSubject;

    /**
     * Receives only the OrderInfo held in the order response's data field.
     */
    public PublishSubject<OrderInfo> orderFromRorSubject;

    /**
     * Outputs of combineInventoryJobs, with unauthorized failures split off into the network-error
     * subject.
     */
    public PublishSubject<Object> combineErrorSubject;
    public PublishSubject<Object> combineSubject;
    public PublishSubject<Object> combineNetworkErrorSubject;

    /**
     * updateInventoryJob emits the job returned by the server, or the error message.
     */
    public PublishSubject<Object> updateJobErrorSubject;
    public PublishSubject<Object> updateJobSubject;

    /**
     * createManualPick emits the whole InventoryItemResponse here, or the error message on the
     * next subject.
     */
    public PublishSubject<Object> manualPickSubject;
    public PublishSubject<Object> manualPickErrorSubject;

    public PublishSubject<Boolean> loadingSubject;

    public PublishSubject<Integer> quantitySubject;

    public PublishSubject<Object> jobsSubject;

    public PublishSubject<com.es.CEdev.models.inventory.job.ListItem> manualPickItemSubject;
    public PublishSubject<Job> pickItemSubject;

    /**
     * Outputs of updateInventoryOrderWithRequestStatus. The error subject carries the Throwable
     * itself.
     */
    public PublishSubject<Object> requestStatusSubject;
    public PublishSubject<Object> requestStatusErrorSubject;

    /**
     * submitReplenishmentBatch emits only the response's payload field here, and the error message
     * on the next subject.
     */
    public PublishSubject<Object> replenishmentSubmitSubject;
    public PublishSubject<Object> replenishmentSubmitErrorSubject;

    /**
     * requestRorInventoryListDetails emits the whole response here. Its failures go to the next
     * subject as the Throwable itself.
     */
    public PublishSubject<Object> inventoryItemDetailsSubject;

    public PublishSubject<Object> inventoryItemDetailsErrorSubject;

    /**
     * generateReport emits the untyped response here and the error message on the next subject.
     */
    public PublishSubject<Object> reportSubject;

    public PublishSubject<Object> reportErrorSubject;

    /**
     * Tag passed with every log call from this class.
     */
    private static final String TAG = "r";
    /**
     * The list that findStockItem and getNonZeroStockItems search. It starts empty.
     * requestInventoryListItems replaces it with a sorted list and requestPendingJobById replaces
     * it in server order; whichever response arrives last wins.
     */
    private List<ListItem> stockItems;
    /**
     * Set from the service locator's getGiftService in the constructor.
     */
    public ContractorAssistController stockSyncer;


    /**
     * Set from the locator's getAnalyticsService. Every subscriber writes a verbose line on
     * success and on completion, and an error line with the exception message on failure.
     */
    public Logger logger;


    /**
     * Creates every subject up front so callers can subscribe as soon as the repository exists.
     * Each subject lives as long as the repository, so an observer attached once receives the
     * outcome of every later call to the matching method.
     */
    public InventoryRepository(Context context) {
        this.context = context;
        // A single interceptor instance is shared by all clients this repository builds.
        this.authInterceptor = new ServerErrorInterceptor(context);
        // Starts as an empty list so findStockItem and getNonZeroStockItems can run before any
        // load; they return null and an empty list respectively.
        this.stockItems = new ArrayList<>();
        this.stockListSubject = PublishSubject.create();
        this.errorMessageSubject = PublishSubject.create();
        this.stockCountSubject = PublishSubject.create();
        pendingSubject = PublishSubject.create();
        truckListSubject = PublishSubject.create();
        listItemSubject = PublishSubject.create();
        this.inventoryItemsSubject = PublishSubject.create();
        this.inventoryItemsErrorSubject = PublishSubject.create();
        this.replenishmentOrderSubject = PublishSubject.create();
        this.replenishmentErrorSubject = PublishSubject.create();
        this.replenishmentBatchSubject = PublishSubject.create();
        this.replenishmentBatchErrorSubject = PublishSubject.create();
        this.submitListItemSubject = PublishSubject.create();
        this.submitListItemErrorSubject = PublishSubject.create();


        this.truckAvailableListsSubject = PublishSubject.create();
        this.truckAvailableErrorSubject = PublishSubject.create();
        this.truckAvailableNetworkErrorSubject = PublishSubject.create();

        this.rorSubmitErrorSubject = PublishSubject.create();
        this.rorSubmitSubject = PublishSubject.create();

        this.rorCompleteSubject = PublishSubject.create();
        this.rorCompleteErrorSubject = PublishSubject.create();

        this.pendingJobsSubject = PublishSubject.create();
        this.pendingJobsErrorSubject = PublishSubject.create();
        this.pendingJobsNetworkErrorSubject = PublishSubject.create();

        this.pendingJobByIdSubject = PublishSubject.create();
        this.pendingJobByIdErrorSubject = PublishSubject.create();
        this.pendingJobByIdNetworkErrorSubject = PublishSubject.create();

        this.inventoryJobItemsErrorSubject = PublishSubject.create();
        this.inventoryJobItemsSubject = PublishSubject.create();

        this.inventoryJobErrorSubject = PublishSubject.create();
        this.inventoryJobSubject = PublishSubject.create();

        this.orderFromRorSubject = PublishSubject.create();
        this.orderFromRorErrorSubject = PublishSubject.create();

        this.combineErrorSubject = PublishSubject.create();
        this.combineSubject = PublishSubject.create();
        this.combineNetworkErrorSubject = PublishSubject.create();

        this.updateJobErrorSubject = PublishSubject.create();
        this.updateJobSubject = PublishSubject.create();

        this.manualPickSubject = PublishSubject.create();
        this.manualPickErrorSubject = PublishSubject.create();

        this.loadingSubject = PublishSubject.create();

        this.quantitySubject = PublishSubject.create();

        this.jobsSubject = PublishSubject.create();

        this.manualPickItemSubject = PublishSubject.create();
        this.pickItemSubject = PublishSubject.create();

        this.requestStatusSubject = PublishSubject.create();
        this.requestStatusErrorSubject = PublishSubject.create();

        // Both services come from the singleton locator and are resolved once, with this context.
        this.stockSyncer = AppServiceLocator.getInstance().getGiftService(context);
        this.logger = AppServiceLocator.getInstance().getAnalyticsService(context);

        this.replenishmentSubmitSubject = PublishSubject.create();
        this.replenishmentSubmitErrorSubject = PublishSubject.create();

        this.inventoryItemDetailsSubject = PublishSubject.create();
        this.inventoryItemDetailsErrorSubject = PublishSubject.create();

        this.reportSubject = PublishSubject.create();
        this.reportErrorSubject = PublishSubject.create();
    }


    /**
     * Fetches the inventory lists for the session's region. On success only the response's data
     * field reaches stockListSubject. On failure the exception message reaches
     * errorMessageSubject.
     */
    public void requestStockList() {
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;

        // BODY level logs the request and response lines, headers and full bodies of every call.
        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        // Building a new client on each call means these requests share no connection pool or
        // cache.
        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);

        // Each call gets its own Subscriber. An RxJava 1 Subscriber is single-use and receives
        // nothing more after onError or onCompleted.
        Subscriber<ListsResponse> subscriber = new Subscriber<ListsResponse>() {
            @Override
            public void onNext(ListsResponse listsResponse) {
                handleResponse(listsResponse);
            }

            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onComplete/requestStockList");
            }

            @Override
            public void onError(Throwable e) {
                // Only the message is forwarded, so observers of errorMessageSubject cannot tell
                // an HTTP error from a timeout or parse failure.
                errorMessageSubject.onNext(e.getMessage());
                logger.log(TAG, 'e', e.getMessage(), true);
            }

            public void handleResponse(ListsResponse result) {
                stockListSubject.onNext(result.data);
                logger.log(TAG, 'v', "onSuccess/requestStockList");
            }
        };

        // subscribeOn(io) runs the HTTP call off the main thread, and observeOn(mainThread) moves
        // onNext and onError back to it. Subject observers are therefore called on the Android
        // main thread.
        apiService.getInventoryLists(buildRegionParams())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    /**
     * Builds the query map for the lists request: region_code from the token service and version
     * fixed at 2, for example {region_code=<code>, version=2}. Each call builds a fresh map.
     */
    public HashMap<String, Object> buildRegionParams() {
        String region_code = AppServiceLocator.getInstance().getTokenService(context).getRegionCode(false);
        HashMap<String, Object> params = new HashMap<>();
        params.put("region_code", region_code);
        params.put("version", 2);
        return params;
    }

    /**
     * Passes the truck id, list id and status unchanged to getRorDetails. The whole response goes
     * to inventoryItemDetailsSubject, and a failure goes out as its Throwable.
     */
    public void requestRorInventoryListDetails(String truckid, int listid, String status) {
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;

        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);

        Subscriber<ReplenishmentResponse> subscriber = new Subscriber<ReplenishmentResponse>() {
            @Override
            public void onNext(ReplenishmentResponse result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {

                logger.log(TAG, 'v', "onComplete/getRORInventoryShoppingListDetails");
            }

            @Override
            public void onError(Throwable e) {
                // Logged first, then forwarded as the exception itself, unlike most methods here,
                // which forward only the message.
                logger.log(TAG, 'e', e.getMessage(), true);
                inventoryItemDetailsErrorSubject.onNext(e);
            }

            public void handleResponse(ReplenishmentResponse result) {
                logger.log(TAG, 'v', "onSuccess/getRORInventoryShoppingListDetails");
                inventoryItemDetailsSubject.onNext(result);
            }
        };

        apiService.getRorDetails(truckid, listid, status)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    /**
     * Same as the two-argument form with isHistory false.
     */
    public void requestInventoryListItems(int id) {
        requestInventoryListItems(id, false);
    }

    /**
     * Loads a list's items and replaces stockItems with them in sorted order. This makes
     * findStockItem and getNonZeroStockItems work against that list.
     */
    public void requestInventoryListItems(int id, boolean isHistory) {
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;
        int listId = id;

        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);

        Subscriber<ResponseEnvelope> subscriber = new Subscriber<ResponseEnvelope>() {
            @Override
            public void onNext(ResponseEnvelope result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {

                logger.log(TAG, 'v', "onComplete/requestInventoryListItem");
            }

            @Override
            public void onError(Throwable e) {
                // Failures that HttpErrorHandler.isUnauthorized flags go to
                // inventoryItemsErrorSubject; every other failure goes to listItemSubject as its
                // message.
                if (HttpErrorHandler.isUnauthorized(e)) {
                    inventoryItemsErrorSubject.onNext(e.getMessage());
                } else {
                    listItemSubject.onNext(e.getMessage());
                }
                logger.log(TAG, 'e', e.getMessage(), true);
            }

            public void handleResponse(ResponseEnvelope result) {
                // stockItems becomes the response's own items list, not a copy.
                stockItems = result.data.items;
                // Collections.sort uses ListItem's natural ordering, so ListItem must implement
                // Comparable. The sort reorders result.data.items in place, so observers of
                // inventoryItemsSubject also see the sorted order.
                Collections.sort(stockItems);
                inventoryItemsSubject.onNext(result.data);
                logger.log(TAG, 'v', "onSuccess/requestInventoryListItem");
            }
        };

        // isHistory is passed straight through to getInventoryListItems alongside the list id.
        apiService.getInventoryListItems(listId, isHistory)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    /**
     * listId is unboxed in the call below, so a null listId throws NullPointerException on the
     * calling thread before any request is made, and no error subject fires.
     */
    public void requestPendingJobs(Integer listId) {
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;

        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);

        Subscriber<PendingJobsResponse> subscriber = new Subscriber<PendingJobsResponse>() {
            @Override
            public void onNext(PendingJobsResponse result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {

                logger.log(TAG, 'v', "onComplete/requestPendingJobsLists");
            }

            @Override
            public void onError(Throwable e) {
                // Failures are split by HttpErrorHandler.isUnauthorized: flagged ones go to the
                // network-error subject and all others to the error subject, both as messages.
                if (HttpErrorHandler.isUnauthorized(e)) {
                    pendingJobsNetworkErrorSubject.onNext(e.getMessage());
                } else {
                    pendingJobsErrorSubject.onNext(e.getMessage());
                }
                logger.log(TAG, 'e', e.getMessage(), true);
            }

            public void handleResponse(PendingJobsResponse result) {
                logger.log(TAG, 'v', "onSuccess/requestPendingJobsLists");
                pendingJobsSubject.onNext(result);
            }
        };

        apiService.getOutstandingJobs(listId.intValue())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    /**
     * Loads one job and replaces stockItems with the job's items before emitting the whole
     * response. An observer of pendingJobByIdSubject can therefore call findStockItem as soon as
     * it is notified.
     */
    public void requestPendingJobById(int id) {
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;

        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);

        Subscriber<JobResponse> subscriber = new Subscriber<JobResponse>() {
            @Override
            public void onNext(JobResponse result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onComplete/requestPendingJobsLists");
            }

            @Override
            public void onError(Throwable e) {
                if (HttpErrorHandler.isUnauthorized(e)) {
                    pendingJobByIdNetworkErrorSubject.onNext(e.getMessage());
                } else {
                    pendingJobByIdErrorSubject.onNext(e.getMessage());
                }
                logger.log(TAG, 'e', e.getMessage(), true);
            }

            public void handleResponse(JobResponse result) {
                logger.log(TAG, 'v', "onSuccess/requestPendingJobsLists");
                // Unlike the list-items load, no sort is applied here, so lookups scan the items
                // in the order the server sent them.
                stockItems = result.job.items;
                pendingJobByIdSubject.onNext(result);
            }
        };

        apiService.getJobListItems(id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Passes truckId and maxId unchanged to getInventoryRequest and emits the whole OrderList on
     * success.
     */
    public void requestTruckAvailableShoppingLists(Integer truckId, Integer maxId) {
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;

        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);

        Subscriber<OrderList> subscriber = new Subscriber<OrderList>() {
            @Override
            public void onNext(OrderList result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onComplete/requestTruckAvailableShoppingLists");
            }

            @Override
            public void onError(Throwable e) {
                // Same split as the pending-jobs methods: flagged failures go to
                // truckAvailableNetworkErrorSubject and all others to truckAvailableErrorSubject.
                if (HttpErrorHandler.isUnauthorized(e)) {
                    truckAvailableNetworkErrorSubject.onNext(e.getMessage());
                } else {
                    truckAvailableErrorSubject.onNext(e.getMessage());
                }
                logger.log(TAG, 'e', e.getMessage(), true);
            }

            public void handleResponse(OrderList result) {
                logger.log(TAG, 'v', "onSuccess/requestTruckAvailableShoppingLists");
                truckAvailableListsSubject.onNext(result);
            }
        };

        apiService.getInventoryRequest(truckId, maxId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    /**
     * Fetches an order for a replenishment request by list, supplier, item and request id, and
     * emits only its OrderInfo data.
     */
    public void getOrderFromRor(String listId, String supplierId, Integer itemId, String rorId) {
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;

        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);

        Subscriber<OrderEnvelope> subscriber = new Subscriber<OrderEnvelope>() {
            @Override
            public void onNext(OrderEnvelope result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onCompleted/getOrderFromRor");
            }

            @Override
            public void onError(Throwable e) {
                logger.log(TAG, 'e', e.getMessage(), true);
                // The Throwable itself is forwarded, matching the Throwable type of
                // orderFromRorErrorSubject.
                orderFromRorErrorSubject.onNext(e);
            }

            public void handleResponse(OrderEnvelope result) {
                logger.log(TAG, 'v', "onSuccess/getOrderFromRor");
                orderFromRorSubject.onNext(result.data);
            }
        };

        apiService.getRor(listId, supplierId, itemId, rorId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Asks the service to combine jobs for the given job id and emits the resulting item list.
     */
    public void combineInventoryJobs(Integer jobId) {
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;

        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);

        Subscriber<ItemListResponse> subscriber = new Subscriber<ItemListResponse>() {
            @Override
            public void onNext(ItemListResponse result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onComplete/combineInventoryJobs");
            }

            @Override
            public void onError(Throwable e) {
                // Failures flagged by HttpErrorHandler.isUnauthorized go to
                // combineNetworkErrorSubject; all others go to combineErrorSubject.
                if (HttpErrorHandler.isUnauthorized(e)) {
                    combineNetworkErrorSubject.onNext(e.getMessage());
                } else {
                    combineErrorSubject.onNext(e.getMessage());
                }

                logger.log(TAG, 'e', e.getMessage(), true);
            }

            public void handleResponse(ItemListResponse result) {
                logger.log(TAG, 'v', "onSuccess/combineInventoryJobs");
                combineSubject.onNext(result);
            }
        };

        apiService.combineJobs(jobId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    /**
     * Builds a ReplenishmentOrder from the arguments plus the session's last email and the fixed
     * source "DMI", then posts it through submitRor. The outcome goes to
     * replenishmentOrderSubject, or the error message to replenishmentErrorSubject.
     */
    public void submitReplenishmentOrderRequest(Integer listId, List<Supplier> suppliers, boolean approved, List<ListItem> orderItems, String replenishmentType) {
        Class<InventoryApi> api = InventoryApi.class;
        // Read timeout in seconds. Only the three replenishment submits set one; every other
        // request keeps OkHttp's default read timeout.
        int TIME_OUT = 30;
        String baseUrl = AppConfig.baseUrl;

        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);
        ReplenishmentOrder replenishmentRequest = new ReplenishmentOrder();
        // Looked up on each call rather than at construction, so the email reflects the session at
        // the time of the submit.
        replenishmentRequest.requestorUserEmail = AppServiceLocator.getInstance().getSessionManager().getLastEmail(context);
        replenishmentRequest.listId = listId;
        replenishmentRequest.source = "DMI";
        replenishmentRequest.replenishmentType = replenishmentType;
        replenishmentRequest.approved = approved;
        replenishmentRequest.suppliers = suppliers;
        replenishmentRequest.orderItems = orderItems;


        Subscriber<DataEnvelope> subscriber = new Subscriber<DataEnvelope>() {
            @Override
            public void onNext(DataEnvelope result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onComplete/submitReplenishmentOrderRequest");
            }

            @Override
            public void onError(Throwable e) {
                logger.log(TAG, 'e', e.getMessage(), true);
                replenishmentErrorSubject.onNext(e.getMessage());
            }

            public void handleResponse(DataEnvelope result) {
                logger.log(TAG, 'v', "onSuccess/submitReplenishmentOrderRequest");
                replenishmentOrderSubject.onNext(result);
            }
        };

        apiService
                .submitRor(replenishmentRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    /**
     * Sends the same request as the five-argument form but with an empty replenishmentType. Its
     * outcome goes to the batch subjects, so observers can tell the two overloads apart.
     */
    public void submitReplenishmentOrderRequest(Integer listId, List<Supplier> suppliers, boolean approved, List<ListItem> orderItems) {
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;
        int TIME_OUT = 30;

        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);
        ReplenishmentOrder replenishmentRequest = new ReplenishmentOrder();
        replenishmentRequest.requestorUserEmail = AppServiceLocator.getInstance().getSessionManager().getLastEmail(context);
        replenishmentRequest.listId = listId;
        replenishmentRequest.source = "DMI";
        replenishmentRequest.replenishmentType = "";
        replenishmentRequest.approved = approved;
        replenishmentRequest.suppliers = suppliers;
        replenishmentRequest.orderItems = orderItems;


        Subscriber<DataEnvelope> subscriber = new Subscriber<DataEnvelope>() {
            @Override
            public void onNext(DataEnvelope result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onComplete/submitReplenishmentOrderRequest");
            }

            @Override
            public void onError(Throwable e) {
                logger.log(TAG, 'e', e.getMessage(), true);
                replenishmentBatchErrorSubject.onNext(e.getMessage());
            }

            public void handleResponse(DataEnvelope result) {
                logger.log(TAG, 'v', "onSuccess/submitReplenishmentOrderRequest");
                replenishmentBatchSubject.onNext(result);
            }
        };

        apiService
                .submitRor(replenishmentRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    /**
     * Posts a ReplenishmentRequest rather than a ReplenishmentOrder, with no suppliers, approved
     * false, type "M" and the email the caller supplies. On success only the response's payload is
     * emitted.
     */
    public void submitReplenishmentBatch(Integer listId, String requestorUserEmail) {
        // Sent as an empty list; nothing is added to it before the request.
        ArrayList<Supplier> suppliers = new ArrayList<>();
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;
        int TIME_OUT = 30;

        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);
        ReplenishmentRequest replenishmentRequest = new ReplenishmentRequest();
        replenishmentRequest.suppliers = suppliers;
        replenishmentRequest.approved = false;
        replenishmentRequest.requestorUserEmail = requestorUserEmail;
        replenishmentRequest.listId = listId;
        replenishmentRequest.replenishmentType = "M";

        Subscriber<DataEnvelope> subscriber = new Subscriber<DataEnvelope>() {
            @Override
            public void onNext(DataEnvelope result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onComplete/submitReplenishmentOrderRequest");
            }

            @Override
            public void onError(Throwable e) {
                logger.log(TAG, 'e', e.getMessage(), true);
                replenishmentSubmitErrorSubject.onNext(e.getMessage());
            }

            public void handleResponse(DataEnvelope result) {
                logger.log(TAG, 'v', "onSuccess/submitReplenishmentOrderRequest");
                replenishmentSubmitSubject.onNext(result.payload);
            }
        };

        apiService
                .submitRor(replenishmentRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    /**
     * Creates a job on the server and emits the job from the response; failures emit the message
     * on inventoryJobErrorSubject.
     */
    public void createInventoryJob(Job job) {
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;

        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);

        Subscriber<JobResponse> subscriber = new Subscriber<JobResponse>() {
            @Override
            public void onNext(JobResponse result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onComplete/createInventoryJob");
            }

            @Override
            public void onError(Throwable e) {
                logger.log(TAG, 'e', e.getMessage(), true);
                inventoryJobErrorSubject.onNext(e.getMessage());
            }

            public void handleResponse(JobResponse result) {
                logger.log(TAG, 'v', "onSuccess/createInventoryJob");
                inventoryJobSubject.onNext(result.job);
            }
        };

        apiService.createInventoryJob(job)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Sends the whole job as the body and uses its jobId as the path id. A failure emits the
     * message on updateJobErrorSubject.
     */
    public void updateInventoryJob(Job job) {
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;

        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);
        Subscriber<JobResponse> subscriber = new Subscriber<JobResponse>() {
            @Override
            public void onNext(JobResponse result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onComplete/updateInventoryJob");
            }

            @Override
            public void onError(Throwable e) {
                logger.log(TAG, 'e', e.getMessage(), true);
                updateJobErrorSubject.onNext(e.getMessage());
            }

            public void handleResponse(JobResponse result) {
                logger.log(TAG, 'v', "onSuccess/updateInventoryJob");
                updateJobSubject.onNext(result.job);
            }
        };


        apiService.updateInventoryJob(job.jobId, job)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * Sends a single job ListItem through updateManualPick and emits the whole
     * InventoryItemResponse.
     */
    public void createManualPick(com.es.CEdev.models.inventory.job.ListItem listItem) {
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;

        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);

        Subscriber<InventoryItemResponse> subscriber = new Subscriber<InventoryItemResponse>() {
            @Override
            public void onNext(InventoryItemResponse result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onComplete/createManualPick");
            }

            @Override
            public void onError(Throwable e) {
                logger.log(TAG, 'e', e.getMessage(), true);
                manualPickErrorSubject.onNext(e.getMessage());
            }

            public void handleResponse(InventoryItemResponse result) {
                logger.log(TAG, 'v', "onSuccess/createManualPick");
                manualPickSubject.onNext(result);
            }
        };


        apiService.updateManualPick(listItem)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    /**
     * Adds the payload's items to the job with the given id and emits the returned item list.
     */
    public void createInventoryJobItems(int jobId, JobPayload jobPayload) {

        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;

        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);

        Subscriber<ItemListResponse> subscriber = new Subscriber<ItemListResponse>() {
            @Override
            public void onNext(ItemListResponse result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onComplete/createInventoryJobItems");
            }

            @Override
            public void onError(Throwable e) {
                logger.log(TAG, 'e', e.getMessage(), true);
                inventoryJobItemsErrorSubject.onNext(e.getMessage());
            }

            public void handleResponse(ItemListResponse result) {
                logger.log(TAG, 'v', "onSuccess/createInventoryJobItems");
                inventoryJobItemsSubject.onNext(result);
            }
        };


        apiService.addJobItems(jobId, jobPayload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    /**
     * Delegates with resetLevel false, so the item's qtyInStock is sent.
     */
    public void submitInventoryListItem(ListItem entity) {
        submitInventoryListItem(entity, false);
    }

    /**
     * Sends the item's stock and order quantities as an InventoryLevel to the path built from the
     * item's own list id and item id.
     */
    public void submitInventoryListItem(ListItem entity, boolean resetLevel) {
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;


        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);

        InventoryLevel inventoryLevel = new InventoryLevel();
        inventoryLevel.listId = entity.listId;
        inventoryLevel.listItemId = entity.listItemId;
        // With resetLevel true the stock count is sent as null while qtyOrdered is still sent. For
        // example, qtyInStock 7 and qtyOrdered 3 go out as null and 3.
        inventoryLevel.qtyInStock = (resetLevel) ? null : entity.qtyInStock;
        inventoryLevel.qtyOrdered = entity.qtyOrdered;

        Subscriber<InventoryEnvelope> subscriber = new Subscriber<InventoryEnvelope>() {
            @Override
            public void onNext(InventoryEnvelope result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onComplete/submitInventoryListItem");
            }

            @Override
            public void onError(Throwable e) {
                logger.log(TAG, 'e', e.getMessage(), true);
                submitListItemErrorSubject.onNext(e.getMessage());
            }

            public void handleResponse(InventoryEnvelope result) {
                logger.log(TAG, 'v', "onSuccess/submitInventoryListItem");
                submitListItemSubject.onNext(result.data);
            }
        };

        // listId and listItemId are unboxed here. If either is null this throws
        // NullPointerException on the calling thread before any request is made, and no error
        // subject fires.
        apiService.updateInventoryListItem(inventoryLevel.listId.intValue(), inventoryLevel.listItemId.intValue(), inventoryLevel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }


    public void submitInventoryListItem(ListItem listItem, AvailabilityResponse availabilityResponse, boolean resetLevel) {
        // Only the first availability's preferred branch is used, so availabilities must hold at
        // least one entry. Its branch id fills branchId and its available quantity fills
        // branchInventoryLevel. A null qtyAvailable throws on unboxing.
        submitInventoryListItem(listItem, availabilityResponse.availabilities.get(0).preferredBranch.branchId, availabilityResponse.availabilities.get(0).preferredBranch.qtyAvailable.intValue(), resetLevel);
    }

    /**
     * Takes the branch id and available quantity from the given availability's preferred branch. A
     * null preferredBranch or qtyAvailable throws before any request is made.
     */
    public void submitInventoryListItem(ListItem listItem, ItemAvailability itemAvailability, boolean resetLevel) {
        submitInventoryListItem(listItem, itemAvailability.preferredBranch.branchId, itemAvailability.preferredBranch.qtyAvailable.intValue(), resetLevel);
    }

    /**
     * Works like the two-argument form, but also sends the branch id, that branch's available
     * quantity, and the item's extraQty as originalQty. resetLevel has the same effect on
     * qtyInStock as in the two-argument form.
     */
    public void submitInventoryListItem(ListItem entity, String branchId, int branchInventoryLevel, boolean resetLevel) {
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;


        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);

        InventoryLevel inventoryLevel = new InventoryLevel();
        inventoryLevel.listId = entity.listId;
        inventoryLevel.listItemId = entity.listItemId;
        inventoryLevel.qtyInStock = (resetLevel) ? null : entity.qtyInStock;
        inventoryLevel.qtyOrdered = entity.qtyOrdered;
        inventoryLevel.branchId = branchId;
        inventoryLevel.branchInventoryLevel = branchInventoryLevel;
        // originalQty is filled from extraQty, not from qtyInStock or qtyOrdered.
        inventoryLevel.originalQty = entity.extraQty;

        Subscriber<InventoryEnvelope> subscriber = new Subscriber<InventoryEnvelope>() {
            @Override
            public void onNext(InventoryEnvelope result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onComplete/submitInventoryListItem");
            }

            @Override
            public void onError(Throwable e) {
                logger.log(TAG, 'e', e.getMessage(), true);
                submitListItemErrorSubject.onNext(e.getMessage());
            }

            public void handleResponse(InventoryEnvelope result) {
                logger.log(TAG, 'v', "onSuccess/submitInventoryListItem");
                submitListItemSubject.onNext(result.data);
            }
        };

        apiService.updateInventoryListItem(inventoryLevel.listId.intValue(), inventoryLevel.listItemId.intValue(), inventoryLevel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    /**
     * Sends the same ItemRequest as submitRorInventoryListItems to updateRequestItems; only the
     * subjects differ, so callers choose by which observer should react. requestId travels both in
     * the path and in the body.
     */
    public void submitRorInventoryListItemsComplete(String requestId, String supplierId, List<PickLine> entities, boolean allPicked) {
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;

        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);

        // Carries the picked lines for one supplier, with allPicked stored as completed.
        ItemRequest inventoryLevel = new ItemRequest();
        inventoryLevel.requestId = requestId;
        inventoryLevel.supplierId = supplierId;
        inventoryLevel.items = entities;
        inventoryLevel.completed = allPicked;

        Subscriber<Placeholder> subscriber = new Subscriber<Placeholder>() {
            @Override
            public void onNext(Placeholder result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onComplete/submitRorInventoryListItemsComplete");
            }

            @Override
            public void onError(Throwable e) {
                logger.log(TAG, 'e', e.getMessage(), true);
                // Forwarded as the Throwable itself, so observers of rorCompleteErrorSubject can
                // inspect the exception type.
                rorCompleteErrorSubject.onNext(e);
            }

            public void handleResponse(Placeholder result) {
                logger.log(TAG, 'v', "onSuccess/submitRorInventoryListItemsComplete");
                rorCompleteSubject.onNext(result);
            }
        };

        apiService.updateRequestItems(requestId, inventoryLevel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }


    /**
     * Sends the same request as the Complete variant. Success goes to rorSubmitSubject and a
     * failure goes to rorSubmitErrorSubject as the Throwable.
     */
    public void submitRorInventoryListItems(String requestId, String supplierId, List<PickLine> entities, boolean allPicked) {
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;

        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);

        ItemRequest inventoryLevel = new ItemRequest();
        inventoryLevel.requestId = requestId;
        inventoryLevel.supplierId = supplierId;
        inventoryLevel.items = entities;
        inventoryLevel.completed = allPicked;

        Subscriber<Placeholder> subscriber = new Subscriber<Placeholder>() {
            @Override
            public void onNext(Placeholder result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onComplete/submitRorInventoryListItems");
            }

            @Override
            public void onError(Throwable e) {
                logger.log(TAG, 'e', e.getMessage(), true);
                rorSubmitErrorSubject.onNext(e);
            }

            public void handleResponse(Placeholder result) {
                logger.log(TAG, 'v', "onSuccess/submitRorInventoryListItems");
                rorSubmitSubject.onNext(result);
            }
        };

        apiService.updateRequestItems(requestId, inventoryLevel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    /**
     * Posts only the supplier id for the given request id. The response is untyped and is passed
     * on unchanged to requestStatusSubject.
     */
    public void updateInventoryOrderWithRequestStatus(String requestId, String supplierId) {
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;

        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        SupplierRequest request = new SupplierRequest();
        request.supplierId = supplierId;

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);

        Subscriber<Object> subscriber = new Subscriber<Object>() {
            @Override
            public void onNext(Object result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onComplete/updateInventoryOrderWithRequestStatus");
            }

            @Override
            public void onError(Throwable e) {
                logger.log(TAG, 'e', e.getMessage(), true);
                requestStatusErrorSubject.onNext(e);
            }

            public void handleResponse(Object result) {
                logger.log(TAG, 'v', "onSuccess/updateInventoryOrderWithRequestStatus");
                requestStatusSubject.onNext(result);
            }
        };

        apiService.updateRequestStatus(requestId, request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

    }

    /**
     * A code containing commas is a scanned label whose 3rd, 4th and 5th fields hold the
     * list item id, product id and customer product number; any other code is a product id.
     */
    @Nullable
    public Pair<ListItem, Boolean> findStockItem(String code) {
        // A null code throws here. Whether the code contains a comma decides both how it is parsed
        // and the Boolean in the returned pair: FALSE for a plain product id match, TRUE for any
        // label match.
        Boolean isIdentifier = code.contains(",");
        String listItemSearch = "";
        String prodSearch = "";
        String custSearch = "";
        if (isIdentifier) {
            // Quotes are stripped before splitting. For example, the label
            // "A","B","123","P-9","C7" becomes A,B,123,P-9,C7, which gives listItemSearch 123,
            // prodSearch P-9 and custSearch C7.
            String str = code.replace("\"", "");
            String[] split = str.split(",");
            // Fields beyond the end of a short label stay empty instead of causing an index error.
            listItemSearch = (split.length > 2) ? split[2] : "";
            prodSearch = (split.length > 3) ? split[3] : "";
            custSearch = (split.length > 4) ? split[4] : "";
        }
        // Scans stockItems in order and returns the first item that passes any test. With a label,
        // an earlier item that matches only the list item id wins over a later item that matches
        // the product id.
        for (int i = 0; i < stockItems.size(); i++) {
            if (!isIdentifier) {
                // Plain codes are compared with productId ignoring case, and items with a null
                // productId are skipped.
                if (stockItems.get(i).productId != null &&
                        stockItems.get(i).productId.equalsIgnoreCase(code)) {
                    return new Pair<>(stockItems.get(i), Boolean.FALSE);
                }
            } else {
                // A label's product id must match exactly, including case.
                if ((stockItems.get(i).productId != null) &&
                        (stockItems.get(i).productId.equals(prodSearch))) {
                    return new Pair<>(stockItems.get(i), Boolean.TRUE);
                }
                // The customer number is tried only when the label's field is not blank after
                // trimming; the comparison itself uses the field as split, without trimming.
                if ((stockItems.get(i).customerProductNum != null) &&
                        (!custSearch.trim().isEmpty()) &&
                        (stockItems.get(i).customerProductNum.equals(custSearch))) {
                    return new Pair<>(stockItems.get(i), Boolean.TRUE);
                }
                // listItemId is compared as decimal text, so 123 matches the field 123 but not
                // 0123.
                if (Integer.toString(stockItems.get(i).listItemId).equals(listItemSearch)) {
                    return new Pair<>(stockItems.get(i), Boolean.TRUE);
                }
            }
        }
        // Reached when no item passes any test, including when stockItems is still empty because
        // no list or job has loaded.
        return null;
    }

    /**
     * Returns a new list, so removing entries never changes stockItems; the ListItem objects
     * themselves are shared with stockItems.
     */
    public List<ListItem> getNonZeroStockItems() {
        List<ListItem> result = new ArrayList<>();
        result.addAll(stockItems);
        for (int i = 0; i < result.size(); i++) {
            // Only null and exactly zero are dropped; a negative qtyOrdered is kept.
            if (result.get(i).qtyOrdered == null || result.get(i).qtyOrdered.intValue() == 0) {
                result.remove(i);
                // Stepping i back after a removal stops the element that shifted into slot i from
                // being skipped. For example, qtyOrdered values 5, 0, 0, 3 leave 5 and 3.
                i--;
            }
        }
        return result;
    }

    /**
     * Joins the listId of each selected list with commas and no spaces. For example, ids 4
     * (selected), 7 (not selected) and 9 (selected) give "4,9"; with none selected the result has
     * no ids.
     */
    private String joinSelectedIds(ArrayList<ReplenishmentList> lists) {
        StringBuilder sb = new StringBuilder();
        // Marks the first appended id so that no comma is written before it.
        boolean bln = true;
        for (ReplenishmentList list : lists) {
            if (list.selected) {
                if (bln) {
                    bln = false;
                } else {
                    sb.append(",");
                }
                sb.append(list.listId);
            }
        }

        return sb.toString();
    }

    /**
     * Asks the service to email a report for the selected lists. The dates are passed through as
     * the given strings, and the untyped response goes to reportSubject.
     */
    public void generateReport(String emailAddress, String fromDate, String toDate, ArrayList<ReplenishmentList> lists) {
        Class<InventoryApi> api = InventoryApi.class;
        String baseUrl = AppConfig.baseUrl;


        HttpLoggingInterceptor.Level level = HttpLoggingInterceptor.Level.BODY;
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(level);

        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(authInterceptor)
                .build();

        InventoryApi apiService = ApiClientFactory.createService(api, baseUrl, okClient);

        EmailReport report = new EmailReport();
        report.emailAddress = emailAddress;
        report.fromDate = fromDate;
        report.toDate = toDate;
        // A null lists argument throws here, on the calling thread, before any request is made.
        report.listIds = joinSelectedIds(lists);


        Subscriber<Object> subscriber = new Subscriber<Object>() {
            @Override
            public void onNext(Object result) {
                handleResponse(result);
            }

            @Override
            public void onCompleted() {
                logger.log(TAG, 'v', "onComplete/generateReport");
            }

            @Override
            public void onError(Throwable e) {
                logger.log(TAG, 'e', e.getMessage(), true);
                reportErrorSubject.onNext(e.getMessage());
            }

            public void handleResponse(Object result) {
                logger.log(TAG, 'v', "onSuccess/generateReport");
                reportSubject.onNext(result);
            }
        };

        apiService
                .exportRor(report)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

}
