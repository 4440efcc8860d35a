/*
 * Binds one row of an AHRI matchup list, showing either a top reference product or a matched
 * equipment set, and opens the matching details screen on tap. bind picks which half of the layout
 * to show from the item's ready flag and the type of its source. onClick repeats that same test to
 * choose what to launch. For a match, bindMatch adds a row for each outdoor, indoor and furnace
 * unit present and merges each unit's availability and price streams with combineLatest. Because
 * the holder is recycled, bind cancels the previous item's two subscriptions before anything new
 * is bound.
 */
package com.es.CEdev.adapters.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.ProductDetailsFragmentActivity;
import com.es.CEdev.connectivity.ConnectivityChecker;
import com.es.CEdev.controller.ProductDetailsController;
import com.es.CEdev.controller.SearchController;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.product3.Product;
import com.es.CEdev.models.partlookup.parcel.ItemSpecs;
import com.es.CEdev.models.partlookup.parcel.ProductDetail;
import com.es.CEdev.models.partlookup.parcel.ProductDetails;
import com.es.CEdev.models.partlookup.parcel.ProductDetailsAirflow;
import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.product.pricing.PriceInfo;
import com.es.CEdev.models.supersession.SupersessionState;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AvailabilityHelper;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.RobotoTypefaces;

import rx.functions.Action1;
import rx.functions.FuncN;
import rx.Observable;
import rx.Subscription;

import java.util.ArrayList;
import java.util.List;

public class AhriMatchupHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


    private ConnectivityChecker connectionChecker = new ConnectivityChecker();
    private ProductDetailsController accountInfo;
    /**
     * The item last bound. onClick reads it to repeat bind's choice between the two layouts.
     */
    private SupersessionState currentItem;
    private ProductDetail matchItem;
    private SearchController configuration;
    /**
     * Held so the next bind can cancel a stream that would still write into this recycled row.
     */
    private Subscription availabilitySubscription;
    private Subscription priceSubscription;

    /**
     * Regular face for most text. The bold face is used only for the price.
     */
    public Typeface primaryTypeface;
    public Typeface secondaryTypeface;

    private Logger inventoryHelper;

    private Context context;


    public AhriMatchupHolder(View itemView, Context context, boolean b) {
        super(itemView);


        primaryTypeface = RobotoTypefaces.getRegular(context);
        secondaryTypeface = RobotoTypefaces.getBold(context);

        this.context = context;
        // Services are looked up once per holder from the shared locator.
        configuration = AppServiceLocator.getInstance().getProductService(context);
        accountInfo = AppServiceLocator.getInstance().getOrderService(context);
        inventoryHelper = AppServiceLocator.getInstance().getAnalyticsService(context);


    }

    public void bind(SupersessionState info){
        currentItem = info;
        // Cancelling here stops a previous item's availability or price updates from landing on
        // views that now show a different item.
        if (availabilitySubscription != null) availabilitySubscription.unsubscribe();
        if (priceSubscription != null) priceSubscription.unsubscribe();
        // A ready item whose source is not a ProductDetail is drawn as the top product. Any other
        // item, ready or not, is drawn as a match, and its source is cast to ProductDetail.
        if(currentItem.ready && !(currentItem.source instanceof ProductDetail)) {

            bindTopProduct(itemView, info, context);
        } else {
            bindMatch(itemView, info, context);
        }
    }

    public void bindTopProduct(View rootView, SupersessionState product, Context context) {

        // Only one of the two containers is visible at a time. The match container is hidden here
        // and shown again by bindMatch.
        View matchedItemsContainer = rootView.findViewById(R.id.ll_common_ahri_matchup_item_container);
        matchedItemsContainer.setVisibility(View.GONE);
        View topProductContainer = rootView.findViewById(R.id.ll_top_product_ref_container);
        topProductContainer.setVisibility(View.VISIBLE);
        // The source must be a Product here, since it is cast without a check.
        Product topProduct = (Product) product.source;
        TextView modelInfo = (TextView) rootView.findViewById(R.id.tv_ahri_product_model_info);
        // The label reads as the manufacturer-number string, a space, then the display number.
        String sourcePartNumberFull = context.getResources().getString(R.string.product_details_mfr_number) + " " + topProduct.getDisplayNumber();
        modelInfo.setText(sourcePartNumberFull);
        modelInfo.setTypeface(primaryTypeface);
        ImageView productImage = (ImageView) rootView.findViewById(R.id.iv_ahri_product_icon);
        GlideImageLoader imageLoader = AppServiceLocator.getInstance().getResourceManager(context);
        imageLoader.loadUrl(context, topProduct.getImageUrl(), productImage);


        TextView modelDescription = (TextView) rootView.findViewById(R.id.tv_ahri_product_description);
        modelDescription.setTypeface(primaryTypeface);
        modelDescription.setText(topProduct.getTitle());

        TextView headerTitle = (TextView)rootView.findViewById(R.id.tv_ahri_top_match_header_title);
        headerTitle.setTypeface(primaryTypeface);
        String headerText = context.getResources().getString(R.string.ahri_matchups_outdoor_header);
        headerTitle.setText(headerText);


        // The whole row is the tap target, and onClick sends it to the product details screen.
        rootView.setOnClickListener(this);


    }

    public void bindMatch(View rootView, SupersessionState product, Context context) {


        // Reverses bindTopProduct's visibility so a recycled row shows only the match half.
        View matchedItemsContainer = rootView.findViewById(R.id.ll_common_ahri_matchup_item_container);
        matchedItemsContainer.setVisibility(View.VISIBLE);

        View topProductContainer = rootView.findViewById(R.id.ll_top_product_ref_container);
        topProductContainer.setVisibility(View.GONE);

        ProductDetail topMatch = (ProductDetail) product.source;
        // Kept on the holder so onClick can reach the match after bind returns.
        matchItem = topMatch;


        TextView headerTitle = (TextView)rootView.findViewById(R.id.tv_ahri_items_match_header_title);
        headerTitle.setTypeface(primaryTypeface);
        // The header joins the AHRI header string and the certified reference number with a space.
        String headerText = context.getResources().getString(R.string.ahri_matchups_ahri_header) + " " + topMatch.ahriCertifiedRef;
        headerTitle.setText(headerText);

        TextView modelDescription = (TextView) rootView.findViewById(R.id.tv_ahri_match_product_description);
        modelDescription.setTypeface(primaryTypeface);
        modelDescription.setText(AppUtils.formatUnitSpecs(topMatch));

        TextView availability = (TextView) rootView.findViewById(R.id.tv_ahri_match_product_availability);
        availability.setTypeface(primaryTypeface);
        TextView price = (TextView) rootView.findViewById(R.id.tv_ahri_match_product_price);
        price.setTypeface(secondaryTypeface);
        // The price stays hidden until a combined total comes out above zero.
        price.setVisibility(View.GONE);
        // One availability stream and one price stream are collected per unit, in outdoor, indoor,
        // furnace order, and the combiners receive their values in that same order.
        List availabilities = new ArrayList<>();
        List prices = new ArrayList<>();

        final LinearLayout internalRowsContainer = (LinearLayout) rootView.findViewById(R.id.ll_internal_rows_container);
        // Rows from the previous bind are removed first. Without this, a recycled holder would
        // stack new unit rows under old ones.
        internalRowsContainer.removeAllViews();

        //add primary outdoor unit first
        if (!topMatch.outdoorUnitModelsPim.isEmpty() && topMatch.outdoorUnitModelsPim.get(0) != null) {
            ProductDetails primaryOutdoor = topMatch.outdoorUnitModelsPim.get(0);
            // The outdoor unit's streams are added whatever its name, but its visible row is added
            // only for a packaged unit. A split outdoor unit therefore counts toward availability
            // and price without a row of its own.
            availabilities.add(primaryOutdoor.partSubject);
            prices.add(primaryOutdoor.modelSubject);


            // The check is case-sensitive, so a name that has only a lowercase "package" gets no
            // row.
            if (topMatch.outdoorUnitModelsPim.get(0).productName.contains("Package")) {
                // Inflated with a null parent and added to the container by hand further down.
                View row = LayoutInflater.from(context).inflate(R.layout.ahri_internal_row, null, false);

                TextView titleTypeView = (TextView) row.findViewById(R.id.tv_ahri_match_product_title_type);
                titleTypeView.setTypeface(primaryTypeface);
                String titleType = context.getResources().getString(R.string.ahri_matchups_packaged_header) + " " + primaryOutdoor.itemNum;
                titleTypeView.setText(titleType);

                TextView fullDescription = (TextView) row.findViewById(R.id.tv_ahri_match_product_full_description);
                fullDescription.setTypeface(primaryTypeface);
                // Turns the entity &quot; into a literal quote, e.g. 24&quot; Cabinet becomes 24"
                // Cabinet.
                fullDescription.setText(primaryOutdoor.productName.replace("&quot;", "\""));

                TextView dimension = (TextView) row.findViewById(R.id.tv_ahri_match_product_dimension);
                dimension.setTypeface(primaryTypeface);
                // Width, length and height are passed in that order to the shared dimension
                // formatter.
                String dimentions = AppUtils.formatDimensions(context, primaryOutdoor.itemWidth, primaryOutdoor.itemLength, primaryOutdoor.itemHeight);
                dimension.setText(dimentions);
                internalRowsContainer.addView(row);
            }

        }

        //add secondary indoor unit
        if (topMatch.indoorUnitModelsPim.size() > 0) {
            // Only the first indoor model is shown and counted, even when the list holds more.
            ProductDetailsAirflow indoor = topMatch.indoorUnitModelsPim.get(0);

            availabilities.add(indoor.partSubject);
            prices.add(indoor.modelSubject);
            View row = LayoutInflater.from(context).inflate(R.layout.ahri_internal_row, null, false);

            TextView titleTypeView = (TextView) row.findViewById(R.id.tv_ahri_match_product_title_type);
            titleTypeView.setTypeface(primaryTypeface);
            String titleType = context.getResources().getString(R.string.ahri_matchups_indoor_header) + " " + indoor.itemNum;
            titleTypeView.setText(titleType);

            TextView fullDescription = (TextView) row.findViewById(R.id.tv_ahri_match_product_full_description);
            fullDescription.setTypeface(primaryTypeface);
            fullDescription.setText(indoor.productName.replace("&quot;", "\""));

            TextView dimension = (TextView) row.findViewById(R.id.tv_ahri_match_product_dimension);
            dimension.setTypeface(primaryTypeface);
            String dimentions = AppUtils.formatDimensions(context, indoor.itemWidth, indoor.itemLength, indoor.itemHeight);
            dimension.setText(dimentions);
            internalRowsContainer.addView(row);
        }

        //add third furnace unit
        if (topMatch.furnaceUnitModelsPim.size() > 0 && topMatch.furnaceUnitModelsPim.get(0).itemNum != null && topMatch.furnaceUnitModelsPim.get(0).productName != null) {
            ItemSpecs furnace = topMatch.furnaceUnitModelsPim.get(0);

            availabilities.add(furnace.partSubject);
            prices.add(furnace.modelSubject);
            View row = LayoutInflater.from(context).inflate(R.layout.ahri_internal_row, null, false);

            TextView titleTypeView = (TextView) row.findViewById(R.id.tv_ahri_match_product_title_type);
            titleTypeView.setTypeface(primaryTypeface);
            String titleType = context.getResources().getString(R.string.ahri_matchups_furnace_header) + " " + furnace.itemNum;
            titleTypeView.setText(titleType);

            TextView fullDescription = (TextView) row.findViewById(R.id.tv_ahri_match_product_full_description);
            fullDescription.setTypeface(primaryTypeface);
           fullDescription.setText(furnace.productName.replace("&quot;", "\""));

            TextView dimension = (TextView) row.findViewById(R.id.tv_ahri_match_product_dimension);
            dimension.setTypeface(primaryTypeface);
            String dimentions = AppUtils.formatDimensions(context, furnace.itemWidth, furnace.itemLength, furnace.itemHeight);
            dimension.setText(dimentions);
            internalRowsContainer.addView(row);
        }

        // Collect the availability of every unit and apply it as a whole
        availabilitySubscription = Observable.combineLatest(availabilities, new FuncN<Object>() {
            @Override
            public Object call(Object... args) {
                List out = new ArrayList();
                for(Object o: args){
                    // Each value is cast, so every unit's partSubject must emit ItemAvailability.
                    out.add((ItemAvailability)o);
                }
                return out;
            }
        })
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object data) {
                        ArrayList<ItemAvailability> allAvailabilities = (ArrayList<ItemAvailability>) data;

                        // The whole list goes to the shared helper together with the bound state
                        // and the availability view.
                        AvailabilityHelper.applyAvailability(context,product,allAvailabilities,availability, null, "");
                    }
                });
        // Sum the prices of every unit and show the total when there is one
        priceSubscription = Observable.combineLatest(prices, new FuncN<Object>() {
            @Override
            public Object call(Object... args) {
                List out = new ArrayList();
                for(Object o: args){
                    out.add((PriceInfo)o);
                }
                return out;
            }
        })
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object data) {
                        ArrayList<PriceInfo> allPrices = (ArrayList<PriceInfo>) data;
                        // Example: unit prices 1200.00 and 850.50 give 2050.50, which is formatted
                        // and shown. If every price is 0, the total stays 0 and the view keeps
                        // whatever state it already had.
                        float totalPrice = 0.0f;
                        for(PriceInfo p : allPrices){
                            totalPrice += p.price;
                        }
                        if(totalPrice > 0.0f){
                            String s = AppUtils.formatCurrency(totalPrice);
                            price.setText(s);
                            price.setVisibility(View.VISIBLE);
                            // The formatted total is written onto the match object, which is the
                            // same object onClick later puts in the intent.
                            topMatch.ahriSubtype = s;
                        }
                    }
                });



        // Tapping the match row opens the AHRI details screen for matchItem.
        rootView.setOnClickListener(this);

    }



    @Override
    public void onClick(View view) {
        // Same test as bind, so the screen launched matches the half that was drawn.
        if(currentItem.ready && !(currentItem.source instanceof ProductDetail)) {
            // A ready source that is neither a ProductDetail nor a Product opens nothing.
            if(currentItem.source instanceof Product){
                Product p = (Product)currentItem.source;
                Intent i = new Intent(context, ProductDetailsFragmentActivity.class);
                // The top product is sent by its product id, and currentFragment tells the details
                // screen which fragment to show.
                i.putExtra("productDetailsHeilerNum", p.getProductId());
                i.putExtra("currentFragment", "productDetails");
                context.startActivity(i);
            }
        } else {
            Intent i = new Intent(context, ProductDetailsFragmentActivity.class);
            // The match is passed as a whole object under productInfo2, with the AHRI details
            // fragment selected.
            i.putExtra("productInfo2", matchItem);
            i.putExtra("currentFragment", "productDetailsAhri");
            context.startActivity(i);
        }
    }
}
