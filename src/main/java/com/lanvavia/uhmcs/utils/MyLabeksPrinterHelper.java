/*
 * Sends bitmap labels to a TSPL label printer. labelCommand scales and packs the bitmap into one
 * job, and printBitmapLabel sends it over USB or the LAN/Bluetooth transport as LabelPrinterConfig
 * says. Toasts are posted through runOnUiThread, which is what lets the print call run off the
 * main thread.
 */
package com.lanvavia.uhmcs.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.lanvavia.uhmcs.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * 标签打印机（TSPL，203 dpi 即 8 点/毫米）：位图缩放到标签点数、二值化后以 BITMAP 指令打印。
 * USB 链路直接写设备，局域网与蓝牙经 {@link LabelPrinterTransport}。
 */
public class MyLabeksPrinterHelper {

    private static final String TAG = "MyLabeksPrinter";
    private static final int DOTS_PER_MM = 8;
    private static final MyLabeksPrinterHelper INSTANCE = new MyLabeksPrinterHelper();

    private MyLabeksPrinterHelper() {
    }

    public static MyLabeksPrinterHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 打印一张位图标签；可在后台线程调用。
     *
     * @param notify 为 true 时先提示「正在打印」
     */
    public void printBitmapLabel(Activity activity, Bitmap bmp, int widthMm, int heightMm, int copies, boolean notify) {
        if (activity == null || bmp == null) {
            return;
        }
        // The application context is used for configuration and transport; the activity is used
        // only for toasts.
        Context app = activity.getApplicationContext();
        if (notify) {
            toast(activity, R.string.label_printing);
        }
        boolean sent;
        try {
            // Copies below 1 are raised to 1. Any IOException or RuntimeException, including one
            // thrown while building the job, ends in the same not-connected toast.
            byte[] job = labelCommand(bmp, widthMm, heightMm, Math.max(1, copies));
            if (LabelPrinterConfig.isUsb(app)) {
                sent = MyUsbDeviceHelper.getInstance().write(UserUtils.getInstance().getLABEKS_VENDOR_ID(),
                        UserUtils.getInstance().getLABEKS_PRODUCT_ID(), job);
            } else {
                new LabelPrinterTransport(app).send(job);
                sent = true;
            }
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "label send failed", e);
            sent = false;
        }
        if (!sent) {
            toast(activity, R.string.label_printer_not_connected);
        }
    }

    /** SIZE / GAP / CLS / BITMAP / PRINT；BITMAP 中 0 为打印点。 */
    static byte[] labelCommand(Bitmap bmp, int widthMm, int heightMm, int copies) throws IOException {
        int w = widthMm * DOTS_PER_MM;
        int h = heightMm * DOTS_PER_MM;
        // Scaling ignores aspect ratio and stretches the bitmap to exactly w × h dots. Example: a
        // 40 × 30 mm label is 320 × 240 dots, 40 bytes per row, 9600 bytes of bitmap data.
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
        int bytesPerRow = (w + 7) / 8;
        byte[] raw = new byte[bytesPerRow * h];
        // Starting with every bit at 1 leaves every pixel blank; only dark pixels clear their bit.
        java.util.Arrays.fill(raw, (byte) 0xFF);
        int[] row = new int[w];
        for (int y = 0; y < h; y++) {
            scaled.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                if (ImagePrinter.isDark(row[x])) {
                    raw[y * bytesPerRow + (x >> 3)] &= (byte) ~(0x80 >> (x & 7));
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("SIZE " + widthMm + " mm," + heightMm + " mm\r\nGAP 2 mm,0 mm\r\nCLS\r\n")
                .getBytes(StandardCharsets.US_ASCII));
        // BITMAP gives the width in bytes and the height in dots, so exactly bytesPerRow × h raw
        // bytes follow the trailing comma before PRINT.
        out.write(("BITMAP 0,0," + bytesPerRow + "," + h + ",0,").getBytes(StandardCharsets.US_ASCII));
        out.write(raw);
        out.write(("\r\nPRINT " + copies + ",1\r\n").getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }

    private static void toast(Activity activity, int resId) {
        activity.runOnUiThread(() -> Toast.makeText(activity, resId, Toast.LENGTH_SHORT).show());
    }
}
