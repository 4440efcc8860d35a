/*
 * Runs the screen where a new user types the six-digit code that confirms their account, after
 * which the fragment signs them in automatically. A confirm tap sends a map of user details to
 * UserController.endConfirmationFlow, and the outcome comes back on the controller's observables.
 * The fragment subscribes to those in onResume and drops them in onPause. A confirmation success
 * calls signIn with the stored email and either the emitted or the stored password, and a sign-in
 * success is passed on through postSignInSubject. Resending the code uses its own pair of one-shot
 * subscriptions around startConfirmationFlow, and emailPasswordPair is the state that confirm,
 * resend and sign-in all read.
 */
package com.es.CEdev.fragments2.confirmation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.activities.AuthenticationFragmentActivity;
import com.es.CEdev.activities.FeedbackActivity;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.customViews.InputText;
import com.es.CEdev.enums.AuthErrorCode;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.HttpErrorHandler;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.errors.ErrorResult;

import java.util.HashMap;
import java.util.Map;

public class ProfileConfirmationFragment extends BaseFragment
{
    /**
     * Not assigned anywhere in this class, so it must be set from outside before onResume, because
     * subscribeToEvents reads its streams there.
     */
    public UserController authService;
    public rx.subjects.PublishSubject<Object> confirmSubject;
    /**
     * Receives the string "signIn" each time a sign-in fails, for whoever subscribes from outside.
     */
    public rx.subjects.PublishSubject<Object> signInSubject;
    public rx.subjects.PublishSubject<Object> resendSubject;
    /**
     * Relays every value that arrives on the controller's loginSuccesses stream while the fragment
     * is subscribed.
     */
    public rx.subjects.PublishSubject postSignInSubject;

    /**
     * Six lifecycle subscriptions, created together in subscribeToEvents and released together in
     * unsubscribeFromEvents.
     */
    private rx.Subscription confirmSubscription;
    private rx.Subscription confirmFailureSubscription;
    private rx.Subscription resendSuccessSubscription;
    private rx.Subscription resendFailureSubscription;
    private rx.Subscription signInSuccessSubscription;
    private rx.Subscription signInFailureSubscription;
    /**
     * Resend pair, assigned together in resendVerificationCode and released together by
     * unsubscribeResend.
     */
    private rx.Subscription resendCodeSubscription;
    private rx.Subscription resendCodeFailureSubscription;

    private Logger eventLogger;
    private EditText verificationCodeInput;
    private TextView errorMessageText;
    private Button confirmButton;
    private TextView resendLinkText;
    private TextView signInWaitText;
    private ImageButton errorCloseButton;
    private ScrollView scrollContainer;
    private LinearLayout errorMessageContainer;
    private TextView faqText;
    private TextView feedbackText;
    private TextView subheaderText;
    private TextView extraInfoText;
    private View rootView;
    /**
     * Read from the activity's intent extras on every onResume; all three stay null when there are
     * no extras.
     */
    private String verificationCode;
    private String userEmail;
    private String userPassword;


    /**
     * The host activity cast to ResponseListener in onCreate, so the host must implement it.
     * resolveColor is called with the fragment tag on resume and onFailure with the tag on pause.
     */
    public ResponseListener screenTracker;
    private Typeface typeface;

    /**
     * first holds the email and second the password used for confirming, resending and signing in.
     */
    public Pair<String, String> emailPasswordPair;

    /**
     * OK handler for the domain warning dialog. showDomainEmailWarning hides the keyboard before
     * showing the dialog, so this handler forces it visible again.
     */
    private MaterialDialog.SingleButtonCallback dialogCallback = new MaterialDialog.SingleButtonCallback()
    {
        @Override
        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction action)
        {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dialog.dismiss();
        }
    };

    /**
     * Not assigned in this class. It is shown when a confirm request starts and showCurrent is
     * called on confirmation or sign-in failure.
     */
    public EntitlementWaitingPopup loadingIndicator;

    /**
     * Keeps the input border in step with whether AppUtils.isSixDigitCode accepts the trimmed
     * text.
     */
    private final TextWatcher inputTextWatcher = new TextWatcher()
    {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            // Padding is reapplied before every edit, which has an effect only when the configured
            // sdkVersion is below 21.
            applyEditTextPadding();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {

            // An accepted code gets the selected border and returns early, so any visible error
            // box stays. Any other non-empty text hides the error and restores the selector
            // border. Clearing the field to empty leaves both as they were.
            if (AppUtils.isSixDigitCode(verificationCodeInput.getText().toString().trim()))
            {
                verificationCodeInput.setBackgroundResource(R.drawable.text_border_selected);
                return;
            }
            else if (s.length() > 0)
            {
                errorMessageContainer.setVisibility(View.GONE);
                verificationCodeInput.setBackgroundResource(R.drawable.text_border_selector);
            }
        }
    };

    private OnClickListener resendClickListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
                resendVerificationCode();
        }

    };

    private OnClickListener confirmClickListener = new OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            // Same check as the watcher. A rejected code shows the error box with
            // error_confirmation and sends nothing.
            if (!AppUtils.isSixDigitCode(verificationCodeInput.getText().toString().trim()))
            {
                verificationCodeInput.setBackgroundResource(R.drawable.text_border_error);
                errorMessageContainer.setVisibility(View.VISIBLE);
                errorMessageText.setText(getResources().getString(R.string.error_confirmation));
                return;
            }
            // The email is known once the activity has handed over the pair, or onResume found a
            // non-empty verification code in the intent extras. Without it no request is sent and
            // the user only sees the toast.
            if (emailPasswordPair != null && emailPasswordPair.first != null)
            {
                final String email = emailPasswordPair.first;
                // The indicator and wait text stay up on success. Only the confirmation-failure
                // and sign-in-failure actions hide the wait text.
                loadingIndicator.show(getActivity());
                signInWaitText.setVisibility(View.VISIBLE);
                HashMap<String, Object> userDetails = new HashMap<>();
                userDetails.put("system_id", AppConfig.systemId);
                userDetails.put("user_name", email);
                userDetails.put("user_email", email);
                // The code is trimmed here just as it was for the check above, so the value
                // validated is the value sent.
                userDetails.put("validation_code", verificationCodeInput.getText().toString().trim());
                userDetails.put("application_id", String.valueOf(AppServiceLocator.getInstance()
                        .getGiftService(getActivity()).getAppId()));
                // The result arrives later on confirmationSuccesses or confirmationErrors. It
                // reaches this fragment only while the subscriptions made in onResume are alive.
                authService.endConfirmationFlow(userDetails);
            }
            else
            {
                Toast.makeText(getActivity(), "Can't verify account without email", Toast.LENGTH_SHORT).show();
            }
        }

    };


    /**
     * Signs the user in once the account has been confirmed.
     */
    private rx.functions.Action1<Object> confirmSuccessAction = new rx.functions.Action1<Object>()
    {
        @Override
        public void call(Object o)
        {
            eventLogger.log("UserConfirmationFragment", 'd', "User Confirmation: Success");
            String password = "";
            // A non-empty String emission is used as the password, and anything else falls back to
            // the stored one. For example, emitting "abc" gives signIn(email, "abc"), while
            // emitting "" or a non-String gives signIn(email, emailPasswordPair.second).
            if (o instanceof String)
            {
                password = (((String) o).isEmpty()) ? "" : (String) o;
            }

            // Reads emailPasswordPair.first with no null check. The confirm click only sends a
            // request when the pair and its email are set.
            authService.signIn(emailPasswordPair.first, (password.isEmpty()) ? emailPasswordPair.second : password);
            AppServiceLocator.getInstance().getAddressService(getActivity())
                    .logEvent("ca_authentication", "ca_email_confirmation_ok_before", "Before cognito sign in");
        }
    };

    private rx.functions.Action1<Object> confirmFailureAction = new rx.functions.Action1<Object>()
    {
        @Override
        public void call(Object throwable)
        {
            // Clears the waiting state first, then picks the message by exception type: expired
            // code, too many attempts, or a generic server-side error.
            loadingIndicator.showCurrent();
            signInWaitText.setVisibility(View.GONE);

            if (throwable instanceof UserController.ExpiredCodeException)
            {
                errorMessageText.setText(getResources().getString(R.string.reset_password_code_expired));
                errorMessageContainer.setVisibility(View.VISIBLE);
            }
            else if (throwable instanceof UserController.AttemptsExceededException)
            {
                errorMessageText.setText(getResources().getString(R.string.reset_password_limit_exceeded));
                errorMessageContainer.setVisibility(View.VISIBLE);
            }
            else
            {
                errorMessageText.setText(getResources().getString(R.string.error_confirmation_from_server_side));
                errorMessageContainer.setVisibility(View.VISIBLE);
            }

            // Assumes every emission on confirmationErrors is an Exception; any other type would
            // throw ClassCastException here.
            Exception exception = (Exception) throwable;
            eventLogger.log("UserConfirmationFragment", 'e', "User Confirmation: Failure " + AppServiceLocator.getInstance().getConfigStore((Context) getActivity()).getErrorMessage(exception), true);
        }
    };


    private rx.functions.Action1<Object> resendSuccessAction = new rx.functions.Action1<Object>()
    {
        @Override
        public void call(Object throwable)
        {
            // Fires on the controller's codeDeliveries stream, which is separate from the one-shot
            // listeners used by resendVerificationCode.
            Toast.makeText(getActivity(), getResources().getString(R.string.profile_reset_password_confirmation_code_resent), Toast.LENGTH_SHORT).show();
            eventLogger.log("UserConfirmationFragment", 'd', "Resend Code: Success");
        }
    };

    private rx.functions.Action1<Object> resendFailureAction = new rx.functions.Action1<Object>()
    {
        @Override
        public void call(Object throwable)
        {
            Exception exception = (Exception) throwable;
            errorMessageContainer.setVisibility(View.VISIBLE);
            // The exception message is mapped to an AuthErrorCode. Only USER_ALREADY_CONFIRMED
            // gets its own text, and every other code gets the generic resend error.
            if (HttpErrorHandler.toAuthErrorCode(getActivity(), exception.getMessage())
                    .equals(AuthErrorCode.USER_ALREADY_CONFIRMED))
            {
                errorMessageText.setText(getResources().getString(R.string.error_resend_confirmation_already_confirmed));
            }
            else
            {
                errorMessageText.setText(getResources().getString(R.string.error_resend_confirmation));
            }
            eventLogger.log("UserConfirmationFragment", 'e', "Resend Code: Failure " + AppServiceLocator.getInstance().getConfigStore((Context) getActivity()).getErrorMessage(exception), true);
        }
    };

    private rx.functions.Action1<Object> postSignInSuccessAction = new rx.functions.Action1<Object>()
    {
        @Override
        public void call(Object o)
        {
            // Forwards first and logs afterwards, so subscribers see the login result before the
            // analytics event is sent.
            postSignInSubject.onNext(o);
            AppServiceLocator.getInstance().getAddressService(getActivity())
                    .logEvent("ca_authentication", "ca_email_confirmation_ok_after", "After cognito sign in");
        }
    };

    private rx.functions.Action1<Object> signInFailureAction = new rx.functions.Action1<Object>()
    {
        @Override
        public void call(Object throwable)
        {
            loadingIndicator.showCurrent();
            signInWaitText.setVisibility(View.GONE);

            // Tells outside subscribers that sign-in is needed again. The user stays on this
            // screen with the wait text hidden.
            signInSubject.onNext("signIn");
            eventLogger.log("UserConfirmationFragment", 'e', "Authentication: Failure ", true);

            String error = "";
            if (throwable instanceof ErrorResult)
            {
                error = ((ErrorResult) throwable).userName;
            }
            error = "Incorrect username or password for " + error;

            authService.sendLog("error", "cognito", error);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The subjects are created in onCreate, so they exist before any view is built or any
        // controller stream is subscribed.
        confirmSubject = rx.subjects.PublishSubject.create();
        signInSubject = rx.subjects.PublishSubject.create();
        resendSubject = rx.subjects.PublishSubject.create();
        postSignInSubject = rx.subjects.PublishSubject.create();
        screenTracker = (ResponseListener) getActivity();
        // Loaded once here and used in applyFonts for the wait text. This relies on onCreate
        // running before onCreateView.
        typeface = RobotoTypefaces.getRegular(getActivity());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        screenTracker.resolveColor(getTag());
        // Runs on every resume and is paired with the unsubscribe in onPause, so only one set of
        // the six subscriptions exists at a time.
        subscribeToEvents();
        if (getActivity().getIntent().getExtras() != null)
        {
            verificationCode = getActivity().getIntent().getExtras().getString("sent_verification_code");
            userEmail = getActivity().getIntent().getExtras().getString("sent_user_email");
            userPassword = getActivity().getIntent().getExtras().getString("sent_user_password");

            // The pair is only filled here when a code is present. Without a code the pair the
            // activity set stays.
            if (verificationCode != null && !verificationCode.isEmpty())
            {
                verificationCodeInput.setText(verificationCode);
                emailPasswordPair = new Pair<>(userEmail, userPassword);
            }
        }

        // Runs on every resume, so a matching address shows the warning each time the screen comes
        // back.
        showDomainEmailWarning();
    }

    private void showDomainEmailWarning()
    {
        Context context = getActivity();

        // The warning is based on the session's last email, not on emailPasswordPair.
        String originalEmail = AppServiceLocator.getInstance().getSessionManager().getLastEmail(getActivity());

        String value = getDomainForEmail(originalEmail);
        if (value != null)
        {
            // hide the keyboard while the warning dialog is shown
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses rootView's window token, so the view must already be created, which it is by
            // onResume.
            inputManager.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

            String domainEmailBody = context.getResources().getString(R.string.domain_email_warning, value);

            Spanned spanned;
            // Devices on N and newer use the overload that takes a mode flag; older ones use the
            // single-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                spanned = Html.fromHtml(domainEmailBody, Html.FROM_HTML_MODE_LEGACY);
            }
            else
            {
                spanned = Html.fromHtml(domainEmailBody);
            }

            new MaterialDialog.Builder(context)
                .title(context.getResources().getString(R.string.domain_email_warning_title))
                .content(spanned)
                .positiveText(context.getResources().getString(R.string.button_ok))
                .onPositive(dialogCallback)
                .show();
        }
    }

    private HashMap<String, String> buildDomainMap()
    {
        HashMap<String, String> map = new HashMap<>();
        map.put("hotmail", "@hotmail");
        map.put("outlook", "@outlook");
        map.put("msn", "@msn");
        map.put("live", "@live");

        return map;
    }

    private String getDomainForEmail(@NonNull String originalEmail)
    {
        Map<String, String> map = buildDomainMap();
        for (Map.Entry<String, String> entry : map.entrySet())
        {
            if (originalEmail.contains(entry.getValue()))
            {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Only the six lifecycle subscriptions are removed here. The resend listeners are removed
        // when a resend completes or in onDestroy.
        unsubscribeFromEvents();
        // Reports the tag to the host, mirroring the resolveColor call made in onResume.
        screenTracker.onFailure(getTag());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // A resend still waiting for its answer ends with the screen.
        if (resendCodeSubscription != null)
        {
            // A non-null resendCodeSubscription means resendVerificationCode assigned both
            // listeners, so unsubscribeResend can release both.
            unsubscribeResend();
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.profile_confirmation;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching to the container; the framework attaches the returned view.
        rootView = inflater.inflate(getLayoutId(), container, false);

        eventLogger = AppServiceLocator.getInstance().getAnalyticsService(getActivity());
        scrollContainer = (ScrollView) rootView.findViewById(R.id.sv_confirmation_container);
        errorMessageContainer = (LinearLayout) rootView.findViewById(R.id.ll_error_message_container);
        // The error box starts hidden, with the invalid-code message already in place.
        errorMessageContainer.setVisibility(View.GONE);
        errorMessageText = (TextView) rootView.findViewById(R.id.tv_error_message);
        errorMessageText.setText(getResources().getString(R.string.error_confirmation));
        errorCloseButton = (ImageButton) rootView.findViewById(R.id.ib_error_message);
        errorCloseButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                errorMessageContainer.setVisibility(View.GONE);
            }
        });
        subheaderText = (TextView) rootView.findViewById(R.id.tv_confirmation_subheader);

        // The last session email is inserted into a resource string and then rendered as HTML,
        // with the same SDK split as the warning dialog.
        String subheaderTemplate = getString(R.string.profile_verification_code_description, AppServiceLocator.getInstance().getSessionManager().getLastEmail(getActivity()));
        final Spanned subheaderSpanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            subheaderSpanned = Html.fromHtml(subheaderTemplate, Html.FROM_HTML_MODE_LEGACY);
        }
        else
        {
            subheaderSpanned = Html.fromHtml(subheaderTemplate);
        }
        subheaderText.setText(subheaderSpanned);

        extraInfoText = (TextView) rootView.findViewById(R.id.tv_confirmation_extra_information);

        // The EditText lives inside the custom InputText view and is limited to numeric input.
        verificationCodeInput = ((InputText) rootView.findViewById(R.id.profile_confirm_input)).inputEditText;
        verificationCodeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        verificationCodeInput.addTextChangedListener(inputTextWatcher);
        // The keyboard's Done key runs the same path as tapping confirm. confirmButton is only
        // assigned further down, but this listener runs only after the method has finished.
        verificationCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    confirmButton.performClick();
                    return true;
                }
                return false;
            }
        });
        verificationCodeInput.setFocusableInTouchMode(true);
        verificationCodeInput.requestFocus();
        // On an AuthenticationFragmentActivity host, losing focus calls onDone; other hosts get no
        // callback.
        verificationCodeInput.setOnFocusChangeListener(new android.view.View.OnFocusChangeListener()
        {
            public void onFocusChange(final View v, final boolean hasFocus)
            {
                if (!hasFocus)
                {
                    if (getActivity() instanceof AuthenticationFragmentActivity)
                    {
                        ((AuthenticationFragmentActivity) getActivity()).onDone();
                    }
                }
            }
        });

        resendLinkText = (TextView) rootView.findViewById(R.id.tv_confirmation_resend_link);
        resendLinkText.setOnClickListener(resendClickListener);
        confirmButton = (Button) rootView.findViewById(R.id.btn_confirmation_confirm);
        confirmButton.setOnClickListener(confirmClickListener);

        faqText = (TextView) rootView.findViewById(R.id.tv_authentication_faq);
        faqText.setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));
        faqText.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the authentication FAQ page named in config in a branded web view, with an
                // extra fragment argument.
                AppUtils.openBrandedWebView(getActivity(), "https://docs.example/web-root/FAQs/" + com.es.CEdev.config.AppConfig.authenticationFaqPage, "#ConfirmAcctBK");
            }
        });

        feedbackText = (TextView) rootView.findViewById(R.id.tv_authentication_feedback);
        feedbackText.setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));
        feedbackText.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                // Tells the feedback screen which page the user came from.
                intent.putExtra("pageComingFromName", "sign in");
                getActivity().startActivity(intent);
            }
        });

        signInWaitText = (TextView) rootView.findViewById(R.id.tv_sign_in_wait);
        signInWaitText.setVisibility(View.GONE);

        // Runs after every view has been found, because applyFonts and applyEditTextPadding
        // dereference them.
        applyFonts();
        applyEditTextPadding();
        toggleSoftKeyboard();
        return rootView;
    }


    private void applyFonts()
    {
        errorMessageText.setTypeface(RobotoTypefaces.getBold(getActivity().getApplicationContext()));
        ((TextView) rootView.findViewById(R.id.tv_confirmation_header))
                .setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));
        subheaderText.setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));
        extraInfoText.setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));
        signInWaitText.setTypeface(typeface);
    }

    private void applyEditTextPadding()
    {
        // Below 21, the standard padding is applied explicitly to all four sides; at 21 and above
        // the input keeps its layout padding.
        if (com.es.CEdev.config.AppConfig.sdkVersion < 21)
        {
            verificationCodeInput.setPadding(Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard))
            );
        }
    }

    private void resendVerificationCode()
    {
        // emailPasswordPair must already be set, because this method dereferences it directly. The
        // activity sets it before showing this screen, and onResume when a code was passed in.
        String email = emailPasswordPair.first;

        // Same keys as the confirm request, minus validation_code.
        HashMap<String, Object> userDetails = new HashMap<>();
        userDetails.put("system_id", AppConfig.systemId);
        userDetails.put("user_name", email);
        userDetails.put("user_email", email);
        userDetails.put("application_id", String.valueOf(AppServiceLocator.getInstance()
                .getGiftService(getActivity()).getAppId()));


        // One-shot listeners: whichever of the two fires first removes both. They are attached
        // before startConfirmationFlow is called so that an emission right after the call is still
        // caught. A pair still waiting from an earlier tap is removed first.
        if (resendCodeSubscription != null)
        {
            unsubscribeResend();
        }
        // The success listener releases both resend listeners before showing the resent toast.
        resendCodeSubscription = authService.confirmationStartSuccesses
                .subscribe(new rx.functions.Action1<Object>()
                {
                    @Override
                    public void call(Object throwable)
                    {
                        unsubscribeResend();
                        Toast.makeText(getActivity(), getResources().getString(R.string.profile_reset_password_confirmation_code_resent), Toast.LENGTH_SHORT).show();
                        eventLogger.log("UserConfirmationFragment", 'd', "Resend Code: Success");
                    }
                });

        resendCodeFailureSubscription = authService.confirmationStartErrors
                .subscribe(new rx.functions.Action1<Object>()
                {
                    @Override
                    public void call(Object throwable)
                    {
                        Exception ex = (Exception) throwable;
                        errorMessageContainer.setVisibility(View.VISIBLE);
                        // Both listeners are removed before the message is chosen, so a later
                        // emission cannot update this screen a second time.
                        unsubscribeResend();
                        if (HttpErrorHandler.toAuthErrorCode(getActivity(), ex.getMessage())
                                .equals(AuthErrorCode.USER_ALREADY_CONFIRMED))
                        {
                            errorMessageText.setText(getResources().getString(R.string.error_resend_confirmation_already_confirmed));
                        }
                        else
                        {
                            errorMessageText.setText(getResources().getString(R.string.error_resend_confirmation));
                        }
                        eventLogger.log("UserConfirmationFragment", 'e', "Resend Code: Failure " + AppServiceLocator.getInstance().getConfigStore((Context) getActivity()).getErrorMessage(ex), true);
                    }
                });

        // The outcome is delivered to whichever listener above fires first.
        authService.startConfirmationFlow(userDetails);
    }

    /**
     * Expects both resend subscriptions to be non-null. Its callers either check
     * resendCodeSubscription first or run inside the listeners it removes.
     */
    private void unsubscribeResend()
    {
        resendCodeSubscription.unsubscribe();
        resendCodeFailureSubscription.unsubscribe();
    }

    /**
     * Connects each controller stream to its action: confirmation, code delivery, verification
     * error, login success and auth error.
     */
    private void subscribeToEvents()
    {
        confirmSubscription = authService.confirmationSuccesses.subscribe(confirmSuccessAction);
        confirmFailureSubscription = authService.confirmationErrors.subscribe(confirmFailureAction);
        resendSuccessSubscription = authService.codeDeliveries.subscribe(resendSuccessAction);
        resendFailureSubscription = authService.verificationErrors.subscribe(resendFailureAction);
        signInSuccessSubscription = authService.loginSuccesses.subscribe(postSignInSuccessAction);
        signInFailureSubscription = authService.authErrors.subscribe(signInFailureAction);
    }

    /**
     * Expects subscribeToEvents to have run, which the onResume-before-onPause order ensures.
     */
    private void unsubscribeFromEvents()
    {
        confirmSubscription.unsubscribe();
        confirmFailureSubscription.unsubscribe();
        resendSuccessSubscription.unsubscribe();
        resendFailureSubscription.unsubscribe();
        signInSuccessSubscription.unsubscribe();
        signInFailureSubscription.unsubscribe();
    }


    public void toggleSoftKeyboard()
    {
        // The Thread object is used only as a Runnable. runOnUiThread calls its run method on the
        // UI thread, and no separate thread is started.
        getActivity().runOnUiThread(new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                InputMethodManager softKeyBoard = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // toggleSoftInput flips the keyboard's current state, so it hides the keyboard if
                // it is already showing.
                softKeyBoard.toggleSoftInput(0, InputMethodManager.SHOW_IMPLICIT);
            }
        }));
    }
}
