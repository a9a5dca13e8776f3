/*
 * Stand-in for the app's own server, which is not to be had here. A small working server on
 * this machine's loopback, on the JDK's HttpServer, answering every endpoint the app calls:
 * form-encoded POSTs, JSON replies with "status" "success" or "error". Users come from
 * users.csv beside this file (id,name,password,type).
 *
 *   java stubs/AppServer.java [port, default 8091] [newest version code, default 13]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AppServer {

    /** id, name, password, type of each user. */
    static final List<String[]> users = new ArrayList<>();
    /** Every accepted punch, location report and phone's details, in order. */
    static final List<Map<String, String>> records = new ArrayList<>();
    static int newestVersionCode;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        newestVersionCode = args.length > 1 ? Integer.parseInt(args[1]) : 13;
        List<String> lines = Files.readAllLines(Path.of(System.getProperty("user.dir"), "stubs", "users.csv"));
        for (String line : lines.subList(1, lines.size())) {
            users.add((line + ",").split(",", -1));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", AppServer::handle);
        server.start();
        System.out.println("AppServer on http://localhost:" + port + "/ with " + users.size() + " users, newest version code " + newestVersionCode);
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String endpoint = exchange.getRequestURI().getPath().substring(1);
        String reply = answer(endpoint, form);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.isEmpty() ? 404 : 200, reply.isEmpty() ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static synchronized String answer(String endpoint, Map<String, String> form) {
        switch (endpoint) {
            case "login":
                for (String[] user : users) {
                    if (user[1].equals(form.get("user_name")) && user[2].equals(form.get("password"))) {
                        return "{\"status\":\"success\",\"user_id\":" + quote(user[0]) + ",\"user_name\":" + quote(user[1])
                                + ",\"user_type\":" + quote(user[3]) + "}";
                    }
                }
                return error("Invalid user name or password");
            case "add_in_out_details":
                if (!List.of("1", "2", "3").contains(form.get("in_out_status"))) {
                    return error("Unknown in_out_status");
                }
                return keep(endpoint, form);
            case "update_mobile_info":
                return keep(endpoint, form);
            case "check_update":
                return "{\"status\":\"success\",\"version_code\":" + newestVersionCode + "}";
            default:
                return "";
        }
    }

    /** Keeps and prints the record of a known user. */
    static String keep(String endpoint, Map<String, String> form) {
        for (String[] user : users) {
            if (user[0].equals(form.get("user_id"))) {
                records.add(form);
                System.out.println(endpoint + " " + form);
                return "{\"status\":\"success\"}";
            }
        }
        return error("Unknown user");
    }

    static String error(String message) {
        return "{\"status\":\"error\",\"message\":" + quote(message) + "}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
