/*
 * Keeps offline-payable checkout orders in a LitePal table and uploads them one at a time to the
 * POS backend's order endpoint once the network and backend look usable. enqueue writes or
 * refreshes a row keyed by order number, with a leg suffix for split payments. requestSync decides
 * whether to run, does recovery steps, then hands a drain to the single-thread executor; the
 * syncing flag lets only one drain run. Each drain takes the oldest due row whose order has no
 * earlier pending row, uploads it, and then deletes rows, schedules a backoff retry or marks the
 * row failed. init must run first, because requestSync uploads nothing without the application
 * context.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvavia.uhmcs.bean.CheckoutBean;
import com.lanvavia.uhmcs.bean.LastOrderBean;
import com.lanvavia.uhmcs.bean.OfflineOrderRecord;
import com.lanvavia.uhmcs.http.BackendReachability;
import com.lanvavia.uhmcs.http.NetworkErrorInterceptor;
import com.lanvavia.uhmcs.http.POSApiSerview;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * 离线订单队列：将结算单写入 LitePal，网络与后端可用时逐笔上传。
 * <p>
 * 设计要点：
 * 1. 队列和重试状态持久化到 LitePal，避免进程退出后订单丢失。
 * 2. 同步前先判断网络与后端可达性；上传在单线程执行器中串行处理，同一时间只跑一轮同步。
 * 3. 可重试失败走指数退避 + 抖动；被判定为永久性的业务失败转为失败状态，不再自动重试。
 * 4. 入队时若无订单号则生成 POSL 前缀的客户端订单号。
 * <p>
 * 记录状态：0 待上传，1 上传中，2 永久失败。
 */
public final class OfflineOrderQueue {

    private static final String TAG = "OfflineOrderQueue";

    /** 重试退避基数 5s。 */
    private static final long BASE_RETRY_MS = 5000L;
    /** 单次重试上限 15 分钟。 */
    private static final long MAX_RETRY_MS = 15L * 60L * 1000L;
    /** 自动同步周期 30s。 */
    private static final long PERIODIC_SYNC_MS = 30_000L;
    /** 上传中状态停留超过 120s 视为卡死恢复。 */
    private static final long STUCK_UPLOAD_MS = 2L * 60L * 1000L;
    /** 连续传输层失败超过此值暂停本轮 drain，避免无效打到已挂掉的后端。 */
    private static final int MAX_CONSECUTIVE_HARD_FAILS = 5;
    /** 远端补账最小间隔，避免轮询/多事件触发时频繁拉 orderList。 */
    private static final long RECONCILE_DEBOUNCE_MS = 2_500L;
    /** drain 前恢复停留超过 45s 的上传中记录。 */
    private static final long STUCK_UPLOAD_DRAIN_MS = 45_000L;

    /**
     * Result codes of uploadOne that drainQueue branches on: OK and SOFT_FAIL reset the
     * consecutive hard-failure counter, and only HARD_FAIL counts toward the pause.
     */
    private static final int UPLOAD_OK = 1;
    /** 可再试（退避），未删除队列行 */
    private static final int UPLOAD_SOFT_FAIL = 0;
    /** 传输层失败，连续多次后暂停 drain */
    private static final int UPLOAD_HARD_FAIL = -1;

    /**
     * Created eagerly with the class; the constructor is private, so getInstance is the only way
     * to reach the queue and its shared executor, flags and handler.
     */
    private static final OfflineOrderQueue INSTANCE = new OfflineOrderQueue();

    /**
     * A single worker thread, so init's startup steps and every drain run one after another and
     * never overlap, in the order they were submitted; the daemon flag keeps the thread from
     * holding the process alive.
     */
    private final ExecutorService executor =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "offline-order-sync");
                t.setDaemon(true);
                return t;
            });
    /**
     * Main-looper handler for the periodic timer, the delayed retries of requestSync, and every
     * callback or listener delivery.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True while a drain task is queued or running; requestSync sets it by compareAndSet, and that
     * task's finally block clears it.
     */
    private final AtomicBoolean syncing = new AtomicBoolean(false);
    /**
     * Keeps at most one 1.5-second "after-busy" retry waiting, however many requestSync calls
     * arrive while a drain is busy.
     */
    private final AtomicBoolean syncRetryScheduled = new AtomicBoolean(false);
    private final Gson gson = new Gson();

    /**
     * Null until init; requestSync checks it first and returns early, posting only the callback,
     * while it is unset.
     */
    private volatile Context appContext;
    private volatile PendingListener pendingListener;
    /**
     * Wall-clock time of the last remote reconcile; it starts at 0, so the first debounced check
     * always passes.
     */
    private volatile long lastReconcileAtMs;

    /**
     * Self-rescheduling timer: each run requests a sync and posts itself again 30 s later, so it
     * repeats until removed from the handler.
     */
    private final Runnable periodicSyncRunnable = new Runnable() {
        @Override
        public void run() {
            requestSync("periodic");
            mainHandler.postDelayed(this, PERIODIC_SYNC_MS);
        }
    };

    /**
     * Receives the number of rows in status 0 or 1; notifyPendingCount always invokes it on the
     * main thread.
     */
    public interface PendingListener {
        void onPendingCountChanged(int count);
    }

    private OfflineOrderQueue() {
    }

    public static OfflineOrderQueue getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the application context, not the passed one, so the singleton holds no Activity. The
     * startup work goes to the executor so it finishes before any sync task submitted later. In
     * order: uploads stuck for over 120 s go back to pending, legacy prefs are migrated, alias
     * keys are deduplicated, known permanent failures move to status 2, and then the count is
     * published.
     */
    public void init(Context context) {
        if (context == null) return;
        appContext = context.getApplicationContext();
        executor.execute(() -> {
            recoverStuckUploads();
            migrateLegacyPrefs(appContext);
            dedupeSettledAliasKeys();
            migrateKnownPermanentBizFailures();
            notifyPendingCount();
        });
        // Removing first means a repeated init restarts the one timer chain instead of starting a
        // second chain that would double the periodic syncs.
        mainHandler.removeCallbacks(periodicSyncRunnable);
        mainHandler.postDelayed(periodicSyncRunnable, PERIODIC_SYNC_MS);
    }

    /**
     * Publishes the current count at once, so a new listener does not wait for the next queue
     * change.
     */
    public void setPendingListener(PendingListener listener) {
        pendingListener = listener;
        notifyPendingCount();
    }

    /**
     * 入队判定：现金、精确券以及离线记账支付方式可离线入队；
     * 组合支付（以 , 或 | 分隔）要求每一项都是现金或离线记账支付方式。
     */
    public static boolean canQueueLocally(String payType) {
        // Matching ignores case and surrounding spaces. The exact-voucher check applies only to
        // the whole value, before any splitting. A value with a comma or pipe is split on commas,
        // pipes and whitespace, and every non-empty part must be cash or an offline bookkeeping
        // type: "Cash | cash" gives two "cash" parts and passes, while one unknown part fails the
        // whole value.
        if (TextUtils.isEmpty(payType)) return false;
        String lower = payType.trim().toLowerCase();
        if ("cash".equals(lower)) return true;
        if (CheckoutPaymentSupport.isExactVoucherPayType(lower)) {
            return true;
        }
        if (lower.contains(",") || lower.contains("|")) {
            for (String part : lower.split("[,|\\s]+")) {
                if (TextUtils.isEmpty(part)) continue;
                String p = part.trim().toLowerCase();
                if (!"cash".equals(p) && !CheckoutPaymentSupport.isOfflineBookkeepingPayType(p)) {
                    return false;
                }
            }
            return true;
        }
        return CheckoutPaymentSupport.isOfflineBookkeepingPayType(lower);
    }

    /**
     * 确保 CheckoutBean 已携带客户端预生成的订单号。
     * <p>
     * 格式：POSL{当前毫秒时间戳}{UUID 前 6 位十六进制大写}。
     */
    public String ensureClientOrderSn(CheckoutBean bean) {
        // A null bean gives empty. An existing number is kept only when its trimmed length is at
        // least 5; it is returned trimmed but left untrimmed in the bean. Shorter or empty values
        // are replaced, and the generated number is written back to the bean so the serialized
        // payload carries it.
        if (bean == null) return "";
        String sn = bean.getOrder_sn();
        if (looksLikeOrderSn(sn)) return sn.trim();
        // Built from the literal prefix, the current epoch milliseconds, then the first six hex
        // digits of a random UUID with dashes removed, upper-cased; uniqueness rests on the time
        // plus those 24 random bits.
        String generated = "POSL" + System.currentTimeMillis() + UUID.randomUUID().toString()
                .replace("-", "")
                .substring(0, 6)
                .toUpperCase();
        bean.setOrder_sn(generated);
        return generated;
    }

    /** 按第 1 腿入队；混合支付分腿使用 {@link #enqueue(CheckoutBean, int)}。 */
    public synchronized boolean enqueue(CheckoutBean bean) {
        // Delegates with leg 1: a split-payment bean gets the "#1" key, any other bean the bare
        // number.
        return enqueue(bean, 1);
    }

    /**
     * 本地队列键：
     * <ul>
     *   <li>分腿支付（order_status == 1）：{@code 单号#leg}，leg 最小为 1</li>
     *   <li>其余情况：裸单号</li>
     * </ul>
     */
    static String resolveLocalKey(String orderSn, CheckoutBean bean, int queueLeg) {
        // Examples: order "A100" with order_status 1 and leg 2 gives "A100#2", and with leg 0
        // gives "A100#1"; with any other status or a null bean the leg is ignored and the key is
        // "A100". An empty number gives an empty key, which enqueue rejects.
        if (TextUtils.isEmpty(orderSn)) return "";
        String sn = orderSn.trim();
        if (bean != null && bean.getOrder_status() == 1) {
            int leg = Math.max(1, queueLeg);
            return sn + "#" + leg;
        }
        return sn;
    }

    /** 按指定腿入队；queueLeg 小于 1 时按 1 处理。已有同键记录时刷新其 payload。 */
    public synchronized boolean enqueue(CheckoutBean bean, int queueLeg) {
        // Synchronized on the instance like scheduleRetry, markPermanentFailure and
        // removeRecordAfterSuccessfulUpload, so a payload refresh here cannot interleave with the
        // sync thread's read-and-save of the same row.
        if (bean == null) return false;
        if (!canQueueLocally(bean.getPay_type())) {
            Log.w(TAG, "refuse enqueue for pay_type=" + bean.getPay_type());
            return false;
        }
        // The order number and pay time are set on the caller's bean before serializing, so both
        // the stored row and the caller see them.
        String orderSn = ensureClientOrderSn(bean);
        if (TextUtils.isEmpty(bean.getPay_time())) {
            bean.setPay_time(DisplayDateUtils.formatDateTimeNow());
        }
        // 入队时强制重新序列化一次，保证 order_sn/pay_time 已写入 payload
        String json = gson.toJson(bean);
        int leg = Math.max(1, queueLeg);
        String localKey = resolveLocalKey(orderSn, bean, leg);
        if (TextUtils.isEmpty(localKey)) return false;

        // One row per local key: enqueueing the same key again refreshes this row instead of
        // adding a second one.
        OfflineOrderRecord existing = LitePal.where("localKey = ?", localKey).findFirst(OfflineOrderRecord.class);
        if (existing != null) {
            long nowMillis = System.currentTimeMillis();
            existing.setPayloadJson(json);
            existing.setUpdatedAtMs(nowMillis);
            // A row in status 1 is mid-upload and keeps its status; the sync thread finds the new
            // payload when the upload ends (storedPayload). A pending or failed row becomes due
            // now, but its retryCount and lastError are kept.
            if (existing.getStatus() != 1) {
                existing.setStatus(0);
                existing.setNextRetryAtMs(nowMillis);
            }
            existing.save();

            Log.i(TAG, "already queued order_sn=" + orderSn + " (payload refreshed)");
            notifyPendingCount();
            requestSync("enqueue");
            return true;
        }

        // The new row is due at once with a zero retry count; its createdAtMs also fixes its place
        // in the leg order that pickNextDue enforces.
        long now = System.currentTimeMillis();
        OfflineOrderRecord rec = new OfflineOrderRecord();
        rec.setLocalKey(localKey);
        rec.setOrderSn(orderSn);
        rec.setPayType(bean.getPay_type());
        rec.setPayloadJson(json);
        rec.setStatus(0);
        rec.setRetryCount(0);
        rec.setNextRetryAtMs(now);
        rec.setCreatedAtMs(now);
        rec.setUpdatedAtMs(now);
        rec.setLastError("");
        // The save result is returned, so false means the insert did not persist even though pay
        // type and key were valid.
        boolean ok = rec.save();
        Log.i(TAG, "enqueued order_sn=" + orderSn
                + " leg=" + leg
                + " ok=" + ok);
        notifyPendingCount();
        // The "enqueue" reason only pulls waiting rows forward to now; it does not reconcile or
        // requeue failed rows.
        requestSync("enqueue");
        return ok;
    }

    /**
     * Rows being uploaded still count as pending, and permanently failed rows do not; any database
     * error is logged and reported as 0.
     */
    public int pendingCount() {
        try {
            return LitePal.where("status = ? OR status = ?",
                    String.valueOf(0),
                    String.valueOf(1))
                    .count(OfflineOrderRecord.class);
        } catch (Exception e) {
            Log.e(TAG, "pendingCount failed", e);
            return 0;
        }
    }

    /**
     * Counts only status-2 rows; a database error gives 0.
     */
    public int failedUploadCount() {
        try {
            return LitePal.where("status = ?",
                    String.valueOf(2))
                    .count(OfflineOrderRecord.class);
        } catch (Exception e) {
            Log.e(TAG, "pendingCount failed", e);
            return 0;
        }
    }

    public boolean hasPending() {
        return pendingCount() > 0;
    }

    /** 订单是否仍有任意状态的本地队列行（含分腿行）。 */
    public boolean hasQueuedOrder(String orderSn) {
        // Matches the bare key, any key made of the number plus "#", or the stored orderSn column,
        // in any status including failed: "A100" matches rows keyed "A100" or "A100#2". A database
        // error gives false.
        if (TextUtils.isEmpty(orderSn)) return false;
        try {
            String sn = orderSn.trim();
            int count = LitePal.where(
                            "localKey = ? OR localKey LIKE ? OR orderSn = ?",
                            sn, sn + "#%", sn)
                    .count(OfflineOrderRecord.class);
            return count > 0;
        } catch (Exception e) {
            Log.e(TAG, "hasQueuedOrder failed", e);
            return false;
        }
    }

    /** 是否已排队本地的某支付腿（leg 从 1 起）。 */
    public boolean hasQueuedComboLeg(String orderSn, int leg) {
        // Builds both keys with throwaway beans, so the format stays the one resolveLocalKey
        // defines: first the split-leg key, then, through a status other than 1, the bare key. For
        // ("A100", 2) it checks "A100#2" and then "A100", so a bare row answers true for every
        // leg.
        if (TextUtils.isEmpty(orderSn) || leg < 1) return false;
        try {
            String sn = orderSn.trim();
            CheckoutBean legProbe = new CheckoutBean();
            legProbe.setOrder_status(1);
            if (LitePal.where("localKey = ?", resolveLocalKey(sn, legProbe, leg))
                    .count(OfflineOrderRecord.class) > 0) {
                return true;
            }
            CheckoutBean singlePaid = new CheckoutBean();
            singlePaid.setOrder_status(2);
            return LitePal.where("localKey = ?", resolveLocalKey(sn, singlePaid, leg))
                    .count(OfflineOrderRecord.class) > 0;
        } catch (Exception e) {
            Log.e(TAG, "hasQueuedComboLeg failed", e);
            return false;
        }
    }

    /** 用户取消离线待传订单：从本地队列删除，不再自动上传。 */
    public synchronized void discardPendingForOrder(String orderSn) {
        // Deletes by the orderSn column, so every leg row of the order goes, whatever its status,
        // including permanently failed rows; the count is republished only when something was
        // deleted.
        if (TextUtils.isEmpty(orderSn)) return;
        try {
            int n = LitePal.deleteAll(OfflineOrderRecord.class, "orderSn = ?", orderSn.trim());
            if (n > 0) {
                Log.i(TAG, "discarded pending local rows for order_sn=" + orderSn.trim() + " count=" + n);
                notifyPendingCount();
            }
        } catch (Exception e) {
            Log.e(TAG, "discardPendingForOrder failed", e);
        }
    }

    /**
     * 修复同一单号下「#1 重复行」：已有裸 {@link OfflineOrderRecord#getOrderSn()} 行时删除重复的 {@code #1}；
     * 非分腿的 {@code #1} 行改回裸单号（裸单号已存在时直接删除）。
     */
    private void dedupeSettledAliasKeys() {
        // The first pass walks every key without "#" and looks up the same number's "#1" row. The
        // alias is deleted when its payload is not a split leg, or when the bare row's payload is
        // one. Example: a final "A100" with a partial "A100#1" keeps both, while a final "A100"
        // with a final "A100#1" loses the alias.
        try {
            List<OfflineOrderRecord> bareRows = LitePal.where("localKey NOT LIKE ?", "%#%")
                    .find(OfflineOrderRecord.class);
            if (bareRows != null) {
                for (OfflineOrderRecord bare : bareRows) {
                    if (bare == null || TextUtils.isEmpty(bare.getOrderSn())) continue;
                    String aliasKey = bare.getOrderSn().trim() + "#1";
                    OfflineOrderRecord alias = LitePal.where("localKey = ?", aliasKey)
                            .findFirst(OfflineOrderRecord.class);
                    if (alias != null && !isPartialLegPayload(alias.getPayloadJson())
                            || (alias != null && isPartialLegPayload(bare.getPayloadJson()))) {
                        alias.delete();
                        Log.i(TAG, "removed duplicate alias queue row " + aliasKey);
                    }
                }
                // The second pass covers the "#1" rows still present. Split-leg rows keep their
                // key; any other row is deleted if a bare row exists, otherwise renamed to the
                // bare number so resolveLocalKey finds it again.
                List<OfflineOrderRecord> aliases = LitePal.where("localKey LIKE ?", "%#1")
                        .find(OfflineOrderRecord.class);
                if (aliases != null) {
                    for (OfflineOrderRecord alias : aliases) {
                        if (alias == null || TextUtils.isEmpty(alias.getOrderSn())) continue;
                        if (isPartialLegPayload(alias.getPayloadJson())) continue;
                        String bare = alias.getOrderSn().trim();
                        if (LitePal.where("localKey = ?", bare).count(OfflineOrderRecord.class) > 0) {
                            alias.delete();
                        } else {
                            alias.setLocalKey(bare);
                            alias.save();
                            Log.i(TAG, "renamed alias queue row to " + bare);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "dedupeSettledAliasKeys failed", e);
        }
    }

    /**
     * A payload counts as a split leg only when it parses and order_status is 1; empty or
     * unparsable payloads count as not partial.
     */
    private static boolean isPartialLegPayload(String payloadJson) {
        if (TextUtils.isEmpty(payloadJson)) return false;
        try {
            CheckoutBean b = new Gson().fromJson(payloadJson, CheckoutBean.class);
            return b != null && b.getOrder_status() == 1;
        } catch (Exception ignored) {
            return false;
        }
    }

    /** 主动触发一次同步。 */
    public void requestSync(String reason) {
        requestSync(reason, false, null);
    }

    /**
     * 用户点击「待传订单」后：触发远端补账并立即续传，完成后回调。
     */
    public void reconcileAndSyncNow() {
        reconcileAndSyncNow(null);
    }

    public void reconcileAndSyncNow(Runnable onComplete) {
        // Forces reconcile, so the backend-reachability checks are skipped, and the
        // "manual-tip-click" reason also bypasses the reconcile debounce.
        requestSync("manual-tip-click", true, onComplete);
    }

    private void requestSync(String reason, boolean forceReconcile, Runnable onComplete) {
        // Runs on the caller's thread up to the executor hand-off, so the recovery queries below
        // touch the database on that thread. Without a context or a network, the callback is
        // posted at once and nothing else happens.
        Context ctx = appContext;
        if (ctx == null) {
            if (onComplete != null) {
                mainHandler.post(onComplete);
            }
            return;
        }
        NetworkUtils network = NetworkUtils.getInstance();
        if (!network.isNetworkConnected(ctx)) {
            Log.w(TAG, "sync skipped, no network reason=" + reason);
            if (onComplete != null) {
                mainHandler.post(onComplete);
            }
            return;
        }
        // Forced requests go on even when BackendReachability reports the backend down, and
        // drainQueue skips that check the same way.
        if (!forceReconcile && !BackendReachability.getInstance().isReachable()) {
            Log.d(TAG, "skip sync, backend unreachable reason=" + reason);
            return;
        }
        // These reasons mark a point where the backend may be back or the user asked. Every
        // uploading row is reset regardless of age (the cutoff is now), waiting rows are made due,
        // and failed rows return to pending with a cleared error.
        boolean afterServerRecover = forceReconcile
                || "network-restored".equals(reason)
                || "backend-restored".equals(reason)
                || "main-onCreate".equals(reason)
                || "manual-tip-click".equals(reason)
                || "legacy-migrate".equals(reason);
        if (afterServerRecover) {
            recoverStuckUploads(0L);
            bumpDueNow();
            // Clearing lastError here keeps migrateKnownPermanentBizFailures, which runs later in
            // the task, from moving these rows straight back to status 2.
            requeueFailedForManualRetry();
        } else if ("enqueue".equals(reason)) {
            bumpDueNow();
        }
        // Only one drain runs at a time. A caller that loses the race parks its callback for the
        // running task's finally block and, unless one is already waiting, schedules a single
        // retry 1.5 s later.
        if (!syncing.compareAndSet(false, true)) {
            Log.d(TAG, "sync already running, defer reason=" + reason);
            if (onComplete != null) {
                synchronized (deferredUserSyncCallbacks) {
                    deferredUserSyncCallbacks.add(onComplete);
                }
            }
            if (syncRetryScheduled.compareAndSet(false, true)) {
                mainHandler.postDelayed(() -> {
                    syncRetryScheduled.set(false);
                    // Passes a null callback because the callback is already stored in
                    // deferredUserSyncCallbacks. The reason "after-busy" means the recovery steps
                    // above repeat only when forceReconcile is set.
                    requestSync("after-busy", forceReconcile, null);
                }, 1500L);
            }
            return;
        }
        executor.execute(() -> {
            try {
                // Reconcile calls the order list endpoint, so it is debounced; the cheaper local
                // repairs still run on every recovery-type request.
                if (afterServerRecover && shouldRunReconcileNow(reason)) {
                    dedupeSettledAliasKeys();
                    migrateKnownPermanentBizFailures();
                    int pruned = reconcilePendingAgainstServer(ctx);
                    if (pruned > 0) {
                        Log.i(TAG, "reconcile pruned ghost pending rows=" + pruned);
                    }
                    // Stamped even when nothing was pruned or the fetch returned nothing, which
                    // starts a new 2.5 s debounce window.
                    lastReconcileAtMs = System.currentTimeMillis();
                } else if (afterServerRecover) {
                    dedupeSettledAliasKeys();
                    migrateKnownPermanentBizFailures();
                }
                drainQueue(ctx, forceReconcile);
            } finally {
                // Cleared before the follow-up is scheduled, so that request can claim the flag. A
                // follow-up is posted only while a status-0 row is already due, such as rows a
                // paused drain never reached or rows queued during the drain.
                syncing.set(false);
                notifyPendingCount();
                if (hasDuePending()) {
                    mainHandler.postDelayed(() -> requestSync("follow-up"), 1500L);
                }
                // 本次传入的回调与同步期间被推迟的回调都要送达
                List<Runnable> pendingCallbacks;
                // Copied and cleared under the list lock and posted outside it, so each parked
                // callback is delivered once.
                synchronized (deferredUserSyncCallbacks) {
                    pendingCallbacks = new ArrayList<>(deferredUserSyncCallbacks);
                    deferredUserSyncCallbacks.clear();
                }
                if (onComplete != null) {
                    mainHandler.post(onComplete);
                }
                for (Runnable callback : pendingCallbacks) {
                    mainHandler.post(callback);
                }
            }
        });
    }

    /**
     * Guarded by its own monitor rather than the instance lock, because requestSync adds to it on
     * the caller's thread while the executor empties it.
     */
    private final List<Runnable> deferredUserSyncCallbacks = new ArrayList<>();

    /**
     * Pulls only pending rows with a future retry time forward to now; retryCount is left alone,
     * so the next failure still backs off from the accumulated count.
     */
    private void bumpDueNow() {
        long now = System.currentTimeMillis();
        List<OfflineOrderRecord> records = LitePal.where("status = ?",
                String.valueOf(0))
                .find(OfflineOrderRecord.class);
        if (records == null) return;
        for (OfflineOrderRecord rec : records) {
            if (rec.getNextRetryAtMs() > now) {
                rec.setNextRetryAtMs(now);
                rec.setUpdatedAtMs(now);
                rec.save();
            }
        }
    }

    /**
     * Counts status-0 rows whose retry time has passed; on a query error it falls back to the
     * broader pendingCount test.
     */
    private boolean hasDuePending() {
        long now = System.currentTimeMillis();
        try {
            return LitePal.where("status = ? AND nextRetryAtMs <= ?",
                    String.valueOf(0),
                    String.valueOf(now))
                    .count(OfflineOrderRecord.class) > 0;
        } catch (Exception e) {
            return hasPending();
        }
    }

    /**
     * Manual and legacy-migration requests skip the debounce; any other reason needs 2.5 s since
     * the last reconcile, so a request 2000 ms after it gives false.
     */
    private boolean shouldRunReconcileNow(String reason) {
        if ("manual-tip-click".equals(reason)) return true;
        if ("legacy-migrate".equals(reason)) return true;
        return System.currentTimeMillis() - lastReconcileAtMs >= RECONCILE_DEBOUNCE_MS;
    }

    /**
     * Rows left in status 1 for 45 s go back to pending first. Network and reachability are
     * rechecked before every row, so the drain stops once either drops. Each failure leaves its
     * row with a future retry time or status 2, so the loop cannot pick it again and ends when
     * nothing is due. Five hard failures in a row, with no success or soft failure between them,
     * pause it.
     */
    private void drainQueue(Context ctx, boolean forceReconcile) {
        recoverStuckUploads(STUCK_UPLOAD_DRAIN_MS);
        int consecutiveHardFails = 0;
        while (true) {
            NetworkUtils network = NetworkUtils.getInstance();
            if (!network.isNetworkConnected(ctx)) break;
            if (!forceReconcile && !BackendReachability.getInstance().isReachable()) break;
            OfflineOrderRecord record = pickNextDue();
            if (record == null) break;

            int r = uploadOne(ctx, record);
            if (r == UPLOAD_OK) {
                consecutiveHardFails = 0;
                continue;
            }
            if (r == UPLOAD_SOFT_FAIL) {
                hasPendingLaterLegForSameOrder(record.getOrderSn(), record.getCreatedAtMs());
                consecutiveHardFails = 0;
                continue;
            }
            consecutiveHardFails++;
            if (consecutiveHardFails >= MAX_CONSECUTIVE_HARD_FAILS) {
                Log.w(TAG, "drain paused after " + consecutiveHardFails + " transport hard-fails");
                break;
            }
        }
        notifyPendingCount();
    }

    /** 同一 order_sn 是否还有更晚入队的待上传腿。 */
    private boolean hasPendingLaterLegForSameOrder(String orderSn, long afterCreatedAtMs) {
        // Counts status-0 rows of the same order created strictly later than the given time; a
        // blank number or query error gives false.
        if (TextUtils.isEmpty(orderSn)) return false;
        try {
            return LitePal.where("status = ? AND orderSn = ? AND createdAtMs > ?",
                    String.valueOf(0),
                    orderSn.trim(),
                    String.valueOf(afterCreatedAtMs))
                    .count(OfflineOrderRecord.class) > 0;
        } catch (Exception e) {
            Log.e(TAG, "hasPendingLaterLegForSameOrder failed", e);
            return false;
        }
    }

    /**
     * 按 createdAt 升序取第一条到期的待上传记录：混合支付第1腿须先于后续腿上传。
     */
    private OfflineOrderRecord pickNextDue() {
        // Candidates are due status-0 rows, oldest first. A candidate is skipped while its order
        // still has an earlier status-0 row, even one waiting on backoff. Example: leg #1 created
        // at 1000 and still waiting, with leg #2 created at 2000 and due, returns neither. Returns
        // null when no candidate qualifies.
        long now = System.currentTimeMillis();
        List<OfflineOrderRecord> ready = LitePal.where("status = ? AND nextRetryAtMs <= ?",
                String.valueOf(0),
                String.valueOf(now))
                .order("createdAtMs asc")
                .find(OfflineOrderRecord.class);
        if (ready == null || ready.isEmpty()) {
            return null;
        }
        for (OfflineOrderRecord rec : ready) {
            if (rec == null) continue;
            if (isEarliestPendingLegForOrder(rec)) {
                return rec;
            }
        }
        return null;
    }

    /** 当前行是否为同一 order_sn 下创建时间最早的待上传记录（避免第2腿抢在第1腿前上传）。 */
    private boolean isEarliestPendingLegForOrder(OfflineOrderRecord rec) {
        // Only status-0 rows block, so an earlier leg that is uploading or permanently failed does
        // not hold back later legs; a blank number or query error lets the row through.
        if (rec == null || TextUtils.isEmpty(rec.getOrderSn())) return true;
        try {
            int earlierBlocked = LitePal.where("status = ? AND orderSn = ? AND createdAtMs < ?",
                    String.valueOf(0),
                    rec.getOrderSn().trim(),
                    String.valueOf(rec.getCreatedAtMs()))
                    .count(OfflineOrderRecord.class);
            return earlierBlocked == 0;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * 拉取最近订单对账：远端订单满足清理规则时删除本地同单号的待传行。
     */
    private int reconcilePendingAgainstServer(Context ctx) {
        // An empty map, from a failed fetch or no recent orders, ends reconcile without touching
        // local rows. Pending and uploading rows are grouped by trimmed order number and matched
        // to remote orders, and OfflineQueueReconcileRules decides for each order whether its
        // local rows go.
        Map<String, LastOrderBean> remote = fetchRecentOrdersBySn(ctx);
        if (remote.isEmpty()) return 0;
        List<OfflineOrderRecord> pending = LitePal.where("status = ? OR status = ?",
                String.valueOf(0),
                String.valueOf(1)).find(OfflineOrderRecord.class);
        if (pending == null || pending.isEmpty()) return 0;

        Map<String, List<OfflineOrderRecord>> byOrderSn = new HashMap<>();
        for (OfflineOrderRecord rec : pending) {
            if (rec == null || TextUtils.isEmpty(rec.getOrderSn())) continue;
            String sn = rec.getOrderSn().trim();
            List<OfflineOrderRecord> rows = byOrderSn.get(sn);
            if (rows == null) {
                rows = new ArrayList<>();
                byOrderSn.put(sn, rows);
            }
            rows.add(rec);
        }

        int pruned = 0;
        for (Map.Entry<String, List<OfflineOrderRecord>> entry : byOrderSn.entrySet()) {
            String orderSn = entry.getKey();
            LastOrderBean remoteOrder = remote.get(orderSn);
            if (remoteOrder == null) continue;

            // The settled-payload check only decides whether the keep decision is logged; it does
            // not change what is deleted.
            boolean hasSettledPayload = false;
            for (OfflineOrderRecord rec : entry.getValue()) {
                if (OfflineQueueReconcileRules.isSettledCheckoutPayload(rec.getPayloadJson(), gson)) {
                    hasSettledPayload = true;
                    break;
                }
            }

            if (!OfflineQueueReconcileRules.shouldPruneAllLocalRowsForOrder(remoteOrder)) {
                if (hasSettledPayload && !OfflineQueueReconcileRules.serverOrderFullySettled(remoteOrder)) {
                    Log.d(TAG, "reconcile keep queue rows order_sn=" + orderSn + " (server partial, final leg still local)");
                }
                continue;
            }
            // Deletion is by order number, not by the grouped rows, so failed rows and other legs
            // of the same order are removed too.
            int n = LitePal.deleteAll(OfflineOrderRecord.class, "orderSn = ?", orderSn);
            if (n > 0) {
                pruned += n;
                Log.i(TAG, "reconcile pruned order_sn=" + orderSn + " rows=" + n);
            }
        }
        if (pruned > 0) {
            notifyPendingCount();
        }
        return pruned;
    }

    private Map<String, LastOrderBean> fetchRecentOrdersBySn(Context ctx) {
        // Returns a map from trimmed order number to the server's order. It is empty on a failed
        // HTTP call or an unsuccessful envelope. Only page 1 is requested, with strip set to 200,
        // and a later item with the same number replaces an earlier one.
        Map<String, LastOrderBean> result = new HashMap<>();
        String token;
        String shopId;
        try {
            // A missing link in the login or shop chain, including an empty shop list, throws here
            // and yields the empty map.
            token = UserUtils.getInstance().getLoginBase().getData().getUserinfo().getToken();
            shopId = String.valueOf(UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid());
        } catch (Exception e) {
            return result;
        }
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(shopId)) {
            return result;
        }
        // The range runs from the calendar date seven days back to today's API date, both
        // formatted by DisplayDateUtils.
        Calendar calendar = Calendar.getInstance();
        String endDate = DisplayDateUtils.todayApiDate();
        calendar.add(Calendar.DATE, -7);
        String startDate = DisplayDateUtils.apiDateFormat().format(calendar.getTime());
        RequestBody body = new FormBody.Builder()
                .add("shop_id", shopId)
                .add("starttime", startDate)
                .add("endtime", endDate)
                .add("page", "1")
                .add("strip", "200")
                .build();
        String url = POSApiSerview.POS_URL + "Supermarket/orderList";
        // A new client with its own 12 s connect and 20 s read timeouts is built for each fetch.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .addHeader("token", token)
                .post(body)
                .build();
        try (Response response = client.newCall(request).execute()) {
            if (response.body() == null || !response.isSuccessful()) {
                return result;
            }
            JSONObject root = new JSONObject(response.body().string());
            if (!ApiMessageUtils.isPosApiSuccess(root)) {
                return result;
            }
            JSONArray arr = PosApiJsonUtils.listFromEnvelope(root, "data");
            List<LastOrderBean> list = gson.fromJson(
                    arr.toString(),
                    new TypeToken<ArrayList<LastOrderBean>>() {
                    }.getType());
            if (list == null) return result;
            for (LastOrderBean item : list) {
                if (item == null || TextUtils.isEmpty(item.getOrder_sn())) continue;
                result.put(item.getOrder_sn().trim(), item);
            }
            // Success is reported to BackendReachability only after the body parsed as a
            // successful envelope.
            BackendReachability.getInstance().reportTransportSuccess();
        } catch (Exception e) {
            Log.w(TAG, "fetchRecentOrdersBySn failed", e);
        }
        return result;
    }

    /**
     * 上传单条离线订单：
     * - OK        : 成功，已清理本地记录
     * - SOFT_FAIL : 已安排退避重试或已标记为永久失败
     * - HARD_FAIL : 传输层失败（IO、空响应体、5xx/408/429/404）
     */
    private int uploadOne(Context ctx, OfflineOrderRecord rec) {
        // Token and payload problems are handled before markUploading, so the row never enters
        // status 1 for them and is retried with backoff. The row is marked uploading before the
        // request, so if the process dies mid-call, recoverStuckUploads finds it later.
        String token;
        try {
            token = UserUtils.getInstance().getLoginBase().getData().getUserinfo().getToken();
        } catch (Exception e) {
            scheduleRetry(rec, "no login token");
            return UPLOAD_SOFT_FAIL;
        }
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(rec.getPayloadJson())) {
            scheduleRetry(rec, "missing token/payload");
            return UPLOAD_SOFT_FAIL;
        }

        markUploading(rec);

        String url = POSApiSerview.POS_URL + "Supermarket/addOrderzh";
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new NetworkErrorInterceptor())
                .build();

        Request request = new Request.Builder()
                .url(url)
                .addHeader("token", token)
                .post(RequestBody.create(rec.getPayloadJson(),
                        MediaType.parse("application/json; charset=utf-8")))
                .build();

        // A null body is a hard failure. A non-2xx code of 5xx, 408, 429 or 404 is also hard and
        // is reported to BackendReachability; other non-2xx codes are soft. Every non-success path
        // reschedules the row, except a permanent business error, which moves it to status 2.
        try (Response response = client.newCall(request).execute()) {
            if (response.body() == null) {
                scheduleRetry(rec, "empty body http=" + response.code());
                return UPLOAD_HARD_FAIL;
            }

            String txt = response.body().string();
            int code = response.code();
            if (!response.isSuccessful()) {
                scheduleRetry(rec, "http=" + code + " " + trimErr(txt));
                if (code >= 500 || code == 408 || code == 429 || code == 404) {
                    BackendReachability.getInstance()
                            .reportTransportFailure(new IOException("HTTP Error: " + code));
                    return UPLOAD_HARD_FAIL;
                }
                return UPLOAD_SOFT_FAIL;
            }

            JSONObject json = new JSONObject(txt);
            String msg = json.optString("msg", "");
            // Either a success msg or a successful API envelope counts, and only then are local
            // rows removed.
            if (ApiMessageUtils.isSuccessMessage(msg) || ApiMessageUtils.isPosApiSuccess(json)) {
                Log.i(TAG, "uploaded order_sn=" + rec.getOrderSn());
                // 最后一腿成功后清掉同 orderSn 的全部本地行
                removeRecordAfterSuccessfulUpload(rec);
                BackendReachability.getInstance().reportTransportSuccess();
                return UPLOAD_OK;
            }
            // An expired session is retried with backoff rather than failed, since the token is
            // read again from UserUtils on every attempt.
            if (ApiMessageUtils.isSessionExpiredMessage(msg)) {
                scheduleRetry(rec, "session expired");
                return UPLOAD_SOFT_FAIL;
            }

            String err = "biz: " + trimErr(msg);
            if (ApiMessageUtils.isPermanentOrderUploadFailure(msg)) {
                markPermanentFailure(rec, err);
                return UPLOAD_SOFT_FAIL;
            }
            scheduleRetry(rec, err);
            return UPLOAD_SOFT_FAIL;
        } catch (IOException e) {
            Log.w(TAG, "upload IO order_sn=" + rec.getOrderSn() + " " + e.getMessage());
            scheduleRetry(rec, "io: " + e.getMessage());
            BackendReachability.getInstance().reportTransportFailure(e);
            return UPLOAD_HARD_FAIL;
        } catch (Exception e) {
            Log.e(TAG, "upload error order_sn=" + rec.getOrderSn(), e);
            scheduleRetry(rec, "err: " + e.getMessage());
            return UPLOAD_SOFT_FAIL;
        }
    }

    /** 上传成功后清理本地队列：最终腿（order_status == 2）清掉同 orderSn 的全部行，否则只删当前行。 */
    private synchronized void removeRecordAfterSuccessfulUpload(OfflineOrderRecord rec) {
        // Synchronized with enqueue, so no refresh can slip between the stored-payload comparison
        // and the delete. A changed payload means enqueue refreshed the row while the old copy was
        // in flight. The row then returns to pending, due now, with the new payload, and keeps its
        // retryCount.
        if (rec == null) return;
        String stored = storedPayload(rec);
        if (!TextUtils.equals(stored, rec.getPayloadJson())) {
            // enqueue refreshed the row during the upload: the new payload is uploaded next
            // instead of being deleted.
            rec.setPayloadJson(stored);
            rec.setStatus(0);
            rec.setNextRetryAtMs(System.currentTimeMillis());
            rec.save();
            return;
        }
        // Example: a successful final leg of "A100" (order_status 2) deletes the bare "A100" row
        // and any "A100#1" leg rows alike, while a successful partial leg deletes only its own
        // row. Unparsable payloads count as not final.
        boolean isFinalPayLeg = false;
        try {
            CheckoutBean payload = gson.fromJson(rec.getPayloadJson(), CheckoutBean.class);
            isFinalPayLeg = payload != null && payload.getOrder_status() == 2;
        } catch (Exception ignored) {
            isFinalPayLeg = false;
        }
        String orderSn = rec.getOrderSn();
        if (isFinalPayLeg && !TextUtils.isEmpty(orderSn)) {
            int n = LitePal.deleteAll(OfflineOrderRecord.class, "orderSn = ?", orderSn.trim());
            Log.i(TAG, "cleared local queue for settled order_sn=" + orderSn + " rows=" + n);
        } else {
            rec.delete();
        }
    }

    /** The row's payload as stored now; enqueue may have refreshed it while this copy uploaded. */
    private static String storedPayload(OfflineOrderRecord rec) {
        // Rereads the row by local key; if the row is gone, for example after reconcile or a
        // discard deleted it, the in-memory payload is returned.
        OfflineOrderRecord stored = LitePal.where("localKey = ?", rec.getLocalKey())
                .findFirst(OfflineOrderRecord.class);
        return stored != null ? stored.getPayloadJson() : rec.getPayloadJson();
    }

    /**
     * Writes status 1 with a fresh updatedAtMs, the timestamp the 45 s and 120 s stuck-upload
     * checks measure against.
     */
    private void markUploading(OfflineOrderRecord rec) {
        long now = System.currentTimeMillis();
        rec.setStatus(1);
        rec.setUpdatedAtMs(now);
        rec.save();
    }

    /** 服务端业务拒绝：不再自动上传，保留记录。 */
    private synchronized void markPermanentFailure(OfflineOrderRecord rec, String err) {
        // Status 2 removes the row from pendingCount and pickNextDue; only
        // requeueFailedForManualRetry, run on recovery-type sync requests, brings it back. The
        // latest stored payload is kept, so a refresh made during the upload is not lost.
        if (rec == null) return;
        long now = System.currentTimeMillis();
        rec.setPayloadJson(storedPayload(rec));
        rec.setStatus(2);
        rec.setLastError(trimErr(err));
        rec.setUpdatedAtMs(now);
        rec.save();
        Log.w(TAG, "upload permanently failed order_sn=" + rec.getOrderSn() + " err=" + err);
        notifyPendingCount();
    }

    /**
     * Moves status-0 rows whose saved lastError is recognised as a permanent upload failure to
     * status 2, through markPermanentFailure, so the same timestamp and count update apply.
     */
    private void migrateKnownPermanentBizFailures() {
        try {
            List<OfflineOrderRecord> pending = LitePal.where("status = ?",
                    String.valueOf(0))
                    .find(OfflineOrderRecord.class);
            if (pending == null) return;
            for (OfflineOrderRecord rec : pending) {
                if (rec == null) continue;
                if (ApiMessageUtils.isPermanentOrderUploadFailure(rec.getLastError())) {
                    markPermanentFailure(rec, rec.getLastError());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "migrateKnownPermanentBizFailures failed", e);
        }
    }

    /** 手动补录：将永久失败的记录重新放回待上传。 */
    private void requeueFailedForManualRetry() {
        // Each status-2 row becomes due now with retryCount 0, so its next failure starts the
        // backoff from about 10 s again.
        try {
            long now = System.currentTimeMillis();
            List<OfflineOrderRecord> failed = LitePal.where("status = ?",
                    String.valueOf(2)).find(OfflineOrderRecord.class);
            if (failed == null || failed.isEmpty()) return;
            for (OfflineOrderRecord rec : failed) {
                if (rec == null) continue;
                rec.setStatus(0);
                rec.setRetryCount(0);
                rec.setNextRetryAtMs(now);
                rec.setLastError("");
                rec.setUpdatedAtMs(now);
                rec.save();
            }
            Log.i(TAG, "requeued failed uploads for manual retry count=" + failed.size());
        } catch (Exception e) {
            Log.e(TAG, "requeueFailedForManualRetry failed", e);
        }
    }

    /** 可重试失败：指数退避 + 抖动，合理降低后端打爆概率。 */
    private synchronized void scheduleRetry(OfflineOrderRecord rec, String err) {
        // Backoff doubles with each retry from the 5 s base, is capped at 15 min, then shifts by
        // up to ±20%. First retry: 5000·2 = 10000 ms, so 8000–12000 ms. Retry 5: 5000·32 = 160000
        // ms. From retry 8 on, 5000·256 = 1280000 ms is capped to 900000 ms, giving 720000–1080000
        // ms. Limiting the shift to 8 keeps the product from overflowing.
        long now = System.currentTimeMillis();
        // A payload refreshed by enqueue during the upload is kept, not overwritten by this copy.
        rec.setPayloadJson(storedPayload(rec));
        int nextRetry = rec.getRetryCount() + 1;
        long delay = BASE_RETRY_MS * (1L << Math.min(nextRetry, 8));
        if (delay > MAX_RETRY_MS) delay = MAX_RETRY_MS;
        long jitter = (long) (delay * 0.2 * (Math.random() * 2 - 1));
        rec.setStatus(0);
        rec.setRetryCount(nextRetry);
        rec.setNextRetryAtMs(now + delay + jitter);
        rec.setUpdatedAtMs(now);
        rec.setLastError(trimErr(err));
        rec.save();
        Log.w(TAG, "retry#" + nextRetry + " in " + (delay + jitter) + "ms order_sn=" + rec.getOrderSn()
                + " err=" + err);
        notifyPendingCount();
    }

    /** 重启后恢复「卡在 UPLOADING」的记录，避免永远不调度。 */
    private void recoverStuckUploads() {
        recoverStuckUploads(STUCK_UPLOAD_MS);
    }

    /**
     * Resets status-1 rows last updated at least olderThanMs ago to pending, due now, with a
     * recovery note in lastError; retryCount is unchanged. A negative threshold is treated as 0,
     * and 0 resets every uploading row.
     */
    private void recoverStuckUploads(long olderThanMs) {
        long now = System.currentTimeMillis();
        long cutoff = now - Math.max(0L, olderThanMs);
        List<OfflineOrderRecord> uploading = LitePal.where("status = ? AND updatedAtMs <= ?",
                String.valueOf(1),
                String.valueOf(cutoff))
                .find(OfflineOrderRecord.class);
        if (uploading == null || uploading.isEmpty()) return;
        long ts = System.currentTimeMillis();
        for (OfflineOrderRecord rec : uploading) {
            rec.setStatus(0);
            rec.setNextRetryAtMs(ts);
            rec.setUpdatedAtMs(ts);
            rec.setLastError("recovered stuck upload");
            rec.save();
        }
        Log.i(TAG, "recovered stuck uploads=" + uploading.size()
                + " olderThanMs=" + olderThanMs);
    }

    /**
     * 老版本 {@link UserUtils#getOrderListJson()} 里的离线单，一次性搬到 LitePal。
     * 处理完后清空 Pref 标记，避免每次启动重复入队。
     */
    public void migrateLegacyPrefs(Context ctx) {
        // Old entries with an empty pay type default to cash. Entries that still cannot be queued
        // are skipped and lost, because the pref is cleared afterwards anyway. On a parse
        // exception the pref is left as it was, so the migration runs again at the next init.
        if (ctx == null) return;
        UserUtils u = UserUtils.getInstance();
        String legacy = u.getOrderListJson();
        if (TextUtils.isEmpty(legacy) || "[]".equals(legacy.trim())) return;

        try {
            List<CheckoutBean> arr = GsonSandL.getInstance()
                    .GsonStoL(legacy, CheckoutBean.class);
            if (arr == null || arr.isEmpty()) {
                u.setOrderListJson(ctx, "");
                return;
            }
            int n = 0;
            for (CheckoutBean b : arr) {
                if (b == null) continue;
                if (TextUtils.isEmpty(b.getPay_type())) b.setPay_type("cash");
                if (!canQueueLocally(b.getPay_type())) {
                    Log.w(TAG, "skip legacy non-queueable pay_type=" + b.getPay_type());
                    continue;
                }
                if (enqueueSilent(b)) n++;
            }
            u.setOrderListJson(ctx, "");
            Log.i(TAG, "migrated legacy offline orders=" + n);
            notifyPendingCount();
            // A sync is requested only when something was queued, and its reason bypasses the
            // reconcile debounce.
            if (n > 0) requestSync("legacy-migrate");
        } catch (Exception e) {
            Log.e(TAG, "legacy migrate failed", e);
        }
    }

    /**
     * Unlike enqueue, the key is always built for leg 1, an existing row with that key is left
     * untouched and still reported as success, and neither the count nor a sync is triggered;
     * migrateLegacyPrefs does both afterwards.
     */
    private synchronized boolean enqueueSilent(CheckoutBean bean) {
        if (bean == null) return false;
        if (!canQueueLocally(bean.getPay_type())) return false;
        String orderSn = ensureClientOrderSn(bean);
        if (TextUtils.isEmpty(bean.getPay_time())) {
            bean.setPay_time(DisplayDateUtils.formatDateTimeNow());
        }
        String json = gson.toJson(bean);
        String localKey = resolveLocalKey(orderSn, bean, 1);
        OfflineOrderRecord existing = LitePal.where("localKey = ?", localKey).findFirst(OfflineOrderRecord.class);
        if (existing != null) return true;
        long now = System.currentTimeMillis();
        OfflineOrderRecord rec = new OfflineOrderRecord();
        rec.setLocalKey(localKey);
        rec.setOrderSn(orderSn);
        rec.setPayType(bean.getPay_type());
        rec.setPayloadJson(json);
        rec.setStatus(0);
        rec.setRetryCount(0);
        rec.setNextRetryAtMs(now);
        rec.setCreatedAtMs(now);
        rec.setUpdatedAtMs(now);
        rec.setLastError("");
        return rec.save();
    }

    /**
     * The count is read on the calling thread and delivered on the main thread. The listener
     * captured in l is used even if it is replaced in the meantime, and its exceptions are logged.
     */
    private void notifyPendingCount() {
        int count = pendingCount();
        PendingListener l = pendingListener;
        if (l == null) return;
        mainHandler.post(() -> {
            try {
                l.onPendingCountChanged(count);
            } catch (Exception e) {
                Log.e(TAG, "pending listener error", e);
            }
        });
    }

    /**
     * Any value whose trimmed length is five or more counts as an order number; its content is not
     * checked.
     */
    private static boolean looksLikeOrderSn(String sn) {
        if (TextUtils.isEmpty(sn)) return false;
        return sn.trim().length() >= 5;
    }

    /** 把字符串长度压到 180，避免超长 msg 写入数据库。 */
    private static String trimErr(String s) {
        // Null becomes empty; a 300-character message is trimmed and then cut to its first 180
        // characters.
        if (s == null) return "";
        String t = s.trim();
        if (t.length() > 180) return t.substring(0, 180);
        return t;
    }
}
