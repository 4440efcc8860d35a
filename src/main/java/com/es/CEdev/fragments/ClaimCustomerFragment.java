/*
 * Builds the customer section of a claim form and reports how complete it is. The caller sets the
 * public claim, changeSubject and stateSubject fields; onCreateView reads claim and changeSubject,
 * so they must be set before the view is created. onCreateView uses ClaimFormFieldFactory to add
 * spinners, a switch and EditTextForm fields, each bound to a property inside
 * claim.customerDetails. The fields and the application-type and state spinners push (label,
 * valid) pairs into validitySubject. fieldChangeListener keeps the set of labels reported valid,
 * compares it with requiredFields, and emits EMPTY, INCOMPLETE or COMPLETED for
 * ClaimSection.CUSTOMER on stateSubject. Choosing the commercial application type shows the
 * company name, makes it required, and announces this on companyVisibleSubject.
 */
package com.es.CEdev.fragments;

import android.os.Bundle;
import android.text.InputType;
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

import com.es.Baker.R;
import com.es.CEdev.adapters.TextSpinnerAdapter;
import com.es.CEdev.customViews.EditTextForm;
import com.es.CEdev.enums.ClaimSection;
import com.es.CEdev.enums.ClaimSectionState;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.claims.Claim;
import com.es.CEdev.models.claims.Country;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.ClaimFormFieldFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class ClaimCustomerFragment extends BaseFragment {
    private static final String TAG = ClaimCustomerFragment.class.toString();
    private View rootView;
    private ScrollView scrollView;

    /**
     * Receives a Pair of ClaimSection.CUSTOMER and a ClaimSectionState after every validity event,
     * so it must be assigned before the first field reports.
     */
    public rx.subjects.PublishSubject<Object> stateSubject;
    public Claim claim;
    /**
     * Handed to formBuilder.fieldBinder at the start of onCreateView, before any field is built.
     */
    public rx.subjects.PublishSubject<Object> changeSubject;
    /**
     * Emits true when the company name field is shown and false when it is hidden, once for every
     * application-type selection.
     */
    public rx.subjects.PublishSubject<Boolean> companyVisibleSubject = rx.subjects.PublishSubject.create();

    private LinearLayout applicationTypeLayout;
    private LinearLayout ownerLayout;
    private Spinner countrySpinner;
    private Spinner stateSpinner;
    private ClaimFormFieldFactory formBuilder;

    private EditTextForm companyNameField;
    private EditTextForm firstNameField;
    private EditTextForm lastNameField;
    private EditTextForm address1Field;
    private EditTextForm address2Field;
    private EditTextForm cityField;
    private EditTextForm zipField;
    private EditTextForm emailField;
    private EditTextForm phoneField;

    /**
     * The state table for the selected country. It starts at index 0 and is replaced by loadStates
     * on each country selection.
     */
    private Country country;
    rx.subjects.PublishSubject<Pair<String, Boolean>> validitySubject = rx.subjects.PublishSubject.create();
    /**
     * Holds the labels most recently reported valid. Because it is a set, repeated true reports
     * for one label count once, and removing a label that is not present has no effect.
     */
    private HashSet<String> completedFields = new HashSet<String>();
    private HashSet<String> requiredFields = new HashSet<String>();

    private rx.functions.Action1 fieldChangeListener = new rx.functions.Action1() {
        @Override
        public void call(Object o) {
            updateCompletion((Pair<String,Boolean>)o);
        }

        // The EMPTY check comes first and counts any valid field, including optional ones. For
        // example, if only the email is filled, the set is {email}: it is not empty but lacks the
        // required labels, so the state is INCOMPLETE rather than EMPTY. The state becomes
        // COMPLETED once every label in requiredFields is present, whatever optional labels are
        // also there.
        public void updateCompletion(Pair<String,Boolean> fieldState) {
            if (fieldState.second) {
                completedFields.add(fieldState.first);
            } else {
                completedFields.remove(fieldState.first);
            }

            if (completedFields.size() == 0) {
                stateSubject.onNext(new Pair<>(ClaimSection.CUSTOMER, ClaimSectionState.EMPTY));
            } else if (completedFields.containsAll(requiredFields)) {
                stateSubject.onNext(new Pair<>(ClaimSection.CUSTOMER, ClaimSectionState.COMPLETED));
            } else {
                stateSubject.onNext((new Pair<>(ClaimSection.CUSTOMER, ClaimSectionState.INCOMPLETE)));
            }
        }
    };

    // 0: base required fields, 1: company name required, 2: company name not required
    private void updateRequiredFields(int status) {
        // Case 0 adds the seven base labels without clearing the set. Cases 1 and 2 only add or
        // remove the company name label, and any other value changes nothing. The keys are the
        // label strings from resources, the same strings the spinners use when they report.
        switch (status) {
            case 0:
                requiredFields.add(getResources().getString(R.string.claim_form_customer_application));
                requiredFields.add(getResources().getString(R.string.claim_form_customer_first_name));
                requiredFields.add(getResources().getString(R.string.claim_form_customer_last_name));
                requiredFields.add(getResources().getString(R.string.claim_form_customer_address_line1));
                requiredFields.add(getResources().getString(R.string.claim_form_customer_address_city));
                requiredFields.add(getResources().getString(R.string.claim_form_customer_address_zip));
                requiredFields.add(getResources().getString(R.string.claim_form_customer_address_state));
                break;
            case 1:
                requiredFields.add(getResources().getString(R.string.claim_form_customer_company_name));
                break;
            case 2:
                requiredFields.remove(getResources().getString(R.string.claim_form_customer_company_name));
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A country is needed here, before any spinner selection, so that stateIndex has a table
        // to read.
        country = new Country(getActivity(), 0);

        formBuilder = new ClaimFormFieldFactory(getActivity());
        // The required labels are in place before the listener subscribes, so the first validity
        // event is judged against the full base rules.
        updateRequiredFields(0);
        validitySubject.subscribe(fieldChangeListener);
    }
    /**
     * Writes straight into the claim and sends no validity pair, so the switch never affects the
     * section's completion state.
     */
    private CompoundButton.OnCheckedChangeListener ownerListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
            claim.customerDetails.isOriginalOwner = checked;
        }
    };

    private AdapterView.OnItemSelectedListener applicationTypeListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Position 2 is the commercial option, the same position that applicationTypeKey maps
            // to other_commercial_application. The field is animated to firstNameField's current
            // height to show it, and to a height of 0 to hide it.
            if (i == 2) {
                updateRequiredFields(1);
                companyNameField.setVisibility(View.VISIBLE);
                AppUtils.animateHeight(companyNameField, firstNameField.getHeight());
                companyVisibleSubject.onNext(true);
            } else {
                updateRequiredFields(2);
                AppUtils.animateHeight(companyNameField, 0);
                companyVisibleSubject.onNext(false);
            }
            // applicationTypeKey turns position 0 into null, and position 0 is also reported
            // invalid on the next line. For example, position 3 stores
            // other_residential_application, drops the company name requirement, and marks the
            // application type valid.
            claim.generalDetails.applicationType = applicationTypeKey(i);
            // This pair is sent after requiredFields has changed, which makes the company name
            // rule take effect in the state emitted right away.
            validitySubject.onNext(new Pair<>(getResources().getString(R.string.claim_form_customer_application), (i == 0 ? false: true)));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {}
    };

    private AdapterView.OnItemSelectedListener countryListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // States are loaded first, so country.toString() on the next line reflects the new
            // selection.
            loadStates(i);

            // The zip is cleared only when the new country differs, ignoring case, from the one
            // stored in the claim, so selecting the same country again keeps it.
            if (!country.toString().equalsIgnoreCase(claim.customerDetails.address.country)) {
                zipField.setText("");
            }
            claim.customerDetails.address.country = country.toString();
            // This runs after loadStates has set the new adapter. It selects the stored region's
            // position, or 0 if no region is stored.
            stateSpinner.setSelection(claim.customerDetails.address.region != null && !claim.customerDetails.address.region.isEmpty() ? stateIndex() : 0);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {}
    };

    private AdapterView.OnItemSelectedListener stateListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // The selected view can be null, so the region is updated only when there is a label
            // to read. The stored region is the value that the state table maps that label to.
            if (view != null) {
                claim.customerDetails.address.region = country.states.get(((TextView) view).getText().toString());
            }
            // Position 0 counts as no state chosen and is reported invalid.
            validitySubject.onNext(new Pair<>(getResources().getString(R.string.claim_form_customer_address_state), (i == 0 ? false: true)));
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {}
    };

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = layoutInflater.inflate(getLayoutId(), container, false);
        // Text fields belong to the previous view, if any, and are built again for this one.
        companyNameField = firstNameField = lastNameField = address1Field = address2Field = null;
        cityField = zipField = emailField = phoneField = null;

        // Assigned before any field is created, so every field the factory builds below sees this
        // binder.
        formBuilder.fieldBinder = changeSubject;

        scrollView = (ScrollView)rootView.findViewById(R.id.ll_claim_parts_tab_scroll);
        LinearLayout globalContainer = (LinearLayout)rootView.findViewById(R.id.ll_claim_tab_container);

        // Application Type
        ArrayList<String> applications = new ArrayList<>();
        applications.addAll(Arrays.asList(getActivity().getResources().getStringArray(R.array.ClaimFormApplicationType)));
        // The stored application key is turned back into its label so the spinner can preselect
        // it. A null key passes null.
        applicationTypeLayout = (LinearLayout)formBuilder.addSpinnerField(globalContainer, R.string.claim_form_customer_application, applicationTypeListener, applications, applicationTypeLabel(claim.generalDetails.applicationType, applications), true);

        //  Company Name
        if (companyNameField == null) {
            companyNameField = formBuilder.addEditTextField(globalContainer, R.string.claim_form_customer_company_name, R.string.claim_form_customer_company_name, true);
            companyNameField.setVisibility(View.GONE);

            // Each field is wired the same way: validitySubject for completion tracking, then the
            // claim plus container and field names. populateFromClaim is called last because it
            // reads these values to fill the text.
            companyNameField.validationSubject = validitySubject;
            companyNameField.claim = claim;
            companyNameField.containerFieldName = "customerDetails";
            companyNameField.fieldName = "companyName";
            companyNameField.populateFromClaim();
        }

        // First Name
        if (firstNameField == null) {
            firstNameField = formBuilder.addEditTextField(globalContainer, R.string.claim_form_customer_first_name, R.string.claim_form_customer_first_name, true);

            firstNameField.validationSubject = validitySubject;
            firstNameField.claim = claim;
            firstNameField.containerFieldName = "customerDetails";
            firstNameField.fieldName = "firstName";
            firstNameField.populateFromClaim();
        }

        // Last Name
        if (lastNameField == null) {
            lastNameField = formBuilder.addEditTextField(globalContainer, R.string.claim_form_customer_last_name, R.string.claim_form_customer_last_name, true);

            lastNameField.validationSubject = validitySubject;
            lastNameField.claim = claim;
            lastNameField.containerFieldName = "customerDetails";
            lastNameField.fieldName = "lastName";
            lastNameField.populateFromClaim();
        }

        // Original Owner
        ownerLayout = (LinearLayout)formBuilder.addSwitchField(globalContainer, R.string.claim_form_customer_original_owner, ownerListener, claim.customerDetails.isOriginalOwner, true);
        // The cast works because the switch row sits in the LinearLayout container. The wider top
        // margin is applied only after the row has been added.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)ownerLayout.getLayoutParams();
        layoutParams.topMargin = (int)getActivity().getResources().getDimension(R.dimen.margin_xlarge);
        ownerLayout.setLayoutParams(layoutParams);


        // Address 1
        if (address1Field == null) {
            address1Field = formBuilder.addEditTextField(globalContainer, R.string.claim_form_customer_address_line1, R.string.claim_form_customer_address_line1, true);

            address1Field.validationSubject = validitySubject;
            address1Field.claim = claim;
            address1Field.containerFieldName = "customerDetails";
            address1Field.fieldName = "address";
            // For address fields, addressFieldName picks the property inside
            // customerDetails.address that the field reads and writes.
            address1Field.addressFieldName = "address1";
            address1Field.populateFromClaim();
        }

        // Address 2
        if (address2Field == null) {
            address2Field = formBuilder.addEditTextField(globalContainer, R.string.claim_form_customer_address_line2, R.string.claim_form_customer_address_line2, false);

            address2Field.validationSubject = validitySubject;
            address2Field.claim = claim;
            address2Field.containerFieldName = "customerDetails";
            address2Field.fieldName = "address";
            address2Field.addressFieldName = "address2";
            address2Field.populateFromClaim();

        }

        // City
        if (cityField == null) {
            cityField = formBuilder.addEditTextField(globalContainer, R.string.claim_form_customer_address_city, R.string.claim_form_customer_address_city, true);

            cityField.validationSubject = validitySubject;
            cityField.claim = claim;
            cityField.containerFieldName = "customerDetails";
            cityField.fieldName = "address";
            cityField.addressFieldName = "city";
            cityField.populateFromClaim();
        }

        // Country
        ArrayList<String> countries = new ArrayList<>();
        countries.addAll(Arrays.asList(getActivity().getResources().getStringArray(R.array.ClaimFormCountry)));
        // The country listener reads zipField and stateSpinner, which are created further down. It
        // depends on the spinner reporting its selection after this method has built them.
        LinearLayout countryContainer = (LinearLayout) formBuilder.addSpinnerField(globalContainer, R.string.claim_form_customer_address_country, countryListener, countries, null, true);
        countrySpinner = (Spinner)countryContainer.findViewById(R.id.sp_claim_spinner);
        // countryIndex maps "US" to position 0 and any other stored country to position 1.
        countrySpinner.setSelection(claim.customerDetails.address.country != null && !claim.customerDetails.address.country.isEmpty() ? countryIndex() : 0);

        // Zip
        if (zipField == null) {
            zipField = formBuilder.addEditTextField(globalContainer, R.string.claim_form_customer_address_zip, R.string.claim_form_customer_address_zip, true);

            zipField.validationSubject = validitySubject;
            zipField.claim = claim;
            zipField.containerFieldName = "customerDetails";
            zipField.fieldName = "address";
            zipField.addressFieldName = "zipcode";
            zipField.populateFromClaim();
        }

        // State
        LinearLayout stateContainer = (LinearLayout) formBuilder.addSpinnerField(globalContainer, R.string.claim_form_customer_address_state, stateListener, new ArrayList<String>(), null, true);
        stateSpinner = (Spinner)stateContainer.findViewById(R.id.sp_claim_spinner);

        // Collapsible container
        LinearLayout collapsibleContainer = (LinearLayout)rootView.findViewById(R.id.ll_claim_tab_extra_fields);
        LinearLayout tappableContainer = (LinearLayout)rootView.findViewById(R.id.ll_form_parts_show_hide);
        // The email and phone fields below go into this collapsible section, and both are
        // optional.
        formBuilder.setupCollapsibleSection(collapsibleContainer, tappableContainer, scrollView);

        // Email
        if (emailField == null) {
            emailField = formBuilder.addEditTextField(collapsibleContainer, R.string.claim_form_customer_address_email, R.string.claim_form_customer_address_email, false);

            emailField.validationSubject = validitySubject;
            emailField.claim = claim;
            emailField.containerFieldName = "customerDetails";
            emailField.fieldName = "email";
            emailField.populateFromClaim();
            // Sets an email keyboard with suggestions turned off. It is applied after
            // populateFromClaim has filled the field.
            emailField.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        // Phone
        if (phoneField == null) {
            phoneField = formBuilder.addEditTextField(collapsibleContainer, R.string.claim_form_customer_address_phone, R.string.claim_form_customer_address_phone, false);

            phoneField.validationSubject = validitySubject;
            phoneField.claim = claim;
            phoneField.containerFieldName = "customerDetails";
            // The phone number is stored under address.phone, not directly on customerDetails.
            phoneField.fieldName = "address";
            phoneField.addressFieldName = "phone";
            phoneField.populateFromClaim();
        }

        return rootView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.claim_fragment_tab;
    }

    /**
     * Reloads the claim's values into the main text fields and both spinners. It uses fields
     * created in onCreateView, so it must only be called after the view exists.
     */
    public void refreshFields() {
        firstNameField.populateFromClaim();
        lastNameField.populateFromClaim();
        address1Field.populateFromClaim();
        address2Field.populateFromClaim();

        countrySpinner.setSelection(claim.customerDetails.address.country != null && !claim.customerDetails.address.country.isEmpty() ? countryIndex() : 0);
        stateSpinner.setSelection(claim.customerDetails.address.region != null && !claim.customerDetails.address.region.isEmpty() ? stateIndex() : 0);

        cityField.populateFromClaim();
        zipField.populateFromClaim();
    }

    private int countryIndex() {
        return claim.customerDetails.address.country.toString().equals("US") ? 0 : 1;
    }

    /**
     * The adapter lists the state table's keys in keySet order, and values() iterates in the same
     * order, so positions line up. For example, if the stored region equals the third value, the
     * index is 2, which is the third label. A region not in the table falls back to position 0.
     */
    private int stateIndex() {
        ArrayList<String> values = new ArrayList<>();
        values.addAll(country.states.values());
        int index = values.indexOf(claim.customerDetails.address.region);

        return index != -1 ? index : 0;
    }

    /**
     * Rebuilds Country for the chosen position and shows its keys as labels. stateListener maps
     * the selected label back to its value.
     */
    private void loadStates(int i) {
        country = new Country(getActivity(), i);
        TextSpinnerAdapter spinnerArrayAdapter = new TextSpinnerAdapter(getActivity(), new ArrayList<String>(country.states.keySet()));
        stateSpinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * The inverse of applicationTypeKey: known keys map to options at positions 1 to 3, a null key
     * returns null, and an unknown key returns an empty string.
     */
    private String applicationTypeLabel(String key, List<String> options) {
        if (key == null) { return key; }

        switch (key) {
            case "owner_occupied_residential":
                return options.get(1);
            case "other_commercial_application":
                return options.get(2);
            case "other_residential_application":
                return options.get(3);
            default:
                return "";
        }
    }

    /**
     * Only positions 1 to 3 have keys. Position 0, or any other value, yields null.
     */
    private String applicationTypeKey(int label) {
        if (label == 1) {
            return "owner_occupied_residential";
        } else if (label == 2) {
            return "other_commercial_application";
        } else if (label == 3) {
            return "other_residential_application";
        } else {
            return null;
        }
    }
}
