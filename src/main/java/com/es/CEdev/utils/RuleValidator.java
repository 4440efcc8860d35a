/*
 * Normalizes a scanned barcode with a BarcodeRules object. applyValidationRules checks rule sets
 * in a fixed order and strips the prefixes and suffixes of the first set that matches, using
 * AppUtils.stripAffixes. A full match needs the length within [min, max], a min match needs only
 * length ≥ min, and both need a listed prefix or suffix. There is one overload per product model
 * type, each with the same logic. A barcode that matches no set comes back unchanged.
 */
package com.es.CEdev.utils;

import com.es.CEdev.models.product.BarcodeRules;
import com.es.CEdev.models.product.BoschProducts;
import com.es.CEdev.models.product.InternationalComfortProducts;
import com.es.CEdev.models.product.RheemProducts;

import java.util.ArrayList;

public class RuleValidator {

    public static String applyValidationRules(BarcodeRules barcodeRule, String barcode) throws Exception {
        // Priority is full primary, min primary, full secondary, min tertiary, then full tertiary.
        // A barcode matching several sets is stripped by the earliest one.
        if (matchesFullRule(barcode, barcodeRule.metadata.rules.fullMatch.primary)) {
            return AppUtils.stripAffixes(barcodeRule.metadata.rules.fullMatch.primary.prefixes, barcodeRule.metadata.rules.fullMatch.primary.affixOption, barcodeRule.metadata.rules.fullMatch.primary.suffixes, barcode);
        } else if (matchesMinRule(barcode, barcodeRule.metadata.rules.minMatch.primary)) {
            return AppUtils.stripAffixes(barcodeRule.metadata.rules.minMatch.primary.prefixes, barcodeRule.metadata.rules.minMatch.primary.affixOption, barcodeRule.metadata.rules.minMatch.primary.suffixes, barcode);
        } else if (matchesFullRule(barcode, barcodeRule.metadata.rules.fullMatch.secondary)) {
            return AppUtils.stripAffixes(barcodeRule.metadata.rules.fullMatch.secondary.prefixes, barcodeRule.metadata.rules.fullMatch.secondary.affixOption, barcodeRule.metadata.rules.fullMatch.secondary.suffixes, barcode);
        } else if (matchesMinRule(barcode, barcodeRule.metadata.rules.minMatch.tertiary)) {
            return AppUtils.stripAffixes(barcodeRule.metadata.rules.minMatch.tertiary.prefixes, barcodeRule.metadata.rules.minMatch.tertiary.affixOption, barcodeRule.metadata.rules.minMatch.tertiary.suffixes, barcode);
        } else if (matchesFullRule(barcode, barcodeRule.metadata.rules.fullMatch.tertiary)) {
            return AppUtils.stripAffixes(barcodeRule.metadata.rules.fullMatch.tertiary.prefixes, barcodeRule.metadata.rules.fullMatch.tertiary.affixOption, barcodeRule.metadata.rules.fullMatch.tertiary.suffixes, barcode);
        }
        // Reached when no set matches, and the barcode is returned unstripped.
        return barcode;
    }

    public static boolean matchesFullRule(String barcode, InternationalComfortProducts products) throws Exception {
        // An empty barcode or a null rule set returns false before any field is read. With min 10
        // and max 12, an 11-character barcode with a listed prefix passes, while a 13-character
        // one fails here.
        return barcode.length() > 0 && products != null && barcode.length() <= (products.lengthRange.max) && barcode.length() >= (products.lengthRange.min) &&
                (AppUtils.startsWithAnyPrefix(barcode, (ArrayList) products.prefixes)
                        || AppUtils.endsWithAnySuffix(barcode, (ArrayList) products.suffixes));
    }

    public static boolean matchesMinRule(String barcode, InternationalComfortProducts products) throws Exception {
        // Has no upper length bound, so the 13-character barcode from the full-rule example would
        // pass here.
        return barcode.length() > 0 && products != null && barcode.length() >= (products.lengthRange.min) &&
                (AppUtils.startsWithAnyPrefix(barcode, (ArrayList) products.prefixes)
                        || AppUtils.endsWithAnySuffix(barcode, (ArrayList) products.suffixes));
    }

    /**
     * Same length and affix test as the other full-rule overload, applied to this product type.
     */
    public static boolean matchesFullRule(String barcode, RheemProducts products) throws Exception {
        return barcode.length() > 0 && products != null && barcode.length() <= (products.lengthRange.max) && barcode.length() >= (products.lengthRange.min) &&
                (AppUtils.startsWithAnyPrefix(barcode, (ArrayList) products.prefixes)
                        || AppUtils.endsWithAnySuffix(barcode, (ArrayList) products.suffixes));
    }

    /**
     * Same min-length and affix test as the other min-rule overload, with no maximum length.
     */
    public static boolean matchesMinRule(String barcode, RheemProducts products) throws Exception {
        return barcode.length() > 0 && products != null && barcode.length() >= (products.lengthRange.min) &&
                (AppUtils.startsWithAnyPrefix(barcode, (ArrayList) products.prefixes)
                        || AppUtils.endsWithAnySuffix(barcode, (ArrayList) products.suffixes));
    }

    /**
     * Same full-range and affix test. This type has no min-rule overload in this class.
     */
    public static boolean matchesFullRule(String barcode, BoschProducts products) throws Exception {
        return barcode.length() > 0 && products != null && barcode.length() <= (products.lengthRange.max) && barcode.length() >= (products.lengthRange.min) &&
                (AppUtils.startsWithAnyPrefix(barcode, (ArrayList) products.prefixes)
                        || AppUtils.endsWithAnySuffix(barcode, (ArrayList) products.suffixes));
    }
}
