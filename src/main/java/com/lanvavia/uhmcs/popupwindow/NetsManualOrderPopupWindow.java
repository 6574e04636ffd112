/*
 * Shows a dimmed popup form for recording a NETS payment by hand and posts it to the POS server as
 * a finished order. show creates a fresh instance, NestedDimPopup inflates the layout and hands
 * back the view, and bind wires the fields, defaults and buttons. On submit the trimmed field text
 * is validated, missing values get defaults, and a CheckoutBean with one goods line is sent as
 * JSON through OkHttp. The reply is handled on the UI thread: on success the popup closes and the
 * listener receives the order number, otherwise a toast is shown and the form stays open.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.CheckoutBean;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.DisplayDateUtils;
import com.lanvavia.uhmcs.utils.NestedDimPopup;
import com.lanvavia.uhmcs.utils.NetsPosOperations;
import com.lanvavia.uhmcs.utils.NetworkUtils;
import com.lanvavia.uhmcs.utils.UserUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Each call to show builds a new instance, so the view references and the manual-edit flag belong
 * to one popup only and are not shared between popups.
 */
public class NetsManualOrderPopupWindow {

    private final Activity activity;
    private final OnOrderSubmittedListener listener;

    private PopupWindow popupWindow;
    private View root;

    private RadioGroup rgPayType;
    private RadioButton rbNetsp;
    private RadioButton rbNetsqr;
    private RadioButton rbNetscc;
    private EditText etPayFee;
    private EditText etTotalFee;
    /**
     * False at start. It becomes true when the total fee field gains focus or is typed into while
     * focused, and false again only when that field is emptied while focused. While it is false,
     * every pay fee edit is copied into the total fee.
     */
    private boolean totalFeeEditedManually;

    public interface OnOrderSubmittedListener {
        void onSubmitted(String orderSn);
    }

    public static void show(Activity activity, OnOrderSubmittedListener listener) {
        new NetsManualOrderPopupWindow(activity, listener).showInternal();
    }

    private NetsManualOrderPopupWindow(Activity activity, OnOrderSubmittedListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    private void showInternal() {
        popupWindow = NestedDimPopup.show(activity, R.layout.dialog_nets_manual_order, (v, window) -> {
            // The window is also stored from inside the callback, so the reference is set as soon
            // as the callback has it.
            popupWindow = window;
            root = v;
            bind(v);
        });
    }

    private void dismiss() {
        NestedDimPopup.dismiss(popupWindow);
    }

    /**
     * Relies on root, which is set only in the show callback, so it works only from bind onward.
     */
    private <T extends View> T findViewById(int id) {
        return root.findViewById(id);
    }

    private void bind(View view) {
        rgPayType = view.findViewById(R.id.rg_pay_type);
        rbNetsp = view.findViewById(R.id.rb_netsp);
        rbNetsqr = view.findViewById(R.id.rb_netsqr);
        rbNetscc = view.findViewById(R.id.rb_netscc);
        EditText etStan = view.findViewById(R.id.et_stan);
        etPayFee = view.findViewById(R.id.et_pay_fee);
        etTotalFee = view.findViewById(R.id.et_total_fee);
        EditText etGoodsTitle = view.findViewById(R.id.et_goods_title);
        EditText etGoodsQty = view.findViewById(R.id.et_goods_qty);
        EditText etDiscountFee = view.findViewById(R.id.et_discount_fee);
        EditText etCouponFee = view.findViewById(R.id.et_coupon_fee);
        EditText etPayTime = view.findViewById(R.id.et_pay_time);
        EditText etMemberPhone = view.findViewById(R.id.et_member_phone);
        EditText etNetsJson = view.findViewById(R.id.et_nets_json);
        TextView tvManualMockBadge = view.findViewById(R.id.tv_manual_mock_badge);

        // The listener restyles the buttons on each change, and the direct call styles whichever
        // button the layout checks at start.
        rgPayType.setOnCheckedChangeListener((group, checkedId) -> refreshPayTypeStyles());
        refreshPayTypeStyles();

        // These defaults match the fallbacks submit applies to empty fields, so the form shows
        // what would be sent.
        etGoodsQty.setText("1");
        etDiscountFee.setText("0.00");
        etCouponFee.setText("0.00");
        etPayTime.setText(DisplayDateUtils.formatDateTimeNow());
        etGoodsTitle.setText(activity.getString(R.string.nets_manual_goods_default));

        // Mirror the pay fee into the total fee until the user edits the total fee.
        etPayFee.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (!totalFeeEditedManually) {
                    etTotalFee.setText(s.toString());
                }
            }
        });
        // Focusing the total field counts as a manual edit even before any typing, so later pay
        // fee edits stop overwriting it.
        etTotalFee.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                totalFeeEditedManually = true;
            }
        });
        etTotalFee.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Text copied in by the pay fee watcher arrives while this field lacks focus, so
                // it leaves the flag alone. Clearing the field while focused sets the flag back to
                // false, which lets pay fee edits be mirrored again.
                if (etTotalFee.hasFocus()) {
                    totalFeeEditedManually = !TextUtils.isEmpty(s);
                }
            }
        });

        // The badge is visible only when the ECR mock mode flag is set.
        tvManualMockBadge.setVisibility(UserUtils.getInstance().isEcrMockMode() ? View.VISIBLE : View.GONE);

        findViewById(R.id.btn_manual_cancel).setOnClickListener(v -> dismiss());
        // The field values are read when the button is clicked, not when bind runs.
        findViewById(R.id.btn_manual_submit).setOnClickListener(v -> submit(
                resolveSelectedPayType(),
                etStan.getText().toString().trim(),
                etPayFee.getText().toString().trim(),
                etTotalFee.getText().toString().trim(),
                etGoodsTitle.getText().toString().trim(),
                etGoodsQty.getText().toString().trim(),
                etDiscountFee.getText().toString().trim(),
                etCouponFee.getText().toString().trim(),
                etPayTime.getText().toString().trim(),
                etMemberPhone.getText().toString().trim(),
                etNetsJson.getText().toString().trim()));
    }

    /**
     * Each button is styled from the group's checked id. If nothing is checked, all three buttons
     * get the unselected style.
     */
    private void refreshPayTypeStyles() {
        stylePayTypeButton(rbNetsp, rgPayType.getCheckedRadioButtonId() == R.id.rb_netsp);
        stylePayTypeButton(rbNetsqr, rgPayType.getCheckedRadioButtonId() == R.id.rb_netsqr);
        stylePayTypeButton(rbNetscc, rgPayType.getCheckedRadioButtonId() == R.id.rb_netscc);
    }

    private void stylePayTypeButton(RadioButton button, boolean selected) {
        button.setBackgroundResource(selected ? R.drawable.blue_bg1 : R.drawable.rounded_border2);
        button.setTextColor(activity.getColor(selected ? R.color.white : R.color.black));
    }

    /**
     * Any id other than the QR or card button, including -1 when nothing is checked, maps to
     * "netsp".
     */
    private String resolveSelectedPayType() {
        int checkedId = rgPayType.getCheckedRadioButtonId();
        if (checkedId == R.id.rb_netsqr) {
            return "netsqr";
        }
        if (checkedId == R.id.rb_netscc) {
            return "netscc";
        }
        return "netsp";
    }

    private void submit(String payType, String stan, String payFee, String totalFee, String goodsTitle,
            String goodsQty, String discountFee, String couponFee, String payTime, String memberPhone,
            String netsJson) {
        // Checks run in order: network, then STAN, then an empty pay fee. The first check that
        // fails shows a toast and returns, and the popup stays open.
        if (!NetworkUtils.getInstance().isNetworkConnected(activity)) {
            Toast.makeText(activity, activity.getString(R.string.no_network_detected), Toast.LENGTH_LONG).show();
            return;
        }
        if (!NetsPosOperations.isValidStan(stan)) {
            Toast.makeText(activity, activity.getString(R.string.nets_stan_invalid), Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(payFee)) {
            Toast.makeText(activity, activity.getString(R.string.enter_valid_amount), Toast.LENGTH_LONG).show();
            return;
        }

        BigDecimal payAmount;
        try {
            // "12.50" passes, while "0", "-1" and "abc" are rejected. The first two fail the
            // comparison and the last throws.
            payAmount = new BigDecimal(payFee);
            if (payAmount.compareTo(BigDecimal.ZERO) <= 0) {
                Toast.makeText(activity, activity.getString(R.string.enter_valid_amount), Toast.LENGTH_LONG).show();
                return;
            }
        } catch (NumberFormatException e) {
            Toast.makeText(activity, activity.getString(R.string.enter_valid_amount), Toast.LENGTH_LONG).show();
            return;
        }

        // An empty total falls back to the raw pay fee string, not to the parsed amount.
        final String totalAmount = TextUtils.isEmpty(totalFee) ? payFee : totalFee;
        final String title = TextUtils.isEmpty(goodsTitle)
                ? activity.getString(R.string.nets_manual_goods_default)
                : goodsTitle;
        // Example: an empty field gives 1, and "0" or "-3" is reset to 1. "abc" or a value too big
        // for an int throws, and the count keeps its starting value of 1.
        int goodsNum = 1;
        try {
            goodsNum = Integer.parseInt(TextUtils.isEmpty(goodsQty) ? "1" : goodsQty);
            if (goodsNum <= 0) {
                goodsNum = 1;
            }
        } catch (NumberFormatException ignored) {
        }
        final String discount = TextUtils.isEmpty(discountFee) ? "0.00" : discountFee;
        final String coupon = TextUtils.isEmpty(couponFee) ? "0.00" : couponFee;
        // The STAN is normalized once and reused for transaction_id, the generated NETS JSON and
        // both goods serial numbers. Text typed into the JSON field is sent unchanged instead of
        // the generated payload.
        final String normalizedStan = NetsPosOperations.normalizeStan(stan);
        final String jsonPayload = TextUtils.isEmpty(netsJson)
                ? NetsPosOperations.buildSupplementNetsJson(normalizedStan, payFee, payType)
                : netsJson;
        // The unit price is the pay amount split over the quantity and rounded half-up to two
        // places. For example, 10.00 over 3 gives 3.33, and 10.00 over 4 gives 2.50.
        final BigDecimal goodsPrice = payAmount.divide(new BigDecimal(goodsNum), 2, RoundingMode.HALF_UP);

        final CheckoutBean checkoutBean = new CheckoutBean();
        checkoutBean.setPay_type(payType);
        checkoutBean.setPay_fee(payFee);
        checkoutBean.setTotal_fee(totalAmount);
        checkoutBean.setTotal_amount(totalAmount);
        checkoutBean.setDiscount_fee(discount);
        checkoutBean.setCoupon_fee(coupon);
        checkoutBean.setPay_time(payTime);
        checkoutBean.setMember_phone(memberPhone);
        checkoutBean.setOrder_status(2);
        checkoutBean.setType(1);
        checkoutBean.setXf_type("1");
        // The same escaped tag string is also appended to the machine number below.
        checkoutBean.setOrder_tags("\u8865\u5355");
        checkoutBean.setTransaction_id(normalizedStan);
        checkoutBean.setNets_json(jsonPayload);
        // The pay type is matched against "cash" ignoring case. Any other type sends an empty cash
        // price.
        if ("cash".equalsIgnoreCase(payType)) {
            checkoutBean.setCash_price(payFee);
        } else {
            checkoutBean.setCash_price("");
        }
        checkoutBean.setCash_change("0.00");
        checkoutBean.setAuthCode("");

        // Any exception here, such as missing shop data or an empty shop list, is caught. Shop,
        // user and machine fields then stay unset, and the submission still goes ahead.
        try {
            checkoutBean.setShop_id(UserUtils.getInstance().getShopDataBean().getData().get(0)
                    .getShopuid());
            if (UserUtils.getInstance().getLoginBase() != null) {
                checkoutBean.setUser_id(UserUtils.getInstance().getLoginBase().getData().getUserinfo().getUserId());
                checkoutBean.setMachineNumber(UserUtils.getInstance().getLoginBase().getData().getUserinfo().getNickname()
                        + " [\u8865\u5355]");
            }
        } catch (Exception ignored) {
        }

        // The single goods entry is serialized to a JSON string and stored in goodsjson, so the
        // request body carries JSON nested inside a string field.
        List<CheckoutBean.GoodsJsonBean> goodsList = new ArrayList<>();
        CheckoutBean.GoodsJsonBean goods = new CheckoutBean.GoodsJsonBean();
        goods.setTitle(title);
        goods.setGoods_num(goodsNum);
        goods.setPay_price(payFee);
        goods.setGoods_price(goodsPrice.toPlainString());
        goods.setDiscount("100");
        goods.setOnline_type("temp");
        goods.setGoods_id("0");
        goods.setGoods_sn("SUPP-" + normalizedStan);
        goods.setSn("SUPP-" + normalizedStan);
        goodsList.add(goods);
        checkoutBean.setGoodsjson(new Gson().toJson(goodsList));

        // The loading popup is dismissed on the UI thread in both the failure and the response
        // path.
        final PopupWindow loading = NestedDimPopup.showLoading(activity,
                activity.getString(R.string.nets_manual_order_submitting));

        String requestUrl = POSApiSerview.POS_URL + "Supermarket/addOrderzh";
        // The whole bean is serialized as the body. The token header is an empty string when there
        // is no login data.
        RequestBody requestBody = RequestBody.create(new Gson().toJson(checkoutBean), MediaType.parse("application/json; charset=utf-8"));
        Request request = new Request.Builder()
                .url(requestUrl)
                .addHeader("token", UserUtils.getInstance().getLoginBase() != null
                        ? UserUtils.getInstance().getLoginBase().getData().getUserinfo().getToken() : "")
                .post(requestBody)
                .build();
        // A new client is built for each submit, with a 30 second connect timeout and a 60 second
        // read timeout.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();

        // enqueue returns at once, and the callbacks run on an OkHttp background thread, which is
        // why each one switches to the UI thread before touching views.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure only the loading popup closes, so the user can submit the
                // same form again.
                activity.runOnUiThread(() -> {
                    NestedDimPopup.dismiss(loading);
                    Toast.makeText(activity, activity.getString(R.string.network_error_retry), Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the OkHttp thread because string() does I/O and can be
                // consumed only once. Only the finished String is passed to the UI thread; a read
                // that fails is reported as a failed call.
                String bodyStr;
                try {
                    bodyStr = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                activity.runOnUiThread(() -> {
                    NestedDimPopup.dismiss(loading);
                    try {
                        JSONObject root = new JSONObject(bodyStr);
                        String msg = root.optString("msg", "");
                        if (ApiMessageUtils.isSuccessMessage(msg)) {
                            // The order number is taken from "code" if present, then from
                            // "order_sn", and is an empty string if neither key exists.
                            String orderSn = root.optString("code", root.optString("order_sn", ""));
                            Toast.makeText(activity,
                                    activity.getString(R.string.nets_manual_order_success, orderSn),
                                    Toast.LENGTH_LONG).show();
                            // The popup is dismissed before the listener runs, so the listener
                            // sees it already closed.
                            dismiss();
                            if (listener != null) {
                                listener.onSubmitted(orderSn);
                            }
                        } else {
                            // A message that is not a success message is passed through
                            // ApiMessageUtils.localize before it is shown.
                            String errMsg = ApiMessageUtils.localize(activity, msg);
                            Toast.makeText(activity,
                                    activity.getString(R.string.nets_manual_order_failed, errMsg),
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // When the body is not valid JSON, or any other step above throws, the raw
                        // body text is shown inside the failure message.
                        Toast.makeText(activity,
                                activity.getString(R.string.nets_manual_order_failed, bodyStr),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
