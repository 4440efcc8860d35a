/*
 * Stand-in for PlugPDF's control bar (not served by any registry): a top bar with the page number
 * and the thumbnail and edit buttons, over a reader view whose display mode it switches.
 */
package com.epapyrus.plugpdf;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.epapyrus.plugpdf.core.viewer.BasePlugPDFDisplay;
import com.epapyrus.plugpdf.core.viewer.ReaderView;

public class SimpleReaderControlView extends RelativeLayout {

    public RelativeLayout rlTopBarLayout;
    public TextView mPageNumberView;
    public View mPageThumbnail;
    public View mEditButton;
    private ReaderView readerView;
    private boolean hiddenTopBarEnabled;

    public SimpleReaderControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rlTopBarLayout = new RelativeLayout(context);
        rlTopBarLayout.setId(View.generateViewId());
        mPageNumberView = new TextView(context);
        mPageThumbnail = new Button(context);
        ((Button) mPageThumbnail).setText("Pages");
        mEditButton = new Button(context);
        ((Button) mEditButton).setText("Edit");
        LayoutParams right = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        right.addRule(ALIGN_PARENT_RIGHT);
        LayoutParams center = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        center.addRule(CENTER_IN_PARENT);
        rlTopBarLayout.addView(mPageThumbnail);
        rlTopBarLayout.addView(mPageNumberView, center);
        rlTopBarLayout.addView(mEditButton, right);
        addView(rlTopBarLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void createUILayout(ReaderView readerView) {
        this.readerView = readerView;
    }

    public void init(Activity activity) {
        updatePageNumber(0, readerView != null && readerView.getDocument() != null ? readerView.getDocument().getPageCount() : 0);
    }

    public void setEnableHiddenTopBar(boolean enabled) {
        hiddenTopBarEnabled = enabled;
    }

    public void show() {
        rlTopBarLayout.setVisibility(VISIBLE);
    }

    /** Hides or shows the top bar, when hiding it is enabled. */
    public void toggleControlTabBar() {
        if (!hiddenTopBarEnabled) return;
        rlTopBarLayout.setVisibility(rlTopBarLayout.getVisibility() == VISIBLE ? GONE : VISIBLE);
    }

    public void updatePageNumber(int pageIndex, int pageCount) {
        mPageNumberView.setText(pageCount == 0 ? "" : (pageIndex + 1) + " / " + pageCount);
    }

    public void setHorizontalMode() {
        setMode(BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL);
    }

    public void setVerticalMode() {
        setMode(BasePlugPDFDisplay.PageDisplayMode.VERTICAL);
    }

    public void setContinuosMode() {
        setMode(BasePlugPDFDisplay.PageDisplayMode.CONTINUOS);
    }

    public void setBilateralVerticalMode() {
        setMode(BasePlugPDFDisplay.PageDisplayMode.BILATERAL_VERTICAL);
    }

    public void setBilateralHorizontalMode() {
        setMode(BasePlugPDFDisplay.PageDisplayMode.BILATERAL_HORIZONTAL);
    }

    public void setBilateralRealisticMode() {
        setMode(BasePlugPDFDisplay.PageDisplayMode.BILATERAL_REALISTIC);
    }

    public void setThumbnailMode() {
        setMode(BasePlugPDFDisplay.PageDisplayMode.THUMBNAIL);
    }

    private void setMode(BasePlugPDFDisplay.PageDisplayMode mode) {
        if (readerView != null && readerView.getPageDisplayMode() != mode) readerView.setPageDisplayMode(mode);
    }
}
