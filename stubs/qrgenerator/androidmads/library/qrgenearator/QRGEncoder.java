/*
 * Stand-in for the QRGenerator library (androidmads.library.qrgenearator), which no registry
 * serves. zxing core encodes the QR code; this draws it into a bitmap. Only the members the app
 * calls: text content, margin and module colour.
 */
package androidmads.library.qrgenearator;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

public class QRGEncoder {

    private final String data;
    private final int dimension;
    private int margin = 4;
    private int colorBlack = Color.BLACK;
    private int colorWhite = Color.WHITE;

    /** Only text content ("TEXT_TYPE") is encoded; the bundle carries no other content kind here. */
    public QRGEncoder(String data, Bundle bundle, String type, int dimension) {
        this.data = data;
        this.dimension = dimension;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setColorBlack(int color) {
        this.colorBlack = color;
    }

    /** The code as a bitmap, or null when the text cannot be encoded. */
    public Bitmap getBitmap() {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, margin);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, dimension, dimension, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? colorBlack : colorWhite;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
