/*
 * Landing page subclass whose toString returns the "warranty home" label.
 */
package com.es.CEdev.activities.landingPages;

public class WarrantyPageActivity extends LandingPageActivity {

    @Override
    public String toString() {
        return "warranty home";
    }

}
