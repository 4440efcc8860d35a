/*
 * Stand-in for the Places compatibility library's AutocompletePrediction (not served by any
 * registry): one geocoded address, its first line as primary text and the rest as secondary text;
 * the given style marks where the query matches.
 */
package com.google.android.libraries.places.compat;

import android.location.Address;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.data.Freezable;

import java.util.Locale;

public class AutocompletePrediction implements Freezable<AutocompletePrediction> {

    private final String primaryText;
    private final String secondaryText;
    private final String query;

    AutocompletePrediction(String primaryText, String secondaryText, String query) {
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
        this.query = query;
    }

    static AutocompletePrediction of(Address address, String query) {
        String first = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
        String primary = first == null ? "" : first;
        String secondary = "";
        int comma = primary.indexOf(',');
        if (comma > 0) {
            secondary = primary.substring(comma + 1).trim();
            primary = primary.substring(0, comma);
        }
        return new AutocompletePrediction(primary, secondary, query);
    }

    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return styled(primaryText, matchStyle);
    }

    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return styled(secondaryText, matchStyle);
    }

    public CharSequence getFullText(CharacterStyle matchStyle) {
        return styled(secondaryText.isEmpty() ? primaryText : primaryText + ", " + secondaryText, matchStyle);
    }

    private CharSequence styled(String text, CharacterStyle style) {
        if (style == null || query == null || query.isEmpty()) return text;
        // Only the first case-insensitive occurrence of the whole query is styled; the public
        // class styles the substrings the Places service reports as matching, which may be
        // several.
        int start = text.toLowerCase(Locale.ROOT).indexOf(query.toLowerCase(Locale.ROOT));
        if (start < 0) return text;
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(CharacterStyle.wrap(style), start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    @Override
    public AutocompletePrediction freeze() {
        return this;
    }

    @Override
    public boolean isDataValid() {
        return true;
    }
}
