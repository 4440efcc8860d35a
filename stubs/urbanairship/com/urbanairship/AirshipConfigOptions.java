/*
 * Stand-in for the Urban Airship SDK's configuration (not served by any registry): the app sets no
 * option, so it holds none.
 */
package com.urbanairship;

public class AirshipConfigOptions {

    private AirshipConfigOptions() {
    }

    public static class Builder {
        public AirshipConfigOptions build() {
            return new AirshipConfigOptions();
        }
    }
}
