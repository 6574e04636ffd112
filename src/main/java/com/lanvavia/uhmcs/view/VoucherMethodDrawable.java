package com.lanvavia.uhmcs.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Draws the payment-method thumbnail for the voucher list:
 * a white receipt card with serrated left and right edges,
 * left portion colored (rose = mall, teal = CDC voucher),
 * a white QR-style stub mark centered in the stub,
 * and a dark stroke border.
 */
public class VoucherMethodDrawable extends Drawable {

    private static final int WHITE       = 0xFFFFFFFF;
    private static final int STROKE      = 0xFF111827;
    private static final int MALL_STUB   = 0xFFE11D48;
    private static final int MALL_STUB_SELECTED = 0xFFBE123C;
    private static final int CDC_STUB    = 0xFF0D9488;
    private static final int CDC_STUB_SELECTED = 0xFF0F766E;
    private static final int STUB_MARK   = 0xFFFFFFFF;

    /** Width fraction of the colored receipt stub (left portion). */
    public static final float STUB_RATIO = 0.28f;

    private final Paint fillPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path  outline     = new Path();
    private final float density;
    private final boolean selected;
    private final boolean cdc;

    public VoucherMethodDrawable(boolean selected, float density) {
        this(selected, density, false);
    }

    public VoucherMethodDrawable(boolean selected, float density, boolean cdc) {
        this.selected = selected;
        this.cdc = cdc;
        this.density = density <= 0f ? 1f : density;

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth((selected ? 2.5f : 1.5f) * this.density);
        strokePaint.setColor(STROKE);

        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(1.2f * this.density);
        markPaint.setColor(STUB_MARK);
    }

    /**
     * Only a payment method code that isCdc() accepts selects the CDC colors; any other code draws
     * the mall stub.
     */
    public VoucherMethodDrawable(boolean selected, float density, String paymentMethodCode) {
        this(selected, density, isCdc(paymentMethodCode));
    }

    /**
     * Null, empty and whitespace-only codes give false. Matching ignores surrounding spaces and
     * case, using Locale.ROOT so the result does not depend on the device language.
     */
    public static boolean isCdc(String paymentMethodCode) {
        if (TextUtils.isEmpty(paymentMethodCode)) {
            return false;
        }
        return "cdc_voucher".equals(paymentMethodCode.trim().toLowerCase(Locale.ROOT));
    }

    private int stubColor() {
        if (cdc) {
            return selected ? CDC_STUB_SELECTED : CDC_STUB;
        }
        return selected ? MALL_STUB_SELECTED : MALL_STUB;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        if (b.width() <= 0 || b.height() <= 0) return;

        float left   = b.left;
        float top    = b.top;
        float right  = b.right;
        float bottom = b.bottom;

        // Serration depth
        float serDepth = Math.max(density * 3f, Math.min(b.height() / 10f, density * 6f));

        float stubWidth    = b.width() * STUB_RATIO;
        float stubRight    = left + stubWidth;
        float stubLeft     = left;

        // Build path with serrated left and right edges
        buildSerratedPath(outline, left, top, right, bottom, serDepth);

        // 1) White body
        fillPaint.setStyle(Paint.Style.FILL);
        // setColor also sets alpha, so the alpha given to setAlpha is put back after each colour.
        int alpha = fillPaint.getAlpha();
        fillPaint.setColor(WHITE);
        fillPaint.setAlpha(alpha);
        canvas.drawPath(outline, fillPaint);

        // 2) Colored stub (clip to serrated path to match the edge)
        canvas.save();
        // Clipping makes the stub follow the left teeth instead of filling the notches between
        // them.
        canvas.clipPath(outline);
        fillPaint.setColor(stubColor());
        fillPaint.setAlpha(alpha);
        canvas.drawRect(stubLeft, top, stubRight, bottom, fillPaint);

        // 3) QR-style white mark centered in the stub
        float markSz  = Math.min(b.height() * 0.42f, (stubWidth - 8f * density));
        float markL   = stubLeft + (stubWidth - markSz) / 2f;
        float markT   = top + (b.height() - markSz) / 2f;
        float markR   = markL + markSz;
        float markB   = markT + markSz;

        // Outer square
        canvas.drawRect(new RectF(markL, markT, markR, markB), markPaint);
        // Inner square (inset 22%)
        float inset = markSz * 0.22f;
        canvas.drawRect(markL + inset, markT + inset, markR - inset, markB - inset, markPaint);
        // Two small filled squares along the diagonal
        float dot = markSz / 5f;
        // markPaint is shared, so it goes back to STROKE below; the next draw starts with the
        // outline squares.
        markPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(markL + dot, markT + dot,
                markL + 2.2f * dot, markT + 2.2f * dot, markPaint);
        canvas.drawRect(markL + 2.8f * dot, markT + 2.8f * dot,
                markL + 4f * dot, markT + 4f * dot, markPaint);
        markPaint.setStyle(Paint.Style.STROKE);

        // The border is drawn after restore so that the outer half of the stroke is not clipped
        // away.
        canvas.restore();

        // 4) Outline border on top
        canvas.drawPath(outline, strokePaint);
    }

    /**
     * Produces a rectangle with straight top and bottom edges whose right
     * and left edges are rows of small zigzag teeth of the given depth.
     */
    private static void buildSerratedPath(Path p, float left, float top,
                                          float right, float bottom, float depth) {
        // depth must be positive, or the tooth loops below never advance.
        p.reset();
        float innerLeft = left + depth;
        float innerRight = right - depth;
        // Top edge
        p.moveTo(innerLeft, top);
        p.lineTo(innerRight, top);
        // Right edge — zigzag teeth from top to bottom
        boolean outer = true;
        float y = top;
        // Each step moves by depth, capped at the edge, and alternates between the outer and inner
        // x. The 0.5 px slack avoids a sliver tooth caused by float rounding. For example, a
        // height of 80 with depth 8 gives 10 points.
        while (y < bottom - 0.5f) {
            y = Math.min(bottom, y + depth);
            p.lineTo(outer ? right : innerRight, y);
            outer = !outer;
        }
        // Bottom edge
        p.lineTo(innerLeft, bottom);
        // Left edge — zigzag teeth from bottom to top
        outer = true;
        float upY = bottom;
        while (upY > top + 0.5f) {
            upY = Math.max(top, upY - depth);
            p.lineTo(outer ? left : innerLeft, upY);
            outer = !outer;
        }
        p.close();
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        strokePaint.setAlpha(alpha);
        markPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        strokePaint.setColorFilter(colorFilter);
        markPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
