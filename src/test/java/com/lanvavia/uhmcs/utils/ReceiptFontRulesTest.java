package com.lanvavia.uhmcs.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReceiptFontRulesTest {

    private static byte[] bytes(Context context, boolean compact) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ReceiptFontUtils.applyEnglishPrinterFont(out, context);
        ReceiptFontUtils.applyHeaderFooterLineSpacing(out, compact, context);
        return out.toByteArray();
    }

    @Test
    public void latinLanguagesPrintInTheSmallFontWithWiderLinesAndTheGoodsTableFillsTheLine() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserUtils.getInstance().setLanguage(context, "es");
        assertEquals(42, ReceiptFontUtils.getLineWidth(context, 0));
        assertEquals(64, ReceiptFontUtils.getLineWidth(context, 1));
        assertArrayEquals(new byte[]{0x1B, 0x4D, 0x01, 0x1B, 0x33, 20}, bytes(context, true));
        assertArrayEquals(new byte[]{0x1B, 0x4D, 0x01, 0x1B, 0x32}, bytes(context, false));

        UserUtils.getInstance().setLanguage(context, "th");
        assertEquals(48, ReceiptFontUtils.getLineWidth(context, 1));
        assertArrayEquals(new byte[]{0x1B, 0x33, 26}, bytes(context, true));
        assertEquals(32, Arrays.stream(ReceiptFontUtils.getGoodsColumnWidths(context, 0)).sum());
        assertEquals(48, Arrays.stream(ReceiptFontUtils.getGoodsColumnWidths(context, 1)).sum());
    }
}
