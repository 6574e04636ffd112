package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.google.gson.Gson;
import com.lanvavia.uhmcs.activity.MainActivity;
import com.lanvavia.uhmcs.bean.ShopDataBean;
import com.lanvavia.uhmcs.utils.UserUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import standin.PrinterStandIn;

/** Order history, refunds, pickup queue and merchant accounts, from the main screen's buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class OrdersTest extends PrinterRun {

    /**
     * Searches the rows in order by the order number each one shows. A number that no row shows
     * fails the test with an AssertionError carrying that number, so callers never get null.
     */
    static View rowOf(List<View> rows, String orderSn) {
        for (View row : rows) {
            if (text(row, R.id.dingdanbianhao_tv).equals(orderSn)) {
                return row;
            }
        }
        throw new AssertionError(orderSn);
    }

    @Test
    public void historyShowsTheOrdersOfTheChosenDaysTheirGoodsAndReprintsOne() {
        MainActivity main = mainWithPrinter();
        View history = open(main, R.id.lishizhangdan_btn);
        // Today's list holds three orders with R20240004 at the top. Yesterday's R20240001 is not
        // among them, which the date checks further down rely on.
        List<View> today = rows(history, R.id.order_rv, 3);
        assertEquals("R20240004", text(today.get(0), R.id.dingdanbianhao_tv));
        // R20240003 is paid in more than one way. Its payment cell shows the combined-payment text
        // where other rows show a refund or void action.
        View combined = rowOf(today, "R20240003");
        assertEquals("1001", text(combined, R.id.shouyinyuan_tv));
        assertEquals("15.00", text(combined, R.id.zonge_tv));
        assertEquals(main.getString(R.string.combined_payment_info), text(combined, R.id.zhifuxinxi_btn));

        // The goods cell opens a popup listing the order's items. The second item is 2 Curry Puff
        // at 11.00 in all, which leaves 4.00 for the first item against the 15.00 total.
        combined.findViewById(R.id.gouwuxinxi_tv).performClick();
        List<View> goods = rows(latestPopup().getContentView(), R.id.shop_rv, 2);
        assertEquals("Curry Puff", text(goods.get(1), R.id.shop_name));
        assertEquals("2", text(goods.get(1), R.id.shop_num));
        assertEquals("11.00", text(goods.get(1), R.id.shop_all_price));
        latestPopup().dismiss();

        combined.findViewById(R.id.daying_tv).performClick();
        AppRun.idleUntil(() -> printer.jobs().size() == 1);
        String receipt = PrinterStandIn.receiptText(printer.jobs().get(0));
        assertTrue(receipt, receipt.contains("R20240003") && receipt.contains("Curry Puff") && receipt.contains("15.00"));

        // Yesterday alone: only the order of that day, none of today's.
        LocalDate yesterday = LocalDate.now(ZoneId.of("Asia/Singapore")).minusDays(1);
        // A range from yesterday to yesterday, counted in the Asia/Singapore day, narrows the list
        // to yesterday's single order.
        pickDates(history, yesterday, yesterday);
        assertEquals("R20240001", text(rows(history, R.id.order_rv, 1).get(0), R.id.dingdanbianhao_tv));

        // Widening the range to yesterday through today gives four rows: yesterday's one order
        // plus today's three.
        pickDates(history, yesterday, yesterday.plusDays(1));
        rows(history, R.id.order_rv, 4);
    }

    @Test
    public void aCashRefundNeedsTheRefundPasswordAndMarksTheOrderRefunded() {
        MainActivity main = AppRun.signInToMain().get();
        View history = open(main, R.id.lishizhangdan_btn);
        // R20240002 has a single cash payment. Its payment button opens the payment popup, whose
        // one row carries the refund button.
        rowOf(rows(history, R.id.order_rv, 3), "R20240002").findViewById(R.id.zhifuxinxi_btn).performClick();
        View payments = latestPopup().getContentView();
        View cash = rows(payments, R.id.payment_rv, 1).get(0);
        assertEquals("20.00", text(cash, R.id.jiage_tv));
        // The cash row shows 20.00 and 7.50 in its two amount fields.
        assertEquals("7.50", text(cash, R.id.zhaoling_tv));
        cash.findViewById(R.id.tuikuan_btn).performClick();

        // The refund button opens a password popup. Entering 654321 gets the password-error toast,
        // and the popup stays open for another try.
        PopupWindow password = latestPopup();
        ((EditText) password.getContentView().findViewById(R.id.pay_password)).setText("654321");
        password.getContentView().findViewById(R.id.btn_confirm).performClick();
        assertEquals(main.getString(R.string.Password_error), ShadowToast.getTextOfLatestToast());
        assertTrue(password.isShowing());

        // A shop without a refund password of its own takes no password at all.
        ShopDataBean seeded = UserUtils.getInstance().getShopDataBean();
        // Replaces the shop data with JSON holding only a shopuid. The confirm that follows leaves
        // the popup still showing.
        UserUtils.getInstance().setShopDataBean(main, new Gson().fromJson("{\"data\":[{\"shopuid\":\"S001\"}]}", ShopDataBean.class));
        ((EditText) password.getContentView().findViewById(R.id.pay_password)).setText("123456");
        password.getContentView().findViewById(R.id.btn_confirm).performClick();
        assertTrue(password.isShowing());
        // Puts the seeded shop data back before the real attempt, because the 123456 confirm below
        // is checked against it.
        UserUtils.getInstance().setShopDataBean(main, seeded);

        ((EditText) password.getContentView().findViewById(R.id.pay_password)).setText("123456");
        password.getContentView().findViewById(R.id.btn_confirm).performClick();
        // The refund completes asynchronously. The test polls until R20240002's payment cell reads
        // Refunded, looking the row up again on each poll instead of reusing the row view found
        // earlier.
        frameUntil(() -> main.getString(R.string.Refunded).equals(
                text(rowOf(rows(history, R.id.order_rv, 3), "R20240002"), R.id.zhifuxinxi_btn)));
        assertEquals(main.getString(R.string.Refund_successful), ShadowToast.getTextOfLatestToast());
        assertFalse(password.isShowing());

        // A NETS payment's action starts the NETS void instead.
        View nets = rowOf(rows(history, R.id.order_rv, 3), "R20240004");
        // R20240004's payment cell carries the NETS void label. Clicking it opens a popup with the
        // reversal title view rather than the cash payment list.
        assertEquals(main.getString(R.string.nets_btn_netsp_void), text(nets, R.id.zhifuxinxi_btn));
        nets.findViewById(R.id.zhifuxinxi_btn).performClick();
        assertNotNull(latestPopup().getContentView().findViewById(R.id.tv_reversal_title));
    }

    @Test
    public void pickupQueueMovesAMarkedOrderToReady() {
        MainActivity main = AppRun.signInToMain().get();
        View queue = open(main, R.id.pickup_queue_btn);
        // The queue opens on two orders still being made, with #1001 first. Marking #1001 ready
        // leaves one row on this tab.
        List<View> making = rows(queue, R.id.pickup_queue_rv, 2);
        assertEquals("#1001", text(making.get(0), R.id.tv_pickup_queue_no));
        making.get(0).findViewById(R.id.btn_pickup_mark_ready).performClick();
        rows(queue, R.id.pickup_queue_rv, 1);
        assertEquals(main.getString(R.string.pickup_update_success), ShadowToast.getTextOfLatestToast());

        // The ready tab lists two orders, and the mark-ready button is hidden on them.
        queue.findViewById(R.id.pickup_tab_ready).performClick();
        List<View> ready = rows(queue, R.id.pickup_queue_rv, 2);
        assertEquals(View.GONE, ready.get(0).findViewById(R.id.btn_pickup_mark_ready).getVisibility());
        // Closes this queue popup so that the reopen below builds a new one from the backend.
        latestPopup().dismiss();

        // The backend keeps the status: a new queue opens with one order still being made.
        rows(open(main, R.id.pickup_queue_btn), R.id.pickup_queue_rv, 1);
    }

    @Test
    public void merchantAccountsAreAddedEditedMarkedDefaultAndDeleted() {
        MainActivity main = AppRun.signInToMain().get();
        View accounts = open(main, R.id.zhifushengzhi_btn);
        // No merchant accounts exist at the start.
        rows(accounts, R.id.recyclerView, 0);

        accounts.findViewById(R.id.add_payment_btn).performClick();
        PopupWindow add = latestPopup();
        // Submitting the empty form brings up a second popup. The test waits for that popup and
        // dismisses it, while the add form stays open.
        add.getContentView().findViewById(R.id.btn_submit).performClick();
        frameUntil(() -> latestPopup() != add);
        assertTrue("an account without merchant number is refused", add.isShowing());
        latestPopup().dismiss();
        // Reuses the same add popup for the first real account; save waits until the popup closes.
        save(add, "1900000001", true);
        // The second account is also saved as default. Afterwards only one of the two rows reads
        // yes, so marking a new default clears the old one.
        save(openAdd(accounts), "1900000002", true);
        List<View> two = rows(accounts, R.id.recyclerView, 2);
        assertEquals(main.getString(R.string.answer_no), text(two.get(0), R.id.is_moren));
        assertEquals(main.getString(R.string.yes), text(two.get(1), R.id.is_moren));

        // Editing the first row and saving 1900000003 with default unticked changes that row's
        // merchant number in place. The row count stays at two.
        two.get(0).findViewById(R.id.edit_btn).performClick();
        save(latestPopup(), "1900000003", false);
        frameUntil(() -> "1900000003".equals(text(rows(accounts, R.id.recyclerView, 2).get(0), R.id.wx_shanghuhao)));

        // Deleting the second row and confirming leaves only the edited account.
        rows(accounts, R.id.recyclerView, 2).get(1).findViewById(R.id.delete_btn).performClick();
        latestPopup().getContentView().findViewById(R.id.btn_confirm).performClick();
        assertEquals("1900000003", text(rows(accounts, R.id.recyclerView, 1).get(0), R.id.wx_shanghuhao));
    }

    /**
     * Opens a fresh add form and returns it as the newest popup.
     */
    private static PopupWindow openAdd(View accounts) {
        accounts.findViewById(R.id.add_payment_btn).performClick();
        return latestPopup();
    }

    /**
     * Fills the merchant number and default box of an add or edit popup, submits it, and waits for
     * the popup to close. A form the app refuses keeps the popup open.
     */
    private static void save(PopupWindow add, String merchant, boolean asDefault) {
        View form = add.getContentView();
        ((EditText) form.findViewById(R.id.wx_shanghuhao)).setText(merchant);
        ((CheckBox) form.findViewById(R.id.is_moren)).setChecked(asDefault);
        form.findViewById(R.id.btn_submit).performClick();
        frameUntil(() -> !add.isShowing());
    }
}
