/*
 * Shows one landing page (home, warranty, products, stock, a dynamic page and others) as a
 * GenericPageFragment filled with a card layout from the GenericPageController. onCreate picks a
 * LandingType from a launch deep link or from the "bundleKey" extras. configureLanding turns that
 * type into a page key, title and toolbar flags, and reloadPage asks the controller to load the
 * layout for that key. Layouts come back through the controller's layoutLoaded and
 * fallbackLayoutLoaded observables, which are subscribed in onResume and dropped in onPause;
 * showLayouts filters hidden cards and then either creates the fragment or refreshes its banners.
 * The home page also runs the rate-app prompt, the app version check and the daily giveaway popup,
 * while resolveColor connects the fragment's scroll, search-click and refresh subjects back to
 * this activity.
 */
package com.es.CEdev.activities.landingPages;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;

import angtrim.com.fivestarslibrary.FiveStarsDialog;
import angtrim.com.fivestarslibrary.ReviewListener;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.activities.FeedbackActivity;
import com.es.CEdev.activities.SearchActivity;
import com.es.CEdev.api.Callback;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.api.SignInStateListener;
import com.es.CEdev.controller.GenericPageController;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.enums.LogLevel;
import com.es.CEdev.fragments2.DailyGiveawayContestDialog;
import com.es.CEdev.fragments2.GenericPageFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.models.common.SearchCatalog.CatalogItem;
import com.es.CEdev.models.promo.GameData;
import com.es.CEdev.models.promo.TextCardModule;
import com.es.CEdev.models.promo.TextCardResponse;
import com.es.CEdev.models.version.Version;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.NightModeUtils;
import com.es.CEdev.utils.ReferralLinks;

import rx.Subscription;
import rx.functions.Action1;

import java.util.Calendar;

public class LandingPageActivity extends MainActivity implements LifecycleOwner, SignInStateListener, ResponseListener, Callback {

    /**
     * Application context, used for services, resources and the search intents; it is set at the
     * start of onCreate, before configureLanding reads resources through it.
     */
    private Context context;

    private static String logTag = LandingPageActivity.class.getSimpleName();

    /**
     * Last non-empty layout passed to showLayouts; the fragment's bannerData is this same object,
     * so the remove helpers edit the list the fragment shows.
     */
    private TextCardResponse layoutData;

    private LandingType landingType;

    /**
     * Key sent to loadPageLayout and compared with "home" and "stock"; only configureLanding sets
     * it, so it must run before reloadPage and the popup switch in onCreate.
     */
    private String pageKey;
    private String pageTitle;
    private Bundle deepLinkBundle;

    /**
     * False until the first non-empty layout creates the fragment; after that, new layouts only
     * refresh its banners.
     */
    private Boolean layoutLoaded = false;
    /**
     * Handed to the fragment as needSearchComponent.
     */
    private boolean showTitle = false;
    /**
     * Set only for AUTHENTICATION, where the toolbar shows a cancel-style up button instead of the
     * drawer.
     */
    private boolean showUpButton = false;

    private GenericPageController layoutCache;
    private GenericPageFragment landingFragment;
    private FragmentManager fragmentManager;
    /**
     * Begun in onCreate and used once by showLandingFragment; showInfoFragment begins its own.
     */
    private FragmentTransaction fragmentTransaction;
    private Bundle savedInstanceState;

    /**
     * The layout and failure subscriptions are made in every onResume; the menu and result
     * subscriptions exist only after resolveColor, so unsubscribeAll null-checks them.
     */
    Subscription layoutSubscription;
    Subscription failureSubscription;
    Subscription menuSubscription;
    Subscription pendingSubscription;
    Subscription resultSubscription;

    private Toolbar toolbar;

    /**
     * Reloads the page whenever the fragment's adapterSubject emits.
     */
    private Action1 refreshCallback = new Action1() {
        @Override
        public void call(Object t) {
            reloadPage();
        }
    };

    /**
     * The transaction begun here is not committed in this method; showLandingFragment hands it to
     * replaceFragment later.
     */
    @SuppressLint("CommitTransaction")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getApplicationContext();
        activity = LandingPageActivity.this;

        Calendar calendar = Calendar.getInstance();
        Log.d(logTag, "Calender print out" + calendar.getTime().toString());

        // Each check below is a substring test on the lowercased URI, applied in order, so the
        // first word that matches wins; a link that contains both "product" and "dynamicpages"
        // becomes PRODUCT.
        Uri data = getIntent().getData();
        if (ReferralLinks.isLaunchLink(data)) {
            if (data.toString().toLowerCase().contains("document")) {
                landingType = LandingType.DOCUMENTS;
            } else if (data.toString().toLowerCase().contains("warranty")) {
                landingType = LandingType.WARRANTY;
            } else if (data.toString().toLowerCase().contains("equipbom")) {
                landingType = LandingType.PARTSLIST;
            } else if (data.toString().toLowerCase().contains("product")) {
                landingType = LandingType.PRODUCT;
            } else if (data.toString().toLowerCase().contains("dynamicpages")) {
                landingType = LandingType.DYNAMIC;
                // pageTitle is still null in a fresh activity, so it comes from the "viewpage"
                // query parameter; for example, viewpage=Promo gives the title "Promo" and later
                // the key "promo".
                readViewPage(data);
            } else if (data.toString().toLowerCase().contains("ahri")) {
                landingType = LandingType.AHRI;
            } else if (data.toString().toLowerCase().contains("claims")) {
                landingType = LandingType.CLAIMS;
            } else if (data.toString().toLowerCase().contains("stock")) {
                landingType = LandingType.STOCKS;
            } else if (data.toString().toLowerCase().contains("authentication")) {
                landingType = LandingType.AUTHENTICATION;
            } else if (data.toString().toLowerCase().contains("weeklygiveaway") || data.toString().toLowerCase().contains("giveaway")) {
                landingType = LandingType.DAILY_GIVEAWAY;
            } else if (data.toString().toLowerCase().contains("calcs")) {
                landingType = LandingType.CALCULATORS;
            } else if (data.toString().toLowerCase().contains("orders")) {
                landingType = LandingType.EXPRESS_ORDER;
            } else if (data.toString().toLowerCase().contains("home")) {
                landingType = LandingType.HOME;
            } else if (data.toString().toLowerCase().contains("orderdetails")) {
                landingType= LandingType.EXPRESS_ORDER;
                // The "q" value is read from the lowercased URI, so it reaches the fragment in
                // lower case as "deepLinkQueryString".
                String deepLinkData=AppUtils.parseQueryString(data.toString().toLowerCase()).get("q");
                deepLinkBundle=new Bundle();
                deepLinkBundle.putString("deepLinkQueryString",deepLinkData);
            } else {
                // Any other launch link opens the home page.
                landingType = LandingType.HOME;
            }
        } else {
            // A non-link launch must carry a "bundleKey" bundle holding the LandingType; the
            // optional "dynamicTypeKey" gives the title that a DYNAMIC page lowercases into its
            // key.
            Bundle bundle = getIntent().getBundleExtra("bundleKey");
            landingType = (LandingType) bundle.getSerializable("landingTypeKey");
            if (bundle.containsKey("dynamicTypeKey")) {
                pageTitle = bundle.getString("dynamicTypeKey");
            }
        }

        // Must come before setupToolbar and reloadPage, because both read pageKey, pageTitle and
        // showUpButton.
        configureLanding();
        setupToolbar();

        layoutCache = AppServiceLocator.getInstance().getLoginService(context);

        this.savedInstanceState=savedInstanceState;
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        showLoader(true);
        showSignedInHeader();
        // On recreation the reload is left to onRestoreInstanceState, which also restores the
        // saved fragment.
        if (savedInstanceState == null) {
            reloadPage();
        }

        // Show the rate-app prompt once, on the home page
        if(pageKey.equalsIgnoreCase("home") &&!AppServiceLocator.getInstance().getGiftService(context).rateAppShown) {
            // The flag is set before the dialog is built, so later home launches skip the prompt
            // even if this one is dismissed.
            AppServiceLocator.getInstance().getGiftService(context).rateAppShown=true;
            new FiveStarsDialog(this, "appfeedback@mail.example")
                    .setRateText(activity.getResources().getString(R.string.rate_app_message))
                    .setTitle(activity.getResources().getString(R.string.rate_app_title))
                    .setForceMode(false)
                    .setUpperBound(3)
                    .setNegativeReviewListener(new angtrim.com.fivestarslibrary.NegativeReviewListener() {
                        @Override
                        public void onNegativeReview(int rating) {
                            Intent intent = new Intent(LandingPageActivity.this.context, FeedbackActivity.class);
                            intent.putExtra("pageComingFromName", "RateApp popup");
                            intent.putExtra("pageDefaultStarts", rating);
                            LandingPageActivity.this.context.startActivity(intent);
                        }
                    })
                    .setReviewListener(new ReviewListener() {
                        @Override
                        public void onReview(int rating) {
                        }
                    })
                    .showAfter(28);
        }


        // Shows the popup configured for this page name; keys with no case here, such as a dynamic
        // page's key, show none.
        switch (pageKey) {
            case "home":
                // Only the home page also refreshes the customer info.
                sessionManager.refreshCustomerInfo();
                AppUtils.presentPopup(this, "home");
                break;
            case "warranty":
                AppUtils.presentPopup(this, "warranty home");
                break;
            case "product":
                AppUtils.presentPopup(this, "products home");
                break;
            case "document":
                AppUtils.presentPopup(this, "document home");
                break;
            case "ahri":
                AppUtils.presentPopup(this, "ahri list home");
                break;
            case "parts":
                AppUtils.presentPopup(this, "parts list home");
                break;
            case "stock":
                AppUtils.presentPopup(this, "stock home");
                break;
            case "authentication":
                AppUtils.presentPopup(this, "sign in");
                break;
            case "calcs":
                AppUtils.presentPopup(this, "calcs");
                break;
            case "orderstatus":
                AppUtils.presentPopup(this, "order status");
                break;
            case "claims":
                AppUtils.presentPopup(this, "Home_Claims");
                break;
            case "daily_giveaway":
                AppUtils.presentPopup(this, "daily_giveaway");
                break;
            case "leaderboard":
                AppUtils.presentPopup(this, "leaderboard");
                break;
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }

    /**
     * Reads the title of a dynamic landing page from the deep link
     */
    private void readViewPage(Uri uri) {
        // Keeps a title already set from extras; without the query parameter the fallback title
        // becomes the key "dynamic page".
        if (pageTitle == null) {
            pageTitle = uri.getQueryParameter("viewpage");
            if (pageTitle == null) {
                pageTitle = "Dynamic Page";
            }

        }
    }

    /**
     * Sets title, key and toolbar flags for the current LandingType; the return value is always ""
     * and callers ignore it. Fields that a case does not assign keep their earlier values. It runs
     * again on every layout load, so on the home page the unread-message sound check repeats too.
     */
    private String configureLanding() {
        switch (landingType) {
            case STOCKS:
                this.pageTitle = getResources().getString(R.string.scan_stock);
                this.pageKey = "stock";
                this.showTitle = false;
                this.showCart=true;
                break;
            case AHRI:
                this.pageTitle = getResources().getString(R.string.ahri);
                this.pageKey = "ahri";
                this.showTitle = false;
                this.showCart=true;
                break;
            case DYNAMIC:
                // Needs pageTitle to be non-null here, which readViewPage or the "dynamicTypeKey"
                // extra provides; "Promo" becomes "promo".
                this.pageKey = this.pageTitle.toLowerCase();
                this.showTitle = false;
                break;
            case PRODUCT:
                this.pageTitle = getResources().getString(R.string.product_availability);
                this.pageKey = "product";
                this.showTitle = true;
                this.showCart=true;
                break;
            case WARRANTY:
                this.pageTitle = getResources().getString(R.string.warranty);
                this.pageKey = "warranty";
                this.showTitle = false;
                this.showCart=true;
                break;
            case PARTSLIST:
                this.pageTitle = getResources().getString(R.string.equipment_parts_title);
                this.pageKey = "parts";
                this.showTitle = true;
                this.showCart=true;
                break;
            case DOCUMENTS:
                this.pageTitle = getResources().getString(R.string.documents_title);
                this.pageKey = "document";
                this.showTitle = true;
                this.showCart=true;
                break;
            case CLAIMS:
                this.pageTitle = getResources().getString(R.string.warranty_navigation_card_claims_title);
                this.pageKey = "claims";
                this.showTitle = false;
                this.showCart=true;
                break;
            case AUTHENTICATION:
                this.pageTitle = context.getResources().getString(R.string.authentication_title);
                this.pageKey = "authentication";
                this.showTitle = false;
                this.showCart=false;
                this.showUpButton=true;

                break;
            case DAILY_GIVEAWAY:
                this.pageTitle = context.getResources().getString(R.string.weekly_giveaway_title);
                this.pageKey = "dg";
                this.showTitle = false;
                this.showCart=false;
                this.showUpButton=false;

                break;
            case CALCULATORS:
                this.pageTitle = context.getResources().getString(R.string.calcs_title);
                this.pageKey = "calcs";
                this.showTitle = false;
                this.showCart=false;
                this.showUpButton=false;

                break;

            case EXPRESS_ORDER:
               this.pageTitle =context.getResources().getString(R.string.express_orders_card_header_title);
                this.pageKey="orderstatus";
                this.showTitle=false;
                this.showCart=true;
                this.showUpButton=false;
                break;
            case LEADER_BOARD:
                this.pageTitle =context.getResources().getString(R.string.weekly_giveaway_leader_board_title);
                this.pageKey="leaderboard";
                this.showTitle=false;
                this.showCart=false;
                this.showUpButton=false;
                break;

            // HOME and any type without its own case end up here.
            default:
                this.pageTitle = getResources().getString(R.string.app_name);
                playNotificationIfNeeded();
                this.pageKey = "home";
                this.showTitle = true;
                this.showCart=true;

                break;

        }
        return "";
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unsubscribeAll in onPause, so layouts emitted while the activity is paused
        // are not received.
        subscribeToLayouts();
        setupToolbar();

    }

    @Override
    public void onPause() {
        unsubscribeAll();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the fragment's instance
        if (landingFragment != null) {
            // Saves the fragment under "landingPageFragment", the same key onRestoreInstanceState
            // reads back.
            getSupportFragmentManager().putFragment(outState, "landingPageFragment", landingFragment);
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        landingFragment=(GenericPageFragment) getSupportFragmentManager().getFragment(savedInstanceState,"landingPageFragment");
        if (landingFragment != null) {
            // The restored fragment gets the search flag and toolbar color again, taken from this
            // activity's current fields.
            landingFragment.needSearchComponent=this.showTitle;
            landingFragment.searchBackgroundColor=applyToolbarColor();
        }
            // Reloads whether or not a fragment came back; this makes up for onCreate skipping the
            // reload on recreation.
            reloadPage();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // A touch restarts the banner auto-scroll, but only while the fragment is shown.
        if (landingFragment != null && landingFragment.isVisible()) {
            landingFragment.resumeAutoScroll();
        }
    }

    @Override
    public void onSignInStateChanged(Boolean keepSignedIn) {
        // A sign-in change reloads the layout, so the cards match the new sign-in state.
        AppServiceLocator.getInstance().getAnalyticsService(context).log(logTag, 'd', "User Authentication Validity: " + keepSignedIn);
        reloadPage();
    }

    private void reloadPage() {
        // The result arrives later through the controller's observables, not as a return value.
        layoutCache.loadPageLayout(pageKey);
    }

    private void playNotificationIfNeeded() {
        // Plays the sound only when the store's unread count exceeds the stored last-seen count;
        // for example, stored 2 and current 5 plays it and saves 5, so the next call with 5 stays
        // silent.
        int lastSeenCount = AppServiceLocator.getInstance().getSessionManager().getUnreadMessages(LandingPageActivity.this);
        int unreadCount = AppServiceLocator.getInstance().getStoreService(context).getUnreadCount();
        if (unreadCount > lastSeenCount) {
            logger.log("notifyWithSoundIfNeeded", 'v', String.valueOf(unreadCount));
            MediaPlayer notification = MediaPlayer.create(context, R.raw.arpeggio);
            notification.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Frees the player once the sound ends.
                    mp.release();
                }
            });
            notification.start();
            AppServiceLocator.getInstance().getSessionManager().saveUnreadMessages(LandingPageActivity.this, AppServiceLocator.getInstance().getStoreService(context).getUnreadCount());
        }
    }

    private void showLandingFragment() {
        // The fragment gets its arguments, the page type, the current layout and the search
        // settings before the transaction begun in onCreate puts it into frame_body with the tag
        // "landingPageFragment".
        landingFragment = new GenericPageFragment();
        landingFragment.setArguments(getFragmentArguments());
        landingFragment.pageType = landingType;
        landingFragment.bannerData = layoutData;
        landingFragment.needSearchComponent=this.showTitle;
        landingFragment.searchBackgroundColor=applyToolbarColor();
        replaceFragment(fragmentTransaction, landingFragment, true, "landingPageFragment", R.id.frame_body);
    }

    private Bundle getFragmentArguments() {
        // Intent extras take priority; deepLinkBundle is used only when the intent has none, and
        // it is null unless an "orderdetails" link set it.
        if (this.getIntent().getExtras()!=null) {
            return this.getIntent().getExtras();
        } else {
            return deepLinkBundle;
        }
    }

    /**
     * Removes the first card whose module is not visible.
     */
    private void removeHiddenCards() {
        // Each card's module name is looked up in the gift service catalog; cards with no catalog
        // entry are kept. Stopping after a removal means the index never skips a shifted element.
        for (int i = 0; i < layoutData.getData().size(); i++) {
            CatalogItem catalogItem = AppServiceLocator.getInstance().getGiftService(context).findByCode(layoutData.getData().get(i).getModuleName());
            if (catalogItem!=null && !catalogItem.visible) {
                logger.log(logTag, 'd', "Removing card from layouts. Module with hidden flag.");
                layoutData.getData().remove(i);
                break;
            }
        }
    }

    /**
     * Removes the first card flagged hidden when the session count
     * is positive and the user is logged in.
     */
    private void removeHiddenStockCards() {
        for (int i = 0; i < layoutData.getData().size(); i++) {
            int sessionCount = AppServiceLocator.getInstance().getSessionManager().getStockListAmount(context);
            GameData gameData = layoutData.getData().get(i).getData();
            // A null hidden flag counts as "", and the check ignores case, so "TRUE" also hides
            // the card; for example, with hidden "TRUE", a stock list amount of 3 and a signed-in
            // user, the card is removed.
            String hidden = gameData.hidden!=null ? gameData.hidden : "";
            boolean loggedIn = AppServiceLocator.getInstance().getTokenService(context).isLoggedIn();
            if (sessionCount>0 && loggedIn && hidden.equalsIgnoreCase("true")) {
                logger.log(logTag, 'd', "Removing card from layouts. Module with hidden flag.");
                layoutData.getData().remove(i);
                break;
            }
        }
    }

    private void subscribeToLayouts() {
        // Normal layouts are cast to TextCardResponse; configureLanding runs again, then the cards
        // are shown, the home page checks the app version, the header and loader update, and the
        // giveaway popup is considered.
        layoutSubscription = layoutCache.layoutLoaded.subscribe(new Action1() {
            @Override
            public void call(Object t) {
               onLayoutLoaded((TextCardResponse)t);

            }

            public void onLayoutLoaded(TextCardResponse t){
                configureLanding();
                showLayouts(t);
                if (pageKey.equals("home")) {
                    checkAppVersion();
                }
                showGuestHeader();
                showLoader(false);
                showDailyGiveawayIfNeeded(t);
            }
        });
        // Fallback layouts only hide the loader, hide the cart when offline and show the cards;
        // they skip the version check and the giveaway popup, and payloads that are not a
        // TextCardResponse are ignored.
        failureSubscription = layoutCache.fallbackLayoutLoaded.subscribe(new Action1<Object>() {
            @Override
            public void call(Object t) {
                AppServiceLocator.getInstance().getAnalyticsService(context).log(logTag, 'e', "ViewLayoutFailureObservable triggered: ");
                showLoader(false);

                if(!AppServiceLocator.getInstance().getConfigHolder().isConnected(context)){
                    showCart=false;
                }

                if (t instanceof TextCardResponse) {
                    TextCardResponse layoutResponse = (TextCardResponse) t;
                    showLayouts(layoutResponse);
                }
            }
        });
    }

    public void showDailyGiveawayIfNeeded(TextCardResponse t) {
        //to load fragment only on home page and not on other tabs
        if (pageKey.equalsIgnoreCase("home") && t.getData().size() > 0) {
            //1- if the user is already registered in the giveaway, no popup
            TextCardModule dgTextCard=null;
            //2- if not registered, check the last prompted date; if not due, no popup
            for (TextCardModule tm : t.getData()) {
                // The first module named "dg_game_card" is used; a module that reports an error
                // code shows no popup.
                if (tm.getModuleName().equalsIgnoreCase("dg_game_card")) {
                    dgTextCard=tm;
                    break;
                }
            }
            if (dgTextCard != null) {
                if (!dgTextCard.getModuleError().hasErrorCode()) {
                    if (!isGiveawayDue(dgTextCard.getData().registered, dgTextCard.getData().gameId)) {
                        return;
                    }
                    // The prompt time is saved before the dialog opens; isGiveawayDue measures its
                    // 24 and 48 hour gaps from this time.
                    onDone();
                    // The dialog gets the image for the current day or night mode and the game id.
                    showInfoFragment(DailyGiveawayContestDialog.newInstance(dgTextCard.getData().pickImage(NightModeUtils.isNightMode(context)), dgTextCard.getData().gameId));
                }
            }
        }
    }

    public void onDone() {
        // Stores the current time as an ISO timestamp, which isGiveawayDue later reads as the last
        // prompt time.
        Calendar calendar = Calendar.getInstance();
        String todaystr=AppUtils.formatIsoTimestamp(context,calendar);
        preferences.saveDailyGiveawayPopupTimestamp(context, todaystr);
    }

    /**
     * Gets if there's a new giveaway
     *
     * @param isRegistered           Whether the user has already participated in that gameId (promotion)
     * @param dgTextCardModuleGameId The gameId of the last giveaway
     * @return True if we should give the user a promotion to play
     */
    public boolean isGiveawayDue(boolean isRegistered, String dgTextCardModuleGameId) {
        if (isRegistered) {
            return false;
        }

        // The rules are checked in order: a first run sets its flag and returns true. With the 48h
        // flag set, 48 or more hours since the last prompt is due. With the next-game flag set, a
        // different game id is due. With neither flag set, 24 or more hours is due. For example,
        // no flags and a prompt 30 hours ago returns true, and 10 hours ago returns false.
        boolean isFirstRun = preferences.isDailyGiveawayDontShowFirstTime(context);
        boolean userRegisteredForGiveaway = preferences.isDailyGiveawayDontShow48h(context);
        String lastPrompted = preferences.getDailyGiveawayPopupTimestamp(context);
        boolean hasGiveawayGiftName = preferences.isDailyGiveawayDontShowUntilNextGame(context);
        String storedGiveawayGiftName = preferences.getDailyGiveawayGameId(context);
        long hoursBetween = AppUtils.hoursBetween(AppUtils.parseApiDate(context, lastPrompted), AppUtils.getCurrentCalendar(context));
        if (!isFirstRun) {
            preferences.saveDailyGiveawayDontShowFirstTime(context, true);
            return true;
        } else if (userRegisteredForGiveaway && hoursBetween >= 48) {
            return true;
        } else if (hasGiveawayGiftName && !dgTextCardModuleGameId.equalsIgnoreCase(storedGiveawayGiftName)) {
            return true;
        } else if (!userRegisteredForGiveaway && !hasGiveawayGiftName && hoursBetween >= 24) {
            return true;
        }
        return false;
    }
    private void checkAppVersion() {
        String appOptionalVersion = AppServiceLocator.getInstance().getSessionManager().getAppWarningVersion(context);
        String appRequiredVersion = AppServiceLocator.getInstance().getSessionManager().getAppRequiredVersion(context);
        String appDisplayVersion = AppUtils.getDisplayVersion(context);
        if (!appRequiredVersion.equals("") && !appDisplayVersion.equals("0.0.0.0")) {
            // For example, display 2.1.0 against required 2.3.0 shows the forced dialog and
            // returns, so the optional dialog is not shown as well.
            if (Version.parse(appDisplayVersion).compareTo(Version.parse(appRequiredVersion)) < 0) {
                showForceUpdateDialog();
                return;
            }
        }
        if (!appOptionalVersion.equals("") && !appDisplayVersion.equals("0.0.0.0")) {
            if (Version.parse(appDisplayVersion).compareTo(Version.parse(appOptionalVersion)) < 0) {
                showOptionalUpdateDialog();
            }
        }
    }
    private void showForceUpdateDialog() {
        // The only button opens the store, and openAppStore then finishes this activity.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .content(R.string.popup_title_user_must_update_app)
                .positiveText(R.string.button_continue)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        openAppStore();
                    }
                });
        builder.show();
    }
    private void showOptionalUpdateDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .content(R.string.popup_title_user_optional_update_app)
                .positiveText(R.string.popup_optional_update_button_yes)
                .negativeText(R.string.popup_optional_update_button_no);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                openAppStore();
            }
        });
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void openAppStore() {
        try {
            String storeUrl = AppServiceLocator.getInstance().getSessionManager().getAppMarketUrl(context);
            // If no app handles the configured market URL, the fixed store link below is opened
            // instead; both paths then finish the activity.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.es.ECM")));
        }
        finish();
    }

    private void showLayouts(TextCardResponse t) {
        // An empty response is only reported to the server log and leaves the current view as it
        // is.
        if (t.getData().size() > 0) {
            // Also receives fallback layouts from the failure observable, even when they carry errors
            layoutData = t;
            removeHiddenCards();
            if(this.pageKey.equalsIgnoreCase("stock")){
                removeHiddenStockCards();
            }
            // The first non-empty layout creates the fragment; later ones swap its bannerData and
            // refresh it in place.
            if (layoutLoaded) {
                landingFragment.bannerData = layoutData;
                landingFragment.refreshBanners();
            } else {
                showLandingFragment();
                layoutLoaded = true;
            }
            // Search visibility follows the current network state on every layout.
            landingFragment.updateSearchVisibility(AppServiceLocator.getInstance().getConfigHolder().isConnected(context));

        } else {
            AppServiceLocator.getInstance().getTokenService(context).sendLog(LogLevel.error.name(), logTag, "There are not Layouts received on Android application.");
        }
    }


    private void unsubscribeAll() {
        // These two are set in onResume and used here without a null check.
        layoutSubscription.unsubscribe();
        failureSubscription.unsubscribe();
        if (menuSubscription != null) {
            menuSubscription.unsubscribe();
        }
        if (pendingSubscription != null) {
            pendingSubscription.unsubscribe();
        }
        if(resultSubscription != null) {
            resultSubscription.unsubscribe();
        }
    }

    @Override
    public void onResult(String pendingResult) {
        reloadPage();
    }

    @Override
    public void onFailure(String error) {
    }

    public void showSignedInHeader() {
    }

    public void showGuestHeader() {
        setupToolbar();
    }

    private void setupToolbar(){
        // Offline, the old navigation icon is cleared and the offline header is shown. Online, the
        // home page hides its title, other pages show pageTitle with the drawer, and the
        // authentication page shows an up button with the cancel icon. The cart item is shown only
        // while online.
        boolean networkAvailable=AppServiceLocator.getInstance().getConfigHolder().isConnected(context);

        if (!networkAvailable) {
            if(toolbar != null) {
                toolbar.setNavigationIcon(null);
            }
            toolbar = (Toolbar) this.findViewById(this.getToolbarResId());
            setToolbarTitle(getResources().getString(R.string.offline_header_name));
            initToolbar(toolbar);
        } else {
            toolbar = (Toolbar) this.findViewById(this.getToolbarResId());
            initToolbar(toolbar);
            if (!this.showUpButton) {
                if(pageKey.equalsIgnoreCase("home")) {
                    hideToolbarTitle();
                } else {
                    setToolbarTitle(pageTitle);
                }
                setupDrawer(true);
            } else {
                setToolbarTitle(pageTitle);
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.cancel_white);
            }
        }
        if(cartItem != null) {
            cartItem.setVisible(networkAvailable);
        }
    }

    @Override
    public void resolveColor(String color) {
        // Uses landingFragment directly, so it needs the fragment to exist; it connects the
        // scroll, search-click and adapter-refresh subjects, then restarts the banners and
        // refreshes the cart badge.
        observeScrollElevation();
        observeMenuSelection();
        resultSubscription = landingFragment.adapterSubject.subscribe(refreshCallback);
        landingFragment.restartBanners();
        landingFragment.setSearchBackground(applyToolbarColor());
        landingFragment.setSearchBackground(applyToolbarColor());
        updateCartBadge();
    }

    @Override
    protected int getToolbarResId() {
        return R.id.default_toolbar;
    }

    @Override
    public void onMenuExtras(){
        // The toolbar search always opens the product search without the scanner; returning false
        // leaves the click unconsumed.
        searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                openProductSearch(false);
                return false;
            }
        });

    }

    private void observeScrollElevation() {
        final LandingPageActivity page = this;
        landingFragment.scrollOffsetSubject.subscribe(new Action1<Object>() {
            @Override
            public void call(Object t) {
                int offset = (Integer) t;
                if (searchItem != null) {
                    // Past an offset of 80 the action bar gets elevation 4, and the search icon
                    // appears only on the home or product pages; at 80 or below the icon is hidden
                    // and the bar is flat. For example, offset 120 on a stock page raises the bar
                    // but leaves the icon's visibility unchanged.
                    if (offset > 80) {
                        if (page instanceof HomePageActivity || page instanceof ProductPageActivity) {
                            searchItem.setVisible(true);
                        }
                        getSupportActionBar().setElevation(4);
                    } else {
                        searchItem.setVisible(false);
                        getSupportActionBar().setElevation(0);
                    }
                }
            }
        });
    }

    /**
     * Opens the product search; isScanning tells whether it starts from the barcode scanner.
     */
    public void openProductSearch(boolean isScanning) {
        Intent intent = new Intent(getBaseContext(), SearchActivity.class);
        intent.putExtra("searchModeKey", "searchProducts");
        intent.putExtra("fromBarcodeScanner", isScanning);
        startActivity(intent);
    }
    /**
     * Opens the document search in a new task.
     */
    public void openDocumentSearch(boolean isScanning) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("searchModeKey", "searchDocs");
        intent.putExtra("fromBarcodeScanner", isScanning);
        // Needed because the activity is started from the application context rather than from an
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    /**
     * Opens the BOM (parts list) search in a new task.
     */
    public void openBomSearch(boolean isScanning) {
        Intent intent = new Intent(context, SearchActivity.class);
        intent.putExtra("searchModeKey", "searchBom");
        intent.putExtra("fromBarcodeScanner", isScanning);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Routes search clicks to the search matching the landing type.
     */
    private void observeMenuSelection() {
       menuSubscription = landingFragment.searchClickSubject.subscribe(new Action1<Object>() {
            @Override
            public void call(Object t) {
                // The emitted value is the isScanning flag; parts and document pages open their
                // own searches, and every other type opens the product search.
                switch (landingType) {
                    case PARTSLIST:
                        openBomSearch((Boolean)t);
                        break;
                    case DOCUMENTS:
                        openDocumentSearch((Boolean) t);
                        break;
                    default:
                        openProductSearch((Boolean) t);
                        break;
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 100) {
            // Marking the layout as loaded makes the reload refresh the existing fragment's
            // banners instead of creating a new fragment.
            layoutLoaded = true;
            reloadPage();
        }
    }

    private void showInfoFragment(DailyGiveawayContestDialog f) {
        fragmentTransaction = fragmentManager.beginTransaction();
        // The dialog is added over the content view and put on the back stack, so Back removes it.
        fragmentTransaction.add(android.R.id.content, f).addToBackStack(null).commit();
    }
}
