/*
 * Draws the theme's list divider between RecyclerView items and uses the adapter's view type to
 * choose whether each line appears. The constructor loads the drawable and validates the
 * orientation. getItemOffsets reserves room after every item, and onDrawOver paints lines over the
 * children, below each item in vertical lists or to its right in horizontal ones. View types 1, 2
 * and 3 steer the vertical rules, and drawLastDivider switches to a simpler rule.
 */
package com.es.CEdev.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ViewTypeDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Theme attribute read once in the constructor to get the default divider drawable.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };
    private Context context;
    /**
     * When true, drawVertical draws under every item except view type 2 and ignores the next
     * item's type.
     */
    public boolean drawLastDivider = false;
    private Drawable divider;
    /**
     * Inset in pixels, added to the left edge of vertical dividers and taken off both ends of
     * horizontal ones.
     */
    private int dividerOffset;
    private int orientation;

    /**
     * Default divider will be used
     */
    public ViewTypeDividerItemDecoration(Context context, int orientation, int dividerOffset) {
        this.context = context;
        this.dividerOffset = dividerOffset;
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        setOrientation(orientation);
    }

    /**
     * Sets the orientation for this divider. This should be called if
     * {@link androidx.recyclerview.widget.RecyclerView.LayoutManager} changes orientation.
     *
     * @param orientation {@link LinearLayoutManager#HORIZONTAL} or {@link LinearLayoutManager#VERTICAL}
     */
    public void setOrientation(int orientation) {
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
    }

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    public void drawVertical(Canvas c, RecyclerView parent) {

        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            int type = parent.getChildAdapterPosition(child);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider starts just below the child's bottom margin and is as tall as the
            // drawable, filling the gap reserved by getItemOffsets.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left + dividerOffset, top, right, bottom);

            if (parent.getAdapter() != null) {
                int pos = type;
                int pos_next = type + 1;
                // type holds the adapter position, and the next position is clamped to the last
                // item, so the last item is compared with itself; with 5 items, position 4 reads 4
                // as next.
                if (pos_next >= parent.getAdapter().getItemCount())
                    pos_next = parent.getAdapter().getItemCount() - 1;
                int viewType = parent.getAdapter().getItemViewType(pos);
                int nextViewType = parent.getAdapter().getItemViewType(pos_next);

                if (drawLastDivider) {
                    if (viewType != 2)
                        divider.draw(c);
                } else {
                    // With view types 1, 3, 2, 1, dividers appear under positions 0 and 3.
                    // Position 1 is followed by type 2, and position 2 is type 2 itself.
                    if (viewType == 1 || viewType == 3) {
                        // No divider when the next item is of view type 2
                        if (nextViewType != 2) {
                            divider.draw(c);
                        }
                    }
                }
            }
        }
    }

    public void drawHorizontal(Canvas c, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            int pType = parent.getChildAdapterPosition(child);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + divider.getIntrinsicWidth();
            // Spans the list's padded height minus dividerOffset at top and bottom, just right of
            // the child's right margin.
            divider.setBounds(left, top + dividerOffset, right, bottom - dividerOffset);

            if (parent.getAdapter() != null) {
                int viewType = parent.getAdapter().getItemViewType(pType);
                if (viewType == 1) {
                    // Draw only after items of view type 1
                    divider.draw(c);
                }
            }
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            // Space is reserved after every item, even where no divider is drawn, so those items
            // keep an empty gap.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

}
