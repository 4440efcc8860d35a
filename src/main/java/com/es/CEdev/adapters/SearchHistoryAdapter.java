/*
 * Lists saved search strings as rows for a ListView and reports user actions through public
 * PublishSubjects instead of callbacks. A tap on the row emits the row text paired with true, a
 * tap on the edit icon emits it paired with false, and the remove button emits the stored string.
 * replaceItems refills the list the adapter was built with and refreshes the view.
 */
package com.es.CEdev.adapters;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;

/**
 * Since a PublishSubject does not replay, only clicks made after a subscriber attaches are
 * delivered to it.
 */
public class SearchHistoryAdapter extends BaseAdapter {
    public rx.subjects.PublishSubject<Pair<CharSequence, Boolean>> rowClicks;
    public rx.subjects.PublishSubject<Object> removeClicks;

    private Context context;
    /**
     * Each instance holds its own inflater, set by the constructor.
     */
    private LayoutInflater inflater = null;

    /**
     * After construction this holds the caller's own list, which replaceItems clears and refills
     * in place.
     */
    private ArrayList<String> items = new ArrayList<>();

    public SearchHistoryAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
        this.rowClicks = rx.subjects.PublishSubject.create();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.rowClicks = rx.subjects.PublishSubject.create();
        this.removeClicks = rx.subjects.PublishSubject.create();
    }

    public void replaceItems(ArrayList<String> strings) {
        // If strings is the same list object as items, clearing it first leaves the adapter empty.
        items.clear();
        items.addAll(strings);
        notifyDataSetChanged();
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
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Every call inflates a new row and ignores convertView, so the holder stays local and is
        // never stored as a tag.
        final RowViewHolder holder = new RowViewHolder();

        View rowView = inflater.inflate(R.layout.search_history_row, null);
        holder.descriptionText = (TextView) rowView.findViewById(R.id.tv_history_item_description);
        holder.editIcon = (ImageView) rowView.findViewById(R.id.iv_edit_search_history);
        holder.descriptionText.setText(items.get(position));
        holder.descriptionText.setTypeface(RobotoTypefaces.getRegular(context));
        holder.clickableCell = (RelativeLayout) rowView.findViewById(R.id.rl_clickable_history_cell);
        holder.removeButton = (RelativeLayout) rowView.findViewById(R.id.rl_remove_history_search);
        holder.editIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The Boolean tells an edit-icon tap (false) apart from a tap on the row itself
                // (true); the text is read from the view at click time.
                rowClicks.onNext(new Pair<CharSequence, Boolean>(holder.descriptionText.getText(), false));
            }
        });
        holder.clickableCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rowClicks.onNext(new Pair<CharSequence, Boolean>(holder.descriptionText.getText(), true));
            }
        });
        holder.removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emits the string at the position captured when this row was built, looked up in
                // the list at click time.
                removeClicks.onNext(items.get(position));
            }
        });

        return rowView;
    }

    /**
     * Only getView uses this, to gather one row's views.
     */
    class RowViewHolder {
        TextView descriptionText;
        ImageView editIcon;
        RelativeLayout clickableCell;
        RelativeLayout removeButton;
    }
}
