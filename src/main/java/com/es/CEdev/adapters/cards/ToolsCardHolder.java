/*
 * Builds and runs a four-column grid card of tool shortcuts inside a RecyclerView row.
 * populateTools gets the tool names (the gift service's list when the session is authenticated,
 * otherwise only flashlight and calculator), pairs each with an icon, binds them to a
 * ToolsGridAdapter and subscribes to its click subject. handleToolClick routes each click to a
 * landing page, a web view, another activity or the torch. The container height is set after
 * layout by a posted runnable, and the header link toggles the card between three rows and all
 * rows with an animated height. While the item view is attached, each tools-updated event rebuilds
 * the grid.
 */
package com.es.CEdev.adapters.cards;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.BranchInformationActivity;
import com.es.CEdev.activities.InboxActivity;
import com.es.CEdev.activities.WebViewActivity;
import com.es.CEdev.activities.landingPages.AhriPageActivity;
import com.es.CEdev.activities.landingPages.CalculatorsPageActivity;
import com.es.CEdev.activities.landingPages.DocumentsPageActivity;
import com.es.CEdev.activities.landingPages.ExpressOrderActivity;
import com.es.CEdev.activities.landingPages.HomePageActivity;
import com.es.CEdev.activities.landingPages.PartsListPageActivity;
import com.es.CEdev.activities.landingPages.ProductPageActivity;
import com.es.CEdev.activities.landingPages.StockPageActivity;
import com.es.CEdev.activities.landingPages.WarrantyPageActivity;
import com.es.CEdev.adapters.cards.stock.ToolsGridAdapter;
import com.es.CEdev.controller.FlashlightController;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.models.selection.IdLabel;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.DefaultUserTypeNavigator;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;

import rx.Subscription;
import rx.functions.Action1;

public class ToolsCardHolder extends RecyclerView.ViewHolder {

    private CardView cardView;

    private GridView toolsGrid;

    /**
     * Replaced by a new instance on every populateTools call; handleToolClick notifies it after
     * changing a flashlight icon.
     */
    private ToolsGridAdapter toolsAdapter;

    public TextView titleView;
    public TextView linkView;
    private UserController session;
    public Activity activity;

    private LinearLayout cardContainer;

    /**
     * Fallback row height used when the grid has no child yet; zero means unset, so the first
     * applyLayoutHeight stores the container's current height and later calls keep it.
     */
    private int itemHeight = 0;

    /**
     * Tool count from the last populateTools; the expand branch turns it into rows, e.g. 14 tools
     * give ceil(14 / 4.0) = 4 rows.
     */
    private int itemCount;

    /**
     * Set by applyLayoutHeight to the authenticated state it applied; updateHeightLater compares
     * it with a fresh read to decide whether to apply again.
     */
    private boolean expanded = false;

    /**
     * Rows currently shown: 0 until the first posted height pass, 3 after it, and either
     * collapsedRows or computeRows(itemCount) after a link tap.
     */
    private int visibleRows;
    /**
     * Padding subtracted from the fallback height in applyLayoutHeight, kept from its last
     * computation.
     */
    private int extraHeight;
    int collapsedRows = 3;

    /**
     * Pixel margin added to every row in gridHeightFor.
     */
    private final int smallMargin;

    /**
     * Non-null only between attach and detach, so the card listens for updates only while on
     * screen and holds at most one subscription.
     */
    private Subscription toolsUpdatedSubscription;

    public ToolsCardHolder(View view, final Activity activity) {
        super(view);

        this.session = AppServiceLocator.getInstance().getTokenService(activity);
        this.activity = activity;

        cardContainer = (LinearLayout) view.findViewById(R.id.ll_cardview_container);
        cardView = (CardView) view.findViewById(R.id.cv_tools_cardview_container);
        toolsGrid = (GridView) view.findViewById(R.id.gv_tools_cardview_container);

        titleView = (TextView)view.findViewById(R.id.tv_tools_cardview_header_title);
        titleView.setTypeface(RobotoTypefaces.getRegular(activity));
        titleView.setText(activity.getString(R.string.tools_card_header_title));

        linkView = (TextView)view.findViewById(R.id.tv_tools_cardview_header_link);
        // Declare it as "View All" from the beginning, but it's up to the item count to define it.
        linkView.setText(activity.getResources().getString(R.string.tools_card_link_view_all));

        smallMargin = this.activity.getResources().getDimensionPixelSize(R.dimen.margin_small);

        /* Toggle between the expanded and the collapsed grid */
        linkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compares against collapsedRows, so before the first height pass sets visibleRows
                // to 3 a tap takes the collapse branch; both branches size the container from the
                // first grid child's height through gridHeightFor.
                if (visibleRows == collapsedRows) {
                    /* Expand */
                    visibleRows = computeRows(itemCount);
                    // With 20 tools this expands to 5 rows, e.g. (100 px child + 8 px margin) * 5
                    // = 540 px.
                    AppUtils.animateHeight(cardContainer, gridHeightFor(visibleRows));
                    linkView.setText(activity.getResources().getString(R.string.tools_card_link_view_less));
                } else {
                    /* Collapse */
                    visibleRows = collapsedRows;
                    AppUtils.animateHeight(cardContainer, gridHeightFor(visibleRows));
                    linkView.setText(activity.getResources().getString(R.string.tools_card_link_view_all));
                }
            }
        });

        // Rebuild the tools whenever an update is published while the card is attached
        itemView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The null check keeps a re-attach from adding a second subscription.
                if (toolsUpdatedSubscription == null) {
                    toolsUpdatedSubscription = AppServiceLocator.getInstance().getGiftService(activity).toolsUpdatedSubject.subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object object) {
                            // Resets the link to the collapsed wording because the rebuild's
                            // height pass sets visibleRows back to 3.
                            linkView.setText(activity.getResources().getString(R.string.tools_card_link_view_all));
                            populateTools();
                        }
                    });
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (toolsUpdatedSubscription != null) {
                    toolsUpdatedSubscription.unsubscribe();
                    toolsUpdatedSubscription = null;
                }
            }
        });

        this.populateTools();
    }

    /**
     * Rounds up to full four-column rows: 12 tools give 3, 13 give 4, 0 give 0.
     */
    int computeRows(int toolCount) {
        return (int) Math.ceil(toolCount / 4.0);
    }

    /**
     * Defers the height change with post so it runs after the current layout pass, when the
     * container's height and the grid's first child can be read. It applies the height for the
     * current authenticated state, reads the state again, and applies once more only when that no
     * longer matches expanded, that is when sign-in or sign-out changed it between the two reads.
     */
    private void updateHeightLater(final View view) {
        view.post(new Runnable(){
            @Override
            public void run() {
                ViewGroup.LayoutParams params = cardContainer.getLayoutParams();

                // Changes made on Sign-out [expanded = false] / Sign-in [expanded = true]
                boolean loggedInStatus = AppServiceLocator.getInstance().getSessionManager().isAuthenticated(activity);
                applyLayoutHeight(params, loggedInStatus);

                boolean currentLoggedInStatus = AppServiceLocator.getInstance().getSessionManager().isAuthenticated(activity);

                if (expanded != currentLoggedInStatus) {
                    boolean nowLoggedInStatus = AppServiceLocator.getInstance().getSessionManager().isAuthenticated(activity);
                    applyLayoutHeight(params, nowLoggedInStatus);
                }
            }
        });
    }

    /**
     * Sets the container height from the authenticated state and forces visibleRows to 3. When the
     * grid has a child, a signed-in user gets three measured rows and a signed-out user keeps the
     * container's current height. With no child yet the height comes from itemHeight: signed in,
     * three rows less a percentage padding; signed out, one row. Example with itemHeight 200:
     * computeSpacing(3) is 28, padding is 200 * 28 / 100 = 56, so the signed-in height is 600 - 56
     * = 544.
     */
    private void applyLayoutHeight(ViewGroup.LayoutParams params, boolean isUserLoggedin) {
        int containerHeight = cardContainer.getHeight();

        expanded = isUserLoggedin;
        visibleRows = 3;

        View item = toolsGrid.getChildAt(0);
        // The first call caches the current container height as the row height.
        itemHeight = itemHeight > 0 ? itemHeight : containerHeight;
        int height;

        if (item != null) {
            height =  isUserLoggedin ? gridHeightFor(visibleRows) : containerHeight;

        } else {
            expanded = isUserLoggedin;

            int spacing = computeSpacing(visibleRows);

            int cellPadding = itemHeight * spacing / 100;

            extraHeight = cellPadding;

            height = isUserLoggedin ? itemHeight * visibleRows - extraHeight : itemHeight;

        }

        params.height = height;
        cardContainer.setLayoutParams(params);
    }

    /**
     * Each row is the first child's measured height plus smallMargin, e.g. (100 + 8) * 3 = 324 px.
     */
    private int gridHeightFor(int rows) {
       return  (toolsGrid.getChildAt(0).getHeight() + smallMargin) * rows;
    }

    /**
     * Rebuilds the whole grid and then schedules a height pass; runs from the constructor and on
     * every tools update.
     */
    public void populateTools() {
        ArrayList<IdLabel> toolList = buildToolItems();

        itemCount = toolList.size();

        // Runs after buildToolItems has set the link's visibility, so for twelve tools or fewer it
        // overrides that choice; above twelve the link keeps what buildToolItems set.
        if (itemCount <= 12) {
            // hide when everything fits in three rows
            linkView.setVisibility(View.GONE);
        }

        // create adapter
        toolsAdapter = new ToolsGridAdapter(this.activity, R.layout.tools_cardview_item, toolList);

        toolsGrid.setAdapter(toolsAdapter);

        // add click listener for tools items click
        toolsAdapter.clickSubject.subscribe(new Action1<Object>() {
            @Override
            public void call(Object object) {
                IdLabel tool = (IdLabel) object;
                handleToolClick(tool);
            }
        });

        // Four columns matches the divisor in computeRows.
        toolsGrid.setNumColumns(4);

        updateHeightLater(this.itemView);
    }

    /**
     * Signed-in users get whatever tool names the gift service returns, in that order; others get
     * only the flashlight and calculator, with the link hidden. Each name becomes an IdLabel whose
     * key is the icon from iconForTitle.
     */
    private ArrayList<IdLabel> buildToolItems() {
        ArrayList<String> toolNamesList = new ArrayList<String>();
        boolean loggedIn = AppServiceLocator.getInstance().getSessionManager().isAuthenticated(activity);
        if (loggedIn) {
            toolNamesList.addAll(AppServiceLocator.getInstance().getGiftService(activity).getToolNames((Context)activity));
            this.linkView.setVisibility(View.VISIBLE);

        } else {
            toolNamesList.add(activity.getString(R.string.flashlight));
            toolNamesList.add(activity.getString(R.string.tools_card_item_calc));

            linkView.setVisibility(View.GONE);
        }

        ArrayList<IdLabel> toolList = new ArrayList<IdLabel>();
        for (int i = 0; i < toolNamesList.size(); i++) {
            int idIcon = iconForTitle(toolNamesList.get(i));
            toolList.add(new IdLabel(idIcon, toolNamesList.get(i)));
        }

        return toolList;
    }

    /**
     * Matches the label against localized strings in turn and acts on the first match; a label
     * matching none of them does nothing, and the cross-reference tool has no action.
     */
    private void handleToolClick(IdLabel tool) {
        if (tool.label.equals(this.activity.getResources().getString(R.string.scandAndStock))) {
            openLandingPage(LandingType.STOCKS);

        } else if (tool.label.equals(this.activity.getResources().getString(R.string.products))) {
            openLandingPage(LandingType.PRODUCT);

        } else if (tool.label.equals(this.activity.getResources().getString(R.string.parts_list))) {
            openLandingPage(LandingType.PARTSLIST);

        } else if (tool.label.equals(this.activity.getResources().getString(R.string.warranty))) {
            openLandingPage(LandingType.WARRANTY);

        } else if (tool.label.equals(this.activity.getResources().getString(R.string.product_details_docs))) {
            openLandingPage(LandingType.DOCUMENTS);

        } else if (tool.label.equals(this.activity.getResources().getString(R.string.shop))) {
            /* ACTION: redirect to default user type page */
            UserType userType = AppServiceLocator.getInstance().getTokenService(this.activity).getUserType();
            DefaultUserTypeNavigator navigator = new DefaultUserTypeNavigator();
            navigator.launchLogin(this.activity, userType);

        } else if (tool.label.equals(this.activity.getResources().getString(R.string.ahri))) {
            openLandingPage(LandingType.AHRI);

        } else if (tool.label.equals(this.activity.getResources().getString(R.string.flashlight))) {
            /** Turn on/off flashlight */
            FlashlightController history = AppServiceLocator.getInstance().getHistoryService(this.activity);
            // On a device without flash only a toast is shown.
            if (history.hasFlash()) {
                if (!history.torchOn) {
                    AppServiceLocator.getInstance().getAddressService(this.activity).logScreenView("flashlight", this.activity);
                    history.setTorch(this.activity, true);
                    // Swaps the icon key on the clicked IdLabel and notifies the adapter so the
                    // grid redraws with the new torch state.
                    tool.key = R.drawable.flashlight_on;
                    this.toolsAdapter.notifyDataSetChanged();
                } else {
                    history.setTorch(this.activity, false);
                    tool.key = R.drawable.flashlight_off;
                    this.toolsAdapter.notifyDataSetChanged();
                }
            } else  {
                Toast.makeText(activity, "No Flashlight available on this device", Toast.LENGTH_SHORT).show();
            }

        } else if (tool.label.equals(this.activity.getResources().getString(R.string.tools_card_item_feedback))) {
            Intent intent = new Intent(this.activity, com.es.CEdev.activities.FeedbackActivity.class);
            intent.putExtra("pageComingFromName", "toolsCard");
            activity.startActivity(intent);

        } else if (tool.label.equals(this.activity.getResources().getString(R.string.tools_card_item_calc))) {
            openLandingPage(LandingType.CALCULATORS);

        } else if (tool.label.equals(this.activity.getResources().getString(R.string.navigation_notifications))) {
            Intent intent = new Intent(this.activity, InboxActivity.class);
            activity.startActivity(intent);

        } else if (tool.label.equals(this.activity.getResources().getString(R.string.tools_card_item_ref))) {
            // nothing to open for this tool

        } else if (tool.label.equals(this.activity.getResources().getString(R.string.bu_store_branch_flavor_plural_uppercase))) {
            /** ACTION Branch Lookup */
            Intent intent = new Intent(this.activity, BranchInformationActivity.class);
            intent.putExtra("currentFragment","branchLookup");
            activity.startActivity(intent);

        } else if (tool.label.equals(this.activity.getResources().getString(R.string.tools_card_order_templates))) {
            // The first argument is the page to load and the second the redirect path passed
            // alongside it.
            openWebView(AppConfig.baseUrl + "", "/customer/account/login/?referer=");

        } else if (tool.label.equals(this.activity.getResources().getString(R.string.express_orders_card_header_title))) {

            /** ACTION Open the Express orders screen */
            openLandingPage(LandingType.EXPRESS_ORDER);

        } else if (tool.label.equals(this.activity.getResources().getString(R.string.tools_card_quick_list))) {

            /** ACTION Open the Quick list page */
            openWebView(AppConfig.baseUrl + "requisition_list/requisition/index/", "/customer/account/login/?referer=");

        }
    }

    /**
     * Passes the page URL, a redirect path and a fixed source tag to WebViewActivity as extras.
     */
    private void openWebView(String urlWebView, String urlRedirect) {
        Intent intent = new Intent(this.activity, WebViewActivity.class);
        intent.putExtra("urlString", urlWebView);
        intent.putExtra("urlRedirect", urlRedirect);
        intent.putExtra("source", "shop webview");
        activity.startActivity(intent);
    }

    /**
     * Picks the activity for the landing type, falling back to HomePageActivity for HOME or any
     * type not listed, and always passes the type inside a Bundle under bundleKey for the target
     * to read.
     */
    private void openLandingPage(LandingType landingType) {
        Intent intent = new Intent(this.activity, HomePageActivity.class);
        if (landingType == LandingType.HOME) {
            intent = new Intent(activity, HomePageActivity.class);

        } else if (landingType == LandingType.DOCUMENTS) {
            intent = new Intent(activity, DocumentsPageActivity.class);

        } else if (landingType == LandingType.WARRANTY) {
            intent = new Intent(activity, WarrantyPageActivity.class);

        } else if (landingType == LandingType.PARTSLIST) {
            intent = new Intent(activity, PartsListPageActivity.class);

        } else if (landingType == LandingType.PRODUCT) {
            intent = new Intent(activity, ProductPageActivity.class);

        } else if (landingType == LandingType.AHRI) {
            intent = new Intent(activity, AhriPageActivity.class);

        } else if (landingType == LandingType.STOCKS) {
            intent = new Intent(activity, StockPageActivity.class);

        } else if (landingType == LandingType.CALCULATORS) {
            intent = new Intent(activity, CalculatorsPageActivity.class);

        } else if (landingType == LandingType.EXPRESS_ORDER) {
            intent = new Intent(activity, ExpressOrderActivity.class);
        }

        Bundle bundle = new Bundle();
        bundle.putSerializable("landingTypeKey", landingType);
        intent.putExtra("bundleKey", bundle);
        activity.startActivity(intent);
    }

    /**
     * Returns the drawable for a tool name, or -1 when none matches; the quick-list icon comes
     * from QuickListVisibility.
     */
    private int iconForTitle(String title) {
        int icon = -1;

        if (title.equals(this.activity.getResources().getString(R.string.scandAndStock))) {
            icon = R.drawable.scan_and_stock;

        } else if (title.equals(this.activity.getResources().getString(R.string.products))) {
            icon = R.drawable.products;

        } else if (title.equals(this.activity.getResources().getString(R.string.parts_list))) {
            icon = R.drawable.parts;

        } else if (title.equals(this.activity.getResources().getString(R.string.warranty))) {
            icon = R.drawable.warranty;

        } else if (title.equals(this.activity.getResources().getString(R.string.documents))) {
            icon = R.drawable.documents;

        } else if (title.equals(this.activity.getResources().getString(R.string.shop))) {
            icon = R.drawable.shop_empty;

        } else if (title.equals(this.activity.getResources().getString(R.string.ahri))) {
            icon = R.drawable.ahri;

        } else if (title.equals(this.activity.getResources().getString(R.string.flashlight))) {
            // Starts with the off icon; handleToolClick switches it when the torch is toggled.
            icon = R.drawable.flashlight_off;

        } else if (title.equals(this.activity.getResources().getString(R.string.tools_card_item_feedback))) {
            icon = R.drawable.feedback;

        } else if (title.equals(this.activity.getResources().getString(R.string.tools_card_item_calc))) {
            icon = R.drawable.calculators;

        } else if (title.equals(this.activity.getResources().getString(R.string.tools_card_item_ref))) {
            icon = R.drawable.menu_xref_tool;

        } else if (title.equals(this.activity.getResources().getString(R.string.bu_store_branch_flavor_plural_uppercase))) {
            icon = R.drawable.stores;

        } else if (title.equals(this.activity.getResources().getString(R.string.scan_stock))) {
            icon = R.drawable.scan;

        } else if (title.equals(this.activity.getResources().getString(R.string.navigation_notifications))) {
            icon = R.drawable.messages;

        } else if (title.equals(this.activity.getResources().getString(R.string.tools_card_order_templates))) {
            icon = R.drawable.order_temp_east_coast;

        } else if (title.equals(this.activity.getResources().getString(R.string.express_orders_card_header_title))) {
            icon = R.drawable.order_status;

        } else if (title.equals(this.activity.getResources().getString(R.string.tools_card_quick_list))) {
            icon = com.es.CEdev.utils.QuickListVisibility.getIconResId();

        }

        return icon;
    }

    /**
     * Returns a percentage used by applyLayoutHeight: 7 for two rows, otherwise 7 * (rows +
     * padding), where padding starts at 1 and grows by 3 for each row above three. Traced: 3 rows
     * give 7 * (3 + 1) = 28; 4 rows give padding 4 and 7 * (4 + 4) = 56.
     */
    private int computeSpacing(int rows) {
        int spacingForRows = 7; // 2 rows

        if (rows != 2) {

            int cellPadding = 1;

            for (int i = 3; i < rows; i++) {
                cellPadding += 3;
            }

            // compute the right spacing for rows
            spacingForRows  = 7 * (rows + cellPadding);
        }

        return spacingForRows;
    }
}
