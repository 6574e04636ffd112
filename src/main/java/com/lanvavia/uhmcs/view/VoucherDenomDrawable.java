/*
 * Draws a ticket-shaped voucher denomination tile: a rounded rectangle with semicircular notches
 * in the top and bottom edges at 72% of the width, joined by a dashed vertical line. The selected
 * flag picks a yellow fill with a navy border, or a white fill with a grey border. The constructor
 * sets up the stroke paints once, and draw rebuilds the outline from the current bounds on every
 * call. setAlpha and setColorFilter apply to all three paints.
 */
package com.lanvavia.uhmcs.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class VoucherDenomDrawable extends Drawable {

    private static final int DASH = 0xFF64748B;
    private static final int BORDER = 0xFFCBD5E1;
    private static final int NAVY = 0xFF1E3A5F;
    private static final int YELLOW = 0xFFFFD60A;
    private static final int WHITE = 0xFFFFFFFF;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outline = new Path();
    private final float density;
    private final PathEffect dashEffect;
    private final boolean selected;

    public VoucherDenomDrawable(boolean selected, float density) {
        this.selected = selected;
        // A non-positive density falls back to 1, so every density-scaled size stays positive.
        this.density = density <= 0f ? 1f : density;
        // Dashes are 3 units on and 3.5 off; for example, density 2 gives 6 px dashes with 7 px
        // gaps.
        this.dashEffect = new DashPathEffect(
                new float[]{3f * this.density, 3.5f * this.density},
                0f
        );

        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth((selected ? 2f : 1.5f) * this.density);
        strokePaint.setColor(selected ? NAVY : BORDER);

        dashPaint.setStyle(Paint.Style.STROKE);
        dashPaint.setStrokeWidth(1.5f * this.density);
        dashPaint.setColor(selected ? NAVY : DASH);
        dashPaint.setPathEffect(dashEffect);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.width() <= 0 || bounds.height() <= 0) {
            return;
        }

        // Insetting by one density unit keeps half of the widest stroke (2 units, centred on the
        // path) inside the bounds.
        float inset = density;
        float left = bounds.left + inset;
        float top = bounds.top + inset;
        float right = bounds.right - inset;
        float bottom = bounds.bottom - inset;
        float radius = 10f * density;
        float notchRadius = 7f * density;
        // Example: bounds 0..200 at density 1 give left 1, right 199 and splitX = 1 + 198 × 0.72 =
        // 143.56.
        float splitX = left + ((right - left) * 0.72f);

        outline.reset();
        outline.moveTo(left + radius, top);
        outline.lineTo(splitX - notchRadius, top);
        // Semicircular notch cut into the top edge at the split line
        RectF topNotch = new RectF(
                splitX - notchRadius,
                top - notchRadius,
                splitX + notchRadius,
                top + notchRadius
        );
        // Sweeping from 180° back through 90° bends the arc downward into the tile, so the notch
        // bites into it instead of bulging out.
        outline.arcTo(topNotch, 180f, -180f, false);
        outline.lineTo(right - radius, top);
        // Each quadTo uses the corner point as its control point, giving a rounded corner about 10
        // units in radius.
        outline.quadTo(right, top, right, top + radius);
        outline.lineTo(right, bottom - radius);
        outline.quadTo(right, bottom, right - radius, bottom);
        outline.lineTo(splitX + notchRadius, bottom);
        // Matching notch cut into the bottom edge
        RectF bottomNotch = new RectF(
                splitX - notchRadius,
                bottom - notchRadius,
                splitX + notchRadius,
                bottom + notchRadius
        );
        // Sweeping from 0° back through 270° bends the arc upward into the tile, mirroring the top
        // notch.
        outline.arcTo(bottomNotch, 0f, -180f, false);
        outline.lineTo(left + radius, bottom);
        outline.quadTo(left, bottom, left, bottom - radius);
        outline.lineTo(left, top + radius);
        outline.quadTo(left, top, left + radius, top);
        outline.close();

        fillPaint.setStyle(Paint.Style.FILL);
        // setColor also sets alpha, so the alpha given to setAlpha is put back.
        int alpha = fillPaint.getAlpha();
        fillPaint.setColor(selected ? YELLOW : WHITE);
        fillPaint.setAlpha(alpha);
        canvas.drawPath(outline, fillPaint);
        canvas.drawPath(outline, strokePaint);
        // The dashed line stops notchRadius plus 2 units short of each edge, so it never reaches
        // into the notches.
        canvas.drawLine(
                splitX,
                top + (notchRadius + 2f * density),
                splitX,
                bottom - (notchRadius + 2f * density),
                dashPaint
        );
    }

    /**
     * Returns the same split fraction that draw hard-codes, so the two must be changed together.
     */
    public static float contentEndRatio() {
        return 0.72f;
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        strokePaint.setAlpha(alpha);
        dashPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        strokePaint.setColorFilter(colorFilter);
        dashPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The result is translucent because the corners and notches leave transparent pixels and
        // alpha can be lowered.
        return PixelFormat.TRANSLUCENT;
    }
}
