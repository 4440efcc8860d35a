/*
 * Hosts a four-page claim form (general, customer, parts and repair) in a ViewPager and drives
 * saving, submitting and transferring one shared Claim object. onCreate seeds that claim from
 * warranty data and the stored service credentials. onCreateView builds the child tab fragments,
 * wires their subjects to each other and to the tab icons, and uses editableSubject to push the
 * current editable flag to every tab. Save and transfer go through subscribeServiceCallbacks,
 * which creates or updates the claim remotely and reports true or false on saveTrigger to a
 * one-shot listener. Submit uses the stored credentials, re-authenticates and retries on certain
 * 401 errors, and shows results in an error bar and a SubmitResultDialog.
 */
package com.es.CEdev.fragments2;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.ClaimsController;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.enums.ClaimSection;
import com.es.CEdev.enums.ClaimSectionState;
import com.es.CEdev.enums.KeyAlias;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.fragments.ClaimCustomerFragment;
import com.es.CEdev.fragments.PartsTabModel;
import com.es.CEdev.fragments.RepairTabFragment;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.auth.Credentials;
import com.es.CEdev.models.auth.Login;
import com.es.CEdev.models.claims.Claim;
import com.es.CEdev.models.claims.ClaimBodyPostModel;
import com.es.CEdev.models.claims.SubmitClaimResult;
import com.es.CEdev.models.claims.WarrantyData;
import com.es.CEdev.models.thirdparty.RegionChoice;
import com.es.CEdev.utils.AppPreferences;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment that initializes and manages the different tabs
 */
public class ClaimFormFragment extends BaseFragment {
/* Global Declaration Start */
    public static final String TAG = ClaimFormFragment.class.toString();

    /**
     * Controller for the claim save, update, submit, transfer and authentication calls; its
     * subjects deliver every remote result this fragment reacts to.
     */
    private ClaimsController claimService;
    /**
     * Shown with show(activity) before each remote call; result handlers call showCurrent on it
     * before they react to the outcome.
     */
    EntitlementWaitingPopup loadingIndicator;
    /**
     * Set by the caller before onCreate runs; when present, onCreate copies its unit, name and
     * address fields into the claim through populateFromWarranty.
     */
    public WarrantyData warrantyData;
    private AppPreferences session;

    /**
     * Request body reused by save, update and submit; each of those paths points its claim field
     * at the current claim before sending.
     */
    public ClaimBodyPostModel claimBody = new ClaimBodyPostModel();

    private View rootView;
    private Typeface typeface;

    /**
     * Drives isEditable, where null counts as editable; handleSubmitResult sets it from the submit
     * response.
     */
    public String claimStatus;
    /**
     * These views are looked up in onCreateView and stay null until it has run, so anything that
     * touches them needs the view to exist.
     */
    private Button submitButton, transferButton;
    private LinearLayout buttonContainer, errorBar;
    private ImageView errorIcon;
    private TextView errorMessage;
    private ImageButton errorCloseButton;

    private ViewPager viewPager;
    private TabLayout tabLayout;

    private ResponseListener host;

    /**
     * The one Claim that all four tabs edit; initTabModels and setClaim hand this same reference
     * to each tab, so a replacement must go through setClaim or the tabs keep the old object.
     */
    private Claim claim = new Claim();
    /**
     * Copy built by setClaim with its own detail objects; syncFromDraft copies its values back
     * into claim.
     */
    public Claim draftClaim = new Claim();
    /**
     * True only between onResume and onPause.
     */
    public boolean isResumed = false;

    TabsAdapter pagerAdapter;
    /**
     * The general page; its class has the same simple name as this class but sits in the fragments
     * package, so it must be written with the full name.
     */
    public com.es.CEdev.fragments.ClaimFormFragment generalTab;
    private ClaimCustomerFragment customerTab;
    private PartsTabModel partsTab;
    private RepairTabFragment repairTab;

    /* Subscriptions
     */
    private rx.Subscription saveAfterAuthSub;
    /**
     * Handles for the subscriptions below. One-shot listeners cancel their own handle on the first
     * value they get, and the four save handles are cancelled together in
     * unsubscribeServiceCallbacks.
     */
    rx.Subscription claimSub, claimErrorSub,
    emailSub, emailErrorSub, claimSavedSub, claimSaveErrorSub,
    signInSub, submitErrorSub, submitResultSub,
            saveClaimSub, transferSub, tokenSub, tokenErrorSub;

    /* Subjects
     */
    public rx.subjects.PublishSubject<Object> navigateBackSubject, claimSubject;
/* Global Declaration End */


/* Fragment Lifecycle Methods Start */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.loadingIndicator = AppServiceLocator.getInstance().getMenuService(getActivity());
        this.claimService = AppServiceLocator.getInstance().getFavoriteService(getActivity());
        this.session = AppServiceLocator.getInstance().getSessionManager();

        this.navigateBackSubject = rx.subjects.PublishSubject.create();
        this.claimSubject = rx.subjects.PublishSubject.create();

        // The hosting activity must implement ResponseListener; otherwise this cast throws
        // ClassCastException.
        host = (ResponseListener) getActivity();
        typeface = RobotoTypefaces.getRegular(getActivity());

        // Warranty data is applied before the reference check below, so a claim seeded from a
        // warranty keeps the id that populateFromWarranty generated.
        if(warrantyData != null) { populateFromWarranty(warrantyData); }

        RegionChoice credentials = session.getServiceBenchCredentials(getActivity());
        // The account number comes from the stored service credentials only when a non-empty name
        // is stored and the claim has no account number yet; an existing account number is never
        // overwritten.
        if( credentials != null && credentials.name != null && !credentials.name.isEmpty() && (claim.customerDetails.accountNumber == null || claim.customerDetails.accountNumber.isEmpty())) {
            claim.customerDetails.accountNumber = credentials.name;
        }

        // A reference number is generated only when none is set. After populateFromWarranty it is
        // already filled, so it is kept.
        if(claim.generalDetails.referenceNumber == null || claim.generalDetails.referenceNumber.isEmpty()) {
            claim.generalDetails.referenceNumber = claimService.generateClaimId();
        }

        // Stores the seeded claim through claimService before any view exists.
        claimService.saveClaim(claim);

        /** If keyboard is showing - hide bottom buttons
         */
        AppUtils.observeKeyboardVisibility(getActivity(), visibilityAction);
    }

    /**
     * Copies the draft's values back into claim field by field, so claim keeps its own nested
     * objects while taking the draft's data; the parts list is taken by reference. The reference
     * number, customer names, account number and rejectReason are not copied. Only the draft's
     * claimDetails is checked for null, so claim.claimDetails must exist whenever the draft has
     * one.
     */
    public void syncFromDraft() {
        claim.partsDetailsList = draftClaim.partsDetailsList;
        // -----  Unit Details
        claim.unitDetails.serialNumber = draftClaim.unitDetails.serialNumber;
        claim.unitDetails.modelNumber = draftClaim.unitDetails.modelNumber;
        claim.unitDetails.installDate = draftClaim.unitDetails.installDate;
        claim.unitDetails.equipment = draftClaim.unitDetails.equipment;
        // -----  Customer Address
        claim.customerDetails.address.address1 = draftClaim.customerDetails.address.address1;
        claim.customerDetails.address.address2 = draftClaim.customerDetails.address.address2;
        claim.customerDetails.address.address3 = draftClaim.customerDetails.address.address3;
        claim.customerDetails.address.city = draftClaim.customerDetails.address.city;
        claim.customerDetails.address.country = draftClaim.customerDetails.address.country;
        claim.customerDetails.address.phone = draftClaim.customerDetails.address.phone;
        claim.customerDetails.address.region = draftClaim.customerDetails.address.region;
        claim.customerDetails.address.zipcode = draftClaim.customerDetails.address.zipcode;
        // -----  General Details
        claim.generalDetails.comment = draftClaim.generalDetails.comment;
        claim.generalDetails.agreementNumber = draftClaim.generalDetails.agreementNumber;
        claim.generalDetails.applicationType = draftClaim.generalDetails.applicationType;
        claim.generalDetails.authorizationNumber = draftClaim.generalDetails.authorizationNumber;
        claim.generalDetails.customerComplaint = draftClaim.generalDetails.customerComplaint;
        claim.generalDetails.warrantyType = draftClaim.generalDetails.warrantyType;
        claim.generalDetails.freightAmount = draftClaim.generalDetails.freightAmount;
        claim.generalDetails.holdB = draftClaim.generalDetails.holdB;
        claim.generalDetails.laborHours = draftClaim.generalDetails.laborHours;
        claim.generalDetails.localTaxAmount = draftClaim.generalDetails.localTaxAmount;
        claim.generalDetails.stateTaxAmount = draftClaim.generalDetails.stateTaxAmount;
        claim.generalDetails.weight = draftClaim.generalDetails.weight;
        // -----  Claim Details
        if(draftClaim.claimDetails != null) {
            claim.claimDetails.status = draftClaim.claimDetails.status;
            claim.claimDetails.approveDate = draftClaim.claimDetails.approveDate;
            claim.claimDetails.claimDate = draftClaim.claimDetails.claimDate;
            claim.claimDetails.claimNum = draftClaim.claimDetails.claimNum;
            claim.claimDetails.approvedAmount = draftClaim.claimDetails.approvedAmount;
            claim.claimDetails.validationErrors = draftClaim.claimDetails.validationErrors;
        }
        // -----  Service Details
        claim.serviceDetails.causalPartDefectCode = draftClaim.serviceDetails.causalPartDefectCode;
        claim.serviceDetails.repairCategory = draftClaim.serviceDetails.repairCategory;
        claim.serviceDetails.serviceCompleteDate = draftClaim.serviceDetails.serviceCompleteDate;
        claim.serviceDetails.serviceExplanation = draftClaim.serviceDetails.serviceExplanation;
        claim.serviceDetails.serviceRequestDate = draftClaim.serviceDetails.serviceRequestDate;
        claim.serviceDetails.diagnosticHours = draftClaim.serviceDetails.diagnosticHours;
        claim.serviceDetails.isPaidWithCreditCard = draftClaim.serviceDetails.isPaidWithCreditCard;
        claim.serviceDetails.serviceMaterials = draftClaim.serviceDetails.serviceMaterials;
        claim.serviceDetails.travelHours = draftClaim.serviceDetails.travelHours;
    }

    /**
     * Replaces the reference number with a new id and copies the serial, model, install date and
     * customer name. The address is copied only when installAddress is present, and its postcode
     * goes into zipcode. A null warranty leaves the claim unchanged.
     */
    private void populateFromWarranty(WarrantyData warranty) {
        if(warranty != null) {
            claim.generalDetails.referenceNumber = claimService.generateClaimId();
            claim.unitDetails.serialNumber = warranty.serialNumber;
            claim.unitDetails.modelNumber = warranty.modelNumber;
            claim.customerDetails.firstName = warranty.firstName;
            claim.customerDetails.lastName = warranty.lastName;
            claim.unitDetails.installDate = warranty.installDate;
            if(warranty.installAddress != null) {
                claim.customerDetails.address.address1 = warranty.installAddress.address1;
                claim.customerDetails.address.address2 = warranty.installAddress.address2;
                claim.customerDetails.address.city = warranty.installAddress.city;
                claim.customerDetails.address.region = warranty.installAddress.region;
                claim.customerDetails.address.zipcode = warranty.installAddress.postcode;
                claim.customerDetails.address.country = warranty.installAddress.country;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppUtils.parseApiDate(getActivity(), "warrantyClaims");

        host.resolveColor(TAG);
        // The three submit-side listeners exist only while the fragment is resumed and are
        // cancelled in onPause; a PublishSubject does not replay, so a submit reply emitted while
        // paused is not handled here.
        submitErrorSub = this.claimService.errorResponseSubject.subscribe(submitErrorAction);
        submitResultSub = this.claimService.submitClaimResultSubject.subscribe(submitResultAction);
        signInSub = claimService.networkErrorSubject.subscribe(signInErrorAction);
        // Re-applies the button visibility and resends the editable state to the tabs each time
        // the fragment comes back.
        refreshEditableState();
        isResumed = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        isResumed = false;
        host.onFailure(getTag());

        // Cancels exactly the three subscriptions made in onResume, which always runs before
        // onPause.
        signInSub.unsubscribe();
        submitErrorSub.unsubscribe();
        submitResultSub.unsubscribe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the save and update callbacks that a save, transfer or submit may have left
        // subscribed.
        unsubscribeServiceCallbacks();
    }
/* Fragment Lifecycle Methods End */


/* Tutorial Methods Start */
    public void showSubmitTutorial() {

        /** Show the submit button tutorial, then continue with the transfer one
         */
        com.github.florent37.tutoshowcase.TutoShowcase.from(getActivity())
                .setListener(new com.github.florent37.tutoshowcase.TutoShowcase.Listener() {
                    // Dismissing the submit step starts the transfer step, which in turn starts
                    // the save step, so the three run in sequence after the tabs tutorial.
                    @Override
                    public void onDismissed() {

                        showTransferTutorial();
                    }
                })
                .setContentView(R.layout.tutorial_btn_submit)
                .on(submitButton)
                .addCircle().withBorder()
                .showOnce("tutorial_submit");
    }

    /**
     * Second step of the button tutorial; it is anchored on transferButton, so onCreateView must
     * already have run.
     */
    private void showTransferTutorial() {
        com.github.florent37.tutoshowcase.TutoShowcase.from(getActivity())
                .setListener(new com.github.florent37.tutoshowcase.TutoShowcase.Listener() {

                    @Override
                    public void onDismissed() {

                        showSaveTutorial();
                    }
                })
                .setContentView(R.layout.tutorial_btn_transfer)
                .on(transferButton)
                .addCircle()
                .withBorder()
                .showOnce("tutorial_transfer");
    }

    /**
     * Last step. It targets the action_save menu item by id rather than a view field, and it sets
     * no listener, so the chain ends here.
     */
    private void showSaveTutorial() {
        com.github.florent37.tutoshowcase.TutoShowcase.from(getActivity())
                .setFitsSystemWindows(true)
                .setContentView(R.layout.tutorial_btn_save)
                .on(R.id.action_save)
                .addCircle().withBorder()
                .showOnce("tutorial_save");
    }

    /**
     * Runs when the general tab's tutorialShownSubject emits. It shows the swipe hint over the
     * serial number field and the tab layout, using the delay 2500 and duration 800 given to the
     * library, then hands off to showSubmitTutorial. It reads generalTab.serialNumberForm, so that
     * tab's view must exist.
     */
    private rx.functions.Action1 tabsTutorialAction = new rx.functions.Action1() {
        @Override
        public void call(Object selected) {
            com.github.florent37.tutoshowcase.TutoShowcase.from(getActivity())
                    .setListener(new com.github.florent37.tutoshowcase.TutoShowcase.Listener() {
                        @Override
                        public void onDismissed() {
                            showSubmitTutorial();
                        }
                    })
                    .setContentView(R.layout.tutorial_swipe_tabs)
                    .on(generalTab.serialNumberForm.editText)
                    .displaySwipableLeft()
                    .delayed(2500)
                    .duration(800)
                    .on(tabLayout)
                    .addCircle()
                    .showOnce("tutorial_tabs");
        }
    };
/* Tutorial Methods End */


/* Observers Start */
    private rx.functions.Action1 visibilityAction = new rx.functions.Action1() {
        @Override
        public void call(Object selected) {

            boolean isVisible = ((Boolean) selected).booleanValue();
            AppUtils.animateVisibilityChange(buttonContainer);
            buttonContainer.setVisibility(isVisible ? View.GONE : View.VISIBLE);
        }
    };
/* Observers End */

    /* Save Service Methods Start */
    public rx.functions.Action1<Object> saveAction = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object selected) {

            claimBody.claim = claim;
            // The Boolean argument picks what follows a successful save. True pops the back stack or finishes
            // the activity; false only shows a toast.
            final boolean finishOnSave = ((Boolean) selected).booleanValue();

            if(claim.unitDetails.serialNumber != null && !claim.unitDetails.serialNumber.isEmpty()) {
                saveClaimSub = saveTrigger.subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object o) {

                        // Unsubscribes on the first value, so later saves do not fire this handler
                        // again.
                        saveClaimSub.unsubscribe();
                        loadingIndicator.showCurrent();

                        // Examples: call(true) followed by a successful save leads to finishOrPop;
                        // call(false) with a successful save shows the toast; a failed save does
                        // neither here, because the error callback already puts the message in the
                        // error bar.
                        if(finishOnSave && (Boolean) o) {
                            ClaimFormFragment.this.finishOrPop();
                        } else if((Boolean) o) {
                            Toast.makeText(getActivity(), "Claim Saved", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                loadingIndicator.show(getActivity());
                subscribeServiceCallbacks();

            } else {

                showInfoDialog(R.string.claim_form_save_serial_number_required);
            }
        }
    };
    /* Save Service Methods End */

    /* Submit Service Methods Start */
    private rx.functions.Action1<ClaimsController.ErrorResponse> submitErrorAction = new rx.functions.Action1() {
        @Override
        public void call(Object o) {
            handleError((ClaimsController.ErrorResponse) o);
        }

        public void handleError(ClaimsController.ErrorResponse error) {

            // Only a 401 as the first listed error leads to re-authentication or the unauthorized
            // dialog. An empty list or any other status shows error.toString() in the error bar in
            // the error style (mode 0).
            if(error.errors.size() > 0 && error.errors.get(0).status.equalsIgnoreCase("401")) {

                ClaimsController.ErrorDetail detail = error.errors.get(0);

                // Credentials that could not be decoded, or a detail containing Token Expired,
                // trigger fetchCredentials, which gets a new token and submits again; any other
                // 401 shows the unauthorized dialog.
                if(detail.code.equalsIgnoreCase("WARRANTY_UNABLE_TO_DECODE_CREDENTIALS")) {

                    fetchCredentials();
                } else if(detail.detail.contains("Token Expired")) {

                    fetchCredentials();
                } else {

                    loadingIndicator.showCurrent();
                    showUnauthorizedDialog();
                }

            } else {
                loadingIndicator.showCurrent();
                showError(0, error.toString(), null);
            }
        }
    };

    /**
     * Handles every submit response. It shows the response in the error bar with the green style
     * (mode 3), copies the number, status, reject reason, validation errors and approved amount
     * into claimDetails (creating it if absent), and updates claimStatus so the buttons match the
     * new state before the popup appears.
     */
    private rx.functions.Action1<SubmitClaimResult> submitResultAction = new rx.functions.Action1() {
        @Override
        public void call(Object o) {
            handleSubmitResult((SubmitClaimResult) o);
        }

        public void handleSubmitResult(SubmitClaimResult response) {
            loadingIndicator.showCurrent();
            showError(3, response.data.toString(), null);

            if(claim.claimDetails == null) { claim.claimDetails = new Claim.ClaimDetails(); }
            claim.claimDetails.claimNum = response.data.claimNumber;
            claim.claimDetails.status = response.data.claimStatus;
            claim.claimDetails.rejectReason = response.data.rejectReason;
            claim.claimDetails.validationErrors = response.data.validationErrors;
            claim.claimDetails.approvedAmount = response.data.approvedAmount;

            // For example, a status of Approved makes isEditable false and hides the buttons,
            // while Rejected keeps the claim editable.
            claimStatus = response.data.claimStatus;
            refreshEditableState();

            showSubmitPopup(response.data);
        }
    };

    /**
     * Popup that lists the submit outcome: a status line and icons chosen by submitStatus, then
     * one row per resultFields entry in insertion order. showSubmitPopup sets both fields before
     * show, and both are saved into the instance state so that a recreated dialog rebuilds the
     * same content.
     */
    public static class SubmitResultDialog extends DialogFragment {

        public SubmitStatus submitStatus = SubmitStatus.APPROVED;
        /**
         * A LinkedHashMap keeps the rows in the order they were added: claim number, reference,
         * errors.
         */
        public LinkedHashMap<String, String> resultFields = new LinkedHashMap<>();

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putSerializable("submitStatus", submitStatus);
            // Keys and values are written as two lists taken from the same map in the same
            // iteration order, so index i in one list matches index i in the other.
            outState.putStringArrayList("resultKeys", new ArrayList<>(resultFields.keySet()));
            outState.putStringArrayList("resultValues", new ArrayList<>(resultFields.values()));
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A dialog the system rebuilds, for example after the device turns, gets its fields back.
            if (savedInstanceState != null) {
                submitStatus = (SubmitStatus) savedInstanceState.getSerializable("submitStatus");
                List<String> keys = savedInstanceState.getStringArrayList("resultKeys"), values = savedInstanceState.getStringArrayList("resultValues");
                // Rebuilds the map by pairing both lists index by index; for example, keys [Claim,
                // Ref] with values [123, R1] restore Claim to 123 and Ref to R1.
                for (int i = 0; i < keys.size(); i++) { resultFields.put(keys.get(i), values.get(i)); }
            }
            // Use the Builder class for convenient dialog construction

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.submit_response_popup, null);
            LinearLayout llListContainer = (LinearLayout) view.findViewById(R.id.ll_list_of_details_container);
            TextView tvStatus = (TextView) view.findViewById(R.id.tv_submitted_status_result);
            ImageView ivListStatus = (ImageView) view.findViewById(R.id.iv_status);
            ImageView ivPopupStatus = (ImageView) view.findViewById(R.id.iv_claim_submit_popup_status);

            // Approved gets the done indicator and the success image. Rejected and every other
            // status share the failure images and differ only in the label.
            switch (submitStatus) {
                case APPROVED :
                    tvStatus.setText("Approved");
                    ivListStatus.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.claims_tab_indicator_done));
                    ivPopupStatus.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.submit_success));
                    break;

                case REJECTED :
                    tvStatus.setText("Rejected");
                    ivListStatus.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.claims_tab_indicator_incomplete_with_errors));
                    ivPopupStatus.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.submit_failure));
                    break;

                default:
                    tvStatus.setText("Incomplete");
                    ivListStatus.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.claims_tab_indicator_incomplete_with_errors));
                    ivPopupStatus.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.submit_failure));
                    break;
            }

            // Adds one popup_row per entry; an empty map leaves only the status header.
            for(String key : resultFields.keySet()) {
                View viewRow = inflater.inflate(R.layout.popup_row, null);
                TextView keyTv = (TextView) viewRow.findViewById(R.id.tv_popup_row_key);
                TextView valueTv = (TextView) viewRow.findViewById(R.id.tv_popup_row_value);
                keyTv.setText(key);
                valueTv.setText(resultFields.get(key));

                llListContainer.addView(viewRow);
            }

            // This button only dismisses the dialog.
            Button button = (Button) view.findViewById(R.id.btn_test);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });


            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setView(view);

            return builder.create();
        }
    };

    /**
     * Outcome shown by SubmitResultDialog. As an enum it is Serializable, which lets it pass
     * through the saved Bundle.
     */
    enum SubmitStatus { APPROVED, REJECTED, INCOMPLETE };

    /**
     * Reacts to claimService.networkErrorSubject. Users who are not signed in see a message whose
     * middle part is wrapped in a font tag with the link colour; tapping the message hides the bar
     * and starts sign-in. Signed-in users see the invalid-credentials text instead, with no click
     * action.
     */
    private rx.functions.Action1<Object> signInErrorAction = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object o) { loadingIndicator.showCurrent();

            if(!isSignedIn()) {

                String message = getResources().getString(R.string.claim_submmit_sign_in_text1) + " "
                        + "<font color="
                        + getResources().getString(R.string.bu_color_link_html)
                        + ">"
                        + getResources().getString(R.string.product_details_pricing_sign_in_text2)
                        + "</font> "
                        + getResources().getString(R.string.claim_submmit_sign_in_text2);
                showError(0, message, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorBar.setVisibility(View.GONE);
                        AppUtils.startAuthentication(getActivity(), "signIn");
                    }
                });

            } else {

                showError(0, getResources().getString(R.string.claim_form_unauthorized_invalid_sb_credentials), null);
            }
        }
    };

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) { submitClaim(); }
    };

    /**
     * Transfer first saves the claim through the same saveTrigger path as saveAction, so the claim
     * has an id to share. Only a successful save leads to shareClaimByEmail; a failed one just
     * calls showCurrent. As with saving, a serial number is required.
     */
    private View.OnClickListener transferClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(claim.unitDetails.serialNumber != null && !claim.unitDetails.serialNumber.isEmpty()) {
                transferSub = saveTrigger.subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        transferSub.unsubscribe();

                        if((Boolean) o) {

                            shareClaimByEmail(String.valueOf(claim.claimId));
                        } else {

                            loadingIndicator.showCurrent();
                        }
                    }
                });

                loadingIndicator.show(getActivity());
                subscribeServiceCallbacks();
            } else {

                showInfoDialog(R.string.claim_form_transfer_serial_number_required);
            }
        }
    };

    /**
     * Signed in means a non-guest user type and stored credentials in the claims controller; both
     * must hold. onCreateView also uses it to swap the button styles.
     */
    private boolean isSignedIn() {
        return (AppServiceLocator.getInstance    ().getTokenService(getActivity()).getUserType() != UserType.GUEST)
                && AppServiceLocator.getInstance().getFavoriteService(getActivity()).hasCredentials();
    }

    /**
     * Shows a string resource with a single OK button; used for the serial-number checks.
     */
    private void showInfoDialog(int messageText) {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .content(messageText)
                .positiveText(getActivity().getString(R.string.text_ok))
                .show();
    }

    /**
     * Posts to the UI thread, so it can be called from a result callback on any thread. It pops
     * the activity's back stack when it has entries and otherwise finishes the activity.
     */
    private void finishOrPop() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    getActivity().finish();
                }
            }
        });
    }

    /**
     * Starts a new thread on every call and passes the current claim to claimService.saveClaim, so
     * the callback that calls it does not wait for the save.
     */
    private void saveClaimAsync() {

        new Thread(new Runnable() {
            @Override
            public void run() {

                claimService.saveClaim(claim);
            }
        }).start();
    }

    /**
     * Re-authenticates with the stored service credentials and then submits again. The password is
     * decrypted from the stored region with the password key alias, and the stored name and code
     * become the service id and user name. Both result listeners are subscribed before
     * requestServiceBenchAuthentication is called, so a fast reply is not missed. Region fields
     * are read directly, so stored credentials must exist.
     */
    private void fetchCredentials() {

        ClaimsController controller = AppServiceLocator.getInstance().getFavoriteService(getActivity());
        final RegionChoice region = AppServiceLocator.getInstance().getSessionManager().getServiceBenchCredentials(getActivity()) ;

        final Credentials credentials = new Credentials();
        credentials.serviceBenchId = region.name;
        credentials.username = region.code;
        credentials.password = AppUtils.decryptPayload(region.primary, KeyAlias.ALIAS_SERVICE_BENCH_PASSWORD);

        // Get token - proceed with procedure
        tokenSub = controller.serviceBenchCredentialsSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {

                tokenSub.unsubscribe();

                // Just save the token locally
                String token = (String) o;

                // Saves the same region values back with the new token encrypted under the token
                // key alias, then calls submitClaim, which reads the stored credentials again.
                AppServiceLocator.getInstance().getSessionManager().saveServiceBenchCredentials(getActivity(), region.name, region.code, region.primary, region.label, region.selected, AppUtils.encryptPayload(token, KeyAlias.ALIAS_SERVICE_BENCH_TOKEN));

                // Submit Claim
                submitClaim();
            }
        });

        // Show the unauthorized dialog on sign in error
        tokenErrorSub = controller.serviceBenchErrorSubject.subscribe(new rx.functions.Action1<Object>() {
            // An authentication failure ends the retry with the unauthorized dialog.
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void call(Object o) {

                tokenErrorSub.unsubscribe();

                loadingIndicator.showCurrent();
                showUnauthorizedDialog();
            }
        });

        Login account = new Login();
        account.username = AppServiceLocator.getInstance().getTokenService(getActivity()).getUserName();
        account.credentials = credentials;

        loadingIndicator.show(getActivity());
        controller.requestServiceBenchAuthentication(account);
    }

    /**
     * Shows the top error bar with an HTML message. errorMode picks the icon tint: 0 uses the
     * error colour, 1 the yellow warning colour, 2 gray, and any other value the green indicator
     * colour; the submit result passes 3 to get green. A non-null onClick is attached to the
     * message text, and the close button always just hides the bar.
     */
    @SuppressLint("NewApi")
    public void showError(final int errorMode, String message, View.OnClickListener onClick) {
        errorBar.setVisibility(View.VISIBLE);
        errorBar.setBackgroundColor(AppUtils.getColorCompat(getActivity(), R.color.white));
        errorBar.setElevation(6.0f);
        errorIcon.setImageResource(R.drawable.error_info);
        errorIcon.setVisibility(View.VISIBLE);
        errorCloseButton.setVisibility(View.VISIBLE);
        errorCloseButton.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.gray_for_connection_error_popup_info_text));

        errorCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorBar.setVisibility(View.GONE);
            }
        });

        AppUtils.setHtmlText(errorMessage, message);

        errorMessage.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.gray_for_connection_error_popup_info_text));
        if(onClick != null) { errorMessage.setOnClickListener(onClick); }

        switch (errorMode) {
            case 0 :
                errorIcon.setImageResource(R.drawable.error_info);
                errorIcon.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.error_message_container_error));
                break;

            case 1 :
                errorIcon.setImageResource(R.drawable.error_info);
                errorIcon.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.yellow_warning_pop_ups));
                break;

            case 2 :
                errorIcon.setImageResource(R.drawable.error_info);
                errorIcon.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.gray_for_connection_error_popup_info_text));
                break;

            default:
                errorIcon.setImageResource(R.drawable.error_info);
                errorIcon.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.green_claims_forms_indicators));
                break;
        }
    }

    /**
     * Builds the popup rows for Approved, Rejected or Incomplete responses, compared ignoring
     * case. All three add the same rows in the same order and differ only in submitStatus; any
     * other status is logged and no popup is shown. The local variable claim holds a title string
     * and hides the field, which is why the reference number is read through this.claim.
     */
    private void showSubmitPopup(SubmitClaimResult.SubmitClaimResultData data) {

        SubmitResultDialog dialog = new SubmitResultDialog();
        LinkedHashMap<String, String> resultFields = new LinkedHashMap<>();
        String errors = "";

        String error = getActivity().getResources().getString(R.string.claim_form_submit_popup_error_title);
        String ref = getActivity().getResources().getString(R.string.claim_form_submit_popup_reference_title);
        String claim = getActivity().getResources().getString(R.string.claim_form_submit_popup_claim_title);


        if(data.claimStatus.equalsIgnoreCase("Approved")) {

            dialog.submitStatus = SubmitStatus.APPROVED;

            // Each validation error is followed by a newline, so errors A and B give A, newline,
            // B, newline; an empty list gives an empty errors row.
            for(String err : data.validationErrors) { errors += err + "\n"; }

            resultFields.put(claim, data.claimNumber);
            resultFields.put(ref, this.claim.generalDetails.referenceNumber);
            resultFields.put(error, errors);
        } else if (data.claimStatus.equalsIgnoreCase("Rejected")) {

            dialog.submitStatus = SubmitStatus.REJECTED;

            for (String err : data.validationErrors) {
                errors += err + "\n";
            }

            resultFields.put(claim, data.claimNumber);
            resultFields.put(ref, this.claim.generalDetails.referenceNumber);
            resultFields.put(error, errors);

        } else if (data.claimStatus.equalsIgnoreCase("Incomplete")){
            dialog.submitStatus = SubmitStatus.INCOMPLETE;

            for(String err : data.validationErrors) {
                errors += err + "\n";
            }

            resultFields.put(claim, data.claimNumber);
            resultFields.put(ref, this.claim.generalDetails.referenceNumber);
            resultFields.put(error, errors);

        } else {

            AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log(TAG, 'e', "Unknown submit response status. Not showing popup!", true);
            return;
        }

        dialog.resultFields = resultFields;
        dialog.show(getActivity().getSupportFragmentManager(), "SUBMIT_ERROR_DIALOG_TAG");
    }

    /**
     * When a fallback value is stored, this fills claimBody (user name, save flag, claim and its
     * id, default manufacturer list), marks the first part as causal and submits with the
     * decrypted token; the reply arrives on the subjects subscribed in onResume. Without it, the
     * claim is saved instead, followed by the unauthorized dialog, or by the generic error if the
     * save fails.
     */
    private void submitClaim() {

        final RegionChoice credentials = AppServiceLocator.getInstance().getSessionManager().getServiceBenchCredentials(getActivity());
        loadingIndicator.show(getActivity());

        if(credentials != null && credentials.fallback != null) {

            // Inject user info
            claimBody.username = AppServiceLocator.getInstance().getTokenService(getActivity()).getUserName();
            claimBody.save = true;
            claimBody.claim = claim;
            claimBody.claimId = claimBody.claim.claimId;
            claimBody.manufacturer = claimService.getDefaultServiceTypes();

            // Only index 0 is flagged as the causal part; the other parts keep their current flag.
            if(claimBody.claim.partsDetailsList != null && claimBody.claim.partsDetailsList.size() > 0) {
                claimBody.claim.partsDetailsList.get(0).isCausalPart = true;
            }

            claimService.submitClaim(AppUtils.decryptPayload(credentials.fallback, KeyAlias.ALIAS_SERVICE_BENCH_TOKEN), claimBody);
        } else {

            // A one-shot listener subscribed before subscribeServiceCallbacks sends the save, so
            // the outcome is not missed.
            saveAfterAuthSub = saveTrigger.subscribe(new rx.functions.Action1<Object>() {
                @Override
                public void call(Object o) {

                    loadingIndicator.showCurrent();
                    saveAfterAuthSub.unsubscribe();

                    if((Boolean) o) {
                        showUnauthorizedDialog();
                    } else {
                        showError(0, getActivity().getResources().getString(R.string.error_generic), null);
                    }
                }
            });

            subscribeServiceCallbacks();
        }
    }

    /**
     * OK emits true on navigateBackSubject and clears generalTab.changed; the cancel button has no
     * callback attached.
     */
    private void showUnauthorizedDialog() {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity())
                .title(getActivity().getResources().getString(R.string.service_bench_unauthorized_popup_title))
                .content(getActivity().getResources().getString(R.string.claim_form_service_bench_empty))
                .positiveText(getActivity().getString(R.string.service_bench_transfer_claim_go_back_popup_action_ok))
                .negativeText(getActivity().getString(R.string.service_bench_transfer_claim_go_back_popup_action_cancel))
                .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction action) {

                        navigateBackSubject.onNext(true);
                        generalTab.changed = false;
                    }
                })
                .show();
    }
    /* Submit Service Methods End */

    /* Interface Methods Start */
    public rx.subjects.PublishSubject<Object> editableSubject = rx.subjects.PublishSubject.create();
    /**
     * Pushes a map with the key isEditable to editableSubject, which each of the four tab-building
     * methods handed to its tab, and shows the button container only for editable claims. It needs
     * buttonContainer, so it can only run after onCreateView.
     */
    private void refreshEditableState() {
        Map<String, Object> data = new HashMap<>();
        data.put("isEditable", isEditable());

        buttonContainer.setVisibility(isEditable() ? View.VISIBLE : View.GONE);
        editableSubject.onNext(data);
    }
    /**
     * Editable when no status is known or the status is not_shared, saved, Incomplete or Rejected,
     * ignoring case; for example Approved, or any status not listed, locks the form.
     */
    public boolean isEditable() {
        return claimStatus == null || claimStatus.equalsIgnoreCase("not_shared") || claimStatus.equalsIgnoreCase("saved") || claimStatus.equalsIgnoreCase("Incomplete") || claimStatus.equalsIgnoreCase("Rejected");
    }
    /* Interface Methods End */

    private rx.subjects.PublishSubject<Object> saveTrigger = rx.subjects.PublishSubject.create();
    /**
     * Starts a save of the current claim and routes the outcome to saveTrigger: true after the
     * controller reports success (with the id stored and the claim saved on a background thread),
     * false with the error shown on failure. Listeners for both create and update are subscribed
     * before the request goes out.
     */
    private void subscribeServiceCallbacks() {

        final ClaimsController controller = AppServiceLocator.getInstance().getFavoriteService(getActivity());
        // The callbacks of an earlier call would handle this result again.
        unsubscribeServiceCallbacks();

        /** Save Claim Callbacks
         */
        claimSub = controller.saveClaimFormSubject.subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object s) { handleClaimId((String) s); }

            public void handleClaimId(String claimId) {

                // The create reply is a String id; Integer.parseInt throws NumberFormatException
                // for a non-numeric one. Storing the id makes the next save take the update
                // branch.
                claim.claimId = Integer.parseInt(claimId);
                claimBody.claim = claim;
                saveClaimAsync();
                saveTrigger.onNext(true);
            }
        });
        claimErrorSub = controller.saveClaimErrorSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object error) {

                saveTrigger.onNext(false);
                showError(0, (String) error, null);
            }
        });

        /** Update Claim Callbacks
         */
        claimSavedSub = controller.updateClaimSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) { handleClaim((Claim) o); }

            public void handleClaim(Claim c) {

                // The update reply's claimId replaces the one held here, then the claim is saved
                // locally in the same way as after a create.
                claim.claimId = c.claimId;
                claimBody.claim = claim;
                saveClaimAsync();
                saveTrigger.onNext(true);
            }
        });
        claimSaveErrorSub = controller.updateClaimErrorSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object error) {

                saveTrigger.onNext(false);
                showError(0, (String) error, null);
            }
        });


        // Marks the causal part in the same way as submitClaim.
        if(claim.partsDetailsList != null && claim.partsDetailsList.size() > 0) {
            claim.partsDetailsList.get(0).isCausalPart = true;
        }
        claimBody.claim = claim;
        // Branch example: a claimId of null or 0 goes to saveClaimForm and creates a claim; 57
        // goes to updateClaim.
        if ((claimBody.claim.claimId != null) && (claim.claimId.intValue() > 0)) {
            controller.updateClaim(claimBody);
        } else {
            controller.saveClaimForm(claimBody);
        }
    }

    /**
     * The four save handles are always assigned together in subscribeServiceCallbacks, so a
     * non-null claimSub means all four exist.
     */
    private void unsubscribeServiceCallbacks() {
        if (claimSub != null) {
            claimSub.unsubscribe();
            claimErrorSub.unsubscribe();
            claimSavedSub.unsubscribe();
            claimSaveErrorSub.unsubscribe();
        }
    }

    public Claim getClaim() { return claim; }
    /**
     * Replaces the edited claim and repoints every tab already created, so the tabs and this
     * fragment keep sharing one object; tabs created later get it from initTabModels.
     */
    public void setClaim(Claim claim) {

        this.claim = claim;
        if(generalTab  != null) { generalTab ._claim = this.claim; }
        if(customerTab != null) { customerTab.claim = this.claim; }
        if(partsTab    != null) { partsTab   .claim = this.claim; }
        if(repairTab   != null) { repairTab  .claim = this.claim; }
        // Set a draft clone

        try {
            // The draft starts as a clone; then each nested detail object and the address are
            // replaced by their own clone() results, so the draft holds separate objects from the
            // claim. claimDetails stays null when the claim has none. If cloning throws, the trace
            // is printed and draftClaim keeps whatever was assigned before the throw.
            draftClaim = (Claim) claim.clone();
            draftClaim.unitDetails = (Claim.ClaimUnitDetails) ((Claim) claim.clone()).unitDetails.clone();
            draftClaim.serviceDetails = (Claim.ClaimServiceDetails) ((Claim) claim.clone()).serviceDetails.clone();
            draftClaim.generalDetails = (Claim.ClaimGeneralDetails) ((Claim) claim.clone()).generalDetails.clone();
            draftClaim.customerDetails = (Claim.ClaimCustomerDetails) ((Claim) claim.clone()).customerDetails.clone();
            draftClaim.claimDetails = (((Claim) claim.clone()).claimDetails != null ? (Claim.ClaimDetails) ((Claim) claim.clone()).claimDetails.clone() : null);
            draftClaim.customerDetails.address = (Claim.ClaimCustomerAddress) ((Claim)claim.clone()).customerDetails.address.clone();
        } catch (CloneNotSupportedException e) { e.printStackTrace(); }
    }

    /**
     * Asks the controller to transfer the claim. On success it opens a chooser for an ACTION_SEND
     * intent, typed text/html, that carries the returned subject and the HTML body converted with
     * Html.fromHtml. Either outcome cancels both listeners, so only the first reply is handled,
     * and the UI work is posted to the UI thread.
     */
    private void shareClaimByEmail(String claimId) {
        emailSub = claimService.transferClaimSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(final Object o) {
                final ClaimsController.EmailContent content = (ClaimsController.EmailContent) o;

                emailSub.unsubscribe();
                emailErrorSub.unsubscribe();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        loadingIndicator.showCurrent();

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, content.subject);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content.htmlBody));
                        sendIntent.setType("text/html");
                        startActivity(Intent.createChooser(sendIntent, "Select Email Sending App :"));
                    }
                });
            }
        });
        // A transfer error shows its String in the error bar in the error style.
        emailErrorSub = claimService.transferClaimErrorSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(final Object error) {

                emailSub.unsubscribe();
                emailErrorSub.unsubscribe();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        loadingIndicator.showCurrent();
                        showError(0, (String) error, null);
                    }
                });
            }
        });

        claimService.transferClaimRemotely(claimId);
    }

    /**
     * Subscribed to generalTab.claimLookupSubject; any value makes the customer tab refresh its
     * fields.
     */
    private rx.functions.Action1 resetCustomerAction = new rx.functions.Action1() {
        @Override
        public void call(Object o) { customerTab.refreshFields(); }
    };

    /**
     * Builds the pager, tab strip, buttons and error bar. The tab strip is sized to 10 percent of
     * the screen width with integer division, so a width of 1080 gives 108. initTabModels must run
     * before setupViewPager and setupTabs, which read the tab fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);

        final ViewGroup.LayoutParams params;

        // A one-shot layout listener. After the first layout pass it applies the editable state
        // and, if the claim already has both a claim number and a status, shows the claim details
        // in the error bar; then it removes itself.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                refreshEditableState();

                // Handle the case where claim is shared (show error message)
                if(claim.claimDetails != null && claim.claimDetails.claimNum != null && !claim.claimDetails.claimNum.isEmpty() && claim.claimDetails.status != null && !claim.claimDetails.status.isEmpty()) {
                    showError(0, claim.claimDetails.toString(), null);
                }

                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // With four pages, a limit of 4 keeps every tab fragment alive while the user swipes.
        viewPager.setOffscreenPageLimit(4);
        // The pager's own state is not saved or restored with the parent's view hierarchy.
        viewPager.setSaveFromParentEnabled(false);

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                // Selecting any tab hides the soft keyboard.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // assign it to a variable
        params = tabLayout.getLayoutParams();

        // set the height
        params.height = AppUtils.getScreenWidth(getActivity()) * 10 / 100;

        // and set the layout parameters
        tabLayout.setLayoutParams(params);


        tabLayout.setupWithViewPager(viewPager);

        buttonContainer = (LinearLayout) rootView.findViewById(R.id.ll_button_container);

        submitButton = (Button) rootView.findViewById(R.id.btn_claim_form_accent);
        // The two buttons swap styles by sign-in state: signed-in users get the accent style on
        // submit and the white style on transfer, and others get the reverse.
        submitButton.setBackground(isSignedIn() ? getResources().getDrawable(R.drawable.button_accent_selector) : getResources().getDrawable(R.drawable.button_accent_selector_white));
        submitButton.setTextColor(isSignedIn() ? getResources().getColor(R.color.contractor_button_text_accent_default) : getResources().getColor(R.color.contractor_color_accent));
        submitButton.setOnClickListener(submitClickListener);

        transferButton = (Button) rootView.findViewById(R.id.btn_claim_form_white);
        transferButton.setBackground(isSignedIn() ? getResources().getDrawable(R.drawable.button_accent_selector_white) : getResources().getDrawable(R.drawable.button_accent_selector));
        transferButton.setTextColor(isSignedIn() ? getResources().getColor(R.color.contractor_color_accent) : getResources().getColor(R.color.contractor_button_text_accent_default));
        transferButton.setOnClickListener(transferClickListener);

        initTabModels();

        // Setup the tabs
        setupViewPager(viewPager);
        // Runs after the adapter has its four pages, so tabs 0 to 3 exist for getTabAt.
        setupTabs();

        // Error handling
        errorBar = (LinearLayout) rootView.findViewById(R.id.ll_top_error_message_bar_container);
        errorBar.setVisibility(View.GONE);
        errorMessage = (TextView) rootView.findViewById(R.id.tv_error_message);
        errorMessage.setText(getResources().getString(R.string.error_simple));
        // Lets a long message scroll inside the bar.
        errorMessage.setMovementMethod(new ScrollingMovementMethod());
        errorIcon = (ImageView) rootView.findViewById(R.id.iv_error_message);
        errorCloseButton = (ImageButton) rootView.findViewById(R.id.ib_error_message);
        errorCloseButton.setImageResource(R.drawable.cancel_info);
        errorCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorBar.setVisibility(View.GONE);
            }
        });

        return rootView;
    }

    /** Setup Components / Tabs / ViewPager Methods Start
     */
    private void setupTabs() {
        // Tabs
        tabLayout.getTabAt(0).setCustomView(createGeneralTab());
        // Tab positions must match the order in which setupViewPager adds the pages: general,
        // customer, parts, repair.
        tabLayout.getTabAt(1).setCustomView(createCustomerTab());
        tabLayout.getTabAt(2).setCustomView(createPartsTab());
        tabLayout.getTabAt(3).setCustomView(createRepairTab());

        styleTabLayout(tabLayout);
    }
    /**
     * Builds the custom tab view and wires the general page: a fresh completion subject, the
     * shared editableSubject as its data subject, and the lookup and tutorial listeners. skip(1)
     * drops the first completion value; each later one saves the claim, and only a GENERAL pair
     * changes this icon.
     */
    private View createGeneralTab() {
        RelativeLayout tab = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.claims_custom_tab, null);
        TextView text = (TextView) tab.findViewById(R.id.tvTabText);
        text.setTypeface(typeface);
        text.setText(getResources().getString(R.string.claims_tab_general));
        final ImageView icon = (ImageView) tab.findViewById(R.id.ivTabIcon);
        icon.setImageResource(R.drawable.claims_tab_indicator_default);

        this.generalTab.completionSubject = rx.subjects.PublishSubject.create();
        this.generalTab.dataSubject = editableSubject;
        this.generalTab.claimLookupSubject.subscribe(resetCustomerAction);
        this.generalTab.tutorialShownSubject.subscribe(tabsTutorialAction);

        this.generalTab.completionSubject.skip(1).subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {

                claimService.saveClaim(claim);

                Pair<ClaimSection, ClaimSectionState> pair = (Pair<ClaimSection, ClaimSectionState>) o;

                if(pair.first == ClaimSection.GENERAL) {

                    updateTabIcon(icon, pair.second);
                }
            }
        });

        return tab;
    }

    /**
     * Same pattern for the customer page: after its first value, the state subject saves the claim
     * and updates this icon for CUSTOMER pairs.
     */
    private View createCustomerTab() {
        RelativeLayout tab = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.claims_custom_tab, null);
        TextView text = (TextView) tab.findViewById(R.id.tvTabText);
        text.setTypeface(typeface);
        text.setText(getResources().getString(R.string.claims_tab_customer));
        final ImageView icon = (ImageView) tab.findViewById(R.id.ivTabIcon);
        icon.setImageResource(R.drawable.claims_tab_indicator_default);

        customerTab.stateSubject = rx.subjects.PublishSubject.create();
        customerTab.changeSubject = editableSubject;
        customerTab.stateSubject.skip(1).subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {

                claimService.saveClaim(claim);

                Pair<ClaimSection, ClaimSectionState> pair = (Pair<ClaimSection, ClaimSectionState>) o;

                if(pair.first == ClaimSection.CUSTOMER) {

                    updateTabIcon(icon, pair.second);
                }
            }
        });

        return tab;
    }
    /**
     * Same pattern for the parts page, reacting to PARTS pairs; the parts page also receives the
     * shared editableSubject.
     */
    private View createPartsTab() {
        RelativeLayout tab = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.claims_custom_tab, null);
        TextView text = (TextView) tab.findViewById(R.id.tvTabText);
        text.setTypeface(typeface);
        text.setText(getResources().getString(R.string.claims_tab_parts));
        final ImageView icon = (ImageView) tab.findViewById(R.id.ivTabIcon);
        icon.setImageResource(R.drawable.claims_tab_indicator_default);

        partsTab.statusSubject = rx.subjects.PublishSubject.create();
        partsTab.editableSubject = editableSubject;
        partsTab.statusSubject.skip(1).subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {

                claimService.saveClaim(claim);

                Pair<ClaimSection, ClaimSectionState> pair = (Pair<ClaimSection, ClaimSectionState>) o;

                if(pair.first == ClaimSection.PARTS) {

                    updateTabIcon(icon, pair.second);
                }
            }
        });

        return tab;
    }
    /**
     * Same pattern for the repair page, reacting to REPAIR pairs.
     */
    private View createRepairTab() {
        RelativeLayout tab = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.claims_custom_tab, null);
        TextView text = (TextView) tab.findViewById(R.id.tvTabText);
        text.setTypeface(typeface);
        text.setText(getResources().getString(R.string.claims_tab_repair));
        final ImageView icon = (ImageView) tab.findViewById(R.id.ivTabIcon);
        icon.setImageResource(R.drawable.claims_tab_indicator_default);

        repairTab.statusSubject = rx.subjects.PublishSubject.create();
        repairTab.dataSubject = editableSubject;
        repairTab.statusSubject.skip(1).subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {

                claimService.saveClaim(claim);

                Pair<ClaimSection, ClaimSectionState> pair = (Pair<ClaimSection, ClaimSectionState>) o;

                if(pair.first == ClaimSection.REPAIR) {

                    updateTabIcon(icon, pair.second);
                }
            }
        });

        return tab;
    }
    /**
     * Maps each section state to an indicator image; a null or unlisted state leaves the icon as
     * it was.
     */
    private void updateTabIcon(ImageView icon, ClaimSectionState state) {

        if(state == ClaimSectionState.COMPLETED) {
            icon.setImageResource(R.drawable.claims_tab_indicator_done);
        } else if(state == ClaimSectionState.INCOMPLETE){
            icon.setImageResource(R.drawable.claims_tab_indicator_incomplete);
        } else if(state == ClaimSectionState.EMPTY) {
            icon.setImageResource(R.drawable.claims_tab_indicator_default);
        } else if(state == ClaimSectionState.INCOMPLETE_WITH_ERRORS) {
            icon.setImageResource(R.drawable.claims_tab_indicator_incomplete_with_errors);
        }
    }
    /**
     * The indicator height is 3 dp turned into pixels; for example, density 2.75 gives 8.25, which
     * the cast truncates to 8.
     */
    private void styleTabLayout(TabLayout tabLayout) {

        tabLayout.setSelectedTabIndicatorColor(AppUtils.getColorCompat(getActivity(), R.color.green_claims_forms_indicators));
        tabLayout.setSelectedTabIndicatorHeight((int) (3 * getResources().getDisplayMetrics().density));
        tabLayout.setTabTextColors(AppUtils.getColorCompat(getActivity(), R.color.gray_suggestion_footer),
                                   AppUtils.getColorCompat(getActivity(), R.color.green_claims_forms_indicators));
    }

    /**
     * Pages are added in the order general, customer, parts, repair, and setupTabs relies on those
     * positions. The child fragment manager ties the pages to this fragment.
     */
    private void setupViewPager(ViewPager viewPager) {

        pagerAdapter = new TabsAdapter(getChildFragmentManager());
        pagerAdapter.addTab(generalTab, "General");
        pagerAdapter.addTab(customerTab, "Customer");
        pagerAdapter.addTab(partsTab, "Parts");
        pagerAdapter.addTab(repairTab, "Repair");

        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * A fixed list of pre-built fragments with titles; getItem returns the stored instance rather
     * than creating a new one.
     */
    class TabsAdapter extends FragmentPagerAdapter {

        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override public Fragment getItem(int index) { return fragments.get(index); }
        /**
         * Item ids come from each fragment's hashCode, so an id follows the fragment object rather
         * than its position.
         */
        @Override public long   getItemId(int index) { return fragments.get(index).hashCode(); }

        @Override
        public int getCount() {
            return fragments.size();
        }

        /**
         * Keeps fragments and titles in step, index for index.
         */
        public void addTab(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Creates the four tab fragments, gives each the same claim, and connects their subjects: the
     * general page's warrantyDateRequired and modelNumberSuggestion feed the parts page, its
     * authorizationRequired and the customer page's companyVisibleSubject feed the repair page's
     * visibilityAction, and partFieldChanged feeds the general page. Must run before anything
     * reads the tab fields.
     */
    private void initTabModels() {

        generalTab  = new com.es.CEdev.fragments.ClaimFormFragment();
        generalTab._claim = claim;

        customerTab = new ClaimCustomerFragment();
        customerTab.claim = claim;

        partsTab    = new PartsTabModel();
        partsTab.claim = claim;

        repairTab   = new RepairTabFragment();
        repairTab.claim = claim;

        /** Subscribe to related tabs
         */
        generalTab.warrantyDateRequired.subscribe(partsTab.extraFieldsCallback);
        generalTab.modelNumberSuggestion.subscribe(partsTab.autoFillCallback);
        generalTab.authorizationRequired.subscribe(repairTab.visibilityAction);
        customerTab.companyVisibleSubject.subscribe(repairTab.visibilityAction);
        partsTab.partFieldChanged.subscribe(generalTab.modelSpinnerListener);
    }
    /** Setup Components / Tabs / ViewPager Methods End
     */

    @Override
    protected int getLayoutId() {
        // Layout inflated by onCreateView; it must contain the viewpager, tabs, button container
        // and error bar ids looked up there.
        return R.layout.claims_base;
    }
}
