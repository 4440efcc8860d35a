/*
 * Shows a feedback form with a free-text message, an e-mail, an optional phone number and a star
 * rating, and checks them before emitting the answers. onCreate creates feedbackSubject and looks
 * up the host listener and the user session. onCreateView binds the views and attaches the two
 * text watchers, which keep the submit button state and the field borders current as the user
 * types. onResume refills any saved e-mail and phone number from the session. On submit, the
 * entered values are put into feedbackData and emitted on feedbackSubject, and then one of two
 * dialogs is shown depending on the rating.
 */
package com.es.CEdev.fragments2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.HashMap;

public class FeedbackFragment extends BaseFragment {

    /**
     * Read only once, in initViews, to seed the rating bar, so it has to be set before the view is
     * created.
     */
    public int initialRating;
    public String productName;
    /**
     * When this is null or empty the message field starts blank; otherwise initViews writes it
     * below a title line that names productName.
     */
    public String prefilledMessage = "";
    /**
     * Created in onCreate, so a subscriber can only attach after that. Each accepted submit emits
     * the same feedbackData map instance.
     */
    public rx.subjects.PublishSubject<Object> feedbackSubject;

    private ResponseListener hostListener;
    private UserController userSession;
    /**
     * Tracks the rating bar through its change listener. The submit handler rounds it for the
     * payload but compares the unrounded value when it picks the closing dialog.
     */
    private Float ratingValue = 0.0F;
    private Context appContext;
    private View rootView;
    private LinearLayout errorContainer;
    private TextView errorMessage;
    private ImageButton errorCloseButton;
    private ImageView companyIcon;
    private TextView headerView;
    private TextView messageTitle;
    private EditText messageInput;
    private TextView emailTitle;
    private EditText emailInput;
    private EditText phoneInput;
    private LinearLayout ratingContainer;
    private TextView ratingTitle;
    private RatingBar ratingBar;
    private Button submitButton;
    /**
     * Kept as a field and refilled on each accepted submit, so a later submit overwrites the keys
     * that are set again.
     */
    private HashMap<String, Object> feedbackData = new HashMap<>();

    /**
     * The submit button is enabled only while the e-mail text has at least two characters. The
     * border turns to the selected style as soon as AppUtils.isValidEmail accepts the trimmed
     * text.
     */
    private final TextWatcher emailWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            applyPadding();
            // Here s is the text before the edit, so this only enables the button.
            // afterTextChanged then sets the final state from the new text.
            if(s.length() > 1){
                submitButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Worked example: typing "a" gives length 1, so the button is disabled; typing "ab"
            // enables it. Clearing the field disables it again.
            if(editable.length() > 1) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
            }

            if (AppUtils.isValidEmail(emailInput.getText().toString().trim())) {
                emailInput.setBackgroundResource(R.drawable.text_border_selected);
            } else {
                // When the text is non-empty but not a valid address, the error banner is hidden
                // and the border goes back to the normal selector. When the text is empty, the
                // border is left unchanged, so an error border from a failed submit stays in
                // place.
                if (editable.length() > 0) {
                    errorContainer.setVisibility(View.GONE);
                    emailInput.setBackgroundResource(R.drawable.text_border_selector);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Does the same border handling as the e-mail watcher, but it checks the untrimmed text and
     * never changes the submit button.
     */
    private final TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            applyPadding();
        }

        @Override
        public void afterTextChanged(Editable editable) {

            if (AppUtils.isValidPhone(phoneInput.getText().toString())) {
                phoneInput.setBackgroundResource(R.drawable.text_border_selected);
            } else {
                if (editable.length() > 0) {
                    errorContainer.setVisibility(View.GONE);
                    phoneInput.setBackgroundResource(R.drawable.text_border_selector);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    //region Click Listeners

    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The checks run in a fixed order: e-mail first, then whether there is any content,
            // then the phone number. Only the first failing check shows its error.
            if (AppUtils.isValidEmail(emailInput.getText().toString().trim())) {
                // Math.round on the float rating means a rating of 0.4 counts as 0. A submit with
                // an empty message and a zero rating is therefore rejected, and either a message
                // or a rating of at least 0.5 is enough.
                if (messageInput.getText().toString().trim().isEmpty()
                        && Math.round(ratingValue) == 0) {
                    errorContainer.setVisibility(View.VISIBLE);
                    errorMessage.setText(getResources().getString(R.string.error_feedback_message));
                } else {
                    // The phone field is optional. An empty field passes, and any non-empty text
                    // has to pass AppUtils.isValidPhone.
                    if (phoneInput.getText().toString().isEmpty() ||
                            AppUtils.isValidPhone(phoneInput.getText().toString())) {
                        errorContainer.setVisibility(View.GONE);
                        feedbackData.put("message", messageInput.getText().toString().trim());
                        feedbackData.put("email", emailInput.getText().toString().trim());
                        // Stored as an int: Math.round(4.5f) is 5 and Math.round(3.4f) is 3.
                        feedbackData.put("rating", Math.round(ratingValue));
                        // The "user_phone_number" key is only put in the map when the field is
                        // non-empty.
                        if(!phoneInput.getText().toString().isEmpty()) {
                            feedbackData.put("user_phone_number", phoneInput.getText().toString());
                        }

                        String phoneNumber = phoneInput.getText().toString();
                        userSession.storeAccessToken(phoneNumber);

                        // Emits before the dialog is shown, so subscribers get the data even
                        // though both dialogs can end the activity.
                        feedbackSubject.onNext(feedbackData);
                        // The comparison uses the raw value, so 4.5 opens the send-feedback dialog
                        // while exactly 4.0 opens the thank-you dialog.
                        if (ratingValue > 4) {
                            showSendFeedbackDialog();
                        } else {
                            showThankYouDialog();
                        }
                    } else {
                        phoneInput.setBackgroundResource(R.drawable.text_border_error);
                        errorContainer.setVisibility(View.VISIBLE);
                        errorMessage.setText(getResources().getString(R.string.error_phone_number));
                    }
                }
            } else {
                emailInput.setBackgroundResource(R.drawable.text_border_error);
                errorContainer.setVisibility(View.VISIBLE);
                errorMessage.setText(getResources().getString(R.string.error_email_address));
            }
        }
    };
    //endregion

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedbackSubject = rx.subjects.PublishSubject.create();
        // The cast throws ClassCastException if the host activity does not implement
        // ResponseListener.
        hostListener = (ResponseListener) getActivity();
        userSession = AppServiceLocator.getInstance().getTokenService(getActivity());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        appContext = getActivity().getApplicationContext();
        // Must run before setTypefaces, which uses the view fields that initViews assigns.
        initViews();
        setTypefaces();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.presentPopup(getActivity(), "feedback");

        // Passes this fragment's tag to the host each time it resumes; onPause passes the same tag
        // to onFailure.
        hostListener.resolveColor(getTag());
        // Runs on every resume, so non-null saved values replace whatever is in the fields.
        // Because setText fires the watchers, the submit button and border states are
        // recalculated.
        restoreSavedContact();
    }

    @Override
    public void onPause() {
        super.onPause();
        hostListener.onFailure(getTag());
    }

    //region Helper Methods

    /**
     * Method for initializing the views.
     */
    private void initViews() {
        errorContainer = (LinearLayout) rootView.findViewById(R.id.ll_error_message_container);
        errorContainer.setVisibility(View.GONE);
        errorMessage = (TextView) rootView.findViewById(R.id.tv_error_message);
        // Gives the banner the e-mail error text before the user acts; each submit error sets its
        // own text later.
        errorMessage.setText(getResources().getString(R.string.error_email_address));

        errorCloseButton = (ImageButton) rootView.findViewById(R.id.ib_error_message);
        errorCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorContainer.setVisibility(View.GONE);
            }
        });

        companyIcon = (ImageView) rootView.findViewById(R.id.iv_feedback_company_icon);


        headerView = (TextView) rootView.findViewById(R.id.tv_feedback_header);
        messageTitle = (TextView) rootView.findViewById(R.id.tv_feedback_message_title);
        messageInput = (EditText) rootView.findViewById(R.id.et_feedback_message_body);
        if(prefilledMessage != null && !prefilledMessage.isEmpty()) {
            // Worked example: with productName "X" and prefilledMessage "Y", the field holds two
            // blank lines, then the incorrect_specs_title string, " X:", a line break and "Y".
            String message = "\n\n" + getActivity().getResources().getString(R.string.incorrect_specs_title) + " " + productName + ":\n" + prefilledMessage;
            messageInput.setText(message);
        }

        emailTitle = (TextView) rootView.findViewById(R.id.tv_feedback_email_title);
        emailInput = (EditText) rootView.findViewById(R.id.et_feedback_email_body);
        // Attached before restoreSavedContact calls setText in onResume, so a restored e-mail also
        // updates the button and the border.
        emailInput.addTextChangedListener(emailWatcher);

        phoneInput = (EditText) rootView.findViewById(R.id.et_feedback_phone_number_body);
        phoneInput.addTextChangedListener(phoneWatcher);
        phoneInput.setBackgroundResource(R.drawable.text_border_selector);

        ratingContainer = (LinearLayout) rootView.findViewById(R.id.ll_rating_bar_container);
        ratingTitle = (TextView) rootView.findViewById(R.id.tv_rating_bar_title);

        ratingBar = (RatingBar) rootView.findViewById(R.id.rating_bar);
        ratingBar.setRating(initialRating);
        // The value is read back from the bar instead of being copied from initialRating, so
        // ratingValue holds the value the bar actually accepted.
        ratingValue = ratingBar.getRating();
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                ratingValue = rating;
            }
        });

        submitButton = (Button) rootView.findViewById(R.id.btn_submit_feedback);
        submitButton.setOnClickListener(submitClickListener);
    }

    /**
     * Method for dynamically setting the typefaces.
     */
    private void setTypefaces() {
        errorMessage.setTypeface(RobotoTypefaces.getBold(getActivity().getApplicationContext()));
        headerView.setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));
        messageTitle.setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));
        messageInput.setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));
        emailTitle.setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));
        emailInput.setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));
        ratingTitle.setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));
        phoneInput.setTypeface(RobotoTypefaces.getRegular(getActivity().getApplicationContext()));
    }

    /**
     * Method for applying padding to the email field on devices
     * running below Android 5.0.
     */
    private void applyPadding() {
        // Below SDK 21 this sets all four paddings of the e-mail field to padding_standard. Both
        // watchers call it before each edit; on newer versions it does nothing.
        if (AppConfig.sdkVersion < 21) {
            emailInput.setPadding(Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard)),
                    Math.round(getResources().getDimension(R.dimen.padding_standard)));
        }
    }

    /**
     * Method which restores the previously saved
     * email address and phone number.
     */
    private void restoreSavedContact() {
        String savedEmail = userSession.getUserName();
        if(savedEmail != null) {
            // The cursor is moved to the end of the restored address.
            emailInput.setText(savedEmail);
            emailInput.setSelection(emailInput.getText().length());
        }

        // getDeviceToken is read as the saved phone number; a null result leaves the phone field
        // as it is.
        String savedPhone = userSession.getDeviceToken();
        if(savedPhone != null) {
            phoneInput.setText(savedPhone);
        }
    }

    /**
     * Method which shows dialog, in case when user set
     * a rating above 4.
     */
    public void showSendFeedbackDialog() {
        FeedbackContract dialog = new FeedbackContract();
        // Opens the FeedbackContract dialog fragment under this tag on the activity's support
        // fragment manager.
        dialog.show(getActivity().getSupportFragmentManager(), "SendAppFeedbackDialogFragment2");
    }

    /**
     * Method which shows simple message dialog, in case when
     * user's rating is 4 or lower.
     */
    public void showThankYouDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.rate_app_thank_you_message))
                .setNegativeButton(R.string.pop_up_network_not_reachable_button1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Tapping the button and any other dismissal both finish the host
                        // activity, so the screen closes whichever way the dialog is left.
                        getActivity().finish();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        getActivity().finish();
                    }
                }).show();
    }

    //endregion

    @Override
    protected int getLayoutId() {
        // onCreateView inflates this layout.
        return R.layout.feedback_fragment;
    }
}
