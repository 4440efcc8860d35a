package com.es.CEdev.activities.landingPages;

/**
 * Dedicated activity for the Ahri Home page.
 */
public class AhriPageActivity extends LandingPageActivity {

    /**
     * Overriding Object.toString makes logging or string concatenation of this activity show this
     * label.
     */
    @Override
    public String toString() {
        return "ahri list home";
    }
}
