/*
 * Turns product, part-list and supersession models into arrays or sets of trimmed lookup ids, and
 * writes stock and supersession messages into Android labels. The id collectors return null
 * instead of an empty array when no usable id was found, and their arrays keep one slot per input
 * entry, leaving unusable slots null. The single-item label writers pick one message by priority:
 * stock at the preferred branch, then nearby stock, then total stock, then none. For a list of
 * items shown as one system, applyAvailability picks a summary, and private helpers compute, for
 * one quantity field, whether every item has some and the smallest amount. Nothing is kept between
 * calls; every value comes from the arguments.
 */
package com.es.CEdev.utils;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.es.Baker.R;
import com.es.CEdev.enums.ProductItemType;
import com.es.CEdev.models.product.availability.ItemAvailability;
import com.es.CEdev.models.parts.PartBase;
import com.es.CEdev.models.parts.PartList;
import com.es.CEdev.models.parts.PartSelection;
import com.es.CEdev.models.partlookup.parcel.ProductBundle;
import com.es.CEdev.models.partlookup.parcel.ItemSelection;
import com.es.CEdev.models.product3.ProductResponse;
import com.es.CEdev.models.supersession.PrecededProduct;
import com.es.CEdev.models.supersession.ProductInfo;
import com.es.CEdev.models.supersession.SupersededByProduct;
import com.es.CEdev.models.supersession.SupersessionState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AvailabilityHelper {

    /**
     * Log tag passed to the analytics service when setupAvailability receives a null item.
     */
    private static String TAG = "SetAvailabilityHelper";

    /**
     * Appends to selectedItems every part whose source is RESULT and whose itemId and
     * partDescription are both non-empty, casting it to PartSelection, then returns the itemId of
     * every entry in selectedItems, including any it held before the call. Returns null when no
     * part qualified in this call, even if selectedItems was already non-empty; the caller reads
     * the chosen parts from the list it passed in.
     */
    public static String[] getResultNames(ArrayList<PartBase> parts, ArrayList<PartSelection> selectedItems) {
        boolean hasBomResults = false;

        for (int i = 0; i < parts.size(); i++) {
            if (parts.get(i).source.equals(ProductItemType.RESULT) && !((PartSelection) parts.get(i)).item.itemId.isEmpty() && !((PartSelection) parts.get(i)).item.partDescription.isEmpty()) {
                hasBomResults = true;
                selectedItems.add((PartSelection) parts.get(i));
            }
        }

        // The array is sized from the whole list, so entries already present before the call also
        // get a slot.
        String[] bomItemNames = new String[selectedItems.size()];

        for (int i = 0; i < selectedItems.size(); i++) {
            bomItemNames[i] = selectedItems.get(i).item.itemId;
        }

        return hasBomResults ? bomItemNames : null;
    }

    /**
     * Walks each product detail and looks only at the first outdoor, indoor and furnace model of
     * each, keeping a model when its key is non-null and non-empty. Keys go into a set, so
     * repeated keys collapse, while the model list keeps every match and can be longer than the
     * set. With null or empty data both collections come back empty, never null.
     */
    public static Pair<HashSet<String>, ArrayList<ItemSelection>> collectSearchKeys(ProductBundle data) {
        ArrayList<ItemSelection> filteredProductResults;
        HashSet<String> mSupersessionsSet;

        filteredProductResults = new ArrayList<>();
        mSupersessionsSet = new HashSet<>();

        if (data != null && data.productDetails != null && !data.productDetails.isEmpty()) {
            for (int i = 0; i < data.productDetails.size(); i++) {
                // The three model lists must be non-null, or size() throws.
                if (data.productDetails.get(i).outdoorUnitModelsPim.size() > 0
                        && data.productDetails.get(i).outdoorUnitModelsPim.get(0).itemNum != null
                        && !data.productDetails.get(i).outdoorUnitModelsPim.get(0).itemNum.equals("")) {
                    // Example: two details whose first outdoor models both have item number X add
                    // X once to the set but two models to the list.
                    mSupersessionsSet.add(data.productDetails.get(i).outdoorUnitModelsPim.get(0).itemNum);
                    filteredProductResults.add(data.productDetails.get(i).outdoorUnitModelsPim.get(0));
                }
                if (data.productDetails.get(i).indoorUnitModelsPim.size() > 0
                        && data.productDetails.get(i).indoorUnitModelsPim.get(0).itemNum != null
                        && !data.productDetails.get(i).indoorUnitModelsPim.get(0).itemNum.equals("")) {
                    mSupersessionsSet.add(data.productDetails.get(i).indoorUnitModelsPim.get(0).itemNum);
                    filteredProductResults.add(data.productDetails.get(i).indoorUnitModelsPim.get(0));
                }
                // Furnaces are keyed by mpn, not item number.
                if (data.productDetails.get(i).furnaceUnitModelsPim.size() > 0
                        && data.productDetails.get(i).furnaceUnitModelsPim.get(0).mpn != null
                        && !data.productDetails.get(i).furnaceUnitModelsPim.get(0).mpn.equals("")) {
                    mSupersessionsSet.add(data.productDetails.get(i).furnaceUnitModelsPim.get(0).mpn);
                    filteredProductResults.add(data.productDetails.get(i).furnaceUnitModelsPim.get(0));
                }
            }
        }
        return new Pair<HashSet<String>, ArrayList<ItemSelection>>(mSupersessionsSet, filteredProductResults);
    }

    /**
     * For "searchProducts" and "ahri" the data must be a ProductResponse, for "searchBom" a
     * PartList; any other type fails the cast. Each entry gets one slot holding its trimmed item
     * id, and blank ids leave the slot null. Example: product ids " A1 ", "" and "B2" give {"A1",
     * null, "B2"}.
     */
    public static String[] getSearchTerms(String searchTopicStr, Object data) {
        boolean hasBomResults = false;
        String[] arrayProductAvailability = null;
        String[] arrayProductSku = null;
        String[] arrayBomSupersession = null;

        if (searchTopicStr.equals("searchProducts") || searchTopicStr.equals("ahri")) {
            ProductResponse productResponse = (ProductResponse) data;

            arrayProductSku = new String[productResponse.getProducts().size()];
            // The "ahri" topic returns this alias, so it yields the same array as
            // "searchProducts".
            arrayProductAvailability = arrayProductSku;

            for (int i = 0; i < productResponse.getProducts().size(); i++) {
                if (!productResponse.getProducts().get(i).getItemId().trim().equals("")) {
                    arrayProductSku[i] = productResponse.getProducts().get(i).getItemId().trim();
                    hasBomResults = true;
                }
            }

        } else if (searchTopicStr.equals("searchBom")) {
            PartList partListResponse = (PartList) data;

            arrayBomSupersession = new String[partListResponse.parts.size()];

            for (int i = 0; i < partListResponse.parts.size(); i++) {
                if (!partListResponse.parts.get(i).itemId.trim().equals("")) {
                    arrayBomSupersession[i] = partListResponse.parts.get(i).itemId.trim();
                    hasBomResults = true;
                }
            }
        }

        // Null when no usable search term was found or the topic is unknown
        return hasBomResults ? searchTopicStr.equals("searchProducts") ? arrayProductSku :
                (searchTopicStr.equals("searchBom"))
                        ? arrayBomSupersession : arrayProductAvailability : null;
    }

    /**
     * Each slot holds the trimmed itemId, not a description, of the entry's source when it is a
     * SupersededByProduct, PrecededProduct or ProductInfo; other source types and blank ids leave
     * the slot null. Returns null if every slot is null, which includes an empty list.
     */
    public static String[] getItemDescriptions(ArrayList<SupersessionState> supersessions) {
        boolean supersededItemsFound = false;

        String[] arrayItemDescriptions = new String[supersessions.size()];

        for (int i = 0; i < supersessions.size(); i++) {
            // Starting from an empty string lets unmatched source types fall through to the blank
            // check below.
            String itemDescription = "";
            if (supersessions.get(i).source instanceof SupersededByProduct) {
                itemDescription = ((SupersededByProduct) supersessions.get(i).source).itemId.trim();
            } else if (supersessions.get(i).source instanceof PrecededProduct) {
                itemDescription = ((PrecededProduct) supersessions.get(i).source).itemId.trim();
            } else if (supersessions.get(i).source instanceof ProductInfo) {
                itemDescription = ((ProductInfo) supersessions.get(i).source).itemId.trim();
            }
            if (!itemDescription.trim().equals("")) {
                arrayItemDescriptions[i] = itemDescription;
                supersededItemsFound = true;
            }
        }

        return supersededItemsFound ? arrayItemDescriptions : null;
    }

    /**
     * The trimmed productId of each entry's source, one slot per entry, as getItemDescriptions
     * collects item ids. Returns null if every slot is null.
     */
    public static String[] getProductIds(ArrayList<SupersessionState> supersessions) {
        String[] productIds = new String[supersessions.size()];
        boolean found = false;
        for (int i = 0; i < supersessions.size(); i++) {
            Object source = supersessions.get(i).source;
            // Sources of any other type yield null here, which the check below treats like a blank
            // id.
            String productId = source instanceof SupersededByProduct ? ((SupersededByProduct) source).productId
                    : source instanceof PrecededProduct ? ((PrecededProduct) source).productId
                    : source instanceof ProductInfo ? ((ProductInfo) source).productId : null;
            if (productId != null && !productId.trim().equals("")) {
                productIds[i] = productId.trim();
                found = true;
            }
        }
        return found ? productIds : null;
    }

    /**
     * Always shows the label first, then chooses. Not superseded with supersededBy "" or "0" hides
     * the supersede icon and shows the call-to-order text in black at 54% opacity; superseded
     * shows the icon and a link-coloured "view supersedes" HTML text at full opacity. Not
     * superseded with any other supersededBy value changes neither text nor icon. supersededBy
     * must be non-null when isSuperseded is false, since equals is called on it.
     */
    public static void setSupersedeLabel(Context context, TextView labelSupersede, boolean isSuperseded, String supersededBy, View itemView) {
        labelSupersede.setVisibility(View.VISIBLE);

        if (!isSuperseded && (supersededBy.equals("") || supersededBy.equals("0"))) {
            itemView.findViewById(R.id.iv_supersede_icon).setVisibility(View.GONE);
            labelSupersede.setText(context.getResources().getString(R.string.search_inventory_call_to_order));
            labelSupersede.setTextColor(AppUtils.getColorCompat(context, R.color.black));
            labelSupersede.setAlpha(.54f);
        } else if (isSuperseded) {
            itemView.findViewById(R.id.iv_supersede_icon).setVisibility(View.VISIBLE);
            AppUtils.setHtmlText(labelSupersede, "<font color="
                    + context.getResources().getString(R.string.bu_color_link_html) + ">"
                    + context.getResources().getString(R.string.search_inventory_view_supersedes) + "</font>");
            labelSupersede.setAlpha(1.0f);
        }
    }

    /**
     * Shows one item's stock by checking preferred-branch quantity, then nearby, then total; the
     * first positive one picks text and colour. Example: branch 0, nearby 3, total 9 gives "3"
     * followed by the nearby text. A null item leaves the label unchanged.
     */
    public static void applyInventoryStatus(Context context, ItemAvailability inventoryItem, TextView labelInventoryStatus) {
        if (inventoryItem != null) {

            int inStockQuantity = inventoryItem.preferredBranch.qtyAvailable;
            int nearbyQuantity = inventoryItem.nearbyQtyAvailable;
            int totalQuantity = inventoryItem.totalQtyAvailable;

            if (inStockQuantity > 0) {
                labelInventoryStatus.setText(inStockQuantity + " " + context.getResources().getString(R.string.search_inventory_in_stock));
                labelInventoryStatus.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_in_stock));
            } else if (nearbyQuantity > 0) {
                labelInventoryStatus.setText(nearbyQuantity + " " + context.getResources().getString(R.string.simple_availability_ahri_nearby));
                labelInventoryStatus.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_nearby));
            } else if (totalQuantity > 0) {
                // Only total stock exists here, so the text states zero in stock before the total.
                labelInventoryStatus.setText("0 " + context.getResources().getString(R.string.search_inventory_in_stock) + ", " +
                        totalQuantity + " " + context.getResources().getString(R.string.search_inventory_total));
                labelInventoryStatus.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_total));
            } else {
                labelInventoryStatus.setText(context.getResources().getString(R.string.simple_availability_ahri_system_out_stock));
                labelInventoryStatus.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_out_of_stock));
            }
        }
    }

    /**
     * Summarises several items as one system. If every item has preferred-branch stock, the
     * smallest branch quantity is shown and the supersession, when given, is marked loading.
     * Otherwise, if any item has neither branch nor nearby stock, the total-stock summary is used;
     * if not, each item has some branch or nearby stock and the nearby summary is used. A null
     * list leaves the labels unchanged; an empty list counts as all in stock with a minimum of 0.
     */
    public static void applyAvailability(Context context, SupersessionState supersession, List<ItemAvailability> items, TextView labelInventoryStatus, TextView labelInventoryNearbyStatus, String supersededBy) {
        if (items != null) {
            Pair<Boolean, Integer> ResultsInStock = getMinInStock(items);
            boolean isAllInStock = ResultsInStock.first;
            int minInStock = ResultsInStock.second;

            if (isAllInStock) {
                if (supersession != null)
                    supersession.loading = true;


                showInStockSummary(context, items, labelInventoryStatus, labelInventoryNearbyStatus, supersededBy, minInStock);
            } else {

                // One item out of both branch and nearby stock is enough to send the whole system
                // to the total summary.
                boolean zeroInStockFound = false;
                for (ItemAvailability item : items) {
                    if (item.preferredBranch.qtyAvailable == 0 && item.nearbyQtyAvailable == 0) {
                        zeroInStockFound = true;
                    }
                }

                if (zeroInStockFound) {
                    showTotalSummary(context, items, labelInventoryStatus, labelInventoryNearbyStatus);
                } else {
                    showNearbySummary(context, items, labelInventoryStatus, labelInventoryNearbyStatus, supersededBy);
                }
            }
        }
    }

    // Whether every item has stock in the preferred branch, and the smallest such quantity
    private static Pair<Boolean, Integer> getMinInStock(List<ItemAvailability> items) {
        boolean isAllInStock = true;
        // Item 0 seeds the minimum, and the loop stops at the first zero quantity, so when the
        // flag is false the minimum covers only the items before it. Example: quantities [5, 2, 7]
        // give (true, 2); [5, 0, 1] give (false, 5). Only a quantity of exactly zero clears the
        // flag.
        int minInStock = items.size() > 0 ? items.get(0).preferredBranch.qtyAvailable : 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).preferredBranch.qtyAvailable == 0) {
                isAllInStock = false;
                break;
            } else {
                if (i > 0 && minInStock > items.get(i).preferredBranch.qtyAvailable)
                    minInStock = items.get(i).preferredBranch.qtyAvailable;
            }
        }
        return new Pair<>(isAllInStock, minInStock);
    }

    /**
     * Same scan as getMinInStock over nearbyQtyAvailable: true only if no item has zero nearby,
     * paired with the smallest nearby quantity; an empty list gives (true, 0).
     */
    private static Pair<Boolean, Integer> getMinNearby(List<ItemAvailability> items) {
        boolean isAllInStock = true;
        int minInStock = items.size() > 0 ? items.get(0).nearbyQtyAvailable : 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).nearbyQtyAvailable == 0) {
                isAllInStock = false;
                break;
            } else {
                if (i > 0 && minInStock > items.get(i).nearbyQtyAvailable)
                    minInStock = items.get(i).nearbyQtyAvailable;
            }
        }
        return new Pair<>(isAllInStock, minInStock);
    }

    /**
     * Same scan over totalQtyAvailable, but item 0 is read without a size check, so the list must
     * be non-empty; both callers reach this only with at least one item.
     */
    private static Pair<Boolean, Integer> getMinAvailable(List<ItemAvailability> items) {
        boolean isAllInStock = true;
        int minInStock = items.get(0).totalQtyAvailable;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).totalQtyAvailable == 0) {
                isAllInStock = false;
                break;
            } else {
                if (i > 0 && minInStock > items.get(i).totalQtyAvailable)
                    minInStock = items.get(i).totalQtyAvailable;
            }
        }
        return new Pair<>(isAllInStock, minInStock);
    }

    /**
     * Called only when every item has branch stock, so the main label gets the in-stock colour.
     * With a second label, the main label shows the branch minimum and the second shows the nearby
     * minimum if every item has nearby stock, else the total minimum if every item has total
     * stock, else it is hidden. Without a second label, one line gives the branch minimum with
     * singular or plural "in branch" text.
     */
    private static void showInStockSummary(Context context, List<ItemAvailability> items, TextView labelInventoryStatus, TextView labelInventoryNearbyStatus, String supersededBy, int minInStock) {
        labelInventoryStatus.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_in_stock));
        if (labelInventoryNearbyStatus != null) {
            labelInventoryStatus.setText(minInStock + " " + context.getResources().getString(R.string.search_inventory_in_stock));
            Pair<Boolean, Integer> resultNearby = getMinNearby(items);
            boolean isAllNearby = resultNearby.first;
            int minNearby = resultNearby.second;
            if (isAllNearby) {
                // Counts above 1 take the plural string; 1 and 0 take the singular one.
                labelInventoryNearbyStatus.setText(minNearby > 1 ? minNearby + " "
                        + context.getResources().getString(R.string.simple_availability_ahri_systems_nearby) : minNearby + " "
                        + context.getResources().getString(R.string.simple_availability_ahri_system_nearby));
            } else {
                Pair<Boolean, Integer> resultAvailable = getMinAvailable(items);
                boolean isAvailable = resultAvailable.first;
                int minAvailable = resultAvailable.second;
                if (isAvailable) {
                    labelInventoryNearbyStatus.setText(minAvailable > 1 ? minAvailable + " " + context.getResources().getString(R.string.simple_availability_ahri_systems_available) : minAvailable + " "
                            + context.getResources().getString(R.string.simple_availability_ahri_system_available));
                } else
                    labelInventoryNearbyStatus.setVisibility(View.GONE);
            }
        } else {
            labelInventoryStatus.setText(minInStock > 1 ? minInStock + " " + context.getResources().getString(R.string.matchups_availability_ahri_systems_in_branch) : minInStock + " "
                    + context.getResources().getString(R.string.matchups_availability_ahri_system_in_branch));
        }
    }

    /**
     * Reached when some item has neither branch nor nearby stock, so the branch figure is shown as
     * 0. If every item has total stock, the smallest total is shown, in the second label when
     * present or appended to the main one; otherwise an out-of-stock text is shown and the second
     * label is hidden.
     */
    private static void showTotalSummary(Context context, List<ItemAvailability> items, TextView labelInventoryStatus, TextView labelInventoryNearbyStatus) {
        Pair<Boolean, Integer> resultAvailable = getMinAvailable(items);
        boolean isAvailable = resultAvailable.first;
        int minAvailable = resultAvailable.second;
        if (isAvailable) {
            if (labelInventoryNearbyStatus != null) {
                //prepare for branch section
                labelInventoryStatus.setText("0" + " " + context.getResources().getString(R.string.search_inventory_in_stock));
                labelInventoryStatus.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_total));
                //prepare for systems section
                labelInventoryNearbyStatus.setText(minAvailable > 1 ? minAvailable + " " + context.getResources().getString(R.string.simple_availability_ahri_systems_available) : minAvailable + " "
                        + context.getResources().getString(R.string.simple_availability_ahri_system_available));
                labelInventoryNearbyStatus.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_total));
            } else {
                // This combined line uses the plural "available" string for any count.
                labelInventoryStatus.setText("0 " + context.getResources().getString(R.string.search_inventory_in_stock) + ", " + minAvailable + " " + context.getResources().getString(R.string.simple_availability_ahri_systems_available));
            }
        } else {
            if (labelInventoryNearbyStatus != null) {
                labelInventoryStatus.setText(context.getResources().getString(R.string.search_inventory_no_stock));
                labelInventoryStatus.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_out_of_stock));
                labelInventoryNearbyStatus.setVisibility(View.GONE);
            } else {
                labelInventoryStatus.setText(context.getResources().getString(R.string.simple_availability_ahri_system_out_stock));
                labelInventoryStatus.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_out_of_stock));
            }
        }
    }

    /**
     * Each item's reach is its branch plus nearby quantity, and the smallest reach across items is
     * shown after a zero branch count. Example: items with (branch 0, nearby 4) and (branch 2,
     * nearby 1) give sums 4 and 3, so 3 is shown. An empty list gives 0.
     */
    public static void showNearbySummary(Context context, List<ItemAvailability> items, TextView labelInventoryStatus, TextView labelInventoryNearbyStatus, String supersededBy) {
        //find min availability
        int minAvailability = items.size() > 0 ? items.get(0).preferredBranch.qtyAvailable + items.get(0).nearbyQtyAvailable : 0;
        for (int i = 0; i < items.size(); i++) {
            if (minAvailability > items.get(i).preferredBranch.qtyAvailable + items.get(i).nearbyQtyAvailable)
                minAvailability = items.get(i).preferredBranch.qtyAvailable + items.get(i).nearbyQtyAvailable;
        }

        labelInventoryStatus.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_total));
        if (labelInventoryNearbyStatus != null) {
            labelInventoryStatus.setText("0 " + context.getResources().getString(R.string.search_inventory_in_stock));
            labelInventoryNearbyStatus.setText(minAvailability + " " + context.getResources().getString(R.string.simple_availability_ahri_nearby));
            labelInventoryNearbyStatus.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_nearby));
        } else {
            // The single-label form replaces the total colour set above with the nearby colour.
            labelInventoryStatus.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_nearby));
            labelInventoryStatus.setText("0 " + context.getResources().getString(R.string.search_inventory_in_stock) + ", "
                    + minAvailability + " " + context.getResources().getString(R.string.simple_availability_ahri_nearby));
        }

    }

    /**
     * Shows one item's stock in a single label, using the branch, nearby, total, none priority;
     * the total and none cases also show the supersede icon and link when isSuperseded.
     * inventoryFullData must be an ItemAvailability or null; null logs an error and leaves the
     * views unchanged.
     */
    public static void setupAvailability(Context context, Object inventoryFullData, boolean isSuperseded, TextView labelInventory, LinearLayout labelInventoryDetails, boolean isBillingRole, View itemView) {
        if (inventoryFullData != null) {
            ItemAvailability inventoryItem = (ItemAvailability) inventoryFullData;

            int inStockQuantity = inventoryItem.preferredBranch.qtyAvailable;
            int nearbyQuantity = inventoryItem.nearbyQtyAvailable;
            int totalQuantity = inventoryItem.totalQtyAvailable;

            if (inStockQuantity > 0) {
                labelInventory.setText(inStockQuantity + " " + context.getResources().getText(R.string.search_inventory_in_stock));
                labelInventory.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_in_stock));
            } else if (nearbyQuantity > 0) {
                labelInventory.setText(("0 " + context.getResources().getString(R.string.search_inventory_in_stock)) + ", " + nearbyQuantity + " " +
                        context.getResources().getText(R.string.search_inventory_nearby));
                labelInventory.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_nearby));
            } else if (totalQuantity > 0) {
                showTotalWithSupersede(context, isSuperseded, labelInventory, totalQuantity, itemView);
                // When not superseded, the text and colour set by showTotalWithSupersede are
                // replaced by these two lines.
                if (!isSuperseded) {
                    labelInventory.setText(("0 " + context.getResources().getString(R.string.search_inventory_in_stock)) + ", " + totalQuantity + " " + context.getResources().getText(R.string.search_inventory_total));
                    labelInventory.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_total));
                }
            } else {
                showNoStockWithSupersede(context, isSuperseded, labelInventory, itemView);
            }
            // Every non-null path ends by making the label visible at full opacity.
            labelInventory.setVisibility(View.VISIBLE);
            labelInventory.setAlpha(1f);

            // The details row is shown only for items whose availability is not realtime.
            labelInventoryDetails.setVisibility(inventoryItem.realtime ? View.GONE : View.VISIBLE);
        } else {
            AppServiceLocator.getInstance().getAnalyticsService(context).log(TAG, 'e', "setupAvailability/object is null");
        }
    }

    /**
     * Superseded shows the icon and an HTML text with the total followed by a link-coloured "view
     * supersedes", the colour coming from a resource string placed inside a font tag. Otherwise
     * hides the icon and shows the plain total in the total colour.
     */
    private static void showTotalWithSupersede(Context context, boolean isSuperseded, TextView labelInventory, int totalQuantity, View itemView) {
        if (isSuperseded) {
            itemView.findViewById(R.id.iv_supersede_icon).setVisibility(View.VISIBLE);
            AppUtils.setHtmlText(labelInventory, String.valueOf(totalQuantity) + " "
                    + context.getResources().getText(R.string.search_inventory_total) + " - <font color="
                    + context.getResources().getString(R.string.bu_color_link_html) + ">"
                    + context.getResources().getString(R.string.search_inventory_view_supersedes) + "</font>");
        } else {
            itemView.findViewById(R.id.iv_supersede_icon).setVisibility(View.GONE);
            labelInventory.setText(totalQuantity + " " + context.getResources().getText(R.string.search_inventory_total));
            labelInventory.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_total));
        }
    }

    /**
     * Same split as showTotalWithSupersede for the no-stock case, with the whole superseded text,
     * no-stock words included, inside the link-coloured font tag.
     */
    private static void showNoStockWithSupersede(Context context, boolean isSuperseded, TextView labelInventory, View itemView) {
        if (isSuperseded) {
            itemView.findViewById(R.id.iv_supersede_icon).setVisibility(View.VISIBLE);
            AppUtils.setHtmlText(labelInventory, "<font color=" + context.getResources().getString(R.string.bu_color_link_html) + ">"
                    + context.getResources().getText(R.string.search_inventory_no_stock)
                    + " - " + context.getResources().getString(R.string.search_inventory_view_supersedes) + "</font>");
        } else {
            itemView.findViewById(R.id.iv_supersede_icon).setVisibility(View.GONE);
            labelInventory.setText(context.getResources().getText(R.string.search_inventory_no_stock));
            labelInventory.setTextColor(AppUtils.getColorCompat(context, R.color.inventory_highlight_out_of_stock));
        }
    }
}
