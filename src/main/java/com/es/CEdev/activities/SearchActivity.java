/*
 * Hosts the search screen: it listens for search results and for barcode, voice and branch-change
 * clicks from the base class, and routes each outcome to a detail screen. Product, parts-list and
 * document result streams (RxJava 1) are subscribed in onResume and dropped in onPause; when a
 * stream yields exactly one hit, the matching detail activity opens directly, and a result the
 * user picks arrives through onResultsCleared, cast according to searchMode. Voice search plays a
 * prompt, writes recognized text into the search view, and submits it once a timer sees the text
 * stop changing; its RxJava 2 disposables share one CompositeDisposable. Outdoor-unit results take
 * two steps: fetch product details, then run a coil match search. A launch deep link is parsed
 * before super.onCreate to preset the mode and saved query, or to jump to a detail screen.
 */
package com.es.CEdev.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.es.Baker.R;
import com.es.CEdev.activities.landingPages.HomePageActivity;
import com.es.CEdev.controller.PartsRepository;
import com.es.CEdev.controller.ProductDetailsController;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.enums.SearchType;
import com.es.CEdev.fragments3.BaseSearchActivity;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.product.detail.ProductDetail;
import com.es.CEdev.models.product.detail.ProductDetailResponse;
import com.es.CEdev.models.documents.BrandFamily;
import com.es.CEdev.models.parts.typeahead.ModelInfo;
import com.es.CEdev.models.parts.typeahead.ModelListResponse;
import com.es.CEdev.models.parts.PartInfo;
import com.es.CEdev.models.parts.PartList;
import com.es.CEdev.models.product3.Product;
import com.es.CEdev.models.product3.ProductResponse;
import com.es.CEdev.models.partlookup.SupersedesResponse;
import com.es.CEdev.models.partlookup.parcel.ProductBundle;
import com.es.CEdev.speech.WatsonSpeechHelper;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.BrandHelper;
import com.es.CEdev.utils.ReferralLinks;

import rx.Subscription;
import rx.functions.Action1;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Cancellable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class SearchActivity extends BaseSearchActivity {

    /**
     * Both this and the base class field activity hold this activity; the permission checks use
     * one or the other.
     */
    private Activity activity4;
    /**
     * The application context, set in onCreate; it is null while handleDeepLink runs, because that
     * call comes first.
     */
    private Context context;
    private static String TAG2 = "SearchActivity";

    private Logger logger;
    private Toolbar toolbar;
    /**
     * Latest recognized speech text, shown in the search view without submitting; it is set back
     * to null after the voice query is submitted.
     */
    private String voiceQuery;

    /**
     * RxJava 1 subscriptions to the search controller's result streams, live only between onResume
     * and onPause.
     */
    Subscription productSubscription, partsResultSubscription, docsResultSubscription, pendingSubscription;
    WatsonSpeechHelper speechRecognizer;
    /**
     * RxJava 2 disposables of the voice flow; clear() disposes them but leaves the container
     * usable for the next voice search.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * Snapshot of voiceQuery taken at the previous timer tick in refreshSuggestionList; it starts
     * as "" so the first tick never completes the wait.
     */
    private String lastVoiceText = "";

    Subscription cameraPermissionSubscription, microphonePermissionSubscription, branchSubscription;

    private MediaPlayer mediaPlayer;

    /**
     * Parts-list result handler: with exactly one part it requests that model's part list and
     * opens its detail screen; with zero or several parts it does nothing and the list stays on
     * screen.
     */
    private Action1<Object> partsResultAction = new Action1<Object>() {
        @Override
        public void call(Object partsResults) {
            PartList partList = (PartList) partsResults;
            if (partList.parts.size() == 1) {
                PartsRepository ns = AppServiceLocator.getInstance().getNotificationService(context);
                ns.requestPartList(partList.parts.get(0).modelNumber);

                openPartsListDetails(partList.parts.get(0));
            }
        }
    };


    /**
     * Document result handler: with exactly one model it requests that model's documents and opens
     * the document screen; otherwise it leaves the results in place.
     */
    private Action1<Object> docsResultAction = new Action1<Object>() {
        @Override
        public void call(Object docsResults) {
            ModelListResponse modelListResponse = (ModelListResponse) docsResults;

            if (modelListResponse.getData().size() == 1) {
                ProductDetailsController os = AppServiceLocator.getInstance().getOrderService(context);
                os.requestProductDocuments(modelListResponse.getData().get(0).getModelNum());

                openDocumentDetails(modelListResponse.getData().get(0));
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The deep link is handled before super.onCreate, so skipModeInit, searchMode and
        // savedQuery are already set when the base class initializes.
        Uri uri = getIntent().getData();

        if (ReferralLinks.isLaunchLink(uri)) {
            handleDeepLink(uri);
        }

        super.onCreate(savedInstanceState);

        context = getApplicationContext();
        // Both the local field and the base class field must point at this activity before the
        // click handlers below can run.
        activity4 = this;
        activity = this;
        logger = AppServiceLocator.getInstance().getAnalyticsService(context);

        toolbar = (Toolbar) findViewById(getToolbarResId());
        initToolbar(toolbar);
        setupDrawer(false);
        // The calls below wire the base class's click and expand streams to this activity; the
        // name unsubscribeSessionEvents notwithstanding, it subscribes to voice clicks, and
        // openHome subscribes to branch-change clicks.
        onDone();
        subscribeSessionEvents();
        unsubscribeSessionEvents();
        openHome();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset here because showHistory sets it to true just before the scanner opens; returning
        // to this screen turns it off again.
        keepFlashlightOn = false;
        subscribeAll(); // begin listening for search events
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes any running voice recognition and the text-stability timer, so neither calls
        // back into a destroyed activity.
        subscriptions.clear();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Barcode clicks: without camera permission it asks for it with request code 1, and
     * onRequestPermissionsResult then opens the scanner; with permission it opens the scanner at
     * once.
     */
    private void subscribeSessionEvents() {

        cameraPermissionSubscription = barcodeClicks.subscribe(new Action1<Object>() {
            @Override
            public void call(Object event) {

                if (ContextCompat.checkSelfPermission(activity4,
                        Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity4, new String[]{Manifest.permission.CAMERA}, 1);

                } else {
                    // Permission has already been granted
                    showHistory();
                }

            }
        });
    }

    /**
     * Voice clicks: without microphone permission it asks for it with request code 2, whose grant
     * starts voice search in onRequestPermissionsResult; with permission voice search starts at
     * once.
     */
    private void unsubscribeSessionEvents() {
        microphonePermissionSubscription = voiceClicks.subscribe(new Action1<Object>() {
            @Override
            public void call(Object event) {

                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 2);

                } else {
                    // Permission has already been granted
                    setupQueryListener();
                }
            }
        });


    }

    /**
     * Starts voice search: the recognizer is created once and reused, and any earlier player is
     * released before the "searching for" prompt is created. Speech recognition starts only after
     * the prompt finishes, but the stability timer starts right away.
     */
    private void setupQueryListener() {
        if (this.speechRecognizer == null) this.speechRecognizer = new WatsonSpeechHelper(this.activity);

        if (this.mediaPlayer != null) this.mediaPlayer.release();
        this.mediaPlayer = MediaPlayer.create(this.context, R.raw.searchingfor);
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Recognition runs on an IO thread, and its text is delivered on the main thread,
                // because the observer writes to the search view.
                speechRecognizer.recognizeSpeech()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(configureSearchViewStyle());
            }
        });
        this.mediaPlayer.start();

        // Waits until the recognized text stops changing; on completion the observer from
        // setupExpandListener submits the query.
        refreshSuggestionList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(setupExpandListener());
    }

    /**
     * Observer for the stability wait: its disposable joins subscriptions so showBranchHeader or
     * onDestroy can cancel the timer; on failure only the prompt playback is stopped.
     */
    private CompletableObserver setupExpandListener() {
        return new CompletableObserver() {
            @Override
            public void onSubscribe(Disposable d) {
                subscriptions.add(d);
            }

            @Override
            public void onComplete() {
                // Search desired speech and enter into query box
                showBranchHeader();
            }

            @Override
            public void onError(Throwable e) {
                mediaPlayer.stop();
            }
        };
    }

    /**
     * Observer for recognized speech: each partial result switches the mode to Voice, turns
     * suggestions off and fills the query box without submitting. Completion of the speech stream
     * also submits, so whichever of this and the timer finishes first triggers showBranchHeader.
     */
    private Observer<String> configureSearchViewStyle() {
        return new Observer<String>() {
            public void onVoiceText(String vText) {
                searchMode = "Voice";
                suggestionsEnabled = false;
                voiceQuery = vText;
                searchView.setQuery(voiceQuery, false);
            }

            @Override
            public void onSubscribe(Disposable d) {
                subscriptions.add(d);
            }

            @Override
            public void onNext(String voiceText) {
                onVoiceText(voiceText);
            }

            @Override
            public void onError(Throwable e) {
                mediaPlayer.stop();
            }

            @Override
            public void onComplete() {
                // Search desired speech and enter into query box
                showBranchHeader();
            }
        };
    }

    /**
     * Submits the voice query: clearing subscriptions first disposes both the speech observer and
     * the timer, so this runs only once per voice search. It then stops recognition and plays the
     * "searching" sound.
     */
    private void showBranchHeader() {
        subscriptions.clear();

        speechRecognizer.stopRecognition();

        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = MediaPlayer.create(context, R.raw.searching);
        // The query is submitted only after the sound ends; voiceQuery and lastVoiceText are then
        // reset so the next voice search starts from the initial state.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                searchType = SearchType.VOICE;
                searchView.setQuery(voiceQuery, true);
                voiceQuery = null;
                lastVoiceText = "";
            }
        });
        mediaPlayer.start();
    }

    // completes once the voice text has stopped changing between two ticks
    private Completable refreshSuggestionList() {
        // Emits on a Timer thread, not on the IO scheduler; the caller's observeOn moves
        // completion to the main thread.
        return Completable.create(new CompletableOnSubscribe() {


            @Override
            public void subscribe(CompletableEmitter e) throws Exception {
                Timer timer = new Timer();

                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        // Completes when two ticks in a row see the same text. Example: the text
                        // reads "filter" at 1300 ms, so lastVoiceText becomes "filter"; it still
                        // reads "filter" at 2600 ms, so the timer stops and the wait completes.
                        // While lastVoiceText is null, each tick only copies voiceQuery.
                        if (lastVoiceText != null && lastVoiceText.equals(voiceQuery)) {
                            timer.cancel();
                            e.onComplete();
                        } else {
                            lastVoiceText = voiceQuery;
                        }
                    }
                };
                // Disposing the subscription cancels the timer, which stops the ticks when
                // showBranchHeader clears subscriptions or the activity is destroyed.
                e.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() throws Exception {
                        timer.cancel();
                    }
                });
                // The first check comes 1300 ms after subscribing, then every 1300 ms.
                timer.scheduleAtFixedRate(task, 1300, 1300);
            }
        });
    }

    /**
     * Subscribes to branch-change clicks, each of which opens the branch lookup screen; the
     * subscription is not kept in a field.
     */
    private void openHome() {
        branchChangeClicks.subscribe(new Action1<Object>() {
            @Override
            public void call(Object event) {
                openBranchInformation();
            }
        });
    }

    /**
     * Opens the barcode scanner: the flashlight flag is set for the duration, a popup names the
     * scan kind for the three search modes, and the scanner starts with request code 1; other
     * modes get no popup.
     */
    private void showHistory() {

        keepFlashlightOn = true;

        if (searchMode.equalsIgnoreCase("searchProducts")) {
            AppUtils.presentPopup(activity4, "product barcode scan");
        } else if (searchMode.equalsIgnoreCase("searchBom")) {
            AppUtils.presentPopup(activity4, "parts list barcode scan");
        } else if (searchMode.equalsIgnoreCase("searchDocs")) {
            AppUtils.presentPopup(activity4, "document barcode scan");
        }

        Intent newIntent = new Intent(activity4, ScannerActivity.class);
        startActivityForResult(newIntent, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // if request is cancelled, the result array is empty.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_DENIED) {

            if (requestCode == 1) {

                showHistory();
            } else if (requestCode == 2) {
                setupQueryListener();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with subscribeAll in onResume, so no result opens a detail screen while this
        // activity is in the background.
        unsubscribeAll(); // must unsubscribe from search events
    }

    @Override
    public void onSignInStateChanged(Boolean isSignedIn) {
        logger.log(TAG2, 'd', "User Authentication Validity: " + isSignedIn);
    }

    /**
     * Each call replaces the three subscription fields; onResume and onPause keep subscribe and
     * unsubscribe calls paired.
     */
    private void subscribeAll() {
        // start listening for search events

        productSubscription = searchController.productQueryResult.subscribe(new Action1<Object>() {
            @Override
            public void call(Object productSearchResults) {
                ProductResponse results = (ProductResponse) productSearchResults;
                // Exactly one product opens its details directly; unsubscribing first stops
                // further results from opening more screens before onPause runs.
                if (results.getProducts().size() == 1) {
                    unsubscribeAll();
                    openProductDetails(results.getProducts().get(0));   // open product details if there's only one item
                }
            }
        });

        partsResultSubscription = searchController.partsListResult.subscribe(partsResultAction);

        docsResultSubscription = searchController.documentsSearchResult.subscribe(docsResultAction);

    }

    /**
     * The cast depends on searchMode. Products and outdoor models expect Product, searchBom
     * expects the parts ModelInfo, searchDocs expects BrandFamily, and searchSuperseded expects
     * SupersedesItem. Any other type throws ClassCastException.
     */
    @Override
    public void onResultsCleared(Object results) {
        // For searchBom, searchDocs and searchSuperseded the data is requested before the detail
        // screen opens; product and outdoor-model results use their own flows.
        if (searchMode.equals("searchProducts")) {
            Product p = (Product) results;
            openProductDetails(p);

            super.resolveColor(p.getDisplayNumber());
        } else if (searchMode.equals("searchBom")) {
            ModelInfo mi = (ModelInfo) results;

            super.resolveColor(mi.modelNum);

            // The parts detail screen takes a PartInfo, so the chosen ModelInfo is copied field by
            // field into one.
            PartInfo pi = new PartInfo();
            pi.brand = mi.brand;
            pi.modelDescription = mi.modelDescription;
            pi.modelNumber = mi.modelNum;

            //cause search and the open
            PartsRepository notificationService = AppServiceLocator.getInstance().getNotificationService(context);
            // The repository's subjects are reset before the new part list is requested, and the
            // screen is opened only after that.
            notificationService.resetSubjects();
            notificationService.requestPartList(pi.modelNumber);

            openPartsListDetails(pi);
        } else if (searchMode.equals("searchDocs")) {




            BrandFamily bf = (BrandFamily) results;

            super.resolveColor(bf.getFamilyName());

            // The document screen takes a ModelInfo: the family name serves as the model number
            // and the manufacturer as the description.
            ModelInfo mi = new ModelInfo();
            mi.setModelNum(bf.getFamilyName());
            mi.setModelDescription(bf.getManufacturer());

            ProductDetailsController orderService = AppServiceLocator.getInstance().getOrderService(context);
            orderService.requestProductDocuments(mi.getModelNum());

            openDocumentDetails(mi);

        }else if (searchMode.equals("searchOutdoorModel")) {
            Product p = (Product) results;
            checkOutdoorUnit(p);
            super.resolveColor(p.getDisplayNumber());
        }else if(searchMode.equals("searchSuperseded")){


            SupersedesResponse.SupersedesItem p = (SupersedesResponse.SupersedesItem) results;

            super.resolveColor(p.supersedesPart);

            PartsRepository ns = AppServiceLocator.getInstance().getNotificationService(context);
            ns.requestSupersedesHistory(p.supersedesPart);

            Intent intent = new Intent(context, ProductDetailsFragmentActivity.class);
            // The intent is started from the application context, which Android allows only with
            // FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("currentFragment", "productDetailsSupersedes");
            context.startActivity(intent);

        }
    }

    private Subscription equipmentTypeSubscription;
    private Subscription equipmentErrorSubscription;

    /**
     * Step one of the coil match: it subscribes to the detail and error subjects, shows the
     * loader, then requests details. Either outcome unsubscribes both, so only one response is
     * handled; the loader stays on only when the coil search follows.
     */
    public void checkOutdoorUnit(Product product) {
        ProductDetailsController ctrl = AppServiceLocator.getInstance().getOrderService(context);

        equipmentErrorSubscription = ctrl.productDetailsErrorSubject.subscribe(new Action1() {
            @Override
            public void call(Object theError) {
                onError((Throwable) theError);
            }

            public void onError(Throwable theError) {
                equipmentTypeSubscription.unsubscribe();
                equipmentErrorSubscription.unsubscribe();
                setLoaderVisible(false);
            }
        });

        equipmentTypeSubscription = ctrl.productDetailsSubject.subscribe(new Action1() {
            @Override
            public void call(Object response) {
                onResponse((ProductDetailResponse) response);
            }

            public void onResponse(ProductDetailResponse response) {
                equipmentTypeSubscription.unsubscribe();
                equipmentErrorSubscription.unsubscribe();

                ProductDetail detail = response.getDetail();

                if (detail != null && detail.specs != null) {

                    LinkedHashMap<String, String> specsMap = detail.getSpecsMap();

                    // Only a product whose specs include an "Equipment Type" entry counts as an
                    // outdoor unit; otherwise a toast explains this.
                    if (specsMap.get("Equipment Type") != null) {
                        searchMixMatchCoils(detail, specsMap.get("Equipment Type"));
                    } else {
                        //show toast
                        setLoaderVisible(false);
                        Toast.makeText(context, "Not an outdoor unit", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    setLoaderVisible(false);
                }
            }
        });

        setLoaderVisible(true);
        ctrl.requestProductDetails(product.getProductId());
    }

    private Subscription coilMatchErrorSubscription;
    private Subscription coilMatchSubscription;

    /**
     * Step two: the result and error streams are replaced with new BehaviorSubjects first, because
     * a BehaviorSubject replays its latest item to new subscribers and an old coil result would
     * otherwise be handled at once.
     */
    private void searchMixMatchCoils(ProductDetail detail, String equipmentType) {

        searchController.ahriProductsResult = rx.subjects.BehaviorSubject.create();
        searchController.searchError = rx.subjects.BehaviorSubject.create();

        coilMatchSubscription = searchController.ahriProductsResult.subscribe(new Action1() {
            @Override
            public void call(Object response) {
                onResponse((ProductBundle) response);
            }

            public void onResponse(ProductBundle bundle) {
                coilMatchErrorSubscription.unsubscribe();
                coilMatchSubscription.unsubscribe();

                // The match screen gets a Product built from the fetched detail's mpn, id, name,
                // image and item id.
                Product product = new Product();
                product.setMpn(detail.mpn);
                product.setProductId(detail.productId);
                product.setTitle(detail.productName);
                product.setImageUrl(detail.imageUrl);
                product.setItemId(detail.itemId);

                setLoaderVisible(false);

                Intent intent = new Intent(context, AhriFragmentActivity.class);
                intent.putExtra("currentFragment", "ahriMatchResults");
                intent.putExtra("productInfo", product);

                startActivity(intent);
            }

        });

        coilMatchErrorSubscription = searchController.searchError.subscribe(new Action1() {
            @Override
            public void call(Object theError) {
                onError((Throwable) theError);
            }

            public void onError(Throwable theError) {
                coilMatchErrorSubscription.unsubscribe();
                coilMatchSubscription.unsubscribe();
                setLoaderVisible(false);
            }
        });

        setLoaderVisible(true);

        // extraParams must be reset here before buildCoilSearchParams runs, because that method
        // writes outdoor_mpn, system_type and brand into it on top of stock_only=1.
        searchController.extraParams = new LinkedHashMap<String, Object>();
        searchController.extraParams.put("stock_only", 1);

        // The brand is taken from the detail's attributes and may be null or empty, in which case
        // no brand filter is added.
        String brand = BrandHelper.getBrandFromAttributes(detail);

        LinkedHashMap<String, Object> params = buildCoilSearchParams(detail.mpn, equipmentType , brand);
        searchController.searchAhriProducts(params);
    }

    /**
     * The returned map holds only the mixMatchCoils flag and the brand. outdoor_mpn and
     * system_type go into searchController.extraParams instead.
     */
    private LinkedHashMap<String, Object> buildCoilSearchParams(String outdoorMpn, String equipmentType, String brand) {
        // Writes outdoor_mpn, and for two equipment types system_type, into extraParams. Example:
        // "Heat Pump" with the outdoor checkbox on gives HeatPumpHybrid, off gives HeatPump;
        // "Straight Cool" gives CoolHeat or StraightCool; any other type sets no system_type.
        LinkedHashMap<String, Object> mapToRestore = new LinkedHashMap<String, Object>();

        searchController.extraParams.put("outdoor_mpn", outdoorMpn);

        mapToRestore.put("mixMatchCoils", certificateCheckboxChecked);

        if (equipmentType.equals("Straight Cool")) {
            searchController.extraParams.put("system_type", outdoorCheckboxChecked ? "CoolHeat" : "StraightCool");

        }
        if (equipmentType.equals("Heat Pump")) {
            searchController.extraParams.put("system_type", outdoorCheckboxChecked ? "HeatPumpHybrid" : "HeatPump");
        }

        if (brand != null && !brand.isEmpty()) {
            searchController.extraParams.put("brand", brand);
            mapToRestore.put("brand", brand);
        }

        return mapToRestore;
    }

    /**
     * The three result subscriptions are always set by subscribeAll in onResume before onPause
     * calls this; pendingSubscription is null-checked because no code in this class assigns it.
     */
    private void unsubscribeAll() {
        productSubscription.unsubscribe();
        partsResultSubscription.unsubscribe();
        docsResultSubscription.unsubscribe();
        if (null != pendingSubscription) {
            pendingSubscription.unsubscribe();
        }
    }

    @Override
    protected int getToolbarResId() {
        return R.id.default_toolbar;
    }

    /**
     * Subscribes to the search-expanded stream with a handler that does nothing; the subscription
     * is kept in branchSubscription.
     */
    public void onDone() {

        branchSubscription = searchExpandedSubject.subscribe(new Action1<Object>() {
            @Override
            public void call(Object event) {
            }
        });

    }

    /**
     * The extras open the branch lookup in change-branch mode, closing it once a result is chosen.
     */
    private void openBranchInformation() {
        Intent intent = new Intent(this, BranchInformationActivity.class);
        intent.putExtra("currentFragment", "branchLookup");
        intent.putExtra("branchLookupModeKey", "branchLookupChangeBranch");
        intent.putExtra("closeOnResultKey", true);
        startActivity(intent);
    }

    private void openProductDetails(Product searchResult) {
        Intent intent = new Intent(this, ProductDetailsFragmentActivity.class);
        intent.putExtra("productDetailsHeilerNum", searchResult.getProductId());
        intent.putExtra("currentFragment", "productDetails");

        // The current query text is saved before leaving, so the search can be restored on return.
        savedQuery = searchView.getQuery().toString();

        startActivity(intent);
    }

    private void openPartsListDetails(PartInfo partsList) {
        Intent intent = new Intent(this, SearchDetailFragmentActivity.class);
        intent.putExtra("currentFragment", "productDetailsParts");
        intent.putExtra("partsListBrandKey", partsList.brand);
        intent.putExtra("partsListModelDescription", partsList.modelDescription);
        intent.putExtra("partsListCriteriaKey", partsList.modelNumber);
        startActivity(intent);
    }

    private void openDocumentDetails(ModelInfo item) {
        Intent intent = new Intent(this, SearchDetailFragmentActivity.class);
        intent.putExtra("currentFragment", "productDetailsDocs");
        intent.putExtra("documentsCriteriaKey", item.getModelNum());
        intent.putExtra("documentsDescription", item.getModelDescription());
        intent.putExtra("documentsVisibility", true);
        intent.putExtra("documentsImageUrl","");
        startActivity(intent);
    }

    private void handleDeepLink(Uri uri) {

        // The link is parsed twice: the lowercased copy supplies type, q and description, while
        // the original-case copy is used for the brand so its casing is kept. The criteria
        // therefore arrive in lowercase.
        String lowerCaseUri = uri.toString().toLowerCase(Locale.getDefault());
        HashMap<String, String> params = AppUtils.parseQueryString(lowerCaseUri);

        String uriString = uri.toString();
        HashMap<String, String> paramsWithBrand = AppUtils.parseQueryString(uriString);
        String linkedBrandName = extractBrandFromFilter(paramsWithBrand);

        String type = params.get("type");
        String criteria = params.get("q");

        // Product search is the default mode, kept when the type matches none of the cases below.
        skipModeInit = true;
        searchMode = "searchProducts"; // default to product search

        // Example: type=DocumentSearch with q=ABC123 passes the check, the lowercased type
        // "documentsearch" matches case-insensitively, the mode becomes searchDocs, and savedQuery
        // becomes "abc123" unless a brand is found.
        if (openShopWebView(type, criteria)) {

            if (type.equalsIgnoreCase("ProductSearch")) {

                searchMode = "searchProducts";

            } else if (type.equalsIgnoreCase("PartsListSearch")) {

                searchMode = "searchBom";

            } else if (type.equalsIgnoreCase("DocumentSearch")) {

                searchMode = "searchDocs";

            } else if (type.equalsIgnoreCase("Supersedes")) {

                searchMode = "searchSuperseded";

            } else if (type.equalsIgnoreCase("PartsListDetails")) {

                PartsRepository ns = AppServiceLocator.getInstance().getNotificationService(context);
                ns.resetSubjects();
                ns.requestPartList(criteria);

                Intent intent = new Intent(this, SearchDetailFragmentActivity.class);
                intent.putExtra("currentFragment", "productDetailsParts");
                intent.putExtra("partsListBrandKey", "unknown from deeplinks");
                intent.putExtra("partsListModelDescription", "unknown from deeplinks");
                intent.putExtra("partsListCriteriaKey", criteria);
                startActivity(intent);

            } else if (type.equalsIgnoreCase("ProductDetails")) {

                Intent intent = new Intent(this, ProductDetailsFragmentActivity.class);
                intent.putExtra("productDetailsHeilerNum", criteria);
                intent.putExtra("currentFragment", "productDetails");
                startActivityForResult(intent, 2);

            } else if (type.equalsIgnoreCase("DocumentDetails")) {
                AppServiceLocator.getInstance().getOrderService(this).resetDocumentSubjects();
                ProductDetailsController orderService = AppServiceLocator.getInstance().getOrderService(this);
                orderService.requestProductDocuments(criteria);

                Intent intent = new Intent(this, SearchDetailFragmentActivity.class);
                String description = params.get("description");
                intent.putExtra("currentFragment", "productDetailsDocs");
                intent.putExtra("documentsCriteriaKey", criteria);
                intent.putExtra("documentsDescription", description);
                intent.putExtra("documentsImageUrl", "");
                intent.putExtra("documentsVisibility", true);
                startActivity(intent);

            }

            // set the last search to the linked brand, else to the criteria
            if (linkedBrandName != null) {
                savedQuery = linkedBrandName;
            } else {
                savedQuery = criteria;
            }

        } else {    // otherwise switch to the HomePageActivity

            searchMode = "searchProducts"; // default to product search

            Intent intent = new Intent(getBaseContext(), HomePageActivity.class);
            Bundle b = new Bundle();
            b.putSerializable("landingTypeKey", LandingType.HOME);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("bundleKey", b);
            startActivity(intent);

        }
    }

    /**
     * Validates the link's parameters: the type must be present and non-empty, and when q is
     * present it must be longer than three characters. Example: type=ProductSearch with q=abc
     * fails and with q=abcd passes; type alone with no q passes.
     */
    private boolean openShopWebView(String type, String criteria) {

        boolean okToOpen = true;

        if (criteria == null) {

            if (type == null || type.equals("")) {
                okToOpen = false;
            }
        } else {

            if (type == null || type.equals("") || criteria.length() <= 3) {
                okToOpen = false;
            }
        }
        return okToOpen;
    }

}
