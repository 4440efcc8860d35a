/*
 * Shows one express order's details: status, linked original order, delivery or pickup info,
 * tracking, reference, account, proof of delivery, products, and an optional quick-pickup QR code.
 * onCreate loads the typeface and the order repository. onCreateView caches the views and, if the
 * public order field is already set, calls bindOrder, which hands off to the bind helpers that
 * fill each section and show or hide it. Tapping the linked order number subscribes to the
 * repository's order and error subjects, requests the original order and, on success, replaces the
 * order and rebinds the same views. Both subscriptions are released on either outcome and in
 * onDestroyView, and tapping the review card starts the review activity with the current order.
 */
package com.es.CEdev.fragments2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.BranchInformationActivity;
import com.es.CEdev.activities.ExpressOrderDetailsReviewActivity;
import com.es.CEdev.adapters.OrderProductAdapter;
import com.es.CEdev.controller.OrderRepository;
import com.es.CEdev.customViews.QuickResponseCodeView;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.list.Order;
import com.es.CEdev.models.list.Shipment;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.IntentHelper;
import com.es.CEdev.utils.NavigationHelper;
import com.es.CEdev.utils.RobotoTypefaces;

public class ExpressOrderDetailsFragment extends BaseFragment {
    /**
     * Assigned from getActivity in onCreate, then used for resources, intents, formatting and the
     * adapter.
     */
    public Context context;
    /**
     * Must be assigned by the caller before onCreateView runs, or nothing is bound; it is replaced
     * by the fetched order after a linked-order tap.
     */
    public Order order;
    private View rootView;
    private FrameLayout frameLayout;
    private QuickResponseCodeView qrCodeView;
    private TextView orderNumberText, orderStatusValueText, linkedOrderText;
    private TextView poNumberText, entryDateText, orderStatusText, referenceText;
    private TextView pickup2TitleText, pickup2Text, proofText, pickup1TitleText, pickup1Text;
    private TextView accountNumberText, deliveryText, trackingFromText, trackingNumberText, deliverInfoHeaderText;
    private RelativeLayout storeContainer1, storeContainer2, storeContainer3;
    private LinearLayout productsContainer;
    private RecyclerView productsList;
    private View signatureDivider;
    private CardView reviewCard;
    private Typeface typeface;
    private OrderRepository orderService;

    /**
     * Both subscriptions are live only between a linked-order tap and the first success or error
     * callback.
     */
    private rx.Subscription orderSubscription;
    private rx.Subscription linkedOrderSubscription;

    /**
     * Drops any earlier pair of subscriptions first, so repeated taps don't stack listeners on the
     * shared subjects. It subscribes before calling getOrder so the response reaches this
     * fragment, then shows the menu service's indicator, which both callbacks hide.
     */
    private View.OnClickListener onOrderReviewClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (orderSubscription != null) orderSubscription.unsubscribe();
            if (linkedOrderSubscription != null) linkedOrderSubscription.unsubscribe();
            orderSubscription = orderService.orderSubject.subscribe(orderLoadedAction);
            linkedOrderSubscription = orderService.orderErrorSubject.subscribe(orderErrorAction);
            // Requests the same originalOrderNumber that bindLinkedOrder displays; the false flag
            // is passed through as-is.
            String orderId = order.originalOrderNumber;
            orderService.getOrder(orderId, false);
            AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
        }
    };

    /**
     * Runs on the repository's order emission: releases both subscriptions, so later emissions
     * don't rebind this screen, then swaps in the fetched order and rebinds every section.
     */
    private rx.functions.Action1<Order> orderLoadedAction = new rx.functions.Action1<Order>() {
        @Override
        public void call(Order orderResponse) {
            onOrderLoaded(orderResponse);
        }

        private void onOrderLoaded(Order orderResponse) {
            // Both fields are non-null here because onOrderReviewClick assigns them before issuing
            // the request.
            orderSubscription.unsubscribe();
            linkedOrderSubscription.unsubscribe();
            order = orderResponse;
            // The new order is bound through the same path, so its own originalOrderNumber decides
            // whether the linked row stays visible. For example, a fetched order whose
            // originalOrderNumber equals its orderId hides the row.
            bindOrder();
            AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
        }
    };

    /**
     * Same teardown as the success path, but the current order and the views are left unchanged
     * and a long toast reports the failure.
     */
    private rx.functions.Action1<Throwable> orderErrorAction = new rx.functions.Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            onOrderError(throwable);
        }

        private void onOrderError(Throwable throwable) {
            orderSubscription.unsubscribe();
            linkedOrderSubscription.unsubscribe();
            AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
            Toast.makeText(getActivity(), context.getResources().getString(R.string.linked_order_error_message), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Starts the review activity in a new task. The order is parcelled under
     * "expressOrderDetailsItem" inside a bundle stored as "bundleForExpressOrderItem"; that inner
     * key matches the one ExpressOrderReviewFragment.newInstance uses for its arguments.
     */
    private View.OnClickListener onCardClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(context, ExpressOrderDetailsReviewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Bundle bundle = new Bundle();
            bundle.putParcelable("expressOrderDetailsItem", order);
            intent.putExtra("bundleForExpressOrderItem", bundle);

            startActivity(intent);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        typeface = RobotoTypefaces.getRegular(getActivity());
        // This repository is the one whose orderSubject and orderErrorSubject the linked-order tap
        // listens on.
        orderService = AppServiceLocator.getInstance().getAccountService(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutId(), container, false);

        frameLayout = rootView.findViewById(R.id.fl_express_order_details_page_frame);
        // Alpha 0 keeps the dimming foreground invisible until showProductImagePopup raises it to
        // 120.
        frameLayout.getForeground().setAlpha(0);

        // The three section headers reuse one title id, so each title is looked up inside its own
        // header container.
        TextView header_status = (TextView) rootView.findViewById(R.id.ll_order_header_status).findViewById(R.id.tv_setting_gray_header_title);
        header_status.setTypeface(typeface);
        header_status.setText(getResources().getString(R.string.order_status_header).toUpperCase());

        // Kept as a field because bindAddress switches this title between pickup and delivery
        // wording on every bind.
        deliverInfoHeaderText = (TextView) rootView.findViewById(R.id.ll_order_header_pickup).findViewById(R.id.tv_setting_gray_header_title);
        deliverInfoHeaderText.setTypeface(typeface);
        deliverInfoHeaderText.setText(getResources().getString(R.string.order_pickup_info).toUpperCase());

        TextView header_json = (TextView) rootView.findViewById(R.id.ll_order_header_products).findViewById(R.id.tv_setting_gray_header_title);
        header_json.setTypeface(typeface);
        header_json.setText(getResources().getString(R.string.order_products).toUpperCase());

        // Containers 1 and 3 are shown or hidden per order by bindAddress and by bindOrder with
        // bindProofOfDelivery.
        storeContainer1 = (RelativeLayout) rootView.findViewById(R.id.rl_order_store_container_1);
        storeContainer2 = (RelativeLayout) rootView.findViewById(R.id.rl_order_store_container_2);
        storeContainer3 = (RelativeLayout) rootView.findViewById(R.id.rl_order_store_container_3);
        signatureDivider = rootView.findViewById(R.id.divider_signature_express_orders);

        orderNumberText = (TextView) rootView.findViewById(R.id.order_tv_number);
        orderNumberText.setTypeface(typeface);

        orderStatusValueText = (TextView) rootView.findViewById(R.id.tv_orders_status);
        orderStatusValueText.setTypeface(typeface);

        linkedOrderText = (TextView) rootView.findViewById(R.id.tv_linked_order);
        linkedOrderText.setTypeface(typeface);

        poNumberText = (TextView) rootView.findViewById(R.id.order_po_number);
        poNumberText.setTypeface(typeface);
        entryDateText = (TextView) rootView.findViewById(R.id.order_tv_entry_date);
        entryDateText.setTypeface(typeface);
        orderStatusText = (TextView) rootView.findViewById(R.id.order_tv_status);
        orderStatusText.setTypeface(typeface);
        referenceText = (TextView) rootView.findViewById(R.id.order_tv_reference);
        referenceText.setTypeface(typeface);
        accountNumberText = (TextView) rootView.findViewById(R.id.order_tv_account_number);
        accountNumberText.setTypeface(typeface);
        deliveryText = (TextView) rootView.findViewById(R.id.order_tv_delivery);
        deliveryText.setTypeface(typeface);
        trackingFromText = (TextView) rootView.findViewById(R.id.order_tv_tracking_number_from);
        trackingFromText.setTypeface(typeface);
        trackingNumberText = (TextView) rootView.findViewById(R.id.order_tv_tracking_number);
        trackingNumberText.setTypeface(typeface);

        pickup1TitleText = (TextView) rootView.findViewById(R.id.order_tv_pickup_1_title);
        pickup1TitleText.setTypeface(typeface);
        pickup1Text = (TextView) rootView.findViewById(R.id.order_tv_pickup_1_text);
        pickup1Text.setTypeface(typeface);

        pickup2TitleText = (TextView) rootView.findViewById(R.id.order_tv_pickup_2_title);
        pickup2TitleText.setTypeface(typeface);
        pickup2Text = (TextView) rootView.findViewById(R.id.order_tv_pickup_2_text);
        pickup2Text.setTypeface(typeface);

        proofText = (TextView) rootView.findViewById(R.id.order_tv_pickup_3_text);
        proofText.setTypeface(typeface);

        productsContainer = (LinearLayout) rootView.findViewById(R.id.ll_order_products_container);
        productsList = (RecyclerView) rootView.findViewById(R.id.rv_order_products);

        reviewCard = (CardView) rootView.findViewById(R.id.express_order_review_card);
        // Set once here rather than in bindOrder; the listener reads the order field at tap time,
        // so it always sends the currently bound order.
        reviewCard.setOnClickListener(onCardClick);

        // Binding is skipped when no order has been assigned yet.
        if (order != null) {
            bindOrder();
        }

        return rootView;
    }

    /**
     * Shows the quick pickup QR code section when the order has it enabled.
     */
    private void showQuickPickup() {
        // The header and the content are always shown or hidden together, and the QR code encodes
        // orderId at the view's default size.
        if (order.showQrQuickPickup) {
            LinearLayout quickPickupHeader = (LinearLayout) rootView.findViewById(R.id.ll_quick_pickup_header);
            quickPickupHeader.setVisibility(View.VISIBLE);
            TextView titleSpecialPricesHeader = (TextView) quickPickupHeader.findViewById(R.id.tv_setting_gray_header_title);
            titleSpecialPricesHeader.setTypeface(typeface);
            titleSpecialPricesHeader.setText(getResources().getString(R.string.quick_pickup_header).toUpperCase());

            ConstraintLayout quickPickupContent = (ConstraintLayout) rootView.findViewById(R.id.quick_pickup_content);
            quickPickupContent.setVisibility(View.VISIBLE);

            qrCodeView = (QuickResponseCodeView) rootView.findViewById(R.id.qr_code);
            qrCodeView.setQrCode(order.orderId, context, QuickResponseCodeView.DEFAULT_SIZE);
        } else {
            rootView.findViewById(R.id.ll_quick_pickup_header).setVisibility(View.GONE);
            rootView.findViewById(R.id.quick_pickup_content).setVisibility(View.GONE);
        }
    }

    /**
     * Every section is explicitly set both visible and gone, so a rebind after a linked-order load
     * clears whatever the previous order left on screen. The helpers only touch views cached in
     * onCreateView, so it must run after that.
     */
    private void bindOrder() {
        showQuickPickup();

        orderNumberText.setText(order.orderId);
        orderStatusValueText.setText(order.getCurrentStepDisplay());

        bindLinkedOrder();
        bindDelivery();
        bindTracking();
        poNumberText.setText(order.poNumber);
        entryDateText.setText(AppUtils.formatApiDate(context, order.createDate));
        orderStatusText.setText(order.customerOrderStatus);
        // The status row and the divider after it are hidden when customerOrderStatus is null or
        // empty.
        if (order.customerOrderStatus == null || order.customerOrderStatus.isEmpty()) {
            RelativeLayout statusSection = (RelativeLayout) rootView.findViewById(R.id.rl_order_detail_status_section);
            statusSection.setVisibility(View.GONE);
            rootView.findViewById(R.id.divider_after_status_section).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.rl_order_detail_status_section).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.divider_after_status_section).setVisibility(View.VISIBLE);
        }
        // The reference row shows jobName only when it is non-null and non-empty, and its divider
        // follows the same visibility.
        boolean hasJobName = order.jobName != null && !order.jobName.isEmpty();
        if (hasJobName) {
            referenceText.setText(order.jobName);
            rootView.findViewById(R.id.divider_after_reference_section).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.rl_order_detail_reference_section).setVisibility(View.VISIBLE);
        } else {
            // if reference == gone, then delete divider also
            View divider = rootView.findViewById(R.id.divider_after_reference_section);
            divider.setVisibility(View.GONE);

            RelativeLayout referenceSection = (RelativeLayout) rootView.findViewById(R.id.rl_order_detail_reference_section);
            referenceSection.setVisibility(View.GONE);
        }

        // customerId is an int shown in decimal, for example 4521 becomes "4521".
        String accountNumber = Integer.toString(order.customerId);
        accountNumberText.setText(accountNumber);

        bindAddress();
        // The proof row, its divider and its click handler are reset before bindProofOfDelivery,
        // which only ever turns them on. Without this reset, rebinding an order without a
        // signature would keep the previous order's row and handler.
        signatureDivider.setVisibility(View.GONE);
        storeContainer3.setVisibility(View.GONE);
        proofText.setOnClickListener(null);
        if (order.customerSignature != null) bindProofOfDelivery();

        // The products section appears only for a non-null, non-empty item list.
        if (order.items != null && order.items.size() > 0) {
            productsContainer.setVisibility(View.VISIBLE);
            productsList.setFocusable(false);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
            productsList.setLayoutManager(mLayoutManager);
            // Guarded because the same RecyclerView is reused on rebind; without the check every
            // rebind would add another divider.
            if (productsList.getItemDecorationCount() == 0) {
                productsList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            }
            String pickupStatus = order.customerOrderPickupStatus;
            boolean isSpecialShipMethod = order.isNotSpecialShipMethod();
            boolean isReadyForPickup = order.isReadyForPickup();
            boolean isLastStepCompleted = order.isLastStepCompleted();
            // A fresh adapter is built on each bind from the order's items, its pickup status and
            // the three step flags.
            OrderProductAdapter mAdapter = new OrderProductAdapter(context, order.items, pickupStatus, isSpecialShipMethod, isReadyForPickup, isLastStepCompleted);
            productsList.setAdapter(mAdapter);
        } else {
            productsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the delivery section when the order has a shipCodeDesc.
     */
    private void bindDelivery() {
        // The delivery row and the divider before it appear together only when shipCodeDesc is
        // non-null and non-empty.
        boolean hasDeliveryBy = order.shipCodeDesc != null && !order.shipCodeDesc.isEmpty();
        if (hasDeliveryBy) {
            rootView.findViewById(R.id.divider_after_branch_section).setVisibility(View.VISIBLE);
            RelativeLayout delivery = (RelativeLayout) rootView.findViewById(R.id.delivery_by_section);
            delivery.setVisibility(View.VISIBLE);
            deliveryText.setText(order.shipCodeDesc);
        } else {
            rootView.findViewById(R.id.divider_after_branch_section).setVisibility(View.GONE);
            rootView.findViewById(R.id.delivery_by_section).setVisibility(View.GONE);
        }
    }

    /**
     * Binding fields in tracking section
     */
    private void bindTracking() {
        // Tracking needs a shipment with non-null proNumber and carrierName, and a non-empty
        // carrierName. The carrier name goes into a formatted string resource, and proNumber is
        // shown as-is.
        final Shipment shipment = order.shipmentTracking;
        boolean hasTrackingData = shipment != null && shipment.proNumber != null && shipment.carrierName != null;

        if (hasTrackingData && !shipment.carrierName.isEmpty()) {
            View deliveryDivider = rootView.findViewById(R.id.divider_after_delivery_section);
            final RelativeLayout trackingSection = (RelativeLayout) rootView.findViewById(R.id.shipping_tracking_section);
            trackingSection.setVisibility(View.VISIBLE);
            deliveryDivider.setVisibility(View.VISIBLE);

            String trackingInfo = getString(R.string.express_orders_status_shipping_carrier, shipment.carrierName);
            trackingFromText.setText(trackingInfo);
            trackingNumberText.setText(shipment.proNumber);
            // The link is wired only on the branch where the tracking section is made visible.
            setupTrackingLink(shipment, trackingSection);
        } else {
            rootView.findViewById(R.id.shipping_tracking_section).setVisibility(View.GONE);
            rootView.findViewById(R.id.divider_after_delivery_section).setVisibility(View.GONE);
        }
    }

    /**
     * Makes the tracking section open the shipment's tracking url
     */
    private void setupTrackingLink(final Shipment shipment, RelativeLayout trackingSection) {
        // With a url, the number is recolored as a link and a tap anywhere in the section opens
        // that url in the banner web view.
        if (shipment.url != null) {
            trackingNumberText.setTextColor(ContextCompat.getColor(context, R.color.contractor_color_link_light));
            trackingSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NavigationHelper.openBannerWebView(getActivity(), shipment.url);
                }
            });
        }
    }

    private void bindAddress() {
        // Chooses delivery or pickup mode. Delivery retitles the header and shows the ship-to
        // address, preferring displayAddress and falling back to address when it is null or empty;
        // for example, displayAddress "" shows address. Pickup restores the pickup title and hides
        // the address block.
        boolean isShipMethodDelivery = order.usesSpecialShipMethod();
        if (isShipMethodDelivery) {
            deliverInfoHeaderText.setText(getResources().getString(R.string.order_deliver_info).toUpperCase());
            RelativeLayout container = (RelativeLayout) rootView.findViewById(R.id.rl_order_store_address_container);
            container.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.order_store_address_separator).setVisibility(View.VISIBLE);
            TextView shipToText = (TextView) rootView.findViewById(R.id.order_tv_ship_to_address_text);
            shipToText.setTextColor(AppUtils.getColorCompat(context, R.color.black));
            shipToText.setText(order.shipto.displayAddress != null && !order.shipto.displayAddress.isEmpty() ? order.shipto.displayAddress : order.shipto.address);
        } else {
            deliverInfoHeaderText.setText(getResources().getString(R.string.order_pickup_info).toUpperCase());
            rootView.findViewById(R.id.rl_order_store_address_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.order_store_address_separator).setVisibility(View.GONE);
        }
        // The branch row shows only for a non-empty branchName; a tap opens
        // BranchInformationActivity on its "branchDetails" screen.
        if (order.branchName != null && !order.branchName.isEmpty()) {
            pickup1Text.setText(order.branchName);
            pickup1Text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, BranchInformationActivity.class);
                    intent.putExtra("currentFragment","branchDetails");
                    // branchId is read at tap time, so after a linked-order load the tap opens the
                    // new order's branch.
                    intent.putExtra("branchDetailsId", order.branchId);
                    startActivity(intent);
                }
            });
            storeContainer1.setVisibility(View.VISIBLE);
        } else {
            storeContainer1.setVisibility(View.GONE);
        }

        // Receives the same ship-method decision, so the status wording matches the delivery or
        // pickup header.
        bindPickupStatus(isShipMethodDelivery);
    }

    /**
     * Has three cases. Delivery with the last step done shows "shipped" wording when the current
     * step display equals "shipped" ignoring case, otherwise delivery wording, and uses pickupDate
     * or, if that is null or empty, shippedDate. Pickup with the last step done shows the
     * picked-up title and pickupDate. Otherwise it shows the pickup-date title with promiseDate
     * formatted as a date only.
     */
    private void bindPickupStatus(boolean isShipMethodDelivery) {
        boolean isLastStepCompleted = order.isLastStepCompleted();
        if (isShipMethodDelivery && isLastStepCompleted) {
            int statusStringRes = (order.getCurrentStepDisplay().equalsIgnoreCase("shipped"))? R.string.express_orders_status_shipped : R.string.express_orders_status_delivery;
            pickup2TitleText.setText(statusStringRes);
            bindPickupDate((order.pickupDate == null || order.pickupDate.isEmpty()) ? order.shippedDate : order.pickupDate);
        } else if (!isShipMethodDelivery && isLastStepCompleted) {
            pickup2TitleText.setText(R.string.express_orders_status_pickedup);
            bindPickupDate(order.pickupDate);
        } else {
            pickup2TitleText.setText(R.string.order_pickup_date);
            pickup2Text.setText(AppUtils.formatApiDate(context, order.promiseDate));
        }
    }

    /**
     * A null date shows empty text. Values containing "00:00" use the date-only formatter, and all
     * others use the UTC date-time formatter.
     */
    private void bindPickupDate(String pickupDate) {
        // dates at midnight are shown without the time
        String dateToShow = (pickupDate == null) ? "" : (pickupDate.contains("00:00")) ? AppUtils.formatApiDate(context, pickupDate) : AppUtils.formatApiDateTimeUtc(context, pickupDate);
        pickup2Text.setText(dateToShow);
    }

    /**
     * The linked order shows only when originalOrderNumber is non-empty and differs from orderId.
     * For example, orderId "A2" with original "A1" shows "A1", and tapping it fetches A1; equal
     * numbers hide the row, since it would link to the same order.
     */
    private void bindLinkedOrder() {
        if (order.originalOrderNumber != null && !order.originalOrderNumber.isEmpty() && !order.originalOrderNumber.equals(order.orderId)) {
            linkedOrderText.setText(order.originalOrderNumber);
            setLinkedOrderVisibility(View.VISIBLE);
            linkedOrderText.setOnClickListener(onOrderReviewClick);
        } else {
            setLinkedOrderVisibility(View.GONE);
        }
    }

    /**
     * The row and its gray separator always share one visibility value.
     */
    private void setLinkedOrderVisibility(int visibility) {
        RelativeLayout linkedOrder = (RelativeLayout) rootView.findViewById(R.id.rl_linked_order);
        linkedOrder.setVisibility(visibility);
        rootView.findViewById(R.id.linked_order_gray_separator).setVisibility(visibility);
    }

    /**
     * Dims the page by raising the foreground alpha to 120 of 255. It then decodes the Base64
     * signature image into a full-screen popup, shown centered over the fragment container.
     */
    private void showProductImagePopup(View v) {
        frameLayout.getForeground().setAlpha(120); //dim
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated without a parent because the PopupWindow supplies the match-parent size.
        View popupView = inflater.inflate(R.layout.popup_product_expanded_image, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Restoring the alpha in the dismiss listener covers every way the popup closes, including
        // the close button and Back, which a focusable popup handles.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                frameLayout.getForeground().setAlpha(0);
            }
        });

        LinearLayout closeButtonContainer = (LinearLayout) popupView.findViewById(R.id.iv_close_container);
        closeButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        ImageView imageView = (ImageView) popupView.findViewById(R.id.iv_expanded_image);
        // encodeImage holds Base64 text; the decoded bytes are handed to the resource manager to
        // load into the ImageView.
        byte[] signatureByteArray = Base64.decode(order.customerSignature.encodeImage, Base64.DEFAULT);
        AppServiceLocator.getInstance().getResourceManager(context).loadBytes(context, signatureByteArray, imageView);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        int[] coord = new int[2];
        v.getLocationOnScreen(coord);
        popupWindow.showAtLocation((View) rootView.findViewById(R.id.nv_express_order_detal_fragment_container), Gravity.CENTER, 0, 0);
    }

    /*
     Opens the proof of delivery as a PDF
    */
    private void openProofOfDelivery() {
        // The same Base64 payload is treated as PDF bytes and opened through IntentHelper under
        // the proof-of-delivery title and the file name "Receipt.pdf".
        byte[] receiptByteArray = Base64.decode(order.customerSignature.encodeImage, Base64.DEFAULT);
        String title = context.getString(R.string.express_orders_proof_of_delivery);
        IntentHelper.openPdfStream(context, receiptByteArray, title, "Receipt.pdf", false);
    }

    /**
     * Called only when customerSignature is non-null. A non-null name reveals the proof row and
     * its divider. A non-null encodeImage turns the text blue and adds a tap handler: type exactly
     * "pdf" opens the PDF viewer, and any other type opens the image popup.
     */
    private void bindProofOfDelivery() {
        if (order.customerSignature.name != null) {
            proofText.setText(order.customerSignature.name);
            signatureDivider.setVisibility(View.VISIBLE);
            storeContainer3.setVisibility(View.VISIBLE);
        }

        if (order.customerSignature.encodeImage != null) {
            proofText.setTextColor(getResources().getColor(R.color.blue));
            if (order.customerSignature.type.equals("pdf")) {
                proofText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openProofOfDelivery();
                    }
                });
            } else {
                proofText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showProductImagePopup(proofText);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroyView() {
        // A response arriving after the views are gone would otherwise call bindOrder on stale
        // views; the null checks cover screens where no linked-order tap happened.
        if (orderSubscription != null) orderSubscription.unsubscribe();
        if (linkedOrderSubscription != null) linkedOrderSubscription.unsubscribe();
        super.onDestroyView();
    }

    @Override
    protected int getLayoutId() {
        // onCreateView inflates this layout through getLayoutId.
        return R.layout.express_order_details_fragment;
    }
}
