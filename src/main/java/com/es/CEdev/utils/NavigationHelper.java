package com.es.CEdev.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.es.CEdev.activities.WebViewActivity;
import com.es.CEdev.activities.landingPages.DynamicOnePageActivity;
import com.es.CEdev.activities.landingPages.DynamicTwoPageActivity;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.models.promo.GameData;

/**
 * This class contains different methods for navigating among the different activities of the app
 */
public class NavigationHelper {

    /**
     * Opens the link carried by the given GameData; caller is passed through only for the
     * content-selection log.
     */
    public static void openLink(Activity activity, GameData GameData, String caller) {
        NavigationHelper.handleLink(activity, GameData.link, caller);
    }

    /**
     * Open the generic link from within a dynamic page. In case from Dynamic Two page, block the click, as a
     * navigation limit has been applied.
     *
     * @param activity The Activity
     * @param linkUrl  The generic Link Url
     */
    public static void handleLink(Activity activity, String linkUrl, String caller) {
        // The selection is logged before any branching, so links that are blocked or match no
        // branch are still recorded.
        AppServiceLocator.getInstance().getAddressService(activity)
                .logEvent(activity.toString(), caller, linkUrl);

        // Branch order matters: a DynamicPages link also passes isLaunchBkLink, so that check must
        // come before the plain LaunchBK deep-link branch.
        Bundle bundle = new Bundle();
        //In case of any dynamic pages within dynamic pages, we are here.
        if (isLaunchBkLink(linkUrl) && linkUrl.contains("DynamicPages")) {
            // Everything after the last '=' is the page type, e.g.
            // "...LaunchBK?DynamicPages=promo" gives "promo". With no '=', lastIndexOf is -1 and
            // the whole url is used.
            String dynamicPageType = linkUrl.substring(linkUrl.lastIndexOf("=") + 1);
            //If clicked from page one, block the navigation to page three
            if (activity instanceof DynamicOnePageActivity) {
                bundle.putString("dynamicTypeKey", dynamicPageType);
                //Navigate to page two
                startLandingActivity(new Intent(activity, DynamicTwoPageActivity.class), bundle, LandingType.DYNAMIC, activity);
            }
            //If clicked from page two, do not navigate to the third page as it is not allowed.
            else if (activity instanceof DynamicTwoPageActivity) {
                // Dynamic pages nest at most two deep; a dynamic link tapped on page two only
                // shows a toast.
                Toast.makeText(activity, "Unable to Process additional link", Toast.LENGTH_SHORT).show();
            }

            //Came from a native page, so navigate to page one.
            else {
                bundle.putString("dynamicTypeKey", dynamicPageType);
                startLandingActivity(new Intent(activity, DynamicOnePageActivity.class), bundle, LandingType.DYNAMIC, activity);
            }
        } else if (isLaunchBkLink(linkUrl)) {
            // Any other LaunchBK link is handed to the system as an ACTION_VIEW deep link.
            launchDeepLink(linkUrl, activity);
        } else if (linkUrl.contains("http://") || linkUrl.contains("https://")) {
            String rewrittenUrl = AppServiceLocator.getInstance().getTokenService(activity)
                    .getLoginRedirect(linkUrl);

            Intent webViewActivity = new Intent(activity.getApplicationContext(), WebViewActivity.class);
            // The web view receives both the original url and the login-redirect form of it.
            webViewActivity.putExtra("urlString", linkUrl);
            webViewActivity.putExtra("urlRedirect", rewrittenUrl);
            webViewActivity.putExtra("source", "card webview");
            activity.startActivity(webViewActivity);

        }
    }

    /**
     * Case-sensitive substring test anywhere in the url. A null url throws NullPointerException.
     */
    public static boolean isLaunchBkLink(String linkUrl) {
        return linkUrl.contains("LaunchBK");
    }

    /**
     * Given a deeplink url, launch the corresponding deep link.
     *
     * @param deepLinkURL the deeplink url
     * @param activity    the activity
     */
    public static void launchDeepLink(String deepLinkURL, Activity activity) {
        // Any failure to start the intent, such as no app handling the uri, is logged and
        // swallowed.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(deepLinkURL));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Exception e) {
            AppServiceLocator.getInstance().getAnalyticsService(activity)
                    .log("launchDeepLink",
                            'e', "Can not launch deeplink = " + deepLinkURL);
        }
    }


    /**
     * Helper method with the boilerplate for starting a new landing activity.
     * This does no bundle checking, so caller is responsible for ensuring bundle is not null.
     */
    private static void startLandingActivity(Intent intent, Bundle bundle, LandingType landingPageTypeKey, Activity activity) {
        // The landing type goes inside the nested bundle under "bundleKey", not into top-level
        // extras. The caller's bundle is modified in place.
        bundle.putSerializable("landingTypeKey", landingPageTypeKey);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("bundleKey", bundle);
        activity.startActivity(intent);
    }

    /**
     * Opens a WebView with a specific url.
     *
     * @param activity       The activity.
     * @param urlBannerToGet The url of the asset to load on the WebView.
     */
    public static void openBannerWebView(Activity activity, String urlBannerToGet) {
        // Unlike handleLink, no "urlRedirect" extra is set here.
        Intent intent = new Intent(activity.getApplicationContext(), WebViewActivity.class);
        intent.putExtra("urlString", urlBannerToGet);
        intent.putExtra("source", "banner webview");
        activity.startActivity(intent);
    }

    /**
     * Opens an internet navigator with a specific url.
     *
     * @param activity       The activity.
     * @param urlBannerToGet The url to open.
     */
    public static void openInBrowser(Activity activity, String urlBannerToGet) {
        // No exception handling here: if no app can view the uri, startActivity throws.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlBannerToGet));

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(intent);
    }
}
