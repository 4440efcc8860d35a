/*
 * Feeds where-used part suggestions into an AutoCompleteTextView from a search controller. Each
 * filter pass subscribes to the controller's where-used result stream and starts a search with the
 * typed text. When a response arrives, the shared items list is rebuilt in place and the adapter
 * is notified. Rows are single-line list items, and tapping one copies its text into the view
 * given through setTextView, closes the dropdown and hides the keyboard. setTextView has to be
 * called before any row is tapped, because the click handler writes to that view.
 */
package com.es.CEdev.adapters.suggestion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.es.CEdev.models.partlookup.PartCrossResponse;
import com.es.CEdev.controller.SearchController;
import com.es.CEdev.utils.AppServiceLocator;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class LocationSuggestAdapter extends ArrayAdapter implements Filterable {

    private Context context;
    /**
     * Same list object handed to ArrayAdapter in the constructor; the filter clears and refills it
     * in place, so the caller's list changes with it.
     */
    private List<String> items;
    private AutoCompleteTextView textView;

    /**
     * Reads from items rather than ArrayAdapter's own storage, so the view receives the same
     * string that the row shows.
     */
    @Override
    @Nullable
    public Object getItem(int i) {
        return getSuggestion(i);
    }

    public LocationSuggestAdapter(Context context, int textViewResourceId, List items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
    }


    @NonNull
    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {

        // A recycled row is reused as is, and only its text and listener are rebound below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(
                    android.R.layout.simple_list_item_1, parent, false);

        }

        // Get TextView.
        TextView mText = convertView
                .findViewById(android.R.id.text1);

        mText.setText(this.items.get(position));
        // Click listener
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                textView.setText(items.get(position));
                // Places the cursor at the start, so the part number at the head of a multi-line
                // entry stays in view.
                textView.setSelection(0);
                textView.dismissDropDown();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The system service can come back null, so the keyboard is only hidden when a
                // manager exists.
                if(imm != null) imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
            }

        });

        return convertView;

    }

    @Nullable
    public String getSuggestion( int position) {
        return this.items.get(position);
    }

    @Override
    public int getCount() {
        // Counts items directly, so in-place updates from the subscriber are reflected without
        // copying.
        return this.items.size();
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return filter;
    }

    public void setTextView(AutoCompleteTextView textView) {
        this.textView = textView;
    }

    Filter filter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();

            if (charSequence != null) {

                try {
                    // The controller is looked up from the service locator on each filter pass.
                    SearchController controller = AppServiceLocator.getInstance().getProductService(context);
                    // The subscriber is registered before searchWhereUsedSuggestions is called, so
                    // it is in place when that search emits its response.
                    controller.whereUsedSuggestionsResult.subscribe((new Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            PartCrossResponse response = (PartCrossResponse) o;
                            List<String> temp = new ArrayList<>();
                            if(response.items != null && response.items.size() > 0) {
                                for (PartCrossResponse.PartCrossItem partCrossItem : response.items) {
                                    // Builds a two-line entry, for example part number A1,
                                    // manufacturer M and description D give "A1\nM - D".
                                    temp.add(partCrossItem.partNumber + "\n" + partCrossItem.manufacturer + " - " + partCrossItem.partDescription);
                                }
                                items.clear();
                                items.addAll(temp);
                                notifyDataSetChanged();
                            } else {
                                items.clear();
                                notifyDataSetInvalidated();
                            }
                        }
                    }));
                    controller.searchWhereUsedSuggestions(String.valueOf(charSequence));

                } catch (Exception e) {
                    items.clear();
                    notifyDataSetInvalidated();
                }
            }

            // The results carry the list as it stands when the search is started; new suggestions
            // arrive later through the subscriber.
            results.values = items;
            results.count = items.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The results are ignored here, because the data already lives in items; this only
            // refreshes the view.
            notifyDataSetChanged();
        }
    };

}
