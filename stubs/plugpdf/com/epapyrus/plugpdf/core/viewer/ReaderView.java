/*
 * Stand-in for PlugPDF's reader view (PlugPDF is a commercial PDF viewer that no registry
 * serves). It shows one page at a time, rendered by the platform PdfRenderer; a fling turns the
 * page. Documents come from bytes, a file path or an http(s) URL. PdfRenderer cannot open
 * password-protected files, so those report WRONG_PASSWD. Without an accepted licence (PlugPDF.init)
 * every open reports FAIL.
 */
package com.epapyrus.plugpdf.core.viewer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.epapyrus.plugpdf.core.PDFDocument;
import com.epapyrus.plugpdf.core.PlugPDF;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ReaderView extends FrameLayout {

    private final ImageView pageView;
    private final GestureDetector gestures;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ReaderListener listener;
    private PDFDocument document;
    private int pageIndex;
    private BasePlugPDFDisplay.PageDisplayMode displayMode = BasePlugPDFDisplay.PageDisplayMode.HORIZONTAL;

    public ReaderView(Context context) {
        super(context);
        pageView = new ImageView(context);
        pageView.setAdjustViewBounds(true);
        addView(pageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null) listener.onSingleTapUp(e);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) listener.onDoubleTapUp(e);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null) listener.onLongPress(e);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                goToPage(pageIndex + (velocityX < 0 ? 1 : -1));
                return true;
            }
        });
    }

    public void setReaderListener(ReaderListener listener) {
        this.listener = listener;
    }

    public void openData(byte[] data, int length, String password) {
        try {
            File file = File.createTempFile("reader", ".pdf", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data, 0, length);
            }
            openFile(file);
        } catch (IOException e) {
            finishLoad(DocumentState.OPEN.FAIL);
        }
    }

    public void openUrl(final String url, final String password) {
        final Uri uri = Uri.parse(url);
        if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme())) {
            openFile(new File(uri.getScheme() == null ? url : uri.getPath()));
            return;
        }
        new Thread(() -> {
            byte[] data = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try (InputStream in = connection.getInputStream()) {
                    data = readAll(in);
                } finally {
                    connection.disconnect();
                }
            } catch (IOException ignored) {
            }
            final byte[] loaded = data;
            mainHandler.post(() -> {
                if (loaded == null) finishLoad(DocumentState.OPEN.FAIL);
                else openData(loaded, loaded.length, password);
            });
        }).start();
    }

    private void openFile(File file) {
        clear();
        if (!PlugPDF.isLicensed()) {
            finishLoad(DocumentState.OPEN.FAIL);
            return;
        }
        try {
            document = new PDFDocument(file);
        } catch (SecurityException e) {
            finishLoad(DocumentState.OPEN.WRONG_PASSWD);
            return;
        } catch (IOException | RuntimeException e) {
            finishLoad(DocumentState.OPEN.FAIL);
            return;
        }
        pageIndex = 0;
        finishLoad(DocumentState.OPEN.SUCCESS);
    }

    private void finishLoad(DocumentState.OPEN state) {
        if (listener != null) listener.onLoadFinish(state);
    }

    public void goToPage(int page) {
        if (document == null || page < 0 || page >= document.getPageCount()) return;
        pageIndex = page;
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        pageView.setImageBitmap(document.renderPage(page, width));
        if (listener != null) listener.onGoToPage(page, document.getPageCount());
    }

    public PDFDocument getDocument() {
        return document;
    }

    public void clear() {
        if (document != null) document.close();
        document = null;
        pageView.setImageDrawable(null);
    }

    public void saveAsFile(String path) {
        if (document == null) return;
        try (InputStream in = new FileInputStream(document.getFile());
             FileOutputStream out = new FileOutputStream(path)) {
            out.write(readAll(in));
        } catch (IOException ignored) {
        }
    }

    /** No annotation tool is ever active in the stand-in. */
    public Object getAnnotToolType() {
        return null;
    }

    public BasePlugPDFDisplay.PageDisplayMode getPageDisplayMode() {
        return displayMode;
    }

    public void setPageDisplayMode(BasePlugPDFDisplay.PageDisplayMode mode) {
        displayMode = mode;
        if (listener != null) listener.onChangeDisplayMode(mode, pageIndex);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
