/*
 * A WebView that only switches JavaScript on in its constructor, so every instance runs page
 * scripts from the first load.
 */
package com.rentelio;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that MainMe lays over the player. JavaScript is on, since the page's own scripts are
 * what ask ChromeMe for permissions and files.
 */
public class WebMe extends WebView {

    public WebMe(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
    }
}
