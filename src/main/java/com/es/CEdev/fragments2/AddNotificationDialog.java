/*
 * Loads one order's notification settings, lists their types in an alert dialog, and sends the
 * settings back when the positive button is pressed. newInstance stores the order id in the
 * arguments, and onCreateDialog reads it back, builds the dialog with save and cancel buttons,
 * then calls subscribe. subscribe shows a waiting popup, listens on the repository's settings and
 * error subjects and asks for the load. The first data or error releases both subscriptions; data
 * is also bound to the list and kept in settings, which the save listener later sends.
 */
package com.es.CEdev.fragments2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.adapters.NotificationDialogAdapter;
import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.controller.OrderRepository;
import com.es.CEdev.models.notification.NotificationSettingsRequest;
import com.es.CEdev.models.notification.OrderNotificationRequest;
import com.es.CEdev.utils.AppServiceLocator;
import com.urbanairship.UAirship;

public class AddNotificationDialog extends DialogFragment {

    private Activity activity;
    private String orderId = "";
    private NotificationDialogAdapter typeAdapter;
    private RecyclerView typesRecyclerView;
    private NotificationSettingsRequest settings;

    private DialogInterface.OnClickListener saveListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The loaded settings, with the switches' changes, go back under the order's id.
            if (settings == null) {
                // settings is still null if no data has arrived or the load ended in an error, so
                // saving then only closes the dialog and sends nothing.
                dismiss();
                return;
            }
            // The request carries the account's refresh token from the token service together with
            // the order id and the loaded options and types.
            String token = AppServiceLocator.getInstance().getTokenService(activity).getRefreshToken();
            AppServiceLocator.getInstance().getAccountService(activity).setUserOrderNotificationSettings(
                    new OrderNotificationRequest(token, orderId, "OrderActions", settings.options, settings.types));
            Toast.makeText(activity, "Save", Toast.LENGTH_SHORT).show();
            dismiss();
        }
    };

    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Toast.makeText(activity, "Cancel", Toast.LENGTH_SHORT).show();
            dismiss();
        }
    };

    public static AddNotificationDialog newInstance(Activity activity, String orderId){
        AddNotificationDialog fragment = new AddNotificationDialog();
        // onCreateDialog overwrites this with getActivity(), so this value is only used before the
        // dialog is created.
        fragment.activity = activity;
        Bundle args = new Bundle();
        // The id goes through the arguments so that onCreateDialog can read it back.
        args.putString("orderId", orderId);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity = getActivity();

        Bundle arguments = getArguments();
        if (arguments != null){
            // Without arguments orderId keeps its default "", and that empty id is what subscribe
            // passes to loadNotificationSettings.
            orderId = arguments.getString("orderId");
        }

        View view = getActivity().getLayoutInflater().inflate(R.layout.add_notification_dialog, null);

        typesRecyclerView = view.findViewById(R.id.notification_types);
        LinearLayoutManager layoutManager = new LinearLayoutManager(UAirship.getApplicationContext());
        typesRecyclerView.setLayoutManager(layoutManager);
        typesRecyclerView.setItemAnimator(new DefaultItemAnimator());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view)
                .setPositiveButton(R.string.express_order_save, saveListener)
                .setNegativeButton(R.string.express_order_cancel, cancelListener);

        // subscribe runs on every onCreateDialog call, after the list has its layout manager, so
        // bindTypes can set an adapter on a ready view.
        subscribe();
        return builder.create();
    }

    /**
     * The subscription which watches for the notification settings data
     */
    private rx.Subscription dataSubscription;

    /**
     * Listens for errors which are broadcasted on the {@link OrderRepository} object
     */
    private rx.Subscription errorSubscription;

    /**
     * Shown when loading starts and released once data or an error arrives
     */
    private EntitlementWaitingPopup dataStore;

    public void subscribe (){

        // The waiting popup is fetched from the locator once and reused on later subscribe calls.
        if (dataStore == null)
            dataStore = AppServiceLocator.getInstance().getMenuService(activity);

        dataStore.show(activity);
        OrderRepository accountsService = AppServiceLocator.getInstance().getAccountService(activity);
        // Both subscriptions are made before loadNotificationSettings is called, so a result or
        // error caused by this request already has a listener.
        dataSubscription = accountsService.notificationSettingsSubject.subscribe(dataCallback);
        errorSubscription = accountsService.errorSubject.subscribe(errorCallback);

        accountsService.loadNotificationSettings(orderId);
    }

    /**
     * Requires subscribe to have run, because both subscription fields are dereferenced. It calls
     * showCurrent on the waiting popup before releasing both subjects.
     */
    private void unsubscribeAll (){
        dataStore.showCurrent();
        dataSubscription.unsubscribe();
        errorSubscription.unsubscribe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This skips the release when a callback has already released the data subscription, or
        // when subscribe never ran.
        if (dataSubscription != null && errorSubscription != null && !dataSubscription.isUnsubscribed())
            unsubscribeAll();
    }

    /**
     * The callback to receive the data passed on the
     * {@link OrderRepository#notificationSettingsSubject} object; binds the
     * notification types to the list once the data is observed
     */
    private rx.functions.Action1<NotificationSettingsRequest> dataCallback = new rx.functions.Action1<NotificationSettingsRequest>() {
        @Override
        public void call(NotificationSettingsRequest notificationSettingsRequest) {
            // The list is bound before the release, so the waiting popup changes only after the
            // types are shown.
            bindTypes(notificationSettingsRequest);
            unsubscribeAll();
        }
    };

    private rx.functions.Action1<Throwable> errorCallback = new rx.functions.Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
            // On an error settings stays null, so a later save only dismisses the dialog.
            unsubscribeAll();
        }
    };

    private void bindTypes(NotificationSettingsRequest notificationSettingsRequest){
        // Keeping the request object lets the save listener send settings.types, the same list the
        // adapter was built from.
        settings = notificationSettingsRequest;
        typeAdapter = new NotificationDialogAdapter(activity, notificationSettingsRequest.types);
        typesRecyclerView.setAdapter(typeAdapter);
    }
}
