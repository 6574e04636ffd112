/*
 * Runs the checkout screen for one cart. The constructor turns the cart into a CheckoutBean
 * holding the goods JSON, total and item count. show() opens the popup, renders the cached ready
 * payment methods, then refreshes them from shop/pay/methods. The cashier picks a method, which
 * select stores in payType, and submits a tender; payLeg, payGateway and yeahPay each produce a
 * CashLeg, which addLeg records into legs while accumulating paid, cashPrice and cashChange. Once
 * addLeg sees the total settled, finish writes the pay types and sums onto the order, dismisses
 * the popup and hands the order plus a copy of the legs to the listener. show() must run before
 * any other method, because view is assigned only inside its layout callback.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.CheckoutBean;
import com.lanvavia.uhmcs.bean.CheckoutPaymentMethod;
import com.lanvavia.uhmcs.bean.GrouponGoodsBean;
import com.lanvavia.uhmcs.bean.LoginBase;
import com.lanvavia.uhmcs.bean.ReceiptPaymentLine;
import com.lanvavia.uhmcs.display.RetailDisplayManager;
import com.lanvavia.uhmcs.display.RetailDisplayStrings;
import com.lanvavia.uhmcs.http.BackendReachability;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.CheckoutMethodsCache;
import com.lanvavia.uhmcs.utils.CheckoutMoneyMath;
import com.lanvavia.uhmcs.utils.CheckoutPaymentSupport;
import com.lanvavia.uhmcs.utils.CurrencyUtils;
import com.lanvavia.uhmcs.utils.CustomPayLabelCache;
import com.lanvavia.uhmcs.utils.NestedDimPopup;
import com.lanvavia.uhmcs.utils.OfflineOrderQueue;
import com.lanvavia.uhmcs.utils.PayBrandUtils;
import com.lanvavia.uhmcs.utils.PayTypeLabelUtils;
import com.lanvavia.uhmcs.utils.PosApiJsonUtils;
import com.lanvavia.uhmcs.utils.ProductExtrasHelper;
import com.lanvavia.uhmcs.utils.UserUtils;
import com.lanvavia.uhmcs.utils.YeahPayCloudClient;
import com.lanvavia.uhmcs.utils.YeahPayCloudPayWayLabels;
import com.lanvavia.uhmcs.utils.YeahPayPaymentGate;
import com.lanvavia.uhmcs.utils.YeahPayPosOperations;
import com.lanvavia.uhmcs.utils.YeahPayPosService;
import com.lanvavia.uhmcs.view.VoucherDenomDrawable;

import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * 收银台：应收金额、店铺收款方式（现金、自定义与代金券、网关），逐笔收款（现金找零、券面额、不足时留余额续收），
 * 收齐后把结算单与各笔支付经 {@link PopupWindowOnClickListener.CheckoutOnClickListener} 交回主界面。
 */
public class CheckoutPopupWindow {

    /**
     * Gson target type used to decode both the tool and the all arrays of the methods response
     * into method lists.
     */
    private static final Type METHOD_LIST = new TypeToken<List<CheckoutPaymentMethod>>() {}.getType();

    private final Activity activity;
    private final PopupWindowOnClickListener.CheckoutOnClickListener listener;
    /**
     * Filled once in the constructor; finish only adds the payment totals and status before
     * handing it to the listener.
     */
    private final CheckoutBean order = new CheckoutBean();
    /**
     * Read once at construction, so this checkout keeps using the shop that was current when it
     * was created.
     */
    private final String shopUid = UserUtils.getInstance().getCurrentShopUid();
    private final List<CheckoutPaymentMethod> methods = new ArrayList<>();
    /**
     * One ReceiptPaymentLine per accepted payment, in collection order; its size also decides the
     * split flag passed in finish.
     */
    private final List<ReceiptPaymentLine> legs = new ArrayList<>();
    /**
     * Running sum of each leg's payFee as a plain money string, compared against total_fee to get
     * the balance due.
     */
    private String paid = CheckoutMoneyMath.zeroPlain();
    /**
     * cashPrice and cashChange sum only the cash legs; other payment types never change them.
     */
    private String cashPrice = CheckoutMoneyMath.zeroPlain();
    private String cashChange = CheckoutMoneyMath.zeroPlain();
    /**
     * Channel code of the selected method, null until the first select; renderMethods keeps it
     * across refreshes while a button with that tag still exists.
     */
    private String payType;
    /** The cloud QR pay way picked last. */
    private String qrWay;
    private View view;
    private PopupWindow popupWindow;

    /**
     * Converts each cart model into a goods line with a scaled unit price and line total. The
     * scaled totals are summed with BigDecimal, so lines of 3.50 and 1.25 give 4.75 exactly.
     * total_amount and total_fee start equal, with zero discount and coupon fees. User id and
     * machine number are set only when a login is present.
     */
    public CheckoutPopupWindow(Activity activity, List<GrouponGoodsBean.GrouponGoodsModel> cart,
                               PopupWindowOnClickListener.CheckoutOnClickListener listener) {
        this.activity = activity;
        this.listener = listener;
        List<CheckoutBean.GoodsJsonBean> goods = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        int allNum = 0;
        for (GrouponGoodsBean.GrouponGoodsModel model : cart) {
            CheckoutBean.GoodsJsonBean line = new CheckoutBean.GoodsJsonBean();
            line.setTitle(model.getTitle());
            line.setGoods_num(model.getShuliang());
            line.setGoods_price(CheckoutMoneyMath.scaledPlain(ProductExtrasHelper.effectiveUnitPrice(model)));
            line.setPay_price(CheckoutMoneyMath.scaledPlain(model.getHeji()));
            line.setDiscount(model.getDiscount());
            line.setOnline_type(model.getOnline_type());
            line.setGoods_id(model.getGoods_id());
            line.setGoods_sn(model.getGoods_sn());
            line.setSn(model.getSn());
            ProductExtrasHelper.fillGoodsJsonBean(line, model);
            goods.add(line);
            // Adds the scaled line total, the same value written as pay_price above, so the order
            // total is built from the amounts the goods lines carry.
            total = total.add(CheckoutMoneyMath.scaled(model.getHeji()));
            allNum += model.getShuliang();
        }
        String totalPlain = CheckoutMoneyMath.scaledPlain(total);
        order.setGoodsjson(new Gson().toJson(goods));
        order.setAllNum(allNum);
        order.setTotal_amount(totalPlain);
        order.setTotal_fee(totalPlain);
        order.setDiscount_fee(CheckoutMoneyMath.zeroPlain());
        order.setCoupon_fee(CheckoutMoneyMath.zeroPlain());
        order.setMember_phone("");
        order.setType(1);
        order.setXf_type("1");
        order.setShop_id(shopUid);
        // Only the login object is null-checked; its data and userinfo are read directly once a
        // login exists.
        LoginBase login = UserUtils.getInstance().getLoginBase();
        if (login != null) {
            order.setUser_id(login.getData().getUserinfo().getUserId());
            order.setMachineNumber(login.getData().getUserinfo().getNickname());
        }
    }

    public void show() {
        // The layout callback is the only place view is assigned. It wires close, pay
        // configuration, the paid column (leg list) and submit, and binds the YeahPay buttons
        // against the popup's parent container.
        popupWindow = NestedDimPopup.show(activity, R.layout.popupwindow_checkout, (contentView, popup) -> {
            view = contentView;
            contentView.findViewById(R.id.close_btn).setOnClickListener(v -> NestedDimPopup.dismiss(popup));
            contentView.findViewById(R.id.pay_config_btn).setOnClickListener(v -> showPayConfig());
            contentView.findViewById(R.id.checkout_paid_column).setOnClickListener(v -> showLegs());
            contentView.findViewById(R.id.pay_submit).setOnClickListener(v -> payLeg());
            bindYeahPay((ViewGroup) contentView.getParent());
        });
        // A null result means no popup was shown; returning here also keeps renderMethods from
        // reaching the still-unset view.
        if (popupWindow == null) {
            return;
        }
        // 先用缓存的收款方式，服务器返回后刷新；连不上时沿用缓存。
        renderMethods(CheckoutMethodsCache.loadReady(activity, shopUid));
        Map<String, String> params = new HashMap<>();
        params.put("shop_id", shopUid);
        // The fetched tool and all lists are merged, stored in both caches, and the screen is then
        // re-rendered from CheckoutMethodsCache.loadReady. Both the first render and this one
        // therefore go through the same cache read.
        OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + "shop/pay/methods", params, new OkHttpUtil.OkHttpCallback() {
            @Override
            public void onSuccess(String responseData) {
                try {
                    JSONObject root = new JSONObject(responseData);
                    JSONObject data = PosApiJsonUtils.dataObject(root);
                    List<CheckoutPaymentMethod> tool = new Gson().fromJson(PosApiJsonUtils.arrayField(data, "tool").toString(), METHOD_LIST);
                    List<CheckoutPaymentMethod> all = new Gson().fromJson(PosApiJsonUtils.arrayField(data, "all").toString(), METHOD_LIST);
                    List<CheckoutPaymentMethod> merged = CheckoutPaymentSupport.mergeAllReadyMethods(tool, all);
                    CheckoutMethodsCache.remember(activity, shopUid, merged);
                    CustomPayLabelCache.remember(activity, merged);
                    // Rendering touches views, so it is posted to the UI thread; parsing and cache
                    // writes finish before the post.
                    activity.runOnUiThread(() -> renderMethods(CheckoutMethodsCache.loadReady(activity, shopUid)));
                } catch (Exception ignored) {
                }
            }

            // A failed request leaves the cached methods already on screen in place.
            @Override
            public void onFailure(IOException e) {
            }
        });
    }

    /**
     * Replaces methods with the ready list and rebuilds the custom and gateway button rows from
     * it. The cash button comes from the layout and is only relabelled and tagged. Selection keeps
     * the current payType while a view with that tag exists; otherwise it uses the shop's default
     * pay type, and falls back to cash when neither has a button.
     */
    private void renderMethods(List<CheckoutPaymentMethod> ready) {
        methods.clear();
        methods.addAll(ready);
        LinearLayout custom = view.findViewById(R.id.offline_custom_pay_rows);
        LinearLayout gateway = view.findViewById(R.id.gateway_pay_rows);
        custom.removeAllViews();
        gateway.removeAllViews();
        for (CheckoutPaymentMethod method : CheckoutPaymentSupport.extractOfflineCustomMethods(methods)) {
            custom.addView(methodButton(method));
        }
        for (CheckoutPaymentMethod method : CheckoutPaymentSupport.mergeGatewayMethods(methods, null)) {
            gateway.addView(methodButton(method));
        }
        TextView cash = view.findViewById(R.id.xianjin_btn);
        CheckoutPaymentMethod cashMethod = CheckoutPaymentSupport.findMethod(methods, "cash");
        cash.setText(cashMethod != null ? cashMethod.displayName() : activity.getString(R.string.cashamount));
        cash.setTag("cash");
        cash.setOnClickListener(v -> select("cash"));
        String preferred = payType != null ? payType : CheckoutPaymentSupport.defaultPayType(methods);
        // findViewWithTag searches the whole content tree, including the dynamic rows, because
        // every payment button is tagged with its channel code.
        select(view.findViewWithTag(preferred) != null ? preferred : "cash");
        refreshSummary();
    }

    /**
     * Builds one full-width row 56 dp tall with 8 dp below it, converted by display density; at
     * density 2.0 that is 112 px tall with a 16 px margin. The channel-code tag is what restyle,
     * select and findViewWithTag depend on.
     */
    private TextView methodButton(CheckoutPaymentMethod method) {
        TextView button = new TextView(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(56 * activity.getResources().getDisplayMetrics().density));
        lp.bottomMargin = Math.round(8 * activity.getResources().getDisplayMetrics().density);
        button.setLayoutParams(lp);
        button.setText(method.displayName());
        button.setTag(method.channelCode());
        button.setOnClickListener(v -> select(method.channelCode()));
        return button;
    }

    /**
     * Records the chosen code and repaints every tagged button, so only the one equal to payType
     * looks selected. It then clears the tender field and rebuilds the denomination cards, showing
     * their scroll row only for a voucher method.
     */
    private void select(String code) {
        payType = code;
        restyle(view.findViewById(R.id.xianjin_btn));
        restyle(view.findViewById(R.id.offline_custom_pay_rows));
        restyle(view.findViewById(R.id.gateway_pay_rows));
        ((EditText) view.findViewById(R.id.et_pay_fee)).setText("");
        LinearLayout denoms = view.findViewById(R.id.quick_amount_row);
        denoms.removeAllViews();
        CheckoutPaymentMethod method = CheckoutPaymentSupport.findMethod(methods, code);
        boolean voucher = CheckoutPaymentSupport.isVoucherMethod(method);
        view.findViewById(R.id.quick_amount_scroll).setVisibility(voucher ? View.VISIBLE : View.GONE);
        if (voucher) {
            // Each denomination double is turned into a BigDecimal with valueOf, which uses the
            // double's decimal string, so 0.1 stays 0.1 rather than its binary expansion.
            for (Double value : method.denominationList()) {
                denoms.addView(denomCard(denoms, BigDecimal.valueOf(value)));
            }
        }
    }

    /**
     * Walks the view tree recursively. Tagged TextViews get the brand style for their tag, drawn
     * as selected when the tag equals payType. ViewGroups recurse into their children, and any
     * other view is left alone.
     */
    private void restyle(View v) {
        if (v instanceof TextView && v.getTag() != null) {
            PayBrandUtils.applyButtonStyle((TextView) v, v.getTag().toString(), v.getTag().equals(payType));
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                restyle(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** 券面额卡片：每点一次把该面额加到实收，点过的卡片显示选中。 */
    private View denomCard(ViewGroup parent, BigDecimal value) {
        View card = LayoutInflater.from(activity).inflate(R.layout.item_voucher_denom, parent, false);
        float density = activity.getResources().getDisplayMetrics().density;
        TextView amount = card.findViewById(R.id.denom_amount);
        amount.setText(CheckoutMoneyMath.scaledPlain(value));
        // Right padding is the card width times the share past the drawable's content end; a 200
        // px card with a ratio of 0.75 reserves 50 px, keeping the amount text out of that area.
        amount.setPadding(amount.getPaddingLeft(), 0,
                Math.round(card.getLayoutParams().width * (1 - VoucherDenomDrawable.contentEndRatio())), 0);
        card.setBackground(new VoucherDenomDrawable(false, density));
        card.findViewById(R.id.denom_check).setVisibility(View.INVISIBLE);
        card.setOnClickListener(v -> {
            EditText tender = view.findViewById(R.id.et_pay_fee);
            // Adds to whatever the field already holds, so tapping 50 then 20 gives 70. Cards are
            // only ever marked here; select clears the field and rebuilds fresh unmarked cards.
            tender.setText(CheckoutMoneyMath.scaledPlain(CheckoutMoneyMath.money(tender.getText().toString()).add(value)));
            card.setBackground(new VoucherDenomDrawable(true, density));
            card.findViewById(R.id.denom_check).setVisibility(View.VISIBLE);
        });
        return card;
    }

    /** 收一笔：现金找零，券按面额记账，其它按实收；网关与终端收款需要后端。 */
    private void payLeg() {
        // Reads the trimmed tender and the method for the current payType; a tender not above zero
        // is rejected first, with voucher-specific wording.
        String tender = ((EditText) view.findViewById(R.id.et_pay_fee)).getText().toString().trim();
        CheckoutPaymentMethod method = CheckoutPaymentSupport.findMethod(methods, payType);
        boolean voucher = CheckoutPaymentSupport.isVoucherMethod(method);
        if (CheckoutMoneyMath.money(tender).compareTo(BigDecimal.ZERO) <= 0) {
            toast(activity.getString(voucher ? R.string.please_select_voucher_amount : R.string.Amount_must_0));
            return;
        }
        // Types that OfflineOrderQueue can queue locally pass even when the backend is
        // unreachable; every other type is stopped here before any leg is built.
        if (!OfflineOrderQueue.canQueueLocally(payType) && !BackendReachability.getInstance().isReachable()) {
            toast(activity.getString(R.string.backend_unavailable_local_mode));
            return;
        }
        // Gateway types build a non-cash leg and hand it to payGateway; that leg is recorded only
        // after the customer display reports payment.
        if (CheckoutPaymentSupport.isGatewayOnlineType(payType)) {
            payGateway(payType, method, CheckoutMoneyMath.cashOrTenderLeg(tender, order.getTotal_fee(), paid, false));
            return;
        }
        // Falls back to a log label when payType has no method entry, for example cash when the
        // shop list lacks one.
        String name = method != null ? method.displayName() : PayTypeLabelUtils.paymentLogLabel(activity, payType, null);
        // Vouchers use voucherLeg; every other type uses cashOrTenderLeg, whose last flag is true
        // only for cash, the one type whose cashPrice and cashChange addLeg accumulates.
        addLeg(payType, name, voucher
                ? CheckoutMoneyMath.voucherLeg(tender, order.getTotal_fee(), paid)
                : CheckoutMoneyMath.cashOrTenderLeg(tender, order.getTotal_fee(), paid, "cash".equals(payType)), null);
    }

    /**
     * 网关收款：先在后端建网关单，顾客屏显示二维码与金额，收银端等待 RetailDisplayManager 轮询结果。
     * 付款成功记一笔；收银员取消或付款失败时本单留在收银台。
     */
    private void payGateway(String type, CheckoutPaymentMethod method, CheckoutMoneyMath.CashLeg leg) {
        // The leg's payFee, formatted once, is used both in the wait popup and on the customer
        // display.
        String amountText = CurrencyUtils.format(leg.payFee);
        GatewayPayWaitPopupWindow wait = new GatewayPayWaitPopupWindow(activity);
        wait.show(amountText);
        Map<String, String> params = new HashMap<>();
        params.put("shop_id", shopUid);
        params.put("pay_type", type);
        params.put("total_amount", leg.payFee);
        // The create request sends only shop, pay type and leg amount; the response's data object
        // supplies the QR content and out_trade_no.
        OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + "shop/pay/create", params, new OkHttpUtil.OkHttpCallback() {
            @Override
            public void onSuccess(String responseData) {
                activity.runOnUiThread(() -> {
                    JSONObject root;
                    try {
                        root = new JSONObject(responseData);
                    } catch (Exception e) {
                        wait.showFailed(activity.getString(R.string.gateway_pay_init_failed));
                        return;
                    }
                    JSONObject data = root.optJSONObject("data");
                    // A non-success status or missing data shows the server msg localized, or the
                    // generic init-failure text when msg is empty.
                    if (!ApiMessageUtils.isPosApiSuccess(root) || data == null) {
                        String msg = root.optString("msg", "");
                        wait.showFailed(TextUtils.isEmpty(msg) ? activity.getString(R.string.gateway_pay_init_failed)
                                : ApiMessageUtils.localize(activity, msg));
                        return;
                    }
                    // An empty QR content stops here with its own message instead of putting a
                    // blank code on the customer display.
                    String qrContent = CheckoutPaymentSupport.resolveGatewayQrDisplay(data, method).qrContent;
                    if (TextUtils.isEmpty(qrContent)) {
                        wait.showFailed(activity.getString(R.string.gateway_pay_no_qr));
                        return;
                    }
                    // 建单期间收银员已关掉等待框：不再显示二维码。
                    if (!wait.isShowing()) {
                        return;
                    }
                    // out_trade_no defaults to empty when absent. The listener below is the only
                    // path that records a gateway leg.
                    RetailDisplayManager.getInstance().showGatewayPayment(RetailDisplayStrings.YOUR_ORDER, amountText,
                            RetailDisplayStrings.payTypeLabel(type), qrContent, data.optString("out_trade_no", ""),
                            new RetailDisplayManager.GatewayListener() {
                                @Override
                                public void onOutcomeStarted(RetailDisplayManager.OutcomeKind kind, String detail) {
                                    // Only a FAILED outcome changes the wait popup, replacing its
                                    // content with the detail text.
                                    if (kind == RetailDisplayManager.OutcomeKind.FAILED) {
                                        wait.showFailed(detail);
                                    }
                                }

                                @Override
                                public void onPaid(String outTradeNo, String transactionId) {
                                    // Records the leg computed before the request, together with
                                    // the gateway transactionId, so paid moves only on confirmed
                                    // payment.
                                    wait.dismiss();
                                    addLeg(type, method != null ? method.displayName() : PayTypeLabelUtils.paymentLogLabel(activity, type, null), leg, transactionId);
                                }

                                @Override
                                public void onCancelled() {
                                    // Cancelling just closes the wait popup; no leg is added and
                                    // the balance due stays the same.
                                    wait.dismiss();
                                }

                                @Override
                                public void onFailed(String message) {
                                }
                            });
                });
            }

            @Override
            public void onFailure(IOException e) {
                // A network failure on create shows the init-failure text in the same wait popup.
                activity.runOnUiThread(() -> wait.showFailed(activity.getString(R.string.gateway_pay_init_failed)));
            }
        });
    }

    /** 记一笔已收款（带该笔自己的交易号）：收齐即结账，否则留下余额由下一笔支付。 */
    private void addLeg(String type, String name, CheckoutMoneyMath.CashLeg leg, String transactionId) {
        // settled is computed before paid changes, from the total, the amount paid so far and this
        // leg's payFee.
        boolean settled = CheckoutMoneyMath.isSettled(order.getTotal_fee(), paid, leg.payFee);
        // The displayed amount is the leg's cashPrice when it is non-empty, otherwise payFee; the
        // applied amount is always payFee. For example, cashPrice 100 with payFee 80 shows 100 and
        // applies 80.
        ReceiptPaymentLine line = new ReceiptPaymentLine(type, name, TextUtils.isEmpty(leg.cashPrice) ? leg.payFee : leg.cashPrice, leg.payFee);
        line.transactionId = transactionId;
        legs.add(line);
        // paid accumulates payFee for every type, while the cash-only sums below track cashPrice
        // and cashChange separately.
        paid = CheckoutMoneyMath.accumulatePaid(paid, leg.payFee);
        if ("cash".equals(type)) {
            cashPrice = CheckoutMoneyMath.accumulatePaid(cashPrice, leg.cashPrice);
            cashChange = CheckoutMoneyMath.accumulatePaid(cashChange, leg.cashChange);
        }
        refreshSummary();
        // An unsettled leg re-selects the same type, which clears the tender and cards, and shows
        // the remaining balance for the next leg.
        if (!settled) {
            select(type);
            toast(activity.getString(R.string.partial_payment_continue,
                    CurrencyUtils.format(CheckoutMoneyMath.receiptBalanceDue(order.getTotal_fee(), paid))));
            return;
        }
        // Change is announced only when the accumulated cash change is positive, just before
        // finishing.
        if (CheckoutMoneyMath.money(cashChange).signum() > 0) {
            toast(activity.getString(R.string.changeamount) + " " + CurrencyUtils.format(cashChange));
        }
        finish();
    }

    /** YeahPay：终端（刷卡或扫码）、云端刷卡、云端二维码（先选支付方式，顶层叠在收银台上）。 */
    private void bindYeahPay(ViewGroup topHost) {
        // The three YeahPay buttons come from the layout; parallel arrays pair each id with its
        // type key. They are styled here once as unselected, and their clicks call yeahPay
        // directly without changing payType.
        int[] buttons = {R.id.yeahpay_btn, R.id.yeahpay_cloud_btn, R.id.yeahpay_cloud_qr_btn};
        String[] types = {"yeahpay", "yeahpay_cloud", "yeahpay_cloud_qr"};
        for (int i = 0; i < buttons.length; i++) {
            PayBrandUtils.applyButtonStyle(view.findViewById(buttons[i]), types[i], false);
        }
        // The terminal button first asks card or scan; item 0 maps to card and any other choice to
        // scan.
        view.findViewById(R.id.yeahpay_btn).setOnClickListener(v -> new AlertDialog.Builder(activity)
                .setItems(new String[]{activity.getString(R.string.pay_list_yeahpay_card), activity.getString(R.string.scan_pay)},
                        (dialog, which) -> yeahPay("yeahpay", which == 0 ? "card" : "scan", null))
                .show());
        view.findViewById(R.id.yeahpay_cloud_btn).setOnClickListener(v -> yeahPay("yeahpay_cloud", null, null));
        // The QR way picker opens on topHost and receives the last picked way; the new way is
        // stored in qrWay before paying.
        view.findViewById(R.id.yeahpay_cloud_qr_btn).setOnClickListener(v -> YeahPayCloudQrPickPopupWindow.show(topHost, qrWay,
                (way, label) -> {
                    qrWay = way;
                    yeahPay("yeahpay_cloud_qr", way, label);
                }));
    }

    /**
     * 收一笔 YeahPay：金额为输入的实收（不超过待付），空时为待付余额。终端与云端调用会阻塞，放在后台线程，
     * 等待窗口的取消经 YeahPayPaymentGate 中止；成功后记一笔，该笔交易号为本次 bizOrderId。
     */
    private void yeahPay(String type, String way, String wayLabel) {
        // Charges the typed tender capped at the balance due, or the whole due when nothing
        // positive is typed. With 30 due, typing 50 charges 30, leaving it blank charges 30, and
        // typing 10 charges 10.
        BigDecimal due = CheckoutMoneyMath.receiptBalanceDue(order.getTotal_fee(), paid);
        BigDecimal typed = CheckoutMoneyMath.money(((EditText) view.findViewById(R.id.et_pay_fee)).getText().toString().trim());
        String amount = CheckoutMoneyMath.scaledPlain(typed.signum() > 0 ? typed.min(due) : due);
        // A fresh bizOrderId for each attempt identifies the transaction to the terminal or cloud
        // and is the fallback transaction id.
        String bizOrderId = YeahPayPosOperations.newBizOrderId();
        boolean terminal = "yeahpay".equals(type);
        boolean qr = "yeahpay_cloud_qr".equals(type);
        GatewayPayWaitPopupWindow wait = new GatewayPayWaitPopupWindow(activity);
        // Cancel on the wait popup only signals YeahPayPaymentGate; the outcome still arrives
        // through the worker thread's result below.
        wait.setOnCancelListener(YeahPayPaymentGate::requestCancel);
        // Title and hint follow the route: terminal, cloud QR (naming the way when a label exists)
        // or cloud card.
        wait.showTerminalWaiting(activity.getString(terminal ? R.string.yeahpay_wait_title
                        : qr ? R.string.yeahpay_cloud_qr_wait_title : R.string.yeahpay_cloud_card),
                !qr ? activity.getString(R.string.yeahpay_wait_hint) : TextUtils.isEmpty(wayLabel)
                        ? activity.getString(R.string.yeahpay_cloud_qr_wait_hint)
                        : activity.getString(R.string.yeahpay_cloud_qr_wait_hint_way, wayLabel),
                CurrencyUtils.format(amount));
        // The worker reads no views; it uses only the amount and ids captured above and posts all
        // UI work back with runOnUiThread.
        new Thread(() -> {
            boolean ok;
            String message;
            String txn;
            String name;
            if (terminal) {
                // Terminal results supply their own bizOrderId as the transaction id, and the leg
                // name is built from the response JSON.
                YeahPayPosService.Result r = "scan".equals(way) ? YeahPayPosService.scanPay(activity, amount, bizOrderId)
                        : YeahPayPosService.cardConsume(activity, amount, bizOrderId);
                if ("scan".equals(way) && YeahPayPaymentGate.isCancelledMessage(r.message)) {
                    // 扫码交易取消时自己不发 CANCEL，由这里让终端退出这笔
                    YeahPayPosService.cancel(activity, bizOrderId);
                }
                ok = r.success;
                message = r.message;
                txn = r.bizOrderId;
                name = YeahPayCloudPayWayLabels.buildUsbCardDisplayName(activity, r.responseJson);
            } else {
                YeahPayCloudClient.Result r = qr ? YeahPayCloudClient.qrConsumeAndWait(amount, bizOrderId, way)
                        : YeahPayCloudClient.cardConsumeAndWait(amount, bizOrderId);
                ok = r.success;
                message = r.message;
                // The cloud result's bizOrderId is used when present, otherwise the locally
                // generated one.
                txn = TextUtils.isEmpty(r.bizOrderId) ? bizOrderId : r.bizOrderId;
                name = YeahPayCloudPayWayLabels.buildDisplayName(activity, qr, r.payWay, r.payWayCode, r.mppName, r.cardNo);
            }
            activity.runOnUiThread(() -> {
                if (ok) {
                    wait.dismiss();
                    // The leg is computed against paid as it stands when the result arrives, as a
                    // non-cash tender leg of the charged amount.
                    addLeg(type, name, CheckoutMoneyMath.cashOrTenderLeg(amount, order.getTotal_fee(), paid, false), txn);
                } else if (YeahPayPaymentGate.isCancelledMessage(message)) {
                    wait.dismiss();
                    toast(activity.getString(R.string.yeahpay_payment_cancelled));
                } else {
                    wait.showFailed(activity.getString(terminal ? R.string.yeahpay_payment_failed_fmt
                            : R.string.yeahpay_cloud_payment_failed_fmt, message));
                }
            });
        }).start();
    }

    /**
     * Shows the total due, paid so far, balance due and accumulated cash change; it runs after
     * every render and every recorded leg.
     */
    private void refreshSummary() {
        ((TextView) view.findViewById(R.id.yingshou_tv)).setText(CurrencyUtils.format(order.getTotal_fee()));
        ((TextView) view.findViewById(R.id.yishou_tv)).setText(CurrencyUtils.format(paid));
        ((TextView) view.findViewById(R.id.daizhifu_tv)).setText(
                CurrencyUtils.format(CheckoutMoneyMath.receiptBalanceDue(order.getTotal_fee(), paid)));
        ((TextView) view.findViewById(R.id.zhaolin_tv)).setText(CurrencyUtils.format(cashChange));
    }

    private void finish() {
        // Collects pay types in first-use order without duplicates, so legs of cash, card and cash
        // give "cash,card".
        LinkedHashSet<String> types = new LinkedHashSet<>();
        for (ReceiptPaymentLine line : legs) {
            types.add(line.payType);
        }
        order.setPay_type(TextUtils.join(",", types));
        order.setPay_fee(paid);
        order.setCash_price(cashPrice);
        order.setCash_change(cashChange);
        order.setOrder_status(2);
        // The popup is dismissed before the listener runs. The listener receives a copy of legs,
        // and the split flag is "1" whenever more than one leg was taken.
        NestedDimPopup.dismiss(popupWindow);
        listener.onClick(order, order.getPay_type(), "0", legs.size() > 1 ? "1" : "0", cashPrice, "", "",
                new ArrayList<>(legs));
    }

    private void showLegs() {
        // Opens a nested popup with the paid and remaining totals and one row per leg. Rows are
        // numbered from 1 by layout position and show each leg's appliedOrDisplay amount; the
        // empty hint appears only when no leg exists.
        NestedDimPopup.show(activity, R.layout.popupwindow_checkout_payment_legs, (contentView, popup) -> {
            ((TextView) contentView.findViewById(R.id.payment_legs_hint)).setText(activity.getString(
                    R.string.checkout_payment_legs_hint, CurrencyUtils.format(paid),
                    CurrencyUtils.format(CheckoutMoneyMath.receiptBalanceDue(order.getTotal_fee(), paid))));
            contentView.findViewById(R.id.payment_legs_empty).setVisibility(legs.isEmpty() ? View.VISIBLE : View.GONE);
            RecyclerView rv = contentView.findViewById(R.id.payment_legs_rv);
            rv.setLayoutManager(new LinearLayoutManager(activity));
            rv.setAdapter(new BaseQuickAdapter<ReceiptPaymentLine, BaseViewHolder>(R.layout.item_checkout_payment_leg, legs) {
                @Override
                protected void convert(BaseViewHolder helper, ReceiptPaymentLine item) {
                    helper.setText(R.id.leg_index_tv, String.valueOf(helper.getLayoutPosition() + 1));
                    helper.setText(R.id.leg_name_tv, item.displayName);
                    helper.setText(R.id.leg_amount_tv, CurrencyUtils.format(item.appliedOrDisplay()));
                }
            });
            contentView.findViewById(R.id.payment_legs_close).setOnClickListener(v -> NestedDimPopup.dismiss(popup));
        });
    }

    /** 按收款方式设置“强制打印小票”，键名与 CheckoutPaymentSupport.isForcePrintEnabled 读取的一致。 */
    private void showPayConfig() {
        // 与收银台按钮同序：现金、自定义与券、网关。
        List<CheckoutPaymentMethod> rows = new ArrayList<>();
        // When the shop list has no cash method, a local entry is built so cash always gets a
        // force-print row first.
        CheckoutPaymentMethod cash = CheckoutPaymentSupport.findMethod(methods, "cash");
        if (cash == null) {
            cash = new CheckoutPaymentMethod();
            cash.pay_type = "cash";
            cash.name = activity.getString(R.string.cashamount);
        }
        rows.add(cash);
        rows.addAll(CheckoutPaymentSupport.extractOfflineCustomMethods(methods));
        rows.addAll(CheckoutPaymentSupport.mergeGatewayMethods(methods, null));
        SharedPreferences prefs = activity.getSharedPreferences(
                CheckoutPaymentSupport.PAY_CONFIG_PREFS, Context.MODE_PRIVATE);
        NestedDimPopup.show(activity, R.layout.popupwindow_checkout_pay_config, (contentView, popup) -> {
            RecyclerView rv = contentView.findViewById(R.id.pay_config_rv);
            rv.setLayoutManager(new LinearLayoutManager(activity));
            rv.setAdapter(new BaseQuickAdapter<CheckoutPaymentMethod, BaseViewHolder>(R.layout.item_checkout_pay_config, rows) {
                @Override
                protected void convert(BaseViewHolder helper, CheckoutPaymentMethod item) {
                    // The key depends on the method kind: offline bookkeeping methods use their
                    // custom key, gateway methods their method key, and all others the bare
                    // channel code, each wrapped by forcePrintPrefKey.
                    String key = CheckoutPaymentSupport.forcePrintPrefKey(
                            CheckoutPaymentSupport.isOfflineBookkeepingMethod(item) ? CheckoutPaymentSupport.prefKeyForCustomMethod(item)
                                    : CheckoutPaymentSupport.isGatewayOnlineType(item.channelCode()) ? CheckoutPaymentSupport.prefKeyForMethod(item)
                                    : item.channelCode());
                    helper.setText(R.id.pay_config_name, item.displayName());
                    CheckBox force = helper.getView(R.id.pay_config_force_print);
                    // The listener is cleared before setChecked, so a recycled row cannot write
                    // the new checked state under the previous row's key.
                    force.setOnCheckedChangeListener(null);
                    force.setChecked(prefs.getBoolean(key, false));
                    // Each toggle is saved at once with apply, keyed to the row's own method.
                    force.setOnCheckedChangeListener((b, checked) -> prefs.edit().putBoolean(key, checked).apply());
                }
            });
            contentView.findViewById(R.id.pay_config_close).setOnClickListener(v -> NestedDimPopup.dismiss(popup));
        });
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }
}
