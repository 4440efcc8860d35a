/*
 * Shows one product's detail page, filling its views from the product response and keeping stock,
 * pricing and a short list of associated products up to date through the subjects that
 * ProductDetailsController exposes. On resume, refreshProductData subscribes to pricing and sends
 * a pricing request, then loadAssociatedProducts subscribes to associated products and requests
 * them. When the associated products arrive and a branch is set, the inventory handlers are
 * subscribed and inventory is requested for the product and all its associated items. That
 * response flows through processAvailability into availabilityMap and itemAvailability, then into
 * updateInventoryDisplay and showAssociatedProducts. User actions are not handled here; they go to
 * the host as emissions on the public PublishSubjects. onPause releases every handle, and product
 * must be assigned before onCreateView runs.
 */
package com.es.CEdev.fragments.availability;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.BranchInformationActivity;
import com.es.CEdev.activities.ProductDetailsFragmentActivity;
import com.es.CEdev.activities.WebViewActivity;
import com.es.CEdev.adapters.ProductInfoAdapter;
import com.es.CEdev.adapters.TextSpinnerAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.controller.BranchInformationController;
import com.es.CEdev.controller.ContractorAssistController;
import com.es.CEdev.controller.ProductDetailsController;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.enums.LogLevel;
import com.es.CEdev.enums.Region;
import com.es.CEdev.enums.StockStatus;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.models.product2.ProductItem;
import com.es.CEdev.models.product.ValuePair;
import com.es.CEdev.models.product.availability.AvailabilityResponse;
import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.product.detail.ProductAttribute;
import com.es.CEdev.models.product.detail.ProductDetailResponse;
import com.es.CEdev.models.product.pricing.PriceInfo;
import com.es.CEdev.models.product.pricing.PriceResponse;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.BrandHelper;
import com.es.CEdev.utils.DefaultProductDescriber;
import com.es.CEdev.utils.RobotoTypefaces;

import rx.Subscription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public class ProductDetailsFragment extends BaseFragment {
    private static LayoutInflater layoutInflater;

    /**
     * The last inventory response. findAvailability searches it when the availability link is
     * tapped, and requestInventory re-emits it on the controller's subject when given an empty id
     * list.
     */
    private AvailabilityResponse availabilityResponse;
    /**
     * The last pricing response, kept so that requestPricing can re-emit it on pricingSubject when
     * given an empty id list.
     */
    private PriceResponse priceResponse;
    /**
     * Starts as an empty object, not null, so updateInventoryDisplay and the pricing code can read
     * it before any response arrives.
     */
    public ItemAvailability itemAvailability = new ItemAvailability();
    /**
     * showSignedInPricing reads its price. processPricing replaces it only when the pricing
     * response holds an entry for this product's productId.
     */
    public PriceInfo priceInfo = new PriceInfo();
    /**
     * The add-to-cart handler reads this field's text as the quantity, trimmed but not parsed.
     * Only the Done action on the keyboard resets an empty or negative value.
     */
    public EditText quantityField;
    /**
     * Outbound event streams for the host. onCreate creates each one, and this class only ever
     * emits into them. This one carries the tapped View when a guest asks to sign in.
     */
    public rx.subjects.PublishSubject<Object> signInSubject;
    public rx.subjects.PublishSubject<Object> addToListSubject;
    /**
     * Carries a HashMap of cart parameters from buildCartParams. It is fed both by the add-to-cart
     * button and by a swipe on an associated product, which always uses quantity "1".
     */
    public rx.subjects.PublishSubject<Object> addToCartSubject;
    /**
     * Emits the tapped View from either the supersedes section or the supersedes link that
     * updateSupersedesLink shows when stock is zero.
     */
    public rx.subjects.PublishSubject<Object> supersedesSubject;
    public rx.subjects.PublishSubject<Object> specsSubject;
    /**
     * Carries the ItemAvailability that findAvailability returns for the current productId, which
     * is an empty object when nothing matches.
     */
    public rx.subjects.PublishSubject<Object> availabilitySubject;
    public rx.subjects.PublishSubject<Object> partsSubject;
    public rx.subjects.PublishSubject<Object> docsSubject;
    /**
     * Carries a params HashMap that always holds equipmentType and holds brand only when the
     * product has a Brand attribute.
     */
    public rx.subjects.PublishSubject<Object> ahriMatchupSubject;
    /**
     * Carries the heating search params: AFUE and output capacity min and max taken from the
     * spinners, plus equipmentType and an optional brand.
     */
    public rx.subjects.PublishSubject<Object> ahriHeatingSearchSubject;
    /**
     * Carries a ValuePair whose first is the full associated list and whose second is the
     * availabilityMap current at the moment of the tap.
     */
    public rx.subjects.PublishSubject<Object> associatedProductsSubject;
    /**
     * Must be set before onCreateView, because bindProductDetails reads it there.
     * bindProductDetails, loadInventoryForProduct and loadAssociatedProducts check it for null;
     * refreshProductData, processAvailability and processPricing call getData() on it directly.
     */
    public ProductDetailResponse product;
    /**
     * Looks up availability by productId, ignoring case, and returns the first match. When there
     * is no response or no match it returns a new empty ItemAvailability rather than null, so
     * availabilitySubject never receives null.
     */
    private ItemAvailability findAvailability(String str) {
        ItemAvailability emptyAvailability = new ItemAvailability();
        if (this.availabilityResponse != null && this.availabilityResponse.availabilities != null) {
            // A linear scan in response order, so if an id appears twice the earlier entry wins
            // here, while in availabilityMap the later one does.
            Iterator it = this.availabilityResponse.availabilities.iterator();
            while (it.hasNext()) {
                ItemAvailability next = (ItemAvailability) it.next();
                if (next.itemId.equalsIgnoreCase(str)) {
                    return next;
                }
            }
        }
        return emptyAvailability;
    }
    /**
     * Maps each itemId, exactly as the inventory response spells it, to its availability.
     * processAvailability swaps in a new instance, and adapters and ValuePairs hold whichever
     * instance existed when they were built.
     */
    private LinkedHashMap<String, ItemAvailability> availabilityMap = new LinkedHashMap<>();
    private Logger logger;
    private Context context;
    /**
     * Owns the pricing, inventory and associated-product subjects and the calls that request each
     * one. It is obtained from the locator's getOrderService.
     */
    private ProductDetailsController productDetailsController;

    /**
     * Answers hasBranch, getBranchName, getSavedBranchId and isBranchInfoEnabled. It is obtained
     * from the locator's getCartService.
     */
    private BranchInformationController branchController;
    /**
     * Assigned last in onCreate from getTokenService. It supplies login state, ecommerce
     * permission, cached customer info and the region code.
     */
    private UserController userController;
    private View rootView;
    /**
     * The host activity cast to ResponseListener. onResume sends it resolveColor and onPause sends
     * it onFailure, each with this fragment's tag.
     */
    private ResponseListener fragmentListener;
    /**
     * Set in onPause and never reset. onResume uses it to rebuild the associated list.
     */
    private boolean paused = false;
    /**
     * Opens the branch lookup in change-branch mode with request code 111. The change link uses
     * it, and so does the error container each time showErrorMessage runs. onActivityResult then
     * refreshes the page.
     */
    private View.OnClickListener branchLookupClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(ProductDetailsFragment.this.getActivity(), BranchInformationActivity.class);
            intent.putExtra("currentFragment", "branchLookup");
            intent.putExtra("branchLookupModeKey", "branchLookupChangeBranch");
            intent.putExtra("closeOnResultKey", true);
            ProductDetailsFragment.this.startActivityForResult(intent, 111);
        }
    };
    /**
     * The foreground drawable of this frame is used as a dim overlay. Its alpha is 0 normally and
     * 120 while the expanded image popup is open.
     */
    private FrameLayout pageFrame;
    private ScrollView pageScrollView;
    private LinearLayout pageContainer;
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    private LinearLayout headerContainer;
    private LinearLayout itemIdentificationContainer;
    private TextView itemIdentificationCount;
    private TextView itemIdentificationNumber;
    private TextView itemIdentificationMfr;
    private LinearLayout headerLayout;
    private TextView headerTitle;
    private ImageView headerRightImage;
    private ImageView headerRightImageZoom;
    private LinearLayout pricingContainer;
    private ImageView pricingLogo;
    private TextView pricingText;
    private LinearLayout quantityContainer;
    private TextView quantityTitle;
    /**
     * Holds seven callout TextViews. showAhriCallouts fills at most six of them.
     */
    private ConstraintLayout calloutsContainer;
    private TextView callout1;
    private TextView callout2;
    private TextView callout3;
    private TextView callout4;
    private TextView callout5;
    private TextView callout6;
    private TextView callout7;
    /**
     * Root of the stock section. setStockVisibility toggles it along with its rows, and
     * inventoryAction shows it after every inventory response.
     */
    private LinearLayout stockContainer;
    private LinearLayout stockLocation;
    private ImageView stockLocationIcon;
    private TextView stockLocationText;
    private TextView viewAvailabilityLink;
    private TextView changeBranchLink;
    
    private LinearLayout stockBranchDetails;
    private TextView stockBranchCount;
    private TextView stockBranchInOutText;
    private TextView stockBranchText;
    
    private LinearLayout stockNearbyDetails;
    private TextView stockNearbyCount;
    private TextView stockNearbyText;
    
    /**
     * Row holding the supersedes and contact links. showInStockCount and showNearbyCount hide it,
     * and updateSupersedesLink shows it again only when total stock is 0.
     */
    private LinearLayout optionLinks;
    private TextView supersedesLink;
    private TextView contactUsLink;

    private Button addToListButton;
    private Button addToCartButton;
    
    private LinearLayout supersedesContainer;
    private ImageView supersedesIcon;
    private TextView supersedesTitle;
    private ImageView supersedesChevron;
    
    private LinearLayout specsContainer;
    private ImageView specsIcon;
    private TextView specsTitle;
    private ImageView specsChevron;
    
    private LinearLayout partsContainer;
    private ImageView partsIcon;
    private TextView partsTitle;
    private ImageView partsChevron;
    
    private LinearLayout docsContainer;
    private ImageView docsIcon;
    private TextView docsTitle;
    private ImageView docsChevron;
    
    private LinearLayout ahriContainer1;
    private LinearLayout ahriContainer2;
    private TextView ahriTitle;
    private TextView ahriTitle2;
    
    private LinearLayout descriptionContainer;
    private TextView descriptionTitle;
    private WebView descriptionWebView;
    
    /**
     * A hidden WebView with JavaScript on. After each page loads, webViewClient runs a script that
     * passes the page's HTML to htmlViewer.
     */
    public WebView hiddenWebView;
    /**
     * Registered under the name HtmlViewer, so page script can call its showHtml method.
     */
    public JavascriptBridge htmlViewer;
    
    /**
     * Both shouldOverrideUrlLoading overloads return false, so the WebView loads every navigation
     * itself instead of passing it on to another app.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Deprecated
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }
        
        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return false;
        }
        
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
        
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            ProductDetailsFragment.this.logger.log("ProductDetailsFragment", 'd', "This is our Url after page loaded: " + url);
            // Hands the loaded page's HTML to the JavaScript bridge.
            ProductDetailsFragment.this.hiddenWebView.loadUrl("javascript:HtmlViewer.showHtml('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
            // INVISIBLE rather than GONE, so the hidden WebView keeps its place in the layout
            // after each load.
            ProductDetailsFragment.this.hiddenWebView.setVisibility(View.INVISIBLE);
        }
    };
    private TextView errorMessageText;
    private ImageButton errorMessageButton;
    private ImageView errorMessageIcon;
    private LinearLayout setBranchSuggestionContainer;
    private TextView setBranchLink;
    private TextView setBranchEndText;
    private LinearLayout addButtonsContainer;
    private LinearLayout linearListContainer;
    /**
     * Null until the first associated-products response arrives. It then holds that result, or an
     * empty list if the request failed. onResume, buildAssociatedIds and the header "all" link
     * read it.
     */
    private List<ProductItem> associatedProducts;
    /**
     * Created again on every showAssociatedProducts call. subscribeAssociatedAdapter reads its
     * selectSubject and swipeSubject.
     */
    public ProductInfoAdapter associatedAdapter;
    
    /**
     * Handles for the active subscriptions. Each subscribe call stores its handle here, and
     * unsubscribeInventory, unsubscribePricing and unsubscribeAll release them.
     */
    private Subscription inventorySubscription;
    private Subscription inventoryErrorSubscription;
    private Subscription pricingSubscription;
    private Subscription pricingErrorSubscription;
    private Subscription connectivitySubscription;
    private Subscription selectSubscription;
    private Subscription swipeSubscription;
    private Subscription associatedSubscription;
    private Subscription associatedErrorSubscription;
    
    private rx.functions.Action1<Object> inventoryAction = new rx.functions.Action1<Object>() {
        public void call(Object response) {
            // Hides the progress dialog that loadAssociatedProducts opened before its request.
            AppServiceLocator.getInstance().getMenuService(ProductDetailsFragment.this.getActivity()).hide();
            // Stores the response before processAvailability builds availabilityMap.
            // showAssociatedProducts comes after it so the new adapter gets the filled map.
            ProductDetailsFragment.this.availabilityResponse = (AvailabilityResponse) response;
            ProductDetailsFragment.this.processAvailability(ProductDetailsFragment.this.availabilityResponse);
            // Releases both inventory handles and clears the controller's inventory, so one
            // request is handled once.
            ProductDetailsFragment.this.unsubscribeInventory();
            ProductDetailsFragment.this.showAssociatedProducts(ProductDetailsFragment.this.associatedProducts);
            // Shown whether or not updateInventoryDisplay, which ran inside processAvailability,
            // hid the section for lack of a branch.
            ProductDetailsFragment.this.stockContainer.setVisibility(View.VISIBLE);
            UserType userType = UserType.GUEST;
            ProductDetailsFragment.this.branchController.isBranchInfoEnabled();
            // The overnight row appears as soon as any returned item, the associated products
            // included, is not available locally.
            for (ItemAvailability item : ProductDetailsFragment.this.availabilityResponse.availabilities) {
                if (!item.realtime) {
                    ((LinearLayout) ProductDetailsFragment.this.rootView.findViewById(R.id.availability_overnight)).setVisibility(View.VISIBLE);
                    break;
                }
            }
        }
    };
    /**
     * Handles a failed inventory request. It hides the dialog and logs the message, then shows the
     * yellow banner whose link runs errorRetryListener.
     */
    private rx.functions.Action1<Object> inventoryErrorAction = new rx.functions.Action1<Object>() {
        public void call(Object error) {
            AppServiceLocator.getInstance().getMenuService(ProductDetailsFragment.this.getActivity()).hide();
            Exception exception = (Exception) error;
            // The error object is cast to Exception, so the message that gets logged is that
            // exception's getMessage.
            ProductDetailsFragment.this.logger.log("ProductDetailsFragment", 'e', "InventoryFailureHandler: " + exception.getMessage());
            ProductDetailsFragment.this.showErrorWithLink(ProductDetailsFragment.this.context.getResources().getString(R.string.error_getting_inventory),
                    ProductDetailsFragment.this.context.getResources().getString(R.string.error_getting_inventory_retry),
                    ProductDetailsFragment.this.errorRetryListener);
        }
    };
    /**
     * Used when no branch is set. It opens the lookup with the branchLookupSettings extra and the
     * same request code 111, so onActivityResult handles it the same way as a branch change.
     */
    View.OnClickListener branchSetListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(ProductDetailsFragment.this.context, BranchInformationActivity.class);
            intent.putExtra("closeOnResultKey", true);
            intent.putExtra("currentFragment", "branchLookup");
            intent.putExtra("branchLookupSettings", 111);
            ProductDetailsFragment.this.startActivityForResult(intent, 111);
        }
    };
    private LinearLayout errorMessageContainer;
    /**
     * Hides the banner. It refreshes only when a branch is set and pricing is enabled; otherwise
     * the retry just dismisses.
     */
    View.OnClickListener errorRetryListener = new View.OnClickListener() {
        // The banner is hidden first, so a retry that does not refresh still dismisses it.
        public void onClick(View v) {
            ProductDetailsFragment.this.errorMessageContainer.setVisibility(View.GONE);
            if (ProductDetailsFragment.this.branchController.hasBranch() && ProductDetailsFragment.this.userController.isEcommerceAllowed()) {
                ProductDetailsFragment.this.refreshProductData();
            }
        }
    };
    /**
     * Stores the response, applies it, then releases the pricing handles and resets the
     * controller's pricing subjects, so each subscription handles a single response.
     */
    private rx.functions.Action1<Object> pricingAction = new rx.functions.Action1<Object>() {
        public void call(Object response) {
            ProductDetailsFragment.this.priceResponse = (PriceResponse) response;
            ProductDetailsFragment.this.processPricing(ProductDetailsFragment.this.priceResponse);
            ProductDetailsFragment.this.unsubscribePricing();
        }
    };
    /**
     * Only logs. The pricing views keep whatever state they had before.
     */
    private rx.functions.Action1<Object> pricingErrorAction = new rx.functions.Action1<Object>() {
        public void call(Object error) {
            Exception exception = (Exception) error;
            ProductDetailsFragment.this.logger.log("ProductDetailsFragment", 'e', "PricingFailureHandler: " + exception.getMessage());
        }
    };
    private LinearLayout prop65Container;
    
    class JavascriptBridge {
        private Context context;
        
        JavascriptBridge(Context context) {
            this.context = context;
        }
        
        @JavascriptInterface
        public void showHtml(String html) {
        }
    }
    
    /**
     * The host activity must implement ResponseListener, or the cast throws
     * ClassCastException. Each fragment gets its own set of subjects, created before onCreateView
     * binds the listeners that emit into them.
     */
    public void onCreate(Bundle savedInstanceState) {
        // context is taken from the host activity here. Every later lookup and resource call in
        // this class goes through it.
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        // Static field set again by each instance's onCreate and cleared in onDestroy.
        layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The logger comes from the locator's getAnalyticsService and is used for both debug and
        // error messages in this class.
        this.logger = AppServiceLocator.getInstance().getAnalyticsService(this.context);
        this.logger.log("ProductDetailsFragment", 'd', "ProductDetailsFragment created");
        this.productDetailsController = AppServiceLocator.getInstance().getOrderService(this.context);
        this.branchController = AppServiceLocator.getInstance().getCartService(this.context);
        this.regularTypeface = RobotoTypefaces.getRegular(this.getActivity());
        this.boldTypeface = RobotoTypefaces.getBold(this.getActivity());
        // Every outbound subject is new for each fragment instance, so the host must subscribe to
        // this instance's fields after onCreate.
        this.signInSubject = rx.subjects.PublishSubject.create();
        this.addToListSubject = rx.subjects.PublishSubject.create();
        this.addToCartSubject = rx.subjects.PublishSubject.create();
        this.supersedesSubject = rx.subjects.PublishSubject.create();
        this.specsSubject = rx.subjects.PublishSubject.create();
        this.availabilitySubject = rx.subjects.PublishSubject.create();
        this.partsSubject = rx.subjects.PublishSubject.create();
        this.docsSubject = rx.subjects.PublishSubject.create();
        this.ahriMatchupSubject = rx.subjects.PublishSubject.create();
        this.ahriHeatingSearchSubject = rx.subjects.PublishSubject.create();
        this.associatedProductsSubject = rx.subjects.PublishSubject.create();
        this.fragmentListener = (ResponseListener) this.getActivity();
        // Nothing in onCreate uses userController before this line. The listeners that read it run
        // only after the view exists.
        this.userController = AppServiceLocator.getInstance().getTokenService(this.context);
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates R.layout.product_details, as returned by getLayoutId, without attaching it to
        // the container; the fragment system adds it later.
        this.rootView = inflater.inflate(this.getLayoutId(), container, false);
        this.pageFrame = this.rootView.findViewById(R.id.fl_product_details_page_frame);
        // The layout's frame must define a foreground drawable. Setting its alpha to 0 makes it
        // fully transparent until showExpandedImage dims it.
        Drawable overlay = this.pageFrame.getForeground();
        overlay.setAlpha(0);
        // The touch listener clears any leftover dim and returns false, so the touch still reaches
        // the page.
        this.pageFrame.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                ProductDetailsFragment.this.pageFrame.getForeground().setAlpha(0);
                return false;
            }
        });
        this.hiddenWebView = (WebView) this.rootView.findViewById(R.id.wv_hidden_webview);
        // JavaScript must be on for the script that onPageFinished loads to run.
        this.hiddenWebView.getSettings().setJavaScriptEnabled(true);
        this.hiddenWebView.setWebViewClient(this.webViewClient);
        this.htmlViewer = new JavascriptBridge(this.context);
        // The name "HtmlViewer" must match the object the script in onPageFinished calls.
        this.hiddenWebView.addJavascriptInterface(this.htmlViewer, "HtmlViewer");
        this.pageScrollView = this.rootView.findViewById(R.id.sv_product_details_page_container);
        this.pageContainer = this.rootView.findViewById(R.id.ll_product_details_page_container);
        this.headerContainer = this.rootView.findViewById(R.id.ll_product_details_header_container);
        this.itemIdentificationContainer = this.rootView.findViewById(R.id.ll_product_details_item_identification);
        // These visibility settings are only the starting state. bindProductDetails and the
        // pricing methods change them once data is bound.
        this.itemIdentificationContainer.setVisibility(View.VISIBLE);
        this.itemIdentificationCount = this.rootView.findViewById(R.id.tv_product_details_item_identification_count);
        this.itemIdentificationNumber = this.rootView.findViewById(R.id.tv_product_details_item_identification_number);
        this.itemIdentificationMfr = this.rootView.findViewById(R.id.tv_product_details_item_identification_mfr);
        this.headerLayout = this.rootView.findViewById(R.id.ll_product_details_header);
        this.headerTitle = this.rootView.findViewById(R.id.tv_product_details_header_title);
        this.headerRightImage = this.rootView.findViewById(R.id.iv_product_details_header_right_image);
        this.headerRightImageZoom = this.rootView.findViewById(R.id.iv_product_details_header_right_image_zoom);
        this.headerRightImageZoom.setVisibility(View.VISIBLE);
        this.pricingContainer = this.rootView.findViewById(R.id.ll_product_details_pricing);
        this.pricingContainer.setVisibility(View.VISIBLE);
        this.pricingLogo = this.rootView.findViewById(R.id.iv_product_details_pricing_logo);
        this.pricingText = this.rootView.findViewById(R.id.tv_product_details_pricing_text);
        // The price text starts hidden. showSignedInPricing or showSignedOutPricing, called from
        // bindProductDetails, makes it visible again.
        this.pricingText.setVisibility(View.GONE);
        this.quantityContainer = this.rootView.findViewById(R.id.ll_quantity_field_container);
        this.quantityTitle = this.rootView.findViewById(R.id.tv_quantity_title);
        this.quantityField = this.rootView.findViewById(R.id.et_quantity_field);
        this.calloutsContainer = this.rootView.findViewById(R.id.cl_product_details_callouts);
        this.callout1 = this.rootView.findViewById(R.id.product_details_callout1);
        this.callout2 = this.rootView.findViewById(R.id.product_details_callout2);
        this.callout3 = this.rootView.findViewById(R.id.product_details_callout3);
        this.callout4 = this.rootView.findViewById(R.id.product_details_callout4);
        this.callout5 = this.rootView.findViewById(R.id.product_details_callout5);
        this.callout6 = this.rootView.findViewById(R.id.product_details_callout6);
        this.callout7 = this.rootView.findViewById(R.id.product_details_callout7);
        this.stockContainer = this.rootView.findViewById(R.id.ll_product_details_stock_container);
        this.stockLocation = this.rootView.findViewById(R.id.ll_product_details_stock_location);
        this.stockLocationIcon = this.rootView.findViewById(R.id.iv_product_details_stock_location_icon);
        this.stockLocationText = this.rootView.findViewById(R.id.tv_product_details_stock_location_text);
        this.changeBranchLink = this.rootView.findViewById(R.id.tv_product_details_stock_view_change_branch);
        this.viewAvailabilityLink = this.rootView.findViewById(R.id.tv_product_details_stock_view_availability_link);
        this.stockBranchDetails = this.rootView.findViewById(R.id.ll_product_details_stock_branch_details);
        this.stockBranchCount = this.rootView.findViewById(R.id.tv_product_details_stock_branch_count);
        this.stockBranchInOutText = this.rootView.findViewById(R.id.tv_product_details_stock_branch_in_out_text);
        this.stockBranchText = this.rootView.findViewById(R.id.tv_product_details_stock_branch_text);
        this.stockNearbyDetails = this.rootView.findViewById(R.id.ll_product_details_stock_nearby_details);
        this.stockNearbyCount = this.rootView.findViewById(R.id.tv_product_details_stock_nearby_count);
        this.stockNearbyText = this.rootView.findViewById(R.id.tv_product_details_stock_nearby_text);
        this.optionLinks = this.rootView.findViewById(R.id.ll_product_details_option_links);
        this.supersedesLink = this.rootView.findViewById(R.id.tv_product_details_view_supersedes);
        this.contactUsLink = this.rootView.findViewById(R.id.tv_product_details_contact_us);
        this.setBranchSuggestionContainer = this.rootView.findViewById(R.id.ll_product_detail_stock_set_branch_suggestion_container);
        this.setBranchLink = this.rootView.findViewById(R.id.tv_product_detail_stock_set_branch_link);
        this.setBranchEndText = this.rootView.findViewById(R.id.tv_product_detail_stock_set_branch_end_text);
        this.setBranchSuggestionContainer.setVisibility(View.GONE);
        this.addButtonsContainer = this.rootView.findViewById(R.id.ll_add_buttons_container);
        this.addToListButton = this.rootView.findViewById(R.id.btn_add_to_list_button);
        this.addToListButton.setVisibility(View.GONE);
        this.addToCartButton = this.rootView.findViewById(R.id.btn_add_to_chart_button);
        this.linearListContainer = this.rootView.findViewById(R.id.ll_product_details_linear_list_container);
        this.supersedesContainer = this.rootView.findViewById(R.id.ll_supersedes_linear_container);
        this.supersedesIcon = this.rootView.findViewById(R.id.iv_supersedes_icon);
        this.supersedesTitle = this.rootView.findViewById(R.id.tv_supersedes_title);
        this.supersedesChevron = this.rootView.findViewById(R.id.iv_supersedes_chevron);
        this.specsContainer = this.rootView.findViewById(R.id.ll_specs_linear_container);
        this.specsIcon = this.rootView.findViewById(R.id.iv_specs_icon);
        this.specsTitle = this.rootView.findViewById(R.id.tv_specs_title);
        this.specsChevron = this.rootView.findViewById(R.id.iv_specs_chevron);
        this.partsContainer = this.rootView.findViewById(R.id.ll_parts_linear_container);
        this.partsIcon = this.rootView.findViewById(R.id.iv_parts_icon);
        this.partsTitle = this.rootView.findViewById(R.id.tv_parts_title);
        this.partsChevron = this.rootView.findViewById(R.id.iv_parts_chevron);
        this.docsContainer = this.rootView.findViewById(R.id.ll_docs_linear_container);
        this.docsIcon = this.rootView.findViewById(R.id.iv_docs_icon);
        this.docsTitle = this.rootView.findViewById(R.id.tv_docs_title);
        this.docsChevron = this.rootView.findViewById(R.id.iv_docs_chevron);
        this.ahriContainer1 = this.rootView.findViewById(R.id.ll_ahri_linear_container1);
        this.ahriContainer2 = this.rootView.findViewById(R.id.ll_ahri_linear_container2);
        this.ahriTitle = this.rootView.findViewById(R.id.tv_ahri_title);
        this.ahriTitle2 = this.rootView.findViewById(R.id.tv_ahri_title2);
        this.descriptionContainer = this.rootView.findViewById(R.id.ll_product_details_description_container);
        this.descriptionTitle = this.rootView.findViewById(R.id.tv_product_details_description_title);
        this.descriptionWebView = this.rootView.findViewById(R.id.wv_product_details_description_body);
        this.prop65Container = this.rootView.findViewById(R.id.ll_product_prop65);
        this.errorMessageContainer = this.rootView.findViewById(R.id.ll_error_message_container);
        // The error banner starts hidden with the generic error text. showErrorWithLink and
        // showErrorMessage replace the text, colours and listeners.
        this.errorMessageContainer.setVisibility(View.GONE);
        this.errorMessageText = this.rootView.findViewById(R.id.tv_error_message);
        this.errorMessageText.setText(this.getResources().getString(R.string.error_simple));
        this.errorMessageIcon = this.rootView.findViewById(R.id.iv_error_message);
        this.errorMessageButton = this.rootView.findViewById(R.id.ib_error_message);
        // This close listener lasts only until showErrorWithLink or showErrorMessage installs its
        // own, which does the same thing.
        this.errorMessageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProductDetailsFragment.this.errorMessageContainer.setVisibility(View.GONE);
            }
        });
        // Typefaces are set before binding. showSignedInPricing later changes only the style of
        // the pricing text.
        this.applyTypefaces();
        // Must come after every findViewById above, because binding writes to those fields.
        this.bindProductDetails();
        return this.rootView;
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.product_details;
    }
    
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
    
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    
    /**
     * Clears the static inflater, which is shared by every instance of this class.
     */
    public void onDestroy() {
        super.onDestroy();
        layoutInflater = null;
    }
    
    /**
     * On resume, connectivity handling is attached first, then data is refreshed. The stock
     * section is redrawn from the itemAvailability held before the pause.
     */
    public void onResume() {
        super.onResume();
        // Listens for login changes for as long as the fragment is resumed. onPause releases the
        // subscription.
        this.subscribeConnectivity();
        this.refreshProductData();
        AppUtils.presentPopup(this.getActivity(), "product details");
        // Sends this fragment's tag to the host. onPause sends the same tag through onFailure.
        this.fragmentListener.resolveColor(this.getTag());
        // Redraws stock from the itemAvailability held now, before any new inventory arrives.
        // processAvailability calls this again once the response comes in.
        this.updateInventoryDisplay();
        // After a pause, the associated list is rebuilt so a new adapter gets its select and swipe
        // handlers, which onPause released.
        if (this.paused && this.associatedProducts != null) {
            this.showAssociatedProducts(this.associatedProducts);
        }
        // Runs last, so its red banner replaces the yellow "branch not set" banner that
        // bindProductDetails may have shown.
        this.showBranchPriceMessage();
    }
    
    /**
     * When pricing is restricted, shows a banner that ends in a white "change" link and hides the
     * price. Tapping the banner opens the branch lookup through showErrorMessage.
     */
    private void showBranchPriceMessage() {
        // Nothing happens when isBranchInfoEnabled is false. The banner and price text are left as
        // they are.
        if (this.branchController.isBranchInfoEnabled()) {
            // The link colour is fixed to white here, while showErrorWithLink reads its link
            // colour from a resource.
            String linkTagHtml = "<font color=\"" + "#FFFFFF" + "\"><b>" + this.getString(R.string.bu_branch_information_change_link) + "</b></font> ";
            this.showErrorMessage(this.getActivity().getResources().getString(R.string.error_can_not_show_prices) + " " + linkTagHtml);
            // Hides the price text even if showSignedInPricing has just made it visible.
            if (this.pricingText != null) {
                this.pricingText.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * unsubscribeAll also clears the controller's cached inventory and pricing, so both are
     * fetched again on resume.
     */
    public void onPause() {
        super.onPause();
        this.unsubscribeAll();
        // Stays true for the rest of the fragment's life, so every later onResume rebuilds the
        // associated list.
        this.paused = true;
        // Tells the host through onFailure that this fragment, by its tag, has paused.
        this.fragmentListener.onFailure(this.getTag());
    }
    
    /**
     * Request code 111 is used by both branchLookupClickListener and branchSetListener. The result
     * is handled for any resultCode, so a cancelled lookup also refreshes the page.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 111) {
            // Shows the newly chosen branch name before the refresh, so the label does not wait
            // for network results.
            this.stockLocationText.setText(this.branchController.getBranchName());
            // The old banner is hidden first, then showBranchPriceMessage may show the
            // restricted-pricing one again.
            this.errorMessageContainer.setVisibility(View.GONE);
            this.showBranchPriceMessage();
            this.refreshProductData();
        }
    }
    
    /**
     * A login change switches the pricing layout first and then refreshes data. Adapter handlers
     * are attached again only when an adapter with both subjects exists.
     */
    private void subscribeConnectivity() {
        // The login stream belongs to the locator's getGiftService. Each value is cast to Boolean,
        // so anything else would throw ClassCastException.
        this.connectivitySubscription = AppServiceLocator.getInstance().getGiftService(this.context).signInSubject.subscribe(new rx.functions.Action1() {
            public void call(Object loggedIn) {
                onLoginStatusChanged((Boolean) loggedIn);
            }

            public void onLoginStatusChanged(Boolean loggedIn) {
                if (loggedIn) {
                    ProductDetailsFragment.this.showSignedInPricing();
                } else {
                    ProductDetailsFragment.this.showSignedOutPricing();
                }
                ProductDetailsFragment.this.refreshProductData();
            }
        });
        // On the first resume there is no adapter yet; showAssociatedProducts subscribes once it
        // builds one.
        if (this.associatedAdapter != null && this.associatedAdapter.selectSubject != null && this.associatedAdapter.swipeSubject != null) {
            this.subscribeAssociatedAdapter();
        }
    }
    
    private void applyTypefaces() {
        this.errorMessageText.setTypeface(this.regularTypeface);
        this.itemIdentificationCount.setTypeface(this.regularTypeface);
        this.itemIdentificationNumber.setTypeface(this.regularTypeface);
        this.itemIdentificationMfr.setTypeface(this.regularTypeface);
        this.headerTitle.setTypeface(this.regularTypeface);
        this.pricingText.setTypeface(this.regularTypeface);
        this.quantityTitle.setTypeface(this.regularTypeface);
        this.callout1.setTypeface(this.regularTypeface);
        this.callout2.setTypeface(this.regularTypeface);
        this.callout3.setTypeface(this.regularTypeface);
        this.callout4.setTypeface(this.regularTypeface);
        this.callout5.setTypeface(this.regularTypeface);
        this.callout6.setTypeface(this.regularTypeface);
        this.callout7.setTypeface(this.regularTypeface);
        this.stockLocationText.setTypeface(this.regularTypeface);
        this.changeBranchLink.setTypeface(this.regularTypeface);
        this.viewAvailabilityLink.setTypeface(this.regularTypeface);
        this.stockBranchCount.setTypeface(this.regularTypeface);
        this.stockBranchInOutText.setTypeface(this.regularTypeface);
        this.stockBranchText.setTypeface(this.regularTypeface);
        this.stockNearbyCount.setTypeface(this.regularTypeface);
        this.stockNearbyText.setTypeface(this.regularTypeface);
        this.supersedesLink.setTypeface(this.regularTypeface);
        this.contactUsLink.setTypeface(this.regularTypeface);
        this.setBranchLink.setTypeface(this.regularTypeface);
        this.setBranchEndText.setTypeface(this.regularTypeface);
        this.supersedesTitle.setTypeface(this.regularTypeface);
        this.specsTitle.setTypeface(this.regularTypeface);
        this.partsTitle.setTypeface(this.regularTypeface);
        this.docsTitle.setTypeface(this.regularTypeface);
        this.ahriTitle.setTypeface(this.regularTypeface);
        this.ahriTitle2.setTypeface(this.regularTypeface);
        this.addToListButton.setTypeface(this.regularTypeface);
        this.addToCartButton.setTypeface(this.regularTypeface);
        this.descriptionTitle.setTypeface(this.regularTypeface);
    }
    
    /**
     * Formats priceInfo.price as a float through AppUtils.formatCurrency. The price must not be
     * null, since floatValue is called on it.
     */
    private void setPriceText(TextView textView, PriceInfo priceInfo) {
        textView.setText(AppUtils.formatCurrency(priceInfo.price.floatValue()));
    }
    
    /**
     * Runs from onCreateView, so product must be assigned before the view is created; otherwise
     * none of the page is bound.
     */
    private void bindProductDetails() {
        if (this.product != null && this.product.getData() != null) {
            // The count line is hidden. Only the item number and the manufacturer number are
            // shown.
            this.itemIdentificationCount.setVisibility(View.GONE);
            this.itemIdentificationNumber.setText(this.getActivity().getResources().getString(R.string.product_details_item_number) + " " + this.product.getData().productNum);
            this.itemIdentificationMfr.setText(this.getActivity().getResources().getString(R.string.product_details_mfr_number_common) + " " + this.product.getData().mpn);
            this.headerTitle.setText(this.product.getData().productName);
            // Loads the product image into the header view through the resource manager. Tapping
            // the image opens the expanded popup.
            AppServiceLocator.getInstance().getResourceManager(this.context).loadUrl(this.context, this.product.getData().imageUrl, this.headerRightImage);
            this.headerRightImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ProductDetailsFragment.this.showExpandedImage(ProductDetailsFragment.this.headerRightImage);
                }
            });
            this.showAhriCallouts(this.product.getData().getCallOuts());
            // Login state is read from getTokenService, the same service userController was taken
            // from in onCreate.
            if (AppServiceLocator.getInstance().getTokenService(this.context).isLoggedIn()) {
                this.showSignedInPricing();
            } else {
                this.showSignedOutPricing();
            }
            // With no saved branch a yellow banner appears, whose link opens the branch lookup
            // through branchSetListener.
            if (!AppServiceLocator.getInstance().getCartService(this.context).hasBranch()) {
                this.showErrorWithLink(this.context.getResources().getString(R.string.branch_information_branch_not_set), this.context.getResources().getString(R.string.default_branch_change_branch_link), this.branchSetListener);
            }
            // Shows getBranchName even when no branch is set. onActivityResult updates it once a
            // branch is picked.
            this.stockLocationText.setText(this.branchController.getBranchName());
            this.viewAvailabilityLink.setText(this.getActivity().getResources().getString(R.string.product_details_view_all_availability));
            this.changeBranchLink.setText(this.context.getResources().getString(R.string.bu_branch_information_change_link));
            this.changeBranchLink.setOnClickListener(this.branchLookupClickListener);
            this.stockContainer.setVisibility(View.VISIBLE);
            this.addToCartButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A guest emits signInSubject. A signed-in account without canOrder gets an
                    // error banner instead. Only accounts with canOrder emit the cart params, with
                    // the quantity trimmed but not otherwise checked.
                    if (!ProductDetailsFragment.this.userController.isLoggedIn()) {
                        ProductDetailsFragment.this.signInSubject.onNext(v);
                    } else if (ProductDetailsFragment.this.userController.getCachedCustomerInfo().hasEcommerceAccount) {
                        String productId = new DefaultProductDescriber().getProductId(ProductDetailsFragment.this.product);
                        ProductDetailsFragment.this.addToCartSubject.onNext(ProductDetailsFragment.this.buildCartParams(productId, ProductDetailsFragment.this.quantityField.getText().toString().trim()));
                    } else {
                        ProductDetailsFragment.this.showErrorMessage(ProductDetailsFragment.this.getActivity().getResources().getString(R.string.could_not_add_item_unauthorized));
                    }
                }
            });
            // The four sections below follow one rule: when the product's flag is false the
            // container is hidden, otherwise tapping it emits the tapped View on that section's
            // subject.
            if (!this.product.getData().hasSupersedes) {
                this.supersedesContainer.setVisibility(View.GONE);
            } else {
                this.supersedesContainer.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ProductDetailsFragment.this.supersedesSubject.onNext(v);
                    }
                });
            }
            if (!this.product.getData().hasSpecs) {
                this.specsContainer.setVisibility(View.GONE);
            } else {
                this.specsContainer.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ProductDetailsFragment.this.specsSubject.onNext(v);
                    }
                });
            }
            if (!this.product.getData().hasPartsList) {
                this.partsContainer.setVisibility(View.GONE);
            } else {
                this.partsContainer.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ProductDetailsFragment.this.partsSubject.onNext(v);
                    }
                });
            }
            if (!this.product.getData().hasDocuments) {
                this.docsContainer.setVisibility(View.GONE);
            } else {
                this.docsContainer.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ProductDetailsFragment.this.docsSubject.onNext(v);
                    }
                });
            }
            // The AHRI rows depend on the "Equipment Type" attribute. Only "Straight Cool" and
            // "Heat Pump" with ahriEligible show them. Any other value hides both rows, though
            // their click listeners are still attached.
            if (!this.product.getData().getAttributes().containsKey("Equipment Type")) {
                this.ahriContainer1.setVisibility(View.GONE);
                this.ahriContainer2.setVisibility(View.GONE);
            } else {
                // Declared final because both AHRI click listeners capture it.
                final String equipmentType = this.product.getData().getAttributes().get("Equipment Type");
                if (this.product.getData().hasAhriCertifications && equipmentType.equals("Straight Cool")) {
                    this.ahriTitle.setText(this.context.getResources().getString(R.string.product_details_ahri_straight));
                    this.ahriTitle2.setText(this.context.getResources().getString(R.string.product_details_ahri_heating));
                    this.ahriContainer1.setVisibility(View.VISIBLE);
                    this.ahriContainer2.setVisibility(View.VISIBLE);
                } else if (this.product.getData().hasAhriCertifications && equipmentType.equals("Heat Pump")) {
                    this.ahriTitle.setText(this.context.getResources().getString(R.string.product_details_ahri_heat_pump));
                    this.ahriTitle2.setText(this.context.getResources().getString(R.string.product_details_ahri_heat_heat_pump_hybrid));
                    this.ahriContainer1.setVisibility(View.VISIBLE);
                    this.ahriContainer2.setVisibility(View.VISIBLE);
                } else {
                    this.ahriContainer1.setVisibility(View.GONE);
                    this.ahriContainer2.setVisibility(View.GONE);
                }
                this.ahriContainer1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The brand is added only when the attribute exists, so the matchup params
                        // always hold equipmentType and sometimes brand.
                        HashMap params = new HashMap<>();
                        params.put("equipmentType", equipmentType);
                        if (ProductDetailsFragment.this.product.getData().getAttributes().get("Brand") != null) {
                            params.put("brand", ProductDetailsFragment.this.product.getData().getAttributes().get("Brand"));
                        }
                        ProductDetailsFragment.this.ahriMatchupSubject.onNext(params);
                    }
                });
                this.ahriContainer2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ProductDetailsFragment.this.showAhriSearch(equipmentType);
                    }
                });
            }
            // JavaScript is enabled on the description WebView before its content is loaded.
            this.descriptionWebView.getSettings().setJavaScriptEnabled(true);
            String data = (this.getResources().getString(R.string.bu_html_css_setup_start) + this.product.getData().longDescription + this.getResources().getString(R.string.bu_html_css_setup_end)).replace("href=\"http://", "").replace("<li></li>", "");
            // A null base URL and null history URL load the string as inline HTML in UTF-8.
            this.descriptionWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
            this.quantityField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // On Done, an empty quantity or a negative one resets to "1". Zero and
                    // positive numbers are kept. Returning false lets the default Done handling
                    // still run.
                    if (actionId == EditorInfo.IME_ACTION_DONE && (ProductDetailsFragment.this.quantityField.getText().toString().trim().equals("") || Integer.parseInt(ProductDetailsFragment.this.quantityField.getText().toString()) < 0)) {
                        ProductDetailsFragment.this.quantityField.setText("1");
                        ProductDetailsFragment.this.quantityField.clearFocus();
                        ProductDetailsFragment.this.quantityField.setCursorVisible(false);
                    }
                    return false;
                }
            });
            // Any prop65 value containing "y" in any case shows the notice, for example "Y" or
            // "Yes". The early return skips the hiding lines below.
            if (this.product.getData().prop65.toLowerCase().contains("y")) {
                this.prop65Container.setVisibility(View.VISIBLE);
                this.prop65Container.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Opens WebViewActivity with a fixed page address in its urlString
                                // extra, started from the application context.
                                Intent intent = new Intent(ProductDetailsFragment.this.context.getApplicationContext(), WebViewActivity.class);
                                intent.putExtra("urlString", "https://content.example/legal/prop-65.html");
                                ProductDetailsFragment.this.context.startActivity(intent);
                            }
                        });
                // Skips the two hiding lines below, so the notice stays visible with its listener.
                return;
            }
            // Hides the notice and removes its listener when prop65 has no "y" in it.
            this.prop65Container.setVisibility(View.GONE);
            this.prop65Container.setOnClickListener(null);
        }
    }
    
    /**
     * Toggles the heating-search card inside ahriContainer2. Each expansion inflates a fresh form
     * and clears the container first, so only one copy is ever shown. It also rebinds the search
     * button to the new spinners.
     */
    private void showAhriSearch(final String equipmentType) {
        final CardView expandedCard = this.ahriContainer2.findViewById(R.id.product_ahri_collapsable_container);
        // Visibility works as the toggle: GONE expands the card, and any other state collapses it.
        if (expandedCard.getVisibility() == View.GONE) {
            // Inflated with a null parent, so the form's root layout parameters take effect only
            // once it is added to searchContainer.
            View heatView = LayoutInflater.from(this.getActivity()).inflate(R.layout.extra_furnace_layout, null);
            
            LinearLayout capacityContainer = heatView.findViewById(R.id.ll_ahri_heating_capacity_container);
            TextView capacityTitle = capacityContainer.findViewById(R.id.tv_entitlement_brand);
            capacityTitle.setTypeface(RobotoTypefaces.getRegular(this.getActivity()));
            capacityTitle.setText(this.getActivity().getResources().getString(R.string.ahri_system_needs_search_heating_capacity_title));
            capacityContainer.setVisibility(View.VISIBLE);
            // The capacity choices come from R.array.heating_capacity and the AFUE choices from
            // R.array.afue.
            final TextSpinnerAdapter capacityAdapter = new TextSpinnerAdapter(this.getActivity(), new ArrayList<String>(Arrays.asList(this.getResources().getStringArray(R.array.heating_capacity))));
            
            final Spinner capacitySpinner = capacityContainer.findViewById(R.id.entitlement_spinner_manufacturer);
            capacitySpinner.setAdapter(capacityAdapter);
    
            TextView expandedCardHeader = expandedCard.findViewById(R.id.tv_expanded_card_title);
            expandedCardHeader.setTypeface(this.regularTypeface);
            
            LinearLayout afueContainer = heatView.findViewById(R.id.ll_ahri_afue_container);
            // Both spinners share the id entitlement_spinner_manufacturer. They must be looked up
            // inside their own containers, or both lookups would find the same spinner.
            final Spinner afueSpinner = afueContainer.findViewById(R.id.entitlement_spinner_manufacturer);
            TextSpinnerAdapter afueAdapter = new TextSpinnerAdapter(this.getActivity(), new ArrayList<String>(Arrays.asList(this.getResources().getStringArray(R.array.afue))));
            afueSpinner.setAdapter(afueAdapter);
            
            TextView afueTitle = afueContainer.findViewById(R.id.tv_entitlement_brand);
            afueTitle.setTypeface(RobotoTypefaces.getRegular(this.getActivity()));
            afueTitle.setText(this.getActivity().getResources().getString(R.string.ahri_system_needs_search_afue_title));
    
            LinearLayout searchContainer = expandedCard.findViewById(R.id.product_ahri_straight_cool_view);
            // Removing the old form before adding the new one keeps at most one copy in the card.
            searchContainer.removeAllViews();
            expandedCard.setVisibility(View.VISIBLE);
            AppUtils.fadeIn(expandedCard);
            searchContainer.addView(heatView);
            
            // The button is bound again on each expansion, so it always reads the spinners of the
            // form that is shown now.
            final Button ahriBtnSearch = expandedCard.findViewById(R.id.btn_continue_ahri_first_link);
            ahriBtnSearch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    HashMap params = new HashMap<>();
                    // Both ranges are read from the spinners when the button is tapped, with first
                    // used as the minimum and second as the maximum.
                    params.put("afue_min", AppUtils.getAfueRange(afueSpinner).first);
                    params.put("afue_max", AppUtils.getAfueRange(afueSpinner).second);
                    params.put("output_heating_capacity_min", AppUtils.getCapacityRange(capacitySpinner).first);
                    params.put("output_heating_capacity_max", AppUtils.getCapacityRange(capacitySpinner).second);
                    params.put("equipmentType", equipmentType);
                    if (ProductDetailsFragment.this.product.getData().getAttributes().get("Brand") != null) {
                        params.put("brand", ProductDetailsFragment.this.product.getData().getAttributes().get("Brand"));
                    }
                    // The card is hidden before the search params are emitted, so the next tap on
                    // ahriContainer2 builds a fresh form.
                    expandedCard.setVisibility(View.GONE);
                    ProductDetailsFragment.this.ahriHeatingSearchSubject.onNext(params);
                }
            });
        } else {
            // Hides the card that an earlier expansion showed. Its search params are not emitted.
            expandedCard.setVisibility(View.GONE);
            AppUtils.fadeIn(expandedCard);
        }
    }
    
    /**
     * setTypeface with style 1 is Typeface.BOLD. A price of 0 or less makes the text INVISIBLE,
     * which keeps its space in the layout, rather than GONE.
     */
    private void showSignedInPricing() {
        this.pricingLogo.setVisibility(View.GONE);
        this.pricingText.setVisibility(View.VISIBLE);
        // The price is aligned to the view's start. This signed-in layout is what processPricing
        // applies after every pricing response.
        this.pricingText.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        this.pricingText.setTypeface(this.pricingText.getTypeface(), Typeface.BOLD);
        // For example, a price of 12.5 is formatted and shown in the dark colour, while a price of
        // 0 leaves the text invisible.
        if (this.priceInfo.price > 0.0F) {
            this.setPriceText(this.pricingText, this.priceInfo);
            this.pricingText.setVisibility(View.VISIBLE);
            this.pricingText.setTextColor(AppUtils.getColorCompat(this.context, R.color.contractor_text_color_dark));
        } else {
            this.pricingText.setVisibility(View.INVISIBLE);
        }
        // The cart button label switches between this signed-in text and the sign-in text set in
        // showSignedOutPricing.
        this.addToCartButton.setText(this.getActivity().getResources().getString(R.string.product_details_add_cart_btn));
    }
    
    /**
     * Style 0 is Typeface.NORMAL. The pricing text becomes the sign-in link.
     */
    private void showSignedOutPricing() {
        // The pricing logo is shown only when signed out, and showSignedInPricing hides it again.
        this.pricingLogo.setVisibility(View.VISIBLE);
        this.pricingText.setVisibility(View.VISIBLE);
        this.pricingText.setTypeface(this.pricingText.getTypeface(), 0);
        this.pricingText.setText(this.getActivity().getResources().getString(R.string.product_details_pricing_link));
        // The text acts as the sign-in link. Its tap either goes through the one-time logout
        // notice or emits signInSubject directly.
        this.pricingText.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // If a logout notice is due, it is marked shown before the dialog opens, so it
                // appears at most once while isLogoutNoticeShown stays true. Sign-in is emitted
                // only from the dialog's handler.
                if (ProductDetailsFragment.this.userController.getCachedCustomerInfo() != null && ProductDetailsFragment.this.userController.getCachedCustomerInfo().hasPasswordChanged && !ProductDetailsFragment.this.userController.userPrefs.isLogOutPopupShown(ProductDetailsFragment.this.context)) {
                    ProductDetailsFragment.this.userController.userPrefs.markLogOutPopupShown(ProductDetailsFragment.this.context);
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(ProductDetailsFragment.this.context).content(ProductDetailsFragment.this.context.getResources().getString(R.string.logout_popup_information)).positiveText(ProductDetailsFragment.this.context.getResources().getString(R.string.button_continue)).onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                            	public void onClick(@NonNull com.afollestad.materialdialogs.MaterialDialog dialog, @NonNull com.afollestad.materialdialogs.DialogAction which) {
                                    ProductDetailsFragment.this.signInSubject.onNext(view);
                                }
                            }).show();
                } else {
                    ProductDetailsFragment.this.signInSubject.onNext(view);
                }
            }
        });
        // While signed out, the add-to-cart button emits signInSubject, so its label reads as a
        // sign-in action.
        this.addToCartButton.setText(this.getActivity().getResources().getString(R.string.product_details_add_cart_btn_sign_in));
    }
    
    /**
     * The keys product_id and qty are always present. region_code is added only when
     * AppConfig.region matches Region.CE.
     */
    private HashMap<String, String> buildCartParams(String productCode, String qty) {
        HashMap<String, String> params = new HashMap<>();
        params.put("product_id", productCode);
        params.put("qty", qty);
        if (AppConfig.region.equals(Region.CE.toString())) {
            params.put("region_code", this.userController.getRegionCode(true));
        }
        return params;
    }
    
    /**
     * Shows or hides the whole stock section together with its sub-rows and links.
     */
    private void setStockVisibility(boolean visible) {
        // viewAvailabilityLink is toggled along with the rest of the section, though
        // updateSupersedesLink can later hide it alone.
        int vis = visible ? View.VISIBLE : View.GONE;
        this.stockContainer.setVisibility(vis);
        this.stockLocation.setVisibility(vis);
        this.stockBranchDetails.setVisibility(vis);
        this.stockNearbyDetails.setVisibility(vis);
        this.optionLinks.setVisibility(vis);
        this.viewAvailabilityLink.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
    
    /**
     * Stock is shown only when a branch is set. The availability link looks the product up by id
     * at tap time, so it uses the latest response.
     */
    private void updateInventoryDisplay() {
        if (this.branchController.hasBranch()) {
            // Bound again on each call. The lookup runs at tap time against the newest
            // availabilityResponse.
            this.viewAvailabilityLink.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    String actualItemId = ProductDetailsFragment.this.product.getData().productId;
                    ItemAvailability availability = ProductDetailsFragment.this.findAvailability(actualItemId);
                    ProductDetailsFragment.this.availabilitySubject.onNext(availability);
                }
            });
            // A totalQuantity of -1 marks stock as unknown. It is set when no branch is set, and
            // then the stock rows are left as they are.
            if (this.itemAvailability.totalQtyAvailable.intValue() > -1) {
                // For example, with branch 3, nearby 0 and total 7, the branch row shows "3" in
                // the in-stock colour and the nearby row shows "7" with the total label.
                // updateSupersedesLink does nothing because 7 is not 0.
                this.setStockVisibility(true);
                this.stockBranchCount.setTextColor(AppUtils.getColorCompat(this.context, R.color.inventory_highlight_in_stock));
                this.showInStockCount(this.itemAvailability.preferredBranch.qtyAvailable.intValue());
                this.showNearbyCount(this.itemAvailability.nearbyQtyAvailable.intValue(), this.itemAvailability.totalQtyAvailable.intValue());
                // Must run after showNearbyCount, which always hides optionLinks. This call is
                // what shows them again when total inventory is 0.
                this.updateSupersedesLink(this.itemAvailability.totalQtyAvailable.intValue());
            }
            
        } else {
            // With no branch the whole section hides, though inventoryAction later sets
            // stockContainer visible again.
            this.setStockVisibility(false);
        }
    }

    /**
     * The label is always the in-stock string. Only the color tells in from out. A positive count
     * also hides optionLinks.
     */
    private void showInStockCount(int inStockCount) {
        // The count is written first. The branches below then choose the colour, and the label is
        // the in-stock string in both.
        this.stockBranchCount.setText(String.valueOf(inStockCount));
        this.stockBranchCount.setTextColor(AppUtils.getColorCompat(this.context, R.color.inventory_highlight_in_stock));
        this.stockBranchInOutText.setText(this.getActivity().getResources().getString(R.string.search_inventory_in_stock));
        if (inStockCount > 0) {
            this.stockBranchInOutText.setTextColor(AppUtils.getColorCompat(this.context, R.color.inventory_highlight_in_stock));
            this.stockBranchCount.setTextColor(AppUtils.getColorCompat(this.context, R.color.inventory_highlight_in_stock));
            this.optionLinks.setVisibility(View.GONE);
        } else {
            // A count of 0 or less uses the out-of-stock colour and leaves optionLinks as it was.
            this.stockBranchInOutText.setTextColor(AppUtils.getColorCompat(this.context, R.color.inventory_highlight_out_of_stock));
            this.stockBranchCount.setTextColor(AppUtils.getColorCompat(this.context, R.color.inventory_highlight_out_of_stock));
        }
    }
    
    /**
     * Prefers the nearby count and falls back to the total. For example, branch 0, nearby 0 and
     * total 4 shows "4" with the total-inventory label. With nearby 0 and total 0 the nearby row
     * is hidden.
     */
    private void showNearbyCount(int nearbyCount, int totalInv) {
        // Both views are made visible first, so a row hidden by an earlier call reappears when
        // stock comes back.
        this.stockNearbyCount.setVisibility(View.VISIBLE);
        this.stockNearbyText.setVisibility(View.VISIBLE);
        if (nearbyCount > 0) {
            this.stockNearbyCount.setText(String.valueOf(nearbyCount));
            this.stockNearbyCount.setTextColor(AppUtils.getColorCompat(this.context, R.color.inventory_highlight_nearby));
            this.stockNearbyText.setText(this.getActivity().getResources().getString(R.string.product_details_nearby));
            this.stockNearbyText.setTextColor(AppUtils.getColorCompat(this.context, R.color.inventory_highlight_nearby));
        } else if (totalInv > 0) {
            this.stockNearbyCount.setText(String.valueOf(totalInv));
            this.stockNearbyCount.setTextColor(AppUtils.getColorCompat(this.context, R.color.inventory_highlight_total));
            this.stockNearbyText.setText(this.getActivity().getResources().getString(R.string.product_details_total_inventory));
            this.stockNearbyText.setTextColor(AppUtils.getColorCompat(this.context, R.color.inventory_highlight_total));
        } else {
            this.stockNearbyCount.setVisibility(View.GONE);
            this.stockNearbyText.setVisibility(View.GONE);
        }
        this.optionLinks.setVisibility(View.GONE);
    }
    
    private void updateSupersedesLink(int inventory) {
        // Acts only when total stock is exactly 0. Any other total leaves the links as earlier
        // calls set them.
        if (inventory == 0) {
            this.viewAvailabilityLink.setVisibility(View.GONE);
            this.optionLinks.setVisibility(View.VISIBLE);
            // The contact link stays hidden and only the supersedes link is shown, in one of two
            // forms.
            this.contactUsLink.setVisibility(View.GONE);
            if (this.product.getData().hasSupersedes) {
                this.supersedesLink.setText(this.context.getResources().getString(R.string.search_inventory_view_supersedes));
                this.supersedesLink.setTextColor(AppUtils.getColorCompat(this.context, R.color.contractor_color_link_dark));
                this.supersedesLink.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        ProductDetailsFragment.this.supersedesSubject.onNext(v);
                    }
                });
            } else {
                // When there is no supersede, the link becomes plain out-of-stock text. It keeps
                // any click listener an earlier call attached.
                this.supersedesLink.setText(this.context.getResources().getString(R.string.search_inventory_no_stock));
                this.supersedesLink.setTextColor(AppUtils.getColorCompat(this.context, R.color.inventory_highlight_out_of_stock));
            }
        }
    }
    
    /**
     * Dims the page by setting the foreground alpha to 120 out of 255. The alpha is reset to 0
     * when the popup is dismissed or the page frame is touched.
     */
    public void showExpandedImage(View anchorView) {
        this.pageFrame.getForeground().setAlpha(120);
        // Inflated with a null parent. The PopupWindow sets the view's size.
        View popupView = this.getActivity().getLayoutInflater().inflate(R.layout.popup_product_expanded_image, null);
        // -1 by -1 is MATCH_PARENT in both directions, so the popup covers the screen.
        final PopupWindow popupWindow = new PopupWindow(popupView, -1, 
                -1);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                ProductDetailsFragment.this.pageFrame.getForeground().setAlpha(0);
            }
        });
        // Tapping this container is the only way the shown code closes the popup. Dismissal resets
        // the dim through the listener above.
        LinearLayout close_cont = popupView.findViewById(R.id.iv_close_container);
        close_cont.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        ImageView imageView = popupView.findViewById(R.id.iv_expanded_image);
        // Shows the same image address as the header, loaded again into the larger view.
        AppServiceLocator.getInstance().getResourceManager(this.context).loadUrl(this.context, this.product.getData().imageUrl, imageView);
        // Focusable lets the popup take key input. Outside touches do not dismiss it; the close
        // container does.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);
        // Gravity 17 is CENTER, the sum of CENTER_HORIZONTAL (1) and CENTER_VERTICAL (16). The
        // popup is centred on the scroll view with no offset.
        popupWindow.showAtLocation((View) this.rootView.findViewById(R.id.sv_product_details_page_container), Gravity.CENTER, 0, 0);
    }
    
    /**
     * Only stock with AVAILABLE status is requested, for the single branch stored under
     * "my_branch_id" and the last known location. With an empty id list the stored
     * availabilityResponse is re-emitted instead.
     */
    private void requestInventory(String[] productIds) {
        // The status filter holds the single AVAILABLE value.
        String[] statusFilter = new String[]{StockStatus.AVAILABLE.toString()};
        if (productIds.length > 0) {
            Location currentLocation = AppServiceLocator.getInstance().getAppSettings(this.getActivity()).getLastLocation();
            // The branch id comes from the branch settings map under "my_branch_id", cast to
            // String.
            String[] branches = new String[]{(String) AppServiceLocator.getInstance().getCartService(this.context).getBranchSettings().get("my_branch_id")};
            this.productDetailsController.requestProductInventory(currentLocation, branches, productIds, statusFilter, false, true);
        } else if (this.availabilityResponse != null) {
            // Emits the stored response on the controller's subject, so the subscribed
            // inventoryAction runs again with the old data.
            this.productDetailsController.inventorySubject.onNext(this.availabilityResponse);
        }
    }
    
    /**
     * The branch id comes from branchController. With an empty id list the stored priceResponse is
     * re-emitted.
     */
    private void requestPricing(String[] productIds, long accountNumber) {
        if (productIds.length > 0) {
            // Prices are requested for the branch from getSavedBranchId and the given account
            // number.
            this.productDetailsController.requestProductPricing(this.branchController.getSavedBranchId(), productIds, accountNumber);
        } else if (this.priceResponse != null) {
            this.productDetailsController.pricingSubject.onNext(this.priceResponse);
        }
    }
    
    /**
     * The pricing handlers are attached before requestPricing, which can emit the cached
     * priceResponse on pricingSubject straight away.
     */
    public void refreshProductData() {
        if (this.userController.isEcommerceAllowed()) {
            this.pricingSubscription = this.productDetailsController.pricingSubject.subscribe(this.pricingAction);
            this.pricingErrorSubscription = this.productDetailsController.pricingErrorSubject.subscribe(this.pricingErrorAction);
            // Only the current productId is priced. The account number is narrowed to an int
            // before being passed as a long.
            this.requestPricing(new String[]{this.product.getData().productId}, AppServiceLocator.getInstance().getTokenService(this.getActivity()).getAccountNumber().intValue());
        } else if (this.pricingText != null) {
            // When ecommerce is not allowed, the price text is hidden for signed-in users and
            // stays visible as the sign-in link for guests.
            this.pricingText.setVisibility(this.userController.isLoggedIn() ? View.GONE : View.VISIBLE);
        }
        // Runs whether or not pricing was requested, so inventory and the associated list are
        // refreshed every time.
        this.loadAssociatedProducts();
    }
    
    /**
     * The current product always comes first, followed by each associated product. For example,
     * current "A" with associated [B, C] gives {A, B, C}. The array is sized to exactly size() +
     * 1, so toArray fills it in place.
     */
    private String[] buildAssociatedIds(String currentProd) {
        List<String> prodIds = new ArrayList<>();
        prodIds.add(currentProd);
        // size() is called before the null check on the next line, so associatedProducts must
        // already be set when this runs.
        String[] ids = new String[this.associatedProducts.size() + 1];
        if (this.associatedProducts != null && this.associatedProducts.size() > 0) {
            Iterator it = this.associatedProducts.iterator();
            while (it.hasNext()) {
                ProductItem prod = (ProductItem) it.next();
                prodIds.add(prod.productId);
            }
        }
        return prodIds.toArray(ids);
    }
    
    /**
     * Without product data the event is logged and reported, and the hosting activity is finished.
     */
    private void loadInventoryForProduct() {
        if (this.product != null && this.product.getData() != null) {
            // Inventory is requested for the current product and all its associated products
            // together, so availabilityMap can serve the associated adapter too.
            this.requestInventory(this.buildAssociatedIds(this.product.getData().productId));
        } else {
            // The final true argument is passed to the logger along with the error message.
            this.logger.log("ProductDetailsFragment", 'e', "Critical null object Product or product.getData = null.", true);
            ContractorAssistController assistController = AppServiceLocator.getInstance().getGiftService(this.context);
            int id = assistController.getUserId();
            AppServiceLocator.getInstance().getTokenService(this.context).sendLog(LogLevel.error.name(), "ProductDetailsFragment", "From getProductDetailsModelFromService, RequesProduct details returns null with UserId: " + id);
            // Finishing the activity closes the page, since without product data none of it can be
            // shown.
            this.getActivity().finish();
        }
    }
    
    /**
     * Associated products drive the inventory request: inventory is only requested once they
     * arrive and a branch is set. Without a branch, totalQuantity is forced to -1 and the list is
     * shown with no stock data.
     */
    private void loadAssociatedProducts() {
        // Releases the previous pair of handles first, so repeated refreshes do not leave several
        // handlers on the same subjects.
        if (this.associatedSubscription != null) {
            this.associatedSubscription.unsubscribe();
        }
        if (this.associatedErrorSubscription != null) {
            this.associatedErrorSubscription.unsubscribe();
        }
        this.associatedSubscription = this.productDetailsController.associatedProductsSubject.subscribe(new rx.functions.Action1() {
            public void call(Object associatedProducts) {
                onAssociatedProducts((List) associatedProducts);
            }
            
            public void onAssociatedProducts(List<ProductItem> result) {
                ProductDetailsFragment.this.associatedProducts = result;
                // The branch is checked when the list arrives, not when it was requested.
                if (ProductDetailsFragment.this.branchController.hasBranch()) {
                    // The handlers are subscribed before loadInventoryForProduct, because
                    // requestInventory can re-emit a stored response straight away.
                    ProductDetailsFragment.this.inventorySubscription = ProductDetailsFragment.this.productDetailsController.inventorySubject.subscribe(ProductDetailsFragment.this.inventoryAction);
                    ProductDetailsFragment.this.inventoryErrorSubscription = ProductDetailsFragment.this.productDetailsController.inventoryErrorSubject.subscribe(ProductDetailsFragment.this.inventoryErrorAction);
                    ProductDetailsFragment.this.loadInventoryForProduct();
                } else {
                    // Sets totalQtyAvailable to -1, which tells updateInventoryDisplay to leave
                    // the stock rows as they are.
                    ProductDetailsFragment.this.itemAvailability.totalQtyAvailable = -1;
                    ProductDetailsFragment.this.showAssociatedProducts(result);
                    AppServiceLocator.getInstance().getMenuService(ProductDetailsFragment.this.getActivity()).hide();
                }
            }
        });
        this.associatedErrorSubscription = this.productDetailsController.associatedProductsErrorSubject.subscribe(new rx.functions.Action1() {
            public void call(Object throwable) {
                onAssociatedError((Throwable) throwable);
            }
            
            public void onAssociatedError(Throwable error) {
                AppServiceLocator.getInstance().getMenuService(ProductDetailsFragment.this.getActivity()).hide();
                // On failure the list becomes empty rather than null, and no inventory is
                // requested.
                ProductDetailsFragment.this.associatedProducts = new ArrayList<>();
            }
        });
        // The dialog opens only when there is product data to request.
        if (this.product != null && this.product.getData() != null) {
            // The progress dialog opened here is dismissed by inventoryAction,
            // inventoryErrorAction, the no-branch path and onAssociatedError. A pricing failure
            // does not dismiss it.
            AppServiceLocator.getInstance().getMenuService(this.getActivity()).show(this.getActivity());
            String brandName = BrandHelper.getBrand(this.product);
            // The associated list is requested by productNum and the brand from BrandHelper, for
            // the saved branch.
            this.productDetailsController.requestProductsAssociated(this.branchController.getSavedBranchId(), this.product.getData().productNum, "", "", "", brandName, Boolean.valueOf(true));
        } else {
            this.logger.log("ProductDetailsFragment", 'e', "Critical null object Product or product.getData = null.", true);
        }
    }
    
    /**
     * At most three associated products are listed; with 5 items, for example, the first 3 are
     * shown. The "all" link passes the full list and the current availabilityMap. The header and
     * list are hidden when the list is empty.
     */
    private void showAssociatedProducts(List<ProductItem> productItems) {
        TextView headerTitle = this.rootView.findViewById(R.id.tv_tools_cardview_header_title);
        headerTitle.setTypeface(this.regularTypeface);
        headerTitle.setText(R.string.ahri_matchups_bought_header);
        TextView headerLink = this.rootView.findViewById(R.id.tv_tools_cardview_header_link);
        headerLink.setTypeface(this.regularTypeface);
        headerLink.setText(R.string.ahri_matchups_bought_header_all);
        // The listener reads associatedProducts and availabilityMap at tap time, so it sends the
        // values current at the tap, not those at binding.
        headerLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ValuePair pair = new ValuePair();
                pair.first = ProductDetailsFragment.this.associatedProducts;
                pair.second = ProductDetailsFragment.this.availabilityMap;
                ProductDetailsFragment.this.associatedProductsSubject.onNext(pair);
            }
        });
        RecyclerView associatedList = this.rootView.findViewById(R.id.rv_ahri_products_associated);
        // For example, 2 items show both, 5 items show the first 3, and 0 items give an empty
        // subList with the list hidden.
        int visibleCount = productItems.size() < 3 ? productItems.size() : 3;
        this.associatedAdapter = new ProductInfoAdapter(this.getActivity(), productItems.subList(0, visibleCount), this.availabilityMap);
        associatedList.setLayoutManager(new LinearLayoutManager(this.context));
        associatedList.setAdapter(this.associatedAdapter);
        LinearLayout header = this.rootView.findViewById(R.id.rv_ahri_products_associated_header);
        header.setVisibility(productItems.size() > 0 ? View.VISIBLE : View.GONE);
        associatedList.setVisibility(productItems.size() > 0 ? View.VISIBLE : View.GONE);
        // Subscribes to the new adapter's subjects, replacing the stored select and swipe handles.
        this.subscribeAssociatedAdapter();
    }
    
    /**
     * A select opens a new details screen for the item's productNumber. A swipe adds one unit to
     * the cart, and anything other than a ProductItem is ignored.
     */
    private void subscribeAssociatedAdapter() {
        this.selectSubscription = this.associatedAdapter.selectSubject.subscribe(new rx.functions.Action1() {
            public void call(Object prodObj) {
                // Each selected value is cast to ProductItem, so anything else would throw
                // ClassCastException here.
                ProductDetailsFragment.this.openProductDetails(((ProductItem) prodObj).productNumber);
            }
        });
        this.swipeSubscription = this.associatedAdapter.swipeSubject.subscribe(new rx.functions.Action1() {
            public void call(Object prod) {
                if (prod instanceof ProductItem) {
                    // The cart id comes from DefaultProductDescriber, the same helper the
                    // add-to-cart button uses.
                    String productId = new DefaultProductDescriber().getProductId((ProductItem) prod);
                    
                    ProductDetailsFragment.this.addToCartSubject.onNext(ProductDetailsFragment.this.buildCartParams(productId, "1"));
                }
            }
        });
    }
    
    /**
     * Starts a new activity rather than replacing this fragment, so the back button returns to
     * this product.
     */
    private void openProductDetails(String prodNumber) {
        Intent intent = new Intent(this.context, ProductDetailsFragmentActivity.class);
        // The extra key and the currentFragment value tell the new activity which product to show.
        intent.putExtra("productDetailsHeilerNum", prodNumber);
        intent.putExtra("currentFragment", "productDetails");
        this.context.startActivity(intent);
    }
    
    /**
     * Releases every stored handle that is not null. The inventory and pricing parts also clear
     * the controller caches.
     */
    public void unsubscribeAll() {
        this.unsubscribeInventory();
        this.unsubscribePricing();
        // The associated, select, swipe and connectivity handles are only released here; nothing
        // clears their fields.
        if (this.associatedSubscription != null) {
            this.associatedSubscription.unsubscribe();
        }
        if (this.associatedErrorSubscription != null) {
            this.associatedErrorSubscription.unsubscribe();
        }
        if (this.selectSubscription != null) {
            this.selectSubscription.unsubscribe();
        }
        if (this.swipeSubscription != null) {
            this.swipeSubscription.unsubscribe();
        }
        if (this.connectivitySubscription != null) {
            this.connectivitySubscription.unsubscribe();
        }
    }
    
    public void unsubscribeInventory() {
        // Called after each inventory response and from unsubscribeAll. The controller reset runs
        // even when no handle was stored.
        if (this.inventorySubscription != null) {
            this.inventorySubscription.unsubscribe();
        }
        if (this.inventoryErrorSubscription != null) {
            this.inventoryErrorSubscription.unsubscribe();
        }
        this.productDetailsController.resetInventorySubjects();
    }
    
    public void unsubscribePricing() {
        // Called after each pricing response and from unsubscribeAll. The controller's pricing
        // subjects are reset in either case.
        if (this.pricingSubscription != null) {
            this.pricingSubscription.unsubscribe();
        }
        if (this.pricingErrorSubscription != null) {
            this.pricingErrorSubscription.unsubscribe();
        }
        this.productDetailsController.resetPricingSubjects();
    }
    
    private void processAvailability(AvailabilityResponse response) {
        // A new map replaces the old one instead of clearing it. Any adapter or ValuePair that
        // already holds the old map keeps its entries, and only adapters built after this call see
        // the new data.
        if (this.availabilityMap.size() > 0) {
            // An empty map is reused as it is. A map that has entries is swapped for a new one.
            this.availabilityMap = new LinkedHashMap<>();
        }
        for (int i = 0; i < response.availabilities.size(); ++i) {
            // Duplicate productIds keep their first insertion position, but the value from the
            // later item wins. Lookups in this map are case-sensitive, unlike findAvailability.
            this.availabilityMap.put(response.availabilities.get(i).itemId, response.availabilities.get(i));
        }
        // If the response has no entry for this product, a blank ItemAvailability tagged with its
        // productId takes its place, so itemAvailability is never null after this.
        if (this.availabilityMap.get(this.product.getData().productId) != null) {
            this.itemAvailability = this.availabilityMap.get(this.product.getData().productId);
        } else {
            this.itemAvailability = new ItemAvailability();
            this.itemAvailability.itemId = this.product.getData().productId;
        }
        // Redraws the stock rows from the new itemAvailability. inventoryAction then rebuilds the
        // associated list on the new map.
        this.updateInventoryDisplay();

    }
    
    /**
     * Yellow warning banner. The click is bound to the text, not the container, so a container
     * listener set by an earlier showErrorMessage stays in place.
     */
    public void showErrorWithLink(String errorMessage, String sub, View.OnClickListener onClickListener) {
        this.errorMessageContainer.setVisibility(View.VISIBLE);
        this.errorMessageContainer.setBackgroundColor(AppUtils.getColorCompat(this.getActivity(), R.color.yellow_warning_pop_ups));
        this.errorMessageIcon.setImageResource(R.drawable.error_info);
        this.errorMessageIcon.setColorFilter(AppUtils.getColorCompat(this.context, R.color.yellow_warning_pop_ups_text));
        this.errorMessageIcon.setVisibility(View.VISIBLE);
        this.errorMessageButton.setVisibility(View.VISIBLE);
        this.errorMessageButton.setColorFilter(AppUtils.getColorCompat(this.getActivity(), R.color.yellow_warning_pop_ups_text));
        // Replaces the close listener so the close button only hides the banner.
        this.errorMessageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProductDetailsFragment.this.errorMessageContainer.setVisibility(View.GONE);
            }
        });
        this.errorMessageText.setTextColor(AppUtils.getColorCompat(this.getActivity(), R.color.yellow_warning_pop_ups_text));
        // For example, message "Branch not set" and link text "Change" give "Branch not set <font
        // color=...><b>Change</b></font> ", rendered as HTML.
        String linkTagHtml = "<font color=\"" + this.getResources().getString(R.string.bu_color_link_html) + "\"><b>" + sub + "</b></font> ";
        AppUtils.setHtmlText(this.errorMessageText, errorMessage + " " + linkTagHtml);
        // The passed listener may be null. No guard is applied to it.
        this.errorMessageText.setOnClickListener(onClickListener);
    }
    
    /**
     * Every banner shown this way also makes the whole container open the branch lookup, including
     * the unauthorized add-to-cart message.
     */
    public void showErrorMessage(String errorMessage) {
        this.errorMessageContainer.setVisibility(View.VISIBLE);
        this.errorMessageContainer.setBackgroundColor(AppUtils.getColorCompat(this.context, R.color.error_message_container_error));
        // The whole container opens the branch lookup with request code 111 after this call, until
        // something replaces its listener.
        this.errorMessageContainer.setOnClickListener(this.branchLookupClickListener);
        this.errorMessageButton.setImageResource(R.drawable.cancel_white);
        this.errorMessageButton.setVisibility(View.VISIBLE);
        this.errorMessageButton.setColorFilter(AppUtils.getColorCompat(this.context, R.color.white));
        this.errorMessageIcon.setImageResource(R.drawable.branch_warning);
        this.errorMessageIcon.setColorFilter(AppUtils.getColorCompat(this.context, R.color.white));
        this.errorMessageIcon.setVisibility(View.VISIBLE);
        this.errorMessageText.setTextColor(AppUtils.getColorCompat(this.context, R.color.white));
        AppUtils.setHtmlText(this.errorMessageText, errorMessage);
        // The typeface is set again here because setHtmlText replaced the text.
        this.errorMessageText.setTypeface(this.regularTypeface);
        this.errorMessageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProductDetailsFragment.this.errorMessageContainer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Hides all seven callout views first, so callouts from a previous bind do not remain. With no
     * callouts the whole container is hidden.
     */
    private void showAhriCallouts(List<ProductAttribute> callOuts) {
        if (callOuts.size() > 0) {
            this.calloutsContainer.setVisibility(View.VISIBLE);
            LinkedList<TextView> calls = new LinkedList<>();
            calls.add(this.callout1);
            calls.add(this.callout2);
            calls.add(this.callout3);
            calls.add(this.callout4);
            calls.add(this.callout5);
            calls.add(this.callout6);
            calls.add(this.callout7);
            Iterator it = calls.iterator();
            while (it.hasNext()) {
                TextView text = (TextView) it.next();
                text.setVisibility(View.GONE);
            }
            // The skipped slot leaves room for six callouts; any more are not shown.
            int size = Math.min(callOuts.size(), calls.size() - 1);
            for (int i = 0; i < size; ++i) {
                // For example, 3 callouts fill callout1, callout2 and callout4 while callout3
                // stays hidden; 6 callouts fill slots 1, 2, 4, 5, 6 and 7.
                TextView textView = calls.pop();
                // The third callout skips one slot.
                if (i == 2) {
                    textView = calls.pop();
                }
                // A callout with no color is drawn in "grey". Any color string must be one
                // Color.parseColor accepts, or it throws IllegalArgumentException.
                textView.setTextColor(Color.parseColor((callOuts.get(i).getColor() == null) ? "grey" : callOuts.get(i).getColor()));
                // The name is shown as plain text, not as HTML.
                textView.setText(callOuts.get(i).getName());
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            this.calloutsContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * Builds a productId lookup over the returned prices. priceInfo changes only when this product
     * has an entry; otherwise the previous priceInfo stays. The signed-in layout is applied either
     * way.
     */
    private void processPricing(PriceResponse response) {
        LinkedHashMap prices = new LinkedHashMap<String, PriceInfo>();
        for (int i = 0; i < response.prices.size(); ++i) {
            // When the response holds duplicate itemIds, the later entry overwrites the earlier
            // one.
            prices.put(response.prices.get(i).itemId, response.prices.get(i));
        }
        if (prices.get(this.product.getData().productId) != null) {
            this.priceInfo = (PriceInfo) prices.get(this.product.getData().productId);
        } else {
            new PriceInfo().itemId = this.product.getData().productId;
        }
        // Applies the signed-in pricing layout with the current priceInfo, so the view always
        // reflects the latest price held.
        this.showSignedInPricing();
    }
}
