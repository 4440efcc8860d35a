package com.es.CEdev.customViews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import rx.Subscription;

/**
 * Custom ImageView with observable state
 */
@SuppressLint("AppCompatCustomView")
public class CustomImageView extends ImageView {
    public int activeState;
    public Subscription subscription;

    /**
     * Starts false, so a non-matching state changes nothing until a matching state has first shown
     * the active image.
     */
    private boolean showingActiveImage;
    private int resourceImageActive;
    private int resourceImageDeactive;

    public CustomImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Subscribe to a Subject notifying us about an active state change
     *
     * @param subject subject emitting the current active state
     */
    public void subscribe(rx.subjects.PublishSubject<Integer> subject) {
        this.subscription = subject.subscribe(stateListener);
    }

    /**
     * Perform unsubscription
     */
    public void unsubscribe() {
        // Requires a prior subscribe(), because subscription is null until then.
        this.subscription.unsubscribe();
    }


    /**
     * State listener
     */
    private rx.functions.Action1<Integer> stateListener = new rx.functions.Action1<Integer>() {
        @Override
        public void call(Integer state) {
            // The Integer is unboxed when compared with activeState, so a null state throws
            // NullPointerException.
            onActiveStateChanged(state);
        }

        /**
         * Called when the current active state changes
         * @param state the new active state
         */
        public void onActiveStateChanged(Integer state) {
            // Show active image if our state matches
            if (state == activeState) {
                if (!showingActiveImage) {
                    showingActiveImage = true;
                    setImageResource(resourceImageActive);
                }
                // Show deactive image if our state does not match
            } else {
                // reset icon
                if (showingActiveImage) {
                    showingActiveImage = false;
                    setImageResource(resourceImageDeactive);
                }
            }
        }
    };

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public int getResourceImageActive() {
        return resourceImageActive;
    }

    public void setResourceImageActive(int resourceImageActive) {
        this.resourceImageActive = resourceImageActive;
    }

    public int getResourceImageDeactive() {
        return resourceImageDeactive;
    }

    public void setResourceImageDeactive(int resourceImageDeactive) {
        this.resourceImageDeactive = resourceImageDeactive;
    }

    /**
     * Sets only the flag, not the image. The next state decides whether a resource is swapped in.
     */
    public void setShowingActiveImage(boolean showingActiveImage) {
        this.showingActiveImage = showingActiveImage;
    }
}
