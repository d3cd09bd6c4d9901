/*
 * Stand-in for the outside servers the app talks to, all on this machine. On port 443 (HTTPS,
 * with the certificate in stubs/keystore.p12): the panel (https://pairing.example/api/...: server
 * list, saved playlists, QR pairing, and the pairing page /add-playlist.html) and the QR image
 * service (api.qrserver.com). Each playlist server answers player_api.php on the localhost port
 * of its url. It answers from the data files in stubs/: servers.tsv lists the playlist servers
 * (uuid, name, url), accounts.tsv their accounts (server uuid, username, password, status). The
 * JVM reaches it through the hosts file and trust store that surefire's argLine names.
 */
package standin;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves the panel and QR endpoints over HTTPS on loopback port 443, plus one plain HTTP
 * player_api.php server per row of servers.tsv, each on the port of that row's url. start reads
 * both TSV files and loads the PKCS12 key before it opens any socket, so the handlers always find
 * the lists filled; later calls return at once. Saved playlists and pairings are kept in two
 * shared concurrent maps that tests can read. The pairing page's POST stores a pairing under the
 * token it receives, and pair.php hashes its device value with token to find that pairing. Every
 * reply goes out through json or send, which set the content type and the exact body length.
 */
public class StandIns {
    private static final char[] PASSWORD = "standin".toCharArray();
    /**
     * Saved playlists by device mac; each is the query of its save_playlist.php request.
     */
    public static final Map<String, List<Map<String, String>>> playlists = new ConcurrentHashMap<>();
    /**
     * Pairings submitted on the pairing page, by the token of their QR link.
     */
    public static final Map<String, Map<String, String>> pairings = new ConcurrentHashMap<>();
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

    private static Map<String, String> answer(String status, String message) {
        return Map.of("status", status, "message", message);
    }

    /**
     * The key a pairing is kept under: the unpadded URL-safe Base64 of the secret's SHA-256, as
     * the QR link carries it.
     */
    private static String token(String secret) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void iptv(HttpExchange exchange, String uuid) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("/player_api.php")) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Map<String, Object> info = Map.of("auth", 0);
        for (String[] account : accounts) {
            if (account[0].equals(uuid) && account[1].equals(query.get("username")) && account[2].equals(query.get("password"))) {
                info = Map.of("auth", 1, "status", account[3], "username", account[1]);
            }
        }
        json(exchange, Map.of("user_info", info));
    }

    private static void panel(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/api/servers.php")) {
            List<Map<String, String>> data = new ArrayList<>();
            for (String[] server : servers) data.add(Map.of("uuid", server[0], "name", server[1], "url", server[2]));
            json(exchange, Map.of("status", "success", "data", data));
        } else if (path.equals("/api/save_playlist.php")) {
            for (String field : new String[]{"mac", "uuid", "name", "uname", "pword"}) {
                if (query.getOrDefault(field, "").isEmpty()) {
                    json(exchange, answer("error", "Missing " + field));
                    return;
                }
            }
            if (!listed(query.get("uuid"))) {
                json(exchange, answer("error", "Unknown server"));
                return;
            }
            playlists.computeIfAbsent(query.get("mac"), mac -> new CopyOnWriteArrayList<>()).add(query);
            json(exchange, answer("success", "Playlist saved"));
        } else if (path.equals("/api/playlist/pair.php")) {
            String token = token(query.getOrDefault("device", ""));
            Map<String, String> data = query.containsKey("delete") ? pairings.remove(token) : pairings.get(token);
            if (data == null) {
                json(exchange, answer("error", "No playlist paired"));
            } else {
                json(exchange, query.containsKey("delete") ? answer("success", "Pairing deleted") : Map.of("status", "success", "data", data));
            }
        } else if (path.equals("/add-playlist.html")) {
            pairingPage(exchange);
        } else if (path.equals("/v1/create-qr-code/")) {
            qrCode(exchange, query);
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * GET shows the form; its script copies the token after '#' into the form, and POST keeps
     * the submitted details under that token.
     */
    private static void pairingPage(HttpExchange exchange) throws IOException {
        String page;
        if (exchange.getRequestMethod().equals("POST")) {
            Map<String, String> form = query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String token = form.getOrDefault("token", "");
            if (token.isEmpty() || form.getOrDefault("username", "").isEmpty() || form.getOrDefault("password", "").isEmpty()) {
                page = "Token, username and password are required.";
            } else {
                pairings.put(token, Map.of("username", form.get("username"), "password", form.get("password"),
                        "playlist_name", form.getOrDefault("playlist_name", ""), "provider_id", form.getOrDefault("provider_id", "")));
                page = "Playlist sent to your device.";
            }
        } else {
            StringBuilder options = new StringBuilder();
            for (String[] server : servers) options.append("<option value=\"").append(server[0]).append("\">").append(server[1]).append("</option>");
            page = "<!DOCTYPE html><html><body><form method=\"post\" onsubmit=\"this.token.value=location.hash.slice(1)\">"
                    + "<input type=\"hidden\" name=\"token\"><p>Playlist name <input name=\"playlist_name\"></p>"
                    + "<p>Server <select name=\"provider_id\">" + options + "</select></p>"
                    + "<p>Username <input name=\"username\"></p><p>Password <input name=\"password\" type=\"password\"></p>"
                    + "<button>Add playlist</button></form></body></html>";
        }
        send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A PNG QR code of data at size WxH, with qzone modules of margin and color and bgcolor as
     * hex RGB.
     */
    private static void qrCode(HttpExchange exchange, Map<String, String> query) throws IOException {
        try {
            String[] size = query.getOrDefault("size", "200x200").split("x");
            int width = Integer.parseInt(size[0]);
            int height = Integer.parseInt(size[1]);
            BitMatrix matrix = new QRCodeWriter().encode(query.get("data"), BarcodeFormat.QR_CODE, width, height,
                    Map.of(EncodeHintType.MARGIN, Integer.parseInt(query.getOrDefault("qzone", "1"))));
            int dark = Integer.parseInt(query.getOrDefault("color", "000000"), 16);
            int light = Integer.parseInt(query.getOrDefault("bgcolor", "ffffff"), 16);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) image.setRGB(x, y, matrix.get(x, y) ? dark : light);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // This always writes a PNG and ignores any format parameter, unlike the public
            // api.qrserver.com service, which can also return other image types.
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
        } catch (RuntimeException | WriterException e) {
            send(exchange, 400, "text/plain", "Bad request".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void json(HttpExchange exchange, Map<String, ?> body) throws IOException {
        send(exchange, 200, "application/json", new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }
}
