/*
 * Relays WebView page events to a Unity object's method. Each page start sends the URL itself.
 * Each page finish checks that URL's cookies and sends the word "udid" once a cookie matching
 * _udid is present.
 */
package com.rentelio;

import android.webkit.CookieManager;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

public class PageMe implements MeInterface {

    private String _nameObject = "";
    private String _nameFunc = "";

    public PageMe(String nObj, String nFunc) {
        _nameObject = nObj;
        _nameFunc = nFunc;
    }

    @Override
    public void onPageStarted(WebView view, String url) {
        UnityPlayer.UnitySendMessage(_nameObject, _nameFunc, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        String _udid = getCookie(url, "_udid");

        if (_udid != null) { //look for cookie if reached the page that's good, otherwise - keep going
            UnityPlayer.UnitySendMessage(_nameObject, _nameFunc, "udid");
        }

    }

    /**
     * Matching is by substring, so any entry containing the name counts. For "a=1; _udid=xyz" the
     * entry " _udid=xyz" splits into " _udid" and "xyz", giving "xyz". No cookies at all, or a
     * match without "=", throws inside the try and gives null.
     */
    public String getCookie(String siteName, String CookieName) {
        String CookieValue = null;
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            String cookies = cookieManager.getCookie(siteName);
            String[] entries = cookies.split(";");

            for (String entry : entries) {
                if (entry.contains(CookieName)) {
                    String[] parts = entry.split("=");

                    CookieValue = parts[1];
                    break;// this is called if contains is true
                }
            }

        } catch (Exception ex) {
        }
        return CookieValue;
    }
}
