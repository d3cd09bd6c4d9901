/*
 * Launcher screen: stores a MAC-style device id on the first start, loads the server list from
 * the panel into XUtilits.itemList and then opens the login screen, also when the load fails.
 */
package com.renvavo.ibo4k.flash.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renvavo.ibo4k._PanelURL;
import com.renvavo.ibo4k.flash.activity.modle.ItemModel;
import com.renvavo.ibo4k.login.activity.login;
import com.renvavo.ibo4k.task.SaveAsyncTask;
import com.renvavo.ibo4k.twake.XUtilits;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;

public class FlashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (XUtilits.getData(this, "mac_address") == null) {
            // Six random hex pairs joined by ':', kept for every later start.
            SecureRandom random = new SecureRandom();
            StringBuilder mac = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                mac.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
            }
            XUtilits.saveData(this, "mac_address", mac.toString());
        }
        new SaveAsyncTask(_PanelURL.PanelURL() + "servers.php", new SaveAsyncTask.OnTaskCompleted() {
            @Override
            public void onTaskCompleted(String result) {
                try {
                    JSONArray data = new JSONObject(result).getJSONArray("data");
                    XUtilits.itemList.clear();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject server = data.getJSONObject(i);
                        XUtilits.itemList.add(new ItemModel(server.getString("uuid"),
                                server.getString("name"), server.getString("url")));
                    }
                } catch (Exception ignored) {
                    // A failed or unreadable answer leaves the list as it was; login still opens.
                }
                startActivity(new Intent(FlashActivity.this, login.class));
                finish();
            }
        }).execute();
    }
}
