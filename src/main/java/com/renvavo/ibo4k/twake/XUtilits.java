/*
 * Shared state and helpers: the server list, resource lookup by name and stored values.
 */
package com.renvavo.ibo4k.twake;

import android.content.Context;

import com.renvavo.ibo4k.flash.activity.modle.ItemModel;

import java.util.ArrayList;
import java.util.List;

public class XUtilits {
    public static List<ItemModel> itemList = new ArrayList<>();
    public static final String type_layout = "layout";
    public static final String type_ids = "id";
    public static final String type_drawable = "drawable";

    /**
     * Returns 0 when the app has no resource of that name and type.
     */
    public static int getIDS(String name, Context context, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public static String getData(Context context, String key) {
        return context.getSharedPreferences("PREF", Context.MODE_PRIVATE).getString(key, null);
    }

    public static void saveData(Context context, String key, String value) {
        context.getSharedPreferences("PREF", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
