/*
 * Stand-in for TutoShowcase (com.github.florent37:tutoshowcase), which no registry serves. Lays
 * a dimmed overlay with the tutorial layout over the activity, rings the views it is pointed at,
 * and goes away on a tap, telling the listener. showOnce shows each key's tutorial once per
 * install. The swipe hint is shown as a ring like the others.
 */
package com.github.florent37.tutoshowcase;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class TutoShowcase {

    public interface Listener {
        void onDismissed();
    }

    private static final String PREFS = "tuto_showcase";

    private final Activity activity;
    private final Overlay overlay;
    private Listener listener;
    private int delay;

    private TutoShowcase(Activity activity) {
        this.activity = activity;
        this.overlay = new Overlay(activity);
        overlay.setOnClickListener(v -> dismiss());
    }

    public static TutoShowcase from(Activity activity) {
        return new TutoShowcase(activity);
    }

    public TutoShowcase setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public TutoShowcase setContentView(int layoutRes) {
        LayoutInflater.from(activity).inflate(layoutRes, overlay, true);
        return this;
    }

    public TutoShowcase setFitsSystemWindows(boolean fitsSystemWindows) {
        overlay.setFitsSystemWindows(fitsSystemWindows);
        return this;
    }

    public ViewActions on(int viewId) {
        return on(activity.findViewById(viewId));
    }

    public ViewActions on(View view) {
        return new ViewActions(view);
    }

    private void showOnce(String key) {
        if (activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, false)) return;
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, true).apply();
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        decor.postDelayed(() -> decor.addView(overlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)), delay);
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null) parent.removeView(overlay);
        if (listener != null) listener.onDismissed();
    }

    /** What to draw around one view; each call returns the same chain. */
    public class ViewActions {
        private final View view;

        ViewActions(View view) {
            this.view = view;
        }

        public ViewActions addCircle() {
            if (view != null) overlay.targets.add(view);
            return this;
        }

        public ViewActions withBorder() {
            return this;
        }

        public ViewActions displaySwipableLeft() {
            return addCircle();
        }

        public ViewActions delayed(int millis) {
            delay = millis;
            return this;
        }

        public ViewActions duration(int millis) {
            return this;
        }

        public ViewActions on(View other) {
            return TutoShowcase.this.on(other);
        }

        public void showOnce(String key) {
            TutoShowcase.this.showOnce(key);
        }
    }

    private static class Overlay extends FrameLayout {
        final List<View> targets = new ArrayList<>();
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

        Overlay(Context context) {
            super(context);
            setBackgroundColor(0xB0000000);
            setWillNotDraw(false);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(6f);
            ring.setColor(Color.WHITE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int[] origin = new int[2];
            getLocationInWindow(origin);
            for (View target : targets) {
                int[] at = new int[2];
                target.getLocationInWindow(at);
                Rect r = new Rect(at[0] - origin[0], at[1] - origin[1], at[0] - origin[0] + target.getWidth(), at[1] - origin[1] + target.getHeight());
                canvas.drawCircle(r.exactCenterX(), r.exactCenterY(), Math.max(r.width(), r.height()) / 2f + 12f, ring);
            }
        }
    }
}
