/*
 * Shows a date picker dialog set to today and reports each picked date through a PublishSubject. A
 * neutral Clear button blanks a TextView in the host activity, whose id is given to newInstance,
 * and resets the stored preview date. initDateSubject must be called before a date is set, because
 * onDateSet emits on dateSubject without checking it.
 */
package com.es.CEdev.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.es.CEdev.config.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;

import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener,
        DialogInterface.OnClickListener{

    /**
     * Created by initDateSubject. As a PublishSubject it only delivers dates picked after a
     * subscriber attaches.
     */
    public rx.subjects.PublishSubject<Calendar> dateSubject;
    public DatePickerDialog datePickerDialog;

    //This is just to get view id of which date text view will be cleared
    //when tapped on clear in DatePickerDialog
    public static DatePickerFragment newInstance( int clearPreviewDateTextView){
        DatePickerFragment f = new DatePickerFragment();

        Bundle args = new Bundle();
        // The id must belong to a TextView in the host activity, since onClick looks it up there
        // and calls setText on it.
        args.putInt("clearPreviewDate", clearPreviewDateTextView);
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
        // This fragment listens for Clear; a picked date still arrives through onDateSet.
        datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Clear", this);

        return datePickerDialog;
    }

    public void initDateSubject() {
        dateSubject = rx.subjects.PublishSubject.create();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // A fresh Calendar keeps the current time of day and only year, month and day are
        // replaced. The month is 0-based as the picker reports it, for example 0 for January.
        Calendar c = Calendar.getInstance();
        c.set(year, month, day);

        dateSubject.onNext(c);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            Bundle bundle = this.getArguments();
            int textView = bundle.getInt("clearPreviewDate", 0);
            TextView clearPreviewDate = getActivity().findViewById(textView);
            clearPreviewDate.setText("");
            // Clearing also empties AppConfig.userName and stores an empty preview date and a
            // false pass flag through the session manager.
            AppConfig.userName="";
            AppServiceLocator.getInstance().getSessionManager().savePreviewDate(getActivity(), "");
            AppServiceLocator.getInstance().getSessionManager().savePassPreviewDate(getActivity(), false);
        }
    }
}
