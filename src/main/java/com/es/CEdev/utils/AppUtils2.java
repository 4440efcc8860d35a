/*
 * Static helpers with no shared state. They cover Gson serialization and parsing, reformatting an
 * ISO-like timestamp, rounding and trimming numbers, mapping language codes to and from names in a
 * string-array resource, and adding tracking parameters to URLs. For URLs, appendTrackingParams
 * either copies mode and utm values out of a second URL through extractUtmParams and
 * appendQueryParam, or falls back to appendUtmParams to add default values.
 */
package com.es.CEdev.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;

import com.es.Baker.R;
import com.es.CEdev.models.service.contract.WarrantyResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class AppUtils2 {
    public static String toJson(Object obj) {
        Gson gson = new Gson();
        String json = gson.toJson(obj);
        // Gson writes a null object as the text "null", and this returns a real null instead so
        // callers can test for it.
        if (json.equals("null")) {
            return null;
        }
        return json;
    }

    public static WarrantyResponse parseApiResponse(String jsonString) {
        Gson gson = new Gson();
        WarrantyResponse apiResponse = null;
        try {
            apiResponse = gson.fromJson(jsonString, WarrantyResponse.class);

        } catch (JsonSyntaxException e) {
            // Handle the exception here
            Log.e("JsonSyntaxException: ", e.getMessage());
        }
        // Stays null when the JSON is malformed, because the syntax error is only logged.
        return apiResponse;
    }

    public static String formatIsoDate(String isoDateString) throws ParseException {
        // The input needs seconds and milliseconds or parse throws ParseException; any text after
        // the milliseconds is not read. There is no zone in the pattern, so the value is read in
        // the device's default zone.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        Date date = inputFormat.parse(isoDateString);
        // The output uses the default locale's short date style, so its order and separators vary
        // by device.
        DateFormat outputFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        return outputFormat.format(date);
    }

    public static double roundToTwoDecimals(double input) {
        // US symbols force '.' as the decimal separator so Double.valueOf can read the text back.
        // DecimalFormat rounds half-even and drops trailing zeros, so 3.14159 gives 3.14 and 2.5
        // stays 2.5.
        DecimalFormat decimalFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        try {
           return Double.valueOf(decimalFormat.format(input));
        } catch (NumberFormatException numberFormatException) {
            Log.e("NumberFormatException", String.valueOf(input));
        }
       // Reached only when the formatted text cannot be parsed back as a double.
       return 0;
    }

    public static String formatDecimalString(Double number) {
        // Trailing zeros and then a bare trailing dot are removed, so 3.0 gives "3" and 2.50 gives
        // "2.5". A null number gives an empty string.
        return number!= null ? String.valueOf(number).contains(".") ?
                String.valueOf(number).replaceAll("0*$", "").replaceAll("\\.$", "") : String.valueOf(number)
                :"";
    }

    public static String getLanguageName(Context context, String languageCode){
        // The array is read by position: index 0 for "en", 1 for "fr", and 2 for any other code. A
        // null code counts as "en".
        ArrayList<String> languageNamesArray = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.Languages)));
        if (languageCode == null) languageCode = "en";
        String languageName;
        if (languageCode.equalsIgnoreCase("en")) {
            languageName = languageNamesArray.get(0);
        } else if (languageCode.equalsIgnoreCase("fr")) {
            languageName = languageNamesArray.get(1);
        } else {
            languageName = languageNamesArray.get(2);
        }
        return languageName;
    }

    /**
     * This is the reverse of getLanguageName. A name matching neither of the first two entries
     * yields "es", and languageName must not be null.
     */
    public static String getLanguageCode(Context context, String languageName){
        ArrayList<String> languageNamesArray = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.Languages)));
        String languageCodeFromPref;
        if (languageName.equalsIgnoreCase(languageNamesArray.get(0))) {
            languageCodeFromPref = "en";
        } else if (languageName.equalsIgnoreCase(languageNamesArray.get(1))) {
            languageCodeFromPref = "fr";
        } else {
            languageCodeFromPref = "es";
        }
        return languageCodeFromPref;
    }

    public static String appendTrackingParams(String url,
                                              @Nullable String urlWithTrackingParams,
                                              int campaign,
                                              String medium) {
        // extractUtmParams returns an empty string rather than null, so the default path is taken
        // only when no second URL is given.
        String trackingParams = (urlWithTrackingParams != null) ? extractUtmParams(urlWithTrackingParams) : null;

        if (trackingParams == null) {
            return appendUtmParams(url, campaign, medium);
        }

        // Ensure query param is appended correctly
        url += url.contains("?") ? "&" : "?";
        url += trackingParams;

        return url;
    }

    public static String appendUtmParams(String url,
                                         int campaign,
                                         String medium) {
        // Each key is added only if its name is not already in the URL. After the first addition
        // the separator becomes '&', so "/p" with campaign 7 and medium "m" gives
        // "/p?utm_source=mobile-app&utm_campaign=7&utm_medium=m".
        boolean hasQueryParams = url.contains("?");

        if (!url.contains("utm_source=")) {
            url += hasQueryParams ? "&utm_source=mobile-app" : "?utm_source=mobile-app";
            hasQueryParams = true;
        }

        if (!url.contains("utm_campaign=")) {
            url += hasQueryParams ? "&utm_campaign=" + campaign : "?utm_campaign=" + campaign;
            hasQueryParams = true;
        }

        if (!url.contains("utm_medium=")) {
            url += hasQueryParams ? "&utm_medium=" + medium : "?utm_medium=" + medium;
        }

        return url;
    }

    /**
     * The calls run innermost first, so the output order is mode, utm_source, utm_medium,
     * utm_campaign. Missing or empty values are left out, so "?utm_medium=a&mode=b" gives
     * "mode=b&utm_medium=a". getQueryParameter decodes values, and they are re-encoded when
     * appended.
     */
    public static String extractUtmParams(String urlWithTrackingParams) {
        Uri uri = Uri.parse(urlWithTrackingParams);

        return appendQueryParam(uri, "utm_campaign",
                appendQueryParam(uri, "utm_medium",
                        appendQueryParam(uri, "utm_source",
                                appendQueryParam(uri, "mode", ""))));
    }

    private static String appendQueryParam(Uri uri, String key, @Nullable String currentParams) {
        if (currentParams == null) {
            currentParams = "";
        }

        // getQueryParameter returns the first value when the key repeats, and null when the key is
        // absent.
        String paramValue = uri.getQueryParameter(key);

        if (paramValue != null && !paramValue.isEmpty()) {
            if (!currentParams.isEmpty()) {
                currentParams += "&";
            }
            currentParams += key + "=" + Uri.encode(paramValue);
        }

        return currentParams;
    }
}
