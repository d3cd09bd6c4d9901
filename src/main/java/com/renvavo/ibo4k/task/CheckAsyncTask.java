/*
 * Asks a playlist server's player_api.php in the background whether the account may sign in:
 * true only for user_info with auth 1 and status "Active".
 */
package com.renvavo.ibo4k.task;

import android.os.AsyncTask;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

public class CheckAsyncTask extends AsyncTask<Void, Void, Boolean> {
    public interface OnTaskCompleted {
        void onTaskCompleted(Boolean result) throws UnsupportedEncodingException;
    }

    private final String url;
    private final OnTaskCompleted listener;

    public CheckAsyncTask(String url, OnTaskCompleted listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            JSONObject info = new JSONObject(SaveAsyncTask.get(url)).getJSONObject("user_info");
            return info.optInt("auth") == 1 && "Active".equals(info.optString("status"));
        } catch (Exception e) {
            // A failed request, unreadable JSON or a missing user_info all count as refused.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            listener.onTaskCompleted(result);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
