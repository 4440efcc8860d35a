/*
 * Runs the email step of profile creation. It inflates the sign-up layout, enables the continue
 * button once the field holds at least two characters, and sets the field's border to show valid
 * input or an error. On continue, the trimmed address falls into one of four cases, and each case
 * is emitted on its own PublishSubject for the host to subscribe to, after the shared
 * UserController is updated where needed. The host activity must implement ResponseListener, and
 * userProfile must be assigned before onResume, which prefills the field.
 */
package com.es.CEdev.fragments2.confirmation;

import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.activities.AuthenticationFragmentActivity;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.Map;

public class ProfileEmailFragment extends BaseFragment {

    /**
     * Each subject emits the clicked View and leaves navigation to its subscribers; the subjects
     * are created in onCreate, so they are null before that.
     */
    public rx.subjects.PublishSubject<Object> continueClicks;
    public rx.subjects.PublishSubject<Object> alreadyUserClicks;
    public rx.subjects.PublishSubject<Object> testAccountClicks;
    public rx.subjects.PublishSubject<Object> existingProfileClicks;
    private ResponseListener callbacks;

    private View rootView;

    private ScrollView scrollContainer;
    private LinearLayout errorContainer;
    private TextView errorMessage;
    private ImageButton errorCloseButton;
    private TextView alreadyUserLink;
    private EditText emailField;
    private Button continueButton;

    /**
     * Public and assigned from outside; the continue handler both reads and writes it, so it must
     * be set before any click.
     */
    public UserController userProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        continueClicks = rx.subjects.PublishSubject.create();
        alreadyUserClicks = rx.subjects.PublishSubject.create();
        testAccountClicks = rx.subjects.PublishSubject.create();
        existingProfileClicks = rx.subjects.PublishSubject.create();
        // Throws ClassCastException if the host activity does not implement ResponseListener.
        callbacks = (ResponseListener) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.presentPopup(getActivity(), "create profile - email");
        callbacks.resolveColor(getTag());
        // Setting the text here fires emailTextWatcher, so the continue button's enabled state and
        // the border are recomputed from the prefilled value.
        restoreSavedEmail();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The host is told with this fragment's tag each time the fragment leaves the foreground.
        callbacks.onFailure(getTag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedState) {
        rootView = inflater.inflate(getLayoutId(), container, false);

        scrollContainer = (ScrollView) rootView.findViewById(R.id.sv_sign_up_container);

        errorContainer = (LinearLayout) rootView.findViewById(R.id.ll_error_message_container);
        // The banner stays hidden until a continue attempt fails validation.
        errorContainer.setVisibility(View.GONE);

        errorMessage = (TextView) rootView.findViewById(R.id.tv_error_message);
        errorMessage.setText(getResources().getString(R.string.error_email_address));

        errorCloseButton = (ImageButton) rootView.findViewById(R.id.ib_error_message);
        errorCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorContainer.setVisibility(View.GONE);
            }
        });

        alreadyUserLink = (TextView) rootView.findViewById(R.id.tv_already_user_link);
        alreadyUserLink.setOnClickListener(alreadyUserClickListener);

        emailField = (EditText) rootView.findViewById(R.id.et_enter_email_field);
        emailField.addTextChangedListener(emailTextWatcher);
        emailField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus triggers onDone only when the host is an
                // AuthenticationFragmentActivity; other hosts ignore it.
                if (!hasFocus && getActivity() instanceof AuthenticationFragmentActivity) {
                    ((AuthenticationFragmentActivity) getActivity()).onDone();
                }
            }
        });
        emailField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Routes the keyboard's Done action through the same click listener, so both
                    // paths share one validation; returning true consumes the action.
                    continueButton.performClick();
                    return true;
                }
                return false;
            }
        });

        continueButton = (Button) rootView.findViewById(R.id.btn_profile_start_continue);
        continueButton.setCompoundDrawables(null, null, AppUtils.getDrawableCompat(
        		getActivity(), AppUtils.selectByApiLevel(R.drawable.ic_chevron_right, R.drawable.chevron_right)), null);
        // Starts disabled; only the text watcher turns it on.
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(continueClickListener);

        applyTypefaces();
        applyEmailPadding();

        return rootView;
    }

    private void applyTypefaces() {

        errorMessage.setTypeface(RobotoTypefaces.getBold(getActivity().getApplicationContext()));
        ((TextView) rootView.findViewById(R.id.tv_sign_up_header))
            .setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));
        ((TextView) rootView.findViewById(R.id.tv_sign_up_subheader))
            .setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));
        ((TextView) rootView.findViewById(R.id.tv_enter_email_title))
            .setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));

        emailField.setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));

        continueButton.setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));

        ((TextView) rootView.findViewById(R.id.tv_already_user_title))
            .setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));

        alreadyUserLink.setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));
    }

    private void applyEmailPadding() {

        // Below Lollipop the email field gets explicit standard padding on all sides
        if (AppConfig.sdkVersion < Build.VERSION_CODES.LOLLIPOP) {

            // getDimension returns pixels as a float, and Math.round makes it whole, so 16.6px
            // becomes 17 on every side.
            emailField.setPadding(Math.round(getResources().getDimension(R.dimen.padding_standard)),
                Math.round(getResources().getDimension(R.dimen.padding_standard)),
                Math.round(getResources().getDimension(R.dimen.padding_standard)),
                Math.round(getResources().getDimension(R.dimen.padding_standard)));
        }
    }

    private void restoreSavedEmail() {
        Map<String, String> userInfo = userProfile.getUserAttributes();

        // A null map leaves the field untouched; a missing key gives setText(null), which shows an
        // empty field.
        if (userInfo != null) {
            emailField.setText(userInfo.get("email_address"));
            // Places the cursor after the restored text.
            emailField.setSelection(emailField.getText().length());
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.profile_sign_up;
    }

    private final TextWatcher emailTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Padding is reapplied before each edit because the background swaps in
            // afterTextChanged replace the view's padding with the drawable's.
            applyEmailPadding();

            if (s.length() > 1) {
                continueButton.setEnabled(true);
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {

            // Only length is checked here, not validity: "a" keeps the button disabled and "ab"
            // enables it.
            if (s.length() > 1) {
                continueButton.setEnabled(true);
            } else {
                continueButton.setEnabled(false);
            }

            // A valid address gets the selected border. Invalid non-empty text hides the banner
            // and restores the normal selector border. Empty text matches neither branch, so after
            // a failed continue clears the field, the error border and banner stay in place.
            if (AppUtils.isValidEmail(emailField.getText().toString().trim())) {
                emailField.setBackgroundResource(R.drawable.text_border_selected);
            } else if (s.length() > 0) {
                errorContainer.setVisibility(View.GONE);
                emailField.setBackgroundResource(R.drawable.text_border_selector);
            }
        }
    };

    private View.OnClickListener alreadyUserClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            alreadyUserClicks.onNext(v);
        }
    };

    private View.OnClickListener continueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // An invalid address scrolls to the top, shows the error border and banner, and clears
            // the field. Clearing the field fires the watcher with length 0, which disables the
            // button until the user types again.
            if (!AppUtils.isValidEmail(emailField.getText().toString().trim())) {

                scrollContainer.fullScroll(ScrollView.FOCUS_UP);
                emailField.setBackgroundResource(R.drawable.text_border_error);
                emailField.setText("");

                errorContainer.setVisibility(View.VISIBLE);
                errorMessage.setText(getResources().getString(R.string.error_email_address));
            } else if (emailField.getText().toString().trim().equalsIgnoreCase(userProfile.email.trim())
                    && userProfile.userConfirmed.equalsIgnoreCase("false")) {
                // The address matches the stored email, ignoring case and surrounding spaces, and
                // userConfirmed is the string "false" in any case.
                existingProfileClicks.onNext(v);
            } else if (emailField.getText().toString().trim().equalsIgnoreCase("linktest@company.example")) {
                // This fixed address is checked only after the two cases above, so a stored
                // unconfirmed match takes precedence over it.
                testAccountClicks.onNext(v);
            } else {
                if (!emailField.getText().toString().trim().equalsIgnoreCase(userProfile.getEmailAddress().trim())) {
                    userProfile.clearUserInfo();
                }
                
                // set the value for the user name and email address
                userProfile.setUserName(emailField.getText().toString().trim());
                userProfile.setEmailAddress(emailField.getText().toString().trim());
                // Emitted only after the controller holds the new name and email, both set to the
                // same trimmed text, so subscribers read the updated values.
                continueClicks.onNext(v);
            }
        }
    };
}
