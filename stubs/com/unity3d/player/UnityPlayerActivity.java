/*
 * Stand-in for Unity's player activity, the host engine's, which is not rebuilt here. It becomes
 * UnityPlayer.currentActivity when created, and the player takes every key that reaches it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayerActivity extends Activity {

    /** The keys that went to the player. */
    public final List<KeyEvent> keysToPlayer = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        keysToPlayer.add(event);
        // Always returns true here, and no engine ever receives the key.
        return true;
    }
}
