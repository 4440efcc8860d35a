/*
 * Collects a rating and written feedback for an express order and submits it. newInstance stores
 * the order in the arguments, and onCreate reads it and builds one Feedback pre-filled from the
 * order plus the cached email and stored phone value; an order argument is required, since
 * initReview reads it directly. onCreateView binds the inputs through InputFormBinder, whose text
 * callbacks, along with the rating bar and checkbox listeners, write straight into that Feedback.
 * Submit checks isComplete, subscribes to the repository's detail subjects and sends the review;
 * either outcome releases the subscriptions, hides the indicator, shows a toast and navigates
 * back.
 */
package com.es.CEdev.fragments2;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.AppCompatTextView;

import com.es.Baker.R;
import com.es.CEdev.controller.OrderRepository;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.customViews.InputText;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.list.Feedback;
import com.es.CEdev.models.list.PlaceholderModel;
import com.es.CEdev.models.list.Order;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.InputFormBinder;
import com.es.CEdev.utils.RobotoTypefaces;

/**
 * Lets the user rate and review an express order.
 */

public class ExpressOrderReviewFragment extends BaseFragment {
    public static final String TAG = "u";
    private UserController userService;
    private InputFormBinder formValidator;
    /**
     * Source of the prefilled review fields and of the three header texts; it is never modified
     * here.
     */
    private Order reviewedOrder;
    /**
     * The single Feedback that every listener mutates and that submit sends as-is.
     */
    private Feedback review;
    private AppCompatTextView orderNumberText, orderDateText, poNumberText;
    private AppCompatRatingBar ratingBar;

    private AppCompatTextView emailWarningText, feedbackWarningText, phoneWarningText;
    private InputText emailInput, phoneInput, feedbackInput;
    private CheckBox issuesCheckBox;
    private InputText employeeInput;
    private AppCompatButton submitButton;
    private Typeface typeface;

    /**
     * Assigned only on a complete submit; until then both are null, which onDestroy checks for.
     */
    rx.Subscription orderSubscription;
    rx.Subscription reviewSubscription;

    /**
     * The argument key must match the one onCreate reads back.
     */
    public static ExpressOrderReviewFragment newInstance(Order currentOrderDetails) {
        ExpressOrderReviewFragment fragment = new ExpressOrderReviewFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("expressOrderDetailsItem", currentOrderDetails);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            reviewedOrder = getArguments().getParcelable("expressOrderDetailsItem");
        }
        // initReview runs first because it creates and clears the Feedback; the email and phone
        // set after it would otherwise be missing or wiped.
        initReview();

        userService = AppServiceLocator.getInstance().getTokenService(getActivity());
        review.email = getUserName();
        review.phone = getUserPhone();

        typeface = RobotoTypefaces.getRegular(getActivity());
        // Created here because setupInputs, reached from onCreateView, needs the binder already in
        // place.
        formValidator = new InputFormBinder(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);

        // Views are cached first because bindOrderDetails writes into them.
        bindViews(rootView);
        bindOrderDetails();
        return rootView;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.express_order_detail_review;
    }

    /**
     * Returns the cached customer email, or "" when it is null, so the email field never starts
     * from null.
     */
    private String getUserName() {
        return (userService.getCachedCustomerInfo().email != null) ?
                userService.getCachedCustomerInfo().email : "";
    }

    /**
     * Returns the value from getDeviceToken, or "" when it is null.
     */
    private String getUserPhone() {
        return (userService.getDeviceToken() != null) ?
                userService.getDeviceToken() : "";
    }

    /*  Initialized the review object and auto fill it with orderDetails data        */
    private void initReview() {
        // clear() resets the new Feedback before the order fields are copied in. orderNum takes
        // originalOrderNumber, the same number bindOrderDetails displays.
        review = new Feedback();
        review.clear();

        review.orderDate = reviewedOrder.createDate;

        review.orderNum = reviewedOrder.originalOrderNumber;
        review.poNum = reviewedOrder.poNumber;
        review.branchNum = reviewedOrder.branchId;
    }

    private void bindViews(View rootView) {
        orderNumberText = (AppCompatTextView) rootView.findViewById(R.id.review_express_order_number);
        orderDateText = (AppCompatTextView) rootView.findViewById(R.id.review_express_order_date);
        poNumberText = (AppCompatTextView) rootView.findViewById(R.id.review_express_order_po_number);
        ratingBar = (AppCompatRatingBar) rootView.findViewById(R.id.review_express_order_rating_bar);

        // This warning view is also passed to the employee field in setupInputs.
        emailWarningText = (AppCompatTextView) rootView.findViewById(R.id.form_field_edit_text_warning);
        feedbackWarningText = (AppCompatTextView) rootView.findViewById(R.id.form_field_edit_text_warning_feed_back);
        phoneWarningText = (AppCompatTextView) rootView.findViewById(R.id.form_field_edit_text_warning_phone_number);

        emailInput = (InputText) rootView.findViewById(R.id.review_express_order_email);
        phoneInput = (InputText) rootView.findViewById(R.id.review_express_order_phone_number);
        feedbackInput = (InputText) rootView.findViewById(R.id.review_express_order_descriptive_feedback);
        issuesCheckBox = (CheckBox) rootView.findViewById(R.id.review_express_order_any_issues_checkbox);
        employeeInput = (InputText) rootView.findViewById(R.id.review_express_order_enter_employee);
        submitButton = (AppCompatButton) rootView.findViewById(R.id.review_express_order_submit_button);

        orderNumberText.setTypeface(typeface);
        orderDateText.setTypeface(typeface);
        poNumberText.setTypeface(typeface);

        setupInputs();
        bindListeners();
    }

    private void bindListeners() {
        ratingBar.setOnRatingBarChangeListener(onRatingChange);
        issuesCheckBox.setOnCheckedChangeListener(onIssuesChange);
        submitButton.setOnClickListener(onSubmitClick);
    }
    /**
     * Each field starts from the review's current value, and its watcher writes edits back. The
     * trailing boolean and int arguments are passed through to InputFormBinder unchanged.
     */
    private void setupInputs() {
        formValidator.bindTextFieldValidated(review.email, emailInput, emailWarningText, R.string.profile_email,
                R.string.error_email_invalid, emailTextWatcher, true, 0);
        phoneInput.inputEditText.setInputType(InputType.TYPE_CLASS_PHONE);
        formValidator.bindTextFieldValidated(review.phone, phoneInput, phoneWarningText,
                R.string.express_order_review_phone_number_title, R.string.error_phone_number, phoneTextWatcher, false, 2);
        // Turning off horizontal scrolling lets the feedback text wrap, up to six visible lines.
        feedbackInput.inputEditText.setHorizontallyScrolling(false);
        feedbackInput.inputEditText.setMaxLines(6);
        formValidator.bindTextFieldValidated(review.comment, feedbackInput, feedbackWarningText, R.string.review_express_order_descriptive_feedback_hint,
                R.string.express_order_review_feed_back_require, feedbackTextWatcher, true, 1);
        // The employee field uses the unvalidated binder, so any text, including empty, is copied
        // into the review.
        formValidator.bindTextField(review.employeeName, employeeInput, emailWarningText,
                R.string.express_order_review_select_employee_title, R.string.error_email_invalid, employeeTextWatcher, false);
    }

    /**
     * The raw Action1 casts each emission to CharSequence, so the binder must emit text values.
     */
    private rx.functions.Action1 employeeTextWatcher = new rx.functions.Action1() {
        @Override
        public void call(Object o) {
            onEmployeeChanged((CharSequence) o);
        }

        public void onEmployeeChanged(CharSequence text) {
            review.employeeName = text.toString();
        }
    };

    private rx.functions.Action1 emailTextWatcher = new rx.functions.Action1() {
        @Override
        public void call(Object o) {
            onEmailChanged((CharSequence) o);
        }

        private void onEmailChanged(CharSequence text) {
            review.email = text.toString();
        }
    };

    /**
     * Only text passing AppUtils.isValidPhone updates review.phone. Invalid input keeps the last
     * valid value, initially the prefilled one, and each valid value is also passed to
     * storeAccessToken.
     */
    private rx.functions.Action1 phoneTextWatcher = new rx.functions.Action1() {
        @Override
        public void call(Object o) {
            onPhoneChanged((CharSequence) o);
        }

        public void onPhoneChanged(CharSequence text) {
            if (AppUtils.isValidPhone(text.toString())) {
                review.phone = text.toString();
                userService.storeAccessToken(text.toString());
            }
        }
    };

    private rx.functions.Action1 feedbackTextWatcher = new rx.functions.Action1() {
        @Override
        public void call(Object o) {
            onFeedbackChanged((CharSequence) o);
        }

        public void onFeedbackChanged(CharSequence text) {
            review.comment = text.toString();
        }
    };

    /**
     * fromUser is ignored, so programmatic rating changes are recorded as well.
     */
    private RatingBar.OnRatingBarChangeListener onRatingChange = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            review.rating = rating;
        }
    };

    private CompoundButton.OnCheckedChangeListener onIssuesChange = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            review.itemIssue = isChecked;
        }
    };

    /**
     * An incomplete review only opens the dialog, and nothing is sent. Otherwise it shows the
     * indicator, subscribes to the success and error subjects on the main-thread scheduler, and
     * only then sends the request, so either reply reaches a subscriber.
     */
    private View.OnClickListener onSubmitClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!review.isComplete()) {
                showFeedbackDialog();
                return;
            }
            AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
            // The repository is fetched from the locator on each tap rather than cached.
            OrderRepository orderService = AppServiceLocator.getInstance().getAccountService((Context) getActivity());
            orderSubscription = orderService.orderDetailSubject.subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(successAction);
            reviewSubscription = orderService.orderDetailErrorSubject.subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(errorAction);
            orderService.getOrderDetail(review);
        }
    };

    /**
     * On success it releases both subscriptions and hides the indicator, confirms with a short
     * toast and leaves the screen.
     */
    rx.functions.Action1<PlaceholderModel> successAction = new rx.functions.Action1<PlaceholderModel>() {
        @Override
        public void call(PlaceholderModel orderResponse) {
            onSuccess(orderResponse);
        }

        private void onSuccess(PlaceholderModel orderResponse) {
            unsubscribeAll();
            Toast.makeText(getActivity(), getString(R.string.express_order_review_success_message), Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
        }
    };

    /**
     * The failure path mirrors success: same teardown, a failure toast, and the screen still
     * closes.
     */
    rx.functions.Action1<Throwable> errorAction = new rx.functions.Action1<Throwable>() {
        @Override
        public void call(Throwable error) {
            onError(error);
        }

        private void onError(Throwable error) {
            unsubscribeAll();
            Toast.makeText(getActivity(), getString(R.string.express_order_review_failure_message), Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();

        }
    };

    /**
     * Null order number, date or PO number display as empty text, and a present date goes through
     * the API date formatter.
     */
    private void bindOrderDetails() {
        String displayOrderNumber = (reviewedOrder.originalOrderNumber != null) ? reviewedOrder.originalOrderNumber : "";
        String displayOrderDate = (reviewedOrder.createDate != null) ? AppUtils.formatApiDate(getActivity(), reviewedOrder.createDate) : "";
        String displayPoNumber = (reviewedOrder.poNumber != null) ? reviewedOrder.poNumber : "";
        orderNumberText.setText(displayOrderNumber);
        orderDateText.setText(displayOrderDate);
        poNumberText.setText(displayPoNumber);
    }

    /**
     * The dialog has only a negative button with no listener, which simply dismisses it.
     */
    private void showFeedbackDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getActivity().getString(R.string.express_order_review_email_feedback_dialog_message))
                .setNegativeButton(R.string.pop_up_network_not_reachable_button1, null)
                .show();
    }

    /**
     * Assumes both subscriptions exist, which holds only after a complete submit; it is reached
     * from the two result callbacks.
     */
    public void unsubscribeAll() {
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
        orderSubscription.unsubscribe();
        reviewSubscription.unsubscribe();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.parseApiDate(getActivity(), "order details review");
    }

    @Override
    public void onDestroy() {
        // Unsubscribing keeps a late reply from calling getActivity().onBackPressed after
        // destruction. The null checks cover screens where submit never ran.
        if (orderSubscription != null) {
            orderSubscription.unsubscribe();
        }
        if (reviewSubscription != null) {
            reviewSubscription.unsubscribe();
        }
        super.onDestroy();
    }
}
