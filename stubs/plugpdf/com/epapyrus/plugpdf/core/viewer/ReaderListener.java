/*
 * Stand-in for PlugPDF (not served by any registry): what the reader view reports to the app.
 */
package com.epapyrus.plugpdf.core.viewer;

import android.view.MotionEvent;

public interface ReaderListener {
    void onLoadFinish(DocumentState.OPEN state);

    void onChangeZoom(double zoomLevel);

    void onScroll(int x, int y);

    void onLongPress(MotionEvent event);

    void onSingleTapUp(MotionEvent event);

    void onDoubleTapUp(MotionEvent event);

    void onSearchFinish(boolean success);

    void onGoToPage(int pageIndex, int pageCount);

    void onChangeDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode, int pageIndex);
}
