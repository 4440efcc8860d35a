/*
 * Screen that hosts DebugPanelFragment and lets the user pick a preview date for it. Each onResume
 * builds a new fragment and swaps it into frame_body. The listener callback resolveColor then
 * subscribes openDatePicker to the fragment's dateClickSubject. A click shows a DatePickerFragment
 * whose dateSubject feeds onDateSelected, which writes the chosen date to the field,
 * AppConfig.userName and the stored preferences. onPause and onFailure drop the click
 * subscription.
 */
package com.es.CEdev.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.es.Baker.R;
import com.es.CEdev.fragments3.MainActivity;
import com.es.CEdev.fragments.DatePickerFragment;
import com.es.CEdev.fragments2.DebugPanelFragment;
import com.es.CEdev.api.ResponseListener;

import java.util.Calendar;

import rx.Subscription;
import rx.functions.Action1;

public class ContractorAssistDebugPanel extends MainActivity implements ResponseListener {

    private static String TAG = "ContractorAssistDebugPanel";
    private String fragmentTag;

    private DebugPanelFragment contractorFragment;
    private Context context;
    private FragmentManager fragmentManager;
    private FragmentTransaction fragmentTransaction;

    private Subscription dateSubscription , pickerSubscription;

    /**
     * Runs on each date-field click and ties the picker to the field's id. initDateSubject is
     * called before dateSubject is read and subscribed. The subscription is stored so that
     * onDateSelected can end it.
     */
    private Action1<Object> openDatePicker = new Action1<Object>() {
        @Override
        public void call(Object aVoid) {
            DatePickerFragment newFragment = DatePickerFragment.newInstance(contractorFragment.previewDateField.getId());
            newFragment.initDateSubject();
            pickerSubscription = newFragment.dateSubject.subscribe(onDateSelected);
            newFragment.show(fragmentManager, "datePicker");
        }
    };

    private Action1<Calendar> onDateSelected = new Action1() {
        @Override
        public void call(Object calendar) {
            selectDate((Calendar) calendar);
        }

        // Unsubscribes first, so each opened picker delivers at most one date. If the picked date
        // falls on the same day as now, the field, AppConfig.userName and the saved preview date
        // are set to empty and the flag is saved as false. Any other day shows the formatted date
        // and saves its ISO timestamp with the flag set to true.
        public void selectDate(Calendar calendar) {
            pickerSubscription.unsubscribe();
            contractorFragment.calendar = calendar;
            boolean isSameDay = AppUtils.isSameDay(calendar, Calendar.getInstance());
            if (isSameDay) {
                contractorFragment.previewDateField.setText("");
                AppConfig.userName = "";
                AppServiceLocator.getInstance().getSessionManager().savePreviewDate(context, "");
                AppServiceLocator.getInstance().getSessionManager().savePassPreviewDate(context, false);
            }
            else {
                contractorFragment.previewDateField.setText(AppUtils.formatDate(calendar));
                String restDate = AppUtils.formatIsoTimestamp(context,calendar);

                AppConfig.userName  = restDate;
                AppServiceLocator.getInstance().getSessionManager().savePreviewDate(context, restDate);
                AppServiceLocator.getInstance().getSessionManager().savePassPreviewDate(context,true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Application context, which is passed to the preference writes in onDateSelected.
        context = getApplicationContext();

        toolbar2 = (Toolbar) findViewById(getToolbarResId());
        initToolbar(toolbar2);
        setToolbarTitle(getResources().getString(R.string.debug_panel_page_header));
        setupDrawer(true);

    }


    @Override
    @SuppressLint("CommitTransaction")
    public void onResume() {

        super.onResume();

        fragmentManager = getSupportFragmentManager();
        // A new transaction is opened on every resume and handed through onDone to
        // replaceFragment.
        fragmentTransaction = fragmentManager.beginTransaction();

        showSignedInHeader();
        onDone();
    }

    @Override
    public void onPause() {
        super.onPause();

        showGuestHeader();
    }

    private void onDone() {

        contractorFragment = new DebugPanelFragment();
        // Passes the activity's intent extras on as the fragment's arguments.
        contractorFragment.setArguments(getIntent().getExtras());

        replaceFragment(fragmentTransaction, contractorFragment, true, "contractorAssistDebugFragment", R.id.frame_body);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // finish runs after super, so the activity closes in addition to whatever super handles.
        finish();
    }

    @Override
    protected int getToolbarResId() {
        return R.id.default_toolbar;
    }

    @Override
    public void onSignInStateChanged(Boolean signedIn) {

    }

    @Override
    public void resolveColor(String fragmentTag) {

        this.fragmentTag = fragmentTag;

        // Acts only when the tag resolves to a DebugPanelFragment, and skips subscribing while
        // dateClickSubject is still null.
        if (getSupportFragmentManager().findFragmentByTag(this.fragmentTag) instanceof DebugPanelFragment) {

            if (contractorFragment.dateClickSubject != null) { dateSubscription = contractorFragment.dateClickSubject.subscribe(openDatePicker); }
        }
    }

    @Override
    public void onFailure(String fragmentTag) {

        this.fragmentTag = fragmentTag;

        if (getSupportFragmentManager().findFragmentByTag(this.fragmentTag) instanceof DebugPanelFragment) {

            if (dateSubscription != null) { dateSubscription.unsubscribe(); }
        }
    }

    /**
     * Called from onPause so that clicks are no longer handled while the screen is paused.
     * resolveColor must subscribe again before the picker can reopen.
     */
    private void showGuestHeader() {

        if (dateSubscription != null) { dateSubscription.unsubscribe(); }
    }

    private void showSignedInHeader() {

    }
}
