/*
 * WebView chrome client that hands page-level requests to the surrounding app and to Unity.
 * Permission requests are answered on the activity's UI thread, so Init must have stored the
 * activity before any request arrives. A page's file-chooser request becomes a "load_photo"
 * message to the configured Unity object and method.
 */
package com.rentelio;

import android.annotation.TargetApi;
import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

public class ChromeMe extends WebChromeClient {

    String TAG = "unity";
    String mCameraPhotoPath = "";
    public String _nameObject = "unity";
    public String _nameFunc = "unity";
    private Uri mCapturedImageURI = null;
    private Activity _activity;
    private ValueCallback<Uri[]> mFilePathCallback;
    private ValueCallback<Uri> mUploadMessage;

    public void Init(Activity a) {
        _activity = a;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {

        Log.d(TAG, "onPermissionRequest");

        _activity.runOnUiThread(new Runnable() {
            @Override
            @TargetApi(Build.VERSION_CODES.M)
            public void run() {
                Log.d(TAG, request.getOrigin().toString());
                if (request.getOrigin().toString().equals("file:///")) {
                    Log.d(TAG, "GRANTED");
                    request.grant(request.getResources());
                } else {
                    Log.d(TAG, "DENIED");
                    request.deny();
                }
            }
        });
    }

    //android 5.0+
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        UnityPlayer.UnitySendMessage(_nameObject, _nameFunc, "load_photo");
        // Returning false tells the WebView that filePathCallback will not be invoked here.
        return false;
    }
}
