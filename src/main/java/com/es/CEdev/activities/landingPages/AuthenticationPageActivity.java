package com.es.CEdev.activities.landingPages;

/**
 * Dedicated activity for the Authentication landing page.
 */
public class AuthenticationPageActivity extends LandingPageActivity {
    /**
     * Overriding Object.toString makes this label the activity's string form in logs and
     * concatenation.
     */
    @Override
    public String toString() {
        return "Authentication";
    }
}
