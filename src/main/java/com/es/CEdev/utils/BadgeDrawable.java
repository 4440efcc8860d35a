/*
 * A standalone Drawable that paints a filled circle holding a number, and stays blank until
 * setCount receives a positive count. Its colour and text size come from resources at
 * construction. setAlpha and setColorFilter are ignored.
 */
package com.es.CEdev.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.es.Baker.R;

public class BadgeDrawable extends Drawable {
    private Paint backgroundPaint;
    private Paint textPaint;
    private Rect txtRect = new Rect();
    private String text = "";
    private float textSize;
    /**
     * Starts hidden, so nothing is drawn before the first positive setCount.
     */
    private boolean visible = false;

    public BadgeDrawable(Context context) {

        textSize = context.getResources().getDimension(R.dimen.badge_text_size);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(AppUtils.getColorCompat(context, R.color.contractor_badge_color));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {

        if (!visible)
            return;

        Rect bounds = getBounds();
        float width = bounds.right - bounds.left;
        float height = bounds.bottom - bounds.top;

        // The circle's bottom sits at mid-height and its centre at a quarter of the width. For
        // 100x60 bounds the radius is 30/1.3 ≈ 23.08, centreX is 25 and centreY ≈ 6.92, so the
        // circle extends above the top edge.
        float radius = ((Math.min(width, height) / 2) / 1.3f);
        float centerX = (width / 2 / 2);
        float centerY = ((height / 2) - radius);

        // Draw the badge
        canvas.drawCircle(centerX, centerY, radius, backgroundPaint);

        // Draw the badge text
        textPaint.getTextBounds(text, 0, text.length(), txtRect);
        // Half the measured text height is added to the baseline so the digits sit vertically
        // centred on the circle.
        float textHeight = txtRect.bottom - txtRect.top;
        float textY = centerY + (textHeight / 2f);
        canvas.drawText(text, centerX, textY, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // 0 is the value of PixelFormat.UNKNOWN.
        return 0;
    }

    /**
     * A zero or negative count hides the badge but still stores its text. Every call redraws, even
     * when the count is unchanged.
     */
    public void setCount(int count) {
        text = Integer.toString(count);
        visible = count > 0;
        invalidateSelf();
    }
}
