/*
 * Serves as a JUnit rule that fakes the app's HTTP server per test. before binds a free loopback
 * port, sends every path to handle and points Class_Global.Base_Url at that port, so requests the
 * app makes during the test reach it. handle runs on the server's thread: it records the decoded
 * form under its endpoint and answers with the test's reply. A test puts replies before triggering
 * a request and reads sent afterwards. replies is a concurrent map, and forms is guarded by this
 * object's lock, because both threads touch them.
 */
package com.renmenia;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.rules.ExternalResource;

/**
 * The app's server in a test: each endpoint answers the reply the test sets ({"status":"success"}
 * by default) and keeps the forms it is sent. A test's rule: it starts before each test, pointing
 * Class_Global.Base_Url at it, and stops after.
 */
public class TestServer extends ExternalResource {

    /**
     * Keyed by endpoint name without the leading slash, as in "login".
     */
    public final Map<String, String> replies = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> forms = new HashMap<>();
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        // Port 0 lets the system pick a free port, so tests do not clash with AppServer on 8091.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // AccountTest expects no update dialog for this 13 and a dialog once a test replaces it
        // with 14.
        replies.put("check_update", "{\"status\":\"success\",\"version_code\":13}");
        Class_Global.Base_Url = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** The forms posted to the endpoint so far. */
    public synchronized List<Map<String, String>> sent(String endpoint) {
        // A copy is returned so the caller can use it without the lock; an endpoint never called
        // gives an empty list.
        return new ArrayList<>(forms.getOrDefault(endpoint, List.of()));
    }

    @Override
    protected void after() {
        stop();
    }

    public void stop() {
        // Public so a test can cut the server off mid-test, as PunchTest does; after then calls
        // stop a second time.
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            // Only values are URL-decoded, not names; a pair without '=' is dropped, so an empty
            // body still records an empty form.
            String[] nameAndValue = pair.split("=", 2);
            if (nameAndValue.length == 2) {
                form.put(nameAndValue[0], URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8));
            }
        }
        synchronized (this) {
            forms.computeIfAbsent(endpoint, e -> new ArrayList<>()).add(form);
        }
        // The length is sent up front, so the reply is written with a fixed size and not chunked.
        byte[] reply = replies.getOrDefault(endpoint, "{\"status\":\"success\"}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
