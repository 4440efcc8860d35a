package com.es.CEdev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.es.Baker.R;
import com.es.CEdev.activities.OnboardActivity;
import com.es.CEdev.activities.landingPages.HomePageActivity;

import org.junit.Test;

import host.Host;

public class StartTest extends AppHost {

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
        assertEquals("1001", backend.db.getAsJsonArray("installs").get(0).getAsJsonObject().get("branch_id").getAsString());

        Host.launch();
        Activity home = Host.next();
        assertTrue(home instanceof HomePageActivity);
        assertTrue(Host.text(home), Host.text(home).contains("Jacksonville Southside"));
    }
}
