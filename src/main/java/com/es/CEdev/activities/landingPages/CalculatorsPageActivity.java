package com.es.CEdev.activities.landingPages;

/**
 * Dedicated activity for the Calculators landing page.
 */
public class CalculatorsPageActivity extends LandingPageActivity {

    /**
     * Replaces Object.toString, so string conversion yields this short label instead.
     */
    @Override
    public String toString() {
        return "calcs";
    }
}
