/*
 * Runs the main screen's checkout end to end against a PosBackend started fresh for each test and
 * a PrinterStandIn shared by the class. Tests build a cart with mainWithCart and add, open the
 * checkout popup with checkout, take payment legs with pay and wait for the paid view with
 * awaitPaid. They then read the result back from the backend with post, serverOrder and payments.
 * Pointing POSApiSerview.POS_URL at the closed address in down makes the app go offline and queue
 * orders in OfflineOrderQueue, which uploads them once the URL answers again. App work is drained
 * before each backend stops.
 */
package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvavia.uhmcs.activity.MainActivity;
import com.lanvavia.uhmcs.bean.CheckoutBean;
import com.lanvavia.uhmcs.bean.OfflineOrderRecord;
import com.lanvavia.uhmcs.http.BackendReachability;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.OfflineOrderQueue;
import com.lanvavia.uhmcs.utils.UserUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import standin.PosBackend;
import standin.PrinterStandIn;

/** The checkout from the main screen's cart: legs, vouchers, change, force print and the offline queue. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class CheckoutTest {

    /**
     * URL of a PosBackend that was started and at once stopped, so nothing listens there; tests
     * point the app at it to take the backend down.
     */
    private static String down;
    private static PrinterStandIn printer;
    /** Each test sells from the seed's stock. */
    private PosBackend backend;

    @BeforeClass
    public static void startPrinter() throws Exception {
        PosBackend stopped = PosBackend.start(0);
        down = stopped.url();
        stopped.stop();
        printer = PrinterStandIn.start(0);
    }

    @AfterClass
    public static void stopPrinter() throws Exception {
        printer.stop();
    }

    @Before
    public void startBackend() throws Exception {
        // A new backend per test, so stock and orders start from the seed each time.
        backend = AppRun.startBackend();
    }

    @After
    public void stopBackend() {
        // Outstanding app requests finish first, so none reach a backend that is being stopped.
        AppRun.awaitAppWork();
        backend.stop();
    }

    /** Signs in, waits for the goods grid and taps the named goods into the cart. */
    private static MainActivity mainWithCart(String... titles) {
        MainActivity main = AppRun.signInToMain().get();
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        // Both counts must reach seven: the adapter's items come from the backend, and add only
        // finds titles among children already laid out.
        AppRun.idleUntil(() -> grid.getAdapter().getItemCount() == 7 && grid.getChildCount() == 7);
        return add(main, titles);
    }

    private static MainActivity add(MainActivity main, String... titles) {
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        for (String title : titles) {
            // Every matching child is tapped once for each time its title appears in titles, so
            // repeating a title puts that goods in the cart again. A title not on screen is
            // skipped without error.
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (title.contentEquals(text(grid.getChildAt(i), R.id.title))) {
                    grid.getChildAt(i).performClick();
                }
            }
        }
        return main;
    }

    /** Opens the checkout and waits for the shop's methods. */
    private static View checkout(MainActivity main) {
        main.findViewById(R.id.checkout_btn).performClick();
        // The checkout is the latest popup window, and three rows in offline_custom_pay_rows mean
        // its methods have arrived.
        View view = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        AppRun.idleUntil(() -> ((LinearLayout) view.findViewById(R.id.offline_custom_pay_rows)).getChildCount() == 3);
        return view;
    }

    private static void pay(View checkout, String method, String amount) {
        // Picks the method by its view tag, types the amount and submits; an empty amount is
        // submitted as it is.
        checkout.findViewWithTag(method).performClick();
        ((EditText) checkout.findViewById(R.id.et_pay_fee)).setText(amount);
        checkout.findViewById(R.id.pay_submit).performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits until the paid image shows, that is, the order went through. */
    private static void awaitPaid() {
        AppRun.idleUntil(() -> {
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup.isShowing() && popup.getContentView().findViewById(R.id.have_paid_view) != null;
        });
    }

    private String post(String path, String body, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", type);
        // Requests carry the token of the signed-in user, so post only works after signInToMain.
        c.setRequestProperty("token", UserUtils.getInstance().getLoginBase().getData().getUserinfo().getToken());
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // HttpURLConnection throws an IOException here for an error status, which fails the test.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The stand-in's order of today whose first goods line is count of the given goods, as Supermarket/orderList gives it. */
    private JsonObject serverOrder(String firstItem, int count) throws Exception {
        // Only today's orders, page 1, are asked for.
        String today = LocalDate.now().toString();
        JsonArray orders = JsonParser.parseString(post("Supermarket/orderList", "shop_id=S001&starttime=" + today
                + "&endtime=" + today + "&page=1&strip=50", "application/x-www-form-urlencoded"))
                .getAsJsonObject().getAsJsonObject("data").getAsJsonArray("data");
        for (int i = 0; i < orders.size(); i++) {
            JsonObject order = orders.get(i).getAsJsonObject();
            JsonObject item = order.getAsJsonArray("order_item").get(0).getAsJsonObject();
            // An order is matched by its first goods line only, by title and count. The method
            // returns null when no order of today fits, and the offline test relies on that.
            if (item.get("title").getAsString().equals(firstItem) && item.get("goods_num").getAsInt() == count) {
                return order;
            }
        }
        return null;
    }

    private static String payments(JsonObject order) {
        StringBuilder sb = new StringBuilder();
        for (com.google.gson.JsonElement e : order.getAsJsonArray("paymentlog")) {
            JsonObject p = e.getAsJsonObject();
            // Each payment log entry becomes "type applied/face/change;", for example "cash
            // 9.80/20.00/10.20;" for 9.80 paid with a 20.
            sb.append(p.get("pay_type").getAsString()).append(' ').append(p.get("applied_fee").getAsString()).append('/')
                    .append(p.get("face_amount").getAsString()).append('/').append(p.get("change_amount").getAsString()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void twoLinesPaidInCashGiveChangeAndTheOrderReachesTheBackend() throws Exception {
        MainActivity main = mainWithCart("Cola 330ml", "Cola 330ml", "Fresh Milk 1L");
        View checkout = checkout(main);
        // A cart of two colas at 2.50 and a milk at 4.80 makes 9.80 due.
        assertEquals("S$9.80", text(checkout, R.id.yingshou_tv));

        // An empty amount is refused with a toast, and nothing is recorded as paid.
        pay(checkout, "cash", "");
        assertEquals("The amount must be greater than 0", ShadowToast.getTextOfLatestToast());
        assertEquals("S$0.00", text(checkout, R.id.yishou_tv));

        // 20 against 9.80 leaves 10.20 change, and once paid the main screen's total goes back to
        // 0.00.
        pay(checkout, "cash", "20");
        assertEquals("Change S$10.20", ShadowToast.getTextOfLatestToast());
        awaitPaid();
        assertEquals("S$0.00", text(main.getWindow().getDecorView(), R.id.tv_zongjia));

        JsonObject order = serverOrder("Cola 330ml", 2);
        assertEquals("9.80", order.get("pay_fee").getAsString());
        assertEquals(2, order.get("order_status").getAsInt());
        assertEquals(2, order.getAsJsonArray("order_item").size());
        assertEquals("cash 9.80/20.00/10.20;", payments(order));
        // The backend's stock for goods_sn 8880001 must read 22 after this sale.
        String stock = post("Supermarket/getGrouponGoods1", "shop_id=S001&goods_sn=8880001", "application/x-www-form-urlencoded");
        assertTrue(stock, stock.contains("\"stock\":22"));
    }

    @Test
    public void anUnderpaidVoucherLeavesABalanceThatCashPays() throws Exception {
        MainActivity main = mainWithCart("Fresh Milk 1L", "Fresh Milk 1L");
        View checkout = checkout(main);
        checkout.findViewWithTag("mall_voucher").performClick();
        // Submitting a voucher leg before choosing a denomination is refused.
        checkout.findViewById(R.id.pay_submit).performClick();
        assertEquals("Choose the voucher amounts", ShadowToast.getTextOfLatestToast());
        LinearLayout denominations = checkout.findViewById(R.id.quick_amount_row);
        assertEquals("5.00 10.00 20.00 50.00", text(denominations.getChildAt(0), R.id.denom_amount) + " "
                + text(denominations.getChildAt(1), R.id.denom_amount) + " " + text(denominations.getChildAt(2), R.id.denom_amount)
                + " " + text(denominations.getChildAt(3), R.id.denom_amount));
        // Taking the 5.00 denomination against 2 × 4.80 = 9.60 due leaves 4.60 to pay.
        denominations.getChildAt(0).performClick();
        checkout.findViewById(R.id.pay_submit).performClick();
        assertEquals("S$5.00", text(checkout, R.id.yishou_tv));
        assertEquals("S$4.60", text(checkout, R.id.daizhifu_tv));

        checkout.findViewById(R.id.checkout_paid_column).performClick();
        View legs = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        RecyclerView rows = legs.findViewById(R.id.payment_legs_rv);
        // The legs list is measured and laid out by hand at 500 by 500, so its RecyclerView
        // creates the row views read below.
        rows.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 500, 500);
        assertEquals(1, rows.getChildCount());
        assertEquals("Mall voucher S$5.00", text(rows.getChildAt(0), R.id.leg_name_tv) + " " + text(rows.getChildAt(0), R.id.leg_amount_tv));
        legs.findViewById(R.id.payment_legs_close).performClick();

        // 5 in cash against the 4.60 balance gives 0.40 change, and the order keeps both legs in
        // the order they were paid.
        pay(checkout, "cash", "5");
        awaitPaid();
        JsonObject order = serverOrder("Fresh Milk 1L", 2);
        assertEquals("9.60", order.get("pay_fee").getAsString());
        assertEquals("mall_voucher,cash", order.get("pay_type").getAsString());
        assertEquals("mall_voucher 5.00/5.00/0.00;cash 4.60/5.00/0.40;", payments(order));
    }

    @Test
    public void forcePrintOfAMethodPrintsItsReceiptsWithAutomaticPrintingOff() {
        MainActivity main = mainWithCart("Cola 330ml");
        PrinterRun.useLanPrinter(main, R.id.zhangdandayingji_btn, printer.port());
        View template = PrinterRun.openMore(main, R.id.xiaopiaoyangshi_btn);
        // Clicking the checkbox turns automatic printing at checkout off, and the save is then
        // confirmed in the dialog.
        template.findViewById(R.id.cb_auto_print_checkout).performClick();
        template.findViewById(R.id.btn_save).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        View checkout = checkout(main);
        checkout.findViewById(R.id.pay_config_btn).performClick();
        View config = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        RecyclerView rows = config.findViewById(R.id.pay_config_rv);
        // Laid out by hand at 500 by 800 so the rows exist; the first row must be Cash before its
        // force print is switched on.
        rows.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 500, 800);
        assertEquals("Cash", text(rows.getChildAt(0), R.id.pay_config_name));
        rows.getChildAt(0).findViewById(R.id.pay_config_force_print).performClick();
        config.findViewById(R.id.pay_config_close).performClick();

        // With automatic printing off, only methods marked force print produce a receipt. A bank
        // transfer payment adds no job even after three seconds of main-looper time, while the
        // following cash payment adds exactly one.
        int jobs = printer.jobs().size();
        pay(checkout, "custom_bank_transfer", "2.50");
        awaitPaid();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(jobs, printer.jobs().size());

        add(main, "Cola 330ml");
        // The cart is refilled because the previous payment emptied it, and a new checkout is
        // opened for it.
        pay(checkout(main), "cash", "5");
        AppRun.idleUntil(() -> printer.jobs().size() == jobs + 1);
        String receipt = PrinterStandIn.receiptText(printer.jobs().get(jobs));
        assertTrue(receipt, receipt.contains("Cola 330ml") && receipt.contains("5.00"));
    }

    @Test
    public void ordersTakenWithTheBackendDownWaitAndUploadWhenItIsBack() throws Exception {
        MainActivity main = mainWithCart("Cola 330ml");
        // The checkout is opened and closed once while the backend answers; the later opening,
        // against the closed address, must still show three method rows.
        checkout(main).findViewById(R.id.close_btn).performClick();
        POSApiSerview.POS_URL = down;
        View checkout = checkout(main);
        // The app learns that the backend is down from the checkout's own request for the methods.
        AppRun.idleUntil(() -> !BackendReachability.getInstance().isReachable());
        // PayNow is refused while the backend is unreachable. Cash is accepted, and the order
        // waits in the queue, counted in footer_pending_label_tv.
        pay(checkout, "paynow", "2.50");
        assertEquals("The server is unreachable: only cash, voucher and custom payments can be taken now",
                ShadowToast.getTextOfLatestToast());
        pay(checkout, "cash", "2.50");
        awaitPaid();
        TextView pending = main.findViewById(R.id.footer_pending_label_tv);
        AppRun.idleUntil(() -> "Orders to upload: 1".contentEquals(pending.getText()));

        POSApiSerview.POS_URL = backend.url();
        // Thirty seconds of main-looper time give the queue a chance to retry by itself, and the
        // label hides once nothing waits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppRun.idleUntil(() -> pending.getVisibility() == View.GONE);
        assertEquals("cash 2.50/2.50/0.00;", payments(serverOrder("Cola 330ml", 1)));

        // Two more orders wait: the backend then gets the first by another way and runs short of the second's goods.
        POSApiSerview.POS_URL = down;
        // Two colas paid with 10 (5.00 due, 5.00 change) and three milks paid with a 20 voucher
        // both wait in the queue.
        add(main, "Cola 330ml", "Cola 330ml");
        pay(checkout(main), "cash", "10");
        awaitPaid();
        add(main, "Fresh Milk 1L", "Fresh Milk 1L", "Fresh Milk 1L");
        pay(checkout(main), "mall_voucher", "20");
        awaitPaid();
        AppRun.idleUntil(() -> "Orders to upload: 2".contentEquals(pending.getText()));
        POSApiSerview.POS_URL = backend.url();
        // The queued cash order is sent straight to addOrderzh from its stored payload, and the
        // milk stock is cut to 2. The upload then finds the cola order already present and three
        // milks more than the stock.
        for (OfflineOrderRecord row : LitePal.where("payType = ?", "cash").find(OfflineOrderRecord.class)) {
            post("Supermarket/addOrderzh", row.getPayloadJson(), "application/json");
        }
        post("supermarket/saveCatalogProduct", "shop_id=S001&id=106&title=Fresh+Milk+1L&price=4.80&stock=2",
                "application/x-www-form-urlencoded");

        // Tapping the label uploads now. The cola order is no longer counted as waiting, while the
        // milk order is refused and stays counted on the label. The backend holds the cola order
        // with its original legs, and no milk order of three exists.
        pending.performClick();
        AppRun.idleUntil(() -> "Upload finished, 0 orders still waiting, 1 refused".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Orders to upload: 1", pending.getText().toString());
        assertEquals("cash 5.00/10.00/5.00;", payments(serverOrder("Cola 330ml", 2)));
        assertEquals(null, serverOrder("Fresh Milk 1L", 3));
    }

    @Test
    public void syncsAskedForDuringASyncAreAllAnsweredAndAnOrderQueuedAgainMidUploadKeepsItsNewData() throws Exception {
        // Signs in and drains app work first, so no earlier sync is running when the held server
        // takes over.
        AppRun.signInToMain();
        AppRun.awaitAppWork();
        // A backend that holds the order list and then the upload until the test lets each go, and answers 503.
        CountDownLatch listed = new CountDownLatch(1);
        CountDownLatch uploaded = new CountDownLatch(1);
        // Each request blocks its server thread on a latch, orderList on listed and every other
        // path on uploaded, and then gets 503 with no body.
        HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        held.createContext("/", exchange -> {
            try {
                (exchange.getRequestURI().getPath().endsWith("orderList") ? listed : uploaded).await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        held.start();
        POSApiSerview.POS_URL = "http://127.0.0.1:" + held.getAddress().getPort() + "/";
        OfflineOrderQueue queue = OfflineOrderQueue.getInstance();
        List<String> answered = new ArrayList<>();
        // The first request starts a sync that blocks on the order list. The order enqueued and
        // the two further requests all arrive while that sync is busy.
        queue.reconcileAndSyncNow(() -> answered.add("first"));
        CheckoutBean order = new CheckoutBean();
        order.setPay_type("cash");
        order.setOrder_sn("POSL-AGAIN");
        order.setPay_fee("1.00");
        queue.enqueue(order);
        queue.reconcileAndSyncNow(() -> answered.add("second"));
        queue.reconcileAndSyncNow(() -> answered.add("third"));
        listed.countDown();
        // After the list is released, the test waits for POSL-AGAIN's row to reach status 1. It
        // then enqueues the same order again with pay_fee 2.00 before the held upload is released.
        AppRun.idleUntil(() -> LitePal.where("orderSn = ? AND status = ?", "POSL-AGAIN", "1").count(OfflineOrderRecord.class) == 1);
        order.setPay_fee("2.00");
        queue.enqueue(order);
        uploaded.countDown();
        // Every caller's callback must run, including the two that asked during the busy sync. The
        // stored payload must carry the newer 2.00, not the data the in-flight upload held.
        AppRun.idleUntil(() -> answered.size() == 3);
        String payload = LitePal.where("orderSn = ?", "POSL-AGAIN").findFirst(OfflineOrderRecord.class).getPayloadJson();
        assertTrue(payload, payload.contains("\"pay_fee\":\"2.00\""));
        // The requests that came while busy run their own syncs before the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The held server is stopped only after that work drains.
        AppRun.awaitAppWork();
        held.stop(0);
    }
}
