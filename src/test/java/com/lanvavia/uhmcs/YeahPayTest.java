/*
 * Robolectric tests of YeahPay payments: the USB terminal settings, card and scan sales on the
 * terminal, cloud card and QR sales, cancels, and refunds from the order history. PosBackend and
 * the YeahPayTerminal shadow play the remote side, and tests make the customer pay through their
 * customerPays methods. The private helpers carry out the cashier's taps: opening settings,
 * choosing a link, filling the cart, starting a sale and refunding. Control goes from app taps to
 * background work, and the tests wait on it with AppRun.idleUntil. A protocol parser test and a
 * client test at the end use no activity at all.
 */
package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.lanvavia.uhmcs.activity.MainActivity;
import com.lanvavia.uhmcs.bean.ShopDataBean;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.UserUtils;
import com.lanvavia.uhmcs.utils.YeahPayCloudClient;
import com.lanvavia.uhmcs.utils.YeahPayCloudPayWayLabels;
import com.lanvavia.uhmcs.utils.YeahPayProtocol;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import standin.PosBackend;
import standin.YeahPayTerminal;

/** YeahPay: terminal settings, terminal and cloud sales at checkout with cancel, and refunds, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp", shadows = YeahPayTerminal.Link.class)
public class YeahPayTest {

    /**
     * The same merchant ID is given to the plugged-in terminal and typed into the settings.
     */
    private static final String MID = "M100200";
    /** Each test's orders and cloud payments are its own. */
    private PosBackend backend;

    /**
     * Each test gets a new backend, so orders and cloud payments never carry over between tests.
     */
    @Before
    public void startBackend() throws Exception {
        backend = AppRun.startBackend();
    }

    @After
    public void stopBackend() {
        // Waits for the app's background work before the server goes away, so that work ends while
        // the backend still answers.
        AppRun.awaitAppWork();
        backend.stop();
    }

    private static PopupWindow latestPopup() {
        // Popups are tracked through the application shadow; the latest one is the popup shown
        // most recently.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The POS terminal settings, on the YeahPay tab. */
    private static View yeahPaySettings(MainActivity main) {
        main.findViewById(R.id.pos_setting_btn).performClick();
        View settings = latestPopup().getContentView();
        settings.findViewById(R.id.tab_yeahpay).performClick();
        return settings;
    }

    /** Picks the connection whose label contains the text. */
    private static void chooseLink(View settings, String label) {
        // Scans the spinner's entries and selects the first whose label contains the text.
        Spinner links = settings.findViewById(R.id.sp_yeahpay_usb);
        for (int i = 0; i < links.getCount(); i++) {
            if (links.getItemAtPosition(i).toString().contains(label)) {
                links.setSelection(i);
                // One idle pass with an always-true condition lets the selection listener run, so
                // the choice is stored; the settings test reads it back from UserUtils.
                AppRun.idleUntil(() -> true);
                return;
            }
        }
        // The test fails with the label it looked for when no entry matches.
        throw new AssertionError("no link " + label);
    }

    /** Types the MID and chooses the USB terminal, as a cashier does, and closes the settings. */
    private static void setUpTerminal(MainActivity main) {
        View settings = yeahPaySettings(main);
        ((EditText) settings.findViewById(R.id.et_yeahpay_mid)).setText(MID);
        // Matches the terminal entry, which is labelled "YeahPay POS (6018:20200)" in the settings
        // test.
        chooseLink(settings, "YeahPay POS");
        settings.findViewById(R.id.btn_close).performClick();
    }

    /** Puts Potato Chips (S$3.30) in the cart, once the shop's goods are in, and opens the checkout. */
    private static PopupWindow checkout(MainActivity main) {
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        // Waits until the goods grid holds the shop's 7 items, so the barcode search that follows
        // runs against loaded goods.
        AppRun.idleUntil(() -> grid.getAdapter().getItemCount() == 7);
        ((EditText) main.findViewById(R.id.et_tiaoxingma)).setText("8880032");
        main.findViewById(R.id.sousuo_btn).performClick();
        main.findViewById(R.id.checkout_btn).performClick();
        return latestPopup();
    }

    /** Starts a terminal sale (0: card, 1: scan) and returns its wait popup. */
    private static View payOnTerminal(PopupWindow checkout, int kind) {
        checkout.getContentView().findViewById(R.id.yeahpay_btn).performClick();
        // The YeahPay button opens a dialog to pick the kind; the click uses the adapter's own
        // view for that position, and the kind doubles as position and id.
        ListView kinds = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        kinds.performItemClick(kinds.getAdapter().getView(kind, null, kinds), kind, kind);
        return latestPopup().getContentView();
    }

    /** Waits until the paid image shows, that is, the order went through. */
    private static void awaitPaid() {
        // Both conditions are needed: the latest popup must be showing and must contain the paid
        // image.
        AppRun.idleUntil(() -> latestPopup().isShowing() && latestPopup().getContentView().findViewById(R.id.have_paid_view) != null);
    }

    /** Opens today's orders and taps the row action that reads label (the order just paid). */
    private static void refundFromHistory(MainActivity main, String label) {
        // The check runs every frame until a row's action text equals label. If several rows
        // match, the last child in the list wins.
        RecyclerView orders = OrdersTest.open(main, R.id.lishizhangdan_btn).findViewById(R.id.order_rv);
        // A one-slot array, because the lambda cannot assign a local variable.
        View[] row = new View[1];
        OrdersTest.frameUntil(() -> {
            for (int i = 0; i < orders.getChildCount(); i++) {
                if (label.equals(text(orders.getChildAt(i), R.id.zhifuxinxi_btn))) {
                    row[0] = orders.getChildAt(i);
                }
            }
            return row[0] != null;
        });
        row[0].findViewById(R.id.zhifuxinxi_btn).performClick();
    }

    /** Types the refund password and confirms. */
    private static void refundPassword(String password) {
        View popup = latestPopup().getContentView();
        ((EditText) popup.findViewById(R.id.pay_password)).setText(password);
        popup.findViewById(R.id.btn_confirm).performClick();
    }

    @Test
    public void terminalCardSalePaysTheOrderOnceTheMidIsSet() {
        YeahPayTerminal terminal = YeahPayTerminal.plugIn(MID);
        MainActivity main = AppRun.signInToMain().get();
        PopupWindow checkout = checkout(main);
        // With no MID set, the sale fails in the app: the wait popup shows the failure text, and
        // lastSaleId stays null, so nothing reached the terminal.
        View wait = payOnTerminal(checkout, 0);
        AppRun.idleUntil(() -> wait.findViewById(R.id.gateway_wait_status_tv).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.yeahpay_payment_failed_fmt, "YeahPay merchant ID (mid) not configured"),
                text(wait, R.id.gateway_wait_status_tv));
        wait.findViewById(R.id.gateway_wait_close_btn).performClick();
        checkout.getContentView().findViewById(R.id.close_btn).performClick();
        assertEquals(null, terminal.lastSaleId());

        setUpTerminal(main);
        // The checkout is opened again on the same cart after the MID and the link are set.
        main.findViewById(R.id.checkout_btn).performClick();
        checkout = latestPopup();
        payOnTerminal(checkout, 0);
        // The customer pays only once the terminal shows the sale as waiting; the paid sale must
        // record the cart total of 3.30.
        AppRun.idleUntil(terminal::waitingForCustomer);
        terminal.customerPays();
        awaitPaid();
        YeahPayTerminal.Sale sale = terminal.sale(terminal.lastSaleId());
        assertEquals("paid", sale.status);
        assertEquals(new BigDecimal("3.30"), sale.amount);
    }

    @Test
    public void cashierCancelStopsTheSaleButALateCancelKeepsAnApprovedOne() throws Exception {
        YeahPayTerminal terminal = YeahPayTerminal.plugIn(MID);
        MainActivity main = AppRun.signInToMain().get();
        setUpTerminal(main);
        PopupWindow checkout = checkout(main);
        View wait = payOnTerminal(checkout, 0);
        AppRun.idleUntil(terminal::waitingForCustomer);
        // Cancelling while the terminal waits marks the sale cancelled, gives the cancel toast and
        // leaves the checkout open for another try.
        wait.findViewById(R.id.gateway_wait_cancel_btn).performClick();
        String cancelled = terminal.lastSaleId();
        AppRun.idleUntil(() -> main.getString(R.string.yeahpay_payment_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("cancelled", terminal.sale(cancelled).status);
        assertTrue(checkout.isShowing());

        // The customer's card goes through just as the cashier presses cancel: the sale stands.
        CountDownLatch release = new CountDownLatch(1);
        // The latch keeps the terminal from sending its final acknowledgement. finalAckHeld turns
        // true while it waits, so the cancel is pressed after the card is approved but before the
        // app hears of it. Counting the latch down then lets the order complete as paid.
        terminal.holdFinalAck = release;
        View late = payOnTerminal(checkout, 0);
        AppRun.idleUntil(terminal::waitingForCustomer);
        terminal.customerPays();
        AppRun.idleUntil(() -> terminal.finalAckHeld);
        late.findViewById(R.id.gateway_wait_cancel_btn).performClick();
        release.countDown();
        awaitPaid();
        assertEquals("paid", terminal.sale(terminal.lastSaleId()).status);
    }

    @Test
    public void aSaleWhoseUsbLinkDropsOnTheCardIsConfirmedByOrderQuery() {
        YeahPayTerminal terminal = YeahPayTerminal.plugIn(MID);
        // With this flag the terminal's USB link drops and comes back when the card is presented,
        // and the order still has to end up paid.
        terminal.reenumerateOnCard = true;
        MainActivity main = AppRun.signInToMain().get();
        setUpTerminal(main);
        PopupWindow checkout = checkout(main);
        payOnTerminal(checkout, 0);
        AppRun.idleUntil(terminal::waitingForCustomer);
        terminal.customerPays();
        awaitPaid();
        assertEquals("paid", terminal.sale(terminal.lastSaleId()).status);
    }

    @Test
    public void scanSalesAfterCancelledPaymentsReachTheTerminal() {
        YeahPayTerminal terminal = YeahPayTerminal.plugIn(MID);
        MainActivity main = AppRun.signInToMain().get();
        setUpTerminal(main);
        PopupWindow checkout = checkout(main);
        // A cloud payment is started and cancelled first; waitingOrderId goes back to null once
        // the cancel reaches the backend.
        checkout.getContentView().findViewById(R.id.yeahpay_cloud_btn).performClick();
        View cloudWait = latestPopup().getContentView();
        AppRun.idleUntil(() -> backend.yeahPayCloud.waitingOrderId() != null);
        cloudWait.findViewById(R.id.gateway_wait_cancel_btn).performClick();
        AppRun.idleUntil(() -> backend.yeahPayCloud.waitingOrderId() == null);

        // The cashier's cancel of the cloud payment does not cancel the scan that follows.
        View wait = payOnTerminal(checkout, 1);
        AppRun.idleUntil(terminal::waitingForCustomer);
        String cancelled = terminal.lastSaleId();
        // Kind 1 sends a TRADE.SCAN sale to the terminal, and a cancel marks only that sale
        // cancelled.
        assertEquals("TRADE.SCAN", terminal.sale(cancelled).action);
        wait.findViewById(R.id.gateway_wait_cancel_btn).performClick();
        AppRun.idleUntil(() -> "cancelled".equals(terminal.sale(cancelled).status));

        payOnTerminal(checkout, 1);
        // The wait is for a new sale id, different from the cancelled one, so customerPays cannot
        // act on the old sale.
        AppRun.idleUntil(() -> terminal.waitingForCustomer() && !cancelled.equals(terminal.lastSaleId()));
        terminal.customerPays();
        awaitPaid();
        assertEquals("paid", terminal.sale(terminal.lastSaleId()).status);
    }

    @Test
    public void settingsListTheDevicesAndTestTheChosenTerminal() {
        YeahPayTerminal terminal = YeahPayTerminal.plugIn(MID);
        // A second USB device that is not a terminal, so the spinner lists more than one entry.
        YeahPayTerminal.plugInOther("/dev/bus/usb/001/009", 0x0483, 0x5743, "USB Printer");
        MainActivity main = AppRun.signInToMain().get();
        View settings = yeahPaySettings(main);
        TextView log = settings.findViewById(R.id.tv_yeahpay_log);
        // Testing features before a MID is typed only appends the MID-required line to the log.
        settings.findViewById(R.id.btn_yeahpay_features).performClick();
        assertTrue(log.getText().toString().endsWith(main.getString(R.string.yeahpay_mid_required) + "\n"));

        Spinner links = settings.findViewById(R.id.sp_yeahpay_usb);
        // Position 0 is the automatic mode; the USB devices follow as name and decimal ids, for
        // example 0x0483 shows as 1155 and 0x5743 as 22339.
        assertEquals(main.getString(R.string.yeahpay_mode_auto), links.getItemAtPosition(0));
        assertEquals(main.getString(R.string.yeahpay_mode_usb, "YeahPay POS (6018:20200)"), links.getItemAtPosition(1));
        assertEquals(main.getString(R.string.yeahpay_mode_usb, "USB Printer (1155:22339)"), links.getItemAtPosition(2));
        ((EditText) settings.findViewById(R.id.et_yeahpay_mid)).setText(MID);
        chooseLink(settings, "YeahPay POS");
        // Choosing the terminal stores the usb mode and that device's key in UserUtils.
        assertEquals("usb", UserUtils.getInstance().getYeahPayTransportMode());
        assertEquals("6018:20200", UserUtils.getInstance().getYeahPayUsbDeviceKey());

        settings.findViewById(R.id.btn_yeahpay_features).performClick();
        AppRun.idleUntil(() -> log.getText().toString().contains("AVAILABLE_FEATURES"));
        // With a MID and a link, the features test logs an OK reply. The consume test button then
        // runs a real sale of 0.01 that the customer must approve.
        assertTrue(log.getText().toString().contains("OK "));
        settings.findViewById(R.id.btn_yeahpay_consume).performClick();
        AppRun.idleUntil(terminal::waitingForCustomer);
        terminal.customerPays();
        AppRun.idleUntil(() -> log.getText().toString().contains("TRADE.CARD.CONSUME"));
        assertEquals(new BigDecimal("0.01"), terminal.sale(terminal.lastSaleId()).amount);

        settings.findViewById(R.id.btn_close).performClick();
        // Reopening the settings shows the saved MID and the terminal at position 1, so both
        // settings persist.
        View again = yeahPaySettings(main);
        assertEquals(MID, text(again, R.id.et_yeahpay_mid));
        assertEquals(1, ((Spinner) again.findViewById(R.id.sp_yeahpay_usb)).getSelectedItemPosition());
    }

    /** The pay-way items the QR picker shows, left column first. */
    private static java.util.List<View> qrWays(View picker) {
        // Items in the picker's order: every child of the left column, then every child of the
        // right.
        java.util.List<View> items = new java.util.ArrayList<>();
        for (int col : new int[]{R.id.col_left, R.id.col_right}) {
            ViewGroup column = picker.findViewById(col);
            for (int i = 0; i < column.getChildCount(); i++) {
                items.add(column.getChildAt(i));
            }
        }
        return items;
    }

    /**
     * Returns the first item whose title text equals label, and fails otherwise.
     */
    private static View qrWay(View picker, String label) {
        for (View item : qrWays(picker)) {
            if (label.equals(text(item, R.id.tv_title))) {
                return item;
            }
        }
        throw new AssertionError("no way " + label);
    }

    @Test
    public void cloudCardAndQrSalesWithThePickedPayWayAndACancel() {
        MainActivity main = AppRun.signInToMain().get();
        PopupWindow card = checkout(main);
        // A cloud card sale is paid on the backend side, and the backend payment must show the
        // 3.30 total.
        card.getContentView().findViewById(R.id.yeahpay_cloud_btn).performClick();
        AppRun.idleUntil(() -> backend.yeahPayCloud.waitingOrderId() != null);
        String cardOrder = backend.yeahPayCloud.waitingOrderId();
        backend.yeahPayCloud.customerPays();
        awaitPaid();
        assertEquals("paid", backend.yeahPayCloud.payment(cardOrder).status);
        assertEquals(new BigDecimal("3.30"), backend.yeahPayCloud.payment(cardOrder).amount);

        PopupWindow qr = checkout(main);
        // The QR picker is added under the popup content's parent, not inside the content, so it
        // is looked up through host.
        ViewGroup host = (ViewGroup) qr.getContentView().getParent();
        qr.getContentView().findViewById(R.id.yeahpay_cloud_qr_btn).performClick();
        View picker = host.findViewById(R.id.qr_pick_root);
        // The picker starts with 10 ways. Unticking item 1 in the ways dialog and confirming
        // leaves 9 and hides the WXZF way.
        assertEquals(10, qrWays(picker).size());
        picker.findViewById(R.id.btn_qr_ways_config).performClick();
        AlertDialog ways = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = ways.getListView();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ways.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> qrWays(picker).size() == 9);
        assertFalse(YeahPayCloudPayWayLabels.isPayWayVisible(main, "WXZF"));

        qrWay(picker, "Alipay").performClick();
        // Picking a way removes the picker. The wait popup names the way, and the backend payment
        // carries ZFBZF for the Alipay tile.
        assertEquals(null, host.findViewById(R.id.qr_pick_root));
        View wait = latestPopup().getContentView();
        assertEquals(main.getString(R.string.yeahpay_cloud_qr_wait_hint_way, "Alipay"), text(wait, R.id.gateway_wait_hint_tv));
        AppRun.idleUntil(() -> backend.yeahPayCloud.waitingOrderId() != null);
        String cancelled = backend.yeahPayCloud.waitingOrderId();
        assertEquals("ZFBZF", backend.yeahPayCloud.payment(cancelled).payWay);
        // Cancelling the QR wait cancels the backend payment, shows the cancel toast and keeps the
        // checkout open.
        wait.findViewById(R.id.gateway_wait_cancel_btn).performClick();
        AppRun.idleUntil(() -> "cancelled".equals(backend.yeahPayCloud.payment(cancelled).status));
        AppRun.idleUntil(() -> main.getString(R.string.yeahpay_payment_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(qr.isShowing());

        // 1.00 by QR, named after its way; the rest in cash.
        ((EditText) qr.getContentView().findViewById(R.id.et_pay_fee)).setText("1.00");
        qr.getContentView().findViewById(R.id.yeahpay_cloud_qr_btn).performClick();
        qrWay(host.findViewById(R.id.qr_pick_root), "Alipay").performClick();
        AppRun.idleUntil(() -> backend.yeahPayCloud.waitingOrderId() != null);
        String paid = backend.yeahPayCloud.waitingOrderId();
        backend.yeahPayCloud.customerPays();
        // The order is only partly paid, so the wait is on yishou_tv ending with 1.00 rather than
        // on the paid image.
        AppRun.idleUntil(() -> text(qr.getContentView(), R.id.yishou_tv).endsWith("1.00"));
        assertEquals(new BigDecimal("1.00"), backend.yeahPayCloud.payment(paid).amount);
        // Tapping the paid column lists the payment legs; the one QR leg is named after its picked
        // way.
        qr.getContentView().findViewById(R.id.checkout_paid_column).performClick();
        RecyclerView legs = latestPopup().getContentView().findViewById(R.id.payment_legs_rv);
        OrdersTest.frameUntil(() -> legs.getChildCount() == 1);
        assertEquals("YeahPay QR · Alipay", text(legs.getChildAt(0), R.id.leg_name_tv));
        latestPopup().dismiss();
        // The cash method is found by its view tag; submitting 2.30 in cash completes the order.
        qr.getContentView().findViewWithTag("cash").performClick();
        ((EditText) qr.getContentView().findViewById(R.id.et_pay_fee)).setText("2.30");
        qr.getContentView().findViewById(R.id.pay_submit).performClick();
        awaitPaid();
    }

    @Test
    public void terminalRefundOfAPaidOrderFromItsHistoryRow() {
        YeahPayTerminal terminal = YeahPayTerminal.plugIn(MID);
        MainActivity main = AppRun.signInToMain().get();
        setUpTerminal(main);
        payOnTerminal(checkout(main), 0);
        AppRun.idleUntil(terminal::waitingForCustomer);
        terminal.customerPays();
        awaitPaid();
        YeahPayTerminal.Sale sale = terminal.sale(terminal.lastSaleId());

        // The MID was cleared since: the refund fails and says why; set again, it goes through.
        View settings = yeahPaySettings(main);
        ((EditText) settings.findViewById(R.id.et_yeahpay_mid)).setText("");
        settings.findViewById(R.id.btn_close).performClick();
        refundFromHistory(main, main.getString(R.string.yeahpay_btn_refund));
        // 123456 is the refund password the backend accepts; the cloud refund test shows 654321
        // rejected.
        refundPassword("123456");
        AppRun.idleUntil(() -> latestPopup().getContentView().findViewById(R.id.tv_message) != null);
        assertEquals(main.getString(R.string.yeahpay_refund_failed_fmt, "YeahPay merchant ID (mid) not configured"),
                text(latestPopup().getContentView(), R.id.tv_message));
        latestPopup().getContentView().findViewById(R.id.btn_confirm).performClick();
        assertEquals(BigDecimal.ZERO, sale.refunded);

        // Once the MID is set again, the same history action refunds the full 3.30 on the terminal
        // sale.
        setUpTerminal(main);
        refundFromHistory(main, main.getString(R.string.yeahpay_btn_refund));
        refundPassword("123456");
        AppRun.idleUntil(() -> main.getString(R.string.Refund_successful).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(new BigDecimal("3.30"), sale.refunded);
    }

    @Test
    public void eachPaymentOfASplitOrderRefundsItsOwnSale() {
        YeahPayTerminal terminal = YeahPayTerminal.plugIn(MID);
        MainActivity main = AppRun.signInToMain().get();
        setUpTerminal(main);
        PopupWindow checkout = checkout(main);
        ((EditText) checkout.getContentView().findViewById(R.id.et_pay_fee)).setText("1.20");
        payOnTerminal(checkout, 0);
        AppRun.idleUntil(terminal::waitingForCustomer);
        terminal.customerPays();
        YeahPayTerminal.Sale card = terminal.sale(terminal.lastSaleId());
        AppRun.idleUntil(() -> text(checkout.getContentView(), R.id.yishou_tv).endsWith("1.20"));
        payOnTerminal(checkout, 1);
        // Comparing object references tells the new scan sale apart from the card sale.
        AppRun.idleUntil(() -> terminal.waitingForCustomer() && terminal.sale(terminal.lastSaleId()) != card);
        terminal.customerPays();
        YeahPayTerminal.Sale scan = terminal.sale(terminal.lastSaleId());
        awaitPaid();

        // The order's payments: the card line, under its own name, refunds the card sale alone.
        View history = OrdersTest.open(main, R.id.lishizhangdan_btn);
        // Opens the payments of the first order row; the card line is the first of two payments.
        AppRun.rows(history, R.id.order_rv, 4).get(0).findViewById(R.id.zhifuxinxi_btn).performClick();
        View cardLine = AppRun.rows(latestPopup().getContentView(), R.id.payment_rv, 2).get(0);
        // The card line is named with brand and masked number, and its refund refunds only the
        // card sale: 1.20, with the scan sale untouched.
        assertEquals("YeahPay · VISA · ****1234", text(cardLine, R.id.zhifuleixing_tv));
        cardLine.findViewById(R.id.tuikuan_btn).performClick();
        refundPassword("123456");
        AppRun.idleUntil(() -> main.getString(R.string.Refund_successful).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(new BigDecimal("1.20"), card.refunded);
        assertEquals(BigDecimal.ZERO, scan.refunded);

        // The row-level refund then refunds only the scan sale's 2.10, and the card sale stays at
        // 1.20.
        refundFromHistory(main, main.getString(R.string.yeahpay_btn_refund));
        refundPassword("123456");
        AppRun.idleUntil(() -> new BigDecimal("2.10").equals(scan.refunded));
        assertEquals(new BigDecimal("1.20"), card.refunded);
    }

    @Test
    public void cloudRefundOfAPaidQrOrderGoesBackAsAScanRefund() {
        MainActivity main = AppRun.signInToMain().get();
        PopupWindow checkout = checkout(main);
        ViewGroup host = (ViewGroup) checkout.getContentView().getParent();
        checkout.getContentView().findViewById(R.id.yeahpay_cloud_qr_btn).performClick();
        qrWay(host.findViewById(R.id.qr_pick_root), "GrabPay").performClick();
        AppRun.idleUntil(() -> backend.yeahPayCloud.waitingOrderId() != null);
        String paid = backend.yeahPayCloud.waitingOrderId();
        backend.yeahPayCloud.customerPays();
        awaitPaid();

        refundFromHistory(main, main.getString(R.string.yeahpay_cloud_btn_refund));
        // A wrong password gives the password-error toast and records no refund on the backend
        // payment.
        refundPassword("654321");
        assertEquals(main.getString(R.string.Password_error), ShadowToast.getTextOfLatestToast());
        assertTrue(backend.yeahPayCloud.payment(paid).refunds.isEmpty());
        refundPassword("123456");
        AppRun.idleUntil(() -> main.getString(R.string.Refund_successful).equals(ShadowToast.getTextOfLatestToast()));
        // The correct password refunds the full 3.30, stored under "R" plus the paid order id.
        assertEquals(new BigDecimal("3.30"), backend.yeahPayCloud.payment(paid).refunds.get("R" + paid));
    }

    @Test
    public void aHeartbeatStartWithoutItsEndDoesNotHoldUpTheFrameAfterIt() {
        // Two extra bytes, 0xBB and 0x5A, are put before a valid encoded frame. The parser has to
        // skip them and return exactly one event with the original JSON body.
        byte[] frame = YeahPayProtocol.encodeFrame("{\"code\":\"0\"}");
        byte[] noisy = new byte[frame.length + 2];
        noisy[0] = (byte) 0xBB;
        noisy[1] = 0x5A;
        System.arraycopy(frame, 0, noisy, 2, frame.length);
        java.util.List<YeahPayProtocol.RxEvent> events = new YeahPayProtocol.FrameParser().feed(noisy);
        assertEquals(1, events.size());
        assertEquals("{\"code\":\"0\"}", events.get(0).jsonBody);
    }

    @Test
    public void aCloudSaleWhoseReplyHasSuccessAndANullPayStatusIsPaid() throws Exception {
        // A throwaway HTTP server on a free loopback port. The consume path answers success with a
        // null pay_status, and every other path answers failure. So a successful result can only
        // come from the consume reply.
        HttpServer cloud = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cloud.createContext("/", exchange -> {
            byte[] reply = (exchange.getRequestURI().getPath().endsWith("/consume")
                    ? "{\"code\":1,\"data\":{\"success\":true,\"pay_status\":null}}"
                    : "{\"code\":1,\"data\":{\"success\":false,\"pay_status\":\"false\"}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        cloud.start();
        // POS_URL is static, so the client's requests go to this server; the shop data gives it
        // shop S001.
        POSApiSerview.POS_URL = "http://127.0.0.1:" + cloud.getAddress().getPort() + "/";
        UserUtils.getInstance().setShopDataBean(RuntimeEnvironment.getApplication(),
                new Gson().fromJson("{\"data\":[{\"shopuid\":\"S001\"}]}", ShopDataBean.class));
        YeahPayCloudClient.Result result = YeahPayCloudClient.cardConsumeAndWait("1.00", "C1");
        // The server is stopped before the assertion, and result.message is shown if the sale is
        // not a success.
        cloud.stop(0);
        assertTrue(result.message, result.success);
    }

    @Test
    public void mockModeApprovesWithoutATerminalButStillNeedsTheMid() {
        MainActivity main = AppRun.signInToMain().get();
        View settings = yeahPaySettings(main);
        // Ticking mock mode is stored in UserUtils, and no terminal is plugged in for this test.
        settings.findViewById(R.id.cb_yeahpay_mock).performClick();
        settings.findViewById(R.id.btn_close).performClick();
        assertTrue(UserUtils.getInstance().isYeahPayMockMode());
        PopupWindow checkout = checkout(main);
        // Even in mock mode, a sale without a MID fails with the MID-not-configured message.
        View wait = payOnTerminal(checkout, 0);
        AppRun.idleUntil(() -> wait.findViewById(R.id.gateway_wait_status_tv).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.yeahpay_payment_failed_fmt, "YeahPay merchant ID (mid) not configured"),
                text(wait, R.id.gateway_wait_status_tv));
        wait.findViewById(R.id.gateway_wait_close_btn).performClick();

        settings = yeahPaySettings(main);
        ((EditText) settings.findViewById(R.id.et_yeahpay_mid)).setText(MID);
        settings.findViewById(R.id.btn_close).performClick();
        // Once the MID is set, the same open checkout pays without a terminal and reaches the paid
        // image.
        payOnTerminal(checkout, 0);
        awaitPaid();
    }
}
