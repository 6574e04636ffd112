/*
 * UI tests of the main cashier screen against the backend's catalog of six goods: the grid, the
 * cart, options and variants, weighed items, the product form, temp items, members, held orders,
 * card ordering and the scale port. Most tests sign in with main(), which waits for the grid's
 * seven cards. Local helpers read the cart as text, press keypad keys by tag, and take and close
 * message popups. Tests that change the catalog or stop the backend start their own and set
 * POS_URL back to the class backend in finally.
 */
package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvavia.uhmcs.activity.MainActivity;
import com.lanvavia.uhmcs.adapter.GrouponGoodsAdapter;
import com.lanvavia.uhmcs.bean.GrouponGoodsBean;
import com.lanvavia.uhmcs.utils.GoodsCardTitleHelper;
import com.lanvavia.uhmcs.utils.UserUtils;
import com.lanvavia.uhmcs.utils.WeightPriceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.PosBackend;

/** Goods grid, cart, catalog products, temp items, members, held orders and the scale port. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class CatalogTest extends AppRun {

    /** Signs in and waits until the grid shows the backend's six goods and the "+" tile. */
    private static MainActivity main() {
        // The wait in shown is what makes card() lookups reliable in every test.
        return shown(AppRun.signInToMain().get());
    }

    /**
     * Also used after a restart, where launch alone returns before the grid is filled.
     */
    private static MainActivity shown(MainActivity main) {
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        // 7 means six goods plus the add tile. Both the adapter count and the laid-out child count
        // must reach it.
        AppRun.idleUntil(() -> grid.getAdapter().getItemCount() == 7 && grid.getChildCount() == 7);
        return main;
    }

    /** Cart lines as "title|spec|qty|line total". */
    private static String cart(MainActivity main) {
        // Laying the list out first makes every cart row exist before it is read.
        RecyclerView rv = laidOut(main.findViewById(R.id.selected_shop_rv));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            sb.append(text(row, R.id.pinming)).append('|').append(text(row, R.id.pinming_sub)).append('|')
                    .append(text(row, R.id.shuliang)).append('|').append(text(row, R.id.heji)).append('\n');
        }
        return sb.toString();
    }

    /** Presses keypad keys of a popup by their tags. */
    private static void keys(PopupWindow popup, String... keys) {
        for (String key : keys) {
            // "submit" goes through submit() to get past the double-tap guard. Every other tag is
            // clicked at once.
            if (key.equals("submit")) {
                submit(popup.getContentView().findViewWithTag(key));
            } else {
                popup.getContentView().findViewWithTag(key).performClick();
            }
        }
    }

    /** Taps a submit button, past the guard against a second tap within half a second. */
    private static void submit(View button) {
        try {
            // 600 ms of real time is longer than the 500 ms guard described above.
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        button.performClick();
    }

    /** The message of the latest message popup, which is then closed. */
    private static String message() {
        PopupWindow popup = latestPopup();
        assertTrue(popup.isShowing());
        String msg = text(popup.getContentView(), R.id.tv_message);
        // Confirming closes the popup, so the next message() reads a fresh one.
        popup.getContentView().findViewById(R.id.btn_confirm).performClick();
        return msg;
    }

    @Test
    public void gridShowsTheShopsGoodsAndTapsAndScansFillTheCart() {
        MainActivity main = main();
        assertEquals("S$2.50", text(card(main, "Cola 330ml"), R.id.price));
        assertEquals("Stock: 24", text(card(main, "Cola 330ml"), R.id.tv_stock));
        assertEquals("S$3.60/kg", text(card(main, "Bananas"), R.id.price));
        assertEquals(View.GONE, card(main, "Bananas").findViewById(R.id.tv_stock).getVisibility());
        assertEquals("From S$3.50", text(card(main, "Milk Tea"), R.id.price));
        assertEquals(View.VISIBLE, card(main, "Instant Noodles").findViewById(R.id.tv_sold_out).getVisibility());
        assertFalse(card(main, "Instant Noodles").isEnabled());
        assertEquals(View.VISIBLE, card(main, "Fresh Milk 1L").findViewById(R.id.tv_near_expiry).getVisibility());
        assertEquals(View.GONE, card(main, "Cola 330ml").findViewById(R.id.tv_near_expiry).getVisibility());

        // Two Cola taps, Milk Tea with default options and a scanned BBQ chips line give 2x2.50 =
        // 5.00, plus 3.50, plus 3.30, for a total of 11.80. The Cola stock shown drops from 24 to
        // 22.
        card(main, "Cola 330ml").performClick();
        card(main, "Cola 330ml").performClick();
        pick(main, "Milk Tea");
        scan(main, "8880032");
        assertEquals("Cola 330ml||2|S$5.00\nMilk Tea|Size M/Normal|1|S$3.50\nPotato Chips|BBQ|1|S$3.30\n", cart(main));
        assertEquals("Stock: 22", text(card(main, "Cola 330ml"), R.id.tv_stock));
        assertEquals("S$11.80", text(main.getWindow().getDecorView(), R.id.tv_zongjia));

        card(main, "Potato Chips").performClick();
        // Potato Chips has variants, so the tap opens a picker dialog instead of adding a line.
        Dialog variants = ShadowDialog.getLatestDialog();
        ViewGroup rows = variants.findViewById(R.id.variant_list_container);
        assertEquals("Original", text(rows.getChildAt(0), R.id.tv_variant_name));
        rows.getChildAt(0).performClick();
        AppRun.idleUntil(() -> cart(main).contains("Potato Chips|Original|1|S$3.00"));

        card(main, "Bananas").performClick();
        AlertDialog weigh = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(weigh).getView()).setText("500");
        weigh.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> cart(main).endsWith("Bananas||500g|S$1.80\n"));

        // An unknown code leaves the cart unchanged and shows a message popup.
        scan(main, "999");
        assertEquals("Product not found", message());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLongCardTitleShrinksAndTheLastTitleBoundBeforeLayoutStays() {
        MainActivity main = main();
        TextView title = card(main, "Cola 330ml").findViewById(R.id.title);
        GoodsCardTitleHelper.apply(title, "Sparkling Cola with Lemon and Lime, Zero Sugar, Twelve Cans of 330ml Each");
        // The shrunken size must be under 18 sp, converted to pixels.
        assertTrue(title.getTextSize() < 18 * main.getResources().getDisplayMetrics().scaledDensity);

        TextView fresh = new TextView(main);
        ((ViewGroup) main.findViewById(android.R.id.content)).addView(fresh);
        // Two titles are applied before the view is laid out. The second must be the one still
        // shown after layout.
        GoodsCardTitleHelper.apply(fresh, "Cola 330ml");
        GoodsCardTitleHelper.apply(fresh, "Bananas");
        frameUntil(() -> fresh.getWidth() > 0);
        assertEquals("Bananas", fresh.getText().toString());
    }

    @Test
    public void weighedLinesReadSpacedNumbersAndChineseUnitNames() {
        // Spaces are trimmed: 250 g at 12 per kg is 0.25 x 12 = 3.00.
        assertEquals("3.00", WeightPriceUtils.calcAmount(" 250", "12 ", "kg").toPlainString());
        // The Chinese unit name for grams is read with its spaces: 500 x 0.01 = 5.00.
        assertEquals("5.00", WeightPriceUtils.calcAmount("500", "0.01", " 克 ").toPlainString());
        // The Chinese unit name for pounds is shown as lb.
        assertEquals("S$2/lb", WeightPriceUtils.formatListPrice("S$", "2", "weight", "磅 "));
    }

    @Test
    public void chosenOptionsAndAddOnsPriceTheLineAndARequiredGroupLeftEmptyIsRefused() {
        MainActivity main = main();
        pick(main, "Milk Tea", "L", "Pearls");
        pick(main, "Milk Tea");
        pick(main, "Milk Tea", "L", "Pearls");
        // Two identical L with Pearls picks merge into one line of 2 at S$10.60, that is 5.30
        // each. The default Milk Tea stays a separate line.
        String lines = "Milk Tea|Size L/Normal/Pearls|2|S$10.60\nMilk Tea|Size M/Normal|1|S$3.50\n";
        assertEquals(lines, cart(main));
        // This pick is refused, and the cart must read exactly as it did before the pick.
        pick(main, "Milk Tea", "Pearls", "M");
        assertEquals("Select Size", message());
        assertEquals("S$0.80", text(main.getWindow().getDecorView(), R.id.tv_beverage_preview_price));
        assertEquals(lines, cart(main));
    }

    @Test
    public void catalogProductIsAddedWithItsSatCodesAndEditedWithCodesReloadedFromTheBackend() throws Exception {
        // Changes the catalog, so it runs against a backend of its own.
        PosBackend own = AppRun.startBackend();
        try {
            MainActivity main = main();
            RecyclerView grid = laidOut(main.findViewById(R.id.recyclerView));
            // Child 6 is the seventh card, the add tile after the six goods.
            grid.getChildAt(6).performClick();
            PopupWindow add = latestPopup();
            View form = add.getContentView();
            assertEquals("Add product", text(form, R.id.hint_tv));
            submit(form.findViewById(R.id.btn_submit));
            assertEquals("Please enter the product name", message());
            ((EditText) form.findViewById(R.id.et_product_title)).setText("Kaya Jam");
            ((EditText) form.findViewById(R.id.et_product_price)).setText("5.5.0");
            submit(form.findViewById(R.id.btn_submit));
            assertEquals("Please enter a valid price", message());
            ((EditText) form.findViewById(R.id.et_product_price)).setText("5.50");
            ((EditText) form.findViewById(R.id.et_product_barcode)).setText("8880099");
            ((EditText) form.findViewById(R.id.et_sat_product_code)).setText("50192303");
            ((EditText) form.findViewById(R.id.et_sat_unit_code)).setText("H87");
            submit(form.findViewById(R.id.btn_submit));
            // The saved product makes the grid grow from 7 to 8 cards.
            AppRun.idleUntil(() -> !add.isShowing() && grid.getAdapter().getItemCount() == 8);
            assertEquals("S$5.50", text(card(main, "Kaya Jam"), R.id.price));
            // No stock was entered, and the card shows 9999.
            assertEquals("Stock: 9999", text(card(main, "Kaya Jam"), R.id.tv_stock));
            scan(main, "8880099");
            assertTrue(cart(main), cart(main).startsWith("Kaya Jam||1|S$5.50"));

            // Another till changes the Cola's SAT code; editing the Cola here shows the backend's code.
            java.util.Map<String, String> other = new java.util.HashMap<>();
            other.put("shop_id", "S001");
            other.put("id", "101");
            other.put("title", "Cola 330ml");
            other.put("price", "2.50");
            other.put("stock", "24");
            other.put("sat_product_service_code", "50202301");
            com.lanvavia.uhmcs.http.OkHttpUtil.postForm(own.url() + "supermarket/saveCatalogProduct", other);
            card(main, "Cola 330ml").performLongClick();
            // Waits for a popup other than the add form, which the long-click opens once its data
            // arrives.
            AppRun.idleUntil(() -> latestPopup() != add && latestPopup().isShowing());
            View edit = latestPopup().getContentView();
            assertEquals("Edit product", text(edit, R.id.hint_tv));
            assertEquals("Category: Drinks", text(edit, R.id.tv_category_hint));
            assertEquals("50202301", text(edit, R.id.et_sat_product_code));
            assertEquals("H87", text(edit, R.id.et_sat_unit_code));
            ((EditText) edit.findViewById(R.id.et_product_price)).setText("2.80");
            ((EditText) edit.findViewById(R.id.et_product_stock)).setText("");
            submit(edit.findViewById(R.id.btn_submit));
            assertEquals("Please enter the stock as a whole number (0 or more)", message());
            ((EditText) edit.findViewById(R.id.et_product_stock)).setText("30");
            submit(edit.findViewById(R.id.btn_submit));
            AppRun.idleUntil(() -> "S$2.80".equals(text(card(main, "Cola 330ml"), R.id.price)));
            assertEquals("Stock: 30", text(card(main, "Cola 330ml"), R.id.tv_stock));
            // Editing must not change the order of the grid.
            assertEquals("Cola 330ml, Milk Tea", firstTwo(main));
            GrouponGoodsBean.GrouponGoodsModel cola = LitePal.where("serverId = ?", "101")
                    .findFirst(GrouponGoodsBean.GrouponGoodsModel.class);
            assertEquals("50202301", cola.getSat_product_service_code());
            // Seven records means the six goods plus Kaya Jam. The edit did not add a record.
            assertEquals(7, LitePal.count(GrouponGoodsBean.GrouponGoodsModel.class));
        } finally {
            own.stop();
            com.lanvavia.uhmcs.http.POSApiSerview.POS_URL = backend.url();
        }
    }

    @Test
    public void tempItemsGetTheirOwnNumberAndLineAndPriceChecksShowTheirMessages() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.temp_product_btn).performClick();
        PopupWindow temp = latestPopup();
        assertEquals("Temp item  temp001", text(temp.getContentView(), R.id.hint_tv));
        keys(temp, "submit");
        assertEquals("Please enter the item price", message());
        // A price of 0 is refused with the same message as an empty price.
        keys(temp, "0", "submit");
        assertEquals("Please enter the item price", message());
        // "c" clears the field, then "1.." has two points and is refused.
        keys(temp, "c", "1", ".", ".", "submit");
        assertEquals("Please enter a valid price", message());
        // Each "d" deletes one character, leaving 4.5 as the price.
        keys(temp, "d", "d", "d", "4", ".", "5", "submit");
        assertFalse(temp.isShowing());

        main.findViewById(R.id.temp_product_btn).performClick();
        keys(latestPopup(), "2", "submit");
        // Temp items are numbered in sequence, temp001 then temp002, and each gets its own line:
        // 4.50 + 2.00 = 6.50.
        assertEquals("temp001||1|S$4.50\ntemp002||1|S$2.00\n", cart(main));
        assertEquals("S$6.50", text(main.getWindow().getDecorView(), R.id.tv_zongjia));
    }

    @Test
    public void memberIsSuggestedWhileTypingAndTheExactMatchShowsOnTheOrder() {
        MainActivity main = main();
        main.findViewById(R.id.huiyuan_btn).performClick();
        PopupWindow lookup = latestPopup();
        View view = lookup.getContentView();
        view.findViewById(R.id.chaxunhuiyuan_btn).performClick();
        assertEquals("Please enter a card number or phone number", message());

        keys(lookup, "9", "1", "2", "3");
        // Lets the main looper's timed tasks for the next 500 ms run after typing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        android.widget.ListView suggestions = view.findViewById(R.id.member_suggest_list);
        AppRun.idleUntil(() -> suggestions.getVisibility() == View.VISIBLE && suggestions.getAdapter().getCount() == 2);
        View first = suggestions.getAdapter().getView(0, null, suggestions);
        assertEquals("Lee Min", text(first, R.id.suggest_name));
        assertEquals("91234567 · #A1001", text(first, R.id.suggest_meta));
        assertEquals("Balance: 50.00", text(first, R.id.suggest_balance));

        // Four more digits make 91230000, an exact match, and submitting closes the lookup.
        keys(lookup, "0", "0", "0", "0", "submit");
        AppRun.idleUntil(() -> !lookup.isShowing());
        assertEquals("Lena Wong  91230000", text(main.getWindow().getDecorView(), R.id.huiyuanmingzi_tv));
        assertEquals("2", main.member.getId());
    }

    @Test
    public void heldCartComesBackWithItsLinesAfterARestart() throws Exception {
        MainActivity main = main();
        main.findViewById(R.id.qudan_btn).performClick();
        assertEquals("No held orders", message());
        // Holding with an empty cart is refused.
        main.findViewById(R.id.guadan_btn).performClick();
        assertEquals("Please select a product", message());

        card(main, "Cola 330ml").performClick();
        pick(main, "Milk Tea");
        main.findViewById(R.id.guadan_btn).performClick();
        View note = latestPopup().getContentView();
        ((EditText) note.findViewById(R.id.et_hold_note)).setText("Table 4");
        note.findViewById(R.id.btn_confirm).performClick();
        // Holding empties the cart and puts the stock back to 24.
        assertEquals("", cart(main));
        assertEquals("Held (1)", text(main.getWindow().getDecorView(), R.id.qudan_btn));
        assertEquals("Stock: 24", text(card(main, "Cola 330ml"), R.id.tv_stock));

        // A fresh launch has to show the held order again, so it must be kept across restarts.
        MainActivity again = shown(AppRun.launch(MainActivity.class));
        again.findViewById(R.id.qudan_btn).performClick();
        PopupWindow held = latestPopup();
        View row = laidOut(held.getContentView().findViewById(R.id.guadan_rv)).getChildAt(0);
        assertEquals("Table 4", text(row, R.id.guadan_note));
        // The held amount is 2.50 + 3.50 = 6.00.
        assertEquals("6.00", text(row, R.id.guadan_jine));
        RecyclerView lines = laidOut(held.getContentView().findViewById(R.id.guadan_shop_rv));
        assertEquals(2, lines.getChildCount());
        assertEquals("Milk Tea", text(lines.getChildAt(1), R.id.shop_name));
        assertEquals("3.50", text(lines.getChildAt(1), R.id.shop_pice));
        held.getContentView().findViewById(R.id.btn_confirm).performClick();
        assertEquals("Cola 330ml||1|S$2.50\nMilk Tea|Size M/Normal|1|S$3.50\n", cart(again));
        assertEquals("Held (0)", text(again.getWindow().getDecorView(), R.id.qudan_btn));
        // Recalling the order takes the stock again, from 24 to 23.
        assertEquals("Stock: 23", text(card(again, "Cola 330ml"), R.id.tv_stock));
    }

    @Test
    public void heldLinesComeBackByTheAddRulesAndALinePastTheStockStaysHeld() {
        MainActivity main = main();
        card(main, "Fresh Milk 1L").performClick();
        card(main, "Fresh Milk 1L").performClick();
        card(main, "Cola 330ml").performClick();
        main.findViewById(R.id.guadan_btn).performClick();
        latestPopup().getContentView().findViewById(R.id.btn_confirm).performClick();
        // The held order has 2 milks and 1 Cola, and the cart now has 9 more milks and 1 more
        // Cola.
        for (int i = 0; i < 9; i++) {
            card(main, "Fresh Milk 1L").performClick();
        }
        card(main, "Cola 330ml").performClick();

        main.findViewById(R.id.qudan_btn).performClick();
        latestPopup().getContentView().findViewById(R.id.btn_confirm).performClick();
        // The held milk line would push the cart past the stock, so it stays held, while the Cola
        // merges into the cart as 2 at S$5.00.
        assertEquals("Not enough stock", message());
        assertEquals("Fresh Milk 1L||9|S$43.20\nCola 330ml||2|S$5.00\n", cart(main));
        assertEquals("Held (1)", text(main.getWindow().getDecorView(), R.id.qudan_btn));
        main.findViewById(R.id.qudan_btn).performClick();
        View row = laidOut(latestPopup().getContentView().findViewById(R.id.guadan_rv)).getChildAt(0);
        // The milk line still held is 2 x 4.80 = 9.60, where 4.80 is 43.20 / 9.
        assertEquals("9.60", text(row, R.id.guadan_jine));
    }

    /** Presses the drag handle of a grid card, moves it by dx and lets go. */
    private static void drag(MainActivity main, String title, float dx) {
        View card = card(main, title);
        View handle = card.findViewById(R.id.goods_drag_handle);
        // Starts at the centre of the handle, then adds each view's offset up to the grid to get
        // grid coordinates.
        float x = handle.getWidth() / 2f;
        float y = handle.getHeight() / 2f;
        for (View v = handle; v != card.getParent(); v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        // DOWN at the start point, then two MOVEs and an UP shifted by dx, with events 50 ms
        // apart.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            ((View) card.getParent()).dispatchTouchEvent(MotionEvent.obtain(0, i * 50, actions[i], x + (i > 0 ? dx : 0), y, 0));
        }
    }

    private static String firstTwo(MainActivity main) {
        GrouponGoodsAdapter grid = (GrouponGoodsAdapter) ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter();
        return grid.getItem(0).getTitle() + ", " + grid.getItem(1).getTitle();
    }

    @Test
    public void gridCardsMoveByTheirHandleOnlyWhileUnlockedAndKeepTheirOrderAfterARestart() {
        MainActivity main = main();
        float width = card(main, "Cola 330ml").getWidth();
        // While the order is locked, dragging must not move the card.
        drag(main, "Cola 330ml", width * 1.2f);
        assertEquals("Cola 330ml, Milk Tea", firstTwo(main));

        // Unlocks the order so the handle can move cards.
        main.findViewById(R.id.btn_toggle_goods_sort_lock).performClick();
        drag(main, "Cola 330ml", width * 1.2f);
        assertEquals("Milk Tea, Cola 330ml", firstTwo(main));
        // Waits until the new order is stored, so the restart below can read it.
        frameUntil(() -> !UserUtils.getInstance().getGoodsOrderJson().isEmpty());

        MainActivity again = shown(AppRun.launch(MainActivity.class));
        assertEquals("Milk Tea, Cola 330ml", firstTwo(again));
        ((RecyclerView) again.findViewById(R.id.shop_type_rv)).getChildAt(1).performClick();
        assertEquals("Milk Tea, Cola 330ml", firstTwo(again));
    }

    @Test
    public void chosenScalePortIsKeptAndShownAsSaved() throws Exception {
        // Points the app at a temporary directory as its serial device folder. The finally block
        // clears the property.
        java.io.File dir = java.nio.file.Files.createTempDirectory("dev").toFile();
        System.setProperty("pos.serial.dir", dir.getPath());
        try {
            MainActivity main = main();
            main.findViewById(R.id.chengpanlianjie_btn).performClick();
            assertEquals("No serial ports found on this device", message());

            // Creates empty files to act as ports in that directory.
            assertTrue(new java.io.File(dir, "ttyS1").createNewFile());
            assertTrue(new java.io.File(dir, "ttyUSB0").createNewFile());
            main.findViewById(R.id.chengpanlianjie_btn).performClick();
            Dialog picker = ShadowDialog.getLatestDialog();
            RecyclerView ports = laidOut(picker.findViewById(R.id.rv_ports));
            assertEquals("ttyS1", text(ports.getChildAt(0), R.id.tv_port_name));
            ports.getChildAt(1).performClick();
            picker.findViewById(R.id.btn_connect).performClick();
            // The chosen port is stored as its full path inside that directory.
            assertEquals(dir.getPath() + "/ttyUSB0", com.lanvavia.uhmcs.utils.UserUtils.getInstance().getScalePort());

            main.findViewById(R.id.chengpanlianjie_btn).performClick();
            RecyclerView again = laidOut(ShadowDialog.getLatestDialog().findViewById(R.id.rv_ports));
            // Only the stored port shows the saved badge, and it is preselected.
            assertEquals(View.GONE, again.getChildAt(0).findViewById(R.id.tv_saved_badge).getVisibility());
            assertEquals(View.VISIBLE, again.getChildAt(1).findViewById(R.id.tv_saved_badge).getVisibility());
            assertTrue(again.getChildAt(1).isSelected());
        } finally {
            System.clearProperty("pos.serial.dir");
        }
    }

    @Test
    public void withoutTheBackendTheScreenShowsTheKeptGoodsAndNoPerformanceSeed() throws Exception {
        main();
        // A backend that is started and then stopped leaves POS_URL pointing at an address no one
        // answers.
        PosBackend stopped = AppRun.startBackend();
        stopped.stop();
        try {
            MainActivity offline = AppRun.launch(MainActivity.class);
            RecyclerView grid = offline.findViewById(R.id.recyclerView);
            // Offline, the grid still shows the six kept goods and the add tile, from the local
            // database.
            assertEquals(7, grid.getAdapter().getItemCount());
            assertEquals(6, LitePal.count(GrouponGoodsBean.GrouponGoodsModel.class));
            assertEquals(4, ((RecyclerView) offline.findViewById(R.id.shop_type_rv)).getAdapter().getItemCount());
        } finally {
            com.lanvavia.uhmcs.http.POSApiSerview.POS_URL = backend.url();
        }
    }

    @Test
    public void variantStockIsCountedPerVariant() {
        MainActivity main = main();
        // Three scans of the Original variant fill that variant's stock. A fourth scan is refused.
        for (int i = 0; i < 3; i++) {
            scan(main, "8880031");
        }
        assertEquals("Potato Chips|Original|3|S$9.00\n", cart(main));
        scan(main, "8880031");
        assertEquals("Not enough stock", message());
        card(main, "Potato Chips").performClick();
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.variant_list_container);
        // Only the variant that ran out is disabled. The other can still be picked.
        assertFalse(rows.getChildAt(0).isEnabled());
        assertTrue(rows.getChildAt(1).isEnabled());
        assertEquals("Stock: 3", text(card(main, "Potato Chips"), R.id.tv_stock));
    }
}
