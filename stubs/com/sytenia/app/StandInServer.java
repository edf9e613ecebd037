// Stand-in for the update host https://web-updates.example and the push backend
// https://backend.example, which can't be had here: one JDK HTTPS server on 127.0.0.1:443 (as
// root), reached through stubs/hosts and the certificate and trust store that the build makes.
// /updates/NAME serves the file NAME of a folder (Publish writes them), or a redirect set by the
// caller; /api/push/devices takes POST and DELETE with X-Device-Key and {"token": …} and keeps the
// registered tokens per key for its caller to read. Other requests get an error status.
package com.sytenia.app;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class StandInServer {
    public static final File UPDATES = new File("target/update-host");
    private static final Map<String, String> REDIRECTS = new ConcurrentHashMap<>();
    private static final Map<String, Set<String>> DEVICES = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private StandInServer() {}

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/tls/host.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        UPDATES.mkdirs();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/updates/", StandInServer::update);
        server.createContext("/api/push/devices", StandInServer::device);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Empties the update folder and the redirects: nothing is published. */
    public static void unpublish() {
        REDIRECTS.clear();
        File[] files = UPDATES.listFiles();
        if (files != null) for (File file : files) file.delete();
    }

    /** /updates/name answers 302 with this Location. */
    public static void redirect(String name, String location) {
        REDIRECTS.put(name, location);
    }

    public static Set<String> tokens(String key) {
        // This returns the live set for the key, so a caller sees later registrations; a key never
        // seen gives an empty immutable set.
        return DEVICES.getOrDefault(key, Set.of());
    }

    private static void update(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/updates/".length());
        File file = new File(UPDATES, name);
        if (!host(exchange, "web-updates.example") || !"GET".equals(exchange.getRequestMethod())) {
            reply(exchange, 400, new byte[0]);
        } else if (REDIRECTS.containsKey(name)) {
            exchange.getResponseHeaders().set("Location", REDIRECTS.get(name));
            reply(exchange, 302, new byte[0]);
        } else if (name.contains("/") || !file.isFile()) {
            reply(exchange, 404, new byte[0]);
        } else {
            reply(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static void device(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("X-Device-Key");
        String token;
        try (InputStream body = exchange.getRequestBody()) {
            token = new JSONObject(new String(body.readAllBytes(), StandardCharsets.UTF_8)).getString("token");
        } catch (Exception malformed) {
            token = null;
        }
        if (!host(exchange, "backend.example") || key == null || token == null) {
            reply(exchange, 400, new byte[0]);
            return;
        }
        // The set is created before the method is checked, so a DELETE or a rejected method still
        // leaves an entry for the key.
        Set<String> tokens = DEVICES.computeIfAbsent(key, ignored -> ConcurrentHashMap.newKeySet());
        switch (exchange.getRequestMethod()) {
            case "POST" -> tokens.add(token);
            case "DELETE" -> tokens.remove(token);
            default -> {
                reply(exchange, 405, new byte[0]);
                return;
            }
        }
        reply(exchange, 204, new byte[0]);
    }

    private static boolean host(HttpExchange exchange, String name) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        // Only the ":443" suffix is stripped, so "backend.example:8443" would not match.
        return host != null && host.replaceFirst(":443$", "").equals(name);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        // A length of -1 tells the JDK server there is no body; 0 would mean a chunked body of
        // unknown length.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
