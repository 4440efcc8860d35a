package com.es.CEdev.activities.landingPages;

/**
 * Dedicated activity for the Claims landing page.
 */
public class ClaimsPageActivity extends LandingPageActivity {

    /**
     * Overriding Object.toString makes string conversion of this activity yield this label.
     */
    @Override
    public String toString() {
        return "Home_Claims";
    }
}
