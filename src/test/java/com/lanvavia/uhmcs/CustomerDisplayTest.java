/*
 * Robolectric tests that take a checkout through a PayNow payment while a second display is
 * registered, then read what the customer display shows and play the customer's phone. A test adds
 * the display with ShadowDisplayManager before signing in, fills the cart and opens the checkout
 * with checkoutOfCart, submits the payment with payWithPayNow, and then finds the MyPresentation
 * dialog that is showing. scanQr decodes the QR bitmap with ZXing into a page URL, phoneOpens
 * posts a form to that page, and gatewayQuery asks shop/pay/query about the same order. Delayed
 * work such as status polls only moves forward through runUntil, which advances the main looper's
 * clock between checks.
 */
package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanvavia.uhmcs.activity.MainActivity;
import com.lanvavia.uhmcs.http.BackendReachability;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.utils.UserUtils;
import com.lanvavia.uhmcs.view.MyPresentation;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** The customer display: banners, and the gateway (QR) payment that the checkout starts on it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class CustomerDisplayTest extends AppRun {

    /** Display.TYPE_EXTERNAL (hidden in the SDK): a display of this type is a presentation display. */
    private static final int EXTERNAL_DISPLAY = 2;

    /** The customer display showing on the second screen. */
    private static MyPresentation customerDisplay() {
        // Walks every dialog Robolectric recorded as shown and takes the first MyPresentation that
        // is still showing, so a presentation that was shown and later dismissed is skipped.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MyPresentation && dialog.isShowing()) {
                return (MyPresentation) dialog;
            }
        }
        // Reached when no display was added or the app has not shown its presentation, so the test
        // without a second screen never calls this.
        throw new AssertionError("no customer display");
    }

    /** Like AppRun.idleUntil, letting the main looper's clock run so delayed steps (polls) happen. */
    private static void runUntil(BooleanSupplier condition) {
        AppRun.idleUntil(() -> {
            // Each check first advances the main looper's clock by 250 ms, so a task posted with a
            // 1 s delay has run by the fourth check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return condition.getAsBoolean();
        });
    }

    /** Scans two colas and a bag of chips (S$8.30) into the cart and opens the checkout. */
    private static View checkoutOfCart(MainActivity main) {
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        // The product grid must hold more than one item before scanning starts, which the test
        // takes as the sign that the catalogue has loaded.
        AppRun.idleUntil(() -> grid.getAdapter().getItemCount() > 1);
        // The first code is scanned twice and the second once, so the cart holds two lines; the
        // display later lists 2 rows in order_rv and shows 3 in yingfu_tv.
        for (String code : new String[]{"8880001", "8880001", "8880032"}) {
            scan(main, code);
        }
        main.findViewById(R.id.checkout_btn).performClick();
        View checkout = latestPopup().getContentView();
        // The checkout popup adds its payment-method buttons after it opens, and PayNow is found
        // by its tag, so this wait keeps the next click from landing before the button exists.
        AppRun.idleUntil(() -> checkout.findViewWithTag("paynow") != null);
        return checkout;
    }

    /** Pays the whole order with PayNow; returns the wait popup. */
    private static PopupWindow payWithPayNow(View checkout) {
        // A gateway payment needs the backend: wait until the app has seen it answer.
        AppRun.idleUntil(BackendReachability.getInstance()::isReachable);
        checkout.findViewWithTag("paynow").performClick();
        ((EditText) checkout.findViewById(R.id.et_pay_fee)).setText("8.30");
        // The typed amount equals the whole S$8.30 total, so the entire order goes to the gateway
        // as one payment.
        checkout.findViewById(R.id.pay_submit).performClick();
        // Submitting opens the gateway wait popup, which is the newest popup right after the
        // click.
        return latestPopup();
    }

    /** What the customer's phone reads from the QR on the display. */
    private static String scanQr(MyPresentation display) {
        // Assumes the QR view holds a BitmapDrawable; its pixels are read back as ARGB ints, row
        // by row with a stride equal to the width, the layout RGBLuminanceSource expects.
        Bitmap qr = ((BitmapDrawable) ((ImageView) display.findViewById(R.id.payment_qr_iv)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        try {
            // HybridBinarizer turns the luminance into black and white before QRCodeReader decodes
            // it; any decode failure, such as a missing or unreadable code, becomes an
            // AssertionError that carries the cause.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The customer's phone opens the QR's page and pays (or is declined); returns the page's reply. */
    private static String phoneOpens(String url, String form) throws Exception {
        // The form goes out as the body of a POST with no content type set, and an empty form
        // still sends a POST; a reply status of 400 or above makes getInputStream throw, which
        // fails the test.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The gateway's answer to the app's query (shop/pay/query, with the cashier's token) for the QR's order. */
    private static String gatewayQuery(String page) {
        try {
            // The order number is the last path segment of the QR page, so a page ending in /GW123
            // gives GW123; the token and shop id come from the signed-in user, so this only works
            // after sign-in.
            return OkHttpUtil.postForm(backend.url() + "shop/pay/query",
                    Map.of("token", UserUtils.getInstance().getLoginBase().getData().getUserinfo().getToken()),
                    Map.of("shop_id", UserUtils.getInstance().getCurrentShopUid(), "out_trade_no", page.substring(page.lastIndexOf('/') + 1)));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void mainScreenShowsTheShopsBannersOnTheCustomerDisplay() {
        // The second display is registered before signing in, so it already exists when the app's
        // main screen starts.
        ShadowDisplayManager.addDisplay("w1024dp-h600dp", EXTERNAL_DISPLAY);
        AppRun.signInToMain();
        MyPresentation display = customerDisplay();
        ViewFlipper banners = display.findViewById(R.id.convenientBanner);
        // Two banner children with a drawable on the first mean the banner images have loaded;
        // with no payment running, the payment and outcome panels stay hidden.
        AppRun.idleUntil(() -> banners.getChildCount() == 2
                && ((ImageView) banners.getChildAt(0)).getDrawable() != null);
        assertEquals(View.VISIBLE, banners.getVisibility());
        assertEquals(View.GONE, display.findViewById(R.id.payment_panel).getVisibility());
        assertEquals(View.GONE, display.findViewById(R.id.outcome_panel).getVisibility());
    }

    @Test
    public void customerScansTheQrAndPaysAndTheOrderCompletes() throws Exception {
        ShadowDisplayManager.addDisplay("w1024dp-h600dp", EXTERNAL_DISPLAY);
        MainActivity main = AppRun.signInToMain().get();
        PopupWindow wait = payWithPayNow(checkoutOfCart(main));
        assertEquals("S$8.30", text(wait.getContentView(), R.id.gateway_wait_amount_tv));
        MyPresentation display = customerDisplay();
        View payment = display.findViewById(R.id.payment_panel);
        // The payment panel appears only after delayed work, so this waits with runUntil, which
        // lets the clock run.
        runUntil(() -> payment.getVisibility() == View.VISIBLE);
        assertEquals("PayNow", text(payment, R.id.payment_method_tv));
        assertEquals("S$8.30", text(payment, R.id.payment_amount_tv));
        assertEquals("3", text(payment, R.id.yingfu_tv));
        assertEquals(2, ((RecyclerView) display.findViewById(R.id.order_rv)).getAdapter().getItemCount());

        String page = scanQr(display);
        // The QR holds a page on the test backend under pay/GW, so the phone's request reaches the
        // same server the app talks to.
        assertTrue(page, page.startsWith(backend.url() + "pay/GW"));
        // An empty form pays; the declined case later sends a status and a message instead.
        phoneOpens(page, "");
        // The app learns of the payment through its own polling, so the clock runs until the cart
        // is emptied, and by then the wait popup has closed and the display shows its thank-you
        // outcome.
        runUntil(() -> main.cartList.isEmpty());
        assertFalse(wait.isShowing());
        assertEquals("Thank you!", text(display.findViewById(R.id.outcome_panel), R.id.outcome_title_tv));
        // The outcome panel is temporary: after a delay the display goes back to its banners.
        runUntil(() -> display.findViewById(R.id.convenientBanner).getVisibility() == View.VISIBLE);
    }

    @Test
    public void cashierCancelKeepsTheCartAndADeclinedPaymentShowsWhy() throws Exception {
        ShadowDisplayManager.addDisplay("w1024dp-h600dp", EXTERNAL_DISPLAY);
        MainActivity main = AppRun.signInToMain().get();
        View checkout = checkoutOfCart(main);
        PopupWindow wait = payWithPayNow(checkout);
        MyPresentation display = customerDisplay();
        View payment = display.findViewById(R.id.payment_panel);
        View outcome = display.findViewById(R.id.outcome_panel);
        runUntil(() -> payment.getVisibility() == View.VISIBLE);
        String cancelledPage = scanQr(display);
        // A status query is still on its way when the cashier cancels; its late reply says that order was paid.
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // A second HTTP server on a free loopback port answers the query path. It counts down
        // asked when a query arrives and then holds its reply until release opens, so a query
        // stays in flight while the cashier cancels.
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/shop/pay/query", exchange -> {
            asked.countDown();
            // The held reply says the cancelled order was paid, naming that order's number taken
            // from its QR page.
            byte[] reply = ("{\"code\":1,\"data\":{\"paid\":true,\"transaction_id\":\"TX1\",\"out_trade_no\":\""
                    + cancelledPage.substring(cancelledPage.lastIndexOf('/') + 1) + "\"}}").getBytes(StandardCharsets.UTF_8);
            try {
                release.await();
            } catch (InterruptedException e) {
                // The interruption is rewrapped because a handler may only throw IOException.
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        gateway.start();
        // POS_URL points at this server only until one query has arrived; it is restored at once,
        // so every later request, the cancel included, goes to the test backend while the held
        // query still waits.
        POSApiSerview.POS_URL = "http://127.0.0.1:" + gateway.getAddress().getPort() + "/";
        runUntil(() -> asked.getCount() == 0);
        POSApiSerview.POS_URL = backend.url();
        // The cashier cancels while that query is unanswered, which closes the wait popup and puts
        // the cancelled outcome on the display.
        wait.getContentView().findViewById(R.id.gateway_wait_cancel_btn).performClick();
        assertFalse(wait.isShowing());
        assertEquals("Payment cancelled", text(outcome, R.id.outcome_title_tv));
        // shop/pay/cancel reached the gateway (its query reads the order without paying it): the phone can no longer pay.
        runUntil(() -> gatewayQuery(cancelledPage).contains("\"cancelled\":true"));
        assertTrue(phoneOpens(cancelledPage, "").contains("cancelled"));
        // A cancel keeps both cart lines.
        assertEquals(2, main.cartList.size());

        // The checkout popup is still open, so the same view can start a second payment.
        assertTrue(checkout.isAttachedToWindow());
        PopupWindow declined = payWithPayNow(checkout);
        // Waits for a new QR, so the new order differs from the cancelled one named in the held
        // reply.
        runUntil(() -> payment.getVisibility() == View.VISIBLE && !scanQr(display).equals(cancelledPage));
        // The cancelled order's late reply does not settle the new payment.
        release.countDown();
        // awaitAppWork gives the app time to handle the released reply; the wait popup staying
        // open then shows that a paid reply for another order is ignored.
        AppRun.awaitAppWork();
        // Stops the server without delay because it is not used again.
        gateway.stop(0);
        assertTrue(declined.isShowing());
        // This time the phone declines, and the form's status and message fields give the reason
        // the wait popup and the display then show.
        phoneOpens(scanQr(display), "status=failed&message=Insufficient balance");
        TextView status = declined.getContentView().findViewById(R.id.gateway_wait_status_tv);
        runUntil(() -> status.getVisibility() == View.VISIBLE);
        assertEquals("Insufficient balance", status.getText().toString());
        assertEquals("Payment failed", text(outcome, R.id.outcome_title_tv));
        // A declined payment also leaves the cart untouched.
        assertEquals(2, main.cartList.size());
    }

    @Test
    public void withoutASecondDisplayTheCheckoutSaysSo() {
        // No display is added here, so the app has nowhere to show the QR; it reports this in the
        // wait popup's status line and keeps the cart.
        MainActivity main = AppRun.signInToMain().get();
        TextView status = payWithPayNow(checkoutOfCart(main)).getContentView().findViewById(R.id.gateway_wait_status_tv);
        runUntil(() -> status.getVisibility() == View.VISIBLE);
        assertEquals("Secondary display not connected", status.getText().toString());
        assertEquals(2, main.cartList.size());
    }
}
