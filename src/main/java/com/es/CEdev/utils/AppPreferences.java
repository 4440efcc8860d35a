/*
 * Stores the app's user, session, settings and screen-state values in Android SharedPreferences
 * files, one named file per group, and reads them back with fixed defaults. Each call opens its
 * file by name through the given Context and writes with apply(). apply() updates the in-memory
 * copy at once, so later reads see the new value, and the disk write happens in the background.
 * Model objects are kept as Gson JSON strings and rebuilt with fromJson, which gives null when
 * nothing was saved. Several files are shared by many methods, so a clear() on one file also drops
 * every other key kept in it. A group of history methods keeps bounded, ordered lists in
 * caller-named files under the numeric string keys "0", "1" and so on, and removes or re-adds
 * items by rebuilding the whole list.
 */
package com.es.CEdev.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.ArrayMap;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.es.CEdev.models.branch.Branch;
import com.es.CEdev.models.common.RawData;
import com.es.CEdev.models.common.SearchCatalog;
import com.es.CEdev.models.duct.DuctInputs;
import com.es.CEdev.models.giveaway.DailyGiveawayProfile;
import com.es.CEdev.models.partlookup.parcel.ProductBundle;
import com.es.CEdev.models.product.BarcodeRules;
import com.es.CEdev.models.promo.MessagingInfo;
import com.es.CEdev.models.thirdparty.Region;
import com.es.CEdev.models.thirdparty.RegionChoice;
import com.es.CEdev.models.thirdparty.UserProfile;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AppPreferences {
    /**
     * Capacity of every history list. Once a file holds this many entries, addRecentItem pushes
     * the oldest item out, and pushItemToList walks exactly this many keys; with 10 the keys run
     * from "0" to "9". The field is static and not final, so a change affects every history file
     * at once.
     */
    private static int historyLimit = 10;

    /**
     * The whole SearchCatalog is written as one JSON string, so each save replaces the previous
     * catalog completely; nothing is merged.
     */
    public void saveHiddenModules(Context context, SearchCatalog searchCatalog){
        Gson gson = new Gson();
        String hiddenModuleJson = gson.toJson(searchCatalog);
        SharedPreferences sharedPreferences = context.getSharedPreferences("inProgressModules",Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("hiddenModules",hiddenModuleJson).apply();
    }

    /**
     * With nothing saved, getString returns null and Gson's fromJson returns null for a null
     * string, so callers get null rather than an empty catalog.
     */
    public SearchCatalog loadHiddenModules(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("inProgressModules",Context.MODE_PRIVATE);
        String hiddenModuleJson = sharedPreferences.getString("hiddenModules",null);
        Gson gson = new Gson();
        return gson.fromJson(hiddenModuleJson,SearchCatalog.class);
    }

    /**
     * Both parts of the pair are unboxed into ints, so neither may be null. The first part is the
     * temperature unit and the second the pressure unit, the same order loadUnitSelection returns.
     */
    public void saveUnitSelection(Context context, Pair<Integer, Integer> unitSelection){
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistProfile",Context.MODE_PRIVATE);
        // Each unit is committed by its own apply call into the shared profile file, and
        // getUserProfile later returns these keys along with the rest of that file.
        sharedPreferences.edit().putInt("ptCalc_last_selected_unit_temperature",unitSelection.first).apply();
        sharedPreferences.edit().putInt("ptCalc_last_selected_unit_pressure",unitSelection.second).apply();
    }

    /**
     * Units that were never saved read as 0, so a fresh install gets the pair (0, 0).
     */
    public Pair<Integer, Integer> loadUnitSelection(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistProfile",Context.MODE_PRIVATE);
        Integer temperatureUnit = sharedPreferences.getInt("ptCalc_last_selected_unit_temperature",0);
        Integer pressureUnit = sharedPreferences.getInt("ptCalc_last_selected_unit_pressure",0);
        return new Pair<>(temperatureUnit, pressureUnit);
    }

    public void saveStockListAmount(Context context, int amount){
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistProfile",Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("stock_list_amount",amount).apply();
    }

    /**
     * Returns 0 until saveStockListAmount has stored a value; the key lives in the shared profile
     * file.
     */
    public int getStockListAmount(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistProfile",Context.MODE_PRIVATE);
        return sharedPreferences.getInt("stock_list_amount",0);
    }

    /**
     * The environment string has its own debug-panel file; getConduitEnv returns null until this
     * has been called.
     */
    public void saveConduitEnv(Context context, String conduitEnv){
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorDebugPanel",Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("conduitEnv",conduitEnv).apply();
    }

    @Nullable
    public String getConduitEnv(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorDebugPanel",Context.MODE_PRIVATE);
        return sharedPreferences.getString("conduitEnv",null);
    }

    /**
     * Uses a different file from saveConduitEnv, so this boolean and that string never collide
     * even though both use the key conduitEnv. A null argument is unboxed by putBoolean and
     * throws.
     */
    public void saveConduitEnvCache(Context context, Boolean conduitEnv){
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorDebugPanelCache",Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("conduitEnv",conduitEnv).apply();
    }

    @Nullable
    public Boolean getConduitEnvCache(Context context){
        // Reads true when no value has been stored in the cache file.
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorDebugPanelCache",Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("conduitEnv",true);
    }

    /**
     * Language and market go into the settings file by two separate applies; getAllSettings
     * returns them together with any region URL saved there.
     */
    public void saveLanguageAndMarket(Context context, String language, String market){
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistSetting",Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("settingLanguage",language).apply();
        sharedPreferences.edit().putString("settingMarket",market).apply();
    }
    /**
     * Returns every entry of the settings file, not only language and market, so the map also
     * holds app_url_region once saveAppUrlRegion has run. Each writer of this file shown here
     * stores a string, which is what the cast to a String map depends on. Before any save the map
     * is empty.
     */
    public Map<String, String> getAllSettings(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistSetting",Context.MODE_PRIVATE);
        return (Map<String, String>) sharedPreferences.getAll();
    }

    public void saveAppUrlRegion(Context context, String url){
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistSetting",Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("app_url_region",url).apply();
    }

    /**
     * Returns "" rather than null when no region URL was saved, so callers check for an empty
     * string.
     */
    public String getAppUrlRegion(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistSetting",Context.MODE_PRIVATE);
        return sharedPreferences.getString("app_url_region","");
    }
    /**
     * The flag shares the profile file, so it also shows up in the map returned by getUserProfile.
     */
    public void saveStoragePermissionRequested(Context context, boolean value){
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistProfile",Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("user_first_permission_request_storage",value).apply();
    }
    /**
     * Returns true when the flag was never written and the stored boolean otherwise, the same
     * result getBoolean with a default of true would give. The cast relies on this key holding a
     * boolean, which is what saveStoragePermissionRequested writes.
     */
    public boolean isStoragePermissionFirstRequest(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistProfile",Context.MODE_PRIVATE);
        Map<String, ?> profile = sharedPreferences.getAll();
        if (profile.containsKey("user_first_permission_request_storage")) {
            return (boolean) profile.get("user_first_permission_request_storage");
        }else{
            return true;
        }
    }
    /**
     * Saves whether this is the first time user try to enter authentication landing page
     * @param context Application context
     * @param value true if this is first time user try to enter authentication landing page
     */
    public void saveAuthLandingFirstTime(Context context, boolean value) {
        // Stored in the shared profile file; isAuthLandingFirstTime reads false until a value has
        // been saved.
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistProfile",Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("auth_landing_page_first_time", value).apply();
    }
    public boolean isAuthLandingFirstTime(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistProfile",Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("auth_landing_page_first_time", false);
    }

    /**
     * The count shares the profile file, so it is part of the map getUserProfile returns.
     */
    public void saveUnreadMessages(Context context, int quantity){
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistProfile",Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("user_unread_messages",quantity).apply();
    }
    /**
     * Returns 0 when no count was ever stored; the cast depends on saveUnreadMessages being the
     * writer of this key, which stores an int.
     */
    public int getUnreadMessages(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistProfile",Context.MODE_PRIVATE);
        Map<String, ?> profile = sharedPreferences.getAll();
        if (profile.containsKey("user_unread_messages")) {
            return (int) profile.get("user_unread_messages");
        }else{
            return 0;
        }
    }

    /**
     * Get the user profile stored in the device local storage
     * @param context Application context
     * @return A {@link Map} of all the user profile information with each field label as the key, null if user profile does not exist
     */
    public Map<String, Object> getUserProfile(Context context) {
        // The user_id key written by saveUserId works as the marker: without it the whole profile
        // reads as absent and null is returned. With it, the map is every entry of this file, so
        // it also carries unit choices, stock amount, app id, version numbers, version warnings,
        // the permission and landing flags and the unread count, which is why values are typed as
        // Object.
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistProfile",Context.MODE_PRIVATE);
        Map<String, ?> profile = sharedPreferences.getAll();
        if(!profile.containsKey("user_id")){
            return null;
        }else{
            return (Map<String, Object>) profile;
        }
    }
    /**
     * Writing this id is what makes getUserProfile start returning the profile map instead of
     * null.
     */
    public void saveUserId(Context context, int userId){
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistProfile",Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("user_id", userId).apply();
    }
    public void saveAppId(Context context, String appId){
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistProfile",Context.MODE_PRIVATE);
        // A null id is replaced by a fixed placeholder string, so the app_id key is present after
        // every call.
        appId = appId == null ? "androidIdInaccessible" : appId;
        sharedPreferences.edit().putString("app_id", appId).apply();
    }

    /**
     * The three version parts go into separate int keys, each by its own apply; for example 3, 12,
     * 1 is stored as major_version 3, minor_version 12 and patch_version 1.
     */
    public void saveAppVersion(Context context, int major, int minor, int patch) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistProfile", Context.MODE_PRIVATE);
        sharedPreferences.edit().putInt("major_version", major).apply();
        sharedPreferences.edit().putInt("minor_version", minor).apply();
        sharedPreferences.edit().putInt("patch_version", patch).apply();

    }

    /**
     * The three strings share the profile file. Each getter below returns "" for a value never
     * saved, and saving null for one of them removes that key, because SharedPreferences treats a
     * null string as a removal.
     */
    public void saveVersionWarnings(Context context, String warningVersion, String requiredVersion, String urlMarket) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistProfile", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("app_warning_version", warningVersion).apply();
        sharedPreferences.edit().putString("app_required_version", requiredVersion).apply();
        sharedPreferences.edit().putString("app_url_market", urlMarket).apply();
    }

    /**
     * Returns "" when no warning version was saved; the two getters that follow work the same way
     * for the required version and the store URL.
     */
    public String getAppWarningVersion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistProfile", Context.MODE_PRIVATE);
        return sharedPreferences.getString("app_warning_version","");
    }

    public String getAppRequiredVersion(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistProfile", Context.MODE_PRIVATE);
        return sharedPreferences.getString("app_required_version","");
    }

    public String getAppMarketUrl(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("contractorAssistProfile", Context.MODE_PRIVATE);
        return sharedPreferences.getString("app_url_market","");
    }

    /**
     * Clearing first removes every key left by the previous user before the four new values are
     * written. The session must be non-null and carry id, access and refresh tokens, since their
     * strings are read directly from it.
     */
    public void saveAuthenticatedUser(Context context, CognitoUserSession session, String userName) {
        clearAuthenticatedUser(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences("lastAuthenticatedUser", Context.MODE_PRIVATE);
        // The id and access tokens are stored as their JWT strings and the refresh token as its
        // plain token string; getLastAuthenticatedUser only returns data once all four keys
        // written here exist.
        sharedPreferences.edit().putString("token_id", session.getIdToken().getJWTToken()).apply();
        sharedPreferences.edit().putString("access_token", session.getAccessToken().getJWTToken()).apply();
        sharedPreferences.edit().putString("refresh_token", session.getRefreshToken().getToken()).apply();
        sharedPreferences.edit().putString("user_name", userName).apply();
    }

    /**
     * The flag has its own file whose key matches the file name; isBiometricEnabled returns false
     * until a value is saved.
     */
    public void saveBiometricEnabled(Context context, boolean isBiometricEnabled) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("isBiometricEnabled", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("isBiometricEnabled", isBiometricEnabled).apply();
    }

    public boolean isBiometricEnabled(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("isBiometricEnabled", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isBiometricEnabled", false);
    }

    /**
     * Decodes a single JSON object mapping user name to token. A missing string and the empty
     * string written by clearBiometricTokens both give a new empty map, so callers can always put
     * into the result.
     */
    private LinkedHashMap<String,String> loadBiometricTokens(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("biometricTokenData", Context.MODE_PRIVATE);
        String biometricTokenJson = sharedPreferences.getString("biometricTokenData", null);
        Gson gson = new Gson();
        return (biometricTokenJson == null || biometricTokenJson.isEmpty()) ? new LinkedHashMap<>(): gson.fromJson(biometricTokenJson,LinkedHashMap.class);
    }

    /**
     * Read, change and write back of the whole map: the stored JSON is decoded, one entry is set,
     * and the full map is written again. Saving for a known user name replaces only that user's
     * token; for example {"userA":"t1"} plus token t2 for userB becomes
     * {"userA":"t1","userB":"t2"}.
     */
    public void saveBiometricToken(Context context, String token, String userName) {
        LinkedHashMap<String,String> biometricTokens = loadBiometricTokens(context);
        biometricTokens.put(userName,token);
        Gson gson = new Gson();
        String biometricTokenJson = gson.toJson(biometricTokens);
        SharedPreferences sharedPreferences = context.getSharedPreferences("biometricTokenData", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("biometricTokenData", biometricTokenJson).apply();
    }

    /**
     * Writes an empty string rather than removing the key; loadBiometricTokens treats that the
     * same as no data at all, so every user's token is gone.
     */
    public void clearBiometricTokens(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("biometricTokenData", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("biometricTokenData", "").apply();
    }

    /**
     * Returns null when no token exists for that user name, including after clearBiometricTokens.
     */
    public String getBiometricToken(Context context, String userName) {
        LinkedHashMap<String,String> biometricToken = loadBiometricTokens(context);
        return biometricToken.get(userName);
    }

    /**
     * Returns null unless all four entries from saveAuthenticatedUser exist, so an empty or partly
     * filled file reads as no user. Otherwise the map is the full file content.
     */
    public Map<String, String> getLastAuthenticatedUser(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("lastAuthenticatedUser", Context.MODE_PRIVATE);
        Map<String, ?> credential = sharedPreferences.getAll();
        if (!credential.containsKey("token_id") || !credential.containsKey("access_token")
                || !credential.containsKey("refresh_token") || !credential.containsKey("user_name")) {
            return null;
        } else {
            return (Map<String, String>) credential;
        }
    }
    /**
     * The last email has its own file; getLastEmail returns "" until one is saved.
     */
    public void saveLastEmail(Context context, String email) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("lastEmailUsedToSignIn", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("lastEmailUsedToSignIn", email).apply();
    }

    public String getLastEmail(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("lastEmailUsedToSignIn", Context.MODE_PRIVATE);
        return sharedPreferences.getString("lastEmailUsedToSignIn", "");
    }

    /**
     * Removes every key in the lastAuthenticatedUser file at once; saveAuthenticatedUser calls
     * this before writing a new user.
     */
    public void clearAuthenticatedUser(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("lastAuthenticatedUser", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
    }

    /**
     * Get the active user's profile stored in the device local storage.
     * @param context Application context
     * @return A {@link Map} of basic active user information with each field label as the key, null if user profile does not exist
     */
    @Deprecated()
    public Map<String, String> getActiveUserProfile(Context context) {
        // The profile counts as present only when all six keys written by saveActiveUserProfile
        // exist. The map returned is every entry of the shared activeUserProfile file, so it also
        // holds branch, authentication, scanner and dockside entries stored there by other
        // methods.
        SharedPreferences sharedPreferences = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        Map<String, ?> profile = sharedPreferences.getAll();
        if (!profile.containsKey("full_name") || !profile.containsKey("email_address")
                || !profile.containsKey("phone_number") || !profile.containsKey("company_name")
        || !profile.containsKey("company_size") || !profile.containsKey("company_role")) {
            return null;
        } else {
            return (Map<String, String>) profile;
        }
    }

    /**
     * Remove all elements stored in {@code activeUserProfile} SharedPreference
     * @param context Application context
     */
    @Deprecated()
    public void clearActiveUserProfile(Context context) {
        // Clears the whole activeUserProfile file, which also erases the branch id, region,
        // coordinates, branch name, stored Branch, isAuthenticated, branch region, scanner flash
        // and sound, vehicle type and dockside values that other methods keep in it.
        SharedPreferences sharedPreferences = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        sharedPreferences.edit().clear().apply();
    }

    /**
     * Replaces the stored active user profile
     * @param context Application context
     * @param profileMap The entire user profile data to be saved, presented in key-value pairs
     */
    @Deprecated()
    public void saveActiveUserProfile(Context context, Map<String, String> profileMap) {
        // Calling clearActiveUserProfile first wipes every other entry of this file, such as
        // branch data, flags and dockside values, before the six profile fields are written again.
        // A field missing from profileMap yields null, and putString with null removes that key,
        // so getActiveUserProfile would then return null.
        clearActiveUserProfile(context);
        SharedPreferences sharedPreferences = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("full_name", profileMap.get("full_name")).apply();
        sharedPreferences.edit().putString("email_address",profileMap.get("email_address")).apply();
        sharedPreferences.edit().putString("phone_number", profileMap.get("phone_number")).apply();
        sharedPreferences.edit().putString("company_name", profileMap.get("company_name")).apply();
        sharedPreferences.edit().putString("company_size", profileMap.get("company_size")).apply();
        sharedPreferences.edit().putString("company_role", profileMap.get("company_role")).apply();
    }

    /**
     * Saves the branch id, region and coordinates in the active user profile;
     * coordinates are stored as raw long bits
     */
    @Deprecated()
    public void saveMyBranch(Context context, String myBranch, String region, double myBranchLat, double myBranchLon) {
        // SharedPreferences has no double type, so each coordinate's 64 bits are kept in a long;
        // getBranchInfoMap turns them back with longBitsToDouble without any loss of precision.
        SharedPreferences sharedPreferences = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("my_branch_id", myBranch).apply();
        sharedPreferences.edit().putLong("my_branch_lat",Double.doubleToRawLongBits(myBranchLat)).apply();
        sharedPreferences.edit().putLong("my_branch_lon",Double.doubleToRawLongBits(myBranchLon)).apply();
        sharedPreferences.edit().putString("my_branch_REGION", region).apply();
    }

    /**
     * Saves only the branch id and region in the active user profile
     */
    public void saveBranchIdAndRegion(Context context, String myBranchId, String region) {
        // Coordinates already stored by saveMyBranch are left as they are; only the id and region
        // keys change.
        SharedPreferences sharedPreferences = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("my_branch_id", myBranchId).apply();
        sharedPreferences.edit().putString("my_branch_REGION", region).apply();
    }

    /**
     * Saves the service bench credentials; password and token are stored as JSON
     */
    public void saveServiceBenchCredentials(Context context,
                                            String serviceBenchId,
                                            String userId, RawData password,
                                            String claimConfirmationEmail,
                                            boolean isCidDistributor,
                                            RawData token) {
        // Password and token are RawData objects written as Gson JSON; the remaining values are
        // plain strings and one boolean, each committed by its own apply.
        SharedPreferences sharedPreferences = context.getSharedPreferences("serviceBenchCredentials", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("serviceBenchId", serviceBenchId).apply();
        sharedPreferences.edit().putString("userId", userId).apply();
        Gson gson = new Gson();
        String passwordJson = gson.toJson(password);
        String tokenJson = gson.toJson(token);
        sharedPreferences.edit().putString("password", passwordJson).apply();
        sharedPreferences.edit().putString("claimConfirmationEmail", claimConfirmationEmail).apply();
        // The isCidDistributor argument is stored under the key isCeDistributor, the same key that
        // saveCeDistributorFlag and getServiceBenchCredentials use.
        sharedPreferences.edit().putBoolean("isCeDistributor", isCidDistributor).apply();
        sharedPreferences.edit().putString("serviceBenchToken", tokenJson).apply();

    }

    /**
     * Changes only the distributor flag; id, user id, email, password and token stay as they were.
     */
    public void saveCeDistributorFlag(Context context, boolean isCidDistributor) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("serviceBenchCredentials", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("isCeDistributor", isCidDistributor).apply();
    }

    /**
     * Clear old credentials including service bench passwords and service bench tokens
     * @param context Application context
     */
    public void clearServiceBenchSecrets(Context context) {
        // Only password and token are removed. Id, user id, email and flag remain, so
        // getServiceBenchCredentials still returns a RegionChoice afterwards, with null password
        // and token.
        SharedPreferences sharedPreferences = context.getSharedPreferences("serviceBenchCredentials", Context.MODE_PRIVATE);
        sharedPreferences.edit().remove("password").apply();
        sharedPreferences.edit().remove("serviceBenchToken").apply();
    }

    public RegionChoice getServiceBenchCredentials(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("serviceBenchCredentials", Context.MODE_PRIVATE);
        String serviceBenchId = sharedPreferences.getString("serviceBenchId", null);
        String userId = sharedPreferences.getString("userId", null);
        String passwordJson = sharedPreferences.getString("password", null);
        // A missing password string gives null here, because fromJson returns null for null input;
        // the token below is decoded the same way.
        RawData password = new Gson().fromJson(passwordJson, RawData.class);
        String tokenJson = sharedPreferences.getString("serviceBenchToken", null);
        RawData serviceBenchToken = new Gson().fromJson(tokenJson, RawData.class);
        String claimConfirmationEmail = sharedPreferences.getString("claimConfirmationEmail", null);
        boolean isCidDistributor = sharedPreferences.getBoolean("isCeDistributor", false);
        // A RegionChoice is built only when id, user id and confirmation email are all present.
        // Password, token and the flag, which defaults to false, may be missing without making the
        // result null.
        return (serviceBenchId != null && userId != null && claimConfirmationEmail != null)
                ? new RegionChoice(serviceBenchId, userId, password, claimConfirmationEmail, isCidDistributor, serviceBenchToken)
                : null;
    }

    /**
     * User's branch information
     * @param context
     * @return the Map<String:Object> of branch id, region, latitude and longitude
     */
    public Map<String, Object> getBranchInfoMap(Context context) {
        // Every field has a default: "" for id and region, and 0 bits for each coordinate, which
        // longBitsToDouble turns into 0.0. So the map always has four entries, even before any
        // branch was saved.
        SharedPreferences sharedPreferences = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        String branchID = sharedPreferences.getString("my_branch_id", "");
        String region = sharedPreferences.getString("my_branch_REGION", "");
        double lat = Double.longBitsToDouble(sharedPreferences.getLong("my_branch_lat", 0));
        double lon = Double.longBitsToDouble(sharedPreferences.getLong("my_branch_lon", 0));
        // The android.util ArrayMap holds the four entries under the same key names the
        // preferences file uses.
        Map<String, Object> myBranch = new ArrayMap<>();
        myBranch.put("my_branch_id", branchID);
        myBranch.put("my_branch_REGION", region);
        myBranch.put("my_branch_lat", lat);
        myBranch.put("my_branch_lon", lon);
        return myBranch;
    }

    /**
     * Returns "" when no branch id was saved, whereas getBranchName below returns null.
     */
    public String getMyBranchId(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        return sharedPreferences.getString("my_branch_id", "");
    }


    /**
     * Saves the branch Name in Active user profile
     * @param branchName
     */
    public void saveBranchName(Context context, String branchName){
        // The name is kept apart from the JSON Branch stored under my_branch, and getBranchName
        // returns null until a name is saved.
        SharedPreferences sharedPreferences = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("my_branch_name",branchName).apply();
    }

    /**
     * @return branchName
     */
    public String getBranchName(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        return sharedPreferences.getString("my_branch_name" , null);
    }

    /**
     * Saves the branch in active user profile
     * @param branch
     */
    public void saveBranch(Context context, Branch branch){
        // The Branch is stored as JSON under my_branch; getBranch rebuilds it, or returns null
        // when nothing was saved or the activeUserProfile file was cleared.
        Gson gson = new Gson();
        String branchInfo = gson.toJson(branch);
        SharedPreferences sharedPreferences = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("my_branch",branchInfo).apply();
    }

    /**
     * @return branch
     */
    public Branch getBranch(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        String branch = sharedPreferences.getString("my_branch" , null);
        return new Gson().fromJson(branch,Branch.class);
    }


    /**
     * Save the most commonly used Tools / Pages as a comma separated list, only if nothing is stored yet
     * @param context
     * @param usageList of class name "Strings"
     */
    public void saveRecentlyUsedTools(Context context, ArrayList<String> usageList) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("recently_used_tools", Context.MODE_PRIVATE);
        // Writes only when the file is completely empty and a list is given, so once a value
        // exists later calls change nothing; a new list is never merged into the stored one.
        if(sharedPreferences.getAll().size() == 0 && usageList != null) {
            String tools = "";
            for (int i = 0; i < usageList.size(); i++) {
                // Joins items with commas and adds none after the last one; for example
                // ["A","B","C"] builds "A,B,C".
                tools += ((i+1) == usageList.size()) ? usageList.get(i) : usageList.get(i) + ",";
            }
            // An empty list builds "", which is not written, so the file stays empty and a later
            // call can still save a list.
            if(!tools.equals("")) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("tools", tools);
                editor.apply();
            }
        }
    }


    /**
     * Sets the flag of logOutPopupShown to true
     * @param context
     */
    public void markLogOutPopupShown(Context context){
        // Only ever writes true; no method here sets the flag back to false.
        SharedPreferences sharedPreferences = context.getSharedPreferences("customerInformation", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("logOutPopupShown",true).apply();
    }

    /**
     * @return boolean
     */
    public boolean isLogOutPopupShown(Context context){
        // Reads false until markLogOutPopupShown has run.
        SharedPreferences sharedPreferences = context.getSharedPreferences("customerInformation", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("logOutPopupShown",false);
    }


    /**
     * Saves the boolean to say whether or not the user is authenticated
     * @param isAuthenticated
     */
    public void saveAuthenticated(Context context, boolean isAuthenticated){
        // Shares the activeUserProfile file, so clearActiveUserProfile and saveActiveUserProfile
        // reset it to the default false.
        SharedPreferences sharedPreferences = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("isAuthenticated",isAuthenticated).apply();

    }

    /**
     * @return boolean - weater or not the user is authenticated
     */
    public boolean isAuthenticated(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("isAuthenticated" , false);
    }


    /**
     * Saves greetings message in file
     * @param greetingsMessage
     */
    public void saveGreetingMessage(Context context, String greetingsMessage){
        // The greeting is kept in customerInformation; getGreetingMessage returns "" until one is
        // saved.
        SharedPreferences sharedPreferences = context.getSharedPreferences("customerInformation", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("greetingMessage",greetingsMessage).apply();
    }

    /**
     * @return String
     */
    public String getGreetingMessage(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("customerInformation", Context.MODE_PRIVATE);
        return sharedPreferences.getString("greetingMessage" , "");
    }


    /**
     * Saves The Customer Information associated with the account
     * @param accountInformation
     */
    public void saveCustomerInfo(Context context, UserProfile accountInformation){
        // The UserProfile goes in as one JSON string; getCustomerInfo returns null until a profile
        // is saved.
        SharedPreferences sharedPreferences = context.getSharedPreferences("customerInformation", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String accountInfoJson = gson.toJson(accountInformation);
        sharedPreferences.edit().putString("customerInfo",accountInfoJson).apply();
    }


    /**
     * Customer information associated with the account, can be null if not available.
     * @return UserProfile
     */
    public UserProfile getCustomerInfo(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("customerInformation",Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String accountInfoJson = sharedPreferences.getString("customerInfo",null);
        return gson.fromJson(accountInfoJson,UserProfile.class);
    }


    /**
     * Saves the account region
     * @param region
     */
    public void saveAccountRegion(Context context, Region region){
        // The Region is stored as JSON in customerInformation; getAccountRegion returns null until
        // one is saved.
        SharedPreferences sharedPreferences = context.getSharedPreferences("customerInformation", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String regionJson = gson.toJson(region);
        sharedPreferences.edit().putString("currentAccountRegion",regionJson).apply();
    }

    /**
     * @return Region (current region)
     */
    public Region getAccountRegion(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("customerInformation",Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String regionJson = sharedPreferences.getString("currentAccountRegion",null);
        return gson.fromJson(regionJson,Region.class);
    }


    /**
     * Saves a boolean indicating whether or not you're using a hashed password of not
     * @param isHashed
     */
    public void savePasswordHashFlag(Context context, boolean isHashed){
        // Reads back as false in isPasswordHashed until a value is saved.
        SharedPreferences sharedPreferences = context.getSharedPreferences("customerInformation", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("passwordHashFlag",isHashed).apply();
    }

    /**
     * @return boolean indicating whether or not to use a hashed password
     */
    public boolean isPasswordHashed(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("customerInformation", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("passwordHashFlag" , false);
    }


    /**
     * Sets true if you're using a scanner or false if your not.
     * @param usingScanner
     */
    public void saveScannerMode(Context context, boolean usingScanner){
        SharedPreferences sharedPreferences = context.getSharedPreferences("customerInformation", Context.MODE_PRIVATE);
        sharedPreferences.edit().putBoolean("scannerMode",usingScanner).apply();
    }

    /**
     * @return boolean woth whether or not a scanner is currently active
     */
    public boolean isScannerMode(Context context){
        // Reads true when nothing was saved, so scanner mode is on by default.
        SharedPreferences sharedPreferences = context.getSharedPreferences("customerInformation", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("scannerMode" , true);
    }

    /**
     * saves third party token
     */
    public void saveThirdPartyUserToken(Context context, String idToken){
        // Each third-party value has its own file whose key matches the file name; the token and
        // session getters return "" when nothing was saved.
        SharedPreferences thirdPartyUserToken = context.getSharedPreferences("thirdPartyUserToken", Context.MODE_PRIVATE);
        thirdPartyUserToken.edit().putString("thirdPartyUserToken",idToken).apply();
    }
    /**
     * @return saved third party token
     */
    public String getThirdPartyUserToken(Context context){
        SharedPreferences thirdPartyUserToken =context.getSharedPreferences("thirdPartyUserToken", Context.MODE_PRIVATE);
        return thirdPartyUserToken.getString("thirdPartyUserToken" , "");
    }


    /**
     * saves third party session
     */
    public void saveThirdPartyUserSession(Context context, String idToken){
        // Saved verbatim under its own file; getThirdPartyUserSession returns "" until then.
        SharedPreferences thirdPartyUserSession = context.getSharedPreferences("thirdPartyUserSession", Context.MODE_PRIVATE);
        thirdPartyUserSession.edit().putString("thirdPartyUserSession",idToken).apply();
    }
    /**
     * @return saved third party session
     */
    public String getThirdPartyUserSession(Context context){
        SharedPreferences thirdPartyUserSession =context.getSharedPreferences("thirdPartyUserSession", Context.MODE_PRIVATE);
        return thirdPartyUserSession.getString("thirdPartyUserSession" , "");
    }


    /**
     * saves third party credential
     */
    public void saveThirdPartyUserCredential(Context context, RawData idToken){
        // The RawData is written as Gson JSON in its own file; a null argument is written as the
        // JSON text null.
        SharedPreferences thirdPartyUserCredential = context.getSharedPreferences("thirdPartyUserCredential", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String accountInfoJson = gson.toJson(idToken);
        thirdPartyUserCredential.edit().putString("thirdPartyUserCredential",accountInfoJson).apply();
    }




    // *****************History List Control Methods ********************//

    /**
     * Save item in Shared Preferences file
     * @param item
     */
    public void addRecentItem(Context context, String item,String prefsHistoryName){
        // Empty or whitespace-only items are ignored. item must not be null, because trim is
        // called on it.
        if (item.trim().length()==0){
            return;
        }else{
        // A new item is either placed at the next free key or, when the list is full, pushed onto
        // the end while the oldest item drops off.
        if (findKeyByValue(context,item,prefsHistoryName) == null){
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefsHistoryName,Context.MODE_PRIVATE);
            // Keys stay contiguous from "0", so the entry count equals the next free key; for
            // example three items under "0", "1" and "2" give prefSize 3, and the new item goes
            // under "3".
            int prefSize =  sharedPreferences.getAll().size(); //returns Map<String,?>

            //if list is full, then push values up and put new value at end
            if (prefSize >= historyLimit){
                // With 10 entries every item moves one key down and the item at "0" is lost, so
                // the new item always ends up under "9".
                pushItemToList(sharedPreferences,item);
            }else{
                //if the prefKey is not occupied, then place item in the open position.
                putItemIfAbsent(prefSize,item,sharedPreferences);
            }

        }else{
            //if an item already is in the history file, then remove the old entry and re-input the updated one
            removeItemFromList(context,item,prefsHistoryName);
            // After removal and compaction the item is no longer found, so this call appends it as
            // the newest entry; for example [a,b,c] plus a becomes [b,c,a]. The recursion goes
            // only one level deep.
            addRecentItem(context,item,prefsHistoryName);
        }}}

//Save Model Number and name in shared preferences
    public void saveModelNameByNumber(Context context, String number, String modelName){
        // Both strings must be non-null, and empty ones are skipped. The model number is the key,
        // so saving the same number again overwrites the earlier name.
        if (number.length()>0 && modelName.length()>0){
            SharedPreferences sharedPreferences = context.getSharedPreferences("modelNumberAndName",Context.MODE_PRIVATE);
            sharedPreferences.edit().putString(number,modelName).apply();
        }

    }

    /**
     * Returns "" for a model number that was never saved.
     */
    public String getModelNameByNumber(Context context, String number){
        SharedPreferences sharedPreferences = context.getSharedPreferences("modelNumberAndName",Context.MODE_PRIVATE);
        return sharedPreferences.getString(number,"");
    }

    /**
     * Shifts every item one key down, dropping the first one, and places the new item at the last key
     * @param sharedPreferences history list
     * @param newItem item to add
     */
    private void  pushItemToList(SharedPreferences sharedPreferences, String newItem){
        String key;
        String value;

        // Relies on apply updating memory at once, so each read sees the value moved in the step
        // before. With keys "0" to "9" full, "1" moves to "0" and so on up to "9" moving to "8";
        // key "10" is absent, so its null removes "9" before the new item is written there.
        for (int i = 0; i < historyLimit; i++){
            key = String.valueOf(i+1);
            value = sharedPreferences.getString( key, null);
            sharedPreferences.edit().putString( String.valueOf(i), value).apply();
        }
        //Place 'item' at end of a full list.
        sharedPreferences.edit().putString( String.valueOf(historyLimit-1), newItem).apply();
    }


    /**
     * Stores the item under the given key unless that key is already used
     * @param Key position in the list
     * @param item item to add
     */
    private void  putItemIfAbsent(int Key, String item, SharedPreferences prefs){
        //if the prefKey is not occupied, then place item in the open position.
        if (!prefs.contains(String.valueOf(Key))){
            // Skips the write when the key is taken, so an existing item is never overwritten;
            // addRecentItem only reaches this with fewer than historyLimit entries.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(String.valueOf(Key), item);
            editor.apply();
        }
    }

    /**
     * Returns the items of a history list ordered by their numeric keys
     * @param context
     * @param reflect reverse the order if true
     * @return the sorted items
     */
    public ArrayList<String> getItemsSorted(Context context , Boolean reflect, String prefList) {
        //get recentSearches
        SharedPreferences selectedPrefs = context.getSharedPreferences(prefList,Context.MODE_PRIVATE);
        String value;
        ArrayList<Integer> keyList = new ArrayList<>();
        ArrayList<String> sortedItems = new ArrayList<>();
        // Every key in the file must parse as an integer, or Integer.valueOf throws
        // NumberFormatException. Sorting the parsed numbers, not the key strings, orders items by
        // position.
        for(Map.Entry<String,?> entry : selectedPrefs.getAll().entrySet()){
            keyList.add(Integer.valueOf(entry.getKey()));
           }
        Collections.sort(keyList);
        for (Integer key : keyList ){
            value = selectedPrefs.getString(String.valueOf(key), null);
            sortedItems.add(value);
        }
        // reflect is unboxed and must not be null. Newer items sit at higher keys, so true gives
        // newest first; for example keys 0, 1 and 2 holding a, b and c return [c,b,a].
        if (reflect){
            Collections.reverse(sortedItems);
        }
        return sortedItems;
    }
    /**
     * Scans all entries in turn and returns the key whose value matches, or null. Every value must
     * be a String or the cast throws, and addRecentItem keeps values unique, so at most one key
     * matches.
     */
    private String findKeyByValue(Context context, String disposablePart, String prefsHistoryName){
        SharedPreferences prefs = context.getSharedPreferences(prefsHistoryName,Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (((String) entry.getValue()).equals(disposablePart))
                return entry.getKey();
        }
        return null;
    }

    /**
     * Removes an item from a history list and compacts the remaining items
     * @param context
     * @param disposablePart item to remove
     * @return true if the item was found and removed
     */
    public @NonNull
    Boolean removeItemFromList(Context context, String disposablePart, String prefsHistoryName){
        SharedPreferences prefs = context.getSharedPreferences(prefsHistoryName,Context.MODE_PRIVATE);
        // Removal leaves a gap in the keys, so compactList must renumber before returning. For
        // example, removing a from [a,b,c] leaves "1" and "2"; without compaction prefSize would
        // be 2, key "2" would be taken, and putItemIfAbsent would drop the next new item.
        String key =  findKeyByValue(context,disposablePart, prefsHistoryName);
        if (key != null){
            prefs.edit().remove(key).apply();
            compactList(context,prefsHistoryName);
            return true;
        }else{
            return false;
        }
    }

    /**
     * Clears the list and re-adds the remaining items in their order so that their keys are contiguous
     * @param context
     */
    private void compactList(Context context, String prefsHistoryName){
        SharedPreferences prefs = context.getSharedPreferences(prefsHistoryName,Context.MODE_PRIVATE);
        ArrayList<Integer> keyList = new ArrayList<>();
        ArrayList<String> existingList = new ArrayList<>();
        for(Map.Entry<String,?> entry : prefs.getAll().entrySet()){
            keyList.add(Integer.valueOf(entry.getKey()));
        }
        // Items are collected in numeric key order before anything is cleared, so their order
        // survives the rebuild.
        Collections.sort(keyList);
        for (Integer key : keyList ){
            String remainingItem = prefs.getString(String.valueOf(key), null);
            existingList.add(remainingItem);
        }
        // After the clear the items are added back one by one from "0", so order is kept and keys
        // become contiguous; for example "0"=a and "2"=c become "0"=a and "1"=c.
        clearPreferences(context,prefsHistoryName);
        for (int i = 0 ; i < existingList.size(); i++){
            addRecentItem(context,existingList.get(i),prefsHistoryName);
        }
    }

    /**
     * Removes all values of the given preferences file
     * @param context
     */
    public void clearPreferences(Context context, String prefsHistoryName){
        // Clears every key of the named file; for a history file this empties the list.
        SharedPreferences prefs = context.getSharedPreferences(prefsHistoryName,Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }



    /**
     * The rules are stored as one JSON string; getBarcodeRules returns null until they are saved
     * or after clearBarcodeRules.
     */
    public void saveBarcodeRules(Context context, BarcodeRules barcodeRules){
        Gson gson = new Gson();
        String barcodeJson = gson.toJson(barcodeRules);
        SharedPreferences barcodePrefs = context.getSharedPreferences("barcodeRules", Context.MODE_PRIVATE);
        barcodePrefs.edit().putString("barcodeRuleskey",barcodeJson).apply();
    }

    public BarcodeRules getBarcodeRules(Context context){
        SharedPreferences barcodePrefs = context.getSharedPreferences("barcodeRules",Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String barcodeJson  = barcodePrefs.getString("barcodeRuleskey",null);
        return gson.fromJson(barcodeJson,BarcodeRules.class);
    }

    /*
    * Delete Barcode Rule data from sharedPreference
    *
    * */
    public void clearBarcodeRules(Context context){
        // Clears the whole barcodeRules file, so the next getBarcodeRules returns null.
        SharedPreferences barcodePrefs = context.getSharedPreferences("barcodeRules", Context.MODE_PRIVATE);
        barcodePrefs.edit().clear().apply();
    }

    /**
     * The whole search map is written as JSON, replacing the previous one.
     */
    public void saveAhriSearch(Context context,HashMap<String,String> ahriSearch){
        Gson gson = new Gson();
        String lastAhriSearchJson = gson.toJson(ahriSearch);
        SharedPreferences lastAhriSearchprefs = context.getSharedPreferences("lastAhriSearch", Context.MODE_PRIVATE);
        lastAhriSearchprefs.edit().putString("lastAhriSearch",lastAhriSearchJson).apply();
    }

    public HashMap<String, String> getAhriSearch(Context context) {
        SharedPreferences lastAhriSearchprefs = context.getSharedPreferences("lastAhriSearch", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String lastAhriSearchJson = lastAhriSearchprefs.getString("lastAhriSearch", null);
        // Decoded with the raw HashMap class, so Gson builds the map straight from the stored JSON
        // object.
        HashMap<String, String> ahriSearch = gson.fromJson(lastAhriSearchJson, HashMap.class);
        // With nothing saved, a fixed set of four default fields is returned instead of null, so
        // callers always get a filled map.
        if (ahriSearch == null) {
            ahriSearch = new HashMap<>();
            ahriSearch.put("equipment_type","0");
            ahriSearch.put("tonnage","1");
            ahriSearch.put("seer","14");
            ahriSearch.put("brand","0");

        }
        return ahriSearch;
    }

    public void saveWarrantyBrandSearch(Context context, String brandType){
        SharedPreferences warrentySearchBrand = context.getSharedPreferences("historyWarrentyBrandSearch", Context.MODE_PRIVATE);
        warrentySearchBrand.edit().putString("historyWarrentyBrandSearch",brandType).apply();
    }

    public String getWarrantyBrandSearch(Context context) {
        SharedPreferences warrentySearchBrand = context.getSharedPreferences("historyWarrentyBrandSearch", Context.MODE_PRIVATE);
        // When no brand was saved, a fixed default brand string is returned instead of an empty
        // one.
        return warrentySearchBrand.getString("historyWarrentyBrandSearch", "ICP Brands");
    }

    /**
     * Shares activeUserProfile and defaults to true, so clearing that file brings it back to true.
     */
    public boolean getBranchRegion(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        return prefs.getBoolean("branchRegion", true);
    }

    public void saveBranchRegion(Context context, boolean isCarrier) {
        SharedPreferences prefs = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("branchRegion", isCarrier).apply();
    }

    /**
     * Defaults to false and lives in activeUserProfile, so clearing the profile turns the flash
     * setting off.
     */
    public boolean isFlashOnForScanner(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        return prefs.getBoolean("flashStateForScanner", false);
    }

    public void saveFlashStateForScanner(Context context, boolean isFlashOn) {
        SharedPreferences prefs = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("flashStateForScanner", isFlashOn).apply();
    }

    /**
     * The key is spelled soundhStateForScanner here and in saveSoundStateForScanner; both must
     * keep the same spelling or saved values would not be found. Defaults to false.
     */
    public boolean isSoundStateForScanner(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        return prefs.getBoolean("soundhStateForScanner", false);
    }

    public void saveSoundStateForScanner(Context context, boolean isSoundOn) {
        SharedPreferences prefs = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("soundhStateForScanner", isSoundOn).apply();
    }

    public void saveAhriResults(Context context, ProductBundle productBundle){
        SharedPreferences productBundlePrefs = context.getSharedPreferences("tempAhriResults", Context.MODE_PRIVATE);
        // The writer keeps only fields marked with @Expose, while getAhriResults reads with a
        // plain Gson, so any field without @Expose comes back with its default value after a save
        // and load.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
        String productBundleString = gson.toJson(productBundle);
        productBundlePrefs.edit().putString( "tempAhriResults", productBundleString).apply();
    }

    /**
     * Returns null when no results have been saved.
     */
    public ProductBundle getAhriResults(Context context){
        SharedPreferences productBundlePrefs = context.getSharedPreferences("tempAhriResults", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String productBundleString = productBundlePrefs.getString( "tempAhriResults",null);
        return gson.fromJson(productBundleString,ProductBundle.class);
    }

    /**
     * Returns the saved DailyGiveawayProfile, null if not available.
     * @return DailyGiveawayProfile
     */
    public DailyGiveawayProfile getGiveawayProfile(Context context){
        // Returns null until saveGiveawayProfile has run, because fromJson gets a null string.
        SharedPreferences sharedPreferences = context.getSharedPreferences("giveawayProfile",Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String giveawayProfileJson = sharedPreferences.getString("giveawayProfile",null);
        return gson.fromJson(giveawayProfileJson,DailyGiveawayProfile.class);
    }

    /**
     * Saves the DailyGiveawayProfile
     * @param profile
     */
    public void saveGiveawayProfile(Context context, DailyGiveawayProfile profile){
        // The whole profile is written as JSON, replacing any earlier one.
        SharedPreferences sharedPreferences = context.getSharedPreferences("giveawayProfile", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String giveawayProfileJson = gson.toJson(profile);
        sharedPreferences.edit().putString("giveawayProfile",giveawayProfileJson).apply();
    }

    /*
    * Store messaging alert data in shared preferences
    * */
    public void saveMessageAlert(Context context, MessagingInfo messagingInfo){
        // The MessagingInfo is stored as JSON; getMessageAlert returns null until one is saved.
        SharedPreferences sharedPreferences = context.getSharedPreferences("messageAlert", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String messagingInfoJson = gson.toJson(messagingInfo);
        sharedPreferences.edit().putString("messageAlert",messagingInfoJson).apply();
    }

    public MessagingInfo getMessageAlert(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("messageAlert", Context.MODE_PRIVATE);
        String messagingJson = sharedPreferences.getString("messageAlert",null);
        Gson gson = new Gson();
        return gson.fromJson(messagingJson,MessagingInfo.class);
    }

    /**
     * The Boolean is unboxed by putBoolean, so null throws; isVisualInspect reads false until
     * saved.
     */
    public void saveVisualInspect(Context context, Boolean check) {
        SharedPreferences visualInspect = context.getSharedPreferences("isVisualInspect", Context.MODE_PRIVATE);
        visualInspect.edit().putBoolean("isVisualInspect", check).apply();
    }

    public Boolean isVisualInspect(Context context) {
        SharedPreferences visualInspect = context.getSharedPreferences("isVisualInspect", Context.MODE_PRIVATE);
        return visualInspect.getBoolean("isVisualInspect", false);
    }

    /**
     * Same pattern as the visual-inspect flag: own file, unboxed argument, and false when nothing
     * was saved.
     */
    public void saveShowProdImage(Context context, Boolean check) {
        SharedPreferences visualInspect = context.getSharedPreferences("showProdImage", Context.MODE_PRIVATE);
        visualInspect.edit().putBoolean("showProdImage", check).apply();
    }

    public Boolean isShowProdImage(Context context) {
        SharedPreferences visualInspect = context.getSharedPreferences("showProdImage", Context.MODE_PRIVATE);
        return visualInspect.getBoolean("showProdImage", false);
    }


    /**
     * Saves whether the product search dialog should be shown
     * @param check false if the dialog has been checked to not be shown
     */
    public void saveShowProductSearchDialog(Context context, Boolean check) {
        // Each dialog and popup flag has its own file; this one and the three that follow default
        // to true, so the dialog or popup shows until false is saved.
        SharedPreferences showProductSearchDialog = context.getSharedPreferences("showProductSearchDialog", Context.MODE_PRIVATE);
        showProductSearchDialog.edit().putBoolean("showProductSearchDialog", check).apply();
    }

    public Boolean isShowProductSearchDialog(Context context) {
        SharedPreferences showProductSearchDialog = context.getSharedPreferences("showProductSearchDialog", Context.MODE_PRIVATE);
        return showProductSearchDialog.getBoolean("showProductSearchDialog", true);
    }

    /**
     * Defaults to true in isShowProdsPopup.
     */
    public void saveShowProdsPopup(Context context, Boolean check) {
        SharedPreferences showProdsPopup = context.getSharedPreferences("showProdsPopup", Context.MODE_PRIVATE);
        showProdsPopup.edit().putBoolean("showProdsPopup", check).apply();
    }

    public Boolean isShowProdsPopup(Context context) {
        SharedPreferences showProdsPopup = context.getSharedPreferences("showProdsPopup", Context.MODE_PRIVATE);
        return showProdsPopup.getBoolean("showProdsPopup", true);
    }

    /**
     * Defaults to true in isShowPartsSearchDialog.
     */
    public void saveShowPartsSearchDialog(Context context, Boolean check) {
        SharedPreferences showPartsSearchDialog = context.getSharedPreferences("showPartsSearchDialog", Context.MODE_PRIVATE);
        showPartsSearchDialog.edit().putBoolean("showPartsSearchDialog", check).apply();
    }

    public Boolean isShowPartsSearchDialog(Context context) {
        SharedPreferences showPartsSearchDialog = context.getSharedPreferences("showPartsSearchDialog", Context.MODE_PRIVATE);
        return showPartsSearchDialog.getBoolean("showPartsSearchDialog", true);
    }

    /**
     * Defaults to true in isShowSupersedesSearchDialog.
     */
    public void saveShowSupersedesSearchDialog(Context context, Boolean check) {
        SharedPreferences showSupersedesSearchDialog = context.getSharedPreferences("showSupersedesSearchDialog", Context.MODE_PRIVATE);
        showSupersedesSearchDialog.edit().putBoolean("showSupersedesSearchDialog", check).apply();
    }

    public Boolean isShowSupersedesSearchDialog(Context context) {
        SharedPreferences showSupersedesSearchDialog = context.getSharedPreferences("showSupersedesSearchDialog", Context.MODE_PRIVATE);
        return showSupersedesSearchDialog.getBoolean("showSupersedesSearchDialog", true);
    }

    /**
     * The date string is kept as given; getPreviewDate returns "" when none was saved.
     */
    public void savePreviewDate(Context context, String date) {
        SharedPreferences debugData = context.getSharedPreferences("showPreviewDate", Context.MODE_PRIVATE);
        debugData.edit().putString("showPreviewDate", date).apply();
    }

    public String getPreviewDate(Context context) {
        SharedPreferences debugData = context.getSharedPreferences("showPreviewDate", Context.MODE_PRIVATE);
        return debugData.getString("showPreviewDate", "");
    }

    /**
     * The Float is unboxed by putFloat, so a null value throws.
     */
    public void saveDocksideDistance(Context context, Float value) {
        SharedPreferences debugData = context.getSharedPreferences("debugShowDocksideDistance", Context.MODE_PRIVATE);
        debugData.edit().putFloat("debugShowDocksideDistance", value).apply();
    }

    @Nullable
    public Float getDocksideDistance(Context context) {
        SharedPreferences debugData = context.getSharedPreferences("debugShowDocksideDistance", Context.MODE_PRIVATE);
        // Zero means not set: nothing saved reads 0 and gives null, and a saved 0.0f also reads
        // back as null. Any other value, such as 2.5f, is returned boxed.
        float value = debugData.getFloat("debugShowDocksideDistance", 0);
        return value != 0 ? value : null;
    }

    /**
     * The version string is stored as given; getDebugAppVersion returns "" when none was saved.
     */
    public void saveDebugAppVersion(Context context, String version) {
        SharedPreferences debugData = context.getSharedPreferences("debugShowAppVersion", Context.MODE_PRIVATE);
        debugData.edit().putString("debugShowAppVersion", version).apply();
    }

    public String getDebugAppVersion(Context context) {
        SharedPreferences debugData = context.getSharedPreferences("debugShowAppVersion", Context.MODE_PRIVATE);
        return debugData.getString("debugShowAppVersion", "");
    }

    /**
     * Save the passPreviewDate flag
     * @param context
     * @param thirdPartyLaunched value of the flag
     */
    public void savePassPreviewDate(Context context, boolean thirdPartyLaunched) {
        // The flag has its own file whose key matches the file name.
        SharedPreferences passPreviewDate = context.getSharedPreferences("passPreviewDate", Context.MODE_PRIVATE);
        passPreviewDate.edit().putBoolean("passPreviewDate", thirdPartyLaunched).apply();
    }

    /**
     * Return the passPreviewDate flag
     * @param context
     * @return Boolean value of the flag, false if not saved
     */
    public boolean isPassPreviewDate(Context context) {
        SharedPreferences passPreviewDate = context.getSharedPreferences("passPreviewDate", Context.MODE_PRIVATE);
        return passPreviewDate.getBoolean("passPreviewDate", false);
    }

    //DailyGiveaway
    public void saveDailyGiveawayPopupTimestamp(Context context, String timestamp) {
        // The timestamp is stored as the caller's string, without parsing;
        // getDailyGiveawayPopupTimestamp returns "" when none was saved.
        SharedPreferences dailyGiveawayPopupTimeStamp = context.getSharedPreferences("dailyGiveAwayPopupTimeStamp", Context.MODE_PRIVATE);
        dailyGiveawayPopupTimeStamp.edit().putString("dailyGiveAwayPopupTimeStamp", timestamp).apply();
    }

    public String getDailyGiveawayPopupTimestamp(Context context) {
        SharedPreferences dailyGiveawayPopupTimeStamp = context.getSharedPreferences("dailyGiveAwayPopupTimeStamp", Context.MODE_PRIVATE);
        return dailyGiveawayPopupTimeStamp.getString("dailyGiveAwayPopupTimeStamp", "");
    }

    /**
     * Reads false until true has been saved.
     */
    public void saveDailyGiveawayDontShow48h(Context context, boolean check) {
        SharedPreferences dailyGiveawayDontShowFor48Hours = context.getSharedPreferences("dailyGiveawayDontShowFor48Hours", Context.MODE_PRIVATE);
        dailyGiveawayDontShowFor48Hours.edit().putBoolean("dailyGiveawayDontShowFor48Hours", check).apply();
    }

    public boolean isDailyGiveawayDontShow48h(Context context) {
        SharedPreferences dailyGiveawayDontShowFor48Hours = context.getSharedPreferences("dailyGiveawayDontShowFor48Hours", Context.MODE_PRIVATE);
        return dailyGiveawayDontShowFor48Hours.getBoolean("dailyGiveawayDontShowFor48Hours", false);
    }

    /**
     * The game id has its own file; getDailyGiveawayGameId returns "" when none was saved.
     */
    public void saveDailyGiveawayGameId(Context context, String gameId) {
        SharedPreferences dailyGiveawayDontShowFor48Hours = context.getSharedPreferences("dailyGiveAwayGameId", Context.MODE_PRIVATE);
        dailyGiveawayDontShowFor48Hours.edit().putString("dailyGiveAwayGameId", gameId).apply();
    }

    public String getDailyGiveawayGameId(Context context) {
        SharedPreferences dailyGiveawayDontShowFor48Hours = context.getSharedPreferences("dailyGiveAwayGameId", Context.MODE_PRIVATE);
        return dailyGiveawayDontShowFor48Hours.getString("dailyGiveAwayGameId", "");
    }

    /**
     * Reads false until true has been saved.
     */
    public void saveDailyGiveawayDontShowUntilNextGame(Context context, boolean check) {
        SharedPreferences dailyGiveawayDontShowUntilNextGame = context.getSharedPreferences("dailyGiveawayDontShowUntilNextGame", Context.MODE_PRIVATE);
        dailyGiveawayDontShowUntilNextGame.edit().putBoolean("dailyGiveawayDontShowUntilNextGame", check).apply();
    }

    public boolean isDailyGiveawayDontShowUntilNextGame(Context context) {
        SharedPreferences dailyGiveawayDontShowUntilNextGame = context.getSharedPreferences("dailyGiveawayDontShowUntilNextGame", Context.MODE_PRIVATE);
        return dailyGiveawayDontShowUntilNextGame.getBoolean("dailyGiveawayDontShowUntilNextGame", false);
    }

    /**
     * Reads false until true has been saved.
     */
    public void saveDailyGiveawayDontShowFirstTime(Context context, boolean check) {
        SharedPreferences dailyGiveawayDontShowFirstTime = context.getSharedPreferences("dailyGiveawayDontShowFirstTime", Context.MODE_PRIVATE);
        dailyGiveawayDontShowFirstTime.edit().putBoolean("dailyGiveawayDontShowFirstTime", check).apply();
    }

    public boolean isDailyGiveawayDontShowFirstTime(Context context) {
        SharedPreferences dailyGiveawayDontShowFirstTime = context.getSharedPreferences("dailyGiveawayDontShowFirstTime", Context.MODE_PRIVATE);
        return dailyGiveawayDontShowFirstTime.getBoolean("dailyGiveawayDontShowFirstTime", false);
    }

    public void saveStoredModel(Context context, DuctInputs model, String modelName){

        // modelName names both the file and the key, so each model name gets its own file and
        // getStoredModel must be called with the same string.
        SharedPreferences sharedPreferences = context.getSharedPreferences(modelName, Context.MODE_PRIVATE);

        Gson gson = new Gson();
        String modelJson = gson.toJson(model);
        sharedPreferences.edit().putString(modelName,modelJson).apply();
    }

    /**
     * Returns null when nothing is stored under that name.
     */
    public DuctInputs getStoredModel(Context context, String key){
        SharedPreferences sharedPreferences = context.getSharedPreferences(key, Context.MODE_PRIVATE);
        String modelName  = sharedPreferences.getString(key,null);
        return  new Gson().fromJson(modelName,DuctInputs.class);
    }

    /**
     * The number is stored as given; getUserPhoneNumber returns "" when none was saved.
     */
    public void saveUserPhoneNumber(Context context, String phoneNumber) {
        SharedPreferences phone_number = context.getSharedPreferences("user_phone_number", Context.MODE_PRIVATE);
        phone_number.edit().putString("user_phone_number",phoneNumber).apply();
    }

    public String getUserPhoneNumber(Context context) {
        SharedPreferences phone_number = context.getSharedPreferences("user_phone_number", Context.MODE_PRIVATE);
        return phone_number.getString("user_phone_number","");
    }

    /**
     * Make a Flag in SharePreferences if user Order Part First Time
     *
     * */
    public void markFirstTimeOrderDone(Context context) {
        // Only ever writes true; no method here resets it.
        SharedPreferences firstTimeOrderStatusPrefKey = context.getSharedPreferences("user_first_time_order_status", Context.MODE_PRIVATE);
        firstTimeOrderStatusPrefKey.edit().putBoolean("user_first_time_order_status", true).apply();
    }

    /**
     * Inverts the stored flag: true until markFirstTimeOrderDone has run, false after that.
     */
    public boolean isFirstTimeOrderPending(Context context) {
        SharedPreferences firstTimeOrderStatusPrefKey = context.getSharedPreferences("user_first_time_order_status", Context.MODE_PRIVATE);
        return !firstTimeOrderStatusPrefKey.getBoolean("user_first_time_order_status", false);
    }

    /**
     * Stored as JSON in activeUserProfile, so clearing that file drops it;
     * getDocksideNearestBranch returns null until one is saved.
     */
    public void saveDocksideNearestBranch(Context context, Branch branch){
        Gson gson = new Gson();
        String branchJson = gson.toJson(branch);
        SharedPreferences sharedPreferences = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("dockside_nearest_branch", branchJson).apply();
    }

    public Branch getDocksideNearestBranch(Context context){
        SharedPreferences sharedPreferences = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        String branchJson = sharedPreferences.getString("dockside_nearest_branch", null);
        return new com.google.gson.Gson().fromJson(branchJson, Branch.class);
    }

    public void saveVehicleType(Context context, String vehicleType) {
        SharedPreferences prefs = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        prefs.edit().putString("vehicle_type", vehicleType).apply();
    }

    @Nullable
    public String getVehicleType(Context context) {
        // Returns null when no vehicle type was saved or the profile file was cleared.
        SharedPreferences prefs = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        return prefs.getString("vehicle_type", null);
    }

    /**
     * Kept in activeUserProfile, so clearActiveUserProfile and saveActiveUserProfile remove it.
     */
    public void saveDocksideBranchId(Context context, String branchId) {
        SharedPreferences prefs = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        prefs.edit().putString("dockside_branch_id", branchId).apply();
    }

    public void saveDocksideTitle(Context context, String title) {
        SharedPreferences prefs = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        prefs.edit().putString("docksideTitle", title).apply();
    }

    @Nullable
    public String getDocksideTitle(Context context) {
        // Returns null when no title was saved or the profile file was cleared.
        SharedPreferences prefs = context.getSharedPreferences("activeUserProfile", Context.MODE_PRIVATE);
        return prefs.getString("docksideTitle", null);
    }
}
