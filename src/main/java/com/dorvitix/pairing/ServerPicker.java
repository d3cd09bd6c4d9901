/*
 * Lets the user choose a server for the login screen from the shared list XUtilits.itemList and
 * passes the chosen server's uuid to the activity. install attaches a picker to the button whose
 * id is looked up by the name "server_choice" at runtime. A click copies the list and shows a
 * dialog of names, and the chosen index is mapped back to that copy. ready checks that the
 * activity's pairedProviderId matches a listed uuid, and refresh labels the button with that
 * server's name or a default prompt.
 */
package com.dorvitix.pairing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.renvavo.ibo4k.flash.activity.modle.ItemModel;
import com.renvavo.ibo4k.login.activity.login;
import com.renvavo.ibo4k.twake.XUtilits;

import java.util.ArrayList;
import java.util.List;

public class ServerPicker implements View.OnClickListener, DialogInterface.OnClickListener {
    private login activity;
    /**
     * Copy taken when the dialog opens; the index in the dialog callback refers to it, so later
     * changes to the shared list do not shift the choice.
     */
    private List<ItemModel> servers;

    public ServerPicker(login activity) {
        this.activity = activity;
    }

    /**
     * Returns null when the id name is absent, because getIdentifier then gives 0.
     */
    public static Button button(login activity) {
        return activity.findViewById(activity.getResources().getIdentifier(
                "server_choice", "id", activity.getPackageName()));
    }

    public static void install(login activity) {
        Button button = button(activity);
        if (button != null) button.setOnClickListener(new ServerPicker(activity));
    }

    /**
     * False when the id is null or empty, the list is null, or no uuid matches; each false case
     * shows a toast.
     */
    public static boolean ready(login activity) {
        String id = activity.pairedProviderId;
        if (id != null && !id.isEmpty() && XUtilits.itemList != null) {
            for (ItemModel server : XUtilits.itemList) {
                if (id.equals(server.getUuid())) return true;
            }
        }
        Toast.makeText(activity, "Please select your server", Toast.LENGTH_SHORT).show();
        return false;
    }

    public static void refresh(login activity) {
        Button button = button(activity);
        if (button == null) return;
        // The label is reset first so a stale server name does not remain when nothing matches.
        button.setText("Select server ▾");
        String id = activity.pairedProviderId;
        if (id == null || XUtilits.itemList == null) return;
        for (ItemModel server : XUtilits.itemList) {
            if (id.equals(server.getUuid())) {
                button.setText(server.getName());
                return;
            }
        }
    }

    @Override public void onClick(View view) {
        // Clicks are ignored while the loading view is showing.
        if (activity.mLoading.getVisibility() == View.VISIBLE) return;
        if (XUtilits.itemList == null || XUtilits.itemList.isEmpty()) {
            Toast.makeText(activity, "No servers available. Please reopen the app to refresh.", Toast.LENGTH_SHORT).show();
            return;
        }

        servers = new ArrayList<>(XUtilits.itemList);
        CharSequence[] names = new CharSequence[servers.size()];
        for (int i = 0; i < names.length; i++) names[i] = servers.get(i).getName();

        // If the style is not found this is 0 and the builder uses its default dialog theme.
        int theme = activity.getResources().getIdentifier("FennonorServerDialog", "style", activity.getPackageName());
        AlertDialog dialog = new AlertDialog.Builder(activity, theme)
                .setTitle("Select server")
                .setItems(names, this)
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
    }

    @Override public void onClick(DialogInterface dialog, int index) {
        ItemModel server = servers.get(index);
        // The array follows the {name, providerId} layout of ScreenPairing.options, with no name.
        activity.setPairOptions(new String[]{null, server.getUuid()});
        activity.serverIndex = 0;
    }
}
