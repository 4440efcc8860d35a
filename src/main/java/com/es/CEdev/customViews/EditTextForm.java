/*
 * Form field that shows a titled text box bound to one property of a Claim model through
 * reflection. populateFromClaim reads the property into the box, and every text change writes the
 * trimmed text back, parsing Integer and Double targets on the nested path. After each change the
 * field publishes a title-and-validity pair on validationSubject and the text length on
 * lengthSubject; setMinRequiredLength subscribes the hint view to that length stream. The property
 * is chosen by fieldName alone, or by containerFieldName plus fieldName, with addressFieldName one
 * level deeper for customer addresses, so these names and claim must be set before populating or
 * typing.
 */
package com.es.CEdev.customViews;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.jakewharton.rxbinding.widget.RxTextView;
import com.es.Baker.R;
import com.es.CEdev.models.claims.Claim;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * Custom form field component
 */
public class EditTextForm extends LinearLayout {
    public EditText editText;
    public TextView titleView;

    /**
     * Subject notifying subscribers about the validity of the current state of the field
     */
    public rx.subjects.PublishSubject<Pair<String, Boolean>> validationSubject = rx.subjects.PublishSubject.create();

    /**
     * Subject notifying subscribers about the current length of this field
     */
    public rx.subjects.PublishSubject<Integer> lengthSubject = rx.subjects.PublishSubject.create();

    public ImageButton clearButton;
    public ImageView requiredIcon;
    /**
     * Shown by the length subscriber while the text is shorter than the minimum.
     */
    public TextView minRequiredView;
    public LinearLayout containerLayout;
    public View scrollMarker;

    /**
     * Minimum required length of this field
     */
    private int minRequiredLength = 1;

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
     * Name of the address property in the customer model
     */
    public String addressFieldName;

    public EditTextForm(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Puts the cursor after the last character so further typing appends; the text change also
     * triggers the model write and subject emissions set up in initViews.
     */
    public void setText(String text) {
        editText.setText(text);
        editText.setSelection(editText.length());
    }

    /**
     * Looks the box up again by the same id initViews used for editText, so it returns that box's
     * current text, untrimmed.
     */
    public String getText() {
        EditText editText = (EditText) findViewById(R.id.edt_claim_edit_text);
        return editText.getText().toString();
    }

    /**
     * Set the input type of this field to the given value
     *
     * @param inputType input mode of the field
     */
    @SuppressWarnings("WeakerAccess")
    public void setInputType(int inputType) {
        // Always the non-editing variant: mode 0 then changes nothing, and mode 1 uses sentence
        // capitalisation.
        applyInputType(inputType, false);
    }

    /**
     * Configure the EditText for the given input mode
     */
    @SuppressWarnings("SameParameterValue")
    public void applyInputType(int inputType, boolean isEditing) {
        // Modes 0 to 3; any other value leaves the current input type as it is, and no case falls
        // through into another.
        switch (inputType) {
            case 0:
                // Mode 0 only applies all-caps text while editing; outside editing the existing
                // input type stays.
                if (isEditing) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                }
                break;
            case 1:
                if (isEditing) {
                    this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS |
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                } else {
                    this.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                            InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                }
                // Multi-line mode fixes four lines, replaces all input filters with none
                // (including any length limit set in the layout), and aligns text to the start.
                this.editText.setLines(4);
                this.editText.setFilters(new InputFilter[]{});
                this.editText.setGravity(Gravity.START);
                break;

            case 2:
                // Whole numbers only; mode 3 below adds the decimal flag to allow a decimal point.
                this.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;

            case 3:
                this.editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }
    }

    /**
     * Set minimum required length for this form. Adjust the notification TextView
     *
     * @param minimumRequiredLength minimum number of characters
     */
    public void setMinRequiredLength(int minimumRequiredLength) {
        // Stored before subscribing and read through the field at each emission, so the latest
        // minimum applies.
        this.minRequiredLength = minimumRequiredLength;

        // Each call adds another subscriber to lengthSubject. A publish subject delivers only
        // lengths emitted after this point, so the hint reflects the next text change, not the
        // text already present.
        this.lengthSubject.subscribe(new rx.functions.Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                onLengthChanged(integer);
            }

            public void onLengthChanged(Integer length) {
                // Example: minimum 10 and length 3 gives remaining 7, and the format string
                // receives "10" then "7". At length 10 or more the hint is hidden.
                if (length < EditTextForm.this.minRequiredLength) {
                    String string = EditTextForm.this.getContext().getString(R.string.claim_form_general_min_required);
                    int remaining = EditTextForm.this.minRequiredLength - length;

                    EditTextForm.this.minRequiredView.setText(String.format(string,
                            String.valueOf(EditTextForm.this.minRequiredLength),
                            String.valueOf(remaining)));

                    EditTextForm.this.minRequiredView.setVisibility(View.VISIBLE);

                } else {
                    EditTextForm.this.minRequiredView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Populate the current value of the field from the model
     */
    public void populateFromClaim() {
        // claim must be non-null; a missing field name is only logged, and the box keeps its text.
        try {
            Object data = null;
            Field field;
            Field subField;

            // Container field name exist - this means we have nested models
            if (containerFieldName != null) {
                // Finds the container property on the claim and the named child on that property's
                // declared type, then reads the child from the matching sub-model. A container
                // type not listed below leaves data null.
                field = claim.getClass().getDeclaredField(containerFieldName);
                subField = field.getType().getDeclaredField(fieldName);

                if (field.getType() == Claim.ClaimUnitDetails.class) {
                    data = subField.get(claim.unitDetails);
                } else if (field.getType() == Claim.ClaimGeneralDetails.class) {
                    data = subField.get(claim.generalDetails);
                } else if (field.getType() == Claim.ClaimDetails.class) {
                    data = subField.get(claim.claimDetails);
                } else if (field.getType() == Claim.ClaimCustomerDetails.class) {
                    // Customer address is nested one level further: when the child field has the
                    // address type, addressFieldName selects the property read from
                    // customerDetails.address.
                    if(subField.getType() == Claim.ClaimCustomerAddress.class) {
                        data = subField.getType().getDeclaredField(addressFieldName).get(claim.customerDetails.address);

                    } else {
                        data = subField.get(claim.customerDetails);
                    }

                } else if (field.getType() == Claim.ClaimServiceDetails.class) {
                    data = subField.get(claim.serviceDetails);
                }
            } else {
                field = claim.getClass().getDeclaredField(fieldName);
                data = field.get(claim);
            }

            // Only String, Double and Integer values are shown; null or any other type leaves the
            // box unchanged. Example: a Double 12.5 shows as "12.5".
            if (data instanceof String) {
                this.editText.setText((String) data);
            } else if (data instanceof Double) {
                this.editText.setText(String.valueOf((Double) data));
            } else if (data instanceof Integer) {
                this.editText.setText(String.valueOf((Integer) data));
            }

            // The cursor moves to the end whether or not the text was replaced.
            editText.setSelection(editText.getText().length());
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
        // Inflates with this layout as parent, so the lookups below find children inside this
        // view.
        EditTextForm.inflate(this.getContext(), R.layout.form_field_edit_text, this);

        this.containerLayout = (LinearLayout) findViewById(R.id.ll_form_edit_text_container);
        this.titleView = (TextView) findViewById(R.id.tv_claim_edit_text_title);
        this.editText = (EditText) findViewById(R.id.edt_claim_edit_text);
        this.clearButton = (ImageButton) findViewById(R.id.ib_clean_text);
        // The clear button starts hidden and is shown only by the focus and text listeners below.
        this.clearButton.setVisibility(View.GONE);
        this.requiredIcon = (ImageView) findViewById(R.id.iv_claim_required);
        this.minRequiredView = (TextView) findViewById(R.id.tv_edit_text_min_required);
        this.scrollMarker = findViewById(R.id.v_scroll_position_marker);

        // Clear input text
        this.clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        // Handle button visibility
        this.editText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Shown only when focused, non-empty and enabled, so a disabled field does not
                // offer clearing on focus.
                if (hasFocus && editText.getText().length() > 0 && editText.isEnabled()) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });

        // Observe changes to the text field
        RxTextView.textChanges(this.editText).subscribe(new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence charSequence) {
                onTextChanged(charSequence);
            }

            /**
             * Handle text input
             * @param charSequence the current text of the field
             */
            public void onTextChanged(CharSequence charSequence) {
                // Update UI
                clearButton.setVisibility(charSequence.toString().length() > 0 && editText.isFocused() ? View.VISIBLE : View.GONE);

                // Stays null for empty text, so clearing the box writes null to the model.
                Object value = null;

                // Update the value to the trimmed string
                if (hasText()) {
                    // Trimmed only after the untrimmed length check: "  " passes hasText and is
                    // stored as an empty string, not null.
                    value = charSequence.toString().trim();
                }

                // Update model
                try {
                    Field subField;

                    // Only the model write needs a claim and at least one field name. Validation
                    // and length are emitted in finally, after the write, so a listener that saves
                    // the claim stores the typed value.
                    if (claim == null || (containerFieldName == null && fieldName == null)) {
                        // This return still runs the finally block, so the subjects emit on every
                        // change even with no model attached.
                        return;
                    }

                    if (containerFieldName != null) {
                        Field field = claim.getClass().getDeclaredField(containerFieldName);
                        subField = field.getType().getDeclaredField(fieldName);

                        // Integer and Double fields get parsed numbers. A parse failure is
                        // logged, and null is stored.
                        if (value != null) {
                            try {
                                // Parsing happens only on this nested path. For example, "42"
                                // becomes Integer 42 for an Integer field, while "4x" is logged
                                // and stored as null.
                                if (subField.getType() == Integer.class) {
                                    value = Integer.parseInt((String) value);
                                } else if (subField.getType() == Double.class) {
                                    value = Double.parseDouble((String) value);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                value = null;
                            }
                        }

                        if (field.getType() == Claim.ClaimUnitDetails.class) {
                            subField.set(claim.unitDetails, value);
                        } else if (field.getType() == Claim.ClaimGeneralDetails.class) {
                            subField.set(claim.generalDetails, value);
                        } else if (field.getType() == Claim.ClaimDetails.class) {
                            subField.set(claim.claimDetails, value);
                        } else if (field.getType() == Claim.ClaimCustomerDetails.class) {
                            if(subField.getType() == Claim.ClaimCustomerAddress.class) {
                                // Writes into customerDetails.address through addressFieldName,
                                // matching the read in populateFromClaim.
                                subField.getType().getDeclaredField(addressFieldName).set(claim.customerDetails.address, value);
                            } else {
                                subField.set(claim.customerDetails, value);
                            }
                        } else if (field.getType() == Claim.ClaimServiceDetails.class) {
                            subField.set(claim.serviceDetails, value);
                        }
                    } else {
                        // Top-level properties receive the value unparsed, as a String or null.
                        subField = claim.getClass().getDeclaredField(fieldName);
                        subField.set(claim, value);
                    }
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } finally {
                    // Update subject
                    validationSubject.onNext(new Pair<>(titleView.getText().toString(), editText.length() >= minRequiredLength));

                    // Update subject
                    lengthSubject.onNext(charSequence.toString().length());
                }
            }
        });
    }

    /**
     * Expects a HashMap event; events without an "isEditable" key are ignored, and the value sets
     * both enabled and clickable on the text box.
     */
    public rx.functions.Action1<? super Object> editableStateListener = new rx.functions.Action1<Object>() {
        @Override
        public void call(Object eventData) {
            HashMap<String, Object> data = (HashMap<String, Object>) eventData;

            if (data.containsKey("isEditable")) {
                Boolean isEditable = (Boolean) data.get("isEditable");

                editText.setEnabled(isEditable);
                editText.setClickable(isEditable);
            }
        }
    };

    /**
     * Determine if this component has text based on the current length of its state
     */
    private Boolean hasText() {
        // Counts raw characters, so whitespace-only text counts as present.
        return this.editText.length() > 0;
    }
}
