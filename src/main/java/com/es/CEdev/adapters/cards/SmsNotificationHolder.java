package com.es.CEdev.adapters.cards;

import android.app.Activity;
import android.graphics.Typeface;
import android.telephony.PhoneNumberUtils;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.es.Baker.R;
import com.es.CEdev.customViews.InputText;
import com.es.CEdev.models.notification.NotificationType;
import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxCompoundButton;
import com.jakewharton.rxbinding.widget.RxTextView;

/**
 * One notification type: a switch that selects it and, when phone entry is allowed, the mobile
 * number a selected text message type is sent to. The switch and the number are written straight
 * into the bound type. The three subscriptions are set by every bind and released by the adapter.
 */
public class SmsNotificationHolder extends RecyclerView.ViewHolder {
    public rx.Subscription switchSubscription;
    public rx.Subscription phoneSubscription;
    public rx.Subscription phoneFocusSubscription;
    private final Activity activity;
    private final SwitchCompat switchView;
    private final InputText phoneInput;
    private final boolean allowPhoneEntry;

    public SmsNotificationHolder(Activity activity, View itemView, Typeface typeface, boolean allowPhoneEntry) {
        super(itemView);
        this.activity = activity;
        this.allowPhoneEntry = allowPhoneEntry;
        switchView = itemView.findViewById(R.id.express_order_notifications_switchCompat);
        phoneInput = itemView.findViewById(R.id.express_order_notifications_phone_number);
        switchView.setTypeface(typeface);
        phoneInput.inputEditText.setTypeface(typeface);
    }

    public void bind(final NotificationType type) {
        switchView.setText(type.label);
        switchView.setChecked(type.selected);
        phoneInput.inputEditText.setText(type.contact);
        showPhoneInput(type);

        switchSubscription = RxCompoundButton.checkedChanges(switchView).subscribe(new rx.functions.Action1<Boolean>() {
            @Override
            public void call(Boolean checked) {
                type.selected = checked;
                showPhoneInput(type);
            }
        });
        phoneSubscription = RxTextView.textChanges(phoneInput.inputEditText).subscribe(new rx.functions.Action1<CharSequence>() {
            @Override
            public void call(CharSequence text) {
                type.contact = text.toString();
                type.validContact = isValidPhoneNumber(type.contact);
            }
        });
        // Leaving the field with a number that is not valid marks it, so the user sees why the
        // submit is refused.
        phoneFocusSubscription = RxView.focusChanges(phoneInput.inputEditText).subscribe(new rx.functions.Action1<Boolean>() {
            @Override
            public void call(Boolean hasFocus) {
                if (!hasFocus && type.selected && !type.validContact) {
                    phoneInput.inputEditText.setError(activity.getString(R.string.express_order_no_valid_phone_number_message));
                }
            }
        });
    }

    private void showPhoneInput(NotificationType type) {
        boolean visible = allowPhoneEntry && type.selected && type.requiresPhoneNumber();
        phoneInput.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * A North American number: ten digits once separators are removed, optionally after +1 or 1.
     */
    private static boolean isValidPhoneNumber(String phone) {
        String digits = PhoneNumberUtils.stripSeparators(phone);
        return digits.matches("\\+?1?\\d{10}");
    }
}
