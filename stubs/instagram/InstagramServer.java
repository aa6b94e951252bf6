/*
 * Stand-in for Instagram's private v1 API, which can't be reached here: a small HTTP server on
 * 127.0.0.1 that keeps its own accounts, sessions and follows, and serves the endpoints that
 * InstagramApi calls from them. Runs point the app at url() through the Prefs key "api_url".
 */
package instagram;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class InstagramServer {
    /** The key InstagramApi.signBody signs with. */
    static final String SIGNATURE_KEY = "YOUR_SIGNATURE_KEY";
    /** Users in one page of a follow list. */
    static final int PAGE_SIZE = 2;

    private static final Pattern FOLLOW_LIST = Pattern.compile("friendships/(\\d+)/(followers|following)/");
    private static final Pattern DESTROY = Pattern.compile("friendships/destroy/(\\d+)/");

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<Long, String[]> accounts = new LinkedHashMap<>();
    private final Map<Long, Set<Long>> following = new HashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();

    public InstagramServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds an account and returns its pk. */
    public synchronized long addAccount(String username, String password) {
        long pk = 1000 + accounts.size();
        accounts.put(pk, new String[]{username, password});
        following.put(pk, new LinkedHashSet<>());
        return pk;
    }

    public synchronized void follow(long follower, long followed) {
        following.get(follower).add(followed);
    }

    public synchronized boolean follows(long follower, long followed) {
        return following.get(follower).contains(followed);
    }

    /** Forgets every session, as when the server logs everyone out. */
    public synchronized void endSessions() {
        sessions.clear();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        Map<String, Object> answer;
        int code = 200;
        JsonObject payload = null;
        if (exchange.getRequestMethod().equals("POST")) {
            payload = verifiedPayload(exchange);
            if (payload == null) {
                send(exchange, 400, fail("invalid signature"));
                return;
            }
        }
        Long pk = sessionUser(exchange);
        Matcher list = FOLLOW_LIST.matcher(path);
        Matcher destroy = DESTROY.matcher(path);
        if (path.equals("accounts/login/") && payload != null) {
            answer = login(exchange, payload);
        } else if (pk == null) {
            answer = fail("login_required");
        } else if (list.matches() && payload == null) {
            answer = page(Long.parseLong(list.group(1)), list.group(2).equals("followers"), query.get("max_id"));
        } else if (destroy.matches() && payload != null) {
            following.get(pk).remove(Long.parseLong(destroy.group(1)));
            answer = ok();
        } else if (path.equals("accounts/logout/") && payload != null) {
            sessions.values().remove(pk);
            answer = ok();
        } else {
            code = 404;
            answer = fail("not found");
        }
        send(exchange, code, answer);
    }

    private Map<String, Object> login(HttpExchange exchange, JsonObject payload) {
        String username = payload.get("username").getAsString();
        String password = payload.get("password").getAsString();
        for (Map.Entry<Long, String[]> account : accounts.entrySet()) {
            if (account.getValue()[0].equals(username) && account.getValue()[1].equals(password)) {
                String session = UUID.randomUUID().toString();
                sessions.put(session, account.getKey());
                exchange.getResponseHeaders().add("Set-Cookie", "csrftoken=" + UUID.randomUUID() + "; Path=/");
                exchange.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/; HttpOnly");
                Map<String, Object> user = new LinkedHashMap<>();
                user.put("pk", account.getKey());
                user.put("username", username);
                Map<String, Object> answer = ok();
                answer.put("logged_in_user", user);
                return answer;
            }
        }
        return fail("The password you entered is incorrect. Please try again.");
    }

    /** One page of pk's followers or followed accounts, from offset maxId. */
    private Map<String, Object> page(long pk, boolean followers, String maxId) {
        List<Long> all = new ArrayList<>();
        if (followers) {
            for (Map.Entry<Long, Set<Long>> entry : following.entrySet()) {
                if (entry.getValue().contains(pk)) {
                    all.add(entry.getKey());
                }
            }
            all.sort(null);
        } else if (following.containsKey(pk)) {
            all.addAll(following.get(pk));
        }
        int from = maxId == null ? 0 : Integer.parseInt(maxId);
        int to = Math.min(all.size(), from + PAGE_SIZE);
        List<Map<String, Object>> users = new ArrayList<>();
        for (long user : all.subList(from, to)) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("pk", user);
            entry.put("username", accounts.get(user)[0]);
            users.add(entry);
        }
        Map<String, Object> answer = ok();
        answer.put("users", users);
        if (to < all.size()) {
            answer.put("next_max_id", String.valueOf(to));
        }
        return answer;
    }

    /** The JSON payload of a signed body, or null when its signature doesn't match. */
    private JsonObject verifiedPayload(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String signed = parseForm(body).get("signed_body");
        int dot = signed == null ? -1 : signed.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String payload = signed.substring(dot + 1);
        if (!hmac(payload).equals(signed.substring(0, dot))) {
            return null;
        }
        return JsonParser.parseString(payload).getAsJsonObject();
    }

    private String hmac(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SIGNATURE_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(payload.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Long sessionUser(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String cookie : cookies.split(";\\s*")) {
            if (cookie.startsWith("sessionid=")) {
                return sessions.get(cookie.substring("sessionid=".length()));
            }
        }
        return null;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> fields = new HashMap<>();
        if (form == null) {
            return fields;
        }
        for (String field : form.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                fields.put(field.substring(0, eq), URLDecoder.decode(field.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "ok");
        return answer;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("message", message);
        answer.put("status", "fail");
        return answer;
    }

    private void send(HttpExchange exchange, int code, Map<String, Object> answer) throws IOException {
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
