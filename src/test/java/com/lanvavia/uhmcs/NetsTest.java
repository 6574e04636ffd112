/*
 * Robolectric tests of the NETS terminal functions: card refunds, voids by STAN, reading the
 * terminal's last purchase and recording it as an order, manual orders, and mock mode. One
 * NetsTerminal runs for the whole class, and each test first records a sale or purchase on it;
 * netsPanel then signs in and saves the terminal's loopback address and port in the POS settings.
 * Tests click through popups, always reaching the current one through latestPopup, and check both
 * the terminal's record (refundedCents, voided) and the orders and shift totals the backend
 * returns through serverData. Because the terminal is shared, each test looks up only the
 * transaction it created.
 */
package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvavia.uhmcs.activity.MainActivity;
import com.lanvavia.uhmcs.utils.UserUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

import standin.NetsTerminal;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class NetsTest extends AppRun {

    /**
     * Shared by every test in the class; it is started before the first test and stopped after the
     * last.
     */
    private static NetsTerminal terminal;

    @BeforeClass
    public static void startTerminal() throws Exception {
        terminal = NetsTerminal.start();
    }

    @AfterClass
    public static void stopTerminal() throws Exception {
        terminal.stop();
    }

    /**
     * Looks the id up only in the newest popup, so a view id found in several popups resolves to
     * the one on top, and the result is null when that popup lacks it, which the waits in result
     * rely on.
     */
    private static View view(int id) {
        return latestPopup().getContentView().findViewById(id);
    }

    private static void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /** Signs in, opens the POS terminal settings and points the NETS link at the stand-in terminal. */
    private static MainActivity netsPanel(boolean mock) {
        MainActivity main = AppRun.signInToMain().get();
        main.findViewById(R.id.pos_setting_btn).performClick();
        type(R.id.et_pos_ip, "127.0.0.1");
        type(R.id.et_pos_port, String.valueOf(terminal.port()));
        ((android.widget.CheckBox) view(R.id.cb_ecr_mock)).setChecked(mock);
        // After saving, the NETS panel is the newest popup, which callers take as their starting
        // point.
        view(R.id.btn_pos_save).performClick();
        return main;
    }

    /** Waits for the result popup and returns its text. */
    private static String result(PopupWindow before) {
        // A result counts only when a different popup is on top and it has a tv_message; comparing
        // with the popup from before the action keeps an older message popup from matching.
        AppRun.idleUntil(() -> latestPopup() != before && view(R.id.tv_message) != null);
        return ((TextView) view(R.id.tv_message)).getText().toString();
    }

    @Test
    public void cardRefundFromTheTerminalMenuAfterTheRefundPassword() {
        // Amounts here are in cents: 2000 is a S$20.00 sale, and the returned transaction id is
        // what the refund must name.
        String txnId = terminal.cardSale(2000, "DBS", "SALE1");
        MainActivity main = netsPanel(false);
        view(R.id.nets_void_btn).performClick();
        view(R.id.rb_op_netscc_refund).performClick();
        // C-1 is refused as a transaction id, so the form puts an error on the field and stays
        // open.
        type(R.id.et_txn_id, "C-1");
        type(R.id.et_refund_amount, "5.00");
        view(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.nets_txn_id_invalid), ((EditText) view(R.id.et_txn_id)).getError().toString());

        type(R.id.et_txn_id, txnId);
        view(R.id.btn_confirm).performClick();
        // A valid id first opens a password popup; the refund only runs after the password is
        // confirmed.
        PopupWindow password = latestPopup();
        type(R.id.pay_password, "123456");
        view(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.nets_cc_refund_success), result(password));
        // Refunding 5.00 of the 20.00 sale leaves the terminal recording 500 cents refunded.
        assertEquals(500, terminal.find(txnId).refundedCents);
    }

    @Test
    public void voidByStanVoidsTheTerminalsPurchase() {
        String stan = terminal.purchase(false, 1250, "SALE2");
        MainActivity main = netsPanel(false);
        view(R.id.btn_q_void).performClick();
        // 12345 is refused as a STAN, so the void form stays open with an error on the field.
        type(R.id.et_nets_stan, "12345");
        view(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.nets_stan_invalid), ((EditText) view(R.id.et_nets_stan)).getError().toString());

        // Captured before the valid submit, so result waits for the popup that comes after it.
        PopupWindow input = latestPopup();
        type(R.id.et_nets_stan, stan);
        view(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.nets_void_success), result(input));
        assertTrue(terminal.find(stan).voided);
    }

    /** Reads the terminal's last purchase from the panel and, with no order for it yet, posts its supplement order. */
    private static JsonObject supplementLastApproved(MainActivity main, PopupWindow panel) throws Exception {
        // Reading the last purchase opens a status popup; on the first read no order exists for
        // it, and the status says so.
        panel.getContentView().findViewById(R.id.nets_last_order_btn).performClick();
        AppRun.idleUntil(() -> latestPopup() != panel && view(R.id.tv_last_order_status) != null);
        assertEquals(main.getString(R.string.nets_last_order_missing), ((TextView) view(R.id.tv_last_order_status)).getText().toString());
        // Counting the orders before and after proves exactly one was posted, and since orderList
        // gives the newest first, index 0 is the new order.
        int before = serverOrders().size();
        view(R.id.btn_last_order_supplement).performClick();
        // The popup closing marks the end of the supplement request.
        AppRun.idleUntil(() -> !latestPopup().isShowing());
        JsonArray orders = serverOrders();
        assertEquals(before + 1, orders.size());
        return orders.get(0).getAsJsonObject();
    }

    @Test
    public void lastApprovedWithoutOrderIsSupplementedOnce() throws Exception {
        // The 3480 cents must come back as pay_fee 34.80 and the returned STAN as transaction_id,
        // and machineNumber must end with the fixed suffix a supplement adds.
        String stan = terminal.purchase(true, 3480, "SALE3");
        MainActivity main = netsPanel(false);
        PopupWindow panel = latestPopup();
        JsonObject order = supplementLastApproved(main, panel);
        assertEquals("netsqr", order.get("pay_type").getAsString());
        assertEquals(stan, order.get("transaction_id").getAsString());
        assertEquals("34.80", order.get("pay_fee").getAsString());
        assertTrue(order.get("machineNumber").getAsString().endsWith("[补单]"));

        PopupWindow before = latestPopup();
        // Asking again now finds the order, names its order_sn and hides the supplement button, so
        // the same purchase cannot be recorded twice.
        panel.getContentView().findViewById(R.id.nets_last_order_btn).performClick();
        AppRun.idleUntil(() -> latestPopup() != before && view(R.id.tv_last_order_status) != null);
        assertEquals(main.getString(R.string.nets_last_order_already_exists, order.get("order_sn").getAsString()),
                ((TextView) view(R.id.tv_last_order_status)).getText().toString());
        assertEquals(View.GONE, view(R.id.btn_last_order_supplement).getVisibility());
    }

    @Test
    public void cardPaymentOfARecordedOrderIsReversedFromItsHistoryRow() throws Exception {
        String txnId = terminal.cardSale(2580, "DBS", "SALE5");
        MainActivity main = netsPanel(false);
        // A sale only appears in the history once an order exists for it, so it is supplemented
        // first.
        String orderSn = supplementLastApproved(main, latestPopup()).get("order_sn").getAsString();
        main.findViewById(R.id.lishizhangdan_btn).performClick();
        View history = latestPopup().getContentView();
        // Waits for the order's row to offer the reversal action, then opens the reversal form,
        // which is prefilled with the sale's transaction id.
        TextView action = historyRow(history, orderSn, main.getString(R.string.nets_btn_cc_reversal));
        action.performClick();
        assertEquals(main.getString(R.string.nets_cc_void_title), ((TextView) view(R.id.tv_reversal_title)).getText().toString());
        assertEquals(txnId, ((EditText) view(R.id.et_txn_id)).getText().toString());
        view(R.id.rb_cc_refund).performClick();
        // Choosing refund prefills the full 25.80 (2580 cents); 30.00 is more than the sale, so
        // the terminal declines with ResponseCode=13 and refunds nothing.
        assertEquals("25.80", ((EditText) view(R.id.et_refund_amount)).getText().toString());
        type(R.id.et_refund_amount, "30.00");
        view(R.id.btn_confirm).performClick();
        PopupWindow password = latestPopup();
        type(R.id.pay_password, "123456");
        view(R.id.btn_confirm).performClick();
        String declined = result(password);
        assertTrue(declined, declined.contains("ResponseCode=13"));
        assertEquals(0, terminal.find(txnId).refundedCents);

        // Opening the row action again and confirming without choosing refund runs a void under
        // the void title; afterwards the row reads Refunded and the terminal marks the sale
        // voided.
        action.performClick();
        view(R.id.btn_confirm).performClick();
        type(R.id.pay_password, "123456");
        view(R.id.btn_confirm).performClick();
        historyRow(history, orderSn, main.getString(R.string.Refunded));
        assertTrue(terminal.find(txnId).voided);
    }

    @Test
    public void aPartCardRefundFromAnOrdersPaymentIsRecordedWithItsAmount() throws Exception {
        String txnId = terminal.cardSale(3140, "DBS", "SALE6");
        MainActivity main = netsPanel(false);
        String orderSn = supplementLastApproved(main, latestPopup()).get("order_sn").getAsString();
        main.findViewById(R.id.lishizhangdan_btn).performClick();
        View history = latestPopup().getContentView();
        // The shift's refund total is read first, so the checks hold whatever earlier tests in the
        // same shift recorded.
        BigDecimal before = cardRefunds();
        historyRow(history, orderSn, main.getString(R.string.nets_btn_cc_reversal)).performClick();
        view(R.id.rb_cc_refund).performClick();
        type(R.id.et_refund_amount, "10.00");
        view(R.id.btn_confirm).performClick();
        type(R.id.pay_password, "123456");
        view(R.id.btn_confirm).performClick();
        // This success is only reported as a toast, so the test waits for its text.
        AppRun.idleUntil(() -> main.getString(R.string.Refund_successful).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1000, terminal.find(txnId).refundedCents);
        // The shift's netscc refund total grows by exactly the 10.00 refunded.
        assertEquals(before.add(new BigDecimal("10.00")), cardRefunds());

        // The rest is still refundable, and refunding it closes the payment.
        historyRow(history, orderSn, main.getString(R.string.nets_btn_cc_reversal)).performClick();
        view(R.id.rb_cc_refund).performClick();
        // 21.40 is the 31.40 sale minus the 10.00 already refunded; refunding it turns the row to
        // Refunded and makes the added total 31.40.
        type(R.id.et_refund_amount, "21.40");
        view(R.id.btn_confirm).performClick();
        type(R.id.pay_password, "123456");
        view(R.id.btn_confirm).performClick();
        historyRow(history, orderSn, main.getString(R.string.Refunded));
        assertEquals(before.add(new BigDecimal("31.40")), cardRefunds());
    }

    /** The action of the order's history row, once the list shows it with the given label. */
    private static TextView historyRow(View history, String orderSn, String label) {
        // Searches only the RecyclerView's attached children, so the order must be among the rows
        // laid out; the order-number cell is matched with startsWith because it may hold more than
        // the number.
        RecyclerView rv = history.findViewById(R.id.order_rv);
        // A one-element array lets the lambda hand the found view back out.
        TextView[] action = new TextView[1];
        // The search repeats through frameUntil until the row's action shows the label, since the
        // label only changes once a refund or void has finished.
        frameUntil(() -> {
            for (int i = 0; i < rv.getChildCount(); i++) {
                View row = rv.getChildAt(i);
                if (((TextView) row.findViewById(R.id.dingdanbianhao_tv)).getText().toString().startsWith(orderSn)) {
                    action[0] = row.findViewById(R.id.zhifuxinxi_btn);
                }
            }
            return action[0] != null && label.contentEquals(action[0].getText());
        });
        return action[0];
    }

    /** The data of the backend stand-in's reply to a form posted as the signed-in cashier. */
    private static JsonObject serverData(String path, String form) throws Exception {
        // setDoOutput makes this a POST with the form as its body, and the cashier's token travels
        // as a request header; only the data member of the reply is returned.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("token", UserUtils.getInstance().getLoginBase().getData().getUserinfo().getToken());
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseString(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("data");
    }

    /** The backend stand-in's orders from yesterday to tomorrow, newest first, as Supermarket/orderList gives them. */
    private static JsonArray serverOrders() throws Exception {
        LocalDate today = LocalDate.now();
        // Asks for the first page of up to 50 orders in a three-day window around today, enough
        // for the few orders this class creates.
        return serverData("Supermarket/orderList", "shop_id=S001&starttime=" + today.minusDays(1) + "&endtime="
                + today.plusDays(1) + "&page=1&strip=50").getAsJsonArray("data");
    }

    /** The card refunds of the open shift, as its totals give them. */
    private static BigDecimal cardRefunds() throws Exception {
        // Returns the total of the netscc row in the refund list; with no such row there are no
        // card refunds yet, so the result is zero.
        for (JsonElement row : serverData("Supermarket/shiftDaySummary", "shop_id=S001").getAsJsonArray("refund")) {
            if ("netscc".equals(row.getAsJsonObject().get("pay_type").getAsString())) {
                return row.getAsJsonObject().get("total").getAsBigDecimal();
            }
        }
        return BigDecimal.ZERO;
    }

    @Test
    public void manualOrderChecksTheStanThenPostsTheOrder() throws Exception {
        MainActivity main = netsPanel(false);
        view(R.id.nets_manual_order_btn).performClick();
        view(R.id.rb_netscc).performClick();
        // A two-digit STAN is refused with a toast, and the form stays open for a corrected value.
        type(R.id.et_stan, "12");
        type(R.id.et_pay_fee, "8.80");
        type(R.id.et_goods_qty, "2");
        view(R.id.btn_manual_submit).performClick();
        assertEquals(main.getString(R.string.nets_stan_invalid), ShadowToast.getTextOfLatestToast());

        int before = serverOrders().size();
        type(R.id.et_stan, "654321");
        view(R.id.btn_manual_submit).performClick();
        AppRun.idleUntil(() -> !latestPopup().isShowing());
        JsonArray orders = serverOrders();
        assertEquals(before + 1, orders.size());
        JsonObject order = orders.get(0).getAsJsonObject();
        assertEquals("netscc", order.get("pay_type").getAsString());
        assertEquals("654321", order.get("transaction_id").getAsString());
        assertEquals("8.80", order.get("total_fee").getAsString());
        JsonObject goods = order.getAsJsonArray("order_item").get(0).getAsJsonObject();
        assertEquals(2, goods.get("goods_num").getAsInt());
        // 8.80 for 2 goods is recorded as one item line with quantity 2 at 4.40 each.
        assertEquals("4.40", goods.get("goods_price").getAsString());
    }

    @Test
    public void supplementsWithoutLoginDataAreRefusedByTheBackend() {
        terminal.purchase(false, 1500, "SALE7");
        MainActivity main = netsPanel(false);
        PopupWindow panel = latestPopup();
        panel.getContentView().findViewById(R.id.nets_last_order_btn).performClick();
        AppRun.idleUntil(() -> latestPopup() != panel && view(R.id.tv_last_order_status) != null);
        // The login data is cleared only after the status popup has opened, so the supplement is
        // refused: a failure toast appears and the popup stays open.
        UserUtils.getInstance().setLoginBase(main, null);
        // With an empty detail the failure message is reduced to its fixed prefix, which the waits
        // match with startsWith.
        String failed = main.getString(R.string.nets_manual_order_failed, "");
        PopupWindow last = latestPopup();
        view(R.id.btn_last_order_supplement).performClick();
        // String.valueOf turns a missing toast into the text null, so the check does not throw
        // before any toast exists.
        AppRun.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(failed));
        assertTrue(last.isShowing());

        // Clears the earlier failure toast so the next wait cannot match it.
        ShadowToast.reset();
        panel.getContentView().findViewById(R.id.nets_manual_order_btn).performClick();
        view(R.id.rb_netscc).performClick();
        type(R.id.et_stan, "654322");
        type(R.id.et_pay_fee, "8.80");
        PopupWindow manual = latestPopup();
        view(R.id.btn_manual_submit).performClick();
        AppRun.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(failed));
        assertTrue(manual.isShowing());
    }

    @Test
    public void mockModeAnswersWithoutTheTerminal() {
        String stan = terminal.purchase(false, 990, "SALE4");
        MainActivity main = netsPanel(true);
        // Mock mode shows its own status text and puts a badge on the void form.
        assertEquals(main.getString(R.string.nets_ecr_mock_enabled), ((TextView) view(R.id.tv_pos_status_text)).getText().toString());
        view(R.id.btn_q_void).performClick();
        assertEquals(View.VISIBLE, view(R.id.tv_mock_badge).getVisibility());
        PopupWindow input = latestPopup();
        type(R.id.et_nets_stan, stan);
        view(R.id.btn_confirm).performClick();
        // The void reports success with a [MOCK] suffix while the terminal's purchase stays
        // unvoided, which shows the answer did not come from the terminal.
        assertEquals(main.getString(R.string.nets_void_success) + " [MOCK]", result(input));
        assertFalse(terminal.find(stan).voided);
    }
}
