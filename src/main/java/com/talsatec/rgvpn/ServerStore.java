/*
 * The saved servers, kept as one JSON array in SharedPreferences with the index of the active
 * entry. Writes to the active entry create one when the list is empty.
 */
package com.talsatec.rgvpn;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class ServerStore {
    private static final String PREFS = "rgvpn_servers";
    private static final String KEY_LIST = "servers";
    private static final String KEY_ACTIVE = "active";

    static final class Entry {
        String name = "";
        String config = "";
        String adminUrl = "";
        String adminToken = "";
        String role = "";
    }

    private ServerStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** True once the list has been written, even if it is empty now. */
    static boolean initialized(Context ctx) {
        return prefs(ctx).contains(KEY_LIST);
    }

    static List<Entry> list(Context ctx) {
        List<Entry> out = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(ctx).getString(KEY_LIST, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Entry e = new Entry();
                e.name = o.optString("name");
                e.config = o.optString("config");
                e.adminUrl = o.optString("admin_url");
                e.adminToken = o.optString("admin_token");
                e.role = o.optString("role");
                out.add(e);
            }
        } catch (JSONException ignored) {
        }
        return out;
    }

    static int activeIndex(Context ctx) {
        return prefs(ctx).getInt(KEY_ACTIVE, -1);
    }

    static Entry active(Context ctx) {
        List<Entry> all = list(ctx);
        int index = activeIndex(ctx);
        return index >= 0 && index < all.size() ? all.get(index) : null;
    }

    private static void write(Context ctx, List<Entry> all, int active) {
        JSONArray array = new JSONArray();
        try {
            for (Entry e : all) {
                array.put(new JSONObject().put("name", e.name).put("config", e.config)
                    .put("admin_url", e.adminUrl).put("admin_token", e.adminToken).put("role", e.role));
            }
        } catch (JSONException ignored) {
        }
        prefs(ctx).edit().putString(KEY_LIST, array.toString()).putInt(KEY_ACTIVE, active).apply();
    }

    /** Adds the entry and makes it the active one. */
    static void add(Context ctx, Entry entry) {
        List<Entry> all = list(ctx);
        all.add(entry);
        write(ctx, all, all.size() - 1);
    }

    static void setActive(Context ctx, int index) {
        List<Entry> all = list(ctx);
        if (index >= 0 && index < all.size()) write(ctx, all, index);
    }

    /** Removes the entry; the active index follows the entries that stay. */
    static void remove(Context ctx, int index) {
        List<Entry> all = list(ctx);
        if (index < 0 || index >= all.size()) return;
        all.remove(index);
        int active = activeIndex(ctx);
        if (active == index) active = all.isEmpty() ? -1 : 0;
        else if (active > index) active--;
        write(ctx, all, active);
    }

    private static void updateActive(Context ctx, java.util.function.Consumer<Entry> change) {
        List<Entry> all = list(ctx);
        int index = activeIndex(ctx);
        if (index < 0 || index >= all.size()) {
            Entry e = new Entry();
            e.name = "Сервер " + (all.size() + 1);
            all.add(e);
            index = all.size() - 1;
        }
        change.accept(all.get(index));
        write(ctx, all, index);
    }

    static void updateActiveConfig(Context ctx, String config) {
        updateActive(ctx, e -> e.config = config == null ? "" : config);
    }

    static void updateActiveAdmin(Context ctx, String adminUrl, String token, String role) {
        updateActive(ctx, e -> {
            e.adminUrl = adminUrl == null ? "" : adminUrl;
            e.adminToken = token == null ? "" : token;
            e.role = role == null ? "" : role;
        });
    }
}
