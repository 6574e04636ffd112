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
import java.time.LocalDate;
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
    private static final String[][] SHOPS = {{"S001", "Orchard Mini Mart", "1 Orchard Road, Singapore", "+65 6000 0001", "9", "inclusive"}};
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
        } else if (CATALOG.contains(path)) {
            json(exchange, catalog(path, form));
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
            regional.put("currency", "SGD");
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
                shops.add(Map.of("shopuid", shop[0], "shop_name", shop[1], "address", shop[2], "phone", shop[3],
                        "expiry_warn_days", 7, "tax_rate_default", shop[4], "tax_mode", shop[5]));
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

    // ---- Catalog: categories, goods (variants, weight goods, one near expiry), members ----

    private static final java.util.Set<String> CATALOG = java.util.Set.of("/Supermarket/getCategoryList",
            "/Supermarket/getGrouponGoods1", "/supermarket/saveCatalogProduct", "/supermarket/getCatalogProduct",
            "/Supermarket/searchMembers", "/Supermarket/getCustomBlock");
    /** id, name, colour */
    private static final String[][] CATEGORIES = {{"1", "Drinks", "#DBEAFE"}, {"2", "Snacks", "#FEF3C7"},
            {"3", "Fresh", "#DCFCE7"}};
    /** id, name, number, phone, card_no, balance */
    private static final String[][] MEMBERS = {{"1", "Lee Min", "M0001", "91234567", "A1001", "50.00"},
            {"2", "Lena Wong", "M0002", "91230000", "A1002", "8.00"}};

    private final List<Map<String, Object>> goods = seedGoods();

    private static List<Map<String, Object>> seedGoods() {
        List<Map<String, Object>> list = new ArrayList<>();
        Map<String, Object> cola = product(101, "Cola 330ml", "2.50", "8880001", 24, "1");
        cola.put("sat_product_service_code", "50202306");
        cola.put("sat_unit_code", "H87");
        list.add(cola);
        Map<String, Object> tea = product(102, "Milk Tea", "0", "8880002", 50, "1");
        tea.put("option_groups", List.of(
                Map.of("name", "Size", "exclusive", true, "options",
                        List.of(Map.of("name", "M", "price", "3.50"), Map.of("name", "L", "price", "4.50"))),
                Map.of("name", "Sugar", "exclusive", false, "options", List.of(Map.of("name", "Normal", "price", "0")))));
        tea.put("addons", List.of(Map.of("name", "Pearls", "price", "0.80")));
        list.add(tea);
        Map<String, Object> chips = product(103, "Potato Chips", "3.00", "8880003", 6, "2");
        chips.put("sku_price", List.of(
                Map.of("id", "1031", "sn", "8880031", "title", "Original", "price", "3.00", "stock", 3),
                Map.of("id", "1032", "sn", "8880032", "title", "BBQ", "price", "3.30", "stock", 3)));
        list.add(chips);
        list.add(product(104, "Instant Noodles", "1.20", "8880004", 0, "2"));
        Map<String, Object> bananas = product(105, "Bananas", "3.60", "8880005", 5000, "3");
        bananas.put("online_type", "weight");
        bananas.put("unit", "kg");
        list.add(bananas);
        Map<String, Object> milk = product(106, "Fresh Milk 1L", "4.80", "8880006", 10, "3");
        milk.put("expiry_date", LocalDate.now().plusDays(3).toString());
        list.add(milk);
        return list;
    }

    private static Map<String, Object> product(int id, String title, String price, String sn, int stock, String category) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", String.valueOf(id));
        p.put("goods_id", String.valueOf(id));
        p.put("title", title);
        p.put("price", price);
        p.put("sn", sn);
        p.put("barcode", sn);
        p.put("goods_sn", sn);
        p.put("stock", stock);
        p.put("online_type", "normal");
        p.put("unit", "pcs");
        p.put("category_ids", category);
        return p;
    }

    private synchronized Map<String, Object> catalog(String path, Map<String, String> form) {
        if (!"S001".equals(form.get("shop_id"))) {
            return reply(0, "门店不存在", null);
        }
        switch (path) {
            case "/Supermarket/getCategoryList": {
                List<Map<String, Object>> list = new ArrayList<>();
                for (String[] c : CATEGORIES) {
                    list.add(Map.of("id", c[0], "category_id", c[0], "name", c[1], "color", c[2], "shop_id", "S001"));
                }
                return reply(1, "获取成功", list);
            }
            case "/Supermarket/getGrouponGoods1": {
                String code = form.getOrDefault("goods_sn", "");
                String category = form.getOrDefault("category_ids", "");
                List<Map<String, Object>> hits = new ArrayList<>();
                for (Map<String, Object> p : goods) {
                    if ((code.isEmpty() || code.equals(p.get("sn")) || code.equals(p.get("barcode")))
                            && (category.isEmpty() || List.of(((String) p.get("category_ids")).split(",")).contains(category))) {
                        hits.add(p);
                    }
                }
                int strip = Integer.parseInt(form.getOrDefault("strip", "20"));
                int from = Math.min(hits.size(), (Integer.parseInt(form.getOrDefault("page", "1")) - 1) * strip);
                return reply(1, "获取成功", new ArrayList<>(hits.subList(from, Math.min(hits.size(), from + strip))));
            }
            case "/supermarket/getCatalogProduct": {
                Map<String, Object> p = findGoods(form.get("id"));
                return p == null ? reply(0, "商品不存在", null) : reply(1, "获取成功", p);
            }
            case "/supermarket/saveCatalogProduct": {
                String title = form.getOrDefault("title", "").trim();
                String price = form.getOrDefault("price", "");
                if (title.isEmpty() || !price.matches("\\d+(\\.\\d+)?") || !form.getOrDefault("stock", "").matches("\\d+")) {
                    return reply(0, "参数错误", null);
                }
                Map<String, Object> p = form.containsKey("id") ? findGoods(form.get("id")) : null;
                if (p == null) {
                    int next = 101;
                    for (Map<String, Object> g : goods) {
                        next = Math.max(next, Integer.parseInt((String) g.get("id")) + 1);
                    }
                    p = product(next, title, price, form.getOrDefault("sn", ""), 0, form.getOrDefault("category_ids", ""));
                    goods.add(p);
                }
                p.put("title", title);
                p.put("price", price);
                p.put("stock", Integer.parseInt(form.get("stock")));
                for (String key : new String[]{"sn", "barcode", "category_ids", "sat_product_service_code", "sat_unit_code"}) {
                    if (form.containsKey(key)) {
                        p.put(key, form.get(key));
                    }
                }
                p.put("goods_sn", p.get("sn"));
                return reply(1, "操作成功", p);
            }
            case "/Supermarket/searchMembers": {
                String keyword = form.getOrDefault("keyword", "").trim().toLowerCase();
                List<Map<String, Object>> hits = new ArrayList<>();
                for (String[] m : MEMBERS) {
                    if (!keyword.isEmpty() && (m[1].toLowerCase().contains(keyword) || m[2].toLowerCase().contains(keyword)
                            || m[3].contains(keyword) || m[4].toLowerCase().contains(keyword))) {
                        hits.add(member(m));
                    }
                }
                return reply(1, "获取成功", hits);
            }
            default: {
                for (String[] m : MEMBERS) {
                    if (m[3].equals(form.get("phone")) || m[4].equalsIgnoreCase(form.get("cardnumber"))
                            || m[2].equalsIgnoreCase(form.get("cardnumber"))) {
                        return reply(1, "会员卡信息", List.of(member(m)));
                    }
                }
                return reply(0, "会员不存在", null);
            }
        }
    }

    private Map<String, Object> findGoods(String id) {
        for (Map<String, Object> p : goods) {
            if (p.get("id").equals(id)) {
                return p;
            }
        }
        return null;
    }

    private static Map<String, Object> member(String[] m) {
        return Map.of("id", m[0], "name", m[1], "number", m[2], "phone", m[3], "card_no", m[4], "balance", m[5]);
    }

    public static void main(String[] args) throws IOException {
        PosBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println("POS backend stand-in at " + backend.url());
    }
}
