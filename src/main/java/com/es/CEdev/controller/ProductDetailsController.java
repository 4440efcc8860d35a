/*
 * Wraps the product-related ProductApi calls behind public RxJava subjects. The calls cover
 * details, specs, documents, associated products, inventory, pricing and the shopping cart. Each
 * request method builds its own OkHttpClient with a body-level HttpLoggingInterceptor and a
 * ServerErrorInterceptor, creates a ProductApi through ApiClientFactory, runs the call on a new
 * thread and delivers the result on the Android main thread. The result goes to a success subject
 * or its matching error subject. Callers subscribe to the subject fields first and then call the
 * request method. The class also holds request-parameter builders that add a region code for the
 * Region.CE configuration, and small helpers for stock lookup and JSON flattening.
 */
package com.es.CEdev.controller;

import android.content.Context;
import android.location.Location;

import com.es.Baker.R;
import com.es.CEdev.api.ProductApi;
import com.es.CEdev.enums.Region;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.branch.Branch;
import com.es.CEdev.models.documents.DocumentResponse;
import com.es.CEdev.models.product2.ProductItem;
import com.es.CEdev.models.product.availability.AvailabilityResponse;
import com.es.CEdev.models.product.availability.BranchStock;
import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.product.detail.ProductDetailResponse;
import com.es.CEdev.models.product.detail.ProductListResponse;
import com.es.CEdev.models.product.pricing.PriceResponse;
import com.es.CEdev.remote.ApiClientFactory;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.DefaultStringMapSource;
import com.es.CEdev.utils.HttpErrorHandler;
import com.es.CEdev.utils.ServerErrorInterceptor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Results never come back from the request methods, which return void, except
 * fetchProductDetailsObservable; they arrive only through the subject fields below, so a screen
 * pairs each request with a subscription to its success and error subjects.
 */
public class ProductDetailsController {
    /**
     * Used to build interceptors, read string resources for error messages and look up services
     * through AppServiceLocator; it is kept for the object's whole life.
     */
    private Context context;
    /**
     * Created once in the constructor and shared by the requests that need no extra data; cart,
     * branch-inventory and account-pricing requests build their own ServerErrorInterceptor
     * instead.
     */
    public Interceptor authInterceptor;
    /**
     * PublishSubject delivers only to observers already subscribed when onNext fires, so a
     * subscriber added after a response has arrived never sees it; this holds for every
     * PublishSubject field here.
     */
    public rx.subjects.PublishSubject<ProductDetailResponse> productDetailsSubject;
    public rx.subjects.PublishSubject<Throwable> productDetailsErrorSubject;
    public rx.subjects.PublishSubject<AvailabilityResponse> inventorySubject;
    public rx.subjects.PublishSubject<Throwable> inventoryErrorSubject;
    public rx.subjects.PublishSubject<AvailabilityResponse> allBranchesInventorySubject;
    public rx.subjects.PublishSubject<Throwable> allBranchesInventoryErrorSubject;
    public rx.subjects.PublishSubject<PriceResponse> pricingSubject;
    public rx.subjects.PublishSubject<Throwable> pricingErrorSubject;
    /**
     * Unlike the PublishSubject fields, a BehaviorSubject replays its latest value, so a
     * subscriber added after requestProductDetailSpecs finished still receives the last specs
     * JSONObject.
     */
    public rx.subjects.BehaviorSubject<JSONObject> specsSubject;
    public rx.subjects.PublishSubject<Throwable> specsErrorSubject;
    /**
     * Only the add-to-cart and cart-count requests route connection failures here; every other
     * request sends connection failures to its own error subject.
     */
    public rx.subjects.PublishSubject<Throwable> connectionErrorSubject;
    public rx.subjects.PublishSubject<DocumentResponse> documentsSubject;
    public rx.subjects.PublishSubject<Throwable> documentsErrorSubject;
    public rx.subjects.PublishSubject<List<ProductItem>> associatedProductsSubject;
    public rx.subjects.PublishSubject<Throwable> associatedProductsErrorSubject;
    /**
     * Add-to-cart results are split three ways: the raw response body here, unauthorized failures
     * on addToCartUnauthorizedSubject, and all other non-connection failures on
     * addToCartErrorSubject.
     */
    public rx.subjects.PublishSubject<Object> addToCartSubject;
    public rx.subjects.PublishSubject<Throwable> addToCartErrorSubject;
    public rx.subjects.PublishSubject<Throwable> addToCartUnauthorizedSubject;
    /**
     * Receives boxed Integer values from requestShoppingCartItemsCount, including -1 when the
     * response carries no count; as a BehaviorSubject it replays the last count to new
     * subscribers.
     */
    public rx.subjects.BehaviorSubject<Object> cartCountSubject;
    /**
     * A BehaviorSubject, so the last cart-count failure, HTTP or JSON parsing, is replayed to any
     * later subscriber until a newer error replaces it.
     */
    public rx.subjects.BehaviorSubject<Throwable> cartCountErrorSubject;
    /**
     * Obtained from AppServiceLocator in the constructor; each log call passes a tag, a level
     * character and a message, and error calls add a true flag.
     */
    public Logger logger;

    /**
     * Every subject is created here, before any request can run, so callers can subscribe right
     * after construction and no emission hits a null field.
     */
    public ProductDetailsController(Context context) {
        this.context = context;
        productDetailsSubject = rx.subjects.PublishSubject.create();
        productDetailsErrorSubject = rx.subjects.PublishSubject.create();
        inventorySubject = rx.subjects.PublishSubject.create();
        inventoryErrorSubject = rx.subjects.PublishSubject.create();
        allBranchesInventorySubject = rx.subjects.PublishSubject.create();
        allBranchesInventoryErrorSubject = rx.subjects.PublishSubject.create();
        pricingSubject = rx.subjects.PublishSubject.create();
        pricingErrorSubject = rx.subjects.PublishSubject.create();
        specsSubject = rx.subjects.BehaviorSubject.create();
        specsErrorSubject = rx.subjects.PublishSubject.create();
        connectionErrorSubject = rx.subjects.PublishSubject.create();
        documentsSubject = rx.subjects.PublishSubject.create();
        documentsErrorSubject = rx.subjects.PublishSubject.create();
        associatedProductsSubject = rx.subjects.PublishSubject.create();
        associatedProductsErrorSubject = rx.subjects.PublishSubject.create();
        addToCartSubject =  rx.subjects.PublishSubject.create();
        addToCartErrorSubject =  rx.subjects.PublishSubject.create();
        addToCartUnauthorizedSubject = rx.subjects.PublishSubject.create();
        cartCountSubject = rx.subjects.BehaviorSubject.create();
        cartCountErrorSubject = rx.subjects.BehaviorSubject.create();

        // This single-argument ServerErrorInterceptor is the shared authInterceptor used by
        // details, specs, documents, associated products, general inventory and branch-only
        // pricing.
        authInterceptor = new ServerErrorInterceptor(context);
        logger = AppServiceLocator.getInstance().getAnalyticsService(context);
    }

    /**
     * Replaces both subject instances rather than clearing them, so observers subscribed to the
     * old instances receive nothing further; callers must re-read the fields and subscribe again
     * after calling this.
     */
    public void resetDocumentSubjects() {
        documentsSubject = rx.subjects.PublishSubject.create();
        documentsErrorSubject = rx.subjects.PublishSubject.create();
    }

    /**
     * Both requestProductInventory and requestProductInventoryForBranch emit on these two
     * subjects, so a reset affects the results of either method.
     */
    public void resetInventorySubjects() {
        inventorySubject =  rx.subjects.PublishSubject.create();
        inventoryErrorSubject =  rx.subjects.PublishSubject.create();
    }

    /**
     * Both pricing paths, requestProductPricing and requestProductPricingIfAllowed, emit on these
     * subjects, so a reset applies to each of them.
     */
    public void resetPricingSubjects() {
        pricingSubject =  rx.subjects.PublishSubject.create();
        pricingErrorSubject =  rx.subjects.PublishSubject.create();
    }

    /**
     * Wraps the single item map in a one-element list so one item follows exactly the same request
     * path as a batch.
     */
    public void addProductToShoppingCart(HashMap<String, String> map) {
        addProductsToShoppingCart(Arrays.asList(map));
    }

    /**
     * Builds a dedicated client whose ServerErrorInterceptor carries the headers from
     * DefaultStringMapSource instead of using the shared authInterceptor; the body comes from
     * buildCartItemsParams.
     */
    public void addProductsToShoppingCart(List<HashMap<String, String>> cartItemsList) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        DefaultStringMapSource mapSource = new DefaultStringMapSource();
        Map<String, String> headers = mapSource.getHeaders(context);
        ServerErrorInterceptor interceptor =  new ServerErrorInterceptor(context, headers);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(interceptor)
                .build();
        ProductApi productApi = ApiClientFactory.createService(ProductApi.class, AppConfig.baseUrl, client);
        productApi.addToCart(buildCartItemsParams(cartItemsList))
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        logger.log("ProductDetailsController", 'd', "onCompleted/addProductsToShoppingCart");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("ProductDetailsController", 'e', e.getMessage(), true);
                        // Order matters: connection failures are checked first, then unauthorized
                        // responses, and everything else falls through to addToCartErrorSubject,
                        // so each error reaches exactly one subject.
                        if (HttpErrorHandler.isConnectionError(e)) {
                            connectionErrorSubject.onNext(e);
                        } else if (HttpErrorHandler.isUnauthorized(e)) {
                            addToCartUnauthorizedSubject.onNext(e);
                        } else {
                            addToCartErrorSubject.onNext(e);
                        }
                    }

                    @Override
                    public void onNext(Object jsonObject) {
                        logger.log("ProductDetailsController", 'v', "onSuccess/addProductsToShoppingCart");
                        addToCartSubject.onNext(jsonObject);
                    }
                });
    }

    /**
     * Nests the list under "cart_items" and then adds the region code; for example, two item maps
     * under the Region.CE configuration yield {"cart_items": [map1, map2], "region_code": <user
     * region>}.
     */
    public HashMap<String, Object> buildCartItemsParams(List<HashMap<String, String>> cartItemsList) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("cart_items", cartItemsList);

        return addRegionCode(params);
    }

    /**
     * The response is read as raw JSON, which is why createServiceWithCustomConverter is used below.
     */
    public void requestShoppingCartItemsCount(HashMap<String, Object> params) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        DefaultStringMapSource mapSource = new DefaultStringMapSource();
        Map<String, String> headers = mapSource.getHeaders(context);
        ServerErrorInterceptor interceptor =  new ServerErrorInterceptor(context, headers);

        // The 30-second connect and read timeouts appear only on the cart-count and pricing
        // clients; the other requests keep OkHttp's defaults.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(interceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        ProductApi productApi = ApiClientFactory.createServiceWithCustomConverter(ProductApi.class, AppConfig.baseUrl, client);
        productApi.getCartItemQuantity(params)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<Object>() {
                    @Override
                    public void onCompleted() {
                        logger.log("ProductDetailsController", 'd', "onCompleted/getShoppingCartItemsCount");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("ProductDetailsController", 'e', e.getMessage(), true);
                        // Connection failures go to the shared connectionErrorSubject; any other
                        // HTTP failure goes to cartCountErrorSubject.
                        if (HttpErrorHandler.isConnectionError(e)) {
                            connectionErrorSubject.onNext(e);
                        } else {
                            cartCountErrorSubject.onNext(e);
                        }
                    }

                    @Override
                    public void onNext(Object jsonObject) {
                        // The cast assumes createServiceWithCustomConverter above yields JSONObject bodies. With
                        // createService it would throw ClassCastException here.
                        JSONObject json = (JSONObject)jsonObject;

                        // Three outcomes are possible. {"data":{"cart_item_qty":3}} emits 3. A
                        // body without "data", or a "data" object without "cart_item_qty", emits
                        // -1. A "data" value that is not an object, or a quantity getInt cannot
                        // read as a number, throws JSONException and goes to
                        // cartCountErrorSubject.
                        if (json.has("data")) {
                            try {
                                JSONObject jsonData = json.getJSONObject("data");
                                if (jsonData.has("cart_item_qty")) {
                                    int cartItemsCount = jsonData.getInt("cart_item_qty");
                                    cartCountSubject.onNext(cartItemsCount);
                                } else {
                                    cartCountSubject.onNext(-1);
                                }
                            } catch (JSONException e) {
                                cartCountErrorSubject.onNext(e);
                            }
                        } else {
                            cartCountSubject.onNext(-1);
                        }
                        // This success log runs after every path above, including the
                        // JSONException branch that emitted an error.
                        logger.log("ProductDetailsController", 'v', "onSuccess/getShoppingCartItemsCount");
                    }
                });
    }

    /**
     * Sends the product number with getRegionCode(true) and emits the parsed
     * ProductDetailResponse; every failure, connection errors included, goes to
     * productDetailsErrorSubject.
     */
    public void requestProductDetails(String productNumber) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(authInterceptor)
                .build();
        ProductApi productApi = ApiClientFactory.createService(ProductApi.class, AppConfig.baseUrl, client);
        UserController userController = AppServiceLocator.getInstance().getTokenService(context);
        productApi.getProductDetails(productNumber, userController.getRegionCode(true))
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("ProductDetailsController", 'd', "onCompleted/requestProductDetails");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("ProductDetailsController", 'e', e.getMessage(), true);
                        productDetailsErrorSubject.onNext(e);
                    }

                    @Override
                    public void onNext(Object productDetailResponse) {
                        // The raw subscriber hands over Object, so the cast relies on
                        // createService producing ProductDetailResponse bodies for
                        // getProductDetails.
                        handleProductDetails((ProductDetailResponse) productDetailResponse);
                    }

                    // A helper on the anonymous subscriber, not an rx.Subscriber override; it is
                    // reachable only from onNext above.
                    public void handleProductDetails(ProductDetailResponse productDetailResponse) {
                        logger.log("ProductDetailsController", 'v', "onSuccess/requestProductDetails");
                        productDetailsSubject.onNext(productDetailResponse);
                    }
                });
    }

    /**
     * Unlike the other request methods, this applies no schedulers, subscribes to nothing and
     * touches no subject; the caller must subscribe and choose threads itself. It calls getProduct
     * rather than getProductDetails.
     */
    public rx.Observable<ProductDetailResponse> fetchProductDetailsObservable(String productNumber) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(authInterceptor)
                .build();
        ProductApi productApi = ApiClientFactory.createService(ProductApi.class, AppConfig.baseUrl, client);
        UserController userController = AppServiceLocator.getInstance().getTokenService(context);
        return productApi.getProduct(productNumber, userController.getRegionCode(true));
    }

    public void requestProductInventory(Location location,
                                        String[] outdoorProductNumbers, String[] indoorProductNumbers,
                                        String[] furnaceProductNumbers, boolean includeNearbyBranches,
                                        boolean isBot) {
        BranchInformationController branchInformationController = AppServiceLocator.getInstance().getCartService(context);
        boolean hasBranch = branchInformationController.hasBranch();
        // Without a saved branch the method returns before any request, so neither
        // inventorySubject nor inventoryErrorSubject emits and a waiting screen hears nothing.
        if (!hasBranch) return;

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(authInterceptor)
                .build();
        ProductApi productApi = ApiClientFactory.createService(ProductApi.class, AppConfig.baseUrl, client);

        double latitude, longitude;
        // A null location falls back to the saved branch's coordinates; that branch is known to
        // exist because of the hasBranch check above.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        } else {
            Branch branch = branchInformationController.getSavedBranchModel();
            latitude = branch.latitude;
            longitude = branch.longitude;
        }
        // The final argument is true when AppConfig.region matches Region.CE ignoring case;
        // addRegionCode, by contrast, compares with case-sensitive equals.
        productApi.getNearbyInventory(
                outdoorProductNumbers,
                indoorProductNumbers,
                latitude,
                longitude,
                furnaceProductNumbers,
                includeNearbyBranches,
                isBot,
                AppConfig.region.equalsIgnoreCase(Region.CE.toString())
        )
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("ProductDetailsController", 'd', "onCompleted/requestProductInventory");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("ProductDetailsController", 'e', e.getMessage(), true);
                        // The error is re-wrapped as a plain Exception carrying only the message,
                        // so subscribers cannot inspect the original HTTP or I/O exception type.
                        inventoryErrorSubject.onNext(new Exception(e.getMessage()));
                    }

                    @Override
                    public void onNext(Object availabilityResponse) {
                        handleInventory((AvailabilityResponse) availabilityResponse);
                    }

                    public void handleInventory(AvailabilityResponse productAvailabilityResponse) {
                        logger.log("ProductDetailsController", 'v', "onSuccess/requestProductInventory");
                        inventorySubject.onNext(productAvailabilityResponse);
                    }
                });
    }

    /**
     * Unlike requestProductInventory, there is no hasBranch check here. The branchId reaches the
     * server only through the ServerErrorInterceptor built from it, because the API call itself
     * takes no branch argument.
     */
    public void requestProductInventoryForBranch(Location location,
                                                 String[] outdoorProductNumbers, String[] indoorProductNumbers,
                                                 String[] furnaceProductNumbers, String branchId,
                                                 boolean includeNearbyBranches,
                                                 boolean isBot) {
        BranchInformationController branchController = AppServiceLocator.getInstance().getCartService(context);
        Interceptor interceptor = new ServerErrorInterceptor(context, branchId);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(interceptor)
                .build();
        ProductApi productApi = ApiClientFactory.createService(ProductApi.class, AppConfig.baseUrl, client);

        double latitude, longitude;
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        } else {
            Branch currentBranch = branchController.getSavedBranchModel();
            latitude = currentBranch.latitude;
            longitude = currentBranch.longitude;
        }
        // Results share inventorySubject and inventoryErrorSubject with requestProductInventory,
        // and the log tags are the same too, so subscribers cannot tell which of the two methods
        // produced an emission.
        productApi.getNearbyInventory(
                outdoorProductNumbers,
                indoorProductNumbers,
                latitude,
                longitude,
                furnaceProductNumbers,
                includeNearbyBranches,
                isBot,
                AppConfig.region.equalsIgnoreCase(Region.CE.toString())
        )
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("ProductDetailsController", 'd', "onCompleted/requestProductInventory");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("ProductDetailsController", 'e', e.getMessage(), true);
                        inventoryErrorSubject.onNext(new Exception(e.getMessage()));
                    }

                    @Override
                    public void onNext(Object availabilityResponse) {
                        handleInventory((AvailabilityResponse) availabilityResponse);
                    }

                    public void handleInventory(AvailabilityResponse productAvailabilityResponse) {
                        logger.log("ProductDetailsController", 'v', "onSuccess/requestProductInventory");
                        inventorySubject.onNext(productAvailabilityResponse);
                    }
                });
    }

    /**
     * Uses the getNearbyInventory overload that takes includeStockLevel and distance in place of
     * the region flag, and reports on the separate all-branches subjects, so it can run alongside
     * the single-branch inventory requests.
     */
    public void requestProductInventoryAllBranches(Location location,
                                                   String[] outdoorProductNumbers, String[] indoorProductNumbers,
                                                   String[] furnaceProductNumbers, boolean includeNearbyBranches,
                                                   boolean isBot, boolean includeStockLevel, int distance) {
        BranchInformationController branchInformationController = AppServiceLocator.getInstance().getCartService(context);
        boolean hasBranch = branchInformationController.hasBranch();
        if (!hasBranch) return;

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(authInterceptor)
                .build();
        ProductApi productApi = ApiClientFactory.createService(ProductApi.class, AppConfig.baseUrl, client);

        double latitude, longitude;
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        } else {
            Branch currentBranch = branchInformationController.getSavedBranchModel();
            latitude = currentBranch.latitude;
            longitude = currentBranch.longitude;
        }
        productApi.getNearbyInventory(
                outdoorProductNumbers,
                indoorProductNumbers,
                latitude,
                longitude,
                furnaceProductNumbers,
                includeNearbyBranches,
                isBot,
                includeStockLevel,
                distance
        )
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("ProductDetailsController", 'd', "onCompleted/requestProductInventoryAllBranches");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("ProductDetailsController", 'e', e.getMessage(), true);
                        // As in the other inventory methods, only the message of the original
                        // error is kept in the new Exception.
                        allBranchesInventoryErrorSubject.onNext(new Exception(e.getMessage()));
                    }

                    @Override
                    public void onNext(Object availabilityResponse) {
                        handleInventory((AvailabilityResponse) availabilityResponse);
                    }

                    public void handleInventory(AvailabilityResponse productAvailabilityResponse) {
                        logger.log("ProductDetailsController", 'v', "onSuccess/requestProductInventoryAllBranches");
                        allBranchesInventorySubject.onNext(productAvailabilityResponse);
                    }
                });
    }

    /**
     * Does nothing, and emits nothing, unless the user may use e-commerce and a branch is saved.
     * It prices with the shared authInterceptor and an empty ship-to suffix, so buildPricingParams
     * falls back to the cached selected account.
     */
    public void requestProductPricing(String branchId, String[] productNumbers, long accountNumber) {
        UserController userController = AppServiceLocator.getInstance().getTokenService(context);
        boolean isEcommerce = userController.isEcommerceAllowed();

        if (!isEcommerce || !AppServiceLocator.getInstance().getCartService(context).hasBranch()) return;

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(authInterceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        ProductApi productApi = ApiClientFactory.createService(ProductApi.class, AppConfig.baseUrl, client);
        requestPricingWithService(branchId, productNumbers, accountNumber, productApi);
    }

    /**
     * Gate: a true didFetchAccountDetailsForLoggedUser always lets the request through. Otherwise
     * both e-commerce permission and a saved branch are required. For example, false, e-commerce
     * true and no branch returns without a request.
     */
    public void requestProductPricingIfAllowed(String branchId, String[] productNumbers, long accountNumber,
                                               boolean didFetchAccountDetailsForLoggedUser,
                                               String accessToken, String shipToCode) {
        UserController userController = AppServiceLocator.getInstance().getTokenService(context);
        boolean isEcommerce = userController.isEcommerceAllowed();
        BranchInformationController branchInformationController = AppServiceLocator.getInstance().getCartService(context);
        boolean hasBranch = branchInformationController.hasBranch();

        if (!didFetchAccountDetailsForLoggedUser && (!isEcommerce || !hasBranch)) return;

        requestPricingForAccount(branchId, productNumbers, accountNumber, accessToken, shipToCode);
    }

    /**
     * Authenticates with a ServerErrorInterceptor built from the supplied accessToken instead of
     * the shared authInterceptor, and passes shipToCode through as the suffix.
     */
    private void requestPricingForAccount(String branchId, String[] productNumbers, long accountNumber,
                                          String accessToken, String shipToCode) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        Interceptor interceptor = new ServerErrorInterceptor(context, accessToken);
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(interceptor)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        ProductApi productApi = ApiClientFactory.createService(ProductApi.class, AppConfig.baseUrl, client);
        requestPricingWithServiceAndSuffix(branchId, productNumbers, accountNumber, productApi, shipToCode);
    }

    /**
     * Passes an empty suffix, which makes buildPricingParams use the cached selectedAccountId as
     * the ship-to value.
     */
    private void requestPricingWithService(String branchId, String[] productNumbers, long accountNumber,
                                           ProductApi productApi) {
        requestPricingWithServiceAndSuffix(branchId, productNumbers, accountNumber, productApi, "");
    }

    /**
     * Shared end of both pricing paths. The product numbers go as their own argument and branch,
     * account, ship-to and region go in the params map; the result goes to pricingSubject and
     * every failure to pricingErrorSubject.
     */
    private void requestPricingWithServiceAndSuffix(String branchId, String[] productNumbers, long accountNumber,
                                                    ProductApi productApi, String shipToCodeSuffix) {
        productApi.getPrices(productNumbers, buildPricingParams(branchId, accountNumber, shipToCodeSuffix))
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("ProductDetailsController", 'd', "onCompleted/requestProductPricing");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("ProductDetailsController", 'e', e.getMessage(), true);
                        pricingErrorSubject.onNext(e);
                    }

                    @Override
                    public void onNext(Object pricingResponse) {
                        // Relies on createService producing PriceResponse bodies for getPrices;
                        // the two pricing paths differ only in their interceptor and suffix, so
                        // both reach this same cast.
                        handlePricing((PriceResponse) pricingResponse);
                    }

                    public void handlePricing(PriceResponse pricingResponse) {
                        logger.log("ProductDetailsController", 'v', "onSuccess/requestProductPricing");
                        pricingSubject.onNext(pricingResponse);
                    }
                });
    }

    /**
     * shipToCodeSuffix must not be null, since trim() is called on it directly. The account number
     * is stored as a boxed long under "customer_account_num".
     */
    public HashMap<String, Object> buildPricingParams(String branchId, long accountNumber, String shipToCodeSuffix) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("branch_id", branchId);
        params.put("customer_account_num", accountNumber);

        // A blank suffix, for example "" or "  ", is replaced by the cached customer's
        // selectedAccountId; a non-blank suffix is kept exactly, without trimming.
        if (shipToCodeSuffix.trim().isEmpty()) {
            shipToCodeSuffix = AppServiceLocator.getInstance().getTokenService(context).getCachedCustomerInfo().selectedAccountId;
        }

        // The replacement value may be null or empty, in which case "ship_to" is left out, so the
        // request then carries only branch_id, customer_account_num and possibly region_code.
        if (shipToCodeSuffix != null && !shipToCodeSuffix.isEmpty()) {
            params.put("ship_to", shipToCodeSuffix);
        }

        return addRegionCode(params);
    }

    /**
     * Mutates the given map in place and returns that same instance. Under the Region.CE
     * configuration it adds region_code from getRegionCode(false), while the path-style calls for
     * details and specs pass getRegionCode(true).
     */
    public HashMap<String, Object> addRegionCode(HashMap<String, Object> params) {
        if (AppConfig.region.equals(Region.CE.toString())) {
            UserController userController = AppServiceLocator.getInstance().getTokenService(context);
            params.put("region_code", userController.getRegionCode(false));
        }

        return params;
    }

    /**
     * Uses createServiceWithCustomConverter, so onNext receives a JSONObject rather than a model
     * class. The BehaviorSubject keeps the latest specs for later subscribers.
     */
    public void requestProductDetailSpecs(String productNumber) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(authInterceptor)
                .build();
        ProductApi productApi = ApiClientFactory.createServiceWithCustomConverter(ProductApi.class, AppConfig.baseUrl, client);
        UserController userController = AppServiceLocator.getInstance().getTokenService(context);
        productApi.getProductSpecs(productNumber, userController.getRegionCode(true))
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("ProductDetailsController", 'd', "onCompleted/requestProductDetailSpecs");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("ProductDetailsController", 'e', e.getMessage(), true);
                        specsErrorSubject.onNext(e);
                    }

                    @Override
                    public void onNext(Object productDetailResponse) {
                        handleSpecs((JSONObject) productDetailResponse);
                    }

                    public void handleSpecs(JSONObject productDetailResponse) {
                        logger.log("ProductDetailsController", 'v', "onSuccess/requestProductDetailSpecs");
                        specsSubject.onNext(productDetailResponse);
                    }
                });
    }

    public void requestProductDocuments(String modelProductNumber) {
        // A null or empty model number is reported as an error with a localized message and
        // returns before any network call. The error is emitted before it is logged, so
        // subscribers see it first.
        if (modelProductNumber == null || modelProductNumber.equals("")) {
            Throwable throwable = new Throwable(context.getResources().getString(R.string.error_model_number_not_available));
            documentsErrorSubject.onNext(throwable);
            logger.log("ProductDetailsController", 'e', throwable.getMessage(), true);
            return;
        }

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(authInterceptor)
                .build();
        ProductApi productApi = ApiClientFactory.createService(ProductApi.class, AppConfig.baseUrl, client);
        productApi.getProductDocuments(modelProductNumber)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("ProductDetailsController", 'd', "onCompleted/getProductDocuments");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Connection failures pass through unchanged. A not-found response becomes
                        // the localized not-found message. Every other failure becomes the
                        // model-number-not-available message, the same one used for a missing
                        // model number above.
                        if (HttpErrorHandler.isConnectionError(e)) {
                            documentsErrorSubject.onNext(e);
                        } else if (HttpErrorHandler.isNotFound(e)) {
                            Throwable throwable = new Throwable(context.getResources().
                                    getString(R.string.not_found_error_message_for_parts));
                            documentsErrorSubject.onNext(throwable);
                        } else {
                            Throwable throwable = new Throwable(context.getResources().
                                    getString(R.string.error_model_number_not_available));
                            documentsErrorSubject.onNext(throwable);
                        }
                        logger.log("ProductDetailsController", 'e', e.getMessage(), true);
                    }

                    @Override
                    public void onNext(Object documentResponse) {
                        handleDocuments((DocumentResponse) documentResponse);
                    }

                    public void handleDocuments(DocumentResponse documentResponse) {
                        logger.log("ProductDetailsController", 'v', "onSuccess/getProductDocuments");
                        documentsSubject.onNext(documentResponse);
                    }
                });
    }

    /**
     * Builds an optional-filter map: each string argument is added only when it is non-null and
     * non-empty, so passing null or "" leaves that filter out of the request.
     */
    public void requestProductsAssociated(String branchId, String productNumber,
                                          String siblingOutdoorProductNumber,
                                          String siblingIndoorProductNumber,
                                          String siblingFurnaceProductNumber,
                                          String brandName,
                                          Boolean ignoreAcMatches) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(logging)
                .addInterceptor(authInterceptor)
                .build();
        ProductApi productApi = ApiClientFactory.createService(ProductApi.class, AppConfig.baseUrl, client);

        HashMap<String, Object> filterParams = new HashMap<>();
        if (branchId != null && !branchId.isEmpty()) {
            filterParams.put("branch_id", branchId);
        }

        if (productNumber != null && !productNumber.isEmpty()) {
            filterParams.put("product_num", productNumber);
        }

        if (siblingOutdoorProductNumber != null && !siblingOutdoorProductNumber.isEmpty()) {
            filterParams.put("outdoor_product_num", siblingOutdoorProductNumber);
        }

        if (siblingIndoorProductNumber != null && !siblingIndoorProductNumber.isEmpty()) {
            filterParams.put("indoor_product_num", siblingIndoorProductNumber);
        }

        if (siblingFurnaceProductNumber != null && !siblingFurnaceProductNumber.isEmpty()) {
            filterParams.put("furnace_product_num", siblingFurnaceProductNumber);
        }

        if (brandName != null && !brandName.isEmpty()) {
            filterParams.put("brand_name", brandName);
        }

        // ignoreAcMatches is a nullable Boolean: null omits the key, while both true and false are
        // sent, so an explicit false still reaches the server.
        if (ignoreAcMatches != null) {
            filterParams.put("ignore_ac_matches", ignoreAcMatches);
        }
        productApi
                .getAssociatedProducts(filterParams)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("ProductDetailsController", 'd', "onCompleted/requestProductsAssociated");
                    }

                    @Override
                    public void onError(Throwable e) {
                        associatedProductsErrorSubject.onNext(e);
                        logger.log("ProductDetailsController", 'e', e.getMessage(), true);
                    }

                    @Override
                    public void onNext(Object productListResponse) {
                        handleAssociated((ProductListResponse) productListResponse);
                    }

                    public void handleAssociated(ProductListResponse productListResponse) {
                        // Emits only the products list taken from the response, not the whole
                        // ProductListResponse, which matches the List<ProductItem> type of
                        // associatedProductsSubject.
                        associatedProductsSubject.onNext(productListResponse.products);
                        logger.log("ProductDetailsController", 'v', "onSuccess/requestProductsAssociated");
                    }
                });
    }

    /**
     * Linear scan of response.branches in which the first branch whose id equals branchID wins.
     * branchID must be non-null, because equals is called on it.
     */
    public int getItemQuantity(String branchID, ItemAvailability response) {
        int qty = 0;
        for (BranchStock stock: response.branches) {
            if (branchID.equals(stock.branchId)) {
                qty = stock.qtyAvailable;
                break;
            }
        }
        // 0 is returned both when the branch is missing from the list and when it reports zero
        // stock, so callers cannot tell those cases apart from this value.
        return qty;
    }

    /**
     * Only users of type E_COMMERCE who are not customers without accounts trigger a request; for
     * everyone else nothing is emitted on the cart-count subjects, only a log line.
     */
    public void updateShoppingCartItemsCount() {
        UserController userController = AppServiceLocator.getInstance().getTokenService(context);
        // This local logger, fetched again from AppServiceLocator, shadows the field for the rest
        // of the method.
        Logger logger = AppServiceLocator.getInstance().getAnalyticsService(context);
        boolean isECommerceUser = (userController.getUserType() == UserType.E_COMMERCE
                && !userController.isCustomerWithoutAccounts());
        if (isECommerceUser) {
            // (1) Request current cart amount.
            logger.log("ProductDetailsController", 'v', "updateShoppingCartItemsCount() E-commerce user: request cart amount.");

            // Builds the region code inline with the same Region.CE check and getRegionCode(false)
            // call that addRegionCode uses, giving an equivalent map.
            HashMap<String, Object> params = new HashMap<>();
            if (AppConfig.region.equals(Region.CE.toString())) {
                params.put("region_code", userController.getRegionCode(false));
            }
            requestShoppingCartItemsCount(params);
        } else {
            logger.log("ProductDetailsController", 'v', "updateShoppingCartItemsCount() Not e-commerce user: do not request cart amount");
        }
    }

    /**
     * Expects a JSONObject, since the cast throws ClassCastException for anything else. A missing
     * or non-array "data" is replaced by an empty array, so the result is then an empty map.
     */
    public LinkedHashMap<String, String> parseDataToMap(Object dataMap) {
        LinkedHashMap<String, String> answer = new LinkedHashMap<>();
        JSONArray jsonArray;

        JSONObject jsonObject = (JSONObject) dataMap;
        try {
            jsonArray = jsonObject.getJSONArray("data");
        } catch (JSONException e) {
            jsonArray = new JSONArray();
            e.printStackTrace();
        }

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // The keys of every object in the array go into one flat map. A repeated key
                // overwrites the value but keeps its first position, so [{"a":1},{"b":2,"a":3}]
                // gives a="3", b="2", in that order.
                jsonObject = jsonArray.getJSONObject(i);
                Iterator<String> keysItr = jsonObject.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    // Values are stored through toString, so nested objects or arrays become their
                    // JSON text.
                    String value = jsonObject.get(key).toString();
                    answer.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return answer;
    }

}
