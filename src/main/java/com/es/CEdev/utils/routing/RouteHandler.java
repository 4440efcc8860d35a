package com.es.CEdev.utils.routing;

import android.content.Context;
import android.net.Uri;

/**
 * Opens the screen a deep link names. RouterActivity creates handlers by reflection, so each
 * needs a public no-argument constructor.
 */
public interface RouteHandler {
    void handle(Context context, Uri data);
}
