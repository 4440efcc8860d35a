/*
 * Tests the app's first start, onboarding, and the upgrade screen shown after an app update,
 * checking the screens shown and the install record that the backend keeps. Before each test the
 * backend's installs list is emptied. This means the app registers a new install, and install()
 * reads it as the first entry. Branch choice is checked from both sides: the branch_id stored for
 * the install and the branch name on Home.
 */
package com.es.CEdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.es.Baker.R;
import com.es.CEdev.activities.OnboardActivity;
import com.es.CEdev.activities.UpgradeActivity;
import com.es.CEdev.activities.landingPages.HomePageActivity;
import com.es.CEdev.utils.AppPreferences;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;

import host.Host;

/** Start, onboarding, upgrade. */
public class StartTest extends AppHost {

    @Before
    public void noInstalls() {
        // JsonObject.add replaces any existing "installs" value, so each test starts with no
        // install registered.
        backend.db.add("installs", new JsonArray());
    }

    private static JsonObject install() {
        // This fails with an index error if the app has not registered an install yet.
        return backend.db.getAsJsonArray("installs").get(0).getAsJsonObject();
    }

    @Test
    public void firstRunOnboardsAndTheNextStartOpensHome() {
        Host.launch();
        Activity onboard = Host.next();
        assertTrue(onboard instanceof OnboardActivity);

        Host.click(onboard, "Continue");
        Host.click(onboard, "Skip");
        ((EditText) onboard.findViewById(R.id.et_enter_zip_code)).setText("32256");
        Host.click(onboard, "Submit");
        Host.click(onboard, "Continue");
        assertTrue(Host.next() instanceof HomePageActivity);
        // The branch is stored on the install through the preferred_branch call once onboarding
        // ends.
        assertEquals("1001", install().get("branch_id").getAsString());

        // A second launch must go straight to Home, since onboarding is done.
        Host.launch();
        Activity home = Host.next();
        assertTrue(home instanceof HomePageActivity);
        assertTrue(Host.text(home), Host.text(home).contains("Jacksonville Southside"));
    }

    /** The device location finds the branch; after an app update the upgrade screen re-confirms it. */
    @Test
    public void locationOnboardingThenAnUpdateOpensTheUpgradeScreen() {
        Host.launch();
        Activity onboard = Host.next();
        Host.click(onboard, "Continue");
        Host.click(onboard, "Allow");
        // Granting the location permission lets the device location pick the branch, with no
        // postal code entered.
        Host.permit(onboard, true);
        Host.click(onboard, "Continue");
        Activity home = Host.next();
        assertTrue(Host.text(home), Host.text(home).contains("Jacksonville Southside"));
        assertEquals("1001", install().get("branch_id").getAsString());
        assertTrue(install().get("gps_enabled").getAsBoolean());

        // The app is updated: the version set up and registered is older than the installed one.
        new AppPreferences().saveAppVersion(onboard.getApplication(), 0, 9, 0);
        install().addProperty("app_version", "0.9.0");
        Host.launch();
        Activity upgrade = Host.next();
        assertTrue(upgrade instanceof UpgradeActivity);
        Host.click(upgrade, "Continue");
        home = Host.next();
        assertTrue(home instanceof HomePageActivity);
        // Continue on the upgrade screen registers the current version 1.0.0 and keeps branch
        // 1001.
        assertEquals("1.0.0", install().get("app_version").getAsString());
        assertEquals("1001", install().get("branch_id").getAsString());
        assertTrue(Host.text(home), Host.text(home).contains("Jacksonville Southside"));

        // Once the versions match, a further launch skips the upgrade screen.
        Host.launch();
        assertTrue(Host.next() instanceof HomePageActivity);
    }

    /** Location refused, a wrong postal code, then one no place has: Home without a branch. */
    @Test
    public void onboardingWithoutALocation() {
        Host.launch();
        Activity onboard = Host.next();
        Host.click(onboard, "Continue");
        Host.click(onboard, "Allow");
        Host.permit(onboard, false);
        EditText zip = onboard.findViewById(R.id.et_enter_zip_code);
        // Four digits are one short of a postal code, so this gives the short-code error and
        // onboarding stays open.
        zip.setText("3225");
        Host.click(onboard, "Submit");
        assertTrue(Host.text(onboard), Host.text(onboard).contains(onboard.getString(R.string.error_invalid_postal_short)));
        // 99999 is well formed but no branch serves it, so onboarding still finishes, with no
        // branch_id on the install.
        zip.setText("99999");
        Host.click(onboard, "Submit");
        Host.click(onboard, "Continue");
        Activity home = Host.next();
        assertTrue(home instanceof HomePageActivity);
        assertFalse(install().has("branch_id"));
        assertFalse(Host.text(home), Host.text(home).contains("Jacksonville"));
    }
}
