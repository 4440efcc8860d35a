package com.es.CEdev;

import android.app.Activity;
import android.widget.EditText;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import backend.Backend;
import host.DeviceFilter;
import host.Host;

/**
 * Base of the tests that run the program from its start (host.Host says how): one backend
 * stand-in per test class, the device pieces per test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceFilter.class)
public abstract class AppHost {
    protected static Backend backend;

    @BeforeClass
    public static void startHost() {
        backend = Host.up();
    }

    @AfterClass
    public static void stopHost() {
        backend.stop();
    }

    @Before
    public void device() {
        Host.device();
    }

    @After
    public void end() {
        Host.end();
    }

    /** The first run: onboarding to the branch nearest ZIP 32256, then Home. */
    protected static Activity firstRun() {
        Host.launch();
        Activity onboard = Host.next();
        Host.click(onboard, "Continue");
        Host.click(onboard, "Skip");
        ((EditText) onboard.findViewById(com.es.Baker.R.id.et_enter_zip_code)).setText("32256");
        Host.click(onboard, "Submit");
        Host.click(onboard, "Continue");
        return Host.next();
    }

    /** The first run, then Home signed in as the e-commerce user Pat (account 40001). */
    protected static Activity signedInHome() {
        firstRun();
        return Host.signIn(null, "pat@company.example");
    }
}
