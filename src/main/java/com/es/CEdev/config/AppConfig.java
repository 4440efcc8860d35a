/*
 * Holds process-wide settings as public static fields: session, account, brand and locale strings,
 * permission sets, page file names and image or web addresses. Most fields are mutable and shared
 * by any code that reads or assigns them, so a value set in one place is seen everywhere for the
 * life of the process. Two helpers tell debug and staging builds apart by the package-name suffix.
 */
package com.es.CEdev.config;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.util.Pair;

/**
 * Application configuration
 */
public class AppConfig {
    public static float defaultScale = 3219;
    public static double sentinelValue = -1.0;
    /**
     * Captured once, when the class is first loaded, from the API level of the running device.
     */
    public static int sdkVersion = android.os.Build.VERSION.SDK_INT;
    /**
     * Session, user and account strings start empty until other code assigns them.
     */
    public static String sessionToken = "";
    public static String sessionId = "";
    /**
     * Five runtime permissions: fine and coarse location, camera, and external storage read and
     * write.
     */
    public static final String[] storagePermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE };

    /**
     * Two-permission set of fine location and camera.
     */
    public static final String[] cameraPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA };
    /**
     * Manufacturer id sent in warranty lookups, and the key its results are shown under (the brand
     * the search screen lists, as AppPreferences.getWarrantyBrandSearch names it).
     */
    public static final Pair<String, String> ManufacturerIds = new Pair<>("international_comfort_products", "ICP Brands");
    /**
     * Identifier first and display name second, in the same shape as ManufacturerIds.
     */
    public static final Pair<String, String> carrierInfo = new Pair<>("carrier", "Acme Comfort");
    /**
     * Built once at class load from the external storage root plus a fixed folder name and a
     * trailing slash, so a file name can be appended directly. Being final, it keeps that first
     * value.
     */
    public static final String downloadDirectory = Environment.getExternalStorageDirectory().toString() + "/ContractorAssist_Downloaded/";

    public static boolean isFirstRun = true;
    public static String userName = "";
    public static String userEmail = "";
    public static String presentStatus = "No Present";
    public static String presentStatusFallback = "No Present";

    public static String dependencyVersion = "8.3.+";

    /**
     * True only when the package name is present and ends in ".debug"; a null name yields false
     * instead of throwing.
     */
    public static boolean isDebugPackage(Context context) {
        String packageName = context.getPackageName();
        return (packageName != null && packageName.endsWith(".debug"));
    }

    /**
     * Same test as isDebugPackage, for the ".staging" suffix.
     */
    public static boolean isStagingPackage(Context context) {
        String packageName = context.getPackageName();
        return (packageName != null && packageName.endsWith(".staging"));
    }

    public static String accountId = "";
    public static String accountName = "";
    public static String authToken = "";
    public static String refreshToken = "";
    public static String deviceId = "";

    public static String brandId = "";
    public static String brandName = "";

    public static String region = "";
    public static String locale = "";
    public static String countryCode = "";
    public static String currency = "";
    public static String referrer = "";
    /**
     * Path fragments, the first with a leading slash and the second without, so any code joining
     * them to a base must allow for both forms.
     */
    public static String orderHistoryPath = "/sales/order/history/";
    public static String profilePath = "apps/contractor_assist/v1/profile/";
    public static boolean isNotificationsEnabled = true;

    // page faq
    public static String productAvailabilityFaqPage = "ProductAvailability_FAQ.html";
    /**
     * ahriFaqPage and ahriFaqAltPage hold the same file name.
     */
    public static String ahriFaqPage = "AHRI_FAQ.html";

    public static String claimFormHelpPage = "Claim_form_help.html";
    public static String ahriFaqAltPage = "AHRI_FAQ.html";
    public static String documentFaqPage = "Document_FAQ.html";
    public static String homeFaqPage = "Home_FAQ.html";
    public static String partsListFaqPage = "PartsList_FAQ.html";
    public static String warrantyClaimsFaqPage = "Warranty_Claims_FAQ.html";
    public static String scanStockFaqPage = "Scan_Stock_FAQ.html";
    public static String warrantyFaqPage = "Warranty_FAQ.html";
    public static String orderStatusFaqPage = "Order_Status_FAQ.html";
    public static String authenticationFaqPage = "Authentication_FAQ.html";
    public static String calcsFaqPage = "calcs_FAQ.html";
    public static String ductulatorTermsPage = "Ductulator_Terms_Of_Use.html";

    // url images
    public static String emptyJobHelperUrl = "http://images.example/is/image/ExampleCo/CA_EmptyJobHelper";
    public static String emptyWarehouseHelperUrl = "http://images.example/is/image/ExampleCo/CA_EmptyWarehouseHelper";

    public static String upgradeImageUrl = "https://images.example/is/image/ExampleCo/CA_Upgrade_9.1_android?wid=1000";
    public static String upgradeDarkImageUrl = "https://images.example/is/image/ExampleCo/CA_Upgrade_9.1_android_dark?wid=1000";

    // daily giveaway
    public static String giveawayInviteUrl = "http://images.example/is/image/ExampleCo/CA_DG_Invite_3x?wid=98";
    public static String giveawayRulesUrl = "https://assets.example/web-root/daily_giveaway/dg_rules.html";
    public static String giveawayBannerUrl = "http://images.example/is/image/ExampleCo/CA_DG_Giveaway_Registration_Banner_3x?wid=1024";


    // urls
    public static String smsTermsUrl = "https://assets.example/web-root/legal/SMS_Terms.html?brandid=";
    /**
     * Ends with an open query parameter, so a brand id string can be appended directly.
     */
    public static String privacyPolicyUrl = "https://assets.example/web-root/privacy_policy/CA_Privacy_Policy.html?brandid=";

    // dockside image urls
    public static String docksideLargeUrl = "http://images.example/is/image/ExampleCo/CA_dockside_large?fmt=png-alpha";
    public static String docksideSmallUrl = "http://images.example/is/image/ExampleCo/CA_dockside_small?fmt=png-alpha";
}
