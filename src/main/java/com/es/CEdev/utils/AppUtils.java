/*
 * Static helpers used across the app's screens. They cover view sizing and animation, text,
 * number, date and unit formatting, input checks, model-number prefix and suffix stripping,
 * keystore encrypt and decrypt wrappers, and share and settings intents. Most methods are
 * independent. Several read shared state: the AppConfig fields sdkVersion, referrer and brandCode,
 * and the services held by the AppServiceLocator singleton. The static publicKey is filled only by
 * loadPublicKey, so that call must come first for any reader to see a key.
 */
package com.es.CEdev.utils;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;

import com.es.Baker.R;
import com.es.CEdev.activities.AuthenticationFragmentActivity;
import com.es.CEdev.activities.WebViewActivity;
import com.es.CEdev.activities.landingPages.AuthenticationPageActivity;
import com.es.CEdev.animation.HeightAnimation;
import com.es.CEdev.controller.AnalyticsController;
import com.es.CEdev.enums.Brand;
import com.es.CEdev.enums.KeyAlias;
import com.es.CEdev.enums.LandingType;
import com.es.CEdev.enums.UserType;
import com.es.CEdev.models.thirdparty.AccountInfo;
import com.es.CEdev.models.thirdparty.Region;
import com.es.CEdev.models.claims.ClaimsItem;
import com.es.CEdev.models.common.LookupEntry;
import com.es.CEdev.models.common.RawData;
import com.es.CEdev.models.product.ModelSuffix;
import com.es.CEdev.models.modelnumber.PrefixRule;
import com.es.CEdev.models.partlookup.parcel.ProductDetail;
import com.es.CEdev.models.service.contract.Address;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no instance state; every member is static, so calls from any thread share publicKey and
 * read the same AppConfig values.
 */
public class AppUtils {

    /**
     * Set only by loadPublicKey; it stays null, or keeps its previous key, when parsing fails
     * there.
     */
    public static PublicKey publicKey;

    public static Pair<Integer, Integer> getCapacityRange(Spinner capacityRange) {

        // Maps the selected spinner position to a lower and upper bound. Any position outside 0 to
        // 5, such as -1 when nothing is selected, falls back to the first range.
        switch (capacityRange.getSelectedItemPosition()) {
            case 0:
                return new Pair<>(0, 40);
            case 1:
                return new Pair<>(40, 60);
            case 2:
                return new Pair<>(60, 80);
            case 3:
                return new Pair<>(80, 100);
            case 4:
                return new Pair<>(100, 120);
            case 5:
                return new Pair<>(120, 1000);
            default:
                return new Pair<>(0, 40);
        }
    }

    public static Pair<Integer, Integer> getAfueRange(Spinner afueRange) {

        // Only two positions are mapped; every other position falls back to the 80 to 90 pair.
        switch (afueRange.getSelectedItemPosition()) {
            case 0:
                return new Pair<>(80, 90);
            case 1:
                return new Pair<>(90, 100);
            default:
                return new Pair<>(80, 90);
        }
    }

    public static String formatIndentedText(String text) {

        char[] hexStr = text.toCharArray();

        List<Character> chars = new ArrayList<Character>();
        // Counts only the ' ' character, so tabs or other whitespace make the text count as
        // non-blank.
        int whiteCount = 0;
        for (char aHexStr : hexStr) {
            chars.add(aHexStr);
            if (aHexStr == ' ') {
                whiteCount++;
            }
        }

        // True for all-space text and also for the empty string, where both counts are zero.
        if (chars.size() == whiteCount) {
            return "";
        }

        // Leading spaces become arrows, followed by a single space
        for (int i = 0; i < chars.size(); i++) {
            // Removing and re-adding at the same index keeps the list length, so i stays aligned.
            // For "  abc" the two leading spaces are swapped, then at i = 2 a single space is
            // inserted before 'a' and the loop stops.
            if (chars.get(i) == ' ') {
                chars.remove(i);
                int value = Integer.parseInt("2192", 16);
                chars.add(i, (char) value);
            } else {
                // Text with no leading space is returned unchanged, because the first character
                // breaks the loop with i = 0.
                if (i > 0) {
                    chars.add(i, ' ');
                }
                break;
            }
        }

        String str = "";

        for (char aChar : chars) {

            char string = aChar;
            str += string;
        }

        return str;
    }

    /**
     * With a network, control passes to startAuthentication, which picks the screen from the
     * session state. Without one, only an error dialog is shown.
     */
    public static void startSignIn(Activity activity, boolean networkAvailable) {

        if (networkAvailable) {

            AppUtils.startAuthentication(activity, "signIn");
        } else {

            new com.afollestad.materialdialogs.MaterialDialog.Builder(activity).title("")
                    .content(R.string.error_sign_in_region_unavailable)
                    .positiveText(android.R.string.ok)
                    .show();
        }
    }

    public static void startAuthentication(Activity activity, String currentFragment) {

        // A user who is not signed in goes to the landing page. NO_HISTORY keeps that page off the
        // back stack once the user leaves it. A signed-in user goes straight to the fragment host,
        // which receives the requested fragment name.
        if (!AppServiceLocator.getInstance().getSessionManager().isAuthenticated(activity)) {

            Intent authenticationPageIntent = new Intent(activity, AuthenticationPageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("landingTypeKey", LandingType.AUTHENTICATION);
            authenticationPageIntent.putExtra("bundleKey", bundle);
            authenticationPageIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            activity.startActivity(authenticationPageIntent);
        } else {

            Intent authenticationIntent = new Intent(activity, AuthenticationFragmentActivity.class);
            authenticationIntent.putExtra("currentFragment", currentFragment);
            activity.startActivity(authenticationIntent);
        }
    }

    public static void openWebUrl(Context context, String urlString, String source) {

        // Delegates unchanged, so every web URL opened through here gets the brand and language
        // query added.
        openBrandedWebView(context, urlString, source);
    }

    public static void openBrandedWebView(Context context, String urlStringInput, String source) {

        // The query is appended with a leading '?' whatever the input holds, so the input URL is
        // expected to carry no query string of its own.
        String urlString = urlStringInput + "?&brandid=BK";

        // The language comes from the stored settings map; if the key is absent, the concatenation
        // writes the text "null".
        String language = AppServiceLocator.getInstance().getSessionManager().getAllSettings(context).get("settingLanguage");
        urlString += "&lan=" + language;

        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("urlString", urlString);
        intent.putExtra("source", source);
        context.startActivity(intent);
    }

    public static void setEnabledRecursive(boolean enabled, ViewGroup viewGroup) {

        // The group and every descendant get the same flag. Nested groups are reached by
        // recursion, so the whole subtree changes in one call.
        viewGroup.setEnabled(enabled);

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            child.setEnabled(enabled);

            if (child instanceof ViewGroup) {
                setEnabledRecursive(enabled, (ViewGroup) child);
            }
        }
    }

    public static void loadPublicKey(String key) {

        // Strips the PEM armour lines and newlines so that only the Base64 body reaches the
        // parser.
        String publicKey = key
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replace("\n", "");

        // A parse failure is printed and swallowed; callers cannot tell it from success except by
        // reading publicKey.
        try {
            AppUtils.publicKey = RsaHelper.parsePublicKey(publicKey);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }
    }

    public static HashMap<String, String> parseQueryString(String url) {

        HashMap<String, String> keyValues = new HashMap<>();

        // The URL must contain a '?'. Only the text between the first and any second '?' is read
        // as the query.
        String[] urlSplit = url.split("\\?");
        String[] queries = urlSplit[1].split("&");

        for (int i = 0; i < queries.length; i++) {

            String[] querySplit = queries[i].split("=");

            // Pairs without exactly one '=', such as "flag" or "a=b=c", are skipped. A repeated
            // key keeps its last value.
            if(querySplit.length == 2) {

                keyValues.put(querySplit[0], querySplit[1]);
            }
        }

        return keyValues;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static RawData encryptPayload(String payloadString, KeyAlias keyAlias) {

        // The alias selects which keystore key encrypts the payload.
        KeystoreEncryptor keystoreEncryptor = new KeystoreEncryptor(keyAlias);

        RawData rawData = new RawData();

        try {

            // On failure the empty RawData made above is returned, not null, so callers must check
            // its fields.
            rawData = keystoreEncryptor.encrypt(payloadString);
        } catch (IOException | BadPaddingException | IllegalBlockSizeException e) {

            e.printStackTrace();
        }

        return rawData;
    }

    public static String decryptPayload(RawData rawData, KeyAlias keyAlias) {

        // Stays null when any keystore or cipher step throws, so a null result means decryption
        // failed.
        String decryptedMessage = null;

        try {

            KeystoreDecryptor keystoreDecryptor = new KeystoreDecryptor(keyAlias);
            // Passes the checksum and content fields of the same RawData that encryptPayload
            // produced.
            decryptedMessage = keystoreDecryptor.decrypt(rawData.checksum, rawData.content);
        } catch (CertificateException | UnrecoverableEntryException | NoSuchAlgorithmException |
                KeyStoreException | NoSuchPaddingException | NoSuchProviderException | IOException |
                InvalidKeyException | IllegalBlockSizeException | BadPaddingException |
                InvalidAlgorithmParameterException e) {

            e.printStackTrace();
        }

        return decryptedMessage;
    }

    public static String getDomainName() {
        // Starts empty, so a null referrer yields "".
        String domainName = "";

        if (AppConfig.referrer != null) {
            domainName = AppConfig.referrer;
        }

        if (domainName.contains("http://")) {
            domainName = domainName.replace("http://", "").replace("www.", "");
        } else if (domainName.contains("https://")) {
            domainName = domainName.replace("https://", "").replace("www.", "");
        }

        return domainName;
    }

    private static boolean matchesStoreHost(Context appContext, String hostname) {
        boolean result = false;

        // For CE and HM e-commerce users the store url also counts as an e-commerce url
        if (AppConfig.brandCode.equalsIgnoreCase(Brand.CE.toString()) ||
                AppConfig.brandCode.equalsIgnoreCase(Brand.HM.toString())) {

            // get the userType
            if (AppServiceLocator.getInstance().getTokenService(appContext).getUserType().equals(UserType.E_COMMERCE) ) {

                // get current store region info
                Region region = AppServiceLocator.getInstance().getSessionManager().getAccountRegion(appContext);
                // A missing region or empty region URL leaves the result false, so only the
                // referrer check in isEcommerceUrl can succeed.
                if (region != null && region.regionUrl != null && !region.regionUrl.equals("")) {

                    // we get the store url
                    String storeHost = region.regionUrl.replace("www.", "");
                    if (storeHost.toLowerCase().contains("http://")) {
                        // Replace protocol from url
                        storeHost = storeHost.replace("http://", "");
                    } else if (storeHost.toLowerCase().contains("https://")) {
                        // Replace protocol from url
                        storeHost = storeHost.replace("https://", "");
                    }

                    // This is a prefix test on the caller's host-and-path string, so a store host
                    // that is a prefix of another host also matches.
                    result = hostname.startsWith(storeHost);
                }
            }
        }

        return result;
    }

    /**
     * AppConfig.referrer must not be null here. When it carries an http or https scheme, only
     * the referrer and the store host decide the result, and domainEcommerceUrls is not consulted.
     * Otherwise any listed entry found in the URL, ignoring case, makes it an e-commerce URL.
     */
    public static boolean isEcommerceUrl(Context appContext, String url) {

        String urlModified = url.replace("https://", "").replace("www.", "");

        if (AppConfig.referrer.toLowerCase().contains("http://")) {
            String referrerModified = AppConfig.referrer.replace("http://", "");
            // The referrer test is a case-insensitive substring search over the whole URL,
            // including its scheme.
            return url.toLowerCase().contains(referrerModified.toLowerCase()) || matchesStoreHost(appContext, urlModified);
        } else if (AppConfig.referrer.toLowerCase().contains("https://")) {
            String referrerModified = AppConfig.referrer.replace("https://", "");
            return url.toLowerCase().contains(referrerModified.toLowerCase()) || matchesStoreHost(appContext, urlModified);
        }

        // Read from resources on each call, for referrers without a scheme.
        List<String> ecommerceUrls = Arrays.asList(appContext.getResources().getStringArray(R.array.domainEcommerceUrls));

        for(int i = 0; i < ecommerceUrls.size(); i++){

            String comparisonUrl = ecommerceUrls.get(i).toLowerCase();
            if(url.toLowerCase().contains(comparisonUrl)){

                return true;
            }
        }

        return false;
    }

    public static String encodeBaseUrl(String baseUrl) {

        // Ensures exactly one trailing slash is present before encoding, so "host" and "host/"
        // encode the same way.
        if(!baseUrl.endsWith("/")) {

            baseUrl = baseUrl + "/";
        }

        return base64Encode(baseUrl);
    }

    public static String formatUnitSpecs(ProductDetail productDetail) {

        String specs = "";

        // Each present field carries its own trailing separator, and absent fields contribute "".
        // Only the fields present appear, always in the order SEER, EER, capacity, AFUE, input
        // rating.
        String seer = (productDetail.seer != null) ? AppUtils2.formatDecimalString(productDetail.seer) + " SEER, " : "";
        String eer = (productDetail.eer != null) ? AppUtils2.formatDecimalString(productDetail.eer) + " EER, " : "";
        String capacity = (productDetail.capacity != null) ? productDetail.capacity + " BTUH " : "";
        String afue = (productDetail.afue != null) ? AppUtils2.formatDecimalString(productDetail.afue) + "% AFUE, " : "";
        String inputRating = (productDetail.inputRating != null) ? productDetail.inputRating + "K BTUH" : "";

        specs = specs + seer + eer + capacity + afue + inputRating;

        return specs;
    }

    public static String formatDimensions(Context context, double width, double length, double height) {

        // The localized title is followed by the three measures, each marked with a double quote
        // for inches.
        String dimensions = context.getResources().getString(R.string.ahri_matchups_dimesions_title);

        dimensions = dimensions +
                " W " + AppUtils2.formatDecimalString(width) + "\", " +
                "L " + AppUtils2.formatDecimalString(length) + "\", " +
                "H " + AppUtils2.formatDecimalString(height) + "\"";

        return dimensions;
    }

    public static String[] getPageSlice(int page, String[] stringArray) {

        // Fixed page size of 25. For 30 items, page 0 gives items 0 to 24 and page 1 gives 25 to
        // 29, with lastItem clamped from 50 to 30. Page 2 starts at 50 and returns null.
        final int pageSize = 25;
        int firstItem = page * pageSize;
        int lastItem = firstItem + pageSize;

        if(stringArray.length <= lastItem) {

            lastItem = stringArray.length;
        }

        // Also returns null for an empty array, since 0 > -1, so callers must treat null as no
        // more pages.
        if(firstItem > stringArray.length - 1) {
            return null;
        }

        return Arrays.copyOfRange(stringArray, firstItem, lastItem);
    }

    public static boolean startsWithAnyPrefix(String modelNumber, ArrayList<PrefixRule> prefixRuleArrayList) {

        for(int i = 0; i < prefixRuleArrayList.size(); i++) {

            // Case-sensitive test against each rule's prefix; the first hit returns.
            if(modelNumber.startsWith(prefixRuleArrayList.get(i).prefix)) {
                return true;
            }
        }

        return false;
    }

    public static boolean endsWithAnySuffix(String modelNumber, ArrayList<ModelSuffix> suffixArrayList) {

        for(int i = 0; i < suffixArrayList.size(); i++) {

            if(modelNumber.endsWith(suffixArrayList.get(i).suffix)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Prefix and suffix are matched against the text as it arrives, before any removals. The
     * removals then run on what is left.
     */
    public static String stripAffixes(List<PrefixRule> prefix, List<String> removals, List<ModelSuffix> suffix, String modelNumber) {

        String strippedModelNumber = stripPrefix(modelNumber, prefix);
        strippedModelNumber = stripSuffix(strippedModelNumber, suffix);
        strippedModelNumber = removeAll(strippedModelNumber, removals);

        return strippedModelNumber;
    }

    public static String stripPrefix(String modelNumber, List<PrefixRule> prefix) {

        String strippedModelNumber = modelNumber;

        for(int i = 0; i < prefix.size(); i++) {

            // Rules are tried in list order and at most one prefix is removed, so an earlier
            // shorter prefix wins over a later longer one.
            if(modelNumber.startsWith(prefix.get(i).prefix)) {

                // replaceFirst treats the prefix as a regular expression, so a prefix with regex
                // metacharacters must form a valid pattern and may match differently from
                // startsWith.
                strippedModelNumber = modelNumber.replaceFirst(prefix.get(i).prefix, "");
                return strippedModelNumber;
            }
        }

        return strippedModelNumber;
    }

    public static String stripSuffix(String modelNumber, List<ModelSuffix> suffix) {

        String strippedModelNumber = modelNumber;

        for(int i = 0; i < suffix.size(); i++) {

            // Only the first matching suffix in list order is cut. For "ABC123-X" with suffix "-X"
            // the last two characters go, giving "ABC123".
            if(modelNumber.endsWith(suffix.get(i).suffix)) {

                String removeSuffix = suffix.get(i).suffix;
                strippedModelNumber = strippedModelNumber.substring(0, strippedModelNumber.length() - removeSuffix.length());
                return strippedModelNumber;
            }
        }

        return strippedModelNumber;
    }

    public static String removeAll(String modelNumber, List<String> removals) {

        String strippedModelNumber = modelNumber;

        for(int i = 0; i < removals.size(); i++) {

            // Literal replacement of every occurrence, applied in list order, so one removal can
            // expose text for a later one.
            strippedModelNumber = strippedModelNumber.replace(removals.get(i), "");
        }

        return strippedModelNumber;
    }

    public static void setBadgeCount(Context context, LayerDrawable icon, int count) {

        BadgeDrawable badge;

        // Reuse drawable if possible
        Drawable reuse = icon.findDrawableByLayerId(R.id.ic_badge);
        // Reusing the existing badge layer avoids a new drawable on every update.
        if (reuse != null && reuse instanceof BadgeDrawable) {
            badge = (BadgeDrawable) reuse;
        } else {
            badge = new BadgeDrawable(context);
        }

        badge.setCount(count);
        // mutate detaches the icon from state shared with other drawables of the same resource
        // before its layer is replaced.
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge, badge);
    }

    public static String getAppVersionName(Context context) {
        try{
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e){
            AppServiceLocator.getInstance().getAnalyticsService(context).log("Utility", 'e', "getActualApplicationVersionName/" + e.getMessage());
        }
        // Reached only when the package lookup fails, after the error is logged.
        return "0.0.0.0";
    }

    public static String getDisplayVersion(Context context) {
        // A non-empty debug version stored in the session overrides the installed version name.
        // The stored value must not be null, since isEmpty is called on it.
        return !AppServiceLocator.getInstance().getSessionManager().getDebugAppVersion(context).isEmpty() ?
                AppServiceLocator.getInstance().getSessionManager().getDebugAppVersion(context) :
                AppUtils.getAppVersionName(context);
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the maker when the model already begins with it. For maker "acme" and
        // model "acme X1", capitalize gives "Acme X1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static Pair<Boolean, Boolean> checkVersionOutdated(Context context) {

        // Parsed from the display version, so a stored debug version takes part in the comparison.
        com.es.CEdev.models.version.Version appVersion = com.es.CEdev.models.version.Version.parse(AppUtils.getDisplayVersion(context));
        Map<String, Object> versionInfo = AppServiceLocator.getInstance().getSessionManager().getUserProfile(context);

        Boolean minorVersionOutdated = false;
        Boolean patchVersionOutdated = false;

        // hasVersionInfo checks only the major and minor keys, yet patch_version is also cast
        // below. All three values must be Integers, or the cast and unboxing throw.
        if (hasVersionInfo(versionInfo)) {

            int minVersion = (int) versionInfo.get("major_version");
            int minorVersion = (int) versionInfo.get("minor_version");
            int patchVersion = (int) versionInfo.get("patch_version");


            // First flag: true when the stored major is lower than the app's, or the majors match
            // and the stored minor is lower. With stored 2.1 and app 2.3 it is true.
            if (minVersion < appVersion.major || (minVersion == appVersion.major && minorVersion < appVersion.minor)) {
                minorVersionOutdated = true;
            }

            // Second flag: set only when major and minor match exactly and the stored patch is
            // lower than the app's.
            if (minVersion == appVersion.major && minorVersion == appVersion.minor) {

                if (patchVersion < appVersion.patch) {
                    patchVersionOutdated = true;
                }
            }
        }

        return new Pair<>(minorVersionOutdated, patchVersionOutdated);
    }

    public static boolean hasVersionInfo(Map<String, Object> versionInfo) {

        // Null, or a map lacking either key, counts as no version info, and both flags stay false.
        return versionInfo != null &&
                versionInfo.containsKey("major_version") &&
                versionInfo.containsKey("minor_version");
    }

    public static void observeKeyboardVisibility(final Activity activity, rx.functions.Action1 action) {

        final View decorView = activity.getWindow().getDecorView();

        // The action subscribes before the listener is added, so it sees every emission.
        final rx.subjects.PublishSubject subject = rx.subjects.PublishSubject.create();
        subject.subscribe(action);

        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Reused on each layout pass to avoid allocating a Rect per callback.
            private final Rect visibleFrame = new Rect();
            private int previousHeight = 0;

            @Override
            public void onGlobalLayout() {
                decorView.getWindowVisibleDisplayFrame(visibleFrame);

                int height = visibleFrame.height();

                // The first layout only records a height. After that, a change of more than 150 px
                // in either direction emits. With a previous height of 1800 and a new one of 1000,
                // 1800 > 1150, so true is emitted; smaller changes emit nothing.
                if (previousHeight != 0) {
                    if (previousHeight > height + 150) {
                        // Keyboard opened
                        subject.onNext(true);
                    } else if (previousHeight + 150 < height) {
                        // Keyboard closed
                        subject.onNext(false);
                    }
                }

                previousHeight = height;
            }
        });
    }

    /**
     * The branch follows AppConfig.sdkVersion, not Build.VERSION directly.
     */
    @SuppressWarnings("deprecation")
    public static Drawable getDrawableCompat(Context context, int drawableRes) {
        // Below API 21 the one-argument getDrawable is used; from 21 the themed overload is called
        // with a null theme.
        if (AppConfig.sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            return getDrawableLegacy(context, drawableRes);
        } else {
            return getDrawableLollipop(context, drawableRes);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Drawable getDrawableLollipop(Context context, int drawableRes) {
        return getDrawableWithTheme(context, drawableRes, null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Drawable getDrawableWithTheme(Context context, int drawableRes, Resources.Theme theme) {
        // A null theme resolves the drawable without theme attributes.
        return context.getResources().getDrawable(drawableRes, theme);
    }

    @SuppressWarnings("deprecation")
    private static Drawable getDrawableLegacy(Context context, int drawableRes) {
        return context.getResources().getDrawable(drawableRes);
    }

    /**
     * This is for handling the deprecation of {@link android.content.res.Resources#getColor(int)}.
     */
    @SuppressWarnings("deprecation")
    public static int getColorCompat(Context context, int color) {
        // The branch follows AppConfig.sdkVersion; below API 23 the one-argument getColor is used,
        // from 23 the themed overload with a null theme.
        if (AppConfig.sdkVersion < Build.VERSION_CODES.M) {
            return getColorLegacy(context, color);
        } else {
            return getColorMarshmallow(context, color);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static int getColorMarshmallow(Context context, int color) {
        return getColorWithTheme(context, color, null);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static int getColorWithTheme(Context context, int resId, Resources.Theme theme) {
        return context.getResources().getColor(resId, theme);
    }

    /**
     * Tints the drawable with the given color resource.
     */
    public static void tintDrawable(Context context, Drawable drawable, int color) {
        // The tint applies to the wrapped drawable; the caller's drawable reference is not
        // replaced, so the caller must use a drawable that shares this tint state.
        Drawable wrap = DrawableCompat.wrap(drawable);

        DrawableCompat.setTint(wrap, ContextCompat.getColor(context, color));
    }

    /**
     * This is for handling the deprecation of {@link android.content.res.Resources#getColor(int)}.
     */
    @SuppressWarnings("deprecation")
    private static int getColorLegacy(Context context, int color) {
        return context.getResources().getColor(color);
    }

    /**
     * Returns the first value from Lollipop on, the fallback below it.
     */
    public static int selectByApiLevel(int sdkVersion, int fallbackVersion) {

        // Checks AppConfig.sdkVersion, not the arguments; the arguments are only the two values to
        // choose between.
        if (AppConfig.sdkVersion < Build.VERSION_CODES.LOLLIPOP) {
            return fallbackVersion;
        } else {
            return sdkVersion;
        }
    }

    public static boolean isValidEmail(String email) {

        // Null and empty both fail without reaching the pattern.
        boolean valid = !TextUtils.isEmpty(email);

        if (valid) {
            Matcher matcher = Patterns.EMAIL_ADDRESS.matcher(email.replace("&", ""));
            valid = matcher.matches();
        }

        return valid;
    }

    public static boolean isValidPhone(String phone) {

        String PHONE_PATTERN = "^[0-9]{10,13}$";

        // String.matches requires the whole string to be 10 to 13 digits, so spaces, dashes, '+'
        // or brackets fail. The argument must not be null.
        return phone.matches(PHONE_PATTERN);
    }

    public static boolean isValidPassword(String password) {

        return password.length() >= 6;
    }

    public static boolean isSixDigitCode(String sixDigitCode) {

        // matches anchors at both ends, so "1234567" fails even though the pattern has no '$'.
        String REGEX = "^[0-9]{6}";

        return sixDigitCode.matches(REGEX);
    }

    public static int getLineNumber(int stackTraceDepth) {

        // The depth counts frames from the top of the current thread's trace; the caller must pick
        // the index of the frame whose line it wants.
        return Thread.currentThread().getStackTrace()[stackTraceDepth].getLineNumber();
    }

    public static float dpToPx(Context context, float dp) {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Scales by display density; at density 2.0, 16 dp becomes 32 px.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);

        return px;
    }

    public static Locale getLocale(Context context) {

        Configuration config = context.getResources().getConfiguration();
        Locale locale;

        // Below API 24 the single deprecated locale field is read; from 24 the first entry of the
        // locale list is used.
        if (AppConfig.sdkVersion < Build.VERSION_CODES.N) {
            locale = getLocaleLegacy(config);
        } else {
            locale = getLocaleFromList(config);
        }

        return locale;
    }

    @SuppressWarnings("deprecation")
    private static Locale getLocaleLegacy(Configuration config) {
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Locale getLocaleFromList(Configuration config) {
        return config.getLocales().get(0);
    }

    public static String formatCurrency(double amount) {

        String pattern = "#,###,##0.00";
        // Always two decimals with grouping, using the default locale's symbols and
        // DecimalFormat's default half-even rounding. 1234.5 gives "$1,234.50", and a negative
        // amount puts the sign after the dollar sign.
        DecimalFormat decimalFormat = new DecimalFormat(pattern);
        String formattedAmount = decimalFormat.format(amount);

        return "$" + formattedAmount;
    }

    public static String formatPhoneNumber(String phone) {

        if (phone == null) return "N/A";

        // The length is checked before trimming, so only exactly 10 characters are reformatted:
        // "5551234567" becomes "(555) 123-4567". Any other length is returned as given.
        if (phone.length() == 10) {
            String formattedPhone = "(" + phone.trim().substring (0,3) + ") " +
                    phone.trim().substring(3,6) + "-" +
                    phone.trim().substring(6);

            return formattedPhone;
        } else {
            return phone;
        }
    }

    public static void animateHeight(View view, int height) {

        // Animates from the view's current height to the target over 300 ms, accelerating.
        Animation layoutAnimator = new HeightAnimation(view, view.getHeight(), height);
        layoutAnimator.setInterpolator(new AccelerateInterpolator());
        layoutAnimator.setDuration(300);
        view.setAnimation(layoutAnimator);
        view.startAnimation(layoutAnimator);
    }

    /**
     * Animates the next visibility change of the view within its parent.
     */
    public static void animateVisibilityChange(View view) {
        // The view's parent must be a ViewGroup; layout changes made in the same frame are
        // animated.
        android.transition.TransitionManager.beginDelayedTransition((ViewGroup) view.getParent());
    }

    public static void setHtmlText(TextView textView, String text) {

        // Plain text skips HTML parsing entirely. A null text fails containsHtml and falls to
        // setText.
        if (AppConfig.sdkVersion < Build.VERSION_CODES.N && containsHtml(text)) {

            setHtmlTextLegacy(textView, text);
        } else if (AppConfig.sdkVersion >= Build.VERSION_CODES.N && containsHtml(text)) {

            setHtmlTextNew(textView, text);
        } else {

            textView.setText(text);
        }
    }

    @SuppressWarnings("deprecation")
    private static void setHtmlTextLegacy(TextView textView, String text) {
        // List tags are turned into line breaks before parsing.
        text = replaceListTags(text);
        textView.setText(Html.fromHtml(text));
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static void setHtmlTextNew(TextView textView, String text) {
        text = replaceListTags(text);
        // The second argument is a parsing flag value passed to fromHtml.
        textView.setText(Html.fromHtml(text, 63));
    }

    /**
     * Counts as HTML on a paired tag, a self-closing tag or a named entity such as "&amp;".
     * Numeric entities like "&#39;" do not match. DOTALL lets paired-tag content span lines. Null
     * gives false.
     */
    public static boolean containsHtml(String text) {

        final String HTML_TAGS_REGEX =
        "("+
        "\\<\\w+((\\s+\\w+(\\s*\\=\\s*(?:\".*?\"|'.*?'|[^'\"\\>\\s]+))?)+\\s*|\\s*)\\>" +
        ".*" +
        "\\</\\w+\\>"+
        ")|("+
        "\\<\\w+((\\s+\\w+(\\s*\\=\\s*(?:\".*?\"|'.*?'|[^'\"\\>\\s]+))?)+\\s*|\\s*)/\\>"+
        ")|("+
        "&[a-zA-Z][a-zA-Z0-9]+;"+
        ")";

        Pattern pattern = Pattern.compile(HTML_TAGS_REGEX, Pattern.DOTALL);

        // find searches anywhere in the text, so one tag pair or entity makes the whole string
        // count as HTML.
        return text != null ? pattern.matcher(text).find() : false;
    }

    public static String replaceListTags(String text) {

        // Only exact, adjacent tags without spaces or attributes are replaced.
        // "<ul><li>A</li><li>B</li></ul>" becomes "<BR>A<BR>B<BR>".
        text = text.replaceAll("\\<ul\\>\\<li\\>", "<BR>");
        text = text.replaceAll("\\<\\/li\\>\\<li\\>", "<BR>");
        text = text.replaceAll("\\<\\/li\\>\\<\\/ul\\>", "<BR>");
        return text;
    }

    public static Boolean isSameDay(Calendar cal1, Calendar cal2) {

        // Each calendar's fields are read in its own time zone, so two calendars in different
        // zones can differ here for the same instant.
        if (cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) {
            return true;
        } else {
            return false;
        }
    }

    public static String formatDate(Calendar calendar) {

        // Short style in the default locale, not the locale from getLocale.
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);

        return dateFormat.format(calendar.getTime());
    }

    /**
     * Formats the calendar time in the API timestamp format.
     */
    public static String formatIsoTimestamp(Context context, Calendar calendar) {

        // The quoted 'Z' is written as a literal letter; the fields come from the formatter's
        // default time zone.
        String formatString = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat out = new SimpleDateFormat(formatString, getLocale(context));

        return out.format(calendar.getTime());
    }

    public static String formatDateTime(Context context, Calendar calendar) {

        DateFormat dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);

        return dateTimeFormat.format(calendar.getTime());
    }

    public static Calendar parseApiDate(Context context, String theString) {

        // Starts as the current time, so blank input or a failed parse returns now.
        Calendar msgDateCalender = Calendar.getInstance();
        String apiFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat apiDateFormat = new SimpleDateFormat(apiFormat, getLocale(context));
        // The argument must not be null, since trim is called on it.
        if (!theString.trim().equalsIgnoreCase("")) {
            try {
                msgDateCalender.setTime(apiDateFormat.parse(theString));
            } catch (ParseException pe) {
                Log.e("Utility", "Unable to convert apiDate to Calender: " + pe.toString());
            } catch (Exception e) {
                Log.e("Utility", "Unable to convert apiDate to Calender: " + e.toString());
            }
        }
        return msgDateCalender;
    }

    public static String formatApiDate(Context context, String theString) {

        if (theString == null) return "";

        String apiFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat apiDateFormat = new SimpleDateFormat(apiFormat, getLocale(context));
        Date dt = null;
        String strFormattedDate = "";
        if (!theString.trim().equalsIgnoreCase("")) {
            try {
                dt = apiDateFormat.parse(theString);
                // Parses in the default time zone and formats as a short date in the default
                // locale.
                strFormattedDate = DateFormat.getDateInstance(DateFormat.SHORT).format(dt);
            } catch (ParseException pe) {
                // A failed parse returns visible error text that includes the input, not an empty
                // string.
                strFormattedDate = "Unable to Parse: " + theString;
            } catch (Exception e) {
                strFormattedDate = "Conversion Fail: " + theString;
            }
        }

        return strFormattedDate;
    }

    public static String formatApiDateTimeUtc(Context context, String theString) {

        if (theString == null) return "";

        String apiFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat apiDateFormat = new SimpleDateFormat(apiFormat, getLocale(context));
        // The input is read as GMT, then shown in the default zone's short date and time.
        apiDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date dt = null;
        String strFormattedDate = "";
        if (!theString.trim().equalsIgnoreCase("")) {
            try {
                dt = apiDateFormat.parse(theString);
                strFormattedDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(dt);
            } catch (ParseException pe) {
                strFormattedDate = "Unable to Parse: " + theString;
            } catch (Exception e) {
                strFormattedDate = "Conversion Fail: " + theString;
            }
        }

        return strFormattedDate;
    }

    public static String formatLocalDateTime(Context context, Date date) {

        // Unlike the other formatters, this one uses the locale from getLocale.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, AppUtils.getLocale(context)).format(date);
    }

    public static String convertLocalToApiDate(Context context, String theString) {

        if (theString == null) return "";

        // The cast assumes the platform returns a SimpleDateFormat, whose localized pattern reads
        // the user's short date.
        String dateFormatStr = ((SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context)).toLocalizedPattern();

        String apiFormat = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        SimpleDateFormat apiDateFormat = new SimpleDateFormat(apiFormat, getLocale(context));
        SimpleDateFormat localDateFormat = new SimpleDateFormat(dateFormatStr, getLocale(context));
        Date dt = null;
        String strFormattedDate;
        if (!theString.trim().equalsIgnoreCase("")) {
            try {
                // The parsed value has no time fields, so it is local midnight, written in the API
                // format.
                dt = localDateFormat.parse(theString);
                Calendar tempCal = Calendar.getInstance();
                tempCal.setTime(dt);
                strFormattedDate = apiDateFormat.format(dt);
                return strFormattedDate;
            } catch (ParseException pe) {
                // Every failure, and blank input, yields "", so callers cannot tell a failed parse
                // from no input.
                return "";
            } catch (Exception e) {
                return "";
            }
        }

        return "";
    }

    public static long toDays(long millis)
    {
        // Integer division truncates toward zero: 90,000,000 ms gives 1 day.
        return millis / (1000 * 60 * 60 * 24);
    }

    public static long daysToMillis(long days)
    {
        // The constant 86,400,000 fits in an int, and the product is computed in long because days
        // is long.
        return days * (1000 * 60 * 60 * 24);
    }

    public static long toHours(long millis)
    {
        return millis / (1000 * 60 * 60);
    }

    public static long hoursToMillis(long hours)
    {
        return hours * (1000 * 60 * 60);
    }

    public static long toMinutes(long millis)
    {
        return millis / (1000 * 60);
    }

    public static long minutesToMillis(long minutes)
    {
        return minutes * (1000 * 60);
    }

    public static long toSeconds(long millis)
    {
        return millis / 1000;
    }

    public static String capitalize(final String line) {
        if (line == null || line.length() == 0) {
            return "";
        }

        // Only the first character changes; the rest of the line is kept as is.
        char first = line.charAt(0);
        if (Character.isUpperCase(first)) {
            return line;
        } else {
            return Character.toUpperCase(first) + line.substring(1);
        }
    }

    public static String getDefaultCountry(double lat, double lng){

        // Both coordinates are ignored; the result is always "US".
        return "US";
    }

    public static void presentPopup(final Activity acitivty, String message){

        // If no address service is registered, an AnalyticsController is registered first. Both
        // branches then log a screen view with the message.
        if (AppServiceLocator.getInstance().getAddressService((acitivty)) != null){

            AppServiceLocator.getInstance().getAddressService((acitivty)).logScreenView(message, acitivty);
        }
        else {
            AppServiceLocator.getInstance().putAddressService(new AnalyticsController(acitivty));
            AppServiceLocator.getInstance().getAddressService((acitivty)).logScreenView(message, acitivty);

        }
    }

    public static int getScreenWidth(Activity activity)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Pixels of the default display as reported to this activity.
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Sizes the view to the screen width, keeping the given width/height ratio.
     */
    public static void fitViewToScreenWidth(Activity activity, View view, int ratioWidth, int ratioHeight)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        // Integer division happens before rounding. For a 1080 px wide screen and ratio 16:9, 9 *
        // 1080 / 16 gives 607.
        int height = Math.round(ratioHeight * width / ratioWidth);

        // The view must already have layout params, since they are read and edited in place.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        layoutParams.width = width;
        layoutParams.height = height;

        view.setLayoutParams(layoutParams);
    }

    /**
     * Sizes the view to the screen width less the large padding, with the height
     * from the given width/height ratio.
     */
    public static void fitViewWithPadding(Activity activity, View view, int ratioWidth, int ratioHeight)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int width = displayMetrics.widthPixels;
        // The height follows the full screen width, while the width below drops the padding, so
        // the final ratio differs from the one given.
        int height = Math.round(ratioHeight * width / ratioWidth);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        layoutParams.width = width - (int)activity.getResources().getDimension(R.dimen.padding_large);
        layoutParams.height = height;

        view.setLayoutParams(layoutParams);
    }


    public static int getScreenHeight(Activity activity)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static void fadeIn(View view)
    {
        // Starts from fully transparent whatever the current alpha, over one second.
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        fadeIn.setDuration(1000);
        fadeIn.start();
    }

    public static String base64Encode(String data) {

        // Uses the default charset for the bytes; NO_WRAP keeps the output on one line, suitable
        // for a URL segment.
        return Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
    }

    public static String formatAccountLabel(Context context, AccountInfo accountInfo) {
        // e.g. Acct: 12345 - Ship: 67890
        String shipTo = AppServiceLocator.getInstance().getTokenService(context).getCachedCustomerInfo().selectedAccountId;

        // Both branches of the outer conditional give "" unless shipTo is non-empty.
        // accountCompany only needs to be non-null, since length is called on it.
        return "Acct: " + accountInfo.accountNum
                +
                (accountInfo.accountCompany.length() == 0 && shipTo == null ?
                        "" :
                        ((shipTo == null || shipTo.isEmpty()) ?
                                "" :
                                " - Ship: " + shipTo));
    }

    public static List<ClaimsItem> groupClaimsByStatus(List<ClaimsItem> claims) {

        // LinkedHashMap keeps groups in the order their first claim appears.
        LinkedHashMap<String, List<ClaimsItem>> map = new LinkedHashMap<>();
        List<ClaimsItem> claimsItems = new ArrayList<>();

        for (ClaimsItem claimsItem : claims) {

            String status = normalizeClaimStatus(claimsItem.status);

            if (map.containsKey(status)) {

                List<ClaimsItem> mappedList = map.get(status);
                mappedList.add(claimsItem);
            } else {

                // Unrecognized statuses normalize to "" and are dropped from the output.
                if (status.trim().length() > 0) {

                    List<ClaimsItem> newArrayList = new ArrayList<>();
                    newArrayList.add(claimsItem);
                    map.put(status, newArrayList);
                }
            }
        }

        List<String> keySet = new ArrayList<>(map.keySet());

        for (int i = 0; i < keySet.size(); i++) {

            String status = keySet.get(i);
            List<ClaimsItem> mapGroup = map.get(status);

            if (mapGroup.size() > 0) {

                // Each group gets a header item carrying the status, followed by its claims in
                // input order. For statuses paid, saved, closed the output is: approved header,
                // paid, closed, not_shared header, saved.
                ClaimsItem claimsGroupHeader = new ClaimsItem(status, "", "", "", "");
                claimsGroupHeader.showHeader = true;
                claimsItems.add(claimsGroupHeader);

                claimsItems.addAll(map.get(status));
            }
        }

        return claimsItems;
    }

    private static String normalizeClaimStatus(String status) {

        // A null status gets its own "local" group.
        if (status == null) return "local";

        if (status.equalsIgnoreCase("not_shared") ||
                status.equalsIgnoreCase("saved")) {

            return "not_shared";
        } else if (status.equalsIgnoreCase("shared") ||
                status.equalsIgnoreCase("Transferred")) {

            return "shared";
        } else if (status.equalsIgnoreCase("approved") ||
                status.equalsIgnoreCase("paid") ||
                status.equalsIgnoreCase("closed") ||
                status.equalsIgnoreCase("corrected")) {

            return "approved";
        } else if (status.equalsIgnoreCase("incomplete") ||
                status.equalsIgnoreCase("under review")) {

            return "incomplete";
        } else if (status.equalsIgnoreCase("rejected") ||
                status.equalsIgnoreCase("duplicate")) {

            return "rejected";
        }

        // Matching is case-insensitive; anything unlisted returns "".
        return "";
    }

    public static List<LookupEntry> mergeByGroup(List<LookupEntry> entries) {

        LinkedHashMap<String, List<LookupEntry>> map = new LinkedHashMap<>();
        LinkedHashMap<String, rx.subjects.BehaviorSubject> subjectMap = new LinkedHashMap<>();
        List<LookupEntry> lookupEntryList = new ArrayList<>();

        for (LookupEntry entry : entries) {

            // The entry's enabled value goes to the subject it held on arrival, before any
            // replacement below.
            entry.getSubject().onNext(entry.enabled);

            if (map.containsKey(entry.group)) {

                // Entries of one group share the subject of the first entry
                if (subjectMap.containsKey(entry.group)) {

                    // Later entries of a group are switched to the group's shared subject, so a
                    // value pushed there reaches every entry of that group.
                    entry.setSubject(subjectMap.get(entry.group));
                }

                List<LookupEntry> group = map.get(entry.group);
                group.add(entry);

            } else {

                // The first entry of each group gets a fresh BehaviorSubject, which becomes the
                // group's shared subject.
                rx.subjects.BehaviorSubject subject = rx.subjects.BehaviorSubject.create();
                List<LookupEntry> group = new ArrayList<>();
                entry.setSubject(subject);
                group.add(entry);
                map.put(entry.group, group);
                subjectMap.put(entry.group, subject);
            }
        }

        List<String> keySet = new ArrayList<>(map.keySet());

        for (int i = 0; i < keySet.size(); i++) {

            String key = keySet.get(i);
            List<LookupEntry> group = map.get(key);

            if (group.size() > 0) {

                // Entries come out grouped, in first-seen group order: groups A, B, A give A1, A3,
                // B2.
                lookupEntryList.addAll(group);
            }
        }

        return lookupEntryList;
    }

    public static String fahrenheitToCelsius(String fahrenheit, boolean isLowAmbient) {

        // The input must be a numeric string; null or text throws.
        Float fTemp = Float.parseFloat(fahrenheit);
        float celsius = ((fTemp - 32) * 5) / 9;
        // Low-ambient values are rounded to whole degrees. Other values are rounded to one
        // decimal, then printed with two, in the default locale. For "70": 21.11 becomes "21" or
        // "21.10".
        return isLowAmbient ? String.valueOf(Math.round(celsius)) : String.format("%.2f", ((double) Math.round((double) celsius * 10.0) / 10.0));
    }

    public static String celsiusToFahrenheit(String celsius, boolean isLowAmbient) {

        Float cTemp = Float.parseFloat(celsius);
        float fahrenheit = ((cTemp * 9) / 5 + 32);
        // For "20": 68.0 becomes "68" or "68.00".
        return isLowAmbient ?  String.valueOf(Math.round(fahrenheit)) : String.format("%.2f", ((double) Math.round((double) fahrenheit * 10.0) / 10.0));
    }

    public static String barToPsi(String bar, boolean isLowPressure) {

        float barPressure = Float.parseFloat(bar);
        // For "2": 29.0077 becomes "29" when low, otherwise "29.00".
        float psi = (float) (barPressure * 14.503861);
        return isLowPressure ?  String.valueOf(Math.round(psi)) : String.format("%.2f", ((double) Math.round((double) psi * 10.0) / 10.0));
    }

    public static String psiToBar(String psi, boolean isHighPressure) {

        float psiPressure = Float.parseFloat(psi);
        float bar = (float) (psiPressure / 14.503861);
        // Here the flag set to true selects whole numbers. For "100": 6.8947 becomes "7",
        // otherwise "6.90".
        return isHighPressure ?  String.valueOf(Math.round(bar)) : String.format("%.2f", ((double) Math.round((double) bar * 10.0) / 10.0));
    }

    public static String getPrimaryLabel(String label) {

        // Keeps the text before the first " | "; "Main | Extra" gives "Main".
        if (label.contains(" | ")) {
            return  label.substring(0, label.indexOf(" | "));
        }

        return label;
    }

    public static String buildPopupMessage(Context context) {

        String message = "";

        // The opening wording and the branch name depend on whether the cart has a branch; both
        // sentences end with the shared second part.
        if (AppServiceLocator
                .getInstance()
                .getCartService(context)
                .hasBranch()) {

            message += context.getResources().getString(R.string.error_ahri_popup_message_question_first_part) + " ";
            message += context.getResources().getString(R.string.bu_store_branch_flavor).toLowerCase() + ", ";
            message += AppServiceLocator
                    .getInstance()
                    .getCartService(context)
                    .getBranchName();

        } else {

            // when there is no branch
            message += context.getResources().getString(R.string.error_ahri_popup_message_question_first_part_no_branch) + " ";
            message += context.getResources().getString(R.string.bu_store_branch_flavor).toLowerCase();
        }

        message += ". ";
        message += context.getResources().getString(R.string.error_ahri_popup_message_question_second_part);

        return message;
    }

    public static String formatAddress(Address address){

        if(address == null) return "N/A";

        String output = address.address1 != null ? address.address1 : "";
        output = output.concat(address.address2 != null ? " " + address.address2 : "");
        output = output.concat(address.city != null ? "\n" + address.city : "");
        output = output.concat(address.region != null ? ", " + address.region : "");
        output = output.concat(address.postcode != null ? " " + address.postcode : "");
        output = output.concat(address.country != null ? "\n" + address.country : "");

        return output;
    }

    public static String formatShiftedDate(Date date, int unit, int increment, String format){

        // The unit is a Calendar field constant, and the formatter uses the US locale. For
        // example, DAY_OF_MONTH with -1 gives the previous day.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        Calendar c = Calendar.getInstance();
        c.setTime(date);

        c.add(unit, increment);

        return dateFormat.format(c.getTime());
    }



    public static Date getSavedDate(Context appContext) {

        Date localDate = new Date();
        String msgDateTime = AppServiceLocator.getInstance().getSessionManager().getPreviewDate(appContext);

        if(msgDateTime == null || msgDateTime.isEmpty() || msgDateTime.trim().equalsIgnoreCase("")) {
            return localDate;
        }

        // The stored preview date is read as date only, at local midnight; a value that fails to
        // parse gives the current time.
        SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd", AppUtils.getLocale(appContext));

        try {
            localDate = apiDateFormat.parse(msgDateTime);
        } catch (ParseException e) {
            localDate = new Date();
        }

        return localDate;
    }

    public static Bitmap captureViewBitmap(View view){
        View vv = view.getRootView();

        // Returns the root view's own cached bitmap, not a copy, and leaves the cache enabled
        // after the call.
        vv.setDrawingCacheEnabled(true);

        vv.getDrawingCache();

        return vv.getDrawingCache();
    }

    public static File saveScreenshot(File screenshotFile, Bitmap bitmap){

        // The passed file is replaced, so output always goes to screenshot.png at the external
        // storage root.
        screenshotFile =  new File(Environment.getExternalStorageDirectory() + "/screenshot.png");
        try
        {
            //  make a new file to save the bitmap
            FileOutputStream out = new FileOutputStream(screenshotFile);
            // The stream is closed in finally even if compression or flushing throws.
            try {
                //  write bitmap into the file pointed by 'out'
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                //  flush output stream
                out.flush();
            } finally {
                //  close output stream
                out.close();
            }
        }
        catch (FileNotFoundException e)
        {
            Log.e("GREC", e.getMessage(), e);
        }
        catch (IOException e)
        {
            Log.e("GREC", e.getMessage(), e);
        }

        // Returned even when writing failed, so the file may be missing or incomplete.
        return screenshotFile;
    }

    public static void shareImage(String title, String text, Activity activity, File file){

        // The authority must match a FileProvider declared for this package, or getUriForFile
        // throws.
        Uri imageUri = FileProvider.getUriForFile( activity,
                activity.getApplicationContext().getPackageName() + ".com.ibm.watson.developer_cloud.android.provider.provider",
                file);

        // Create the share intent and start the share activity
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType( "image/*" );
        // Lets the chosen app read the content URI without storage permission.
        shareIntent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        activity.startActivity(Intent.createChooser(shareIntent, "Share via"));
    }

    public static void shareText(String message, Activity activity) {
        // Null or empty messages are ignored without showing a chooser.
        if(message != null && !message.isEmpty()){

            Intent shareTextIntent = new Intent();
            shareTextIntent.setAction(Intent.ACTION_SEND);
            shareTextIntent.putExtra(Intent.EXTRA_TEXT, message);
            shareTextIntent.setType("text/plain");
            activity.startActivity(Intent.createChooser(shareTextIntent, null));
        }
    }

    /**
     * Nothing opens below API 19, and the KitKat branch covers API 19 only. In every case the
     * storage permission is then marked as not yet asked.
     */
    public static void openAppSettings(Activity activity) {

        // From API 21 the details screen opens with extra package and uid values; at API 19 a
        // default-category intent is used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            intent.putExtra ("app_package", activity.getPackageName());
            intent.putExtra("app_uid", activity.getApplicationInfo().uid);
            activity.startActivity(intent);
        }
        else if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT){

            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        }

        // Runs even when no settings screen was opened.
        AppServiceLocator.getInstance().getSessionManager().saveStoragePermissionRequested(activity, true);
    }

    public static void updateSignIn(Activity activity, boolean signedIn){

        // Only the stored flag changes; no sign-in or sign-out request is made here.
        AppServiceLocator.getInstance().getSessionManager().saveAuthenticated(activity, signedIn);
    }

    public static long hoursBetween(Calendar calendarFirst, Calendar calendarLast){

        long diff = calendarLast.getTime().getTime() - calendarFirst.getTime().getTime();
        // Truncates toward zero, and is negative when the last calendar comes before the first. 90
        // minutes gives 1.
        return diff / (60 * 60 * 1000);
    }

    public static long minutesBetween(Calendar calendarFirst, Calendar calendarLast) {

        long diff = calendarLast.getTime().getTime() - calendarFirst.getTime().getTime();
        return diff / (60 * 1000);
    }

    public static Calendar getCurrentCalendar(Context context) {

        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        String msgDateTime = AppServiceLocator.getInstance().getSessionManager().getPreviewDate(context);
        // The preview value is parsed in the full API timestamp format; a value that does not
        // parse leaves the current time.
        if (msgDateTime != null && !msgDateTime.isEmpty() && !msgDateTime.trim().equalsIgnoreCase("")) {

            calendar = AppUtils.parseApiDate(context, msgDateTime);
        }

        return calendar;
    }

    public static boolean isPdfFile(String filename) {

        // The name is rejected for more than one dot, for any backslash or slash, or when ".pdf"
        // is missing or found only at index 0. "a.pdf" passes; ".pdf", "a.b.pdf" and "a.PDF" fail.
        if(StringUtils.countMatches(filename, ".") > 1) {
            return false;
        }

        if(filename.contains("\\")) {
            return false;
        }

        if(filename.contains("/")){
            return false;
        }

        if(filename.contains("./")) {
            return false;
        }

        return filename.indexOf(".pdf") > 0;
    }

}
