package com.es.CEdev;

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
}
