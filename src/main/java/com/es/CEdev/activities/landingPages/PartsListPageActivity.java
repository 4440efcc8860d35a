/*
 * Landing page subclass whose toString returns the "parts list home" label.
 */
package com.es.CEdev.activities.landingPages;

public class PartsListPageActivity extends LandingPageActivity {

    @Override
    public String toString() {
        return "parts list home";
    }

}
