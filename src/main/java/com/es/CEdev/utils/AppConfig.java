package com.es.CEdev.utils;

import com.es.CEdev.enums.Environment;
import com.es.CEdev.enums.Region;

/**
 * Environment settings: the hosts the app talks to, the sign-in pool ids and the region and
 * business unit of the build. The UI constants are inherited from config.AppConfig, so both
 * read the same fields. The hosts are placeholders; a run points them at the services it uses.
 */
public class AppConfig extends com.es.CEdev.config.AppConfig {

    /** Shop and API host; Retrofit bases need the trailing slash. */
    public static String baseUrl = "https://api.example/";
    public static String apiUrl = "https://api.example/";
    public static String apiBaseUrl = "https://api.example/";
    public static String authUrl = "https://auth.example/";
    /** Store domain, no trailing slash: paths are appended as "/customer/...". */
    public static String storeUrl = "https://www.shop.example";
    public static String PUBLIC_DOMAIN_NAME = "https://www.shop.example";
    public static String ahriBaseUrl = "https://ahri.example";
    public static String ahriUrl = "https://ahri.example/";
    public static String commUrl = "https://api.example/";
    public static String condUrl = "https://api.example/";
    public static String warrantyUrl = "https://warranty.example/";

    /** Geocoding host and static-map address, with the key both send. */
    public static String geocodeBaseUrl = "https://maps.example/";
    public static String staticMapUrl = "https://maps.example/maps/api/staticmap";
    public static String mapsApiKey = "YOUR_GOOGLE_MAPS_API_KEY";

    /** Cognito user pool and identity pool. */
    public static String USER_POOL_ID = "us-east-1_example";
    public static String CLIENT_ID = "example-client-id";
    public static String CLIENT_SECRET_KEY = "example-client-secret";
    public static String IDENTITY_POOL_ID = "us-east-1:00000000-0000-0000-0000-000000000000";
    public static String identityPoolId = IDENTITY_POOL_ID;
    public static String cognitoPoolId = USER_POOL_ID;
    public static String cognitoClientId = CLIENT_ID;
    public static String cognitoClientSecret = CLIENT_SECRET_KEY;
    public static String cognitoIdentityId = IDENTITY_POOL_ID;
    /** Endpoints of the user pool and identity pool services of the region. */
    public static String cognitoUserPoolUrl = "https://cognito-idp.us-east-1.amazonaws.com/";
    public static String cognitoIdentityUrl = "https://cognito-identity.us-east-1.amazonaws.com/";

    /** Region and business unit of the build, as Region and Brand names. */
    public static String region = Region.CE.toString();
    public static String appRegion = Region.CE.toString();
    public static String regionCode = Region.CE.toString();
    public static String regionName = Region.CE.toString();
    public static String currentRegion = Region.CE.toString();
    public static String REGION = Region.CE.toString();
    public static String businessUnit = Region.CE.toString();
    public static String BUSINESS_UNIT = Region.CE.toString();
    public static String brandCode = Region.CE.toString();
    /** Regions whose scanned items open product details. */
    public static Region[] PRODUCT_DETAILS_REGIONS = {Region.CE};

    public static String environment = Environment.DEVELOPMENT.toString();
    public static String build = "dev";
    public static String scheme = "contractorassist";
    public static String systemId = "contractor_assist";
    public static String DARK_THEME_KEY = "dark";
    public static String LIGHT_THEME_KEY = "light";
}
