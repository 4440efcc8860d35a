/*
 * Stand-in for the Urban Airship deep link listener (not served by any registry).
 */
package com.urbanairship.actions;

import androidx.annotation.NonNull;

public interface DeepLinkListener {
    boolean onDeepLink(@NonNull String deepLink);
}
