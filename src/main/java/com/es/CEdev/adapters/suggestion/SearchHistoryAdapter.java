/*
 * Lists stored search entries in a dropdown using the row_serial_number layout. Each label shows
 * the entry, followed by a model name when the session manager knows one. Tapping a row or its
 * remove button does not change the list. Instead, each pushes the entry string into selectSubject
 * or removeSubject, and subscribers decide what to do. The filter never narrows anything and
 * always returns the whole list, while setItems swaps in a new list and refreshes.
 */
package com.es.CEdev.adapters.suggestion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.es.Baker.R;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.List;

public class SearchHistoryAdapter extends ArrayAdapter implements Filterable {

    private int resourceId;
    private Context context;
    private int textViewResourceId;
    private List<String> items;
    private TextView label;
    private ImageButton removeButton;

    /**
     * Emits the entry whose remove button was pressed.
     */
    public rx.subjects.PublishSubject<Object> removeSubject;
    /**
     * Emits the entry whose row was tapped.
     */
    public rx.subjects.PublishSubject<Object> selectSubject;

    @Override
    @Nullable
    public Object getItem(int i) {
        return getItemAt(i);
    }

    public SearchHistoryAdapter(Context context, int resourceId, int textViewResourceId, List items) {
        // No list is passed to ArrayAdapter, so getCount, getItem and getView read items instead
        // of the base storage.
        super(context, resourceId, textViewResourceId);
        this.context = context;
        this.resourceId = resourceId;
        this.textViewResourceId = textViewResourceId;
        this.items = items;
        removeSubject = rx.subjects.PublishSubject.create();
        selectSubject = rx.subjects.PublishSubject.create();
    }


    @NonNull
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.row_serial_number,
                    parent, false);
        }

        // Looks up a model name for the entry; for example, entry "12345" with model "XR" shows
        // "12345 - XR", and an empty name shows just "12345".
        String text = AppServiceLocator.getInstance().getSessionManager().getModelNameByNumber(context,this.items.get(position));
        String outputString;
        if (text.length() == 0)
            outputString = this.items.get(position);
        else
            outputString = this.items.get(position) + " - " + text;

        if(outputString != null) {

            removeButton = (ImageButton) convertView.findViewById(R.id.ib_entitlement_search_remove_history_search);
            // The listener is rebound on every bind, so a recycled row removes the entry at its
            // current position.
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeSubject.onNext(items.get(position));
                }
            });

            label = (TextView) convertView.findViewById(R.id.tv_row_serial_number_text);
            label.setTypeface(RobotoTypefaces.getRegular(context));
            if(label != null) label.setText(outputString);
        }

        // The whole row emits a selection, separate from the remove button inside it.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectSubject.onNext(items.get(position));
            }
        });

        return convertView;
    }

    @Nullable
    public String getItemAt(int position) {
        return this.items.get(position);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Ignores the typed text and always hands back the full history.
     */
    Filter filter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();

            results.values = items;
            results.count = items.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            notifyDataSetChanged();
        }
    };

    /**
     * The old list is emptied first, so anyone else holding it sees it empty; the new list is then
     * kept by reference.
     */
    public void setItems(List<String> items) {
        this.items.clear();
        this.items = items;
        notifyDataSetChanged();
    }
}
