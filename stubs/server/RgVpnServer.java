/*
 * Stand-in for the rg-vpn server, not the real one: a small working replacement, standard library
 * only, started as stubs/rg-vpn-server. It serves the JSON API under /api/v1 (../shared/DESIGN.md,
 * Server API) with tokens, profiles, clients, admins and its request log kept in memory, and counts
 * the datagrams and bytes that reach its UDP endpoint. There is no tunnel engine behind it.
 *
 * Options: --port API port (8080), --endpoint HOST:PORT handed out in configs, its port bound for
 * UDP (127.0.0.1:51820), --token owner token (required), --profile NAME (repeatable or a comma list).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RgVpnServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, String[]> tokens = new LinkedHashMap<>(); // token -> {id, name, role}
    private final Map<String, String[]> clients = new LinkedHashMap<>(); // id -> {name, profile, address}
    private final List<String> profiles = new ArrayList<>();
    private final List<String> log = new ArrayList<>();
    private final AtomicLong datagrams = new AtomicLong(), bytes = new AtomicLong();
    private final String endpoint, serverKey = key();
    private int nextId = 1;

    RgVpnServer(String endpoint, String owner, List<String> profiles) {
        this.endpoint = endpoint;
        this.profiles.addAll(profiles);
        tokens.put(owner, new String[] {"owner", "owner", "owner"});
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        String endpoint = "127.0.0.1:51820", owner = "";
        List<String> profiles = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(value); break;
                case "--endpoint": endpoint = value; break;
                case "--token": owner = value; break;
                case "--profile": for (String p : value.split(",")) if (!p.isBlank()) profiles.add(p.trim()); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (owner.isEmpty()) throw new IllegalArgumentException("--token is required");
        if (profiles.isEmpty()) profiles.add("mobile-megafon");
        RgVpnServer server = new RgVpnServer(endpoint, owner, profiles);
        DatagramSocket udp = new DatagramSocket(Integer.parseInt(endpoint.substring(endpoint.lastIndexOf(':') + 1)));
        Thread counter = new Thread(() -> server.count(udp), "udp");
        counter.setDaemon(true);
        counter.start();
        HttpServer http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/api/v1/", server::handle);
        http.start();
        System.out.println("rg-vpn-server: API on port " + port + ", UDP endpoint " + endpoint);
    }

    private void count(DatagramSocket udp) {
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        try {
            while (true) {
                udp.receive(packet);
                datagrams.incrementAndGet();
                bytes.addAndGet(packet.getLength());
            }
        } catch (IOException e) {
            System.err.println("udp: " + e.getMessage());
        }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath().substring("/api/v1/".length());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] caller = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("X-RG-VPN-Token")));
        int code = 200;
        String reply;
        if (path.equals("health")) {
            reply = "{\"ok\":true,\"version\":\"stand-in\"}";
        } else if (caller == null) {
            code = 401;
            reply = error("missing or unknown token");
        } else if (method.equals("GET") && path.equals("profiles")) {
            reply = "{\"profiles\":" + array(profiles) + "}";
        } else if (method.equals("GET") && path.equals("clients")) {
            List<String> out = new ArrayList<>();
            clients.forEach((id, c) -> out.add(client(id, c)));
            reply = "{\"clients\":[" + String.join(",", out) + "]}";
        } else if (method.equals("POST") && path.equals("clients")) {
            String name = field(body, "name"), profile = field(body, "profile");
            if (profile.isEmpty()) profile = profiles.get(0);
            if (name.isBlank()) {
                code = 400;
                reply = error("name is empty");
            } else if (!profiles.contains(profile)) {
                code = 400;
                reply = error("unknown profile " + profile);
            } else {
                String id = Integer.toString(nextId++);
                String[] c = {name, profile, "10.66.0." + (1 + Integer.parseInt(id)) + "/32"};
                clients.put(id, c);
                String config = "[Interface]\nPrivateKey = " + key() + "\nAddress = " + c[2] + "\nDNS = 1.1.1.1\nMTU = 1420\n"
                    + "Profile = " + profile + "\n\n[Peer]\nPublicKey = " + serverKey + "\nEndpoint = " + endpoint
                    + "\nAllowedIPs = 0.0.0.0/0\n";
                code = 201;
                reply = client(id, c);
                reply = reply.substring(0, reply.length() - 1) + ",\"config\":" + quote(config) + "}";
            }
        } else if (method.equals("DELETE") && path.startsWith("clients/")) {
            code = clients.remove(path.substring(8)) == null ? 404 : 200;
            reply = code == 200 ? "{\"deleted\":" + quote(path.substring(8)) + "}" : error("no such client");
        } else if (method.equals("GET") && path.equals("status")) {
            reply = "{\"endpoint\":" + quote(endpoint) + ",\"clients\":" + clients.size() + ",\"admins\":" + (tokens.size() - 1)
                + ",\"datagrams\":" + datagrams.get() + ",\"bytes\":" + bytes.get() + "}";
        } else if (method.equals("GET") && path.equals("whoami")) {
            reply = "{\"name\":" + quote(caller[1]) + ",\"role\":" + quote(caller[2]) + "}";
        } else if (method.equals("GET") && path.equals("logs")) {
            reply = "{\"lines\":" + array(log) + "}";
        } else if (method.equals("GET") && path.equals("admins")) {
            List<String> out = new ArrayList<>();
            tokens.values().stream().filter(a -> a[2].equals("admin")).forEach(a -> out.add(admin(a, null)));
            reply = "{\"admins\":[" + String.join(",", out) + "]}";
        } else if (method.equals("POST") && path.equals("admins")) {
            String name = field(body, "name");
            if (name.isBlank()) {
                code = 400;
                reply = error("name is empty");
            } else {
                String token = key().replaceAll("[^A-Za-z0-9]", "");
                String[] a = {Integer.toString(nextId++), name, "admin"};
                tokens.put(token, a);
                code = 201;
                reply = admin(a, token);
            }
        } else if (method.equals("DELETE") && path.startsWith("admins/")) {
            String id = path.substring(7);
            code = tokens.values().removeIf(a -> a[2].equals("admin") && a[0].equals(id)) ? 200 : 404;
            reply = code == 200 ? "{\"deleted\":" + quote(id) + "}" : error("no such admin");
        } else {
            code = 404;
            reply = error("no such call: " + method + " /api/v1/" + path);
        }
        log.add(method + " /api/v1/" + path + " -> " + code + (caller == null ? "" : " (" + caller[1] + ")"));
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static String client(String id, String[] c) {
        return "{\"id\":" + quote(id) + ",\"name\":" + quote(c[0]) + ",\"profile\":" + quote(c[1]) + ",\"address\":" + quote(c[2]) + "}";
    }

    private static String admin(String[] a, String token) {
        return "{\"id\":" + quote(a[0]) + ",\"name\":" + quote(a[1]) + ",\"role\":\"admin\"" + (token == null ? "" : ",\"token\":" + quote(token)) + "}";
    }

    private static String key() {
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        return Base64.getEncoder().encodeToString(raw);
    }

    private static String error(String message) {
        return "{\"error\":" + quote(message) + "}";
    }

    private static String array(List<String> values) {
        List<String> out = new ArrayList<>();
        for (String v : values) out.add(quote(v));
        return "[" + String.join(",", out) + "]";
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') out.append('\\').append(ch);
            else if (ch == '\n') out.append("\\n");
            else if (ch < 0x20) out.append(String.format("\\u%04x", (int) ch));
            else out.append(ch);
        }
        return out.append('"').toString();
    }

    /** The string value of one top-level key of a flat JSON object, or "" when absent. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return "";
        Matcher esc = Pattern.compile("\\\\(u[0-9a-fA-F]{4}|.)").matcher(m.group(1));
        StringBuilder out = new StringBuilder();
        while (esc.find()) {
            String e = esc.group(1);
            String ch = e.length() == 5 ? String.valueOf((char) Integer.parseInt(e.substring(1), 16))
                : e.equals("n") ? "\n" : e.equals("t") ? "\t" : e.equals("r") ? "\r" : e;
            esc.appendReplacement(out, Matcher.quoteReplacement(ch));
        }
        return esc.appendTail(out).toString();
    }
}
