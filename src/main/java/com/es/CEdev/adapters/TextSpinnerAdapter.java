/*
 * Spinner adapter that shows items as plain text, building a new TextView on every call rather
 * than reusing convertView. The closed spinner gets standard padding, extra-large text, a down
 * chevron and a border. Dropdown entries get fixed padding on a white background. Strings are
 * shown as themselves and other items through toString.
 */
package com.es.CEdev.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.List;

public class TextSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private List<Object> items = new ArrayList<>();
    private final Context context;

    /**
     * Copies the strings into this adapter's own list, so later changes to the caller's list are
     * not seen.
     */
    public TextSpinnerAdapter(Context context, ArrayList<String> items) {
        this.items.addAll(items);
        this.context = context;
    }

    /**
     * Keeps the caller's list itself, so getCount and getItem reflect later changes made to it.
     */
    public TextSpinnerAdapter(Context context, List<Object> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an item's id changes when items move.
        return i;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView txt = new TextView(context);
        // setPadding takes pixels and setTextSize(float) takes scaled pixels, so the dropdown
        // padding does not scale with screen density while its text does.
        txt.setPadding(64, 56, 16, 56);
        txt.setTextSize(16);
        txt.setGravity(Gravity.CENTER_VERTICAL);

        if(items.get(position) instanceof String) {
            txt.setText((String) items.get(position));
        } else {
            txt.setText(items.get(position).toString());
        }

        txt.setBackgroundColor(AppUtils.getColorCompat(context, R.color.white));
        txt.setTextColor(AppUtils.getColorCompat(context, R.color.black));
        txt.setTypeface(RobotoTypefaces.getRegular(context));

        return txt;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView txt = new TextView(context);
        txt.setGravity(Gravity.CENTER_VERTICAL);
        txt.setPadding((int) context.getResources().getDimension(R.dimen.padding_standard), (int) context.getResources().getDimension(R.dimen.padding_standard), (int) context.getResources().getDimension(R.dimen.padding_standard), (int) context.getResources().getDimension(R.dimen.padding_standard));
        // getDimension returns pixels, hence the explicit pixel unit for the text size.
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.text_size_xlarge));
        txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.chevron_down_thin, 0);
        txt.setBackground(context.getResources().getDrawable(R.drawable.text_border_selector));

        if(items.get(position) instanceof String) {
            txt.setText((String) items.get(position));
        } else {
            txt.setText(items.get(position).toString());
        }

        txt.setTextColor(AppUtils.getColorCompat(context, R.color.black));
        txt.setTypeface(RobotoTypefaces.getRegular(context));
        return txt;
    }
}
