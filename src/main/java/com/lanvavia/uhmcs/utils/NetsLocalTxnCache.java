/*
 * Keeps a short, most-recent-first list of POS transaction amounts in SharedPreferences as a JSON
 * array, so an amount can be recovered later by ECR reference, transaction id or STAN. remember
 * validates an entry, puts it at the front, drops older rows sharing a key and caps the list.
 * match searches in priority order (reference, then transaction id, then STAN) and returns the
 * first row with a positive amount. applyToLastApproved uses the list to fill a missing amount on
 * the last approved transaction and recompute its supplement flag. Read and write errors are
 * swallowed: unreadable data loads as an empty list and failed saves are dropped.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按 ECR 参考号(HD)、STAN 或原始交易参考记录 POS 交易金额。
 */
public final class NetsLocalTxnCache {

    private static final String PREF = "nets_local_txn_cache";
    /**
     * Each stored object uses keys hd, amount, pay_type, stan, a1 (transaction id) and at (save
     * time).
     */
    private static final String KEY_ENTRIES = "entries_v1";
    /**
     * The cap includes the new entry, so at most 39 older rows survive each remember.
     */
    private static final int MAX_ENTRIES = 40;

    private NetsLocalTxnCache() {
    }

    /**
     * Fields are never null: inputs are trimmed and null becomes empty; payType is lowercased with
     * ROOT so the exact pay-type comparisons in applyToLastApproved work.
     */
    public static final class Entry {
        @NonNull
        public final String hd;
        @NonNull
        public final String amountYuan;
        @NonNull
        public final String payType;
        @NonNull
        public final String stan;
        @NonNull
        public final String transactionId;
        public final long savedAtMs;

        public Entry(@Nullable String ecrReference,
                     @Nullable String amountYuan,
                     @Nullable String payType,
                     @Nullable String stan,
                     @Nullable String transactionId,
                     long savedAtMs) {
            this.hd = ecrReference != null ? ecrReference.trim() : "";
            this.amountYuan = amountYuan != null ? amountYuan.trim() : "";
            this.payType = payType != null ? payType.trim().toLowerCase(Locale.ROOT) : "";
            this.stan = stan != null ? stan.trim() : "";
            this.transactionId = transactionId != null ? transactionId.trim() : "";
            this.savedAtMs = savedAtMs;
        }
    }

    public static void remember(@Nullable Context context,
                                @Nullable String ecrReference,
                                @Nullable String amountYuan,
                                @Nullable String payType,
                                @Nullable String stan,
                                @Nullable String transactionId) {
        // The amount must be non-blank and parse as a BigDecimal; zero or negative values are
        // still stored, but match skips them through hasAmount.
        if (context == null || isBlank(amountYuan)) {
            return;
        }
        try {
            new BigDecimal(amountYuan.trim());
        } catch (Exception ignored) {
            return;
        }
        // At least one key is required, otherwise the entry could never be matched.
        if (isBlank(ecrReference) && isBlank(stan) && isBlank(transactionId)) {
            return;
        }
        List<Entry> existing = load(context);
        Entry entry = new Entry(ecrReference, amountYuan, payType, stan, transactionId, System.currentTimeMillis());
        List<Entry> updated = new ArrayList<>();
        // Adding the new entry first keeps newest-first order, and because match returns the first
        // hit, the newest entry wins.
        updated.add(entry);
        for (Entry row : existing) {
            // Any single shared key drops the older row; e.g. an old row with hd "A1" is removed
            // by a new hd "A1" even if their STANs differ.
            if (row == null || sameKey(row, entry)) {
                continue;
            }
            updated.add(row);
            // The size is checked after adding, which keeps the list at MAX_ENTRIES at most.
            if (updated.size() >= MAX_ENTRIES) {
                break;
            }
        }
        save(context, updated);
    }

    @NonNull
    public static String lookupAmount(@Nullable Context context,
                                      @Nullable String ecrReference,
                                      @Nullable String stan,
                                      @Nullable String transactionId) {
        Entry matched = lookup(context, ecrReference, stan, transactionId);
        // Empty when nothing matches or no match has a positive amount.
        return matched != null ? matched.amountYuan : "";
    }

    @Nullable
    public static Entry lookup(@Nullable Context context,
                               @Nullable String ecrReference,
                               @Nullable String stan,
                               @Nullable String transactionId) {
        // Every lookup re-reads and re-parses the preferences; nothing is held in memory here.
        return match(load(context), ecrReference, stan, transactionId);
    }

    @Nullable
    public static Entry match(@Nullable List<Entry> entries,
                              @Nullable String ecrReference,
                              @Nullable String stan,
                              @Nullable String transactionId) {
        if (entries == null || entries.isEmpty()) {
            return null;
        }
        // Reference and transaction id are only trimmed, while the STAN is reduced to its digits.
        String ref = norm(ecrReference);
        String txn = norm(transactionId);
        String stanDigits = digits(stan);
        if (!ref.isEmpty()) {
            for (Entry row : entries) {
                if (row == null) {
                    continue;
                }
                // Rows whose amount is not positive are skipped, so a later row with the same
                // reference can still match.
                if (ref.equalsIgnoreCase(norm(row.hd)) && hasAmount(row)) {
                    return row;
                }
            }
        }
        if (!txn.isEmpty()) {
            for (Entry row : entries) {
                if (row == null || !hasAmount(row)) {
                    continue;
                }
                // Either the trimmed text matches ignoring case, or the digit-only forms are
                // equal; e.g. "TX-0012" matches a stored "0012", but leading zeros count, so "12"
                // does not.
                if (txn.equalsIgnoreCase(norm(row.transactionId))
                        || (!digits(txn).isEmpty() && digits(row.transactionId).equals(digits(txn)))) {
                    return row;
                }
            }
        }
        if (!stanDigits.isEmpty()) {
            for (Entry row : entries) {
                if (row == null || !hasAmount(row)) {
                    continue;
                }
                // STAN compares digits only: " 000123 " equals "000123" but not "123".
                if (stanDigits.equals(digits(row.stan))) {
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * 最近一笔成交缺少有效金额时，用本地缓存补全金额并重新计算补录资格。
     */
    public static void applyToLastApproved(@Nullable Context context,
                                           @Nullable NetsPosOperations.LastApprovedTransaction last) {
        if (context == null || last == null) {
            return;
        }
        // A positive existing amount is kept; blank, zero, negative or unparsable amounts fall
        // through to the cache.
        if (!isBlank(last.amountYuan)) {
            try {
                if (new BigDecimal(last.amountYuan.trim()).compareTo(BigDecimal.ZERO) > 0) {
                    return;
                }
            } catch (Exception ignored) {
                // fall back to cache
            }
        }
        String amount = lookupAmount(context, last.ecrReference, last.stan, last.transactionId);
        if (isBlank(amount)) {
            return;
        }
        last.amountYuan = amount;
        // The comparison is exact and case-sensitive on last.payType.
        boolean netsPay = "netsp".equals(last.payType)
                || "netsqr".equals(last.payType)
                || "netscc".equals(last.payType);
        boolean hasIds = !isBlank(last.stan) || !isBlank(last.transactionId);
        // The flag is recomputed only when the cache supplied an amount; otherwise it is left
        // untouched.
        last.purchaseEligibleForSupplement = last.approved && netsPay && hasIds;
    }

    /**
     * Keys are tested independently, and an empty reference or transaction id never counts as a
     * match.
     */
    private static boolean sameKey(@NonNull Entry a, @NonNull Entry b) {
        if (!norm(a.hd).isEmpty() && norm(a.hd).equalsIgnoreCase(norm(b.hd))) {
            return true;
        }
        if (!norm(a.transactionId).isEmpty() && norm(a.transactionId).equalsIgnoreCase(norm(b.transactionId))) {
            return true;
        }
        String da = digits(a.stan);
        String db = digits(b.stan);
        return !da.isEmpty() && da.equals(db);
    }

    private static boolean hasAmount(@Nullable Entry entry) {
        if (entry == null || isBlank(entry.amountYuan)) {
            return false;
        }
        try {
            // No trim is needed here because Entry trims at construction.
            return new BigDecimal(entry.amountYuan).compareTo(BigDecimal.ZERO) > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean isBlank(@Nullable String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String norm(@Nullable String value) {
        return value == null ? "" : value.trim();
    }

    private static String digits(@Nullable String value) {
        // Every non-digit is removed, e.g. "S-12 3" becomes "123".
        return value == null ? "" : value.replaceAll("\\D", "");
    }

    private static List<Entry> load(@Nullable Context context) {
        List<Entry> rows = new ArrayList<>();
        try {
            // A null context throws inside the try, so it yields an empty list.
            android.content.SharedPreferences prefs = context
                    .getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // A missing key defaults to an empty array, and non-object items are skipped.
            JSONArray arr = new JSONArray(prefs.getString(KEY_ENTRIES, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                rows.add(new Entry(
                        item.optString("hd", ""),
                        item.optString("amount", ""),
                        item.optString("pay_type", ""),
                        item.optString("stan", ""),
                        item.optString("a1", ""),
                        item.optLong("at", 0L)));
            }
        } catch (Exception ignored) {
            // unreadable cache yields an empty list
        }
        return rows;
    }

    private static void save(@Nullable Context context, @NonNull List<Entry> entries) {
        try {
            JSONArray arr = new JSONArray();
            for (Entry entry : entries) {
                if (entry == null) {
                    continue;
                }
                JSONObject item = new JSONObject();
                item.put("hd", entry.hd);
                item.put("amount", entry.amountYuan);
                item.put("pay_type", entry.payType);
                item.put("stan", entry.stan);
                item.put("a1", entry.transactionId);
                item.put("at", entry.savedAtMs);
                arr.put(item);
            }
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate lookup sees the new list.
            context.getApplicationContext()
                    .getSharedPreferences(PREF, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_ENTRIES, arr.toString())
                    .apply();
        } catch (Exception ignored) {
            // saving is best effort
        }
    }
}
