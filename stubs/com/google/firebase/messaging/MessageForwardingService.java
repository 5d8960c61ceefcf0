/*
 * Stand-in for the service of Firebase's Unity plug-in, which no registry serves. There it hands
 * an opened notification's intent on to Unity; here it only logs what it was started with.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MessageForwardingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MessageForwardingService", String.valueOf(intent));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
