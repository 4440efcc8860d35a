/*
 * Animates a view from one height to another by rewriting its layout height on each frame and
 * requesting a new layout; willChangeBounds tells the framework that the view's bounds change.
 */
package com.es.CEdev.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation that changes a view's height from a start height to a target height
 */
public class HeightAnimation extends Animation {
    int targetHeight;
    View view;
    int startHeight;

    public HeightAnimation(View view, int startHeight, int targetHeight) {
        this.view = view;
        this.targetHeight = targetHeight;
        this.startHeight = startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        int newHeight;

        if (view.getHeight() != targetHeight) {
            // Linear blend of start and target: start 100, target 300 at progress 0.5 gives 200.
            // No frame is written while the laid-out height already equals the target.
            newHeight = (int)(startHeight+(targetHeight-startHeight)*interpolatedTime);

            view.getLayoutParams().height = newHeight;
            view.requestLayout();
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
