/*
 * Stand-in for the POS backend, which can't be had here: a small HTTP server (the JDK's own) on
 * 127.0.0.1 that holds its data in memory from the seed below and computes each reply from it.
 * It also answers the country lookup (cdn-cgi/trace) that AppLanguage makes. Started by the tests
 * and by the start command (StartApp); run alone with: java standin.PosBackend [port].
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public final class PosBackend {

    /** The seed: one cashier with its shop, and the app's releases. */
    private static final String[][] USERS = {{"cashier", "123456", "Alice Tan", "1001", "S001"}};
    private static final String[][] SHOPS = {{"S001", "Orchard Mini Mart", "1 Orchard Road, Singapore", "+65 6000 0001", "9", "inclusive", "123456"}};
    private static final Object[][] RELEASES = {
            {"1.0.0", 1, "First release.", false},
            {"1.1.0", 2, "Faster checkout and a new update screen.", true},
    };

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> apks = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> gatewayOrders = new ConcurrentHashMap<>();
    private volatile String country = "SG";
    /** The YeahPay Cloud behind shop/yeahpay_cloud/. */
    public final YeahPayCloud yeahPayCloud = new YeahPayCloud();

    private PosBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        for (Object[] release : RELEASES) {
            // Each release's package is its own bytes, so size and checksum follow from it.
            String name = "retail-pos-" + release[0] + ".apk";
            apks.put(name, ("APK " + release[0] + " " + "x".repeat(2048 * (int) release[1])).getBytes(StandardCharsets.UTF_8));
        }
        seedSales();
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
        Map<String, String> form = body.startsWith("{") ? parseJson(body) : parse(body);
        form.putAll(parse(exchange.getRequestURI().getRawQuery()));
        if (path.equals("/Supermarket/login")) {
            json(exchange, login(form.get("username"), form.get("password")));
        } else if (path.equals("/Supermarket/shopData")) {
            json(exchange, shopData(exchange.getRequestHeaders().getFirst("token")));
        } else if (CATALOG.contains(path)) {
            json(exchange, catalog(path, form));
        } else if (path.equals("/shop/pay/methods")) {
            json(exchange, payMethods(exchange.getRequestHeaders().getFirst("token")));
        } else if (path.equals("/Supermarket/addOrderzh")) {
            json(exchange, addOrder(form, exchange.getRequestHeaders().getFirst("token")));
        } else if (path.equals("/public/v1/app-releases")) {
            json(exchange, releases(form.get("app")));
        } else if (path.startsWith("/apk/") && apks.containsKey(path.substring(5))) {
            send(exchange, 200, "application/vnd.android.package-archive", apks.get(path.substring(5)));
        } else if (SALES.contains(path)) {
            json(exchange, sales(path, form, exchange.getRequestHeaders().getFirst("token")));
        } else if (path.startsWith("/shop/yeahpay_cloud/")) {
            String[] user = tokens.get(String.valueOf(exchange.getRequestHeaders().getFirst("token")));
            json(exchange, yeahPayCloud.handle(path.substring(20), form, user == null ? null : user[4]));
        } else if (path.equals("/Supermarket/displayBanners")) {
            json(exchange, displayBanners(form.get("shop_id")));
        } else if (path.startsWith("/banner/") && path.endsWith(".png")) {
            send(exchange, 200, "image/png", bannerPng(path.substring(8, path.length() - 4)));
        } else if (path.startsWith("/shop/pay/")) {
            json(exchange, gatewayPay(path.substring(10), exchange.getRequestHeaders().getFirst("token"), form));
        } else if (path.startsWith("/pay/")) {
            json(exchange, customerPays(path.substring(5), form.get("status"), form.get("message")));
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
            regional.put("timezone", ZONE.getId());
            regional.put("dayCutoff", "00:00");
            regional.put("currency", "SGD");
            Map<String, Object> userinfo = new HashMap<>();
            userinfo.put("token", token);
            userinfo.put("nickname", user[2]);
            userinfo.put("user_id", user[3]);
            userinfo.put("regional", regional);
            return reply(1, "登录成功", Map.of("userinfo", userinfo));
        }
        return reply(0, "Account not found", null);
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
                        "expiry_warn_days", 7, "tax_rate_default", shop[4], "tax_mode", shop[5], "refund_password", shop[6]));
            }
        }
        return reply(1, "获取成功", shops);
    }

    /** The customer display's banners of a shop: {shop, banner name, colour}. */
    private static final String[][] BANNERS = {{"S001", "fresh-fruit", "#16A34A"}, {"S001", "weekend-sale", "#1359FE"}};

    private Map<String, Object> displayBanners(String shopId) {
        List<Map<String, Object>> banners = new ArrayList<>();
        for (String[] banner : BANNERS) {
            if (banner[0].equals(shopId)) {
                banners.add(Map.of("image_url", url() + "banner/" + banner[1] + ".png"));
            }
        }
        return reply(1, "获取成功", Map.of("banners", banners));
    }

    /** A banner image: a plain field of the banner's colour. */
    private static byte[] bannerPng(String name) throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        for (String[] banner : BANNERS) {
            if (banner[1].equals(name)) {
                Graphics2D g = image.createGraphics();
                g.setColor(Color.decode(banner[2]));
                g.fillRect(0, 0, 64, 36);
                g.dispose();
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The payment gateway: create makes an order whose QR opens {@code pay/<out_trade_no>} (the page the
     * customer's phone opens); query reports it; cancel cancels it while it is still pending.
     */
    private Map<String, Object> gatewayPay(String action, String token, Map<String, String> form) {
        String[] user = token == null ? null : tokens.get(token);
        if (user == null) {
            return reply(0, "token无效，请重新登录", null);
        }
        if (action.equals("create")) {
            String amount = form.getOrDefault("total_amount", "");
            if (!amount.matches("\\d+(\\.\\d{1,2})?") || Double.parseDouble(amount) <= 0) {
                return reply(0, "Invalid amount", null);
            }
            String outTradeNo = "GW" + System.currentTimeMillis() + gatewayOrders.size();
            Map<String, Object> order = new ConcurrentHashMap<>(Map.of("out_trade_no", outTradeNo,
                    "shop_id", user[4], "pay_type", form.getOrDefault("pay_type", ""), "amount", amount, "state", "pending"));
            gatewayOrders.put(outTradeNo, order);
            return reply(1, "success", Map.of("out_trade_no", outTradeNo, "redirect_url", url() + "pay/" + outTradeNo,
                    "display_mode", "redirect_qr"));
        }
        Map<String, Object> order = gatewayOrders.get(form.getOrDefault("out_trade_no", ""));
        if (order == null || !order.get("shop_id").equals(form.get("shop_id"))) {
            return reply(0, "Order not found", null);
        }
        if (action.equals("cancel")) {
            order.replace("state", "pending", "cancelled");
            return reply(1, "success", null);
        }
        if (!action.equals("query")) {
            return reply(0, "not found", null);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("out_trade_no", order.get("out_trade_no"));
        data.put("paid", "paid".equals(order.get("state")));
        data.put("cancelled", "cancelled".equals(order.get("state")));
        data.put("failed", "failed".equals(order.get("state")));
        data.put("message", order.getOrDefault("message", ""));
        data.put("transaction_id", order.getOrDefault("transaction_id", ""));
        return reply(1, "success", data);
    }

    /** What the customer's phone does with the QR: pays (or, with status=failed, is declined) while pending. */
    private Map<String, Object> customerPays(String outTradeNo, String status, String message) {
        Map<String, Object> order = gatewayOrders.get(outTradeNo);
        if (order == null || !"pending".equals(order.get("state"))) {
            return reply(0, order == null ? "Order not found" : "Order is " + order.get("state"), null);
        }
        if ("failed".equals(status)) {
            order.put("message", message == null ? "" : message);
            order.put("state", "failed");
        } else {
            order.put("transaction_id", "TX" + outTradeNo.substring(2));
            order.put("state", "paid");
        }
        return reply(1, "success", null);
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

    // ---- Checkout: the shop's payment methods and the orders it pays ----

    /** code, name, kind (cash, custom, voucher, gateway), ready, default */
    private static final Object[][] PAY_METHODS = {
            {"cash", "Cash", "cash", true, true},
            {"custom_bank_transfer", "Bank transfer", "custom", true, false},
            {"mall_voucher", "Mall voucher", "voucher", true, false},
            {"cdc_voucher", "CDC voucher", "voucher", true, false},
            {"paynow", "PayNow", "gateway", true, false},
            {"grabpay", "GrabPay", "gateway", false, false},
    };

    /** tool: the gateway methods of the shop's payment account; all: every method of the shop. */
    private Map<String, Object> payMethods(String token) {
        if (token == null || !tokens.containsKey(token)) {
            return reply(0, "token无效，请重新登录", null);
        }
        List<Map<String, Object>> tool = new ArrayList<>();
        List<Map<String, Object>> all = new ArrayList<>();
        for (Object[] m : PAY_METHODS) {
            Map<String, Object> method = new HashMap<>();
            method.put("id", all.size() + 1);
            method.put("method_code", m[0]);
            method.put("pay_type", m[0]);
            method.put("name", m[1]);
            method.put("category", m[2]);
            method.put("ready", m[3]);
            method.put("is_default", (Boolean) m[4] ? 1 : 0);
            method.put("is_custom", "custom".equals(m[2]));
            method.put("is_voucher", "voucher".equals(m[2]));
            method.put("no_change", !"cash".equals(m[2]));
            method.put("sort_order", all.size());
            all.add(method);
            if ("gateway".equals(m[2])) {
                tool.add(method);
            }
        }
        return reply(1, "获取成功", Map.of("tool", tool, "all", all));
    }

    /**
     * One payment of an order (Supermarket/addOrderzh, a CheckoutBean as JSON). The first payment creates the order
     * and takes its goods from stock, refusing the whole order when a line is short; each payment adds a payment line
     * (a repeated upload adds it again); order_status 2 marks the last, after which the order is settled.
     */
    private synchronized Map<String, Object> addOrder(Map<String, String> form, String token) {
        String[] user = token == null ? null : tokens.get(token);
        if (user == null) {
            return reply(0, "token无效，请重新登录", null);
        }
        // 补单 (supplement) orders come without a number; the backend gives them one
        String sn = isEmpty(form.get("order_sn")) ? "R" + (20250001 + orders.size()) : form.get("order_sn");
        if (isEmpty(form.get("pay_type"))) {
            return reply(0, "Pay type is required", null);
        }
        Order order = find(sn);
        if (order == null) {
            List<Map<String, Object>> lines = gson.fromJson(form.get("goodsjson"),
                    new com.google.gson.reflect.TypeToken<List<Map<String, Object>>>() {}.getType());
            for (Map<String, Object> line : lines) {
                Map<String, Object> product = findGoods(String.valueOf(line.get("goods_id")));
                if (product != null && !"weight".equals(line.get("online_type"))
                        && ((Number) product.get("stock")).intValue() < ((Number) line.get("goods_num")).intValue()) {
                    return reply(0, "库存不足：" + line.get("title"), null);
                }
            }
            order = new Order();
            order.order_sn = sn;
            order.paytime = (int) (System.currentTimeMillis() / 1000);
            order.createtime = order.paytime;
            order.total_fee = form.get("total_fee");
            order.total_amount = form.get("total_amount");
            order.discount_fee = form.getOrDefault("discount_fee", "0.00");
            order.coupon_fee = form.getOrDefault("coupon_fee", "0.00");
            order.phone = form.get("member_phone");
            order.machineNumber = form.get("machineNumber");
            order.cash_user_sn = user[3];
            order.queue_no = intOf(form.get("queue_no"), 0);
            order.pay_fee = "0.00";
            order.order_status = 1;
            for (Map<String, Object> line : lines) {
                Item item = new Item();
                item.title = String.valueOf(line.get("title"));
                item.goods_num = ((Number) line.get("goods_num")).intValue();
                item.goods_price = String.valueOf(line.get("goods_price"));
                item.pay_price = String.valueOf(line.get("pay_price"));
                item.goods_sku_text = line.get("goods_sku_text") == null ? "" : String.valueOf(line.get("goods_sku_text"));
                order.order_item.add(item);
                Map<String, Object> product = findGoods(String.valueOf(line.get("goods_id")));
                if (product != null && !"weight".equals(line.get("online_type"))) {
                    product.put("stock", ((Number) product.get("stock")).intValue() - item.goods_num);
                    // a variant's line carries its SKU's sn: that SKU's stock goes down too
                    for (Map<String, Object> sku : (List<Map<String, Object>>) product.getOrDefault("sku_price", List.of())) {
                        if (sku.get("sn").equals(line.get("sn"))) {
                            sku.put("stock", ((Number) sku.get("stock")).intValue() - item.goods_num);
                        }
                    }
                }
            }
            orders.add(order);
        }
        Payment payment = new Payment();
        payment.order_sn = sn;
        payment.pay_type = form.get("pay_type");
        payment.transaction_id = form.getOrDefault("transaction_id", "");
        payment.pay_display_name = form.getOrDefault("pay_display_name", "");
        payment.receivedmoney = form.get("pay_fee");
        payment.applied_fee = form.get("pay_fee");
        payment.face_amount = isEmpty(form.get("cash_price")) ? form.get("pay_fee") : form.get("cash_price");
        payment.change_amount = isEmpty(form.get("cash_change")) ? "0.00" : form.get("cash_change");
        order.paymentlog.add(payment);
        order.pay_fee = money(new BigDecimal(order.pay_fee).add(new BigDecimal(payment.applied_fee)));
        java.util.Set<String> types = new java.util.LinkedHashSet<>();
        order.paymentlog.forEach(p -> types.add(p.pay_type));
        order.pay_type = String.join(",", types);
        if (isEmpty(order.transaction_id)) {
            order.transaction_id = payment.transaction_id;
        }
        if (intOf(form.get("order_status"), 2) == 2) {
            order.order_status = 2;
        }
        return Map.of("code", sn, "msg", "下单成功", "order_sn", sn);
    }

    // ---- Sales: orders, refunds, paid-outs, shift handovers, merchant accounts, the AI assistant ----

    private static final java.util.Set<String> SALES = java.util.Set.of("/Supermarket/orderList",
            "/Supermarket/refundOrder", "/Supermarket/pickupQueueList", "/Supermarket/updatePickupStatus",
            "/Supermarket/paymentList", "/Supermarket/savePayment", "/Supermarket/deletePayment",
            "/Supermarket/paidOutCategories", "/Supermarket/paidOut", "/Supermarket/shiftDaySummary",
            "/Supermarket/relieveShift", "/Supermarket/relieveShiftList", "/Supermarket/relieveShiftInfo",
            "/ai/status", "/ai/ask", "/ai/ask-voice");
    private static final String[][] PAID_OUT_CATEGORIES = {{"1", "Supplies"}, {"2", "Delivery"}};
    private static final int AI_DAILY_LIMIT = 50;
    /** The shop's time zone (its regional setting): business days are counted in it. */
    private static final ZoneId ZONE = ZoneId.of("Asia/Singapore");

    /** An order as Supermarket/orderList gives it; shift is the handover that closed it (0: open). */
    static final class Order {
        String order_sn, pay_type, pay_fee, total_fee, total_amount, transaction_id, number, phone, cash_user_sn;
        String coupon_fee = "0.00", discount_fee = "0.00", machineNumber = "001";
        int order_status = 2, refund_type, paytime, createtime, queue_no, pickup_status, xf_type = 1;
        List<Item> order_item = new ArrayList<>();
        List<Payment> paymentlog = new ArrayList<>();
        transient int shift;
    }

    static final class Item {
        String title, goods_price, pay_price, goods_sku_text = "", discounted_price = "0.00";
        int goods_num;
    }

    /** One payment of an order; order_status 4 once all of it is refunded. */
    static final class Payment {
        String order_sn, pay_type, transaction_id, pay_display_name, receivedmoney, applied_fee, face_amount, change_amount;
        int order_status = 2;
        transient BigDecimal refunded = BigDecimal.ZERO;
    }

    /** A refund or a paid-out: an amount at a time, open until a handover closes it. */
    static final class Entry {
        String type;
        BigDecimal amount;
        long time;
        int shift;
    }

    static final class Shift {
        int id;
        long createtime;
        String nickname, paymentjson, refundjson;
        transient long end;
        transient Map<String, Object> print;
    }

    static final class Account {
        int id, zh_default;
        String merchant, sub_mch_id, app_auth_token;
    }

    private final List<Order> orders = new ArrayList<>();
    private final List<Entry> refunds = new ArrayList<>();
    private final List<Entry> paidOuts = new ArrayList<>();
    private final List<Shift> shifts = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private int aiAsked;

    /** Three sales of today (queue numbers 1001-1003) and one of yesterday that no handover closed. */
    private void seedSales() {
        long now = System.currentTimeMillis() / 1000;
        long today = startOfToday();
        orders.add(order("R20240001", today - 9 * 3600, 0, 3, new String[][]{{"Milk Tea", "4.00", "2"}},
                new String[][]{{"cash", "8.00", "10.00"}}));
        orders.add(order("R20240002", Math.max(today, now - 1800), 1001, 1,
                new String[][]{{"Milk Tea", "4.00", "2"}, {"Kaya Toast", "4.50", "1"}},
                new String[][]{{"cash", "12.50", "20.00"}}));
        orders.add(order("R20240003", Math.max(today, now - 1200), 1002, 2,
                new String[][]{{"Milk Tea", "4.00", "1"}, {"Curry Puff", "5.50", "2"}},
                new String[][]{{"custom_paynow", "10.00", null}, {"cash", "5.00", "5.00"}}));
        orders.add(order("R20240004", Math.max(today, now - 600), 1003, 0, new String[][]{{"Kopi", "3.00", "2"}},
                new String[][]{{"netsp", "6.00", null}}));
    }

    /** items: title, price, quantity; pays: pay type, amount, cash handed (null: exact). */
    private static Order order(String sn, long time, int queueNo, int pickup, String[][] items, String[][] pays) {
        Order o = new Order();
        o.order_sn = sn;
        o.paytime = (int) time;
        o.createtime = (int) time;
        o.queue_no = queueNo;
        o.pickup_status = pickup;
        o.cash_user_sn = "1001";
        BigDecimal total = BigDecimal.ZERO;
        for (String[] it : items) {
            Item item = new Item();
            item.title = it[0];
            item.goods_price = it[1];
            item.goods_num = Integer.parseInt(it[2]);
            item.pay_price = money(new BigDecimal(it[1]).multiply(new BigDecimal(it[2])));
            total = total.add(new BigDecimal(item.pay_price));
            o.order_item.add(item);
        }
        List<String> types = new ArrayList<>();
        for (String[] pay : pays) {
            Payment p = new Payment();
            p.order_sn = sn;
            p.pay_type = pay[0];
            p.transaction_id = pay[0].equals("cash") ? "" : "T" + sn.substring(1) + types.size();
            p.receivedmoney = pay[1];
            p.applied_fee = pay[1];
            p.face_amount = pay[2] == null ? pay[1] : pay[2];
            p.change_amount = money(new BigDecimal(p.face_amount).subtract(new BigDecimal(pay[1])));
            o.paymentlog.add(p);
            types.add(pay[0]);
        }
        o.pay_type = String.join(",", types);
        o.transaction_id = o.paymentlog.get(0).transaction_id;
        o.total_amount = money(total);
        o.total_fee = money(total);
        o.pay_fee = money(total);
        return o;
    }

    private synchronized Map<String, Object> sales(String path, Map<String, String> form, String token) {
        String[] user = token == null ? null : tokens.get(token);
        if (user == null) {
            return reply(0, "token无效，请重新登录", null);
        }
        switch (path) {
            case "/Supermarket/orderList": return orderList(form);
            case "/Supermarket/refundOrder": return refundOrder(form);
            case "/Supermarket/pickupQueueList": return pickupQueue();
            case "/Supermarket/updatePickupStatus": return updatePickup(form);
            case "/Supermarket/paymentList": return reply(1, "获取成功", accounts);
            case "/Supermarket/savePayment": return savePayment(form);
            case "/Supermarket/deletePayment":
                return accounts.removeIf(a -> String.valueOf(a.id).equals(form.get("id")))
                        ? reply(1, "删除成功", null) : reply(0, "Account not found", null);
            case "/Supermarket/paidOutCategories": return paidOutCategories();
            case "/Supermarket/paidOut": return paidOut(form);
            case "/Supermarket/shiftDaySummary": return shiftDaySummary(form, user[2]);
            case "/Supermarket/relieveShift": return relieveShift(form.get("prior_choice"), user[2]);
            case "/Supermarket/relieveShiftList": return reply(1, "获取成功", relieveShiftList());
            case "/Supermarket/relieveShiftInfo": return relieveShiftInfo(form.get("id"));
            case "/ai/status": return reply(1, "ok", aiStatus());
            case "/ai/ask": return aiAsk(form.get("message"), null);
            default: return aiAskVoice(form.get("audio_base64"));
        }
    }

    private Map<String, Object> orderList(Map<String, String> form) {
        long from = day(form.get("starttime"), 0);
        long to = day(form.get("endtime"), 1);
        List<Order> list = new ArrayList<>();
        for (Order o : orders) {
            if (o.paytime >= from && o.paytime < to) {
                list.add(0, o);
            }
        }
        // Newest first; orders of the same second stay newest first too.
        list.sort(Comparator.comparingInt((Order o) -> o.paytime).reversed());
        int page = Math.max(1, intOf(form.get("page"), 1));
        int strip = Math.max(1, intOf(form.get("strip"), 20));
        List<Order> pageList = list.subList(Math.min(list.size(), (page - 1) * strip), Math.min(list.size(), page * strip));
        return reply(1, "获取成功", Map.of("data", pageList, "pagination", Map.of("total", list.size(), "page", page)));
    }

    /**
     * Refunds one payment of an order (or the whole order when it has no payment lines): refund_amount, or all of
     * it when none is given; the payment stays refundable until all of it is refunded.
     */
    private Map<String, Object> refundOrder(Map<String, String> form) {
        Order order = find(form.get("order_sn"));
        if (order == null || order.refund_type == 2) {
            return reply(0, "Order not found", null);
        }
        Payment payment = null;
        for (Payment p : order.paymentlog) {
            if (p.order_status != 4 && p.pay_type.equalsIgnoreCase(String.valueOf(form.get("pay_type")))
                    && (isEmpty(form.get("transaction_id")) || form.get("transaction_id").equals(p.transaction_id))) {
                payment = p;
                break;
            }
        }
        if (payment == null && !order.paymentlog.isEmpty()) {
            return reply(0, "Payment not found", null);
        }
        Entry refund = new Entry();
        refund.type = payment == null ? order.pay_type : payment.pay_type;
        String whole = payment == null ? order.pay_fee : amountOf(payment);
        refund.amount = new BigDecimal(isEmpty(form.get("refund_amount")) ? whole : form.get("refund_amount"));
        refund.time = System.currentTimeMillis() / 1000;
        refunds.add(refund);
        if (payment != null) {
            payment.refunded = payment.refunded.add(refund.amount);
            if (payment.refunded.compareTo(new BigDecimal(whole)) >= 0) {
                payment.order_status = 4;
            }
        }
        if (order.paymentlog.stream().allMatch(p -> p.order_status == 4)) {
            order.refund_type = 2;
        }
        return reply(1, "退款成功", null);
    }

    private Map<String, Object> pickupQueue() {
        List<Order> list = new ArrayList<>();
        for (Order o : orders) {
            if (o.queue_no > 0 && o.pickup_status < 3 && o.paytime >= startOfToday()) {
                list.add(o);
            }
        }
        return reply(1, "获取成功", list);
    }

    private Map<String, Object> updatePickup(Map<String, String> form) {
        Order order = find(form.get("order_sn"));
        int status = intOf(form.get("pickup_status"), -1);
        if (order == null || status < 0 || status > 3) {
            return reply(0, "Order not found", null);
        }
        order.pickup_status = status;
        return reply(1, "操作成功", null);
    }

    /** Adds an account, or edits the one with the given id; a default account clears the others' mark. */
    private Map<String, Object> savePayment(Map<String, String> form) {
        if (isEmpty(form.get("merchant"))) {
            return reply(0, "Merchant number is required", null);
        }
        Account account = null;
        for (Account a : accounts) {
            if (String.valueOf(a.id).equals(form.get("id"))) {
                account = a;
            }
        }
        if (account == null) {
            account = new Account();
            account.id = accounts.stream().mapToInt(a -> a.id).max().orElse(0) + 1;
            accounts.add(account);
        }
        account.merchant = form.get("merchant");
        account.sub_mch_id = form.getOrDefault("sub_mch_id", "");
        account.app_auth_token = form.getOrDefault("app_auth_token", "");
        account.zh_default = intOf(form.get("zh_default"), 0) == 1 ? 1 : 0;
        if (account.zh_default == 1) {
            for (Account a : accounts) {
                a.zh_default = a == account ? 1 : 0;
            }
        }
        return reply(1, "操作成功", null);
    }

    private Map<String, Object> paidOutCategories() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String[] c : PAID_OUT_CATEGORIES) {
            list.add(Map.of("id", Long.parseLong(c[0]), "name", c[1]));
        }
        return reply(1, "获取成功", list);
    }

    private Map<String, Object> paidOut(Map<String, String> form) {
        BigDecimal amount;
        try {
            amount = new BigDecimal(form.get("amount"));
        } catch (RuntimeException e) {
            amount = BigDecimal.ZERO;
        }
        if (amount.signum() <= 0) {
            return reply(0, "Invalid amount", null);
        }
        Entry entry = new Entry();
        entry.type = form.get("category_id");
        entry.amount = amount;
        entry.time = System.currentTimeMillis() / 1000;
        paidOuts.add(entry);
        return reply(1, "操作成功", null);
    }

    /** Without dates: the open shift (today, since the last handover); with dates: every sale of those days. */
    private Map<String, Object> shiftDaySummary(Map<String, String> form, String nickname) {
        long now = System.currentTimeMillis() / 1000;
        if (!isEmpty(form.get("starttime")) && !isEmpty(form.get("endtime"))) {
            long from = day(form.get("starttime"), 0);
            long to = day(form.get("endtime"), 1);
            Map<String, Object> data = summary(nickname, from, to - 1, o -> o.paytime >= from && o.paytime < to,
                    e -> e.time >= from && e.time < to);
            data.put("summary_type", form.getOrDefault("summary_type", "month"));
            return reply(1, "获取成功", data);
        }
        long start = shiftStart();
        return reply(1, "获取成功", summary(nickname, start, now, o -> o.shift == 0 && o.paytime >= start,
                e -> e.shift == 0 && e.time >= start));
    }

    /**
     * Hands over the open shift. Earlier days' sales that no handover closed need a choice first
     * (code 2): "separate" closes them on their own, and the app then hands over again; "combine"
     * adds them to this shift.
     */
    private Map<String, Object> relieveShift(String choice, String nickname) {
        long now = System.currentTimeMillis() / 1000;
        long start = shiftStart();
        boolean prior = orders.stream().anyMatch(o -> o.shift == 0 && o.paytime < start)
                || java.util.stream.Stream.concat(refunds.stream(), paidOuts.stream()).anyMatch(e -> e.shift == 0 && e.time < start);
        if (prior && "separate".equals(choice)) {
            return reply(1, "交班成功", closeShift(nickname, Math.min(start - 1, earliestOpen()), start - 1, t -> t < start));
        }
        if (prior && !"combine".equals(choice)) {
            return reply(2, "Prior unclosed sales need confirmation", null);
        }
        return reply(1, "交班成功", closeShift(nickname, Math.min(start, earliestOpen()), now, t -> true));
    }

    private Map<String, Object> closeShift(String nickname, long from, long to, java.util.function.LongPredicate within) {
        Shift shift = new Shift();
        shift.id = shifts.size() + 1;
        shift.createtime = System.currentTimeMillis() / 1000;
        shift.nickname = nickname;
        shift.end = to;
        shift.print = summary(nickname, from, to, o -> o.shift == 0 && within.test(o.paytime),
                e -> e.shift == 0 && within.test(e.time));
        shift.paymentjson = gson.toJson(shift.print.get("total"));
        shift.refundjson = gson.toJson(shift.print.get("refund"));
        for (Order o : orders) {
            if (o.shift == 0 && within.test(o.paytime)) {
                o.shift = shift.id;
            }
        }
        java.util.stream.Stream.concat(refunds.stream(), paidOuts.stream())
                .filter(e -> e.shift == 0 && within.test(e.time)).forEach(e -> e.shift = shift.id);
        shifts.add(shift);
        return shift.print;
    }

    private List<Shift> relieveShiftList() {
        List<Shift> list = new ArrayList<>(shifts);
        list.sort(Comparator.comparingInt((Shift s) -> s.id).reversed());
        return list;
    }

    private Map<String, Object> relieveShiftInfo(String id) {
        for (Shift shift : shifts) {
            if (String.valueOf(shift.id).equals(id)) {
                return reply(1, "获取成功", shift.print);
            }
        }
        return reply(0, "Record not found", null);
    }

    /** Collections and refunds per pay type, paid-outs and the order count of the chosen sales. */
    private Map<String, Object> summary(String nickname, long from, long to, java.util.function.Predicate<Order> orderIn,
                                        java.util.function.Predicate<Entry> entryIn) {
        Map<String, BigDecimal> collected = new LinkedHashMap<>();
        int count = 0;
        for (Order o : orders) {
            if (!orderIn.test(o)) {
                continue;
            }
            count++;
            if (o.paymentlog.isEmpty()) {
                collected.merge(o.pay_type, new BigDecimal(o.pay_fee), BigDecimal::add);
            }
            for (Payment p : o.paymentlog) {
                collected.merge(p.pay_type, new BigDecimal(amountOf(p)), BigDecimal::add);
            }
        }
        Map<String, BigDecimal> refunded = new LinkedHashMap<>();
        refunds.stream().filter(entryIn).forEach(e -> refunded.merge(e.type, e.amount, BigDecimal::add));
        BigDecimal paid = paidOuts.stream().filter(entryIn).map(e -> e.amount).reduce(BigDecimal.ZERO, BigDecimal::add);
        Map<String, Object> data = new HashMap<>();
        data.put("nickname", nickname);
        data.put("logintime", from);
        data.put("endtime", to);
        data.put("total", rows(collected));
        data.put("refund", rows(refunded));
        data.put("paid_out", money(paid));
        data.put("order_count", count);
        return data;
    }

    private Map<String, Object> aiStatus() {
        return Map.of("available", true, "voice_enabled", true, "remaining", AI_DAILY_LIMIT - aiAsked,
                "daily_limit", AI_DAILY_LIMIT);
    }

    /**
     * Answers from today's sales: the best seller when asked for it, else the takings. The voice
     * recogniser reads the clip as the words spoken, which is what the tests' microphone records.
     */
    private Map<String, Object> aiAsk(String question, String transcript) {
        if (isEmpty(question)) {
            return reply(0, "Please enter a question", null);
        }
        if (aiAsked >= AI_DAILY_LIMIT) {
            return reply(0, "No questions left today", null);
        }
        aiAsked++;
        long today = startOfToday();
        BigDecimal sales = BigDecimal.ZERO;
        int count = 0;
        Map<String, Integer> sold = new HashMap<>();
        for (Order o : orders) {
            if (o.paytime >= today) {
                count++;
                sales = sales.add(new BigDecimal(o.pay_fee));
                o.order_item.forEach(i -> sold.merge(i.title, i.goods_num, Integer::sum));
            }
        }
        String best = sold.entrySet().stream().max(Map.Entry.<String, Integer>comparingByValue()
                .thenComparing(Map.Entry.comparingByKey(Comparator.reverseOrder())))
                .map(e -> e.getKey() + " (" + e.getValue() + ")").orElse("-");
        String q = question.toLowerCase();
        String answer = q.contains("best") || q.contains("top") || q.contains("畅销")
                ? "Today's best seller is " + best + "."
                : "Today's sales are " + money(sales) + " from " + count + " orders.";
        Map<String, Object> data = new HashMap<>(aiStatus());
        data.put("answer", answer);
        data.put("metrics", List.of(Map.of("label", "Sales today", "value", money(sales)),
                Map.of("label", "Orders today", "value", count), Map.of("label", "Best seller", "value", best)));
        if (transcript != null) {
            data.put("transcript", transcript);
        }
        return reply(1, "ok", data);
    }

    private Map<String, Object> aiAskVoice(String audioBase64) {
        String words = isEmpty(audioBase64) ? "" : new String(Base64.getDecoder().decode(audioBase64), StandardCharsets.UTF_8).trim();
        return isEmpty(words) ? reply(0, "No speech recognised", null) : aiAsk(words, words);
    }

    private Order find(String orderSn) {
        for (Order o : orders) {
            if (o.order_sn.equals(orderSn)) {
                return o;
            }
        }
        return null;
    }

    /** Today's start, or the end of today's last handover. */
    private long shiftStart() {
        long start = startOfToday();
        for (Shift shift : shifts) {
            start = Math.max(start, shift.end + 1);
        }
        return start;
    }

    private long earliestOpen() {
        long first = Long.MAX_VALUE;
        for (Order o : orders) {
            if (o.shift == 0) {
                first = Math.min(first, o.paytime);
            }
        }
        return first;
    }

    private static String amountOf(Payment p) {
        return isEmpty(p.applied_fee) ? p.receivedmoney : p.applied_fee;
    }

    private static List<Map<String, String>> rows(Map<String, BigDecimal> byType) {
        List<Map<String, String>> rows = new ArrayList<>();
        byType.forEach((type, total) -> rows.add(Map.of("pay_type", type, "total", money(total))));
        return rows;
    }

    private static long startOfToday() {
        return LocalDate.now(ZONE).atStartOfDay(ZONE).toEpochSecond();
    }

    /** Epoch seconds of a yyyy-MM-dd day's start, plus whole days. */
    private static long day(String date, int plusDays) {
        try {
            return LocalDate.parse(date).plusDays(plusDays).atStartOfDay(ZONE).toEpochSecond();
        } catch (RuntimeException e) {
            return plusDays == 0 ? 0 : Long.MAX_VALUE;
        }
    }

    private static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static int intOf(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** A JSON object body as a form: each value as text. */
    private Map<String, String> parseJson(String body) {
        Map<String, String> map = new HashMap<>();
        com.google.gson.JsonParser.parseString(body).getAsJsonObject().entrySet().forEach(e ->
                map.put(e.getKey(), e.getValue().isJsonNull() ? null : e.getValue().getAsString()));
        return map;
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
                new HashMap<>(Map.of("id", "1031", "sn", "8880031", "title", "Original", "price", "3.00", "stock", 3)),
                new HashMap<>(Map.of("id", "1032", "sn", "8880032", "title", "BBQ", "price", "3.30", "stock", 3))));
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
            return reply(0, "Shop not found", null);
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
                return p == null ? reply(0, "Product not found", null) : reply(1, "获取成功", p);
            }
            case "/supermarket/saveCatalogProduct": {
                String title = form.getOrDefault("title", "").trim();
                String price = form.getOrDefault("price", "");
                if (title.isEmpty() || !price.matches("\\d+(\\.\\d+)?") || !form.getOrDefault("stock", "").matches("\\d+")) {
                    return reply(0, "A product needs a title, a price and a stock", null);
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
                return reply(0, "Member not found", null);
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
