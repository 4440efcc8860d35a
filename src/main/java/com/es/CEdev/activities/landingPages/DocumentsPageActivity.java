package com.es.CEdev.activities.landingPages;

/**
 * Dedicated activity for the Documents landing page.
 */
public class DocumentsPageActivity extends LandingPageActivity {

    /**
     * Overriding Object.toString makes string conversion of this activity yield this label.
     */
    @Override
    public String toString() {
        return "document home";
    }
}
