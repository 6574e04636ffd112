/*
 * Runs NETS terminal operations over the ECR socket (querying the last approved transaction, and
 * sending voids and card refunds) on one background thread, then hands results back on the UI
 * thread. Both public entry points read mock mode and the ECR endpoint from UserUtils when the
 * work runs. In mock mode, canned maps are built instead of sending any socket traffic. A blank IP
 * or a non-positive port yields a locally built error map with ResponseCode "99". Real commands go
 * through executeWithRetry, and failure texts go through formatEcrFailure, which appends the
 * configured endpoint when one is set.
 */
package com.lanvavia.uhmcs.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.lanvavia.uhmcs.R;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * ECR operations: Reversal (void/refund) and GetLastApproved.
 * Work runs on a single background thread; results are posted via runOnUiThread.
 */
public class NetsPosService {
    private static final String LOG_TAG = "NETS_POS_SERVICE";

    /**
     * Shared by every request this instance sends, both on the first attempt and on the retry in
     * executeWithRetry.
     */
    private final EcrSocketManager socketManager = new EcrSocketManager();
    /**
     * One worker thread runs this instance's requests one at a time, in the order they were
     * submitted. A reversal queued behind a last-approved query therefore waits for that query to
     * finish, including its retry pause.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public interface ReversalCallback {
        void onComplete(boolean success, String message, Map<String, String> response);
    }

    public interface LastApprovedCallback {
        void onComplete(boolean success, String message, NetsPosOperations.LastApprovedTransaction transaction,
                Map<String, String> response);
    }

    /**
     * Has the same signature as ReversalCallback, which lets voidByStan adapt it with a method
     * reference.
     */
    @Deprecated
    public interface VoidCallback {
        void onComplete(boolean success, String message, Map<String, String> response);
    }

    /**
     * Returns silently when activity or callback is null, and no callback ever fires in that case.
     * Otherwise the callback always runs on the UI thread, whether the response came from the
     * mock, from the configuration error map or from the terminal.
     */
    public void getLastApproved(Activity activity, LastApprovedCallback callback) {
        if (activity == null || callback == null) {
            return;
        }
        executor.execute(() -> {
            Map<String, String> response;
            if (UserUtils.getInstance().isEcrMockMode()) {
                Log.w(LOG_TAG, "Get Last Approved running in ECR MOCK mode — not querying terminal");
                // The current time in milliseconds becomes the reference suffix, so each mock call
                // carries a distinct reference.
                response = NetsPosOperations.mockLastApprovedPurchase("netsp", "12.50",
                        "654321", "UHM" + System.currentTimeMillis());
            } else {
                String ip = UserUtils.getInstance().getEcrIp();
                int port = UserUtils.getInstance().getEcrPort();
                // Produces the same error shape as executeRequest, so parseLastApproved and
                // formatEcrFailure receive a uniform map on every path.
                if (TextUtils.isEmpty(ip) || port <= 0) {
                    response = new HashMap<>();
                    response.put("Error", "ECR IP/Port not configured");
                    response.put("ResponseCode", "99");
                } else {
                    Log.i(LOG_TAG, "Get Last Approved (FC56) → " + ip + ":" + port);
                    response = executeWithRetry(ip, port, EcrSocketManager.getLastApprovedCommand());
                }
            }
            // Parsing runs on every branch, including the locally built configuration error map.
            NetsPosOperations.LastApprovedTransaction transaction = NetsPosOperations.parseLastApproved(response);
            // Runs before approved is read, so anything the cache sets on the transaction is
            // reflected in success and in the message.
            NetsLocalTxnCache.applyToLastApproved(activity, transaction);
            // Success comes from the parsed transaction's approved flag, not from isEcrSuccess on
            // the raw map as it does for reversals.
            boolean success = transaction.approved;
            String message = success
                    ? activity.getString(R.string.nets_last_order_query_success)
                    : formatEcrFailure(activity, response,
                            activity.getString(R.string.nets_last_order_query_failed));
            // Mock mode is read again here, and the " [MOCK]" suffix is added only to success
            // messages.
            if (success && UserUtils.getInstance().isEcrMockMode()) {
                message = message + " [MOCK]";
            }
            // The lambda needs an effectively final copy, because message may have been reassigned
            // above.
            String finalMessage = message;
            activity.runOnUiThread(() -> callback.onComplete(success, finalMessage, transaction, response));
        });
    }

    /**
     * Returns with no callback when any argument or request.type is null. Validation failures are
     * posted to the UI thread before anything is queued on the executor. A blank reference is
     * replaced on the caller's thread by one built from the type's prefix, so the mock path and
     * the terminal path see the same value.
     */
    public void performReversal(Activity activity, NetsPosOperations.ReversalRequest request, ReversalCallback callback) {
        if (activity == null || callback == null || request == null || request.type == null) {
            return;
        }
        String validationErr = validateRequest(activity, request);
        if (validationErr != null) {
            post(activity, callback, false, validationErr, null);
            return;
        }
        String reference = TextUtils.isEmpty(request.reference)
                ? NetsPosOperations.buildVoidReference(referencePrefix(request.type))
                : request.reference;
        executor.execute(() -> {
            if (UserUtils.getInstance().isEcrMockMode()) {
                Log.w(LOG_TAG, "Reversal " + request.type + " running in ECR MOCK mode — not sending to terminal");
            }
            Map<String, String> response = executeRequest(activity, request, reference);
            boolean success = NetsPosOperations.isEcrSuccess(response);
            String message;
            if (success) {
                message = successMessage(activity, request.type);
                if (UserUtils.getInstance().isEcrMockMode()) {
                    message = message + " [MOCK]";
                }
            } else {
                // The "unknown" text is only the fallback handed to ecrErrorMessage; the endpoint
                // may still be appended afterwards.
                message = formatEcrFailure(activity, response,
                        activity.getString(R.string.nets_reversal_failed_fmt, "unknown"));
            }
            post(activity, callback, success, message, response);
        });
    }

    /**
     * Always builds a NETSP_VOID request, so its STAN is checked by validateRequest inside
     * performReversal.
     */
    public void voidByStan(Activity activity, String stan, String reference, VoidCallback callback) {
        NetsPosOperations.ReversalRequest req = new NetsPosOperations.ReversalRequest(
                NetsPosOperations.ReversalType.NETSP_VOID);
        req.stan = stan;
        req.reference = reference;
        performReversal(activity, req, callback::onComplete);
    }

    /**
     * Returns null when the request is usable, otherwise a localized error message. Each type
     * checks only the fields its command needs: voids by STAN need a valid STAN, card voids need a
     * transaction id, and card refunds also need an amount that converts to more than zero cents.
     */
    private static String validateRequest(Activity activity, NetsPosOperations.ReversalRequest request) {
        switch (request.type) {
            case NETSP_VOID:
            case NETSQR_VOID:
                if (!NetsPosOperations.isValidStan(request.stan)) {
                    return activity.getString(R.string.nets_stan_invalid);
                }
                return null;
            case NETSCC_VOID:
                if (!NetsPosOperations.isValidTransactionId(request.transactionId)) {
                    return activity.getString(R.string.nets_txn_id_invalid);
                }
                return null;
            case NETSCC_REFUND:
                if (!NetsPosOperations.isValidTransactionId(request.transactionId)) {
                    return activity.getString(R.string.nets_txn_id_invalid);
                }
                if (NetsPosOperations.amountYuanToCents(request.amountYuan) <= 0) {
                    return activity.getString(R.string.nets_refund_amount_invalid);
                }
                return null;
            default:
                return activity.getString(R.string.nets_reversal_failed_fmt, "unknown type");
        }
    }

    /**
     * Does blocking socket I/O, so it must only run on the executor thread. Mock mode is checked
     * before the endpoint, so mock reversals work with no IP or port configured.
     */
    private Map<String, String> executeRequest(Activity activity,
            NetsPosOperations.ReversalRequest request, String reference) {
        if (UserUtils.getInstance().isEcrMockMode()) {
            return mockResponse(request, reference);
        }
        String ip = UserUtils.getInstance().getEcrIp();
        int port = UserUtils.getInstance().getEcrPort();
        if (TextUtils.isEmpty(ip) || port <= 0) {
            Map<String, String> err = new HashMap<>();
            err.put("Error", "ECR IP/Port not configured");
            err.put("ResponseCode", "99");
            return err;
        }
        byte[] command;
        switch (request.type) {
            case NETSP_VOID:
            case NETSQR_VOID:
                // NETSP and NETSQR voids send the same command, built from the normalized STAN and
                // the reference.
                command = EcrSocketManager.netsVoidCommand(safeStan(request.stan), reference);
                break;
            case NETSCC_VOID:
                command = EcrSocketManager.creditCardVoidCommand(
                        request.transactionId, reference, request.processingGateway);
                break;
            case NETSCC_REFUND:
                command = EcrSocketManager.creditCardRefundCommand(
                        NetsPosOperations.amountYuanToCents(request.amountYuan),
                        request.transactionId, reference, request.processingGateway);
                break;
            default: {
                Map<String, String> err = new HashMap<>();
                err.put("Error", "Unsupported reversal type");
                err.put("ResponseCode", "99");
                return err;
            }
        }
        Log.i(LOG_TAG, "Reversal " + request.type + " → " + ip + ":" + port);
        return executeWithRetry(ip, port, command);
    }

    /**
     * Retries exactly once, after a 500 ms pause, and only when isTransportFailure matches. The
     * second result is returned as it stands, even if it failed as well. If the pause is
     * interrupted, the interrupt flag is restored and the retry is sent at once.
     */
    private Map<String, String> executeWithRetry(String ip, int port, byte[] command) {
        Map<String, String> response = socketManager.executeCommand(ip, port, command);
        if (!isTransportFailure(response)) {
            return response;
        }
        Log.w(LOG_TAG, "ECR transport failed, retrying once: " + response.get("Error"));
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return socketManager.executeCommand(ip, port, command);
    }

    /**
     * A null map counts as a transport failure. So does an Error text paired with ResponseCode
     * "99" or a blank code. For example, {Error:"timeout", ResponseCode:"99"} is retried, while an
     * Error with any other code is treated as the terminal's own reply and is not resent.
     */
    private static boolean isTransportFailure(Map<String, String> response) {
        if (response == null) {
            return true;
        }
        if (!TextUtils.isEmpty(response.get("Error"))) {
            String code = response.get("ResponseCode");
            return "99".equals(code) || TextUtils.isEmpty(code);
        }
        return false;
    }

    /**
     * The endpoint is read from the current configuration, not taken from the request that failed.
     * It is appended only when both the IP and the port are set.
     */
    private static String formatEcrFailure(Activity activity, Map<String, String> response, String fallback) {
        String message = NetsPosOperations.ecrErrorMessage(response, fallback);
        String ip = UserUtils.getInstance().getEcrIp();
        int port = UserUtils.getInstance().getEcrPort();
        if (!TextUtils.isEmpty(ip) && port > 0) {
            return activity.getString(R.string.nets_ecr_error_with_endpoint, message, ip, port);
        }
        return message;
    }

    /**
     * Mirrors the switch in executeRequest, so each reversal type gets a success map shaped for
     * the same type.
     */
    private static Map<String, String> mockResponse(NetsPosOperations.ReversalRequest request, String reference) {
        switch (request.type) {
            case NETSP_VOID:
            case NETSQR_VOID:
                return NetsPosOperations.mockVoidSuccess(safeStan(request.stan), reference);
            case NETSCC_VOID:
                return NetsPosOperations.mockCcVoidSuccess(request.transactionId, reference);
            case NETSCC_REFUND:
                return NetsPosOperations.mockCcRefundSuccess(request.transactionId, request.amountYuan, reference);
            default: {
                Map<String, String> err = new HashMap<>();
                err.put("ResponseCode", "99");
                err.put("Error", "Unsupported reversal type");
                return err;
            }
        }
    }

    /**
     * If normalizeStan throws, the raw input is used trimmed, or an empty string when it is null.
     */
    private static String safeStan(String stan) {
        try {
            return NetsPosOperations.normalizeStan(stan);
        } catch (Exception e) {
            return stan == null ? "" : stan.trim();
        }
    }

    /**
     * Supplies the prefix for buildVoidReference; NETSP and NETSQR voids share "VOID".
     */
    private static String referencePrefix(NetsPosOperations.ReversalType type) {
        switch (type) {
            case NETSCC_VOID:
                return "CCV";
            case NETSCC_REFUND:
                return "REF";
            default:
                return "VOID";
        }
    }

    private static String successMessage(Activity activity, NetsPosOperations.ReversalType type) {
        switch (type) {
            case NETSCC_VOID:
                return activity.getString(R.string.nets_cc_void_success);
            case NETSCC_REFUND:
                return activity.getString(R.string.nets_cc_refund_success);
            default:
                return activity.getString(R.string.nets_void_success);
        }
    }

    /**
     * Every ReversalCallback result passes through here, so it is always delivered on the UI
     * thread.
     */
    private static void post(Activity activity, ReversalCallback callback, boolean success, String message,
            Map<String, String> response) {
        activity.runOnUiThread(() -> callback.onComplete(success, message, response));
    }
}
