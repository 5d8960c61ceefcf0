/*
 * Firebase messaging service that turns data pushes into one system notification. A message with a
 * non-empty data map pings its track_open URL in the background. It then builds a notification
 * whose tap and optional buttons relaunch MainMe with a URL extra. The notification is posted at
 * once or, when an image URL is given, after ImageLoader fetches the bitmap on a worker thread.
 * The builder lives in a field between onMessageReceived and buildAndNotify because the image path
 * finishes asynchronously, and each new message replaces it.
 */
package com.rentelio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FBaseModule extends FirebaseMessagingService {

    public static final String EXTRA_PARAM_URL = "launchURL";
    public static final String CHANNEL_ID = "push";
    public static final String CHANNEL_NAME = "Notifications";

    private static final String TAG = FBaseModule.class.getCanonicalName();

    /**
     * Refreshed on each data message and read when the action-button drawable is looked up by
     * name.
     */
    private static Resources contextResources = null;
    private static String packageName = null;

    private NotificationCompat.Builder builder;
    /**
     * Set while an image download is running; onPostExecute clears it.
     */
    private ImageLoader icoLoader;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Only messages with a non-empty data map reach this point; others end without posting
            // anything.
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            Map<String, String> data = remoteMessage.getData();

            contextResources = getResources();
            packageName = getPackageName();

            // Any key may be absent and give null; a null title or body leaves that text empty,
            // and a null click_action becomes a null launchURL extra.
            String title = data.get("title");
            String body = data.get("body");
            String trackOpen = data.get("track_open");
            String clickAction = data.get("click_action");
            String image = data.get("image");
            String bage = data.get("bage");

            // The tracking request is started before the notification is built and is not awaited;
            // its response is only logged.
            if (trackOpen != null && !trackOpen.isEmpty()) {
                SendMsg.execute(new SendMsg(), trackOpen);
            }

            PendingIntent mainActivityIntent = buildIntentWithURL(clickAction);

            this.builder = new NotificationCompat.Builder(this)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setSmallIcon(getApplicationInfo().icon)
                    // A message's priority scale differs from a notification's: high maps to high.
                    .setPriority(remoteMessage.getOriginalPriority() == RemoteMessage.PRIORITY_HIGH
                            ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                    .setContentIntent(mainActivityIntent)
                    .setAutoCancel(true);

            if (data.containsKey("actions")) {

                String actionsJson = data.get("actions");

                try {
                    // Each entry needs title, icon and action strings. getString throws on a
                    // missing key, which ends the loop: buttons added before the bad entry stay
                    // and later ones are dropped. A malformed array adds none.
                    JSONArray action_array = new JSONArray(actionsJson);
                    for (int i = 0; i < action_array.length(); i++) {
                        JSONObject _json = action_array.getJSONObject(i);
                        String _title = _json.getString("title");
                        String _icon = _json.getString("icon");
                        String _action = _json.getString("action");

                        // Every button uses the drawable named btn_ok, and each button's action
                        // string becomes its own launchURL.
                        NotificationCompat.Action action = new NotificationCompat.Action.Builder(contextResources.getIdentifier("btn_ok", "drawable", packageName), _title, buildIntentWithURL(_action)).build();
                        this.builder.addAction(action);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }

            // With an image the notification is posted later from ImageLoader.onPostExecute;
            // without one it is posted now with no picture.
            if (image != null && !image.isEmpty()) {
                startIconLoader(image);
            } else {
                buildAndNotify(null);
            }
        }
    }

    /**
     * Needs builder to have been set by onMessageReceived. A null icon, as from a failed download,
     * posts the notification without a large icon or picture style.
     */
    protected void buildAndNotify(Bitmap icon) {

        this.createNotificationChannel();

        if (icon != null) {
            this.builder.setLargeIcon(icon);
            this.builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(icon).bigLargeIcon(null));
        }

        Notification notification = builder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
        // The fixed id 0 makes each new notification replace the one shown before instead of
        // stacking.
        notificationManager.notify(0, notification);
    }

    /**
     * Extras are not part of PendingIntent identity, so the request code comes from the url: the
     * tap and each button keep their own URL, and FLAG_UPDATE_CURRENT refreshes the extras.
     */
    private PendingIntent buildIntentWithURL(String url) {
        Intent resultIntent = new Intent(this, MainMe.class);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.putExtra(EXTRA_PARAM_URL, url);

        // For example a null url and an empty url both hash to 0, so a tap without click_action
        // and a button whose action is "" share one PendingIntent.
        return PendingIntent.getActivity(this, Objects.hashCode(url),
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void startIconLoader(String icon) {
        this.icoLoader = new ImageLoader();
        // The thread pool lets the download run beside other AsyncTasks, such as the tracking
        // SendMsg, instead of queueing behind them on the serial executor used by execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            this.icoLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, icon);
        else
            this.icoLoader.execute(icon);
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
    }

    private class ImageLoader extends AsyncTask<String, String, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... strings) {
            // Only the first argument is used. A bad URL, a network error or data that cannot be
            // decoded all give null, so a notification is still posted.
            String icoURL = strings[0];
            Bitmap result;
            try (InputStream is = new URL(icoURL).openStream()) {
                result = BitmapFactory.decodeStream(is);
            } catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // Runs on the main thread once the download attempt is over, so the notification
            // appears only then.
            FBaseModule.this.buildAndNotify(bitmap);
            FBaseModule.this.icoLoader = null;
        }
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel. Creating an existing channel again
            // keeps the user's changes to it, so this is run for every notification.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT));
            this.builder.setChannelId(CHANNEL_ID);
        }
    }
}
