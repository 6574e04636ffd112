/*
 * Stand-in for the YeahPay Cloud behind the POS backend (shop/yeahpay_cloud/...), which can't be had
 * here; PosBackend hands it those paths. It keeps the shop's cloud payments and their refunds: a
 * consume (card) or qr_consume (QR, with the cashier's pay way or none) starts a payment that waits
 * for the customer, query reports it, cancel drops a waiting one, refund pays back a paid one up to
 * what is left. customerPays moves a waiting payment on, as the customer's card or
 * phone would.
 */
package standin;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class YeahPayCloud {

    private static final Map<String, String[]> QR_WAYS = new HashMap<>();

    static {
        String[][] ways = {{"PayNowPay", "PN", "PayNow"}, {"WXZF", "WX", "WeChat Pay"}, {"ZFBZF", "AP", "Alipay"},
                {"GrabPay", "GP", "GrabPay"}, {"LiquidPay", "LQ", "LiquidPay"}, {"DashPay", "DS", "DashPay"},
                {"HKWXZF", "HK", "WeChat Pay HK"}, {"HKZFBZF", "HK", "AlipayHK"}, {"FpsPay", "FPS", "FPS"},
                {"UnionPay", "UP", "UnionPay"}};
        for (String[] way : ways) {
            QR_WAYS.put(way[0], way);
        }
    }

    /** One cloud payment. */
    public static final class Payment {
        public final String shopId;
        public final boolean qr;
        public final BigDecimal amount;
        public volatile String payWay;
        /** waiting, paid or cancelled. */
        public volatile String status = "waiting";
        public final Map<String, BigDecimal> refunds = new LinkedHashMap<>();

        Payment(String shopId, boolean qr, BigDecimal amount, String payWay) {
            this.shopId = shopId;
            this.qr = qr;
            this.amount = amount;
            this.payWay = payWay;
        }
    }

    private final Map<String, Payment> payments = new LinkedHashMap<>();

    public synchronized Payment payment(String bizOrderId) {
        return payments.get(bizOrderId);
    }

    /** The payment that waits for the customer, or null. */
    public synchronized String waitingOrderId() {
        for (Map.Entry<String, Payment> e : payments.entrySet()) {
            if ("waiting".equals(e.getValue().status)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The customer pays the waiting payment: a card, or the wallet of the QR's pay way (PayNow when none was chosen). */
    public synchronized void customerPays() {
        Payment payment = payments.get(waitingOrderId());
        if (payment.payWay == null) {
            payment.payWay = payment.qr ? "PayNowPay" : "VISA";
        }
        payment.status = "paid";
    }

    /** One call under shop/yeahpay_cloud/; tokenShop is the shop of the caller's session, null without one. */
    public synchronized Map<String, Object> handle(String call, Map<String, String> form, String tokenShop) {
        if (tokenShop == null) {
            return reply(0, "token无效，请重新登录", null);
        }
        String shopId = form.get("shop_id");
        String orderId = form.get("biz_order_id");
        if (!tokenShop.equals(shopId) || orderId == null || orderId.isEmpty()) {
            return failed("shop_id and biz_order_id are required");
        }
        Payment payment = payments.get(orderId);
        switch (call) {
            case "consume":
            case "qr_consume": {
                boolean qr = call.equals("qr_consume");
                BigDecimal amount = amount(form.get("amount"));
                String payWay = form.get("pay_way");
                if (payment != null) {
                    return failed("biz_order_id already used");
                }
                if (amount == null) {
                    return failed("invalid amount");
                }
                if (qr && payWay != null && !QR_WAYS.containsKey(payWay)) {
                    return failed("unknown pay_way " + payWay);
                }
                payments.put(orderId, new Payment(shopId, qr, amount, payWay));
                return state(orderId, payments.get(orderId));
            }
            case "query": {
                String refundId = form.get("biz_refund_id");
                if (payment == null || (refundId != null && !payment.refunds.containsKey(refundId))) {
                    return failed("order not found");
                }
                if (refundId != null) {
                    Map<String, Object> data = data(true, "true", orderId, "refunded");
                    data.put("biz_refund_id", refundId);
                    return reply(1, "ok", data);
                }
                return state(orderId, payment);
            }
            case "cancel": {
                if (payment == null || !"waiting".equals(payment.status)) {
                    return failed(payment == null ? "order not found" : "order is " + payment.status);
                }
                payment.status = "cancelled";
                return reply(1, "ok", data(true, "false", orderId, "cancelled"));
            }
            case "refund": {
                String refundId = form.get("biz_refund_id");
                BigDecimal amount = amount(form.get("amount"));
                if (payment == null || !"paid".equals(payment.status)) {
                    return failed("no paid payment " + orderId);
                }
                if (!(payment.qr ? "scan" : "card").equals(form.get("refund_kind"))) {
                    return failed("refund_kind does not match the payment");
                }
                if (refundId == null || payment.refunds.containsKey(refundId)) {
                    return failed("biz_refund_id missing or already used");
                }
                BigDecimal left = payment.amount;
                for (BigDecimal done : payment.refunds.values()) {
                    left = left.subtract(done);
                }
                if (amount == null || amount.compareTo(left) > 0) {
                    return failed("refund amount exceeds what is left");
                }
                payment.refunds.put(refundId, amount);
                Map<String, Object> data = data(true, "true", orderId, "refunded");
                data.put("biz_refund_id", refundId);
                return reply(1, "ok", data);
            }
            default:
                return reply(0, "unknown call " + call, null);
        }
    }

    private static Map<String, Object> state(String orderId, Payment payment) {
        switch (payment.status) {
            case "waiting":
                return reply(1, "ok", data(false, "unknown", orderId, "waiting for the customer"));
            case "paid": {
                Map<String, Object> data = data(true, "true", orderId, "paid");
                String[] way = payment.qr ? QR_WAYS.get(payment.payWay) : null;
                data.put("pay_way", payment.payWay);
                data.put("pay_way_code", way != null ? way[1] : payment.payWay);
                data.put("mpp_name", way != null ? way[2] : payment.payWay);
                data.put("card_no", payment.qr ? "" : "****4242");
                return reply(1, "ok", data);
            }
            default:
                return reply(1, "ok", data(false, "false", orderId, payment.status));
        }
    }

    private static Map<String, Object> failed(String message) {
        return reply(1, "ok", data(false, "false", null, message));
    }

    private static Map<String, Object> data(boolean success, String payStatus, String orderId, String message) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("success", success);
        data.put("pay_status", payStatus);
        data.put("biz_order_id", orderId);
        data.put("message", message);
        return data;
    }

    private static Map<String, Object> reply(int code, String msg, Object data) {
        Map<String, Object> body = new HashMap<>();
        body.put("code", code);
        body.put("msg", msg);
        body.put("data", data);
        return body;
    }

    private static BigDecimal amount(String amount) {
        try {
            BigDecimal value = new BigDecimal(amount);
            return value.signum() > 0 ? value : null;
        } catch (Exception e) {
            return null;
        }
    }
}
