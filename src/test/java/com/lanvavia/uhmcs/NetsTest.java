package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvavia.uhmcs.activity.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.NetsTerminal;
import standin.PosBackend;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class NetsTest {

    private static PosBackend backend;
    private static NetsTerminal terminal;

    @BeforeClass
    public static void start() throws Exception {
        backend = AppRun.startBackend();
        terminal = NetsTerminal.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        backend.stop();
        terminal.stop();
    }

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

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
        view(R.id.btn_pos_save).performClick();
        return main;
    }

    /** Waits for the result popup and returns its text. */
    private static String result(PopupWindow before) {
        AppRun.idleUntil(() -> latestPopup() != before && view(R.id.tv_message) != null);
        return ((TextView) view(R.id.tv_message)).getText().toString();
    }

    @Test
    public void cardRefundFromTheTerminalMenuAfterTheRefundPassword() {
        String txnId = terminal.cardSale(2000, "DBS", "SALE1");
        MainActivity main = netsPanel(false);
        view(R.id.nets_void_btn).performClick();
        view(R.id.rb_op_netscc_refund).performClick();
        type(R.id.et_txn_id, "C-1");
        type(R.id.et_refund_amount, "5.00");
        view(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.nets_txn_id_invalid), ((EditText) view(R.id.et_txn_id)).getError().toString());

        type(R.id.et_txn_id, txnId);
        view(R.id.btn_confirm).performClick();
        PopupWindow password = latestPopup();
        type(R.id.pay_password, "123456");
        view(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.nets_cc_refund_success), result(password));
        assertEquals(500, terminal.find(txnId).refundedCents);
    }

    @Test
    public void voidByStanVoidsTheTerminalsPurchase() {
        String stan = terminal.purchase(false, 1250, "SALE2");
        MainActivity main = netsPanel(false);
        view(R.id.btn_q_void).performClick();
        type(R.id.et_nets_stan, "12345");
        view(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.nets_stan_invalid), ((EditText) view(R.id.et_nets_stan)).getError().toString());

        PopupWindow input = latestPopup();
        type(R.id.et_nets_stan, stan);
        view(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.nets_void_success), result(input));
        assertTrue(terminal.find(stan).voided);
    }

    @Test
    public void lastApprovedWithoutOrderIsSupplementedOnce() {
        String stan = terminal.purchase(true, 3480, "SALE3");
        MainActivity main = netsPanel(false);
        PopupWindow panel = latestPopup();
        view(R.id.nets_last_order_btn).performClick();
        AppRun.idleUntil(() -> latestPopup() != panel && view(R.id.tv_last_order_status) != null);
        assertEquals(main.getString(R.string.nets_last_order_missing), ((TextView) view(R.id.tv_last_order_status)).getText().toString());
        view(R.id.btn_last_order_supplement).performClick();
        AppRun.idleUntil(() -> !backend.orders().isEmpty() && !latestPopup().isShowing());
        Map<String, Object> order = backend.orders().get(backend.orders().size() - 1);
        assertEquals("netsqr", order.get("pay_type"));
        assertEquals(stan, order.get("transaction_id"));
        assertEquals("34.80", order.get("pay_fee"));
        assertEquals("补单", order.get("order_tags"));

        PopupWindow before = latestPopup();
        panel.getContentView().findViewById(R.id.nets_last_order_btn).performClick();
        AppRun.idleUntil(() -> latestPopup() != before && view(R.id.tv_last_order_status) != null);
        assertEquals(main.getString(R.string.nets_last_order_already_exists, order.get("order_sn")),
                ((TextView) view(R.id.tv_last_order_status)).getText().toString());
        assertEquals(View.GONE, view(R.id.btn_last_order_supplement).getVisibility());
    }

    @Test
    public void manualOrderChecksTheStanThenPostsTheOrder() {
        MainActivity main = netsPanel(false);
        view(R.id.nets_manual_order_btn).performClick();
        view(R.id.rb_netscc).performClick();
        type(R.id.et_stan, "12");
        type(R.id.et_pay_fee, "8.80");
        type(R.id.et_goods_qty, "2");
        view(R.id.btn_manual_submit).performClick();
        assertEquals(main.getString(R.string.nets_stan_invalid), ShadowToast.getTextOfLatestToast());

        int before = backend.orders().size();
        type(R.id.et_stan, "654321");
        view(R.id.btn_manual_submit).performClick();
        AppRun.idleUntil(() -> backend.orders().size() > before && !latestPopup().isShowing());
        Map<String, Object> order = backend.orders().get(before);
        assertEquals("netscc", order.get("pay_type"));
        assertEquals("654321", order.get("transaction_id"));
        assertEquals("8.80", order.get("total_fee"));
        assertTrue(String.valueOf(order.get("goodsjson")).contains("\"goods_price\":\"4.40\""));
    }

    @Test
    public void mockModeAnswersWithoutTheTerminal() {
        String stan = terminal.purchase(false, 990, "SALE4");
        MainActivity main = netsPanel(true);
        assertEquals(main.getString(R.string.nets_ecr_mock_enabled), ((TextView) view(R.id.tv_pos_status_text)).getText().toString());
        view(R.id.btn_q_void).performClick();
        assertEquals(View.VISIBLE, view(R.id.tv_mock_badge).getVisibility());
        PopupWindow input = latestPopup();
        type(R.id.et_nets_stan, stan);
        view(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.nets_void_success) + " [MOCK]", result(input));
        assertFalse(terminal.find(stan).voided);
    }
}
