/*
 * Builds and runs the general section of a warranty claim form. On view creation it adds the
 * dealer account, serial, model, warranty type, authorization, date, explanation and optional
 * fields, and ties each to a shared Claim object so that edits write back into it. Required fields
 * report whether they are filled through the private fieldChanges subject, and a listener compares
 * that against the current set of required names to publish EMPTY, INCOMPLETE or COMPLETED for
 * ClaimSection.GENERAL on completionSubject. The warranty spinner and the hold B switch change
 * which names are required. Leaving the serial field starts an entitlement search, and its outcome
 * arrives on SearchController subjects that are subscribed in onResume and released in onPause;
 * the owner must set _claim, completionSubject and dataSubject before the view is built.
 */
package com.es.CEdev.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.controller.SearchController;
import com.es.CEdev.customViews.DateFieldForm;
import com.es.CEdev.customViews.EditTextForm;
import com.es.CEdev.enums.ClaimSection;
import com.es.CEdev.enums.ClaimSectionState;
import com.es.CEdev.enums.SearchType;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.claims.Claim;
import com.es.CEdev.models.service.contract.WarrantyResponse;
import com.es.CEdev.models.errors.ErrorResponse;
import com.es.CEdev.models.thirdparty.RegionChoice;
import com.es.CEdev.models.thirdparty.UserProfile;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.ClaimFormFieldFactory;
import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ClaimFormFragment extends BaseFragment {
    /**
     * Class.toString() prefixes the name with "class ", so the tag reads "class
     * com.es.CEdev.fragments.ClaimFormFragment".
     */
    private static final String TAG = ClaimFormFragment.class.toString();

    static String getLogTag() {return TAG;}

    public Claim _claim;
    private View _root;
    private SearchController _claimService;
    /**
     * Shown before every entitlement search; each of the three outcome handlers calls
     * showCurrent() on it when its outcome arrives.
     */
    private EntitlementWaitingPopup _loadingIndicator;

    // Model inputs for validation/operation pipeline
    public PublishSubject<Boolean> authorizationRequired = PublishSubject.create();
    public PublishSubject<Boolean> warrantyDateRequired = PublishSubject.create();
    public PublishSubject<String> modelNumberSuggestion = PublishSubject.create();
    private PublishSubject<Pair<String, Boolean>> fieldChanges = PublishSubject.create();
    public PublishSubject<Object> claimLookupSubject = PublishSubject.create();
    /**
     * Not created here: the owner must assign it before any field change is published, because
     * fieldChangeListener calls onNext on it for every message.
     */
    public PublishSubject<Object> completionSubject;
    /**
     * Handed to the form builder as fieldBinder in onCreateView, so it must be assigned before the
     * view is built.
     */
    public PublishSubject<Object> dataSubject;
    /**
     * Publishes true when the serial number tutorial is dismissed.
     */
    public PublishSubject<Object> tutorialShownSubject = PublishSubject.create();

    /**
     * Names of required fields currently reported as filled. It can still hold names that are no
     * longer required, such as authorization after switching back to standard; this does no harm
     * because completion is decided with containsAll.
     */
    private HashSet<String> _filledRequiredFields = new HashSet<>();
    /**
     * Names that must all be filled for COMPLETED. They are localized resource strings, so they
     * match only because the forms are titled with the same string resources and the hold B reason
     * reports under the same holdb string.
     */
    private HashSet<String> _requiredFieldNames = new HashSet<>();
    /**
     * Set from setUserVisibleHint and checked before the serial field starts a search, so a tab
     * that is not visible never searches on focus loss.
     */
    public boolean visibleToUser;
    public boolean changed;

    private ScrollView partsScroll;
    private LinearLayout holdBLayout;
    private LinearLayout equipmentLayout;
    private LinearLayout warrantyLayout;
    private LinearLayout creditCardLayout;
    private TextView warrantyWarningText;

    // Form fields in the claim submit screen
    private EditTextForm modelNumberForm;
    public EditTextForm serialNumberForm;
    private EditTextForm authorizationForm;
    private EditTextForm referenceNumberForm;
    private EditTextForm dealerAccountForm;
    private DateFieldForm installDateForm;
    private DateFieldForm failedDateForm;
    private DateFieldForm repairDateForm;
    private EditTextForm holdBReasonForm;
    private EditTextForm explanationForm;

    // Subscription models for retrieving claim data
    private Subscription claimSubscription;
    private Subscription errorSubscription;
    private Subscription lookupSubscription;
    private ClaimFormFieldFactory _formBuilder;
    /**
     * Last serial number searched. It is compared ignoring case and surrounding spaces so that
     * retyping the same serial does not search again; it starts as the claim's serial so that the
     * loaded value does not trigger a search.
     */
    private String _lastSN;

    /**
     * Updates the filled set, then works out the section state from scratch on every message.
     * Example: with the six default required names all filled the state is COMPLETED; turning hold
     * B on adds a seventh name, so the next message gives INCOMPLETE until the reason is typed. An
     * empty filled set always gives EMPTY, since that check comes first. A false pair for a name
     * that was never added leaves the set unchanged but still republishes the state.
     */
    private Action1<Pair<String, Boolean>> fieldChangeListener = new Action1<Pair<String, Boolean>>() {
        @Override
        public void call(Pair<String, Boolean> message) {
            if (message.second) {
                _filledRequiredFields.add(message.first);
            } else {
                _filledRequiredFields.remove(message.first);
            }

            if (_filledRequiredFields.size() == 0) {
                completionSubject.onNext(new Pair<>(ClaimSection.GENERAL, ClaimSectionState.EMPTY));
            } else if (_filledRequiredFields.containsAll(_requiredFieldNames)) {
                completionSubject.onNext(new Pair<>(ClaimSection.GENERAL, ClaimSectionState.COMPLETED));
            } else {
                completionSubject.onNext(new Pair<>(ClaimSection.GENERAL, ClaimSectionState.INCOMPLETE));
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener creditCardListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            _claim.serviceDetails.isPaidWithCreditCard = isChecked;
        }
    };

    private CompoundButton.OnCheckedChangeListener equipmentListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            _claim.unitDetails.equipment = isChecked;
        }
    };

    private CompoundButton.OnCheckedChangeListener holdBListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Switching on adds the holdb name to the required set and reveals the reason field.
            // The scroll is posted so that it runs after this callback returns, when the
            // visibility change can already affect the scroll range.
            if (isChecked) {
                updateRequiredFields(3);
                holdBReasonForm.setVisibility(View.VISIBLE);
                partsScroll.post(new Runnable() {
                    @Override
                    public void run() {
                        partsScroll.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            } else {
                // Switching off removes the requirement but not any filled entry, so a reason
                // typed earlier does not block completion.
                updateRequiredFields(4);
                holdBReasonForm.setVisibility(View.GONE);
            }

            _claim.generalDetails.holdB = isChecked;
            fieldChanges.onNext(new Pair<>("", false)); // re-evaluates the section state
        }
    };

    private AdapterView.OnItemSelectedListener warrantyTypeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Spinner positions follow the order used by warrantyTypeForIndex. Positions 1
            // (preauthorization) and 3 (bulletin) require and show the authorization field,
            // growing it to the serial field's height; any other position removes the requirement
            // and animates the field to zero height.
            _claim.generalDetails.warrantyType = warrantyTypeForIndex(position);

            if (position == 1 || position == 3) {
                updateRequiredFields(1);
                warrantyWarningText.setVisibility(View.VISIBLE);
                authorizationForm.setVisibility(View.VISIBLE);
                AppUtils.animateHeight(authorizationForm, serialNumberForm.getHeight());
            } else {
                updateRequiredFields(2);
                AppUtils.animateHeight(authorizationForm, 0);
                warrantyWarningText.setVisibility(View.GONE);
            }

            // Runs after the block above, which hides the warning for position 2, so the warning
            // is shown again here. Example: position 2 removes the authorization requirement,
            // shows the warning, and publishes warrantyDateRequired true, authorizationRequired
            // false and a null model suggestion.
            if (position == 2) {
                warrantyWarningText.setVisibility(View.VISIBLE);
                warrantyDateRequired.onNext(true);
            } else {
                warrantyDateRequired.onNext(false);
            }

            if (position == 4 || position == 5) {
                authorizationRequired.onNext(true);
            } else {
                authorizationRequired.onNext(false);
            }

            // For unit exchange the current model number is suggested only when the claim has a
            // non-null first part and a non-empty model; every other position publishes null.
            if (position == 5) {
                if (_claim.partsDetailsList != null
                        && !_claim.partsDetailsList.isEmpty()
                        && _claim.partsDetailsList.get(0) != null
                        && _claim.unitDetails.modelNumber != null
                        && !_claim.unitDetails.modelNumber.isEmpty()) {
                    modelNumberSuggestion.onNext(_claim.unitDetails.modelNumber);
                }
            } else {
                modelNumberSuggestion.onNext(null);
            }

            fieldChanges.onNext(new Pair<>("", false)); // re-evaluates the section state
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    /**
     * Expects a Boolean payload: a null fails on unboxing and any other type fails on the cast.
     * Setting the spinner to position 5 selects unit exchange, and when that changes the selection
     * the spinner fires warrantyTypeListener, which applies the unit exchange rules.
     */
    public Action1<Object> modelSpinnerListener = new Action1<Object>() {
        @Override
        public void call(Object o) {
            boolean exchange = (Boolean) o;
            if (exchange && warrantyLayout != null) {
                Spinner warranty = (Spinner) warrantyLayout.findViewById(R.id.sp_claim_spinner);
                warranty.setSelection(5); // This should make sure we set the correct warranty type
            }
        }
    };

    /**
     * Codes: 0 adds the six default names, 1 and 2 add and remove authorization, and 3 and 4 add
     * and remove holdb; any other value changes nothing. Sets ignore duplicates, so repeated calls
     * with the same code do no harm.
     */
    private void updateRequiredFields(int selected) {
        switch (selected) {
            case 0: {
                _requiredFieldNames.add(getResources().getString(R.string.claim_form_general_serial_number));
                _requiredFieldNames.add(getResources().getString(R.string.claim_form_general_model_number));
                _requiredFieldNames.add(getResources().getString(R.string.claim_form_general_failed_date));
                _requiredFieldNames.add(getResources().getString(R.string.claim_form_general_repair_date));
                _requiredFieldNames.add(getResources().getString(R.string.claim_form_general_install_date));
                _requiredFieldNames.add(getResources().getString(R.string.claim_form_general_service_explanation));
                break;
            }
            case 1: {
                _requiredFieldNames.add(getResources().getString(R.string.claim_form_general_authorization));
                break;
            }
            case 2: {
                _requiredFieldNames.remove(getResources().getString(R.string.claim_form_general_authorization));
                break;
            }
            case 3: {
                _requiredFieldNames.add(getResources().getString(R.string.claim_form_general_holdb));
                break;
            }
            case 4: {
                _requiredFieldNames.remove(getResources().getString(R.string.claim_form_general_holdb));
                break;
            }
        }
    }

    /**
     * Must stay the inverse of mapWarrantyType. The index is the spinner position, and any index
     * outside 0 to 5 gives the empty string.
     */
    private String warrantyTypeForIndex(int index) {
        switch (index) {
            case 0: return "standard";
            case 1: return "preauthorization";
            case 2: return "service_parts";
            case 3: return "bulletin";
            case 4: return "optional_contract";
            case 5: return "unit_exchange";
            default: return "";
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.claim_fragment_tab;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The services, the form builder and the fieldChanges subscription are set up once per
        // fragment here, so they outlive rebuilds of the view.
        _claimService = AppServiceLocator.getInstance().getProductService(getActivity());
        _loadingIndicator = AppServiceLocator.getInstance().getMenuService(getActivity());
        _formBuilder = new ClaimFormFieldFactory(getActivity());
        // Subscribed once and never released, so field messages are still evaluated while the
        // fragment is paused.
        fieldChanges.subscribe(fieldChangeListener);
        // _claim may still be null here; only onCreateView dereferences it without a check.
        _lastSN = _claim != null && _claim.unitDetails.serialNumber != null ? _claim.unitDetails.serialNumber : "";
        updateRequiredFields(0); // Set the default required fields
    }

    @Override
    public void onResume() {
        super.onResume();
        // Entitlement subscriptions exist only between onResume and onPause, so search outcomes
        // published while paused are not handled here.
        subscribeToModels();
        // Needs the view from onCreateView because it targets the serial field's EditText.
        // showOnce under the key "tutorial_sn" shows the tutorial only once, and dismissing it
        // publishes true on tutorialShownSubject.
        com.github.florent37.tutoshowcase.TutoShowcase.from(getActivity())
                .setListener(new com.github.florent37.tutoshowcase.TutoShowcase.Listener() {
                    @Override
                    public void onDismissed() {
                        tutorialShownSubject.onNext(true);
                    }
                })
                .setContentView(R.layout.tutorial_serial_num)
                .on(serialNumberForm.editText)
                .addCircle()
                .withBorder()
                .showOnce("tutorial_sn");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Must follow a matching onResume, because unsubscribeFromModels uses the subscriptions
        // created there.
        unsubscribeFromModels();
    }

    /**
     * Every form field, the warranty spinner and the three switches are built again in each new
     * view. Fields appear in the order they are added.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _root = inflater.inflate(getLayoutId(), container, false);
        modelNumberForm = serialNumberForm = authorizationForm = referenceNumberForm = dealerAccountForm = holdBReasonForm = explanationForm = null;
        installDateForm = failedDateForm = repairDateForm = null;
        // Reassigned on each view build, so a dataSubject assigned after this point reaches the
        // builder only when the next view is built.
        _formBuilder.fieldBinder = dataSubject;
        partsScroll = (ScrollView) _root.findViewById(R.id.ll_claim_parts_tab_scroll);

        final LinearLayout claimForm = (LinearLayout) _root.findViewById(R.id.ll_claim_tab_container);

        if (dealerAccountForm == null) {
            dealerAccountForm = _formBuilder.addEditTextField(
                    claimForm,
                    R.string.claim_form_general_dealer_account,
                    R.string.claim_form_general_dealer_account,
                    true
            );
            dealerAccountForm.validationSubject = fieldChanges;
            dealerAccountForm.claim = _claim;
            dealerAccountForm.containerFieldName = "customerDetails";
            dealerAccountForm.fieldName = "accountNumber";
            dealerAccountForm.populateFromClaim();
            // Hidden by default. It is shown only when the cached profile has a branch email and
            // the session returns a selected region; if either lookup returns null, the field
            // stays hidden.
            dealerAccountForm.setVisibility(View.GONE);

            final UserProfile userProfile = AppServiceLocator.getInstance().getTokenService(getActivity()).getCachedCustomerInfo();
            RegionChoice selectedRegion = AppServiceLocator.getInstance().getSessionManager().getServiceBenchCredentials(getActivity());

            if (userProfile != null && userProfile.hasBranchEmail && selectedRegion != null && selectedRegion.selected) {
                dealerAccountForm.setVisibility(View.VISIBLE);
            }
        }

        if (serialNumberForm == null) {
            serialNumberForm = _formBuilder.addEditTextField(
                    claimForm,
                    R.string.claim_form_general_serial_number,
                    R.string.claim_form_general_serial_number,
                    true
            );
            serialNumberForm.validationSubject = fieldChanges;
            serialNumberForm.claim = _claim;
            serialNumberForm.containerFieldName = "unitDetails";
            serialNumberForm.fieldName = "serialNumber";
            serialNumberForm.populateFromClaim();
            serialNumberForm.applyInputType(0, true);
            serialNumberForm.editText.setSelection(serialNumberForm.editText.getText().length());
            serialNumberForm.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean haveFocus) {
                    // A search runs only when focus leaves, the trimmed text is not blank, the tab
                    // is visible and the text differs from _lastSN ignoring case. Example: with
                    // _lastSN "AB12", leaving "ab12 " does nothing, while "AB13" stores "AB13"
                    // first and then searches, so leaving the field again does not repeat the
                    // search.
                    if (!haveFocus && serialNumberForm.editText.getText().toString().trim().length() > 0 && visibleToUser) {
                        if (!_lastSN.equalsIgnoreCase(serialNumberForm.editText.getText().toString().trim())) {
                            _lastSN = serialNumberForm.editText.getText().toString().trim();
                            searchClaimHistory(serialNumberForm.editText.getText().toString().trim());
                        }
                    }
                }
            });
        }

        if (modelNumberForm == null) {
            modelNumberForm = _formBuilder.addEditTextField(
                    claimForm,
                    R.string.claim_form_general_model_number,
                    R.string.claim_form_general_model_number,
                    true
            );
            modelNumberForm.validationSubject = fieldChanges;
            modelNumberForm.claim = _claim;
            modelNumberForm.containerFieldName = "unitDetails";
            modelNumberForm.fieldName = "modelNumber";
            modelNumberForm.populateFromClaim();
            modelNumberForm.applyInputType(0, true);
            // textChanges also emits the current text on subscribe, before populateFromClaim, and
            // that empty text returns early. Later edits suggest a model only when the claim has
            // parts, the text is not empty and the stored warranty type contains "unit", which
            // among the mapped types is only unit_exchange.
            com.jakewharton.rxbinding.widget.RxTextView.textChanges(modelNumberForm.editText).subscribe(new Action1<CharSequence>() {
                @Override
                public void call(CharSequence charSequence) {
                    if (_claim == null || _claim.partsDetailsList == null || _claim.partsDetailsList.size() <= 0)
                        return;

                    if (charSequence.toString().isEmpty())
                        return;

                    if (_claim.generalDetails.warrantyType != null && _claim.generalDetails.warrantyType.contains("unit")) {
                        modelNumberSuggestion.onNext(charSequence.toString());
                    }
                }
            });
        }

        ArrayList<String> warrantyOptions = new ArrayList<String>();
        warrantyOptions.addAll(Arrays.asList(getActivity().getResources().getStringArray(R.array.ClaimFormWarrantyType)));

        // The first selection is the label mapped from the claim's stored warranty type, so a
        // reopened claim shows its saved type. mapWarrantyType reads indexes up to 5, so the
        // string array needs at least six entries.
        warrantyLayout = (LinearLayout) _formBuilder.addSpinnerField(
                claimForm,
                R.string.claim_form_general_warranty_type,
                warrantyTypeListener,
                warrantyOptions,
                mapWarrantyType(_claim.generalDetails.warrantyType, warrantyOptions),
                true
        );
        warrantyWarningText = (TextView) warrantyLayout.findViewById(R.id.sp_tv_warning);

        if (authorizationForm == null) {
            authorizationForm = _formBuilder.addEditTextField(
                    claimForm,
                    R.string.claim_form_general_authorization,
                    R.string.claim_form_general_authorization,
                    true
            );
            // Starts hidden; warrantyTypeListener shows it for preauthorization and bulletin.
            authorizationForm.setVisibility(View.GONE);
            authorizationForm.validationSubject = fieldChanges;
            authorizationForm.claim = _claim;
            authorizationForm.containerFieldName = "generalDetails";
            authorizationForm.fieldName = "authorizationNumber";
            authorizationForm.populateFromClaim();
        }

        if (failedDateForm == null) {
            failedDateForm = _formBuilder.addDateField(
                    claimForm,
                    R.string.claim_form_general_failed_date,
                    R.string.claim_form_general_date_hint,
                    true
            );
            failedDateForm.activity = getActivity();
            failedDateForm.validationSubject = fieldChanges;
            failedDateForm.claim = _claim;
            failedDateForm.containerFieldName = "serviceDetails";
            failedDateForm.fieldName = "serviceRequestDate";
            // A missing failure date defaults to the current time formatted as an ISO timestamp.
            // It is written into the claim before the field is populated, so the form and the
            // claim agree; the repair date below does the same, while the install date gets no
            // default.
            if (_claim.serviceDetails.serviceRequestDate == null) {
                Calendar requestDate = Calendar.getInstance();
                _claim.serviceDetails.serviceRequestDate = AppUtils.formatIsoTimestamp(getActivity(), requestDate);
            }
            failedDateForm.populateFromClaim();
        }

        if (repairDateForm == null) {
            repairDateForm = _formBuilder.addDateField(
                    claimForm,
                    R.string.claim_form_general_repair_date,
                    R.string.claim_form_general_date_hint,
                    true
            );
            repairDateForm.activity = getActivity();
            repairDateForm.validationSubject = fieldChanges;
            repairDateForm.claim = _claim;
            repairDateForm.containerFieldName = "serviceDetails";
            repairDateForm.fieldName = "serviceCompleteDate";
            if (_claim.serviceDetails.serviceCompleteDate == null) {
                Calendar requestDate = Calendar.getInstance();
                _claim.serviceDetails.serviceCompleteDate = AppUtils.formatIsoTimestamp(getActivity(), requestDate);
            }
            repairDateForm.populateFromClaim();
        }

        if (installDateForm == null) {
            installDateForm = _formBuilder.addDateField(
                    claimForm,
                    R.string.claim_form_general_install_date,
                    R.string.claim_form_general_date_hint,
                    true
            );
            installDateForm.activity = getActivity();
            installDateForm.validationSubject = fieldChanges;
            installDateForm.claim = _claim;
            installDateForm.containerFieldName = "unitDetails";
            installDateForm.fieldName = "installDate";
            installDateForm.populateFromClaim();
        }

        if (explanationForm == null) {
            explanationForm = _formBuilder.addNumericField(
                    claimForm,
                    R.string.claim_form_general_service_explanation,
                    R.string.claim_form_general_service_explanation,
                    true
            );
            explanationForm.validationSubject = fieldChanges;
            explanationForm.claim = _claim;
            explanationForm.containerFieldName = "serviceDetails";
            explanationForm.fieldName = "serviceExplanation";
            explanationForm.setMinRequiredLength(20);
            // Gaining focus scrolls partsScroll so that the field's scroll marker comes into view,
            // after the 300 ms delay in scrollToView.
            explanationForm.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean haveFocus) {
                    if (haveFocus) {
                        scrollToView(partsScroll, explanationForm, explanationForm.scrollMarker);
                    }
                }
            });
            explanationForm.populateFromClaim();
            // Pushes the length of the populated text so that listeners on lengthSubject start
            // from the loaded explanation rather than from nothing.
            explanationForm.lengthSubject.onNext(explanationForm.editText.getText().length());
        }

        LinearLayout extraFieldsLayoutHolder = (LinearLayout) _root.findViewById(R.id.ll_claim_tab_extra_fields);
        LinearLayout hideShowParts = (LinearLayout) _root.findViewById(R.id.ll_form_parts_show_hide);
        // The fields below go into a collapsible holder toggled by the show/hide row. Of them,
        // only the hold B reason reports to fieldChanges, through its own text listener.
        _formBuilder.setupCollapsibleSection(extraFieldsLayoutHolder, hideShowParts, partsScroll);

        if (referenceNumberForm == null) {
            referenceNumberForm = _formBuilder.addEditTextField(
                    extraFieldsLayoutHolder,
                    R.string.claim_form_general_reference_number_title,
                    R.string.claim_form_general_reference_number_hint,
                    false
            );
            // Optional and given no validationSubject, so it never affects the section state.
            referenceNumberForm.claim = _claim;
            referenceNumberForm.containerFieldName = "generalDetails";
            referenceNumberForm.fieldName = "referenceNumber";
            referenceNumberForm.populateFromClaim();
        }

        // Each switch starts from the claim's current value and its listener writes back, so
        // toggling it updates _claim directly.
        equipmentLayout = (LinearLayout) _formBuilder.addSwitchField(
                extraFieldsLayoutHolder,
                R.string.claim_form_general_competitive_equipment_title,
                equipmentListener,
                _claim.unitDetails.equipment,
                false
        );

        creditCardLayout = (LinearLayout) _formBuilder.addSwitchField(
                extraFieldsLayoutHolder,
                R.string.claim_form_general_credit_card,
                creditCardListener,
                _claim.serviceDetails.isPaidWithCreditCard,
                false
        );

        holdBLayout = (LinearLayout) _formBuilder.addSwitchField(
                extraFieldsLayoutHolder,
                R.string.claim_form_general_holdb,
                holdBListener,
                _claim.generalDetails.holdB,
                false
        );

        if (holdBReasonForm == null) {
            holdBReasonForm = _formBuilder.addNumericField(
                    extraFieldsLayoutHolder,
                    R.string.claim_form_general_holdb_reason,
                    R.string.claim_form_general_holdb_reason,
                    true
            );
            // Visible only while the claim's hold B flag is set, which matches what holdBListener
            // does on each toggle.
            holdBReasonForm.setVisibility(_claim.generalDetails.holdB ? View.VISIBLE : View.GONE);
            holdBReasonForm.claim = _claim;
            holdBReasonForm.containerFieldName = "generalDetails";
            holdBReasonForm.fieldName = "comment";
            // skip(1) drops the emission textChanges makes on subscribe, while the text is still
            // empty, so only later edits write the comment into the claim.
            com.jakewharton.rxbinding.widget.RxTextView.textChanges(holdBReasonForm.editText).skip(1).subscribe(new Action1<CharSequence>() {
                @Override
                public void call(CharSequence charSequence) {
                    _claim.generalDetails.comment = charSequence.toString();
                    // Reports only while hold B is on, under the holdb string that
                    // updateRequiredFields(3) makes required; a non-empty reason counts as filled.
                    if (_claim.generalDetails.holdB) {
                        fieldChanges.onNext(new Pair<>(getString(R.string.claim_form_general_holdb), charSequence.toString().length() > 0));
                    }
                }
            });
            holdBReasonForm.populateFromClaim();
        }

        return _root;
    }

    private void subscribeToModels() {
        // Copies serial, model, owner names, install date and, if present, the install address
        // from the response into the claim. It then refreshes the matching fields and republishes
        // the response.
        claimSubscription = _claimService.entitlementResult.subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                _loadingIndicator.showCurrent();
                final WarrantyResponse result = (WarrantyResponse) o;
                _claim.unitDetails.serialNumber = result.data.serialNum;
                _claim.unitDetails.modelNumber = result.data.model;
                if(result.data.owner.firstName.contains(".")) { // names containing a dot are discarded
                    _claim.customerDetails.firstName = "";
                } else {
                    _claim.customerDetails.firstName = result.data.owner.firstName;
                }

                if(result.data.owner.lastName.contains(".")) { // names containing a dot are discarded
                    _claim.customerDetails.lastName = "";
                } else {
                    _claim.customerDetails.lastName = result.data.owner.lastName;
                }
                _claim.unitDetails.installDate = result.data.installDate;
                // The address is copied only when an install address is present; otherwise the
                // claim keeps its previous address.
                if (result.data.installAddressObject != null) {
                    _claim.customerDetails.address.address1 = result.data.installAddressObject.address1;
                    _claim.customerDetails.address.address2 = result.data.installAddressObject.address2;
                    _claim.customerDetails.address.city = result.data.installAddressObject.city;
                    _claim.customerDetails.address.region = result.data.installAddressObject.region;
                    _claim.customerDetails.address.zipcode = result.data.installAddressObject.postcode;
                    _claim.customerDetails.address.country = result.data.installAddressObject.country;
                }
                // Only these three fields are refreshed; the customer name and address change only
                // in the claim. claimLookupSubject is published after the refresh, so its
                // subscribers see the updated forms.
                serialNumberForm.populateFromClaim();
                modelNumberForm.populateFromClaim();
                installDateForm.populateFromClaim();
                // Notify subscribers about the updated info
                claimLookupSubject.onNext(result);
            }
        });

        lookupSubscription = _claimService.entitlementAuthError.subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                _loadingIndicator.showCurrent();
                // Only the first error's model list is used, and the dialog offers those models
                // for the serial currently in the field.
                List<String> validModels = ((ErrorResponse) o).errors.get(0).meta.models;
                showEntitlementDialog(validModels, serialNumberForm.editText.getText().toString().trim());

            }
        });

        errorSubscription = _claimService.entitlementError.subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                _loadingIndicator.showCurrent();
                // The payload is cast to a String and logged at level 'e'.
                AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log(getLogTag(), 'e', (String) o, true);
            }
        });
    }

    /**
     * Shows a non-cancelable single-choice list with nothing preselected (-1); choosing a model
     * reruns the search with the query from searchClaimHistory plus model_num. Example: serial
     * "X1" and chosen model "M2" send serial_num X1, model_num M2, include claim_history and the
     * standard search type.
     */
    private void showEntitlementDialog(List<String> validModels, final String sn) {
        String popUpTitle = getActivity().getResources().getString(R.string.entitlement_pop_up_title);

        new MaterialDialog.Builder(getActivity())
                .title(popUpTitle)
                .items(validModels)
                .cancelable(false)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        Map<String, String> query = new ArrayMap<>();
                        query.put("manufacturer_id", AppConfig.carrierInfo.first);
                        query.put("serial_num", sn);
                        query.put("include", "claim_history");
                        query.put("model_num", text.toString());
                        query.put("search_type", SearchType.STANDARD.toString());
                        _loadingIndicator.show(getActivity());
                        _claimService.searchEntitlement(query);
                        return true;
                    }
                })
                .show();
    }

    private void unsubscribeFromModels() {
        // Assumes subscribeToModels ran first. The three subscriptions are independent, so their
        // release order does not matter.
        lookupSubscription.unsubscribe();
        errorSubscription.unsubscribe();
        claimSubscription.unsubscribe();
    }

    /**
     * Searches by serial only. The outcome comes back later on entitlementResult,
     * entitlementAuthError or entitlementError, which subscribeToModels handles.
     */
    private void searchClaimHistory(String sn) {
        Map<String, String> query = new ArrayMap<>();
        query.put("manufacturer_id", AppConfig.carrierInfo.first);
        query.put("serial_num", sn);
        query.put("include", "claim_history");
        query.put("search_type", SearchType.STANDARD.toString());
        _loadingIndicator.show(getActivity());
        _claimService.searchEntitlement(query);
    }

    /**
     * Maps a stored API value back to its spinner label, and null falls back to the first option.
     * Example: "bulletin" gives options.get(3), and selecting position 3 maps back to "bulletin"
     * through warrantyTypeForIndex.
     */
    private String mapWarrantyType(String warrantyType, List<String> options) {
        if (warrantyType == null) return options.get(0);
        switch (warrantyType) {
            case "standard": return options.get(0);
            case "preauthorization": return options.get(1);
            case "service_parts": return options.get(2);
            case "bulletin": return options.get(3);
            case "optional_contract": return options.get(4);
            case "unit_exchange": return options.get(5);
            default: return "unknow";
        }
    }

    /**
     * getHitRect gives the child's bounds in parentView's coordinates, which is the space
     * requestChildRectangleOnScreen expects for its child argument. Passing false asks the
     * ScrollView for a smooth scroll rather than an immediate jump.
     */
    private void scrollToView(final ScrollView mainScroll, final LinearLayout parentView, final View childView) {
        // Scroll based on a delay
        final int delay = 300;
        mainScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                Rect descendantTopLeft = new Rect();
                childView.getHitRect(descendantTopLeft);
                mainScroll.requestChildRectangleOnScreen(parentView, descendantTopLeft, false);
            }
        }, delay);
    }
}
