/*
 * Stand-in for Unity's player, the host engine, which is not rebuilt here. It holds the running
 * player activity and keeps, in order, the messages that the plug-in sends to Unity's objects.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UnityPlayer {

    public static Activity currentActivity;

    /** Each message Unity received: object, method, message. */
    public static final List<String[]> received = new CopyOnWriteArrayList<>();

    /**
     * Only logs and records here; Unity's version hands the message to its engine.
     */
    public static void UnitySendMessage(String object, String method, String message) {
        Log.d("Unity", object + "." + method + "(" + message + ")");
        received.add(new String[]{object, method, message});
    }
}
