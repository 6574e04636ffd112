/*
 * Prints one beverage label per unit of each item with spec text in a checkout order.
 * printIfNeeded computes the order number, time and queue number on the caller's thread, then
 * parses the goods JSON on a worker thread. For each copy, the worker has the UI thread build the
 * bitmap, waits for it, sends it to the label printer and pauses before the next one.
 */
package com.lanvavia.uhmcs.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvavia.uhmcs.bean.CheckoutBean;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * 按商品份数打印饮品标签。
 */
public final class BeverageLabelPrintHelper {

    private static final String TAG = "BeverageLabelPrint";

    private BeverageLabelPrintHelper() {
    }

    /**
     * Returns at once when the order has no beverage items. The queueOrderSn argument overrides
     * the bean's order_sn when it is not empty.
     */
    public static void printIfNeeded(final Activity activity, final CheckoutBean orderBean, String queueOrderSn) {
        if (activity == null || orderBean == null
                || !ProductExtrasHelper.orderHasBeverageItems(orderBean.getGoodsjson())) {
            return;
        }
        final String orderSn = TextUtils.isEmpty(queueOrderSn) ? orderBean.getOrder_sn() : queueOrderSn;
        // A pay time that formatCheckoutTime cannot use falls back to the current time passed to
        // it.
        final String timeText = !TextUtils.isEmpty(orderBean.getPay_time())
                ? DisplayDateUtils.formatCheckoutTime(orderBean.getPay_time(), DisplayDateUtils.formatDateTimeNow())
                : DisplayDateUtils.formatDateTimeNow();
        final int queueNo = orderBean.getQueue_no();

        new Thread(() -> {
            try {
                Gson gson = new Gson();
                ArrayList<CheckoutBean.GoodsJsonBean> goodsList = gson.fromJson(orderBean.getGoodsjson(),
                        new TypeToken<ArrayList<CheckoutBean.GoodsJsonBean>>() {
                        }.getType());
                // A JSON parse error throws instead and is caught below, so nothing prints.
                if (goodsList == null || goodsList.isEmpty()) {
                    return;
                }
                int widthMm = UserUtils.getInstance().getLabelWidth(activity);
                int heightMm = UserUtils.getInstance().getLabelHeight(activity);
                if (widthMm <= 0) {
                    widthMm = 40;
                }
                if (heightMm <= 0) {
                    heightMm = 30;
                }
                for (CheckoutBean.GoodsJsonBean goods : goodsList) {
                    // Items without spec text are skipped, so they get no label.
                    if (goods == null || TextUtils.isEmpty(goods.getGoods_sku_text())) {
                        continue;
                    }
                    // A quantity of zero or less still prints one label.
                    int qty = Math.max(1, goods.getGoods_num());
                    for (int i = 0; i < qty; i++) {
                        final Bitmap[] labelHolder = new Bitmap[1];
                        final CountDownLatch latch = new CountDownLatch(1);
                        // The label view must be built on the UI thread; wait for it before printing.
                        activity.runOnUiThread(() -> {
                            try {
                                labelHolder[0] = BeverageLabelBitmapGenerator.generate(
                                        activity, queueNo, goods.getTitle(), goods.getGoods_sku_text(), timeText, orderSn);
                            } catch (Exception e) {
                                Log.e(TAG, "generate label failed", e);
                            } finally {
                                // Counting down in finally keeps await from blocking forever when
                                // generate throws.
                                latch.countDown();
                            }
                        });
                        latch.await();
                        if (labelHolder[0] != null) {
                            MyLabeksPrinterHelper.getInstance().printBitmapLabel(
                                    activity, labelHolder[0], widthMm, heightMm, 1, false);
                            // An 800 ms pause separates labels. An interrupt here or in await
                            // lands in the outer catch and cancels all remaining labels.
                            Thread.sleep(800L);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "beverage label print failed", e);
            }
        }).start();
    }
}
