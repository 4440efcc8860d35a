/*
 * Adapts a list of objects of any type for a spinner and renders each item as text. The closed
 * spinner shows the selected item with padding from dimension resources, a border background and a
 * down chevron. The open list shows plain black-on-white rows. Every call builds a new TextView
 * and ignores convertView.
 */
package com.es.CEdev.adapters.search;

import android.content.Context;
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

import static android.util.TypedValue.COMPLEX_UNIT_PX;

public class OptionsSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private final Context context;
    private List<Object> items = new ArrayList<>();
    /**
     * The generic parameter lets callers pass a list of any element type. Its elements are copied
     * into this adapter's own list, so later changes to the caller's list do not show here.
     */
    public <T> OptionsSpinnerAdapter(Context context,List<T> items) {
        this.items.addAll(items);
        this.context = context;
    }
    @Override
    public int getCount() {
        return items.size();
    }
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
    @Override
    public long getItemId(int position) {
        // Positions double as ids, since items carry no separate key here.
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Padding is in raw pixels: left 64, top and bottom 56, right 16. The size 16 is in scaled
        // pixels, the unit setTextSize uses by default.
        TextView textView = new TextView(context);
        textView.setPadding(64,56,16,56);
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // Strings are set directly; any other item shows its toString() value.
        if(items.get(position) instanceof String){
            textView.setText((String)items.get(position));
        }else {
            textView.setText(items.get(position).toString());
        }
        textView.setBackgroundColor(AppUtils.getColorCompat(context, R.color.white));

        textView.setTextColor(AppUtils.getColorCompat(context, R.color.black));
        textView.setTypeface(RobotoTypefaces.getRegular(context));
        return textView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // getDimension already returns pixels for the current screen, hence the int casts here and
        // the COMPLEX_UNIT_PX unit for the text size below.
        textView.setPadding(
                (int)context.getResources().getDimension(R.dimen.padding_standard),
                (int)context.getResources().getDimension(R.dimen.padding_standard),
                (int)context.getResources().getDimension(R.dimen.padding_standard),
                (int)context.getResources().getDimension(R.dimen.padding_standard));
        textView.setTextSize(COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.text_size_xlarge));
        // Places the chevron drawable at the right of the text, with no drawable on the other
        // three sides.
        textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.chevron_down_thin , 0);
        textView.setBackground(context.getResources().getDrawable(R.drawable.text_border_selector));
        if(items.get(position) instanceof String){
            textView.setText((String)items.get(position));
        }else {
            textView.setText(items.get(position).toString());
        }
        textView.setTextColor(AppUtils.getColorCompat(context, R.color.black));
        textView.setTypeface(RobotoTypefaces.getRegular(context));
        return textView;
    }


}
