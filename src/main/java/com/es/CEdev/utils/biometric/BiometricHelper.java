package com.es.CEdev.utils.biometric;

import android.app.Activity;
import android.util.Pair;

import com.es.CEdev.controller.EntitlementWaitingPopup;
import com.es.CEdev.controller.UserController;
import com.es.CEdev.logging.Logger;
import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;

import java.util.HashMap;

/**
 * Biometric sign-in: once the prompt succeeds, the biometric token saved at the last sign-in is
 * sent in place of an emailed code (v2_verifypasswordrequest). The reply carries the password,
 * and the action from createBiometricCallback signs in with it.
 */
public class BiometricHelper {
    public static rx.functions.Action1<Object> createBiometricCallback(final Activity activity, final String tag, final Logger logger,
                                                                     final UserController accountManager, final Pair<String, String> credentials) {
        return new rx.functions.Action1<Object>() {
            @Override
            public void call(Object password) {
                logger.log(tag, 'd', "Biometric Authentication: confirmed", true);
                accountManager.signIn(credentials.first, (String) password);
            }
        };
    }

    public static void completeBiometricSignIn(Activity activity, EntitlementWaitingPopup loadingIndicator, UserController accountManager,
                                               Pair<String, String> credentials, String biometricToken) {
        loadingIndicator.show(activity);
        HashMap<String, Object> fields = new HashMap<>();
        fields.put("system_id", AppConfig.systemId);
        fields.put("user_name", credentials.first);
        fields.put("user_email", credentials.first);
        fields.put("biometric_token", biometricToken);
        fields.put("application_id", String.valueOf(AppServiceLocator.getInstance().getGiftService(activity).getAppId()));
        accountManager.endConfirmationFlowWithPassword(fields);
    }
}
