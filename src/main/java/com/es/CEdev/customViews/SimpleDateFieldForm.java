/*
 * Labelled date field that inflates a text-input layout and reads the label, hint and
 * delete-button flag from the InputText styleable attributes. Tapping the field opens a date
 * picker in place of typing. A picked date is stored in selectedDate as a Calendar and written
 * into the field through AppUtils.formatDate, and a text-change subscription then shows or hides
 * the clean button. The public activity field supplies the dialog's context, so callers assign it
 * before the field is tapped.
 */
package com.es.CEdev.customViews;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.es.Baker.R;
import com.es.CEdev.utils.AppUtils;

import java.util.Calendar;

import rx.functions.Action1;

public class SimpleDateFieldForm extends RelativeLayout {

    public Calendar selectedDate;
    public Activity activity;

    public RelativeLayout container;
    public ImageButton cleanButton;
    public EditText inputEditText;
    public TextView labelView;


    public SimpleDateFieldForm(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Moving the selection to the end leaves the caret after the inserted text; changing the text
     * also triggers the clean-button visibility update.
     */
    public void setText(String date) {
        inputEditText.setText(date);
        inputEditText.setSelection(inputEditText.length());
    }

    public String getText()
    {
        return "";
    }

    private void init(Context context, AttributeSet attrs) {
        inflate(getContext(), R.layout.input_text, this);

        // Attributes are read by index, and the flag defaults to true when absent; the array is
        // recycled in finally, so it is released even if a read throws.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, com.es.Baker.R.styleable.InputText, 0, 0);

        String label;
        String hint;
        Boolean showDeleteButton;

        try {
            label = typedArray.getString(2);
            hint = typedArray.getString(1);
            showDeleteButton = typedArray.getBoolean(0, true);
        } finally {
            typedArray.recycle();
        }

        container = (RelativeLayout) findViewById(R.id.input_text_container);

        inputEditText = (EditText) findViewById(R.id.et_input_text);
        inputEditText.setHint(hint);

        cleanButton = (ImageButton) findViewById(R.id.ib_clean_text);

        labelView = (TextView) findViewById(R.id.tv_input_text_label);
        labelView.setText(label);

        if (showDeleteButton) {
            cleanButton.setVisibility(VISIBLE);
            cleanButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing the text fires the text-change subscription below, which then hides
                    // the button again.
                    inputEditText.setText("");
                }
            });
        } else {
            cleanButton.setVisibility(GONE);
        }

        // Show the clean button only while the field has text
        final boolean deleteButtonEnabled = showDeleteButton;
        RxTextView.textChanges(inputEditText)
                .subscribe(new Action1() {
                    @Override
                    public void call(Object textEvent) {
                        updateCleanButtonVisibility(((CharSequence) textEvent));
                    }

                    public void updateCleanButtonVisibility(CharSequence textEvent)
                    {
                        TransitionManager.beginDelayedTransition(container);
                        // Either an empty field or a disabled flag hides the button;
                        // beginDelayedTransition above animates this visibility change inside
                        // container.
                        if (textEvent.length() == 0 || !deleteButtonEnabled) {
                            cleanButton.setVisibility(GONE);
                        } else {
                            cleanButton.setVisibility(VISIBLE);
                        }
                    }
                });

        inputEditText.setOnTouchListener(touchListener);
    }

    // Opens the date picker when the field is tapped
    private View.OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Returning true consumes every touch event, so the EditText's own touch handling
            // never runs and a tap can only enter a date through the picker, which opens on finger
            // lift only.
            if(MotionEvent.ACTION_UP == motionEvent.getAction() ) {
                createDatePicker(view).show();
            }
            return true;
        }
    };

    /**
     * The dialog always opens on today's date, not on the previously chosen selectedDate.
     */
    private android.app.DatePickerDialog createDatePicker(View view) {
        Calendar today = Calendar.getInstance();

        android.app.DatePickerDialog datePickerDialog = new android.app.DatePickerDialog(activity, R.style.datepicker,
                new android.app.DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {

                        // getInstance starts from the current moment, so only year, month and day
                        // are replaced and the time-of-day fields keep the current time;
                        // monthOfYear is zero-based, as Calendar.MONTH expects.
                        Calendar date = Calendar.getInstance();
                        date.set(year, monthOfYear, dayOfMonth);
                        selectedDate = date;

                        // EditText extends TextView, so the first branch handles the input field
                        // this listener is attached to.
                        if(view instanceof EditText) {
                            ((EditText) view).setText(AppUtils.formatDate(date));
                        } else if (view instanceof TextView) {
                            ((TextView)view).setText(AppUtils.formatDate(date));
                        }
                    }
                }
                , today.get(Calendar.YEAR)
                , today.get(Calendar.MONTH)
                , today.get(Calendar.DAY_OF_MONTH) );

        return datePickerDialog;
    }
}
