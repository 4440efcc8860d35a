/*
 * Shows a map's entries as key/value rows, optionally after a header row that pairs highlightKey
 * with headerCount. Callers set the public fields, and getView reads them whenever it builds a
 * row. Toggling a checkbox adds or removes a "key-value" string in selected and stores the state
 * by adapter position in checkedStates, which getView restores when the row is rebuilt. With
 * highlightInStock set, values are parsed as integers to color stock levels.
 */
package com.es.CEdev.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class KeyValueAdapter extends BaseAdapter {
    /**
     * Holds checked rows as "key-value" strings: key "North" with value "4" gives "North-4". Two
     * rows with the same key and value share one element.
     */
    public Set<String> selected;
    public int headerCount = 0;
    /**
     * Set once from the cart service's branch name at construction. It is the header row's key
     * and, with highlightInStock, is matched case-insensitively against each row's key.
     */
    public String highlightKey;
    public boolean showHeader = false;
    public boolean showCheckBoxes = false;

    private LayoutInflater inflater = null;
    private ArrayList<Boolean> checkedStates = new ArrayList<>();
    private ArrayList entries;
    private Context context;
    private boolean striped;
    private int layoutRes;
    private boolean highlightInStock;

    public KeyValueAdapter(Context context, int layoutRes, Map<String, String> entries, boolean striped, boolean highlightInStock) {
        this.context = context;
        selected = new HashSet<>();
        this.entries = new ArrayList();
        this.entries.addAll(entries.entrySet());
        this.layoutRes = layoutRes;
        this.striped = striped;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        highlightKey = AppServiceLocator.getInstance().getCartService(context).getBranchName();
        this.highlightInStock = highlightInStock;

        // Must run after entries is filled, since it adds entries.size() + 1 slots.
        initCheckedStates();
    }

    /**
     * Adds one unchecked slot per position, including a possible header, indexed by position.
     */
    private void initCheckedStates() {
        for (int i = 0; i <= entries.size(); i++) {
            checkedStates.add(false);
        }
    }

    /**
     * The rows are rebuilt, so each shows or hides its checkbox by showCheckBoxes.
     */
    public void setCheckBoxesVisible(boolean visible) {
        showCheckBoxes = visible;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return showHeader ? entries.size() + 1 : entries.size();
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public long getItemId(int position) {
        return -1;
    }

    public Map.Entry<String, String> getEntry(int position) {
        return (Map.Entry<String, String>) entries.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        String key, value;
        if (showHeader && position == 0) {
            key = highlightKey;
            value = String.valueOf(headerCount);

        } else {
            // With a header every position shifts by one, so position 1 reads entry 0.
            Map.Entry<String, String> entry = getEntry(showHeader ? position - 1 : position);
            key = entry.getKey();
            value = entry.getValue();
        }

        final ViewHolder holder = new ViewHolder();
        // A new row is inflated on every call and convertView is ignored, so nothing from an
        // earlier row carries over.
        View vi = inflater.inflate(layoutRes, null);

        holder.layout = (LinearLayout) vi.findViewById(R.id.listview_item_simple_key_value_layout);

        holder.keyText = (TextView) vi.findViewById(R.id.listview_item_simple_key_text);
        holder.keyText.setText(key);
        holder.keyText.setTypeface(RobotoTypefaces.getRegular(context));

        holder.valueText = (TextView) vi.findViewById(R.id.listview_item_simple_value_text);
        holder.valueText.setText(value);
        holder.valueText.setTypeface(RobotoTypefaces.getRegular(context));


        holder.checkBox = (CheckBox) vi.findViewById(R.id.ch_report_spec);
        // The checkbox is hidden at position entries.size() - 1. With 3 entries that is position
        // 2, which is the last row without a header but the second entry's row with one.
        holder.checkBox.setVisibility(showCheckBoxes && position != entries.size() - 1 ? View.VISIBLE : View.GONE);
        // State is restored before the listener is attached, so this call does not change
        // selected.
        holder.checkBox.setChecked(checkedStates.get(position));

        final String keyCopy = key;
        final String valueCopy = value;
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    selected.add(keyCopy + "-" + valueCopy);
                } else {
                    selected.remove(keyCopy + "-" + valueCopy);
                }
                checkedStates.set(position, isChecked);
            }
        });

        // set colors
        if (highlightInStock) {
            // The branch row shows a positive count in the in-stock color with a bold key, and
            // zero or less in red. Other rows use the same colors without bold. The header row
            // counts as the branch row because its key is highlightKey. Values must parse as int,
            // or parseInt throws NumberFormatException.
            if (highlightKey.equalsIgnoreCase(key)) {
                if (Integer.parseInt(value) > 0) {
                    holder.valueText.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_in_stock));
                    holder.keyText.setTypeface(RobotoTypefaces.getRegular(context), Typeface.BOLD);
                } else {
                    holder.valueText.setTextColor(AppUtils.getColorCompat(context, R.color.red));
                }
            } else {
                holder.valueText.setTextColor(AppUtils.getColorCompat(context, Integer.parseInt(value) <= 0 ? R.color.red : R.color.inventory_highlight_in_stock));
            }
        }

        if (this.striped) {
            // Even positions and position entries.size() - 1 are white and the rest light gray:
            // with 4 entries and no header, positions 0, 2 and 3 are white and 1 is gray.
            holder.layout.setBackgroundResource(position % 2 == 0 || position == entries.size() - 1 ? R.color.white : R.color.gray_common_light);
        }

        return vi;
    }

    /**
     * Only groups the views during one getView call; it is never set as the row's tag.
     */
    class ViewHolder {
        LinearLayout layout;
        TextView keyText;
        TextView valueText;
        CheckBox checkBox;
    }
}
