package com.es.CEdev.customViews;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.es.Baker.R;
import com.es.CEdev.models.claims.Claim;
import com.es.CEdev.utils.AppUtils;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Custom view representing a field in the form for capturing date fields
 */
public class DateFieldForm extends LinearLayout {
    public EditText dateEditText;
    public TextView titleView;
    public rx.subjects.PublishSubject<Pair<String, Boolean>> validationSubject = rx.subjects.PublishSubject.create();
    public ImageView requiredIcon;

    public LinearLayout containerLayout;

    /**
     * Model associated with this field
     */
    public Claim claim;

    /**
     * If this value is used, field name is a class container property and this value is a child field
     */
    public String containerFieldName;

    /**
     * Name of the field associated with this field
     */
    public String fieldName;

    /**
     * Activity the form is used in. Required for date picking.
     */
    public Activity activity;

    public DateFieldForm(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Moves the cursor to the end of the new text.
     */
    public void setText(String text) {
        dateEditText.setText(text);
        dateEditText.setSelection(dateEditText.length());
    }

    public String getText() {
        EditText editText = (EditText) findViewById(R.id.edt_claim_edit_text);
        return editText.getText().toString();
    }

    /**
     * Populate the current value of the field from the model
     */
    public void populateFromClaim() {
        // Requires claim and fieldName. When containerFieldName is set, fieldName must name a
        // field of that container's type. A missing field is only logged, and the text is left
        // unchanged.
        try {
            Object data = null;
            Field field;
            Field subField;

            // Container field name exist - this means we have nested models
            if (containerFieldName != null) {
                field = claim.getClass().getDeclaredField(containerFieldName);
                subField = field.getType().getDeclaredField(fieldName);

                // The container's type picks which Claim sub-object is read. Any type not listed
                // leaves data null, so nothing is shown.
                if (field.getType() == Claim.ClaimUnitDetails.class) {
                    data = subField.get(claim.unitDetails);
                }
                else if (field.getType() == Claim.ClaimGeneralDetails.class) {
                    data = subField.get(claim.generalDetails);
                }
                else if (field.getType() == Claim.ClaimDetails.class) {
                    data = subField.get(claim.claimDetails);
                }
                else if (field.getType() == Claim.ClaimCustomerDetails.class) {
                    data = subField.get(claim.customerDetails);
                }
                else if (field.getType() == Claim.ClaimServiceDetails.class) {
                    data = subField.get(claim.serviceDetails);
                }
            } else {
                field = claim.getClass().getDeclaredField(fieldName);
                data = field.get(claim);
            }

            // Only String values are shown, passed through AppUtils.formatApiDate. Null and other
            // types keep the current text.
            if (data instanceof String) {
                this.dateEditText.setText(AppUtils.formatApiDate(this.getContext(), (String) data));
            }
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Initialize all sub views, set listeners as necessary
     */
    private void initViews() {
        // Inflates into this view. The findViewById calls below depend on this running first.
        DateFieldForm.inflate(this.getContext(), R.layout.claim_tabs_field_date, this);

        this.containerLayout = (LinearLayout)findViewById(R.id.ll_claim_date_container);
        this.titleView = (TextView) findViewById(R.id.tv_claim_date_title);
        this.dateEditText = (EditText) findViewById(R.id.edt_claim_date);
        this.requiredIcon = (ImageView) findViewById(R.id.iv_claim_required);
        // The touch listener consumes every touch, so the date comes from the picker and not from
        // typing.
        this.dateEditText.setOnTouchListener(touchListener);

        RxTextView.textChanges(this.dateEditText).subscribe(new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                onTextChanged(charSequence);
            }

            /**
             * Handle text input
             * @param charSequence the current text of the field
             */
            public void onTextChanged(CharSequence charSequence) {
                String value = null;

                // Without a valid date the model field is set to null, so emptying the field also
                // clears the model value.
                if (isDateValid()) {
                    value = AppUtils.convertLocalToApiDate(activity, charSequence.toString());
                }

                // Update model
                try {
                    Field subField;

                    // Only the model write needs a claim and at least one field name. Validation
                    // is emitted in finally, after the write, so a listener that saves the claim
                    // stores the picked date.
                    if (claim == null || (containerFieldName == null && fieldName == null)) {
                        return;
                    }

                    if (containerFieldName != null) {
                        Field field = claim.getClass().getDeclaredField(containerFieldName);
                        subField = field.getType().getDeclaredField(fieldName);

                        if (field.getType() == Claim.ClaimUnitDetails.class) {
                            subField.set(claim.unitDetails, value);
                        }
                        else if (field.getType() == Claim.ClaimGeneralDetails.class) {
                            subField.set(claim.generalDetails, value);
                        }
                        else if (field.getType() == Claim.ClaimDetails.class) {
                            subField.set(claim.claimDetails, value);
                        }
                        else if (field.getType() == Claim.ClaimCustomerDetails.class) {
                            subField.set(claim.customerDetails, value);
                        }
                        else if (field.getType() == Claim.ClaimServiceDetails.class) {
                            subField.set(claim.serviceDetails, value);
                        }
                    } else {
                        subField = claim.getClass().getDeclaredField(fieldName);
                        subField.set(claim, value);
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } finally {
                    // Update subject
                    validationSubject.onNext(new Pair<>(titleView.getText().toString(), isDateValid()));
                }
            }
        });
    }

    /**
     * Whether the field holds a date, i.e. it is neither empty nor showing the date hint
     */
    private Boolean isDateValid() {
        // A missing activity also counts as invalid, because the hint string is read through it.
        // Text equal to the hint counts as empty.
        if (this.activity == null || this.dateEditText.getText().toString().isEmpty() || this.dateEditText.getText().toString().equals(activity.getResources().getString(R.string.claim_form_general_date_hint))) {
            return false;
        }

        return true;
    }

    /**
     * Date picker for this field
     *
     * @param anchor view that receives the picked date
     * @return dialog initialised with the current date
     */
    private DatePickerDialog createDatePicker(final View anchor) {
        // The picker opens on today's date, not on the date currently in the field.
        Calendar calendar = Calendar.getInstance();

        return new DatePickerDialog(this.activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Only year, month and day are replaced, so the time of day stays current. Month
                // is zero-based, as DatePicker reports it. EditText is tested before TextView
                // because it is a subclass of TextView.
                Calendar today = Calendar.getInstance();
                today.set(year, month, dayOfMonth);

                // Update UI
                if(anchor instanceof EditText) {
                    ((EditText)anchor).setText(AppUtils.formatDate(today));
                } else if(anchor instanceof TextView) {
                    ((TextView)anchor).setText(AppUtils.formatDate(today));
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Show the date picker when the field is touched
     */
    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A new dialog is shown on every finger lift. Returning true for all events keeps the
            // EditText from handling touches itself.
            if (MotionEvent.ACTION_UP == event.getAction()) {
                createDatePicker(v).show();
            }

            return true;
        }
    };

    /**
     * Event listener for edit mode state change
     */
    public rx.functions.Action1<? super Object> editableStateListener = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object eventData) {
            // The payload must be a HashMap, or the cast throws ClassCastException. Without an
            // "isEditable" key the enabled state is left unchanged.
            HashMap<String, Object> data = (HashMap<String, Object>) eventData;

            if (data.containsKey("isEditable")) {
                Boolean isEditable = (Boolean) data.get("isEditable");

                dateEditText.setEnabled(isEditable);
                dateEditText.setClickable(isEditable);
            }
        }
    };
}
