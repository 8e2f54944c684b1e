/*
 * Stores the app's settings. Reads come first from the active ServerStore entry and fall back to
 * legacy SharedPreferences keys and a legacy config file only while ServerStore.initialized
 * reports false. Config writes go only to ServerStore, while server and admin writes go to
 * ServerStore and are also mirrored into the legacy keys. Every getter returns "" rather than
 * null, and the install endpoint and install profile have fixed defaults.
 */
package com.talsatec.rgvpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

final class ConfigStore {
    private static final String PREFS = "rgvpn";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_SERVER = "server_url";
    private static final String KEY_TOKEN = "api_token";
    private static final String KEY_ENDPOINT = "install_endpoint";
    private static final String KEY_INSTALL_PROFILE = "install_profile";
    private static final String FILE = "rg-vpn.conf";

    // Per-server admin session.
    private static final String KEY_ADMIN_URL = "admin_url";
    private static final String KEY_ADMIN_TOKEN = "admin_token";
    private static final String KEY_ROLE = "profile_role";

    private ConfigStore() {}

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static void saveConfig(Context ctx, String config) throws IOException {
        ServerStore.updateActiveConfig(ctx, config);
    }

    /**
     * The lookup order is the active entry's non-empty config, then "" if ServerStore is
     * initialized, then the legacy preference, then the legacy file. A missing or unreadable file
     * also yields "".
     */
    static String loadConfig(Context ctx) {
        ServerStore.Entry active = ServerStore.active(ctx);
        if (active != null && active.config != null && !active.config.isEmpty()) return active.config;
        // Once the multi-server list exists, its active entry is authoritative.
        if (ServerStore.initialized(ctx)) return "";
        String stored = prefs(ctx).getString(KEY_CONFIG, "");
        if (stored != null && !stored.isEmpty()) return stored;
        // Fall back to the legacy config file; oversized files are ignored.
        try (FileInputStream in = ctx.openFileInput(FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                // Unlike ApiClient.read, going past 1 MiB here discards everything and returns ""
                // instead of a truncated text.
                if (out.size() > 1024 * 1024) return "";
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException ignored) {
            return "";
        }
    }

    static void saveServer(Context ctx, String serverUrl, String token) {
        // The active entry's current role is passed back unchanged, so saving the address and
        // token does not clear it; with no active entry the role is "".
        ServerStore.updateActiveAdmin(ctx, serverUrl, token,
            ServerStore.active(ctx) == null ? "" : ServerStore.active(ctx).role);
        // Mirrors into the legacy server and token keys, which serverUrl and token read only while
        // ServerStore is not initialized.
        prefs(ctx).edit().putString(KEY_SERVER, serverUrl).putString(KEY_TOKEN, token).apply();
    }

    static String serverUrl(Context ctx) {
        ServerStore.Entry active = ServerStore.active(ctx);
        // serverUrl and adminUrl both read the entry's adminUrl field, just as token and
        // adminToken both read its adminToken field.
        if (active != null && active.adminUrl != null && !active.adminUrl.isEmpty()) return active.adminUrl;
        if (ServerStore.initialized(ctx)) return "";
        String value = prefs(ctx).getString(KEY_SERVER, "");
        return value == null ? "" : value;
    }

    static String token(Context ctx) {
        ServerStore.Entry active = ServerStore.active(ctx);
        if (active != null && active.adminToken != null && !active.adminToken.isEmpty()) return active.adminToken;
        if (ServerStore.initialized(ctx)) return "";
        String value = prefs(ctx).getString(KEY_TOKEN, "");
        return value == null ? "" : value;
    }

    static void saveEndpoint(Context ctx, String endpoint) {
        prefs(ctx).edit().putString(KEY_ENDPOINT, endpoint).apply();
    }

    static String endpoint(Context ctx) {
        // Only a missing key yields the default; a stored empty string is returned as it is,
        // unlike in installProfile.
        String value = prefs(ctx).getString(KEY_ENDPOINT, "vpn.example.com:51820");
        return value == null ? "vpn.example.com:51820" : value;
    }

    static void saveInstallProfile(Context ctx, String profile) {
        prefs(ctx).edit().putString(KEY_INSTALL_PROFILE, profile).apply();
    }

    static String installProfile(Context ctx) {
        String value = prefs(ctx).getString(KEY_INSTALL_PROFILE, "mobile-megafon");
        // Both a missing key and a stored empty string fall back to the fixed default profile
        // name.
        return value == null || value.isEmpty() ? "mobile-megafon" : value;
    }

    // Admin session (per server).

    static void saveAdmin(Context ctx, String adminUrl, String token, String role) {
        ServerStore.updateActiveAdmin(ctx, adminUrl, token, role);
        prefs(ctx).edit()
            .putString(KEY_ADMIN_URL, adminUrl)
            .putString(KEY_ADMIN_TOKEN, token)
            .putString(KEY_ROLE, role)
            .apply();
    }

    static String adminUrl(Context ctx) {
        ServerStore.Entry active = ServerStore.active(ctx);
        // If there is any active entry, its field is used even when empty or null, so the legacy
        // keys are never consulted. serverUrl and token instead fall through to the initialization
        // check and the legacy keys when the field is empty.
        if (active != null) return active.adminUrl == null ? "" : active.adminUrl;
        if (ServerStore.initialized(ctx)) return "";
        String value = prefs(ctx).getString(KEY_ADMIN_URL, "");
        return value == null ? "" : value;
    }

    static String adminToken(Context ctx) {
        ServerStore.Entry active = ServerStore.active(ctx);
        if (active != null) return active.adminToken == null ? "" : active.adminToken;
        if (ServerStore.initialized(ctx)) return "";
        String value = prefs(ctx).getString(KEY_ADMIN_TOKEN, "");
        return value == null ? "" : value;
    }

    static String role(Context ctx) {
        ServerStore.Entry active = ServerStore.active(ctx);
        if (active != null) return active.role == null ? "" : active.role;
        if (ServerStore.initialized(ctx)) return "";
        String value = prefs(ctx).getString(KEY_ROLE, "");
        return value == null ? "" : value;
    }
}
