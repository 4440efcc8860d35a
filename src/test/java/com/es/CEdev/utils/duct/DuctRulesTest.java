/*
 * Checks that velocity codes and FPM strings convert both ways: 1000 FPM is code 140 and 1500 is
 * code 190, and each converts back. An empty string gives code 0, and code 999 reads as "3000".
 */
package com.es.CEdev.utils.duct;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DuctRulesTest {

    @Test
    public void velocityCodesRoundTripOnBothScales() {
        assertEquals(140, new Velocity("1000").toCode());
        assertEquals("1000", new Velocity(140).toFpm());
        assertEquals(190, new Velocity("1500").toCode());
        assertEquals("1500", new Velocity(190).toFpm());
        assertEquals(0, new Velocity("").toCode());
        assertEquals("3000", new Velocity(999).toFpm());
    }
}
