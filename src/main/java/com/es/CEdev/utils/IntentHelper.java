package com.es.CEdev.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.es.CEdev.activities.DocumentViewingActivity;
import com.es.CEdev.activities.WebViewActivity;
import com.es.CEdev.enums.LandingType;

/***
 * IntentHelper contains functions to trigger different intents related ot the app
 */

public class IntentHelper {

    /**
     * Stream mode: documentUri is empty and loadingFromStream is true, so the viewer reads the
     * bytes from pdfStreamData. The byte array travels in the intent extras, which are bounded by
     * the Binder transaction limit, so very large documents can fail to start.
     */
    public static void openPdfStream(Context context, byte[] documentData, String documentViewCategory, String documentName, boolean showToolbar) {
        Intent intent = new Intent(context, DocumentViewingActivity.class);
        intent.putExtra("documentViewPageTitle", documentViewCategory);
        intent.putExtra("documentUri", "");
        intent.putExtra("loadingFromStream", true);
        intent.putExtra("pdfStreamData", documentData);
        intent.putExtra("pdfDocumentName", documentName);
        intent.putExtra("documentShowToolbar", showToolbar);
        context.startActivity(intent);
    }

    public static void startLandingIntent(Context context, LandingType landingType, Intent intent) {
        Bundle bundle = new Bundle();
        // The landing type is placed in a nested bundle under "bundleKey", the same layout
        // NavigationHelper uses.
        bundle.putSerializable("landingTypeKey", landingType);

        intent.putExtra("bundleKey", bundle);
        // setFlags replaces every existing flag, so it must run before addFlags. Swapping the two
        // lines would drop NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    /**
     * Opens the OS settings for the current app.
     *
     * @param context The context.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a uri of the form "package:<this app's package>" so the details page for this app
        // opens.
        Uri uri = Uri.parse("package:" + context.getPackageName());
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Starts a WebView with a specific url loaded.
     *
     * @param context  The context from which to be called.
     * @param urlWebV  The url to be passed.
     * @param urlRedir A possible redirect url.
     * @param source   The caller source.
     */
    public static void openWebView(Context context, final String urlWebV, final String urlRedir, final String source) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("urlString", urlWebV);
        intent.putExtra("urlRedirect", urlRedir);
        intent.putExtra("source", source);
        // NEW_TASK lets a non-activity context start the web view.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
