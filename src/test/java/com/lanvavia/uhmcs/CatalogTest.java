package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvavia.uhmcs.activity.MainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.PosBackend;

/** Goods grid, cart, catalog products, temp items, members, held orders and the scale port. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class CatalogTest {

    private static PosBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = AppRun.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Signs in and waits until the grid shows the backend's six goods and the "+" tile. */
    private static MainActivity main() {
        MainActivity main = AppRun.signInToMain().get();
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        AppRun.idleUntil(() -> grid.getAdapter().getItemCount() == 7 && grid.getChildCount() == 7);
        return main;
    }

    /** The grid card whose title is the given one. */
    private static View card(MainActivity main, String title) {
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 2000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (title.contentEquals(text(child, R.id.title))) {
                return child;
            }
        }
        throw new AssertionError("no card " + title);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Cart lines as "title|spec|qty|line total". */
    private static String cart(MainActivity main) {
        RecyclerView rv = main.findViewById(R.id.selected_shop_rv);
        rv.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 440, 2000);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            sb.append(text(row, R.id.pinming)).append('|').append(text(row, R.id.pinming_sub)).append('|')
                    .append(text(row, R.id.shuliang)).append('|').append(text(row, R.id.heji)).append('\n');
        }
        return sb.toString();
    }

    /** The message of the latest message popup, which is then closed. */
    private static String message() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        String msg = text(popup.getContentView(), R.id.tv_message);
        popup.getContentView().findViewById(R.id.btn_confirm).performClick();
        return msg;
    }

    private static void scan(MainActivity main, String code) {
        ((EditText) main.findViewById(R.id.et_tiaoxingma)).setText(code);
        main.findViewById(R.id.sousuo_btn).performClick();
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

        card(main, "Cola 330ml").performClick();
        card(main, "Cola 330ml").performClick();
        card(main, "Milk Tea").performClick();
        scan(main, "8880032");
        assertEquals("Cola 330ml||2|S$5.00\nMilk Tea|Size M/Normal|1|S$3.50\nPotato Chips|BBQ|1|S$3.30\n", cart(main));
        assertEquals("Stock: 22", text(card(main, "Cola 330ml"), R.id.tv_stock));
        assertEquals("S$11.80", text(main.getWindow().getDecorView(), R.id.tv_zongjia));

        card(main, "Potato Chips").performClick();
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

        scan(main, "999");
        assertEquals("Product not found", message());
    }
}
