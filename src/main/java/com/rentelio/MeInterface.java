/*
 * Callback pair through which ClientMe reports page loads; PageMe implements it.
 */
package com.rentelio;

import android.webkit.WebView;

public interface MeInterface {

    void onPageFinished(WebView view, String url);

    void onPageStarted(WebView view, String url);
}
