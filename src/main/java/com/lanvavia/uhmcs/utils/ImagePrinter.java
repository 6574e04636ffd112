/*
 * Turns an Android bitmap into a single ESC/POS raster block, one bit per pixel, thresholding each
 * pixel through isDark.
 */
package com.lanvavia.uhmcs.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 位图转 ESC/POS 光栅：GS v 0（m = 0），每行 ceil(宽/8) 字节，高位在左，1 为黑点。
 * 只输出光栅块，不带 ESC @、对齐或换行。
 */
public final class ImagePrinter {

    private ImagePrinter() {
    }

    public static byte[] convertBitmapToEscPos(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // Rows are padded to whole bytes. Width 100 gives 13 bytes, and the 4 unused bits stay 0,
        // which prints white.
        int bytesPerRow = (w + 7) / 8;
        byte[] out = new byte[8 + bytesPerRow * h];
        out[0] = 0x1D;
        out[1] = 0x76;
        out[2] = 0x30;
        out[3] = 0x00;
        // The width in bytes and the height in dots follow the four command bytes, each written
        // low byte first.
        out[4] = (byte) (bytesPerRow & 0xFF);
        out[5] = (byte) ((bytesPerRow >> 8) & 0xFF);
        out[6] = (byte) (h & 0xFF);
        out[7] = (byte) ((h >> 8) & 0xFF);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            bmp.getPixels(row, 0, w, 0, y, w, 1);
            int base = 8 + y * bytesPerRow;
            for (int x = 0; x < w; x++) {
                if (isDark(row[x])) {
                    out[base + (x >> 3)] |= (byte) (0x80 >> (x & 7));
                }
            }
        }
        return out;
    }

    /** 透明像素当白纸；其余按亮度取阈值 128。 */
    static boolean isDark(int argb) {
        if (Color.alpha(argb) < 128) {
            return false;
        }
        // This is a weighted luminance. For example, opaque pure red gives 255·299/1000 = 76,
        // which is below 128, so it prints black.
        int lum = (Color.red(argb) * 299 + Color.green(argb) * 587 + Color.blue(argb) * 114) / 1000;
        return lum < 128;
    }
}
