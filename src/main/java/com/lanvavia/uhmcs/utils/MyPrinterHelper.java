/*
 * Builds receipt-printer jobs and runs them one at a time on a single background thread, sending
 * each through a fresh ReceiptPrinterTransport. Public methods capture the application context on
 * the caller's thread and queue a task. That task builds the ESC/POS bytes (header, then body,
 * then cut) and calls send. A false result becomes a toast that names the configured link via
 * notConnected. Because the executor has one thread, jobs print in the order they were queued and
 * never interleave.
 */
package com.lanvavia.uhmcs.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.RelieveShiftPrintBean;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static com.lanvavia.uhmcs.utils.ReceiptCommandUtils.CENTER;
import static com.lanvavia.uhmcs.utils.ReceiptCommandUtils.INIT;
import static com.lanvavia.uhmcs.utils.ReceiptCommandUtils.LEFT;
import static com.lanvavia.uhmcs.utils.ReceiptCommandUtils.SIZE_DOUBLE;
import static com.lanvavia.uhmcs.utils.ReceiptCommandUtils.SIZE_NORMAL;
import static com.lanvavia.uhmcs.utils.ReceiptCommandUtils.cmd;
import static com.lanvavia.uhmcs.utils.ReceiptCommandUtils.leftRight;
import static com.lanvavia.uhmcs.utils.ReceiptCommandUtils.repeat;
import static com.lanvavia.uhmcs.utils.ReceiptCommandUtils.text;

/**
 * 收据打印机：经 {@link ReceiptPrinterTransport} 按当前链路（USB / 局域网 / 蓝牙）发送，
 * 任务在一个后台线程上依次执行，失败时提示。也负责钱箱和支出、交班小票。
 */
public class MyPrinterHelper {

    private static final String TAG = "MyPrinter";
    private static final MyPrinterHelper INSTANCE = new MyPrinterHelper();

    /**
     * The single-thread executor lives as long as the singleton. Queued tasks run strictly one
     * after another, so a cash-drawer kick cannot land in the middle of a receipt.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    private MyPrinterHelper() {
    }

    public static MyPrinterHelper getInstance() {
        return INSTANCE;
    }

    /** 发送一份完整的 ESC/POS 任务。 */
    public void printCommand(Activity activity, byte[] data) {
        // Only the application context is captured for sending; the activity is kept for toasts
        // posted back to the UI thread.
        Context app = activity.getApplicationContext();
        worker.execute(() -> {
            if (!send(app, data)) {
                toast(activity, notConnected(activity));
            }
        });
    }

    /** 按钱箱配置开钱箱：iMin 走 SDK，其余把配置的指令依次发给收据打印机。 */
    public void asyncOpenMoneyBox(Activity activity) {
        Context app = activity.getApplicationContext();
        String profile = CashDrawerConfig.getProfile(app);
        // 未选过配置的 iMin 机器默认走 SDK。
        boolean imin = CashDrawerConfig.usesIminSdk(profile)
                || (!CashDrawerConfig.hasSavedProfile(app) && IminCashDrawerHelper.looksLikeIminDevice());
        // imin is fixed before queuing, so a profile change after this call does not affect the
        // queued task.
        worker.execute(() -> {
            if (imin) {
                if (!IminCashDrawerHelper.openCashBox(app)) {
                    toast(activity, activity.getString(R.string.cash_drawer_imin_failed));
                }
                return;
            }
            boolean sent = false;
            // Every configured sequence is sent even after one succeeds, because |= still
            // evaluates send. The drawer counts as kicked if any one went through, and an empty
            // list gives the failure toast.
            for (byte[] sequence : CashDrawerConfig.sequencesFor(profile)) {
                sent |= send(app, sequence);
            }
            if (!sent) {
                // The failure text depends on the receipt link: USB gets its own message, and any
                // other link gets the generic kick failure.
                toast(activity, activity.getString(ReceiptPrinterConfig.isUsb(app)
                        ? R.string.cash_drawer_usb_not_connected : R.string.cash_drawer_kick_failed));
            }
        });
    }

    /** 支出小票。 */
    public void asyncPrintPaidOut(Activity activity, String category, String amount, String remark, String operator) {
        Context app = activity.getApplicationContext();
        worker.execute(() -> {
            ReceiptConfigUtils cfg = ReceiptConfigUtils.getInstance(app);
            // doc supplies strings in the receipt language, while app is used for configuration
            // and the shop name.
            Context doc = LocaleContextUtils.wrapForReceipt(app);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                header(out, app, cfg, doc.getString(R.string.receipt_paid_out_title));
                text(out, doc.getString(R.string.receipt_paid_out_category, category) + "\n");
                text(out, doc.getString(R.string.receipt_paid_out_amount, CurrencyUtils.formatPrinterAmount(amount)) + "\n");
                // The remark line is skipped when empty, and a null operator prints as an empty
                // cashier name.
                if (!TextUtils.isEmpty(remark)) {
                    text(out, doc.getString(R.string.receipt_paid_out_remark, remark) + "\n");
                }
                text(out, doc.getString(R.string.receipt_paid_out_cashier, operator == null ? "" : operator) + "\n");
                text(out, doc.getString(R.string.receipt_checkout_time_label, DisplayDateUtils.formatDateTimeNow()) + "\n");
                ReceiptCommandUtils.cut(out, cfg);
            } catch (IOException e) {
                // A build failure drops the job silently, with no toast, since nothing was sent.
                return;
            }
            if (!send(app, out.toByteArray())) {
                toast(activity, notConnected(activity));
            }
        });
    }

    /** 交班 / 月结小票：按支付方式的收款、退款与支出。 */
    public void asyncPrintRelieveShift(Activity activity, RelieveShiftPrintBean bean) {
        // This is checked on the calling thread, so an empty reply queues nothing.
        if (bean == null || bean.getData() == null) {
            return;
        }
        Context app = activity.getApplicationContext();
        RelieveShiftPrintBean.DataBean data = bean.getData();
        worker.execute(() -> {
            ReceiptConfigUtils cfg = ReceiptConfigUtils.getInstance(app);
            Context doc = LocaleContextUtils.wrapForReceipt(app);
            // Paper type 0 selects line-width profile 0 and any other value selects profile 1.
            // width drives the dashed rules and the leftRight padding.
            int width = ReceiptFontUtils.getLineWidth(app, cfg.getPaperType() == 0 ? 0 : 1);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                // A summary_type of month switches the title to the monthly summary; the body is
                // the same for shift and month.
                header(out, app, cfg, doc.getString("month".equals(data.getSummary_type())
                        ? R.string.receipt_month_summary_title : R.string.receipt_shift_title));
                ReceiptFontUtils.applyEnglishPrinterFont(out, app);
                if (!TextUtils.isEmpty(data.getNickname())) {
                    text(out, doc.getString(R.string.receipt_shift_cashier, data.getNickname()) + "\n");
                }
                text(out, doc.getString(R.string.receipt_shift_login_time,
                        DisplayDateUtils.formatCheckoutTime(String.valueOf(data.getLogintime()), "")) + "\n");
                text(out, doc.getString(R.string.receipt_shift_end_time,
                        DisplayDateUtils.formatCheckoutTime(String.valueOf(data.getEndtime()), "")) + "\n");
                text(out, repeat('-', width) + "\n");
                text(out, doc.getString(R.string.receipt_shift_collection_summary) + "\n");
                // Totals are summed as BigDecimal via CheckoutMoneyMath.money so cents add
                // exactly. Each row prints its pay-type label on the left and its amount on the
                // right.
                BigDecimal collected = BigDecimal.ZERO;
                if (data.getTotal() != null) {
                    for (RelieveShiftPrintBean.DataBean.TotalBean row : data.getTotal()) {
                        collected = collected.add(CheckoutMoneyMath.money(row.getTotal()));
                        text(out, leftRight(PayTypeLabelUtils.paymentLogLabel(doc, row.getPay_type(), null),
                                CurrencyUtils.formatPrinterAmount(row.getTotal()), width) + "\n");
                    }
                }
                text(out, leftRight(doc.getString(R.string.receipt_shift_total_collection),
                        CurrencyUtils.formatPrinterAmount(collected), width) + "\n");
                BigDecimal refunded = BigDecimal.ZERO;
                List<RelieveShiftPrintBean.DataBean.RefundBean> refunds = data.getRefund();
                // The refund heading, rows and total appear only with at least one refund row;
                // otherwise refunded stays zero.
                if (refunds != null && !refunds.isEmpty()) {
                    text(out, doc.getString(R.string.receipt_shift_refund_summary) + "\n");
                    for (RelieveShiftPrintBean.DataBean.RefundBean row : refunds) {
                        refunded = refunded.add(CheckoutMoneyMath.money(row.getTotal()));
                        text(out, leftRight(PayTypeLabelUtils.paymentLogLabel(doc, row.getPay_type(), null),
                                CurrencyUtils.formatPrinterAmount(row.getTotal()), width) + "\n");
                    }
                    text(out, leftRight(doc.getString(R.string.receipt_shift_total_refund),
                            CurrencyUtils.formatPrinterAmount(refunded), width) + "\n");
                }
                // Paid-out and transaction count print only when present or positive, and neither
                // enters the net figure.
                if (!TextUtils.isEmpty(data.getPaid_out())) {
                    text(out, leftRight(doc.getString(R.string.receipt_shift_paid_out),
                            CurrencyUtils.formatPrinterAmount(data.getPaid_out()), width) + "\n");
                }
                if (data.getOrder_count() > 0) {
                    text(out, leftRight(doc.getString(R.string.receipt_month_total_txn),
                            String.valueOf(data.getOrder_count()), width) + "\n");
                }
                text(out, repeat('-', width) + "\n");
                // Net revenue is collected minus refunded. Example: cash 100.00 and card 50.00
                // with a 20.00 refund give collected 150.00 and net 130.00.
                text(out, leftRight(doc.getString(R.string.receipt_shift_net_revenue),
                        CurrencyUtils.formatPrinterAmount(collected.subtract(refunded)), width) + "\n");
                ReceiptCommandUtils.cut(out, cfg);
            } catch (IOException e) {
                return;
            }
            if (!send(app, out.toByteArray())) {
                toast(activity, notConnected(activity));
            }
        });
    }

    /** 小票抬头：标题与店名居中，之后左对齐。 */
    private static void header(ByteArrayOutputStream out, Context app, ReceiptConfigUtils cfg, String title)
            throws IOException {
        // ReceiptPrintText.begin gets the same paper-type profile as the line width before any
        // bytes are written. The title prints at double size, and size returns to normal before
        // the shop name.
        ReceiptPrintText.begin(app, cfg.getPaperType() == 0 ? 0 : 1);
        cmd(out, INIT);
        cmd(out, CENTER);
        cmd(out, SIZE_DOUBLE);
        text(out, title + "\n");
        cmd(out, SIZE_NORMAL);
        text(out, ReceiptCommandUtils.shopName(app, cfg) + "\n");
        cmd(out, LEFT);
    }

    /** 经当前链路发送；任何失败都返回 false。 */
    private static boolean send(Context app, byte[] data) {
        // A new transport is built for each send. The lambda writes raw bytes to the USB device
        // identified by the receipt printer's vendor and product ids.
        ReceiptPrinterTransport transport = new ReceiptPrinterTransport(app, bytes -> MyUsbDeviceHelper.getInstance()
                .write(UserUtils.getInstance().getVENDOR_ID(), UserUtils.getInstance().getPRODUCT_ID(), bytes));
        try {
            // IOException and RuntimeException are logged and reported as false, so callers only
            // ever see a boolean.
            return transport.send(data);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "receipt printer send failed", e);
            return false;
        }
    }

    private static String notConnected(Context ctx) {
        // LAN is checked first, then Bluetooth; anything else is treated as USB.
        if (ReceiptPrinterConfig.isLan(ctx)) {
            return ctx.getString(R.string.receipt_printer_lan_not_connected);
        }
        if (ReceiptPrinterConfig.isBluetooth(ctx)) {
            return ctx.getString(R.string.receipt_printer_bt_not_connected);
        }
        return ctx.getString(R.string.receipt_printer_usb_not_connected);
    }

    private static void toast(Activity activity, String message) {
        // Toasts must be shown on the main thread, so worker tasks post them through
        // runOnUiThread.
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }
}
