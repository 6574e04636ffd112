/*
 * Pins down the receipt bytes and layout that follow from the app language. It covers the ESC/POS
 * font and line-spacing commands and line widths for Spanish against Thai, and the reformatting of
 * dashed checkout dates. It also checks the raster image sent for text that GBK cannot encode.
 */
package com.lanvavia.uhmcs.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReceiptRulesTest {

    /**
     * The font command is written before the spacing, so the expected arrays list the font bytes
     * first; for Thai the font part is empty.
     */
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
        // ESC M 1 selects the printer's small font and ESC 3 20 sets 20-dot line spacing when
        // compact; non-compact sends ESC 2, the default spacing.
        assertArrayEquals(new byte[]{0x1B, 0x4D, 0x01, 0x1B, 0x33, 20}, bytes(context, true));
        assertArrayEquals(new byte[]{0x1B, 0x4D, 0x01, 0x1B, 0x32}, bytes(context, false));

        // For Thai no font command is sent, compact spacing is 26 dots, and width 1 is 48 columns
        // instead of 64.
        UserUtils.getInstance().setLanguage(context, "th");
        assertEquals(48, ReceiptFontUtils.getLineWidth(context, 1));
        assertArrayEquals(new byte[]{0x1B, 0x33, 26}, bytes(context, true));
        // The goods columns always fill the whole line: 32 columns for width 0 and 48 for width 1.
        assertEquals(32, Arrays.stream(ReceiptFontUtils.getGoodsColumnWidths(context, 0)).sum());
        assertEquals(48, Arrays.stream(ReceiptFontUtils.getGoodsColumnWidths(context, 1)).sum());
    }

    @Test
    public void checkoutTimeWithDashesInDayMonthYearOrderKeepsItsDate() {
        // Day-month-year with dashes keeps its day, month and time and comes out with slashes.
        assertEquals("25/12/2023 10:30:00", DisplayDateUtils.formatCheckoutTime("25-12-2023 10:30:00", ""));
        assertEquals("05/06/2023", DisplayDateUtils.formatCheckoutTime("05-06-2023", ""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLineGbkCannotEncodeGoesOutAsOneInkedRasterOfThePaperWidth() throws Exception {
        ReceiptPrintText.begin(RuntimeEnvironment.getApplication(), 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ReceiptPrintText.write(out, "ขอบคุณ\n");
        byte[] job = out.toByteArray();
        // GS v 0 in mode 0 with 48 bytes (384 dots) per row; bytes 6 and 7 hold the row count, low
        // byte first.
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0, 48, 0}, Arrays.copyOf(job, 6));
        int rows = (job[6] & 0xFF) + 256 * (job[7] & 0xFF);
        // An 8-byte header plus 48 bytes per row accounts for the whole job, so nothing else is
        // printed.
        assertEquals(8 + 48 * rows, job.length);
        int inked = 0;
        for (int i = 8; i < job.length; i++) {
            inked += Integer.bitCount(job[i] & 0xFF);
        }
        // More than 100 set bits shows that glyphs were drawn rather than a blank raster.
        assertTrue(inked > 100);
    }
}
