/*
 * Collects a confirmation code and a new password, submits them through the shared UserController,
 * then signs the user in or sends them back to sign-in. onCreate reads the account email from the
 * stored credentials. onResume fills in the code from the activity's intent and subscribes the
 * long-lived handlers, which onPause removes again. submitReset adds one-shot listeners and calls
 * resetPassword or confirmForgotPassword. On success it signs in with the stored credentials, and
 * submitHandler then either does one global sign-out followed by a retry, or clears the
 * credentials and finishes the activity. Authentication errors sign the user out and emit "signIn"
 * on navigateSubject.
 */
package com.es.CEdev.fragments2.confirmation;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.es.Baker.R;
import com.es.CEdev.activities.AuthenticationFragmentActivity;
import com.es.CEdev.activities.FeedbackActivity;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.HttpErrorHandler;
import com.es.CEdev.utils.RobotoTypefaces;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

public class ResetPasswordFragment extends BaseFragment {
    /**
     * Emits the string "signIn" whenever the flow should return to the sign-in screen.
     */
    public PublishSubject<Object> navigateSubject;
    public UserController presenter;
    /**
     * submitReset shows this indicator, and each terminal path calls showCurrent() on it.
     */
    public EntitlementWaitingPopup loadingIndicator;
    private TextView resendLink;
    private EditText codeField;
    private TextView infoText;
    private TextView faqLink;
    private TextView feedbackLink;
    private EditText passwordField;
    private CheckBox showPasswordCheckBox;
    private Button resetButton;
    private ImageButton errorCloseButton;
    private TextView errorText;
    private LinearLayout errorBar;
    /**
     * Captured once in onCreate from the stored credentials; later changes to those credentials do
     * not update it.
     */
    private String email;
    /**
     * Read from the activity intent's "sent_verification_code" extra on each resume.
     */
    private String verificationCode;
    private ResponseListener callbacks;
    private Logger analytics;
    private Subscription submitSubscription;
    private Subscription signInSubscription;
    private Subscription verifySuccessSubscription;
    private Subscription verifyFailureSubscription;
    private Subscription resendSubscription;
    private View rootView;
    private Subscription successSubscription;
    private Subscription failureSubscription;
    /**
     * The one-shot listeners created by submitReset; each handler unsubscribes both, and a new
     * submit reassigns them.
     */
    Subscription confirmSubscription;
    Subscription errorSubscription;
    /**
     * Set by the password watcher; it decides which error message resetClickListener shows for a
     * rejected password.
     */
    private boolean passwordLongEnough = false;
    private boolean pendingSubmit = false;
    /**
     * false by default. It selects resetPassword over confirmForgotPassword in submitReset, and
     * together with canRetry it turns on the sign-out-and-retry in submitHandler.
     */
    public boolean confirmationRequired = false;
    /**
     * Cleared after the first successful global sign-out and never set back, so each fragment
     * instance retries at most once.
     */
    private boolean canRetry = true;

    /**
     * Highlights the confirmation code field once it holds a valid code.
     */
    private final TextWatcher codeWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // The code field gets its padding here only, so on old SDKs its padding is set on the
        // first edit rather than in onCreateView.
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            applyCodePadding();
        }

        // A six-digit code gets the selected border, and other non-empty text hides the error bar
        // and restores the selector. Empty text leaves both unchanged.
        public void afterTextChanged(Editable s) {

            if (AppUtils.isSixDigitCode(codeField.getText().toString().trim())) {
                codeField.setBackgroundResource(R.drawable.text_border_selected);
            } else if (s.length() > 0) {
                errorBar.setVisibility(View.GONE);
                codeField.setBackgroundResource(R.drawable.text_border_selector);
            }
        }
    };

    /**
     * Enables the reset button once the password is longer than four characters.
     */
    private final TextWatcher passwordWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            applyPasswordPadding();
        }

        public void afterTextChanged(Editable s) {
            // The length counts untrimmed characters: "abcd" keeps the button disabled, while
            // "abcde" enables it.
            if (s.length() > 4) {
                passwordLongEnough = true;
                resetButton.setEnabled(true);
            } else {
                passwordLongEnough = false;
                resetButton.setEnabled(false);
            }
            if (AppUtils.isValidEmail(passwordField.getText().toString().trim())) {
                passwordField.setBackgroundResource(R.drawable.text_border_selected);
            } else if (s.length() > 0) {
                errorBar.setVisibility(View.GONE);
                passwordField.setBackgroundResource(R.drawable.text_border_selector);
            }
        }
    };

    private OnClickListener resetClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // A rejected password gets the error border and a message chosen by length: the
            // general password error when it is over four characters, otherwise the length error.
            // Clearing the field then disables the button through the watcher.
            if (!AppUtils.isValidPassword(passwordField.getText().toString().trim())) {
                passwordField.setBackgroundResource(R.drawable.text_border_error);
                errorBar.setVisibility(View.VISIBLE);
                if (passwordLongEnough) {
                    errorText.setText((getResources().getString(R.string.error_password)));
                } else {
                    errorText.setText((getResources().getString(R.string.error_password_length)));
                }
                passwordField.setText("");
            } else {
                submitReset();
            }
        }
    };

    /**
     * After a successful sign-in: when confirmation was required, signs out globally and then
     * signs in once more with the new password; otherwise refreshes the customer info, clears the
     * credentials and closes the activity.
     */
    private Action1 submitHandler = new Action1() {
        @Override
        public void call(Object o) {
            // For example, with confirmationRequired true, the first login success runs a global
            // sign-out and then signs in again. That second success reaches this handler with
            // canRetry false and takes the finishing branch.
            if (confirmationRequired && canRetry) {
                // After success set canRetry to      *****false****** to make sure the retry
                // is only executed once.
                successSubscription = presenter.logoutEvents.subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        failureSubscription.unsubscribe();
                        successSubscription.unsubscribe();
                        canRetry = false;
                        // After logout, do a retry
                        presenter.signIn(email, passwordField.getText().toString().trim());
                    }
                });
                failureSubscription = presenter.logoutErrors.subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        failureSubscription.unsubscribe();
                        successSubscription.unsubscribe();
                        loadingIndicator.showCurrent();
                        showError(getActivity().getResources().getString(R.string.could_not_finish_this_action));
                    }
                });
                // Called only after both listeners are attached, so they can receive the outcome
                // of the sign-out.
                presenter.globalSignOut();
            } else {
                // After this last step of the flow, the credentials are cleared and the host
                // activity is closed.
                presenter.refreshCustomerInfo();
                presenter.clearCredentials();
                loadingIndicator.showCurrent();
                getActivity().finish();
            }
        }
    };

    /**
     * If signing in fails, this handler signs out, clears the user's credentials and navigates
     * back to sign in.
     */
    private Action1 signInHandler = new Action1() {
        @Override
        public void call(Object o) {
            // On any event from authErrors, signs out globally, drops the stored credentials and
            // returns to sign-in.
            presenter.globalSignOut();
            presenter.clearCredentials();
            loadingIndicator.showCurrent();
            navigateSubject.onNext("signIn");
        }
    };

    /**
     * Handler for resending the verification code to the stored account email.
     */
    private View.OnClickListener resendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the email from the credentials at click time. The controller's
            // resetCodeRequests event then shows the resend toast.
            String accountEmail = presenter.getCredentials().first;
            presenter.startForgotPassword(accountEmail);
        }
    };

    /**
     * Responsible for logging a failure message to the analytics service.
     */
    private Action1 failureLogHandler = new Action1() {
        @Override
        public void call(Object o) {
            // Logs each failed forgot-password call with error priority while the fragment is
            // resumed.
            analytics.log("ResetPasswordFragment", 'e', "forgotPasswordFailureHandler");
        }
    };

    /**
     * Responsible for logging a success message to the analytics service.
     */
    private Action1 successLogHandler = new Action1() {
        @Override
        public void call(Object o) {
            // Logs each successful forgot-password call with verbose priority while the fragment
            // is resumed.
            analytics.log("ResetPasswordFragment", 'v', "forgotPasswordSuccessHandler");
        }
    };

    /**
     * Responsible for displaying the resent confirmation code alert.
     */
    private Action1 resendMessageHandler = new Action1() {
        @Override
        public void call(Object o) {
            // Shows a fixed toast for each event on resetCodeRequests.
            Toast.makeText(getActivity(), "New verification code sent.",
                    Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity must implement ResponseListener, otherwise this cast throws during
        // creation.
        callbacks = (ResponseListener) getActivity();
        presenter = AppServiceLocator.getInstance().getTokenService(getActivity());
        loadingIndicator = AppServiceLocator.getInstance().getMenuService(getActivity());
        analytics = AppServiceLocator.getInstance().getAnalyticsService(getActivity());
        navigateSubject = PublishSubject.create();
        // Takes the first part of the credentials pair as the account email; it stays null if no
        // email was stored.
        email = presenter.getCredentials().first;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the soft keyboard hidden each time the screen resumes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        AppUtils.presentPopup(getActivity(), "sign in");
        callbacks.resolveColor(getTag());

        // Runs after onCreateView, so the code field exists and its watcher highlights the filled
        // code. A non-empty extra overwrites a code the user already typed.
        if (getActivity().getIntent().getExtras() != null) {
            verificationCode = getActivity().getIntent().getExtras().getString("sent_verification_code");
            if (verificationCode != null && !verificationCode.isEmpty()) {
                codeField.setText(verificationCode);
            }
        }
        subscribe();
    }

    @Override
    public void onPause() {
        super.onPause();
        unsubscribe();
        // Reports this fragment's tag to the host on every pause.
        callbacks.onFailure(getTag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the custom layout
        rootView = inflater.inflate(getLayoutId(), container, false);
        analytics = AppServiceLocator.getInstance().getAnalyticsService(getActivity());
        errorBar = (LinearLayout) rootView.findViewById(R.id.ll_top_error_message_bar_container);
        errorBar.setVisibility(View.GONE);
        errorText = (TextView) rootView.findViewById(R.id.tv_error_message);
        errorText.setText((getResources().getString(R.string.error_incorrect_user_or_password)));
        errorCloseButton = (ImageButton) rootView.findViewById(R.id.ib_error_message);
        errorCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                errorBar.setVisibility(View.GONE);
            }
        });

        // The optional top message is rendered as HTML. Without it, infoText keeps the visibility
        // set in the layout.
        Bundle args = getArguments();
        String topMessage = null;
        if (args != null) {
            topMessage = args
                    .getString("resetPasswordTopMessage");
        }
        infoText = (TextView) rootView.findViewById(R.id.tv_reset_password_infomative_text);
        if (topMessage != null) {
            AppUtils.setHtmlText(infoText, topMessage);
            infoText.setVisibility(View.VISIBLE);
        }
        passwordField = (EditText) rootView.findViewById(R.id.et_reset_password_enter_password_field);
        // The password starts masked, and the checkbox below switches between masked and visible
        // input types.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordField.addTextChangedListener(passwordWatcher);
        showPasswordCheckBox = (CheckBox) rootView.findViewById(R.id.cb_reset_password_show_password);
        showPasswordCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Moves the cursor back to the end after the input type changes.
                    passwordField.setSelection(passwordField.getText().length());
                } else {
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordField.setSelection(passwordField.getText().length());
                }
            }
        });
        resetButton = (Button) rootView.findViewById(R.id.btn_profile_reset_password);
        // Disabled until the password watcher sees more than four characters.
        resetButton.setEnabled(false);
        resetButton.setOnClickListener(resetClickListener);
        codeField = (EditText) rootView.findViewById(R.id.et_reset_password_confirmation_code_field);
        codeField.addTextChangedListener(codeWatcher);
        codeField.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the code field submits through the reset button's click path;
                // other editor actions are not handled here.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    resetButton.performClick();
                    return true;
                }
                return false;
            }
        });
        codeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Notifies the activity when the code field loses focus
                if (!hasFocus && getActivity() instanceof AuthenticationFragmentActivity) {
                    ((AuthenticationFragmentActivity) getActivity()).onDone();
                }
            }
        });
        resendLink = (TextView) rootView.findViewById(R.id.tv_reset_password_confirmation_resend_link);
        resendLink.setOnClickListener(resendClickListener);
        faqLink = (TextView) rootView.findViewById(R.id.tv_authentication_faq);
        faqLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the FAQ page named by AppConfig in a branded web view at this screen's
                // anchor.
                AppUtils.openBrandedWebView(getActivity(), "https://files.example/web-root/FAQs/" + AppConfig.authenticationFaqPage, "#ResetBK");
            }
        });
        feedbackLink = (TextView) rootView.findViewById(R.id.tv_authentication_feedback);
        feedbackLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent feedbackIntent = new Intent(getActivity(), FeedbackActivity.class);
                // The page name matches the key passed to presentPopup in onResume.
                feedbackIntent.putExtra("pageComingFromName", "sign in");
                getActivity().startActivity(feedbackIntent);
            }
        });
        bindTypefaces();
        // Only the password field gets its padding up front; the code field gets its padding from
        // its watcher.
        applyPasswordPadding();

        return rootView;
    }

    private void applyCodePadding() {
        if (AppConfig.sdkVersion < 21) {
            codeField.setPadding(Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard)));
        }
    }

    private void showError(String errorMessage) {
        errorText.setText(errorMessage);
        errorBar.setVisibility(View.VISIBLE);
    }

    private void bindTypefaces() {
        /*
         * Applies a collection of custom fonts to a number of fields on the layout.
         */
        Typeface sourceSansLight = RobotoTypefaces.getRegular(getActivity());
        Typeface ralewayBold = RobotoTypefaces.getBold(getActivity());
        infoText.setTypeface(sourceSansLight);
        errorText.setTypeface(ralewayBold);
        passwordField.setTypeface(sourceSansLight);
        showPasswordCheckBox.setTypeface(sourceSansLight);
        resetButton.setTypeface(sourceSansLight);
        resendLink.setTypeface(sourceSansLight);
        ((TextView) rootView.findViewById(R.id.tv_reset_password_header))
                .setTypeface(sourceSansLight);
        ((TextView) rootView.findViewById(R.id.tv_reset_password_subheader))
                .setTypeface(sourceSansLight);
        ((TextView) rootView.findViewById(R.id.tv_reset_password_confirmation_code_title))
                .setTypeface(sourceSansLight);
        ((TextView) rootView.findViewById(R.id.tv_reset_password_enter_password_title))
                .setTypeface(sourceSansLight);
        feedbackLink.setTypeface(sourceSansLight);
        faqLink.setTypeface(sourceSansLight);
    }

    private void applyPasswordPadding() {
        if (AppConfig.sdkVersion < 21) {
            passwordField.setPadding(Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard)));
        }
    }

    /**
     * Submit user actions to perform either a verification or password reset.
     */

    private void submitReset() {

        // Each listener below handles one outcome and then unsubscribes both. They run alongside
        // the long-lived log subscriptions from subscribe().
        loadingIndicator.show(getActivity());

        // A successful reset signs in only when both parts of the stored credentials are present.
        // That sign-in's result goes to submitHandler or signInHandler; without full credentials
        // the user is sent to sign-in.
        confirmSubscription = presenter.forgotPasswordSuccesses
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        confirmSubscription.unsubscribe();
                        errorSubscription.unsubscribe();
                        if (presenter.getCredentials().first != null && presenter.getCredentials().second != null) {
                            presenter.signIn(presenter.getCredentials().first, presenter.getCredentials().second);
                        } else {
                            loadingIndicator.showCurrent();
                            navigateSubject.onNext("signIn");
                        }
                    }
                    });

        // The error string is turned into an AuthErrorCode, and the controller's matching message
        // is shown in the error bar.
        errorSubscription = presenter.forgotPasswordErrors
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        loadingIndicator.showCurrent();
                        errorSubscription.unsubscribe();
                        confirmSubscription.unsubscribe();
                        showError(presenter.getResetErrorMessage(
                                HttpErrorHandler.toAuthErrorCode(ResetPasswordFragment.this.getActivity(), (String) o)));
                    }
                });
        // Both calls send the trimmed code and password; only confirmForgotPassword also sends the
        // email captured in onCreate.
        if (confirmationRequired) {
            presenter.resetPassword(codeField.getText().toString().trim(), passwordField.getText().toString().trim());
        } else {
            presenter.confirmForgotPassword(email, codeField.getText().toString().trim(), passwordField.getText().toString().trim());
        }
    }

    /**
     * Binds login success to submitHandler and authentication errors to signInHandler. The
     * forgot-password outcomes are bound to logging only, and reset code requests to the resend
     * toast.
     */
    private void subscribe() {
        submitSubscription = presenter.loginSuccesses.subscribe(submitHandler);
        signInSubscription = presenter.authErrors.subscribe(signInHandler);
        verifySuccessSubscription = presenter.forgotPasswordSuccesses.subscribe(successLogHandler);
        verifyFailureSubscription = presenter.forgotPasswordErrors.subscribe(failureLogHandler);
        resendSubscription = presenter.resetCodeRequests.subscribe(resendMessageHandler);
    }

    /**
     * Releases all five subscriptions made in subscribe(); it relies on subscribe() having run
     * first, because the fields are dereferenced directly.
     */
    private void unsubscribe() {
        submitSubscription.unsubscribe();
        signInSubscription.unsubscribe();
        verifySuccessSubscription.unsubscribe();
        verifyFailureSubscription.unsubscribe();
        resendSubscription.unsubscribe();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.profile_reset_password;
    }

}
