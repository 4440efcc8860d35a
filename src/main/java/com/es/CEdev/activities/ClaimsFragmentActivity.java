/*
 * Hosts the claim screens (claim form, claims settings, claim retrieval and the claims list) in
 * the frame_body container and picks the first one from intent extras or from a VIEW deep link
 * that carries a transfer code. The fragments and the toolbar's save and help items talk through
 * RxJava PublishSubjects. resolveColor subscribes this activity's listeners for the screen whose
 * tag it receives, and onFailure unsubscribes them for the same tag. A claim picked in the
 * retrieve or list screens either is fetched again from the claims controller by its claim number
 * or is opened in the form directly. The back key on an editable form asks whether to keep or
 * discard the edits.
 */
package com.es.CEdev.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.controller.AnalyticsController;
import com.es.CEdev.controller.ClaimsController;
import com.es.CEdev.fragments2.ClaimFormFragment;
import com.es.CEdev.fragments2.ClaimRetrieveFragment;
import com.es.CEdev.fragments2.ClaimsSettingFragment;
import com.es.CEdev.fragments2.ViewClaimsFragment;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.models.claims.Claim;
import com.es.CEdev.models.claims.ClaimsItem;
import com.es.CEdev.models.claims.WarrantyData;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.HttpErrorHandler;

import rx.Subscription;
import rx.functions.Action1;

import java.util.HashMap;

public class ClaimsFragmentActivity extends MainActivity
        implements ResponseListener {
    /**
     * Screen key read by showSignedInHeader, such as "claimsSetting" for the settings screen. It
     * stays empty when nothing is recognised, and then the activity finishes.
     */
    private String currentFragment = "";
    /**
     * Set only from the "warrantyData" intent extra, and handed on to claimForm at the same time.
     */
    public WarrantyData warrantyData;
    // MARK: Fragments
    private ClaimsSettingFragment claimsSettingFragment;
    private ClaimRetrieveFragment retrieveClaimsFragment;
    private ClaimFormFragment claimForm;
    private ViewClaimsFragment viewClaimsFragment;
    // MARK: Subscription
    private Subscription settingSubscription, claimSubscription,
            editableSubscription, validationSubscription;
    // MARK: Subjects
    rx.subjects.PublishSubject<Object> saveSubject = rx.subjects.PublishSubject.create();
    /**
     * Created in onCreate and given to viewClaimsFragment as its refreshSubject. It emits true
     * when the user discards an edited claim from the back dialog.
     */
    private rx.subjects.PublishSubject<Object> discardSubject;
    // MARK: Listeners
    private Action1<? super Object> editableListener = new Action1<Object>() {
        @Override
        public void call(Object o) {
            // Handles maps emitted by claimForm.editableSubject. A map without "isEditable" is
            // ignored, and the save item is only toggled once the menu exists, that is, when
            // saveItem is non-null.
            HashMap data = (HashMap) o;
            if (data.containsKey("isEditable")) {
                boolean editable = (Boolean) data.get("isEditable");
                if (saveItem != null) {
                    saveItem.setVisible(editable);
                }
            }
        }
    };
    /**
     * Subscribed in resolveColor to claimForm.navigateBackSubject and
     * retrieveClaimsFragment.mRetrySubject. It hides save and help, then opens settings on the
     * back stack with popOnSuccess set.
     */
    private Action1 settingsListener = new Action1() {
        @Override
        public void call(Object o) {
            saveItem.setVisible(false);
            helpItem.setVisible(false);
            claimsSettingFragment.popOnSuccess = true;
            showFragment(claimsSettingFragment,
                    "ClaimsSettingFragment",true,
                    "Account_Claims");
        }
    };

    /**
     * Subscribed to the retrieve and list screens' item subjects. A ClaimsItem is used as it is,
     * and a bare Claim is wrapped in a new ClaimsItem.
     */
    private Action1 retrieveListener = new Action1() {
        @Override
        public void call(Object object) {
            ClaimsItem selectedItem = new ClaimsItem();
            if (object instanceof ClaimsItem) {
                selectedItem = (ClaimsItem) object;
            } else if (object instanceof Claim) {
                selectedItem.claim =  (Claim) object;
            }

            // A claim with a non-empty claim number is fetched fresh. One without is shown
            // straight away, taking its status from the item rather than from the claim details.
            if (selectedItem.claim.claimDetails != null &&
                    selectedItem.claim.claimDetails.claimNum != null &&
                    !selectedItem.claim.claimDetails.claimNum.isEmpty()) {
                // Without stored credentials no request is made and the unauthorized dialog is
                // shown instead.
                if (claimsRepository.hasCredentials()) {
                    final ClaimsItem chosenItem = selectedItem;
                    // Both subjects are subscribed before requestClaims, because a PublishSubject
                    // does not replay to late subscribers. Each callback drops both subscriptions
                    // so the pair handles exactly one response.
                    loadSubscription = claimsRepository.claimsSubject.subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object object) {
                            loadSubscription.unsubscribe();
                            errorSubscription.unsubscribe();
                            Claim claim = (Claim) object;
                            // The fetched claim keeps the selected claim's id, and the form's
                            // status comes from the fetched claim's details.
                            claim.claimId = chosenItem.claim.claimId;
                            claimForm.setClaim(claim);
                            claimForm.claimStatus = claim.claimDetails.status;
                            showFragment(claimForm, ClaimFormFragment.TAG,false,
                                    "Form_Claims");
                        }
                    });
                    errorSubscription = claimsRepository.claimsErrorSubject.subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object object) {
                            loadSubscription.unsubscribe();
                            errorSubscription.unsubscribe();
                            // Errors that HttpErrorHandler.isUnauthorized accepts show the
                            // unauthorized dialog. Any other error, including a non-Throwable,
                            // shows the network dialog.
                            if (object instanceof  Throwable && HttpErrorHandler.isUnauthorized((Throwable)object)) {
                                setupMessageCenter();
                            } else {
                                showGuestHeader();
                            }
                        }
                    });
                    // Requests by the default service types plus this claim number, and the answer
                    // arrives on claimsSubject or claimsErrorSubject.
                    claimsRepository.requestClaims(claimsRepository.getDefaultServiceTypes(), selectedItem.claim.claimDetails.claimNum);
                } else {
                    setupMessageCenter();
                }
            } else {
                claimForm.setClaim(selectedItem.claim);
                claimForm.claimStatus = selectedItem.status;
                showFragment(claimForm, ClaimFormFragment.TAG,false,
                        "Form_Claims");
            }
        }
    };

    private Toolbar toolbar;

    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    private AnalyticsController claimSaver;
    private ClaimsController claimsRepository;
    Subscription loadSubscription, errorSubscription;

    /**
     * The order of steps matters here. discardSubject must exist before initFragments hands it to
     * viewClaimsFragment, and initFragments must run before showSignedInHeader, which writes
     * warrantyData and arguments into those fragment instances.
     */
    @SuppressLint("CommitTransaction")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        menuHidden = false;
        toolbar = findViewById(getToolbarResId());
        initToolbar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.cancel_white);

        // claimSaver is the AnalyticsController from getAddressService and is used for screen-view
        // logging. claimsRepository is the ClaimsController from getFavoriteService.
        dataService = AppServiceLocator.getInstance().getAnalyticsService(this);
        claimSaver = AppServiceLocator.getInstance().getAddressService(this);
        claimsRepository = AppServiceLocator.getInstance().getFavoriteService(this);

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        discardSubject = rx.subjects.PublishSubject.create();

        initFragments();

        showSignedInHeader();
    }


    @SuppressLint("CommitTransaction")
    private void showFragment(BaseFragment fragment, String tag, boolean addToBackStack, String screenName) {
        // Every screen switch logs screenName first and then replaces frame_body in a new
        // transaction. addToBackStack decides whether the back key returns to the previous screen.
        claimSaver.logScreenView(screenName, this);
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        replaceFragment(fragmentTransaction, fragment, addToBackStack, tag, R.id.frame_body);
    }

    @SuppressLint("CommitTransaction")
    private void showSignedInHeader() {
        // Non-empty extras take priority over a deep link. A missing "currentFragment" extra only
        // logs an error and leaves the key empty, which finishes the activity below.
        if (getIntent().getExtras() != null &&
                !getIntent().getExtras().isEmpty()) {
            if (getIntent().getExtras().getString("currentFragment") != null) {
                currentFragment = getIntent().getExtras().getString("currentFragment");
            } else {
                dataService.log("ClaimsFragmentActivity", 'e', "Claims Fragment Activity could not find currentFragment in Intent Extras.");
            }

            // Only a non-null extra replaces warrantyData, so a missing extra keeps whatever
            // claimForm already holds.
            WarrantyData warrantyData = (WarrantyData) getIntent().
                    getExtras().get("warrantyData");
            if (warrantyData != null) {
                this.warrantyData = warrantyData;
                claimForm.warrantyData = warrantyData;
            }
        } else if (getIntent().getAction() != null &&
                getIntent().getAction().equals(Intent.ACTION_VIEW) &&
                getIntent().getData() != null &&
                getIntent().getData().toString().toLowerCase().contains("transfercode")) {
            // A VIEW intent whose URI contains "transfercode" in any case opens retrieval. Its
            // "code" query parameter becomes the "transferCode" argument, and a missing or empty
            // value becomes "". For example, code=AB12 gives "AB12".
            currentFragment = "claimsRetrievalCode";
            Bundle bundle = new Bundle();
            String transferCode = getIntent().getData() == null ? "" : getIntent().getData().getQueryParameter("code");
            bundle.putString("transferCode", transferCode != null && !transferCode.isEmpty() ? transferCode : "");
            retrieveClaimsFragment.setArguments(bundle);
        } else {
            dataService.log("ClaimsFragmentActivity", 'e', "Claims Fragment Activity Intent Extras were empty.");
        }

        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();
        // Keys are compared ignoring case. An unknown non-empty key shows no screen but leaves the
        // activity open, and only an empty key finishes it.
        if (currentFragment.equalsIgnoreCase("claimsTabForms")) {
            showFragment(claimForm, ClaimFormFragment.TAG,true,
                    "Form_Claims");
        } else if (currentFragment.equalsIgnoreCase("claimsSetting")) {
            showFragment(claimsSettingFragment, "ClaimsSettingFragment",true,
                    "Account_Claims");
        } else if (currentFragment.equalsIgnoreCase("claimsRetrievalCode")) {
            showFragment(retrieveClaimsFragment, "RetrieveClaimsFragment",true,
                    "Retrieve_Claims");
        } else if (currentFragment.equalsIgnoreCase("claimsViewClaims")) {
            showFragment(viewClaimsFragment, "ViewClaimsFragment",true,
                    "View_Claims");
        } else if (currentFragment.isEmpty()) {
            finish();
        }
    }

    /**
     * Generic network dialog with a single OK button, used for claim-load errors that are not
     * unauthorized.
     */
    private void showGuestHeader() {
        new MaterialDialog.Builder(this)
                .content(getResources().getString(R.string.pop_up_network_not_reachable_description_simple_description))
                .positiveText(getString(R.string.button_ok))
                .show();
    }

    /**
     * Unauthorized dialog, shown when there are no credentials or when the claim request is
     * rejected as unauthorized.
     */
    private void setupMessageCenter() {
        new MaterialDialog.Builder(this)
                .title(getString(R.string.service_bench_unauthorized_popup_title))
                .content(getResources().getString(R.string.claim_form_service_bench_view))
                .positiveText(getString(R.string.button_ok))
                .show();
    }

    /**
     * Each fragment is created once per activity and reused by every showFragment call. The
     * warrantyData field is normally still unset here, so showSignedInHeader assigns
     * claimForm.warrantyData again after reading the extra.
     */
    private void initFragments() {
        claimForm = new ClaimFormFragment();
        claimForm.warrantyData = warrantyData;
        claimsSettingFragment = new ClaimsSettingFragment();
        retrieveClaimsFragment = new ClaimRetrieveFragment();
        viewClaimsFragment = new ViewClaimsFragment();
        viewClaimsFragment.refreshSubject = discardSubject;
    }

    /**
     * Receives a tag matching those passed to showFragment. It sets the toolbar title and the
     * showSave/showHelp flags, and for the form, retrieve and list screens it subscribes listeners
     * into the shared Subscription fields that onFailure releases for the same tag.
     */
    @Override
    public void resolveColor(String header) {

        if (header.equalsIgnoreCase("ClaimsSettingFragment")) {
            setToolbarTitle(getResources().getString(R.string.claims_page_settings_header));
            showSave = false;
            showHelp = false;
        } else if (header.equalsIgnoreCase(ClaimFormFragment.TAG)) {
            setToolbarTitle(getResources().getString(R.string.claims_page_tabs_header));

            // saveSubject feeds claimForm.saveAction. The save menu item emits false and the back
            // dialog's positive button emits true.
            validationSubscription = saveSubject.subscribe(claimForm.saveAction);
            editableSubscription = claimForm.editableSubject.subscribe(editableListener);
            settingSubscription = claimForm.navigateBackSubject.subscribe(settingsListener);
            showHelp = true;
            showSave = true;
            // The menu may not be built yet. In that case onDone applies showSave and showHelp
            // when it is created.
            if (saveItem != null && helpItem != null) {
                saveItem.setVisible(true);
                helpItem.setVisible(true);
            }
        } else if (header.equalsIgnoreCase("RetrieveClaimsFragment")) {
            setToolbarTitle(getResources().getString(R.string.retrieve_claim_page_title));
            settingSubscription = retrieveClaimsFragment.mRetrySubject.subscribe(settingsListener);
            claimSubscription = retrieveClaimsFragment.mClaimSubject.subscribe(retrieveListener);
            showSave = false;
            showHelp = false;
        } else if (header.equalsIgnoreCase("ViewClaimsFragment")) {
            setToolbarTitle(getResources().getString(R.string.view_claim_page_title));
            claimSubscription = viewClaimsFragment.itemSubject.subscribe(retrieveListener);
            showSave = false;
            showHelp = false;
        }
    }

    @Override
    public void onFailure(String header) {

        // Undoes resolveColor's subscriptions for the given tag, and for the form it also hides
        // save and help. The settings screen has nothing to release.
        if (header.equalsIgnoreCase(ClaimFormFragment.TAG)) {
            validationSubscription.unsubscribe();
            editableSubscription.unsubscribe();
            settingSubscription.unsubscribe();
            if (saveItem != null && helpItem != null) {
                saveItem.setVisible(false);
                helpItem.setVisible(false);
            }
        } else if (header.equalsIgnoreCase("ClaimsSettingFragment")) {

        } else if (header.equalsIgnoreCase("RetrieveClaimsFragment")) {
            claimSubscription.unsubscribe();
            settingSubscription.unsubscribe();
        } else if (header.equalsIgnoreCase("RetrieveClaimsFragment")) {
            settingSubscription.unsubscribe();
        } else if (header.equalsIgnoreCase("ViewClaimsFragment")) {
            claimSubscription.unsubscribe();
        }
    }

    @Override
    public void onSignInStateChanged(Boolean isOnline) {

    }

    /**
     * Emits true on saveSubject into claimForm.saveAction, as opposed to the false sent by the
     * save menu item.
     */
    private void signalDiscard() {
        saveSubject.onNext(true);
    }

    @Override
    public void onBackPressed() {
        // Only a resumed, editable form prompts. The positive button clears the changed flag and
        // signals through saveSubject, the neutral button discards, and the negative button just
        // closes the dialog.
        if (claimForm != null && claimForm.isResumed && claimForm.isEditable()) {
            new MaterialDialog.Builder(this)
                    .title(getApplicationContext().getString(R.string.service_bench_transfer_claim_go_back_popup_title))
                    .content(getApplicationContext().getString(R.string.service_bench_transfer_claim_go_back_popup_message))
                    .positiveText(getApplicationContext().getString(R.string.service_bench_transfer_claim_go_back_popup_action_ok))
                    .neutralText(getApplicationContext().getString(R.string.service_bench_transfer_claim_go_back_popup_action_discard))
                    .negativeText(getApplicationContext().getString(R.string.service_bench_transfer_claim_go_back_popup_action_cancel))
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Discarding deletes the claim through the claims controller, restores
                            // the form from its draft, clears the changed flag and tells the
                            // claims list to refresh.
                            claimsRepository.deleteClaim(claimForm.getClaim());
                            claimForm.syncFromDraft();
                            claimForm.generalTab.changed = false;
                            discardSubject.onNext(true);
                            // Pops one screen when the back stack has an entry and otherwise
                            // closes the activity.
                            if (((FragmentActivity) activity).getSupportFragmentManager().getBackStackEntryCount() > 0) {
                                ((FragmentActivity) activity).getSupportFragmentManager().popBackStack();
                            } else {
                                activity.finish();
                            }
                        }
                    }).onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    claimForm.generalTab.changed = false;
                    signalDiscard();
                }
            }).show();
        } else {
            super.onBackPressed();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // onDone uses cartItem, helpItem and saveItem, so it runs after the base class's menu
        // setup.
        onDone();
        return true;
    }

    public void onDone() {
        // Hides the cart and applies the flags last set by resolveColor.
        cartItem.setVisible(false);
        helpItem.setVisible(showHelp);
        helpItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The help page comes from AppConfig.claimFormHelpPage plus a fixed brand
                // parameter and the saved "settingLanguage" setting. It opens in WebViewActivity
                // with the source set to Form_Claims.
                String url = "https://mobile-assets.example/web-root/FAQs/" + AppConfig.claimFormHelpPage;
                url += "?&brandid=BK";
                String currentLanguage = AppServiceLocator.getInstance().
                        getSessionManager().getAllSettings(getApplicationContext()).get("settingLanguage");
                url += "&lan=" + currentLanguage;
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("urlString", url);
                intent.putExtra("source", "Form_Claims");
                startActivity(intent);
                return true;
            }
        });

        saveItem.setVisible(showSave);
        final ClaimsFragmentActivity self = this;
        saveItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Logs a Save_Claim view and emits false into claimForm.saveAction. Returning
                // false lets the menu carry on with its normal handling.
                claimSaver.logScreenView("Save_Claim", self);
                saveSubject.onNext(false);
                return false;
            }
        });
    }


    @Override
    protected int getToolbarResId() {
        return R.id.default_toolbar;
    }
}
