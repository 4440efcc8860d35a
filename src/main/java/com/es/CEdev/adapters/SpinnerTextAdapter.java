/*
 * Adapts a list of arbitrary objects for a Spinner. Each item's text is the String itself or its
 * toString(), in both the closed view and the dropdown. Position 0 is styled as a prompt: light
 * text, plus a visible required marker in the closed view. Other positions get black text with the
 * marker hidden. Neither view reuses convertView: the dropdown builds a new TextView on every call
 * and the closed view inflates a fresh row.
 */
package com.es.CEdev.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner Text Adapter to display the Spinner views.
 */
public class SpinnerTextAdapter extends BaseAdapter implements SpinnerAdapter {

    private final Context context;
    /**
     * The constructor replaces this empty list with the caller's list, kept by reference. Changes
     * the caller makes later show up in getCount and getItem.
     */
    private List<Object> items = new ArrayList<>();

    public SpinnerTextAdapter(Context context, List<Object> items) {
        this.items = items;
        this.context = context;
    }

    /**
     * Get count of Spinner items
     */
    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Get value of specific Item
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Get ID of specific Item
     */
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are stable only while the list order does not
        // change.
        return position;
    }

    /**
     * Return drop down view
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView = new TextView(context);
        // Padding is in raw pixels, while setTextSize(float) below is in sp.
        textView.setPadding(64, 56, 16, 56);

        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER_VERTICAL);

        // A null item fails this instanceof test and then throws on toString.
        if (items.get(position) instanceof String) {
            textView.setText((String) items.get(position));
        } else {
            textView.setText(items.get(position).toString());
        }

        textView.setBackgroundColor(AppUtils.getColorCompat(context, R.color.white));
        // Position 0 uses the light prompt color and every other position black, matching getView.
        textView.setTextColor(AppUtils.getColorCompat(context, position == 0 ? R.color.contractor_text_light : R.color.black));

        textView.setTypeface(RobotoTypefaces.getRegular(context));
        return textView;
    }

    /**
     * Returns spinner view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the parent without attaching, so the row gets the parent's layout
        // params while the Spinner still adds it itself.
        View view = inflater.inflate(R.layout.daily_giveaway_registration_spinner_row, parent, false);

        TextView textView = view.findViewById(R.id.tv_input_text_label);
        ImageView required = view.findViewById(R.id.iv_input_required);
        textView.setGravity(Gravity.CENTER_VERTICAL);

        if (position == 0) {
            required.setVisibility(View.VISIBLE);
        } else {
            required.setVisibility(View.GONE);
        }

        // getDimension already returns pixels, so COMPLEX_UNIT_PX keeps the size from being scaled
        // a second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xlarge));

        if (items.get(position) instanceof String) {
            textView.setText((String) items.get(position));
        } else {
            textView.setText(items.get(position).toString());
        }

        textView.setTextColor(AppUtils.getColorCompat(context,
                position == 0 ? R.color.contractor_text_light : R.color.black));
        textView.setTypeface(RobotoTypefaces.getRegular(context));

        return view;
    }
}
