// Stand-in for the servers that the app talks to and that can't be had here, all on this machine
// (stubs/hosts points their names here): the connectivity probe http://www.google.com/, the
// Mailchimp v3 API's list members over https, and the app's own download server, which serves the
// files of a folder. The https certificate is the key store that the JVM trusts
// (javax.net.ssl.trustStore).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    private static final String PROBE_HOST = "www.google.com";

    private final HttpServer http;
    private final HttpsServer https;
    private final File folder;
    private final String apiKey;
    /** List id to the members by lower-case e-mail. */
    private final Map<String, Map<String, JSONObject>> lists = new HashMap<>();

    /** Serves the files of folder and accepts Mailchimp calls made with apiKey. */
    public StandInServer(File folder, String apiKey) throws Exception {
        this.folder = folder.getCanonicalFile();
        this.apiKey = apiKey;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/", this::serveHttp);
        https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/3.0/lists/", this::serveMembers);
    }

    public StandInServer start() {
        http.start();
        https.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** The probe answers 200; any other host is the download server. */
    private void serveHttp(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host != null && host.startsWith(PROBE_HOST)) {
            send(exchange, 200, "text/plain", new byte[0]);
            return;
        }
        File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
    }

    /** POST /3.0/lists/{list_id}/members/ adds a member to the list. */
    private void serveMembers(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        // Only adding a member is served; other requests, such as the Mailchimp API's GET of a
        // list's members, get 404 here.
        if (!"POST".equals(exchange.getRequestMethod()) || path.length != 5 || !"members".equals(path[4])) {
            sendError(exchange, 404, "Resource Not Found", "The requested resource could not be found.");
            return;
        }
        if (!apiKey.equals(basicPassword(exchange.getRequestHeaders().getFirst("Authorization")))) {
            sendError(exchange, 401, "API Key Invalid", "Your API key may be invalid.");
            return;
        }
        try {
            JSONObject member = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String email = member.getString("email_address").toLowerCase();
            synchronized (lists) {
                Map<String, JSONObject> members = lists.get(path[3]);
                // A list id seen for the first time gets an empty list here, whereas the Mailchimp
                // API answers 404 for a list that does not exist.
                if (members == null) {
                    members = new HashMap<>();
                    lists.put(path[3], members);
                }
                if (members.containsKey(email)) {
                    sendError(exchange, 400, "Member Exists", email + " is already a list member.");
                    return;
                }
                member.put("list_id", path[3]);
                members.put(email, member);
            }
            // The reply is the posted body plus list_id; the Mailchimp API returns a full member
            // record with fields such as id and status.
            send(exchange, 200, "application/json", member.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            sendError(exchange, 400, "Invalid Resource", e.getMessage());
        }
    }

    /** The password of a Basic Authorization header, or null. */
    private static String basicPassword(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        return credentials.substring(credentials.indexOf(':') + 1);
    }

    private static void sendError(HttpExchange exchange, int status, String title, String detail) throws IOException {
        try {
            JSONObject error = new JSONObject().put("title", title).put("status", status).put("detail", detail);
            send(exchange, status, "application/problem+json", error.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
