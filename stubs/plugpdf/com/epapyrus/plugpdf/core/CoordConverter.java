/*
 * Stand-in for PlugPDF (not served by any registry): converts page coordinates for annotations,
 * which the stand-in does not draw, so there is nothing to set up.
 */
package com.epapyrus.plugpdf.core;

import android.content.Context;

import com.epapyrus.plugpdf.core.viewer.ReaderView;

public class CoordConverter {

    public static void initCoordConverter(Context context, ReaderView readerView) {
    }
}
