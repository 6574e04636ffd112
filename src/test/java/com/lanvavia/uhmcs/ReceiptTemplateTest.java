package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lanvavia.uhmcs.activity.MainActivity;
import com.lanvavia.uhmcs.utils.ReceiptConfigUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.PrinterStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class ReceiptTemplateTest extends PrinterRun {

    private static Bitmap preview(View diy) {
        return ((BitmapDrawable) ((ImageView) diy.findViewById(R.id.iv_preview)).getDrawable()).getBitmap();
    }

    @Test
    public void previewFollowsEachSettingTestPrintSendsItAndOnlySaveKeepsIt() {
        MainActivity main = mainWithPrinter();
        ReceiptConfigUtils config = ReceiptConfigUtils.getInstance(main);

        View diy = openMore(main, R.id.xiaopiaoyangshi_btn);
        // The preview width follows the paper width: 576 at the default 80mm and 384 at 58mm.
        assertEquals(576, preview(diy).getWidth());
        diy.findViewById(R.id.rb_58mm).performClick();
        assertEquals(384, preview(diy).getWidth());
        int withShopName = preview(diy).getHeight();
        // Turning the shop name off changes the preview height.
        diy.findViewById(R.id.cb_shop_name).performClick();
        assertNotEquals(withShopName, preview(diy).getHeight());

        // The test print uses the draft, so the shop name is missing. With 58mm chosen, the
        // separator is exactly 32 dashes: a run of 32 ends in a newline and no run of 33 exists.
        diy.findViewById(R.id.btn_test_print).performClick();
        AppRun.idleUntil(() -> printer.jobs().size() == 1);
        String text = PrinterStandIn.receiptText(printer.jobs().get(0));
        assertFalse(text, text.contains("Orchard Mini Mart"));
        assertTrue(text, text.contains("Milk tea"));
        assertTrue(text, text.contains("-".repeat(32) + "\n"));
        assertFalse(text, text.contains("-".repeat(33)));

        // Save lists each changed setting as old → new, one per line.
        diy.findViewById(R.id.btn_save).performClick();
        AlertDialog changes = (AlertDialog) ShadowDialog.getLatestDialog();
        String listed = ((TextView) changes.findViewById(android.R.id.message)).getText().toString();
        assertEquals("Paper width: 80mm → 58mm\nShop name: On → Off", listed);
        changes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming ends preview mode and stores paper type 0 with the shop name off.
        AppRun.idleUntil(() -> !config.isPreviewing());
        assertEquals(0, config.getPaperType());
        assertFalse(config.showShopName());

        diy = openMore(main, R.id.xiaopiaoyangshi_btn);
        // Choosing 80mm sets the live config to type 1 at once. Closing drops the change: memory
        // and disk both read 0 again.
        diy.findViewById(R.id.rb_80mm).performClick();
        assertEquals(1, config.getPaperType());
        diy.findViewById(R.id.btn_close).performClick();
        assertEquals(0, config.getPaperType());
        assertEquals(0, config.captureDisk().paperType);
    }
}
