/*
 * A stand-in for the IoT cloud's open API, for running the SDK here. The real cloud commands devices and
 * can't be had; this one checks each request's signature the way the SDK makes it, keeps what the calls
 * create in memory and answers from that. It knows one application: application.id and application.key
 * from config.properties.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class CloudStandIn {
    private static final long OPEN_KEY_LIFETIME = 2 * 60 * 60 * 1000L;

    private final String applicationId;
    private final String applicationKey;
    private final HttpServer server;
    /** personal users by account and by openId: password, openId, openKey */
    private final Map<String, Map<String, String>> accounts = new HashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> personalUsers = new HashMap<String, Map<String, String>>();
    /** third-cloud users: userId to accessToken; openId to userId, openKey, expiredAt */
    private final Map<String, String> accessTokens = new HashMap<String, String>();
    private final Map<String, Map<String, Object>> thirdCloudSessions = new HashMap<String, Map<String, Object>>();
    /** devices by gid/deviceId, and each user's bound devices under the same key */
    private final Map<String, JSONObject> devices = new HashMap<String, JSONObject>();
    private final Map<String, Map<String, JSONObject>> boundDevices = new HashMap<String, Map<String, JSONObject>>();

    public CloudStandIn(int port) throws IOException {
        Properties config = config();
        applicationId = config.getProperty("application.id");
        applicationKey = config.getProperty("application.key");
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, handle(exchange));
            } catch (RuntimeException e) {
                answer(exchange, error(10500, e.toString()));
            }
        });
        server.start();
    }

    /** Serves on the port of server.host in config.properties until stopped. */
    public static void main(String[] args) throws IOException {
        int port = URI.create(config().getProperty("server.host")).getPort();
        new CloudStandIn(port);
        System.out.println("Cloud stand-in serving on http://localhost:" + port);
    }

    private static Properties config() throws IOException {
        Properties config = new Properties();
        InputStream in = CloudStandIn.class.getClassLoader().getResourceAsStream("config.properties");
        config.load(in);
        in.close();
        return config;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JSONObject handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getRawPath();
        String body = read(exchange.getRequestBody());
        String signedBody = body.isEmpty() && ("POST".equals(method) || "PUT".equals(method)) ? "{}" : body;
        String ts = exchange.getRequestHeaders().getFirst("ts");
        String sign = exchange.getRequestHeaders().getFirst("sign");
        if (path.startsWith("/v1/thirdcloud/")) {
            return thirdCloud(exchange, method, path, body, ts, sign);
        }
        String appId = exchange.getRequestHeaders().getFirst("applicationId");
        if (appId != null) {
            if (!applicationId.equals(appId)
                    || !sha1(method + path + signedBody + ts + applicationKey).equals(sign)
                    && !md5(applicationId + ts).equals(sign)) {
                return error(10001, "signature refused");
            }
            return echo(exchange, method, path, body);
        }
        if ("/v1/user/regist".equals(path)) {
            return regist(JSON.parseObject(body));
        }
        if ("/v1/auth".equals(path)) {
            return auth(JSON.parseObject(body));
        }
        Map<String, String> user = personalUsers.get(exchange.getRequestHeaders().getFirst("openId"));
        if (user == null || !sha1(method + path + signedBody + ts + user.get("openKey")).equals(sign)) {
            return error(20003, "signature refused");
        }
        return echo(exchange, method, path, body);
    }

    private JSONObject regist(JSONObject body) {
        String account = body.getString("account");
        String password = body.getString("password");
        if (account == null || account.isEmpty() || password == null || password.isEmpty()) {
            return error(10002, "account and password are required");
        }
        if (accounts.containsKey(account)) {
            return error(10003, "account exists");
        }
        Map<String, String> user = new HashMap<String, String>();
        user.put("password", password);
        user.put("openId", UUID.randomUUID().toString());
        accounts.put(account, user);
        personalUsers.put(user.get("openId"), user);
        return issueOpenKey(user);
    }

    private JSONObject auth(JSONObject body) {
        Map<String, String> user = accounts.get(body.getString("account"));
        if (user == null || !md5(user.get("password") + body.getString("ts")).equals(body.getString("sign"))) {
            return error(10004, "wrong account or password");
        }
        return issueOpenKey(user);
    }

    private JSONObject issueOpenKey(Map<String, String> user) {
        user.put("openKey", UUID.randomUUID().toString());
        JSONObject resp = ok();
        resp.put("openId", user.get("openId"));
        resp.put("openKey", user.get("openKey"));
        return resp;
    }

    private JSONObject thirdCloud(HttpExchange exchange, String method, String path, String body, String ts,
                                  String sign) {
        String appId = exchange.getRequestHeaders().getFirst("applicationId");
        String action = path.substring("/v1/thirdcloud/".length());
        JSONObject request = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
        if (action.equals("user/auth") || action.equals("user/validate")
                || action.equals("device/status") || action.equals("device/reset")) {
            if (!applicationId.equals(appId) || !sha1(method + path + body + applicationKey).equals(sign)) {
                return error(10001, "signature refused");
            }
            return thirdCloudApplication(action, request);
        }
        Map<String, Object> session = thirdCloudSessions.get(exchange.getRequestHeaders().getFirst("openId"));
        if (session == null || (Long) session.get("expiredAt") < System.currentTimeMillis()
                || !sha1(method + path + body + ts + session.get("openKey") + applicationKey).equals(sign)) {
            return error(10001, "signature refused");
        }
        Map<String, JSONObject> bound = boundDevices.get((String) session.get("userId"));
        String key = request.getString("gid") + "/" + request.getString("deviceId");
        JSONObject resp = ok();
        if (action.equals("device/bind")) {
            bound.put(key, device(request));
        } else if (action.equals("device/unbind")) {
            if (bound.remove(key) == null) {
                return error(10005, "device not bound");
            }
        } else if (action.equals("device/control")) {
            if (!bound.containsKey(key)) {
                return error(10005, "device not bound");
            }
            device(request).getJSONObject("status").putAll(request.getJSONObject("command"));
        } else if (action.equals("device/query")) {
            resp.put("data", device(request));
        } else if (action.equals("device/list")) {
            resp.put("data", new JSONArray(new ArrayList<Object>(bound.values())));
        } else {
            return error(10404, "no such API");
        }
        return resp;
    }

    private JSONObject thirdCloudApplication(String action, JSONObject request) {
        String userId = request.getString("userId");
        String accessToken = request.getString("accessToken");
        if (action.equals("user/auth")) {
            if (userId == null || userId.isEmpty() || accessToken == null || accessToken.isEmpty()) {
                return error(10002, "userId and accessToken are required");
            }
            accessTokens.put(userId, accessToken);
            if (!boundDevices.containsKey(userId)) {
                boundDevices.put(userId, new LinkedHashMap<String, JSONObject>());
            }
            Map<String, Object> session = new HashMap<String, Object>();
            session.put("userId", userId);
            session.put("openKey", UUID.randomUUID().toString());
            session.put("expiredAt", System.currentTimeMillis() + OPEN_KEY_LIFETIME);
            String openId = UUID.randomUUID().toString();
            thirdCloudSessions.put(openId, session);
            JSONObject resp = ok();
            resp.put("openId", openId);
            resp.put("openKey", session.get("openKey"));
            resp.put("expiredAt", session.get("expiredAt"));
            return resp;
        }
        if (action.equals("user/validate")) {
            return accessToken != null && accessToken.equals(accessTokens.get(userId))
                    ? ok() : error(10006, "user not authorised with that token");
        }
        JSONObject device = device(request);
        if (action.equals("device/reset")) {
            device.put("status", new JSONObject());
        } else {
            if (request.containsKey("online")) {
                device.put("online", request.getInteger("online"));
            }
            device.put("time", request.getString("time"));
            if (request.getJSONObject("status") != null) {
                device.getJSONObject("status").putAll(request.getJSONObject("status"));
            }
        }
        return ok();
    }

    /** The stored state of the device that a request names, created empty when first named. */
    private JSONObject device(JSONObject request) {
        String key = request.getString("gid") + "/" + request.getString("deviceId");
        JSONObject device = devices.get(key);
        if (device == null) {
            device = new JSONObject(new LinkedHashMap<String, Object>());
            device.put("deviceId", request.getString("deviceId"));
            device.put("gid", request.getString("gid"));
            device.put("online", 0);
            device.put("status", new JSONObject());
            devices.put(key, device);
        }
        return device;
    }

    /** Answers a good business or personal request with what the SDK sent, so that it can be read back. */
    private JSONObject echo(HttpExchange exchange, String method, String path, String body) throws IOException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        JSONObject data = new JSONObject();
        data.put("method", method);
        data.put("path", path);
        data.put("query", query);
        data.put("body", body.isEmpty() ? null : JSON.parse(body));
        JSONObject resp = ok();
        resp.put("data", data);
        return resp;
    }

    private static JSONObject ok() {
        return error(0, "ok");
    }

    private static JSONObject error(int code, String msg) {
        JSONObject resp = new JSONObject();
        resp.put("code", code);
        resp.put("msg", msg);
        return resp;
    }

    private static void answer(HttpExchange exchange, JSONObject resp) throws IOException {
        byte[] bytes = resp.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String sha1(String source) {
        return hex("SHA-1", source);
    }

    private static String md5(String source) {
        return hex("MD5", source);
    }

    private static String hex(String algorithm, String source) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(source.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
