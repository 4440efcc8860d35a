/*
 * Builds claim-form rows by inflating row layouts into a parent LinearLayout and styling them with
 * InputFormBinder helpers. Each row is subscribed to fieldBinder so that one published event can
 * switch editability for every row at once. Spinner and switch rows react to HashMap events
 * carrying an "isEditable" boolean; text and date rows subscribe their own editableStateListener.
 * fieldBinder must be assigned before rows are added, because rows built while it is null never
 * subscribe. setupCollapsibleSection wires a header that shows and hides a content block.
 */
package com.es.CEdev.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.es.Baker.R;
import com.es.CEdev.customViews.DateFieldForm;
import com.es.CEdev.customViews.EditTextForm;

import java.util.ArrayList;
import java.util.HashMap;

public class ClaimFormFieldFactory extends InputFormBinder {
    private Context context;
    /**
     * PublishSubject delivers only events emitted after a subscription, so rows see later toggles
     * but not earlier ones. Subscriptions made here are never disposed.
     */
    public rx.subjects.PublishSubject<Object> fieldBinder;
    private LayoutInflater inflater;

    public ClaimFormFieldFactory(Context context) {
        super(context);
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public EditTextForm addEditTextField(LinearLayout parentLayout, int titleRes, int hintRes, boolean isMandatory) {
        // Inflating with attachToRoot false keeps the parent's layout params, while the view is
        // added only after its title, hint and icon are set.
        EditTextForm editTextForm = (EditTextForm) inflater.inflate(R.layout.claim_tabs_field_edit_text_form, parentLayout, false);
        applyTypefaceToPair(editTextForm.titleView, editTextForm.editText);
        applyTypefaceToView(editTextForm.minRequiredView);

        editTextForm.titleView.setText(titleRes);
        editTextForm.editText.setHint(hintRes);
        editTextForm.requiredIcon.setVisibility(isMandatory ? View.VISIBLE : View.GONE);
        // Every field shares one view id, so a restored view state would give each new field the
        // text of one saved field; the text comes from the claim instead.
        editTextForm.editText.setSaveEnabled(false);

        if (fieldBinder != null) {
            fieldBinder.subscribe(editTextForm.editableStateListener);
        }

        parentLayout.addView(editTextForm);
        return editTextForm;
    }

    public DateFieldForm addDateField(LinearLayout parentLayout, int titleRes, int hintRes, boolean isMandatory) {
        DateFieldForm dateFieldForm = (DateFieldForm) inflater.inflate(R.layout.claim_tabs_field_date_form, parentLayout, false);
        applyTypefaceToPair(dateFieldForm.titleView, dateFieldForm.dateEditText);

        dateFieldForm.titleView.setText(titleRes);
        dateFieldForm.dateEditText.setHint(hintRes);
        dateFieldForm.requiredIcon.setVisibility(isMandatory ? View.VISIBLE : View.GONE);
        // Same reason as the text field: all date fields share one view id, so their values come
        // from the claim rather than restored state.
        dateFieldForm.dateEditText.setSaveEnabled(false);

        if (fieldBinder != null) {
            fieldBinder.subscribe(dateFieldForm.editableStateListener);
        }

        parentLayout.addView(dateFieldForm);
        return dateFieldForm;
    }

    public EditTextForm addNumericField(LinearLayout parentLayout, int titleRes, int hintRes, boolean isMandatory) {
        // Builds a normal text field and then changes its input type through
        // EditTextForm.applyInputType.
        EditTextForm editTextForm = addEditTextField(parentLayout, titleRes, hintRes, isMandatory);
        editTextForm.applyInputType(1, false);
        return editTextForm;
    }

    public View addSpinnerField(LinearLayout parentLayout, int titleRes, AdapterView.OnItemSelectedListener onSelectedListener,
                                ArrayList<String> items, String selection, boolean isEditable) {

        // Uses the first case-insensitive match, so items [A, B, C] with selection "b" gives 1. A
        // null, empty or unmatched selection falls back to 0.
        int position = 0;
        if (selection != null && !selection.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                if (selection.equalsIgnoreCase(items.get(i))) {
                    position = i;
                    break;
                }
            }
        }

        View parentView = inflater.inflate(R.layout.form_field_spinner, parentLayout, false);
        parentLayout.addView(parentView);
        super.bindSpinnerStrings(position, parentView, titleRes, items, onSelectedListener, isEditable);
        // The id must exist in form_field_spinner, since the subscriber below uses this spinner
        // directly.
        Spinner spinner = (Spinner) parentView.findViewById(R.id.sp_claim_spinner);
        if (fieldBinder != null) {
            fieldBinder.subscribe(new rx.functions.Action1<Object>() {
                @Override
                public void call(Object mainEvent) {
                    // Events without an "isEditable" key are ignored, and any event that is not a
                    // HashMap fails the cast.
                    HashMap<String, Object> isEditable = (HashMap<String, Object>) mainEvent;
                    if (isEditable.containsKey("isEditable")) {
                        boolean isEditableState = (boolean) isEditable.get("isEditable");
                        spinner.setEnabled(isEditableState);
                    }
                }
            });
        }
        return parentView;
    }

    public View addSwitchField(LinearLayout parentLayout, int titleRes, CompoundButton.OnCheckedChangeListener onCheckedChangeListener,
                               boolean isChecked, boolean isEditable) {
        View parentView = inflater.inflate(R.layout.form_field_switch, parentLayout, false);
        parentLayout.addView(parentView);
        super.bindSwitch(isChecked, parentView, titleRes, onCheckedChangeListener, isEditable);
        SwitchCompat switchCompat = (SwitchCompat) parentView.findViewById(R.id.sw_claim_switch);
        if (fieldBinder != null) {
            fieldBinder.subscribe(new rx.functions.Action1<Object>() {
                @Override
                public void call(Object mainEvent) {

                    HashMap<String, Object> isEditable = (HashMap<String, Object>) mainEvent;
                    if (isEditable.containsKey("isEditable")) {
                        boolean isEditableState = (boolean) isEditable.get("isEditable");
                        // The switch is made unclickable as well as disabled, so taps are dropped
                        // in both ways.
                        switchCompat.setEnabled(isEditableState);
                        switchCompat.setClickable(isEditableState);
                    }
                }
            });
        }
        return parentView;
    }

    public void setupCollapsibleSection(LinearLayout contentLayout, LinearLayout headerLayout, ScrollView scrollView) {
        // The section starts collapsed with the expand chevron, and each header click flips
        // visibility, header text and icon together.
        contentLayout.setVisibility(View.GONE);
        TextView titleView = headerLayout.findViewById(R.id.tv_claim_hide_show_title);
        ImageView icon = headerLayout.findViewById(R.id.iv_claim_hide_show);
        icon.setImageResource(R.drawable.chevron_expand);
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (contentLayout.getVisibility() == View.GONE) {
                    titleView.setText(R.string.claim_form_hide);
                    icon.setImageResource(R.drawable.chevron_collapse);
                    contentLayout.setVisibility(View.VISIBLE);
                    if (scrollView != null) {
                        // Posting delays the scroll until after the next layout pass, when the
                        // newly visible content has a height. Scrolling immediately would use the
                        // old, shorter height.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                } else {
                    titleView.setText(R.string.claim_form_show);
                    icon.setImageResource(R.drawable.chevron_expand);
                    contentLayout.setVisibility(View.GONE);
                }
            }
        });
    }
}
