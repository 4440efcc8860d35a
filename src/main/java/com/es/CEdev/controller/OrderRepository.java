/*
 * Fetches orders, order details and order-notification settings over HTTP and hands each result to
 * the caller through public RxJava subjects instead of return values. Every request method builds
 * its own OkHttpClient with a logging interceptor followed by the shared interceptor, creates a
 * CompanyOrderApi service for AppConfig.apiUrl, runs the call on a new thread and delivers
 * callbacks on the Android main thread. Each call family has a success subject and an error
 * subject, and the callbacks push into them. The subjects are PublishSubjects, which do not
 * replay, so a caller must subscribe before invoking a method or it misses the emission.
 */
package com.es.CEdev.controller;

import android.content.Context;

import com.es.CEdev.api.CompanyOrderApi;
import com.es.CEdev.enums.Region;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.notification.NotificationOption;
import com.es.CEdev.models.notification.NotificationSettingsData;
import com.es.CEdev.models.notification.NotificationSettingsRequest;
import com.es.CEdev.models.notification.NotificationType;
import com.es.CEdev.models.notification.OrderNotificationRequest;
import com.es.CEdev.models.notification.UserOrderNotificationStatus;
import com.es.CEdev.models.list.Feedback;
import com.es.CEdev.models.list.Order;
import com.es.CEdev.models.list.OrderResponse;
import com.es.CEdev.models.list.PlaceholderModel;
import com.es.CEdev.models.thirdparty.AccountInfo;
import com.es.CEdev.remote.ApiClientFactory;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.HttpErrorHandler;
import com.es.CEdev.utils.ServerErrorInterceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.subjects.PublishSubject;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class OrderRepository {

    /**
     * Analytics logger from the service locator; every callback below writes to it.
     */
    private Logger logger;
    /**
     * Used for the token service, which supplies the region code and refresh token on each
     * request.
     */
    private Context context;

    /**
     * Added to every client built below, after the logging interceptor; it is read at call time,
     * so reassigning this public field affects only requests made afterwards.
     */
    public Interceptor interceptor;

    /**
     * Success and error channels for loadNotificationSettings; unlike the subjects below, these
     * are created at field initialization rather than in the constructor.
     */
    public PublishSubject<NotificationSettingsRequest> notificationSettingsSubject = PublishSubject.create();
    public PublishSubject<Throwable> errorSubject = PublishSubject.create();

    /**
     * Pairs for fetchExpressOrders, getOrder, getOrderDetail, getUserOrderNotificationStatus and
     * setUserOrderNotificationSettings; networkErrorSubject receives only unauthorized failures
     * from getOrder.
     */
    public PublishSubject<OrderResponse> expressOrdersSubject;
    public PublishSubject<Throwable> expressOrdersErrorSubject;
    public PublishSubject<Order> orderSubject;
    public PublishSubject<Throwable> orderErrorSubject;
    public PublishSubject<Throwable> networkErrorSubject;
    public PublishSubject<PlaceholderModel> orderDetailSubject;
    public PublishSubject<Throwable> orderDetailErrorSubject;
    public PublishSubject<NotificationSettingsData> notificationStatusSubject;
    public PublishSubject<Throwable> notificationStatusErrorSubject;
    public PublishSubject<Object> setNotificationSettingsSubject;
    public PublishSubject<Throwable> setNotificationSettingsErrorSubject;

    /**
     * Creates every subject up front, so callers can subscribe immediately after construction and
     * before any request runs.
     */
    public OrderRepository(Context context) {
        this.context = context;

        logger = AppServiceLocator.getInstance().getAnalyticsService(context);
        interceptor = new ServerErrorInterceptor(context);

        expressOrdersSubject = PublishSubject.create();
        expressOrdersErrorSubject = PublishSubject.create();
        orderSubject = PublishSubject.create();
        orderErrorSubject = PublishSubject.create();
        networkErrorSubject = PublishSubject.create();
        orderDetailSubject = PublishSubject.create();
        orderDetailErrorSubject = PublishSubject.create();
        notificationStatusSubject = PublishSubject.create();
        notificationStatusErrorSubject = PublishSubject.create();
        setNotificationSettingsSubject = PublishSubject.create();
        setNotificationSettingsErrorSubject = PublishSubject.create();
    }

    /**
     * Builds the account-number list that searchOrders takes as its first argument, one entry per
     * AccountInfo in input order; an empty input gives an empty list, and a null accountNum throws
     * when intValue is called.
     */
    public List<Integer> toIntegerList(List<AccountInfo> accountInfoList) {
        List<Integer> stringList = new ArrayList<>();
        for (AccountInfo accountInfo : accountInfoList) {
            stringList.add(Integer.valueOf(accountInfo.accountNum.intValue()));
        }
        return stringList;
    }

    /**
     * Builds the search parameter map. Example: limitEnabled false, showAll true and
     * purchaseOrderId " " give only create_date_min, has_info_from_of = true and region_code;
     * limit and po_number are left out.
     */
    public HashMap<String, Object> buildOrderQuery(String date, int limit, boolean limitEnabled, boolean showAll, String purchaseOrderId) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("create_date_min", date);
        if (limitEnabled) {
            data.put("limit", limit);
        }
        // Only when showAll is false is a shipping-code filter added, and the region picks both
        // its key and its values.
        if (!showAll) {
            List<String> list = new ArrayList<>();
            list.add("O");
            list.add("I");
            // Compared case-insensitively with the CE enum name; a match sends ship_method_code
            // ["X"], and any other region sends ship_Code ["PK", "XP", "DL"].
            if (AppConfig.regionCode.equalsIgnoreCase(Region.CE.toString())) {
                List<String> shipCodes = new ArrayList<>();
                shipCodes.add("X");
                data.put("ship_method_code", shipCodes);
            } else {
                List<String> shipCodes = new ArrayList<>();
                shipCodes.add("PK");
                shipCodes.add("XP");
                shipCodes.add("DL");
                data.put("ship_Code", shipCodes);
            }
        }

        data.put("has_info_from_of", true);
        // Region code is read fresh on each build with the flag false, whereas PartsRepository
        // asks with true.
        data.put("region_code", AppServiceLocator.getInstance().getTokenService(context).getRegionCode(false));

        // A whitespace-only id counts as empty and omits po_number, while a non-blank id is sent
        // untrimmed; a null id throws here.
        if (!purchaseOrderId.trim().isEmpty()) {
            data.put("po_number", purchaseOrderId);
        }

        return data;
    }

    /**
     * Passes an empty purchase-order id, so the query never carries po_number.
     */
    public void getExpressOrders(List<AccountInfo> accountInfoList, String date, int limit, boolean limitEnabled) {
        fetchExpressOrders(accountInfoList, date, limit, limitEnabled, "");
    }

    /**
     * Passes showAll = true to buildOrderQuery, so this path never adds a shipping-code filter
     * whatever the region.
     */
    public void fetchExpressOrders(List<AccountInfo> accountInfoList, String date, int limit, boolean limitEnabled, String purchaseOrderId) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BODY level logs full request and response bodies.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // No timeout is set here, so OkHttp defaults apply, unlike the 20-second read timeout in
        // getOrder.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(interceptor)
                .build();

        HashMap<String, Object> data = buildOrderQuery(date, limit, limitEnabled, true, purchaseOrderId);

        List<Integer> accountList = toIntegerList(accountInfoList);

        // subscribeOn moves the network work off the caller's thread; observeOn makes onNext and
        // onError, and therefore the subject emissions, run on the main thread.
        ApiClientFactory.createService(CompanyOrderApi.class, AppConfig.apiUrl, okHttpClient).searchOrders(accountList, data)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<OrderResponse>() {
                    @Override
                    public void onNext(final OrderResponse orderResponse) {
                        handleSuccess(orderResponse);
                    }

                    @Override
                    public void onCompleted() {
                        logger.log("OrdersController", 'v', "onCompleted/getExpressOrders");
                    }

                    @Override
                    public void onError(final Throwable e) {
                        logger.log("OrdersController", 'e', e.getMessage(), true);
                        expressOrdersErrorSubject.onNext(e);
                    }

                    private void handleSuccess(OrderResponse orderResponse) {
                        logger.log("OrdersController", 'v', "onSuccess/getExpressOrders");
                        expressOrdersSubject.onNext(orderResponse);
                    }
                });
    }

    /**
     * Loads one order by id, passing onlySalesReceipt and the region code through to the API, with
     * a 20-second read timeout. Success publishes the wrapped order; failures are split by type.
     */
    public void getOrder(String orderId, boolean onlySalesReceipt) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .readTimeout(20, TimeUnit.SECONDS)
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(interceptor)
                .build();
        ApiClientFactory.createService(CompanyOrderApi.class, AppConfig.apiUrl, okHttpClient).getOrder(orderId, onlySalesReceipt, AppServiceLocator.getInstance().getTokenService(context).getRegionCode(false))
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<DataWrapper>() {
                    @Override
                    public void onNext(final DataWrapper orderResponse) {
                        handleSuccess(orderResponse);
                    }

                    @Override
                    public void onCompleted() {
                        logger.log("OrdersController", 'v', "onCompleted/getOrder");
                    }

                    @Override
                    public void onError(final Throwable e) {
                        logger.log("OrdersController", 'e', e.getMessage(), true);
                        // Unauthorized failures go to networkErrorSubject and every other failure
                        // to orderErrorSubject, so a caller that listens to only one of them
                        // misses the other kind.
                        if (HttpErrorHandler.isUnauthorized(e)){
                            networkErrorSubject.onNext(e);
                        } else {
                            orderErrorSubject.onNext(e);
                        }
                    }

                    private void handleSuccess(DataWrapper orderResponse) {
                        logger.log("OrdersController", 'v', "onSuccess/getOrder");
                        // Publishes only the order under the response's data, not the whole
                        // DataWrapper.
                        orderSubject.onNext(orderResponse.data);
                    }
                });
    }

    /**
     * Loads the notification settings kept under the given id (the dialog passes its order id) and
     * publishes the first settings entry's options and types. Failures go to errorSubject.
     */
    public void loadNotificationSettings(String accountNum) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BASIC level logs request and response lines without bodies.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(interceptor)
                .build();
        // The refresh token is sent inside the request object with the given id and the fixed
        // "OrderActions" value, not as a header.
        String token = AppServiceLocator.getInstance().getTokenService(context).getRefreshToken();
        // Uses the same getUserCompanyStatus endpoint as getUserOrderNotificationStatus, but
        // reshapes the result and reports to different subjects.
        ApiClientFactory.createService(CompanyOrderApi.class, AppConfig.apiUrl, okHttpClient).getUserCompanyStatus(new OrderNotificationRequest(token, accountNum, "OrderActions"))
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<UserOrderNotificationStatus>() {
                    @Override
                    public void onNext(final UserOrderNotificationStatus data) {
                        logger.log("OrdersController", 'v', "onSuccess/loadNotificationSettings");
                        NotificationSettingsRequest notificationSettingsRequest = new NotificationSettingsRequest();
                        // With an empty settings list, a request is still published, but its
                        // options and types are never assigned here; a null settings object throws
                        // inside onNext.
                        if (!data.settings.settings.isEmpty()) {
                            notificationSettingsRequest.options = data.settings.settings.get(0).options;
                            notificationSettingsRequest.types = data.settings.settings.get(0).types;
                        }
                        notificationSettingsSubject.onNext(notificationSettingsRequest);
                    }

                    @Override
                    public void onCompleted() {
                        logger.log("OrdersController", 'v', "onCompleted/loadNotificationSettings");
                    }

                    @Override
                    public void onError(final Throwable e) {
                        logger.log("OrdersController", 'e', e.getMessage(), true);
                        errorSubject.onNext(e);
                    }
                });
    }


    /**
     * Posts the given feedback through submitOrderFeedback and publishes whatever PlaceholderModel
     * comes back on orderDetailSubject; failures go to orderDetailErrorSubject. Its log lines
     * reuse the getOrder labels.
     */
    public void getOrderDetail(Feedback feedback) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(interceptor)
                .build();
        ApiClientFactory.createService(CompanyOrderApi.class, AppConfig.apiUrl, okHttpClient).submitOrderFeedback(feedback)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<PlaceholderModel>() {
                    @Override
                    public void onNext(final PlaceholderModel placeholder) {
                        handleSuccess(placeholder);
                    }

                    @Override
                    public void onCompleted() {
                        logger.log("OrdersController", 'v', "onCompleted/getOrder");
                    }

                    @Override
                    public void onError(final Throwable e) {
                        logger.log("OrdersController", 'e', e.getMessage(), true);
                        orderDetailErrorSubject.onNext(e);
                    }

                    private void handleSuccess(PlaceholderModel placeholder) {
                        logger.log("OrdersController", 'v', "onSuccess/getOrder");
                        orderDetailSubject.onNext(placeholder);
                    }
                });
    }

    /**
     * Sends the caller-built request as is and publishes only the response's settings object, not
     * the whole status.
     */
    public void getUserOrderNotificationStatus(OrderNotificationRequest notificationRequest) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(interceptor)
                .build();
        ApiClientFactory.createService(CompanyOrderApi.class, AppConfig.apiUrl, okHttpClient).getUserCompanyStatus(notificationRequest)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<UserOrderNotificationStatus>() {
                    @Override
                    public void onNext(final UserOrderNotificationStatus data) {
                        handleSuccess(data);
                    }

                    @Override
                    public void onCompleted() {
                        logger.log("OrdersController", 'v', "onCompleted/getUserOrderNotificationStatus");
                    }

                    @Override
                    public void onError(final Throwable e) {
                        logger.log("OrdersController", 'e', e.getMessage(), true);
                        notificationStatusErrorSubject.onNext(e);
                    }

                    private void handleSuccess(UserOrderNotificationStatus data) {
                        logger.log("OrdersController", 'v', "onSuccess/getUserOrderNotificationStatus");
                        // Forwards data.settings as is, so an absent settings value would reach
                        // subscribers unchanged.
                        notificationStatusSubject.onNext(data.settings);
                    }
                });
    }

    /**
     * Sends the caller-built request to setUserCompanyStatus; the untyped response is passed
     * through unchanged to setNotificationSettingsSubject, and failures go to
     * setNotificationSettingsErrorSubject.
     */
    public void setUserOrderNotificationSettings(OrderNotificationRequest notificationRequest) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(interceptor)
                .build();
        ApiClientFactory.createService(CompanyOrderApi.class, AppConfig.apiUrl, okHttpClient).setUserCompanyStatus(notificationRequest)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onNext(final Object data) {
                        handleSuccess(data);
                    }

                    @Override
                    public void onCompleted() {
                        logger.log("OrdersController", 'v', "onCompleted/setUserOrderNotificationSettings");
                    }

                    @Override
                    public void onError(final Throwable e) {
                        logger.log("OrdersController", 'e', e.getMessage(), true);
                        setNotificationSettingsErrorSubject.onNext(e);
                    }

                    private void handleSuccess(Object data) {
                        logger.log("OrdersController", 'v', "onSuccess/setUserOrderNotificationSettings");
                        setNotificationSettingsSubject.onNext(data);
                    }
                });
    }
}
