/*
 * Renders a part search result row with manufacturer number, description, stock level and price,
 * and opens the part detail screen on tap. bind fills in the text and subscribes to two subjects
 * on the bound PartDetails. Values from infoSubject go through inventoryCallback to showInventory,
 * and values from modelSubject go through priceCallback to showPrice. Because the holder is
 * recycled across rows, bind drops the previous subscriptions before subscribing again, so updates
 * for an earlier product never reach this row. Stock and price stay hidden until a non-null value
 * arrives.
 */
package com.es.CEdev.adapters.search;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.SearchDetailFragmentActivity;
import com.es.CEdev.connectivity.ConnectivityChecker;
import com.es.CEdev.controller.PartsRepository;
import com.es.CEdev.controller.ProductDetailsController;
import com.es.CEdev.models.parts.PartDetails;
import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.RobotoTypefaces;

import rx.Subscription;
import rx.functions.Action1;

public class PartSearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    public PartDetails product;
    public GlideImageLoader imageLoader;
    String searchKey;
    ItemAvailability inventory;
    Object lastInventory;
    String productNumber;

    TextView descriptionText;
    TextView numberText;
    TextView inStockText;
    TextView priceText;
    private Subscription priceSubscription;

    private Subscription inventorySubscription;
    private Context context;

    /**
     * Keeps the latest inventory value in lastInventory before drawing it, so the last emission
     * stays available on this holder.
     */
    private Action1<Object> inventoryCallback = new Action1<Object>() {
        @Override
        public void call(Object data) {
            lastInventory = data;
            showInventory(lastInventory);
        }
    };

    private Action1<Object> priceCallback = new Action1<Object>() {
        @Override
        public void call(Object data) {
            showPrice(data);
        }
    };

    /**
     * The stock and price views both start hidden; showInventory and showPrice are the only places
     * that reveal them.
     */
    public PartSearchViewHolder(View itemView, PartDetails product, String searchKey, Context context) {
        super(itemView);
        this.context = context;
        this.product = product;
        this.searchKey = searchKey;
        this.imageLoader = AppServiceLocator.getInstance().getResourceManager(context);

        descriptionText = itemView.findViewById(R.id.tv_product_description);
        numberText = itemView.findViewById(R.id.tv_product_number);
        inStockText = itemView.findViewById(R.id.tv_availability);
        inStockText.setVisibility(View.GONE);

        priceText = itemView.findViewById(R.id.tv_price);
        priceText.setVisibility(View.GONE);

        numberText.setTypeface(RobotoTypefaces.getRegular(context));
        descriptionText.setTypeface(RobotoTypefaces.getRegular(context));
        inStockText.setTypeface(RobotoTypefaces.getRegular(context));
        inStockText.setVisibility(View.GONE);
        priceText.setTypeface(RobotoTypefaces.getBold(context));
        priceText.setVisibility(View.GONE);

        itemView.setOnClickListener(this);
    }

    public void bind(PartDetails product) {
        this.product = product;

        // Puts the manufacturer-number label before the model number, separated by one space.
        numberText.setText(context.getResources().getString(R.string.product_details_mfr_number) + " " + product.getInfo().modelNumber);
        // Avoids showing the brand twice. With brand B, a description "B valve" is shown as is,
        // while "valve" becomes "B valve".
        if (product.getInfo().modelDescription.contains(product.getInfo().brand)) {
            descriptionText.setText(product.getInfo().modelDescription);
        } else {
            descriptionText.setText(product.getInfo().brand + " " + product.getInfo().modelDescription);
        }

        // Unsubscribing first matters on recycled holders. Without it, the old product's subjects
        // would keep writing into this row alongside the new one's.
        if (this.inventorySubscription != null) {
            this.inventorySubscription.unsubscribe();
        }
        if (this.priceSubscription != null) {
            this.priceSubscription.unsubscribe();
        }
        this.inventorySubscription = product.infoSubject.subscribe(inventoryCallback);
        this.priceSubscription = product.modelSubject.subscribe(priceCallback);
    }

    @Override
    public void onClick(View view) {
        // Offline, only the offline message is shown. Online, the repository's subjects are reset
        // and a part list request for this model is made. The detail screen is then launched with
        // brand, description and model number as extras.
        final boolean online = new ConnectivityChecker().isConnected(context);
        if (online) {
            PartsRepository cMonitor = AppServiceLocator.getInstance().getNotificationService(context);
            cMonitor.resetSubjects();
            cMonitor.requestPartList(this.product.getInfo().modelNumber);
            Intent intent = new Intent(context, SearchDetailFragmentActivity.class);
            intent.putExtra("currentFragment", "productDetailsParts");
            intent.putExtra("partsListBrandKey", product.getInfo().brand);
            intent.putExtra("partsListModelDescription", product.getInfo().modelDescription);
            intent.putExtra("partsListCriteriaKey", product.getInfo().modelNumber);
            this.context.startActivity(intent);
        } else {
            AppServiceLocator.getInstance().getGiftService(context).showOfflineMessage();
        }
    }

    /**
     * A null value is ignored and the stock text stays as it was. Otherwise the first positive
     * count wins, checked in the order local, nearby, total. For example, local 0, nearby 3 and
     * total 10 gives "3" plus the nearby label in the nearby color. The local count comes from the
     * order service's getItemQuantity for productNumber and this inventory.
     */
    private void showInventory(Object inventory) {
        if (inventory != null) {
            this.inventory = (ItemAvailability) inventory;
            ProductDetailsController productService = AppServiceLocator.getInstance().getOrderService(this.context);
            int qtyLocal = productService.getItemQuantity(this.productNumber, this.inventory);
            int qtyNearby = this.inventory.nearbyQtyAvailable;
            int qtyTotal = this.inventory.totalQtyAvailable;
            if (qtyLocal > 0) {
                inStockText.setText(qtyLocal + " " + context.getResources().getText(R.string.search_inventory_in_stock));
                inStockText.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_in_stock));
            } else if (qtyNearby > 0) {
                inStockText.setText(qtyNearby + " " + context.getResources().getText(R.string.search_inventory_nearby));
                inStockText.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_nearby));
            } else if (qtyTotal > 0) {
                inStockText.setText(qtyTotal + " " + context.getResources().getText(R.string.search_inventory_total));
                inStockText.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_total));
            } else {
                // With all counts at zero, a part that has supersedes gets the no-stock text
                // followed by a link-colored supersedes label. The text is built as HTML so the
                // font color applies only to that suffix.
                if (product.getInfo().hasSupersedes) {
                    inStockText.setText(Html.fromHtml("0 " + context.getResources().getText(R.string.search_inventory_no_stock) + " - <font color=" + context.getResources().getString(R.string.bu_color_link_html) + ">" + context.getResources().getString(R.string.search_inventory_view_supersedes) + "</font>"));
                } else {
                    inStockText.setText("0 " + context.getResources().getText(R.string.search_inventory_no_stock));
                }
                inStockText.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_out_of_stock));
            }
            inStockText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only reveals the price view; no price value is written into its text here.
     */
    private void showPrice(Object priceData) {
        if (priceData != null) {
            priceText.setVisibility(View.VISIBLE);
        }
    }
}
