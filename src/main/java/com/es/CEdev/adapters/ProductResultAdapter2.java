/*
 * A ListView adapter for parts results that mixes category header rows (ExpandablePart) with
 * product rows (PartSelection) and offers a text filter over the products. allItems holds the full
 * list. visibleItems is what the list shows, and the filter replaces it with the matching products
 * only. Products whose visible flag is false are skipped: getCount records their indexes in
 * hiddenPositions, and getView shifts each requested position past them, so getView depends on
 * getCount having run for the current list. User actions are not handled here but pushed out
 * through public PublishSubjects. Product rows subscribe to each selection's subjects and show
 * price and availability as values arrive.
 */
package com.es.CEdev.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.es.Baker.R;
import com.es.CEdev.customViews.SwipeRevealLayout;
import com.es.CEdev.enums.ProductItemType;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.models.parts.ExpandablePart;
import com.es.CEdev.models.parts.PartBase;
import com.es.CEdev.models.parts.PartSelection;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AvailabilityHelper;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.List;

public class ProductResultAdapter2 extends BaseAdapter implements Filterable {
    /**
     * Starts as the same list object as allItems. After filtering it holds only matching products,
     * and resetVisibleItems points it back at allItems.
     */
    public ArrayList<PartBase> visibleItems;
    /**
     * Emits the row's index in visibleItems, after the hidden-row shift, when a product row's
     * container is tapped.
     */
    public rx.subjects.PublishSubject<Integer> cartClicks = rx.subjects.PublishSubject.create();
    public rx.subjects.PublishSubject<Integer> swipeClicks = rx.subjects.PublishSubject.create();
    /**
     * Emits a pair of the category's row index and its position field after a click that turns the
     * chevron up.
     */
    public rx.subjects.PublishSubject<Pair<Integer, Integer>> categoryToggles = rx.subjects.PublishSubject.create();
    /**
     * Emits the filtered product list, but only for two-character queries that match something.
     */
    public rx.subjects.PublishSubject<Object> filterSubject = rx.subjects.PublishSubject.create();
    public GlideImageLoader pricingHelper;

    private final int CATEGORY_VIEW_TYPE = 0;
    private final int ROW_VIEW_TYPE = 1;

    private ArrayList<PartBase> allItems;
    private Context context;
    private LayoutInflater inflater;
    private Typeface typeface;
    /**
     * Indexes into visibleItems of products whose visible flag is false. getCount rebuilds this
     * list in ascending order each time it runs.
     */
    private ArrayList<Integer> hiddenPositions = new ArrayList<>();
    /**
     * A snapshot of hiddenPositions taken by saveHidden and applied again by restoreHidden.
     */
    private ArrayList<Integer> pendingHidden = new ArrayList<>();

    private com.es.CEdev.models.product.pricing.PriceInfo productData;
    private ProductRowViewHolder rowHolder;
    private ResultsFilter filter = new ResultsFilter();

    public ProductResultAdapter2(final Context context, ArrayList<PartBase> items) {
        this.context = context;
        this.typeface = RobotoTypefaces.getRegular(context);
        this.allItems = items;
        visibleItems = items;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        pricingHelper = AppServiceLocator.getInstance().getResourceManager(context);
    }

    @Override
    public int getCount() {
        // Only PartSelection items can be hidden; category rows are always counted. Example: with
        // six items where the products at 2 and 4 are invisible, hiddenPositions becomes [2, 4]
        // and the count is 4.
        hiddenPositions.clear();
        for (int i = 0; i < visibleItems.size(); i++) {
            if (visibleItems.get(i) instanceof PartSelection) {
                final boolean isVisible = visibleItems.get(i).visible;

                if (!isVisible) {
                    hiddenPositions.add(i);
                }
            }
        }

        final int count = visibleItems.size() - hiddenPositions.size();
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // Takes an index into visibleItems; getView passes the shifted index. Any source other
        // than CATEGORY gets a product row.
        if (visibleItems.get(position).source.equals(ProductItemType.CATEGORY)) {
            return CATEGORY_VIEW_TYPE;
        }

        return ROW_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public Object getItem(final int position) {
        return visibleItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return -1;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // Maps the list position onto visibleItems by stepping over each hidden index. This relies
        // on the indexes being ascending, as getCount builds them. Example with hidden [2, 4]:
        // position 2 becomes 3 (2 ≤ 2, then 4 > 3), and position 3 becomes 5 (2 ≤ 3 gives 4, then
        // 4 ≤ 4 gives 5), so rows 0 to 3 show items 0, 1, 3 and 5.
        for (final Integer index : hiddenPositions) {
            if (index <= position) {
                ++position;
            }
        }

        final int viewType = getItemViewType(position);

        if (convertView == null) {
            if (viewType == ROW_VIEW_TYPE) {
                convertView = createProductRow(position);
            } else {
                convertView = createCategoryRow(position);
            }
        } else {
            if (viewType == CATEGORY_VIEW_TYPE) {
                // The tag check rebuilds the row whenever the recycled view holds the other kind
                // of holder, so a cast in the bind methods cannot meet the wrong holder type.
                if (convertView.getTag() instanceof CategoryViewHolder) {
                    bindCategoryRow(convertView, position);
                } else {
                    convertView = createCategoryRow(position);
                }
            } else {
                final Object tag = convertView.getTag();

                if (tag instanceof ProductRowViewHolder) {
                    rebindProductRow(convertView, position, convertView);
                } else {
                    convertView = createProductRow(position);
                }
            }
        }

        return convertView;
    }

    /**
     * Inflating with a null parent means the root's layout parameters from the XML are not
     * applied. The new holder is also kept in the rowHolder field.
     */
    private View createProductRow(final int position) {
        rowHolder = new ProductRowViewHolder();
        final View rowView = inflater.inflate(R.layout.product_result_row_add_cart, null);

        rowHolder.swipeLayout = (SwipeRevealLayout) rowView.findViewById(R.id.swipe_layout);

        rowHolder.containerLayout = (LinearLayout) rowView.findViewById(R.id.ll_cell_container);

        rowHolder.associatedContainer = (FrameLayout) rowView
                .findViewById(R.id.ll_ahri_swipe_product_associated_container);

        rowHolder.supersedeIcon = (ImageView) rowView.findViewById(R.id.iv_supersede_icon);

        rowHolder.addToCartView = (TextView) rowView.findViewById(R.id.tv_claim_row_action_cart);

        rowHolder.descriptionView = (TextView) rowView.findViewById(R.id.tv_product_description);
        rowHolder.descriptionView.setTypeface(typeface);

        rowHolder.productNumberView = (TextView) rowView.findViewById(R.id.tv_product_number);
        rowHolder.productNumberView.setTypeface(typeface);

        rowHolder.availabilityView = (TextView) rowView.findViewById(R.id.tv_availability);
        rowHolder.availabilityOvernight = rowView.findViewById(R.id.ll_availability_overnight);
        rowHolder.availabilityView.setTypeface(typeface);
        // Availability and price start hidden. Only the bound data, through showPrice or the
        // availability helper, can reveal them.
        rowHolder.availabilityView.setVisibility(View.GONE);

        rowHolder.priceView = (TextView) rowView.findViewById(R.id.tv_price);
        rowHolder.priceView.setTypeface(typeface);
        // Builds a bold version of the regular typeface set just above.
        rowHolder.priceView.setTypeface(rowHolder.priceView.getTypeface(), Typeface.BOLD);
        rowHolder.priceView.setVisibility(View.GONE);

        bindProductRow(rowHolder, position, rowView);

        // The tag is set so that getView can recognise and reuse this view later.
        rowView.setTag(rowHolder);

        return rowView;
    }

    private void rebindProductRow(final View parentView, final int position, final View productView) {
        final ProductRowViewHolder holder = (ProductRowViewHolder) parentView.getTag();

        // Clearing first keeps the previous product's text, click listeners and live subscriptions
        // from carrying over to the new position.
        resetRow(holder);

        //rebind product info with new position
        bindProductRow(holder, position, productView);
    }

    private void resetRow(final ProductRowViewHolder holder) {
        holder.priceView.setText("");
        holder.availabilityView.setText("");
        holder.descriptionView.setText("");
        holder.productNumberView.setText("");
        holder.supersedeIcon.setVisibility(View.GONE);
        holder.containerLayout.setOnClickListener(null);
        holder.associatedContainer.setOnClickListener(null);

        if (holder.priceSubscription != null) {
            holder.priceSubscription.unsubscribe();
        }

        if (holder.stockSubscription != null) {
            holder.stockSubscription.unsubscribe();
        }
    }

    /**
     * Subscribes to the selection's modelSubject and shows each value as a price. The handle is
     * stored in stockSubscription, and resetRow cancels both fields alike.
     */
    private void bindPriceSubscription(final ProductRowViewHolder holder, final int position) {
        holder.stockSubscription = ((PartSelection) visibleItems
                .get(position)).modelSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object price) {
                showPrice(price, holder.priceView);
            }
        });
    }

    private void bindStockSubscription(final ProductRowViewHolder holder, final int position,
                                       final View view) {
        // Subscribes to selectionSubject and passes each value to the availability helper. The
        // handle is stored in priceSubscription.
        final PartSelection selection = (PartSelection) visibleItems.get(position);
        holder.priceSubscription = selection.selectionSubject.subscribe(new rx.functions.Action1<Object>() {
            @Override
            public void call(Object price) {

                // Products without a productId get no availability display. The guest flag is read
                // fresh from the token service on each emission.
                if (!selection.item.productId.equals("")) {
                    final UserType type = AppServiceLocator.getInstance()
                            .getTokenService(context).getUserType();
                    final boolean guest = type == UserType.GUEST;

                    AvailabilityHelper.setupAvailability(context, price, selection.item
                            .hasSupersedes, holder.availabilityView, holder.availabilityOvernight, guest, view);
                }
            }
        });
    }

    private void bindProductRow(final ProductRowViewHolder holder,
                                final int position,
                                final View view) {
        // The position must point at a product; the cast fails for a category row.
        final PartSelection selection = (PartSelection) visibleItems.get(position);

        String replacedDesc = AppUtils.formatIndentedText(selection.item.partDescription);

        holder.descriptionView.setText(replacedDesc);
        // Shows the manufacturer-number label, a space, then the part number.
        holder.productNumberView
                .setText(context.getResources()
                        .getString(R.string.product_details_mfr_number) +
                        " " + selection.item.partNumber);
        AvailabilityHelper.setSupersedeLabel(context, holder.availabilityView, selection.item.hasSupersedes, selection
                .item.productId, view);

        // An empty productId switches the button text to the no-product-id message.
        if (selection.item.productId.equals("")) {
            holder.addToCartView.setText(context.getResources()
                    .getString(R.string.no_product_id_message_add_to_cart));
        } else {
            holder.addToCartView.setText(context.getResources()
                    .getString(R.string.product_details_add_cart_btn));
        }

        // With an empty itemId no handles are bound and the price stays hidden. This is why
        // resetRow checks for null.
        if (!selection.item.itemId.equals("")) {
            bindStockSubscription(holder, position, view);
            bindPriceSubscription(holder, position);
        } else {
            holder.priceView.setVisibility(View.GONE);
        }

        holder.containerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured here is the shifted index into visibleItems, so
                // subscribers can look up the item directly.
                cartClicks.onNext(position);
            }
        });

        holder.associatedContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only products with a productId emit a swipe click, but the swipe layout closes
                // on every tap.
                if (!selection.item.productId.isEmpty()) {
                    swipeClicks.onNext(position);
                }

                holder.swipeLayout.close(true);
            }
        });
    }

    private View createCategoryRow(final int position) {
        final CategoryViewHolder holder = new CategoryViewHolder();
        final View rowView = inflater.inflate(R.layout.parts_list_category_row, null);

        holder.titleView = (TextView) rowView
                .findViewById(R.id.tv_parts_list_category_row_title);
        holder.titleView.setTypeface(typeface);
        final ExpandablePart category = (ExpandablePart) visibleItems.get(position);
        holder.titleView.setText(category.label);

        holder.burbleView = (TextView) rowView.findViewById(R.id.tv_parts_list_category_row_burble);
        holder.burbleView.setTypeface(typeface);
        // The count text shows the category's position field, not its row index.
        holder.burbleView.setText(String.valueOf(category.position));

        holder.chevronView = (ImageView) rowView.findViewById(R.id.iv_parts_list_category_row_chevron);
        holder.chevronView.setImageResource(category.iconRes);

        final ExpandablePart part = (ExpandablePart) visibleItems.get(position);

        // Stored on the holder so that the click listener, shared by every reuse of this view,
        // finds the current row.
        holder.categoryIndex = position;
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The row index is read from the holder, since the view may be reused.
                final int position = ((CategoryViewHolder) v.getTag()).categoryIndex;
                final ExpandablePart part = (ExpandablePart) visibleItems.get(position);
                final ExpandablePart category = part;
                // Every click first emits openSubject with the row index. Then the chevron and
                // iconRes are flipped. If iconRes was chevron_up_2 it becomes chevron_down_2 and
                // nothing more is emitted. Otherwise it becomes chevron_up_2, and closeSubject and
                // categoryToggles also fire.
                part.openSubject.onNext(position);

                final ImageView iv = (ImageView) v
                        .findViewById(R.id.iv_parts_list_category_row_chevron);
                iv.setImageResource(((ExpandablePart) visibleItems.get(position)).iconRes);

                notifyDataSetChanged();

                if (((ExpandablePart) visibleItems.get(position)).iconRes == R.drawable.chevron_up_2) {
                    iv.setImageResource(R.drawable.chevron_down_2);

                    ((ExpandablePart) visibleItems.get(position)).iconRes = R.drawable.chevron_down_2;
                } else {
                    iv.setImageResource(R.drawable.chevron_up_2);

                    ((ExpandablePart) visibleItems.get(position)).iconRes = R.drawable.chevron_up_2;

                    part.closeSubject.onNext(position);
                    categoryToggles.onNext(new Pair<Integer, Integer>(position, category.position));
                }
            }
        });

        rowView.setTag(holder);

        return rowView;
    }

    /**
     * The title, count text, chevron and row index are refreshed. The click listener reads the
     * row index from the holder.
     */
    private void bindCategoryRow(final View parentView, final int position) {
        final CategoryViewHolder holder = (CategoryViewHolder) parentView.getTag();
        final ExpandablePart category = (ExpandablePart) visibleItems.get(position);

        holder.titleView.setText(category.label);
        holder.burbleView
                .setText(String.valueOf(category.position));
        holder.chevronView.setImageResource(category.iconRes);
        holder.categoryIndex = position;
    }

    public void resetVisibleItems() {
        // Only points visibleItems back at the full list; the adapter does not notify the list of
        // the change here.
        this.visibleItems = allItems;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Category rows are never included.
     */
    private ArrayList<PartSelection> collectProducts() {
        final ArrayList<PartSelection> products = new ArrayList<>();

        for (final PartBase item : allItems) {
            if (item instanceof PartSelection) {
                final PartSelection product = (PartSelection) item;
                products.add(product);
            }
        }

        return products;
    }

    public void restoreHidden() {
        // Appends the saved indexes and marks the items at every index in hiddenPositions as not
        // visible. The indexes are only meaningful against the list they were saved from. The next
        // getCount rebuilds hiddenPositions from the flags.
        hiddenPositions.addAll(pendingHidden);

        for (int i = 0; i < hiddenPositions.size(); i++) {
            visibleItems.get(hiddenPositions.get(i)).visible = false;
        }

        pendingHidden.clear();
    }

    public void saveHidden() {
        // A snapshot is taken only when none is pending, so repeated saves before a restore keep
        // the first one.
        if (pendingHidden.size() == 0) {
            pendingHidden.addAll(hiddenPositions);
        }
    }

    private class ResultsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(final CharSequence s) {
            // Runs on the Filter's worker thread, while publishResults runs on the UI thread. The
            // match is a case-insensitive substring test on part number or description. An empty
            // query matches every product, since contains("") is true.
            final String filterString = s.toString().toLowerCase();
            final FilterResults results = new FilterResults();
            // Category rows are dropped here, so a filtered list shows product rows only.
            final List<PartSelection> list = collectProducts();
            final int count = list.size();
            final ArrayList<PartSelection> filteredList = new ArrayList<>(count);
            PartSelection filterableString;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                if (filterableString.item.partNumber.toLowerCase()
                        .contains(filterString) ||
                        filterableString.item.partDescription.toLowerCase().contains(filterString)) {
                    filteredList.add(filterableString);
                }
            }

            results.values = filteredList;
            results.count = filteredList.size();

            return results;
        }

        @Override
        protected void publishResults(final CharSequence s, final FilterResults results) {
            // Every product is marked visible again, so hidden products come back in filter results.
            for (final PartBase item : allItems) {
                if (item instanceof PartSelection) {
                    item.visible = true;
                }
            }

            visibleItems = (ArrayList<PartBase>) results.values;

            // Example: "ab" with three matches emits the list, while "abc" or a two-character
            // query with no matches emits nothing.
            if (s.length() == 2 && ((ArrayList<PartSelection>) results.values).size() > 0) {
                filterSubject.onNext(results.values);
            }

            notifyDataSetChanged();
        }
    }

    private void showPrice(final Object data, final TextView view) {
        // Null values are ignored. Otherwise the price is formatted and shown only when greater
        // than zero: 12.5 is shown, and 0 hides the view.
        if (data != null) {
            productData = (com.es.CEdev.models.product.pricing.PriceInfo) data;

            view.setText(AppUtils
                    .formatCurrency(productData.price));
            view.setVisibility(productData.price > 0f ? View.VISIBLE : View.GONE);
        }
    }

    static class ProductRowViewHolder {
        LinearLayout containerLayout;
        ImageView supersedeIcon;
        FrameLayout associatedContainer;
        TextView addToCartView;
        TextView descriptionView;
        TextView productNumberView;
        TextView availabilityView;
        LinearLayout availabilityOvernight;
        TextView priceView;
        int position = -1;
        SwipeRevealLayout swipeLayout;
        rx.Subscription priceSubscription;
        rx.Subscription stockSubscription;
    }

    static class CategoryViewHolder {
        TextView titleView;
        TextView burbleView;
        ImageView chevronView;
        /**
         * Stays -1 until the row is bound, then holds the row index read by the click listener.
         */
        int categoryIndex = -1;
    }
}
