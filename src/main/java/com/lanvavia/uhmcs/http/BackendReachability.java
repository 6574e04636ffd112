/*
 * Tracks one process-wide yes/no view of whether the backend can be reached, starting as
 * unreachable. Probe results and transport success or failure reports all go through applyResult
 * under the instance lock, which flips the flag and tells listeners only when the state actually
 * changes. Failure reports are first filtered by looksLikeTransportFailure, so application-level
 * errors leave the state alone.
 */
package com.lanvavia.uhmcs.http;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 后端联通状态的单一事实源
 */
public final class BackendReachability {

    private static final String TAG = "BackendReachability";

    /** 从异常消息里挑出 HTTP 状态码，识别真正的可达性失败 */
    private static final Pattern HTTP_ERROR_CODE =
            Pattern.compile("HTTP Error:\\s*(\\d+)");

    private static final BackendReachability INSTANCE = new BackendReachability();

    public static BackendReachability getInstance() {
        return INSTANCE;
    }

    public interface Listener {
        void onBackendReachabilityChanged(boolean reachable);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Volatile so isReachable can read it without the lock; because it starts false, the first
     * success after startup notifies listeners with true.
     */
    private volatile boolean reachable = false;

    /**
     * Both streaks are changed only inside applyResult, which is reached only from synchronized
     * methods.
     */
    private int failStreak;
    private int okStreak;
    /**
     * With both thresholds at 1, a single opposite result flips the state; raising them would need
     * that many consecutive results in a row.
     */
    private static final int FAIL_TO_DEGRADED = 1;
    private static final int OK_TO_RECOVER = 1;

    private BackendReachability() {}

    public boolean isReachable() {
        return reachable;
    }

    public void addListener(Listener l) {
        // Duplicates are skipped by equals, so a listener registered twice is still called once
        // per change.
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        if (l != null) {
            listeners.remove(l);
        }
    }

    /** 写入探测结果。 */
    public synchronized void onProbeResult(boolean ok) {
        applyResult(ok, "probe");
    }

    /**
     * 业务层报告一次传输失败；只有网络类失败才计入可达性统计。
     */
    public synchronized void reportTransportFailure(Throwable t) {
        if (!looksLikeTransportFailure(t)) {
            // 应用层失败（可能的 4xx 业务码）不影响可达性判断。
            return;
        }
        applyResult(false, "transport");
    }

    public synchronized void reportTransportSuccess() {
        applyResult(true, "transport");
    }

    /**
     * 沿异常的 cause 链，按异常类型名、消息关键字或 HTTP 状态码判定是否为网络类失败。
     */
    public static boolean looksLikeTransportFailure(Throwable t) {
        if (t == null) return false;
        Throwable c = t;
        while (c != null) {
            String simple = c.getClass().getSimpleName();
            // Matches by substring of the simple class name, so SocketTimeoutException matches
            // "SocketTimeout".
            if (simple.contains("UnknownHost")
                    || simple.contains("SocketTimeout")
                    || simple.contains("ConnectException")
                    || simple.contains("SSLHandshake")
                    || simple.contains("SSLPeerUnverified")
                    || simple.contains("ProtocolException")) {
                return true;
            }
            String msg = c.getMessage();
            if (msg != null) {
                if (msg.contains("请求超时")
                        || msg.contains("域名解析")
                        || msg.contains("SSL证书")
                        || msg.contains("failed to connect")
                        || msg.contains("Connection refused")
                        || msg.contains("Network is unreachable")
                        || msg.contains("timeout")) {
                    return true;
                }
                // The first message with an HTTP status decides for the whole chain; deeper causes
                // are not examined after that.
                Matcher m = HTTP_ERROR_CODE.matcher(msg);
                if (m.find()) {
                    try {
                        int code = Integer.parseInt(m.group(1));
                        // For example, "HTTP Error: 503" or 429 counts as a transport failure,
                        // while "HTTP Error: 401" returns false.
                        if (code >= 500 || code == 404 || code == 408 || code == 429) {
                            return true;
                        }
                        return false;
                    } catch (NumberFormatException ignored) {}
                    // 状态码无法解析时按网络类失败处理
                    return true;
                }
            }
            c = c.getCause();
        }
        return false;
    }

    private void applyResult(boolean ok, String via) {
        // A success clears the failure streak, so failures must be consecutive to count.
        if (ok) {
            failStreak = 0;
            okStreak++;
            // The reachable check means repeated successes while already reachable never
            // re-notify.
            if (!reachable && okStreak >= OK_TO_RECOVER) {
                reachable = true;
                okStreak = 0;
                Log.i(TAG, "backend reachable again via " + via);
                notifyListeners(true);
            }
        } else {
            okStreak = 0;
            failStreak++;
            if (reachable && failStreak >= FAIL_TO_DEGRADED) {
                reachable = false;
                failStreak = 0;
                Log.w(TAG, "backend degraded via " + via);
                notifyListeners(false);
            }
        }
    }

    /**
     * Runs while the caller still holds the instance lock; each listener's exception is logged so
     * the remaining listeners are still called.
     */
    private void notifyListeners(boolean reachable) {
        for (Listener l : listeners) {
            try { l.onBackendReachabilityChanged(reachable); }
            catch (Exception e) { Log.w(TAG, "listener error", e); }
        }
    }
}
