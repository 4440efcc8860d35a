/*
 * Product typeahead for an AutoCompleteTextView, active only while the last value from
 * enabledSubject is true. Each filter pass drops the previous subscription to the controller's
 * product-suggestion stream, subscribes again and requests suggestions for the typed text.
 * Responses rebuild the shared items list as "mpn | title" strings and notify the adapter. Tapping
 * a row copies its text into the view given through setTextView, moves the cursor to the end and
 * hides the keyboard. setTextView has to be called before any row is tapped.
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

import com.es.CEdev.controller.SearchController;
import com.es.CEdev.enums.SearchType;
import com.es.CEdev.models.product3.Product;
import com.es.CEdev.models.product3.ProductResponse;
import com.es.CEdev.utils.AppServiceLocator;

import java.util.ArrayList;
import java.util.List;

public class TypeaheadAdapter extends ArrayAdapter implements Filterable {

    private List<String> items;
    private Context context;
    private AutoCompleteTextView textView;
    /**
     * Starts false, so no search runs until enabledSubject emits true.
     */
    private boolean suggestionsEnabled = false;
    /**
     * Kept so each new filter pass can unsubscribe the previous subscriber, leaving at most one
     * active.
     */
    private rx.Subscription suggestionsSubscription;

    @Override
    @Nullable
    public Object getItem(int i) {
        return getSuggestion(i);
    }

    public TypeaheadAdapter(Context context, int textViewResourceId, List<String> items, rx.subjects.PublishSubject<Boolean> enabledSubject) {
        // ArrayAdapter keeps the same list object that the filter later clears and refills.
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;

        // Each Boolean emitted by the subject switches suggestion fetching on or off.
        enabledSubject.subscribe(new rx.functions.Action1() {
            @Override
            public void call(Object o) {
                setEnabled((Boolean) o);
            }

            public void setEnabled(Boolean enabled) {
                suggestionsEnabled = enabled;
            }
        });
    }


    @NonNull
    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(
                    android.R.layout.simple_list_item_1, parent, false);

        }

        // Get TextView.
        TextView mText = convertView
                .findViewById(android.R.id.text1);

        // The row shows the stored "mpn | title" string as is.
        mText.setText(this.items.get(position));
        // Click listener
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                textView.setText(items.get(position));
                // Moves the cursor to the end; for "ABC | Widget" that is position 12.
                textView.setSelection(items.get(position).length());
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

            // With null text or suggestions switched off, the current items are returned unchanged
            // and no search starts.
            if (charSequence != null && suggestionsEnabled) {
                try {
                    SearchController controller = AppServiceLocator.getInstance().getProductService(context);
                    // Dropping the old subscriber stops responses to earlier queries from
                    // rewriting the list.
                    if (suggestionsSubscription != null) suggestionsSubscription.unsubscribe();
                    suggestionsSubscription = controller.productSuggestionsResult.subscribe((new rx.functions.Action1<Object>() {
                        @Override
                        public void call(Object o) {
                            ProductResponse response = (ProductResponse) o;
                            List<String> temp = new ArrayList<>();
                            if(response.getProducts() != null && response.getProducts().size() > 0) {
                                for (Product product : response.getProducts()) {
                                    // Formats each product; for example, mpn "X1" and title
                                    // "Valve" give "X1 | Valve".
                                    temp.add(product.getMpn() + " | " + product.getTitle());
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
                    controller.searchProductSuggestionsByQuery(String.valueOf(charSequence), 30, SearchType.TYPEAHEAD);
                } catch (Exception e) {
                    items.clear();
                    notifyDataSetInvalidated();
                }

            }

            // These are the items as they stand when the request starts; fresh suggestions arrive
            // later through the subscriber.
            results.values = items;
            results.count = items.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The results are ignored here, because the data already lives in items; this only
            // refreshes the dropdown.
            notifyDataSetChanged();
        }
    };
}
