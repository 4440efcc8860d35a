/*
 * A spinner that lets the user tick several items in a dialog. Its closed view shows one adapter
 * string that joins the ticked names. The checked array holds the ticks being edited in the
 * dialog, and committedChecked holds the last confirmed ticks. OK copies checked into
 * committedChecked and notifies the listener, while Cancel or dismissing copies committedChecked
 * back and restores the earlier text. setItems must run before performClick, any setSelection or
 * any getter, because the arrays are null until then.
 */
package com.es.CEdev.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;

import com.es.Baker.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A custom spinner that allows you to select more than one item.
 */
public class MultiSelectionSpinner extends AppCompatSpinner implements DialogInterface.OnMultiChoiceClickListener {

    /**
     * Each pair holds a display name (first) and a quantity label (second).
     */
    private Pair<String, String>[] items = null;
    /**
     * Ticks being edited, which the checkbox listeners update live.
     */
    private boolean[] checked = null;
    /**
     * Ticks last confirmed with OK or a setSelection call; Cancel restores checked from this.
     */
    private boolean[] committedChecked = null;
    /**
     * Summary text captured when the dialog opens, put back on Cancel or dismissal.
     */
    private String previousText = null;
    /**
     * Compared against the width, length and height filter strings to choose the inch formatting.
     */
    private String title = "";
    private ArrayAdapter<String> adapter;
    private SelectionListener listener;

    public MultiSelectionSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The spinner shows only this one-string adapter, which holds the summary;
        // super.setAdapter is used because this class's own setAdapter does nothing.
        this.adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item);
        super.setAdapter(this.adapter);
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // Ignores the call before setItems has run or when the index is past the end of the list.
        if (checked != null && which < checked.length) {
            checked[which] = isChecked;

            adapter.clear();
            adapter.add(buildSelectedText());
        }
    }

    @Override
    public boolean performClick() {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.multi_selector_dialog, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // No click listener is needed here, because each row's checkbox handles its own clicks.
        builder.setAdapter(new ItemAdapter(getContext(), items), null);
        builder.setTitle(title);

        // Taken before any ticks change, so Cancel can restore exactly what was shown.
        previousText = buildSelectedText();

        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Commits the edits first, so the listener reads the confirmed ticks; setListener
                // must have been called before OK is pressed.
                System.arraycopy(checked, 0, committedChecked, 0, checked.length);
                listener.onIndicesChanged(title, getSelectedIndices());
                listener.onStringsChanged(title, getSelectedStrings());
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                adapter.clear();
                adapter.add(previousText);

                // Discards the edits made in the dialog by restoring the last confirmed ticks.
                System.arraycopy(committedChecked, 0, checked, 0, committedChecked.length);
            }
        });

        // Runs when the dialog is cancelled without a button, such as by the back key, and
        // restores the same state as the Cancel button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                adapter.clear();
                adapter.add(previousText);
                System.arraycopy(committedChecked, 0, checked, 0, committedChecked.length);
            }
        });

        AlertDialog dialog = builder.create();

        ListView list = dialog.getListView();

        String[] names = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            names[i] = items[i].first;
        }

        ArrayAdapter<String> basicAdapter = new ArrayAdapter<>(getContext(), R.layout.multi_selector_dialog, names);
        // The rows come from ItemAdapter, which binds each checkbox to the checked array by
        // position.
        list.setAdapter(new ItemAdapter(getContext(), items));

        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        list.setHorizontalScrollBarEnabled(true);
        list.setDivider(null);
        list.setDividerHeight(-1);

        dialog.show();
        // Returning true reports that the click is handled, so the spinner's own dropdown never
        // opens.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();

        // Move events are consumed here and never reach the spinner's own touch handling; all
        // other events are passed on to it.
        if (action == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    public void setItems(Pair<String, String>[] items) {
        this.items = items;
        // Both arrays match the item count, and the summary starts as a single space.
        checked = new boolean[items.length];
        committedChecked = new boolean[items.length];

        adapter.clear();
        adapter.add(" ");

        Arrays.fill(checked, false);

        // With three items, checked is [F,F,F] and committedChecked is [T,F,F], so cancelling the
        // first dialog ticks the first item; an empty array makes this line throw
        // ArrayIndexOutOfBoundsException.
        committedChecked[0] = true; // select the first by default
    }

    /**
     * Matches by display name and commits straight away; names not in the list are ignored, and
     * every item sharing a matched name is ticked.
     */
    public void setSelection(String[] selection) {
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
            committedChecked[i] = false;
        }
        for (String cur : selection) {
            for (int j = 0; j < items.length; ++j) {
                if (items[j].first.equals(cur)) {
                    checked[j] = true;
                    committedChecked[j] = true;
                }
            }
        }

        adapter.clear();
        adapter.add(buildSelectedText());
    }

    /**
     * Same matching as the array overload, for a List of names.
     */
    public void setSelection(List<String> selection) {
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
            committedChecked[i] = false;
        }
        for (String cur : selection) {
            for (int j = 0; j < items.length; ++j) {
                if (items[j].first.equals(cur)) {
                    checked[j] = true;
                    committedChecked[j] = true;
                }
            }
        }

        adapter.clear();
        adapter.add(buildSelectedText());
    }

    @Override
    public void setSelection(int index) {
        // All ticks are cleared before the bounds check, so an index of 5 with three items throws
        // and leaves nothing ticked and the summary unchanged.
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
            committedChecked[i] = false;
        }

        if (index < 0 || index >= checked.length) {
            throw new IllegalArgumentException("Index " + index
                    + " out of bounds.");
        } else {
            checked[index] = true;
            committedChecked[index] = true;
        }

        adapter.clear();
        adapter.add(buildSelectedText());
    }

    public void setSelection(int[] selectedIndices) {
        // Indices are applied in order, so a bad index later in the array throws after the earlier
        // ones are already ticked, and the summary is left unchanged.
        for (int i = 0; i < checked.length; i++) {
            checked[i] = false;
            committedChecked[i] = false;
        }

        for (int index : selectedIndices) {
            if (index < 0 || index >= checked.length) {
                throw new IllegalArgumentException("Index " + index
                        + " out of bounds.");
            } else {
                checked[index] = true;
                committedChecked[index] = true;
            }
        }

        adapter.clear();
        adapter.add(buildSelectedText());
    }

    /**
     * Reads the edited ticks, not the committed ones; on OK the two are equal because the copy
     * runs first.
     */
    public ArrayList<String> getSelectedStrings() {
        ArrayList<String> selection = new ArrayList<>();
        for (int i = 0; i < items.length; ++i) {
            if (checked[i]) {
                selection.add(items[i].first);
            }
        }
        return selection;
    }

    public ArrayList<Integer> getSelectedIndices() {
        ArrayList<Integer> selection = new ArrayList<>();
        for (int i = 0; i < items.length; ++i) {
            if (checked[i]) {
                selection.add(i);
            }
        }
        return selection;
    }

    /**
     * Joins the ticked names with ", ". For width, length and height titles it strips trailing
     * zeros after a decimal point and appends an inch mark, so "12.50" gives 12.5", "10.0" gives
     * 10" and "24" gives 24". The moreThanOne flag becomes true once the first name has been
     * added.
     */
    private String buildSelectedText() {
        StringBuilder selection = new StringBuilder();
        boolean moreThanOne = false;
        String cur = null;
        for (int i = 0; i < items.length; ++i) {
            if (checked[i]) {
                if (moreThanOne) {
                    selection.append(", ");
                }
                moreThanOne = true;

                if (title.equals(getResources().getString(R.string.filter_indoor_width))
                        || title.equals(getResources().getString(R.string.filter_indoor_length))
                        || title.equals(getResources().getString(R.string.filter_indoor_height))) {
                    if (items[i].first.indexOf(".") < 0) {
                        cur = items[i].first;

                    } else {
                        cur = items[i].first.replaceAll("0*$", "").replaceAll("\\.$", "");
                    }
                    selection.append(cur + "\"");
                } else {
                    selection.append(items[i].first);
                }
            }
        }
        return selection.toString();
    }

    /**
     * Same joining as buildSelectedText but with raw names and no inch formatting.
     */
    public String getSelectedItemsAsString() {
        StringBuilder selection = new StringBuilder();
        boolean moreThanOne = false;

        for (int i = 0; i < items.length; ++i) {
            if (checked[i]) {
                if (moreThanOne) {
                    selection.append(", ");
                }
                moreThanOne = true;
                selection.append(items[i].first);
            }
        }
        return selection.toString();
    }

    /**
     * An interface which allows you to listen for changed values, by String or Index.
     */
    public interface SelectionListener {

        /**
         * The selection specified by the Strings.
         *
         * @param strings a List of the selected strings.
         */
        void onStringsChanged(String title, ArrayList<String> strings);

        /**
         * The selection specified by indices.
         *
         * @param indices a List of the selected indices
         */
        void onIndicesChanged(String title, ArrayList<Integer> indices);
    }

    /**
     * Left empty so callers cannot replace the summary adapter set in the constructor.
     */
    @Override
    public void setAdapter(SpinnerAdapter adapter) {

    }

    /**
     * Builds the dialog rows: a formatted name, a quantity and a checkbox tied to the checked
     * array.
     */
    private class ItemAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private Pair<String, String>[] items;

        public ItemAdapter(Context context, Pair<String, String>[] items) {
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.length;
        }

        @Override
        public Object getItem(int position) {
            return items[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ItemHolder holder;
            // Reuses a recycled row by reading its ItemHolder from the tag; new rows store one
            // there.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.multi_selector_dialog, null);
                holder = new ItemHolder();
                holder.itemText = (TextView) convertView.findViewById(R.id.multi_selector_item);
                holder.qtyText = (TextView) convertView.findViewById(R.id.multi_selector_qty);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.multi_selector_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            String cur = null;
            // Uses the same trailing-zero and inch formatting as buildSelectedText, so the rows
            // match the summary.
            if (title.equals(getResources().getString(R.string.filter_indoor_width))
                    || title.equals(getResources().getString(R.string.filter_indoor_length))
                    || title.equals(getResources().getString(R.string.filter_indoor_height))) {

                if (items[position].first.indexOf(".") < 0) {
                    cur = items[position].first;
                } else {
                    cur = items[position].first.replaceAll("0*$", "").replaceAll("\\.$", "");
                }
                holder.itemText.setText(cur + "\"");
            } else {
                holder.itemText.setText(items[position].first);
            }

            holder.qtyText.setText(items[position].second);

            // The listener is replaced before setChecked, because setChecked fires it; otherwise a
            // recycled row's old listener would write this row's state into its former position.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    checked[position] = isChecked;

                    adapter.clear();
                    adapter.add(buildSelectedText());
                }
            });
            holder.checkBox.setChecked(checked[position]);
            // A tap anywhere on the row toggles the checkbox, which then runs the listener above.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    holder.checkBox.performClick();
                }
            });
            return convertView;
        }

        class ItemHolder {
            TextView itemText;
            TextView qtyText;
            CheckBox checkBox;
        }
    }
}
