package com.es.CEdev.activities.landingPages;

/**
 * Dedicated Activity for a landing page that has a dynamic Type.
 */
public class DynamicTwoPageActivity extends LandingPageActivity {
}
