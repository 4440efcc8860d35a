/*
 * Runs the sign-in screen, where a user signs in by email, optionally through a biometric prompt.
 * A valid email first goes through a server email check, which may open a suggestion dialog, and
 * then through startSignIn, which asks accountManager for a password value and passes it to
 * signIn. Outcomes come back on accountManager streams that this fragment subscribes to. The
 * loginSuccesses and authErrors handlers live from onResume to onPause; most request handlers are
 * one-shot and drop both of their subscriptions when either one fires. onCreate must run before
 * onCreateView, and onCreateView before onResume, because each uses fields the earlier step sets.
 */
package com.es.CEdev.fragments2.confirmation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.es.Baker.R;
import com.es.CEdev.activities.FeedbackActivity;
import com.es.CEdev.activities.WebViewActivity;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments2.InvalidEmailDialog;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.customViews.InputText;
import com.es.CEdev.enums.AuthErrorCode;
import com.es.CEdev.enums.LogLevel;
import com.es.CEdev.models.auth.AccountResult;
import com.es.CEdev.models.email.EmailCheckResult;
import com.es.CEdev.models.email.EmailRequest;
import com.es.CEdev.models.thirdparty.AccountFlagsResponse;
import com.es.CEdev.models.thirdparty.UserProfile;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.EmailValidationListener;
import com.es.CEdev.utils.HttpErrorHandler;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.biometric.AccountUtils;
import com.es.CEdev.utils.biometric.BiometricCallback;
import com.es.CEdev.utils.biometric.BiometricHelper;
import com.es.CEdev.utils.biometric.BiometricPromptLauncher;

import rx.Subscription;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements BiometricCallback to receive the outcomes of the biometric prompt, and
 * EmailValidationListener to receive the user's choice from the invalid-email dialog.
 */
public class SignInFragment extends BaseFragment implements BiometricCallback, EmailValidationListener {
    public rx.subjects.PublishSubject<Object> startSubject;
    public rx.subjects.PublishSubject<Object> resumeSubject;
    /**
     * Emits the untrimmed email text whenever the forgot-password link is clicked.
     */
    public rx.subjects.PublishSubject<Object> emailSubject;
    public rx.subjects.PublishSubject<Object> eventSubject;
    /**
     * Built in onCreateView. observeInputValidity combines it with the public key stream to enable
     * the sign-in button.
     */
    rx.Observable<CharSequence> emailTextObservable;
    rx.Observable<CharSequence> passwordTextObservable;

    /**
     * Emits a credentials pair when a confirmation flow starts, and also straight from
     * handleSignInError for the unauthorized, unverified and reset-password codes.
     */
    public rx.subjects.PublishSubject<Object> successSubject;
    public rx.subjects.PublishSubject<Object> signInSuccessSubject;
    /**
     * Set only on the first biometric success after a resume, as the trimmed email with an empty
     * second value. Later successes reuse that pair.
     */
    public Pair<String, String> credentials;
    /**
     * Taken from getActivity() in onCreate, so it is null if onCreate runs while the fragment is
     * detached.
     */
    Context context;

    private com.es.CEdev.logging.Logger logger;
    private View rootView;
    private TextView errorMessageText;
    private LinearLayout errorMessageBar;
    private ImageButton errorMessageCloseButton;
    private TextView subheaderText;
    private EditText emailInput;
    private LinearLayout passwordContainer;
    private RelativeLayout emailContainer;
    private ImageButton cleanPasswordButton;
    private EditText passwordInput;
    private CheckBox showPasswordCheckBox;
    private LinearLayout registerLinkLayout;

    private Typeface regularTypeface;
    private Typeface boldTypeface;
    private TextView emailTitleText;
    private TextView emailInvalidWarning;
    private TextView faqLinkText;
    private TextView feedbackLinkText;
    private Button signInButton;
    private TextView registerHeaderText;
    private TextView registerDescriptionText;
    private TextView waitText;
    /**
     * The sign-in and auth-error subscriptions are opened in onResume and closed in onPause. The
     * others are one-shot and are closed inside their own handlers or in unsubscribeAll.
     */
    private Subscription signInSubscription;
    private Subscription authErrorSubscription;
    private Subscription inputValiditySubscription;
    private ResponseListener listener;
    public UserController accountManager;
    private Subscription accountSubscription;
    private Subscription accountErrorSubscription;
    private Subscription verificationSuccessSubscription;
    private Subscription verificationErrorSubscription;
    /**
     * Not assigned in this class. Every sign-in path calls show or showCurrent on it, so the host
     * must set it before the sign-in button can be used.
     */
    public EntitlementWaitingPopup loadingIndicator;
    private Subscription emailCheckSubscription;
    private Subscription magentoSubscription;
    private Subscription magentoErrorSubscription;
    private Subscription authSuccessSubscription;
    private Subscription authFailureSubscription;
    private Subscription biometricAuthSubscription;
    private Subscription userConfirmSubscription;
    /**
     * Holds the biometric token read from the session manager for the entered email. It is handed
     * to completeBiometricSignIn after the prompt succeeds.
     */
    private String pendingUserName;
    private Switch biometricSwitch;
    /**
     * True when the prefilled email in onCreateView was null or empty.
     */
    boolean emailEmpty = true;
    /**
     * Mirrors the biometric switch and the saved setting. The sign-in click reads it to decide
     * whether to try the biometric path.
     */
    boolean biometricEnabled;
    private boolean biometricPending = false;
    private boolean signInInProgress = false;

    /**
     * Only changes the look of the password field and its clear button. Whether the sign-in button
     * is enabled depends on the email and public key alone.
     */
    private final TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Re-applies the padding before each edit. This has an effect only below Lollipop.
            applyPasswordPadding();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // An empty field hides the clear button and resets the border to neutral. This is also
            // the path taken when the clear button empties the field.
            if (s.length() == 0) {
                cleanPasswordButton.setVisibility(View.GONE);
                passwordContainer.setBackgroundResource(R.drawable.text_border_selector);
            } else {
                cleanPasswordButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // A valid trimmed password gets the selected border. An invalid, non-empty one hides
            // the error bar and gets the invalid border. An invalid, empty one keeps the neutral
            // border set in onTextChanged.
            boolean tempValidPassword = AppUtils.isValidPassword(passwordInput.getText().toString().trim());
            if (tempValidPassword) {
                passwordContainer.setBackgroundResource(R.drawable.text_border_selected);
            } else {
                if (s.length() > 0) {
                    errorMessageBar.setVisibility(View.GONE);
                    passwordContainer.setBackgroundResource(R.drawable.text_border_selector_invalid);
                }
            }
        }
    };

    /**
     * Subscribed to loginSuccesses in subscribeEvents. It records an analytics event, logs the
     * success and forwards the payload unchanged to signInSuccessSubject.
     */
    private rx.functions.Action1<Object> signInSuccessAction = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object t) {
            AppServiceLocator.getInstance().getAddressService(getActivity()).logEvent("ca_authentication", "sign_in", "OK");
            logger.log("SignInFragment", 'd', "Authentication: Success");
            signInSuccessSubject.onNext(t);
        }
    };

    private rx.functions.Action1<Object> signInErrorAction = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object obj) {
            // The authErrors payload must be an Exception, or this cast throws.
            Exception exception = (Exception) obj;
            handleSignInError(exception);
            // Re-enables the button, which the click listener disabled, after the error branch has
            // been chosen.
            signInButton.setEnabled(true);
            logger.log("SignInFragment", 'e', "Authentication: Failure "
                    + AppServiceLocator.getInstance().getConfigStore(getActivity()).getErrorMessage(exception), true);
        }
    };

    private OnClickListener emailSubmitListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            emailSubject.onNext(emailInput.getText().toString());
        }
    };

    /**
     * Handles the signUp result started by signInWithAccount. It unsubscribes from both streams
     * first, so a later emission does not start a second verification.
     */
    private rx.functions.Action1<Object> accountLoadedAction = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object obj) {
            accountSubscription.unsubscribe();
            accountErrorSubscription.unsubscribe();
            AccountResult accountResult = (AccountResult) obj;
            accountManager.setUserName(accountResult.accountName);
            // Passing true here is stored under "disable_user" in the confirmation request.
            sendVerificationRequest(accountResult.accountName, true);
        }
    };

    /**
     * The signUp failure counterpart. It closes both one-shot subscriptions, calls showCurrent on
     * the indicator and shows the configured message for the exception as a short toast.
     */
    private rx.functions.Action1<Object> accountErrorAction = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object obj) {
            accountSubscription.unsubscribe();
            accountErrorSubscription.unsubscribe();
            Exception exception = (Exception) obj;
            loadingIndicator.showCurrent();
            Toast.makeText(
                    context,
                    AppServiceLocator.getInstance().getConfigStore(context).getErrorMessage(exception),
                    Toast.LENGTH_SHORT
            ).show();
        }
    };

    /**
     * Opens the account-creation page inside WebViewActivity through openUrl.
     */
    private OnClickListener createAccountClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            openUrl("https://www.shop.example/customer/account/create/");
        }
    };

    private OnClickListener signInClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // hide keyboard
            hideKeyboard();
            // Disabled before any checks. It becomes enabled again only when the validity stream
            // emits true or signInErrorAction runs, so after the invalid-email error it stays off
            // until the email text or the key emits again.
            signInButton.setEnabled(false);
            cleanPasswordButton.setVisibility(View.GONE);

            String email = emailInput.getText().toString().trim();
            if (!AppUtils.isValidEmail(email)) {
                showError(context.getResources().getString(R.string.error_email_address));
            } else {
                // The biometric path needs both device support and the switch on. When
                // tryBiometricSignIn returns true, the prompt or the keep-on dialog now owns the
                // flow and the email check is skipped.
                if (AccountUtils.isBiometricSupported(context) && biometricEnabled) {
                    if (tryBiometricSignIn()) {
                        return;
                    }
                }
                // The check runs on the io scheduler and reports on the main thread. The loading
                // indicator is shown right after subscribing.
                EmailRequest emailRequest = new EmailRequest(email, "full");
                emailCheckSubscription = accountManager.validateEmailAddress(emailRequest)
                        .subscribeOn(rx.schedulers.Schedulers.io())
                        .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(emailCheckAction, emailCheckErrorAction);
                loadingIndicator.show(getActivity());
            }
        }
    };

    /**
     * A failed email check does not block sign-in. It closes the subscription, calls showCurrent
     * and goes on with the trimmed email.
     */
    private rx.functions.Action1<Throwable> emailCheckErrorAction = new rx.functions.Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            emailCheckSubscription.unsubscribe();
            loadingIndicator.showCurrent();
            startSignIn(emailInput.getText().toString().trim());
        }
    };

    /**
     * Only a status of "invalid", in any letter case, stops the flow and opens the dialog. A null
     * result, a null status or any other status, such as "valid", goes straight to startSignIn.
     */
    private rx.functions.Action1<EmailCheckResult> emailCheckAction = new rx.functions.Action1<EmailCheckResult>() {
        @Override
        public void call(EmailCheckResult emailCheckResult) {
            emailCheckSubscription.unsubscribe();
            if (emailCheckResult != null && emailCheckResult.status != null) {
                if (!emailCheckResult.status.equalsIgnoreCase("invalid")) {
                    startSignIn(emailInput.getText().toString().trim());
                } else {
                    //invalid email address case
                    FragmentManager fragmentManager = getActivity() != null ? getActivity().getSupportFragmentManager() : null;
                    // If the fragment has no activity, neither the dialog nor showCurrent runs,
                    // and the flow stops here.
                    if (fragmentManager != null) {
                        loadingIndicator.showCurrent();
                        showInvalidEmailDialog(emailCheckResult, fragmentManager);
                    }
                }
            } else {
                startSignIn(emailInput.getText().toString().trim());
            }
        }
    };

    /**
     * Positive button of the keep-biometric dialog. It clears the saved last email and goes on
     * with email sign-in, not the prompt.
     */
    private com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback biometricKeepOnCallback = new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog materialDialog, @NonNull com.afollestad.materialdialogs.DialogAction action) {
            AppServiceLocator.getInstance().getSessionManager().saveLastEmail(context, "");
            proceedWithEmail(emailInput.getText().toString().trim());
            materialDialog.dismiss();
        }
    };

    private com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback biometricDisableCallback = new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
        @Override
        public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog materialDialog, @NonNull com.afollestad.materialdialogs.DialogAction action) {
            // Unchecking fires the switch listener, which saves the disabled setting and clears
            // the last email when the field is not empty. The email sign-in then continues.
            biometricSwitch.setChecked(false);
            proceedWithEmail(emailInput.getText().toString().trim());
            materialDialog.dismiss();
        }
    };

    /**
     * Subscribed to confirmationErrors after a biometric success. A failed user confirmation logs
     * the failure locally and remotely, then falls back to email sign-in with the loading
     * indicator shown again.
     */
    private rx.functions.Action1<Object> userConfirmErrorAction = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object obj) {
            // Proceed if user confirm fails
            Exception exception = (Exception) obj;
            logger.log("SignInFragment", 'e', "User Confirmation: Failure " + AppServiceLocator.getInstance().getConfigStore(getActivity()).getErrorMessage(exception), true);
            AppServiceLocator.getInstance().getTokenService(context).sendLog(LogLevel.error.toString(), "Biometric Authentication", "User Confirmation: Failure " + AppServiceLocator.getInstance().getConfigStore(getActivity()).getErrorMessage(exception));
            loadingIndicator.show(getActivity());
            startSignIn(emailInput.getText().toString().trim());
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.profile_sign_in;
    }

    /**
     * The host activity must implement ResponseListener, or the cast throws. accountManager is the
     * token service, and every request in this class goes through it.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        startSubject = rx.subjects.PublishSubject.create();
        resumeSubject = rx.subjects.PublishSubject.create();
        emailSubject = rx.subjects.PublishSubject.create();
        eventSubject = rx.subjects.PublishSubject.create();
        listener = (ResponseListener) getActivity();
        accountManager = AppServiceLocator.getInstance().getTokenService(context);
        successSubject = rx.subjects.PublishSubject.create();
        signInSuccessSubject = rx.subjects.PublishSubject.create();
        regularTypeface = RobotoTypefaces.getRegular(context);
        boldTypeface = RobotoTypefaces.getBold(context);
    }

    /**
     * Subscriptions are made on every resume and removed in onPause, so they do not pile up across
     * pause and resume cycles. observeInputValidity needs emailTextObservable, which onCreateView
     * created.
     */
    public void onResume() {
        super.onResume();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        AppUtils.presentPopup(getActivity(), "sign in");

        listener.resolveColor(this.getTag());
        subscribeEvents();
        observeInputValidity();
    }

    public void onPause() {
        // unsubscribeAll relies on subscribeEvents having run in onResume, because it does not
        // null-check those two fields.
        super.onPause();
        unsubscribeAll();
        // Notify the host activity
        listener.onFailure(this.getTag());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(getLayoutId(), container, false);
        logger = AppServiceLocator.getInstance().getAnalyticsService(context);

        // Error bar
        errorMessageBar = (LinearLayout) rootView.findViewById(R.id.ll_top_error_message_bar_container);
        errorMessageBar.setVisibility(View.GONE);

        // Email input
        InputText inputText = (InputText) rootView.findViewById(R.id.profile_email_input);
        // InputText bundles a container, used here for the border drawables, with the actual
        // EditText, which is read below as inputEditText.
        emailContainer = inputText.transitionContainer;

        // Current Password input
        passwordContainer = (LinearLayout) rootView.findViewById(R.id.ll_sigin_password_container);
        // Password Clear button
        cleanPasswordButton = (ImageButton) rootView.findViewById(R.id.ib_clean_password);
        cleanPasswordButton.setVisibility(View.GONE);
        cleanPasswordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the empty text also runs passwordWatcher, which hides this button.
                passwordInput.setText("");
                passwordContainer.setBackgroundResource(R.drawable.text_border_selector);
            }
        });
        registerLinkLayout = (LinearLayout) rootView.findViewById(R.id.profile_sign_in_register_link);
        registerLinkLayout.setOnClickListener(createAccountClickListener);
        // The forgot-password link publishes the current email text on emailSubject.
        rootView.findViewById(R.id.tv_forgot_password).setOnClickListener(emailSubmitListener);
        registerHeaderText = (TextView) rootView.findViewById(R.id.tv_dont_have_account_register_header);
        registerDescriptionText = (TextView) rootView.findViewById(R.id.tv_dont_have_account_register_description);
        errorMessageText = (TextView) rootView.findViewById(R.id.tv_error_message);
        errorMessageCloseButton = (ImageButton) rootView.findViewById(R.id.ib_error_message);
        errorMessageCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                errorMessageBar.setVisibility(View.GONE);
            }
        });

        subheaderText = (TextView) rootView.findViewById(R.id.tv_sign_in_subheader);
        AppUtils.setHtmlText(subheaderText, buildNewUserMessage());
        emailInvalidWarning = (TextView) rootView.findViewById(R.id.edt_email_invalid_warning);
        emailTitleText = (TextView) rootView.findViewById(R.id.tv_enter_email_title);
        emailInput = inputText.inputEditText;
        // This subscription is not stored, so it lasts as long as the view rather than ending in
        // unsubscribeAll.
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(inputText.inputEditText)
                .subscribe(new rx.functions.Action1<CharSequence>() {
                    @Override
                    public void call(CharSequence charSequence) {
                        String inputText = charSequence.toString();
                        // Email addresses are kept in lower case
                        if (!inputText.equals(inputText.toLowerCase())) {
                            inputText = inputText.toLowerCase();
                            EditText inputEditText = (EditText) rootView.findViewById(R.id.et_input_text);
                            inputEditText.setText(inputText);
                            inputEditText.setSelection(inputEditText.getText().toString().length());
                        }
                        // Valid email: selected border and the warning hidden. Invalid and
                        // non-empty: error bar hidden and invalid border. Empty: neutral border.
                        boolean tempValidEmail = AppUtils.isValidEmail(emailInput.getText().toString().trim());
                        if (tempValidEmail) {
                            emailContainer.setBackgroundResource(R.drawable.text_border_selected_flat);
                            emailInvalidWarning.setVisibility(View.GONE);
                        } else {
                            if (inputText.length() > 0) {
                                errorMessageBar.setVisibility(View.GONE);
                                emailContainer.setBackgroundResource(R.drawable.text_border_selector_invalid_flat);
                            } else if (inputText.length() == 0) {
                                emailContainer.setBackgroundResource(R.drawable.text_border_selector_flat);
                            }
                        }
                    }
                });

        com.jakewharton.rxbinding.view.RxView.focusChanges(emailInput)
                .subscribe(new rx.functions.Action1<Boolean>() {
                    @Override
                    public void call(Boolean hasFocus) {
                        // The invalid-email warning is updated only when the field loses focus,
                        // and only for non-empty invalid text. Gaining focus leaves it as it was.
                        if (!hasFocus) {
                            emailInvalidWarning.setVisibility((!AppUtils.isValidEmail(emailInput.getText().toString().trim()) && emailInput.getText().length() != 0) ? View.VISIBLE : View.GONE);
                        }
                    }
                });

        // Prefills the field with the stored user name. A non-empty refresh token value replaces
        // it; for example, a stored name with an empty token leaves the name in the field.
        String inputData = accountManager.getUserName();
        String refreshToken = accountManager.getRefreshToken();
        if (!refreshToken.isEmpty()) {
            inputData = refreshToken;
        }
        emailInput.setText(inputData != null ? inputData : "");
        emailInput.setSelection(emailInput.getText().length());
        emailEmpty = inputData == null || inputData.isEmpty();
        // Password input
        passwordInput = (EditText) rootView.findViewById(R.id.et_enter_password_field);
        // The password starts masked, and the checkbox below switches between masked and visible.
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.addTextChangedListener(passwordWatcher);
        // "Show password" checkbox
        showPasswordCheckBox = (CheckBox) rootView.findViewById(R.id.cb_show_password);
        // Changing the input type can reset the cursor and typeface. Each branch therefore moves
        // the cursor to the end and sets the bold typeface again.
        showPasswordCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordInput.setSelection(passwordInput.getText().length());
                    passwordInput.setTypeface(boldTypeface);
                } else {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordInput.setSelection(passwordInput.getText().length());
                    passwordInput.setTypeface(boldTypeface);
                }
            }
        });

        // Sign-In button
        signInButton = (Button) rootView.findViewById(R.id.btn_profile_sign_in);
        // Stays disabled until observeInputValidity emits true.
        signInButton.setEnabled(false);
        signInButton.setOnClickListener(signInClickListener);

        // Created here, but it is only subscribed in onResume, which runs after onCreateView.
        emailTextObservable = com.jakewharton.rxbinding.widget.RxTextView.textChanges(emailInput);
        passwordTextObservable = com.jakewharton.rxbinding.widget.RxTextView.textChanges(passwordInput);

        faqLinkText = (TextView) rootView.findViewById(R.id.tv_authentication_faq);
        faqLinkText.setTypeface(boldTypeface);
        faqLinkText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the authentication FAQ page named in AppConfig in a branded web view, at a
                // fixed anchor.
                AppUtils.openBrandedWebView(context, "https://faq.example/web-root/FAQs/" + AppConfig.authenticationFaqPage, "#SignInBK");
            }

        });

        feedbackLinkText = (TextView) rootView.findViewById(R.id.tv_authentication_feedback);
        feedbackLinkText.setTypeface(boldTypeface);
        feedbackLinkText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent feedbackIntent = new Intent(context, FeedbackActivity.class);
                // Tells FeedbackActivity which screen opened it.
                feedbackIntent.putExtra("pageComingFromName", "sign in");
                getActivity().startActivity(feedbackIntent);
            }

        });

        waitText = (TextView) rootView.findViewById(R.id.tv_sign_in_wait);
        waitText.setVisibility(View.GONE);
        waitText.setTypeface(boldTypeface);

        applyTypefaces();
        applyEmailPadding();
        applyPasswordPadding();
        // Must run after emailInput exists, because the switch listener reads the email field.
        setupBiometricSetting();
        return rootView;
    }

    /**
     * When biometrics are not supported, the row stays as in the layout, biometricSwitch stays
     * null and biometricEnabled stays false. biometricDisableCallback reaches the switch only
     * through tryBiometricSignIn, which the click listener calls after the same support check.
     */
    private void setupBiometricSetting() {
        if (AccountUtils.isBiometricSupported(context)) {
            ((LinearLayout) rootView.findViewById(R.id.ll_biometric_setting)).setVisibility(View.VISIBLE);
            biometricSwitch = (Switch) rootView.findViewById(R.id.biometric_setting);
            biometricEnabled = AppServiceLocator.getInstance().getSessionManager().isBiometricEnabled(context);
            // The saved state is applied before the listener is attached, so restoring it neither
            // saves the setting again nor opens the info dialog.
            biometricSwitch.setChecked(biometricEnabled);
            biometricSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    biometricEnabled = isChecked;
                    AppServiceLocator.getInstance().getSessionManager().saveBiometricEnabled(context, isChecked);
                    // Turning the switch off clears the saved last email only when the field has
                    // text. Turning it on shows the informational dialog.
                    if (!isChecked) {
                        if (!emailInput.getText().toString().trim().isEmpty()) {
                            AppServiceLocator.getInstance().getSessionManager().saveLastEmail(context, "");
                        }
                    } else {
                        showBiometricSettingDialog(context);
                    }
                }
            });
        }
    }

    /**
     * Informational dialog with one OK button that only dismisses it.
     */
    private void showBiometricSettingDialog(Context context) {
        new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                .title(context.getResources().getString(R.string.biometric_prompt_setting_dialog_title))
                .content(context.getResources().getString(R.string.biometric_prompt_setting_dialog_content))
                .positiveText("OK").onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog materialDialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                materialDialog.dismiss();
            }
        }).show();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the public key fetch. The key is one of the two inputs that enable the sign-in
        // button.
        refreshSession();
    }

    /**
     * Scrolls the main scroll view to the top so the error bar at the top can be seen.
     */
    public void showError(String errorMessage) {
        errorMessageText.setText(errorMessage);
        errorMessageBar.setVisibility(View.VISIBLE);
        ScrollView mainScrollView = (ScrollView) rootView.findViewById(R.id.sv_confirmation_container);
        mainScrollView.setScrollY(0);
    }

    private void applyTypefaces() {
        errorMessageText.setTypeface(regularTypeface);

        ((TextView) rootView.findViewById(R.id.tv_sign_in_header)).setTypeface(boldTypeface);
        subheaderText.setTypeface(boldTypeface);
        emailInput.setTypeface(boldTypeface);
        ((TextView) rootView.findViewById(R.id.tv_enter_password_title)).setTypeface(boldTypeface);
        passwordInput.setTypeface(boldTypeface);
        showPasswordCheckBox.setTypeface(boldTypeface);
        signInButton.setTypeface(boldTypeface);
        registerHeaderText.setTypeface(boldTypeface);
        registerDescriptionText.setTypeface(boldTypeface);
    }

    /**
     * combineLatest emits only after both streams have emitted at least once. The email argument
     * is ignored and the field is read directly. For example, a valid email with a null key gives
     * false. An error ends the stream without changing the button.
     */
    private void observeInputValidity() {
        this.inputValiditySubscription = rx.Observable.combineLatest(
                this.emailTextObservable,
                accountManager.publicKeySubject, new rx.functions.Func2<CharSequence, String, Boolean>() {
                    @Override
                    public Boolean call(CharSequence email, String symmetricKey) {
                        return AppUtils.isValidEmail(emailInput.getText().toString().trim()) && symmetricKey != null;
                    }
                })
                .subscribe(new rx.Observer<Boolean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(Boolean inputsValidated) {
                        signInButton.setEnabled(inputsValidated);
                    }
                });
    }

    private void applyEmailPadding() {
        // Padding is applied only below Lollipop. It is the same rounded padding_standard
        // dimension on all four sides.
        if (AppConfig.sdkVersion < android.os.Build.VERSION_CODES.LOLLIPOP) {
            emailInput.setPadding(Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard))
            );
        }
    }

    private void applyPasswordPadding() {
        if (AppConfig.sdkVersion < android.os.Build.VERSION_CODES.LOLLIPOP) {
            passwordInput.setPadding(Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard))
            );
        }
    }

    private void handleSignInError(Exception exception) {

        // The exception message is mapped to an AuthErrorCode. The trimmed email is stored with
        // setIdToken before any branch runs.
        final AuthErrorCode authErrorCode = HttpErrorHandler.toAuthErrorCode(context, exception.getMessage());
        accountManager.setIdToken(emailInput.getText().toString().trim());
        switch (authErrorCode) {
            case USER_NOT_FOUND:
                // An unknown user goes through the ecommerce account check, which may create the
                // account through signUp.
                fetchUserAndSignIn();
                break;
            case USER_UNAUTHORIZED:
            case USER_UNVERIFIED:
            case USER_NEEDS_RESET_PASSWORD:
                loadingIndicator.showCurrent();
                // Starts confirmation without the temporary-password flag. It also emits the
                // credentials at once, separately from the emission made when confirmation starts.
                sendVerificationRequest(this.getCredentials().first, false);
                successSubject.onNext(this.getCredentials());
                break;
            default:
                // Any other code logs the message remotely and shows the generic authentication
                // failure.
                loadingIndicator.showCurrent();
                AppServiceLocator.getInstance().getTokenService(context).sendLog(LogLevel.error.name(), "SignInFragment", exception.getMessage());
                showError(context.getResources().getString(R.string.error_authentication_failure));
                break;
        }
    }

    /**
     * Both one-shot handlers are attached before verifyUserEcommerce is called, so they are in
     * place when it reports. Whichever fires first closes both subscriptions.
     */
    private void fetchUserAndSignIn() {
        magentoSubscription = accountManager.ecommerceVerified
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        magentoSubscription.unsubscribe();
                        magentoErrorSubscription.unsubscribe();
                        // The payload must be an AccountFlagsResponse. Its flags are stored as the
                        // customer info, and sign-in goes on if either flag is true; with both
                        // false, it ends with the failure message.
                        AccountFlagsResponse response = (AccountFlagsResponse) object;
                        UserProfile userProfile = new UserProfile();
                        userProfile.hasEcommerceAccount = response.data.hasEcommerceAccount;
                        userProfile.hasBranchEmail = response.data.hasBranchEmail;
                        accountManager.setCustomerInfo(userProfile);
                        if (response.data.hasEcommerceAccount || response.data.hasBranchEmail) {
                            proceedToSignIn();
                        } else {
                            loadingIndicator.showCurrent();
                            showError(context.getResources().getString(R.string.greeting_sign_in_failure));
                        }
                    }
                });
        magentoErrorSubscription = accountManager.ecommerceVerifyErrors
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        magentoSubscription.unsubscribe();
                        magentoErrorSubscription.unsubscribe();
                        loadingIndicator.showCurrent();
                        showError(context.getResources().getString(R.string.greeting_sign_in_magento_failure));
                    }
                });
        accountManager.verifyUserEcommerce(emailInput.getText().toString().trim());
    }

    private void proceedToSignIn() {
        signInWithAccount();
    }

    /**
     * Calls signUp with the trimmed email, the password held by accountManager and a null third
     * argument. The result comes back to accountLoadedAction or accountErrorAction.
     */
    private void signInWithAccount() {
        accountSubscription = accountManager.signUpSuccesses
                .subscribe(accountLoadedAction);
        accountErrorSubscription = accountManager.signUpErrors
                .subscribe(accountErrorAction);
        String email = emailInput.getText().toString().trim();
        UserController tokenService = this.accountManager;
        tokenService.signUp(email, tokenService.password, null);
    }

    /**
     * Both fields are set in sendVerificationRequest before the request is sent, so they are
     * non-null whenever either handler calls this.
     */
    private void unsubscribeVerification() {
        verificationSuccessSubscription.unsubscribe();
        verificationErrorSubscription.unsubscribe();
    }

    /**
     * Starts the confirmation flow. On success it emits the credentials on successSubject; on
     * error it shows the throwable's message as a long toast. Both paths call showCurrent.
     */
    private void sendVerificationRequest(String accountName, boolean sendTemporaryPassword) {
        verificationSuccessSubscription = accountManager.confirmationStartSuccesses
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object t) {
                        unsubscribeVerification();
                        successSubject.onNext(getCredentials());
                        loadingIndicator.showCurrent();
                    }
                });
        verificationErrorSubscription = accountManager.confirmationStartErrors
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object t) {
                        unsubscribeVerification();
                        Throwable throwable = (Throwable) t;
                        Toast.makeText(getActivity(), throwable.getMessage(), Toast.LENGTH_LONG).show();
                        loadingIndicator.showCurrent();
                    }
                });
        HashMap<String, Object> fields = new HashMap<String, Object>();
        fields.put("system_id", AppConfig.systemId);
        // The same account name fills both the user name field and the email field.
        fields.put("user_name", accountName);
        fields.put("user_email", accountName);
        fields.put("application_id", String.valueOf(AppServiceLocator.getInstance().getGiftService(context).getAppId()));
        // true when called after signUp succeeds, and false from handleSignInError.
        fields.put("disable_user", sendTemporaryPassword);

        this.accountManager.startConfirmationFlow(fields);
    }

    /**
     * Opens the URL in WebViewActivity, tagged with a fixed source string.
     */
    private void openUrl(String url) {
        Intent webView = new Intent(context, WebViewActivity.class);
        webView.putExtra("urlString", url);
        webView.putExtra("source", "shop webview");
        startActivity(webView);
    }

    /**
     * Shown when the entered email differs from the stored one. The positive button keeps
     * biometrics on, and the negative button turns the switch off; both then go on with email
     * sign-in.
     */
    private void showKeepBiometricDialog(Context context) {
        String desc = context.getResources().getString(R.string.biometric_prompt_keep_on);
        String positiveBtn = context.getResources().getString(R.string.biometric_prompt_keep_on_positive_text);
        String negativeBtn = context.getResources().getString(R.string.biometric_prompt_keep_on_negative_text);
        showConfirmDialog(desc, positiveBtn, biometricKeepOnCallback, negativeBtn, biometricDisableCallback);
    }

    private void showConfirmDialog(String message, String positionText, com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback postiveCallback,
                                   String negativeText, com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback negativeCallback) {
        // The message is shown as the dialog title, with no body text.
        new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                .title(message)
                .positiveText(positionText)
                .onPositive(postiveCallback)
                .negativeText(negativeText)
                .onNegative(negativeCallback)
                .show();
    }

    private void showInvalidEmailDialog(@NonNull EmailCheckResult emailCheckResult, FragmentManager fragmentManager) {
        InvalidEmailDialog invalidEmailDialog = InvalidEmailDialog.newInstance(emailCheckResult);
        // Not cancelable, so the user must choose one of its buttons. This fragment is set as its
        // target, and the EmailValidationListener methods below take the two kinds of answer.
        invalidEmailDialog.setCancelable(false);
        invalidEmailDialog.setTargetFragment(this, 0);
        invalidEmailDialog.show(fragmentManager, "invalidEmailDialog");
    }

    /**
     * Shows the loading indicator again before starting, because dialog paths may have called
     * showCurrent.
     */
    private void proceedWithEmail(String email) {
        loadingIndicator.show(getActivity());
        startSignIn(email);
    }

    private void launchBiometricPrompt() {
        // Stores the trimmed email with setIdToken, then launches the prompt with this fragment as
        // the callback, so results arrive in the onAuthentication methods.
        accountManager.setIdToken(emailInput.getText().toString().trim());
        BiometricPromptLauncher promptLauncher = new BiometricPromptLauncher(this);
        promptLauncher.launch(context);
    }

    // Returns true when the biometric prompt or the keep-on dialog takes over the sign-in
    public boolean tryBiometricSignIn() {
        // Uses biometrics directly when there is no stored email or the typed one matches it. A
        // non-empty token for that email launches the prompt; with no token it returns false and
        // the caller runs the email check. A different email, for example a stored "a" and a typed
        // "b", opens the keep-on dialog instead.
        if (hasNoStoredEmail() || isEmailSameAsStored()) {
            String pWord = AppServiceLocator.getInstance().getSessionManager().getBiometricToken(getActivity(), emailInput.getText().toString().trim());
            if (pWord != null && !pWord.isEmpty()) {
                this.pendingUserName = pWord;
                launchBiometricPrompt();
                return true;
            }
        } else {
            showKeepBiometricDialog(context);
            return true;
        }
        return false;
    }

    /**
     * Treats a null or empty refresh token value as no stored email.
     */
    private boolean hasNoStoredEmail() {
        return accountManager.getRefreshToken() == null || accountManager.getRefreshToken().isEmpty();
    }

    private boolean isEmailSameAsStored() {
        // An exact, case-sensitive comparison, which works here because the email field is kept in
        // lower case.
        return emailInput.getText().toString().trim().equals(accountManager.getRefreshToken());
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errorMessage) {
        // Any prompt error is logged remotely and sign-in falls back to the email path.
        AppServiceLocator.getInstance().getTokenService(context).sendLog(LogLevel.error.toString(), "Biometric Authentication", "Biometric Authentication Error Code: " + errorCode + " Error Message: " + errorMessage + " . Operation will continue with the email verification code");
        loadingIndicator.show(getActivity());
        startSignIn(emailInput.getText().toString().trim());
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        // Only logs the help text; the flow does not advance.
        logger.log("SignInFragment", 'd', "Biometric Authentication Help: " + helpString.toString(), true);
    }

    @Override
    public void onAuthenticationFailed() {
        // Only logs. A single failed match does not end the attempt or fall back.
        logger.log("SignInFragment", 'd', "Biometric Authentication: Failed.", true);
    }

    @Override
    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        // The null guards subscribe only once per resume, because unsubscribeAll resets both
        // fields. The credentials pair is therefore fixed at the first success, with an empty
        // second value.
        if (biometricAuthSubscription == null) {
            credentials = new Pair<>(emailInput.getText().toString().trim(), "");
            rx.functions.Action1<Object> action = BiometricHelper.createBiometricCallback(getActivity(), "SignInFragment", logger, accountManager, credentials);
            biometricAuthSubscription = accountManager.confirmationSuccesses
                    .subscribe(action);
        }
        if (userConfirmSubscription == null) {
            userConfirmSubscription = accountManager.confirmationErrors
                    .subscribe(userConfirmErrorAction);
        }
        // Hands the stored biometric token and the credentials to the helper. The confirmation
        // outcome arrives on the two subscriptions above.
        BiometricHelper.completeBiometricSignIn(getActivity(), loadingIndicator, accountManager, credentials, pendingUserName);
    }

    @Override
    public void onBiometricCancelled() {
        // Cancelling the prompt is not an error: the same email sign-in runs with the loading
        // indicator shown.
        loadingIndicator.show(getActivity());
        startSignIn(emailInput.getText().toString().trim());
    }

    @Override
    public void onBiometricSignalCancelled() {
        // A cancel by signal is logged as a warning before falling back to the email path.
        AppServiceLocator.getInstance().getTokenService(context).sendLog(LogLevel.warn.toString(), "Biometric Authentication", "Biometric Authentication Cancel By Signal");
        loadingIndicator.show(getActivity());
        startSignIn(emailInput.getText().toString().trim());
    }

    @Override
    public void onUseSuggested(@NonNull EmailCheckResult emailCheckResult, boolean useSuggested) {
        if (useSuggested) {
            // Joins the suggestion as local part, "@" and domain. For example, "a" and "b" give
            // "a@b". The minimum width of 1 in the format does not pad non-empty parts.
            String newEmail = String.format("%1s@%2s", emailCheckResult.localPart, emailCheckResult.domain);
            // setText runs the lower-casing text watcher, and the validity stream may enable the
            // button again, so it is disabled right after.
            emailInput.setText(newEmail);
            signInButton.setEnabled(false);
            proceedWithEmail(newEmail);
        } else {
            proceedWithEmail(emailInput.getText().toString().trim());
        }
    }

    @Override
    public void onKeepOriginal(@NonNull EmailCheckResult emailCheckResult, boolean keepOriginal) {
        // Declining to keep the original email returns focus to the field and opens the keyboard
        // so the user can edit it. No request is made.
        if (keepOriginal) {
            proceedWithEmail(emailInput.getText().toString().trim());
        } else {
            emailInput.requestFocus();
            showKeyboard();
        }
    }

    private void refreshSession() {
        // Requests the public key. observeInputValidity enables the button only after
        // publicKeySubject has emitted a non-null value.
        accountManager.fetchPublicKey();
    }

    /**
     * Attaches one-shot handlers to passwordErrors and passwordReceived before calling
     * requestPassword. The received value is passed to signIn, whose outcome arrives on the
     * loginSuccesses and authErrors subscriptions.
     */
    private void startSignIn(final String email) {
        authFailureSubscription = accountManager.passwordErrors
                .subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public void call(Object object) {
                        // The first failure closes both subscriptions, calls showCurrent, logs the
                        // message remotely and shows the generic failure.
                        authFailureSubscription.unsubscribe();
                        authSuccessSubscription.unsubscribe();
                        Exception exception = (Exception) object;
                        loadingIndicator.showCurrent();
                        AppServiceLocator.getInstance().getTokenService(context).sendLog(LogLevel.error.name(), "SignInFragment", exception.getMessage());
                        showError(getActivity().getResources().getString(R.string.error_authentication_failure));
                    }
                });

        authSuccessSubscription = this.accountManager
                .passwordReceived.subscribe(new rx.functions.Action1<String>() {
                    @Override
                    public void call(String s) {
                        authFailureSubscription.unsubscribe();
                        authSuccessSubscription.unsubscribe();
                        saveCredentials(email, s);
                    }
                });

        this.accountManager.requestPassword(email);
    }

    /**
     * Builds a new androidx Pair on each call from the trimmed field text and
     * accountManager.password. It is separate from the android.util.Pair held in credentials.
     */
    public androidx.core.util.Pair<String, String> getCredentials() {
        return new androidx.core.util.Pair<>(emailInput.getText().toString().trim(), this.accountManager.password);
    }

    /**
     * Passes the email and the received value straight to accountManager.signIn. Nothing is stored
     * in this method.
     */
    private void saveCredentials(final String email, final String password) {
        accountManager.signIn(email, password);
    }

    private void subscribeEvents() {
        // The handlers for the outcome of signIn, opened in every onResume.
        signInSubscription = accountManager.loginSuccesses
                .subscribe(signInSuccessAction);
        authErrorSubscription = accountManager.authErrors
                .subscribe(signInErrorAction);
    }

    private void unsubscribeAll() {
        signInSubscription.unsubscribe();
        authErrorSubscription.unsubscribe();
        // The null checks allow for a pause before the matching subscriptions were made. The two
        // biometric fields are set back to null so onAuthenticationSucceeded subscribes again
        // after the next resume.
        if (inputValiditySubscription != null) {
            inputValiditySubscription.unsubscribe();
        }
        if (biometricAuthSubscription != null) {
            biometricAuthSubscription.unsubscribe();
            biometricAuthSubscription = null;
        }
        if (userConfirmSubscription != null) {
            userConfirmSubscription.unsubscribe();
            userConfirmSubscription = null;
        }
    }

    private void hideKeyboard() {
        ((InputMethodManager) this.getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Toggles the soft keyboard with an implicit request. This runs after the email field has
        // been given focus.
        imm.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
    }

    private String buildNewUserMessage() {
        // Wraps a bold "New Users:" label in a font tag whose color string comes from resources.
        String secondaryColorSpecifier = "<font color=\"" + getResources().getString(R.string.bu_color_email_dark_string) + "\"><b>" + "New Users:" + "</b></font> ";

        // The result is the label, a space and the resource message, all in double quotes and
        // followed by a period. It is rendered as HTML in the subheader.
        return "\"" + secondaryColorSpecifier + " " + getResources().getString(R.string.profile_signin_informative_message_end) + "\".";
    }
}
