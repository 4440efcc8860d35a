/*
 * Shows one matched equipment set (an outdoor unit, an indoor unit and an optional furnace) with
 * its certificate reference, spec table, required accessories, related products, branch stock and
 * prices, and lets the user add the whole set to the cart. The host sets product and
 * hasAvailability before the view is built. onCreateView fills the page and starts one detail
 * fetch per present unit; when pendingLoads reaches zero, checkAllLoadsComplete requests stock
 * and, if allowed, prices. Results come back through the repository's subjects. Cart, login and
 * view-all requests leave through public subjects.
 */
package com.es.CEdev.fragments.availability;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.activities.BranchInformationActivity;
import com.es.CEdev.activities.ProductDetailsFragmentActivity;
import com.es.CEdev.adapters.ProductInfoAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.BranchInformationController;
import com.es.CEdev.controller.ProductDetailsController;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.enums.Region;
import com.es.CEdev.enums.StockStatus;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.partlookup.parcel.ItemSelection;
import com.es.CEdev.models.partlookup.parcel.ItemSpecs;
import com.es.CEdev.models.partlookup.parcel.ProductDetail;
import com.es.CEdev.models.partlookup.parcel.ProductDetails;
import com.es.CEdev.models.partlookup.parcel.ProductDetailsAirflow;
import com.es.CEdev.models.product2.ProductItem;
import com.es.CEdev.models.product.availability.AvailabilityResponse;
import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.product.detail.ProductDetailResponse;
import com.es.CEdev.models.product.pricing.PriceInfo;
import com.es.CEdev.models.product.pricing.PriceResponse;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.AvailabilityHelper;
import com.es.CEdev.utils.GlideImageLoader;
import com.es.CEdev.utils.RobotoTypefaces;

import rx.Subscription;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This fragment holds the product details info
 */
public class AhriProductDetailsFragment extends BaseFragment {
    /**
     * The equipment set this page shows. It must be assigned before onCreateView, because
     * populateDetails and the load steps dereference it and its three unit model lists without
     * null checks.
     */
    public ProductDetail product;

    /**
     * Read once, when onCreateView calls applyAvailabilityVisibility. When false, the header,
     * image strip, logo, stock section and add buttons are hidden. Changing it after the view
     * exists has no effect on that view.
     */
    public boolean hasAvailability;

    /**
     * Public output that emits product.relatedItems when the link above the related products list
     * is tapped. Nothing in this class subscribes to it.
     */
    public rx.subjects.PublishSubject<Object> viewAllSubject;

    /**
     * Public output for login requests. addToCart emits rootView on it when signed out, and the
     * sign-in price prompt emits the tapped view on it. Nothing in this class subscribes.
     */
    public rx.subjects.PublishSubject<Object> loginRequestSubject;

    /**
     * Public output that carries the list of cart item maps built by buildCartItem, emitted only
     * for a signed-in user with an e-commerce account. This class only emits them.
     */
    public rx.subjects.PublishSubject<Object> addToCartSubject;

    /**
     * Public so the host can reach it. Its trimmed text becomes the "qty" value of every unit cart
     * item, and the Done action resets blank or negative input to "1".
     */
    public EditText quantityField;

    private Context context;
    private View rootView;
    private Logger logger;
    /**
     * The host activity, cast in onCreate. onResume calls resolveColor and onPause calls onFailure
     * with this fragment's tag, so the activity must implement ResponseListener or onCreate throws
     * ClassCastException.
     */
    private ResponseListener screenTracker;

    /**
     * Icon views of the three unit rows. They are assigned in addOutdoorUnit, addIndoorUnit and
     * addFurnaceUnit and filled later by the detail-load callbacks. A callback only exists for a
     * unit whose row was added first, so its icon is already set when the response arrives.
     */
    private ImageView outdoorIcon;
    private ImageView indoorIcon;
    private ImageView furnaceIcon;

    /**
     * Comes from the service locator's order service. It runs the per-unit detail fetch and owns
     * the inventory and pricing subjects that loadStockAvailability and loadBranchPrices replace
     * and then listen to.
     */
    private ProductDetailsController productRepository;
    /**
     * Supplies the branch name, whether a branch is set, and the isBranchInfoEnabled flag that
     * updatePriceVisibility uses to hide prices.
     */
    private BranchInformationController branchManager;
    private GlideImageLoader imageLoader;
    private ScrollView pageScroll;
    private LinearLayout pageContainer;
    private LinearLayout errorContainer;
    private ImageView errorIcon;
    private TextView errorText;
    private ImageButton errorCloseButton;
    private LinearLayout headerContainer;
    private LinearLayout headerContainerWrapper;
    private ImageView headerRightImage;
    private ImageView headerZoomImage;
    private LinearLayout imagesContainer;
    private ImageView image1;
    private ImageView image2;
    private ImageView image3;
    private LinearLayout itemIdentificationContainer;
    private TextView identificationCount;
    private TextView identificationNumber;
    private TextView identificationMfrText;
    /**
     * First bound to the page header title. addOutdoorUnit, addIndoorUnit, addFurnaceUnit,
     * populateRequiredComponents and populateDetailsTable each rebind it to their own section
     * header. After populateDetails it refers to the details table header, which is the view
     * applyTypefaces then styles.
     */
    private TextView headerTitle;
    private TextView detailsTableLink;
    private LinearLayout pricingContainer;
    private ImageView pricingLogo;
    private TextView pricingText;
    private TextView pricingLabel;
    private LinearLayout quantityContainer;
    private TextView quantityTitle;
    private TextView setBranchLink;
    private TextView setBranchEndText;
    private LinearLayout stockContainer;
    private LinearLayout stockLocationContainer;
    private ImageView stockLocationIcon;
    private TextView stockLocationText;
    private TextView changeBranchLink;
    private LinearLayout stockBranchDetails;
    private TextView stockBranchCount;
    private TextView stockBranchInOutText;
    private TextView stockBranchText;
    private LinearLayout stockNearbyDetails;
    private TextView stockNearbyCount;
    private TextView stockNearbyText;
    private LinearLayout optionLinks;
    private TextView supersedesLink;
    private TextView contactUsLink;
    private LinearLayout setBranchSuggestionContainer;
    private TextView printCertificateLink;
    private Button addToCartButton;
    /**
     * Built in populateBoughtProducts during onCreateView. subscribeToUpdates reads its select and
     * swipe subjects, so onResume depends on the view having been created first.
     */
    private ProductInfoAdapter productAdapter;
    private LinearLayout addButtonsContainer;

    /**
     * Made by subscribeToUpdates in each onResume and released in onPause. Each resume replaces
     * them with new subscriptions.
     */
    private Subscription productSubscription;
    private Subscription cartItemSubscription;
    private Subscription priceSubscription;
    /**
     * Supplies the login state, the cached customer info (price permission, e-commerce account,
     * password-change flag) and the region code used in cart items.
     */
    private UserController accountManager;
    private Typeface typeface;
    private Typeface primaryTypeface;
    /**
     * Read by showPricingForLoggedIn. Unless it holds a price above zero, the page price text
     * stays invisible and its label gone.
     */
    private PriceInfo price;
    /**
     * Maps a loaded unit's item id to that unit's model and is filled by the detail callbacks.
     * Stock and price results are routed through it; an id that is not found here is treated as a
     * related item.
     */
    private HashMap<String, ItemSelection> productsById;
    /**
     * Handles of the one-shot stock result and stock error listeners in loadStockAvailability.
     * They are fields so each callback can unsubscribe itself on its first value.
     */
    Subscription stockSubscriptionRef;
    Subscription errorSubscriptionRef;
    /**
     * Tells every unit row whether to show its price view. A PublishSubject does not replay, so
     * the rows subscribe during onCreateView and receive their first value in onResume through
     * updatePriceVisibility.
     */
    private rx.subjects.PublishSubject<Boolean> priceVisibleSubject = rx.subjects.PublishSubject.create();

    /**
     * Shared by the print-certificate link and the details table link. It copies the certificate
     * reference to the clipboard, confirms with a long toast, then opens the certificate directory
     * search page in a browser so the copied reference can be pasted there.
     */
    private View.OnClickListener copyCertificateListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Clip", String.valueOf(product.ahriCertifiedRef));
            clipboard.setPrimaryClip(clip);

            Toast.makeText(context, String.format(getString(R.string.ahri_certificate_copied), String.valueOf(product.ahriCertifiedRef)), Toast.LENGTH_LONG).show();

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.ahridirectory.org/Search/SearchHome"));
            startActivity(browserIntent);
        }
    };

    /**
     * Opens the branch lookup activity in change-branch mode with closeOnResultKey true and
     * request code 1, which is the only code onActivityResult handles. The change link, the error
     * banner and the set-branch suggestion all use it.
     */
    private View.OnClickListener branchChangeListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            Intent brachInfoIntent = new Intent(getActivity(), BranchInformationActivity.class);
            brachInfoIntent.putExtra("currentFragment", "branchLookup");
            brachInfoIntent.putExtra("branchLookupModeKey", "branchLookupChangeBranch");
            brachInfoIntent.putExtra("closeOnResultKey", true);
            startActivityForResult(brachInfoIntent, 1);
        }
    };

    /**
     * Does only non-view setup: logger, typefaces, services, the two id lists and the three output
     * subjects. All of these must exist before onCreateView, whose load callbacks fill the lists
     * and whose click handlers emit on the subjects.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu is called and the share item gets its click handler.
        setHasOptionsMenu(true);
        this.context = getActivity();

        logger = AppServiceLocator.getInstance().getAnalyticsService(context);
        logger.log("ProductDetailsAhriFragment", 'd', "ProductDetailsFragment created");

        typeface = RobotoTypefaces.getRegular(getActivity());
        primaryTypeface = RobotoTypefaces.getBold(getActivity());

        productsById = new HashMap<>();

        productRepository = AppServiceLocator.getInstance().getOrderService(context);
        branchManager = AppServiceLocator.getInstance().getCartService(context);
        imageLoader = AppServiceLocator.getInstance().getResourceManager(context);

        // allProductIds gathers unit ids and then related item ids for the stock and price
        // requests. loadedProductIds holds only unit ids, so updatePrices adds up the unit prices
        // alone.
        allProductIds = new ArrayList<>();
        loadedProductIds = new ArrayList<>();

        viewAllSubject = rx.subjects.PublishSubject.create();
        loginRequestSubject = rx.subjects.PublishSubject.create();
        addToCartSubject = rx.subjects.PublishSubject.create();

        screenTracker = (ResponseListener) getActivity();
        accountManager = AppServiceLocator.getInstance().getTokenService(context);
    }

    /**
     * Binds every view, then populateDetails fills the content and starts the detail fetches. Next
     * come the subtype price text, the typefaces and the availability-based hiding. The order
     * matters: populateDetails rebinds headerTitle and creates productAdapter before the later
     * steps and onResume use them.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);

        pageScroll = rootView.findViewById(R.id.sv_product_details_page_container);
        pageContainer = rootView.findViewById(R.id.ll_product_details_page_container);

        // Top level message
        errorContainer = rootView.findViewById(R.id.ll_error_message_container);
        // The banner starts hidden; only showError makes it visible.
        errorContainer.setVisibility(View.GONE);

        errorText = rootView.findViewById(R.id.tv_error_message);
        errorText.setText(getResources().getString(R.string.error_simple));

        errorIcon = rootView.findViewById(R.id.iv_error_message);

        errorCloseButton = rootView.findViewById(R.id.ib_error_message);
        errorCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                errorContainer.setVisibility(View.GONE);
            }
        });

        // The logo is made visible and raised above its siblings here; applyAvailabilityVisibility
        // hides it again when hasAvailability is false.
        FrameLayout ahriLogoContainer = rootView.findViewById(R.id.fl_ahri_logo_container);
        ahriLogoContainer.setVisibility(View.VISIBLE);
        ahriLogoContainer.bringToFront();

        // Heading strip
        imagesContainer = rootView.findViewById(R.id.ll_images_collection_container);
        image1 = imagesContainer.findViewById(R.id.iv_ahri_detail_image1);
        image2 = imagesContainer.findViewById(R.id.iv_ahri_detail_image2);
        image3 = imagesContainer.findViewById(R.id.iv_ahri_detail_image3);

        headerContainerWrapper = rootView.findViewById(R.id.ll_product_details_header_container);

        itemIdentificationContainer = rootView.findViewById(R.id.ll_product_details_item_identification);
        itemIdentificationContainer.setVisibility(View.VISIBLE);

        identificationCount = rootView.findViewById(R.id.tv_product_details_item_identification_count);
        identificationNumber = rootView.findViewById(R.id.tv_product_details_item_identification_number);
        identificationMfrText = rootView.findViewById(R.id.tv_product_details_item_identification_mfr);

        // Top header area
        headerContainer = rootView.findViewById(R.id.ll_product_details_header);

        headerTitle = rootView.findViewById(R.id.tv_product_details_header_title);
        headerRightImage = rootView.findViewById(R.id.iv_product_details_header_right_image);
        headerZoomImage = rootView.findViewById(R.id.iv_product_details_header_right_image_zoom);
        headerZoomImage.setVisibility(View.GONE);

        pricingContainer = rootView.findViewById(R.id.ll_product_details_pricing);
        pricingContainer.setVisibility(View.VISIBLE);

        pricingLogo = rootView.findViewById(R.id.iv_product_details_pricing_logo);
        pricingText = rootView.findViewById(R.id.tv_product_details_pricing_text);
        pricingLabel = rootView.findViewById(R.id.tv_product_details_pricing_label);

        quantityContainer = rootView.findViewById(R.id.ll_quantity_field_container);
        quantityTitle = rootView.findViewById(R.id.tv_quantity_title);
        quantityField = rootView.findViewById(R.id.et_quantity_field);

        stockContainer = rootView.findViewById(R.id.ll_product_details_stock_container);
        stockLocationContainer = rootView.findViewById(R.id.ll_product_details_stock_location);
        stockLocationIcon = rootView.findViewById(R.id.iv_product_details_stock_location_icon);
        stockLocationText = rootView.findViewById(R.id.tv_product_details_stock_location_text);
        changeBranchLink = rootView.findViewById(R.id.tv_product_details_stock_view_change_branch);

        stockBranchDetails = rootView.findViewById(R.id.ll_product_details_stock_branch_details);
        stockBranchCount = rootView.findViewById(R.id.tv_product_details_stock_branch_count);
        stockBranchInOutText = rootView.findViewById(R.id.tv_product_details_stock_branch_in_out_text);
        stockBranchText = rootView.findViewById(R.id.tv_product_details_stock_branch_text);

        stockNearbyDetails = rootView.findViewById(R.id.ll_product_details_stock_nearby_details);
        stockNearbyCount = rootView.findViewById(R.id.tv_product_details_stock_nearby_count);
        stockNearbyText = rootView.findViewById(R.id.tv_product_details_stock_nearby_text);

        optionLinks = rootView.findViewById(R.id.ll_product_details_option_links);
        supersedesLink = rootView.findViewById(R.id.tv_product_details_view_supersedes);
        contactUsLink = rootView.findViewById(R.id.tv_product_details_contact_us);
        setBranchSuggestionContainer = rootView.findViewById(R.id.ll_product_detail_stock_set_branch_suggestion_container);
        setBranchLink = rootView.findViewById(R.id.tv_product_detail_stock_set_branch_link);
        setBranchEndText = rootView.findViewById(R.id.tv_product_detail_stock_set_branch_end_text);

        printCertificateLink = rootView.findViewById(R.id.tv_ahri_details_print_certificate);

        addButtonsContainer = rootView.findViewById(R.id.ll_add_buttons_container);
        addToCartButton = rootView.findViewById(R.id.btn_add_to_chart_button);
        addToCartButton.setText(context.getResources().getString(R.string.button_ahri_add_all_to_cart));
        addButtonsContainer.setVisibility(View.VISIBLE);

        populateDetails();
        // With no price result, updatePrices only shows product.ahriSubtype as the price text, and
        // only when it is non-empty; otherwise the pricing views keep the state populateDetails
        // gave them.
        updatePrices(null);
        applyTypefaces();

        applyAvailabilityVisibility(ahriLogoContainer);

        // Keeps the soft keyboard hidden when the page opens, even though the quantity field can
        // take focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        return rootView;
    }

    /**
     * Does nothing when hasAvailability is true. Otherwise it hides the header wrapper, the logo,
     * the add buttons, the stock section and the image strip, leaving the spec tables and unit
     * rows.
     */
    private void applyAvailabilityVisibility(FrameLayout ahriLogoContainer) {
        if (!hasAvailability) {
           headerContainerWrapper.setVisibility(View.GONE);
            ahriLogoContainer.setVisibility(View.GONE);
            addButtonsContainer.setVisibility(View.GONE);
            stockContainer.setVisibility(View.GONE);
            headerContainerWrapper.setVisibility(View.GONE);

            View result = rootView.findViewById(R.id.ll_images_collection_container);
            result.setVisibility(View.GONE);
        }
    }

    /**
     * The share item must already be in the menu passed in, since it is used without a null check.
     * Returning false from the listener leaves the click unconsumed, so the normal menu dispatch
     * still runs after sharing.
     */
    @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem menuItem = menu.findItem(R.id.action_share);

        menuItem.setVisible(true);
        menuItem.setVisible(true);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                shareCertificateImage();
                return false;
            }
        });

    }

    /**
     * Draws the scroll view into a bitmap sized to its child's full width and height, so the
     * capture is the whole page and not just the visible part. It writes the bitmap as a PNG named
     * after the certificate reference into the external cache dir and offers it through a share
     * chooser with a file Uri. Any exception is only printed.
     */
    public  void shareCertificateImage(){

        Bitmap bitmap = Bitmap.createBitmap(pageScroll.getChildAt(0).getWidth(),
                pageScroll.getChildAt(0).getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The background is painted first so that transparent areas of the page come out opaque in
        // the PNG; white is used when the scroll view has no background drawable.
        Drawable bgDrawable = pageScroll.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        pageScroll.draw(canvas);

        try
        {
            // Write file
            String filename = product.ahriCertifiedRef + ".png";

            final File sd = getActivity().getExternalCacheDir();
            File file =  new File(sd, filename);

            FileOutputStream stream = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 is ignored by the encoder.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

            stream.flush();
            stream.close();

            // Made readable by every app so the receiving app can open the file through the file
            // Uri.
            file.setReadable(true, false);

            // Send intent
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/png");
            // The chooser is started from this fragment, and the flag asks for the target activity
            // to run in a new task.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "AHRI cert: " + product.ahriCertifiedRef);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            startActivity(Intent.createChooser(shareIntent, ""));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only calls super. Neither this method nor onSaveInstanceState saves or restores product or
     * hasAvailability.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Subscriptions are made here and released in onPause so they only run while the page is in
     * front. updatePriceVisibility comes last, so the unit rows, which subscribed in onCreateView,
     * get the current price visibility.
     */
    @Override
    public void onResume() {
        super.onResume();

        subscribeToUpdates();
        AppUtils.presentPopup(getActivity(), "ahri product details");
        screenTracker.resolveColor(getTag());
        updatePriceVisibility();
    }

    /**
     * Only request code 1 from branchChangeListener is handled, and resultCode is not checked, so
     * coming back without a choice refreshes too. Setting pendingInitialLoad and calling
     * checkAllLoadsComplete requests stock and prices again for the current branch once
     * pendingLoads is zero. While unit fetches are still pending the call does nothing, and the
     * last detail callback triggers the requests instead.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            stockLocationText.setText(branchManager.getBranchName());
            errorContainer.setVisibility(View.GONE);
            updatePriceVisibility();
            pendingInitialLoad = true;
            checkAllLoadsComplete();
        }
    }

    /**
     * When branchManager reports branch info enabled, it shows the banner with the
     * cannot-show-prices text plus a bold white change link, tells every unit row to hide its
     * price, and hides the page price and label. Otherwise it only tells the rows to show prices;
     * the page price comes back when updatePrices gets a non-empty text.
     */
    private void updatePriceVisibility() {
        if (branchManager.isBranchInfoEnabled()) {
            String fontTagOpen = "<font color=\"#FFFFFF\"><b>";

            String linkText = getString(R.string.bu_branch_information_change_link);
            String changeBranchLinkText = fontTagOpen + linkText + "</b></font> ";
            String errorText = getActivity().getResources().getString(R.string.error_can_not_show_prices);
            // For example, an error text "X" and link text "Change" give the message X <font
            // color="#FFFFFF"><b>Change</b></font>, which showError renders as HTML.
            errorText = String.format("%s %s", errorText, changeBranchLinkText);

            showError(errorText);
            priceVisibleSubject.onNext(false);
            if (pricingText != null) {
                pricingText.setVisibility(View.GONE);
                pricingLabel.setVisibility(View.GONE);
            }
        } else {
            priceVisibleSubject.onNext(true);
        }
    }

    /**
     * Assumes onResume ran first, since the three subscriptions are unsubscribed without null
     * checks.
     */
    @Override
    public void onPause() {
        super.onPause();

        productSubscription.unsubscribe();
        cartItemSubscription.unsubscribe();
        priceSubscription.unsubscribe();

        screenTracker.onFailure(getTag());
    }

    // Error message on slide in
    public void showError(String message) {
        // Whatever the message, tapping anywhere on the banner opens the branch change screen, and
        // the close button only hides it. The message is set as HTML, so markup such as the font
        // tag from updatePriceVisibility is rendered.
        errorContainer.setVisibility(View.VISIBLE);
        errorContainer.setBackgroundColor(AppUtils.getColorCompat(context, R.color.error_message_container_error));
        errorContainer.setOnClickListener(branchChangeListener);

        errorCloseButton.setImageResource(R.drawable.cancel_white);
        errorCloseButton.setVisibility(View.VISIBLE);
        errorCloseButton.setColorFilter(AppUtils.getColorCompat(context, R.color.white));

        errorIcon.setImageResource(R.drawable.branch_warning);
        errorIcon.setColorFilter(AppUtils.getColorCompat(context, R.color.white));
        errorIcon.setVisibility(View.VISIBLE);
        errorText.setTextColor(AppUtils.getColorCompat(context, R.color.white));
        AppUtils.setHtmlText(errorText, message);
        errorText.setTypeface(typeface);

        errorCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                errorContainer.setVisibility(View.GONE);
            }
        });
    }

    // region Helper functions
    private void applyTypefaces() {
        // Other Areas
        errorText.setTypeface(primaryTypeface);

        // errorText was set bold just above. The remaining page views get the regular face,
        // including headerTitle, which by this point refers to the details table header.
        identificationCount.setTypeface(typeface);
        identificationNumber.setTypeface(typeface);
        identificationMfrText.setTypeface(typeface);

        headerTitle.setTypeface(typeface);

        pricingText.setTypeface(typeface);
        pricingLabel.setTypeface(typeface);

        quantityTitle.setTypeface(typeface);

        stockLocationText.setTypeface(typeface);
        changeBranchLink.setTypeface(typeface);

        stockBranchCount.setTypeface(typeface);
        stockBranchInOutText.setTypeface(typeface);
        stockBranchText.setTypeface(typeface);

        stockNearbyCount.setTypeface(typeface);
        stockNearbyText.setTypeface(typeface);

        supersedesLink.setTypeface(typeface);
        contactUsLink.setTypeface(typeface);

        setBranchLink.setTypeface(typeface);
        setBranchEndText.setTypeface(typeface);

        addToCartButton.setTypeface(typeface);
    }

    /**
     * There are three outcomes. A signed-out user causes rootView to be emitted on
     * loginRequestSubject. A signed-in user with an e-commerce account causes the additions to be
     * emitted on addToCartSubject. Any other signed-in user sees the unauthorized message in the
     * banner.
     */
    private void addToCart(ArrayList<HashMap<String, String>> additions) {
        if (!accountManager.isLoggedIn()) {
            loginRequestSubject.onNext(rootView);
        } else if (accountManager.getCachedCustomerInfo().hasEcommerceAccount) {
            addToCartSubject.onNext(additions);
        } else {
            String unauthorizedMessage = getActivity().getResources().getString(R.string.could_not_add_item_unauthorized);
            showError(unauthorizedMessage);
        }
    }

    /**
     * Fills the static content, wires the click handlers and builds one row per present unit. It
     * then adds the related products, the required components and the details table, and finally
     * starts the detail fetches. It runs once, from onCreateView.
     */
    private void populateDetails() {
        rootView.findViewById(R.id.fl_product_detail_right_image_container).setVisibility(View.GONE);
        rootView.findViewById(R.id.ll_images_collection_container).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.btn_add_to_list_button).setVisibility(View.GONE);

        identificationMfrText.setVisibility(View.GONE);
        identificationCount.setVisibility(View.GONE);

        String s = getActivity().getResources().getString(R.string.ahri_matchups_ahri_header);
        // The header reads as the localized certificate label, a space, then the reference; a null
        // reference is shown as "null" by string concatenation.
        identificationNumber.setText(s + " " + product.ahriCertifiedRef);

        headerTitle.setText(AppUtils.formatUnitSpecs(product));
        headerTitle.setTextColor(AppUtils.getColorCompat(context, R.color.black));
        headerTitle.setAlpha(0.87f);

        // The pricing area reflects the login state at build time. The sign-in subscription in
        // subscribeToUpdates switches it later when that state changes.
        if (accountManager.isLoggedIn()) {
            showPricingForLoggedIn();
        } else {
            showPricingSignIn();
        }

        stockLocationText.setText(branchManager.getBranchName());
        changeBranchLink.setText(context.getResources().getString(R.string.bu_branch_information_change_link));
        changeBranchLink.setOnClickListener(branchChangeListener);

        printCertificateLink.setOnClickListener(copyCertificateListener);

        // Branch and nearby stock rows start visible. updateStockBranch switches to the set-branch
        // suggestion when a stock result arrives and no branch is set.
        setStockSectionVisible(true);

        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<HashMap<String, String>> additions = new ArrayList<>();
                // Each unit list contributes only its first model, and buildCartItem(null) gives
                // an empty map. The outdoor and indoor maps are always added, while the furnace
                // map is added only when non-empty. For example, a set without a furnace and a
                // quantity of 2 gives two maps, each with qty "2".
                HashMap<String, String> mainItem = buildCartItem(product.outdoorUnitModelsPim.size() > 0 ? product.outdoorUnitModelsPim.get(0) : null);
                HashMap<String, String> indoorItem = buildCartItem(product.indoorUnitModelsPim.size() > 0 ? product.indoorUnitModelsPim.get(0) : null);
                HashMap<String, String> furnaceItem = buildCartItem(product.furnaceUnitModelsPim.size() > 0 ? product.furnaceUnitModelsPim.get(0) : null);
                additions.add(mainItem);
                additions.add(indoorItem);
                if (furnaceItem.size() > 0) {
                    additions.add(furnaceItem);
                }
                addToCart(additions);
            }
        });

        quantityField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Only the Done action is checked. For example, "" or "-2" becomes "1", while
                    // "0" and "5" are kept. Text that is not an integer makes parseInt throw
                    // NumberFormatException.
                    if (quantityField.getText().toString().trim().equals("") ||
                            Integer.parseInt(quantityField.getText().toString()) < 0) {
                        quantityField.setText("1");
                        quantityField.clearFocus();
                        quantityField.setCursorVisible(false);
                    }
                }
                // Returning false leaves the default handling of the editor action in place.
                return false;
            }
        });

        // Rows are added before loadProductInformation runs at the end of this method, so the icon
        // fields are bound before any detail callback fills them.
        addOutdoorUnit(product.outdoorUnitModelsPim.size() > 0 ? product.outdoorUnitModelsPim.get(0) : null);
        addIndoorUnit(product.indoorUnitModelsPim.size() > 0 ? product.indoorUnitModelsPim.get(0) : null);
        addFurnaceUnit(product.furnaceUnitModelsPim.size() > 0 ? product.furnaceUnitModelsPim.get(0) : null);

        // populateRequiredComponents inserts at index 0 of the outdoor container, so this order
        // places the required components table above the outdoor row already added there.
        populateBoughtProducts();
        populateRequiredComponents();
        populateDetailsTable();

        loadProductInformation();
    }

    /**
     * Sets the related products card's header and view-all link, and binds the first three related
     * items to a vertical RecyclerView. The header and list are hidden when there are no related
     * items.
     */
    private void populateBoughtProducts() {
        TextView mHeaderTitle = rootView.findViewById(R.id.tv_tools_cardview_header_title);
        mHeaderTitle.setTypeface(typeface);
        mHeaderTitle.setText(R.string.ahri_matchups_bought_header);

        TextView mHeaderLink = rootView.findViewById(R.id.tv_tools_cardview_header_link);
        mHeaderLink.setTypeface(typeface);
        mHeaderLink.setText(R.string.ahri_matchups_bought_header_all);
        mHeaderLink.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                viewAllSubject.onNext(product.relatedItems);
            }
        });

        RecyclerView productRecyclerView = rootView.findViewById(R.id.rv_ahri_products_associated);
        // For example, 5 related items show 3, 2 show 2, and 0 give an empty adapter with header
        // and list hidden. subList is a view over product.relatedItems, so notes later written
        // onto those items by applyPriceUpdates show after notifyDataSetChanged.
        int upperBound = product.relatedItems.size() < 3 ? product.relatedItems.size() : 3; // show only up to 3
        productAdapter = new ProductInfoAdapter(getActivity(), product.relatedItems.subList(0, upperBound));

        RecyclerView.LayoutManager productLayoutManager = new LinearLayoutManager(context);
        productRecyclerView.setLayoutManager(productLayoutManager);
        productRecyclerView.setAdapter(productAdapter);

        LinearLayout boughtProductsHeader = rootView.findViewById(R.id.rv_ahri_products_associated_header);
        boughtProductsHeader.setVisibility(product.relatedItems.size() > 0 ? View.VISIBLE: View.GONE);
        productRecyclerView.setVisibility(product.relatedItems.size() > 0 ? View.VISIBLE: View.GONE);
    }

    private void updatePrices(PriceResponse priceResult) {
        String priceText = "";
        double price = 0.0;

        if (product.ahriSubtype != null && !product.ahriSubtype.isEmpty()) {
            priceText = product.ahriSubtype;
        }

        if (priceResult != null) {
            for (PriceInfo p : priceResult.prices) {
                if (loadedProductIds.contains(p.itemId)) {
                    // Only ids in loadedProductIds, which are the unit ids, count toward the
                    // total. Related item prices in the same response are skipped here and shown
                    // per item by applyPriceUpdates.
                    price = price + p.price.floatValue();
                }
            }

            // For example, unit prices 100.0 and 250.5 plus a related item at 30.0 give a total of
            // 350.5. A total of zero keeps the subtype text, or an empty string when there is
            // none.
            if (price > 0) {
                priceText = AppUtils.formatCurrency(price);
            }
        }

        // An empty text leaves the pricing views exactly as they were. This happens with no
        // subtype and no positive total.
        if (!priceText.isEmpty()) {
            pricingLogo.setVisibility(View.GONE);
            pricingLabel.setVisibility(View.VISIBLE);
            pricingText.setVisibility(View.VISIBLE);
            pricingText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
            pricingText.setTypeface(pricingText.getTypeface(), Typeface.BOLD);
            pricingText.setText(priceText);
            pricingText.setTextColor(AppUtils.getColorCompat(context, R.color.contractor_text_color_dark));
            pricingLabel.setTextColor(AppUtils.getColorCompat(context, R.color.contractor_text_color_dark));
            pricingLabel.setAlpha(.54f);
        }
    }

    private void loadProductInformation() {
        // The counter adds one for each non-empty unit list. For example, outdoor and indoor
        // present with no furnace gives 2; the first response takes it to 1, and the second takes
        // it to 0 and lets checkAllLoadsComplete start stock and pricing.
        pendingLoads += product.outdoorUnitModelsPim.size() > 0 ? 1 : 0;
        pendingLoads += product.indoorUnitModelsPim.size() > 0 ? 1 : 0;
        pendingLoads += product.furnaceUnitModelsPim.size() > 0 ? 1 : 0;

        // Load up the Product details content

        if (product.outdoorUnitModelsPim.size() > 0) {
            // Each fetch runs on a new thread and delivers on the main thread, so the callbacks
            // can touch views and the shared lists and counter without locking.
            productRepository.fetchProductDetailsObservable(product.outdoorUnitModelsPim.get(0).pim)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {
                        @Override public void onCompleted() {
                            // Noop
                        }

                        // An error is only logged. pendingLoads, productsById and both id lists
                        // are left as they are.
                        @Override public void onError(final Throwable error) {
                            logger.log("ProductDetailsAhriFragment", 'e', error.getMessage(), true);
                        }

                        @Override public void onNext(final Object response) {
                            onDetailsLoaded((ProductDetailResponse) response);
                        }

                        private void onDetailsLoaded(final ProductDetailResponse detailResponse) {
                            logger.log("ProductDetailsAhriFragment", 'v', "onSuccess/loadProductsInformation outdoor");

                            // The key is the item id from the detail response, not pim, because
                            // stock and price results are matched by item id in applyStockUpdate
                            // and applyPriceUpdates.
                            productsById.put(detailResponse.getDetail().itemId, product.outdoorUnitModelsPim.get(0));
                            imageLoader.loadUrl(context, detailResponse.getDetail().imageUrl, outdoorIcon);
                            // The same image fills the row icon and the first slot of the header
                            // image strip.
                            imageLoader.loadUrl(context, detailResponse.getDetail().imageUrl, image1);

                            // The counter is decremented before checkAllLoadsComplete runs, so
                            // whichever response arrives last triggers the stock and price
                            // requests, in any arrival order.
                            pendingLoads--;
                            allProductIds.add(detailResponse.getDetail().itemId);
                            loadedProductIds.add(detailResponse.getDetail().itemId);
                            checkAllLoadsComplete();
                        }
                    });
        }

        if (product.indoorUnitModelsPim.size() > 0) {
            productRepository.fetchProductDetailsObservable(product.indoorUnitModelsPim.get(0).pim)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {
                        @Override public void onCompleted() {
                            // Noop
                        }

                        @Override public void onError(final Throwable error) {
                            logger.log("ProductDetailsAhriFragment", 'e', error.getMessage(), true);
                        }

                        @Override public void onNext(final Object response) {
                            onDetailsLoaded((ProductDetailResponse) response);
                        }

                        private void onDetailsLoaded(final ProductDetailResponse detailResponse) {
                            logger.log("ProductDetailsAhriFragment", 'v', "onSuccess/loadProductsInformation indoor");

                            productsById.put(detailResponse.getDetail().itemId, product.indoorUnitModelsPim.get(0));
                            imageLoader.loadUrl(context, detailResponse.getDetail().imageUrl, indoorIcon);
                            imageLoader.loadUrl(context, detailResponse.getDetail().imageUrl, image2);

                            pendingLoads--;
                            allProductIds.add(detailResponse.getDetail().itemId);
                            loadedProductIds.add(detailResponse.getDetail().itemId);
                            checkAllLoadsComplete();
                        }
                    });
        }

        if (product.furnaceUnitModelsPim.size() > 0) {
            productRepository.fetchProductDetailsObservable(product.furnaceUnitModelsPim.get(0).pim)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber() {
                        @Override public void onCompleted() {
                            // Noop
                        }

                        @Override public void onError(final Throwable error) {
                            logger.log("ProductDetailsAhriFragment", 'e', error.getMessage(), true);
                        }

                        @Override public void onNext(final Object response) {
                            onDetailsLoaded((ProductDetailResponse) response);
                        }

                        private void onDetailsLoaded(final ProductDetailResponse detailResponse) {
                            logger.log("ProductDetailsAhriFragment", 'v', "onSuccess/loadProductsInformation furnace");

                            productsById.put(detailResponse.getDetail().itemId, product.furnaceUnitModelsPim.get(0));

                            // The second plus sign in the image strip is shown only once a furnace
                            // detail arrives, joining the third image to the first two.
                            View topPlus = imagesContainer.findViewById(R.id.iv_ahri_top_plus_2);
                            topPlus.setVisibility(View.VISIBLE);

                            imageLoader.loadUrl(context, detailResponse.getDetail().imageUrl, furnaceIcon);
                            imageLoader.loadUrl(context, detailResponse.getDetail().imageUrl, image3);

                            pendingLoads--;

                            allProductIds.add(detailResponse.getDetail().itemId);
                            loadedProductIds.add(detailResponse.getDetail().itemId);
                            checkAllLoadsComplete();
                        }
                    });
        }
    }

    /**
     * Number of unit detail fetches still outstanding, from 0 to 3. It is raised in
     * loadProductInformation and lowered by each successful detail callback.
     */
    int pendingLoads = 0;
    private ArrayList<String> allProductIds;
    /**
     * Set to true at start and again by onActivityResult, and cleared when a stock result arrives.
     * Together with pendingLoads == 0 it gates checkAllLoadsComplete.
     */
    private boolean pendingInitialLoad = true;
    private ArrayList<String> loadedProductIds;
    /**
     * Does nothing until the unit fetches are done and a load is pending. It then appends the
     * related item ids, always requests stock, and requests prices only for a cached customer
     * allowed to view prices.
     */
    private void checkAllLoadsComplete() {
        if (pendingInitialLoad && pendingLoads == 0) {
            // Related ids go after the unit ids. For example, units A and B with related R1 and R2
            // give the request ids [A, B, R1, R2].
            for (int i = 0; i < product.relatedItems.size(); i++) {
                allProductIds.add(product.relatedItems.get(i).itemId);
            }

            String[] results = new String[allProductIds.size()];
            allProductIds.toArray(results);

            loadStockAvailability(results);

            AppServiceLocator serviceLocator = AppServiceLocator.getInstance();
            Integer accountNumber = serviceLocator.getTokenService(getActivity()).getAccountNumber();

            // Stock is requested for every user, but prices only when cached customer info exists
            // and grants price viewing.
            if (accountManager.getCachedCustomerInfo() != null && accountManager.getCachedCustomerInfo().canViewPrice) {
                loadBranchPrices(results, accountNumber);
            }
        }
    }

    /**
     * Does nothing for null. Otherwise it inflates a unit row with the model number, name, a price
     * view driven by priceVisibleSubject and modelSubject, and an inventory view driven by
     * partSubject. The row is appended to the outdoor container, and tapping it opens that unit's
     * product details.
     */
    private void addOutdoorUnit(final ProductDetails outdoorUnit) {
        if (outdoorUnit != null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View productView = inflater.inflate(R.layout.product_ahri_info, null, false);

            TextView modelNumberText = productView.findViewById(R.id.tv_ahri_product_model_info);
            modelNumberText.setText(context.getResources().getString(R.string.product_details_mfr_number) + " " + outdoorUnit.itemNum);
            modelNumberText.setTypeface(typeface);

            // Icon Product
            outdoorIcon = productView.findViewById(R.id.iv_ahri_product_icon);

            TextView descriptionText = productView.findViewById(R.id.tv_ahri_product_description);
            descriptionText.setTypeface(typeface);
            descriptionText.setText(outdoorUnit.productName);

            final TextView priceView = productView.findViewById(R.id.tv_ahri_product_price);
            priceView.setTypeface(primaryTypeface);
            // Each row keeps its own subscription to the shared visibility subject, so one
            // emission shows or hides the prices of all unit rows at once.
            priceVisibleSubject.subscribe(new Action1() {
                @Override public void call(Object o) {
                    onVisibilityChanged((Boolean) o);
                }

                private void onVisibilityChanged(Boolean visible) {
                    priceView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });

            final TextView inventoryView = productView.findViewById(R.id.tv_ahri_product_inventory);
            Typeface tf = RobotoTypefaces.getRegular(context);
            inventoryView.setTypeface(tf);
            // Values from partSubject are cast to ItemAvailability and formatted by
            // AvailabilityHelper. Values from modelSubject are cast to PriceInfo and shown as
            // currency by setPriceText.
            outdoorUnit.partSubject.subscribe(new Action1() {
                @Override public void call(Object o) {
                    ItemAvailability entity = (ItemAvailability) o;
                    AvailabilityHelper.applyInventoryStatus(context, entity, inventoryView);
                }
            });

            outdoorUnit.modelSubject.subscribe(new Action1() {
                @Override public void call(Object o) {
                    PriceInfo price = (PriceInfo) o;
                    setPriceText(priceView, price);
                }
            });

            headerTitle = productView.findViewById(R.id.tv_ahri_items_match_header_title);
            Typeface regular = RobotoTypefaces.getRegular(context);
            headerTitle.setTypeface(regular);
            headerTitle.setText(context.getResources().getString(R.string.ahri_matchups_outdoor_detail_header));

            LinearLayout pView = rootView.findViewById(R.id.ll_ahri_outdoor_container);
            pView.addView(productView);

            productView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View itemView) {
                    openProductDetails(outdoorUnit.pim);
                }
            });
        }
    }

    /**
     * Prepares the bold page price area. A positive stored price is shown with its label;
     * otherwise the text is kept invisible, still taking up space, and the label is removed. The
     * cart button gets the plain add-all text.
     */
    private void showPricingForLoggedIn() {
        pricingLogo.setVisibility(View.GONE);
        pricingText.setVisibility(View.VISIBLE);
        pricingText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        pricingText.setTypeface(pricingText.getTypeface(), Typeface.BOLD);
        if (price != null && price.price > 0) {
            setPriceText(pricingText, price);
            pricingLabel.setVisibility(View.VISIBLE);
            pricingText.setVisibility(View.VISIBLE);
        } else {
            pricingLabel.setVisibility(View.GONE);
            pricingText.setVisibility(View.INVISIBLE);
        }
        addToCartButton.setText(getActivity().getResources().getString(R.string.button_ahri_add_all_to_cart));
    }

    /**
     * Replaces the price with a tappable sign-in prompt beside the logo and gives the cart button
     * its sign-in text. The prompt's click listener stays attached even after
     * showPricingForLoggedIn runs.
     */
    private void showPricingSignIn() {
        pricingLogo.setVisibility(View.VISIBLE);
        pricingLabel.setVisibility(View.GONE);
        pricingText.setVisibility(View.VISIBLE);
        pricingText.setTypeface(pricingText.getTypeface(), Typeface.NORMAL);
        pricingText.setText(getActivity().getResources().getString(R.string.product_details_pricing_link));
        pricingText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                // If the cached account had its password changed and the user is not registered,
                // the cache is cleared and a dialog is shown, and the login request goes out when
                // Continue is pressed. Otherwise the request goes out at once; in both cases the
                // tapped view is what gets emitted.
                if (accountManager.getCachedCustomerInfo() != null && accountManager.getCachedCustomerInfo().hasPasswordChanged && !accountManager.isRegistered()) {
                    // clear cache, show message
                    accountManager.clearCache();
                    new MaterialDialog.Builder(context)
                            .content(context.getResources().getString(R.string.logout_popup_information))
                            .positiveText(context.getResources().getString(R.string.button_continue))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override public void onClick(@NonNull MaterialDialog dialog,
                                                              @NonNull DialogAction action) {
                                    loginRequestSubject.onNext(view);
                                }
                            }).show();
                } else {
                    loginRequestSubject.onNext(view);
                }
            }
        });
        addToCartButton.setText(getActivity().getResources().getString(R.string.button_ahri_add_all_to_cart_sign_in));
    }
    // endregion

    private void subscribeToUpdates() {
        // Three subscriptions are made here. A sign-in change switches the pricing area and
        // reloads prices. Selecting a related item opens its details. Swiping a related item adds
        // it to the cart with quantity 1.
        productSubscription = AppServiceLocator.getInstance().getGiftService(context).signInSubject
                .subscribe(new Action1() {
                    @Override
                    public void call(Object o) {
                        onSignInStateChanged((boolean) o);
                    }

                    private void onSignInStateChanged(boolean signedInFlag) {
                        if (signedInFlag) {
                            showPricingForLoggedIn();
                        } else {
                            showPricingSignIn();
                        }

                        // Before the unit loads finish, allProductIds can be empty.
                        // loadBranchPrices then sends no request and only re-emits the cached
                        // priceResult, if there is one, so the views refresh from it.
                        String[] results = new String[allProductIds.size()];
                        allProductIds.toArray(results);

                        AppServiceLocator serviceLocator = AppServiceLocator.getInstance();
                        Integer accountNumber = serviceLocator.getTokenService(getActivity()).getAccountNumber();

                        loadBranchPrices(results, accountNumber);
                    }
                });
        // The adapter's select subject is cast to ProductItem, and its productId is passed to
        // openProductDetails.
        cartItemSubscription = productAdapter.selectSubject
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        onProductSelected((ProductItem) o);
                    }

                    private void onProductSelected(ProductItem item) {
                        openProductDetails(item.productId);
                    }
                });

        // The swiped object goes through buildCartItem, which for a ProductItem uses qty "1"
        // rather than the quantity field. It then follows the same login and account checks as the
        // add-all button.
        priceSubscription = productAdapter.swipeSubject
                .subscribe(new Action1<Object>() {
                    @Override
                    public void call(Object o) {
                        onQuantityChanged(o);
                    }

                    private void onQuantityChanged(Object addition) {
                        ArrayList<HashMap<String, String>> additions = new ArrayList<>();
                        HashMap<String, String> cartItem = buildCartItem(addition);
                        additions.add(cartItem);
                        addToCart(additions);
                    }
                });
    }

    /**
     * The price number is narrowed to float before formatting. A null PriceInfo or a null price
     * inside it throws.
     */
    private void setPriceText(TextView priceView, PriceInfo price) {
        String text = AppUtils.formatCurrency(price.price.floatValue());
        priceView.setText(text);
    }

    /**
     * Builds the indoor row the same way as addOutdoorUnit, but into the indoor container. A null
     * product name here gives an empty description.
     */
    private void addIndoorUnit(final ProductDetailsAirflow indoorUnit) {
        if (indoorUnit != null) {
            // Overwrites the model's imageUrl with a fixed address. The row's icon is filled later
            // from the detail response, not from this field.
            indoorUnit.imageUrl = "http://images.example/is/image/catalog/amana_anx140251_article_1430163942583_en_normal";
            LayoutInflater inflater = LayoutInflater.from(context);

            View productView = inflater.inflate(R.layout.product_ahri_info, null, false);

            TextView modelNumberText = productView.findViewById(R.id.tv_ahri_product_model_info);
            modelNumberText.setText(context.getResources().getString(R.string.product_details_mfr_number) + " " + indoorUnit.itemNum);
            modelNumberText.setTypeface(RobotoTypefaces.getRegular(context));

            // Pricing
            final TextView priceView = productView.findViewById(R.id.tv_ahri_product_price);
            priceView.setTypeface(primaryTypeface);
            priceVisibleSubject.subscribe(new Action1() {
                @Override
                public void call(final Object response) {
                    onVisibilityChanged((boolean) response);
                }

                private void onVisibilityChanged(final boolean visible)
                {
                    priceView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });

            // Icon Product
            indoorIcon = productView.findViewById(R.id.iv_ahri_product_icon);

            TextView descriptionText = productView.findViewById(R.id.tv_ahri_product_description);
            descriptionText.setTypeface(RobotoTypefaces.getRegular(context));
            // A null name gives an empty description; the entity &quot; is turned back into a
            // double quote.
            descriptionText.setText(indoorUnit.productName != null ? indoorUnit.productName.replace("&quot;", "\"") : "");

            final TextView inventoryView = productView.findViewById(R.id.tv_ahri_product_inventory);
            inventoryView.setTypeface(RobotoTypefaces.getRegular(context));
            indoorUnit.partSubject.subscribe(new Action1() {
                @Override public void call(Object o) {
                    ItemAvailability entity = (ItemAvailability) o;
                    AvailabilityHelper.applyInventoryStatus(context, entity, inventoryView);
                }
            });

            indoorUnit.modelSubject.subscribe(new Action1() {
                @Override public void call(Object o) {
                    PriceInfo price = (PriceInfo) o;
                    setPriceText(priceView, price);
                }
            });

            headerTitle = productView.findViewById(R.id.tv_ahri_items_match_header_title);
            Typeface regular = RobotoTypefaces.getRegular(context);
            headerTitle.setTypeface(regular);
            headerTitle.setText(context.getResources().getString(R.string.ahri_matchups_indoor_detail_header));

            LinearLayout pView = rootView.findViewById(R.id.ll_ahri_indoor_container);
            pView.addView(productView);

            productView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View itemView) {
                    openProductDetails(indoorUnit.pim);
                }
            });
        }
    }

    /**
     * Builds the furnace row like the other unit rows, into the furnace container. Unlike the
     * indoor row, productName is used without a null check.
     */
    private void addFurnaceUnit(final ItemSpecs furnaceUnit) {
        if (furnaceUnit != null) {
            furnaceUnit.imageUrl = "http://images.example/is/image/catalog/gmc_vsx140241_article_1463733130365_en_normal";
            LayoutInflater inflater = LayoutInflater.from(context);

            View productView = inflater.inflate(R.layout.product_ahri_info, null, false);

            TextView modelNumberText = productView.findViewById(R.id.tv_ahri_product_model_info);
            modelNumberText.setText(context.getResources().getString(R.string.product_details_mfr_number) + " " + furnaceUnit.itemNum);
            modelNumberText.setTypeface(RobotoTypefaces.getRegular(context));

            // Pricing
            final TextView priceView = productView.findViewById(R.id.tv_ahri_product_price);
            priceView.setTypeface(primaryTypeface);
            priceVisibleSubject.subscribe(new Action1() {
                @Override
                public void call(final Object response) {
                    onVisibilityChanged((boolean) response);
                }

                private void onVisibilityChanged(final boolean visible)
                {
                    priceView.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });

            // Icon Product
            furnaceIcon = productView.findViewById(R.id.iv_ahri_product_icon);

            TextView descriptionText = productView.findViewById(R.id.tv_ahri_product_description);
            descriptionText.setTypeface(RobotoTypefaces.getRegular(context));
            descriptionText.setText(furnaceUnit.productName.replace("&quot;", "\""));

            final TextView inventoryView = productView.findViewById(R.id.tv_ahri_product_inventory);
            inventoryView.setTypeface(typeface);
            furnaceUnit.partSubject.subscribe(new Action1() {
                @Override public void call(Object o) {
                    ItemAvailability entity = (ItemAvailability) o;
                    AvailabilityHelper.applyInventoryStatus(context, entity, inventoryView);
                }
            });

            furnaceUnit.modelSubject.subscribe(new Action1() {
                @Override public void call(Object o) {
                    PriceInfo price = (PriceInfo) o;
                    setPriceText(priceView, price);
                }
            });

            headerTitle = productView.findViewById(R.id.tv_ahri_items_match_header_title);
            Typeface regular = RobotoTypefaces.getRegular(context);
            headerTitle.setTypeface(regular);
            headerTitle.setText(context.getResources().getString(R.string.ahri_matchups_furnace_detail_header));

            LinearLayout pView = rootView.findViewById(R.id.ll_ahri_furnace_container);
            pView.addView(productView);

            productView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View itemView) {
                    openProductDetails(furnaceUnit.pim);
                }
            });
        }
    }

    /**
     * Adds the spec table card: a header whose link copies the certificate reference, then one
     * key/value row per entry from getProductDetailRows, in that map's order.
     */
    private void populateDetailsTable() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View detailsTableItem = inflater.inflate(R.layout.ahri_details_table, null, false);

        headerTitle = detailsTableItem.findViewById(R.id.tv_ahri_items_match_header_title);
        Typeface regular = RobotoTypefaces.getRegular(context);
        headerTitle.setTypeface(regular);
        headerTitle.setText(context.getResources().getString(R.string.ahri_details_table_header));

        detailsTableLink = detailsTableItem.findViewById(R.id.tv_ahri_items_match_header_title_link);
        detailsTableLink.setVisibility(View.VISIBLE);
        detailsTableLink.setOnClickListener(copyCertificateListener);

        LinearLayout pView = rootView.findViewById(R.id.ll_ahri_details_vertical_stackview_container);
        pView.addView(detailsTableItem);

        // getProductDetailRows returns a LinkedHashMap, so the rows appear in the order its checks
        // insert them.
        LinkedHashMap<String, String> stringStringMap = getProductDetailRows(product);
        for(Map.Entry<String, String> entry : stringStringMap.entrySet()) {
            String key = entry.getKey();
            // This lookup returns the same value as entry.getValue(), since the key came from this
            // map.
            String value = stringStringMap.get(key);

            View row = inflater.inflate(R.layout.ahri_product_detail_table_row, null, false);

            TextView tvKey = row.findViewById(R.id.tv_ahri_detail_table_row_key);
            tvKey.setText(key);

            TextView tvValue = row.findViewById(R.id.tv_ahri_detail_table_row_value);
            tvValue.setText(value);

            // The row container is looked up again on each pass, but it is always the same view
            // inside detailsTableItem.
            LinearLayout mRow = detailsTableItem.findViewById(R.id.ll_ahri_product_detail_stackview_container);
            mRow.addView(row);
        }
    }

    /**
     * Adds a required components card only when the indoor model names accessories. Each row shows
     * an accessory code and its description.
     */
    private void populateRequiredComponents() {
        LinkedHashMap<String, String> stringStringMap = getAccessoryDetails(product.indoorUnitModel);
        if (stringStringMap.size() > 0) {
            LayoutInflater inflater = LayoutInflater.from(context);
            View detailsTableItem = inflater.inflate(R.layout.ahri_details_table, null, false);

            headerTitle = detailsTableItem.findViewById(R.id.tv_ahri_items_match_header_title);
            Typeface regular = RobotoTypefaces.getRegular(context);
            headerTitle.setTypeface(regular);
            headerTitle.setText(context.getResources().getString(R.string.required_components));

            LinearLayout pView = rootView.findViewById(R.id.ll_ahri_outdoor_container);
            // Index 0 places the card first in the outdoor container, above the outdoor row that
            // populateDetails added earlier.
            pView.addView(detailsTableItem, 0);

            for (Map.Entry<String, String> entry : stringStringMap.entrySet()) {
                String key = entry.getKey();
                String value = stringStringMap.get(key);

                View row = inflater.inflate(R.layout.ahri_product_detail_table_row, null, false);

                TextView tvKey = row.findViewById(R.id.tv_ahri_detail_table_row_key);
                tvKey.setText(key);

                TextView tvValue = row.findViewById(R.id.tv_ahri_detail_table_row_value);
                tvValue.setText(value);

                LinearLayout mRow = detailsTableItem.findViewById(R.id.ll_ahri_product_detail_stackview_container);
                mRow.addView(row);
            }
        }
    }

    /**
     * Returns an empty map for null, with no product_id. Unit models take qty from the trimmed
     * quantity field and their pim as product_id. A ProductItem takes qty "1" and its productId.
     * Any other type gets product_id "" and no qty. region_code is added only in the CE region.
     */
    private HashMap<String, String> buildCartItem(Object addition) {
        HashMap<String, String> cartItem = new HashMap<>();
        if (addition == null) {
            return cartItem;
        }
        String qty = quantityField.getText().toString().trim();
        String productId = "";
        if (addition instanceof ProductDetails) {
            ProductDetails item = (ProductDetails)addition;
            productId = item.pim;
            cartItem.put("qty", qty);
        } else if (addition instanceof ProductDetailsAirflow) {
            ProductDetailsAirflow item = (ProductDetailsAirflow) addition;
            productId = item.pim;
            cartItem.put("qty", qty);
        } else if (addition instanceof ItemSpecs) {
            ItemSpecs item = (ItemSpecs) addition;
            productId = item.pim;
            cartItem.put("qty", qty);
        } else if (addition instanceof ProductItem) {
            ProductItem item = (ProductItem) addition;
            productId = item.productId;
            cartItem.put("qty", "1");
        }

        cartItem.put("product_id", productId);

        // AppConfig.region is compared with the enum's string form, so a null AppConfig.region
        // would throw here.
        if (AppConfig.region.equals(Region.CE.toString())) {
            String regionCode = accountManager.getRegionCode(true);
            cartItem.put("region_code", regionCode);
        }
        return cartItem;
    }

    private LinkedHashMap<String, String> getAccessoryDetails(String indoorUnitModel)
    {
        LinkedHashMap<String, String> accessories = new LinkedHashMap<>();
        List<String> accessoriesMatrix = Arrays.asList(getResources().getStringArray(R.array.ahriAccessories));
        for(String row : accessoriesMatrix) {
            // Each resource row is "code,description", and only the first two comma-separated
            // fields are used. A row with no comma makes comma[1] throw
            // ArrayIndexOutOfBoundsException.
            String[] comma = row.split(",");
            accessories.put(comma[0], comma[1]);
        }
        LinkedHashMap<String, String> accesoriesRequired = new LinkedHashMap<>();
        // The check reads product.indoorUnitModel while the split uses the parameter. The only
        // call passes product.indoorUnitModel, so both are the same string.
        if (product != null
                && product.indoorUnitModel != null
                && product.indoorUnitModel.contains("+")) {
            String[] accessoiesRequiredString = indoorUnitModel.split("\\+");
            // Index 0 is the base model and is skipped; every later '+' part is an accessory code.
            // For example, "M1+K1+K2" gives K1 and K2, each mapped to its description, or to "" if
            // the code is not in the resource table.
            for (int i=1; i <accessoiesRequiredString.length; i++) {
                String value = "";
                if (accessories.containsKey(accessoiesRequiredString[i])) {
                    value = accessories.get(accessoiesRequiredString[i]);
                }
                accesoriesRequired.put(accessoiesRequiredString[i], value);
            }
        }
        return accesoriesRequired;
    }

    /**
     * Builds display rows from the fields that are set. Text fields must be non-null and
     * non-empty; numeric fields only non-null, and are shown with String.valueOf. Each key is the
     * label looked up in the resource array by field key, and insertion order sets the display
     * order.
     */
    private LinkedHashMap<String, String> getProductDetailRows(final ProductDetail product)
    {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        LinkedHashMap<String, String> stringStringMap = new LinkedHashMap<>();
        List<String> detailsMatrix = Arrays.asList(getResources().getStringArray(R.array.ahriDetailsTable));
        for(String row : detailsMatrix) {
            // Same "key,label" row format as the accessories array. A field key missing from the
            // array gives a null label, and a LinkedHashMap keeps only one null key.
            String[] comma = row.split(",");
            stringStringMap.put(comma[0], comma[1]);
        }

        if (product.outdoorUnitManufactured != null && !product.outdoorUnitManufactured.equals("")) {
            result.put(stringStringMap.get("outdoorUnitManufactured"), product.outdoorUnitManufactured.replace("&amp;", "\""));
        }

        if (product.outdoorUnitModel != null && !product.outdoorUnitModel.equals("")) {
            result.put(stringStringMap.get("outdoorUnitModel"), product.outdoorUnitModel.replace("&amp;", "\""));
        }

        if (product.indoorUnitManufactured != null && !product.indoorUnitManufactured.equals("")) {
            result.put(stringStringMap.get("indoorUnitManufactured"), product.indoorUnitManufactured.replace("&amp;", "\""));
        }

        if (product.indoorUnitModel != null && !product.indoorUnitModel.equals("")) {
            result.put(stringStringMap.get("indoorUnitModel"), product.indoorUnitModel.replace("&amp;", "\""));
        }
        if (product.indoorAirQuantity != null) {
            result.put(stringStringMap.get("indorAirQuantity"), String.valueOf(product.indoorAirQuantity));
        }

        if (product.indoorAirQuantity2 != null) {
            result.put(stringStringMap.get("indorAirQuantity2"), String.valueOf(product.indoorAirQuantity2));
        }

        if (product.indoorAirQuantity3 != null) {
            result.put(stringStringMap.get("indorAirQuantity3"), String.valueOf(product.indoorAirQuantity3));
        }

        if (product.capacity != null) {
            result.put(stringStringMap.get("capacity"), String.valueOf(product.capacity));
        }

        if (product.eer != null) {
            result.put(stringStringMap.get("eer"), String.valueOf(product.eer));
        }

        if (product.seer != null) {
            result.put(stringStringMap.get("seer"), String.valueOf(product.seer));
        }

        if (product.ieer != null) {
            result.put(stringStringMap.get("ieer"), String.valueOf(product.ieer));
        }

        if (product.hspf != null) {
            result.put(stringStringMap.get("hspf"), String.valueOf(product.hspf));
        }

        if (product.phase != null) {
            result.put(stringStringMap.get("phase"), String.valueOf(product.phase));
        }

        if (product.refrigerant != null && !product.refrigerant.equals("")) {
            result.put(stringStringMap.get("refrigerant"), String.valueOf(product.refrigerant.replace("&amp;", "\"")));
        }

        if (product.ahriType != null && !product.ahriType.equals("")) {
            result.put(stringStringMap.get("ahriType"), String.valueOf(product.ahriType));
        }

        if (product.hsvtc != null && !product.hsvtc.equals("")) {
            result.put(stringStringMap.get("hstvc"), String.valueOf(product.hsvtc));
        }

        if (product.estNationalCoolingCost != null) {
            result.put(stringStringMap.get("estNationalCoolingCost"), String.valueOf(product.estNationalCoolingCost));
        }

        if (product.coolingCost != null) {
            result.put(stringStringMap.get("coolingCost"), String.valueOf(product.coolingCost));
        }

        if (product.heatingCost != null) {
            result.put(stringStringMap.get("heatingCost"), String.valueOf(product.heatingCost));
        }

        if (product.eligibleForFederalTaxCredit != null && !product.eligibleForFederalTaxCredit.equals("")) {
            result.put(stringStringMap.get("elegibleForFederalTaxCredit"), String.valueOf(product.eligibleForFederalTaxCredit.replace("&amp;", "\"")));
        }

        if (product.brandName != null && !product.brandName.equals("")) {
            result.put(stringStringMap.get("brandName"), String.valueOf(product.brandName.replace("&amp;", "\"")));
        }

        if (product.seriesName != null && !product.seriesName.equals("")) {
            result.put(stringStringMap.get("seriesName"), String.valueOf(product.seriesName.replace("&amp;", "\"")));
        }

        if (product.furnaceModel != null && !product.furnaceModel.equals("")) {
            result.put(stringStringMap.get("furnaceModel"), String.valueOf(product.furnaceModel.replace("&amp;", "\"")));
        }

        if (product.furnaceManufactured != null && !product.furnaceManufactured.equals("")) {
            result.put(stringStringMap.get("furnaceManufactured"), String.valueOf(product.furnaceManufactured.replace("&amp;", "\"")));
        }

        if (product.modelNumber != null && !product.modelNumber.equals("")) {
            result.put(stringStringMap.get("modelNumber"), String.valueOf(product.modelNumber.replace("&amp;", "\"")));
        }

        if (product.fuelType != null && !product.fuelType.equals("")) {
            result.put(stringStringMap.get("fuelType"), String.valueOf(product.fuelType.replace("&amp;", "\"")));
        }

        if (product.configuration != null && !product.configuration.equals("")) {
            result.put(stringStringMap.get("configuration"), String.valueOf(product.configuration.replace("&amp;", "\"")));
        }

        if (product.furnaceType != null && !product.furnaceType.equals("")) {
            result.put(stringStringMap.get("furnaceType"), String.valueOf(product.furnaceType.replace("&amp;", "\"")));
        }

        if (product.inputRating != null) {
            result.put(stringStringMap.get("inputRating"), String.valueOf(product.inputRating));
        }

        if (product.outputHeatingCapacity != null) {
            result.put(stringStringMap.get("outputHeatingCapacity"), String.valueOf(product.outputHeatingCapacity));
        }

        if (product.afue != null) {
            result.put(stringStringMap.get("afue"), String.valueOf(product.afue));
        }

        if (product.ef != null) {
            result.put(stringStringMap.get("ef"), String.valueOf(product.ef));
        }

        if (product.eaeRating != null) {
            result.put(stringStringMap.get("eae"), String.valueOf(product.eaeRating));
        }

        if (product.peRating != null) {
            result.put(stringStringMap.get("pe"), String.valueOf(product.peRating));
        }

        if (product.electricallyCommutatedMotor != null && !product.electricallyCommutatedMotor.equals("")) {
            result.put(stringStringMap.get("electricallyCommutatedMotor"), String.valueOf(product.electricallyCommutatedMotor.replace("&amp;", "\"")));
        }

        // This repeats the earlier tax-credit put with the same label. A LinkedHashMap put on an
        // existing key replaces the value but keeps the entry in its first position, so the table
        // shows it once.
        if (product.eligibleForFederalTaxCredit != null && !product.eligibleForFederalTaxCredit.equals("")) {
            result.put(stringStringMap.get("elegibleForFederalTaxCredit"), String.valueOf(product.eligibleForFederalTaxCredit.replace("&amp;", "\"")));
        }

        if (product.ahriCertifiedRef != null) {
            result.put(stringStringMap.get("ahriCertifiedRef"), String.valueOf(product.ahriCertifiedRef));
        }

        return result;
    }

    /**
     * The availability link is always hidden. true shows the branch and nearby stock rows and
     * hides the set-branch suggestion; false does the reverse.
     */
    private void setStockSectionVisible(boolean visible) {
        View availabilityLink = stockContainer.findViewById(R.id.tv_product_details_stock_view_availability_link);
        availabilityLink.setVisibility(View.GONE);
        if (!visible) {
            stockBranchDetails.setVisibility(View.GONE);
            stockNearbyDetails.setVisibility(View.GONE);
            setBranchSuggestionContainer.setVisibility(View.VISIBLE);
        } else {
            stockBranchDetails.setVisibility(View.VISIBLE);
            stockNearbyDetails.setVisibility(View.VISIBLE);
            setBranchSuggestionContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the product details activity from the held context, passing pim under the
     * productDetailsHeilerNum extra.
     */
    private void openProductDetails(String pim) {
        Intent detailsIntent = new Intent(context, ProductDetailsFragmentActivity.class);
        detailsIntent.putExtra("productDetailsHeilerNum", pim);
        detailsIntent.putExtra("currentFragment", "productDetails");
        context.startActivity(detailsIntent);
    }

    /**
     * Hands each availability entry to the unit model registered under its item id.
     */
    private void applyStockUpdate(AvailabilityResponse stockResult) {
        for (int i = 0; i < stockResult.availabilities.size(); i++) {
            // Related items are requested in the same stock call but have no entry in
            // productsById.
            ItemSelection s = productsById.get(stockResult.availabilities.get(i).itemId);
            // Related items are requested too but have no unit entry
            if (s != null) {
                s.setModel(stockResult.availabilities.get(i));
            }
        }
    }

    /**
     * Prices for registered units go to their models through setPart. Any other price is matched
     * to related items by item id and written into their notes as formatted currency, and the
     * adapter is then refreshed. For example, a related item priced 30 gets notes equal to
     * formatCurrency(30.0).
     */
    private void applyPriceUpdates(PriceResponse result) {
        for (int i = 0; i < result.prices.size(); i++) {
            PriceInfo p = result.prices.get(i);
            ItemSelection s = productsById.get(p.itemId);
            if (s != null) {
                s.setPart(p);
            } else {
                for (int j = 0; j < product.relatedItems.size(); j++) {
                    if (p.itemId.equals(product.relatedItems.get(j).itemId)) {
                        double price = Double.valueOf(p.price);
                        product.relatedItems.get(j).notes = AppUtils.formatCurrency(price);
                    }
                }
            }
        }
        productAdapter.notifyDataSetChanged();
    }

    // region Stock and pricing
    private Subscription stockSubscription;
    /**
     * Together with stockSubscription above, the pricing result and error listeners from
     * loadBranchPrices. Both are released after the first result or error.
     */
    private Subscription errorSubscription;
    /**
     * The last stock result. updateStockBranch reads its availabilities.
     */
    private AvailabilityResponse stockResult;
    /**
     * The last price result. loadBranchPrices re-emits it when called with no ids.
     */
    private PriceResponse priceResult;
    /**
     * Requests stock at the user's branch for the given ids, filtered to the AVAILABLE status. The
     * result sets up the stock section, clears pendingInitialLoad and pushes availability to the
     * unit models; an error is shown as a toast. Both listeners are one-shot.
     */
    private void loadStockAvailability(String[] products) {
        // New subjects replace the repository's old ones before subscribing, so listeners from an
        // earlier request never see this result. Subscribing before the request means a result
        // emitted during requestProductInventory still reaches them, since a PublishSubject does
        // not replay.
        productRepository.inventoryErrorSubject = rx.subjects.PublishSubject.create();
        productRepository.inventorySubject = rx.subjects.PublishSubject.create();

        stockSubscriptionRef = productRepository.inventorySubject.subscribe(new Action1() {
            @Override
            public void call(final Object response) {
                onStockLoaded((AvailabilityResponse) response);
            }

            private void onStockLoaded(final AvailabilityResponse result) {
                // The listener removes itself first, so only the first stock result is applied.
                stockSubscriptionRef.unsubscribe();
                stockResult = result;
                updateStockBranch();
                // Clearing the flag here stops checkAllLoadsComplete from requesting again until
                // onActivityResult sets it.
                pendingInitialLoad = false;
                applyStockUpdate(stockResult);
            }
        });

        errorSubscriptionRef = productRepository.inventoryErrorSubject.subscribe(new Action1() {
            @Override
            public void call(final Object response) {
                onStockError((Throwable) response);
            }

            private void onStockError(final Throwable error) {
                errorSubscriptionRef.unsubscribe();
                Toast.makeText(context, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // Only the AVAILABLE status is requested.
        String[] statuses = new String[1];
        statuses[0] = StockStatus.AVAILABLE.toString();
        // With no ids, no request is sent and pendingInitialLoad stays set.
        if (products.length > 0) {
            Location location = AppServiceLocator.getInstance().getAppSettings(getActivity()).getLastLocation();
            String[] branches = {(String) AppServiceLocator.getInstance().getCartService(context).getBranchSettings().get("my_branch_id")};

            productRepository.requestProductInventory(location, branches, products, statuses, false, true);
        }
    }

    /**
     * Replaces the pricing subjects, subscribes one-shot listeners, and then requests prices for
     * the given ids at the user's branch. A result updates the page total, the unit models and the
     * related item notes. With no ids, the cached priceResult is re-emitted instead, if there is
     * one.
     */
    private void loadBranchPrices(String[] products, long accountNumber) {
        productRepository.pricingSubject = rx.subjects.PublishSubject.create();
        productRepository.pricingErrorSubject = rx.subjects.PublishSubject.create();

        stockSubscription = productRepository.pricingSubject
                .subscribe(new Action1() {
                    @Override
                    public void call(final Object response) {
                        onPricesLoaded((PriceResponse) response);
                    }

                    private void onPricesLoaded(final PriceResponse result) {
                        priceResult = result;

                        updatePrices(priceResult);

                        applyPriceUpdates(result);

                        // Both listeners are released after the first result, so later emissions
                        // on these subjects are ignored until the next call.
                        errorSubscription.unsubscribe();
                        stockSubscription.unsubscribe();
                    }
                });

        errorSubscription = productRepository.pricingErrorSubject
                .subscribe(new Action1() {
                    @Override
                    public void call(final Object response) {
                        onPricesError((Throwable) response);
                    }

                    private void onPricesError(final Throwable error) {
                        errorSubscription.unsubscribe();
                        stockSubscription.unsubscribe();
                    }
                });

        BranchInformationController cartService = AppServiceLocator.getInstance().getCartService(context);
        String branchId = (String) cartService.getBranchSettings().get("my_branch_id");

        if (products.length > 0) {
            productRepository.requestProductPricing(branchId, products, accountNumber);
        } else {
            // The subject is emitted on directly, so the listeners subscribed above receive the
            // cached result at once, without a network call.
            if (priceResult != null) {
                productRepository.pricingSubject.onNext(priceResult);
            }
        }
    }

    /**
     * Makes the stock section visible. Without a branch it shows the set-branch suggestion and
     * makes it open the branch change screen. With a branch it shows the branch and nearby rows,
     * which AvailabilityHelper fills from stockResult with the branch name, and shows the location
     * row.
     */
    private void updateStockBranch() {
        stockContainer.setVisibility(View.VISIBLE);

        String locationName = branchManager.getBranchName();
        // This branch check needs stockResult to be set, which holds because updateStockBranch is
        // only called from the stock result listener, after stockResult is assigned.
        if (!branchManager.hasBranch()) {
            setStockSectionVisible(false);
            setBranchSuggestionContainer.setOnClickListener(branchChangeListener);
        } else {
            // Show branch and nearby details
            setStockSectionVisible(true);

            // Apply Helper Logic
            AvailabilityHelper.applyAvailability(context, null, stockResult.availabilities, stockBranchInOutText, stockNearbyText, locationName);

            stockLocationContainer.setVisibility(View.VISIBLE);
        }
    }
    // endregion

    @Override
    protected int getLayoutId() {
        // The layout that onCreateView inflates; every view id bound there must exist in it.
        return R.layout.product_ahri_details;
    }
}
