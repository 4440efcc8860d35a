/*
 * Sets up the Amazon Cognito user pool and holds the signed-in session, device and username that
 * callers store here. initUserPool must run before getUserPool or getCurrentUser. Each call
 * rebuilds the attribute maps and clears device, but the pool is created only once per instance,
 * using a provider client with the configured region and endpoint. createCredentialsProvider
 * builds an identity-pool credentials provider on its own client and does not depend on the user
 * pool.
 */
package com.es.CEdev.utils;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.util.CognitoIdentityProviderClientConfig;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.cognitoidentityprovider.AmazonCognitoIdentityProviderClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CognitoManager {
    /**
     * These three public collections stay null until initUserPool fills them. attributeToLabel is
     * the exact inverse of labelToAttribute, and attributeNames lists six of their eight
     * attributes.
     */
    public List<String> attributeNames ;
    public Map<String, String> labelToAttribute ;
    public Map<String, String> attributeToLabel;
    private Context context;
    private CognitoUserSession session;
    private CognitoDevice device;
    private CognitoUserPool userPool;
    private String username;
    /**
     * The region is fixed, while both endpoints are overridden from AppConfig.
     */
    private final Regions region = Regions.US_EAST_1;
    private final long refreshThresholdMs = 1800000L; // 30mins

    public CognitoManager(Context context) {
       this.context = context;
    }

    public void initUserPool() {
        initAttributeMaps();
        // The pool is built once, so later calls only reset the maps and the device.
        if (userPool == null  ) {
            // setRefreshThreshold is a static library setting, so it applies process-wide, not
            // just to this pool.
            configureRefreshThreshold();
            // The client carries anonymous credentials, and its region and endpoint are set before
            // it is handed to the pool.
            AmazonCognitoIdentityProviderClient client = new AmazonCognitoIdentityProviderClient(new AnonymousAWSCredentials(), new ClientConfiguration());
            client.setRegion(Region.getRegion(region));
            client.setEndpoint(AppConfig.cognitoUserPoolUrl);
            userPool = new CognitoUserPool(context, AppConfig.USER_POOL_ID,
                    AppConfig.CLIENT_ID,
                    AppConfig.CLIENT_SECRET_KEY,
                    client);
        }

        // Cleared on every call, even when the pool already existed, so a device must be set again
        // after each init.
        device = null;
    }

    public CognitoCachingCredentialsProvider createCredentialsProvider(Context context) {
        AmazonCognitoIdentityClient identityClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        identityClient.setRegion(Region.getRegion(region));
        identityClient.setEndpoint(AppConfig.cognitoIdentityUrl);
        // Passing the custom identityClient makes the endpoint override above apply to identity
        // calls.
        return new CognitoCachingCredentialsProvider(context, null, AppConfig.IDENTITY_POOL_ID, null, null, identityClient, null);
    }

    public CognitoUserPool getUserPool() {
        return userPool;
    }

    private void initAttributeMaps() {
        attributeNames = new ArrayList<>();
        attributeNames.add("given_name");
        attributeNames.add("middle_name");
        attributeNames.add("family_name");
        attributeNames.add("nickname");
        attributeNames.add("phone_number");
        attributeNames.add("email");

        labelToAttribute = new HashMap<>();
        labelToAttribute.put("Given name", "given_name");
        labelToAttribute.put("Family name", "family_name");
        labelToAttribute.put("Nick name", "nickname");
        labelToAttribute.put("Phone number", "phone_number");
        labelToAttribute.put("Phone number verified", "phone_number_verified");
        labelToAttribute.put("Email verified", "email_verified");
        labelToAttribute.put("Email", "email");
        labelToAttribute.put("Middle name", "middle_name");

        attributeToLabel = new HashMap<>();
        attributeToLabel.put("given_name", "Given name");
        attributeToLabel.put("family_name", "Family name");
        attributeToLabel.put("nickname", "Nick name");
        attributeToLabel.put("phone_number", "Phone number");
        attributeToLabel.put("phone_number_verified", "Phone number verified");
        attributeToLabel.put("email_verified", "Email verified");
        attributeToLabel.put("email", "Email");
        attributeToLabel.put("middle_name", "Middle name");
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setDevice(CognitoDevice device) {
        this.device = device;
    }

    public CognitoUser getCurrentUser() {
        // userPool is null until initUserPool runs, so calling this earlier throws
        // NullPointerException.
        return userPool.getCurrentUser();
    }

    public String getErrorMessage(Exception exception) {
        String message = "Internal WarrantyEntitlementSearchError";
        String split = exception.getMessage();

        if (split != null && split.length() > 0) {
            // Keeps the text before the first "(", so "Bad password (Service: X)" gives "Bad
            // password " with its trailing space. A null or empty message keeps the fixed fallback
            // text.
            message = split.split("\\(")[0];
            if (split != null && split.length() > 0)  {
                return message;
            }
        }
        return message;
    }

    public void setSession(CognitoUserSession session) {
        this.session = session;
    }

    public CognitoUserSession getSession() {
        return session;
    }

    public void configureRefreshThreshold(){
        // Only debug and staging packages get the 30-minute threshold; other builds keep the
        // library default.
        if (AppConfig.isDebugPackage(context) || AppConfig.isStagingPackage(context)) {
            // This will set the refresh threshold to 30 mins for both staging/Debug.
            CognitoIdentityProviderClientConfig.setRefreshThreshold(refreshThresholdMs);
        }
    }
}
