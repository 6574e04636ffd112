/*
 * Drives the customer-facing second screen through one shared instance: attach supplies the
 * activity and presentation, and showGatewayPayment shows a QR code and starts polling the server
 * for the order's status. Each poll runs its request on a new thread, then hands the reply back to
 * the main thread, where every state field is read and changed. A reply settles into a success,
 * cancel or failure outcome, which stays on screen for a fixed time before the display returns to
 * idle and the listener is told the result. pollSettled, settledKind and checkoutDelivered
 * together make sure each payment gets one outcome.
 */
package com.lanvavia.uhmcs.display;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.NetworkUtils;
import com.lanvavia.uhmcs.utils.UserUtils;
import com.lanvavia.uhmcs.view.MyPresentation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Drives customer-facing {@link MyPresentation}: payment status, poll loops, and outcome screens.
 */
public class RetailDisplayManager {

    public enum OutcomeKind {SUCCESS, CANCEL, FAILED}

    /**
     * onOutcomeStarted comes first when an outcome screen appears; for success, onPaid follows at
     * once. onCancelled and onFailed come only after the outcome dwell, and not at all once
     * checkout was delivered. If no display is attached, the failure callbacks fire at once.
     */
    public interface GatewayListener {
        void onOutcomeStarted(OutcomeKind kind, String detail);

        void onPaid(String outTradeNo, String transactionId);

        void onCancelled();

        void onFailed(String message);
    }

    /**
     * Delay from one reply to the next query; the next query is posted only after a reply or
     * error, so queries never overlap.
     */
    private static final long POLL_INTERVAL_MS = 2000;
    /**
     * With 90 queries at 2 s apart, polling gives up after at least 180 s plus request time.
     */
    private static final int MAX_POLL_COUNT = 90;
    /**
     * How long a success, cancel or failure screen stays before the display returns to idle.
     */
    private static final long OUTCOME_DWELL_MS = 4000;

    private static final RetailDisplayManager INSTANCE = new RetailDisplayManager();

    /**
     * Bound to the main looper, so all posted polls and idle runnables run on the UI thread with
     * the rest of the state changes.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity;
    private MyPresentation presentation;

    /**
     * Empty means no payment is active; replies are checked against it so late answers for an
     * older order are dropped.
     */
    private String activeOutTradeNo = "";
    private String activeAmountText = "";
    private GatewayListener gatewayListener;
    private Runnable pollRunnable;
    private int pollCount;
    /**
     * Generation counter: an idle runnable remembers the value it was created with and does
     * nothing if it has since changed.
     */
    private int outcomeIdleSession;
    private Runnable outcomeIdleRunnable;
    /**
     * Set once an outcome is chosen; it stops further polls and blocks a second cancel or failure
     * outcome.
     */
    private boolean pollSettled;
    private OutcomeKind settledKind;
    /**
     * Set just before onPaid and cleared only when a new payment starts or showIdle runs.
     */
    private boolean checkoutDelivered;

    private RetailDisplayManager() {
    }

    public static RetailDisplayManager getInstance() {
        return INSTANCE;
    }

    /**
     * Banners are fetched right away so the idle screen has content once a display is attached.
     */
    public void attach(Activity activity, MyPresentation presentation) {
        this.activity = activity;
        this.presentation = presentation;
        refreshBanners();
    }

    public boolean isAttached() {
        return activity != null && presentation != null;
    }

    /**
     * Does nothing when detached or offline; the reply is applied on the UI thread and the
     * presentation is checked again there, as it may have changed meanwhile.
     */
    public void refreshBanners() {
        if (activity == null || presentation == null) {
            return;
        }
        if (!NetworkUtils.getInstance().isNetworkConnected(activity)) {
            return;
        }
        try {
            Map<String, String> params = new HashMap<>();
            // Shop id comes from the first shop entry held by UserUtils.
            params.put("shop_id", UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid());
            String url = POSApiSerview.POS_URL + "Supermarket/displayBanners";
            OkHttpUtil.postFormAsync(url, params, activity, new OkHttpUtil.OkHttpCallback() {
                @Override
                public void onSuccess(String responseBody) {
                    final List<String> urls = parseBannerUrls(responseBody);
                    activity.runOnUiThread(() -> {
                        if (presentation != null) {
                            presentation.loadBanners(urls);
                        }
                    });
                }

                @Override
                public void onFailure(IOException e) {
                    Log.w("RetailDisplay", "refreshBanners failed: " + e.getMessage());
                }
            }, false);
        } catch (Exception e) {
        }
    }

    private List<String> parseBannerUrls(String json) {
        List<String> urls = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(json);
            // Only a reply whose code is 1 yields banners; any other code gives an empty list.
            if (root.optInt("code", 0) != 1) {
                return urls;
            }
            JSONObject data = root.optJSONObject("data");
            if (data == null) {
                return urls;
            }
            JSONArray arr = data.optJSONArray("banners");
            if (arr == null) {
                return urls;
            }
            // Entries that are not objects or have an empty image_url are skipped; if parsing
            // throws partway, the URLs gathered so far are still returned.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item != null) {
                    String url = item.optString("image_url", "");
                    if (!TextUtils.isEmpty(url)) {
                        urls.add(url);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("RetailDisplay", "parseBannerUrls", e);
        }
        return urls;
    }

    /**
     * Stops polling and cancels any pending outcome timer first, so nothing posted earlier can
     * change the idle screen or call back an old listener.
     */
    public void showIdle() {
        stopPolling();
        cancelOutcomeIdle();
        activeOutTradeNo = "";
        activeAmountText = "";
        gatewayListener = null;
        pollSettled = false;
        settledKind = null;
        checkoutDelivered = false;
        if (presentation != null) {
            presentation.showIdle();
        }
        refocusMainDisplay();
    }

    /**
     * True after {@link OutcomeKind#SUCCESS} showed on the customer display.
     */
    public boolean isCheckoutDelivered() {
        return checkoutDelivered;
    }

    public void showGatewayPayment(
            String title,
            String totalToPayText,
            String payTypeLabel,
            String qrContent,
            String outTradeNo,
            GatewayListener listener) {
        // Without a display, the listener gets an immediate failure with no dwell, and the
        // manager's state is left untouched.
        if (presentation == null) {
            if (listener != null) {
                listener.onOutcomeStarted(OutcomeKind.FAILED, "Secondary display not connected");
                listener.onFailed("Secondary display not connected");
            }
            return;
        }
        gatewayListener = listener;
        activeOutTradeNo = outTradeNo != null ? outTradeNo : "";
        activeAmountText = totalToPayText != null ? totalToPayText : "";
        pollSettled = false;
        settledKind = null;
        checkoutDelivered = false;
        pollCount = 0;
        // Invalidates a previous outcome's idle timer so it cannot blank this new payment screen
        // or reset the new order's fields.
        cancelOutcomeIdle();
        presentation.showPayment(title, totalToPayText, payTypeLabel, qrContent);
        refocusMainDisplay();
        // The first status query runs after one poll interval, not immediately.
        startPolling();
    }

    /**
     * Cancels the active gateway payment — stop polling, notify gateway, show the cancel outcome
     * and ask the server to cancel the order.
     */
    public void cancelGatewayPayment() {
        // Only one outcome per payment: once success, cancel or failure is settled, cancelling is
        // ignored.
        if (checkoutDelivered || settledKind == OutcomeKind.SUCCESS || pollSettled) {
            return;
        }
        pollSettled = true;
        settledKind = OutcomeKind.CANCEL;
        GatewayListener listener = gatewayListener;
        String orderId = activeOutTradeNo;
        stopPolling();
        // Passing true makes the outcome step also ask the server to cancel the order; a cancel
        // reported by the server passes false instead.
        showOutcomeThenIdle(OutcomeKind.CANCEL, listener, true, orderId, null);
    }

    /**
     * True only while a payment has an order number and no outcome has been settled.
     */
    public boolean hasActiveGatewayPayment() {
        return !checkoutDelivered
                && settledKind != OutcomeKind.SUCCESS
                && !pollSettled
                && !TextUtils.isEmpty(activeOutTradeNo);
    }

    /**
     * Updates status line on the payment QR screen (e.g. waiting → paid → failed).
     */
    public void updatePaymentStatus(String status) {
        if (presentation == null || TextUtils.isEmpty(status)) {
            return;
        }
        presentation.updatePaymentStatus(toDisplayEnglish(status));
    }

    /** Map server/API status strings to customer-facing English. */
    private static String toDisplayEnglish(String status) {
        if (TextUtils.isEmpty(status)) {
            return RetailDisplayStrings.WAITING;
        }
        String s = status.toLowerCase(Locale.ROOT);
        if (s.contains("await") || s.contains("wait")) {
            return RetailDisplayStrings.WAITING;
        }
        if (s.contains("success") || s.contains("paid")) {
            return "Payment received";
        }
        if (s.contains("cancel")) {
            return RetailDisplayStrings.CANCEL_TITLE;
        }
        if (s.contains("fail")) {
            return RetailDisplayStrings.FAILED_TITLE;
        }
        return status;
    }

    private void startPolling() {
        stopPolling();
        // The runnable reads activeOutTradeNo when it runs, not when it is created.
        pollRunnable = () -> queryOnce(activeOutTradeNo);
        handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
    }

    private void stopPolling() {
        if (pollRunnable != null) {
            handler.removeCallbacks(pollRunnable);
            pollRunnable = null;
        }
    }

    private void cancelOutcomeIdle() {
        // Incremented even when no runnable is pending, so an idle runnable already taken off the
        // queue still sees a changed session and returns.
        outcomeIdleSession++;
        if (outcomeIdleRunnable != null) {
            handler.removeCallbacks(outcomeIdleRunnable);
            outcomeIdleRunnable = null;
        }
    }

    private void queryOnce(final String outTradeNo) {
        if (pollSettled || TextUtils.isEmpty(outTradeNo) || activity == null) {
            return;
        }
        // pollCount starts at 0, so the 91st call pushes it to 91, exceeds the cap and fails with
        // the timeout text from activity.getString.
        if (++pollCount > MAX_POLL_COUNT) {
            fail(activity.getString(R.string.gateway_pay_timeout));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("shop_id", UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid());
        params.put("out_trade_no", outTradeNo);
        String url = POSApiSerview.POS_URL + "shop/pay/query";
        // The request waits for the reply, so it runs on its own thread; the result is applied
        // back on the UI thread.
        new Thread(() -> {
            try {
                Map<String, String> headers = new HashMap<>();
                headers.put("token", UserUtils.getInstance().getLoginBase().getData().getUserinfo().getToken());
                String resp = OkHttpUtil.postForm(url, headers, params);
                // A reply for an order that is no longer the active one is dropped.
                activity.runOnUiThread(() -> {
                    if (outTradeNo.equals(activeOutTradeNo)) {
                        handleQueryResponse(resp);
                    }
                });
            } catch (IOException e) {
                // A network error retries after the usual interval and still counts toward the
                // poll cap.
                activity.runOnUiThread(() -> {
                    if (outTradeNo.equals(activeOutTradeNo)) {
                        scheduleNextPoll();
                    }
                });
            }
        }).start();
    }

    private void handleQueryResponse(String resp) {
        if (pollSettled) {
            return;
        }
        try {
            JSONObject json = new JSONObject(resp);
            // A reply that is not a success envelope, or has no data block, is treated as still
            // pending.
            if (!ApiMessageUtils.isPosApiSuccess(json)) {
                scheduleNextPoll();
                return;
            }
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                scheduleNextPoll();
                return;
            }
            boolean paid = data.optBoolean("paid", false);
            boolean failed = data.optBoolean("failed", false);
            boolean cancelled = data.optBoolean("cancelled", false);
            String message = data.optString("message", "");
            // Paid wins over cancelled, and cancelled over failed, when the server sets more than
            // one flag.
            if (paid) {
                completePaid(
                        data.optString("out_trade_no", activeOutTradeNo),
                        data.optString("transaction_id", ""));
            } else if (cancelled) {
                settleCancelled();
            } else if (failed) {
                // With failed true and an empty message, the generic payment-failed text is used;
                // otherwise the server message is localized.
                fail(TextUtils.isEmpty(message)
                        ? activity.getString(R.string.Payment_failed)
                        : ApiMessageUtils.localize(activity, message));
            } else {
                if (!TextUtils.isEmpty(message)) {
                    updatePaymentStatus(message);
                }
                scheduleNextPoll();
            }
        } catch (Exception e) {
            scheduleNextPoll();
        }
    }

    /** Server reported cancelled while polling. */
    private void settleCancelled() {
        // Same guard as cancelGatewayPayment, but no server cancel is sent because the server
        // already reported it.
        if (checkoutDelivered || settledKind == OutcomeKind.SUCCESS || pollSettled) {
            return;
        }
        pollSettled = true;
        settledKind = OutcomeKind.CANCEL;
        GatewayListener listener = gatewayListener;
        stopPolling();
        showOutcomeThenIdle(OutcomeKind.CANCEL, listener, false, activeOutTradeNo, null);
    }

    /**
     * Reposts the same runnable; does nothing once settled or after stopPolling has cleared it.
     */
    private void scheduleNextPoll() {
        if (!pollSettled && pollRunnable != null) {
            handler.postDelayed(pollRunnable, POLL_INTERVAL_MS);
        }
    }

    private void completePaid(String outTradeNo, String transactionId) {
        if (checkoutDelivered) {
            return;
        }
        // A cancel or failure already on screen can be replaced by success; any other settled
        // state, or a delivered checkout, makes this a no-op.
        boolean alreadyFailedOrCancelled = settledKind == OutcomeKind.CANCEL
                || settledKind == OutcomeKind.FAILED;
        if (pollSettled && !alreadyFailedOrCancelled) {
            return;
        }
        if (alreadyFailedOrCancelled) {
            // Cancelling the earlier outcome's idle timer stops its onCancelled or onFailed from
            // running after success.
            cancelOutcomeIdle();
        }
        pollSettled = true;
        settledKind = OutcomeKind.SUCCESS;
        GatewayListener listener = gatewayListener;
        stopPolling();
        // The transaction id travels in the message slot, so it becomes both the onOutcomeStarted
        // detail and the second argument of onPaid.
        showOutcomeThenIdle(OutcomeKind.SUCCESS, listener, false, outTradeNo, transactionId);
    }

    private void fail(String message) {
        if (checkoutDelivered || settledKind == OutcomeKind.SUCCESS || pollSettled) {
            return;
        }
        pollSettled = true;
        settledKind = OutcomeKind.FAILED;
        GatewayListener listener = gatewayListener;
        stopPolling();
        // A failure is never allowed to override a settled success or a delivered checkout.
        showOutcomeThenIdle(OutcomeKind.FAILED, listener, false, activeOutTradeNo, message);
    }

    private void showOutcomeThenIdle(
            OutcomeKind kind,
            GatewayListener listener,
            boolean cloudCancel,
            String outTradeNoForCallback,
            String messageForCallback) {
        cancelOutcomeIdle();
        // cancelOutcomeIdle has already bumped the counter; incrementing again gives this outcome
        // its own session value.
        final int session = ++outcomeIdleSession;
        if (presentation != null) {
            presentation.showOutcome(kind, activeAmountText);
        }
        refocusMainDisplay();
        if (listener != null) {
            listener.onOutcomeStarted(kind, messageForCallback != null ? messageForCallback : "");
            if (kind == OutcomeKind.SUCCESS) {
                // Set before onPaid so code inside that callback already sees isCheckoutDelivered
                // return true.
                checkoutDelivered = true;
                listener.onPaid(
                        outTradeNoForCallback,
                        messageForCallback != null ? messageForCallback : "");
            }
        }
        if (cloudCancel) {
            requestCancelPayment(outTradeNoForCallback);
        }
        // After the dwell it clears the order fields and shows idle, then sends the delayed
        // callback for cancel or failure; success needs none because onPaid already fired.
        outcomeIdleRunnable = () -> {
            // A later payment, outcome or showIdle has changed the session, so this timer is stale
            // and must not touch the screen.
            if (session != outcomeIdleSession) {
                return;
            }
            activeOutTradeNo = "";
            activeAmountText = "";
            gatewayListener = null;
            if (presentation != null) {
                presentation.showIdle();
            }
            if (listener == null) {
                return;
            }
            // Once checkout was delivered, no cancel or failure callback is sent, even if this
            // outcome was one of those.
            if (checkoutDelivered && kind != OutcomeKind.SUCCESS) {
                return;
            }
            switch (kind) {
                case SUCCESS:
                    break;
                case CANCEL:
                    if (!checkoutDelivered) {
                        listener.onCancelled();
                    }
                    break;
                case FAILED:
                default:
                    if (!checkoutDelivered) {
                        listener.onFailed(messageForCallback != null ? messageForCallback : "Payment failed");
                    }
                    break;
            }
        };
        handler.postDelayed(outcomeIdleRunnable, OUTCOME_DWELL_MS);
    }

    /**
     * Sends the cancel request on its own thread and ignores the reply; errors are only logged.
     */
    private void requestCancelPayment(String outTradeNo) {
        if (TextUtils.isEmpty(outTradeNo) || activity == null) {
            return;
        }
        new Thread(() -> {
            try {
                Map<String, String> params = new HashMap<>();
                params.put("shop_id", UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid());
                params.put("out_trade_no", outTradeNo);
                Map<String, String> headers = new HashMap<>();
                headers.put("token", UserUtils.getInstance().getLoginBase().getData().getUserinfo().getToken());
                String url = POSApiSerview.POS_URL + "shop/pay/cancel";
                OkHttpUtil.postForm(url, headers, params);
            } catch (Exception e) {
                Log.w("RetailDisplay", "cancel payment failed: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Posted to run after the current presentation update, and skipped if the activity is
     * finishing, so the main window's root view asks for input focus again.
     */
    private void refocusMainDisplay() {
        if (activity == null) {
            return;
        }
        handler.post(() -> {
            if (activity.isFinishing()) {
                return;
            }
            activity.getWindow().getDecorView().requestFocus();
        });
    }
}
