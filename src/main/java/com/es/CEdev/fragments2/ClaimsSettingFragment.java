/*
 * Shows a form with four inputs (ID, user ID, password, confirmation email) and a distributor
 * switch, fills it from credentials held by the session manager, and sends them to
 * ClaimsController for authentication. Each input's text changes feed a PublishSubject with a
 * validity flag, and onResume combines the four flags so the submit button follows whether all are
 * valid, except for guests, who never get it enabled that way. On submit the fragment subscribes
 * to the controller's success and error subjects. A success encrypts and stores the password and
 * the returned token, then rebuilds the form, which then offers sign-out instead of submit. Views
 * are bound in onCreateView, onResume sets up the switch, validity binding and form fill in that
 * order, onPause drops the validity subscription and onDestroy drops the result subscriptions.
 */
package com.es.CEdev.fragments2;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.widget.SwitchCompat;

import com.es.Baker.R;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.controller.ClaimsController;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.enums.KeyAlias;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.models.common.RawData;
import com.es.CEdev.models.thirdparty.RegionChoice;
import com.es.CEdev.models.auth.Credentials;
import com.es.CEdev.models.auth.Login;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.List;

/**
 * Inflates its own view in onCreateView from getLayoutId rather than leaving that to the base
 * class.
 */
public class ClaimsSettingFragment extends BaseFragment {

    private View rootView;
    private Typeface typeface;
    private ImageButton clearIdButton;
    private TextView idTitle;
    private EditText idField;
    private ImageButton clearUserIdButton;
    private TextView userIdTitle;
    private EditText userIdField;
    private ImageButton clearPasswordButton;
    private TextView passwordTitle;
    private EditText passwordField;
    private ImageButton clearEmailButton;
    private TextView emailTitle;
    private EditText emailField;
    private CheckBox showPasswordCheckBox;
    private TextView infoText;
    private SwitchCompat distributorSwitch;
    private Button submitButton;
    private UserController userSession;
    /**
     * Refreshed from the token service on every onResume and read by the validity subscriber,
     * updateErrorBar, updateFormFromUser and clearForm, so those must run after it is set.
     */
    private boolean isGuest;
    private rx.subjects.PublishSubject<Object> idSubject;
    private rx.subjects.PublishSubject<Object> userIdSubject;
    private rx.subjects.PublishSubject<Object> passwordSubject;
    private rx.subjects.PublishSubject<Object> emailSubject;
    /**
     * Holds the four subjects in the order id, user ID, password, email; combineLatest hands their
     * latest values over in this order, though the combiner treats them all alike.
     */
    List<rx.Observable<?>> inputSubjects = new ArrayList<>();
    /**
     * Set in onResume and dropped in onPause, so one validity subscription is live per resumed
     * period.
     */
    private rx.Subscription validitySubscription;
    /**
     * Created anew on each submit click by subscribeResults; whichever of the two handlers fires
     * first unsubscribes both.
     */
    rx.Subscription successSubscription;
    rx.Subscription failureSubscription;
    private LinearLayout errorBar;
    private TextView errorMessage;
    private ImageView errorIcon;
    private ImageView errorCloseIcon;
    private EntitlementWaitingPopup loadingHelper;
    private ClaimsController claimController;
    /**
     * When true, a successful authentication pops this fragment off the back stack; when false, a
     * toast is shown and the fragment stays.
     */
    public boolean popOnSuccess = false;
    public ResponseListener listener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        typeface = RobotoTypefaces.getRegular(getActivity());
        // The host activity must implement ResponseListener, otherwise this cast throws
        // ClassCastException and the fragment cannot be created.
        listener = (ResponseListener) getActivity();
        idSubject = rx.subjects.PublishSubject.create();
        userIdSubject = rx.subjects.PublishSubject.create();
        passwordSubject = rx.subjects.PublishSubject.create();
        emailSubject = rx.subjects.PublishSubject.create();
        // Added once per instance, here in onCreate, so the list does not grow when the view is
        // rebuilt or the fragment resumes again.
        inputSubjects.add(idSubject);
        inputSubjects.add(userIdSubject);
        inputSubjects.add(passwordSubject);
        inputSubjects.add(emailSubject);
        // Taken once per fragment instance: loadingHelper wraps the request with show and
        // showCurrent, claimController runs the authentication and carries the result subjects,
        // and userSession answers login, customer-info and market questions.
        loadingHelper = AppServiceLocator.getInstance().getMenuService(getActivity());
        claimController = AppServiceLocator.getInstance().getFavoriteService(getActivity());
        userSession = AppServiceLocator.getInstance().getTokenService(getActivity());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.claims_setting_fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated without attaching to the container; bindViews must run before applyTypeface
        // because applyTypeface reads the view fields bindViews sets.
        rootView = inflater.inflate(getLayoutId(), container, false);
        bindViews();
        applyTypeface();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        listener.resolveColor("ClaimsSettingFragment");
        // Read fresh on each resume, so a sign-in finished elsewhere takes effect as soon as the
        // user returns to this screen.
        isGuest = AppServiceLocator.getInstance().getTokenService(getActivity()).getUserType() == UserType.GUEST;
        updateErrorBar();
        // Order matters: the switch listener is attached before updateFormFromUser may check the
        // switch, so a stored selected flag is also saved through saveCeDistributorFlag. The
        // combiner is also subscribed before the fill pushes its validity values, because a
        // PublishSubject does not replay them to later subscribers.
        setupDistributorSwitch();
        bindSubmitState();
        updateFormFromUser();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with bindSubmitState in onResume, so each pause and resume cycle leaves exactly
        // one live validity subscription.
        unsubscribeValidity();
    }

    @Override
    public void onDestroy() {
        // Both stay null if the user never pressed submit, hence the checks.
        if (successSubscription != null) {
            successSubscription.unsubscribe();
        }
        if (failureSubscription != null) {
            failureSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    // Submit is enabled only while every input is valid and the user is not a guest.
    private void bindSubmitState() {
        // combineLatest emits nothing until each of the four subjects has emitted at least once
        // since this subscription, then emits again on every later push from any of them.
        validitySubscription = rx.Observable.combineLatest(inputSubjects, new rx.functions.FuncN<Object>() {
            @Override
            public Object call(Object... args) {
                for (Object arg : args) {
                    // Each argument is the Boolean a validator pushed; for example [true, true,
                    // false, true] returns false at the third value, and only four trues give
                    // true.
                    if (!(Boolean)arg) {
                        return false;
                    }
                }
                return true;
            }
        }).subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                boolean inputsValid = (boolean) o;
                // A guest always gets a disabled button here, whatever the inputs hold.
                if (isGuest) {
                    submitButton.setEnabled(false);
                } else {
                    submitButton.setEnabled(inputsValid);
                }
            }
        });

    }

    private void unsubscribeValidity() {
        // Assumes onResume has already set validitySubscription, which the fragment lifecycle
        // guarantees before any onPause.
        validitySubscription.unsubscribe();
    }

    @SuppressLint("NewApi")
    private void bindViews() {
        initIdField();
        initUserIdField();
        initPasswordField();
        initEmailField();
        showPasswordCheckBox = (CheckBox) rootView.findViewById(R.id.cb_show_service_bench_password);
        // Toggles the password between plain and masked text while keeping the cursor and the
        // font.
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    // Changing the input type moves the cursor, so it is put back at the end of
                    // the text.
                    passwordField.setSelection(passwordField.getText().length());
                } else {
                    passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    passwordField.setSelection(passwordField.getText().length());
                }
                // Reapplied because changing the input type can replace the field's typeface.
                passwordField.setTypeface(typeface);
            }
        });
        // The switch is looked up inside its row container rather than directly on rootView.
        distributorSwitch = (SwitchCompat) rootView.findViewById(R.id.switch_row_container).findViewById(R.id.switch_row);
        distributorSwitch.setChecked(false);
        infoText = (TextView) rootView.findViewById(R.id.tv_service_bench_information);
        submitButton = (Button) rootView.findViewById(R.id.btn_service_bench_submit);
        // Stays disabled until the combined validity first emits, or until updateFormFromUser
        // enables it for sign-out.
        submitButton.setEnabled(false);
        errorBar = (LinearLayout) rootView.findViewById(R.id.ll_top_error_message_bar_container);
        errorMessage = (TextView) rootView.findViewById(R.id.tv_error_message);
        errorIcon = (ImageView) errorBar.findViewById(R.id.iv_error_message);
        errorCloseIcon = (ImageView) errorBar.findViewById(R.id.ib_error_message);
    }

    private void setupDistributorSwitch() {
        // Only a logged-in user whose cached customer info is distributor eligible gets the switch
        // row shown; otherwise its container keeps its layout visibility and no listener is
        // attached.
        if (userSession.isLoggedIn() && userSession.getCachedCustomerInfo().distributorEligible) {
            rootView.findViewById(R.id.ll_enter_service_bench_swith_container).setVisibility(View.VISIBLE);
            distributorSwitch.setText(getActivity().getResources().getString(R.string.service_bench_swich_are_you_distributor));
            // On the first resume no listener is attached yet, so this reset is not saved; on
            // later resumes the listener from an earlier resume is still attached and saves false.
            distributorSwitch.setChecked(false);
            // Resets the cached distributorSwitchOn flag and writes the info back, so each resume
            // starts with the switch off.
            userSession.getCachedCustomerInfo().distributorSwitchOn = false;
            userSession.setCustomerInfo(userSession.getCachedCustomerInfo());
            distributorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // Every toggle, including the programmatic one in updateFormFromUser, saves
                    // the switch state through the session manager.
                    AppServiceLocator.getInstance().getSessionManager().saveCeDistributorFlag(getActivity(), isChecked);
                }
            });
        }
    }

    private void updateFormFromUser() {
        // Returns the stored credentials as a RegionChoice; null means nothing is stored and the
        // form is cleared instead.
        RegionChoice selectedRegion = AppServiceLocator.getInstance().getSessionManager().getServiceBenchCredentials(getActivity());
        if (selectedRegion != null) {
            String decryptedToken = null;
            if (selectedRegion.name != null) {
                // setText fires the field's textChanges handler, which shows the clear button and
                // pushes validity; the button is hidden again on the next line.
                idField.setText(selectedRegion.name);
                clearIdButton.setVisibility(View.GONE);
                idField.setSelection(idField.getText().length());
                // A null stored field pushes nothing from here, so its subject only emits on the
                // first text change in that field.
                idSubject.onNext(isIdValid(selectedRegion.name));
            }
            if (selectedRegion.code != null) {
                userIdField.setText(selectedRegion.code);
                userIdField.setSelection(userIdField.getText().length());
                clearUserIdButton.setVisibility(View.GONE);
                userIdSubject.onNext(isUserIdValid(selectedRegion.code));
            }
            if (selectedRegion.primary != null) {
                // Decrypted with the password key alias, the same alias submitClaim uses to
                // encrypt it.
                String decryptedPassword = AppUtils.decryptPayload(selectedRegion.primary, KeyAlias.ALIAS_SERVICE_BENCH_PASSWORD);
                passwordField.setText(decryptedPassword);
                passwordField.setSelection(passwordField.getText().length());
                clearPasswordButton.setVisibility(View.GONE);
                passwordSubject.onNext(isPasswordValid(decryptedPassword));
            }
            if (selectedRegion.label != null) {
                emailField.setText(selectedRegion.label);
                emailField.setSelection(emailField.getText().length());
                clearEmailButton.setVisibility(View.GONE);
                emailSubject.onNext(isEmailValid(selectedRegion.label));
            }
            if (selectedRegion.selected) {
                // Only ever checks the switch; a false flag leaves it as bindViews and
                // setupDistributorSwitch left it, which is off.
                distributorSwitch.setChecked(true);
            }
            if (selectedRegion.fallback != null) {
                // A stored fallback token marks the user as already authenticated; its decrypted
                // value is only tested for null here.
                decryptedToken = AppUtils.decryptPayload(selectedRegion.fallback, KeyAlias.ALIAS_SERVICE_BENCH_TOKEN);
            }

            // Example: a guest gets every field disabled, a non-guest with a stored token also
            // gets them disabled, and only a non-guest without a token can edit.
            idField.setEnabled(!isGuest && decryptedToken == null);
            userIdField.setEnabled(!isGuest && decryptedToken == null);
            passwordField.setEnabled(!isGuest && decryptedToken == null);
            emailField.setEnabled(!isGuest && decryptedToken == null);

            // With a token the button turns into sign-out, and the password row and show-password
            // box are hidden.
            if (decryptedToken != null) {
                submitButton.setText(getActivity().getResources().getString(R.string.navigation_logout));
                submitButton.setOnClickListener(signOutClickListener);
                // Enabled after the validity pushes above, so at this point it holds regardless of
                // whether the inputs are valid.
                submitButton.setEnabled(true);
                rootView.findViewById(R.id.tv_signout_informative_message).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.cb_show_service_bench_password).setVisibility(View.GONE);
                rootView.findViewById(R.id.ll_enter_service_bench_password_container).setVisibility(View.GONE);

            } else {
                // Without a token the button is restored to submit mode with the password row
                // visible again.
                submitButton.setText(getActivity().getResources().getString(R.string.button_claim_submit));
                submitButton.setOnClickListener(claimClickListener);
                rootView.findViewById(R.id.tv_signout_informative_message).setVisibility(View.GONE);
                rootView.findViewById(R.id.cb_show_service_bench_password).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.ll_enter_service_bench_password_container).setVisibility(View.VISIBLE);
            }
        } else {
            clearForm();
        }
    }

    private void clearForm() {
        // Each setText("") fires textChanges: the ID, user ID and password subjects get false, the
        // email subject gets isValidEmail(""), and every clear button is hidden.
        idField.setText("");
        idField.setEnabled(!isGuest);
        userIdField.setText("");
        userIdField.setEnabled(!isGuest);
        passwordField.setText("");
        passwordField.setEnabled(!isGuest);
        emailField.setText("");
        emailField.setEnabled(!isGuest);

        submitButton.setText(getActivity().getResources().getString(R.string.button_claim_submit));
        // Disabled while the fields are empty. Later validity changes can enable it again.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(claimClickListener);
        rootView.findViewById(R.id.tv_signout_informative_message).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_enter_service_bench_password_container).setVisibility(View.VISIBLE);

    }

    private void subscribeResults() {
        // Success delivers the token as an Object that is cast to String below; any other type
        // throws ClassCastException.
        successSubscription = claimController.serviceBenchCredentialsSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object o) {
                // Unsubscribing both makes the pair one-shot, so only the first success or error
                // after a click is handled.
                successSubscription.unsubscribe();
                failureSubscription.unsubscribe();
                String authToken = (String) o;
                // Must run before updateFormFromUser, so the reload finds the newly stored token
                // and switches the form to sign-out mode.
                submitClaim(authToken);
                updateFormFromUser();
                loadingHelper.showCurrent();
                errorBar.setVisibility(View.GONE);
                // popOnSuccess picks between leaving the screen and staying with a toast.
                if (popOnSuccess) {
                    getActivity().getSupportFragmentManager().popBackStack();
                } else {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.service_bench_success_signIn), Toast.LENGTH_SHORT).show();
                }
            }
        });

        failureSubscription = claimController.serviceBenchErrorSubject.subscribe(new rx.functions.Action1<Object>() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void call(Object o) {
                // As on success, both subscriptions are dropped, so a later result needs a new
                // click.
                failureSubscription.unsubscribe();
                successSubscription.unsubscribe();
                // Shown in failure style: error background, white text and warning icon.
                showMessageBar(getActivity().getResources().getString(R.string.service_bench_failure_signOut), true);
                // Makes the same loadingHelper call as the success path, pairing with the show
                // call made on click.
                loadingHelper.showCurrent();
            }
        });
    }

    private OnClickListener claimClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Only ID, user ID and password go into the request; the email is only stored locally
            // by submitClaim after success.
            Credentials creds = new Credentials();
            creds.serviceBenchId = idField.getText().toString();
            creds.username = userIdField.getText().toString();
            creds.password = passwordField.getText().toString();
            Login login = new Login();
            // The request is tied to the currently signed-in app user's name from the token
            // service.
            login.username = AppServiceLocator.getInstance().getTokenService(getActivity()).getCurrentUsername();
            login.credentials = creds;
            // Subscribing before the request is sent means a result emitted right away is not
            // missed.
            subscribeResults();
            loadingHelper.show(getActivity());
            claimController.requestServiceBenchAuthentication(login);

        }
    };

    private OnClickListener signOutClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // After clearing, the form is rebuilt from whatever the session store still holds;
            // with no fallback token left, the fields reopen and the button returns to submit
            // mode.
            AppServiceLocator.getInstance().getSessionManager().clearServiceBenchSecrets(getActivity());
            passwordField.setText("");
            updateFormFromUser();
        }
    };

    private void submitClaim(String authToken) {
        // Reads the fields when the success arrives, not when submit was pressed.
        String id = idField.getText().toString();
        String userId = userIdField.getText().toString();
        // Password and token are encrypted under separate key aliases, matching the aliases
        // updateFormFromUser decrypts with.
        RawData encryptedPassword = AppUtils.encryptPayload(passwordField.getText().toString(), KeyAlias.ALIAS_SERVICE_BENCH_PASSWORD);
        RawData apiTokenPayload = AppUtils.encryptPayload(authToken, KeyAlias.ALIAS_SERVICE_BENCH_TOKEN);
        String confirmationEmail = emailField.getText().toString();
        boolean isDistributor = distributorSwitch.isChecked();
        // Email and the distributor flag are saved as plain values alongside the two encrypted
        // payloads.
        AppServiceLocator.getInstance().getSessionManager().saveServiceBenchCredentials(getActivity(), id, userId, encryptedPassword, confirmationEmail, isDistributor ,apiTokenPayload);

    }

    private void initIdField() {
        clearIdButton = (ImageButton) rootView.findViewById(R.id.ib_clean_enter_service_bench_id);
        clearIdButton.setVisibility(View.GONE);
        idTitle = (TextView) rootView.findViewById(R.id.tv_enter_service_bench_id_title);
        idField = (EditText) rootView.findViewById(R.id.et_enter_service_bench_id_field);
        // RxBinding emits the current text on subscribe; this happens in onCreateView, before
        // onResume subscribes the combiner, so that first flag reaches no combiner.
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(idField).subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object o) {
                onTextChanged((CharSequence) o);
            }

            public void onTextChanged(CharSequence text) {
                toggleClearButton(clearIdButton, text.toString());
                idSubject.onNext(isIdValid(text.toString()));

            }
        });
        idField.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(final View v, final boolean hasFocus) {
                // The clear button shows only for a focused, non-empty, enabled field, so locked
                // fields in sign-out mode never offer it on focus.
                if (hasFocus && idField.getText().length() > 0 && idField.isEnabled()) {
                    clearIdButton.setVisibility(View.VISIBLE);
                } else {
                    clearIdButton.setVisibility(View.GONE);
                }
            }
        });
        clearIdButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clearing fires textChanges, which hides the button and pushes false into
                // idSubject.
                idField.setText("");
            }
        });
    }

    private void initUserIdField() {
        clearUserIdButton = (ImageButton) rootView.findViewById(R.id.ib_clean_enter_service_bench_user_id);
        clearUserIdButton.setVisibility(View.GONE);
        userIdTitle = (TextView) rootView.findViewById(R.id.tv_enter_service_bench_user_id_title);
        userIdField = (EditText) rootView.findViewById(R.id.et_enter_service_bench_user_id_field);
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(userIdField).subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object o) {
                onTextChanged((CharSequence) o);
            }

            public void onTextChanged(CharSequence text) {
                toggleClearButton(clearUserIdButton, text.toString());
                // Pushes false for empty text and true otherwise, feeding the combined submit
                // state.
                userIdSubject.onNext(isUserIdValid(text.toString()));
            }
        });
        userIdField.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus && userIdField.getText().length() > 0 && userIdField.isEnabled()) {
                    clearUserIdButton.setVisibility(View.VISIBLE);
                } else {
                    clearUserIdButton.setVisibility(View.GONE);
                }
            }
        });
        clearUserIdButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clearing fires textChanges, which hides the button and pushes false into
                // userIdSubject.
                userIdField.setText("");
            }
        });
    }

    private void initPasswordField() {
        passwordTitle = rootView.findViewById(R.id.tv_enter_service_bench_password_title);
        passwordField = (EditText) rootView.findViewById(R.id.et_enter_service_bench_password_field);
        clearPasswordButton = rootView.findViewById(R.id.ib_clean_service_bench_password);
        clearPasswordButton.setVisibility(View.GONE);
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(passwordField).subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object o) {
                onTextChanged((CharSequence) o);
            }
            public void onTextChanged(CharSequence text) {
                toggleClearButton(clearPasswordButton, text.toString());
                passwordSubject.onNext(isPasswordValid(text.toString()));
            }
        });
        passwordField.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Unlike the ID fields, this focus check does not test whether the field is
                // enabled.
                if (hasFocus && passwordField.getText().length() > 0) {
                    clearPasswordButton.setVisibility(View.VISIBLE);
                } else {
                    clearPasswordButton.setVisibility(View.GONE);
                }
            }
        });
        clearPasswordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                passwordField.setText("");
            }
        });
    }

    private void initEmailField() {
        emailTitle = rootView.findViewById(R.id.tv_enter_service_bench_confirmation_email_title);
        emailField = (EditText) rootView.findViewById(R.id.et_enter_service_bench_confirmation_email_field);
        clearEmailButton = rootView.findViewById(R.id.ib_clean_service_bench_confirmation_email);
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(emailField).subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object o) {
                onTextChanged((CharSequence) o);
            }

            public void onTextChanged(CharSequence text) {
                toggleClearButton(clearEmailButton, text.toString());
                emailSubject.onNext(isEmailValid(text.toString()));
            }
        });
        emailField.setOnFocusChangeListener(new OnFocusChangeListener() {
            public void onFocusChange(final View v, final boolean hasFocus) {
                // Like the password field, this focus check does not test whether the field is
                // enabled.
                if (hasFocus && emailField.getText().length() > 0) {
                    clearEmailButton.setVisibility(View.VISIBLE);
                } else {
                    clearEmailButton.setVisibility(View.GONE);
                }
            }
        });
        clearEmailButton.setVisibility(View.GONE);
        clearEmailButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                emailField.setText("");
            }
        });
    }

    private void updateErrorBar() {
        // A guest sees the sign-in prompt; everyone else has the bar hidden on each resume.
        if (isGuest) {
            showSignInPrompt();
        } else {
            errorBar.setVisibility(View.GONE);
        }
    }

    private void showMessageBar(String message, boolean isFailure) {
        errorBar.setVisibility(View.VISIBLE);
        // isFailure picks one of two styles: error colour with white text and a warning icon, or
        // the primary colour with grey text and an info icon.
        errorBar.setBackgroundColor(isFailure ? AppUtils.getColorCompat(getActivity(), R.color.error_message_container_error)
                : AppUtils.getColorCompat(getActivity(), R.color.contractor_color_primary));
        errorMessage.setText(message);
        errorMessage.setTypeface(typeface);
        errorMessage.setTextColor(isFailure ? AppUtils.getColorCompat(getActivity(), R.color.white)
                : AppUtils.getColorCompat(getActivity(), R.color.gray_for_connection_error_popup_info_text));
        errorIcon.setVisibility(View.VISIBLE);
        errorIcon.setImageResource(isFailure ? R.drawable.branch_warning : R.drawable.error_info);
        errorIcon.setColorFilter(isFailure ?AppUtils.getColorCompat(getActivity(), R.color.white)
                : AppUtils.getColorCompat(getActivity(), R.color.gray_for_connection_error_popup_info_text));
        errorCloseIcon.setVisibility(View.VISIBLE);
        errorCloseIcon.setImageResource(R.drawable.cancel_info);
        errorCloseIcon.setColorFilter(isFailure ?AppUtils.getColorCompat(getActivity(), R.color.white):
                AppUtils.getColorCompat(getActivity(), R.color.gray_for_connection_error_popup_info_text));
        errorCloseIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Closing only hides the bar; the next resume or message decides whether it shows
                // again.
                errorBar.setVisibility(View.GONE);
            }
        });
    }

    private void showSignInPrompt() {
        errorBar.setVisibility(View.VISIBLE);
        errorBar.setBackgroundColor(AppUtils.getColorCompat(getActivity(), R.color.error_message_container_warning));
        // Builds HTML text: the middle sign-in phrase is wrapped in a font tag coloured from a
        // string resource, between two plain phrases.
        String signInText = getResources().getString(R.string.claim_settings_account_sign_in1) +
                " <font color=" + getResources().getString(R.string.bu_color_link_html) + ">" + getResources().getString(R.string.product_details_pricing_sign_in_text2) + "</font> " +
                getResources().getString(R.string.claim_settings_account_sign_in2);
        AppUtils.setHtmlText(errorMessage, signInText);
        errorMessage.setTypeface(typeface);
        errorMessage.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.gray_for_connection_error_popup_info_text));
        errorMessage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // runOnUiThread runs the sign-in straight away when called on the UI thread, as a
                // click handler is.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startSignIn();

                    }
                });
            }
        });
        errorIcon.setVisibility(View.VISIBLE);
        errorIcon.setImageResource(R.drawable.error_info);
        errorIcon.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.gray_for_connection_error_popup_info_text));
        errorCloseIcon.setVisibility(View.VISIBLE);
        errorCloseIcon.setImageResource(R.drawable.cancel_info);
        errorCloseIcon.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.gray_for_connection_error_popup_info_text));
        errorCloseIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                errorBar.setVisibility(View.GONE);
            }
        });
    }

    private void startSignIn() {
        // A supported market starts authentication with the "signIn" argument; otherwise a dialog
        // explains sign-in is unavailable in the region.
        if (userSession.isMarketSupported(getActivity())) {
            AppUtils.startAuthentication(getActivity(), "signIn");
        } else {
            new com.afollestad.materialdialogs.MaterialDialog.Builder(getActivity()).title("").content(R.string.error_sign_in_region_unavailable).positiveText(android.R.string.ok).show();
        }
    }

    private void applyTypeface() {
        // Titles and fields get the regular Roboto face loaded in onCreate.
        idTitle.setTypeface(typeface);
        idField.setTypeface(typeface);
        userIdTitle.setTypeface(typeface);
        userIdField.setTypeface(typeface);
        passwordTitle.setTypeface(typeface);
        passwordField.setTypeface(typeface);
        emailTitle.setTypeface(typeface);
        emailField.setTypeface(typeface);
        infoText.setTypeface(typeface);
        distributorSwitch.setTypeface(typeface);
    }

    private void toggleClearButton(ImageView clearButton, String text) {
        // Example: "" hides the button and "a" shows it, regardless of focus.
        clearButton.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    private boolean isIdValid(String text) {
        // Non-empty means valid; " " passes because there is no trimming.
        return text.length() > 0;
    }

    private boolean isUserIdValid(String text) {
        return text.length() > 0;
    }

    private boolean isEmailValid(String text) {
        // Email validity is left entirely to AppUtils.isValidEmail.
        return AppUtils.isValidEmail(text);
    }

    private boolean isPasswordValid(String text) {
        // Non-empty means valid, so one character is enough to enable submit.
        return text.length() > 0;
    }


}
