/*
 * Binds a list of products into swipeable rows showing product number, title, a bought-percentage
 * line, stock, notes and an image. Tapping a row emits its product on selectSubject, and tapping
 * the container revealed by swiping emits it on swipeSubject and closes the swipe. The stock text
 * comes from formatAvailability, which uses branchStockMap when that map has entries. Typefaces
 * are loaded once in the constructor and applied in each view holder's constructor, so they
 * already exist when RecyclerView starts creating holders.
 */
package com.es.CEdev.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.customViews.SwipeRevealLayout;
import com.es.CEdev.models.product2.ProductItem;
import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.ProductNumberFacade;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.LinkedHashMap;
import java.util.List;

public class ProductInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Activity activity;
    private List<ProductItem> products;
    private Typeface modelTypeface;
    private Typeface priceTypeface;
    /**
     * A PublishSubject delivers only to observers subscribed when onNext runs, so a tap before
     * anyone subscribes is dropped rather than replayed.
     */
    public rx.subjects.PublishSubject selectSubject;
    public rx.subjects.PublishSubject swipeSubject;
    /**
     * Stays null with the two-argument constructor or a null argument; formatAvailability treats
     * null and empty the same way.
     */
    private LinkedHashMap<String, ItemAvailability> branchStockMap;

    public ProductInfoAdapter(Activity activity, List<ProductItem> products) {
        this.activity = activity;
        this.products = products;
        modelTypeface = RobotoTypefaces.getRegular(activity);
        priceTypeface = RobotoTypefaces.getBold(activity);
        selectSubject = rx.subjects.PublishSubject.create();
        swipeSubject = rx.subjects.PublishSubject.create();
    }

    /**
     * Same setup as the two-argument constructor, plus optional per-product branch stock used by
     * formatAvailability.
     */
    public ProductInfoAdapter(Activity activity, List<ProductItem> products, LinkedHashMap<String, ItemAvailability> branchStockStatus) {
        this.activity = activity;
        this.products = products;
        modelTypeface = RobotoTypefaces.getRegular(activity);
        priceTypeface = RobotoTypefaces.getBold(activity);
        selectSubject = rx.subjects.PublishSubject.create();
        swipeSubject = rx.subjects.PublishSubject.create();
        if (branchStockStatus!=null){
        this.branchStockMap = branchStockStatus;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, since RecyclerView adds the row to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.product_info_swipe_item_row, parent, false);
        return new ProductInfoViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ProductInfoViewHolder viewHolder = (ProductInfoViewHolder) holder;
        ProductNumberFacade.bindProductNumber(viewHolder.modelInfoView,products.get(position));
        viewHolder.descriptionView.setText(products.get(position).title);
        // A percentage of 40 shows as "40% " followed by the localized matchup label.
        viewHolder.percentageView.setText(products.get(position).percentage +"% " + activity.getResources().getString(R.string.ahri_matchups_bought_percentage));
        viewHolder.inventoryView.setText(formatAvailability(position));
        // The notes text goes in the bold price view.
        viewHolder.priceView.setText(products.get(position).notes);

        // Only well-formed URLs go to the image loader, and a null or malformed imageUrl skips the
        // load and clears the icon.
        if (URLUtil.isValidUrl(products.get(position).imageUrl)) {
            AppServiceLocator.getInstance().getResourceManager((Context) activity).loadUrl(activity, products.get(position).imageUrl, viewHolder.iconView);
        } else {
            viewHolder.iconView.setImageDrawable(null);
        }

        // Each bind replaces the listener, so a recycled holder reports the product at its most
        // recently bound position.
        viewHolder.swipeAssociatedContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                swipeSubject.onNext(products.get(position));
                // Closes the row after emitting, so the revealed container doesn't stay open on
                // the row.
                viewHolder.swipeLayout.close(true);
            }
        });

        viewHolder.associatedContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selectSubject.onNext(products.get(position));
            }
        });
    }

    // Branch stock, when present, replaces the product's own inventory count.
    private String formatAvailability(int position){
        String inventory = String.valueOf(products.get(position).inventory);
        if (branchStockMap!=null && branchStockMap.size()>0){
            // A non-empty map (keyed by productId) that lacks this product shows 0, not the product's own count:
            // inventory 12 with no map entry gives "0 " plus the in-branch label.
            ItemAvailability nomMapPartAvailability = branchStockMap.get(products.get(position).productId);
            // Reads the quantity from the entry's preferredBranch, so an entry with 7 on hand
            // there shows "7 " plus the label.
            inventory =String.valueOf(nomMapPartAvailability != null ? nomMapPartAvailability.preferredBranch.qtyOnHand : 0);
        }
        return inventory + " " + activity.getResources().getString(R.string.simple_availability_ahri_in_branch);
    }


    @Override
    public int getItemCount() {
        // Row count follows the list passed in; changes to that list show only once the adapter is
        // notified.
        return products.size();
    }


    /**
     * Non-static inner class so the constructor can read the adapter's typefaces.
     */
    public class ProductInfoViewHolder extends RecyclerView.ViewHolder {
        public TextView modelInfoView;
        public TextView descriptionView;
        public TextView priceView;
        public TextView percentageView;
        public TextView inventoryView;
        public ImageView iconView;
        public FrameLayout associatedContainer;
        public FrameLayout swipeAssociatedContainer;
        public SwipeRevealLayout swipeLayout;

        public ProductInfoViewHolder(View view) {
            super(view);
            associatedContainer = view.findViewById(R.id.ll_ahri_product_associated_container);
            swipeAssociatedContainer = view.findViewById(R.id.ll_ahri_swipe_product_associated_container);
            swipeLayout = view.findViewById(R.id.swipe_layout);
            modelInfoView = view.findViewById(R.id.tv_ahri_product_model_info);
            modelInfoView.setTypeface(modelTypeface);
            descriptionView = view.findViewById(R.id.tv_ahri_product_description);
            descriptionView.setTypeface(modelTypeface);
            priceView = view.findViewById(R.id.tv_ahri_product_price);
            priceView.setTypeface(priceTypeface);
            percentageView = view.findViewById(R.id.tv_ahri_product_percentage);
            percentageView.setTypeface(modelTypeface);
            inventoryView = view.findViewById(R.id.tv_ahri_product_inventory);
            inventoryView.setTypeface(modelTypeface);
            iconView = view.findViewById(R.id.iv_ahri_product_icon);
        }
    }
}
