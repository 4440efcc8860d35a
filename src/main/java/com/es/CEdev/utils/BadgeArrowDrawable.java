/*
 * Draws the usual drawer hamburger/arrow and then paints a filled dot, with optional centred text,
 * near its top-right corner. The badge is visible by default, with a red dot and white bold text.
 * Each setter changes state and calls invalidateSelf only when the new value differs.
 */
package com.es.CEdev.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;

import java.util.Objects;

public class BadgeArrowDrawable extends DrawerArrowDrawable {
    private Paint dotPaint;
    private Paint textPaint;
    private String text;
    private boolean badgeVisible = true;

    public BadgeArrowDrawable(Context context) {
        super(context);

        dotPaint = new Paint();
        dotPaint.setColor(Color.RED);
        dotPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The text size is fixed here at half the intrinsic height and does not follow later
        // changes to the bounds.
        textPaint.setTextSize(getIntrinsicHeight() * 0.5f);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (!badgeVisible)
            return;

        Rect rect = getBounds();

        // With 48px bounds the dot centre is (40.8, 7.2) and the radius is 14.4, so the dot
        // reaches past the top and right edges.
        float xPos = rect.width() * 0.85f;
        float yPos = rect.height() * 0.15f;
        float radius = rect.width() * 0.3f;

        canvas.drawCircle(xPos, yPos, radius, dotPaint);

        if (text != null && text.length() != 0) {
            Rect bounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), bounds);
            int textHeight = bounds.height();
            // Align.CENTER centres the text on xPos. Adding half the text height (integer
            // division) lowers the baseline so the glyphs sit roughly centred on yPos.
            canvas.drawText(text, xPos, yPos + textHeight / 2, textPaint);
        }
    }

    public void setBadgeVisible(boolean badgeVisible) {
        if (this.badgeVisible != badgeVisible) {
            this.badgeVisible = badgeVisible;
            invalidateSelf();
        }
    }

    public void setText(String text) {
        if (!Objects.equals(this.text, text)) {
            this.text = text;
            invalidateSelf();
        }
    }

    public void setDotColor(int color) {
        if (dotPaint.getColor() != color) {
            dotPaint.setColor(color);
            invalidateSelf();
        }
    }
}
