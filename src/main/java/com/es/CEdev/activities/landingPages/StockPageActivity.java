/*
 * Landing page subclass whose toString returns the "stock home" label.
 */
package com.es.CEdev.activities.landingPages;

public class StockPageActivity extends LandingPageActivity {

    @Override
    public String toString() {
        return "stock home";
    }

}
