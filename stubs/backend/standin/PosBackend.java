/*
 * Stand-in for the POS backend, which can't be had here: a small HTTP server (the JDK's own) on
 * 127.0.0.1 that holds its data in memory from the seed below and computes each reply from it.
 * It also answers the country lookup (cdn-cgi/trace) that AppLanguage makes. Started by the tests
 * and by the start command (StartApp); run alone with: java standin.PosBackend [port].
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PosBackend {

    /** The seed: one cashier with its shop, and the app's releases. */
    private static final String[][] USERS = {{"cashier", "123456", "Alice Tan", "1001", "S001"}};
    private static final String[][] SHOPS = {{"S001", "Orchard Mini Mart", "1 Orchard Road, Singapore", "+65 6000 0001"}};
    private static final Object[][] RELEASES = {
            {"1.0.0", 1, "First release.", false},
            {"1.1.0", 2, "Faster checkout and a new update screen.", true},
    };

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> apks = new LinkedHashMap<>();
    private volatile String country = "SG";
    private final List<Map<String, Object>> orders = new ArrayList<>();

    private PosBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (Object[] release : RELEASES) {
            // Each release's package is its own bytes, so size and checksum follow from it.
            String name = "retail-pos-" + release[0] + ".apk";
            apks.put(name, ("APK " + release[0] + " " + "x".repeat(2048 * (int) release[1])).getBytes(StandardCharsets.UTF_8));
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public static PosBackend start(int port) throws IOException {
        return new PosBackend(port);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The country that the lookup reports. */
    public void setCountry(String country) {
        this.country = country;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = parse(body);
        form.putAll(parse(exchange.getRequestURI().getRawQuery()));
        if (path.equals("/Supermarket/login")) {
            json(exchange, login(form.get("username"), form.get("password")));
        } else if (path.equals("/Supermarket/shopData")) {
            json(exchange, shopData(exchange.getRequestHeaders().getFirst("token")));
        } else if (path.equals("/public/v1/app-releases")) {
            json(exchange, releases(form.get("app")));
        } else if (path.startsWith("/apk/") && apks.containsKey(path.substring(5))) {
            send(exchange, 200, "application/vnd.android.package-archive", apks.get(path.substring(5)));
        } else if (path.equals("/Supermarket/addOrderzh")) {
            json(exchange, addOrder(exchange.getRequestHeaders().getFirst("token"), body));
        } else if (path.equals("/Supermarket/orderList")) {
            json(exchange, orderList(exchange.getRequestHeaders().getFirst("token"), form));
        } else if (path.equals("/cdn-cgi/trace")) {
            send(exchange, 200, "text/plain", ("ip=127.0.0.1\nloc=" + country + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> login(String username, String password) {
        for (String[] user : USERS) {
            if (!user[0].equals(username)) {
                continue;
            }
            if (!user[1].equals(password)) {
                return reply(0, "密码错误", null);
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, user);
            Map<String, Object> regional = new HashMap<>();
            regional.put("decimal_places", 2);
            regional.put("timezone", "Asia/Singapore");
            regional.put("dayCutoff", "00:00");
            Map<String, Object> userinfo = new HashMap<>();
            userinfo.put("token", token);
            userinfo.put("nickname", user[2]);
            userinfo.put("user_id", user[3]);
            userinfo.put("regional", regional);
            return reply(1, "登录成功", Map.of("userinfo", userinfo));
        }
        return reply(0, "账号不存在", null);
    }

    private Map<String, Object> shopData(String token) {
        String[] user = token == null ? null : tokens.get(token);
        if (user == null) {
            return reply(0, "token无效，请重新登录", null);
        }
        List<Map<String, Object>> shops = new ArrayList<>();
        for (String[] shop : SHOPS) {
            if (shop[0].equals(user[4])) {
                shops.add(Map.of("shopuid", shop[0], "shop_name", shop[1], "address", shop[2], "phone", shop[3]));
            }
        }
        return reply(1, "获取成功", shops);
    }

    /** A finished order (the app's CheckoutBean as JSON), kept with a new order number and its time. */
    private Map<String, Object> addOrder(String token, String body) {
        if (token == null || !tokens.containsKey(token)) {
            return reply(0, "token无效，请重新登录", null);
        }
        Map<String, Object> order = gson.fromJson(body, new TypeToken<Map<String, Object>>() {
        }.getType());
        synchronized (orders) {
            String sn = "SO" + (100001 + orders.size());
            order.put("order_sn", sn);
            order.put("paytime", System.currentTimeMillis() / 1000);
            orders.add(order);
            Map<String, Object> reply = reply(1, "操作成功", null);
            reply.put("code", sn);
            reply.put("order_sn", sn);
            return reply;
        }
    }

    /** The shop's orders paid from starttime to endtime (yyyy-MM-dd), newest first. */
    private Map<String, Object> orderList(String token, Map<String, String> form) {
        if (token == null || !tokens.containsKey(token)) {
            return reply(0, "token无效，请重新登录", null);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        for (Map<String, Object> order : orders()) {
            String paid = day.format(new Date(((Number) order.get("paytime")).longValue() * 1000));
            if (String.valueOf(order.get("shop_id")).equals(form.get("shop_id"))
                    && paid.compareTo(form.getOrDefault("starttime", "")) >= 0
                    && paid.compareTo(form.getOrDefault("endtime", "")) <= 0) {
                list.add(0, order);
            }
        }
        return reply(1, "获取成功", Map.of("data", list));
    }

    /** The orders received, oldest first. */
    public List<Map<String, Object>> orders() {
        synchronized (orders) {
            return new ArrayList<>(orders);
        }
    }

    private Map<String, Object> releases(String app) {
        List<Map<String, Object>> list = new ArrayList<>();
        int id = 0;
        for (Object[] release : RELEASES) {
            String name = "retail-pos-" + release[0] + ".apk";
            byte[] apk = apks.get(name);
            id++;
            if (!"retail_pos".equals(app)) {
                continue;
            }
            Map<String, Object> item = new HashMap<>();
            item.put("id", id);
            item.put("version_name", release[0]);
            item.put("version_code", release[1]);
            item.put("download_url", url() + "apk/" + name);
            item.put("file_size", apk.length);
            item.put("sha256", sha256(apk));
            item.put("changelog", release[2]);
            item.put("is_recommended", release[3]);
            list.add(item);
        }
        return Map.of("code", 0, "message", "ok", "data", Map.of("app_type", String.valueOf(app), "releases", list));
    }

    private static Map<String, Object> reply(int code, String msg, Object data) {
        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        body.put("msg", msg);
        body.put("data", data);
        return body;
    }

    private void json(HttpExchange exchange, Object body) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", gson.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        PosBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println("POS backend stand-in at " + backend.url());
    }
}
