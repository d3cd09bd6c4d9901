/*
 * Stand-in for the outside servers the app talks to, all on this machine: the panel server
 * (https://pairing.example/api/...) on port 443, with the certificate in stubs/keystore.p12. It
 * answers from the data files in stubs/: servers.tsv lists the playlist servers (uuid, name, url),
 * accounts.tsv their accounts (server uuid, username, password, status). Each playlist server
 * answers player_api.php on the localhost port of its url; the panel keeps saved playlists in
 * playlists, by mac, for the tests to read.
 * The JVM reaches it through the hosts file and trust store that surefire's argLine names.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIns {
    private static final char[] PASSWORD = "standin".toCharArray();
    /**
     * Saved playlists by device mac; each is the query of its save_playlist.php request.
     */
    public static final Map<String, List<Map<String, String>>> playlists = new ConcurrentHashMap<>();
    private static List<String[]> servers;
    private static List<String[]> accounts;
    private static boolean started;

    /**
     * Starts the servers once; later calls in the same JVM do nothing.
     */
    public static synchronized void start() throws Exception {
        if (started) return;
        servers = read("stubs/servers.tsv");
        accounts = read("stubs/accounts.tsv");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("stubs/keystore.p12")) {
            store.load(input, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer panel = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        panel.setHttpsConfigurator(new HttpsConfigurator(tls));
        panel.createContext("/", StandIns::panel);
        panel.setExecutor(Executors.newCachedThreadPool());
        panel.start();
        for (String[] server : servers) {
            int port = URI.create(server[2]).getPort();
            HttpServer iptv = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            iptv.createContext("/", exchange -> iptv(exchange, server[0]));
            iptv.start();
        }
        started = true;
    }

    private static List<String[]> read(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (!line.isEmpty()) rows.add(line.split("\t"));
        }
        return rows;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static boolean listed(String uuid) {
        for (String[] server : servers) if (server[0].equals(uuid)) return true;
        return false;
    }

    private static String answer(String status, String message) {
        return new JSONObject(Map.of("status", status, "message", message)).toString();
    }

    private static void iptv(HttpExchange exchange, String uuid) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("/player_api.php")) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Map<String, Object> info = Map.of("auth", 0);
        for (String[] account : accounts) {
            if (account[0].equals(uuid) && account[1].equals(query.get("username")) && account[2].equals(query.get("password"))) {
                info = Map.of("auth", 1, "status", account[3], "username", account[1]);
            }
        }
        send(exchange, 200, "application/json", new JSONObject(Map.of("user_info", info)).toString());
    }

    private static void panel(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/api/servers.php")) {
            List<Map<String, String>> data = new ArrayList<>();
            for (String[] server : servers) data.add(Map.of("uuid", server[0], "name", server[1], "url", server[2]));
            send(exchange, 200, "application/json", new JSONObject(Map.of("status", "success", "data", data)).toString());
        } else if (path.equals("/api/save_playlist.php")) {
            for (String field : new String[]{"mac", "uuid", "name", "uname", "pword"}) {
                if (query.getOrDefault(field, "").isEmpty()) {
                    send(exchange, 200, "application/json", answer("error", "Missing " + field));
                    return;
                }
            }
            if (!listed(query.get("uuid"))) {
                send(exchange, 200, "application/json", answer("error", "Unknown server"));
                return;
            }
            playlists.computeIfAbsent(query.get("mac"), mac -> new CopyOnWriteArrayList<>()).add(query);
            send(exchange, 200, "application/json", answer("success", "Playlist saved"));
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }
}
