/*
 * Drives the main screen through sign-in, cart, cash checkout and printing under Robolectric, and
 * checks what two PrinterStandIn printers receive. payInCash is the shared path: it fills the
 * cart, pays in cash and returns the one receipt job that payment added. Each test first points
 * the app's receipt printer, and for stickers its label printer, at a PrinterStandIn port with
 * PrinterRun.useLanPrinter. The printers start once per class and keep their jobs across tests, so
 * every count is taken relative to the jobs already there.
 */
package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvavia.uhmcs.activity.MainActivity;
import com.lanvavia.uhmcs.utils.ReceiptConfigUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;
import java.util.regex.Pattern;

import standin.PrinterStandIn;

/** Receipts and cup stickers of orders paid at the main screen's checkout. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class CheckoutPrintingTest extends AppRun {

    /**
     * Shared by every test; port 0 lets each printer take a free port, which port() reads back.
     */
    private static PrinterStandIn receipts;
    private static PrinterStandIn labels;

    @BeforeClass
    public static void startPrinters() throws Exception {
        receipts = PrinterStandIn.start(0);
        labels = PrinterStandIn.start(0);
    }

    @AfterClass
    public static void stopPrinters() throws Exception {
        receipts.stop();
        labels.stop();
    }

    /** Taps the named goods into the cart, pays in cash and returns the receipt the printer got. */
    private static String payInCash(MainActivity main, String amount, String... titles) {
        // The grid must show all seven goods before pick can find a title among its children.
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        AppRun.idleUntil(() -> grid.getChildCount() == 7);
        for (String title : titles) {
            pick(main, title);
        }
        main.findViewById(R.id.checkout_btn).performClick();
        View checkout = latestPopup().getContentView();
        // Three rows in offline_custom_pay_rows mean the checkout has its methods, including the
        // cash one tapped below.
        AppRun.idleUntil(() -> ((LinearLayout) checkout.findViewById(R.id.offline_custom_pay_rows)).getChildCount() == 3);
        // Jobs already printed, by this or earlier tests, are counted first, so the new receipt is
        // the job at that index.
        int jobs = receipts.jobs().size();
        checkout.findViewWithTag("cash").performClick();
        ((EditText) checkout.findViewById(R.id.et_pay_fee)).setText(amount);
        checkout.findViewById(R.id.pay_submit).performClick();
        AppRun.idleUntil(() -> receipts.jobs().size() == jobs + 1);
        return PrinterStandIn.receiptText(receipts.jobs().get(jobs));
    }

    @Test
    public void receiptHoldsTheShopTheLinesAndTheShopsInclusiveGst() {
        MainActivity main = AppRun.signInToMain().get();
        PrinterRun.useLanPrinter(main, R.id.zhangdandayingji_btn, receipts.port());
        // Two colas at 2.50 and one milk at 4.80 make 9.80, and 10 tendered leaves 0.20 change.
        // The 9% GST is inside the price: 9.80 × 9 / 109 = 0.809, printed as 0.81, while the total
        // stays 9.80.
        String receipt = payInCash(main, "10", "Cola 330ml", "Cola 330ml", "Fresh Milk 1L");
        for (String line : new String[]{"Orchard Mini Mart\n1 Orchard Road, Singapore\n", "Cashier: Alice Tan\n",
                "Cola 330ml +2 +2.50 +5.00\n", "Fresh Milk 1L +1 +4.80 +4.80\n", "Subtotal +SGD 9.80\n",
                "GST 9% +SGD 0.81\n", "Total due +SGD 9.80\n", "Cash +SGD 9.80\n", "Cash tendered +SGD 10.00\n",
                "Change +SGD 0.20\n", "Thank you, please come again!\n"}) {
            // Each line is a regex in which " +" takes any run of padding spaces, so the receipt's
            // column widths are not pinned.
            assertTrue(line + "\n" + receipt, Pattern.compile(line).matcher(receipt).find());
        }
    }

    /** Chooses a receipt language in the receipt template and saves it. */
    private static void receiptLanguage(MainActivity main, int chip) {
        View diy = openMore(main, R.id.xiaopiaoyangshi_btn);
        diy.findViewById(chip).performClick();
        diy.findViewById(R.id.btn_save).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Payment waits until ReceiptConfigUtils no longer reports a preview, so the receipt uses
        // the saved template.
        AppRun.idleUntil(() -> !ReceiptConfigUtils.getInstance(main).isPreviewing());
    }

    @Test
    public void receiptLanguageChineseFromTheTemplatePrintsTheLabelsInChinese() {
        MainActivity main = AppRun.signInToMain().get();
        PrinterRun.useLanPrinter(main, R.id.zhangdandayingji_btn, receipts.port());
        receiptLanguage(main, R.id.rb_receipt_lang_zh);
        String receipt = payInCash(main, "10", "Cola 330ml");
        // One Cola at 2.50 paid with 10 leaves 7.50 change. Unlike the other lines, the subtotal
        // line pins exactly 36 spaces of padding.
        for (String line : new String[]{"收银员：Alice Tan\n", "商品 +数量 +单价 +金额\n", "小计 {36}SGD 2.50\n",
                "应付金额 +SGD 2.50\n", "现金实收 +SGD 10.00\n", "找零 +SGD 7.50\n", "谢谢惠顾，欢迎再次光临！\n"}) {
            assertTrue(line + "\n" + receipt, Pattern.compile(line).matcher(receipt).find());
        }
        // The receipt's language stays on the receipt: the app's default locale is still its English.
        assertEquals("en", Locale.getDefault().getLanguage());
    }

    @Test
    public void drinkIsOrderedAndPrintedAtItsPriceWithOptions() {
        MainActivity main = AppRun.signInToMain().get();
        PrinterRun.useLanPrinter(main, R.id.zhangdandayingji_btn, receipts.port());
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        AppRun.idleUntil(() -> grid.getChildCount() == 7);
        // Milk Tea is taken with options L and Pearls, so payInCash is then called with no further
        // titles.
        pick(main, "Milk Tea", "L", "Pearls");
        String receipt = payInCash(main, "10");
        assertTrue(receipt, Pattern.compile("Milk Tea +1 +5.30 +5.30\n").matcher(receipt).find());
        // The order history must keep the same 5.30 unit price as the receipt in its first goods
        // row.
        RecyclerView orders = open(main, R.id.lishizhangdan_btn).findViewById(R.id.order_rv);
        frameUntil(() -> orders.getChildCount() > 0);
        orders.getChildAt(0).findViewById(R.id.gouwuxinxi_tv).performClick();
        assertEquals("5.30", text(rows(latestPopup().getContentView(), R.id.shop_rv, 1).get(0), R.id.shop_pice));
    }

    @Test
    public void drinksWithOptionsGetTheDaysNextQueueNumberAndOneStickerACup() {
        MainActivity main = AppRun.signInToMain().get();
        PrinterRun.useLanPrinter(main, R.id.zhangdandayingji_btn, receipts.port());
        PrinterRun.useLanPrinter(main, R.id.bianqiandayingji_btn, labels.port());
        // Two Milk Teas and a Cola give one sticker job per drink cup: two jobs, each holding one
        // label, and none for the Cola. The queue starts at 1000 here, and the next order takes
        // 1001 and a third sticker.
        String first = payInCash(main, "20", "Milk Tea", "Milk Tea", "Cola 330ml");
        assertTrue(first, first.contains("Queue No. 1000"));
        AppRun.idleUntil(() -> labels.jobs().size() == 2);
        for (byte[] sticker : labels.jobs()) {
            assertEquals(1, PrinterStandIn.labelCount(sticker));
        }
        String second = payInCash(main, "10", "Milk Tea");
        assertTrue(second, second.contains("Queue No. 1001"));
        AppRun.idleUntil(() -> labels.jobs().size() == 3);
    }
}
