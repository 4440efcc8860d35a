/*
 * Lets the user type a claim code, or start with one passed in as the "transferCode" argument, and
 * submit it to fetch a claim. onCreate gathers the services, and each onResume rereads the
 * credential state, rebinds the views and sets fonts, in that order. Submitting subscribes to the
 * controller's claim and error subjects, shows the loading indicator and starts the import. A
 * returned claim is forwarded on mClaimSubject, and an error becomes a message in the red bar.
 * Without credentials a yellow sign-in bar appears whose tap emits on mRetrySubject, and the
 * submit button stays disabled.
 */
package com.es.CEdev.fragments2;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.ClaimsController;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.claims.ClaimModelData;
import com.es.CEdev.utils.AppPreferences;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;

public class ClaimRetrieveFragment extends BaseFragment
{
    private ImageButton mCleanButton;
    private EntitlementWaitingPopup mLoadingIndicator;
    /**
     * Set together with mErrorSubscription in retrieveClaim, so unsubscribe only has to test this
     * one for null.
     */
    rx.Subscription mClaimSubscription;
    rx.Subscription mErrorSubscription;
    private TextView mTitleView;
    private EditText mCodeField;
    private AppPreferences mAppSettings;
    private Button mSubmitButton;
    private boolean mIsLoggedIn;
    private Typeface mTypeface;
    private ClaimsController mClaimRetriever;
    private String mTransferCode;
    private View mRootView;
    /**
     * Emits true when the yellow sign-in bar is tapped, for whoever subscribes to it.
     */
    public rx.subjects.PublishSubject<Object> mRetrySubject;
    public ResponseListener hostActivity;
    private LinearLayout mErrorBar;
    private TextView mErrorText;
    /**
     * Carries the claimModel of each successful import out of this fragment.
     */
    public rx.subjects.PublishSubject<Object> mClaimSubject;

    @Override
    protected int getLayoutId()
    {
        return R.layout.claim_retrieve_claims_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The loading indicator and claim controller come from the locator methods as named; both
        // need the current activity, so they are fetched here rather than in a constructor.
        this.mLoadingIndicator = AppServiceLocator.getInstance().getMenuService(getActivity());
        this.mAppSettings = AppServiceLocator.getInstance().getSessionManager();
        this.mClaimRetriever = AppServiceLocator.getInstance().getFavoriteService(getActivity());
        this.mTypeface = RobotoTypefaces.getRegular(getActivity());
        // The cast throws ClassCastException if the host activity does not implement
        // ResponseListener.
        this.hostActivity = (ResponseListener) getActivity();
        mRetrySubject = rx.subjects.PublishSubject.create();
        mClaimSubject = rx.subjects.PublishSubject.create();
        // A missing bundle or missing key leaves mTransferCode null, and setupCodeField then
        // leaves the field empty.
        if (getArguments() != null && getArguments().getString("transferCode") != null)
        {
          mTransferCode = getArguments().getString("transferCode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(getLayoutId(), container, false);
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        hostActivity.resolveColor("RetrieveClaimsFragment");

        // Read on every resume, so signing in elsewhere and returning enables submission without
        // recreating the fragment.
        mIsLoggedIn = AppServiceLocator.getInstance().getFavoriteService(getActivity()).hasCredentials();

        // Must run before applyTypeface, which uses mTitleView and mCodeField. Those are first
        // assigned in setupCodeField, so reversing the order fails on the first resume.
        setupViews();

        applyTypeface();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drops any pending claim or error listener so neither touches the views or activity after
        // destruction.
        unsubscribe();
    }

    private void unsubscribe()
    {
        if (this.mClaimSubscription != null) {
            this.mClaimSubscription.unsubscribe();
            this.mErrorSubscription.unsubscribe();
        }
    }

    @SuppressLint({ "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi", "NewApi" }) private void setupViews() { this.mErrorBar = ((LinearLayout)this.mRootView.findViewById(R.id.ll_top_error_message_bar_container));
        this.mErrorText = ((TextView)this.mRootView.findViewById(R.id.tv_error_message));
        if (!this.mIsLoggedIn) {
          showSignInError();
        } else {
          this.mErrorBar.setVisibility(View.GONE);
        }
        this.mSubmitButton = ((Button)this.mRootView.findViewById(R.id.btn_claim_retrieval_code_submit));
        // Starts disabled; the text-change subscription in setupCodeField sets the real state once
        // it receives the current text.
        this.mSubmitButton.setEnabled(false);
        this.mSubmitButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Rechecks for empty text because the enabled state is only refreshed on text
                // changes.
                if (!ClaimRetrieveFragment.this.mCodeField.getText().toString().isEmpty())
                    ClaimRetrieveFragment.this.retrieveClaim(ClaimRetrieveFragment.this.mCodeField.getText().toString());
            }
        });
        setupCodeField();
    }

    /**
     * Wraps the sign-in phrase in an HTML font tag coloured with the link colour, placed between
     * the start and end parts of the message, then renders it through AppUtils.setHtmlText.
     */
    @SuppressLint({ "NewApi" }) private void showSignInError() { String errorMessage = getActivity().getResources().getString(R.string.service_bench_authentication_error_message_start) + " " + "<font color=" + getResources().getString(R.string.bu_color_link_html) + ">" + " " + getResources().getString(R.string.product_details_pricing_sign_in_text2) + "</font> " + getActivity().getResources().getString(R.string.service_bench_authentication_error_message_end);

        AppUtils.setHtmlText(this.mErrorText, errorMessage);
        this.mErrorText.setTypeface(this.mTypeface);

        this.mErrorText.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.yellow_warning_pop_ups_text));
        this.mErrorBar.setVisibility(View.VISIBLE);
        // Clickable because a tap on this bar is the retry path that emits on mRetrySubject.
        this.mErrorBar.setClickable(true);
        this.mErrorBar.setBackgroundColor(AppUtils.getColorCompat(getActivity(), R.color.yellow_warning_pop_ups));
        this.mErrorBar.setElevation(6.0F);
        ImageView error_icon_view = (ImageView)this.mErrorBar.findViewById(R.id.iv_error_message);
        error_icon_view.setImageResource(R.drawable.error_info);
        error_icon_view.setVisibility(View.VISIBLE);
        error_icon_view.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.yellow_warning_pop_ups_text));
        ImageButton close_error_view = (ImageButton)this.mErrorBar.findViewById(R.id.ib_error_message);
        close_error_view.setImageResource(R.drawable.cancel_info);
        close_error_view.setVisibility(View.VISIBLE);
        close_error_view.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.yellow_warning_pop_ups_text));
        close_error_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClaimRetrieveFragment.this.mErrorBar.setVisibility(View.GONE);
            }
        });

        this.mErrorBar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClaimRetrieveFragment.this.mRetrySubject.onNext(Boolean.valueOf(true));
            }
        });
    }

    /**
     * Shares the bar with showSignInError but paints it red with white text and icons, and sets
     * plain text instead of HTML.
     */
    @SuppressLint({ "NewApi" }) private void showError(String errorMessage)
    {
        this.mErrorText.setText(errorMessage);
        this.mErrorText.setTypeface(this.mTypeface);
        this.mErrorText.setTextColor(AppUtils.getColorCompat(getActivity(), R.color.white));
        this.mErrorBar.setVisibility(View.VISIBLE);
        this.mErrorBar.setBackgroundColor(AppUtils.getColorCompat(getActivity(), R.color.red));
        this.mErrorBar.setElevation(6.0F);
        ImageView error_icon_view = (ImageView)this.mErrorBar.findViewById(R.id.iv_error_message);
        error_icon_view.setImageResource(R.drawable.error_info);
        error_icon_view.setVisibility(View.VISIBLE);
        error_icon_view.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.white));
        ImageButton close_error_view = (ImageButton)this.mErrorBar.findViewById(R.id.ib_error_message);
        close_error_view.setImageResource(R.drawable.cancel_info);
        close_error_view.setVisibility(View.VISIBLE);
        close_error_view.setColorFilter(AppUtils.getColorCompat(getActivity(), R.color.white));
        close_error_view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ClaimRetrieveFragment.this.mErrorBar.setVisibility(View.GONE);
            }
        });
        // Turned off last so a tap on the red bar does not run the retry listener left from
        // showSignInError.
        this.mErrorBar.setClickable(false);
    }

    private void retrieveClaim(String requestCode)
    {
       // Each handler ends only its own subscription, so the other one of an earlier submit is
       // still listening.
       unsubscribe();
       // Both subscriptions are made before importClaim is called, so a result emitted during that
       // call still reaches a listener.
       this.mClaimSubscription = this.mClaimRetriever.importClaimSubject.subscribe(new rx.functions.Action1<Object>()
        {
            public void call(Object claimEvent)
            {
                // Ends only this listener after the first claim, so one submit forwards at most
                // one claim.
                ClaimRetrieveFragment.this.mClaimSubscription.unsubscribe();

                ClaimRetrieveFragment.this.mLoadingIndicator.hide();

                // Assumes the controller emits ClaimModelData on this subject; any other type
                // throws ClassCastException here.
                ClaimModelData data = (ClaimModelData)claimEvent;

                ClaimRetrieveFragment.this.mClaimSubject.onNext(data.claimModel);
            }
        });
        this.mErrorSubscription = this.mClaimRetriever.importClaimErrorSubject.subscribe(new rx.functions.Action1<Object>()
        {
            public void call(Object errorEvent)
            {
                ClaimRetrieveFragment.this.mErrorSubscription.unsubscribe();

                ClaimRetrieveFragment.this.mLoadingIndicator.hide();

                // The raw error text is never shown; it only decides which resource message to
                // use.
                String errorMessage = (String)errorEvent;
                String errorStringCode = "404";
                // Any message containing "404" counts as not found. For example "HTTP 404" gives
                // the not-found text, while "HTTP 500" or an empty string gives the bad-request
                // text.
                if (errorMessage.contains(errorStringCode)) {
                    errorMessage = ClaimRetrieveFragment.this.getActivity().getResources().getString(R.string.not_found_error_message_claim);
                }
                else
                {
                    errorMessage = ClaimRetrieveFragment.this.getActivity().getResources().getString(R.string.bad_request_error_message);
                }

                ClaimRetrieveFragment.this.showError(errorMessage);
            }
        });
        // Shown after subscribing; each handler hides it again when its event arrives.
        this.mLoadingIndicator.show(getActivity());

        // Starts the request; its outcome arrives only through the two subjects subscribed above.
        this.mClaimRetriever.importClaim(requestCode);
    }

    private void applyTypeface()
    {
        this.mTitleView.setTypeface(this.mTypeface);
        this.mCodeField.setTypeface(this.mTypeface);
    }

    private void setupCodeField()
    {
        this.mCleanButton = ((ImageButton)this.mRootView.findViewById(R.id.ib_clean_claim_retrieval_code));
        // Hidden until text exists; the text-change and focus listeners below decide its
        // visibility afterwards.
        this.mCleanButton.setVisibility(View.GONE);
        this.mTitleView = ((TextView)this.mRootView.findViewById(R.id.tv_enter_claim_retrieval_code_title));
        this.mCodeField = ((EditText)this.mRootView.findViewById(R.id.et_enter_claim_retrieval_code_field));
        // Claim codes are entered in upper case
        this.mCodeField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        if ((this.mTransferCode != null) && (!this.mTransferCode.isEmpty()))
        {
            this.mCodeField.setText(this.mTransferCode);
            // Places the cursor after the prefilled code, e.g. "AB12" puts it at index 4.
            this.mCodeField.setSelection(this.mTransferCode.length());
        }
        // This observable emits the current text right away and then on every edit, so the clear
        // button and submit state are correct from the start.
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(this.mCodeField).subscribe(new rx.functions.Action1()
        {
            public void call(Object value)
            {
                CharSequence text = (CharSequence) value;
                ClaimRetrieveFragment.this.updateClearVisibility(ClaimRetrieveFragment.this.mCleanButton, text.toString());
                // Enabled only when there is text and the user has credentials, so an empty field
                // or a signed-out user can never submit.
                ClaimRetrieveFragment.this.mSubmitButton.setEnabled((text.toString().length() > 0) && (ClaimRetrieveFragment.this.mIsLoggedIn));
            }
        });
        this.mCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            public void onFocusChange(View v, boolean hasFocus)
            {
                // On regaining focus the button shows only if the field already has text; losing
                // focus always hides it.
                ClaimRetrieveFragment.this.mCleanButton.setVisibility((hasFocus) && (ClaimRetrieveFragment.this.mCodeField.getText().length() > 0) ? View.VISIBLE : View.GONE);
            }
        });
        this.mCleanButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Clearing goes through the text-change subscription, which then hides this button
                // and disables submit.
                ClaimRetrieveFragment.this.mCodeField.setText("");
            }
        });
    }

    private void updateClearVisibility(ImageView imageView, String text)
    {
        // An empty string hides the view and any other length shows it; this does not check focus.
        imageView.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
    }
}
