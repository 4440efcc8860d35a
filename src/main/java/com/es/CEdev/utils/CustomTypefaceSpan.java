/*
 * A text span that draws and measures its range with a given Typeface object rather than a font
 * family name, and can be written to a Parcel and rebuilt from one.
 */
package com.es.CEdev.utils;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypefaceSpan extends TypefaceSpan {
    private Typeface typeface;

    public CustomTypefaceSpan(Typeface typeface) {
        super("");
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyTypeface(ds, typeface);
    }

    /**
     * Measuring applies the same typeface change as drawing, so the laid-out width matches the
     * glyphs drawn.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        applyTypeface(paint, typeface);
    }

    /**
     * Example: if the paint held a BOLD_ITALIC face and tf is NORMAL, fake is 3, so bold is faked
     * with setFakeBoldText and italic with a -0.25 skew. A null old typeface counts as style 0, so
     * nothing is faked.
     */
    private static void applyTypeface(Paint paint, Typeface tf) {
        Typeface old = paint.getTypeface();
        int oldStyle = old == null ? 0 : old.getStyle();

        // Styles the old typeface had but the new one lacks are faked
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }

    public static final Parcelable.Creator<CustomTypefaceSpan> CREATOR =
            new Parcelable.Creator<CustomTypefaceSpan>() {
                // Only the style int is read back, so the rebuilt span holds
                // Typeface.defaultFromStyle for that style rather than the face it was written
                // with.
                public CustomTypefaceSpan createFromParcel(Parcel s) {
                    CustomTypefaceSpan span = new CustomTypefaceSpan(null);
                    span.typeface = Typeface.defaultFromStyle(s.readInt());
                    return span;
                }

                public CustomTypefaceSpan[] newArray(int size) {
                    return new CustomTypefaceSpan[size];
                }
            };


    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the typeface style; the parent span's state is not written.
        dest.writeInt(typeface.getStyle());
    }

    public int describeContents() {
        return 0;
    }
}
