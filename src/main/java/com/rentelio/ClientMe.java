/*
 * WebView client that reports navigation to a MeInterface listener. Any URL containing the marker
 * "norestabove" is stopped from loading and reported only as a started page. Other URLs are
 * reported at start and again at finish.
 */
package com.rentelio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ClientMe extends WebViewClient {

    private MeInterface pageListener = null;
    private String keys = "norestabove";

    public ClientMe(Activity activity, MeInterface m) {
        pageListener = m;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        if (url.contains(keys)) {
            pageListener.onPageStarted(view, url);
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (!url.contains(keys))
            super.onPageStarted(view, url, favicon);
        pageListener.onPageStarted(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (!url.contains(keys)) {
            // A normal page therefore reaches the listener's onPageStarted twice, once from each
            // WebView callback, before onPageFinished.
            pageListener.onPageStarted(view, url);
            pageListener.onPageFinished(view, url);
        }

    }
}
