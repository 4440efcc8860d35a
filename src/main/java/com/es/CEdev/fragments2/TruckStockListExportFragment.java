/*
 * Collects an email address and a date range, checks the range, and asks the repository to
 * generate a report for the stock lists it was given. The email and list arrive through
 * newInstance as plain fields and are carried across recreation through onSaveInstanceState. A
 * click on generate attaches success and error subscriptions, shows progress and sends the
 * request. Success closes the screen, while an error shows a dialog and leaves the form open for
 * another try. Every validation problem is reported through the same one-button dialog.
 */
package com.es.CEdev.fragments2;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.adapters.TruckExportAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.InventoryRepository;
import com.es.CEdev.customViews.InputText;
import com.es.CEdev.customViews.SimpleDateFieldForm;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class TruckStockListExportFragment extends BaseFragment {

    public static final String TAG = TruckStockListExportFragment.class.toString();
    /**
     * Initial text for the email field; the report uses whatever the field holds at click time,
     * not this value.
     */
    public String email;
    /**
     * Shown in the list and sent unchanged with the report request.
     */
    public ArrayList<ReplenishmentList> stockItems;
    private View rootView;
    private Context context;
    private InputText emailInput;
    private RecyclerView stockRecyclerView;
    private TruckExportAdapter stockAdapter;
    private SimpleDateFieldForm fromDatePicker;
    private SimpleDateFieldForm toDatePicker;
    private ResponseListener activity;
    private Button generateButton;
    private InventoryRepository repository;
    private Typeface typeface;
    private Subscription reportSubscription;
    private Subscription submitSubscription;

    /**
     * Values are set on fields rather than in arguments, so onSaveInstanceState is what keeps them
     * when the fragment is recreated.
     */
    public static TruckStockListExportFragment newInstance(String email, ArrayList<ReplenishmentList> stockItems) {
        TruckStockListExportFragment fragment = new TruckStockListExportFragment();
        fragment.email = email;
        fragment.stockItems = stockItems;
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.truck_stock_list_export;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ResponseListener) getActivity();
        context = getActivity();
        typeface = RobotoTypefaces.getRegular(context);
        repository = AppServiceLocator.getInstance().getRegistrationService(context);
        // A recreated fragment takes the email and list from the state written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            email = savedInstanceState.getString("email");
            stockItems = savedInstanceState.getParcelableArrayList("stockItems");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("email", email);
        outState.putParcelableArrayList("stockItems", stockItems);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A later call returns the view built before, so typed text and picked dates survive and
        // the init steps run once per instance.
        if (rootView != null) {
            return rootView;
        }
        rootView = inflater.inflate(getLayoutId(), container, false);
        initDateFields();
        initEmailField();
        initStockList();
        initGenerateButton();
        return rootView;
    }

    private void initDateFields() {
        fromDatePicker = (SimpleDateFieldForm) rootView.findViewById(R.id.date_picker_from);
        fromDatePicker.activity = getActivity();
        toDatePicker = (SimpleDateFieldForm) rootView.findViewById(R.id.date_picker_to);
        toDatePicker.activity = getActivity();
    }

    private void initEmailField() {
        emailInput = (InputText) rootView.findViewById(R.id.user_email);
        emailInput.inputEditText.setTypeface(typeface);
        emailInput.inputEditText.setText(email);
    }

    private void initStockList() {
        stockRecyclerView = (RecyclerView) rootView.findViewById(R.id.replenishment_stock_list_item);
        stockAdapter = new TruckExportAdapter(getActivity(), stockItems);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(UAirship.getApplicationContext());
        stockRecyclerView.setLayoutManager(linearLayoutManager);
        stockRecyclerView.setItemAnimator(new DefaultItemAnimator());
        DividerItemDecoration itemDecoration = new DividerItemDecoration(stockRecyclerView.getContext(),
                linearLayoutManager.getOrientation());
        stockRecyclerView.addItemDecoration(itemDecoration);
        stockRecyclerView.setAdapter(stockAdapter);
    }

    private void initGenerateButton() {
        generateButton = (Button) rootView.findViewById(R.id.btn_generate_report);
        generateButton.setTypeface(typeface);
        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is subscribed or sent when validation fails; the dialog shown inside the
                // check explains why.
                if(!isDateRangeValid()) {
                    return;
                }
                // Subscribing before generateReport gives this request's outcome listeners;
                // reportSubscription takes success and submitSubscription takes errors.
                reportSubscription = repository.reportSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(onReportSuccess);
                submitSubscription = repository.reportErrorSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(onReportError);
                String userEmail = emailInput.inputEditText.getText().toString();
                // Both dates are turned into ISO timestamp strings; the validation above
                // guarantees that neither is null.
                String fromDate = AppUtils.formatIsoTimestamp(context, fromDatePicker.selectedDate);
                String toDate = AppUtils.formatIsoTimestamp(context, toDatePicker.selectedDate);
                AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
                repository.generateReport(userEmail, fromDate, toDate, stockItems);
            }
        });
    }

    /**
     * Checks in order: both dates chosen, neither after the current moment, the end not before the
     * start, and a span of at most 90 whole days; the first rule that fails shows its dialog and
     * returns false.
     */
    private boolean isDateRangeValid() {
        Calendar fromDate = fromDatePicker.selectedDate;
        Calendar toDate = toDatePicker.selectedDate;
        Calendar today = Calendar.getInstance();
        if(fromDate == null || toDate == null) {
            showMessageDialog(R.string.info, R.string.info_enter_dates);
            return false;
        }
        // after compares with the current moment, so any selected date-time later than now, even
        // later today, is rejected.
        boolean isFromAfterToday = fromDate.after(today);
        boolean isToAfterToday = toDate.after(today);
        if(isFromAfterToday) {
            showMessageDialog(R.string.info, R.string.info_enter_valid_date_before_current);
            return false;
        } else if(isToAfterToday) {
            showMessageDialog(R.string.info, R.string.info_enter_valid_date_before_current);
            return false;
        }
        Date fromTime = fromDate.getTime();
        Date toTime = toDate.getTime();
        // Equal dates pass this check.
        if(toTime.compareTo(fromTime) < 0) {
            showMessageDialog(R.string.info, R.string.info_enter_valid_dates);
            return false;
        }
        // Whole days come from integer division of milliseconds: a span of 90 days and 23 hours
        // gives 90 and passes, while exactly 91 days gives 91 and fails.
        long days = (toTime.getTime()-fromTime.getTime())/(24 * 60 * 60 * 1000);
        if((int)days > 90) {
            showMessageDialog(R.string.info, R.string.info_enter_valid_date_range);
            return false;
        }
        return true;
    }

    Action1<Object> onReportSuccess = new Action1<Object>() {
        @Override
        public void call(Object o) {
            // Releases both subscriptions and hides progress before leaving through the host's
            // back handling.
            unsubscribeAll();
            getActivity().onBackPressed();
        }
    };

    Action1<Object> onReportError = new Action1<Object>() {
        @Override
        public void call(Object o) {
            // The screen stays open after an error, so the user can change the inputs and generate
            // again.
            unsubscribeAll();
            showMessageDialog(R.string.error, R.string.error_processing_your_request);
        }
    };

    /**
     * Assumes a generate click has assigned both subscriptions.
     */
    private void unsubscribeAll() {
        reportSubscription.unsubscribe();
        submitSubscription.unsubscribe();
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
    }

    /**
     * Shows a titled message with a single OK button that only dismisses it.
     */
    private void showMessageDialog(int headerId, int messageId) {
        new MaterialDialog.Builder(getActivity())
                .typeface(RobotoTypefaces.getMedium(getActivity()), RobotoTypefaces.getRegular(getActivity())).title(headerId)
                .content(messageId)
                .contentColor(AppUtils.getColorCompat(getActivity(), R.color.black))
                .positiveText(R.string.button_ok).onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // The null checks cover a screen closed before any valid generate click, when neither
        // subscription exists.
        if (reportSubscription != null) {
            reportSubscription.unsubscribe();
        }
        if (submitSubscription != null) {
            submitSubscription.unsubscribe();
        }
        super.onDestroy();
    }
}
