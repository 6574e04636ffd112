package com.lanvavia.uhmcs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvavia.uhmcs.R;
import com.google.gson.Gson;
import com.lanvavia.uhmcs.bean.CheckoutBean;
import com.lanvavia.uhmcs.bean.GrouponGoodsBean;
import com.lanvavia.uhmcs.bean.ReceiptPaymentLine;
import com.lanvavia.uhmcs.bean.ShopDataBean;
import com.lanvavia.uhmcs.http.BackendReachability;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.popupwindow.CheckoutPopupWindow;
import com.lanvavia.uhmcs.popupwindow.HavePaidPopupWindow;
import com.lanvavia.uhmcs.popupwindow.LanguageSelectPopupWindow;
import com.lanvavia.uhmcs.popupwindow.MoreFunctionPopupWindow;
import com.lanvavia.uhmcs.popupwindow.PosOpsGuidePopupWindow;
import com.lanvavia.uhmcs.util.AppReleaseDialog;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.CheckoutMoneyMath;
import com.lanvavia.uhmcs.utils.CheckoutPaymentSupport;
import com.lanvavia.uhmcs.utils.DisplayDateUtils;
import com.lanvavia.uhmcs.utils.LocaleContextUtils;
import com.lanvavia.uhmcs.utils.MyPrinterHelper;
import com.lanvavia.uhmcs.utils.NestedDimPopup;
import com.lanvavia.uhmcs.utils.OfflineOrderQueue;
import com.lanvavia.uhmcs.utils.ReceiptCommandUtils;
import com.lanvavia.uhmcs.utils.ReceiptConfigUtils;
import com.lanvavia.uhmcs.utils.UiScaleHelper;
import com.lanvavia.uhmcs.utils.UserUtils;
import com.lxj.xpopup.XPopup;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 收银主界面。
 */
public class MainActivity extends Activity {

    /** 购物车。 */
    private final List<GrouponGoodsBean.GrouponGoodsModel> cartList = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextUtils.attachBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        UserUtils user = UserUtils.getInstance();
        ShopDataBean.ShopData shop = user.getShopDataBean().getData().get(0);
        ((TextView) findViewById(R.id.tv_main_shop_name)).setText(shop.getShop_name());
        ((TextView) findViewById(R.id.tv_nickname)).setText(user.getLoginBase().getData().getUserinfo().getNickname());
        findViewById(R.id.tuichudenglv_btn).setOnClickListener(v -> {
            user.clearCashierSession(this);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
        findViewById(R.id.more_function_btn).setOnClickListener(v -> MoreFunctionPopupWindow.show(this, position -> {
            if (position == MoreFunctionPopupWindow.LANGUAGE) {
                new XPopup.Builder(this).asCustom(new LanguageSelectPopupWindow(this, null)).show();
            } else if (position == MoreFunctionPopupWindow.DISPLAY_SCALE) {
                showDisplayScale();
            } else if (position == MoreFunctionPopupWindow.APP_UPDATE) {
                AppReleaseDialog.show(this);
            }
        }));
        findViewById(R.id.checkout_btn).setOnClickListener(v -> checkout());
        findViewById(R.id.footer_pending_label_tv).setOnClickListener(v -> uploadPendingNow());
        OfflineOrderQueue.getInstance().setPendingListener(this::showPendingCount);
        OfflineOrderQueue.getInstance().requestSync("main-onCreate");
        handler.postDelayed(backendProbe, PROBE_MS);
        if (!user.isPosOpsGuideSeen()) {
            new XPopup.Builder(this).asCustom(new PosOpsGuidePopupWindow(this)).show();
        }
    }

    /** S / M / L; the choice recreates the screen with the scaled density. */
    private void showDisplayScale() {
        NestedDimPopup.show(this, R.layout.popupwindow_display_scale, (contentView, popupWindow) -> {
            String[] levels = {UiScaleHelper.LEVEL_S, UiScaleHelper.LEVEL_M, UiScaleHelper.LEVEL_L};
            int[] buttons = {R.id.btn_scale_s, R.id.btn_scale_m, R.id.btn_scale_l};
            for (int i = 0; i < levels.length; i++) {
                String level = levels[i];
                contentView.findViewById(buttons[i]).setSelected(level.equals(UiScaleHelper.getLevel(this)));
                contentView.findViewById(buttons[i]).setOnClickListener(v -> {
                    NestedDimPopup.dismiss(popupWindow);
                    UiScaleHelper.applyAndRecreate(this, level);
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(backendProbe);
        OfflineOrderQueue.getInstance().setPendingListener(null);
        super.onDestroy();
    }

    // ---- 结账、上传订单、离线待传 ----

    private static final long PROBE_MS = 30_000L;

    /** 有待传订单而后端不可达时，每 30 秒探测一次；请求成功即由 OkHttpUtil 报告后端恢复，队列随之上传。 */
    private final Runnable backendProbe = new Runnable() {
        @Override
        public void run() {
            if (OfflineOrderQueue.getInstance().hasPending() && !BackendReachability.getInstance().isReachable()) {
                Map<String, String> params = new HashMap<>();
                params.put("shop_id", UserUtils.getInstance().getCurrentShopUid());
                OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + "shop/pay/methods", params, new OkHttpUtil.OkHttpCallback() {
                    @Override
                    public void onSuccess(String responseData) {
                    }

                    @Override
                    public void onFailure(IOException e) {
                    }
                });
            }
            handler.postDelayed(this, PROBE_MS);
        }
    };

    private void checkout() {
        if (cartList.isEmpty()) {
            Toast.makeText(this, R.string.please_select_product, Toast.LENGTH_SHORT).show();
            return;
        }
        new CheckoutPopupWindow(this, cartList, (model, payment, online, split, cash, canuseBalance, inputAccount, paymentDetails) -> {
            OfflineOrderQueue.getInstance().ensureClientOrderSn(model);
            model.setPay_time(DisplayDateUtils.formatDateTimeNow());
            uploadLeg(model, paymentDetails, 0);
        }).show();
    }

    /**
     * 每笔支付各上传一次 Supermarket/addOrderzh（同一订单号，最后一笔 order_status 2，此前为 1）。
     * 连不上后端时，余下各笔若都可离线记账就合成一笔存入离线队列，否则提示需要后端。
     */
    private void uploadLeg(CheckoutBean model, List<ReceiptPaymentLine> lines, int index) {
        if (index == lines.size()) {
            orderPaid(model, lines);
            return;
        }
        CheckoutBean leg = legOf(model, lines, index, index + 1);
        OkHttpUtil.postJsonAsync(POSApiSerview.POS_URL + "Supermarket/addOrderzh", new HashMap<>(), new Gson().toJson(leg),
                new OkHttpUtil.OkHttpCallback() {
                    @Override
                    public void onSuccess(String responseData) {
                        runOnUiThread(() -> {
                            String msg = "";
                            try {
                                JSONObject json = new JSONObject(responseData);
                                msg = json.optString("msg", "");
                                if (ApiMessageUtils.isSuccessMessage(msg) || ApiMessageUtils.isPosApiSuccess(json)) {
                                    uploadLeg(model, lines, index + 1);
                                    return;
                                }
                            } catch (Exception ignored) {
                                msg = responseData;
                            }
                            Toast.makeText(MainActivity.this, getString(R.string.place_order_failed_fmt,
                                    ApiMessageUtils.localize(MainActivity.this, msg)), Toast.LENGTH_LONG).show();
                        });
                    }

                    @Override
                    public void onFailure(IOException e) {
                        runOnUiThread(() -> {
                            if (!OfflineOrderQueue.getInstance().enqueue(legOf(model, lines, index, lines.size()), index + 1)) {
                                Toast.makeText(MainActivity.this, R.string.backend_unavailable_local_mode, Toast.LENGTH_LONG).show();
                                return;
                            }
                            Toast.makeText(MainActivity.this, R.string.local_order_saved_offline, Toast.LENGTH_LONG).show();
                            orderPaid(model, lines);
                        });
                    }
                });
    }

    /**
     * 订单中第 from 到 to-1 笔支付合成的一次上传：各笔方式以逗号相连，实收相加，现金另带收款与找零；
     * 含最后一笔时 order_status 为 2。
     */
    private static CheckoutBean legOf(CheckoutBean model, List<ReceiptPaymentLine> lines, int from, int to) {
        Gson gson = new Gson();
        CheckoutBean leg = gson.fromJson(gson.toJson(model), CheckoutBean.class);
        List<String> types = new ArrayList<>();
        String payFee = CheckoutMoneyMath.zeroPlain();
        String cashPrice = CheckoutMoneyMath.zeroPlain();
        String cashChange = CheckoutMoneyMath.zeroPlain();
        for (ReceiptPaymentLine line : lines.subList(from, to)) {
            if (!types.contains(line.payType)) {
                types.add(line.payType);
            }
            payFee = CheckoutMoneyMath.accumulatePaid(payFee, line.appliedOrDisplay());
            if ("cash".equals(line.payType)) {
                cashPrice = CheckoutMoneyMath.accumulatePaid(cashPrice, line.amount);
                cashChange = CheckoutMoneyMath.accumulatePaid(cashChange, CheckoutMoneyMath.scaledPlain(
                        CheckoutMoneyMath.money(line.amount).subtract(CheckoutMoneyMath.money(line.appliedAmount))));
            }
        }
        leg.setPay_type(TextUtils.join(",", types));
        leg.setPay_fee(payFee);
        leg.setCash_price(cashPrice);
        leg.setCash_change(cashChange);
        leg.setOrder_status(to == lines.size() ? 2 : 1);
        return leg;
    }

    /** 已收款：清空购物车，按设置或该收款方式的强制打印出小票，显示已支付。 */
    private void orderPaid(CheckoutBean model, List<ReceiptPaymentLine> lines) {
        cartList.clear();
        if (ReceiptConfigUtils.getInstance(this).autoPrintOnCheckout()
                || CheckoutPaymentSupport.shouldForcePrintReceipt(this, model.getPay_type(), lines)) {
            MyPrinterHelper.getInstance().printCommand(this, ReceiptCommandUtils.getReceiptCommands(this, model,
                    model.getOrder_sn(), model.getPay_fee(), model.getDiscount_fee(), model.getCoupon_fee(),
                    model.getCash_price(), model.getCash_change(), CheckoutMoneyMath.zeroPlain()));
        }
        new HavePaidPopupWindow(this).show();
    }

    private void showPendingCount(int count) {
        TextView label = findViewById(R.id.footer_pending_label_tv);
        int failed = OfflineOrderQueue.getInstance().failedUploadCount();
        label.setText(getString(R.string.Local_bill_upload_required_count, count + failed));
        label.setVisibility(count + failed > 0 ? View.VISIBLE : View.GONE);
    }

    /** 点击待传数量：立即对账并上传。 */
    private void uploadPendingNow() {
        OfflineOrderQueue queue = OfflineOrderQueue.getInstance();
        int count = queue.pendingCount() + queue.failedUploadCount();
        if (count == 0) {
            Toast.makeText(this, R.string.offline_queue_nothing_pending, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, getString(R.string.offline_queue_sync_started_count, count), Toast.LENGTH_SHORT).show();
        queue.reconcileAndSyncNow(() -> {
            int failed = queue.failedUploadCount();
            Toast.makeText(this, failed > 0
                    ? getString(R.string.offline_queue_sync_done_with_failed_fmt, queue.pendingCount(), failed)
                    : getString(R.string.offline_queue_sync_done_fmt, queue.pendingCount()), Toast.LENGTH_LONG).show();
        });
    }
}
