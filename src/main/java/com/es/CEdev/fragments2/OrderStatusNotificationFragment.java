/*
 * Loads the order-status notification settings for the signed-in account and lists them as header,
 * option and type rows in a RecyclerView. Afterwards it submits the user's choices back through
 * OrderRepository. Data arrives through repository subjects: loadData subscribes to the status
 * result and error streams before sending the request, and each handler drops both subscriptions
 * once it runs. The mapper stores the first settings entry in notificationSettings, and the submit
 * click later builds its request from that object. A submit checks the phone contacts and whether
 * options and types are selected together, then either sends the request, asks for confirmation or
 * shows a toast. Success and failure both leave the screen.
 */
package com.es.CEdev.fragments2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.activities.AuthenticationFragmentActivity;
import com.es.CEdev.adapters.OrderNotificationAdapter;
import com.es.CEdev.controller.OrderRepository;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.enums.ItemType;
import com.es.CEdev.fragments3.BaseFragment;
import com.es.CEdev.models.list.OrderTarget;
import com.es.CEdev.models.notification.NotificationOption;
import com.es.CEdev.models.notification.NotificationSettingsData;
import com.es.CEdev.models.notification.NotificationType;
import com.es.CEdev.models.notification.OrderNotificationRequest;
import com.es.CEdev.models.notification.OrderNotificationSettings;
import com.es.CEdev.utils.AppServiceLocator;
import com.es.CEdev.utils.AppUtils;
import com.es.CEdev.utils.ViewTypeDividerItemDecoration;
import com.es.CEdev.utils.ListStateViews;
import com.es.CEdev.utils.RobotoTypefaces;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;

public class OrderStatusNotificationFragment extends BaseFragment {
    /**
     * Used as the tag for the analytics log calls in the handlers.
     */
    public static final String TAG = "v";

    private Typeface typeface;
    private RecyclerView recyclerView;
    private View rootView;
    private AppCompatButton submitButton;

    private List<OrderTarget> items;
    private Subscription optionsSubscription;
    private Subscription typesSubscription;
    private Subscription submitSubscription;
    private Subscription reviewSubscription;
    private OrderRepository repository;
    /**
     * Set by optionsMapper only when the response has at least one settings entry; the submit
     * click reads its options and types.
     */
    private OrderNotificationSettings notificationSettings;
    private UserController sessionStore;
    /**
     * Filled in loadData from getRefreshToken and sent as the first value of every request.
     */
    private String token = null;
    private String userId;
    private String source;
    /**
     * Written by hasMatchingSelections on each submit and kept between calls.
     */
    private boolean hasSelectedOption = false;
    private boolean hasSelectedType = false;

    public static OrderStatusNotificationFragment newInstance(){
        return new OrderStatusNotificationFragment();
    }

    @Override public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState){
        rootView = inflater.inflate(getLayoutId(), container, false);
        // Views are bound before loadData, because the handlers it registers use recyclerView,
        // submitButton and rootView.
        bindViews(rootView);
        loadData();
        setListeners();
        return rootView;
    }

    private void bindViews(View view){
        typeface = RobotoTypefaces.getRegular(getActivity());

        recyclerView = view.findViewById(R.id.express_order_notifications_recycler_view);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        RecyclerView.ItemDecoration itemDecoration = new ViewTypeDividerItemDecoration(recyclerView.getContext(),
            ((LinearLayoutManager)layoutManager).getOrientation(), 0);
        recyclerView.addItemDecoration(itemDecoration);

        submitButton = view.findViewById(R.id.express_order_notifications_submit_button);
        submitButton.setTypeface(typeface);
    }

    private void loadData(){
        repository = AppServiceLocator.getInstance()
            .getAccountService(getActivity());
        // Mapped results go to itemsHandler and stream errors go to errorHandler. The
        // subscriptions are made before the request below is sent, so the handlers are already in
        // place when the repository emits.
        optionsSubscription = repository.notificationStatusSubject
            .map(optionsMapper).subscribe(itemsHandler, errorHandler);
        // A failed status request arrives here as a value; networkErrorHandler turns it into the
        // retry screen.
        typesSubscription = repository.notificationStatusErrorSubject
            .subscribe(networkErrorHandler, errorHandler);

        sessionStore = AppServiceLocator.getInstance().getTokenService(getActivity());
        token = sessionStore.getRefreshToken();
        // The account number is sent as a string.
        userId = String.valueOf(sessionStore.getAccountNumber());
        source = "OrderActions";

        OrderNotificationRequest request = new OrderNotificationRequest(token, userId, source);
        // Shows the progress indicator. unsubscribeAll hides it, and that runs as soon as either
        // result handler fires.
        AppServiceLocator.getInstance().getMenuService(getActivity()).show(getActivity());
        repository.getUserOrderNotificationStatus(request);
    }

    private void unsubscribeAll(){
        // Because of this the status load is one-shot: the first item list or network error ends
        // both subscriptions. The retry button calls loadData to subscribe again.
        optionsSubscription.unsubscribe();
        typesSubscription.unsubscribe();
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
    }

    private void setListeners(){
        submitButton.setOnClickListener(submitClickListener);
    }

    //region onClick Listeners
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            // These are subscribed on every click, before validation, replacing the previous
            // click's two subscriptions. finishWithMessage ends them.
            if(submitSubscription != null) submitSubscription.unsubscribe();
            if(reviewSubscription != null) reviewSubscription.unsubscribe();
            submitSubscription = repository.setNotificationSettingsSubject.subscribe(submitHandler, errorHandler);
            reviewSubscription = repository.setNotificationSettingsErrorSubject.subscribe(reviewErrorHandler, errorHandler);

            final Activity activity = getActivity();
            // The lists are passed to the request as they are, with the selected flags they hold
            // at the moment of the click.
            final OrderNotificationRequest request = new OrderNotificationRequest(token, userId, source,
                notificationSettings.options, notificationSettings.types);

            // Despite the name, this is true when any selected type that needs a phone number
            // lacks a valid contact. In that case only a toast is shown and nothing is sent.
            if(isAnySelected(notificationSettings.types)){
                Toast.makeText(activity, R.string.express_order_no_valid_phone_number_message, Toast.LENGTH_SHORT).show();
            } else if(hasMatchingSelections()) {
                submitRequest(activity, request);
            } else {
                showNoOptionDialog(activity, request);

            }
        }
    };
    //endregion

    //region Presenters
    private Func1<NotificationSettingsData, List<OrderTarget>> optionsMapper = new Func1<NotificationSettingsData, List<OrderTarget>>() {
        @Override public List<OrderTarget> call(NotificationSettingsData response) {
            // A new list is built on each emission, and the field items is replaced.
            items = new ArrayList<>();
            // An empty settings list yields an empty item list, which itemsHandler shows as the
            // server failure message. Only the first entry is ever used.
            if(response.settings.size() > 0){
                notificationSettings = response.settings.get(0);

                // Worked example: 2 options and 3 types give 7 rows: the options header, 2 option
                // rows, the types header and 3 type rows.
                items.add(new OrderTarget(R.string.express_order_notification_options_header, ItemType.HEADER));

                for(NotificationOption option : notificationSettings.options){
                    OrderTarget target = new OrderTarget(option, ItemType.ORDER_NOTIFICATION_OPTION);
                    items.add(target);
                }

                items.add(new OrderTarget(R.string.express_order_notification_types_header, ItemType.HEADER));

                for(NotificationType type : notificationSettings.types) {
                    OrderTarget target = new OrderTarget(type, ItemType.ORDER_NOTIFICATION_TYPE);
                    // A type that uses the default contact and has none is given the last sign-in
                    // e-mail (what getRefreshToken returns) as its contact before it is listed, so
                    // that value is also sent on submit.
                    if(type.usesDefaultContact() && type.contact == null) type.contact = token;
                    items.add(target);
                }
            }
            return items;
        }
    };
    //endregion

    //region Actions
    private Action1<Throwable> networkErrorHandler = new Action1<Throwable>() {
        @Override public void call(Throwable throwable) {
            // Releases both load subscriptions and hides the progress before showing the error.
            unsubscribeAll();
            AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log(TAG, 'd', throwable.getMessage(), true);
            // Code 0 makes the action button read retry and reload the data; in this class
            // showError is only called with 0.
            showError(getActivity().getResources().getString(R.string.pop_up_network_not_reachable_description_full_description), 0);
        }
    };

    private Action1<List<OrderTarget>> itemsHandler = new Action1<List<OrderTarget>>() {
        @Override public void call(List<OrderTarget> items) {
            unsubscribeAll();
            // Here the items parameter shadows the field of the same name.
            if (!items.isEmpty()) {
                ListStateViews.showListWithButton(rootView, recyclerView, submitButton);
                OrderNotificationAdapter adapter = new OrderNotificationAdapter(getActivity(), items);
                recyclerView.setAdapter(adapter);
            } else {
                final String errorMessage = getActivity().getResources().getString(R.string.pop_up_server_not_reachable_description_full_description);
                ListStateViews.showTextFailureWithButton(rootView, recyclerView, errorMessage, submitButton);
            }
        }
    };

    private Action1<Throwable> errorHandler = new Action1<Throwable>() {
        @Override public void call(Throwable e) {
            // Only logs the error with level 'e'. It shows nothing and leaves the subscriptions in
            // place.
            AppServiceLocator.getInstance().getAnalyticsService(getActivity()).log(TAG, 'e', e.getMessage(), true);
        }
    };

    /**
     * Hides the list and the submit button and shows the failure text together with one action
     * button.
     */
    private void showError(String errorMessage, int actionCode) {
        //Hide View List and Show Error List
        recyclerView.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);

        TextView message = rootView.findViewById(R.id.tv_failure_message_truck_list);
        message.setTypeface(typeface);
        message.setText(errorMessage);
        message.setVisibility(View.VISIBLE);

        Button actionButton = rootView.findViewById(R.id.btn_retry_action_truck);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setTypeface(typeface);
        // Any code other than 0 labels the button sign-in; setRetryAction gives that branch the
        // matching behaviour.
        actionButton.setText(actionCode == 0 ? getActivity().getResources().getString(R.string.button_onboarding_retry) :
            getActivity().getResources().getString(R.string.button_signin));

        setRetryAction(actionCode, actionButton);
    }

    public void setRetryAction(final int retryAction, Button actionButton) {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (retryAction == 0) {
                    loadData();
                } else {
                    Intent signInIntent = new Intent(getActivity(), AuthenticationFragmentActivity.class);
                    signInIntent.putExtra("currentFragment", "signIn");
                    // Opens the authentication activity on its signIn fragment with request code
                    // 1.
                    startActivityForResult(signInIntent, 1);
                }
            }
        });
    }
    //endregion

    //region Lifecycle
    @Override public void onResume(){
        super.onResume();
        // Passes this screen's popup key to AppUtils.presentPopup on each resume.
        AppUtils.presentPopup(getActivity(), "order status notification");
    }
    @Override public void onPause(){ super.onPause(); }
    @Override public void onDestroyView(){
        // This also hides the progress indicator in case the load has not finished.
        // optionsSubscription is always set here, because loadData runs in onCreateView.
        unsubscribeAll();
        super.onDestroyView();
    }
    //endregion

    //region Actions
    private boolean isAnySelected(List<NotificationType> types){
        for(NotificationType type : types){
            // A type counts only if it requires a phone number, is selected and is not marked
            // validContact; one such type is enough to return true.
            if(type.requiresPhoneNumber() && type.selected && !type.validContact) return true;
        }
        return false;
    }

    private void submitRequest(Activity activity, OrderNotificationRequest request){
        // Shows progress again; finishWithMessage hides it when either submit stream answers.
        AppServiceLocator.getInstance().getMenuService(getActivity()).show(activity);
        repository.setUserOrderNotificationSettings(request);
    }

    private Action1<Object> submitHandler = new Action1<Object>() {
        @Override public void call(Object o) {
            // Any value on the settings subject counts as success, and its content is ignored.
            finishWithMessage(R.string.express_order_notification_submit_message);
        }
    };

    private Action1<Throwable> reviewErrorHandler = new Action1<Throwable>() {
        @Override public void call(Throwable throwable) {
            // A failed submit also closes the screen, with the failure text in place of the
            // confirmation.
            finishWithMessage(R.string.express_order_review_failure_message);
        }
    };

    /**
     * Success and failure both end here. The submit subscriptions are released, the progress from
     * submitRequest is hidden and the screen is popped. The toast and the back navigation are
     * guarded against a detached fragment.
     */
    private void finishWithMessage(@StringRes int messageResource){
        submitSubscription.unsubscribe();
        reviewSubscription.unsubscribe();
        if(getActivity() != null) Toast.makeText(getActivity(), messageResource, Toast.LENGTH_SHORT).show();
        AppServiceLocator.getInstance().getMenuService(getActivity()).hide();
        if(getActivity() != null) getActivity().onBackPressed();
    }

    private void showNoOptionDialog(final Activity activity, final OrderNotificationRequest request) {
        new AlertDialog.Builder(activity)
            .setMessage(R.string.express_order_no_notification_option_selected_message)
            .setPositiveButton(R.string.pop_up_yes, new DialogInterface.OnClickListener(){
                @Override public void onClick(DialogInterface dialog, int which){
                    // "Yes" sends the request built at click time, including the selections only
                    // partly filled in.
                    submitRequest(activity, request);
                }
        }).setNegativeButton(R.string.pop_up_no, new DialogInterface.OnClickListener(){
                @Override public void onClick(DialogInterface dialog, int which){
                    // "No" only closes the dialog; the subscriptions made by the click stay active
                    // until a later click or a result.
                    dialog.dismiss();
                }
            }).show();
    }

    private boolean hasMatchingSelections(){
        for(NotificationOption option : notificationSettings.options){
            // Each option overwrites the flag until one is selected, so afterwards it is true
            // exactly when some option is selected. An empty list keeps the value from the
            // previous call.
            hasSelectedOption = option.selected;
            if(hasSelectedOption) break;
        }
        for(NotificationType type : notificationSettings.types){
            hasSelectedType = type.selected;
            if(hasSelectedType) break;
        }

        // Worked example: options selected and types not gives false, so the confirmation dialog
        // opens. Both selected, or neither selected, gives true.
        return (hasSelectedOption && hasSelectedType) ||
            (!hasSelectedOption && !hasSelectedType);
    }
    //endregion

    @Override protected int getLayoutId(){
        // onCreateView inflates this layout.
        return R.layout.express_order_status_notification;
    }
}
