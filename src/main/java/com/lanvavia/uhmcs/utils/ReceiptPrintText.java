/*
 * Turns receipt text into ESC/POS bytes: text that passes a GBK check is written as GBK bytes, and
 * anything else is drawn line by line onto a white bitmap with per-script fonts and converted by
 * ImagePrinter. Per-thread state (paper width, alignment, width and height scale) is reset by
 * begin and then kept current by writeCmd. Commands must therefore go through writeCmd, on the
 * same thread, before the text they affect goes through write. The same character classification
 * and font choice also drive stylePreview, so an on-screen preview uses the fonts the raster path
 * draws with.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.text.Normalizer;

/**
 * 票据文字输出：能用 GBK 编码的行直接写出 GBK 字节，其余行（泰文、非 ASCII 拉丁字符等）
 * 用 {@code Canvas} 绘成点阵，再经 {@link ImagePrinter#convertBitmapToEscPos} 转成 ESC/POS 写出。
 *
 * <p>配套：
 * <ul>
 *   <li>{@link #begin}：每次列印开始前呼一次，重置状态并设定纸宽。</li>
 *   <li>{@link #writeCmd}：写出命令，同时追踪对齐与字体倍数。</li>
 *   <li>{@link #write}：文字输出的主要入口。</li>
 * </ul>
 * </p>
 *
 * <p>字体：{@code assets/fonts/NotoSansThai-Regular.ttf} 和 {@code assets/fonts/NotoSans-Regular.ttf}，
 * 缺失或载入失败时退回系统 SANS_SERIF。</p>
 */
public final class ReceiptPrintText {

    /** 泰文字体 assets 路径。 */
    private static final String THAI_ASSET = "fonts/NotoSansThai-Regular.ttf";

    /** 拉丁（含拉丁扩展）字体 assets 路径。 */
    private static final String LATIN_ASSET = "fonts/NotoSans-Regular.ttf";

    /** 每个字符的类别，用来决定该用哪个字体。 */
    private enum Kind { LATIN, THAI, OTHER }

    /** {纸宽像素, 对齐, 横向倍数, 纵向倍数}；默认 384px、左对齐、1 倍。 */
    private static final ThreadLocal<int[]> STATE = new ThreadLocal<int[]>() {
        // Each thread gets its own array, so a thread that has not called begin draws at 384px,
        // left aligned, at scale 1.
        @Override protected int[] initialValue() { return new int[]{384, 0, 1, 1}; }
    };

    /**
     * Application context used only for loading font assets; begin sets it per thread and leaves
     * the old value in place when it is given null.
     */
    private static final ThreadLocal<Context> APP = new ThreadLocal<>();

    private ReceiptPrintText() {}

    // =========================================================================
    /** 每次列印开始时呼一次，重置状态并设定纸宽（paperType 为 0 时 384px，否则 576px）。 */
    public static void begin(Context ctx, int paperType) {
        // The current thread's array is changed in place, so later writeCmd and write calls on
        // this thread see the new width at once.
        int[] s = STATE.get();
        s[0] = (paperType == 0) ? 384 : 576;
        s[1] = 0; s[2] = 1; s[3] = 1;
        // Only the application context is stored, so a short-lived context passed in is not held
        // by the thread.
        if (ctx != null) APP.set(ctx.getApplicationContext());
    }

    /** 写出命令，并追踪 ESC a 对齐、GS ! 字体倍数与 ESC @ 重置。 */
    public static void writeCmd(ByteArrayOutputStream out, byte[] cmd) throws IOException {
        // Null or empty commands write nothing and leave the tracked state untouched.
        if (cmd == null || cmd.length == 0) return;
        // The bytes are written before they are parsed, so tracking never filters or alters what
        // reaches the printer.
        out.write(cmd);
        if (cmd.length >= 3
                && (cmd[0] & 0xFF) == 0x1B && (cmd[1] & 0xFF) == 0x61) {
            int a = cmd[2] & 0xFF;
            int[] s = STATE.get();
            // Only the raw bytes 1 and 2 map to center and right; any other value, including 0, is
            // tracked as left.
            s[1] = (a == 1) ? 1 : (a == 2) ? 2 : 0;
            return;
        }
        if (cmd.length >= 3
                && (cmd[0] & 0xFF) == 0x1D && (cmd[1] & 0xFF) == 0x21) {
            // GS ! packs width in the high nibble and height in the low nibble, each counted from
            // zero: n = 0x11 gives width 2 and height 2, and n = 0x01 gives width 1 and height 2.
            int k = cmd[2] & 0xFF;
            int[] s = STATE.get();
            s[2] = ((k >> 4) & 0x0F) + 1; // width scale
            s[3] = (k & 0x0F) + 1;         // height scale
            return;
        }
        if (cmd.length >= 2
                && (cmd[0] & 0xFF) == 0x1B && (cmd[1] & 0xFF) == 0x40) {
            // ESC @ returns alignment and scale to their defaults but keeps the paper width set by
            // begin.
            int[] s = STATE.get();
            s[1] = 0; s[2] = 1; s[3] = 1;
        }
    }

    /**
     * 主要输出。不含泰文时先把拉丁扩展字符折叠成 ASCII；整串能用 GBK 编码就直接写出，
     * 否则逐行处理，GBK 编不出的行走点阵路径。
     */
    public static void write(ByteArrayOutputStream out, String s) throws IOException {
        if (s == null || s.isEmpty()) return;
        // Folding is skipped when any Thai is present, so accented Latin stays intact for the
        // raster path; otherwise "Café" becomes "Cafe" and can go out as text.
        if (!containsThai(s)) {
            s = foldLatin(s);
        }

        // When the whole string passes, its newlines travel inside the GBK bytes as 0x0A; for
        // example "Total 5\n" goes out in a single write.
        if (isGbkSafe(s)) {
            out.write(s.getBytes("GBK"));
            return;
        }

        // 依 \n 切行，逐行选择 GBK 文字或点阵输出。
        int start = 0;
        int len = s.length();
        // Each segment ending at a \n is emitted with a newline request; a trailing \n leaves
        // start equal to len, so no extra empty line follows.
        for (int i = 0; i < len; i++) {
            if (s.charAt(i) == '\n') {
                String line = s.substring(start, i);
                emitLine(out, line, true);
                start = i + 1;
            }
        }
        // The final segment, which has no closing \n, is emitted without a newline request.
        if (start < len) {
            emitLine(out, s.substring(start), false);
        }
    }

    private static void emitLine(ByteArrayOutputStream out, String line, boolean wantNewline)
            throws IOException {
        // An empty line between two \n becomes a white raster strip instead of 0x0A, so its height
        // follows the height scale; the start < len check keeps an empty last segment from
        // reaching here.
        if (line.isEmpty()) {
            if (wantNewline) writeBlank(out);
            return;
        }
        // GBK lines get 0x0A only when a newline was requested; raster lines never have one
        // appended.
        if (isGbkSafe(line)) {
            out.write(line.getBytes("GBK"));
            if (wantNewline) out.write(0x0A);
        } else {
            writeRasterLine(out, line);
        }
    }

    /**
     * 字符在票据上占的宽度单位：ASCII 与拉丁字符为 1，非间距组合符为 0，
     * GBK 可编码的其他字符为 2，其余为 1。
     */
    public static int unitOf(char cc) {
        // Example: 'A' gives 1, a combining accent 0, 'é' 1, '中' 2, and a Thai consonant 1 because
        // GBK cannot encode it.
        if (cc < 128) return 1;
        // Thai vowel and tone marks above or below a consonant are non-spacing marks too, so they
        // take no width.
        if (Character.getType(cc) == Character.NON_SPACING_MARK) return 0;
        if (kindOf(cc) == Kind.LATIN) return 1;
        CharsetEncoder ce = GBK_ENC.get();
        // reset returns the per-thread encoder to its initial state before the fresh canEncode
        // check.
        ce.reset();
        return ce.canEncode(cc) ? 2 : 1;
    }

    private static final Charset GBK = Charset.forName("GBK");
    /**
     * CharsetEncoder keeps mutable state, so each thread builds and reuses its own.
     */
    private static final ThreadLocal<CharsetEncoder> GBK_ENC = new ThreadLocal<CharsetEncoder>() {
        @Override protected CharsetEncoder initialValue() {
            return GBK.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT);
        }
    };

    /** 给预览视图树里的 TextView 逐 run 套上与打印相同的字体。 */
    public static void stylePreview(View root) {
        // A TextView is styled and not descended into; a ViewGroup is walked depth first over all
        // of its children.
        if (root instanceof TextView) { styleTextView((TextView) root); return; }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) stylePreview(g.getChildAt(i));
        }
    }

    // =========================================================================
    /** 是否整行都能用 GBK 文字输出（非 ASCII 的拉丁字符一律不算）。 */
    private static boolean isGbkSafe(String s) {
        // Any non-ASCII Latin character forces the raster path whether or not GBK could encode it,
        // and such lines are then drawn with the Latin font.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            Kind k = kindOf(c);
            if (k == Kind.LATIN && c >= 128) return false;
        }
        CharsetEncoder ce = GBK_ENC.get();
        ce.reset();
        // The encoding check on the whole string decides the rest: ASCII, CJK and other GBK
        // characters pass, and Thai fails.
        return ce.canEncode(s);
    }

    // =========================================================================
    /** 输出一行白色点阵作为空行，高度随纵向倍数。 */
    private static void writeBlank(ByteArrayOutputStream out) {
        int[] s = STATE.get();
        int targetW = s[0];
        // 24px per height step with an 8px floor: scale 1 gives 24px and scale 2 gives 48px.
        int targetH = Math.max(8, s[3] * 24);
        Bitmap bmp = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawColor(Color.WHITE);
        outWriteRaster(out, bmp);
    }

    /** 把 GBK 无法编码的一行用 Canvas 绘成点阵再写出。 */
    private static void writeRasterLine(ByteArrayOutputStream out, String line) {
        int[] state = STATE.get();
        int width = state[0];
        float scaleX = state[2];
        float scaleY = state[3];

        Context ctx = APP.get();
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // 字号随纵向倍数缩放，横向倍数用 textScaleX 表现。
        float baseSize = 22f * scaleY;
        float hx = (scaleY == 0) ? 1f : (scaleX / scaleY);
        paint.setTextSize(baseSize);
        paint.setTextScaleX(hx);

        float totalWidth = measureRuns(line, paint, ctx);
        float maxW = width - 8f; // 预留 8px 边距，超出时缩小字号（最小 10）
        // Overlong lines shrink in proportion: on 384px paper maxW is 376, so a line measuring 470
        // at size 22 drops to about 17.6. The size never goes below 10, so a very long line can
        // still run past the right edge.
        if (totalWidth > maxW && totalWidth > 0) {
            paint.setTextSize(Math.max(10f, baseSize * (maxW / totalWidth)));
            // Measuring again after the resize bases the alignment offsets below on the final
            // width.
            totalWidth = measureRuns(line, paint, ctx);
        }

        // Metrics are read from the paint as measureRuns left it, that is, with the final size and
        // the last run's typeface.
        Paint.FontMetrics fm = paint.getFontMetrics();
        // The height is the ascent-to-descent span plus 4px, and the baseline at -ascent + 2
        // leaves 2px above the tallest glyph.
        int bitmapH = Math.max(8, (int) Math.ceil(fm.descent - fm.ascent) + 4);
        Bitmap bmp = Bitmap.createBitmap(width, bitmapH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);

        float x;
        int align = state[1];
        // Alignment comes from the last tracked ESC a: center splits the leftover width, right
        // leaves a 4px margin, and left starts at 0. A negative offset from an overlong line is
        // clamped to 0.
        if (align == 1) {
            x = (width - totalWidth) / 2f;
        } else if (align == 2) {
            x = width - totalWidth - 4f;
        } else {
            x = 0f;
        }
        if (x < 0) x = 0f;
        float baseline = -fm.ascent + 2f;
        drawRuns(c, line, x, baseline, paint, ctx);

        outWriteRaster(out, bmp);
    }

    /** 逐 run 套对应字体后量出整行宽度。 */
    private static float measureRuns(String line, TextPaint paint, Context ctx) {
        // Each run is measured with the same typeface drawRuns will set for it, so the summed
        // width matches where drawRuns places the glyphs.
        float w = 0;
        int i = 0;
        while (i < line.length()) {
            int j = runEnd(line, i);
            paint.setTypeface(typefaceFor(line.charAt(i), ctx));
            w += paint.measureText(line, i, j);
            i = j;
        }
        return w;
    }

    /** 逐 run 套对应字体地画。 */
    private static void drawRuns(Canvas c, String line, float x, float baseline,
                                  TextPaint paint, Context ctx) {
        int i = 0;
        while (i < line.length()) {
            int j = runEnd(line, i);
            paint.setTypeface(typefaceFor(line.charAt(i), ctx));
            c.drawText(line, i, j, x, baseline, paint);
            // x advances by each run's measured width, so the runs sit end to end and span the
            // total that measureRuns returned.
            x += paint.measureText(line, i, j);
            i = j;
        }
    }

    /** 从 start 起同类别字符（非间距组合符跟随前字）组成的 run 的结尾位置。 */
    private static int runEnd(String s, int start) {
        // A run always holds at least its start character, and following non-spacing marks stay in
        // it whatever their own kind; for example 'e' plus U+0301 (kind OTHER) forms one Latin
        // run.
        Kind k0 = kindOf(s.charAt(start));
        int i = start + 1;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.getType(c) != Character.NON_SPACING_MARK
                    && kindOf(c) != k0) {
                break;
            }
            i++;
        }
        return i;
    }

    /** 依字符类别选字体。 */
    private static Typeface typefaceFor(char c, Context ctx) {
        // OTHER characters, such as CJK, use the system SANS_SERIF and never load the asset fonts.
        switch (kindOf(c)) {
            case LATIN: return latinTypeface(ctx);
            case THAI:  return thaiTypeface(ctx);
            default:    return Typeface.SANS_SERIF;
        }
    }

    /** 字符类别：U+0E00–U+0E7F 为 THAI，ASCII 与拉丁扩展区块为 LATIN，其他为 OTHER。 */
    private static Kind kindOf(char ch) {
        // The Thai range is tested first, and all ASCII counts as LATIN, so digits, spaces and
        // punctuation join Latin runs.
        if (ch >= 0x0E00 && ch <= 0x0E7F) return Kind.THAI;
        if (ch < 0x0080) return Kind.LATIN;
        Character.UnicodeBlock b = Character.UnicodeBlock.of(ch);
        if (b == Character.UnicodeBlock.LATIN_1_SUPPLEMENT
                || b == Character.UnicodeBlock.LATIN_EXTENDED_A
                || b == Character.UnicodeBlock.LATIN_EXTENDED_B
                || b == Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL) {
            return Kind.LATIN;
        }
        return Kind.OTHER;
    }

    // =========================================================================
    /** 懒加载的拉丁字体。 */
    private static volatile Typeface latinFace;
    /** 懒加载的泰文字体。 */
    private static volatile Typeface thaiFace;

    private static Typeface latinTypeface(Context ctx) {
        // Double-checked lazy load: the volatile read skips locking once the face is set, and the
        // lock makes concurrent first calls load only once. Whatever the first call gets,
        // including the SANS_SERIF fallback when ctx is null, stays cached for the process.
        Typeface f = latinFace;
        if (f != null) return f;
        synchronized (ReceiptPrintText.class) {
            if (latinFace == null) latinFace = loadAsset(ctx, LATIN_ASSET);
            return latinFace;
        }
    }

    private static Typeface thaiTypeface(Context ctx) {
        // Same double-checked caching as the Latin face, under the same class lock.
        Typeface f = thaiFace;
        if (f != null) return f;
        synchronized (ReceiptPrintText.class) {
            if (thaiFace == null) thaiFace = loadAsset(ctx, THAI_ASSET);
            return thaiFace;
        }
    }

    private static Typeface loadAsset(Context ctx, String path) {
        // A null context, a missing asset (createFromAsset throws a RuntimeException) and a null
        // result all fall back to SANS_SERIF.
        if (ctx == null) return Typeface.SANS_SERIF;
        try {
            Typeface t = Typeface.createFromAsset(ctx.getAssets(), path);
            return (t != null) ? t : Typeface.SANS_SERIF;
        } catch (RuntimeException e) {
            return Typeface.SANS_SERIF;
        }
    }

    /**
     * 文字含泰文或非 ASCII 拉丁字符时，改成 SpannableString，
     * 给泰文 run 与含非 ASCII 的拉丁 run 套上对应字体。
     */
    private static void styleTextView(TextView tv) {
        CharSequence text = tv.getText();
        // Null or empty text is left as it is.
        if (text == null || text.length() == 0) return;
        String s = text.toString();
        boolean needsStyling = false;
        // Text that is plain ASCII or has only OTHER characters skips styling entirely, and the
        // TextView keeps its original text object.
        for (int i = 0; i < s.length(); i++) {
            Kind k = kindOf(s.charAt(i));
            if (k == Kind.THAI || k == Kind.LATIN && s.charAt(i) >= 128) {
                needsStyling = true;
                break;
            }
        }
        if (!needsStyling) return;
        // The SpannableString is built from the plain string, so spans already on the original
        // text are not carried over.
        SpannableString ss = new SpannableString(s);
        Context ctx = tv.getContext();
        int i = 0, n = s.length();
        while (i < n) {
            Kind k0 = kindOf(s.charAt(i));
            // OTHER characters are skipped one at a time and keep the view's own font.
            if (k0 == Kind.OTHER) { i++; continue; }
            int j = runEnd(s, i);
            // 纯 ASCII 的拉丁 run 保持原字体。
            boolean styled = (k0 == Kind.THAI) || hasNonAscii(s, i, j);
            if (styled) {
                ss.setSpan(new FaceSpan(typefaceFor(s.charAt(i), ctx)), i, j,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i = j;
        }
        tv.setText(ss);
    }

    private static boolean hasNonAscii(String s, int start, int end) {
        for (int i = start; i < end; i++) if (s.charAt(i) >= 128) return true;
        return false;
    }

    /**
     * 只在 run 上设定 typeface 的 {@link MetricAffectingSpan}，
     * 让测量与绘制都用同一字体。
     */
    private static final class FaceSpan extends MetricAffectingSpan {
        private final Typeface tf;
        FaceSpan(Typeface tf) { this.tf = tf; }
        /**
         * The typeface is set for both measuring and drawing, so line breaking and glyph drawing
         * agree within the run.
         */
        @Override public void updateDrawState(TextPaint p)    { p.setTypeface(tf); }
        @Override public void updateMeasureState(TextPaint p) { p.setTypeface(tf); }
    }

    /**
     * 把非 ASCII 的拉丁字符折叠成 ASCII：°、º 变 o，ª 变 a，¿、¡ 去掉，
     * 其余取 NFD 分解后的 ASCII 部分。其他字符不动。
     */
    private static String foldLatin(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Non-Latin characters, including Thai and CJK, pass through unchanged.
            if (c < 0x80 || kindOf(c) != Kind.LATIN) { sb.append(c); continue; }
            if (c == '\u00B0' || c == '\u00BA') sb.append('o');
            else if (c == '\u00AA') sb.append('a');
            else if (c == '\u00BF' || c == '\u00A1') {}
            else {
                // Example: 'é' decomposes to 'e' plus U+0301, and only 'e' is kept; 'ß' has no
                // decomposition and is at least 0x80, so it is dropped.
                String nfd = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
                for (int j = 0; j < nfd.length(); j++) {
                    char b = nfd.charAt(j);
                    if (Character.getType(b) == Character.NON_SPACING_MARK) continue;
                    if (b < 0x80) sb.append(b);
                }
            }
        }
        return sb.toString();
    }

    /** 字串是否含泰文字符。 */
    private static boolean containsThai(String s) {
        for (int i = 0; i < s.length(); i++) {
            // A single Thai character anywhere is enough for write to leave the whole string
            // unfolded.
            if (kindOf(s.charAt(i)) == Kind.THAI) return true;
        }
        return false;
    }

    private static void outWriteRaster(ByteArrayOutputStream out, Bitmap bmp) {
        try {
            // The bitmap is recycled in finally, so callers must not reuse it after this call; an
            // IOException from the write is discarded.
            out.write(ImagePrinter.convertBitmapToEscPos(bmp));
        } catch (IOException ignored) {
        } finally {
            bmp.recycle();
        }
    }
}
