// Stand-in for the SDK's own servers (account, payment, translation, log upload and the
// verification web page), not the real servers: one small HTTP server on 127.0.0.1 that tests and
// the example start. It answers the URLs XlAccountAPI.MakeURL builds (<base>api/<api>?name=value...)
// and the JSON that XlHttpLog posts to /log, keeping its accounts in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class SdkServer {
    public static final int PORT = 18765;

    private static final String GLOBAL_KEY = "standin.SdkServer.";
    private static final Map<Integer, SdkServer> m_Running = new HashMap<>();
    private static final Map<String, String> QUOTAS = new HashMap<>();
    static {
        QUOTAS.put("1", "1500");
        QUOTAS.put("2", "5000");
        QUOTAS.put("3", "unlimited");
    }

    /** One account: its name and the age level it last gave ("" until it gives one). */
    private static class User {
        final String m_kName;
        String m_kAgeLevel = "";

        User(String name) { m_kName = name; }
    }

    private final int m_nPort;
    private final HttpServer m_Server;
    private final List<String> m_Logs = new ArrayList<>();
    private final Map<String, String> m_DeviceUsers = new HashMap<>(); // deviceid -> userid
    private final Map<String, User> m_Users = new HashMap<>();          // userid -> account
    private int m_nUserCount = 0;

    /**
     * Starts the server on 127.0.0.1:port, or returns the one already running there. A server that
     * another class loader of this JVM started (another Robolectric sandbox) is stopped first.
     */
    public static synchronized SdkServer start(int port) {
        SdkServer server = m_Running.get(port);
        if (server == null) {
            Object other = System.getProperties().get(GLOBAL_KEY + port);
            if (other instanceof Runnable) ((Runnable) other).run();
            server = new SdkServer(port);
            m_Running.put(port, server);
            System.getProperties().put(GLOBAL_KEY + port, (Runnable) server::stop);
        }
        return server;
    }

    private SdkServer(int port) {
        m_nPort = port;
        try {
            m_Server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        m_Server.createContext("/api/", this::onApi);
        m_Server.createContext("/log", this::onLog);
        m_Server.createContext("/recaptcha", this::onRecaptchaPage);
        m_Server.createContext("/", exchange -> send(exchange, 404, "text/plain", "not found"));
        m_Server.start();
    }

    public void stop() {
        synchronized (SdkServer.class) {
            if (m_Running.get(m_nPort) == this) {
                m_Running.remove(m_nPort);
                System.getProperties().remove(GLOBAL_KEY + m_nPort);
            }
        }
        m_Server.stop(0);
    }

    /** The JSON bodies accepted on /log, oldest first. */
    public synchronized List<String> receivedLogs() {
        return new ArrayList<>(m_Logs);
    }

    private void onApi(HttpExchange exchange) throws IOException {
        Map<String, String> args = query(exchange);
        String api = exchange.getRequestURI().getPath().substring("/api/".length());
        JSONObject answer;
        switch (api) {
            case "1": answer = guestLogin(args); break;
            case "9": answer = payPrepare(args); break;
            case "20": answer = translate(args); break;
            default:
                send(exchange, 404, "application/json", json("status", "-1", "msg", "unknown api " + api).toString());
                return;
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    /** api/1: the same device always gets the same account; is_new says whether it was just made. */
    private synchronized JSONObject guestLogin(Map<String, String> args) {
        String deviceId = arg(args, "deviceid");
        if (deviceId.isEmpty()) return json("status", "-1", "msg", "deviceid missing");
        String isNew = "0";
        String userId = m_DeviceUsers.get(deviceId);
        if (userId == null) {
            userId = String.valueOf(100000 + ++m_nUserCount);
            m_DeviceUsers.put(deviceId, userId);
            m_Users.put(userId, new User("guest" + userId));
            isNew = "1";
        }
        return json("status", "1", "userid", userId, "username", m_Users.get(userId).m_kName,
                "sessionid", newId(), "token", newId(), "is_new", isNew);
    }

    /**
     * api/9: a new order key and the quota for the age level given (or for the account's kept
     * level when none is given). age_list is "1" until the account has given an age level.
     */
    private synchronized JSONObject payPrepare(Map<String, String> args) {
        User user = m_Users.get(arg(args, "userid"));
        if (user == null) return json("status", "-2", "msg", "unknown user");
        String ageLevel = arg(args, "agelevel");
        if (!ageLevel.isEmpty()) user.m_kAgeLevel = ageLevel;
        String quota = QUOTAS.get(ageLevel.isEmpty() ? user.m_kAgeLevel : ageLevel);
        return json("status", "1", "order_key", newId(), "quota", quota == null ? "" : quota,
                "age_list", user.m_kAgeLevel.isEmpty() ? "1" : "0");
    }

    /** api/20: nothing here translates, so the text comes back marked with the target language. */
    private JSONObject translate(Map<String, String> args) {
        String text = arg(args, "text");
        if (text.isEmpty()) return json("status", "-1", "msg", "text missing");
        return json("status", "1", "text", "[" + arg(args, "lang") + "] " + text);
    }

    /** POST /log with a JSON object body is kept and answered 200; anything else 400. */
    private void onLog(HttpExchange exchange) throws IOException {
        String body = new String(readBody(exchange), StandardCharsets.UTF_8);
        boolean accepted = false;
        if ("POST".equals(exchange.getRequestMethod())) {
            try {
                new JSONObject(body);
                accepted = true;
            } catch (Exception e) {
                accepted = false;
            }
        }
        if (accepted) {
            synchronized (this) {
                m_Logs.add(body);
            }
            send(exchange, 200, "application/json", json("status", "1").toString());
        } else {
            send(exchange, 400, "application/json", json("status", "-1", "msg", "a JSON object body is expected").toString());
        }
    }

    /** GET /recaptcha...: a plain verification page naming what it was opened with. */
    private void onRecaptchaPage(HttpExchange exchange) throws IOException {
        StringBuilder page = new StringBuilder("<html><head><title>Verification</title></head><body><h1>Verification</h1><ul>");
        for (Map.Entry<String, String> e : query(exchange).entrySet())
            page.append("<li>").append(html(e.getKey())).append(": ").append(html(e.getValue())).append("</li>");
        page.append("</ul></body></html>");
        send(exchange, 200, "text/html", page.toString());
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> args = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return args;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            args.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return args;
    }

    private static String arg(Map<String, String> args, String name) {
        String value = args.get(name);
        return value == null ? "" : value;
    }

    private static JSONObject json(String... namesAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < namesAndValues.length; i += 2)
                json.put(namesAndValues[i], namesAndValues[i + 1]);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
