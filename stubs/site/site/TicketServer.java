// Stand-in for the cinema site's ticket API, which can't be had here: an HTTPS server on
// 127.0.0.1:443 with a certificate for meet.cinema.example (site.p12 beside this folder, made once
// with keytool; the hosts file beside it points the name here). Sign-in is not rebuilt: its caller
// says which rooms are open and which sessions are signed in, and as whom.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Serves one POST endpoint for room call tickets: each request is counted first, then answered 405
 * for other methods, 403 when the Origin header differs or the session cookie names no signed-in
 * visitor, 404 when the path or room is unknown, and otherwise 200 with JSON holding the room,
 * token and visitor name. The secret is drawn at random per instance, so tokens differ between
 * server instances.
 */
public final class TicketServer {
    private static final Pattern CALL = Pattern.compile("/api/rooms/([0-9a-f]{24})/call");
    private static final char[] PASSWORD = "cinema1727".toCharArray();

    private final HttpsServer server;
    private final byte[] secret = new byte[32];
    private final Set<String> rooms = ConcurrentHashMap.newKeySet();
    private final Map<String, String> visitors = new ConcurrentHashMap<>();
    private final AtomicInteger asked = new AtomicInteger();

    public TicketServer() throws Exception {
        new SecureRandom().nextBytes(secret);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/site/site.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory managers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/rooms/", this::handle);
        server.start();
    }

    public void open(String room) {
        rooms.add(room);
    }

    public void signIn(String session, String visitor) {
        visitors.put(session, visitor);
    }

    // How many ticket requests have come in.
    public int asked() {
        return asked.get();
    }

    // The token for a visitor in a room: an HMAC of both under this server's secret.
    public String jwt(String room, String visitor) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(
                mac.doFinal((room + "\n" + visitor).getBytes(StandardCharsets.UTF_8)));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) {
        asked.incrementAndGet();
        try (exchange) {
            Matcher call = CALL.matcher(exchange.getRequestURI().getPath());
            String visitor = null;
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookie != null)
                for (String pair : cookie.split(";\\s*"))
                    if (pair.startsWith("session="))
                        visitor = visitors.get(pair.substring(8));
            int status;
            byte[] body = new byte[0];
            if (!"POST".equals(exchange.getRequestMethod()))
                status = 405;
            else if (!"https://meet.cinema.example".equals(
                    exchange.getRequestHeaders().getFirst("Origin")) || visitor == null)
                status = 403;
            else if (!call.matches() || !rooms.contains(call.group(1)))
                status = 404;
            else {
                status = 200;
                body = new JSONObject().put("room", call.group(1))
                        .put("jwt", jwt(call.group(1), visitor)).put("name", visitor)
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception failed) {
            throw new IllegalStateException(failed);
        }
    }
}
