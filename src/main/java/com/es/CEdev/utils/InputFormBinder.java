/*
 * Binds spinners, switches and text fields inside form row layouts. It finds child views by fixed
 * ids, sets labels, selection and listeners, and applies the regular Roboto typeface loaded in the
 * constructor. For a text field, bindTextFieldValidated subscribes to text changes with RxBinding.
 * For validator types 0, 1 and 2 it also checks email, minimum length or phone format, swapping
 * the input container's border drawable and showing or hiding an error TextView. Required text
 * fields get a label with an accent-colored bullet built by buildRequiredLabel.
 */
package com.es.CEdev.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.es.Baker.R;
import com.es.CEdev.adapters.SpinnerTextAdapter;
import com.es.CEdev.adapters.TextSpinnerAdapter;
import com.es.CEdev.customViews.InputText;

import java.util.ArrayList;
import java.util.List;

public class InputFormBinder {
        /**
         * Used to build adapters and to look up strings and colors; the binder keeps it for its
         * whole life.
         */
        private Context mContext;
        /**
         * Loaded from assets when the binder is built and reused for every view it styles.
         */
        private Typeface mTypeface;

        public InputFormBinder(Context context) {
            this.mContext = context;
            mTypeface = RobotoTypefaces.getRegular(context);
            this.mTypeface = RobotoTypefaces.getRegular(mContext);
        }

        /**
         * view_container must contain the claim spinner row ids sp_claim_spinner,
         * tv_claim_spinner_title, iv_claim_required and sp_tv_warning. resName is a string
         * resource id for the header. The warning view only gets the typeface; its text and
         * visibility are left to the caller.
         */
        public void bindSpinner(int selected_option, View view_container, int resName, List<Object> elements, AdapterView.OnItemSelectedListener listener, boolean required) {
            Spinner spTrucks   = view_container.findViewById(R.id.sp_claim_spinner);
            TextSpinnerAdapter adapter = new TextSpinnerAdapter(mContext, elements);
            spTrucks.setAdapter(adapter);
            spTrucks.setSelection(selected_option);
            spTrucks.setOnItemSelectedListener(listener);

            TextView tvSpinnerHeader = view_container.findViewById(R.id.tv_claim_spinner_title);
            tvSpinnerHeader.setText(resName);
            applyTypefaceToView(tvSpinnerHeader);
            ImageView ivRequired = view_container.findViewById(R.id.iv_claim_required);
            ivRequired.setVisibility(required ? View.VISIBLE : View.GONE);
            TextView spTvWarning = view_container.findViewById(R.id.sp_tv_warning);
            applyTypefaceToView(spTvWarning);
        }

        public void bindSpinnerStrings(int selected_option,
                                     View view_container,
                                     int resName,
                                     ArrayList<String> elements,
                                     AdapterView.OnItemSelectedListener listener,
                                     boolean required) {
            // The strings are copied into a List<Object> because Java generics do not let an
            // ArrayList<String> be passed where a List<Object> is expected.
            List<Object> objectArrayList = new ArrayList<>();
            objectArrayList.addAll(elements);
            bindSpinner(selected_option, view_container, resName, objectArrayList, listener, required);
        }

        /**
         * Uses the same adapter wiring as bindSpinner but with SpinnerTextAdapter, on a Spinner
         * the caller already holds, with no header or required marker.
         */
        public void setupSpinner(int selected_option,
                                 Spinner spinnerElement,
                                 List<Object> elements,
                                 AdapterView.OnItemSelectedListener listener) {
            SpinnerTextAdapter adapter = new SpinnerTextAdapter(mContext, elements);
            spinnerElement.setAdapter(adapter);
            spinnerElement.setSelection(selected_option);
            spinnerElement.setOnItemSelectedListener(listener);
        }

        /**
         * The header and required marker are hidden whatever the required flag says, so the
         * switch's own text is its only label.
         */
        public void bindSwitch(boolean choice,
                               View view_container,
                               int textResId,
                               CompoundButton.OnCheckedChangeListener listener,
                               boolean required) {
            SwitchCompat swSwitch  = view_container.findViewById(R.id.sw_claim_switch);
            // The listener is attached before setChecked, so it is called when choice differs from
            // the current state, just as for a user toggle.
            swSwitch.setOnCheckedChangeListener(listener);
            swSwitch.setText(textResId);

            swSwitch.setChecked(choice);
            TextView tvSwitchHeader = view_container.findViewById(R.id.tv_claim_switch_title);
            tvSwitchHeader.setVisibility(View.GONE);
            ImageView ivRequired = view_container.findViewById(R.id.iv_claim_required);
            ivRequired.setVisibility(View.GONE);
        }

        public void setupSwitch(boolean checked,
                               SwitchCompat swSwitch,
                               int nameResId,
                               CompoundButton.OnCheckedChangeListener listener) {
            // The listener comes first here too, so the initial setChecked can trigger it.
            swSwitch.setOnCheckedChangeListener(listener);
            swSwitch.setText(nameResId);
            swSwitch.setChecked(checked);
        }

        public void bindTextField(String fieldContent, InputText inputTextElement , TextView errorBox, int resName, int hintTextResId, rx.functions.Action1<CharSequence> textChangeListener, boolean required) {
            // Passing -1 selects no validator in bindTextFieldValidated, so only
            // textChangeListener is subscribed.
            bindTextFieldValidated(fieldContent, inputTextElement ,errorBox, resName, hintTextResId, textChangeListener, required, -1);
        }

        /**
         * inputTextElement supplies the label, the edit text and the container views. fieldContent
         * must be non-null because its length places the cursor. hintTextResId is the string
         * resource shown in errorBox when a validator is attached.
         */
        public void bindTextFieldValidated(String fieldContent, InputText inputTextElement,TextView errorBox, int resName, int hintTextResId, rx.functions.Action1<CharSequence> textChangeListener, boolean required, int validatorType) {
            TextView tvFieldHeader = inputTextElement.labelView;
            EditText etInputElement        = inputTextElement.inputEditText;
            RelativeLayout container = inputTextElement.transitionContainer;
            String tvFieldHeaderText = mContext.getResources().getString(resName);

            // A required field shows the bulleted label both above the input and as its hint;
            // otherwise the hint is left as it was.
            if (required) {
                SpannableStringBuilder stringBuilder = buildRequiredLabel(tvFieldHeaderText);
                tvFieldHeader.setText(stringBuilder);
                etInputElement.setHint(stringBuilder);
            }
            else {
                tvFieldHeader.setText(tvFieldHeaderText);
            }
            etInputElement.setText(fieldContent);
            etInputElement.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Places the cursor after the existing text.
            etInputElement.setSelection(fieldContent.length());
            applyTypefaceToPair(tvFieldHeader, etInputElement);

            // RxBinding's textChanges emits the current text on subscription, so this listener and
            // any validator below run once at once with fieldContent.
            com.jakewharton.rxbinding.widget.RxTextView.textChanges(etInputElement).subscribe(textChangeListener);

            // Validator types 0, 1 and 2 attach an extra validator; any other value attaches none
            RelativeLayout inputContainer;
            switch (validatorType) {
                case 0:
                    // prepareInputLayout sets the error text and switches the field to an email
                    // input type, which type 0 keeps.
                    inputContainer = prepareInputLayout(errorBox, hintTextResId, etInputElement, container);
                    com.jakewharton.rxbinding.widget.RxTextView.textChanges(etInputElement).subscribe(createRequiredValidator(errorBox, etInputElement, inputContainer));
                    break;
                case 1:
                    inputContainer = prepareInputLayout(errorBox, hintTextResId, etInputElement, container);
                    // Must come after prepareInputLayout, replacing its email input type with
                    // plain text.
                    etInputElement.setInputType(InputType.TYPE_CLASS_TEXT);
                    com.jakewharton.rxbinding.widget.RxTextView.textChanges(etInputElement).subscribe(createLengthValidator(errorBox, etInputElement, inputContainer));
                    break;
                case 2:
                    inputContainer = prepareInputLayout(errorBox, hintTextResId, etInputElement, container);
                    // Must come after prepareInputLayout, replacing its email input type with the
                    // phone keyboard.
                    etInputElement.setInputType(InputType.TYPE_CLASS_PHONE);
                    com.jakewharton.rxbinding.widget.RxTextView.textChanges(etInputElement).subscribe(createFormatValidator(errorBox, etInputElement, inputContainer));
                    break;
            }
        }

        /**
         * Builds the label, a space and the required-field bullet string, with only the bullet
         * colored in the accent color. Example: "Name" becomes "Name " followed by the colored
         * bullet.
         */
        public SpannableStringBuilder buildRequiredLabel(String label) {
            SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
            stringBuilder.append(label);
            stringBuilder.append(" ");
            String bulletPoint = mContext.getString(R.string.required_field_bullet);
            SpannableStringBuilder bulletBuilder = new SpannableStringBuilder(bulletPoint);
            bulletBuilder.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.contractor_color_accent)), 0, bulletPoint.length(), 0);
            stringBuilder.append(bulletBuilder);
            return stringBuilder;
        }

    /**
     * Validates email addresses. Empty text, and text that passes AppUtils.isValidEmail after
     * trimming, get the flat border with the error hidden; anything else gets the invalid border
     * and the error shown. The check reads the EditText's trimmed text rather than the emitted
     * sequence, so surrounding spaces do not fail it.
     */
    private rx.functions.Action1<CharSequence> createRequiredValidator(final TextView errorBox, final EditText etInputElement, final RelativeLayout inputContainer) {
            return new rx.functions.Action1<CharSequence>() {
                @Override
                public void call(CharSequence s) {
                    if (s.length() == 0) {
                        inputContainer.setBackgroundResource(R.drawable.text_border_selector_flat);
                        errorBox.setVisibility(View.GONE);
                        return;
                    }
                    if (AppUtils.isValidEmail(etInputElement.getText().toString().trim())) {
                        inputContainer.setBackgroundResource(R.drawable.text_border_selector_flat);
                        errorBox.setVisibility(View.GONE);
                        return;
                    }
                    if (s.length() > 0) {
                        inputContainer.setBackgroundResource(R.drawable.text_border_selector_invalid);
                        errorBox.setVisibility(View.VISIBLE);
                    }
                }
            };
        }

    /**
     * Gives the same three outcomes as the email validator, using AppUtils.isValidPhone on the
     * EditText's trimmed text.
     */
    private rx.functions.Action1<CharSequence> createFormatValidator(final TextView errorBox, final EditText etInputElement, final RelativeLayout inputContainer) {
            return new rx.functions.Action1<CharSequence>() {
                @Override
                public void call(CharSequence s) {
                    if (s.length() == 0) {
                        inputContainer.setBackgroundResource(R.drawable.text_border_selector_flat);
                        errorBox.setVisibility(View.GONE);
                        return;
                    }
                    if (AppUtils.isValidPhone(etInputElement.getText().toString().trim())) {
                        inputContainer.setBackgroundResource(R.drawable.text_border_selector_flat);
                        errorBox.setVisibility(View.GONE);
                    }
                    else if (s.length() > 0) {
                        inputContainer.setBackgroundResource(R.drawable.text_border_selector_invalid);
                        errorBox.setVisibility(View.VISIBLE);
                    }
                }
            };
        }

    /**
     * Flags only lengths 1 to 3: "abc" shows the error and the invalid border, while "abcd" or an
     * empty field clears it. Spaces count, since the sequence is not trimmed.
     */
    private rx.functions.Action1<CharSequence> createLengthValidator(final TextView errorBox, final EditText etInputElement, final RelativeLayout inputContainer) {
            return new rx.functions.Action1<CharSequence>() {
                @Override
                public void call(CharSequence s) {
                    if (s.length() == 0) {
                        inputContainer.setBackgroundResource(R.drawable.text_border_selector_flat);
                        errorBox.setVisibility(View.GONE);
                    }
                    else if (s.length() > 3) {
                        inputContainer.setBackgroundResource(R.drawable.text_border_selector_flat);
                        errorBox.setVisibility(View.GONE);
                    }
                    else if (s.length() > 0) {
                        inputContainer.setBackgroundResource(R.drawable.text_border_selector_invalid);
                        errorBox.setVisibility(View.VISIBLE);
                    }
                }
            };
        }

    /**
     * container must hold a view with id input_text_container, which is returned so the validators
     * can change its border. errorBox gets the desc_res_id text but keeps its visibility until a
     * validator changes it.
     */
    private RelativeLayout prepareInputLayout(TextView errorBox, int desc_res_id, EditText etInputElement, RelativeLayout container) {
            RelativeLayout inputContainer = container.findViewById(R.id.input_text_container);
            etInputElement.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            errorBox.setText(desc_res_id);
            return inputContainer;
        }

    /**
     * Applies the one regular typeface loaded in the constructor to a label and its input.
     */
    protected void applyTypefaceToPair(TextView tvFieldHeader, EditText etInputElement) {
            tvFieldHeader.setTypeface(mTypeface);
            etInputElement.setTypeface(mTypeface);
        }

    protected void applyTypefaceToView(TextView textView) {
            textView.setTypeface(mTypeface);
        }

    }
