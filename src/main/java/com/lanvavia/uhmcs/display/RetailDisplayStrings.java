/*
 * Fixed English text for the customer-facing second screen, grouped into order summary, payment
 * waiting and after-payment copy, plus a mapper from channel codes to labels. RetailDisplayManager
 * uses WAITING, CANCEL_TITLE and FAILED_TITLE as status lines on the payment screen. The private
 * constructor means the class is only a holder for static members.
 */
package com.lanvavia.uhmcs.display;

/**
 * Customer-facing second-screen copy for retail POS (English only).
 */
public final class RetailDisplayStrings {

    private RetailDisplayStrings() {
    }

    public static final String YOUR_ORDER = "Your order";

    // ── Checkout / cart summary ─────────────────────────────────────
    public static final String TOTAL_ITEMS = "Items";
    public static final String TOTAL = "Price";
    public static final String PRODUCT_NAME = "Product";
    public static final String QTY = "Qty";
    public static final String GRAND_TOTAL = "Total due";
    public static final String PENDING_PAYMENT = "Balance due";

    // ── Payment status (customer display) ─────────────────────────────
    public static final String WAITING = "Waiting for payment…";
    public static final String SCAN_TO_PAY = "Scan to pay";
    public static final String SCAN_HINT = "Scan with your phone to pay";

    // ── After payment (customer display) ─────────────────────────────
    public static final String PAID_TITLE = "Thank you!";
    public static final String PAID_SUB = "Payment received";
    /**
     * Also used as the payment status line when a server status contains "cancel".
     */
    public static final String CANCEL_TITLE = "Payment cancelled";
    public static final String CANCEL_SUB = "You can pay again at the counter";
    /**
     * Also used as the payment status line when a server status contains "fail".
     */
    public static final String FAILED_TITLE = "Payment failed";
    public static final String FAILED_SUB = "Please ask the cashier to start again";

    /** Pay-type label on the QR screen (English). */
    public static String payTypeLabel(String pt) {
        if (pt == null || pt.isEmpty()) {
            return "Scan to pay";
        }
        // Matching is on the lowercased code, so mixed-case input hits the same cases.
        switch (pt.toLowerCase()) {
            case "alipay":
            case "alipay_hk":
                return "Alipay";
            case "paynow":
                return "PayNow";
            case "promptpay":
                return "PromptPay";
            case "member":
            case "wallet":
                return "Member Card";
            case "grabpay":
                return "GrabPay";
            case "tabby":
                return "Tabby";
            case "samsungpay":
                return "Samsung Pay";
            case "googlepay":
                return "Google Pay";
            case "applepay":
                return "Apple Pay";
            case "stripe":
            case "stripe_in_store_checkout":
                return "Stripe";
            case "wechat":
                return "WeChat Pay";
            case "octopus":
                return "Octopus";
            case "fps":
                return "FPS";
            case "payme":
                return "PayMe";
            case "truemoney":
                return "TrueMoney";
            case "duitnow":
                return "DuitNow";
            case "tng":
                return "Touch 'n Go";
            case "naps":
                return "NAPS";
            case "nets":
            case "netscc":
            case "netsqr":
            case "netsp":
            case "nets_pos":
            case "nets_online":
                return "NETS";
            case "yeahpay":
            case "yeahpay_pos":
            case "yeahpay_online":
            case "yeahpay_cloud":
            case "yeahpay_cloud_qr":
                return "YeahPay";
            case "cash":
                return "Cash";
            default:
                // Unknown codes are lowercased with underscores turned into spaces, so
                // "BANK_TRANSFER" becomes "bank transfer", without capitals.
                return pt.toLowerCase().replace('_', ' ');
        }
    }
}
