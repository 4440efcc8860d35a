/*
 * Looks up branches through the BranchApi service and manages the user's saved branch. Each
 * request method builds its own OkHttp client with body logging and the ServerErrorInterceptor,
 * runs the call on a new thread and handles the result on the Android main thread. Results are not
 * returned; they are pushed into public Rx subjects that screens subscribe to. Preferred-branch
 * state lives in AppPreferences: storeBranch writes it, hasBranch and getBranchName read it, and
 * clearBranch writes a placeholder whose id is "-1". The remaining helpers build static map URLs,
 * format opening hours and turn meter distances into miles or kilometers according to the
 * "settingMarket" setting.
 */
package com.es.CEdev.controller;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.es.Baker.R;
import com.es.CEdev.api.BranchApi;
import com.es.CEdev.enums.Region;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.branch.Branch;
import com.es.CEdev.models.branch.BranchListResponse;
import com.es.CEdev.models.branch.BranchResponse;
import com.es.CEdev.remote.ApiClientFactory;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppPreferences;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AppUtils2;
import com.es.CEdev.utils.CustomLocationManager;
import com.es.CEdev.utils.ServerErrorInterceptor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class BranchInformationController {
    /**
     * Used as the tag on every logger entry this class writes.
     */
    public static String TAG = "BranchInformationController";
    /**
     * Height ratios for both static map builders: model 2 selects altMapRatio, and any other model
     * value selects defaultMapRatio.
     */
    public final double defaultMapRatio = .4, altMapRatio = .35;
    /**
     * Pixels added to the height after the ratio is applied, chosen by the same model test as the
     * ratio.
     */
    public final int defaultMapPadding = 120, altMapPadding = 10;
    public Context context;
    public ServerErrorInterceptor headerInterceptor;
    /**
     * Coordinates used by requestPreferredBranchDetails. The constructor seeds them from the saved
     * branch, and startLocationUpdates replaces them with the last known location and then with
     * every location update.
     */
    public double latitude, longitude;
    /**
     * Error subjects carry a message string, either the exception message or a resource string,
     * rather than the Throwable itself. This one is fed only by requestBranchesLookup.
     */
    public rx.subjects.PublishSubject<Object> branchesErrorSubject;
    /**
     * Receives the branch list from requestBranchesLookup, which requestBranchesNear also goes
     * through.
     */
    public rx.subjects.PublishSubject<Object> branchesSubject;
    /**
     * Receives a branch from requestBranchDetails (the response's data) or the first result of
     * requestBranchDetailsNear.
     */
    public rx.subjects.PublishSubject<Object> branchDetailsSubject;
    public rx.subjects.PublishSubject<Object> branchDetailsErrorSubject;
    /**
     * Fed by requestPreferredBranch after the branch has been stored, and by
     * requestNearestBranchExcluding, which stores nothing and emits null when no branch comes
     * back.
     */
    public rx.subjects.PublishSubject<Object> preferredBranchSubject;
    /**
     * Shared by requestPreferredBranch and requestNearestBranchExcluding, so a subscriber cannot
     * tell from this subject alone which request failed.
     */
    public rx.subjects.PublishSubject<Object> preferredBranchErrorSubject;
    /**
     * Emits true only from requestPreferredBranch, when the response is empty or handling it
     * throws. Network errors reach only preferredBranchErrorSubject.
     */
    public rx.subjects.PublishSubject<Object> preferredBranchFailedSubject;
    /**
     * A BehaviorSubject, so a new subscriber immediately gets the latest "Update now" signal sent
     * after a location change.
     */
    public rx.subjects.BehaviorSubject<Object> locationSubject;
    public rx.subjects.BehaviorSubject<Object> updateSubject;
    public AppPreferences settings;
    public Logger logger;
    /**
     * Holds the current subscription to the location manager so that a repeated
     * startLocationUpdates call can drop the old listener before adding a new one.
     */
    private rx.Subscription locationSubscription;

    /**
     * Creates every subject before any request can run. Request callbacks push into these fields,
     * so they must not be null when a request is made.
     */
    public BranchInformationController(Context context) {
        this.context = context;
        headerInterceptor = new ServerErrorInterceptor(context);
        this.branchesSubject = rx.subjects.PublishSubject.create();
        this.branchesErrorSubject = rx.subjects.PublishSubject.create();
        this.branchDetailsSubject = rx.subjects.PublishSubject.create();
        this.branchDetailsErrorSubject = rx.subjects.PublishSubject.create();
        this.preferredBranchSubject = rx.subjects.PublishSubject.create();
        this.preferredBranchErrorSubject = rx.subjects.PublishSubject.create();
        this.preferredBranchFailedSubject = rx.subjects.PublishSubject.create();
        locationSubject = rx.subjects.BehaviorSubject.create();
        updateSubject = rx.subjects.BehaviorSubject.create();
        settings = AppServiceLocator.getInstance().getSessionManager();
        logger = AppServiceLocator.getInstance().getAnalyticsService(context);

        // The casts assume the stored coordinate values are Doubles. A missing key or a stored 0
        // falls back to the same built-in coordinates that clearBranch writes; for example, a
        // stored my_branch_lat of 0.0 gives latitude 30.137115.
        Map<String, Object> map = settings.getBranchInfoMap(context);
        latitude = (map.containsKey("my_branch_lat") && ((Double) map.get("my_branch_lat")) != 0) ? ((Double) map.get("my_branch_lat")) : 30.137115;
        longitude = (map.containsKey("my_branch_lon") && ((Double) map.get("my_branch_lon")) != 0) ? ((Double) map.get("my_branch_lon")) : -81.526969;
    }

    /**
     * Answers asynchronously through branchesSubject or branchesErrorSubject.
     */
    public void requestBranchesNear(double latitude, double longitude, int limit){
        requestBranchesLookup(latitude, longitude, buildSearchParams(limit));
    }

    /**
     * Always sets "limit" and adds at most one region_code, taking the first match in this order:
     * market CIAC, market Mexico (both case-insensitive), app region HM, account region code CH10
     * (exact match). With no match only the limit is sent. Example: market "mexico" in an HM build
     * gives "10MX", because the market is checked first.
     */
    public HashMap<String, Object> buildSearchParams(int limit){
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("limit", limit);
        String market = settings.getAllSettings(context).get("settingMarket");
        // Read before the branches below; it is needed only by the last one and may be null, which
        // that check guards.
        com.es.CEdev.models.thirdparty.Region branchRegion = AppServiceLocator.getInstance().getSessionManager().getAccountRegion(context);
        if(market != null && market.equalsIgnoreCase("CIAC")){
            hashMap.put("region_code", "2CIA");
        }
        else if(market != null && market.equalsIgnoreCase("Mexico")){
            hashMap.put("region_code", "10MX");
        }
        else if(AppConfig.appRegion.equalsIgnoreCase(Region.HM.toString())) {
            hashMap.put("region_code", "1HOM");
        }
        else if(branchRegion != null && branchRegion.regionCode.equals("CH10")){
            hashMap.put("region_code", "CH10");
        }
        return hashMap;
    }

    /**
     * Saves to the separate "dockside nearest" slot, which getSavedBranch reads back. It does not
     * touch the preferred branch written by storeBranch.
     */
    public void saveBranch(Branch branch) {
        settings.saveDocksideNearestBranch(context, branch);
    }

    public Branch getSavedBranch() {
        return settings.getDocksideNearestBranch(context);
    }

    /**
     * All four conditions must hold: a CE build (exact case), a logged-in user, a saved branch,
     * and a false branch-region flag. The && short-circuits, so the token service is not asked
     * when the build is not CE.
     */
    public boolean isBranchInfoEnabled() {
        return AppConfig.appRegion.equals(Region.CE.toString()) && AppServiceLocator.getInstance().getTokenService(context).isLoggedIn() && hasBranch() && !settings.getBranchRegion(context);
    }

    /**
     * Changes the given list in place and returns that same list. When no branch is saved, the
     * list comes back unchanged.
     */
    public ArrayList<Branch> filterOutSavedBranch(ArrayList<Branch> branches) {
        if(hasBranch()) { // if preferred branch and near by branch are same then exclude preferred branch from near by
            String savedBranchId = getSavedBranchId();
            for (int index = 0; index < branches.size(); index++) {
                if (branches.get(index).branchId.equals(savedBranchId)) {
                    branches.remove(index);
                }
            }
        }
        return branches;
    }

    public void requestBranchesLookup(double latitude, double longitude, HashMap<String, Object> queryParams){
        // Every request method in this class builds a fresh client, adding the logging interceptor
        // before the header interceptor. BODY level logs headers and full bodies of both requests
        // and responses.
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(headerInterceptor)
                .build();

        BranchApi apiService =
                ApiClientFactory.createService(BranchApi.class, AppConfig.baseUrl, okHttpClient);

        // subscribeOn moves the network call off the caller's thread. observeOn delivers the
        // callbacks, and therefore every subject emission, on the main thread, so subscribers can
        // update views directly.
        apiService.getBranches(latitude, longitude, queryParams)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<BranchListResponse>() {
                    @Override
                    public void onCompleted() {
                        logger.log(TAG, 'v', "requestBranchesLookup/onComplete");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log(TAG, 'e', "requestBranchesLookup/onError " + e.getMessage(), true);
                        // Only the message is forwarded, and Throwable.getMessage can be null.
                        branchesErrorSubject.onNext(e.getMessage());
                    }

                    @Override
                    public void onNext(BranchListResponse response) {
                        logger.log(TAG, 'v', "requestBranchesLookup/onSuccess");
                        List<Branch> branches = response.getBranches();
                        // The list is forwarded exactly as the response gives it, with no
                        // filtering or normalizing.
                        branchesSubject.onNext(branches);
                    }
                });
    }

    /**
     * Uses the latitude and longitude fields, so the result depends on whether
     * startLocationUpdates has delivered a location yet. Until it has, the saved-branch or
     * fallback coordinates are used.
     */
    public void requestPreferredBranchDetails(String query) {
        requestPreferredBranch(query, latitude, longitude);
    }

    /**
     * Sends the query and coordinates to getBranchesNearLocation and takes the first returned
     * branch as the preferred branch.
     */
    public void requestPreferredBranch(String query, double latitude, double longitude) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(headerInterceptor)
                .build();
        BranchApi apiService =
                ApiClientFactory.createService(BranchApi.class, AppConfig.baseUrl, okHttpClient);
        apiService.getBranchesNearLocation(query, latitude, longitude)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<BranchListResponse>() {
                    @Override
                    public void onCompleted() {
                        logger.log(TAG, 'v', "onComplete/requestPreferredBranchDetails");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log(TAG, 'e', "onFailure/requestPreferredBranchDetails " + e.getMessage(), true);
                        preferredBranchErrorSubject.onNext(e.getMessage());

                    }

                    @Override
                    public void onNext(BranchListResponse response) {
                        try {
                            // A null response and an empty list are handled alike: a generic error
                            // string plus true on the failed subject. A null list makes size()
                            // throw, which the catch below turns into the same signals.
                            if (response == null || response.getBranches().size() <= 0) {
                                preferredBranchErrorSubject.onNext(context.getString(R.string.error_generic));
                                preferredBranchFailedSubject.onNext(true);
                                logger.log(TAG, 'e', "onFailure/requestPreferredBranchDetails", true);
                                return;
                            }
                            Branch preferredBranch = response.getBranches().get(0);
                            // Stored before it is emitted, so a subscriber that reads the settings
                            // on receipt already sees the new branch.
                            storeBranch(preferredBranch);
                            preferredBranchSubject.onNext(preferredBranch);
                            logger.log(TAG, 'v', "onSuccess/requestPreferredBranchDetails");

                        }
                        catch (Exception e){
                            preferredBranchErrorSubject.onNext(context.getString(R.string.error_generic));
                            preferredBranchFailedSubject.onNext(true);
                            logger.log(TAG, 'e', "onFailure/requestPreferredBranchDetails DataBranchInformation error", true);
                        }
                    }
                });

    }


    /**
     * Sends no region filter, so the single closest branch of any region is asked for.
     */
    public void requestNearestBranch(double latitude, double longitude){
        requestNearestBranchExcluding(latitude, longitude, null, null);
    }

    /**
     * A non-null marketOnly becomes region_code and a non-null excluding becomes
     * exclude_region_codes; null leaves the key out. The limit is fixed at 1. Example: (lat, lon,
     * "1HOM", null) sends {region_code: "1HOM", limit: 1}. Unlike requestPreferredBranch, nothing
     * is saved.
     */
    public void requestNearestBranchExcluding(double latitude, double longitude, String marketOnly, String excluding){
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(headerInterceptor)
                .build();

        BranchApi apiService =
                ApiClientFactory.createService(BranchApi.class, AppConfig.baseUrl, okHttpClient);
        HashMap<String, Object> queryParams = new HashMap<>();
        if(marketOnly!=null)
            queryParams.put("region_code", marketOnly);
        if(excluding!=null)
            queryParams.put("exclude_region_codes", excluding);

        queryParams.put("limit", 1);
        apiService.getBranches(latitude, longitude, queryParams)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<BranchListResponse>() {
                    @Override
                    public void onCompleted() {
                        logger.log(TAG, 'v', "requestBranchesLookup/onComplete");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Errors go to the shared preferred-branch error subject, but the failed
                        // subject is not signalled here.
                        preferredBranchErrorSubject.onNext(e.getMessage());
                        logger.log(TAG, 'e', "requestBranchesLookup/onError " + e.getMessage(), true);
                    }

                    @Override
                    public void onNext(BranchListResponse response) {
                        // A null list is treated as empty. In that case null is emitted on
                        // preferredBranchSubject, so subscribers must handle a null branch.
                        List<Branch> branches = response.getBranches()!=null?response.getBranches():new ArrayList<Branch>();
                        preferredBranchSubject.onNext(branches.size() > 0?branches.get(0):null);
                        logger.log(TAG, 'v', "requestBranchesLookup/onSuccess");
                    }
                });
    }

    /**
     * Fetches one branch by id and emits the response's data on branchDetailsSubject.
     */
    public void requestBranchDetails(String branchId) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(headerInterceptor)
                .build();
        BranchApi apiService =
                ApiClientFactory.createService(BranchApi.class, AppConfig.baseUrl, okHttpClient);
        apiService.getBranch(branchId)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<BranchResponse>() {
                    @Override
                    public void onCompleted() {
                        logger.log(TAG, 'v', "onComplete/requestBranchDetails");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log(TAG, 'e', "onError/requestBranchDetails " + e.getMessage(), true);
                        branchDetailsErrorSubject.onNext(e.getMessage());
                    }

                    @Override
                    public void onNext(BranchResponse branchResponse) {
                        logger.log(TAG, 'v', "onSuccess/requestBranchDetails");
                        branchDetailsSubject.onNext(branchResponse.data);
                    }
                });
    }

    /**
     * Passes branchId as the query to getBranchesNearLocation, the same endpoint
     * requestPreferredBranch uses, and emits the first result without storing it. A null or empty
     * list emits a fixed text on branchDetailsErrorSubject.
     */
    public void requestBranchDetailsNear(String branchId, double latitude, double longitude) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(headerInterceptor)
                .build();
        BranchApi apiService =
                ApiClientFactory.createService(BranchApi.class, AppConfig.baseUrl, okHttpClient);
        apiService.getBranchesNearLocation(branchId, latitude, longitude)
                .subscribeOn(rx.schedulers.Schedulers.newThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new rx.Subscriber<BranchListResponse>() {
                    @Override
                    public void onCompleted() {
                        logger.log(TAG, 'v', "onComplete/requestBranchDetails");
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.log(TAG, 'e', "onError/requestBranchDetails " + e.getMessage(), true);
                        branchDetailsErrorSubject.onNext(e.getMessage());

                    }

                    @Override
                    public void onNext(BranchListResponse branchResponse) {
                        logger.log(TAG, 'v', "onSuccess/requestBranchDetails");
                        boolean branchInformation = branchResponse.getBranches() != null && branchResponse.getBranches().size() > 0;
                        if (branchInformation) {
                            branchDetailsSubject.onNext(branchResponse.getBranches().get(0));
                        }
                        else{
                            branchDetailsErrorSubject.onNext("branchInformation null/empty");
                        }

                    }
                });

    }

    /**
     * Returns the same map the constructor reads the coordinate keys from.
     */
    public Map<String, Object> getBranchSettings() {
        return settings.getBranchInfoMap(context);
    }

    /**
     * After clearBranch this returns "-1", which hasBranch treats as no branch.
     */
    public String getSavedBranchId() {
        return settings.getMyBranchId(context);
    }

    /**
     * Order of writes: id, region and coordinates first, then name and the branch itself, then the
     * preferred-region flag, then a store refresh. The controller's own latitude and longitude
     * fields are not changed.
     */
    public void storeBranch(Branch branch) {
        settings.saveMyBranch(context, branch.branchId, branch.regionCode, branch.latitude, branch.longitude);
        settings.saveBranchName(context, branch.branchName);
        settings.saveBranch(context, branch);
        // The account region is read twice. When it is null, updatePreferredFlag is skipped and
        // the previously saved flag stays in place.
        if (settings.getAccountRegion(context) != null)
            updatePreferredFlag(settings.getAccountRegion(context).regionCode);
        AppServiceLocator.getInstance().getStoreService(context).syncUserTags();
    }

    /**
     * Does not delete anything. It stores a placeholder branch with id and region "-1" and the
     * same fallback coordinates the constructor uses, after which hasBranch returns false.
     * branchName keeps Branch's default value.
     */
    public void clearBranch() {
        Branch branch = new Branch();
        branch.branchId = "-1";
        branch.regionCode = "-1";
        branch.latitude = 30.137115;
        branch.longitude = -81.526969;
        storeBranch(branch);
    }

    public Branch getSavedBranchModel() {
        return settings.getBranch(context);
    }

    public String getBranchName() {
        final String branchName = settings.getBranchName(context);
        // The saved name is read either way, but the not-set resource string is returned whenever
        // hasBranch is false.
        return !hasBranch() ? context.getResources().getString(R.string.branch_information_branch_not_set) : branchName;
    }

    /**
     * Both the saved Branch model and an id other than "-1" are required. A stored model with a
     * cleared id still counts as no branch.
     */
    public boolean hasBranch() {
        return getSavedBranchModel() != null
                && !getSavedBranchId().equals("-1");
    }

    public Float getSearchRadius() {
        Float result = AppServiceLocator.getInstance().getSessionManager().getDocksideDistance(context);
        // A null stored distance falls back to AppConfig.defaultScale.
        return result != null ? result : AppConfig.defaultScale;
    }
    public void updatePreferredFlag(String regionCode) {
        // Reads the saved branch through the cart service, not through settings. Because
        // storeBranch also calls syncUserTags after this method, storing a branch triggers two tag
        // syncs.
        Branch branch = AppServiceLocator.getInstance().getCartService(context).getSavedBranchModel();
        // Case-insensitive. A true result means the saved branch is in the account's region, which
        // turns isBranchInfoEnabled off; with no saved branch (see hasBranch) it is false.
        boolean flag = branch != null && branch.regionCode.equalsIgnoreCase(regionCode);
        AppServiceLocator.getInstance().getSessionManager().saveBranchRegion(context, flag);
        AppServiceLocator.getInstance().getStoreService(context).syncUserTags();
    }

    /**
     * First seeds the coordinates synchronously from the last known location, if there is one, and
     * then listens for changes. Calling it again replaces the earlier subscription, so only one
     * listener stays active.
     */
    public void startLocationUpdates(Activity activity) {
        CustomLocationManager appSettings = AppServiceLocator.getInstance().getAppSettings(activity);
        Location lastLocation = appSettings.getLastLocation();
        if (lastLocation != null) {
            this.latitude = lastLocation.getLatitude();
            this.longitude = lastLocation.getLongitude();
            logger.log(TAG, 'd', "Setup lat and long requesting fasted way: Lat = " + String.valueOf(this.latitude) + " Lon = " + String.valueOf(this.longitude));
        }
        if (appSettings != null) {
            if (locationSubscription != null) {
                locationSubscription.unsubscribe();
            }
            // Action1 is used unparameterized, so each emission is cast to Location before use.
            locationSubscription = appSettings.locationSubject.subscribe(new rx.functions.Action1() {
                @Override
                public void call(Object loc) {
                    onLocationChanged((Location) loc);
                }
                // Updates both fields first and only then signals locationSubject, so subscribers
                // reacting to "Update now" read the new coordinates.
                public void onLocationChanged(Location location) {
                    logger.log(TAG, 'd', "Updated Location in BranchInfo controller: Lat =  " + location.getLatitude() + " Lon = " + location.getLongitude());
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    locationSubject.onNext("Update now");
                }
            });
        }
    }

    /**
     * Builds a static map image URL centred on the branch with a single marker. The centre and
     * marker use either the encoded address or the raw coordinates, the zoom depends on the branch
     * distance in miles, and the height is scaled by the model settings.
     */
    public String buildStaticMapUrl(Branch preferredBranch, int widthPx, int heightPx, int model, boolean useAddress) {
        String lat = String.valueOf(preferredBranch.latitude);
        String lon = String.valueOf(preferredBranch.longitude);
        // Each address piece is percent-encoded, so spaces become %20. A null street number
        // or street name turns into the text "null" through String.valueOf.
        String addressPart = Uri.encode(String.valueOf(preferredBranch.address.getAddress1())) + "%20" + Uri.encode(String.valueOf(preferredBranch.address.getAddress2())) + ",%20" + String.valueOf(Uri.encode(preferredBranch.address.getCity()) + "%20" + Uri.encode(preferredBranch.address.getRegion()));
        int zoom = 15;

        // zoom out the farther the branch is
        double distance = getDistanceMiles(preferredBranch);
        // Upper bounds are inclusive and anything up to 10 miles keeps zoom 15. Examples: 15 miles
        // gives 11, exactly 20 miles gives 11, 150 miles gives 7, and 250 miles gives 6.
        if (distance > 10 && distance <= 20) {
            zoom = 11;
        } else if (distance > 20 && distance <= 100) {
            zoom = 8;
        } else if (distance > 100 && distance <= 200) {
            zoom = 7;
        } else if (distance > 200) {
            zoom = 6;
        }

        double ratio = defaultMapRatio;
        int offset = defaultMapPadding;
        if (model == 2) {
            ratio = altMapRatio;
            offset = altMapPadding;
        }
        // The cast truncates before the padding is added. Example: a height of 800 with model 0
        // gives (int)(0.4 * 800) = 320, then 320 + 120 = 440. The width is passed through
        // unchanged.
        heightPx = (int) (ratio * (double) heightPx);
        heightPx += offset;

        // With useAddress the encoded address text fills both center and markers. Otherwise both
        // use the coordinates joined by ",+".
        if (useAddress) {
            // Uses scale 2, a mid-size marker in a fixed color with an empty label, and appends
            // the key from AppConfig.
            return AppConfig.staticMapUrl + "?center="+addressPart+"&zoom="+zoom+"&scale=2&size="+widthPx+"x"+heightPx+"&maptype=roadmap&format=png&visual_refresh=true" + "&markers=size:mid%7Ccolor:" + "0xfb250d" + "%7Clabel:%7C" + addressPart + "&key=" + AppConfig.mapsApiKey;
        } else {
            return AppConfig.staticMapUrl + "?center="+lat+",+"+lon+"&zoom="+zoom+"&scale=2&size="+widthPx+"x"+heightPx+"&maptype=roadmap&format=png&visual_refresh=true" + "&markers=size:mid%7Ccolor:" + "0xfb250d" + "%7Clabel:%7C" + lat + ",+" + lon + "&key=" + AppConfig.mapsApiKey;
        }
    }

    /**
     * Same URL shape as buildStaticMapUrl, but takes the coordinates and four address pieces
     * directly, and the zoom is fixed at 15 because no distance is available. Only the first two
     * pieces go through String.valueOf before encoding.
     */
    public String buildStaticMapUrlForCoords(double lat2, double lon2, String addressOneOne, String addressOneTwo, String addressTwoOne, String addressTwoTwo, int widthPx, int heightPx, int model, boolean useAddress) {

        String lat = String.valueOf(lat2);
        String lon = String.valueOf(lon2);
        String addressPart = Uri.encode(String.valueOf(addressOneOne)) + "%20" + Uri.encode(String.valueOf(addressOneTwo)) + ",%20" + String.valueOf(Uri.encode(addressTwoOne) + "%20" + Uri.encode(addressTwoTwo));

        double ratio = defaultMapRatio;
        int offset = defaultMapPadding;
        if (model == 2) {
            ratio = altMapRatio;
            offset = altMapPadding;
        }
        heightPx = (int) (ratio * (double) heightPx);
        heightPx += offset;

        if (useAddress) {
            return AppConfig.staticMapUrl + "?center="+addressPart+"&zoom=15&scale=2&size="+widthPx+"x"+heightPx+"&maptype=roadmap&format=png&visual_refresh=true" + "&markers=size:mid%7Ccolor:" + "0xfb250d" + "%7Clabel:%7C" + addressPart + "&key=" + AppConfig.mapsApiKey;
        } else {
            return AppConfig.staticMapUrl + "?center="+lat+",+"+lon+"&zoom=15&scale=2&size="+widthPx+"x"+heightPx+"&maptype=roadmap&format=png&visual_refresh=true" + "&markers=size:mid%7Ccolor:" + "0xfb250d" + "%7Clabel:%7C" + lat + ",+" + lon + "&key=" + AppConfig.mapsApiKey;
        }
    }

    public String formatTime(String time) throws ParseException {
        // Turns four-digit 24-hour "HHmm" text into "hh:mm a", for example "0830" to "08:30 AM" in an
        // English locale. Text that does not parse throws ParseException to the caller.
        return new SimpleDateFormat("hh:mm a", AppUtils.getLocale(context)).format(new SimpleDateFormat("HHmm", AppUtils.getLocale(context)).parse(time));
    }

    /**
     * Uses "-" as the separator, which only matters when formatAsRow is false.
     */
    public String formatHours(Context context, int day, Branch branch, boolean formatAsRow) throws ParseException {
        return formatHoursWithSeparator(context, day, branch, formatAsRow, "-");
    }

    /**
     * Day numbers run from 1 for Sunday to 7 for Saturday, the same numbering as
     * Calendar.DAY_OF_WEEK. Any other value leaves both times empty, so the closed message is
     * returned.
     */
    public String formatHoursWithSeparator(Context context, int day, Branch branch, boolean formatAsRow, String separator) throws ParseException {
        String closedString = context.getResources().getString(R.string.nearest_branch_card_closed_time);
        String openString = context.getResources().getString(R.string.nearest_branch_card_open_time);

        String open = "", close = "";
        switch (day) {
            case 1:
                open = (String) branch.hours.getSunOpen();
                close = (String) branch.hours.getSunClose();
                break;
            case 2:
                open = branch.hours.getMonOpen();
                close = branch.hours.getMonClose();
                break;
            case 3:
                open = branch.hours.getTueOpen();
                close = branch.hours.getTueClose();
                break;
            case 4:
                open = branch.hours.getWedOpen();
                close = branch.hours.getWedClose();
                break;
            case 5:
                open = branch.hours.getThuOpen();
                close = branch.hours.getThuClose();
                break;
            case 6:
                open = branch.hours.getFriOpen();
                close = branch.hours.getFriClose();
                break;
            case 7:
                open = branch.hours.getSatOpen();
                close = branch.hours.getSatClose();
                break;
            default:
                break;
        }
        // A null or empty opening or closing time counts as closed. The row form puts the open
        // label before the closed label; the other form returns the closed label alone.
        if (open == null || close == null || open.equals("") || close.equals("")) {
            String closedMessage = formatAsRow ? (openString + ": " + closedString) : closedString;
            return closedMessage;
        } else {
            // The row form always joins the times with " - " and ignores separator. Example: open
            // "0800", close "1700", non-row with separator "to" gives "08:00 AM to 05:00 PM" in an
            // English locale. A ParseException from formatTime reaches the caller.
            String openMessage = formatAsRow ? (openString + ": " + formatTime(open) + " - " + formatTime(close)) : (formatTime(open) + " " +  separator + " " + formatTime(close));
            return openMessage;
        }
    }

    // distances are given in meters
    public double getDistanceMiles(Branch branch) {
        // Multiplies by the meters-to-miles factor, so 1000 m gives 0.621371 before it is passed
        // to AppUtils2.roundToTwoDecimals.
        double distanceMiles = branch.distance * .000621371;
        return AppUtils2.roundToTwoDecimals(distanceMiles);
    }

    /**
     * Same conversion as getDistanceMiles, but for a radius or distance held as a boxed Float.
     */
    public double milesFromMeters(Float distanceMeters) {
        double distanceMiles = distanceMeters * .000621371;
        return AppUtils2.roundToTwoDecimals(distanceMiles);
    }

    public double getDistanceKm(Branch branch) {
        // The result is in kilometers despite the local variable's name: 2500 m gives 2.5 before
        // rounding.
        double distanceMiles = branch.distance * .001;
        return AppUtils2.roundToTwoDecimals(distanceMiles);
    }

    public double kmFromMeters(float distanceMeters) {
        double distanceKm = distanceMeters * .001;
        return AppUtils2.roundToTwoDecimals(distanceKm);
    }

    /**
     * Changes the given branch in place and returns it. In CE or HM builds, a null name, or one
     * whose upper-cased form contains any of the three listed words, is replaced by the first
     * address line. A null branch or address, or any other build, leaves the branch unchanged.
     */
    public Branch normalizeBranchName(Branch branch){

        if(branch!=null && branch.address!=null) {
            if ((AppConfig.appRegion.equals(Region.CE.toString()) || AppConfig.appRegion.equals(Region.HM.toString())) &&
                    (branch.branchName == null || branch.branchName.toUpperCase().contains("CARRIER") || branch.branchName.toUpperCase().contains("COMFORT PRODUCTS") || branch.branchName.toUpperCase().contains("HOMANS"))) {
                branch.branchName = branch.address.getAddress1();
            }
        }
        return branch;
    }

    /**
     * A market of "US" (any case) gives miles and any other non-null market gives kilometers. A
     * null market is logged and gives an empty string.
     */
    public String formatDistanceLabel(Float distanceMeters){
        String market = settings.getAllSettings(context).get("settingMarket");
        if(market==null){
            logger.log(TAG, 'e', "Market is null. It happen when app can not retrieve language and market from counduit starting.",true);
            return "";
        }
        else if(market.equalsIgnoreCase("US")) {
            String distanceAway = String.valueOf(milesFromMeters(distanceMeters)) + " " +
                    context.getResources().getString(R.string.nearest_branch_card_miles_away);
            return distanceAway;
        }
        else{
            String distanceAway = String.valueOf(kmFromMeters(distanceMeters)) + " " +
                    context.getResources().getString(R.string.nearest_branch_card_kms_away);
            return distanceAway;
        }
    }

    /**
     * Applies the same market rules as formatDistanceLabel, but reads the distance stored on the
     * branch.
     */
    public String formatDistanceForBranch(Branch branch){
        String market = settings.getAllSettings(context).get("settingMarket");
        if(market==null){
            logger.log(TAG, 'e', "Market is null. It happen when app can not retrieve language and market from counduit starting.",true);
            return "";
        }
        else if(market.equalsIgnoreCase("US")) {
            String distanceAway = String.valueOf(getDistanceMiles(branch)) + " " +
                    context.getResources().getString(R.string.nearest_branch_card_miles_away);
            return distanceAway;
        }
        else{
            String distanceAway = String.valueOf(getDistanceKm(branch)) + " " +
                    context.getResources().getString(R.string.nearest_branch_card_kms_away);
            return distanceAway;
        }
    }

    /**
     * Emits a single value at once through Observable.just: true when the branch's rounded
     * distance is no larger than the rounded radius, both in the market's unit. Example for US: a
     * radius of 16093.4 m against a branch at 8046.7 m compares about 10 miles with about 5 miles,
     * giving true. A null market gives an error Observable instead.
     */
    public rx.Observable<Boolean> isWithinRange(Float distanceMeters, Branch branch){
        String market = settings.getAllSettings(context).get("settingMarket");
        if(market==null){
            logger.log(TAG, 'e', "Market is null. It happen when app can not retrieve language and market from counduit starting.",true);
            return rx.Observable.error(new Throwable("An error occurred retrieving the app market"));
        }
        else if(market.equalsIgnoreCase("US")) {
            return rx.Observable.just(milesFromMeters(distanceMeters)>=getDistanceMiles(branch)?true:false);
        }
        else{
            return rx.Observable.just(kmFromMeters(distanceMeters)>=getDistanceKm(branch)?true:false);
        }
    }

}
