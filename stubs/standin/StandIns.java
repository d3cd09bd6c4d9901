/*
 * Stand-in for the outside servers the app talks to, all on this machine: the panel server
 * (https://pairing.example/api/...) on port 443, with the certificate in stubs/keystore.p12. It
 * answers from the data files in stubs/: servers.tsv lists the playlist servers (uuid, name, url).
 * The JVM reaches it through the hosts file and trust store that surefire's argLine names.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIns {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static List<String[]> servers;
    private static boolean started;

    /**
     * Starts the servers once; later calls in the same JVM do nothing.
     */
    public static synchronized void start() throws Exception {
        if (started) return;
        servers = read("stubs/servers.tsv");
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
        started = true;
    }

    private static List<String[]> read(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(file))) {
            if (!line.isEmpty()) rows.add(line.split("\t"));
        }
        return rows;
    }

    private static void panel(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/servers.php")) {
            List<Map<String, String>> data = new ArrayList<>();
            for (String[] server : servers) data.add(Map.of("uuid", server[0], "name", server[1], "url", server[2]));
            send(exchange, 200, "application/json", new JSONObject(Map.of("status", "success", "data", data)).toString());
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
