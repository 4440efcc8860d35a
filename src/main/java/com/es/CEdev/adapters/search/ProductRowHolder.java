/*
 * Binds one search-result row for a product and, when the row is tapped, runs an AHRI matchup
 * search for that product. bind fills in the number and description and subscribes to the
 * product's two subjects: one feeds the availability text and the other feeds the price. A tap
 * cancels those row subscriptions, replaces the search controller's result and error subjects,
 * sets the search parameters and starts the search. The result handler then either opens the
 * matchup screen or shows a dialog. When the search was limited to stock, an empty result offers
 * to retry without that limit.
 */
package com.es.CEdev.adapters.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.activities.AhriFragmentActivity;
import com.es.CEdev.connectivity.ConnectivityChecker;
import com.es.CEdev.controller.ProductDetailsController;
import com.es.CEdev.controller.SearchController;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.product3.Product;
import com.es.CEdev.models.partlookup.parcel.ProductBundle;
import com.es.CEdev.models.product2.ProductModel;
import com.es.CEdev.models.product.pricing.PriceInfo;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AvailabilityHelper;
import com.es.CEdev.utils.BrandHelper;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.HttpErrorHandler;
import com.es.CEdev.utils.RobotoTypefaces;

import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.Subscription;

public class ProductRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Shared search controller. The AHRI search below reads its extraParams map and replaces its
     * result and error subjects.
     */
    SearchController settings;
    ProductDetailsController accountInfo;
    Logger inventoryHelper;

    TextView descriptionView;
    TextView numberView;
    ImageView productImageView;

    TextView availabilityView;
    LinearLayout overnightContainer;
    TextView priceView;
    /**
     * The last price shown, set only by showPrice.
     */
    PriceInfo priceDetail;

    ProductModel productItem;
    /**
     * Latest values received from the product's two subjects, kept on the holder.
     */
    Object availabilityResult;
    Object priceResult;

    private Subscription availabilitySubscription;
    private Subscription priceSubscription;
    /**
     * Subscriptions for a single AHRI search. Each handler cancels its own on first use.
     */
    Subscription searchSubscription;
    Subscription errorSubscription;

    String parentKey;
    Activity activity;

    ImageView loaderView;
    public GlideImageLoader imageLoader;

    public ProductRowHolder(View itemView, String searchParentType, Activity context) {
        super(itemView);
        activity = context;
        parentKey = searchParentType;
        settings = AppServiceLocator.getInstance().getProductService(context);
        accountInfo = AppServiceLocator.getInstance().getOrderService(context);
        inventoryHelper = AppServiceLocator.getInstance().getAnalyticsService(context);
        imageLoader = AppServiceLocator.getInstance().getResourceManager((Context) context);

        descriptionView = (TextView) itemView.findViewById(R.id.tv_product_description);
        numberView = (TextView) itemView.findViewById(R.id.tv_product_number);
        availabilityView = (TextView) itemView.findViewById(R.id.tv_availability);
        overnightContainer = (LinearLayout) itemView.findViewById(R.id.ll_availability_overnight);
        priceView = (TextView) itemView.findViewById(R.id.tv_price);
        priceView.setVisibility(View.GONE);
        productImageView = (ImageView) itemView.findViewById(R.id.iv_product_image);
        loaderView = (ImageView) itemView.findViewById(R.id.iv_availability_loader);
        loaderView.setVisibility(View.VISIBLE);

        numberView.setTypeface(RobotoTypefaces.getRegular(context));
        descriptionView.setTypeface(RobotoTypefaces.getRegular(context));
        availabilityView.setTypeface(RobotoTypefaces.getRegular(context));
        // Availability, overnight and price start hidden, and the loader starts visible, until the
        // streams deliver values.
        availabilityView.setVisibility(View.GONE);
        overnightContainer.setVisibility(View.GONE);
        priceView.setTypeface(RobotoTypefaces.getBold(context));
        priceView.setVisibility(View.GONE);


    }

    public void bind(final ProductModel item){
        this.productItem = item;


        // The supersede label is set from the query's supersedes flag and item id before any
        // availability arrives.
        AvailabilityHelper.setSupersedeLabel(activity,availabilityView,item.getQuery().getHasSupersedes(),item.getQuery().getItemId(), itemView);

        // Built as the manufacturer-number string, a space, then the display number.
        String partNumber = activity.getResources().getString(R.string.product_details_mfr_number) + " " + item.getQuery().getDisplayNumber();
        numberView.setText(partNumber);
        descriptionView.setText(item.getQuery().getTitle());
        // The holder is recycled, so the previous product's subscriptions are cancelled before new
        // ones write into these views.
        if (availabilitySubscription != null) availabilitySubscription.unsubscribe();
        if (priceSubscription != null) priceSubscription.unsubscribe();
        // Availability comes from selectionSubject, and a null value hides the availability text.
        this.availabilitySubscription = productItem.selectionSubject.subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                availabilityResult = o;
                if (availabilityResult != null) {
                    // Guest status is read on each emission, so it reflects the user type at that
                    // moment.
                    boolean isGuest = AppServiceLocator.getInstance().getTokenService(activity).getUserType() == UserType.GUEST;
                    AvailabilityHelper.setupAvailability(activity, availabilityResult, item.query.getHasSupersedes(), availabilityView, overnightContainer, isGuest, itemView);
                } else {
                    availabilityView.setVisibility(View.GONE);
                }
            }
        });

        // Price comes from stockSubject. A null value hides the price, and anything else goes
        // through showPrice.
        priceSubscription = productItem.stockSubject.subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                priceResult = o;
                if (priceResult != null) {
                    showPrice(priceResult);
                } else {
                    priceView.setVisibility(View.GONE);
                }
            }
        });

        itemView.setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {
        // The tap searches for matchups using the bound product's query object.
        searchAhriMatches(this.productItem.getQuery());
    }

    /**
     * showPrice displays the price in the view.
     * @param priceDetail
     */
    private void showPrice(Object priceDetail) {
        if(priceDetail != null){
            // The cast means the price subject must emit PriceInfo.
            this.priceDetail = (PriceInfo) priceDetail;
            // Only a positive price is shown. Zero or negative hides the view.
            if(this.priceDetail.price > 0.0f){
                priceView.setVisibility(View.VISIBLE);
                String formatted = AppUtils.formatCurrency(this.priceDetail.price);
                priceView.setText(formatted);
            } else {
                priceView.setVisibility(View.GONE);
            }
        }
    }

    private void searchAhriMatches(Product p) {

        ConnectivityChecker connectionChecker = new ConnectivityChecker();
        // With no connection, no search starts and only the offline message is shown.
        if (connectionChecker.isConnected(activity)) {

            // Shown here and hidden again by whichever handler, result or error, runs.
            AppServiceLocator.getInstance().getMenuService(activity).show(activity);
            // The row's availability and price subscriptions are cancelled before the search
            // starts.
            availabilitySubscription.unsubscribe();
            priceSubscription.unsubscribe();
            // Fresh BehaviorSubjects are created for every search, because a BehaviorSubject
            // replays its latest value to new subscribers. Reusing the old ones would hand this
            // search the previous search's result or error.
            settings.ahriProductsResult = BehaviorSubject.create();
            settings.searchError = BehaviorSubject.create();
            this.searchSubscription = settings.ahriProductsResult.subscribe(new Action1() {
                @Override
                public void call(Object data) {
                    handleProductBundle((ProductBundle)data);
                }

                public void handleProductBundle(ProductBundle productBundle){
                    // Cancelling first makes this a one-shot handler, so a later emission on the
                    // same subject opens no second screen or dialog.
                    searchSubscription.unsubscribe();
                    AppServiceLocator.getInstance().getMenuService(activity).hide();
                    // An empty result shows a dialog chosen by whether stock_only is set. A
                    // non-empty result opens the matchup screen.
                    if (productBundle.productDetails.size() == 0) {
                        if(!settings.extraParams.containsKey("stock_only")){
                            // Dialogs go through runOnUiThread so they are shown on the UI thread
                            // whatever thread emits the result.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppServiceLocator.getInstance().getMenuService(activity).hide();
                                    showErrorDialog(activity.getResources().getString(R.string.error_ahri_popup_title), activity.getResources().getString(R.string.error_ahri_popup_message), activity.getResources().getString(android.R.string.ok));
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppServiceLocator.getInstance().getMenuService(activity).hide();
                                    // The message text comes from a shared builder rather than a
                                    // fixed string.
                                    String message = AppUtils.buildPopupMessage(activity);
                                    showConfirmDialog(activity.getResources().getString(R.string.error_ahri_popup_title), message, activity.getResources().getString(R.string.error_ahri_popup_positive_action_no), activity.getResources().getString(R.string.error_ahri_popup_positive_action_yes));
                                }
                            });
                        }
                    } else {
                        // The product itself travels in the intent as productInfo, and
                        // currentFragment selects the match results page.
                        Intent i = new Intent(activity, AhriFragmentActivity.class);
                        i.putExtra("currentFragment", "ahriMatchResults");
                        i.putExtra("productInfo", p);
                        activity.startActivity(i);
                    }
                }
            });

            this.errorSubscription = settings.searchError.subscribe(new Action1() {
                @Override
                public void call(Object data) {
                    handleError((Throwable)data);
                }

                public void handleError(final Throwable e) {
                    // Also one-shot: the handler cancels its own subscription before doing
                    // anything else.
                    errorSubscription.unsubscribe();
                    AppServiceLocator.getInstance().getMenuService(activity).hide();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An unauthorized error gets the server-unreachable dialog. Every
                            // other error gets the generic AHRI error dialog.
                            if (HttpErrorHandler.isUnauthorized(e)) {
                                showServerUnreachableDialog();
                            } else {
                                showErrorDialog(activity.getResources().getString(R.string.error_ahri_popup_title), activity.getResources().getString(R.string.error_ahri_popup_message), activity.getResources().getString(android.R.string.ok));
                            }
                        }
                    });
                }
            });
            // extraParams lives on the shared controller, so its keys carry over between searches.
            // outdoor_mpn and brand are overwritten each time; a product without a brand drops an
            // earlier brand.
            settings.extraParams.put("outdoor_mpn", p.getDisplayNumber());  // Gets displayed number from the Product object.
            String brand = BrandHelper.getProductName(p);
            settings.extraParams.remove("brand");
            if (brand != null && !brand.isEmpty()) {
                settings.extraParams.put("brand", brand);
            }
            // Both subscriptions are in place before the search call, so its result or error
            // reaches the handlers above.
            settings.searchAhriProducts(settings.extraParams);
        } else {
            AppServiceLocator.getInstance().getGiftService(activity).showOfflineMessage();
        }
    }

    /**
     * A one-button dialog with no title.
     */
    private void showServerUnreachableDialog() {
        new MaterialDialog.Builder(activity)
                .content(R.string.pop_up_server_not_reachable_description_full_description)
                .positiveText(android.R.string.ok)
                .show();
    }

    private void showErrorDialog(String title, String description, String positiveAction) {
        new MaterialDialog.Builder(activity)
                .title(title)
                .content(description)
                .positiveText(positiveAction)
                .show();
    }

    private void showConfirmDialog(String title, String description, String positiveAction, String neutralAction) {
        // The fourth argument labels the positive button, which retries, and the third labels the
        // negative button, which only closes. With the caller above, the yes string sits on the
        // retry button.
        new MaterialDialog.Builder(activity)
                .title(title)
                .content(description)
                .positiveText(neutralAction)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Retry the search without the stock-only restriction
                        settings.extraParams.remove("stock_only");
                        // Removing stock_only changes the shared map, so later searches also run
                        // without it. With the key gone, an empty retry result shows the plain
                        // error dialog rather than this one again.
                        searchAhriMatches(productItem.getQuery());
                        dialog.dismiss();
                    }
                })
                .negativeText(positiveAction)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                }).show();
    }
}
