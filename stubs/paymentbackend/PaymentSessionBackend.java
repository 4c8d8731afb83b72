// Stand-in for the game's payment-session backend (a game server, not to be had here); see README.
// A small HTTPS server on this machine's loopback address with a self-signed certificate made by
// the JDK's keytool. It keeps sessions in memory:
//   POST /api/sessions                      creates a session: the request's fields plus a new id,
//                                           a new token and status "open"
//   GET  /api/sessions/{id}                 returns the session
//   PUT  /api/sessions/{id}                 stores the "status" of the body
//   POST /provider/notifications/{provider} accepts a receipt only for a session whose sessionId
//                                           and token match, and marks that session "done"
// start() also makes this JVM's HTTPS connections trust the certificate.
package paymentbackend;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class PaymentSessionBackend implements AutoCloseable {

    private static final String ALIAS = "backend";
    private static final Gson gson = new Gson();

    private final Map<Integer, JsonObject> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    private final HttpsServer server;

    private PaymentSessionBackend(HttpsServer server) {
        this.server = server;
    }

    public static PaymentSessionBackend start() throws Exception {
        char[] password = UUID.randomUUID().toString().toCharArray();
        KeyStore keys = createKeyStore(password);

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext serverTls = SSLContext.getInstance("TLS");
        serverTls.init(keyManagers.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry(ALIAS, keys.getCertificate(ALIAS));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        SSLContext clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverTls));
        PaymentSessionBackend backend = new PaymentSessionBackend(server);
        server.createContext("/api/sessions", backend::handleSessions);
        server.createContext("/provider/notifications/", backend::handleReceipt);
        server.start();
        return backend;
    }

    private static KeyStore createKeyStore(char[] password) throws Exception {
        File dir = Files.createTempDirectory("payment-backend").toFile();
        File file = new File(dir, "localhost.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", ALIAS, "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "2", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", new String(password), "-keypass", new String(password))
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, password);
        }
        file.delete();
        dir.delete();
        return keys;
    }

    /** The base URL the payment-session API is pointed at. */
    public String baseUrl() {
        return "https://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public JsonObject createSession(JsonObject request) {
        JsonObject session = request.deepCopy();
        int id = nextId.getAndIncrement();
        String now = Instant.now().toString();
        session.addProperty("sessionId", id);
        session.addProperty("token", UUID.randomUUID().toString());
        session.addProperty("status", "open");
        session.addProperty("amount", request.has("premiumAmount") ? request.get("premiumAmount").getAsInt() : 0);
        session.addProperty("created", now);
        session.addProperty("updated", now);
        sessions.put(id, session);
        return session.deepCopy();
    }

    /** A copy of the session, or null when there is none with that id. */
    public JsonObject session(int id) {
        JsonObject session = sessions.get(id);
        return session == null ? null : session.deepCopy();
    }

    public boolean setStatus(int id, String status) {
        JsonObject session = sessions.get(id);
        if (session == null) {
            return false;
        }
        session.addProperty("status", status);
        session.addProperty("updated", Instant.now().toString());
        return true;
    }

    /** Marks the receipt's session done when its sessionId and token match one. */
    public boolean acceptReceipt(JsonObject receipt) {
        if (!receipt.has("sessionId") || !receipt.has("token")) {
            return false;
        }
        JsonObject session = sessions.get(receipt.get("sessionId").getAsInt());
        if (session == null || !session.get("token").getAsString().equals(receipt.get("token").getAsString())) {
            return false;
        }
        return setStatus(session.get("sessionId").getAsInt(), "done");
    }

    private void handleSessions(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.equals("/api/sessions") && method.equals("POST")) {
                respond(exchange, 201, createSession(body(exchange)));
                return;
            }
            int id = Integer.parseInt(path.substring("/api/sessions/".length()));
            if (method.equals("PUT") && !setStatus(id, body(exchange).get("status").getAsString())) {
                respond(exchange, 404, message("no session " + id));
            } else if (method.equals("GET") || method.equals("PUT")) {
                JsonObject session = session(id);
                respond(exchange, session == null ? 404 : 200, session == null ? message("no session " + id) : session);
            } else {
                respond(exchange, 405, message(method + " is not allowed"));
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, message("bad request: " + e));
        }
    }

    private void handleReceipt(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestMethod().equals("POST")) {
                respond(exchange, 405, message(exchange.getRequestMethod() + " is not allowed"));
            } else if (acceptReceipt(body(exchange))) {
                respond(exchange, 200, message("receipt accepted"));
            } else {
                respond(exchange, 403, message("no session with that id and token"));
            }
        } catch (RuntimeException e) {
            respond(exchange, 400, message("bad request: " + e));
        }
    }

    private static JsonObject body(HttpExchange exchange) {
        JsonObject body = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        if (body == null) {
            throw new JsonParseException("empty body");
        }
        return body;
    }

    private static JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return message;
    }

    private static void respond(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
