/*
 * Builds the rows of a search suggestion list, picking a row builder from the source string and
 * casting each item to the type that builder expects. Each getView call inflates a fresh row
 * instead of reusing convertView, and fills its number and description text. For selectable items
 * it wires a click that emits the item on clickSubject for the owner to handle. Items carrying a
 * "-1" marker in their number, brand or manufacturer show as plain text with no click, and a
 * highlighted document family becomes a button that opens FeedbackActivity. setItems swaps the
 * backing list and redraws.
 */
package com.es.CEdev.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.activities.FeedbackActivity;
import com.es.CEdev.models.documents.BrandFamily;
import com.es.CEdev.models.parts.typeahead.ModelInfo;
import com.es.CEdev.models.partlookup.SupersedesResponse;
import com.es.CEdev.models.product3.Product;
import com.es.CEdev.utils.RobotoTypefaces;
import rx.subjects.PublishSubject;

import java.util.ArrayList;

/**
 * This class is the adapter for the search auto-suggestions
 */
public class SuggestionsAdapter extends BaseAdapter {

    /**
     * Created in the constructor; receives the raw item of any clicked selectable row, whatever
     * its type.
     */
    public PublishSubject<Object> clickSubject;
    /**
     * Element types must match source: Product, ModelInfo or SupersedesItem for the named sources,
     * BrandFamily for any other.
     */
    private ArrayList<Object> items;
    private Context context;
    /**
     * Each instance holds its own inflater, created from its own context.
     */
    private LayoutInflater inflater = null;
    /**
     * Chooses the row builder in getView and does not change after construction.
     */
    private String source;

    public SuggestionsAdapter(Context main, ArrayList<Object> resultsListIn, String source) {
        context = main;
        this.source = source;
        items = resultsListIn;
        clickSubject = PublishSubject.create();
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // Every row reports -1, so ids cannot tell rows apart.
        return -1;
    }

    @Override
    public View getView(final int position, View convertView,
                        ViewGroup parent) {
        // A new row is built on every call and convertView is never reused, so each shown item
        // inflates its own view.
        if (source.equals("searchProducts")
                || source.equals("searchOutdoorModel")) {
            final Product item = (Product) items.get(position);
            return productSuggestionView(item);
        } else if (source.equals("searchBom")) {
            final ModelInfo item = ((ModelInfo) items.get(position));
            return bomSuggestionView(item);
        } else if (source.equals("searchSuperseded")) {
            final SupersedesResponse.SupersedesItem item = (SupersedesResponse.SupersedesItem) items
                    .get(position);
            return supersededView(item);
        } else {
            // Any source not named above is treated as documents, so its items must be BrandFamily
            // for this cast to succeed.
            final BrandFamily item = (BrandFamily) items.get(position);
            return docSuggestionView(item);
        }
    }

    /***
     * Creates a view for an item with a 'product' source
     *
     * @param item The item that will be displayed
     */
    private View productSuggestionView(final Product item) {
        RowHolder rowHolder = new RowHolder();
        View productRow = inflater.inflate(R.layout.product_suggestion_row, null);
        rowHolder.numberView = productRow.findViewById(R.id.tv_product_number_suggestion);
        rowHolder.numberView.setTypeface(RobotoTypefaces.getRegular(context));

        rowHolder.descriptionView = productRow.findViewById(R.id.tv_product_description_suggestion);
        rowHolder.descriptionView.setTypeface(RobotoTypefaces.getRegular(context));

        // A product number of "-1" marks a message row: its title goes in the number view, the
        // description keeps the layout's text, and the row gets no click listener.
        if (!item.getProductNum().equalsIgnoreCase("-1")) {
            rowHolder.descriptionView.setText(item.getTitle());
            rowHolder.numberView.setText(item.getDisplayNumber());
            productRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Emits the Product itself; the subscriber decides what selecting it means.
                    clickSubject.onNext(item);
                }
            });
        } else {
            rowHolder.numberView.setText(item.getTitle());
        }

        return productRow;
    }

    /***
     * Creates a view for an item with a 'bom' source
     *
     * @param item The item that will be displayed
     */
    private View bomSuggestionView(final ModelInfo item) {
        RowHolder rowHolder = new RowHolder();
        View bomRow = inflater.inflate(R.layout.product_suggestion_row, null);

        rowHolder.descriptionView = bomRow.findViewById(R.id.tv_product_description_suggestion);
        rowHolder.numberView = bomRow.findViewById(R.id.tv_product_number_suggestion);
        rowHolder.numberView.setText(item.modelNum);
        rowHolder.numberView.setTypeface(RobotoTypefaces.getRegular(context));
        // A brand of "-1", in any letter case, marks a message row that shows only the description
        // and gets no click listener.
        if (!"-1".equalsIgnoreCase(item.brand)) {
            // The brand is prefixed only when there is one and the description does not already
            // contain it, so it is never shown twice.
            if (item.brand == null || (item.modelDescription != null && item.modelDescription.contains(item.brand))) {
                rowHolder.descriptionView.setText(item.modelDescription);
            } else {
                // Example: brand "North" with description "gas furnace" shows "North gas furnace",
                // while a description of "North gas furnace" is shown unchanged by the branch
                // above.
                rowHolder.descriptionView.setText(item.brand + " " + item.modelDescription);
            }
            rowHolder.descriptionView.setTypeface(RobotoTypefaces.getRegular(context));
            bomRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickSubject.onNext(item);
                }
            });
        } else {
            rowHolder.descriptionView.setText(item.modelDescription);
        }

        return bomRow;
    }

    /**
     * Superseded parts have no marker check, so every row is clickable and shows the superseding
     * part number over the manufacturer.
     */
    private View supersededView(final SupersedesResponse.SupersedesItem item) {
        RowHolder rowHolder = new RowHolder();
        View bomRow = inflater.inflate(R.layout.product_suggestion_row, null);

        rowHolder.descriptionView = bomRow.findViewById(R.id.tv_product_description_suggestion);
        rowHolder.numberView = bomRow.findViewById(R.id.tv_product_number_suggestion);
        rowHolder.numberView.setText(item.supersedesPart);
        rowHolder.numberView.setTypeface(RobotoTypefaces.getRegular(context));
        rowHolder.descriptionView.setText(item.manufacturer);
        bomRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickSubject.onNext(item);
            }
        });
        return bomRow;
    }

    /***
     * Creates a view for an item with a 'doc' source
     *
     * @param item The item that will be displayed
     */
    private View docSuggestionView(final BrandFamily item) {
        RowHolder rowHolder = new RowHolder();
        View bomRow;

        // Highlighted families do not show as suggestions; they are replaced by a feedback button
        // carrying the family name.
        if (item.highlighted) {
            bomRow = reportDocsView(item.getFamilyName());
        } else {
            bomRow = inflater.inflate(R.layout.product_suggestion_row, null);

            rowHolder.descriptionView = bomRow.findViewById(R.id.tv_product_description_suggestion);
            rowHolder.numberView = bomRow.findViewById(R.id.tv_product_number_suggestion);
            rowHolder.numberView.setText(item.getFamilyName());
            rowHolder.numberView.setTypeface(RobotoTypefaces.getRegular(context));
            rowHolder.descriptionView.setTypeface(RobotoTypefaces.getRegular(context));
            // A manufacturer of "-1" marks a message row: the description is blanked and no click
            // listener is set.
            if (!item.getManufacturer().equals("-1")) {
                rowHolder.descriptionView.setText(item.getManufacturer());
                bomRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        clickSubject.onNext(item);
                    }
                });
            } else {
                rowHolder.descriptionView.setText("");
            }
        }

        return bomRow;
    }

    /**
     * Builds the report button row; the page text is captured by the click listener and sent as
     * the pageComingFromName extra, prefixed with "Report Docs: ".
     */
    private View reportDocsView(String page) {
        View bomRow;
        bomRow = inflater.inflate(R.layout.report_docs_button_row, null);

        Button reportDocs = bomRow.findViewById(R.id.btn_report_docs);
        reportDocs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, FeedbackActivity.class);
                intent.putExtra("pageComingFromName", "Report Docs: " + page);
                context.startActivity(intent);
            }
        });

        return bomRow;
    }

    /**
     * Replaces the list reference rather than filling the old list, so the caller's list becomes
     * the one read by getCount and getView.
     */
    public void setItems(ArrayList<Object> newItems) {
        items = newItems;
        notifyDataSetChanged();
    }

    /**
     * Groups a row's two text views while a builder fills them; each row builder makes its own new
     * instance.
     */
    class RowHolder {
        TextView descriptionView;
        TextView numberView;
    }

}
