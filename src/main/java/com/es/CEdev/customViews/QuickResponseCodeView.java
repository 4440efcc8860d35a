package com.es.CEdev.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class QuickResponseCodeView extends AppCompatImageView{

    public static int DEFAULT_SIZE  = 1600;

    public QuickResponseCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Each call replaces the whole image with the encoder's getBitmap() result.
     */
    public void setQrCode(String url, Context context, int representationSize)
    {
        androidmads.library.qrgenearator.QRGEncoder qrCodeEndoder = new androidmads.library.qrgenearator.QRGEncoder(url, null, "TEXT_TYPE",
                representationSize);
        setImageBitmap(qrCodeEndoder.getBitmap());
    }

    /**
     * The margin and colour are passed to the encoder before getBitmap() produces the image.
     */
    public void setQrCode(String url, Context context, int representationSize, int margin, int frontColor)
    {
        androidmads.library.qrgenearator.QRGEncoder qrCodeEndoder = new androidmads.library.qrgenearator.QRGEncoder(url, null, "TEXT_TYPE",
                representationSize);
        qrCodeEndoder.setMargin(margin);
        qrCodeEndoder.setColorBlack(frontColor);
        setImageBitmap(qrCodeEndoder.getBitmap());
    }

}
