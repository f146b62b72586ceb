/*
 * Stand-in for the game's update servers: a small https server on localhost that serves the files
 * of one folder (manifest, patch files, APK update description and APK) and the pack session
 * endpoints: session/installation gives a new grant with its expiry for an installation id, and
 * session/key gives the pack key to a request whose bearer token is a grant it gave that has not
 * expired (403 to a bearer it refuses, 401 to a request with no bearer). Both answer with the
 * request's nonce. Its certificate is made at run time with the JDK's keytool, and the constructor
 * makes it this JVM's default TLS context, so that every https connection and socket trusts it;
 * nothing under src/main is changed for it.
 */
package com.zalletor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class LocalServer implements AutoCloseable {
    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();

    private record Grant(long expires, String key) {}

    public LocalServer(File root) throws Exception {
        File store = File.createTempFile("localhost", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "localhost")
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "localhost".toCharArray());
        }
        store.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "localhost".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(root.getCanonicalPath())) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type",
                        file.getName().endsWith(".json") ? "application/json" : "application/octet-stream");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.createContext("/session/installation", exchange -> session(exchange, false));
        server.createContext("/session/key", exchange -> session(exchange, true));
        server.start();
    }

    private void session(HttpExchange exchange, boolean key) throws IOException {
        int status = 400;
        byte[] body = null;
        try {
            JSONObject request = new JSONObject(new String(
                    exchange.getRequestBody().readNBytes(4096), StandardCharsets.UTF_8));
            JSONObject reply = new JSONObject().put("nonce", request.getString("nonce"));
            long now = System.currentTimeMillis() / 1000;
            if (key) {
                String bearer = exchange.getRequestHeaders().getFirst("Authorization");
                Grant grant = bearer == null ? null : grants.get(bearer.replaceFirst("^Bearer ", ""));
                status = bearer == null ? 401 : grant == null || grant.expires() <= now ? 403 : 200;
                if (status == 200) reply.put("key", grant.key());
            } else if (request.getString("installation").matches("[0-9a-f]{64}")) {
                String token = token();
                Grant grant = new Grant(now + 3600, token());
                grants.put(token, grant);
                reply.put("grant", token).put("expires", grant.expires());
                status = 200;
            }
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            status = 400;
        }
        if (status != 200) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    private String token() {
        byte[] value = new byte[32];
        random.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    public String url(String path) {
        return "https://localhost:" + server.getAddress().getPort() + "/" + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
