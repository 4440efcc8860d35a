/*
 * Binds a product search result row: number, title, image, availability, price and up to three
 * colored callouts, plus a swipe action that adds the product to the shopping cart. bind, through
 * productText, clears the row, cancels the previous availability and price subscriptions, then
 * subscribes to the product's selectionSubject and stockSubject so later values update the row.
 * Tapping the associated container opens product details. Tapping the swipe container runs the
 * add-to-cart flow, which listens on three order-service subjects and stops as soon as any one of
 * them fires. The services are fetched from the service locator once, in the constructor.
 */
package com.es.CEdev.adapters.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.ProductDetailsFragmentActivity;
import com.es.CEdev.connectivity.ConnectivityChecker;
import com.es.CEdev.controller.ProductDetailsController;
import com.es.CEdev.controller.SearchController;
import com.es.CEdev.customViews.SwipeRevealLayout;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.product2.ProductModel;
import com.es.CEdev.models.product.detail.ProductAttribute;
import com.es.CEdev.models.product.pricing.PriceInfo;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AvailabilityHelper;
import com.es.CEdev.utils.DefaultProductDescriber;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.RequestParamsBuilder;
import com.es.CEdev.utils.RobotoTypefaces;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import java.util.HashMap;
import java.util.List;

public class ProductViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = ProductViewHolder.class.getSimpleName();

    ProductModel product;
    Object priceData;
    Object availabilityInfo;
    PriceInfo priceInfo;
    String searchKey;
    SearchController sessionState;
    ProductDetailsController productService;
    Logger dataStore;
    public GlideImageLoader imageLoader;


    TextView numberText;
    TextView descriptionText;
    TextView availabilityText;
    TextView priceText;
    ImageView productImage;
    ImageView availabilityLoader;

    LinearLayout calloutsContainer;
    TextView calloutOneText;
    TextView calloutTwoText;
    TextView calloutThreeText;
    FrameLayout associatedContainer;
    FrameLayout swipeAssociatedContainer;
    public SwipeRevealLayout swipeLayout;
    LinearLayout overnightAvailability;

    private Subscription priceSubscription;
    private Subscription addSubscription;
    private Subscription saveSubscription;
    private Subscription deleteSubscription;
    private Subscription availabilitySubscription;
    private Typeface baseFont;
    private Typeface priceFont;
    private Activity activity;


    /**
     * Views, fonts and services are resolved once per holder and reused by every bind. The price
     * and overnight-availability views start hidden, and the availability loader starts visible.
     */
    public ProductViewHolder(View itemView, String searchKey, Activity activity) {
        super(itemView);
        this.activity = activity;
        this.searchKey = searchKey;

        baseFont = RobotoTypefaces.getRegular(activity);
        priceFont = RobotoTypefaces.getBold(activity);

        sessionState = AppServiceLocator.getInstance().getProductService(activity);
        productService = AppServiceLocator.getInstance().getOrderService(activity);
        dataStore = AppServiceLocator.getInstance().getAnalyticsService(activity);
        imageLoader = AppServiceLocator.getInstance().getResourceManager((Context) activity);

        descriptionText = itemView.findViewById(R.id.tv_product_description);
        numberText = itemView.findViewById(R.id.tv_product_number);
        availabilityText = itemView.findViewById(R.id.tv_availability);
        priceText = itemView.findViewById(R.id.tv_price);
        priceText.setVisibility(View.GONE);
        productImage = itemView.findViewById(R.id.iv_product_image);
        availabilityLoader = itemView.findViewById(R.id.iv_availability_loader);
        availabilityLoader.setVisibility(View.VISIBLE);

        numberText.setTypeface(baseFont);
        descriptionText.setTypeface(baseFont);
        availabilityText.setTypeface(baseFont);
        availabilityText.setVisibility(View.VISIBLE);
        priceText.setTypeface(priceFont);
        priceText.setVisibility(View.GONE);

        calloutsContainer = itemView.findViewById(R.id.ll_callOuts_container);
        calloutOneText = itemView.findViewById(R.id.tv_call_out_1);
        calloutOneText.setTypeface(baseFont);
        calloutTwoText = itemView.findViewById(R.id.tv_call_out_2);
        calloutTwoText.setTypeface(baseFont);
        calloutThreeText = itemView.findViewById(R.id.tv_call_out_3);
        calloutThreeText.setTypeface(baseFont);
        associatedContainer = itemView.findViewById(R.id.ll_ahri_product_associated_container);
        swipeAssociatedContainer  = itemView.findViewById(R.id.ll_ahri_swipe_product_associated_container);
        swipeLayout = itemView.findViewById(R.id.swipe_layout);
        overnightAvailability = itemView.findViewById(R.id.ll_availability_overnight);
        overnightAvailability.setVisibility(View.GONE);
    }

    @NonNull
    private View.OnClickListener createAddToCartListener(ProductModel product, Activity context) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ProductViewHolder.this.addSubscription != null) ProductViewHolder.this.addSubscription.unsubscribe();
                if (ProductViewHolder.this.saveSubscription != null) ProductViewHolder.this.saveSubscription.unsubscribe();
                if (ProductViewHolder.this.deleteSubscription != null) ProductViewHolder.this.deleteSubscription.unsubscribe();
                // observeOn moves each result to the main thread, where the Toast and view calls
                // in the callbacks must run.
                ProductViewHolder.this.addSubscription = productService.addToCartSubject

                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Object>() {
                            @Override
                            public void call(Object itemId) {
                                // Whichever of the three subjects fires first cancels all three,
                                // so only one toast is shown for this request.
                                cancelSubscriptions(context);
                                Toast.makeText(context, context.getResources().getString(R.string.item_added_success), Toast.LENGTH_SHORT).show();
                                productService.updateShoppingCartItemsCount();
                            }
                        });

                ProductViewHolder.this.saveSubscription = productService.addToCartErrorSubject

                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                cancelSubscriptions(context);
                                Toast.makeText(context, context.getResources().getString(R.string.could_not_add_item), Toast.LENGTH_SHORT).show();
                            }
                        });

                ProductViewHolder.this.deleteSubscription = productService.connectionErrorSubject
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                cancelSubscriptions(context);
                                Toast.makeText(context, context.getResources().getString(R.string.could_not_add_item_unauthorized), Toast.LENGTH_SHORT).show();
                            }
                        });

                AppServiceLocator.getInstance().getMenuService(context).show(context);

                DefaultProductDescriber describer = new DefaultProductDescriber();

                // The request parameters combine the token service, the product id from
                // DefaultProductDescriber and a quantity of "1".
                HashMap<String, String> paramsMap = RequestParamsBuilder.buildRequestParams(AppServiceLocator.getInstance().getTokenService(context), describer.getProductId(product), "1");

                productService.addProductToShoppingCart(paramsMap);
                swipeLayout.close(true);
            }
        };
    }

    /**
     * Expects all three subscriptions to be set. This holds because the add-to-cart listener
     * assigns them before any of their callbacks can run. It also hides what the menu service
     * showed.
     */
    private void cancelSubscriptions(Activity context) {
        saveSubscription.unsubscribe();
        addSubscription.unsubscribe();
        deleteSubscription.unsubscribe();
        AppServiceLocator.getInstance().getMenuService(context).hide();
    }

    public void bind(ProductModel product) {
        productText(product);
    }

    /**
     * Clears the availability and price text and resets the availability color and alpha (0.54)
     * first. A recycled row then never shows the previous product's values while the new ones are
     * pending.
     */
    private void productText(final ProductModel model) {
        availabilityText.setTextColor(AppUtils.getColorCompat(activity, R.color.black));
        availabilityText.setAlpha(0.54f);
        availabilityText.setText("");
        priceText.setText("");

        // Cancelling the old subscriptions before replacing product stops the previous product's
        // subjects from writing into this row.
        if (this.availabilitySubscription != null) {
            this.availabilitySubscription.unsubscribe();
        }

        if (this.priceSubscription != null) {
            this.priceSubscription.unsubscribe();
        }
        product = model;


        AvailabilityHelper.setSupersedeLabel(this.activity, availabilityText, model.getQuery().getHasSupersedes(), model.getQuery().getItemId(), this.itemView);

        numberText.setText(activity.getResources().getString(R.string.product_details_mfr_number) + " " + model.getQuery().getDisplayNumber());
        descriptionText.setText(model.getQuery().getTitle());

        String url;
        if (model.getQuery().getImageUrl() != null && !model.getQuery().getImageUrl().startsWith("https:")) {
            url = "https:" + model.getQuery().getImageUrl();
        } else {
            url = model.getQuery().getImageUrl();
        }
        if (URLUtil.isValidUrl(url)) {
            GlideImageLoader resources = AppServiceLocator.getInstance().getResourceManager((Context) this.activity);
            resources.loadUrl(activity, url, productImage);
        } else {
            productImage.setImageDrawable(null);
        }

        boolean isSignedIn = AppServiceLocator.getInstance().getSessionManager().isAuthenticated(activity);

        // On phones, signed-out users see no image; tablets and signed-in users always see it.
        if (!activity.getResources().getBoolean(R.bool.isTablet) && !isSignedIn) {
            productImage.setVisibility(View.GONE);
        } else {
            productImage.setVisibility(View.VISIBLE);
        }

        // A null availability hides the availability text. Otherwise AvailabilityHelper lays it
        // out, treating the user as a guest when the token service reports UserType.GUEST.
        this.availabilitySubscription = product.selectionSubject.subscribe(new Action1<Object>() {

            @Override
            public void call(Object availability) {
                availabilityInfo = availability;
                if (availabilityInfo != null) {
                    boolean guestUser = AppServiceLocator.getInstance().getTokenService(activity).getUserType() == UserType.GUEST;
                    AvailabilityHelper.setupAvailability(activity, availability, model.query.getHasSupersedes(), availabilityText, overnightAvailability, guestUser, itemView);

                } else {
                    availabilityText.setVisibility(View.GONE);
                }
            }

        });

        // Values from stockSubject are treated as price data: a non-null value is drawn by
        // showPrice, and null hides the price view.
        this.priceSubscription = this.product.stockSubject.subscribe(new Action1<Object>() {
            @Override
            public void call(Object price) {
                priceData = price;

                if (priceData != null) {
                    showPrice(priceData);
                } else {
                    priceText.setVisibility(View.GONE);
                }

            }
        });

        // Both click listeners are replaced on each bind, so they act on the current model rather
        // than the one this holder showed before.
        associatedContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProductDetails(model.getQuery());
            }
        });

        showCallouts(model.getQuery().getCallOuts());

        swipeAssociatedContainer.setOnClickListener(createAddToCartListener(model, activity));
    }

    /**
     * The cast assumes the value is a PriceInfo. Only a positive price is shown, formatted by
     * AppUtils.formatCurrency. A zero or negative price leaves the visibility as it was and the
     * text as productText cleared it.
     */
    private void showPrice(Object priceData) {
        if (priceData != null) {
            this.priceInfo = (PriceInfo) priceData;
            if(priceInfo.price > 0){
                priceText.setVisibility(View.VISIBLE);
                String formattedCurrency = AppUtils.formatCurrency(priceInfo.price);
                priceText.setText(formattedCurrency);
            }
        }
    }

    /**
     * Shows up to three callouts in list order; any further entries are ignored. Each uses its own
     * color, or grey when the color is null, parsed with Color.parseColor. Slots two and three are
     * hidden first and shown again only when the list has that many entries, so two callouts fill
     * slots one and two and leave three hidden. An empty list hides the whole container.
     */
    private void showCallouts(List<ProductAttribute> callouts) {
        if (callouts.size() > 0) {
            calloutsContainer.setVisibility(View.VISIBLE);

            int resultNumber = callouts.size();
            boolean firstColorIsNull = callouts.get(0).getColor() == null;
            String firstColor = firstColorIsNull ? "grey" : callouts.get(0).getColor();
            calloutOneText.setTextColor(Color.parseColor(firstColor));
            calloutOneText.setText(callouts.get(0).getName());
            calloutTwoText.setVisibility(View.GONE);
            calloutThreeText.setVisibility(View.GONE);

            if (resultNumber > 1) {
                boolean secondColorIsNull = callouts.get(1).getColor() == null;
                String secondColor = secondColorIsNull ? "grey" : callouts.get(1).getColor();
                calloutTwoText.setTextColor(Color.parseColor(secondColor));
                calloutTwoText.setText(callouts.get(1).getName());
                calloutTwoText.setVisibility(View.VISIBLE);
            }
            if (resultNumber > 2) {
                boolean thirdColorIsNull = callouts.get(2).getColor() == null;
                String thirdColor = thirdColorIsNull ? "grey" : callouts.get(2).getColor();
                calloutThreeText.setTextColor(Color.parseColor(thirdColor));
                calloutThreeText.setText(callouts.get(2).getName());
                calloutThreeText.setVisibility(View.VISIBLE);
            }
        } else {
            calloutsContainer.setVisibility(View.GONE);
        }
    }


    /**
     * Online, starts the product detail screen with the product id and request code 2, so the
     * result returns to this activity's onActivityResult. Offline, it shows the offline message
     * instead.
     */
    public void openProductDetails(com.es.CEdev.models.product3.Product product) {
        final boolean online = new ConnectivityChecker().isConnected(activity);
        if(online) {
            Intent intent = new Intent(activity, ProductDetailsFragmentActivity.class);
            intent.putExtra("productDetailsHeilerNum", product.getProductId());
            intent.putExtra("currentFragment", "productDetails");
            activity.startActivityForResult(intent, 2);
        } else {
            AppServiceLocator.getInstance().getGiftService(activity).showOfflineMessage();
        }
    }
}
