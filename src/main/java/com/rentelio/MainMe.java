package com.rentelio;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity activity that overlays a full-screen WebView on the player and reports page events to a
 * Unity object.
 */
public class MainMe extends UnityPlayerActivity {

    private volatile String _ua;
    private volatile WebMe adsView;
    private volatile ChromeMe _wcclient;
    private volatile FrameLayout _content;
    private volatile String _ads;
    private volatile String _linkObject;
    private volatile String _nameFunc;
    private Activity main;
    private Boolean hide = false;

    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent reaches Unity and replaces the stored one, so GetShowpoint reads the
        // tapped notification's launchURL; it is also forwarded to Firebase.
        super.onNewIntent(intent);
        setIntent(intent);
        Intent forwardIntent = new Intent(this, MessageForwardingService.class);
        forwardIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
        forwardIntent.putExtras(intent);
        forwardIntent.setData(intent.getData());
        startService(forwardIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        main = this;
        // The system user agent is reused for the WebView in place of its default.
        _ua = System.getProperty("http.agent");
        main.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    /**
     * Returns the launchURL extra of the launching intent, or an empty string when it is absent.
     */
    public String GetShowpoint() {

        String showPoint = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            showPoint = extras.getString(FBaseModule.EXTRA_PARAM_URL);
        }
        if (showPoint == null) showPoint = "";
        return showPoint;
    }

    /**
     * Can be called from any thread because the view work is posted to the UI thread. Each call
     * replaces the earlier layout and destroys its WebView, and the back key navigates again.
     */
    public void ShowMe(String ads, final String linkObject, final String nameFunc) {
        hide = false;
        _ads = ads;
        _nameFunc = nameFunc;
        _linkObject = linkObject;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_content != null) ((ViewGroup) _content.getParent()).removeView(_content);
                if (adsView != null) adsView.destroy();

                _content = new FrameLayout(main.getApplicationContext()); //create layout
                adsView = new WebMe(main);// create views
                adsView.getSettings().setUserAgentString(_ua);
                UnityPlayer.currentActivity.addContentView(_content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)); // add a layout



                adsView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                _content.addView(adsView); //add views to a layout
                _content.setVisibility(View.VISIBLE);

                adsView.loadUrl(_ads); // adjust them
                adsView.setVisibility(View.VISIBLE);
                adsView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
                adsView.setHorizontalScrollBarEnabled(true);
                adsView.setVerticalScrollBarEnabled(true);
                adsView.setScrollbarFadingEnabled(false);
                // Both clients report to linkObject's method nameFunc.
                adsView.setWebViewClient(new ClientMe(main, new PageMe(_linkObject, _nameFunc)));
                _wcclient = new ChromeMe();
                _wcclient._nameObject = _linkObject;
                _wcclient._nameFunc = _nameFunc;
                _wcclient.Init(main);

                adsView.setWebChromeClient(_wcclient);

            }


        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After HideMe, the back key goes straight to Unity.
        if (hide) return super.onKeyDown(keyCode, event);

        if ((keyCode == KeyEvent.KEYCODE_BACK) && adsView != null && adsView.canGoBack()) {
            adsView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public int verMe(){
        return Build.VERSION.SDK_INT;
    }
    public String uaMe(){
        return _ua;
    }

    /**
     * hide is set first so the back key stops navigating before the view is destroyed. ShowMe must
     * have run, or _content is null.
     */
    public void HideMe() { //now we can hide webview when it's finished with its job
        hide = true;

        runOnUiThread(new Runnable() {
            @Override

            public void run() {
                _content.setVisibility(View.GONE);
                if (adsView != null) {
                    adsView.destroy(); //closes the web view
                    adsView = null;
                }
            }
        });
    }
}
