/*
 * Builds one stock card that splits the user's stock lists into a replenishment section and an
 * other-lists section. The constructor binds the views and sizes the card from the list count
 * saved by the previous load. loadStockLists subscribes to the repository's list and error
 * subjects, shows the waiting popup and then requests the lists. On success, renderNavigationCards
 * fills both sections and binds the export links; on error, a retry panel appears whose button
 * calls loadStockLists again. The holder shares stockItems and isTruncated between the load
 * callback and the rendering loop, so one load runs to completion before the cards are drawn.
 */
package com.es.CEdev.adapters.cards.stock;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.ScanAndStockFragmentActivity;
import com.es.CEdev.activities.StockOrderHistoryDetailActivity;
import com.es.CEdev.activities.TruckListActivity;
import com.es.CEdev.activities.TruckStockListExportActivity;
import com.es.CEdev.activities.landingPages.StockPageActivity;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.controller.InventoryRepository;
import com.es.CEdev.models.inventory.listing.ListsData;
import com.es.CEdev.models.inventory.listing.ReplenishmentList;
import com.es.CEdev.models.thirdparty.UserProfile;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.BadgeHelper;
import com.es.CEdev.utils.RobotoTypefaces;

import rx.Subscription;

import rx.functions.Action1;

import java.util.ArrayList;
import java.util.List;

public class StockCardViewHolder extends RecyclerView.ViewHolder {
    private View itemView;
    private Typeface typeface;

    private TextView replenishmentHeaderTitleView;
    private TextView headerTitleView;

    private TextView replenishmentShowAllView;
    private TextView showAllView;

    private TextView replenishmentExportView;
    private TextView exportView;

    private LinearLayout navigationContainer;
    private LinearLayout replenishmentContainer;

    /**
     * Each callback unsubscribes both of these, so one request is answered by whichever subject
     * emits first and later emissions are ignored until loadStockLists subscribes again.
     */
    Subscription listSubscription;
    Subscription branchSubscription;

    private Activity activity;

    private EntitlementWaitingPopup branchConfig;

    /**
     * Every replenishment list from the latest load, in response order. It is refilled from empty
     * on each load and handed whole to the replenishment export link, so it is never cut to the
     * two rows a truncated card shows.
     */
    private ArrayList<ReplenishmentList> stockItems;

    private InventoryRepository stockConfig;

    /**
     * Set when each section is capped at two rows; nothing in this holder sets it back to false.
     */
    private boolean isTruncated = false;

    public StockCardViewHolder(View itemView, Activity ctx) {
        super(itemView);
        this.itemView = itemView;
        this.activity = ctx;

        typeface = RobotoTypefaces.getRegular(activity);
        // The repository supplies the list and error subjects and the request that feeds them.
        stockConfig = AppServiceLocator.getInstance().getRegistrationService(activity);
        branchConfig = AppServiceLocator.getInstance().getMenuService(activity);

        bindViews();
        // Uses the count saved by the previous successful load, so if the last response had no
        // lists the card starts collapsed before any new request finishes.
        setCardVisible(AppServiceLocator.getInstance().getSessionManager().getStockListAmount(activity));
    }

    /**
     * Gives the row zero height when count is 0 and WRAP_CONTENT otherwise, e.g. 3 gives
     * WRAP_CONTENT. It runs through runOnUiThread because subscriber callbacks also call it. The
     * item view must already carry RecyclerView.LayoutParams for the cast to work.
     */
    private void setCardVisible(final int count) {
       activity.runOnUiThread(new Runnable() {
           @Override
           public void run() {
               RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
               lp.height = count == 0 ? 0 : RecyclerView.LayoutParams.WRAP_CONTENT;
               itemView.setLayoutParams(lp);
           }
       });
    }

    /**
     * Looks up both headers, both show-all links and both export links and applies the regular
     * typeface. Export clicks are bound later, in renderNavigationCards, because they need the
     * loaded lists.
     */
    private void bindViews() {
        headerTitleView = (TextView)itemView.findViewById(R.id.tv_scan_and_stock_header_title);
        headerTitleView.setTypeface(typeface);
        headerTitleView.setText(activity.getResources().getString(R.string.warehouse_list_title));

        showAllView = (TextView)itemView.findViewById(R.id.tv_scan_and_stock_show_all);
        showAllView.setTypeface(typeface);

        setShowAllClick(showAllView);

        replenishmentHeaderTitleView = (TextView)itemView.findViewById(R.id.tv_scan_and_stock_replenishment_list_header_title);
        replenishmentHeaderTitleView.setTypeface(typeface);
        replenishmentHeaderTitleView.setText(activity.getResources().getString(R.string.replenishment_list_title));

        replenishmentShowAllView = (TextView)itemView.findViewById(R.id.tv_scan_and_stock_replenishment_list_show_all);
        replenishmentShowAllView.setTypeface(typeface);

        setShowAllClick(replenishmentShowAllView);

        replenishmentExportView = (TextView)itemView.findViewById(R.id.tv_scan_and_stock_replenisment_export);
        replenishmentExportView.setTypeface(typeface);

        exportView = (TextView)itemView.findViewById(R.id.tv_scan_and_stock__export);
        exportView.setTypeface(typeface);
    }

    /**
     * Both show-all links share this handler, which opens the stock landing page with
     * LandingType.STOCKS inside a bundle stored under "bundleKey".
     */
    public void setShowAllClick(TextView showAllView) {
        showAllView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent StockActivityIntent = new Intent(activity, StockPageActivity.class);

                Bundle indexBundle =  new Bundle();
                indexBundle.putSerializable("landingTypeKey", LandingType.STOCKS);

                StockActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                StockActivityIntent.putExtra("bundleKey", indexBundle);
                activity.startActivity(StockActivityIntent);
            }
        });
    }

    /**
     * Each call replaces the link's earlier listener, so a reload binds the export to the newest
     * lists. The list travels as a parcelable ArrayList inside the shared
     * "commonBundleForAllScanAndStockItems" bundle.
     */
    public void setExportClick(TextView exportView, final ArrayList<ReplenishmentList> items) {
        exportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent stockListExportIntent = new Intent(activity, TruckStockListExportActivity.class);
                // populate the intent with the list items
                Bundle replenishmentStockListItems= new Bundle();

                // the list items are parcelable
                replenishmentStockListItems.putParcelableArrayList("replenishmentStockListItem", items);

                stockListExportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                stockListExportIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                stockListExportIntent.putExtra("commonBundleForAllScanAndStockItems", replenishmentStockListItems);
                activity.startActivity(stockListExportIntent);
            }
        });
    }

    /**
     * Order matters here: both subscriptions exist before requestStockList runs, so an answer
     * cannot arrive before anyone is listening.
     */
    public void loadStockLists() {
        stockItems = new ArrayList<>();

        // Success path: it hides the failure panel, decides truncation, renders the rows, saves
        // the count and resizes the card.
        listSubscription = (stockConfig.stockListSubject.subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                listSubscription.unsubscribe();
                branchSubscription.unsubscribe();

                itemView.findViewById(R.id.ll_branch_failure_container).setVisibility(View.GONE);

                    // The success subject's payload is cast to ListsData; only its lists field is
                    // read.
                    ListsData listsData = (ListsData) o;

                    // Truncation happens only off the stock landing page and only with more than
                    // two lists. For example, 5 lists on another page show the show-all links,
                    // while 5 lists on StockPageActivity show the export links instead.
                    boolean onStockPage = activity instanceof StockPageActivity;
                    if (!onStockPage && listsData.lists.size() > 2) {
                        showAllView.setVisibility(View.VISIBLE);
                        replenishmentShowAllView.setVisibility(View.VISIBLE);

                        // This must be set before renderNavigationCards, whose loop reads it to
                        // cap each section at two rows.
                        isTruncated = true;
                    } else {
                        exportView.setVisibility(View.VISIBLE);
                        replenishmentExportView.setVisibility(View.VISIBLE);
                    }

                    List<ReplenishmentList> stockResponseItems = listsData.lists;
                    renderNavigationCards(stockResponseItems);

                    // Stored so that the next constructor call can size the card before any data
                    // arrives.
                    AppServiceLocator.getInstance().getSessionManager().saveStockListAmount(activity, stockResponseItems.size());
                    itemView.findViewById(R.id.cv_stock_container).setVisibility(View.VISIBLE);
                    itemView.findViewById(R.id.ll_branch_failure_container);

                    // Zero lists collapse the card to zero height even though the empty message
                    // was added.
                    setCardVisible(stockResponseItems.size());
                    AppServiceLocator.getInstance().getMenuService(activity).hide();
            }
        }));
        // Error path: it drops both subscriptions, shows the retry panel and restores the height
        // from the saved count. If the saved count is 0, the panel stays collapsed.
        branchSubscription = (stockConfig.errorMessageSubject.subscribe(new Action1<Object>() {
            @Override
            public void call(Object o) {
                branchSubscription.unsubscribe();
                listSubscription.unsubscribe();
                    showConnectionError();

                setCardVisible(AppServiceLocator.getInstance().getSessionManager().getStockListAmount(activity));

                AppServiceLocator.getInstance().getMenuService(activity).hide();
            }
        }));

        // The popup is shown before the request so that the hide() in either callback always
        // follows the show().
        AppServiceLocator.getInstance()
                .getMenuService(activity).show(activity);

        stockConfig.requestStockList();
    }

    /**
     * Replaces the list container with the connection-issue panel and styles its text and retry
     * button.
     */
    private void showConnectionError() {
        //error
        itemView.findViewById(R.id.cv_stock_container).setVisibility(View.GONE);
        itemView.findViewById(R.id.ll_branch_failure_container).setVisibility(View.VISIBLE);
        itemView.findViewById(R.id.rl_top_connection_issue_container).setBackgroundColor(AppUtils.getColorCompat(activity, R.color.white));
        TextView error = (TextView) itemView.findViewById(R.id.tv_connection_issue_info);
        error.setTypeface(RobotoTypefaces.getRegular(activity));
        error.setText(activity.getResources().getString(R.string.pop_up_network_not_reachable_description_simple_description));

        Button dismissButton = (Button) itemView.findViewById(R.id.bt_network_error_dismiss);
        dismissButton.setText(activity.getResources().getString(R.string.error_getting_nearest_branch_retry));
        dismissButton.setTextColor(AppUtils.getColorCompat(activity, R.color.contractor_text_accent_card_link));
        dismissButton.setTypeface(typeface);
        ViewCompat.setBackgroundTintList(dismissButton, ColorStateList.valueOf(AppUtils.getColorCompat(activity, R.color.white)));


        dismissButton.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View view) {
               // Retry reruns the whole load: new subscriptions, an emptied stockItems and a fresh
               // request.
               loadStockLists();
           }
        });
    }

    /**
     * Clears both containers first, so a reload or retry does not append rows to the ones drawn
     * before.
     */
    private void renderNavigationCards(List<ReplenishmentList> listItems) {
        navigationContainer = (LinearLayout)itemView.findViewById(R.id.ll_navigation_views_container);
        navigationContainer.removeAllViews();

        replenishmentContainer = (LinearLayout)itemView.findViewById(R.id.ll_navigation_replenishment_list_views_container);
        replenishmentContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(activity);

        int listSize = listItems.size();
        boolean replenish = false;

        // With no lists, only a centred message goes into the navigation container. No export
        // links are bound, and replenish stays false.
        if (listSize == 0) {
            // No stuff to show
            TextView replenishmentCardsRow = new TextView(activity);
            replenishmentCardsRow.setText(activity.getResources().getString(R.string.stock_list_no_lists));
            replenishmentCardsRow.setTypeface(typeface);
            replenishmentCardsRow.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            LinearLayout.LayoutParams replenishmentCardsRowTextViewParams =  new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
            );
            replenishmentCardsRowTextViewParams.setMargins(0, 80, 0, 80);
            replenishmentCardsRow.setLayoutParams(replenishmentCardsRowTextViewParams);

            navigationContainer.addView(replenishmentCardsRow);
        } else {
            // Separate counters let each section show up to two rows on its own when truncated.
            int replenishCount = 0;
            ArrayList<ReplenishmentList> items = new ArrayList<ReplenishmentList>();

            int otherCount = 0;
            for (final ReplenishmentList item: listItems) {
                // Each list goes to exactly one section: replenishment lists feed stockItems and
                // the replenishment container, and all others feed the local items list and the
                // navigation container.
                if (item.isListTypeReplenishment()) {
                    replenish = true;
                    stockItems.add(item);
                    // Every replenishment list is still added to stockItems, but only the rows are
                    // capped. For example, with 3 replenishment lists and truncation, stockItems
                    // holds 3 and 2 cards are drawn.
                    if ((!isTruncated) || (isTruncated && replenishCount < 2)) {
                        addReplenishmentCard(inflater, item, listSize);
                        replenishCount += 1;
                    }
                } else {
                    items.add(item);
                    if ((!isTruncated) || (isTruncated && otherCount < 2)) {
                        addNavigationCard(inflater, item);
                        otherCount += 1;
                    }
                }
            }

            // Export links receive the full, untruncated lists for each section.
            setExportClick(exportView, items);
            setExportClick(replenishmentExportView, stockItems);
        }

        // True when at least one replenishment list was found in this load.
        setReplenishmentVisible(replenish);
    }

    /**
     * When show is true, this makes the separator, header and replenishment container visible.
     * When show is false, it leaves their visibility as it is.
     */
    private void setReplenishmentVisible(boolean show) {
        int viewType = show ? View.VISIBLE : View.GONE;
        // replenishment
        if (show) {
            LinearLayout theSeparator = (LinearLayout)itemView.findViewById(R.id.replenishment_separator);
            theSeparator.setVisibility(viewType);

            LinearLayout headerView = (LinearLayout)itemView.findViewById(R.id.ll_replenishment_list_header);
            headerView.setVisibility(viewType);

            RelativeLayout theReplenishmentView = (RelativeLayout)itemView.findViewById(R.id.replenishment_list_views_container);
            theReplenishmentView.setVisibility(viewType);
        }
    }

    /**
     * A non-replenishment row: the left part opens the list for scanning, and the right part with
     * the order-status icon opens its order history.
     */
    private void addNavigationCard(LayoutInflater inflater, final ReplenishmentList item) {
        View navigationCardRow = inflater.inflate(R.layout.dynamic_navigation_container, null, false);

        View navigationCardTitle = navigationCardRow.findViewById(R.id.tv_dynamic_card_text_header);
        navigationCardTitle.setVisibility(View.GONE);

        View navigationSpliter = navigationCardRow.findViewById(R.id.v_dynamic_navigation_spliter);
        navigationSpliter.setVisibility(View.VISIBLE);

        View navigationIcon = navigationCardRow.findViewById(R.id.iv_navigation_card_icon);
        navigationIcon.setVisibility(View.GONE);

        ImageView navigationChevron = (ImageView) navigationCardRow.findViewById(R.id.iv_dynamic_card_chevron_icon);
        navigationChevron.setImageDrawable(AppUtils.getDrawableCompat(activity, R.drawable.order_status));
        // The icon view is resized to the small icon dimension before it is laid out.
        ViewGroup.LayoutParams lpChevron = navigationChevron.getLayoutParams();
        lpChevron.height = (int)activity.getResources().getDimension(R.dimen.icon_image_small);
        lpChevron.width = (int)activity.getResources().getDimension(R.dimen.icon_image_small);
        navigationChevron.setLayoutParams(lpChevron);

        RelativeLayout navigationCardLeft = (RelativeLayout) navigationCardRow.findViewById(R.id.rl_dynamic_card_text_container);
        RelativeLayout navigationCardRight = (RelativeLayout) navigationCardRow.findViewById(R.id.rl_dynamic_card_chevron_container);
        int rightWidth = (int)activity.getResources().getDimension(R.dimen.icon_image_xsmall);
        int leftWidth = (int)activity.getResources().getDimension(R.dimen.margin_no);
        int navigationChevronMargin = (int)activity.getResources().getDimension(R.dimen.margin_xsxsmall);
        // Both sides use weights, so the row's width is split roughly 3:1 between the text and the
        // icon, after their base widths.
        LinearLayout.LayoutParams navigationLeftParams  = new LinearLayout.LayoutParams(leftWidth, LinearLayout.LayoutParams.MATCH_PARENT, 0.75f);
        LinearLayout.LayoutParams navigationRightParams  = new LinearLayout.LayoutParams(rightWidth, LinearLayout.LayoutParams.MATCH_PARENT, 0.25f);
        navigationRightParams.setMarginEnd(navigationChevronMargin);
        navigationCardLeft.setLayoutParams(navigationLeftParams);
        navigationCardRight.setLayoutParams(navigationRightParams);

        TextView navigationCardTextContentView = (TextView) navigationCardRow.findViewById(R.id.tv_dynamic_card_text_content);
        navigationCardTextContentView.setTypeface(typeface);
        navigationCardTextContentView.setText(item.listName);
        navigationCardTextContentView.setTextColor(AppUtils.getColorCompat(activity, R.color.black));
        navigationCardTextContentView.setAlpha(0.87f);
        // Passes the list's id, name and type plus the approval flags. Supplier branch info goes
        // inside the shared bundle key.
        navigationCardLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent scanAndStockFragmentIntent = new Intent(activity, ScanAndStockFragmentActivity.class);
                scanAndStockFragmentIntent.putExtra("currentFragment", "scanAndStock");
                scanAndStockFragmentIntent.putExtra("stockListIdKey", item.listId);
                scanAndStockFragmentIntent.putExtra("stockListNameKey", item.listName);
                scanAndStockFragmentIntent.putExtra("stockListTypeKey", item.listType);

                putApprovalExtras(scanAndStockFragmentIntent, item);

                Bundle scanAndStockItemSplitBranchBundle = new Bundle();
                scanAndStockItemSplitBranchBundle.putParcelableArrayList("stockConduitSupplierBranchInfo", item.supplierCollections);

                scanAndStockFragmentIntent.putExtra("commonBundleForAllScanAndStockItems", scanAndStockItemSplitBranchBundle);
                activity.startActivity(scanAndStockFragmentIntent);
            }
        });
        // The right-hand icon area passes the whole item to the order history detail screen.
        navigationCardRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StockOrderHistoryDetailActivity.start(activity, item);
            }
        });
        navigationContainer.addView(navigationCardRow);
    }

    /**
     * A replenishment row: the whole row is clickable and opens the truck list screen with the
     * item.
     */
    private void addReplenishmentCard(LayoutInflater inflater, final ReplenishmentList item, int listSize) {
        View replenishmentCardRow = inflater.inflate(R.layout.dynamic_navigation_container, null, false);

        View navigationCardTitle = replenishmentCardRow.findViewById(R.id.tv_dynamic_card_text_header);
        navigationCardTitle.setVisibility(View.GONE);

        View navigationSpliter = replenishmentCardRow.findViewById(R.id.v_dynamic_navigation_spliter);
        navigationSpliter.setVisibility(View.VISIBLE);

        View navigationIcon = replenishmentCardRow.findViewById(R.id.iv_navigation_card_icon);
        navigationIcon.setVisibility(View.GONE);

        TextView replenishmentTitleView = (TextView) replenishmentCardRow.findViewById(R.id.tv_dynamic_card_text_content);
        replenishmentTitleView.setTypeface(typeface);
        replenishmentTitleView.setText(item.listName);
        replenishmentTitleView.setTextColor(AppUtils.getColorCompat(activity, R.color.black));
        replenishmentTitleView.setAlpha(0.87f);

        ImageView replenishmentChevronView = (ImageView) replenishmentCardRow.findViewById(R.id.iv_navigation_card_icon);
        replenishmentChevronView.setImageDrawable(AppUtils.getDrawableCompat(activity, R.drawable.ic_stock_truck));
        ViewGroup.LayoutParams lp = replenishmentChevronView.getLayoutParams();
        lp.height = (int)activity.getResources().getDimension(R.dimen.icon_image_xxsmall);
        lp.width = (int)activity.getResources().getDimension(R.dimen.icon_image_xxsmall);
        replenishmentChevronView.setLayoutParams(lp);

        // The request-amount badge is drawn by BadgeHelper from the item.
        bindRequestAmount(replenishmentCardRow, item);

        replenishmentCardRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent replenishmentListIntent = new Intent(activity, TruckListActivity.class);

                replenishmentListIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // pass the selected replenishment item to the intent
                Bundle replenishmentItemBundle = new Bundle();
                // The selected list is passed as a single parcelable inside the shared bundle key;
                // the approval extras are added alongside it.
                replenishmentItemBundle.putParcelable("StockListItemKey", item);

                replenishmentListIntent.putExtra("commonBundleForAllScanAndStockItems", replenishmentItemBundle);
                putApprovalExtras(replenishmentListIntent, item);

                // start the truck list activity for the selected item
                activity.startActivity(replenishmentListIntent);
            }
        });
        replenishmentContainer.addView(replenishmentCardRow);
        }

    /**
     * Binds the badge to the row's request_amount text view for this list.
     */
    private void bindRequestAmount(View replenishmentCardRow, final ReplenishmentList item) {
        final TextView replenishmentRequestCartView = (TextView)replenishmentCardRow.findViewById(R.id.request_amount);
        BadgeHelper.bindBadge(activity, replenishmentRequestCartView, item);
    }

    /**
     * Updates the intent with extras needed to enforce the
     * approval workflow.
     *
     * @param scanAndStockFragmentIntent Intent to add extras to.
     * @param item the ReplenishmentList item of the intent.
     */
    private void putApprovalExtras(Intent scanAndStockFragmentIntent, ReplenishmentList item) {
        // Both flags come from the same cached user email. For example, a user listed in
        // approvalEmails with poRequired "false" gets auto-approve true and enter-PO false.
        scanAndStockFragmentIntent.putExtra(
                "stockListAutoApprove",
                isAutoApprove(item.approvalEmails, item.poRequired)
        );

        scanAndStockFragmentIntent.putExtra(
                "stockListEnterPoNumber",
                isEnterPoNumber(item.approvalEmails, item.poRequired)
        );
    }

    /**
     * Checks whether the logged in user's email is contained
     * in the approval emails.
     *
     * @param approvalEmails the email addresses that get auto approval.
     * @param poRequired true or false depending on whether po number is required or not
     *
     * @return true if auto approve applies to the logged in user, false if not
     */
    private boolean isAutoApprove(String approvalEmails, String poRequired) {
        // Either value being null gives false. Beyond that, poRequired plays no part in this
        // result.
        if (approvalEmails == null || poRequired == null) return false;
        // Reads the cached customer profile, so no network call is made for each click.
        UserProfile userProfile = AppServiceLocator.getInstance().getTokenService(activity).getCachedCustomerInfo();
        if (userProfile.email == null) return false;
        String lowerCaseEmail = userProfile.email.toLowerCase();
        String lowerCaseApprovalEmails = approvalEmails.toLowerCase();
        // A case-insensitive test on the whole approval string. The user's email matches only
        // where it stands as a whole address, not as part of a longer one.
        if (containsEmail(lowerCaseApprovalEmails, lowerCaseEmail)) {
            return true;
        }
        return false;
    }

    // A PO number is entered when the user is in the approval emails and poRequired is "true".
    private boolean isEnterPoNumber(String approvalEmails, String poRequired) {
        // Needs the same email match as isAutoApprove, plus poRequired equal to exactly "true".
        // Because equals is case-sensitive, "True" gives false.
        if (approvalEmails == null || poRequired == null) return false;
        UserProfile userProfile = AppServiceLocator.getInstance().getTokenService(activity).getCachedCustomerInfo();
        if (userProfile.email == null) return false;
        String lowerCaseEmail = userProfile.email.toLowerCase();
        String lowerCaseApprovalEmails = approvalEmails.toLowerCase();
        if (containsEmail(lowerCaseApprovalEmails, lowerCaseEmail) && poRequired.equals("true")) {
            return true;
        }
        return false;
    }

    // True when email occurs in emails with no address character directly before or after it.
    private static boolean containsEmail(String emails, String email) {
        // An empty email yields -1 at once and so false, rather than matching at index 0.
        int index = email.isEmpty() ? -1 : emails.indexOf(email);
        while (index >= 0) {
            int end = index + email.length();
            if ((index == 0 || !isEmailChar(emails.charAt(index - 1)))
                    && (end == emails.length() || !isEmailChar(emails.charAt(end)))) {
                return true;
            }
            // Searching again from index + 1 finds later and overlapping occurrences after a
            // rejected hit.
            index = emails.indexOf(email, index + 1);
        }
        return false;
    }

    /**
     * Letters, digits and ._%+-@ count as part of an address, so commas, semicolons and spaces act
     * as separators. Character.isLetterOrDigit also accepts non-ASCII letters.
     */
    private static boolean isEmailChar(char c) {
        return Character.isLetterOrDigit(c) || "._%+-@".indexOf(c) >= 0;
    }
}
