/*
 * Sends search requests to a set of backend endpoints and hands each outcome to the screens
 * through RxJava subjects that this controller owns. The endpoints cover product queries and
 * suggestions, part cross-reference, superseded and where-used lookups, warranty entitlement,
 * parts lists, documents, postal-code geocoding and AHRI product bundles. Every request method
 * builds a fresh OkHttp client that carries the shared authInterceptor and creates a SearchApi. It
 * runs the call on a new thread, observes on the Android main thread, and pushes the success value
 * or the failure into a result and error subject pair. Callers must subscribe to the matching
 * subjects before starting a request, because the PublishSubjects deliver only to current
 * subscribers. The remaining methods are helpers: buildAhriSearchParams reads the shared
 * extraParams map, and the list helpers copy typed lists to and from Object lists.
 */
package com.es.CEdev.controller;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.es.Baker.R;
import com.es.CEdev.api.SearchApi;
import com.es.CEdev.enums.KeyAlias;
import com.es.CEdev.enums.Region;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.thirdparty.RegionChoice;
import com.es.CEdev.models.documents.BrandListResponse;
import com.es.CEdev.models.documents.DocumentInfo;
import com.es.CEdev.models.geocode.GeocodeResult;
import com.es.CEdev.models.parts.PartInfo;
import com.es.CEdev.models.parts.PartList;
import com.es.CEdev.models.parts.typeahead.ModelInfo;
import com.es.CEdev.models.parts.typeahead.ModelListResponse;
import com.es.CEdev.models.product3.Product;
import com.es.CEdev.models.product3.ProductResponse;
import com.es.CEdev.models.partlookup.PartCrossResponse;
import com.es.CEdev.models.partlookup.PartSearchResponse;
import com.es.CEdev.models.partlookup.SupersedesResponse;
import com.es.CEdev.models.partlookup.parcel.ProductBundle;
import com.es.CEdev.models.service.contract.WarrantyResponse;
import com.es.CEdev.remote.ApiClientFactory;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.HttpErrorHandler;
import com.es.CEdev.utils.ServerErrorInterceptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.HttpException;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class SearchController  {

    /**
     * Used to look up the cart, token and session services and to read the localized error strings
     * that the entitlement and parts-list handlers emit.
     */
    private Context context;
    /**
     * Each PublishSubject pair carries one request's outcome: the result subject gets the parsed
     * response and the error subject gets the Throwable or a message. Values sent before a
     * subscriber attaches are lost to that subscriber.
     */
    public rx.subjects.PublishSubject<Object> productQueryError;
    public rx.subjects.PublishSubject<Object> productQueryResult;
    public rx.subjects.PublishSubject<Object> productSuggestionsError;
    public rx.subjects.PublishSubject<Object> productSuggestionsResult;
    public rx.subjects.PublishSubject<Object> supersededSuggestionsError;
    public rx.subjects.PublishSubject<Object> supersededSuggestionsResult;
    public rx.subjects.PublishSubject<Object> whereUsedSuggestionsError;
    public rx.subjects.PublishSubject<Object> whereUsedSuggestionsResult;
    public rx.subjects.PublishSubject<Object> whereUsedPartsError;
    public rx.subjects.PublishSubject<Object> whereUsedPartsResult;
    public rx.subjects.PublishSubject<Object> partsListError;
    public rx.subjects.PublishSubject<Object> partsListResult;
    public rx.subjects.PublishSubject<Object> partsTypeaheadError;
    public rx.subjects.PublishSubject<Object> partsTypeaheadResult;

    public rx.subjects.PublishSubject<Object> documentsSearchError;
    public rx.subjects.PublishSubject<Object> documentsSearchResult;
    public rx.subjects.PublishSubject<Object> documentsTypeaheadError;
    public rx.subjects.PublishSubject<Object> documentsTypeaheadResult;

    public rx.subjects.PublishSubject<Object> geocodeError;
    /**
     * Typed to a single geocode item because searchAddressForLatLong forwards only the first hit;
     * geocodeError above can carry either a Throwable or the response's status string.
     */
    public rx.subjects.PublishSubject<GeocodeResult.GeocodeResultItem> geocodeResult;
    public rx.subjects.PublishSubject<Object> entitlementError;
    /**
     * Filled by searchEntitlement when HttpErrorHandler.isUnauthorized holds, with the localized
     * server-not-reachable text rather than the exception.
     */
    public rx.subjects.PublishSubject<Object> entitlementServerUnreachable;
    /**
     * Filled by searchEntitlement with the body parsed by HttpErrorHandler.parseAuthErrorBody when
     * isUnprocessableEntity holds.
     */
    public rx.subjects.PublishSubject<Object> entitlementAuthError;
    public rx.subjects.PublishSubject<Object> entitlementResult;

    /**
     * BehaviorSubjects keep their latest value and replay it to each new subscriber, so a screen
     * attaching after a failure still sees it. unreachableErrorMessage is shared by the parts-list
     * search and the parts typeahead.
     */
    public rx.subjects.BehaviorSubject<Object> errorMessage;
    public rx.subjects.BehaviorSubject<Object> unreachableErrorMessage;
    /**
     * Receives the Throwable from a failed AHRI search; ahriProductsResult below receives the
     * successful bundle.
     */
    public rx.subjects.BehaviorSubject<Throwable> searchError;
    public rx.subjects.BehaviorSubject<ProductBundle> ahriProductsResult;

    /**
     * Insertion-ordered options read by buildAhriSearchParams under the keys mixMatchCoils,
     * stock_only, outdoor_mpn and system_type. It must be filled before searchAhriProducts is
     * called, since the params are built at call time.
     */
    public LinkedHashMap<String, Object> extraParams;

    public Logger logger;

    /**
     * One ServerErrorInterceptor, built from the constructor's context, is added to the client of
     * every request this controller sends.
     */
    public Interceptor authInterceptor;

    /**
     * Creates every subject before any request method can run, so none is null when a screen
     * subscribes or a callback emits.
     */
    public SearchController(Context context) {
        this.context = context;

        this.extraParams = new LinkedHashMap<>();

        this.productQueryError = rx.subjects.PublishSubject.create();
        this.productQueryResult = rx.subjects.PublishSubject.create();

        this.whereUsedSuggestionsResult = rx.subjects.PublishSubject.create();
        this.whereUsedSuggestionsError = rx.subjects.PublishSubject.create();

        this.whereUsedPartsResult = rx.subjects.PublishSubject.create();
        this.whereUsedPartsError = rx.subjects.PublishSubject.create();

        this.supersededSuggestionsResult = rx.subjects.PublishSubject.create();
        this.supersededSuggestionsError = rx.subjects.PublishSubject.create();

        this.productSuggestionsResult = rx.subjects.PublishSubject.create();
        this.productSuggestionsError = rx.subjects.PublishSubject.create();

        this.entitlementError = rx.subjects.PublishSubject.create();
        this.entitlementServerUnreachable = rx.subjects.PublishSubject.create();
        this.entitlementAuthError = rx.subjects.PublishSubject.create();
        this.entitlementResult = rx.subjects.PublishSubject.create();

        this.searchError = rx.subjects.BehaviorSubject.create();
        this.ahriProductsResult = rx.subjects.BehaviorSubject.create();

        this.geocodeResult = rx.subjects.PublishSubject.create();
        this.geocodeError = rx.subjects.PublishSubject.create();

        this.partsListResult = rx.subjects.PublishSubject.create();
        this.partsListError = rx.subjects.PublishSubject.create();
        this.partsTypeaheadResult = rx.subjects.PublishSubject.create();
        this.partsTypeaheadError = rx.subjects.PublishSubject.create();

        this.errorMessage = rx.subjects.BehaviorSubject.create();
        this.unreachableErrorMessage = rx.subjects.BehaviorSubject.create();

        this.documentsSearchResult = rx.subjects.PublishSubject.create();
        this.documentsSearchError = rx.subjects.PublishSubject.create();
        this.documentsTypeaheadResult = rx.subjects.PublishSubject.create();
        this.documentsTypeaheadError = rx.subjects.PublishSubject.create();

        this.authInterceptor = new ServerErrorInterceptor(context);
        // The analytics logger receives a verbose entry on success and completion and an error
        // entry carrying the exception message on failure.
        this.logger = AppServiceLocator.getInstance().getAnalyticsService(context);
    }

    /**
     * Fills the caller's map in place with the fixed AHRI search flags, manufactured_type,
     * branch_id, bu_region and options copied from extraParams. It returns a shallow clone with
     * mixMatchCoils removed, so the caller's own map keeps that key while the request copy does
     * not.
     */
    public HashMap<String,Object> buildAhriSearchParams(HashMap<String, Object> parameterMap) {
        parameterMap.put("split_units", 1);
        parameterMap.put("remove_brands", "default");
        parameterMap.put("search", "all_combinations_with_pim");
        parameterMap.put("return_attributes", 1);
        parameterMap.put("model_status", 1);
        parameterMap.put("match_pim", 1);

        String systemType = (parameterMap.get("system_type") != null) ? parameterMap.get("system_type").toString() : "";
        String mixMatchCoils = (this.extraParams.get("mixMatchCoils") != null) ? this.extraParams.get("mixMatchCoils").toString() : "";

        // Drops manufactured_type when system_type starts with Packaged, or when it starts with
        // HeatPumpHybrid or CoolHeat and extraParams mixMatchCoils starts with true. Example:
        // HeatPumpHybrid with mixMatchCoils "true" removes the key, while mixMatchCoils "false" or
        // unset sets it to Systems.
        if (!systemType.isEmpty()
                && (systemType.startsWith("Packaged")
                || ((systemType.startsWith("HeatPumpHybrid") || systemType.startsWith("CoolHeat")) && mixMatchCoils.startsWith("true")))
        ) {
            parameterMap.remove("manufactured_type");
        } else {
            parameterMap.put("manufactured_type", "Systems");
        }

        // stock_only
        if (this.extraParams.containsKey("stock_only")) {
            // Copied only when the key is present, so an earlier value in the caller's map
            // survives when extraParams lacks the key; a present key whose value is null still
            // overwrites.
            parameterMap.put("stock_only", this.extraParams.get("stock_only"));
        }

        // outdoor_mpn
        if (this.extraParams.containsKey("outdoor_mpn")) {
            parameterMap.put("outdoor_mpn", this.extraParams.get("outdoor_mpn"));
        }

        // system_type
        if (this.extraParams.containsKey("system_type")) {
            // Overrides the caller's system_type for the request, after the manufactured_type
            // choice has already been made from the original value.
            parameterMap.put("system_type", this.extraParams.get("system_type"));
        }

        // Always set from the saved cart branch, replacing any branch_id the caller supplied.
        parameterMap.put("branch_id", AppServiceLocator.getInstance().getCartService(this.context).getSavedBranchId());

        // include bu_region flag
        if (com.es.CEdev.utils.AppConfig.regionCode.equalsIgnoreCase(Region.CE.toString())) {
            parameterMap.put("bu_region", AppServiceLocator.getInstance().getTokenService(this.context).getRegionCode(true));
        } else {
            parameterMap.put("bu_region", "BK");
        }

        // Remove mix-n-match key before sending search request
        HashMap<String,Object> copyOfParameters = (HashMap)parameterMap.clone();
        copyOfParameters.remove("mixMatchCoils");

        return copyOfParameters;
    }

    /**
     * Builds the request map through buildAhriSearchParams at call time. The bundle goes to
     * ahriProductsResult and any failure to searchError; both are BehaviorSubjects, so a screen
     * that subscribes later still gets the latest outcome.
     */
    public void searchAhriProducts(HashMap<String,Object> parameterMap) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(authInterceptor);

        OkHttpClient client = httpClient.build();

        String baseUrl = com.es.CEdev.utils.AppConfig.ahriBaseUrl;
        // The search path is appended to the AHRI base URL, and the combined string is handed to
        // ApiClientFactory as the service's base URL.
        String apiEndpoint = baseUrl + "/api/enterprise-ahri/search/";
        SearchApi searchApi = ApiClientFactory.createService(SearchApi.class, apiEndpoint, client);

        searchApi.searchAhri(this.buildAhriSearchParams(parameterMap))
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("SearchController", 'v', "onCompleted/searchAhriProducts");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("SearchController", 'e', e.getMessage(), true);
                        searchError.onNext(e);
                    }

                    @Override
                    public void onNext(Object results) {
                        onSuccess((ProductBundle) results);
                    }

                    public void onSuccess(ProductBundle results) {
                        logger.log("SearchController", 'v', "onSuccess/searchAhriProducts");
                        ahriProductsResult.onNext(results);
                    }
                });
    }

    /**
     * Builds its own Retrofit instance on the geocode base URL with a Gson converter and the
     * RxJava adapter instead of using ApiClientFactory. The postal code and the configured maps
     * key are sent as request arguments.
     */
    public void searchAddressForLatLong(String postalCode) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(authInterceptor);

        OkHttpClient client = httpClient.build();

        Gson gson = new GsonBuilder().create();

        Retrofit adapter = new Retrofit.Builder()
                .baseUrl(AppConfig.geocodeBaseUrl)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client)
                .build();

        SearchApi searchApi = adapter.create(SearchApi.class);

        searchApi.geocodeAddress(postalCode, AppConfig.mapsApiKey)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("SearchController", 'v', "onCompleted/searchAddressForLatLong");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("SearchController", 'e', e.getMessage(), true);
                        geocodeError.onNext(e);
                    }

                    @Override
                    public void onNext(Object results) {
                        onSuccess((GeocodeResult) results);
                    }

                    public void onSuccess(GeocodeResult results) {
                        logger.log("SearchController", 'v', "onSuccess/searchAddressForLatLong");
                        // Emits an item only when the status is OK and the list is non-empty.
                        // Example: status OK with zero results sends the string OK to
                        // geocodeError, and any other status sends that status string, while
                        // transport failures send the Throwable.
                        if (results.status.equals("OK") && results.results.size() > 0) {
                            GeocodeResult.GeocodeResultItem firstResult = results.results.get(0);
                            geocodeResult.onNext(firstResult);
                        } else {
                            geocodeError.onNext(results.status);
                        }
                    }
                });
    }

    /**
     * Free-text product search. A null searchType falls back to STANDARD, and the saved branch and
     * the token region are always attached. Success and failure share productQueryResult and
     * productQueryError with the map-based overload and searchProductResultsByFilters, so
     * subscribers cannot tell which call produced a value.
     */
    public void searchProductResultsByQuery(String query, int offset, com.es.CEdev.enums.SearchType searchType) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(authInterceptor);

        OkHttpClient client = httpClient.build();

        String branchId = null;
        if (searchType == null) {
            searchType = com.es.CEdev.enums.SearchType.STANDARD;
        }

        branchId = AppServiceLocator.getInstance().getCartService(this.context).getSavedBranchId();

        SearchApi searchApi = ApiClientFactory.createService(SearchApi.class, AppConfig.apiBaseUrl, client);

        String bundleRegion = AppServiceLocator.getInstance().getTokenService(this.context).getRegionCode(true);

        searchApi.searchProducts(query, offset, bundleRegion, searchType.toString(), branchId, true)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("SearchController", 'v', "onCompleted/searchProductResultsByQuery");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("SearchController", 'e', e.getMessage(), true);
                        productQueryError.onNext(e);
                    }

                    @Override
                    public void onNext(Object results) {
                        onSuccess((ProductResponse) results);
                    }

                    public void onSuccess(ProductResponse results) {
                        logger.log("SearchController", 'v', "onSuccess/searchProductResultsByQuery");
                        productQueryResult.onNext(results);

                        // Logs the whole product list to logcat on every success after it has been
                        // published; a response whose product list is null would throw here.
                        Log.d("PRODUCTS", results.getProducts().toString());
                    }
                });
    }

    /**
     * Same pipeline as the String overload: STANDARD default, saved branch and token region. The
     * only difference is that the filter map goes through searchProductsByParams instead of a
     * query string.
     */
    public void searchProductResultsByQuery(Map<String, String> filters, int offset, com.es.CEdev.enums.SearchType searchType) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(authInterceptor);

        OkHttpClient client = httpClient.build();

        String branchId = null;
        if (searchType == null) {
            searchType = com.es.CEdev.enums.SearchType.STANDARD;
        }

        branchId = AppServiceLocator.getInstance().getCartService(this.context).getSavedBranchId();

        SearchApi searchApi = ApiClientFactory.createService(SearchApi.class, AppConfig.apiBaseUrl, client);

        String bundleRegion = AppServiceLocator.getInstance().getTokenService(this.context).getRegionCode(true);

        searchApi.searchProductsByParams(filters, offset, bundleRegion, searchType.toString(), branchId, true)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("SearchController", 'v', "onCompleted/searchProductResultsByQuery");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("SearchController", 'e', e.getMessage(), true);
                        productQueryError.onNext(e);
                    }

                    @Override
                    public void onNext(Object results) {
                        onSuccess((ProductResponse) results);
                    }

                    public void onSuccess(ProductResponse results) {
                        logger.log("SearchController", 'v', "onSuccess/searchProductResultsByQuery");
                        productQueryResult.onNext(results);

                        Log.d("PRODUCTS", results.getProducts().toString());
                    }
                });
    }

    /**
     * Writes branch_id into the caller's map, so the caller sees the added key afterwards, then
     * sends the whole map as it stands. Unlike the query overloads, no region or search type is
     * added here.
     */
    public void searchProductResultsByFilters(HashMap<String, Object> parameters) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(authInterceptor);

        OkHttpClient client = httpClient.build();

        String branchId = AppServiceLocator.getInstance().getCartService(this.context).getSavedBranchId();
        parameters.put("branch_id", branchId);

        SearchApi searchApi = ApiClientFactory.createService(SearchApi.class, AppConfig.apiBaseUrl, client);

        searchApi.searchProductsByMap(parameters)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("SearchController", 'v', "onCompleted/searchProductResultsByFilters");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("SearchController", 'e', e.getMessage(), true);
                        productQueryError.onNext(e);
                    }

                    @Override
                    public void onNext(Object results) {
                        onSuccess((ProductResponse) results);
                    }

                    public void onSuccess(ProductResponse results) {
                        logger.log("SearchController", 'v', "onSuccess/searchProductResultsByFilters");
                        productQueryResult.onNext(results);
                    }
                });
    }

    /**
     * Thin entry point: the real work, including the TYPEAHEAD default, happens in
     * requestProductSuggestions.
     */
    public void searchProductSuggestionsByQuery(String query, int offset, com.es.CEdev.enums.SearchType searchType, String locationScheme) {
        this.requestProductSuggestions(query, offset, searchType, locationScheme);
    }

    public void searchProductSuggestionsByQuery(String query, int offset, com.es.CEdev.enums.SearchType searchType) {
        // Passes a null location scheme through to the typeahead request unchanged.
        this.requestProductSuggestions(query, offset, searchType, null);
    }

    /**
     * Sends the query to the part-models typeahead and publishes the PartCrossResponse to
     * whereUsedSuggestionsResult, or the Throwable to whereUsedSuggestionsError.
     */
    public void searchWhereUsedSuggestions(String query) {
        // Build request client
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(authInterceptor);

        OkHttpClient client = httpClient.build();

        // Form request
        SearchApi searchApi = ApiClientFactory.createService(SearchApi.class, AppConfig.apiBaseUrl, client);

        // Execute request
        searchApi.getPartModelsTypeahead(query)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("SearchController", 'v', "onCompleted/searchWhereUsedSuggestions");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("SearchController", 'e', e.getMessage(), true);
                        whereUsedSuggestionsError.onNext(e);
                    }

                    @Override
                    public void onNext(Object results) {
                        onSuccess((PartCrossResponse) results);
                    }

                    public void onSuccess(PartCrossResponse results) {
                        logger.log("SearchController", 'v', "onSuccess/searchWhereUsedSuggestions");
                        whereUsedSuggestionsResult.onNext(results);
                    }
                });
    }

    /**
     * Same flow as searchWhereUsedSuggestions but against the supersedes typeahead, publishing a
     * SupersedesResponse on the superseded subject pair.
     */
    public void searchSupersededSuggestions(String query) {
        // Build request client
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(authInterceptor);

        OkHttpClient client = httpClient.build();

        // Form request
        SearchApi searchApi = ApiClientFactory.createService(SearchApi.class, AppConfig.apiBaseUrl, client);

        // Execute request
        searchApi.getSupersedesTypeahead(query)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("SearchController", 'v', "onCompleted/searchSupersededSuggestions");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("SearchController", 'e', e.getMessage(), true);
                        supersededSuggestionsError.onNext(e);
                    }

                    @Override
                    public void onNext(Object results) {
                        onSuccess((SupersedesResponse) results);
                    }

                    public void onSuccess(SupersedesResponse results) {
                        logger.log("SearchController", 'v', "onSuccess/searchSupersededSuggestions");
                        supersededSuggestionsResult.onNext(results);
                    }
                });
    }

    /**
     * The nullable type is passed to getPartModels as given. The PartSearchResponse and any
     * Throwable go to the whereUsedParts pair, not to the where-used suggestion pair.
     */
    public void searchWhereUsedPartsModels(String query, @Nullable String type) {
        // Build request client
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(authInterceptor);

        OkHttpClient client = httpClient.build();

        // Form request
        SearchApi searchApi = ApiClientFactory.createService(SearchApi.class, AppConfig.apiBaseUrl, client);

        // Execute request
        searchApi.getPartModels(query, type)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("SearchController", 'v', "onCompleted/searchWhereUsedPartsModels");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("SearchController", 'e', e.getMessage(), true);
                        whereUsedPartsError.onNext(e);
                    }

                    @Override
                    public void onNext(Object results) {
                        onSuccess((PartSearchResponse) results);
                    }

                    public void onSuccess(PartSearchResponse results) {
                        logger.log("SearchController", 'v', "onSuccess/searchWhereUsedPartsModels");
                        whereUsedPartsResult.onNext(results);
                    }
                });
    }

    /**
     * Shared body of both searchProductSuggestionsByQuery overloads. It defaults to TYPEAHEAD
     * rather than STANDARD, and sends the saved branch, the token region and the possibly null
     * locationScheme.
     */
    private void requestProductSuggestions(String query, int offset, com.es.CEdev.enums.SearchType searchType, String locationScheme) {
        // Build request client
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(authInterceptor);

        OkHttpClient client = httpClient.build();

        // Form request
        if (searchType == null) {
            searchType = com.es.CEdev.enums.SearchType.TYPEAHEAD;
        }

        SearchApi searchApi = ApiClientFactory.createService(SearchApi.class, AppConfig.apiBaseUrl, client);

        String branchId = AppServiceLocator.getInstance().getCartService(this.context).getSavedBranchId();

        String bundleRegion = AppServiceLocator.getInstance().getTokenService(this.context).getRegionCode(true);

        // Execute request
        searchApi.searchProductsTypeahead(query, offset, bundleRegion, searchType.toString(), branchId, locationScheme)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("SearchController", 'v', "onCompleted/searchProductSuggestionsByQuery");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("SearchController", 'e', e.getMessage(), true);
                        productSuggestionsError.onNext(e);
                    }

                    @Override
                    public void onNext(Object results) {
                        onSuccess((ProductResponse) results);
                    }

                    public void onSuccess(ProductResponse results) {
                        logger.log("SearchController", 'v', "onSuccess/searchProductSuggestionsByQuery");
                        productSuggestionsResult.onNext(results);
                    }
                });
    }

    /**
     * Requests warranty data by building the whole relative URL as api/warranty plus the encoded
     * postParams. It adds the decrypted service token and the username only when stored
     * credentials with a fallback exist, and sorts HTTP failures into three subjects.
     */
    public void searchEntitlement(Map<String, String> postParams) {
        // Build request client
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Level NONE makes the logging interceptor write nothing for this request, unlike the BODY
        // level in the other methods. The explicit timeouts of 20 s read and 10 s connect apply
        // only to this client.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(authInterceptor)
                .readTimeout(20, TimeUnit.SECONDS)
                .connectTimeout(10, TimeUnit.SECONDS);

        OkHttpClient client = httpClient.build();

        String authTokenGTLBench = "";
        RegionChoice regionChoice = AppServiceLocator.getInstance().getSessionManager().getServiceBenchCredentials(context);
        // Without stored credentials or a fallback value, the token keeps its initial value and no
        // username is added. When both are present, the caller's postParams map gains a username
        // entry.
        if (regionChoice != null && regionChoice.fallback != null) {
            authTokenGTLBench = AppUtils.decryptPayload(regionChoice.fallback, KeyAlias.ALIAS_SERVICE_BENCH_TOKEN);
            postParams.put("username", AppServiceLocator.getInstance().getTokenService(this.context).getUserName());
        }

        String params = this.toQueryString(postParams);
        // Example: postParams {a=1, b=2} becomes api/warranty?a=1&b=2, and an empty map gives
        // api/warranty?.
        params = "api/warranty?" + params;

        SearchApi searchApi = ApiClientFactory.createService(SearchApi.class, AppConfig.apiBaseUrl, client);
        searchApi.fetchByUrl(authTokenGTLBench, params)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("SearchController", 'v', "onComplete/searchEntitlement");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log("SearchController", 'e', e.getMessage(), true);
                        // The order of checks decides the subject. Unprocessable entity goes to
                        // entitlementAuthError with the parsed body, unauthorized to
                        // entitlementServerUnreachable, not found to entitlementError with the
                        // not-found text, and everything else, including network failures, to
                        // entitlementError with the bad-request text.
                        if (HttpErrorHandler.isUnprocessableEntity(e)) {
                            // The cast relies on isUnprocessableEntity returning true only for a
                            // retrofit HttpException.
                            entitlementAuthError.onNext(HttpErrorHandler.parseAuthErrorBody((HttpException) e));
                        } else if (HttpErrorHandler.isUnauthorized(e)) {
                            entitlementServerUnreachable.onNext(context.getResources().getString(R.string.pop_up_server_not_reachable_description_full_description));
                        } else if (HttpErrorHandler.isNotFound(e)) {
                            entitlementError.onNext(context.getResources().getString(R.string.not_found_error_message));
                        } else {
                            entitlementError.onNext(context.getResources().getString(R.string.bad_request_error_message));
                        }
                    }

                    @Override
                    public void onNext(Object warrantyResponse) {
                        onSuccess((WarrantyResponse) warrantyResponse);
                    }

                    public void onSuccess(WarrantyResponse results) {
                        logger.log("SearchController", 'v', "onSuccess/searchEntitlement");

                        entitlementResult.onNext(results);
                    }
                });
    }

    /**
     * Joins entries as key=value with & between them, in the map's iteration order. Keys and
     * values are URL-encoded, and a null value becomes the text null. An empty map gives "",
     * so the caller's result ends in "?". Example: {a=1, b=2} gives "a=1&b=2".
     */
    public String toQueryString(Map<String, String> params) {
        String queryString = "";
        // A raw Iterator is used, so each entry is cast back to Map.Entry of Strings as it is
        // read.
        Iterator iterator = params.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, String> pair = (Map.Entry<String, String>)iterator.next();
            if (!queryString.isEmpty()) {
                queryString += "&";
            }
            // Uri.encode escapes reserved characters, so an & or = inside a key or value cannot
            // split a pair; for example, "a b" becomes a%20b.
            queryString += android.net.Uri.encode(pair.getKey()) + "=" + android.net.Uri.encode(pair.getValue());
        }
        return queryString;
    }

    /**
     * Model search for the parts list, defaulting to STANDARD and sending the token region. The
     * handlers route errors before logging them.
     */
    public void requestPartsListSearch(String query, com.es.CEdev.enums.SearchType searchType) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(authInterceptor);

        OkHttpClient client = httpClient.build();

        if (searchType == null) {
            searchType = com.es.CEdev.enums.SearchType.STANDARD;
        }

        SearchApi searchPartsApi = ApiClientFactory.createService(SearchApi.class, AppConfig.apiBaseUrl, client);

        String bundleRegion = AppServiceLocator.getInstance().getTokenService(this.context).getRegionCode(true);

        searchPartsApi.searchModels(query, bundleRegion, searchType.toString())
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onError(Throwable e) {
                        // Unauthorized failures go to the shared unreachableErrorMessage with the
                        // raw exception message, not to partsListError. Not-found and all other
                        // errors go to partsListError as localized strings.
                        if (HttpErrorHandler.isUnauthorized(e)) {
                            unreachableErrorMessage.onNext(e.getMessage());
                        } else if (HttpErrorHandler.isNotFound(e)) {
                            partsListError.onNext(context.getResources().getString(R.string.not_found_error_message));
                        } else {
                            partsListError.onNext(context.getResources().getString(R.string.bad_request_error_message));
                        }
                        logger.log("SearchController", 'e', e.getMessage(), true);

                    }

                    @Override
                    public void onNext(Object partList) {
                        // The cast to PartList happens before publishing, and the log entry is
                        // written after the subscribers have run.
                        partsListResult.onNext((PartList) partList);
                        logger.log("SearchController", 'v', "onSuccess/requestPartsListSearch");
                    }

                    @Override
                    public void onCompleted() {
                        logger.log("SearchController", 'v', "onCompleted/requestPartsListSearch");
                    }
                });
    }

    /**
     * Model typeahead for the parts list, defaulting to TYPEAHEAD and sending the token region.
     */
    public void requestPartsListTypeahead(String query, com.es.CEdev.enums.SearchType searchType) {
        // Build request client
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(authInterceptor);

        OkHttpClient client = httpClient.build();

        // Form request
        if (searchType == null) {
            searchType = com.es.CEdev.enums.SearchType.TYPEAHEAD;
        }

        SearchApi searchApi = ApiClientFactory.createService(SearchApi.class, AppConfig.apiBaseUrl, client);

        String bundleRegion = AppServiceLocator.getInstance().getTokenService(this.context).getRegionCode(true);

        searchApi.searchModelsTypeahead(query, bundleRegion, searchType.toString())
            .subscribeOn(rx.schedulers.Schedulers.newThread())
            .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(new rx.Subscriber() {
                @Override
                public void onCompleted() {
                    logger.log("SearchController", 'v', "onCompleted/requestPartsListTypeahead");
                }

                @Override
                public void onError(Throwable e) {
                    // Unauthorized failures share unreachableErrorMessage with
                    // requestPartsListSearch. Other failures publish the raw exception message,
                    // not a localized string, to partsTypeaheadError.
                    if (HttpErrorHandler.isUnauthorized(e)) {
                        unreachableErrorMessage.onNext(e.getMessage());
                        logger.log("SearchController", 'e', e.getMessage(), true);
                    } else {
                        partsTypeaheadError.onNext(e.getMessage());
                        logger.log("SearchController", 'e', e.getMessage(), true);
                    }
                }

                @Override
                public void onNext(Object results) {
                    partsTypeaheadResult.onNext((ModelListResponse) results);
                    logger.log("SearchController", 'v', "onSuccess/requestPartsListTypeahead");
                }
            });
    }

    /**
     * Document search with a STANDARD default and no region or branch. Failures publish the
     * Throwable itself, unlike the parts-list methods, which publish strings.
     */
    public void requestDocumentsSearch(String query, com.es.CEdev.enums.SearchType searchType) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(authInterceptor);

        OkHttpClient client = httpClient.build();

        if (searchType == null) {
            searchType = com.es.CEdev.enums.SearchType.STANDARD;
        }

        SearchApi searchPartsApi = ApiClientFactory.createService(SearchApi.class, AppConfig.apiBaseUrl, client);

        searchPartsApi.searchDocuments(query, searchType.toString())
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("SearchController", 'v', "onCompleted");
                    }

                    @Override
                    public void onError(Throwable e) {
                        documentsSearchError.onNext(e);
                        logger.log("SearchController", 'e', e.getMessage(), true);
                    }

                    @Override
                    public void onNext(Object results) {
                        // The response is cast to ModelListResponse, the same type the parts
                        // typeahead uses, before it reaches documentsSearchResult.
                        documentsSearchResult.onNext((ModelListResponse) results);
                        logger.log("SearchController", 'v', "onSuccess/requestDocumentsSearch");
                    }
                });
    }

    /**
     * Document typeahead with a TYPEAHEAD default. A BrandListResponse goes to
     * documentsTypeaheadResult, and failures publish the Throwable to documentsTypeaheadError.
     */
    public void requestDocumentsTypeahead(String query, com.es.CEdev.enums.SearchType searchType) {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .addInterceptor(authInterceptor);

        OkHttpClient client = httpClient.build();

        if (searchType == null) {
            searchType = com.es.CEdev.enums.SearchType.TYPEAHEAD;
        }

        SearchApi searchApi = ApiClientFactory.createService(SearchApi.class, AppConfig.apiBaseUrl, client);

        searchApi.searchDocumentsTypeahead(query, searchType.toString())
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber() {
                    @Override
                    public void onCompleted() {
                        logger.log("SearchController", 'v', "onComplete/requestDocumentsTypeahead");
                    }

                    @Override
                    public void onError(Throwable e) {
                        documentsTypeaheadError.onNext(e);
                        logger.log("SearchController", 'e', e.getMessage(), true);
                    }

                    @Override
                    public void onNext(Object results) {
                        documentsTypeaheadResult.onNext((BrandListResponse) results);
                        logger.log("SearchController", 'v', "onSuccess/requestDocumentsTypeahead");
                    }
                });
    }

    // Helper: Convert product base types
    public ArrayList<Object> toObjectsFromProducts(ArrayList<Product> products) {
        // Copies into a new list in the same order, so later changes to either list do not affect
        // the other; a null input throws NullPointerException in the loop.
        ArrayList<Object> objects = new ArrayList<Object>();
        for (Product product : products) {
            objects.add(product);
        }
        return objects;
    }

    /**
     * Widens PartInfo elements to Object for the generic lists; toPartList converts them back.
     */
    public ArrayList<Object> toObjectsFromParts(ArrayList<PartInfo> parts) {
        ArrayList<Object> objects = new ArrayList<Object>();
        for (PartInfo part : parts) {
            objects.add(part);
        }
        return objects;
    }

    /**
     * The double cast through a raw ArrayList is unchecked, but each element is still cast to
     * Product as the loop reads it. A list holding anything else fails with ClassCastException
     * partway through the copy.
     */
    public ArrayList<Product> toProductList(ArrayList<Object> objectList) {
        ArrayList<Product> products = new ArrayList<Product>();
        for (Product product : (ArrayList<Product>) (ArrayList) objectList) {
            products.add(product);
        }
        return products;
    }

    /**
     * Reverse of toObjectsFromParts; a non-PartInfo element throws ClassCastException when the
     * loop reaches it.
     */
    public ArrayList<PartInfo> toPartList(ArrayList<Object> objectList) {
        ArrayList<PartInfo> parts = new ArrayList<PartInfo>();
        for (PartInfo part : (ArrayList<PartInfo>) (ArrayList) objectList) {
            parts.add(part);
        }
        return parts;
    }

    /**
     * Narrows an Object list back to ModelInfo items; it pairs with toObjectsFromPartTypeaheads
     * and carries the same element-by-element cast risk.
     */
    public ArrayList<ModelInfo> toPartTypeaheadList(ArrayList<Object> objectList) {
        ArrayList<ModelInfo> parts = new ArrayList<>();
        for (ModelInfo part : (ArrayList<ModelInfo>) (ArrayList) objectList) {
            parts.add(part);
        }
        return parts;
    }

    /**
     * Widens ModelInfo items to Object in the original order, the inverse of toPartTypeaheadList.
     */
    public ArrayList<Object> toObjectsFromPartTypeaheads(ArrayList<ModelInfo> parts) {
        ArrayList<Object> objects = new ArrayList<Object>();
        for (ModelInfo part : parts) {
            objects.add(part);
        }
        return objects;
    }

    /**
     * Narrows to DocumentInfo, the inverse of toObjectsFromDocuments; any other element type
     * throws ClassCastException during the loop.
     */
    public ArrayList<DocumentInfo> toDocumentList(ArrayList<Object> objectList) {
        ArrayList<DocumentInfo> parts = new ArrayList<>();
        for (DocumentInfo part : (ArrayList<DocumentInfo>) (ArrayList) objectList) {
            parts.add(part);
        }
        return parts;
    }

    /**
     * Narrows to BrandFamily items; it pairs with toObjectsFromDocumentTypeaheads.
     */
    public ArrayList<com.es.CEdev.models.documents.BrandFamily> toDocumentTypeaheadList(ArrayList<Object> objectList) {
        ArrayList<com.es.CEdev.models.documents.BrandFamily> parts = new ArrayList<>();
        for (com.es.CEdev.models.documents.BrandFamily part : (ArrayList<com.es.CEdev.models.documents.BrandFamily>) (ArrayList) objectList) {
            parts.add(part);
        }
        return parts;
    }

    /**
     * Widens BrandFamily items to Object in order, giving a new list independent of the input.
     */
    public ArrayList<Object> toObjectsFromDocumentTypeaheads(ArrayList<com.es.CEdev.models.documents.BrandFamily> parts) {
        ArrayList<Object> objects = new ArrayList<Object>();
        for (com.es.CEdev.models.documents.BrandFamily part : parts) {
            objects.add(part);
        }
        return objects;
    }

    public ArrayList<Object> toObjectsFromDocuments(ArrayList<DocumentInfo> parts) {
        ArrayList<Object> objects = new ArrayList<Object>();
        for (DocumentInfo part : parts) {
            objects.add(part);
        }
        return objects;
    }
}
