/*
 * Onboarding steps, where the second page comes in a GPS variant and a ZIP code variant.
 */
package com.es.CEdev.enums;

public enum OnboardStep {
    FIRST_PAGE, SECOND_PAGE_GPS, SECOND_PAGE_ZIPCODE, THIRD_PAGE
}
