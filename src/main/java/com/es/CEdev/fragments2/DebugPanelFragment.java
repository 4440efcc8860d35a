/*
 * Builds a developer debug screen that shows configuration and account values and lets the user
 * pick an environment and a cache mode, edit a distance value and an app version string, share a
 * token, and force a close or a crash. onCreate gets the application context and services from
 * AppServiceLocator. onCreateView then inflates the layout, wires the pickers, text bindings and
 * value rows, and starts a background token load when a network is present. Edits go both into
 * static AppConfig fields and into the session manager, so code reading either one sees them. The
 * three RxJava subscriptions are kept in fields and released by unsubscribe when the view or the
 * fragment is destroyed.
 */
package com.es.CEdev.fragments2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.es.Baker.R;
import com.es.CEdev.adapters.TextSpinnerAdapter;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.controller.AirshipController;
import com.es.CEdev.controller.BranchInformationController;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.enums.Environment;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.connectivity.ConnectivityChecker;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Controller for the Contractor Assist Debug Panel
 */

public class DebugPanelFragment extends BaseFragment {

    /**
     * Set in onCreateView, so setupDocksideDistance, which looks views up through it, must run
     * after the inflate.
     */
    private View rootView;

    private EditText docksideDistance;
    private EditText appVersionSearch;
    private ImageButton appVersionCleanButton;
    public TextView previewDateHeader;
    public TextView previewDateField;
    public Calendar calendar;
    private FrameLayout debugFrame;
    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private LinearLayout errorLayout;
    private TextView errorMessageText;
    private ImageButton errorCloseButton;

    private Spinner environmentSpinner;
    private Spinner cacheSpinner;

    /**
     * The hosting activity cast to ResponseListener in onCreate, so the host must implement that
     * interface or the cast throws ClassCastException; onResume and onPause report this fragment's
     * tag to it.
     */
    private ResponseListener lifecycleListener;
    /**
     * Created in onCreate, before onCreateView attaches the click listener that emits on it.
     * Public, so other code can subscribe; a PublishSubject only delivers taps made after the
     * subscription.
     */
    public rx.subjects.PublishSubject<Object> dateClickSubject;

    /**
     * Bound to the app version field's text changes; released in unsubscribe.
     */
    private rx.Subscription appVersionSubscription;
    /**
     * Background auth token load; stays null when no network was found in onCreateView, which is
     * why unsubscribe checks for null.
     */
    private rx.Subscription tokenSubscription;
    /**
     * Bound to the dockside distance field's text changes; released in unsubscribe.
     */
    private rx.Subscription docksideSubscription;

    private TextView crashlyticsApiLevel;
    private TextView testFairyApiLevel;
    private TextView urbanAirshipApiLevel;
    private TextView plugPdfApiLevel;
    private TextView cognitoApiLevel;
    private TextView firebaseAnalyticsApiLevel;
    private TextView firebaseMessagingApiLevel;
    private TextView firebaseAppId;
    private TextView glideLevel;
    private TextView zxingEmbeddedLevel;
    private TextView zxingCoreLevel;
    private TextView rxJavaCoreLevel;
    private TextView rxAndroidCoreLevel;
    private TextView rxBindingCoreLevel;
    private TextView rxBindingCompactCoreLevel;
    private BranchInformationController branchData;
    private TextView branchIdNumber;
    private TextView usernameTitle;
    private TextView usernameValue;
    private TextView stateAbbreviation;
    private TextView regionNumber;
    private TextView commUrl;
    private TextView condUrl;
    private TextView ahriUrlTitle;
    private TextView ahriUrl;
    private TextView warrantyUrlTitle;
    private TextView warrantyUrl;
    private TextView cognitoPoolIdTitle;
    private TextView cognitoPoolIdValue;
    private TextView cognitoClientIdTitle;
    private TextView cognitoClientIdValue;
    private TextView cognitoClientSecretTitle;
    private TextView cognitoClientSecretValue;
    private TextView cognitoIdentityIdTitle;
    private TextView cognitoIdentityIdValue;
    private TextView latitudeTitle;
    private TextView latitudeAbbreviation;
    private TextView longitudeTitle;
    private TextView longitudeAbbreviation;
    private TextView forcedCloseLink;
    private TextView forcedCrashLink;
    private TextView sharedCognitoToken;
    private TextView uashipId;
    private TextView uashipChannel;

    /**
     * Filled by setupPickers with the first three names from R.array.environments, mapped to
     * Environment strings. It is created in onCreateView before setupPickers runs, because
     * setupPickers writes into it.
     */
    private Map<String, String> environmentByName;

    /**
     * Display names for the environment spinner; a position in the spinner is also an index into
     * this list.
     */
    private ArrayList<String> environmentNames;
    private ArrayList<String> cacheNames;
    /**
     * Application context rather than the activity, so the toasts, clipboard access and session
     * manager calls made from listeners do not hold a destroyed activity.
     */
    private Context context;

    private Typeface typeface;
    private UserController session;
    private Logger logger;

    /**
     * Supplies the layout that onCreateView inflates.
     */
    @Override protected int getLayoutId() {
        return R.layout.contractor_assist_debug_panel;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Everything below runs before onCreateView, so the fields set here are ready when the
        // views and listeners are wired.
        context = getActivity().getApplicationContext();
        logger = AppServiceLocator.getInstance().getAnalyticsService(context);
        logger.log(
                "ContractorAssistDebugFragment",
                'w',
                "Applications Debug Panel is being accessed..."
        );

        dateClickSubject = rx.subjects.PublishSubject.create();
        branchData = AppServiceLocator.getInstance().getCartService(getActivity());
        // The cast fails with ClassCastException if the host activity does not implement
        // ResponseListener.
        lifecycleListener = (ResponseListener) getActivity();
        session = AppServiceLocator.getInstance().getTokenService(getActivity());
        typeface = RobotoTypefaces.getRegular(getActivity());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(getLayoutId(), container, false);
        environmentByName = new ArrayMap<String, String>();

        debugFrame = (FrameLayout) rootView.findViewById(R.id.fl_contractor_assist_debug_container);
        // Alpha 0 makes the frame's foreground drawable invisible from the start.
        debugFrame.getForeground().setAlpha(0);

        // Each touch sets the foreground alpha back to 0. Returning false lets the touch carry on
        // to the child views, so scrolling and taps still work.
        debugFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                debugFrame.getForeground().setAlpha(0);
                return false;
            }
        });

        scrollView = (ScrollView) rootView.findViewById(R.id.sv_contractor_assist_debug_container);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.ll_contractor_assist_debug_container);

        // Initialize error message views
        errorLayout = (LinearLayout) rootView.findViewById(R.id.ll_error_message_container);
        // The error banner starts hidden; nothing in this class makes it visible, and its close
        // button only hides it again.
        errorLayout.setVisibility(View.GONE);
        errorMessageText = (TextView) rootView.findViewById(R.id.tv_error_message);
        errorMessageText.setText(getResources().getString(R.string.error_simple));

        // Handle error close button tap
        errorCloseButton = (ImageButton) rootView.findViewById(R.id.ib_error_message);
        errorCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                errorLayout.setVisibility(View.GONE);
            }
        });

        // Runs before the ahriUrl, warrantyUrl and identifier value views are assigned further
        // down. The environment listener it installs writes to those views, so it must not be
        // called back until onCreateView has assigned them.
        setupPickers(rootView);

        previewDateHeader = (TextView) rootView.findViewById(R.id.tv_preview_date_header);
        previewDateHeader.setText(getResources().getString(R.string.debug_panel_preview_date_title));

        previewDateField = (TextView) rootView.findViewById(R.id.tv_preview_date_field);
        boolean hasPreviewDate = AppServiceLocator.getInstance()
                .getSessionManager()
                .isPassPreviewDate(context);

        // AppConfig.userName must be non-null, or trim() throws. A non-blank in-memory value
        // wins over the stored preview date. Otherwise the stored date is copied into
        // AppConfig.userName, so later readers see it too. With neither, the field keeps its
        // layout text.
        if (!AppConfig.userName.trim().isEmpty()) {
            String formatApiDate = AppUtils.formatApiDate(context, AppConfig.userName);
            previewDateField.setText(formatApiDate);
        }
        else if (hasPreviewDate) {
            String previewDate = AppServiceLocator
                    .getInstance()
                    .getSessionManager()
                    .getPreviewDate(context);
            AppConfig.userName = previewDate;
            String formatApiDate = AppUtils.formatApiDate(context, previewDate);
            previewDateField.setText(formatApiDate);
        }

        // Emits the tapped view on dateClickSubject; any date-picking logic lives in whatever
        // subscribes to that subject.
        previewDateField.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Object response = v;
                dateClickSubject.onNext(response);
            }
        });

        // Needs rootView, which was assigned when the layout was inflated above.
        setupDocksideDistance();

        appVersionSearch = (EditText) rootView.findViewById(R.id.et_app_version_search);
        appVersionCleanButton = (ImageButton) rootView.findViewById(R.id.ib_app_version_clean_text);

        // The stored version must be non-null, or trim() throws. Whitespace-only stored text is
        // not put back into the field.
        if (!AppServiceLocator
                .getInstance()
                .getSessionManager()
                .getDebugAppVersion(context)
                .trim()
                .isEmpty()) {
            appVersionSearch.setText(
                    AppServiceLocator
                            .getInstance()
                            .getSessionManager()
                            .getDebugAppVersion(context)
            );
        }

        // Subscribed after the stored text is loaded. RxBinding's textChanges emits the current
        // text as soon as it is subscribed, so the loaded value is saved again at once and the
        // clear button's visibility matches it from the start.
        appVersionSubscription = com.jakewharton.rxbinding.widget.RxTextView.textChanges(appVersionSearch)
                .subscribe(new rx.functions.Action1<CharSequence>() {
                    @Override public void call(CharSequence sequence) {
                        String email = sequence.toString();

                        // Both branches store the raw, untrimmed text in AppConfig.userEmail and
                        // the session manager; only the clear button's visibility differs.
                        // Whitespace-only text hides the button but is still stored as typed.
                        if (email.trim().isEmpty()) {
                            appVersionCleanButton.setVisibility(View.GONE);
                            AppConfig.userEmail = email;
                            AppServiceLocator.getInstance()
                                    .getSessionManager()
                                    .saveDebugAppVersion(context, email);
                        } else {
                            appVersionCleanButton.setVisibility(View.VISIBLE);
                            AppConfig.userEmail = email;
                            AppServiceLocator.getInstance()
                                    .getSessionManager()
                                    .saveDebugAppVersion(context, email);
                        }
                    }
                });

        // Clearing the text fires the text-change binding with an empty string. That hides this
        // button and stores the empty value in AppConfig.userEmail and the session manager.
        appVersionCleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appVersionSearch.setText("");
            }
        });

        // Each value row below shows one AppConfig value and copies it on tap through
        // clipboardTouchListener; the text shown is whatever AppConfig holds at view creation and
        // is not refreshed later.
        crashlyticsApiLevel = (TextView) rootView.findViewById(R.id.tv_debug_crashlytics_api_level);
        crashlyticsApiLevel.setText(AppConfig.presentStatus);
        crashlyticsApiLevel.setOnTouchListener(clipboardTouchListener);

        testFairyApiLevel = (TextView) rootView.findViewById(R.id.tv_debug_testfairy_api_level);
        testFairyApiLevel.setText(AppConfig.presentStatusFallback);
        testFairyApiLevel.setOnTouchListener(clipboardTouchListener);

        urbanAirshipApiLevel = (TextView) rootView.findViewById(R.id.tv_debug_urban_airship_api_level);
        urbanAirshipApiLevel.setText(AppConfig.dependencyVersion);
        urbanAirshipApiLevel.setOnTouchListener(clipboardTouchListener);

        plugPdfApiLevel = (TextView) rootView.findViewById(R.id.tv_debug_plug_pdf_api_level);
        plugPdfApiLevel.setText(AppConfig.accountId);
        plugPdfApiLevel.setOnTouchListener(clipboardTouchListener);

        cognitoApiLevel = (TextView) rootView.findViewById(R.id.tv_debug_cognito_api_level);
        cognitoApiLevel.setText(AppConfig.accountName);
        cognitoApiLevel.setOnTouchListener(clipboardTouchListener);

        firebaseAnalyticsApiLevel = (TextView) rootView.findViewById(R.id.tv_debug_firebase_analytics_api_level);
        firebaseAnalyticsApiLevel.setText(AppConfig.authToken);
        firebaseAnalyticsApiLevel.setOnTouchListener(clipboardTouchListener);

        firebaseMessagingApiLevel = (TextView) rootView.findViewById(R.id.tv_debug_firebase_messaging_api_level);
        firebaseMessagingApiLevel.setText(AppConfig.refreshToken);
        firebaseMessagingApiLevel.setOnTouchListener(clipboardTouchListener);

        firebaseAppId = (TextView) rootView.findViewById(R.id.tv_firebase_app_id);
        // This row shows the google_app_id string resource rather than an AppConfig field.
        firebaseAppId.setText(getActivity().getResources().getText(R.string.google_app_id));
        firebaseAppId.setOnTouchListener(clipboardTouchListener);

        glideLevel = (TextView) rootView.findViewById(R.id.tv_debug_glide_level);
        glideLevel.setText(AppConfig.deviceId);
        glideLevel.setOnTouchListener(clipboardTouchListener);

        zxingEmbeddedLevel = (TextView) rootView.findViewById(R.id.tv_debug_zxing_embedded_level);
        zxingEmbeddedLevel.setText(AppConfig.brandId);
        zxingEmbeddedLevel.setOnTouchListener(clipboardTouchListener);

        zxingCoreLevel = (TextView) rootView.findViewById(R.id.tv_debug_zxing_core_level);
        zxingCoreLevel.setText(AppConfig.brandName);
        zxingCoreLevel.setOnTouchListener(clipboardTouchListener);

        rxJavaCoreLevel = (TextView) rootView.findViewById(R.id.tv_debug_rx_java_core_level);
        rxJavaCoreLevel.setText(AppConfig.region);
        rxJavaCoreLevel.setOnTouchListener(clipboardTouchListener);

        rxAndroidCoreLevel = (TextView) rootView.findViewById(R.id.tv_debug_rx_android_core_level);
        rxAndroidCoreLevel.setText(AppConfig.locale);
        rxAndroidCoreLevel.setOnTouchListener(clipboardTouchListener);

        rxBindingCoreLevel = (TextView) rootView.findViewById(R.id.tv_debug_rx_binding_core_level);
        rxBindingCoreLevel.setText(AppConfig.countryCode);
        rxBindingCoreLevel.setOnTouchListener(clipboardTouchListener);

        rxBindingCompactCoreLevel = (TextView) rootView.findViewById(R.id.tv_debug_rx_binding_compact_core_level);
        rxBindingCompactCoreLevel.setText(AppConfig.currency);
        rxBindingCompactCoreLevel.setOnTouchListener(clipboardTouchListener);

        branchIdNumber = (TextView) rootView.findViewById(R.id.tv_debug_branch_id_number);

        latitudeTitle = (TextView) rootView.findViewById(R.id.tv_debug_latitude_title);
        latitudeAbbreviation = (TextView) rootView.findViewById(R.id.tv_debug_latitude_abbreviation);
        // String.valueOf turns the numeric latitude into text; longitude gets the same treatment
        // further down.
        latitudeAbbreviation.setText(String.valueOf(branchData.latitude));
        latitudeAbbreviation.setOnTouchListener(clipboardTouchListener);

        // The username, URL and identifier rows reuse a layout with the same child ids
        // tv_debug_url_title and tv_debug_url. Each lookup goes through the row's own container,
        // because a lookup on rootView would find the first matching child in the tree.
        LinearLayout usernameLayout = (LinearLayout) rootView.findViewById(R.id.ll_debug_username);

        usernameTitle = (TextView) usernameLayout.findViewById(R.id.tv_debug_url_title);
        usernameValue = (TextView) usernameLayout.findViewById(R.id.tv_debug_url);

        usernameTitle.setText("Username");
        usernameValue.setText(session.getCurrentUsername());
        usernameValue.setOnTouchListener(clipboardTouchListener);

        LinearLayout ahriUrlLayout = (LinearLayout) rootView.findViewById(R.id.ll_ahri_url_info);

        ahriUrlTitle = (TextView) ahriUrlLayout.findViewById(R.id.tv_debug_url_title);
        ahriUrl = (TextView) ahriUrlLayout.findViewById(R.id.tv_debug_url);

        ahriUrlTitle.setText(context.getResources().getString(R.string.debug_panel_ahri_url_title));
        ahriUrlTitle.setTypeface(typeface);
        ahriUrl.setTypeface(typeface);
        // The URL values start empty here and are filled by the environment spinner's selection
        // listener.
        ahriUrl.setOnTouchListener(clipboardTouchListener);

        LinearLayout warrantyUrlLayout = (LinearLayout) rootView.findViewById(R.id.ll_warranty_url_info);

        warrantyUrlTitle = (TextView) warrantyUrlLayout.findViewById(R.id.tv_debug_url_title);
        warrantyUrl = (TextView) warrantyUrlLayout.findViewById(R.id.tv_debug_url);

        warrantyUrlTitle.setText(context.getResources().getString(R.string.debug_panel_warranty_url_title));
        warrantyUrlTitle.setTypeface(typeface);
        warrantyUrl.setTypeface(typeface);
        warrantyUrl.setOnTouchListener(clipboardTouchListener);

        LinearLayout cognitoPoolIdLayout = (LinearLayout) rootView.findViewById(R.id.ll_cognito_pool_id);

        cognitoPoolIdTitle = (TextView) cognitoPoolIdLayout.findViewById(R.id.tv_debug_url_title);
        cognitoPoolIdValue = (TextView) cognitoPoolIdLayout.findViewById(R.id.tv_debug_url);

        cognitoPoolIdTitle.setText(context.getResources().getString(R.string.debug_panel_pool_id_url_title));
        cognitoPoolIdTitle.setTypeface(typeface);
        // The identifier value rows get no clipboard listener; like the URLs, their text is set
        // only by the environment selection listener.
        cognitoPoolIdValue.setTypeface(typeface);

        LinearLayout cognitoClientIdLayout = (LinearLayout) rootView.findViewById(R.id.ll_cognito_client_id);

        cognitoClientIdTitle = (TextView) cognitoClientIdLayout.findViewById(R.id.tv_debug_url_title);
        cognitoClientIdValue = (TextView) cognitoClientIdLayout.findViewById(R.id.tv_debug_url);

        cognitoClientIdTitle.setText(context.getResources().getString(R.string.debug_panel_client_id_url_title));
        cognitoClientIdTitle.setTypeface(typeface);
        cognitoClientIdValue.setTypeface(typeface);

        LinearLayout cognitoClientSecretLayout = (LinearLayout) rootView.findViewById(R.id.ll_cognito_client_secret);

        cognitoClientSecretTitle = (TextView) cognitoClientSecretLayout.findViewById(R.id.tv_debug_url_title);
        cognitoClientSecretValue = (TextView) cognitoClientSecretLayout.findViewById(R.id.tv_debug_url);

        cognitoClientSecretTitle.setText(context.getResources().getString(R.string.debug_panel_secret_key_url_title));
        cognitoClientSecretTitle.setTypeface(typeface);
        cognitoClientSecretValue.setTypeface(typeface);

        LinearLayout cognitoIdentityIdLayout = (LinearLayout) rootView.findViewById(R.id.ll_cognito_identity_id);

        cognitoIdentityIdTitle = (TextView) cognitoIdentityIdLayout.findViewById(R.id.tv_debug_url_title);
        cognitoIdentityIdValue = (TextView) cognitoIdentityIdLayout.findViewById(R.id.tv_debug_url);

        cognitoIdentityIdTitle.setText(context.getResources().getString(R.string.debug_panel_identity_id_url_title));
        cognitoIdentityIdTitle.setTypeface(typeface);
        cognitoIdentityIdValue.setTypeface(typeface);

        longitudeTitle = (TextView) rootView.findViewById(R.id.tv_debug_longitude_title);
        longitudeAbbreviation = (TextView) rootView.findViewById(R.id.tv_debug_longitude_abbreviation);
        longitudeAbbreviation.setText(String.valueOf(branchData.longitude));
        longitudeAbbreviation.setOnTouchListener(clipboardTouchListener);

        // Reads the "my_branch_id" entry from the branch settings and shows it as text through
        // String.valueOf.
        String branchId = String.valueOf(branchData.getBranchSettings().get("my_branch_id"));
        branchIdNumber.setText(branchId);

        stateAbbreviation = (TextView) rootView.findViewById(R.id.tv_debug_state_abbreviation);
        regionNumber = (TextView) rootView.findViewById(R.id.tv_debug_region_number);

        String branchRegion = session.getRegionCode(true);
        regionNumber.setText(branchRegion);

        commUrl = (TextView) rootView.findViewById(R.id.tv_debug_comm_url);
        commUrl.setText(AppConfig.commUrl);
        commUrl.setOnTouchListener(clipboardTouchListener);

        condUrl = (TextView) rootView.findViewById(R.id.tv_debug_cond_url);
        condUrl.setText(AppConfig.condUrl);
        condUrl.setOnTouchListener(clipboardTouchListener);

        // Two rows come from this controller: uashipId shows getChannelId and uashipChannel shows
        // getUserId.
        AirshipController airshipController = AppServiceLocator.getInstance()
                .getStoreService(getActivity());

        uashipId = (TextView) rootView.findViewById(R.id.tv_debug_uaship_id);
        uashipId.setText(airshipController.getChannelId());
        uashipId.setOnTouchListener(clipboardTouchListener);

        uashipChannel = (TextView) rootView.findViewById(R.id.tv_debug_uaship_channel);
        uashipChannel.setText(airshipController.getUserId());
        uashipChannel.setOnTouchListener(clipboardTouchListener);

        forcedCloseLink = (TextView) rootView.findViewById(R.id.tv_forced_close_link);
        // finishAffinity finishes this activity and the activities below it in its task that share
        // its affinity.
        forcedCloseLink.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override public void run() {
                        getActivity().finishAffinity();
                    }
                });
            }
        });

        forcedCrashLink = (TextView) rootView.findViewById(R.id.tv_forced_crash_link);
        // The exception is thrown on the main thread from a click handler, where nothing here
        // catches it, so the app crashes with the resource string as its message.
        forcedCrashLink.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                throw new RuntimeException(getResources().getString(R.string.debug_panel_force_crash_log_text));
            }
        });

        sharedCognitoToken = (TextView) rootView.findViewById(R.id.tv_shared_cognito_token);
        // Shares the text the view shows at the moment of the tap, which is the layout's text
        // until the token load below completes.
        sharedCognitoToken.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                AppUtils.shareText(
                        sharedCognitoToken.getText().toString(),
                        getActivity()
                );
            }
        });

        // The token is requested only when connectivity is found at view creation; it is not
        // retried if the network comes up later.
        boolean networkPresent = new ConnectivityChecker().isConnected(context);
        if (networkPresent) {
            // fromCallable runs getAuthToken on the io scheduler, and observeOn delivers the
            // result to the main thread, so the TextView is only touched on the UI thread.
            tokenSubscription = rx.Observable.fromCallable(new Callable<String>() {
                @Override public String call() throws Exception {
                    return fetchToken();
                }

                private String fetchToken() {
                    return AppServiceLocator.getInstance()
                            .getTokenService(context)
                            .getAuthToken();
                }
            })
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new rx.functions.Action1<String>() {
                        @Override public void call(String token) {
                            onTokenLoaded(token);
                        }

                        private void onTokenLoaded(String token) {
                            // A null token leaves the view's current text in place.
                            if (token != null) {
                                sharedCognitoToken.setText(token);
                            }
                        }
                    });
        }

        // Runs after all views are assigned, because it sets the typeface on errorMessageText.
        applyTypeface();
        return rootView;
    }

    @Override public void onResume() {
        super.onResume();
        // Runs on every resume, including returns from other screens, passing "debug" to the popup
        // helper.
        AppUtils.presentPopup(getActivity(), "debug");
        // Tells the host the fragment tag each time it becomes visible; onPause makes the matching
        // onFailure call.
        lifecycleListener.resolveColor(getTag());
    }

    @Override public void onStart() {
        super.onStart();
    }

    @Override public void onPause() {
        super.onPause();
        lifecycleListener.onFailure(getTag());

        // The sign-in pool is set up again on every pause, so settings changed in the panel apply
        // once it leaves the foreground.
        AppServiceLocator.getInstance().getConfigStore(context).initUserPool();
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // Releases the subscriptions bound to views that are being torn down, so their callbacks
        // stop writing to AppConfig and the session manager.
        unsubscribe();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Called again here in case onDestroyView did not run. The fields keep their
        // subscriptions, so a second call unsubscribes the same ones again.
        unsubscribe();
    }

    /**
     * Each field can be null, for example the token subscription when there was no network or all
     * three when onCreateView never ran, so each is checked first.
     */
    private void unsubscribe() {
        if (appVersionSubscription != null) {
            appVersionSubscription.unsubscribe();
        }
        if (tokenSubscription != null) {
            tokenSubscription.unsubscribe();
        }
        if (docksideSubscription != null) {
            docksideSubscription.unsubscribe();
        }
    }

    /**
     * Only the error message gets the bold face; other rows use the regular face loaded in
     * onCreate.
     */
    private void applyTypeface() {

        Context context = getActivity().getApplicationContext();
        errorMessageText.setTypeface(RobotoTypefaces.getBold(context));
    }

    /**
     * Builds the environment and cache spinners from two instances of the same picker layout; each
     * lookup goes through its own picker container, because both instances use the ids sp_selector
     * and tv_header_title.
     */
    private void setupPickers(View view) {

        // environment
        environmentNames = new ArrayList<String>(
                Arrays.asList(getResources().getStringArray(R.array.environments)));

        environmentByName.put(
                environmentNames.get(0), Environment.PRODUCTION.toString());

        environmentByName.put(
                environmentNames.get(1), Environment.SIT.toString());

        environmentByName.put(
                environmentNames.get(2), Environment.DEVELOPMENT.toString());


        View environmentPicker = view.findViewById(R.id.environment_conduit_picker);
        environmentSpinner = (Spinner) environmentPicker.findViewById(R.id.sp_selector);

        TextView title = (TextView) environmentPicker.findViewById(R.id.tv_header_title);
        title.setText(getResources().getString(R.string.debug_panel_environment_title));
        title.setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));

        setupEnvironmentPicker(environmentSpinner);

        // cache

        View cachePicker = view.findViewById(R.id.debug_cache_picker);
        cacheSpinner = (Spinner) cachePicker.findViewById(R.id.sp_selector);

        TextView cacheTitle = (TextView) cachePicker.findViewById(R.id.tv_header_title);
        cacheTitle.setText(getResources().getString(R.string.debug_panel_cache_title));
        cacheTitle.setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));

        setupCachePicker(cacheSpinner);
    }

    /**
     * The initial selection is made before the listener is attached. The saved environment is
     * matched without regard to case; for example "sit" selects position 1. If
     * AppConfig.environment matches none of the three, no selection is set here.
     */
    private void setupEnvironmentPicker(Spinner spinner) {

        TextSpinnerAdapter adapter = new TextSpinnerAdapter(getActivity(), environmentNames);
        spinner.setAdapter(adapter);

        if (AppConfig.environment.equalsIgnoreCase(Environment.DEVELOPMENT.toString())) {
            spinner.setSelection(2);
        }
        else if (AppConfig.environment.equalsIgnoreCase(Environment.SIT.toString())) {
            spinner.setSelection(1);
        }
        else if (AppConfig.environment.equalsIgnoreCase(Environment.PRODUCTION.toString())) {
            spinner.setSelection(0);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {

                // The display name at that position is saved as it is, not the Environment string
                // that environmentByName maps it to.
                String environmentName = environmentNames.get(position);

                AppServiceLocator.getInstance().getSessionManager()
                        .saveConduitEnv(context, environmentName);

                // The views are refreshed only after the save and the reinitialize call, so they
                // show whatever values those calls leave in AppConfig. Selecting the same
                // environment again runs the whole sequence again.
                AppServiceLocator.getInstance().getGiftService(context).reinitialize();

                condUrl.setText(AppConfig.condUrl);
                commUrl.setText(AppConfig.commUrl);
                ahriUrl.setText(AppConfig.ahriUrl);
                warrantyUrl.setText(AppConfig.warrantyUrl);
                cognitoPoolIdValue.setText(AppConfig.cognitoPoolId);
                cognitoClientIdValue.setText(AppConfig.cognitoClientId);
                cognitoClientSecretValue.setText(AppConfig.cognitoClientSecret);
                cognitoIdentityIdValue.setText(AppConfig.cognitoIdentityId);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Position 0 stands for AppConfig.isFirstRun true and position 1 for false, both when the
     * initial selection is chosen and when a new one is saved.
     */
    private void setupCachePicker(Spinner spinner) {

        cacheNames = new ArrayList<String>(
                Arrays.asList(getResources().getStringArray(R.array.debugCache)));

        TextSpinnerAdapter adapter = new TextSpinnerAdapter(getActivity(), cacheNames);
        spinner.setAdapter(adapter);

        if (AppConfig.isFirstRun) {
            spinner.setSelection(0);
        }
        else {
            spinner.setSelection(1);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override public void onItemSelected(
                    AdapterView<?> parent, View view, int position, long id) {

                // For example, choosing position 1 sets isFirstRun to false and saves false. Any
                // other position leaves the flag as it is but still saves its current value.
                if (position == 0) {
                    AppConfig.isFirstRun = true;
                }
                else if (position == 1) {
                    AppConfig.isFirstRun = false;
                }

                AppServiceLocator.getInstance()
                        .getSessionManager()
                        .saveConduitEnvCache(context, AppConfig.isFirstRun);
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Shows AppConfig.defaultScale first, then replaces it with the stored distance when there is
     * one, so a stored value always wins.
     */
    private void setupDocksideDistance() {
        docksideDistance = (EditText) rootView.findViewById(R.id.et_dockside_distance);
        docksideDistance.setText(String.valueOf(AppConfig.defaultScale));

        if (AppServiceLocator
                .getInstance()
                .getSessionManager()
                .getDocksideDistance(context) != null) {
            docksideDistance.setText(
                    String.valueOf(
                            AppServiceLocator
                                    .getInstance()
                                    .getSessionManager()
                                    .getDocksideDistance(context)
                    )
            );
        }

        // textChanges emits the current text on subscribe, so the value just shown is parsed and
        // saved again at once. Every later keystroke is checked by onDocksideDistanceChanged.
        docksideSubscription = com.jakewharton.rxbinding.widget.RxTextView.textChanges(docksideDistance)
                .subscribe(sequence -> onDocksideDistanceChanged(sequence));
    }

    /**
     * Float.parseFloat trims whitespace. For example, " 2.5" stores 2.5. "0", "-1" and "NaN" fail
     * the > 0 test and only show a toast, while "Infinity" passes. Empty text, such as a cleared
     * field, throws NumberFormatException and shows the error toast. On any rejected input the
     * field is not reverted, and AppConfig.defaultScale keeps the last accepted value.
     */
    private void onDocksideDistanceChanged(CharSequence charSequence) {
        try{
            Float distance = Float.parseFloat(charSequence.toString());

            // The boxed Float is unboxed for this comparison; NaN compares false, so it takes the
            // toast branch.
            if (distance > 0) {
                // The static field is updated first, so readers of AppConfig see the new distance
                // even before the session manager stores it.
                AppConfig.defaultScale = distance;

                AppServiceLocator.getInstance()
                        .getSessionManager()
                        .saveDocksideDistance(context, distance);
            } else {
                Toast.makeText(context, "You must input a value greater than 0",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (NumberFormatException exception) {
            Toast.makeText(context, "There was an error, please try again",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Android calls this for every MotionEvent, but only ACTION_UP copies and toasts, so a single
     * tap copies once. It returns false so the view's normal touch handling still
     * runs. It uses the application context set in onCreate, which always comes before any touch.
     */
    View.OnTouchListener clipboardTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Down, move and cancel events return here without copying.
            if (event.getActionMasked() != MotionEvent.ACTION_UP) {
                return false;
            }
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Every view this listener is attached to in this class is a TextView, so the cast
            // holds.
            TextView textView = (TextView) v;
            // The clip has the fixed label "Clip" and copies the view's text exactly as shown.
            ClipData clip = ClipData.newPlainText("Clip", textView.getText());
            clipboard.setPrimaryClip(clip);
            // The toast repeats the copied text, so the user can check what went to the clipboard.
            Toast.makeText(context, "Copied to clipboard " + textView.getText(), Toast.LENGTH_SHORT).show();
            return false;
        }
    };
}
