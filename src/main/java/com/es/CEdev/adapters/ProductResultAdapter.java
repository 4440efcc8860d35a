/*
 * Fills a ListView with SupersessionState rows whose source is a ProductInfo, a
 * SupersededByProduct or a PrecededProduct. getView reuses or inflates a row and reads the item
 * number and product id from whichever source type the state holds. It then subscribes the row to
 * the state's price and detail subjects and writes text and section headers in bindRow. The single
 * rowHolder field is shared between getView and the price callback, so each callback puts back the
 * holder it captured before writing. Row taps go out on itemClickSubject and swipe actions on
 * selectionSubject, and rows without a product id show a dialog instead.
 */
package com.es.CEdev.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.customViews.SwipeRevealLayout;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.models.product.pricing.PriceInfo;
import com.es.CEdev.models.supersession.PrecededProduct;
import com.es.CEdev.models.supersession.ProductInfo;
import com.es.CEdev.models.supersession.SupersededByProduct;
import com.es.CEdev.models.supersession.SupersessionState;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AvailabilityHelper;
import com.es.CEdev.utils.RobotoTypefaces;
import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.PublishSubject;

import java.util.ArrayList;

public class ProductResultAdapter extends BaseAdapter {

    /**
     * Publishes a state when its swipe action is tapped and its product id is non-empty.
     */
    public PublishSubject<SupersessionState> selectionSubject;
    private ArrayList<SupersessionState> items;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Holder of the row most recently bound by getView. updatePrice writes through this field, so
     * the price callback resets it first.
     */
    private ProductRowHolder rowHolder;
    private PriceInfo priceResult;
    private MaterialDialog.Builder dialogBuilder;
    private MaterialDialog dialog;

    /**
     * Positions that show the superseded and preceded section headers; -1 means no row of that
     * kind has been bound yet. Nothing in this class resets them, so the first position recorded
     * stays for the adapter's life.
     */
    private int supersedesFirstPosition = -1;
    private int precededFirstPosition = -1;
    private Typeface boldTypeface;
    private Typeface regularTypeface;

    /**
     * Publishes the raw item on a row tap when its product id is non-empty, or when the source is
     * none of the three known types.
     */
    public PublishSubject itemClickSubject;

    public ProductResultAdapter(Context context, ArrayList<SupersessionState> products) {
        super();
        this.selectionSubject = PublishSubject.create();
        this.context = context;
        // One dialog is built up front and reused for every tap on a row that has no product id.
        dialogBuilder = new MaterialDialog.Builder(context)
                .content(R.string.search_no_heiler_number)
                .positiveText(android.R.string.ok);
        dialog = dialogBuilder.build();
        regularTypeface = RobotoTypefaces.getRegular(context);
        boldTypeface = RobotoTypefaces.getBold(context);
        itemClickSubject = PublishSubject.create();
        this.items = products;
        // The inflater belongs to this adapter and uses its context.
        inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final SupersessionState state = (SupersessionState) getItem(position);

        // Views carrying a String tag are not reused. Only views tagged with a ProductRowHolder by
        // this method are recycled.
        if (convertView != null && convertView.getTag() instanceof String) {
            convertView = null;
        }

        if (convertView == null) {
            // Price, availability and overnight views start hidden, and the subscriptions set them
            // once data arrives.
            convertView = inflater.inflate(R.layout.product_result_row_add_cart, null);
            rowHolder = new ProductRowHolder();
            rowHolder.supersedeIcon = (ImageView) convertView.findViewById(R.id.iv_supersede_icon);
            rowHolder.description = (TextView) convertView.findViewById(R.id.tv_product_description);
            rowHolder.description.setTypeface(regularTypeface);
            rowHolder.number = (TextView) convertView.findViewById(R.id.tv_product_number);
            rowHolder.number.setTypeface(regularTypeface);
            rowHolder.availability = (TextView) convertView.findViewById(R.id.tv_availability);
            rowHolder.availability.setTypeface(regularTypeface);
            rowHolder.availability.setVisibility(View.GONE);
            rowHolder.overnightContainer = (LinearLayout) convertView.findViewById(R.id.ll_availability_overnight);
            rowHolder.overnightContainer.setVisibility(View.GONE);
            rowHolder.price = (TextView) convertView.findViewById(R.id.tv_price);
            rowHolder.price.setTypeface(RobotoTypefaces.getMediumFallback(context));
            rowHolder.price.setVisibility(View.GONE);
            rowHolder.topHeaderTitle = (TextView) convertView.findViewById(R.id.tv_top_header_title);
            rowHolder.topHeaderTitle.setTypeface(RobotoTypefaces.getMediumFallback(context));
            rowHolder.topHeaderLayout = (LinearLayout) convertView.findViewById(R.id.ll_top_header_in_row);
            rowHolder.associatedContainer = (FrameLayout) convertView.findViewById(R.id.ll_ahri_product_associated_container);
            rowHolder.swipeAssociatedContainer = (FrameLayout) convertView.findViewById(R.id.ll_ahri_swipe_product_associated_container);
            rowHolder.swipeLayout = (SwipeRevealLayout) convertView.findViewById(R.id.swipe_layout);
            rowHolder.cartButton = (TextView) convertView.findViewById(R.id.tv_claim_row_action_cart);
            convertView.setTag(rowHolder);
        } else {
            rowHolder = (ProductRowHolder) convertView.getTag();
        }

        String productId;
        String productNum;

        // The item number and product id come from whichever type the source is. Any source that
        // is neither of the first two types is cast to ProductInfo.
        if(state.source instanceof SupersededByProduct){
            productNum = ((SupersededByProduct) state.source).itemId;
            productId = ((SupersededByProduct) state.source).productId;
        } else if(state.source instanceof PrecededProduct){
            productNum = ((PrecededProduct) state.source).itemId;
            productId = ((PrecededProduct) state.source).productId;
        } else {
            productNum = ((ProductInfo) state.source).itemId;
            productId = ((ProductInfo) state.source).productId;
        }

        // A recycled row may still be subscribed for the item it showed before. Cancelling both
        // subscriptions first keeps late results for that item from overwriting this one.
        if (rowHolder.priceSubscription != null) rowHolder.priceSubscription.unsubscribe();
        if (rowHolder.availabilitySubscription != null) rowHolder.availabilitySubscription.unsubscribe();
        // Rows with an empty item number get no price or availability subscription and keep the
        // price hidden.
        if(!productNum.equals("")) {
            subscribeAvailability(state, convertView);
            subscribePrice(state);
        }
        else {
            rowHolder.price.setVisibility(View.GONE);
        }

        // An empty product id switches the cart button to the no-product-id text. The click
        // handlers below check the same id.
        if(!productId.equals("")) {
            rowHolder.cartButton.setText(context.getResources().getString(R.string.product_details_add_cart_btn));
        }
        else {
            rowHolder.cartButton.setText(context.getResources().getString(R.string.no_product_id_message_add_to_cart));
        }

        // The icon shown here is hidden again by bindRow, which runs right after.
        AvailabilityHelper.setSupersedeLabel(context, rowHolder.availability, false, productNum, convertView);
        rowHolder.supersedeIcon.setVisibility(View.VISIBLE);
        bindRow(rowHolder, position);

        // A row whose source has an empty product id shows the dialog; any other row publishes its
        // item. The listener is rebuilt on each bind, so it always refers to this position's
        // state.
        rowHolder.associatedContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(state.source instanceof SupersededByProduct){
                    if(((SupersededByProduct) state.source).productId.equals("")) dialog.show();
                    else itemClickSubject.onNext(getItem(position));
                } else if (state.source instanceof PrecededProduct) {
                    if(((PrecededProduct) state.source).productId.equals("")) dialog.show();
                    else itemClickSubject.onNext(getItem(position));
                } else if(state.source instanceof ProductInfo) {
                    if(((ProductInfo) state.source).productId.equals("")) dialog.show();
                    else itemClickSubject.onNext(getItem(position));
                } else {
                    itemClickSubject.onNext(getItem(position));
                }
            }
        });

        bindSwipeButton(rowHolder, position);

        return convertView;
    }

    /**
     * Tapping the swipe-side container publishes the state if it has a product id, then closes the
     * swipe in every case.
     */
    private void bindSwipeButton(ProductRowHolder holder, final int position) {
        final SupersessionState state = (SupersessionState) getItem(position);
        holder.swipeAssociatedContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emitIfSelectable(state);
                holder.swipeLayout.close(true);
            }
        });
    }

    /**
     * A source of any type other than these three is never published.
     */
    private void emitIfSelectable(SupersessionState state) {
        if (state.source instanceof SupersededByProduct) {
            if(!((SupersededByProduct) state.source).productId.isEmpty())
                selectionSubject.onNext(state);
        } else if (state.source instanceof PrecededProduct) {
            if (!((PrecededProduct) state.source).productId.isEmpty())
                selectionSubject.onNext(state);
        } else {
            if (state.source instanceof ProductInfo && !((ProductInfo) state.source).productId.isEmpty())
                selectionSubject.onNext(state);
        }
    }

    /**
     * Each price callback writes the price view of the row it was bound to, then redraws the whole
     * list.
     */
    private void subscribePrice(SupersessionState state) {
        // Captures the holder bound now, so a later emission writes into this row even after
        // getView has moved rowHolder to another row.
        final ProductRowHolder holder = rowHolder;
        holder.priceSubscription = state.supersessionSubject.subscribe(new Action1() {
            @Override
            public void call(Object o) {
                // updatePrice reads the rowHolder field, so the field is pointed back at the
                // captured holder before the write.
                rowHolder = holder;
                updatePrice(o);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Availability results write straight into the captured holder's views. Whether the signed-in
     * user is a guest is checked anew at each result.
     */
    private void subscribeAvailability(final SupersessionState state, final View convertView) {
        final ProductRowHolder holder = rowHolder;
        holder.availabilitySubscription = state.productDetailSubject.subscribe(new Action1() {
            @Override
            public void call(Object o) {
                boolean isGuest = AppServiceLocator.getInstance().getTokenService(context).getUserType() == UserType.GUEST;
                AvailabilityHelper.setupAvailability(context, o, false, holder.availability, holder.overnightContainer, isGuest, convertView);
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Hides the supersede icon, then sets the header, number and description by source type.
     * ProductInfo rows always show the current-product header.
     */
    private void bindRow(ProductRowHolder holder, int position) {
        SupersessionState state = (SupersessionState) getItem(position);
        holder.supersedeIcon.setVisibility(View.GONE);
        // The section header is shown only on the first row of each group
        if(state.source instanceof SupersededByProduct) {
            // Example: if superseded rows sit at positions 1, 2 and 3 and row 1 is bound first,
            // the header shows on row 1 only. If row 3 were bound first, it would become the
            // header row instead.
            if(supersedesFirstPosition == -1){
                supersedesFirstPosition = position;
            }
            if(position == supersedesFirstPosition){
                holder.topHeaderLayout.setVisibility(View.VISIBLE);
                holder.topHeaderTitle.setText(context.getResources().getString(R.string.supersedes_header_supersedes));
            } else {
                holder.topHeaderLayout.setVisibility(View.GONE);
            }

            SupersededByProduct product = ((SupersededByProduct) state.source);
            holder.number.setText(context.getResources().getString(R.string.product_details_mfr_number) + " " + product.replacementProductNum);
            holder.description.setText(product.productDescription);

        } else if (state.source instanceof PrecededProduct) {
            if(precededFirstPosition == -1){
                precededFirstPosition = position;
            }
            if(position == precededFirstPosition){
                holder.topHeaderLayout.setVisibility(View.VISIBLE);
                holder.topHeaderTitle.setText(context.getResources().getString(R.string.supersedes_header_preceded));
            } else {
                holder.topHeaderLayout.setVisibility(View.GONE);
            }
            PrecededProduct product = ((PrecededProduct) state.source);
            holder.number.setText(context.getResources().getString(R.string.product_details_mfr_number) + " " + product.originalProductNum);
            holder.description.setText(product.productDescription);
        } else if(state.source instanceof ProductInfo){
            ProductInfo product = ((ProductInfo) state.source);
            holder.number.setText(context.getResources().getString(R.string.product_details_mfr_number) + " " + product.productNum);
            holder.description.setText(product.productDescription);
            holder.topHeaderLayout.setVisibility(View.VISIBLE);
            holder.topHeaderTitle.setText(context.getResources().getString(R.string.supersedes_header_current_product));
        }

        // After the type checks, the row at the recorded superseded position shows its header
        // layout whichever branch ran.
        if (position == supersedesFirstPosition){
            holder.topHeaderLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null results are ignored. Otherwise the price is formatted and shown only when it is above
     * zero, so a price of 0 leaves the view hidden. priceResult keeps the last value received by
     * any row.
     */
    private void updatePrice(Object o) {
        if(o != null) {
            priceResult = (PriceInfo) o;
            String priceString = AppUtils.formatCurrency(priceResult.price.floatValue());
            rowHolder.price.setText(priceString);
            rowHolder.price.setVisibility(priceResult.price.floatValue() > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Views of one inflated row plus its two live subscriptions, kept in the row's tag so getView
     * can cancel the subscriptions when the row is reused.
     */
    class ProductRowHolder {
        ImageView supersedeIcon;
        TextView description;
        TextView number;
        TextView availability;
        LinearLayout overnightContainer;
        TextView price;
        TextView topHeaderTitle;
        LinearLayout topHeaderLayout;
        FrameLayout associatedContainer;
        FrameLayout swipeAssociatedContainer;
        SwipeRevealLayout swipeLayout;
        TextView cartButton;
        Subscription priceSubscription;
        Subscription availabilitySubscription;
    }
}
