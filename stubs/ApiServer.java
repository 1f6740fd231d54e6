// Stand-in for the API and sign-in server that the library talks to, which can't be had here.
// It keeps its users in memory and does the work from what it is sent; one line per request is printed.
// Start: java stubs/ApiServer.java [port] [clientId] [clientSecret]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every path from one synchronized handler, so requests run one at a time against three
 * in-memory maps that all point at the same User objects: users by identifier, access tokens, and
 * one-use authorization codes. Query parameters are merged with the body, which is read as form
 * fields or, when it starts with a brace, as string-valued JSON pairs found by a regex; body
 * values win on duplicate keys. The authorize form finds or creates a user, marks it verified and
 * redirects with a code. /oauth/token trades that code, or the identifier plus the user's random
 * token as password, for an access token. /me, /me/connections and /connect/<service> then require
 * that access token.
 */
public class ApiServer {
    static class User {
        int id;
        String identifier, token = UUID.randomUUID().toString();
        boolean verified;
        Set<String> connections = new LinkedHashSet<>();
    }

    static final Map<String, User> users = new HashMap<>();
    static final Map<String, User> accessTokens = new HashMap<>();
    static final Map<String, User> codes = new HashMap<>();
    static String clientId, clientSecret;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        clientId = args.length > 1 ? args[1] : "demo-client";
        clientSecret = args.length > 2 ? args[2] : "demo-secret";
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("ApiServer listening on port " + port);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        System.out.println(method + " " + ex.getRequestURI());
        Map<String, String> p = parse(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (body.trim().startsWith("{")) {
            Matcher m = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(body);
            while (m.find()) {
                p.put(m.group(1), m.group(2).replaceAll("\\\\(.)", "$1"));
            }
        } else {
            p.putAll(parse(body));
        }
        User me = accessTokens.get(p.get("access_token"));
        String redirect = p.get("redirect_uri");

        if (path.equals("/verified")) {
            User u = users.get(p.get("identifier"));
            send(ex, 200, "{\"found\":" + (u != null) + ",\"verified\":" + (u != null && u.verified)
                    + (u != null ? ",\"token\":" + q(u.token) : "") + "}");
        } else if (path.equals("/users") && method.equals("POST")) {
            if (p.get("identifier") == null || users.containsKey(p.get("identifier"))) {
                send(ex, 409, "{\"error\":\"identifier missing or taken\"}");
            } else {
                send(ex, 201, json(user(p.get("identifier"))));
            }
        } else if (path.equals("/oauth/token") && method.equals("POST")) {
            User u = null;
            if ("password".equals(p.get("grant_type"))) {
                u = users.get(p.get("username"));
                u = u != null && u.token.equals(p.get("password")) ? u : null;
            } else if ("authorization_code".equals(p.get("grant_type"))) {
                u = codes.remove(p.get("code"));
            }
            if (!clientId.equals(p.get("client_id")) || !clientSecret.equals(p.get("client_secret"))) {
                send(ex, 401, "{\"error\":\"invalid_client\"}");
            } else if (u == null) {
                send(ex, 400, "{\"error\":\"invalid_grant\"}");
            } else {
                String token = UUID.randomUUID().toString();
                accessTokens.put(token, u);
                send(ex, 200, "{\"access_token\":" + q(token) + ",\"scope\":\"basic,connections\"}");
            }
        } else if (path.equals("/oauth/authorize")) {
            if (!clientId.equals(p.get("client_id"))) {
                redirect(ex, redirect, "error=invalid_client");
            } else if (method.equals("POST") && p.get("name") != null && !p.get("name").isEmpty()) {
                User u = users.containsKey(p.get("name")) ? users.get(p.get("name")) : user(p.get("name"));
                u.verified = true;
                String code = UUID.randomUUID().toString();
                codes.put(code, u);
                redirect(ex, redirect, "code=" + code);
            } else {
                send(ex, 200, "<html><body><form method=\"post\"><label>Name <input name=\"name\"></label>"
                        + "<button type=\"submit\">Sign in</button></form></body></html>");
            }
        } else if (path.equals("/me") && me != null) {
            send(ex, 200, json(me));
        } else if (path.equals("/me/connections") && me != null) {
            StringBuilder list = new StringBuilder();
            for (String service : me.connections) {
                list.append(list.length() > 0 ? "," : "").append("{\"service\":").append(q(service)).append("}");
            }
            send(ex, 200, "[" + list + "]");
        } else if (path.equals("/connect/verify/reset")) {
            User u = users.get(p.get("identifier"));
            if (u != null) {
                u.verified = false;
            }
            send(ex, u != null ? 200 : 404, "{\"reset\":" + (u != null) + "}");
        } else if (path.startsWith("/connect/") && me == null) {
            redirect(ex, redirect, "error=access_denied");
        } else if (path.startsWith("/connect/")) {
            String service = path.substring("/connect/".length());
            me.connections.add(service);
            redirect(ex, redirect, "service=" + URLEncoder.encode(service, StandardCharsets.UTF_8));
        } else if (path.startsWith("/me")) {
            send(ex, 401, "{\"error\":\"invalid_token\"}");
        } else {
            send(ex, 404, "{\"error\":\"not_found\"}");
        }
    }

    static User user(String identifier) {
        User u = new User();
        u.id = users.size() + 1;
        u.identifier = identifier;
        users.put(identifier, u);
        return u;
    }

    static String json(User u) {
        return "{\"id\":" + u.id + ",\"name\":" + q(u.identifier) + "}";
    }

    static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static Map<String, String> parse(String query) {
        Map<String, String> p = new HashMap<>();
        for (String pair : query == null || query.isEmpty() ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return p;
    }

    static void redirect(HttpExchange ex, String to, String query) throws IOException {
        ex.getResponseHeaders().set("Location", to + (to.contains("?") ? "&" : "?") + query);
        send(ex, 302, "");
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html" : "application/json");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
