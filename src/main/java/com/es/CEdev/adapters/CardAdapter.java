/*
 * Turns a TextCardResponse into a RecyclerView list of cards, one per TextCardModule, and the
 * constructor inserts a synthetic top item at index 0. getItemViewType maps each module's name,
 * compared case-insensitively, to an integer view type. onCreateViewHolder turns that integer into
 * an inflated layout and holder, and onBindViewHolder uses the same integer to start any per-card
 * loading or binding. Most navigation cards share one generic layout and differ only in icon,
 * strings and a click listener that starts an activity, a branded web view or the feedback screen.
 * The adapter also emits the top row view through viewSubject, and when a config card is bound it
 * pushes that module's values into AppConfig and the session preferences.
 */
package com.es.CEdev.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.AhriFragmentActivity;
import com.es.CEdev.activities.ClaimsFragmentActivity;
import com.es.CEdev.activities.FeedbackActivity;
import com.es.CEdev.activities.SearchActivity;
import com.es.CEdev.activities.WarrantyFragmentActivity;
import com.es.CEdev.activities.landingPages.ClaimsPageActivity;
import com.es.CEdev.activities.landingPages.DailyGiveawayPageActivity;
import com.es.CEdev.activities.landingPages.LandingPageActivity;
import com.es.CEdev.adapters.cards.CardItemProvider;
import com.es.CEdev.adapters.cards.DynamicCardViewHolder;
import com.es.CEdev.adapters.cards.GreetingCardViewHolder;
import com.es.CEdev.adapters.cards.NearestBranchCardHolder;
import com.es.CEdev.adapters.cards.GuestUserCardViewHolder;
import com.es.CEdev.adapters.cards.UnauthUserCardHolder;
import com.es.CEdev.adapters.cards.ToolsCardHolder;
import com.es.CEdev.adapters.cards.RetryCardHolder;
import com.es.CEdev.adapters.cards.WarrantyCardViewHolder;
import com.es.CEdev.adapters.cards.ViewClaimsCardHolder;
import com.es.CEdev.adapters.cards.ExpressOrderCardViewHolder;
import com.es.CEdev.adapters.cards.DailyGiveawayCardViewHolder;
import com.es.CEdev.adapters.cards.stock.StockCardViewHolder;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.docksidepickup.presentation.cards.DocksideCardViewHolder;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.models.promo.GameData;
import com.es.CEdev.models.promo.TextCardModule;
import com.es.CEdev.models.promo.TextCardResponse;
import com.es.CEdev.utils.AppPreferences;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.Named;

import rx.subjects.PublishSubject;

/**
 * Implements CardItemProvider. The adapter passes itself as that provider to each
 * DynamicCardViewHolder, and getItemAt is the lookup it offers.
 */
public class CardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements CardItemProvider{

    /**
     * getItemViewType overwrites this on every call. RecyclerView calls that method in its own
     * order, so this holds the last position queried, which need not be the last position bound or
     * visible.
     */
    public int lastPosition;
    /**
     * Host activity. It is the Context for inflation, resources and toasts, and for each Intent
     * the cards create. Most holders also receive it directly.
     */
    public Activity activity;

    /**
     * Passed only to PastWinnersViewHolder for view type 158. The adapter itself never inflates or
     * displays it.
     */
    private View headerView;

    /**
     * Backing list of modules. addFirstTopItem and setItems change its data list in place, so the
     * TextCardResponse object the caller passed in changes as well.
     */
    public TextCardResponse items;

    /**
     * Raw-typed subject created in the constructor. Each time a view type 1 holder is created, it
     * emits that row's view, so subscribers receive a plain Object they must cast.
     */
    public PublishSubject viewSubject;

    /**
     * Given to RetryCardHolder for view type 8. The adapter never emits on it itself.
     */
    private PublishSubject retrySubject;

    /**
     * Passed only to ExpressOrderCardViewHolder for view type 126.
     */
    private Named dataStore;

    /**
     * items must be non-null, because the constructor immediately inserts into items.getData().
     * viewSubject is created before any holder exists, so callers can subscribe before the
     * RecyclerView asks for the first row.
     */
    public CardAdapter(Activity activity, TextCardResponse items, PublishSubject retry, View headerView, Named dataStore) {
        this.activity = activity;
        this.items = items;
        this.headerView = headerView;
        this.retrySubject = retry;
        this.dataStore = dataStore;
        viewSubject = PublishSubject.create();
        // After construction, position 0 holds the firstTopItem module, and every supplied module
        // sits one position later than in the response.
        addFirstTopItem();
    }

    /**
     * Replaces the contents in place instead of swapping the reference, so the list object shared
     * with the caller stays the same. The clear also removes the constructor's firstTopItem entry,
     * and it is not re-added, so the top row remains only if the incoming data contains such a
     * module.
     */
    public void setItems(TextCardResponse items) {
        // If the argument shares its data list with this.items, clearing first also empties the
        // source, and the following addAll adds nothing.
        this.items.getData().clear();
        this.items.getData().addAll(items.getData());
        // A full refresh rebinds every visible holder. That reruns the bind-time loaders in
        // onBindViewHolder, such as loadOrders, loadStockLists and the config apply.
        this.notifyDataSetChanged();
    }

    /**
     * Inserts a module that only has a name, and getItemViewType maps that name to view type 1,
     * the landing-page top row. Each call adds another such module at index 0.
     */
    public void addFirstTopItem(){
        TextCardModule textCardModule = new TextCardModule();
        textCardModule.setModuleName("firstTopItem");
        this.items.getData().add(0, textCardModule);
    }

    /**
     * find the item from the datasource
     *
     * @param moduleName module name passed
     * @param title title of the module passed
     * @return index of the module found, otherwise -1
     */
    private int findItemIndex(String moduleName, String title){
        // Linear scan in which the first module whose name and data title both match, ignoring
        // case, wins. For example, if the "Navigation" module titled "Order History" is the third
        // supplied module, the result is 3, because the top item occupies 0.
        int index = -1;
        for(TextCardModule item: this.items.getData()){
            // Once a name matches, item.getData() is dereferenced for its title, so every module
            // with the searched name must carry data with a non-null title.
            if(item.getModuleName().equalsIgnoreCase(moduleName) &&
                    item.getData().title.equalsIgnoreCase(title)){
                // indexOf searches the list again for the matched element to get its position.
                index = this.items.getData().indexOf(item);
                break;
            }
        }
        return index;
    }

    /**
     * Same scan as findItemIndex, but it matches on module name alone and returns the first match,
     * or -1 when none matches.
     */
    private int findItemIndexByName(String moduleName){
        int index = -1;
        for(TextCardModule item: this.items.getData()){
            if(item.getModuleName().equalsIgnoreCase(moduleName)){
                index = this.items.getData().indexOf(item);
                break;
            }
        }
        return index;
    }

    /**
     * Builds a holder for a view type produced by getItemViewType. Generic navigation types
     * inflate cardview_generic_navigation into a WarrantyCardViewHolder with their own icon,
     * title, description and listener. Richer types get their own layout and holder class. Any
     * value without a case, including -1 for failed or unknown modules, 6 for Weather and 103 for
     * Product_Search, falls to the default text card.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View rowView = null;
        // The inflater is taken from the activity, so inflated views use the activity's context
        // and theme.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        switch (viewType) {
            case 1:
                // Top row. After the switch, this same inflated view is also published on
                // viewSubject.
                rowView = inflater.inflate(R.layout.landing_page_top, parent, false);
                holder = new FirstRowViewHolder(rowView);
                break;
            case 2:
                rowView = inflater.inflate(R.layout.cardview_greeting_card, parent, false);
                holder =  new GreetingCardViewHolder(rowView, activity);
                break;
            case 3:
                rowView = inflater.inflate(R.layout.cardview_nearest_branches_card, parent, false);
                holder = new NearestBranchCardHolder(rowView, activity);
                break;
            case 4:
                rowView = inflater.inflate(R.layout.cardview_guest_user, parent, false);
                holder =  new GuestUserCardViewHolder(rowView, activity);
                break;
            case 5:
                rowView = inflater.inflate(R.layout.cardview_unauthenticated_user, parent, false);
                holder = new UnauthUserCardHolder(rowView, activity);
                break;
            case 9:
                rowView = inflater.inflate(R.layout.cardview_dynamic_navigation_card, parent, false);
                // Navigation (9) and media (10) cards share DynamicCardViewHolder and differ only
                // in their layout and the view type passed here. Both are filled by bind() in
                // onBindViewHolder.
                holder = new DynamicCardViewHolder(viewType, rowView, activity, this);
                break;
            case 10:
                rowView = inflater.inflate(R.layout.cardview_dynamic_media_card, parent, false);
                holder = new DynamicCardViewHolder(viewType, rowView, activity, this);
                break;
            case 7:
                rowView = inflater.inflate(R.layout.tools_card, parent, false);
                holder = new ToolsCardHolder(rowView, activity);
                break;
            case 8:
                rowView = inflater.inflate(R.layout.cardview_retry_connection, parent, false);
                // The retry card receives retrySubject. Any retry signal goes to whoever created
                // that subject, not to this adapter.
                holder = new RetryCardHolder(rowView, activity, retrySubject);
                break;
            case 101:
                // Each FAQ card opens a branded web view at a fixed FAQ base address plus a page
                // name from AppConfig. The concatenation runs inside the listener, so the
                // AppConfig value in effect at click time is used, not the one at creation.
                View.OnClickListener warrantyFaq = v -> AppUtils.openBrandedWebView(activity, "https://s3.amazonaws.com/ca-mobile-v2/web-root/FAQs/" + AppConfig.warrantyFaqPage, "card webview");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.faq, activity.getResources().getString(R.string.faq),
                        activity.getResources().getString(R.string.warranty_navigation_card_faq_text), warrantyFaq);
                break;
            case 114:
                // Opens the warranty screen, with the currentFragment extra selecting its
                // entitlementSearch fragment.
                View.OnClickListener warrantyEntitlement = v -> {
                    Intent warrantyEntitlementIntent = new Intent(activity, WarrantyFragmentActivity.class);
                    warrantyEntitlementIntent.putExtra("currentFragment", "entitlementSearch");
                    activity.startActivity(warrantyEntitlementIntent);
                };
                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.entitle_search, activity.getResources().getString(R.string.warranty_navigation_card_entitlement_title),
                        activity.getResources().getString(R.string.warranty_navigation_card_entitlement_text), warrantyEntitlement);
                break;
            case 115:
                View.OnClickListener warrantyClaims = v -> {
                    // The claims landing page gets its LandingType as a Serializable inside a
                    // nested Bundle stored under bundleKey, not as a top-level extra.
                    Intent myIntent = new Intent(activity, ClaimsPageActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("landingTypeKey", LandingType.CLAIMS);
                    myIntent.putExtra("bundleKey", bundle);
                    activity.startActivity(myIntent);
                };
                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.claims, activity.getResources().getString(R.string.warranty_navigation_card_claims_title),
                        activity.getResources().getString(R.string.warranty_navigation_card_claims_text), warrantyClaims);
                break;
            case 133:
                // Feedback cards differ only in the string passed to openFeedback, which
                // FeedbackActivity receives as its pageComingFromName extra.
                View.OnClickListener warrantyFeedback = v -> openFeedback("warranty feedback");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder =  new WarrantyCardViewHolder(rowView, activity, R.drawable.feedback, activity.getResources().getString(R.string.tools_card_item_feedback),
                        activity.getResources().getString(R.string.feedback_description), warrantyFeedback);
                break;
            case 102:
                View.OnClickListener warrantyProductSearch = v -> Toast.makeText(activity, "POLICIES_SEARCH", Toast.LENGTH_SHORT).show();

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, 0, activity.getResources().getString(R.string.warranty_navigation_card_manufacturer_title),
                        activity.getResources().getString(R.string.warranty_navigation_card_manufacturer_text), warrantyProductSearch);
                break;
            case 104:
                View.OnClickListener warrantyFaqProduct = v -> AppUtils.openBrandedWebView(activity, "https://s3.amazonaws.com/ca-mobile-v2/web-root/FAQs/" + AppConfig.productAvailabilityFaqPage, "card webview");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.faq, activity.getResources().getString(R.string.faq),
                        activity.getResources().getString(R.string.product_navigation_card_faqs_description), warrantyFaqProduct);
                break;
            case 105:
                View.OnClickListener warrantyFeedbackProduct = v -> openFeedback("product feedback");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.feedback, activity.getResources().getString(R.string.tools_card_item_feedback),
                        activity.getResources().getString(R.string.feedback_description), warrantyFeedbackProduct);
                break;
            case 106:
                // Opens SearchActivity with searchModeKey set to searchBom. The other
                // SearchActivity cards (131 and 132) differ only in this extra's value.
                View.OnClickListener partsListSearch = v -> {
                    Intent scannerIntent = new Intent(activity, SearchActivity.class);
                    scannerIntent.putExtra("searchModeKey", "searchBom");
                    activity.startActivity(scannerIntent);
                };

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder =  new WarrantyCardViewHolder(rowView, activity, R.drawable.parts, activity.getResources().getString(R.string.parts_navigation_card_search_title),
                        activity.getResources().getString(R.string.parts_navigation_card_search_description), partsListSearch);
                break;
            case 107:
                View.OnClickListener partsListFaq = v -> AppUtils.openBrandedWebView(activity, "https://s3.amazonaws.com/ca-mobile-v2/web-root/FAQs/" + AppConfig.partsListFaqPage, "card webview");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.faq, activity.getResources().getString(R.string.faq),
                        activity.getResources().getString(R.string.parts_navigation_card_faqs_description), partsListFaq);
                break;
            case 108:
                View.OnClickListener partsListFeedback = v -> openFeedback("parts list feedback");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.feedback, activity.getResources().getString(R.string.tools_card_item_feedback),
                        activity.getResources().getString(R.string.feedback_description), partsListFeedback);
                break;
            case 109:
                View.OnClickListener documentFaq = v -> AppUtils.openBrandedWebView(activity, "https://s3.amazonaws.com/ca-mobile-v2/web-root/FAQs/" + AppConfig.documentFaqPage, "card webview");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.faq, activity.getResources().getString(R.string.faq),
                        activity.getResources().getString(R.string.documents_navigation_card_faqs_description), documentFaq);
                break;
            case 110:
                View.OnClickListener documentFeedback = v -> openFeedback("document feedback");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.feedback, activity.getResources().getString(R.string.tools_card_item_feedback),
                        activity.getResources().getString(R.string.feedback_description), documentFeedback);
                break;
            case 111:
                // Opens the AHRI screen, with the currentFragment extra selecting its
                // ahriSearchSystemNeeds fragment.
                View.OnClickListener ahriSearchNeeds = v -> {
                    Intent intent = new Intent(activity, AhriFragmentActivity.class);
                    intent.putExtra("currentFragment", "ahriSearchSystemNeeds");
                    activity.startActivity(intent);
                };
                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.search_system_needs, activity.getResources().getString(R.string.ahri_navigation_card_search_by_system_needs_title),
                        activity.getResources().getString(R.string.ahri_navigation_card_search_by_system_needs_description), ahriSearchNeeds);
                break;
            case 131:
                // The outdoor model search and AHRI certificate search (132) both reuse
                // SearchActivity and set searchModeKey to searchOutdoorModel or
                // searchAhriCertificate.
                View.OnClickListener modelNumber = view -> {
                    Intent intent = new Intent(activity, SearchActivity.class);
                    intent.putExtra("searchModeKey", "searchOutdoorModel");
                    activity.startActivity(intent);
                };
                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.ic_outdoor_model, activity.getResources().getString(R.string.ahri_outdoor_models_screen_title),
                        activity.getResources().getString(R.string.ahri_navigation_card_search_by_outdoor_model_number), modelNumber);
                break;
            case 132:
                View.OnClickListener certNumber = view -> {
                    Intent intent = new Intent(activity, SearchActivity.class);
                    intent.putExtra("searchModeKey", "searchAhriCertificate");
                    activity.startActivity(intent);
                };
                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.ahri, activity.getResources().getString(R.string.ahri_navigation_card_certificate_title),
                        activity.getResources().getString(R.string.ahri_navigation_card_search_by_ahri_number), certNumber);
                break;
            case 112:
                View.OnClickListener ahriFaq = v -> AppUtils.openBrandedWebView(activity, "https://s3.amazonaws.com/ca-mobile-v2/web-root/FAQs/" + AppConfig.ahriFaqPage, "card webview");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.faq, activity.getResources().getString(R.string.faq),
                        activity.getResources().getString(R.string.ahri_navigation_card_faq_information), ahriFaq);
                break;
            case 113:
                View.OnClickListener ahriFeedback = v -> openFeedback("ahri feedback");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder =  new WarrantyCardViewHolder(rowView, activity, R.drawable.feedback, activity.getResources().getString(R.string.tools_card_item_feedback),
                        activity.getResources().getString(R.string.feedback_description), ahriFeedback);
                break;
            case 99:
                rowView = inflater.inflate(R.layout.cardview_text_card, parent, false);
                // Config modules are shown with the plain text card. Their payload takes effect
                // only at bind time through applyConfig.
                holder =  new TextCardViewHolder(rowView);
                break;
            case 118:
                View.OnClickListener startClaim = v -> {
                    Intent claimIntent = new Intent(activity, ClaimsFragmentActivity.class);
                    claimIntent.putExtra("currentFragment", "claimsTabForms");
                    // Started for a result with request code 100, so the outcome returns to the
                    // host activity's onActivityResult. The claim settings card (121) uses the
                    // same code.
                    activity.startActivityForResult(claimIntent, 100);
                };
                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.add_claim, activity.getResources().getString(R.string.claims_navigation_card_add_new_title),
                        activity.getResources().getString(R.string.claims_navigation_card_add_new_description), startClaim);
                break;
            case 119:
                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                // Unlike the other generic navigation cards, no description or click listener is
                // passed here. Its content comes from loadCounts at bind time.
                holder = new ViewClaimsCardHolder(rowView, activity, R.drawable.view_claims, activity.getResources().getString(R.string.claims_navigation_card_view_title));
                // Marked non-recyclable, so RecyclerView will not reuse this holder for another
                // position. loadCounts still runs on each bind.
                holder.setIsRecyclable(false);
                break;
            case 120:
                View.OnClickListener importClaim = v -> {
                    Intent claimsIntent = new Intent(activity, ClaimsFragmentActivity.class);
                    claimsIntent.putExtra("currentFragment", "claimsRetrievalCode");
                    activity.startActivity(claimsIntent);
                };
                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.import_claims, activity.getResources().getString(R.string.claims_navigation_card_import_title),
                        activity.getResources().getString(R.string.claims_navigation_card_import_description), importClaim);
                break;
            case 121:
                // Opens the claims screen on its claimsSetting fragment for a result with request
                // code 100, the same code as the start-claim card.
                View.OnClickListener servicebench = v -> {
                    Intent bundle = new Intent(activity, ClaimsFragmentActivity.class);
                    bundle.putExtra("currentFragment", "claimsSetting");
                    activity.startActivityForResult(bundle, 100);
                };
                // Uses a layout with a warning icon. The icon is visible while no credentials are
                // stored and INVISIBLE once hasCredentials is true, so it keeps its space either
                // way.
                rowView = inflater.inflate(R.layout.cardview_warning_navigation, parent, false);
                View view = rowView.findViewById(R.id.iv_cardview_warning);

                // Set once at creation. onBindViewHolder repeats the same check, so the icon also
                // reflects credentials saved later, for example after returning from the settings
                // screen this card starts.
                view.setVisibility(AppServiceLocator.getInstance().getFavoriteService(activity).hasCredentials() ? View.INVISIBLE : View.VISIBLE);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.servicebench, activity.getResources().getString(R.string.claims_navigation_card_account),
                        activity.getResources().getString(R.string.claims_navigation_card_account_subtitle), servicebench);
                // Non-recyclable like the view-claims card, so this holder stays with its own
                // position.
                holder.setIsRecyclable(false);
                break;
            case 122:
                View.OnClickListener claimsFAQ = v -> {
                    AppUtils.openBrandedWebView(activity, "https://s3.amazonaws.com/ca-mobile-v2/web-root/FAQs/" + AppConfig.warrantyClaimsFaqPage, "card webview");
                    // Besides opening the page, this FAQ click logs a FAQ_Claims screen view
                    // through the address service, which the other FAQ cards do not do.
                    AppServiceLocator.getInstance().getAddressService(activity).logScreenView("FAQ_Claims", activity);
                };

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.faq, activity.getResources().getString(R.string.faq),
                        activity.getResources().getString(R.string.claims_navigation_card_faqs_description), claimsFAQ);
                break;
            case 123:
                View.OnClickListener claimsFeedback = v -> openFeedback("Feedback_Claims");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.feedback, activity.getResources().getString(R.string.tools_card_item_feedback),
                        activity.getResources().getString(R.string.feedback_description), claimsFeedback);

                break;
            case 124:
                View.OnClickListener stockFaq = v -> AppUtils.openBrandedWebView(activity, "https://s3.amazonaws.com/ca-mobile-v2/web-root/FAQs/" + AppConfig.scanStockFaqPage, "card webview");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.faq, activity.getResources().getString(R.string.faq),
                        activity.getResources().getString(R.string.stock_navigation_card_faqs_description), stockFaq);
                break;
            case 125:
                View.OnClickListener stockFeedback = v -> openFeedback("Feedback_Stock");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder =  new WarrantyCardViewHolder(rowView, activity, R.drawable.feedback, activity.getResources().getString(R.string.tools_card_item_feedback),
                        activity.getResources().getString(R.string.feedback_description), stockFeedback);

                break;
            case 100:
                rowView = inflater.inflate(R.layout.stock_cardview_list_views, parent, false);
                // The stock list card is created empty here. onBindViewHolder fills it through
                // loadStockLists on every bind.
                holder =  new StockCardViewHolder(rowView, activity);
                break;
            case 128:
                View.OnClickListener homeFeedback = v -> openFeedback("home feedback");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.feedback, activity.getResources().getString(R.string.tools_card_item_feedback),
                        activity.getResources().getString(R.string.feedback_description), homeFeedback);

                break;
            case 127:
                View.OnClickListener homeFaq = v -> AppUtils.openBrandedWebView(activity, "https://s3.amazonaws.com/ca-mobile-v2/web-root/FAQs/" + AppConfig.homeFaqPage, "card webview");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.faq, activity.getResources().getString(R.string.faq),
                        activity.getResources().getString(R.string.navigation_card_faqs_description), homeFaq);
                break;
            case 130:
                View.OnClickListener authFeedback = v -> openFeedback("Authentication");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.feedback, activity.getResources().getString(R.string.tools_card_item_feedback),
                        activity.getResources().getString(R.string.feedback_description), authFeedback);

                break;
            case 129:
                View.OnClickListener authFaq = v -> AppUtils.openBrandedWebView(activity, "https://s3.amazonaws.com/ca-mobile-v2/web-root/FAQs/" + AppConfig.authenticationFaqPage, "card webview");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.faq, activity.getResources().getString(R.string.faq),
                        activity.getResources().getString(R.string.navigation_card_faqs_description), authFaq);
                break;
            case 140:
                rowView = inflater.inflate(R.layout.cadview_daily_giveaway, parent, false);
                // The daily giveaway card has no case in onBindViewHolder, so everything it shows
                // is set up by its holder at creation.
                holder = new DailyGiveawayCardViewHolder(rowView, activity);
                break;
            case 126:
                // The express-order card takes its data from the "Navigation" module titled "Order
                // History", if one exists. The lookup runs only at holder creation, so the holder
                // gets null GameData when that module is absent, and a module added later by
                // setItems reaches only holders created afterwards.
                int orderHistoryIndex = findItemIndex("navigation", "Order History");
                GameData game =  null;

                if(orderHistoryIndex != -1){
                    game = this.items.getData().get(orderHistoryIndex).getData();
                }

                rowView = inflater.inflate(R.layout.cardview_list_views, parent, false);
                holder = new ExpressOrderCardViewHolder(rowView, activity, game, dataStore);
                break;
            case 150:
                View.OnClickListener calcsFAQ = v -> {
                    AppUtils.openBrandedWebView(activity, "https://s3.amazonaws.com/ca-mobile-v2/web-root/FAQs/" + AppConfig.calcsFaqPage, "card webview");
                };

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.faq, activity.getResources().getString(R.string.faq),
                        activity.getResources().getString(R.string.navigation_card_faqs_description), calcsFAQ);
                break;
            case 151:
                View.OnClickListener calcsFeedback = v -> openFeedback("Calculators");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.feedback, activity.getResources().getString(R.string.tools_card_item_feedback),
                        activity.getResources().getString(R.string.feedback_description), calcsFeedback);

                break;
            case 152:
                View.OnClickListener orderStatusFAQ = v -> {
                    // Unlike the other FAQ cards, this one passes "order status" as the web view's
                    // third argument instead of "card webview".
                    AppUtils.openBrandedWebView(activity, "https://s3.amazonaws.com/ca-mobile-v2/web-root/FAQs/" + AppConfig.orderStatusFaqPage, "order status");
                };

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.faq, activity.getResources().getString(R.string.faq),
                        activity.getResources().getString(R.string.navigation_card_faqs_description), orderStatusFAQ);
                break;
            case 153:
                View.OnClickListener orderStatusFeedback = v -> openFeedback("order status");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.feedback, activity.getResources().getString(R.string.tools_card_item_feedback),
                        activity.getResources().getString(R.string.feedback_description), orderStatusFeedback);

                break;
            case 154:
                rowView = inflater.inflate(R.layout.daily_giveaway_register_now_card, parent, false);
                // The giveaway register, sponsor, feature bonus, coming soon, past winners, prize
                // and statistics cards each get their own layout here. Apart from past winners,
                // which also receives headerView, each holder is built from the view and activity
                // only, and its module data arrives later through bind.
                holder =  new RegisterViewHolder(rowView, activity);
                break;
            case 155:
                rowView = inflater.inflate(R.layout.daily_giveaway_sponsor_card, parent, false);
                holder = new SponsorViewHolder(rowView, activity);
                break;
            case 156:
                rowView = inflater.inflate(R.layout.daily_giveaway_feature_bonus_card, parent, false);
                holder =  new FeatureBonusViewHolder(rowView, activity);
                break;
            case 157:
                rowView = inflater.inflate(R.layout.daily_giveaway_coming_soon_card, parent, false);
                holder = new ComingSoonViewHolder(rowView, activity);
                break;
            case 158:
                rowView = inflater.inflate(R.layout.daily_giveaway_past_winners_card, parent, false);
                holder =  new PastWinnersViewHolder(rowView, activity, headerView);
                break;
            case 159:
                // The layout depends on the host: daily_giveaway_leaderboard_card when hosted by
                // DailyGiveawayPageActivity, and daily_giveaway_leaderboard_page under any other
                // activity.
                rowView = inflater.inflate((activity instanceof DailyGiveawayPageActivity) ? R.layout.daily_giveaway_leaderboard_card : R.layout.daily_giveaway_leaderboard_page, parent, false);
                holder =  new LeaderBoardViewHolder(rowView, activity);
                break;
            case 160:
                // Toaster cards reuse the plain text card layout. Their message is shown as a
                // toast at bind time, not laid out in the card.
                rowView = inflater.inflate(R.layout.cardview_text_card, parent, false);
                holder = new TextCardViewHolder(rowView);
                break;
            case 161:
                rowView = inflater.inflate(R.layout.daily_giveaway_share_card, parent, false);
                holder = new DailyGiveAwayShareViewHolder(rowView, activity);
                break;
            case 162:
                rowView = inflater.inflate(R.layout.daily_giveaway_prize_card, parent, false);
                holder =  new PrizeViewHolder(rowView, activity);
                break;
            case 163:
                rowView = inflater.inflate(R.layout.daily_giveaway_statistic_card, parent, false);
                holder = new StatisticsViewHolder(rowView, activity);
                break;
            case 164:
                View.OnClickListener dgFeedback = v -> openFeedback("Feedback_DailyGiveaway");

                rowView = inflater.inflate(R.layout.cardview_generic_navigation, parent, false);
                holder = new WarrantyCardViewHolder(rowView, activity, R.drawable.feedback, activity.getResources().getString(R.string.tools_card_item_feedback),
                        activity.getResources().getString(R.string.feedback_description), dgFeedback);
                break;
            case 165:
                // Finds the first module named dockside. At creation its GameData, or null when
                // none exists, is handed to the holder.
                int docksideLandingIndex = findItemIndexByName("dockside");
                GameData dockside =  null;

                if(docksideLandingIndex != -1){
                    dockside = this.items.getData().get(docksideLandingIndex).getData();
                }

                rowView = inflater.inflate(R.layout.dockside_card_group, parent, false);
                // The cast requires the host to be a LandingPageActivity. Under any other
                // activity, creating this card throws ClassCastException.
                holder = new DocksideCardViewHolder(rowView, (LandingPageActivity) activity, activity, dockside);
                break;
            default:
                rowView = inflater.inflate(R.layout.cardview_text_card, parent, false);
                // Fallback for every type without its own case, including -1 from failed or
                // unrecognised modules.
                holder = new TextCardViewHolder(rowView);
        }

        // the top row view is published to subscribers once it has been created
        if(viewType == 1) viewSubject.onNext(rowView);

        return holder;
    }

    /**
     * Invoke activity to enter feedback by passing the name of the calling page
     */
    private void openFeedback(String pageComingFromName) {
        // Started with plain startActivity, so, unlike the claims cards, no result comes back to
        // the host activity.
        Intent feedbackIntent = new Intent(activity, FeedbackActivity.class);
        feedbackIntent.putExtra("pageComingFromName", pageComingFromName);
        activity.startActivity(feedbackIntent);
    }

    /**
     * Dispatches on the type the holder was created with, read through getViewType, rather than
     * recomputing it from position. Empty cases and types with no case at all (2, 4, 5, 140 and
     * the generic navigation types without a case) need no bind work, because their content and
     * listeners were fixed in onCreateViewHolder. Cards that fill or refresh content do it here,
     * so the work repeats on every rebind, including after notifyDataSetChanged.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getViewType(holder)) {
            case 3:
                NearestBranchCardHolder mholder = (NearestBranchCardHolder) holder;
                // subscribe runs on every bind of the nearest-branch card, not once per holder.
                mholder.subscribe();
                break;
            case 6:
                break;
            case 7:
                ToolsCardHolder tholder = (ToolsCardHolder) holder;
                // The tools card repopulates its tools list each time it is bound.
                tholder.populateTools();
                break;
            case 9:
                DynamicCardViewHolder dholder = (DynamicCardViewHolder) holder;
                dholder.bind();
                break;
            case 10:
                DynamicCardViewHolder mediaHolder = (DynamicCardViewHolder) holder;
                mediaHolder.bind();
                break;
            case 99:
                // position indexes the adapter's list directly, with the top item at 0. Each bind
                // of the config card applies its GameData to global settings again.
                TextCardModule configItem = this.items.getData().get(position);
                applyConfig(configItem.getData());
                break;
            case 126:
                ExpressOrderCardViewHolder orderHolder = (ExpressOrderCardViewHolder) holder;
                // Each bind reloads the orders for the express-order card.
                orderHolder.loadOrders();
                break;
            case 118:
                break;
            case 119:
                ViewClaimsCardHolder viewClaimsCardHolder = (ViewClaimsCardHolder) holder;
                // Claim counts are reloaded on each bind of this non-recyclable holder.
                viewClaimsCardHolder.loadCounts();
                break;
            case 120:
                break;
            case 121:
                // Repeats the creation-time credential check, so the warning icon matches the
                // current state each time the card is rebound.
                boolean hasCredentials = AppServiceLocator.getInstance().getFavoriteService(activity).hasCredentials();
                View viewSB = ((WarrantyCardViewHolder) holder).itemView;
                View warningImageSB = viewSB.findViewById(R.id.iv_cardview_warning);
                warningImageSB.setVisibility(hasCredentials ? View.INVISIBLE : View.VISIBLE);
                break;
            case 122:
                break;
            case 123:
                break;
            case 100:
                StockCardViewHolder stockHolder = (StockCardViewHolder) holder;
                // Each bind reloads the stock lists for the stock card.
                stockHolder.loadStockLists();
                break;
            case 124:
                break;
            case 125:
                break;
            case 128:
                break;
            case 127:
                break;
            case 129:
                break;
            case 130:
                break;
            case 8:
                break;
            case 150:
                break;
            case 151:
                break;
            case 152:
                break;
            case 153:
                break;
            case 1:
                break;
            // Most giveaway cards bind the GameData of their own module at this position. The
            // leaderboard (159) calls load with no data, and the invite (161) and giveaway
            // feedback (164) cards need nothing.
            case 155:
                ((SponsorViewHolder) holder).bind(items.getData().get(position).getData());
                break;
            case 154:
                ((RegisterViewHolder) holder).bind(items.getData().get(position).getData());
                break;
            case 158:
                ((PastWinnersViewHolder) holder).bind(items.getData().get(position).getData());
                break;
            case 156:
                ((FeatureBonusViewHolder) holder).bind(items.getData().get(position).getData());
                break;
            case 157:
                ((ComingSoonViewHolder) holder).bind(items.getData().get(position).getData());
                break;
            case 159:
                ((LeaderBoardViewHolder) holder).load();
                break;
            case 163:
                ((StatisticsViewHolder) holder).bind(items.getData().get(position).getData());
                break;
            case 162:
                ((PrizeViewHolder) holder).bind(items.getData().get(position).getData());
                break;
            case 161:
                break;
            case 164:
                break;
            // The toast is shown on each bind, so each rebind of this card, such as after
            // notifyDataSetChanged, shows the message again.
            case 160:
                ((TextCardViewHolder) holder).showToast(items.getData().get(position).getData().message);
                break;
            case 165:
                DocksideCardViewHolder docksideCardView = (DocksideCardViewHolder) holder;
                // The dockside card refreshes on every bind. Its GameData was fixed when the
                // holder was created.
                docksideCardView.refresh();
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null response counts as empty. After construction the count includes the synthetic top
        // item, so a response with three modules yields four.
        return (items != null) ? items.getData().size() : 0;
    }

    /**
     * returns type which defines layout used for a set of data
     *
     * @param position adapter position of the item
     * @return view type of the item, or -1 when the module failed or is unknown
     */
    @Override
    public int getItemViewType(int position) {
        // Side effect: every call records this position in the public lastPosition field.
        lastPosition = position;

        TextCardModule item = items.getData().get(position);

        // A module that reports an error code maps to -1 whatever its name, and onCreateViewHolder
        // renders -1 as the default text card.
        if (item.getModuleError().hasErrorCode())
            return -1;

        // Names are tested case-insensitively in this fixed order, and the first match wins, so
        // "GREETING" and "greeting" both yield 2. A new card type needs a name here, a matching
        // case in onCreateViewHolder and, if it must load or bind data, a case in
        // onBindViewHolder.
        if (item.getModuleName().equalsIgnoreCase("Greeting")) {
            return 2;
        } else if (item.getModuleName().equalsIgnoreCase("Expressorders")) {
            return 126;
        } else if(item.getModuleName().equalsIgnoreCase("firstTopItem")) {
            return 1;
        } else if (item.getModuleName().equalsIgnoreCase("Nearest_branch")) {
            return 3;
        } else if (item.getModuleName().equalsIgnoreCase("Guest_user")) {
            return 4;
        } else if (item.getModuleName().equalsIgnoreCase("Unauth_user")) {
            return 5;
        } else if (item.getModuleName().equalsIgnoreCase("Weather")) {
            // Weather maps to 6, which has no case in onCreateViewHolder and an empty case in
            // onBindViewHolder, so it shows as the default text card.
            return 6;
        } else if (item.getModuleName().equalsIgnoreCase("Tools")) {
            return 7;
        } else if (item.getModuleName().equalsIgnoreCase("Warranty_Entitlement")) {
            return 114;
        } else if (item.getModuleName().equalsIgnoreCase("Warranty_Claims") && AppServiceLocator.getInstance().getFavoriteService(activity).isClaimsAvailable()) {
            return 115;
        } else if (item.getModuleName().equalsIgnoreCase("Warranty_Faq")) {
            return 101;
        } else if (item.getModuleName().equalsIgnoreCase("Warranty_Manufacturer")) {
            return 102;
        } else if (item.getModuleName().equalsIgnoreCase("Warranty_Feedback")) {
            return 133;
        } else if (item.getModuleName().equalsIgnoreCase("Parts_Search")) {
            return 106;
        } else if (item.getModuleName().equalsIgnoreCase("Parts_Faq")) {
            return 107;
        } else if (item.getModuleName().equalsIgnoreCase("Parts_Feedback")) {
            return 108;
        } else if (item.getModuleName().equalsIgnoreCase("Product_Search")) {
            // 103 has no case in onCreateViewHolder or onBindViewHolder, so Product_Search modules
            // get the default text card.
            return 103;
        } else if (item.getModuleName().equalsIgnoreCase("Product_Faq")) {
            return 104;
        } else if (item.getModuleName().equalsIgnoreCase("Product_Feedback")) {
            return 105;
        } else if (item.getModuleName().equalsIgnoreCase("Document_Feedback")) {
            return 110;
        } else if (item.getModuleName().equalsIgnoreCase("Document_Faq")) {
            return 109;
        } else if (item.getModuleName().equalsIgnoreCase("Navigation")) {
            return 9;
        } else if (item.getModuleName().equalsIgnoreCase("Media")) {
            return 10;
        } else if (item.getModuleName().equalsIgnoreCase("RetryConnection")) {
            return 8;
        } else if (item.getModuleName().equalsIgnoreCase("ahri_faq")) {
            return 112;
        } else if (item.getModuleName().equalsIgnoreCase("ahri_search_by_needs")) {
            return 111;
        } else if (item.getModuleName().equalsIgnoreCase("ahri_search_model_num")) {
            return 131;
        } else if (item.getModuleName().equalsIgnoreCase("ahri_search_by_ahri_cert")) {
            return 132;
        } else if (item.getModuleName().equalsIgnoreCase("ahri_feedback")) {
            return 113;
        } else if (item.getModuleName().equalsIgnoreCase("config")) {
            // The config module maps to 99. Binding it is what triggers applyConfig.
            return 99;
        } else if (item.getModuleName().equalsIgnoreCase("startclaim")) {
            return 118;
        } else if (item.getModuleName().equalsIgnoreCase("viewclaim")) {
            return 119;
        } else if (item.getModuleName().equalsIgnoreCase("importclaim")) {
            return 120;
        } else if (item.getModuleName().equalsIgnoreCase("claimsettings")) {
            return 121;
        } else if (item.getModuleName().equalsIgnoreCase("claim_feedback")) {
            return 123;
        } else if (item.getModuleName().equalsIgnoreCase("claim_faq")) {
            return 122;
        } else if (item.getModuleName().equalsIgnoreCase("stock_feedback")) {
            return 125;
        } else if (item.getModuleName().equalsIgnoreCase("stock_faq")) {
            return 124;
        } else if (item.getModuleName().equalsIgnoreCase("stocking_lists")) {
            return 100;
        } else if (item.getModuleName().equalsIgnoreCase("home_feedback")) {
            return 128;
        } else if (item.getModuleName().equalsIgnoreCase("home_faq")) {
            return 127;
        } else if (item.getModuleName().equalsIgnoreCase("auth_feedback")) {
            return 130;
        } else if (item.getModuleName().equalsIgnoreCase("auth_faq")) {
            return 129;


        } else if (item.getModuleName().equalsIgnoreCase("calcs_feedback")) {
            return 151;
        } else if (item.getModuleName().equalsIgnoreCase("calcs_faq")) {
            return 150;

        } else if (item.getModuleName().equalsIgnoreCase("orderstatus_feedback")) {
            return 153;
        } else if (item.getModuleName().equalsIgnoreCase("orderstatus_faq")) {
            return 152;


        } else if (item.getModuleName().equalsIgnoreCase("daily_giveaway")) {
            return 140;
        } else if (item.getModuleName().equalsIgnoreCase("dg_register_card")) {
            return 154;
        } else if (item.getModuleName().equalsIgnoreCase("dg_sponsor_card")) {
            return 155;
        } else if (item.getModuleName().equalsIgnoreCase("dg_feature_card")) {
            return 156;
        } else if (item.getModuleName().equalsIgnoreCase("dg_winners_card")) {
            return 158;
        } else if (item.getModuleName().equalsIgnoreCase("dg_coming_soon_card")) {
            return 157;
        } else if (item.getModuleName().equalsIgnoreCase("dg_leaderboard_card")) {
            return 159;
        } else if (item.getModuleName().equalsIgnoreCase("dg_toaster_card")) {
            return 160;
        } else if (item.getModuleName().equalsIgnoreCase("dg_invite_card")) {
            return 161;
        } else if (item.getModuleName().equalsIgnoreCase("dg_prize_card")) {
            return 162;
        } else if (item.getModuleName().equalsIgnoreCase("dg_statistics_card")) {
            return 163;
        } else if (item.getModuleName().equalsIgnoreCase("giveaway_feedback")) {
            return 164;
        } else if (item.getModuleName().equalsIgnoreCase("dockside")) {
            // dockside maps to 165, whose holder creation requires a LandingPageActivity host.
            return 165;
        } else
            return -1;
    }

    /**
     * Copies fields of the config module's GameData into static AppConfig fields and the session
     * manager, and runs from onBindViewHolder for view type 99. game must be non-null, because its
     * fields are read without a check.
     */
    private void applyConfig(GameData game) {
        AppPreferences sessionMngr = AppServiceLocator.getInstance().getSessionManager();

        // An empty commerceUrl leaves the referrer unchanged. Any other value replaces it, and
        // that includes null, because "".equals(null) is false.
        if(!"".equals(game.commerceUrl)) {
            AppConfig.referrer = game.commerceUrl;
        }
        // Assigned without a condition, so each bind of the config card resets the flag to the
        // module's value.
        AppConfig.isNotificationsEnabled = game.orderNotifications;

        // The warning version, required version and target URL are saved as given, with no null
        // checks here.
        sessionMngr.saveVersionWarnings(activity, game.androidWarningVersion, game.androidRequiredVersion, game.androidTargetUrl);
        if(game.messaging != null) {
            sessionMngr.saveMessageAlert(activity, game.messaging);
        }

        // When docksideMiles is absent, the current defaultScale is kept.
        if( game.docksideMiles != null) {
            AppConfig.defaultScale = game.docksideMiles;
        }
    }

    /**
     * Holder for the top row (view type 1). It only looks up its container, and the row view
     * itself is also emitted on viewSubject.
     */
    class FirstRowViewHolder extends RecyclerView.ViewHolder {

        protected LinearLayout rowContainer;

        public FirstRowViewHolder(View itemView) {
            super(itemView);
            rowContainer = itemView.findViewById(R.id.ll_first_row_container);
        }
    }

    /**
     * Non-static inner class, so it can use the adapter's activity for its toast. It serves config
     * (99), toaster (160) and every type without its own case.
     */
    class TextCardViewHolder extends RecyclerView.ViewHolder {
        protected FrameLayout container;

        public TextCardViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.fl_cardview_fragment_container);
        }

        /**
         * Shown with LENGTH_LONG. The message comes from the module's GameData at bind time.
         */
        public void showToast(String message) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * index is an adapter position, so index 0 is the synthetic top item, whose module was built
     * with only a name.
     */
    @Override
    public GameData getItemAt(int index) {
        return items.getData().get(index).getData();
    }


    /**
     * Thin wrapper over holder.getItemViewType, which returns the type the holder was created
     * with, not the current type at its position.
     */
    public int getViewType(RecyclerView.ViewHolder holder) {

        return holder.getItemViewType();
    }

    /**
     * Ids are just positions, so an item's id changes whenever items before it are inserted or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
}
