/*
 * Presents the last approved NETS terminal transaction in a dimmed popup and, when no matching
 * backend order exists, posts a supplement order for it. show creates an instance whose
 * showInternal has NestedDimPopup inflate the layout. The callback stores the popup and root view,
 * then bind fills the detail text and chooses one of four status states. The supplement button
 * leads to submitSupplement, which resolves the amount, builds a CheckoutBean with one goods line
 * and posts it as JSON through OkHttp; on a success message it dismisses the popup and passes the
 * returned order number to the listener. findMatchingOrderSn is a static helper that yields the
 * kind of order number show takes as existingOrderSn.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.CheckoutBean;
import com.lanvavia.uhmcs.bean.LastOrderBean;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.NestedDimPopup;
import com.lanvavia.uhmcs.utils.NetsPosOperations;
import com.lanvavia.uhmcs.utils.NetworkUtils;
import com.lanvavia.uhmcs.utils.UserUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * NETS: shows the last approved transaction read from the terminal.
 * If no matching order exists yet, allows submitting a supplement order ("补单").
 */
public class NetsLastOrderPopupWindow {

    /**
     * Called on the UI thread only after the backend reports success, with the order number read
     * from the response, which may be empty.
     */
    public interface OnSupplementListener {
        void onSupplemented(String orderSn);
    }

    /**
     * The activity supplies string resources and the window token, and runs network results back
     * on the UI thread.
     */
    private final Activity activity;
    /**
     * Shared with the caller and mutated by submitSupplement, which writes the resolved amount
     * into amountYuan before building the NETS JSON.
     */
    private final NetsPosOperations.LastApprovedTransaction txn;
    private final String existingOrderSn;
    private final OnSupplementListener listener;

    /**
     * Both fields are assigned only inside the NestedDimPopup callback, so findViewById and
     * dismiss must not run before that callback has fired.
     */
    private PopupWindow popupWindow;
    private View root;

    /**
     * @param txn            parsed last approved transaction (may be null → show error copy)
     * @param existingOrderSn non-empty if a matching order already exists in the order list
     */
    public static void show(Activity activity,
                            NetsPosOperations.LastApprovedTransaction txn,
                            String existingOrderSn,
                            OnSupplementListener listener) {
        // Each call builds a fresh instance, so no state carries over between popups.
        new NetsLastOrderPopupWindow(activity, txn, existingOrderSn, listener).showInternal();
    }

    private NetsLastOrderPopupWindow(Activity activity,
                                     NetsPosOperations.LastApprovedTransaction txn,
                                     String existingOrderSn,
                                     OnSupplementListener listener) {
        this.activity = activity;
        this.txn = txn;
        this.existingOrderSn = existingOrderSn;
        this.listener = listener;
    }

    private void showInternal() {
        popupWindow = NestedDimPopup.show(
                activity,
                R.layout.dialog_nets_last_order,
                (contentView, popup) -> {
                    // The popup handed to the callback overwrites the value returned by
                    // NestedDimPopup.show, so dismiss targets the instance that was actually
                    // bound.
                    popupWindow = popup;
                    root = contentView;
                    bind();
                });
    }

    private void dismiss() {
        NestedDimPopup.dismiss(popupWindow);
    }

    private <T extends View> T findViewById(int id) {
        return root.findViewById(id);
    }

    /**
     * The branches are checked in order, and an existing order wins even if the transaction is
     * eligible. For example, txn eligible with amountYuan "0" and no existing order gives the
     * amount-required text, a visible input row and a visible button.
     */
    private void bind() {
        TextView tvDetail = findViewById(R.id.tv_last_order_detail);
        TextView tvStatus = findViewById(R.id.tv_last_order_status);
        TextView btnSupplement = findViewById(R.id.btn_last_order_supplement);
        View rowAmount = findViewById(R.id.row_last_order_amount);
        EditText etAmount = findViewById(R.id.et_last_order_amount);

        tvDetail.setText(buildDetailText());

        boolean hasOrder = !TextUtils.isEmpty(existingOrderSn);
        // The amount row appears only for an eligible transaction whose amount is missing, zero,
        // negative or unparsable.
        boolean amountNeedsInput = txn != null
                && txn.purchaseEligibleForSupplement
                && !hasPositiveAmount(txn.amountYuan);

        if (hasOrder) {
            String msg = activity.getString(R.string.nets_last_order_already_exists, existingOrderSn);
            tvStatus.setText(msg);
            btnSupplement.setVisibility(View.GONE);
            rowAmount.setVisibility(View.GONE);
        } else if (txn != null && txn.purchaseEligibleForSupplement) {
            // Eligible with no existing order: the button is shown, and the same EditText is
            // passed to submitSupplement whether or not its row is visible.
            if (amountNeedsInput) {
                tvStatus.setText(activity.getString(R.string.nets_last_order_amount_required));
                rowAmount.setVisibility(View.VISIBLE);
                etAmount.setText("");
            } else {
                tvStatus.setText(activity.getString(R.string.nets_last_order_missing));
                rowAmount.setVisibility(View.GONE);
            }
            btnSupplement.setVisibility(View.VISIBLE);
            btnSupplement.setOnClickListener(v -> submitSupplement(etAmount));
        } else if (txn != null && txn.approved) {
            tvStatus.setText(activity.getString(R.string.nets_last_order_not_purchase));
            btnSupplement.setVisibility(View.GONE);
            rowAmount.setVisibility(View.GONE);
        } else {
            tvStatus.setText(activity.getString(R.string.nets_last_order_query_failed));
            btnSupplement.setVisibility(View.GONE);
            rowAmount.setVisibility(View.GONE);
        }

        // The close button is wired in every branch, so the popup can always be dismissed.
        root.findViewById(R.id.btn_last_order_close).setOnClickListener(v -> dismiss());
    }

    /**
     * A null transaction yields only the query-failed text. Otherwise the code fields, pay type,
     * amount, pay time and response code always appear (nullSafe turns null into an empty value),
     * while STAN, transaction id, ECR reference, gateway and host text appear only when non-empty.
     */
    private String buildDetailText() {
        if (txn == null) {
            return activity.getString(R.string.nets_last_order_query_failed);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(activity.getString(R.string.nets_last_order_fc56)).append(": ")
                .append(nullSafe(txn.queryFunctionCode)).append('\n');
        sb.append(activity.getString(R.string.nets_last_order_txn_fc)).append(": ")
                .append(nullSafe(txn.transactionFunctionCode));
        if (!TextUtils.isEmpty(txn.transactionTypeIndicator)) {
            sb.append(" (T2=").append(txn.transactionTypeIndicator).append(')');
        }
        sb.append('\n');
        sb.append(activity.getString(R.string.nets_pay_type_label)).append(": ")
                .append(displayPayType(txn.payType)).append('\n');
        sb.append(activity.getString(R.string.nets_pay_fee_label)).append(": ")
                .append(nullSafe(txn.amountYuan)).append('\n');
        if (!TextUtils.isEmpty(txn.stan)) {
            sb.append(activity.getString(R.string.nets_stan_label)).append(": ").append(txn.stan).append('\n');
        }
        if (!TextUtils.isEmpty(txn.transactionId)) {
            sb.append(activity.getString(R.string.nets_txn_id_label)).append(": ").append(txn.transactionId).append('\n');
        }
        if (!TextUtils.isEmpty(txn.ecrReference)) {
            sb.append(activity.getString(R.string.nets_last_order_hd)).append(": ").append(txn.ecrReference).append('\n');
        }
        if (!TextUtils.isEmpty(txn.processingGateway)) {
            sb.append(activity.getString(R.string.nets_gateway_label)).append(": ").append(txn.processingGateway).append('\n');
        }
        sb.append(activity.getString(R.string.nets_pay_time_label)).append(": ")
                .append(nullSafe(txn.payTimeDisplay)).append('\n');
        if (!TextUtils.isEmpty(txn.responseText)) {
            sb.append(activity.getString(R.string.nets_last_order_host_text)).append(": ")
                    .append(txn.responseText.trim()).append('\n');
        }
        sb.append(activity.getString(R.string.nets_last_order_response_code)).append(": ")
                .append(nullSafe(txn.responseCode));
        return sb.toString();
    }

    private String displayPayType(String payType) {
        if ("netsqr".equals(payType)) {
            return activity.getString(R.string.receipt_income_netsqr);
        }
        if ("netscc".equals(payType)) {
            return activity.getString(R.string.receipt_income_netscc);
        }
        if ("netsp".equals(payType)) {
            return activity.getString(R.string.receipt_income_netsp);
        }
        // Unrecognized non-empty types are shown as the raw code. Null or empty types get the
        // unknown-type string.
        return TextUtils.isEmpty(payType) ? activity.getString(R.string.nets_last_order_unknown_type) : payType;
    }

    /**
     * Runs on the UI thread from the button. The guards return before any state changes, so a
     * rejected tap leaves txn untouched and shows at most a toast.
     */
    private void submitSupplement(EditText etAmount) {
        if (txn == null || !txn.purchaseEligibleForSupplement) {
            return;
        }
        if (!NetworkUtils.getInstance().isNetworkConnected(activity)) {
            Toast.makeText(activity, activity.getString(R.string.no_network_detected), Toast.LENGTH_LONG).show();
            return;
        }
        String payType = txn.payType;
        // Amount resolution prefers the terminal amount over typed input. A typed "12.345" with no
        // terminal amount becomes "12.35".
        String amount = resolveSupplementAmount(etAmount);
        // Rejects an empty or unparsable input, since normalizeMoney returns "" for these, and
        // also zero or a negative value. Focus moves back to the field so the user can correct it.
        if (!hasPositiveAmount(amount)) {
            Toast.makeText(activity, activity.getString(R.string.enter_valid_amount), Toast.LENGTH_LONG).show();
            if (etAmount != null) {
                etAmount.requestFocus();
            }
            return;
        }
        // The normalized amount is written into the shared transaction so the NETS JSON built next
        // carries the same value as pay_fee and total_fee.
        txn.amountYuan = amount;
        // Card-type transactions are keyed by the host transaction id, while the other types use
        // the STAN.
        String transactionId = NetsPosOperations.isNetsccType(payType)
                ? txn.transactionId
                : txn.stan;
        String netsJson = NetsPosOperations.buildSupplementNetsJsonFromLastApproved(txn);

        // Total, pay and total-amount fees all equal the one resolved amount, and discount and
        // coupon are fixed at zero, so the order balances with no adjustments.
        CheckoutBean form = new CheckoutBean();
        form.setPay_type(payType);
        form.setPay_fee(amount);
        form.setTotal_fee(amount);
        form.setTotal_amount(amount);
        form.setDiscount_fee("0.00");
        form.setCoupon_fee("0.00");
        form.setPay_time(txn.payTimeDisplay);
        form.setMember_phone("");
        form.setOrder_status(2);
        form.setType(1);
        form.setXf_type("1");
        form.setOrder_tags("\u8865\u5355");
        form.setTransaction_id(transactionId);
        form.setNets_json(netsJson);
        form.setCash_price("");
        form.setCash_change("0.00");
        form.setAuthCode("");

        // Any exception while reading shop or login data is swallowed. A missing shop list leaves
        // shop_id unset, and a null login base leaves user_id and machine number unset, but the
        // request is still sent.
        try {
            form.setShop_id(UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid());
            if (UserUtils.getInstance().getLoginBase() != null) {
                form.setUser_id(UserUtils.getInstance().getLoginBase().getData().getUserinfo().getUserId());
                form.setMachineNumber(
                        UserUtils.getInstance().getLoginBase().getData().getUserinfo().getNickname()
                                + " [\u8865\u5355]");
            }
        } catch (Exception ignored) {
            // Shop or login data unavailable; those fields stay unset.
        }

        // The order always carries exactly one temporary goods line priced at the full amount with
        // quantity 1, serialized to a JSON array string in goodsjson.
        java.util.List<CheckoutBean.GoodsJsonBean> goodsList = new java.util.ArrayList<>();
        CheckoutBean.GoodsJsonBean goods = new CheckoutBean.GoodsJsonBean();
        goods.setTitle(activity.getString(R.string.nets_manual_goods_default));
        goods.setGoods_num(1);
        goods.setPay_price(amount);
        goods.setGoods_price(amount);
        goods.setDiscount("100");
        goods.setOnline_type("temp");
        goods.setGoods_id("0");
        // Without a transaction id, the suffix is the last six digits of the current millisecond
        // clock. For example, a clock ending in 123456 gives "SUPP-123456", which is not
        // guaranteed unique.
        String goodsSuffix = TextUtils.isEmpty(transactionId)
                ? String.valueOf(System.currentTimeMillis() % 1000000L)
                : transactionId;
        goods.setGoods_sn("SUPP-" + goodsSuffix);
        goods.setSn("SUPP-" + goodsSuffix);
        goodsList.add(goods);
        form.setGoodsjson(new Gson().toJson(goodsList));

        // The loading popup is dismissed in both the failure and response callbacks, each on the
        // UI thread.
        PopupWindow loading = NestedDimPopup.showLoading(
                activity, activity.getString(R.string.nets_manual_order_submitting));

        String url = POSApiSerview.POS_URL + "Supermarket/addOrderzh";
        String json = new Gson().toJson(form);
        okhttp3.RequestBody body = okhttp3.RequestBody.create(json, MediaType.parse("application/json; charset=utf-8"));
        // With no login base, the token header is sent as an empty string instead of being
        // omitted.
        Request request = new Request.Builder()
                .url(url)
                .addHeader("token", UserUtils.getInstance().getLoginBase() != null
                        ? UserUtils.getInstance().getLoginBase().getData().getUserinfo().getToken() : "")
                .post(body)
                .build();
        // A new client with a 30-second connect timeout and a 60-second read timeout is built for
        // each submission.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls back on a background thread, so toasts and popup changes are posted
                // to the UI thread.
                activity.runOnUiThread(() -> {
                    NestedDimPopup.dismiss(loading);
                    Toast.makeText(activity,
                            activity.getString(R.string.network_error_retry),
                            Toast.LENGTH_LONG).show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on the OkHttp callback thread, because string() blocks and
                // can be read only once. Only the finished string is passed to the UI thread; a
                // read that fails is reported as a failed call.
                String responseStr;
                try {
                    responseStr = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                // The HTTP status is not checked: any readable body is parsed, and the outcome
                // depends only on its msg field.
                activity.runOnUiThread(() -> {
                    NestedDimPopup.dismiss(loading);
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        String msg = jsonObject.optString("msg", "");
                        if (ApiMessageUtils.isSuccessMessage(msg)) {
                            // The order number comes from "code", falling back to "order_sn" when
                            // there is no "code" key.
                            String orderSn = jsonObject.optString("code",
                                    jsonObject.optString("order_sn", ""));
                            Toast.makeText(activity,
                                    activity.getString(R.string.nets_manual_order_success, orderSn),
                                    Toast.LENGTH_LONG).show();
                            dismiss();
                            if (listener != null) {
                                listener.onSupplemented(orderSn);
                            }
                        } else {
                            Toast.makeText(activity,
                                    activity.getString(R.string.nets_manual_order_failed,
                                            ApiMessageUtils.localize(activity, msg)),
                                    Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // A body that is not a JSON object, or any other exception in the success
                        // path, shows the raw response text inside the failure message.
                        Toast.makeText(activity,
                                activity.getString(R.string.nets_manual_order_failed, responseStr),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Returns a two-decimal string or "". When amountYuan is positive, the input field is ignored
     * even if the user typed something.
     */
    private String resolveSupplementAmount(EditText etAmount) {
        if (hasPositiveAmount(txn.amountYuan)) {
            return normalizeMoney(txn.amountYuan);
        }
        if (etAmount == null) {
            return "";
        }
        return normalizeMoney(etAmount.getText() != null ? etAmount.getText().toString() : "");
    }

    /**
     * A null, empty or unparsable value, zero and negatives all return false. For example, "0.00"
     * and "abc" are rejected, while " 5 " is accepted after trimming.
     */
    private static boolean hasPositiveAmount(String amount) {
        if (TextUtils.isEmpty(amount)) {
            return false;
        }
        try {
            return new BigDecimal(amount.trim()).compareTo(BigDecimal.ZERO) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rounds half up to two decimals, so "7" gives "7.00" and "1.005" gives "1.01". Empty or
     * unparsable input returns "".
     */
    private static String normalizeMoney(String raw) {
        if (TextUtils.isEmpty(raw)) {
            return "";
        }
        try {
            return new BigDecimal(raw.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns order_sn when a recent backend order matches this terminal transaction.
     */
    public static String findMatchingOrderSn(java.util.List<LastOrderBean> orders,
                                             NetsPosOperations.LastApprovedTransaction txn) {
        // Returns the first matching order in list order, or "" for null inputs or no match. Null
        // orders and null payment logs are skipped.
        if (orders == null || txn == null) {
            return "";
        }
        for (LastOrderBean order : orders) {
            if (order == null) {
                continue;
            }
            // The order-level transaction id is tried first with no payment-log id, then each
            // payment log is tried with both ids.
            if (NetsPosOperations.orderMatchesLastApproved(
                    order.getTransaction_id(), null, txn)) {
                return order.getOrder_sn();
            }
            java.util.List<LastOrderBean.PaymentlogBean> logs = order.resolvedPaymentLogs();
            if (logs == null) {
                continue;
            }
            for (LastOrderBean.PaymentlogBean log : logs) {
                if (log == null) {
                    continue;
                }
                if (NetsPosOperations.orderMatchesLastApproved(
                        order.getTransaction_id(), log.getTransaction_id(), txn)) {
                    return order.getOrder_sn();
                }
            }
        }
        return "";
    }

    /**
     * Lets the detail text print null fields as blank instead of the word "null".
     */
    private static String nullSafe(String s) {
        return s == null ? "" : s;
    }
}
