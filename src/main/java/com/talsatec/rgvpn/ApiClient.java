/*
 * Talks to the server's JSON API over HttpURLConnection. The constructor normalizes the server
 * address and trims the token once. Each public endpoint method builds a path and an optional JSON
 * body, and all of them go through request, which logs to DiagLog, sets headers, sends the body
 * and reads the reply. Non-2xx replies are returned rather than thrown, so callers must check
 * Result.ok and the body. Only transport failures, a missing address or a missing token raise
 * IOException, and instances hold no mutable state.
 */
package com.talsatec.rgvpn;

import com.talsatec.rgvpn.core.mobile.Mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Minimal HTTP client for the rg-vpn JSON API served by a server.
 */
final class ApiClient {
    private final String base;
    private final String token;

    ApiClient(String server, String token) {
        this.base = normalize(server);
        this.token = token == null ? "" : token.trim();
    }

    private static String normalize(String server) {
        String value = server == null ? "" : server.trim();
        if (value.isEmpty()) return "";
        if (!value.startsWith("http://") && !value.startsWith("https://")) {
            value = "https://" + value;
        }
        while (value.endsWith("/")) value = value.substring(0, value.length() - 1);
        if (value.endsWith("/api/v1")) value = value.substring(0, value.length() - "/api/v1".length());
        return value;
    }

    String base() { return base; }

    boolean configured() { return !base.isEmpty(); }

    /**
     * Health is the only call sent without the token header, so it works before any token is
     * entered.
     */
    Result health() throws IOException { return request("GET", "/api/v1/health", null, false); }
    Result profiles() throws IOException { return request("GET", "/api/v1/profiles", null, true); }
    Result clients() throws IOException { return request("GET", "/api/v1/clients", null, true); }
    Result status() throws IOException { return request("GET", "/api/v1/status", null, true); }
    Result whoami() throws IOException { return request("GET", "/api/v1/whoami", null, true); }
    Result logs() throws IOException { return request("GET", "/api/v1/logs", null, true); }
    Result admins() throws IOException { return request("GET", "/api/v1/admins", null, true); }
    Result createAdmin(String name) throws IOException {
        return request("POST", "/api/v1/admins", "{\"name\":\"" + escape(name) + "\"}", true);
    }
    Result deleteAdmin(String id) throws IOException {
        return request("DELETE", "/api/v1/admins/" + id, null, true);
    }

    Result createClient(String name, String profile) throws IOException {
        String body = "{\"name\":\"" + escape(name) + "\"";
        // The profile key is left out entirely when blank; for example, createClient("a", " ")
        // sends {"name":"a"}.
        if (profile != null && !profile.trim().isEmpty()) {
            body += ",\"profile\":\"" + escape(profile.trim()) + "\"";
        }
        body += "}";
        return request("POST", "/api/v1/clients", body, true);
    }
    Result deleteClient(String id) throws IOException { return request("DELETE", "/api/v1/clients/" + id, null, true); }

    private Result request(String method, String path, String body, boolean auth) throws IOException {
        if (base.isEmpty()) throw new IOException("Адрес сервера не задан");
        final URL url = new URL(base + path);
        DiagLog.add("API", method + " " + path + " @ " + base);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setRequestProperty("Accept", "application/json");
            c.setRequestProperty("User-Agent", "rg-vpn-android/" + Mobile.version());
            if (auth) {
                // This throw is inside the try, so a missing token is also logged as a failure and
                // the connection is still disconnected in finally.
                if (token.isEmpty()) throw new IOException("API-токен не задан");
                c.setRequestProperty("X-RG-VPN-Token", token);
            }
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode declares the UTF-8 byte count, not the character count, so
                // bodies containing non-ASCII names are framed correctly.
                c.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(data);
                }
            }
            int code = c.getResponseCode();
            DiagLog.add("API", method + " " + path + " -> " + code);
            // For 4xx and 5xx replies the body comes from the error stream, which may be null;
            // read turns a null stream into an empty body.
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            return new Result(code, read(in));
        } catch (IOException e) {
            DiagLog.add("API", method + " " + path + " failed: " + e.getMessage());
            throw e;
        } finally {
            c.disconnect();
        }
    }

    /**
     * Reads up to just over 1 MiB: the size is checked after each chunk of up to 4096 bytes, so a
     * longer reply is truncated rather than failing. The stream is closed either way.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = input.read(buf)) > 0) {
                out.write(buf, 0, n);
                if (out.size() > 1024 * 1024) break;
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    private static String escape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '\\': b.append("\\\\"); break;
                case '"': b.append("\\\""); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
                    else b.append(ch);
            }
        }
        return b.toString();
    }

    static final class Result {
        final int code;
        final String body;
        Result(int code, String body) { this.code = code; this.body = body; }
        /**
         * Only codes 200 to 299 count as success; every other code is left for the caller to
         * interpret.
         */
        boolean ok() { return code >= 200 && code < 300; }
    }
}
