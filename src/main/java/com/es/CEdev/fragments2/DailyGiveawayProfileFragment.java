/*
 * Collects a daily giveaway entry profile on a form and submits it through a
 * DailyGiveawayController. onCreate resolves the profile from the arguments or makes a new one,
 * then fills in a missing token and first name. onCreateView binds five text fields, four
 * spinners, a checkbox and a switch to that shared profile, so edits are written into it as they
 * happen, and then starts loading the dropdown options. Submitting validates the views, subscribes
 * to the controller's error and result streams and sends the profile. On failure the profile is
 * saved locally on a background thread; on success the giveaway page opens.
 */
package com.es.CEdev.fragments2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.activities.WebViewActivity;
import com.es.CEdev.activities.landingPages.DailyGiveawayPageActivity;
import com.es.CEdev.adapters.SpinnerTextAdapter;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.controller.DailyGiveawayController;
import com.es.CEdev.customViews.InputText;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.models.giveaway.DailyGiveawayProfile;
import com.es.CEdev.models.giveaway.SpinnerOption;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.GiveawayHelper;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.InputFormBinder;
import com.es.CEdev.utils.NavigationHelper;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * The text-field callbacks and spinner listeners all write into the single profile instance, which
 * submitProfile and saveProfile later receive whole.
 */
public class DailyGiveawayProfileFragment extends BaseFragment {

    //Views
    private AppCompatImageView bannerView;
    /**
     * The five InputText fields are bound in onCreateView and read again by validateForm, which
     * checks their current text rather than the profile fields.
     */
    private InputText referralCodeInput;
    private InputText emailInput;
    private InputText firstNameInput;
    private InputText lastNameInput;
    private InputText companyInput;
    /**
     * Required-field labels for the spinners; each shows " " while its spinner sits on the
     * placeholder at position 0 and a required label once a real option is picked.
     */
    private TextView companyRoleLabel;
    private TextView trucksLabel;
    private TextView yearsLabel;
    private TextView purchaseRoleLabel;
    private TextView optInLinkView;

    /**
     * Each spinner is backed by the matching option list field, whose index 0 is a placeholder, so
     * position 0 always means nothing has been chosen.
     */
    private Spinner companyRoleSpinner;
    private Spinner trucksSpinner;
    private Spinner yearsSpinner;
    private Spinner purchaseRoleSpinner;

    /**
     * The checkbox has no listener and is read only by validateForm; only the notifications switch
     * writes the opted-in flag into the profile.
     */
    private AppCompatCheckBox optInCheckBox;
    private SwitchCompat notificationsSwitch;
    private Button submitButton;

    //Data
    private Activity activity;
    private View rootView;
    private InputFormBinder formHelper;

    /**
     * The host activity cast to ResponseListener; onCreate throws ClassCastException if the
     * activity does not implement it.
     */
    private ResponseListener screenTracker;
    private DailyGiveawayController profileService;
    private DailyGiveawayProfile profile;

    /**
     * getString can still return null when arguments exist without the key, which is why
     * prefillReferralCode checks for null as well as empty.
     */
    private String referralCode = "";

    public DailyGiveawayProfileFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        // activity is set first because ensureProfileDefaults reads it to reach the token service.
        screenTracker = (ResponseListener) getActivity();
        formHelper = new InputFormBinder(getActivity());
        profileService = AppServiceLocator.getInstance().
                getInventoryService(getActivity());
        // A profile passed in the arguments is reused as is, so fields the user already filled
        // appear prefilled; without one a blank profile is created.
        DailyGiveawayProfile argProfile = (getArguments() != null)
                ? (DailyGiveawayProfile) getArguments().get("dailyGiveawayProfile") : null;
        profile = argProfile == null ? new DailyGiveawayProfile() : argProfile;
        referralCode = getArguments() != null
                ? getArguments().getString("dailyGiveawayProfileReferalCode") : "";

        // Runs after profile is resolved, so defaults fill only the gaps in a passed-in profile
        // and never overwrite values it already has.
        ensureProfileDefaults();
    }

    /**
     * Fills token only when it is null, but fallbackFirstName when it is null or empty, so an
     * empty token string is kept while an empty name is replaced by the customer name.
     */
    private void ensureProfileDefaults() {

        if (profile.token == null) {
            profile.token = AppServiceLocator.getInstance().getTokenService(activity).getAuthToken();
        }

        if (profile.fallbackFirstName == null || profile.fallbackFirstName.isEmpty()) {
            profile.fallbackFirstName = AppServiceLocator.getInstance().getTokenService(activity).getCustomerName();
        }

    }

    /* List Loading */

    private Subscription profileSubscription;
    private Subscription listSubscription;

    /**
     * Loads the dropdown options once: whichever of the error or loaded streams fires first
     * cancels both subscriptions, so a later emission on either stream is ignored. Both fields are
     * assigned before getDropdownOptions is called because each callback unsubscribes both.
     */
    private void subscribeToProfileData() {
        profileSubscription = profileService.dropdownOptionsError.subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                // On error the spinners keep only their placeholder entries, leaving every spinner
                // at position 0 so validateForm will block submission.
                profileSubscription.unsubscribe();
                listSubscription.unsubscribe();
            }
        });
        listSubscription = profileService.dropdownOptionsLoaded.subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                profileSubscription.unsubscribe();
                listSubscription.unsubscribe();
                // The payload is cast to List<SpinnerOption> without checking; bindOptions then
                // sorts the items into the four spinner lists.
                bindOptions((List<SpinnerOption>) o);
            }
        });
        profileService.getDropdownOptions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes this fragment's name to the host activity on every resume, not just the first.
        screenTracker.resolveColor("DailyGiveawayProfileFragment");

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        // rootView must be assigned before this call because setupBanner looks up the banner
        // inside it.
        setupBanner();
        referralCodeInput = rootView.findViewById(R.id.daily_giveaway_referral_code);
        emailInput = rootView.findViewById(R.id.daily_giveaway_email);
        firstNameInput = rootView.findViewById(R.id.daily_giveaway_first);
        lastNameInput = rootView.findViewById(R.id.daily_giveaway_last);
        companyInput = rootView.findViewById(R.id.daily_giveaway_company);

        //Input types
        referralCodeInput.inputEditText.setInputType(InputType.TYPE_CLASS_NUMBER);

        firstNameInput.inputEditText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        lastNameInput.inputEditText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        companyInput.inputEditText.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

        // One warning view is shared by all five bound fields rather than one per field.
        TextView warningView = rootView.findViewById(R.id.form_field_edit_text_warning);

        // Each bind passes the profile's current value to display and a callback that copies
        // edited text back into the profile; the boolean appears to separate the optional referral
        // code from the four required fields, though the binder decides its meaning.
        formHelper.bindTextField(profile.referralCode(), referralCodeInput, warningView,
                R.string.profile_referral_code_label, R.string.profile_referral_code_label,
                referralCodeCallback, false);

        formHelper.bindTextFieldValidated(profile.email(), emailInput, warningView, R.string.profile_email,
                R.string.error_email_invalid, emailCallback, true, 0);

        formHelper.bindTextField(profile.firstName(), firstNameInput, warningView, R.string.profile_first_name,
                R.string.error_email_invalid, firstNameCallback, true);

        formHelper.bindTextField(profile.lastName(), lastNameInput, warningView, R.string.profile_last_name,
                R.string.error_email_invalid, lastNameCallback, true);

        formHelper.bindTextField(profile.company(), companyInput, warningView, R.string.profile_company_name,
                R.string.error_email_invalid, companyCallback, true);

        // Runs after bindTextField so a referral code from the arguments replaces whatever value
        // the binding showed from the profile.
        prefillReferralCode();

        companyRoleSpinner = rootView.findViewById(R.id.daily_giveaway_company_role);
        // The placeholder added before setupSpinner becomes index 0; the listeners and
        // validateForm both treat position 0 as no selection, and bindOptions appends the real
        // options after it.
        companyRoleOptions.add(new SpinnerOption(activity.getResources().getString(R.string.
                profile_company_role)));
        formHelper.setupSpinner(0, companyRoleSpinner, companyRoleOptions,
                companyRoleSelectListener);

        trucksSpinner = rootView.findViewById(R.id.daily_giveaway_qty_trucks);
        trucksOptions.add(new SpinnerOption(activity.getResources().getString(
                R.string.profile_qty_trucks)));
        formHelper.setupSpinner(0, trucksSpinner, trucksOptions, trucksSelectListener);

        yearsSpinner = rootView.findViewById(R.id.daily_giveaway_qty_years);
        yearsOptions.add(new SpinnerOption(activity.getResources().
                getString(R.string.profile_qty_years)));
        formHelper.setupSpinner(0, yearsSpinner, yearsOptions, yearsSelectListener);

        purchaseRoleSpinner = rootView.findViewById(R.id.daily_giveaway_purchase_role);
        purchaseRoleOptions.add(new SpinnerOption(activity.getResources().
                getString(R.string.profile_purchase_role)));
        formHelper.setupSpinner(0, purchaseRoleSpinner, purchaseRoleOptions, purchaseRoleSelectListener);

        submitButton = rootView.findViewById(R.id.daily_giveaway_submit);
        submitButton.setOnClickListener(submitClickListener);

        optInCheckBox = rootView.findViewById(R.id.daily_giveaway_switch_opt_in);
        // The checkbox and the switch both start from isOptedIn, but after that only the switch
        // changes the profile's flag.
        if (profile.isOptedIn()) {
            optInCheckBox.setChecked(true);
        }

        notificationsSwitch = rootView.findViewById(R.id.daily_giveaway_switch_notifications);
        formHelper.setupSwitch(profile.isOptedIn(),
                notificationsSwitch, R.string.profile_notif, notificationsChangeListener);

        // Called only after all four spinners have adapters, because bindOptions fetches those
        // adapters, casts them and sets selections on them.
        subscribeToProfileData();
        optInLinkView = rootView.findViewById(R.id.daily_giveaway_opt_in_link);
        optInLinkView.setOnClickListener(optInLinkListener);

        companyRoleLabel=rootView.findViewById(R.id.daily_giveaway_company_role_label);
        trucksLabel=rootView.findViewById(R.id.daily_giveaway_qty_trucks_label);
        yearsLabel=rootView.findViewById(R.id.daily_giveaway_qty_years_label);
        purchaseRoleLabel=rootView.findViewById(R.id.daily_giveaway_purchase_role_label);

        return rootView;
    }


    /**
     * Supplies the layout resource for this fragment to BaseFragment.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.daily_giveaway_profile;
    }

    //Set up banner
    private void setupBanner() {
        bannerView = rootView.findViewById(R.id.giveaway_profile_banner);
        bannerView.setOnClickListener(bannerClickListener);
        GlideImageLoader imageManager =
                AppServiceLocator.getInstance().getResourceManager((Context) activity);
        int width = AppUtils.getScreenWidth(activity);
        imageManager.loadUrlWithWidth(activity, AppConfig.giveawayBannerUrl, bannerView,
                width);
        AppUtils.fitViewToScreenWidth(activity, bannerView, 8, 3);
    }

    //Profile Banner Listener
    private View.OnClickListener bannerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The landing type is nested inside a Bundle stored under bundleKey, so the receiving
            // activity must unwrap that Bundle before reading landingTypeKey.
            Intent detailsIntent = new Intent(activity, DailyGiveawayPageActivity.class);

            Bundle bundle = new Bundle();
            bundle.putSerializable("landingTypeKey", LandingType.DAILY_GIVEAWAY);
            detailsIntent.putExtra("bundleKey", bundle);

            detailsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Reuse a running landing page,
            // clearing activities above it
            activity.startActivity(detailsIntent);
        }
    };

    //OPT in link listener
    View.OnClickListener optInLinkListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passes the class name string as the source label along with the rules URL.
            NavigationHelper.handleLink(getActivity(), AppConfig.giveawayRulesUrl,
                    DailyGiveawayProfileFragment.class.toString());
        }

    };

    private void prefillReferralCode() {
        // Skips both null and empty codes, so the field keeps its bound value when no code arrived
        // in the arguments.
        if(referralCode != null && !referralCode.isEmpty()){
            referralCodeInput.inputEditText.setText(referralCode);
        }
    }

    /* FIELD LISTENERS */

    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private Action1 referralCodeCallback = new Action1() {
        // Copies each edit into profile.referralCode; toString is called on the value, so a null
        // CharSequence would throw here.
        @Override
        public void call(Object o) {
            setReferralCode((CharSequence) o);
        }

        public void setReferralCode(CharSequence str) {
            profile.referralCode = str.toString();
        }
    };

    /**
     * Same pattern as the referral callback: the raw Action1 casts the payload to CharSequence and
     * stores it as a String in profile.email.
     */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private Action1<CharSequence> emailCallback = new Action1() {
        @Override
        public void call(Object o) {
            setEmail((CharSequence) o);
        }

        public void setEmail(CharSequence str) {
            profile.email = str.toString();
        }
    };

    /**
     * Stores first-name edits into profile.firstName as a String.
     */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private Action1<CharSequence> firstNameCallback = new Action1() {
        @Override
        public void call(Object o) {
            setFirstName((CharSequence) o);
        }

        public void setFirstName(CharSequence str) {
            profile.firstName = str.toString();
        }
    };

    /**
     * Stores last-name edits into profile.lastName as a String.
     */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private Action1<CharSequence> lastNameCallback = new Action1() {
        @Override
        public void call(Object o) {
            setLastName((CharSequence) o);
        }

        public void setLastName(CharSequence str) {
            profile.lastName = str.toString();
        }
    };

    /**
     * Stores company-name edits into profile.company as a String.
     */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private Action1<CharSequence> companyCallback = new Action1() {
        @Override
        public void call(Object o) {
            setCompany((CharSequence) o);
        }

        public void setCompany(CharSequence str) {
            profile.company = str.toString();
        }
    };

    /**
     * Position 0 is the placeholder, so it shows a blank label and leaves profile.companyRole
     * unchanged; any other position stores that option's value and shows the required label.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private AdapterView.OnItemSelectedListener companyRoleSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position != 0) {
                // The selected option's value, not its display text, is what gets stored, and
                // findOptionPosition later matches on that same value.
                profile.companyRole = ((SpinnerOption) companyRoleOptions.get(position)).value;
                String labelString=activity.getResources().getString(R.string.weekly_giveaway_company_role);
                SpannableStringBuilder labelSpanned = formHelper.buildRequiredLabel(labelString);
                companyRoleLabel.setText(labelSpanned);
            }else{
                // Choosing the placeholder again does not clear profile.companyRole, so the
                // profile can keep an older value while validateForm still rejects position 0.
                companyRoleLabel.setText(" ");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            //we are not using this
        }

    };

    /**
     * Same placeholder rule as the company role listener, storing into profile.trucks.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private AdapterView.OnItemSelectedListener trucksSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position != 0) {
                profile.trucks = ((SpinnerOption) trucksOptions.get(position)).value;
                String labelString=getResources().getString(R.string.weekly_giveaway_number_of_company_trucks);
                SpannableStringBuilder labelSpanned = formHelper.buildRequiredLabel(labelString);
                trucksLabel.setText(labelSpanned);
            }else{
                trucksLabel.setText(" ");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            //we are not using this
        }
    };

    /**
     * Same placeholder rule, storing into profile.years.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private AdapterView.OnItemSelectedListener yearsSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position != 0) {
                profile.years = ((SpinnerOption) yearsOptions.get(position)).value;
                String labelString=getResources().getString(R.string.weekly_giveaway_number_of_years_of_experience);
                SpannableStringBuilder labelSpanned = formHelper.buildRequiredLabel(labelString);
                yearsLabel.setText(labelSpanned);
            }else{
                yearsLabel.setText(" ");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            //we are not using this
        }
    };

    /**
     * Same placeholder rule, storing into profile.purchaseRole.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private AdapterView.OnItemSelectedListener purchaseRoleSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position != 0) {
                profile.purchaseRole = ((SpinnerOption) purchaseRoleOptions.get(position)).value;
                String labelString=getResources().getString(R.string.weekly_giveaway_purchase_role);
                SpannableStringBuilder labelSpanned = formHelper.buildRequiredLabel(labelString);
                purchaseRoleLabel.setText(labelSpanned);
            }else{
                purchaseRoleLabel.setText(" ");
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            //we are not using this
        }
    };

    /**
     * The only place the opted-in flag changes after the form is built.
     */
    @SuppressWarnings({"FieldCanBeLocal", "unused"})
    private CompoundButton.OnCheckedChangeListener notificationsChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            profile.setOptedIn(isChecked);
        }
    };

    /* SUBMIT */

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        // Submission starts only when every validateForm check passes; otherwise the dialog from
        // the first failing check is all the user sees.
        @Override
        public void onClick(View v) {

            boolean isFormValid = validateForm();

            if (isFormValid) {
                // Shown before subscribing and hidden by whichever outcome action runs.
                AppServiceLocator.getInstance().getMenuService(activity).show(activity);
                // Both subscriptions are made before submitProfile so a result cannot be missed,
                // and the two outcome actions unsubscribe both, so only the first emission is
                // handled.
                submitSubscription = profileService.submitProfileError
                        .subscribe(submitLocalSaveAction);
                updateSubscription = profileService.submitProfileResult
                        .subscribe(submitUpdateAction);
                profileService.submitProfile(profile);
            }
        }
    };

    private Subscription submitSubscription;
    private Subscription updateSubscription;

    /**
     * Failure path: after hiding the menu view and dropping both subscriptions, saveProfile runs
     * off the main thread and the toast is posted back to the UI thread. getActivity() is read
     * when the background work ends, so the fragment must still be attached at that point.
     */
    private Action1 submitLocalSaveAction = new Action1<Object>() {
        @Override
        public void call(Object o) {
            AppServiceLocator.getInstance().getMenuService(activity).hide();
            updateSubscription.unsubscribe();
            submitSubscription.unsubscribe();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    profileService.saveProfile(profile);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "SubmitProfile/Failure -> StoreProfileLocally/Success", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }).start();
        }
    };

    /**
     * Success path: the same cleanup as the failure path, then a toast and navigation to the
     * giveaway page.
     */
    private Action1 submitUpdateAction = new Action1<Object>() {
        @Override
        public void call(Object o) {
            AppServiceLocator.getInstance().getMenuService(activity).hide();
            updateSubscription.unsubscribe();
            submitSubscription.unsubscribe();
            Toast.makeText(getActivity(), "Profile updated", Toast.LENGTH_LONG).show();
            GiveawayHelper.openGiveawayPage(activity);
        }
    };

    /* VALIDATION */

    private boolean validateForm() {

        if(emailInput.inputEditText.getText().toString().trim().isEmpty()) {
            showValidationError(activity.getResources().getString(
                    R.string.profile_validation_dialog_email));
            return false;
        }

        if(firstNameInput.inputEditText.getText().toString().trim().isEmpty()) {
            showValidationError(activity.getResources().getString(
                    R.string.profile_validation_dialog_first_name));
            return false;
        }

        if(lastNameInput.inputEditText.getText().toString().trim().isEmpty()) {
            showValidationError(activity.getResources().getString(
                    R.string.profile_validation_dialog_last_name));
            return false;
        }

        if(companyInput.inputEditText.getText().toString().trim().isEmpty()) {
            showValidationError(activity.getResources().getString(
                    R.string.profile_validation_dialog_company_name));
            return false;
        }

        if(companyRoleSpinner.getSelectedItemPosition()==0){
            showValidationError(activity.getResources().getString(
                    R.string.profile_validation_dialog_company_role));
            return false;
        }

        if(trucksSpinner.getSelectedItemPosition()==0){
            showValidationError(activity.getResources().getString(
                    R.string.profile_validation_dialog_company_number_truck));
            return false;
        }

        if(yearsSpinner.getSelectedItemPosition()==0){
            showValidationError(activity.getResources().getString(
                    R.string.profile_validation_dialog_company_number_years_experience));
            return false;
        }

        if(purchaseRoleSpinner.getSelectedItemPosition()==0){
            showValidationError(activity.getResources().getString(
                    R.string.profile_validation_dialog_purshase_role));
            return false;
        }

        // Turning notifications on requires the official-rules checkbox; with notifications off
        // the checkbox is not checked at all.
        if(notificationsSwitch.isChecked() && !optInCheckBox.isChecked()){
            showValidationError(activity.getResources().getString(
                    R.string.profile_validation_dialog_agree_with_official_rules));
            return false;
        }

        return true;
    }

    /**
     * Shows a one-button dialog with the message; the user only dismisses it, and the form keeps
     * its state.
     */
    private void showValidationError(String errorMsg) {
        MaterialDialog.Builder materialBuilder = new MaterialDialog.Builder(activity);
        materialBuilder.content(errorMsg);
        materialBuilder.positiveText(R.string.profile_validation_dialog_positive);
        materialBuilder.show();
    }

    /**
     * Each list holds one placeholder string option at index 0, added in onCreateView, followed by
     * the loaded SpinnerOption items appended in bindOptions.
     */
    List<Object> yearsOptions = new ArrayList<>();

    List<Object> companyRoleOptions = new ArrayList<>();

    List<Object> purchaseRoleOptions = new ArrayList<>();

    List<Object> trucksOptions = new ArrayList<>();

    /**
     * Sorts each option by its key into one of the four lists; keys matching no case are dropped.
     * The spinners are found again through rootView, and their adapters are cast to
     * SpinnerTextAdapter, so setupSpinner must install that type. Each adapter is then refreshed
     * and each spinner is moved to the option matching the profile's stored value.
     */
    private void bindOptions(List<SpinnerOption> optionsList) {
        for (SpinnerOption spinnerOption : optionsList) {
            // Switching on a String key throws NullPointerException if an option's key is null.
            switch (spinnerOption.key) {

                case "YearsExperience":
                    yearsOptions.add(spinnerOption);
                    break;

                case "JobRole":
                    companyRoleOptions.add(spinnerOption);
                    break;

                case "PurchaseRole":
                    purchaseRoleOptions.add(spinnerOption);
                    break;

                case "CompanyTrucks":
                    trucksOptions.add(spinnerOption);
                    break;
            }
        }
        // notifyDataSetChanged is called before setSelection so the spinner already knows about
        // the appended options when the position is set.
        final SpinnerTextAdapter companyRoleAdapter = (SpinnerTextAdapter)
                ((Spinner) rootView.findViewById(R.id.daily_giveaway_company_role)).
                        getAdapter();
        companyRoleAdapter.notifyDataSetChanged();

        final SpinnerTextAdapter purchaseRoleAdapter = (SpinnerTextAdapter)
                ((Spinner) rootView.findViewById(R.id.daily_giveaway_purchase_role)).
                        getAdapter();
        purchaseRoleAdapter.notifyDataSetChanged();

        final SpinnerTextAdapter yearsAdapter = (SpinnerTextAdapter)
                ((Spinner) rootView.findViewById(R.id.daily_giveaway_qty_years)).
                        getAdapter();
        yearsAdapter.notifyDataSetChanged();

        final SpinnerTextAdapter trucksAdapter = (SpinnerTextAdapter)
                ((Spinner) rootView.findViewById(R.id.daily_giveaway_qty_trucks)).
                        getAdapter();
        trucksAdapter.notifyDataSetChanged();

        ((Spinner)rootView.findViewById(R.id.daily_giveaway_company_role)).setSelection(
                findOptionPosition(companyRoleOptions, profile.companyRole));

        ((Spinner)rootView.findViewById(R.id.daily_giveaway_purchase_role)).setSelection(
                findOptionPosition(purchaseRoleOptions, profile.purchaseRole));

        ((Spinner)rootView.findViewById(R.id.daily_giveaway_qty_years)).setSelection(
                findOptionPosition(yearsOptions, profile.years));

        ((Spinner)rootView.findViewById(R.id.daily_giveaway_qty_trucks)).setSelection(
                findOptionPosition(trucksOptions, profile.trucks));
    }

    /**
     * Returns the first index whose option value equals value, ignoring case. For example, with
     * options [placeholder, "1-5", "6-10"] and value "6-10", and no match at the placeholder, the
     * loop reaches i = 2 and returns 2. A value found in none of the options returns 0, which
     * leaves the spinner on the placeholder.
     */
    private int findOptionPosition(List<Object> options, String value) {
        for (int i = 0; i < options.size(); i++) {
            // value is dereferenced directly, so a null stored profile field throws here instead
            // of falling back to 0.
            if (value.equalsIgnoreCase(((SpinnerOption) options.get(i)).value))
                return i;
        }
        return 0;
    }

    //Opens the daily giveaway rules page in a web view
    private View.OnClickListener rulesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent webIntent = new Intent(getActivity(), WebViewActivity.class);
            webIntent.putExtra("urlString", "https://static.example/daily_giveaway/dg_rules.html");
            webIntent.putExtra("source", "daily_giveaway_terms");
            startActivity(webIntent);
        }
    };

}
