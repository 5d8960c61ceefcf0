/*
 * Background task that sends a GET to one URL and reads the whole response as text, only logging
 * it. The result never reaches the caller, so it works as a fire-and-forget ping. Any failure is
 * logged and the result stays an empty string.
 */
package com.rentelio;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class SendMsg extends AsyncTask<String, String, String> {
    private static final String TAG = "SendMsg";
    @Override
    protected String doInBackground(String... strings) {
        String urlString = strings[0]; // URL to call
        String response = "";
        try {
            URL url = new URL(urlString);
            URLConnection urlConnection = url.openConnection();
            urlConnection.connect();
            InputStream inputStream = urlConnection.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            StringBuilder stringBuilder = new StringBuilder();
            // Closing the reader closes the stream under it, also when reading fails.
            try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                String line;
                // readLine drops line terminators, so a body "ok\ndone" is logged as "okdone".
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            }
            response = stringBuilder.toString();
            Log.d(TAG, "request complete: " + response);
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage());
        }

        return response;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
    }

    /**
     * The thread pool keeps this request from waiting behind other AsyncTasks. The task passed in
     * must be new, since an AsyncTask can run only once.
     */
    public static void execute(SendMsg task, String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        else
            task.execute(url);
    }
}
