/*
 * A WebViewClient that ties page loading to the app's menu service and reports the URLs of pages
 * that start. Each page start emits its URL and, when autoLoadEnabled is on, shows the menu
 * service, but only when the service isn't already showing. Each page finish hides it, and
 * certificate errors raise a warning dialog.
 */
package com.es.CEdev.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.es.Baker.R;

public class SslWarningWebViewClient extends WebViewClient {

    private Activity hostActivity;
    /**
     * A PublishSubject, so subscribers see only the URLs of pages started after they subscribe.
     */
    public rx.subjects.PublishSubject<Object> pageUrlSubject;
    /**
     * When false, page starts still emit their URL but no longer show the menu service.
     */
    public boolean autoLoadEnabled = true;


    public SslWarningWebViewClient(Activity activity) {
        this.hostActivity = activity;
        pageUrlSubject = rx.subjects.PublishSubject.create();
    }


    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setMessage(R.string.notification_error_ssl_cert_invalid);
        // Both the cancel button and dismissing the dialog call handler.cancel(), so the page is
        // not loaded over the failed certificate.
        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                handler.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                handler.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // While the menu service is already showing, a page start neither emits its URL nor shows
        // the service again.
        if (!AppServiceLocator.getInstance().getMenuService(hostActivity).isShowing()) {
            pageUrlSubject.onNext(url);

            if (autoLoadEnabled) {
                AppServiceLocator.getInstance().getMenuService(hostActivity).show(hostActivity);
            }
        }
    }

    @Override
    public void onPageFinished(WebView webView, String s) {
        super.onPageFinished(webView, s);
        AppServiceLocator.getInstance().getMenuService(hostActivity).hide();
    }


    /**
     * Only hides the menu service; the WebView itself is not touched.
     */
    public void clearSession() {
        AppServiceLocator.getInstance().getMenuService(hostActivity).hide();
    }
}
