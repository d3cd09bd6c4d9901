/*
 * GETs a panel address in the background and hands the body to the caller, or null when the
 * request fails.
 */
package com.renvavo.ibo4k.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class SaveAsyncTask extends AsyncTask<Void, Void, String> {
    public interface OnTaskCompleted {
        void onTaskCompleted(String result);
    }

    private final String url;
    private final OnTaskCompleted listener;

    public SaveAsyncTask(String url, OnTaskCompleted listener) {
        this.url = url;
        this.listener = listener;
    }

    /**
     * Throws for a failed connection or an answer other than 2xx.
     */
    static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream input = connection.getInputStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            return get(url);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onTaskCompleted(result);
    }
}
