/*
 * Shows a product header (title, item number, image) above a list of branch stock rows in two
 * sections, and refreshes that list from an all-branches inventory request made on each resume.
 * onCreate takes the host activity as a ResponseListener and gets the order service, and
 * onCreateView looks up the views. onResume binds the header with a first list built only from the
 * preloaded inventory, subscribes to the service's result and error subjects, then sends the
 * request. A result rebuilds the adapter with the returned branches, and onPause releases both
 * subscriptions. The public fields productTitle and inventory are dereferenced on resume, so they
 * must be set before then.
 */
package com.es.CEdev.fragments.availability;

import android.content.Context;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.adapters.ExpandableItemAdapter;
import com.es.CEdev.api.ResponseListener;
import com.es.CEdev.controller.ProductDetailsController;
import com.es.CEdev.enums.StockStatus;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.common.LookupEntry;
import com.es.CEdev.models.product.availability.AvailabilityResponse;
import com.es.CEdev.models.product.availability.BranchStock;
import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.RobotoTypefaces;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ProductAvailabilityFragment extends BaseFragment {
    /**
     * Reassigned on every loadInventory call; released by onPause or by the first handler that
     * fires.
     */
    rx.Subscription inventorySubscription;
    rx.Subscription totalSubscription;
    public String itemId;
    /**
     * Supplies the preferred branch, its own branch list and the totalQtyAvailable stored as each
     * section heading's rank.
     */
    public ItemAvailability inventory;
    public String productTitle;
    public String imageUrl;
    private LinearLayout header;
    private FrameLayout availabilityContainer;
    private LinearLayout headerContainer;
    private TextView titleView;
    private TextView itemIdView;
    private ImageView headerImage;
    private ImageView zoomImage;
    private RecyclerView recyclerView;
    private ProductDetailsController inventoryService;
    private ExpandableItemAdapter availabilityAdapter;
    private ResponseListener host;
    private Context context;
    private Typeface typeface;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        // The cast requires the hosting activity to implement ResponseListener, otherwise creation
        // throws ClassCastException.
        this.host = (ResponseListener) getActivity();
        inventoryService = AppServiceLocator.getInstance().getOrderService(this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);
        typeface = RobotoTypefaces.getRegular(getActivity().getApplicationContext());
        itemIdView = (TextView) rootView.findViewById(R.id.tv_item_id_info);
        headerContainer = (LinearLayout) rootView.findViewById(R.id.ll_product_details_header_container);
        header = (LinearLayout) rootView.findViewById(R.id.ll_product_details_header);
        titleView = (TextView) rootView.findViewById(R.id.tv_product_details_header_title);
        headerImage = (ImageView) rootView.findViewById(R.id.iv_product_details_header_right_image);
        zoomImage = (ImageView) rootView.findViewById(R.id.iv_product_details_header_right_image_zoom);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_availability_list);
        availabilityContainer = (FrameLayout) rootView.findViewById(R.id.fl_availability_container);
        // The container's foreground works as a dim overlay: it starts transparent here and
        // showExpandedImage raises it to 120 of 255.
        availabilityContainer.getForeground().setAlpha(0);
        availabilityContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch clears the dim, and returning false lets the touch go on to the child
                // views.
                availabilityContainer.getForeground().setAlpha(0);
                return false;
            }
        });
        applyTypefaces();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.presentPopup(this.getActivity(), "product specs");
        // The host gets this fragment's tag on resume; onPause passes the same tag to onFailure.
        this.host.resolveColor(this.getTag());
        // bindHeader runs first because it installs the initial adapter; run after the request, it
        // would replace a result-built adapter with one that has no returned branch rows.
        bindHeader();
        loadInventory();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing on pause stops the handlers from updating views while the fragment is not
        // resumed.
        if (inventorySubscription != null) inventorySubscription.unsubscribe();
        if (totalSubscription != null) totalSubscription.unsubscribe();
        this.host.onFailure(this.getTag());
    }

    private void applyTypefaces() {
        titleView.setTypeface(typeface);
        itemIdView.setTypeface(typeface);
        itemIdView.setVisibility(View.VISIBLE);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.product_availability_fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void bindHeader() {
        // Only the &quot; entity is decoded, e.g. Pipe 1&quot; becomes Pipe 1".
        titleView.setText(productTitle.replace("&quot;", "\""));
        // The item number text is the resource prefix with itemId appended directly, with no
        // separator added.
        itemIdView.setText(context.getResources().getString(R.string.item_number_substring) + itemId);
        AppServiceLocator.getInstance().getResourceManager(context).loadUrl(context, imageUrl, headerImage);
        headerImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExpandedImage(headerImage);
            }
        });
        // The single-argument LinearLayoutManager constructor gives a vertical list.
        LinearLayoutManager HorizontalLayout = new LinearLayoutManager(UAirship.getApplicationContext());
        recyclerView.setLayoutManager(HorizontalLayout);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // An empty list makes the first adapter hold the preferred-branch section and only the
        // heading of the second section.
        ArrayList<BranchStock> branchStocks = new ArrayList<BranchStock>();
        availabilityAdapter = new ExpandableItemAdapter(getActivity(), buildRows(branchStocks));
        recyclerView.setAdapter(availabilityAdapter);
    }

    private void loadInventory() {
        // Either handler releases both subscriptions when first invoked, onPause releases them
        // too, and each resume registers them again.
        inventorySubscription = inventoryService.allBranchesInventorySubject.subscribe(new rx.functions.Action1<AvailabilityResponse>() {
            @Override
            public void call(AvailabilityResponse inventoryResponse) {
                inventorySubscription.unsubscribe();
                totalSubscription.unsubscribe();
                // Only the first availability's branches are used; an empty availability list or
                // empty branch list is logged and the current list is kept.
                if (!inventoryResponse.availabilities.isEmpty()) {
                    if (!inventoryResponse.availabilities.get(0).branches.isEmpty()) {
                        updateBranchList(inventoryResponse.availabilities.get(0).branches);
                    } else {
                        AppServiceLocator.getInstance().getAnalyticsService(context).log(ProductAvailabilityFragment.this.getTag(), 'e', "Emtpy branches coming for all branches section");
                    }
                } else {
                    AppServiceLocator.getInstance().getAnalyticsService(context).log(ProductAvailabilityFragment.this.getTag(), 'e', "Emtpy inventory response for all branches section");
                }
            }
        });

        // The error handler also releases both subscriptions, so only the first result or error of
        // a resume is handled.
        totalSubscription = inventoryService.allBranchesInventoryErrorSubject.subscribe(new rx.functions.Action1<Throwable>() {
            @Override public void call(Throwable t) {
                totalSubscription.unsubscribe();
                inventorySubscription.unsubscribe();
                AppServiceLocator.getInstance().getAnalyticsService(context).log(ProductAvailabilityFragment.this.getTag(), 'e', "Emtpy inventory for all branches section",true);
            }
        });

        // The request covers one item, is filtered to the AVAILABLE status, and names a single
        // branch, the one stored under "my_branch_id" in the cart's branch settings.
        String[] itemIds = {itemId};
        String[] availabilities = {StockStatus.AVAILABLE.toString()};

        Location location = AppServiceLocator.getInstance().getAppSettings(this.getActivity()).getLastLocation();
        // The cast throws ClassCastException if that setting holds something other than a String.
        String myBranchId = (String)AppServiceLocator.getInstance().getCartService(context).getBranchSettings().get("my_branch_id");
        String[] branches = new String[1];
        branches[0] = myBranchId;
        // The answer comes back through the subjects subscribed above, which is why subscribing
        // precedes this call.
        inventoryService.requestProductInventoryAllBranches(location, branches, itemIds, availabilities, true, true, false, 2000000000);
    }

    private void updateBranchList(List<BranchStock> branchStocks) {
        // A new adapter is built each time instead of updating the existing one.
        availabilityAdapter = new ExpandableItemAdapter(getActivity(), buildRows(branchStocks));
        recyclerView.setAdapter(availabilityAdapter);
    }

    /**
     * Builds two sections: the preferred branch followed by inventory.branches, then the supplied
     * branch stocks. With preferred P, inventory.branches [A] and stocks [B, C], the rows are
     * [heading1, P, A, heading2, B, C]. The LinkedHashSet keeps first-seen order and drops any row
     * equal, by LookupEntry.equals, to an earlier one.
     */
    private List<LookupEntry> buildRows(List<BranchStock> branchStocks) {

        String childHead = getActivity().getResources().getString(R.string.bu_store_branch_flavor) + " " + getActivity().getResources().getString(R.string.product_details_inventory_text);
        // Copy so repeated calls don't keep inserting the preferred branch into the model
        List<BranchStock> myBranches = new ArrayList<BranchStock>(inventory.branches);
        myBranches.add(0, inventory.preferredBranch);
        // The first section's heading is clickable, not visible and not expanded.
        List<LookupEntry> myRows = createRows(myBranches, childHead, false, true, false);

        String rowHeading = getActivity().getResources().getString(R.string.product_details_inventory_total);
        // The second section's heading is visible, not clickable and expanded.
        List<LookupEntry> branchRows = createRows(branchStocks, rowHeading, true, false, true);

        LinkedHashSet<LookupEntry> hs = new LinkedHashSet<LookupEntry>();
        hs.addAll(myRows);
        hs.addAll(branchRows);

        List<LookupEntry> defList = new ArrayList();

        defList.addAll(hs);
        return defList;
    }

    /**
     * Returns a heading row followed by one row per branch, all sharing headerTitle as their
     * group; an empty list yields only the heading.
     */
    private List<LookupEntry> createRows(List<BranchStock> list, String headerTitle, boolean isVisible, boolean isClickable, boolean isListExpanded) {
        LookupEntry divider = new LookupEntry();
        divider.group = headerTitle;
        divider.name = headerTitle;
        divider.enabled = isClickable;
        // Only the heading row is marked selected, and the branch rows below are not.
        divider.selected = true;
        divider.visible = isVisible;
        divider.expanded = isListExpanded;
        divider.rank = inventory.totalQtyAvailable;
        // The heading's key is "true" or "false", matching its expanded flag, while branch rows
        // use their branchId as key.
        divider.key = String.valueOf(divider.expanded);
        List<LookupEntry> definitions = new ArrayList();
        definitions.add(divider);

        for (BranchStock item : list) {
            LookupEntry listEntity = new LookupEntry();
            listEntity.group = headerTitle;
            listEntity.selected = false;
            listEntity.name = item.branchName;
            // Each branch row carries the branch name and its qtyAvailable as the count.
            listEntity.count = item.qtyAvailable;
            listEntity.key = item.branchId;
            definitions.add(listEntity);
        }

        return definitions;
    }

    /**
     * Opens a full-screen popup with the product image over a dimmed list. The popup closes
     * through its close container, and because it is focusable the back key closes it too. The
     * dismiss listener clears the dim.
     */
    public void showExpandedImage(View anchorView) {
        availabilityContainer.getForeground().setAlpha(120);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View customView = inflater.inflate(R.layout.popup_product_expanded_image, null);
        final PopupWindow popup = new PopupWindow(customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                availabilityContainer.getForeground().setAlpha(0);
            }
        });

        LinearLayout closeLayout = (LinearLayout) customView.findViewById(R.id.iv_close_container);
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

        final ImageView expandedImage = (ImageView)customView.findViewById(R.id.iv_expanded_image);
        AppServiceLocator.getInstance().getResourceManager(context).loadUrl(context,imageUrl,expandedImage);

        popup.setFocusable(true);
        // Touches outside the popup do not dismiss it.
        popup.setOutsideTouchable(false);

        int[] location = new int[2];
        anchorView.getLocationOnScreen(location);

        // The popup is centered on the availability container, not placed at the tapped view.
        popup.showAtLocation((View) rootView.findViewById(R.id.fl_availability_container), Gravity.CENTER, 0, 0);
    }
}
