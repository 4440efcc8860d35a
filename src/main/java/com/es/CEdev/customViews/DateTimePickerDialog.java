/*
 * Chains the platform date and time pickers over one private calendar. show() opens the date
 * picker at the calendar's date. Its date callback writes the chosen day into the calendar and
 * then either opens the time picker or delivers at once. The time callback writes the hour and
 * minute before delivering. deliver() reads every value from that same calendar, so each picker
 * must set its fields before it delivers. Cancelling either picker reports onDismissed instead of
 * a result.
 */
package com.es.CEdev.customViews;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Picks a date, and then a time unless setShowTime(false), starting from the calendar given. The
 * listener gets the chosen moment with its parts spelled out; onDismissed follows a cancel.
 */
public class DateTimePickerDialog {

    public interface OnDateTimeSetListener {
        /**
         * monthNumber counts from 1, and hoursInMillis and minutesInMillis are the hour and minute
         * as milliseconds; for example, 14:30 gives 50400000 and 1800000.
         */
        void onDateTimeSet(Dialog dialog, Calendar calendar, java.util.Date dateSelected, int year,
                           String monthFullName, String monthShortName, int monthNumber,
                           int dayOfMonth, String weekDayFullName, String weekDayShortName,
                           int hourOfDay, int minute, int hoursInMillis, int minutesInMillis,
                           String ampm);

        void onDismissed();
    }

    private final Context context;
    private final OnDateTimeSetListener listener;
    /**
     * Starts at the current moment in the default time zone unless setCalendar replaces it.
     */
    private Calendar calendar = Calendar.getInstance();
    private boolean showTime = true;

    public DateTimePickerDialog(Context context, OnDateTimeSetListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public DateTimePickerDialog setShowTime(boolean showTime) {
        this.showTime = showTime;
        return this;
    }

    public DateTimePickerDialog setCalendar(Calendar calendar) {
        // The clone keeps the caller's calendar untouched by the set calls that the pickers make
        // later.
        this.calendar = (Calendar) calendar.clone();
        return this;
    }

    public void show() {
        // The date listener is set after construction because its callback needs dateDialog itself
        // to pass on to deliver.
        final DatePickerDialog dateDialog = new DatePickerDialog(context, null,
                calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        dateDialog.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Only the date fields change here; the hour and minute already in the calendar
                // stay and become the time picker's starting value.
                calendar.set(year, month, dayOfMonth);
                if (showTime) {
                    showTimePicker();
                } else {
                    deliver(dateDialog);
                }
            }
        });
        dateDialog.setOnCancelListener(dialog -> listener.onDismissed());
        dateDialog.show();
    }

    private void showTimePicker() {
        // A one-element array lets the anonymous listener refer to the dialog that is still being
        // built.
        final TimePickerDialog[] timeDialog = new TimePickerDialog[1];
        // The last argument, false, asks for a 12-hour clock with AM/PM; the picker opens at the
        // calendar's current hour and minute.
        timeDialog[0] = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                deliver(timeDialog[0]);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        timeDialog[0].setOnCancelListener(dialog -> listener.onDismissed());
        timeDialog[0].show();
    }

    private void deliver(Dialog dialog) {
        Locale locale = Locale.getDefault();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Month and weekday names follow the default locale, but the AM/PM string is always
        // English; hour 12 gives PM and hour 0 gives AM.
        listener.onDateTimeSet(dialog, calendar, calendar.getTime(),
                calendar.get(Calendar.YEAR),
                new SimpleDateFormat("MMMM", locale).format(calendar.getTime()),
                new SimpleDateFormat("MMM", locale).format(calendar.getTime()),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                new SimpleDateFormat("EEEE", locale).format(calendar.getTime()),
                new SimpleDateFormat("EEE", locale).format(calendar.getTime()),
                hour, minute, hour * 3600000, minute * 60000,
                hour < 12 ? "AM" : "PM");
    }
}
