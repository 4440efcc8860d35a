/*
 * Landing page subclass whose toString returns the "products home" label.
 */
package com.es.CEdev.activities.landingPages;

public class ProductPageActivity extends LandingPageActivity {

    @Override
    public String toString() {
        return "products home";
    }

}
