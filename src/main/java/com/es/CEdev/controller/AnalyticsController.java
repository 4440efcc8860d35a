package com.es.CEdev.controller;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.es.CEdev.utils.AppConfig;
import com.es.CEdev.utils.AppServiceLocator;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

/**
 * Firebase Analytics
 */
public class AnalyticsController {

  private static String TAG = "AnalyticsController";

  private Activity activity;
  public FirebaseAnalytics firebaseAnalytics;
  private ContractorAssistController user;

  public AnalyticsController(Activity activity) {
    this.activity = activity;
    this.firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
  }

  /**
   * Log a screen view
   * @param screenName The name of the current screen.
   * @param activity The activity to report the screen for; the controller's activity if null
   */
  public void logScreenView(String screenName, @Nullable Activity activity) {
    try {
      // This log call always uses the controller's activity, even when another activity is passed
      // in.
      AppServiceLocator.getInstance().getAnalyticsService(this.activity).log(TAG, 'v', "Sent screen name = " + screenName);
      // A null argument reports the screen against the activity given to the constructor.
      if(activity == null){
        activity = this.activity;
      }
      // A null class override lets Firebase record the activity's own class name.
      firebaseAnalytics.setCurrentScreen(activity, screenName, null);
    } catch (Exception e) {
      AppServiceLocator.getInstance().getAnalyticsService(this.activity).log(TAG, 'e', e.getMessage(), true);
    }
  }

  /**
   * Log a custom event
   * @param eventName The name of the event
   * @param laySmallName The key of the event parameter
   * @param layBigName The value of the event parameter
   */
  public void logEvent(String eventName, String laySmallName, String layBigName) {
    // The event is dropped without any log if the name, key or value is null or empty.
    if (!(eventName == null || eventName.isEmpty() ||
        laySmallName == null || laySmallName.isEmpty() ||
        layBigName == null || layBigName.isEmpty())) {
      try {
        Bundle bundle = new Bundle();
        bundle.putString(laySmallName, layBigName);
        firebaseAnalytics.logEvent(eventName, bundle);
      } catch (Exception e) {
        AppServiceLocator.getInstance().getAnalyticsService(activity).log(TAG, 'e', e.getMessage(), true);
      }
    }
  }

  /**
   * Captures campaignName and logs in a custom campaign event
   * @param eventName The name of the event
   * @param laySmallName The key of the event parameter
   * @param layBigName The utm parameters to take the campaign name from
   */
  public void logCampaignEvent(String eventName, String laySmallName, String layBigName) {
    // No event is sent when no utm_campaign value is found.
    String campaignName = extractCampaign(layBigName);
    if (campaignName != null) {
      logEvent(eventName, laySmallName, campaignName);
    }
  }

  //extract the campaign name from the utm parameters
  private String extractCampaign(String utmParameters) {
    // "utm_source=a&utm_campaign=spring" yields "spring". "utm_campaign=" yields null, because
    // split drops the trailing empty string. The first pair whose text contains utm_campaign wins.
    String[] keyValuePairs = utmParameters.toString().split("&");
    for (int i = 0; i < keyValuePairs.length; i++) {
      if (keyValuePairs[i].contains("utm_campaign")) {
        String[] keyValue = keyValuePairs[i].split("=");
        if (keyValue.length > 1) {
          return keyValue[1];
        }
      }
    }
    return null;
  }

  /**
   * Set user properties such as userId, branchId, RegionCode, etc to help with segmentation
  **/
  public void setUserProperties() {
    user = AppServiceLocator.getInstance().getGiftService(this.activity);
    // These lookups sit outside the try, so an exception from a service here propagates to the
    // caller.
    String user_id = String.valueOf(user.getUserId());
    String app_language = user.validateLanguage(Locale.getDefault().getLanguage());
    String branch_id = String.valueOf(AppServiceLocator.getInstance().getCartService(activity).getSavedBranchId());
    String app_bu = AppConfig.businessUnit;
    String region_code = AppServiceLocator.getInstance().getTokenService(activity).getRegionCode(false);
    String gps_enabled = String.valueOf(AppServiceLocator.getInstance().getAppSettings(activity).isGpsEnabled());

    try {
      Bundle bundle = new Bundle();
      bundle.putString("user_id", user_id);
      bundle.putString("branch_id", branch_id);
      bundle.putString("region_code", region_code);
      bundle.putString("app_language", app_language);
      bundle.putString("app_bu", app_bu);
      bundle.putString("gps_enabled", gps_enabled);
      // Always the literal "true"; no setting is read for it.
      bundle.putString("push_notification_enabled", "true");
      firebaseAnalytics.logEvent("ca_custom_dimension", bundle);
    } catch (Exception e) {
      AppServiceLocator.getInstance().getAnalyticsService(activity).log(TAG, 'e', e.getMessage(), true);
    }
  }
}
