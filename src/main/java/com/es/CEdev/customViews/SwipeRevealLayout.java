package com.es.CEdev.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

/**
 * A row that slides sideways to reveal actions behind it. The first child holds the actions and
 * sits at the right edge; the second child is the row, drawn over it. Dragging the row left opens
 * the row as far as the actions are wide; a release past half way stays open, otherwise it closes.
 */
public class SwipeRevealLayout extends FrameLayout {

    private final ViewDragHelper dragHelper;
    private View secondaryView;
    private View mainView;
    /** How far the row is slid left; 0 when closed. */
    private int offset;
    private boolean lockDrag;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, 1f, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return !lockDrag && child == mainView;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(closedLeft() - secondaryView.getWidth(), Math.min(left, closedLeft()));
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return secondaryView.getWidth();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                offset = closedLeft() - left;
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                boolean open = xvel < 0 || (xvel == 0 && offset > secondaryView.getWidth() / 2);
                int left = open ? closedLeft() - secondaryView.getWidth() : closedLeft();
                dragHelper.settleCapturedViewAt(left, releasedChild.getTop());
                ViewCompat.postInvalidateOnAnimation(SwipeRevealLayout.this);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        secondaryView = getChildAt(0);
        mainView = getChildAt(1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int end = getWidth() - getPaddingRight();
        secondaryView.layout(end - secondaryView.getMeasuredWidth(), secondaryView.getTop(),
                end, secondaryView.getBottom());
        mainView.offsetLeftAndRight(-offset);
    }

    private int closedLeft() {
        return getPaddingLeft();
    }

    /**
     * Slides the row back over the actions.
     */
    public void close(boolean animation) {
        if (animation) {
            dragHelper.smoothSlideViewTo(mainView, closedLeft(), mainView.getTop());
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            dragHelper.abort();
            mainView.offsetLeftAndRight(closedLeft() - mainView.getLeft());
            offset = 0;
        }
    }

    /**
     * While locked the row cannot be dragged open.
     */
    public void setSetLockDrag(boolean lock) {
        lockDrag = lock;
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return dragHelper.shouldInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        dragHelper.processTouchEvent(event);
        return !lockDrag;
    }
}
