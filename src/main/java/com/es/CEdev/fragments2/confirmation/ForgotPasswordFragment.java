/*
 * Lets a user enter an email and start a password reset through the shared UserController, then
 * reacts to that controller's result streams. onCreate creates the outgoing subjects and looks up
 * the controller, and onCreateView wires the views and the email watcher. onResume subscribes five
 * handlers and prefills the email, and onPause removes the handlers again, so they run only while
 * the fragment is resumed. The reset button calls startForgotPassword. An error from that call
 * either publishes the email on emailSubject, requests a new verification code for an unconfirmed
 * account, or shows the controller's message in the error bar.
 */
package com.es.CEdev.fragments2.confirmation;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.es.Baker.R;
import com.es.CEdev.activities.FeedbackActivity;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.enums.AuthErrorCode;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.HttpErrorHandler;
import com.es.CEdev.utils.RobotoTypefaces;

import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

/**
 * This fragment is responsible for getting user's username or password to reset by typing an email.
 */

public class ForgotPasswordFragment extends BaseFragment {
    public PublishSubject<Object> actionSubject;
    /**
     * Emits the trimmed email in two cases: when the lookup reports the user as not found, and
     * when a reset code request arrives in prefillHandler.
     */
    public PublishSubject<Object> emailSubject;
    public UserController userController;
    /**
     * Emits an (email, "") pair after the controller reports that a verification code was
     * delivered.
     */
    public PublishSubject<Object> resendSubject;
    private Logger analytics;
    private View rootView;
    private LinearLayout errorBar;
    private TextView subheaderText;
    private EditText emailField;
    private Button resetButton;
    private ImageButton errorCloseButton;
    private TextView errorText;
    private ResponseListener callbacks;
    /**
     * These subscriptions are assigned in subscribe() from onResume and released in unsubscribe()
     * from onPause; unsubscribe() dereferences them, so it relies on subscribe() having run first.
     */
    private Subscription userLookupSubscription;
    private Subscription successSubscription;
    private Subscription prefillSubscription;
    private Subscription resendSuccessSubscription;
    private Subscription resendErrorSubscription;
    private TextView faqLink;
    private TextView feedbackLink;
    private boolean emailValid = false;

    /**
     * Tracks the length of the email field and highlights it once it holds a valid email.
     */
    private final TextWatcher emailWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Re-applies the fixed padding before each edit, because afterTextChanged may swap the
        // background drawable, and setting a background can replace the view's padding.
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            applyLegacyPadding();
            if (s.length() > 6) {
                emailValid = true;
            }
        }

        // A valid trimmed email gets the selected border. Any other non-empty text hides the error
        // bar and restores the normal selector. Empty text changes nothing, so when
        // resetClickListener clears the field after showing the error bar, that bar stays visible.
        public void afterTextChanged(Editable s) {
            if (s.length() > 6) {
                emailValid = true;
            } else {
                emailValid = false;
            }
            if (AppUtils.isValidEmail(emailField.getText().toString().trim())) {
                emailField.setBackgroundResource(R.drawable.text_border_selected);
            } else if (s.length() > 0) {
                errorBar.setVisibility(View.GONE);
                emailField.setBackgroundResource(R.drawable.text_border_selector);
            }
        }
    };


    private OnClickListener resetClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // An invalid email shows the error bar with whatever text it currently holds: the
            // default from onCreateView or the last showError message. It then clears the field.
            if (!AppUtils.isValidEmail(emailField.getText().toString().trim())) {
                errorBar.setVisibility(View.VISIBLE);
                emailField.setText("");
            } else {
                // The result arrives later on forgotPasswordSuccesses or forgotPasswordErrors and
                // is handled by the subscribed handlers, not here.
                userController.startForgotPassword(emailField.getText().toString().trim());
            }
        }
    };

    /**
     * Handles forgotPasswordErrors. Each branch converts the error string into an AuthErrorCode
     * again with the activity, and the first match decides the outcome: user not found,
     * confirmation needed, or any other code.
     */
    private Action1 userLookupHandler = new Action1() {
        @Override
        public void call(Object o) {
            // The cast requires the error payload to be a String, and a different type throws
            // here.
            AuthErrorCode errorCode = HttpErrorHandler.toAuthErrorCode(ForgotPasswordFragment.this.getActivity(), (String)o);
            if (errorCode == AuthErrorCode.USER_NOT_FOUND) {
                // An unknown user is not shown as an error; the email is forwarded on emailSubject
                // instead.
                emailSubject.onNext(emailField.getText().toString().trim());
            } else if (HttpErrorHandler.toAuthErrorCode(ForgotPasswordFragment.this.getActivity(), (String) o)
                    == AuthErrorCode.USER_NEED_CONFIRM_ACCOUN_BEFORE_RESET_PASSWORD) {
                // For an unconfirmed account a new verification code is requested; its outcome
                // comes back on codeDeliveries or verificationErrors.
                resendConfirmation();
            } else {
                showError(userController.getResetErrorMessage(
                        HttpErrorHandler.toAuthErrorCode(ForgotPasswordFragment.this.getActivity(), (String) o)));
            }
        }
    };

    /**
     * When notified that a verification code has been successfully resent, this handler passes the
     * email on and logs the success of the resend operation with debug priority.
     */
    private Action1<Object> resendSuccessHandler = new Action1<Object>() {
        @Override
        public void call(Object o) {
            resendSubject.onNext(new Pair<>(emailField.getText().toString().trim(), ""));
            analytics.log("ForgotPasswordFragmentStart", 'd', "Resend Code: Success");
        }
    };

    /**
     * When notified that a verification code failed to resend, this handler shows the matching
     * error message and logs the failure with error priority.
     */
    private Action1<Object> resendErrorHandler = new Action1<Object>() {
        @Override
        public void call(Object o) {
            // The payload must be an Exception. An already-confirmed account gets its own message,
            // and every other code shares the generic resend-from-reset message.
            Exception ex = (Exception) o;
            errorBar.setVisibility(View.VISIBLE);
            if (HttpErrorHandler.toAuthErrorCode(ForgotPasswordFragment.this.getActivity(), ex.getMessage())
                    .equals(AuthErrorCode.USER_ALREADY_CONFIRMED)) {
                errorText.setText((getResources().getString(R.string.error_resend_confirmation_already_confirmed)));
            } else {
                errorText.setText((getResources().getString(R.string.error_resend_confirmation_from_reset_password)));
            }
            // The config store turns the exception into the text that is logged; the message shown
            // in the bar comes from the string resources above.
            String errorMessage = AppServiceLocator.getInstance().getConfigStore(getActivity())
                    .getErrorMessage(ex);
            analytics.log("ForgotPasswordFragmentStart", 'e', "Resend Code: Failure " + errorMessage,
                    true);
        }
    };

    /**
     * Shows a fixed toast for each event on forgotPasswordSuccesses.
     */
    private Action1 successToastHandler = new Action1() {
        @Override
        public void call(Object o) {
            Toast.makeText(getActivity(), "Success", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * On a reset code request, stores the current email as credentials with a null password and
     * then publishes the email on emailSubject.
     */
    private Action1 prefillHandler = new Action1() {
        @Override
        public void call(Object o) {
            userController.setCredentials(emailField.getText().toString().trim(), null);
            emailSubject.onNext(emailField.getText().toString().trim());
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionSubject = PublishSubject.create();
        emailSubject = PublishSubject.create();
        // The host activity must implement ResponseListener, otherwise this cast throws when the
        // fragment is created.
        callbacks = (ResponseListener) getActivity();
        userController = AppServiceLocator.getInstance().getTokenService(getActivity());
        resendSubject = PublishSubject.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.presentPopup(getActivity(), "ForgotPassword");
        callbacks.resolveColor(getTag());
        // Each resume creates fresh subscriptions, and the onPause call to unsubscribe() releases
        // them.
        subscribe();
        // Runs after onCreateView has attached the watcher, so prefilled text is validated and
        // highlighted like typed text. Text already in the field is kept.
        if (emailField.getText().length() == 0) {
            prefillEmail();
        }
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
        // This default text is what resetClickListener shows for an invalid email until showError
        // replaces it.
        errorText.setText((getResources().getString(R.string.error_incorrect_user_or_password)));
        errorCloseButton = (ImageButton) rootView.findViewById(R.id.ib_error_message);
        errorCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                errorBar.setVisibility(View.GONE);
            }
        });
        subheaderText = (TextView) rootView.findViewById(R.id.tv_forgot_password_subheader);
        emailField = (EditText) rootView.findViewById(R.id.et_forgot_password_enter_email_field);
        emailField.addTextChangedListener(emailWatcher);
        resetButton = (Button) rootView.findViewById(R.id.btn_forgot_password);
        resetButton.setEnabled(true);
        resetButton.setOnClickListener(resetClickListener);
        faqLink = (TextView) rootView.findViewById(R.id.tv_authentication_faq);
        faqLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the FAQ page named by AppConfig in a branded web view at this screen's
                // anchor.
                AppUtils.openBrandedWebView(getActivity(), "https://files.example/web-root/FAQs/" + AppConfig.authenticationFaqPage, "#ForgotPWBK");
            }
        });
        feedbackLink = (TextView) rootView.findViewById(R.id.tv_authentication_feedback);
        feedbackLink.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent feedbackIntent = new Intent(getActivity(), FeedbackActivity.class);
                // The page name matches the key passed to presentPopup in onResume.
                feedbackIntent.putExtra("pageComingFromName", "ForgotPassword");
                getActivity().startActivity(feedbackIntent);
            }
        });
        bindTypefaces();
        // Sets the padding once before any typing; the watcher sets it again on each edit.
        applyLegacyPadding();
        return rootView;
    }

    private void showError(String errorMessage) {
        errorText.setText(errorMessage);
        errorBar.setVisibility(View.VISIBLE);
    }

    /**
     * Applies a collection of custom fonts to a number of fields on the form.
     */
    private void bindTypefaces() {
        Typeface sourceSansLight = RobotoTypefaces.getRegular(getActivity());
        Typeface ralewayBold = RobotoTypefaces.getBold(getActivity());
        errorText.setTypeface(ralewayBold);
        TextView headerText = (TextView) rootView.findViewById(R.id.tv_forgot_password_header);
        headerText.setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));
        subheaderText.setTypeface(sourceSansLight);
        ((TextView) rootView.findViewById(R.id.tv_forgot_password_enter_email_title))
                .setTypeface(sourceSansLight);
        emailField.setTypeface(sourceSansLight);
        resetButton.setTypeface(sourceSansLight);
        feedbackLink.setTypeface(sourceSansLight);
        faqLink.setTypeface(sourceSansLight);
    }

    /**
     * Chooses the prefill in this order: a non-blank signInEmail argument, then the controller's
     * user name, otherwise nothing. The cursor is then moved to the end, which is position 0 when
     * the field stays empty.
     */
    private void prefillEmail() {
        /** Prefill the fields with logged in user name if exists */
        String name = userController.getUserName();

        String signInEmail = null;
        Bundle argData = getArguments();
        if (argData != null) {
        	signInEmail = argData.getString("signInEmail");
        }
        if (signInEmail != null && signInEmail.trim().length() > 0) {
            emailField.setText(signInEmail);
        } else if (name != null) {
            emailField.setText(name);
        }
        emailField.setSelection(emailField.getText().length());
    }

    private void applyLegacyPadding() {
        // The padding is only forced on SDK versions below 21; newer versions keep the layout's
        // padding.
        if (AppConfig.sdkVersion < 21) {
            emailField.setPadding(Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard)));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.forgot_password_enter_email;
    }

    /**
     * Uses the trimmed text as it is now, not the email sent with the original reset request.
     */
    private void resendConfirmation() {
        String email = emailField.getText().toString().trim();
        userController.requestVerificationCode(email);
    }

    /**
     * Binds the controller streams to their handlers: successes get the toast, errors get the
     * lookup branching, reset code requests get the prefill, and code delivery success and failure
     * get the resend handlers.
     */
    private void subscribe() {
        successSubscription = userController.forgotPasswordSuccesses.subscribe(successToastHandler);
        userLookupSubscription = this.userController.forgotPasswordErrors.subscribe(userLookupHandler);
        prefillSubscription = this.userController.resetCodeRequests.subscribe(prefillHandler);
        resendSuccessSubscription = userController.codeDeliveries.subscribe(
                resendSuccessHandler);
        resendErrorSubscription = userController.verificationErrors.subscribe(
                resendErrorHandler);
    }

    private void unsubscribe() {
        successSubscription.unsubscribe();
        userLookupSubscription.unsubscribe();
        prefillSubscription.unsubscribe();
        resendSuccessSubscription.unsubscribe();
        resendErrorSubscription.unsubscribe();
    }

}
