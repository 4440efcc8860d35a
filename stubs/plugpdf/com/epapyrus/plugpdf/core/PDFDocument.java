/*
 * Stand-in for PlugPDF (not served by any registry): an open PDF, rendered by the platform
 * PdfRenderer from a copy of its bytes in the cache directory.
 */
package com.epapyrus.plugpdf.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

public class PDFDocument {

    private final File file;
    private final PdfRenderer renderer;

    public PDFDocument(File file) throws IOException {
        this.file = file;
        this.renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
    }

    public File getFile() {
        return file;
    }

    public int getPageCount() {
        return renderer.getPageCount();
    }

    /** Renders a page scaled to the given width. */
    public Bitmap renderPage(int index, int width) {
        PdfRenderer.Page page = renderer.openPage(index);
        try {
            int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return bitmap;
        } finally {
            page.close();
        }
    }

    public void close() {
        renderer.close();
    }
}
