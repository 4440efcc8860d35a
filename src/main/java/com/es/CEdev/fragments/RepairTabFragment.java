/*
 * Drives the repair section of a claim form: it builds the labor, cost, DOA labor, causal-part
 * defect code and furnace fields, and writes user choices back into the shared claim object. Edit
 * text forms and the defect code spinner report each field as a (label, selected) pair on
 * validationSubject. selectionListener folds those pairs into selectedRepairs and publishes EMPTY,
 * INCOMPLETE or COMPLETED for ClaimSection.REPAIR on statusSubject, comparing against
 * requiredRepairs. Defect codes come from ClaimsController: the fragment requests them by part MPN
 * when it becomes visible, and one of two subscribed actions later fills the spinner. The owner
 * must set claim, dataSubject and statusSubject before the views are built or the first validation
 * event arrives.
 */
package com.es.CEdev.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.adapters.TextSpinnerAdapter;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.controller.ClaimsController;
import com.es.CEdev.customViews.EditTextForm;
import com.es.CEdev.enums.ClaimSection;
import com.es.CEdev.enums.ClaimSectionState;
import com.es.CEdev.models.claims.Claim;
import com.es.CEdev.models.claims.WarrantyDefectCode;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.ClaimFormFieldFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * onCreate must run before onCreateView, because onCreateView uses formBuilder and the listeners
 * that onCreate wires up.
 */
public class RepairTabFragment extends BaseFragment {

    private static final String TAG = RepairTabFragment.class.toString();
    public Claim claim; // the claim being edited
    public rx.subjects.PublishSubject<Object> dataSubject; // subject for sending modifications of the claim
    public rx.subjects.PublishSubject<Pair<String, Boolean>> validationSubject = rx.subjects.PublishSubject.create(); // subject receiving the selection changes of the repair fields
    public rx.subjects.PublishSubject<Object> statusSubject; // subject for the status of the section
    /**
     * Seven labor and cost fields that visibilityAction shows or hides together. Their labels are
     * the same strings that updateRequirements adds to or removes from requiredRepairs.
     */
    private EditTextForm laborHoursForm, taxForm, freightForm, weightForm, serviceMaterialsForm,
            travelHoursForm, diagnosticHoursForm;
    /**
     * Spinner rows returned by formBuilder. defectCodeLayout is looked up again later to refill
     * and reselect its spinner.
     */
    private LinearLayout doaLayout, defectCodeLayout, furnaceLocationLayout, furnaceOrientationLayout, furnaceFuelTypeLayout;
    private LinearLayout formContainer;
    private ScrollView partsScrollView;
    /**
     * Each map goes from server value (key) to display label (value), in resource array order.
     * Spinners show the values, and the claim stores the keys.
     */
    private LinkedHashMap<String, String> furnaceLocationMap, furnaceOrientationMap, furnaceFuelTypeMap;
    private HashSet<String> selectedRepairs = new HashSet<>(); // Set of selected repairs keyed on the string name of the repair from strings.xml
    private HashSet<String> requiredRepairs = new HashSet<>(); // Set of repairs required for the section to be complete
    private ClaimsController claimsController;
    /**
     * Stays null until onCreateView sets it. setUserVisibleHint then compares it with the current
     * part MPN to decide whether to restore the stored defect code.
     */
    private String previousPartMpn = null;
    private ClaimFormFieldFactory formBuilder;
    private View rootView;
    /**
     * When true, populateDefectSpinner reselects the claim's stored defect code after it replaces
     * the spinner items.
     */
    private boolean keepSelection = false;
    /**
     * Receives every (label, selected) pair from validationSubject and recomputes the section
     * status each time.
     */
    private rx.functions.Action1 selectionListener = new rx.functions.Action1() {
        @Override
        public void call(Object o) {
            handleSelection((Pair<String, Boolean>) o);
        }

        // A duplicate add or a remove of an absent label leaves the set unchanged. That is why the
        // ("", false) pair from visibilityAction only forces a recompute.
        private void handleSelection(Pair<String, Boolean> selection) {
            if (selection.second) {
                selectedRepairs.add(selection.first);
            } else {
                selectedRepairs.remove(selection.first);
            }
            // Example: with requiredRepairs = {defect code} and selectedRepairs = {defect code,
            // labor}, containsAll is true, so COMPLETED is published. With only {labor},
            // INCOMPLETE is published.
            if (selectedRepairs.size() == 0) {
                statusSubject.onNext(new Pair(ClaimSection.REPAIR, ClaimSectionState.EMPTY));
            } else {
                if (selectedRepairs.containsAll(requiredRepairs)) {
                    statusSubject.onNext(new Pair(ClaimSection.REPAIR, ClaimSectionState.COMPLETED));
                } else {
                    statusSubject.onNext(new Pair(ClaimSection.REPAIR, ClaimSectionState.INCOMPLETE));
                }
            }
        }
    };

    // Shows or hides the labor and cost fields and updates the required repairs accordingly
    public rx.functions.Action1<Boolean> visibilityAction = new rx.functions.Action1() {
        // Called with true to show the fields and require them, or with false to hide them and
        // drop them from the requirements.
        @Override
        public void call(Object o) {
            handleVisibility((Boolean) o);
        }

        private void handleVisibility(Boolean shouldShow) {
            laborHoursForm.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            taxForm.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            freightForm.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            weightForm.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            serviceMaterialsForm.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            travelHoursForm.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            diagnosticHoursForm.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            // Maps the flag onto updateRequirements: true becomes state 1 (add the seven labels)
            // and false becomes state 2 (remove them).
            updateRequirements(shouldShow ? 1 : 2);
            // Triggers a re-evaluation of the section status
            validationSubject.onNext(new Pair("", false));
        }
    };

    // updates the repair selection requirements
    // 0: defect code required, 1: labor and cost fields required, 2: labor and cost fields no longer required
    private void updateRequirements(int state) {
        // Entries are resource strings, so they must equal the labels used when the fields report
        // on validationSubject. Any other state does nothing.
        switch (state) {
            case (0):
                requiredRepairs.add(getResources().getString(R.string.claim_form_repair_defect_code));
                break;
            case (1):
                requiredRepairs.add(getResources().getString(R.string.claim_form_repair_labor));
                requiredRepairs.add(getResources().getString(R.string.claim_form_repair_tax));
                requiredRepairs.add(getResources().getString(R.string.claim_form_repair_freight));
                requiredRepairs.add(getResources().getString(R.string.claim_form_repair_lbs));
                requiredRepairs.add(getResources().getString(R.string.claim_form_repair_service));
                requiredRepairs.add(getResources().getString(R.string.claim_form_repair_drive));
                requiredRepairs.add(getResources().getString(R.string.claim_form_repair_diagnostic));
                break;
            case (2):
                requiredRepairs.remove(getResources().getString(R.string.claim_form_repair_labor));
                requiredRepairs.remove(getResources().getString(R.string.claim_form_repair_tax));
                requiredRepairs.remove(getResources().getString(R.string.claim_form_repair_freight));
                requiredRepairs.remove(getResources().getString(R.string.claim_form_repair_lbs));
                requiredRepairs.remove(getResources().getString(R.string.claim_form_repair_service));
                requiredRepairs.remove(getResources().getString(R.string.claim_form_repair_drive));
                requiredRepairs.remove(getResources().getString(R.string.claim_form_repair_diagnostic));
                break;
            default:
        }
    }

    /**
     * Subscriptions made here last for the fragment's lifetime. The defect code is required from
     * creation on, before any field exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        formBuilder = new ClaimFormFieldFactory(getActivity());
        claimsController = AppServiceLocator.getInstance().getFavoriteService(getActivity());
        // ClaimsController reports results through these two subjects. noCodesAction handles the
        // error path and defectCodesAction handles a returned code list.
        claimsController.defectCodesErrorSubject.subscribe(noCodesAction);
        claimsController.defectCodesSubject.subscribe(defectCodesAction);
        updateRequirements(0);
        // From here on, every field event changes selectedRepairs and publishes a new status on
        // statusSubject.
        validationSubject.subscribe(selectionListener);
    }

    /**
     * Runs on each visibility change and may run before onCreateView. claim must already be set,
     * since it is read without a null check.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // If the part has a replacement MPN request its defect codes, else show the warning text
        boolean mpnExists = claim.partsDetailsList.size() > 0 && claim.partsDetailsList.get(0).replacementPartMpn != null
                && !claim.partsDetailsList.get(0).replacementPartMpn.isEmpty();
        // The warning is updated on both show and hide. It is skipped while defectCodeLayout is
        // still null.
        showDefectWarning(mpnExists);
        if (visible) {
            if (mpnExists) {
                if (getActivity() != null) {
                    // Unit exchange warranties, where warrantyType contains "unit", always request
                    // codes under the fixed key "UnitExchange" instead of the part's own MPN.
                    String partMpn = "UnitExchange";
                    if (!claim.generalDetails.warrantyType.contains("unit")) { // override for unit exchanges
                        partMpn = claim.partsDetailsList.get(0).replacementPartMpn;
                    }
                    // If the part has changed from the previous part set keep selection to false
                    keepSelection = previousPartMpn == null || previousPartMpn.equals(partMpn);
                    // The reply arrives asynchronously through defectCodesSubject or
                    // defectCodesErrorSubject. previousPartMpn is updated right after the request
                    // is made.
                    claimsController.requestDefectCodes(partMpn);
                    previousPartMpn = partMpn;
                }
            } else {
                // With no replacement MPN, the spinner shows only the no-codes entry.
                // previousPartMpn becomes "", so the next MPN request gets keepSelection false.
                previousPartMpn = "";
                ArrayList<String> items = new ArrayList<>();
                items.add(getResources().getString(R.string.claim_form_repair_no_codes));
                populateDefectSpinner(items);
            }
        }
    }

    /**
     * Action that shows the no codes entry in the defect code spinner
     */
    rx.functions.Action1<Object> noCodesAction = new rx.functions.Action1<Object>() {
        // Replaces the spinner items with the single no-codes label and does not restore any
        // earlier selection.
        @Override
        public void call(Object o) {
            ArrayList<String> items = new ArrayList<>();
            items.add(getResources().getString(R.string.claim_form_repair_no_codes));
            Spinner spinner = (Spinner) defectCodeLayout.findViewById(R.id.sp_claim_spinner);
            TextSpinnerAdapter spinnerAdapter = new TextSpinnerAdapter(getActivity(), items);
            spinner.setAdapter(spinnerAdapter);
        }
    };
    /**
     * Action that fills the defect code spinner with the received defect codes
     */
    rx.functions.Action1<Object> defectCodesAction = new rx.functions.Action1<Object>() {
        // A null or empty list yields only the no-codes entry. Otherwise a prompt comes first,
        // followed by one "code | description" entry per code.
        @Override
        public void call(Object defectCodes) {
            List<WarrantyDefectCode.WarrantyDefectCodeData> warrantyDefectCodes = (List<WarrantyDefectCode.WarrantyDefectCodeData>) defectCodes;
            ArrayList<String> items = new ArrayList<>();
            if (warrantyDefectCodes != null && warrantyDefectCodes.size() > 0) {
                // When the fragment is detached, the prompt entry becomes "".
                items.add(getActivity() != null ? getResources().getString(R.string.claim_form_repair_select_defect_code) : "");
                for (WarrantyDefectCode.WarrantyDefectCodeData data : warrantyDefectCodes) {
                    items.add(data.defectCode + " | " + data.defectDescription);
                }
            } else {
                items.add(getResources().getString(R.string.claim_form_repair_no_codes));
            }
            populateDefectSpinner(items);
        }
    };

    /**
     * Populates the defect spinner
     *
     * @param items the entries of the defect code spinner
     */
    private void populateDefectSpinner(ArrayList<String> items) {
        // Setting a new adapter resets the spinner to position 0 before any selection is restored.
        Spinner defectCodeSpinner = (Spinner) defectCodeLayout.findViewById(R.id.sp_claim_spinner);
        TextSpinnerAdapter spinnerAdapter = new TextSpinnerAdapter(getActivity(), items);
        defectCodeSpinner.setAdapter(spinnerAdapter);
        // Example: if the stored code is "A12" and the items are [prompt, "A12 | Leak"],
        // findDefectIndex returns 1. If no stored code exists, the key is "" and position 0 (the
        // prompt) stays selected.
        if (keepSelection) {
            String causalPartDefectCode = (claim.serviceDetails.causalPartDefectCode != null && !claim.serviceDetails.causalPartDefectCode.isEmpty())
                    ? claim.serviceDetails.causalPartDefectCode : "";
            defectCodeSpinner.setSelection(findDefectIndex(causalPartDefectCode, items));
        }
    }

    /**
     * Returns the defect code's index
     *
     * @param key   the code, used as the primary label
     * @param items the items that need to match the primary label in the list to return an index
     * @return the index if found else 0
     */
    private int findDefectIndex(String key, ArrayList<String> items) {
        // An entry matches when it equals the key or its code part before " | " equals the key.
        // "" matches no code and returns 0.
        for (int index = 0; index < items.size(); index++) {
            // The " | " suffix check makes "A1" match "A1 | x" but not "A12 | y".
            if (items.get(index).equals(key) || items.get(index).startsWith(key + " | ")) {
                return index;
            }
        }
        // Position 0 is the prompt or the no-codes entry, so an unmatched code falls back to it.
        return 0;
    }

    /**
     * Shows/hides the warning underneath the defect field depending on whether the part has a replacement MPN
     * @param replacementPartMpnExists true or false determines if the defect code warning is off or on
     */
    private void showDefectWarning(boolean replacementPartMpnExists) {
        // This null check lets setUserVisibleHint call the method before the views exist.
        if (defectCodeLayout != null) {
            TextView warningTvw = defectCodeLayout.findViewById(R.id.sp_tv_warning);
            if (!replacementPartMpnExists) {
                warningTvw.setText(getActivity().getResources().getString(R.string.claim_form_repair_defect_code_warning_message));
                warningTvw.setVisibility(View.VISIBLE);
            } else {
                warningTvw.setText("");
                warningTvw.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Views are rebuilt from claim each time this runs, so field values come from the claim and
     * not from earlier views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        // Assigned before any field is added, so fields created through formBuilder below get the
        // current dataSubject.
        formBuilder.fieldBinder = dataSubject;
        partsScrollView = (ScrollView) rootView.findViewById(R.id.ll_claim_parts_tab_scroll);
        formContainer = (LinearLayout) rootView.findViewById(R.id.ll_claim_tab_container);
        // DOA Labor Spinner
        ArrayList<String> items = new ArrayList<>();
        // The order of ClaimFormDoaLabor must match the indexes used in getDoaLaborItem and
        // getRepairCategoryKey.
        items.addAll(Arrays.asList(getActivity().getResources().getStringArray(R.array.ClaimFormDoaLabor)));
        // If no repair category is stored, "" is passed as the selection for the DOA spinner.
        String doaLabor = claim.serviceDetails.repairCategory != null ? getDoaLaborItem(claim.serviceDetails.repairCategory, items) : "";
        doaLayout = (LinearLayout) formBuilder.addSpinnerField(formContainer, R.string.claim_form_repair_doa, repairCategoryListener, items, doaLabor, true);
        // Causal Part Defect Code Spinner
        items = new ArrayList<>();
        String defectCode = claim.serviceDetails.causalPartDefectCode != null && !claim.serviceDetails.causalPartDefectCode.isEmpty() ? claim.serviceDetails.causalPartDefectCode : getResources().getString(R.string.claim_form_repair_no_codes);
        items.add(defectCode);
        // Starts with one entry: the stored code, or the no-codes label. setUserVisibleHint later
        // replaces it with the fetched list.
        defectCodeLayout = (LinearLayout) formBuilder.addSpinnerField(formContainer, R.string.claim_form_repair_defect_code, defectCodeListener, items, null, true);
        // A missing part or MPN gives "", which makes the first request after a part is added run
        // with keepSelection false.
        previousPartMpn = claim.partsDetailsList.size() > 0 && claim.partsDetailsList.get(0).replacementPartMpn != null
                ? claim.partsDetailsList.get(0).replacementPartMpn : "";
        // Each form is rebuilt in the new container on every onCreateView.
        laborHoursForm = taxForm = freightForm = weightForm = serviceMaterialsForm = travelHoursForm = diagnosticHoursForm = null;
        // Each form gets the shared validationSubject and the field names that populateFromClaim
        // uses to read its initial value from the claim.
        if (laborHoursForm == null) {
            laborHoursForm = formBuilder.addEditTextField(formContainer, R.string.claim_form_repair_labor, R.string.claim_form_repair_labor, true);
            laborHoursForm.validationSubject = validationSubject;
            laborHoursForm.claim = claim;
            laborHoursForm.containerFieldName = "generalDetails";
            laborHoursForm.fieldName = "laborHours";
            laborHoursForm.populateFromClaim();
            laborHoursForm.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        if (taxForm == null) {
            taxForm = formBuilder.addEditTextField(formContainer, R.string.claim_form_repair_tax, R.string.claim_form_repair_tax, true);
            taxForm.validationSubject = validationSubject;
            taxForm.claim = claim;
            taxForm.containerFieldName = "generalDetails";
            taxForm.fieldName = "localTaxAmount";
            taxForm.populateFromClaim();
        }
        if (freightForm == null) {
            freightForm = formBuilder.addEditTextField(formContainer, R.string.claim_form_repair_freight, R.string.claim_form_repair_freight, true);
            freightForm.validationSubject = validationSubject;
            freightForm.claim = claim;
            freightForm.containerFieldName = "generalDetails";
            freightForm.fieldName = "freightAmount";
            freightForm.populateFromClaim();
            freightForm.applyInputType(3, false);
        }
        if (weightForm == null) {
            weightForm = formBuilder.addEditTextField(formContainer, R.string.claim_form_repair_lbs, R.string.claim_form_repair_lbs, true);
            weightForm.validationSubject = validationSubject;
            weightForm.claim = claim;
            weightForm.containerFieldName = "generalDetails";
            weightForm.fieldName = "weight";
            weightForm.populateFromClaim();
            weightForm.applyInputType(InputType.TYPE_CLASS_NUMBER, false);
        }
        if (serviceMaterialsForm == null) {
            serviceMaterialsForm = formBuilder.addEditTextField(formContainer, R.string.claim_form_repair_service, R.string.claim_form_repair_service, true);
            serviceMaterialsForm.validationSubject = validationSubject;
            serviceMaterialsForm.claim = claim;
            serviceMaterialsForm.containerFieldName = "serviceDetails";
            serviceMaterialsForm.fieldName = "serviceMaterials";
            serviceMaterialsForm.populateFromClaim();
        }
        if (travelHoursForm == null) {
            travelHoursForm = formBuilder.addEditTextField(formContainer, R.string.claim_form_repair_drive, R.string.claim_form_repair_drive, true);
            travelHoursForm.validationSubject = validationSubject;
            travelHoursForm.claim = claim;
            travelHoursForm.containerFieldName = "serviceDetails";
            travelHoursForm.fieldName = "travelHours";
            travelHoursForm.populateFromClaim();
            travelHoursForm.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        if (diagnosticHoursForm == null) {
            diagnosticHoursForm = formBuilder.addEditTextField(formContainer, R.string.claim_form_repair_diagnostic, R.string.claim_form_repair_diagnostic, true);
            diagnosticHoursForm.validationSubject = validationSubject;
            diagnosticHoursForm.claim = claim;
            diagnosticHoursForm.containerFieldName = "serviceDetails";
            diagnosticHoursForm.fieldName = "diagnosticHours";
            diagnosticHoursForm.populateFromClaim();
            diagnosticHoursForm.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        // Collapsible extra fields
        LinearLayout showButton = (LinearLayout) rootView.findViewById(R.id.ll_form_parts_show_hide);
        LinearLayout extraFormContainer = (LinearLayout) rootView.findViewById(R.id.ll_claim_tab_extra_fields);
        formBuilder.setupCollapsibleSection(extraFormContainer, showButton, partsScrollView);
        showButton.setVisibility(View.VISIBLE);
        // Furnace Location Spinner
        initFurnaceLocations();
        // The spinner shows the display labels in map order. The stored server value is converted
        // back to its label for the initial selection.
        items = new ArrayList<>(furnaceLocationMap.values());
        // If the stored value is not a key in the map, get returns null, and null is passed as the
        // selection.
        String furnaceLocation = claim.furnaceDetails.furnaceLocation != null && !claim.furnaceDetails.furnaceLocation.isEmpty() ? furnaceLocationMap.get(claim.furnaceDetails.furnaceLocation) : "";
        furnaceLocationLayout = (LinearLayout) formBuilder.addSpinnerField(extraFormContainer, R.string.claim_form_furnace_location, furnaceLocationListener, items, furnaceLocation, false);
        // Furnace Orientation Spinner
        initFurnaceOrientations();
        items = new ArrayList<>(furnaceOrientationMap.values());
        String furnaceOrientation = claim.furnaceDetails.furnaceOrientation != null && !claim.furnaceDetails.furnaceOrientation.isEmpty() ? furnaceOrientationMap.get(claim.furnaceDetails.furnaceOrientation) : "";
        furnaceOrientationLayout = (LinearLayout) formBuilder.addSpinnerField(extraFormContainer, R.string.claim_form_furnace_orientation, furnaceOrientationListener, items, furnaceOrientation, false);
        // Furnace Fuel Type Spinner
        initFurnaceFuelTypes();
        items = new ArrayList<>(furnaceFuelTypeMap.values());
        String furnaceFuelType = claim.furnaceDetails.furnaceFuelType != null && !claim.furnaceDetails.furnaceFuelType.isEmpty() ? furnaceFuelTypeMap.get(claim.furnaceDetails.furnaceFuelType) : "";
        furnaceFuelTypeLayout = (LinearLayout) formBuilder.addSpinnerField(extraFormContainer, R.string.claim_form_furnace_fuel_type, furnaceFuelTypeListener, items, furnaceFuelType, false);
        return rootView;
    }

    /**
     * Repair category listener
     */
    private AdapterView.OnItemSelectedListener repairCategoryListener = new AdapterView.OnItemSelectedListener() {
        // The position is turned into a server value. Positions outside 0 to 7 store "".
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            claim.serviceDetails.repairCategory = getRepairCategoryKey(position);
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Nothing to do
        }
    };

    /**
     * Defect code spinner selection
     */
    private AdapterView.OnItemSelectedListener defectCodeListener = new AdapterView.OnItemSelectedListener() {
        // The view is type-checked before it is read. The chosen text passes through
        // AppUtils.getPrimaryLabel before validation.
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (view instanceof TextView) {
                TextView textview = (TextView) view;
                String defectCode = AppUtils.getPrimaryLabel(textview.getText().toString());
                // Placeholder entries store null, so the claim never holds the prompt or the
                // no-codes text as a code.
                claim.serviceDetails.causalPartDefectCode = isValidDefectCode(defectCode) ? defectCode : null;
                // Adds or removes the defect code label in selectedRepairs, which completes or
                // undoes the requirement set by updateRequirements(0).
                validationSubject.onNext(new Pair<>(getString(R.string.claim_form_repair_defect_code), isValidDefectCode(defectCode)));
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Nothing to do
        }
    };

    /**
     * Furnace Location Listener
     */
    private AdapterView.OnItemSelectedListener furnaceLocationListener = new AdapterView.OnItemSelectedListener() {
        // Reverse lookup from display label to server key. The orientation and fuel type listeners
        // below follow the same pattern.
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            TextView textview = (TextView) view;
            String value = textview.getText().toString();
            // Choosing the "no value" label clears the field to null. A label missing from the map
            // also stores null, via findKeyByValue.
            if (!value.equals(getResources().getString(R.string.claim_form_no_furnace_location_value))) {
                String key = findKeyByValue(furnaceLocationMap, value);
                claim.furnaceDetails.furnaceLocation = key;
            } else {
                claim.furnaceDetails.furnaceLocation = null;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Nothing to do
        }
    };

    /**
     * Furnace Orientation Listener
     */
    private AdapterView.OnItemSelectedListener furnaceOrientationListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            TextView textview = (TextView) view;
            String value = textview.getText().toString();
            if (!value.equals(getResources().getString(R.string.claim_form_no_furnace_orientation_value))) {
                String key = findKeyByValue(furnaceOrientationMap, value);
                claim.furnaceDetails.furnaceOrientation = key;
            } else {
                claim.furnaceDetails.furnaceOrientation = null;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Nothing to do
        }
    };

    /**
     * Furnace Fuel Type Listener
     */
    private AdapterView.OnItemSelectedListener furnaceFuelTypeListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            TextView textview = (TextView) view;
            String value = textview.getText().toString();
            if (!value.equals(getResources().getString(R.string.claim_form_no_furnace_fuel_type_value))) {
                String key = findKeyByValue(furnaceFuelTypeMap, value);
                claim.furnaceDetails.furnaceFuelType = key;
            } else {
                claim.furnaceDetails.furnaceFuelType = null;
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Nothing to do
        }
    };

    /**
     * Init Furnace Locations
     */
    private void initFurnaceLocations() {
        // Pairs the display labels with their server values by index. Both arrays must have the
        // same order, and the server array must be at least as long as the label array.
        furnaceLocationMap = new LinkedHashMap<>();
        ArrayList<String> locationKeyList = new ArrayList<>();
        locationKeyList.addAll(Arrays.asList(getActivity().getResources().getStringArray(R.array.ClaimFormFurnaceLocation)));
        ArrayList<String> locationValueList = new ArrayList<>();
        locationValueList.addAll(Arrays.asList(getActivity().getResources().getStringArray(R.array.ClaimFormFurnaceLocationServerValues)));
        furnaceLocationMap = fillMap(furnaceLocationMap, locationValueList, locationKeyList);
    }

    /**
     * Init Furnace Orientation
     */
    private void initFurnaceOrientations() {
        furnaceOrientationMap = new LinkedHashMap<>();
        ArrayList<String> orientationKeyList = new ArrayList<>();
        orientationKeyList.addAll(Arrays.asList(getActivity().getResources().getStringArray(R.array.ClaimFormFurnaceOrientation)));
        ArrayList<String> orientationValueList = new ArrayList<>();
        orientationValueList.addAll(Arrays.asList(getActivity().getResources().getStringArray(R.array.ClaimFormFurnaceOrientationServerValues)));
        furnaceOrientationMap = fillMap(furnaceOrientationMap, orientationValueList, orientationKeyList);
    }

    /**
     * Init Furnace Fuel Types
     */
    private void initFurnaceFuelTypes() {
        furnaceFuelTypeMap = new LinkedHashMap<>();
        ArrayList<String> fuelTypeKeyList = new ArrayList<>();
        fuelTypeKeyList.addAll(Arrays.asList(getActivity().getResources().getStringArray(R.array.ClaimFormFurnaceFuelType)));
        ArrayList<String> fuelTypeValueList = new ArrayList<>();
        fuelTypeValueList.addAll(Arrays.asList(getActivity().getResources().getStringArray(R.array.ClaimFormFurnaceFuelTypeServerValues)));
        furnaceFuelTypeMap = fillMap(furnaceFuelTypeMap, fuelTypeValueList, fuelTypeKeyList);
    }

    /**
     * Loops over valuesToPut.size() and pairs index i of each list. Example: keys ["basement"]
     * with valuesToPut ["Basement"] gives {basement=Basement}. A repeated key keeps its first
     * position but takes the later value.
     */
    private LinkedHashMap<String, String> fillMap(LinkedHashMap<String, String> map, ArrayList<String> keys, ArrayList<String> valuesToPut) {
        for (int i = 0; i < valuesToPut.size(); i++) {
            map.put(keys.get(i), valuesToPut.get(i));
        }
        return map;
    }

    /**
     * Find a key by its value
     *
     * @param map
     * @param value
     * @return the associated key
     */
    public String findKeyByValue(Map<String, String> map, String value) {
        // Linear scan in insertion order, returning the first key whose value equals the given
        // one.
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (entry.getValue().equals(value)) {
                return entry.getKey();
            }
        }
        // Returned when no label matches; callers store this null straight into the claim.
        return null;
    }

    /**
     * Retrieve the DOA labor item that matches the server value
     * <p>
     * key index # : key value
     * 0 : no_doa_labor
     * 1 : doa_minor_component
     * 2 : doa_compressor_ac_hp_spp_1_to_5_tons
     * 3 : doa_primary_heat_exchanger
     * 4 : doa_secondary_heat_exchanger
     * 5 : doa_leak_repair_tubing
     * 6 : doa_leak_repair_valves
     * 7 : doa_leak_repair_coil_1_to_5_tons
     *
     * @param doa_labor_value
     * @param items
     * @return "unknow" if not found | the item based on key
     */
    private String getDoaLaborItem(String doa_labor_value, List<String> items) {
        // Inverse of getRepairCategoryKey. Example: "doa_leak_repair_tubing" returns items.get(5),
        // the sixth label of ClaimFormDoaLabor.
        switch (doa_labor_value) {
            case "no_doa_labor":
                return items.get(0);
            case "doa_minor_component":
                return items.get(1);
            case "doa_compressor_ac_hp_spp_1_to_5_tons":
                return items.get(2);
            case "doa_primary_heat_exchanger":
                return items.get(3);
            case "doa_secondary_heat_exchanger":
                return items.get(4);
            case "doa_leak_repair_tubing":
                return items.get(5);
            case "doa_leak_repair_valves":
                return items.get(6);
            case "doa_leak_repair_coil_1_to_5_tons":
                return items.get(7);
            default:
                // An unrecognised server value yields this literal, which is then passed as the
                // spinner selection.
                return "unknow";
        }
    }

    /**
     * Is this defect code valid
     *
     * @param defectCode
     * @return true if valid otherwise false
     */
    private boolean isValidDefectCode(String defectCode) {
        // Both placeholder labels (no codes, select a code) count as invalid. Any other text
        // counts as valid.
        return !defectCode.equals(getResources().getString(R.string.claim_form_repair_no_codes)) && !defectCode.equals(getResources().getString(R.string.claim_form_repair_select_defect_code));
    }

    /**
     * Translates the selected position to the server value
     *
     * @return the DOA repair category name
     */
    private String getRepairCategoryKey(int category_key) {
        // Any unmatched position falls through the default and returns this empty string.
        String doaLabor = "";
        switch (category_key) {
            case 0:
                doaLabor = "no_doa_labor";
                break;
            case 1:
                doaLabor = "doa_minor_component";
                break;
            case 2:
                doaLabor = "doa_compressor_ac_hp_spp_1_to_5_tons";
                break;
            case 3:
                doaLabor = "doa_primary_heat_exchanger";
                break;
            case 4:
                doaLabor = "doa_secondary_heat_exchanger";
                break;
            case 5:
                doaLabor = "doa_leak_repair_tubing";
                break;
            case 6:
                doaLabor = "doa_leak_repair_valves";
                break;
            case 7:
                doaLabor = "doa_leak_repair_coil_1_to_5_tons";
                break;
            default:
                break;
        }
        return doaLabor;
    }


    @Override
    protected int getLayoutId() {
        // The layout must contain the scroll view, the tab container, the show/hide row and the
        // extra fields container looked up in onCreateView.
        return R.layout.claim_fragment_tab;
    }
}
