/*
 * Shows a RecyclerView card listing the signed-in customer's express orders. It lets the user open
 * an order's details or set a notification for it. loadOrders checks login and account state,
 * subscribes to the order repository's list subjects and then requests the list; the first result
 * draws rows, an empty state or a connection error, and sets the card height. Tapping a row, or a
 * non-empty accountInfo name during loadOrders, subscribes to the repository's single-order
 * subjects, requests that order and opens ExpressOrderDetailsActivity on success. The waiting
 * popup from getMenuService is shown before requests, and resetPending decides which result hides
 * it.
 */
package com.es.CEdev.adapters.cards;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.es.Baker.R;
import com.es.CEdev.activities.ExpressOrderDetailsActivity;
import com.es.CEdev.activities.landingPages.ExpressOrderActivity;
import com.es.CEdev.activities.landingPages.HomePageActivity;
import com.es.CEdev.config.AppConfig;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.controller.OrderRepository;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.customViews.SwipeRevealLayout;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.fragments2.AddNotificationDialog;
import com.es.CEdev.fragments3.StepProgressView;
import com.es.CEdev.models.list.LifeCycleStep;
import com.es.CEdev.models.list.Order;
import com.es.CEdev.models.list.OrderResponse;
import com.es.CEdev.models.promo.GameData;
import com.es.CEdev.models.thirdparty.AccountInfo;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.Named;
import com.es.CEdev.utils.RobotoTypefaces;
import com.es.CEdev.utils.ViewBinder;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class ExpressOrderCardViewHolder extends RecyclerView.ViewHolder {

    /**
     * Hosting activity; used for resources, inflation, services, toasts and starting activities.
     */
    private Activity activity;
    private LinearLayout containerLayout;
    /**
     * The load and load-error subscriptions form a pair. Whichever fires first unsubscribes both,
     * so only the first list outcome is handled.
     */
    private Subscription loadSubscription;
    private Subscription loadErrorSubscription;
    private TextView showAllLink;
    private TextView headerTitle;
    private View cardView;
    private Typeface typeface;
    private EntitlementWaitingPopup sessionManager;
    /**
     * True only inside HomePageActivity. It controls the show-all link's visibility, the uppercase
     * title, the page size (2 instead of 20), the richer empty state and whether the notification
     * hint can appear.
     */
    private boolean onHomePage;

    /**
     * Subscriptions made by loadOrderDetails for a tapped row; unsubscribeDetails releases them.
     */
    private Subscription detailErrorSubscription;
    private Subscription detailUnauthorizedSubscription;
    private Subscription detailSuccessSubscription;
    /**
     * Subscriptions made by subscribeStockUpdates for the accountInfo order; unsubscribeAll
     * releases them.
     */
    private Subscription stockSuccessSubscription;
    private Subscription stockErrorSubscription;
    private Subscription stockUnauthorizedSubscription;
    /**
     * Supplies the empty state's history link when it and its link are non-null.
     */
    private GameData stockInfo;
    /**
     * A non-empty name triggers an immediate single-order request for that name, and the same name
     * appears in that request's error toast.
     */
    private Named accountInfo;
    /**
     * Repository that holds the subjects every handler here listens to; obtained from
     * getAccountService.
     */
    private OrderRepository expressOrderService;
    // When false, the pending order request dismisses the waiting popup instead of the order list load.
    private boolean resetPending;

    /**
     * Opens the full express order screen. It passes LandingType.EXPRESS_ORDER inside a nested
     * Bundle under "bundleKey", with NEW_TASK set on the intent. It is attached to the show-all
     * link in bindHeader.
     */
    private View.OnClickListener orderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent launchIntent = new Intent(activity, ExpressOrderActivity.class);

            final Bundle extras = new Bundle();
            extras.putSerializable("landingTypeKey", LandingType.EXPRESS_ORDER);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("bundleKey", extras);

            activity.startActivity(launchIntent);

        }
    };

    /**
     * This handler and the two below serve only the request made in subscribeStockUpdates. Each
     * first calls unsubscribeAll, so only the first outcome of any kind is handled, the popup is
     * hidden and resetPending goes back to true.
     */
    private Action1<Throwable> unauthorizedHandler = new Action1<Throwable>() {
        @Override
        public void call(Throwable t) {
            unsubscribeAll();
            String message = activity.getString(R.string.express_order_detail_unauthorized_error_message);
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    };

    private Action1<Order> successHandler = new Action1<Order>() {
        @Override
        public void call(Order result) {
            unsubscribeAll();
            openOrderDetails(result);
        }
    };

    /**
     * The error toast formats in accountInfo's name, the value that was requested.
     */
    private Action1<Throwable> errorHandler = new Action1<Throwable>() {
        @Override
        public void call(Throwable e) {
            unsubscribeAll();
            String errorMessage = activity.getString(R.string.express_order_detail_error_message, accountInfo.getName());
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Reads whether the host is the home page before anything else, because the show-all link's
     * visibility below depends on it.
     */
    public ExpressOrderCardViewHolder(View itemView, Activity activity, GameData stockInfo, Named accountInfo) {
        super(itemView);
        this.onHomePage = activity instanceof HomePageActivity;
        this.stockInfo = stockInfo;
        this.accountInfo = accountInfo;
        this.expressOrderService = AppServiceLocator.getInstance().getAccountService(activity);
        // Starts true so that, by default, the order list result hides the waiting popup.
        this.resetPending = true;
        this.cardView = itemView;
        this.activity = activity;
        this.typeface = RobotoTypefaces.getRegular(activity);
        this.sessionManager = AppServiceLocator.getInstance().getMenuService(activity);

        // Sets a plain header title now; bindHeader later re-sets it, in uppercase on the home
        // page, once orders arrive.
        this.headerTitle = (TextView) cardView.findViewById(R.id.tv_scan_and_stock_header_title);
        this.headerTitle.setTypeface(typeface);
        String title = activity.getResources().getString(R.string.express_orders_card_header_title);
        this.headerTitle.setText(title);

        this.showAllLink = (TextView) cardView.findViewById(R.id.tv_scan_and_stock_show_all);
        this.showAllLink.setVisibility(onHomePage ? View.VISIBLE : View.GONE);
    }

    /**
     * Posts to the UI thread so the list handlers can call it whatever thread they run on. A count
     * of 0 collapses the card to zero height. Any other value, such as the 1 that the empty,
     * message and sign-in paths pass, gives WRAP_CONTENT.
     */
    private void setCardHeight(final int orderCount) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RecyclerView.LayoutParams cardParams = (RecyclerView.LayoutParams) cardView.getLayoutParams();
                int height = orderCount == 0 ? 0 : RecyclerView.LayoutParams.WRAP_CONTENT;
                cardParams.height = height;
                cardView.setLayoutParams(cardParams);
            }
        });

    }

    /**
     * Called only when orders exist. It is therefore the only place the show-all link gets its
     * label and click listener.
     */
    private void bindHeader() {
        headerTitle = (TextView) itemView.findViewById(R.id.tv_scan_and_stock_header_title);
        headerTitle.setTypeface(this.typeface);
        String title = activity.getResources().getString(R.string.express_orders_card_header_title);
        String viewOrdersLabel = activity.getResources().getString(R.string.express_order_view_more);

        if (onHomePage) {
            title = title.toUpperCase();
        }
        headerTitle.setText(title);
        showAllLink.setText(viewOrdersLabel);
        showAllLink.setOnClickListener(orderClickListener);
    }

    /**
     * Only a logged-in user with an account number other than -1 who is not flagged as a customer
     * without accounts gets orders loaded. Logged in with -1 and accounts gives the
     * no-available-account message. Logged in with -1 and no accounts gives the web-only message.
     * Every other combination, including not being logged in, shows the sign-in prompt.
     */
    public void loadOrders() {
        UserController tokenService = AppServiceLocator.getInstance().getTokenService(activity);
        boolean isLoggedIn = tokenService.isLoggedIn();
        int accountNumber = tokenService.getAccountNumber();
        boolean noAccounts = tokenService.isCustomerWithoutAccounts();

        if (isLoggedIn == true && accountNumber != -1 && noAccounts == false) {
            // Subscribed before fetchOrderStatuses issues the request, so the result is delivered
            // to this handler.
            loadSubscription = expressOrderService.expressOrdersSubject.subscribe(new Action1<OrderResponse>() {
                @Override
                public void call(OrderResponse orderResponse) {
                    // Unsubscribing both members of the pair makes this one-shot. Retry from
                    // showConnectionError calls loadOrders again and creates fresh subscriptions.
                    loadSubscription.unsubscribe();
                    loadErrorSubscription.unsubscribe();

                    int orderCount = orderResponse.orders.size();
                    if (orderCount > 0) {
                        bindHeader();
                        showOrderRows(orderResponse.orders);
                        setCardHeight(orderCount);
                        // The hint dialog appears only off the home page, with notifications
                        // enabled, and while the session manager still reports the first-time
                        // order flag as pending.
                        boolean isSignedOut = AppServiceLocator.getInstance().getSessionManager().isFirstTimeOrderPending(activity);

                        if (!onHomePage && AppConfig.isNotificationsEnabled
                                && isSignedOut){
                            showNotificationDialog();
                        }
                    } else {
                        showNoOrders();
                        // Passes 1 only to get a WRAP_CONTENT height for the empty state.
                        setCardHeight(1);
                    }

                    // When a single-order request is pending (resetPending false), hiding the
                    // popup is left to unsubscribeAll, so the popup stays up until that order
                    // resolves.
                    if (resetPending) {
                        AppServiceLocator.getInstance().getMenuService(activity).hide();
                    }
                }
            });

            loadErrorSubscription = expressOrderService.expressOrdersErrorSubject.subscribe(new Action1<Throwable>() {
                @Override
                public void call(Throwable e) {
                    loadSubscription.unsubscribe();
                    loadErrorSubscription.unsubscribe();
                    showConnectionError();

                    if (resetPending) {
                        AppServiceLocator.getInstance().getMenuService(activity).hide();
                    }
                }
            });

            // Every account in the cached customer info is passed to the list request.
            List<AccountInfo> accounts = tokenService.getCachedCustomerInfo().accounts;
            fetchOrderStatuses(accounts);

            // resetPending is cleared before the single-order request starts, so the list result
            // cannot hide the popup while that order is pending. Example: name "A1" gives
            // resetPending false, the list arrives and the popup stays, then the order arrives and
            // unsubscribeAll hides it.
            if (!accountInfo.getName().isEmpty()) {
                resetPending = false;
                subscribeStockUpdates();
            }

            // Shown after both requests are issued; hidden by the list handlers or by
            // unsubscribeAll, depending on resetPending.
            AppServiceLocator.getInstance().getMenuService(activity).show(activity);
        } else {
            if (isLoggedIn == true && accountNumber == -1 && noAccounts == false) {
                String message = activity.getResources().getString(R.string.express_orders_no_available_account);
                showMessage(message);
            } else if (isLoggedIn == true && accountNumber == -1) {
                String message = activity.getResources().getString(R.string.express_orders_web_only_account);
                showMessage(message);
            } else {
                showSignIn();
            }

            setCardHeight(1);
        }


    }

    /**
     * Requests the order keyed by accountInfo's name with false as the second argument, then
     * subscribes the three shared handlers. loadOrderDetails subscribes to these same repository
     * subjects. While both sets are subscribed, one emission reaches both.
     */
    private void subscribeStockUpdates() {
        expressOrderService.getOrder(accountInfo.getName(), false);

        stockErrorSubscription = expressOrderService.orderErrorSubject.subscribe(errorHandler);
        stockSuccessSubscription = expressOrderService.orderSubject.subscribe(successHandler);
        stockUnauthorizedSubscription = expressOrderService.networkErrorSubject.subscribe(unauthorizedHandler);

    }

    /**
     * Requires that subscribeStockUpdates has run, because it dereferences the three stock
     * subscriptions. The shown callers are the handlers that method subscribes, so they meet this.
     * Restoring resetPending to true hands popup hiding back to the list handlers.
     */
    private void unsubscribeAll() {
        this.resetPending = true;
        stockUnauthorizedSubscription.unsubscribe();
        stockSuccessSubscription.unsubscribe();
        stockErrorSubscription.unsubscribe();
        AppServiceLocator.getInstance().getMenuService(activity).hide();
    }

    /**
     * Only the OK button calls markFirstTimeOrderDone; closing the dialog any other way leaves the
     * flag pending, so the hint can show on a later load.
     */
    private void showNotificationDialog() {
        new MaterialDialog.Builder(activity)
                .content(R.string.express_order_swipe_left_for_notification)
                .positiveText(R.string.button_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        AppServiceLocator.getInstance().getSessionManager().markFirstTimeOrderDone(activity);
                    }
                })
                .show();
    }

    /**
     * The start is derived from the saved date through formatShiftedDate with arguments 2 and -1.
     * It is formatted as an ISO-8601 timestamp with a literal 'Z'.
     */
    private void fetchOrderStatuses(List<AccountInfo> accounts) {
        String start = AppUtils.formatShiftedDate(AppUtils.getSavedDate(activity), 2, -1, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

        // The home page card shows fewer orders than the full card.
        int size = 20;
        if (onHomePage) {
            size = 2;
        }

        expressOrderService.getExpressOrders(accounts, start, size, true);
    }

    /**
     * Hides the weather header and replaces the container's contents with the empty-state layout.
     * Only the home-page variant fills in the header, texts and bindEmpty.
     */
    private void showNoOrders() {
        LinearLayout weatherHeader = (LinearLayout) cardView.findViewById(R.id.ll_weather_header);
        weatherHeader.setVisibility(View.GONE);

        this.containerLayout = (LinearLayout) cardView.findViewById(R.id.ll_navigation_views_container);
        this.containerLayout.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View convertView = layoutInflater.inflate(R.layout.no_pending_express_order, null, false);
        TextView viewHistoryLink = (TextView) convertView.findViewById(R.id.tv_view_history_link);
        TextView noRecentOrders = (TextView) convertView.findViewById(R.id.tv_no_recent_orders);

        if (onHomePage) {
            TextView linkText = (TextView) convertView.findViewById(R.id.tv_dynamic_card_text_header);
            linkText.setTypeface(typeface);
            String title = activity.getResources().getString(R.string.express_orders_card_header_title);
            linkText.setText(title);

            int color = activity.getResources().getColor(R.color.contractor_text_dark);
            linkText.setTextColor(color);
            viewHistoryLink.setText(activity.getResources().getString(R.string.express_orders_view_orders));
            String noOrders = activity.getString(R.string.express_orders_no_orders);
            noRecentOrders.setText(noOrders);
            ViewBinder.bindEmpty(activity, convertView);
        }

        // Falls back to an empty link when stockInfo or its link is null, so bindLink never
        // receives null.
        String link = "";
        if (stockInfo != null && stockInfo.link != null) {
            link = stockInfo.link;
        }
        ViewBinder.bindLink(activity, viewHistoryLink, link);

        containerLayout.addView(convertView);
    }

    /**
     * Reuses the sign-in layout with its link hidden, so only the account-state message is shown.
     */
    private void showMessage(final String message) {
        LinearLayout weatherHeader = (LinearLayout) cardView.findViewById(R.id.ll_weather_header);
        weatherHeader.setVisibility(View.GONE);

        this.containerLayout = (LinearLayout) cardView.findViewById(R.id.ll_navigation_views_container);
        this.containerLayout.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View convertView = layoutInflater.inflate(R.layout.sign_in_for_express_order, null, false);

        TextView signInLink = (TextView) convertView.findViewById(R.id.tv_sign_in_user_link);
        signInLink.setVisibility(View.GONE);

        TextView headerText = (TextView) convertView.findViewById(R.id.tv_header_text);
        headerText.setText(message);

        containerLayout.addView(convertView);
    }

    /**
     * Clears the container so repeated calls leave a single sign-in view; the link starts
     * authentication with "signIn".
     */
    private void showSignIn() {
        LinearLayout weatherHeader = (LinearLayout) cardView.findViewById(R.id.ll_weather_header);
        weatherHeader.setVisibility(View.GONE);

        this.containerLayout = (LinearLayout) cardView.findViewById(R.id.ll_navigation_views_container);
        this.containerLayout.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View convertView = layoutInflater.inflate(R.layout.sign_in_for_express_order, null, false);
        TextView signInLink = (TextView) convertView.findViewById(R.id.tv_sign_in_user_link);
        signInLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.startAuthentication(activity, "signIn");
            }
        });

        containerLayout.addView(convertView);
    }

    /**
     * Rebuilds the container from scratch with one inflated row per order, in list order.
     */
    private void showOrderRows(List<Order> orders) {
        LinearLayout weatherHeader = (LinearLayout) cardView.findViewById(R.id.ll_weather_header);
        weatherHeader.setVisibility(View.VISIBLE);

        this.containerLayout = (LinearLayout) cardView.findViewById(R.id.ll_navigation_views_container);
        this.containerLayout.removeAllViews();
        LayoutInflater layoutInflater = LayoutInflater.from(this.activity);

        for (final Order order : orders) {
            View rowView = layoutInflater.inflate(R.layout.express_order_row, null, false);
            final SwipeRevealLayout swipeContainer = (SwipeRevealLayout) rowView.findViewById(R.id.express_order_row_container);
            // Swiping is locked when notifications are disabled, which keeps the notification area
            // behind each row out of reach.
            swipeContainer.setSetLockDrag(!AppConfig.isNotificationsEnabled);

            FrameLayout notificationContainer = (FrameLayout) rowView.findViewById(R.id.express_order_notification_container);
            notificationContainer.setOnTouchListener(createNotificationTouchListener(swipeContainer, order.orderId));

            FrameLayout statusContainer = (FrameLayout) rowView.findViewById(R.id.express_order_status_container);
            statusContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadOrderDetails(order);
                }
            });

            // An order without life cycle steps is shown as cancelled.
            boolean isCanceled = order.lifeCycle == null || order.lifeCycle.isEmpty();
            TextView statusView = (TextView) rowView.findViewById(R.id.tv_express_order_status);
            statusView.setTypeface(typeface);
            if (!isCanceled){
                List<StepProgressView.StepItem> orderSteps = convertToSteps(order.lifeCycle);

                LinearLayout stepContainer = (LinearLayout) rowView.findViewById(R.id.ll_step_bar_container);
                StepProgressView stepProgressView = new StepProgressView(activity, orderSteps, false);
                stepContainer.addView(stepProgressView.statusView);
                // A non-empty pickup status is shown in red. Otherwise the customer order status
                // is set but the view is hidden.
                if (order.customerOrderPickupStatus != null && !order.customerOrderPickupStatus.isEmpty()){
                    statusView.setText(order.customerOrderPickupStatus);
                    statusView.setTextColor(activity.getResources().getColor(R.color.red));
                }else {
                    statusView.setText(order.customerOrderStatus);
                    statusView.setVisibility(View.GONE);
                }
            }else{
                statusView.setText(activity.getResources().getString(R.string.express_orders_cancelled_status));
                statusView.setTextColor(activity.getResources().getColor(R.color.red));
            }

            // The container is empty only while the first row is built, so every row except the
            // first shows its divider.
            if (containerLayout.getChildCount() > 0) {
                View divider = rowView.findViewById(R.id.view_to_split_row);
                divider.setVisibility(View.VISIBLE);
            }

            TextView headerTextView = (TextView) rowView.findViewById(R.id.tv_express_order_name);
            headerTextView.setTypeface(typeface);
            headerTextView.setText(order.poNumber);

            TextView dateTextView = (TextView) rowView.findViewById(R.id.tv_express_order_date);
            dateTextView.setTypeface(typeface);
            dateTextView.setText(AppUtils.formatApiDate(activity, order.createDate));

            TextView orderNumberTextView = (TextView) rowView.findViewById(R.id.tv_express_order_number);
            orderNumberTextView.setTypeface(typeface);
            String number = activity.getResources().getString(R.string.express_orders_card_order_number_without_text_format, order.orderId);
            orderNumberTextView.setText(number);

            containerLayout.addView(rowView);
        }
    }

    /**
     * Consumes ACTION_DOWN by opening the notification dialog for the order and closing the swipe
     * with animation. Other actions return false and are not consumed.
     */
    private View.OnTouchListener createNotificationTouchListener(final SwipeRevealLayout swipeContainer, final String orderId) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    AddNotificationDialog.newInstance(activity, orderId)
                            .show(activity.getFragmentManager(), "AddNotificationDialogFragment");

                    swipeContainer.close(true);
                    return true;
                }

                return false;
            }
        };
    }

    /**
     * Maps each life cycle step in order to a StepItem with an empty first field, the display name
     * and the completed flag. An empty input gives an empty list, though callers pass only
     * non-empty lists.
     */
    private List<StepProgressView.StepItem> convertToSteps(List<LifeCycleStep> orderSteps) {
        List<StepProgressView.StepItem> steps = new ArrayList<>();

        for (LifeCycleStep orderStep : orderSteps) {
            String title = orderStep.displayName;
            boolean status = orderStep.completed;
            steps.add(new StepProgressView.StepItem("", title, status));
        }

        return steps;
    }

    /**
     * All three subscriptions are made before the request so no outcome is missed. Each handler
     * calls unsubscribeDetails, so only the first outcome is handled.
     */
    private void loadOrderDetails(final Order order) {
        detailErrorSubscription = expressOrderService.orderErrorSubject.subscribe(new Action1<Throwable>() {
            @Override
            public void call(Throwable t) {
                unsubscribeDetails();
                String errorMessage = activity.getString(R.string.express_order_detail_error_message, order.orderId);
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });

        detailSuccessSubscription = expressOrderService.orderSubject.subscribe(new Action1<Order>() {
            @Override
            public void call(Order detailOrder) {
                unsubscribeDetails();
                openOrderDetails(detailOrder);
            }
        });

        detailUnauthorizedSubscription = expressOrderService.networkErrorSubject.subscribe(new Action1<Throwable>() {
            @Override
            public void call(Throwable t) {
                unsubscribeDetails();
                String errorMessage = activity.getString(R.string.express_order_detail_unauthorized_error_message);
                Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
            }
        });

        AppServiceLocator.getInstance().getMenuService(activity).show(activity);
        // podOrder must be non-null, because unboxing it with booleanValue() would throw.
        expressOrderService.getOrder(order.orderId, order.podOrder.booleanValue());
    }

    /**
     * Unlike unsubscribeAll, it leaves resetPending unchanged and touches only the detail
     * subscriptions.
     */
    private void unsubscribeDetails() {
        detailErrorSubscription.unsubscribe();
        detailSuccessSubscription.unsubscribe();
        detailUnauthorizedSubscription.unsubscribe();
        AppServiceLocator.getInstance().getMenuService(activity).hide();
    }

    private void openOrderDetails(Order order) {
        Intent intent = ExpressOrderDetailsActivity.createIntent(this.activity, order);
        this.activity.startActivity(intent);
    }

    /**
     * Swaps the stock container for the failure container and styles the retry button. Retry
     * reruns loadOrders from the start, including the login checks and new subscriptions.
     */
    private void showConnectionError() {
        cardView.findViewById(R.id.cv_stock_container).setVisibility(View.GONE);
        cardView.findViewById(R.id.ll_branch_failure_container).setVisibility(View.VISIBLE);

        int white = AppUtils.getColorCompat(activity, R.color.white);
        cardView.findViewById(R.id.rl_top_connection_issue_container).setBackgroundColor(white);
        TextView errorTextView = (TextView) cardView.findViewById(R.id.tv_connection_issue_info);
        errorTextView.setTypeface(RobotoTypefaces.getRegular(activity));
        String errorMessage = activity.getResources().getString(R.string.pop_up_network_not_reachable_description_simple_description);
        errorTextView.setText(errorMessage);

        Button actionButton = (Button) cardView.findViewById(R.id.bt_network_error_dismiss);
        String actionText = activity.getResources().getString(R.string.error_getting_nearest_branch_retry);
        actionButton.setText(actionText);
        int tint = AppUtils.getColorCompat(activity, R.color.contractor_text_accent_card_link);
        actionButton.setTextColor(tint);
        actionButton.setTypeface(typeface);
        ViewCompat.setBackgroundTintList(actionButton, ColorStateList.valueOf(AppUtils.getColorCompat(activity, R.color.white)));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadOrders();
            }
        });
    }
}
