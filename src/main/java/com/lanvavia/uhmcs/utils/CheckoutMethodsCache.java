/*
 * Each shop gets two JSON lists in one private preferences file, keyed by the trimmed shop id and
 * by that id plus ".ready". remember writes both in a single apply. Each read parses one list and
 * filters it again, since it keeps only ready methods and, for load, only offline bookkeeping
 * ones. Any parse failure yields an empty list instead of an exception.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvavia.uhmcs.bean.CheckoutPaymentMethod;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Caches a shop's checkout methods in shared preferences: the offline custom
 * methods and, under a separate key, all ready methods.
 */
public final class CheckoutMethodsCache {

    private static final String PREFS = "checkout_methods_cache";
    /**
     * A Gson type token is needed so fromJson rebuilds a list of CheckoutPaymentMethod rather than
     * generic maps.
     */
    private static final Type LIST_TYPE = new TypeToken<List<CheckoutPaymentMethod>>() {}.getType();

    private CheckoutMethodsCache() {
    }

    public static void remember(Context context, String shopUid, List<CheckoutPaymentMethod> methods) {
        if (context == null || TextUtils.isEmpty(shopUid)) {
            return;
        }
        // The offline list is chosen by CheckoutPaymentSupport, while the ready list keeps every
        // non-null method whose ready flag is set. A null methods list stores two empty JSON
        // arrays.
        List<CheckoutPaymentMethod> offline = CheckoutPaymentSupport.extractOfflineCustomMethods(methods);
        List<CheckoutPaymentMethod> readyAll = new ArrayList<>();
        if (methods != null) {
            for (CheckoutPaymentMethod method : methods) {
                if (method != null && method.ready) {
                    readyAll.add(method);
                }
            }
        }
        // Both keys are replaced together, so a later remember fully overwrites what was cached
        // for that shop.
        prefs(context).edit()
                .putString(shopUid.trim(), new Gson().toJson(offline))
                .putString(readyKey(shopUid), new Gson().toJson(readyAll))
                .apply();
    }

    public static List<CheckoutPaymentMethod> loadReady(Context context, String shopUid) {
        // A blank shop id passes an empty key, which loadStored answers with an empty list.
        return loadStored(context, shopUid, TextUtils.isEmpty(shopUid) ? "" : readyKey(shopUid), false);
    }

    /** Loads the cached ready offline bookkeeping methods of the shop. */
    public static List<CheckoutPaymentMethod> load(Context context, String shopUid) {
        ArrayList<CheckoutPaymentMethod> empty = new ArrayList<>();
        if (context == null || TextUtils.isEmpty(shopUid)) {
            return empty;
        }
        return loadStored(context, shopUid, shopUid.trim(), true);
    }

    /**
     * Both writes and reads trim the shop id, so " 42" and "42" share entries.
     */
    private static String readyKey(String shopUid) {
        return shopUid.trim() + ".ready";
    }

    private static List<CheckoutPaymentMethod> loadStored(Context context, String shopUid,
                                                          String storeKey, boolean offlineOnly) {
        List<CheckoutPaymentMethod> fallback = new ArrayList<>();
        if (context == null || TextUtils.isEmpty(shopUid) || TextUtils.isEmpty(storeKey)) {
            return fallback;
        }
        String json = prefs(context).getString(storeKey, "");
        if (TextUtils.isEmpty(json)) {
            return fallback;
        }
        try {
            List<CheckoutPaymentMethod> cached = new Gson().fromJson(json, LIST_TYPE);
            if (cached == null) {
                return fallback;
            }
            for (CheckoutPaymentMethod method : cached) {
                if (method == null || !method.ready) {
                    continue;
                }
                // Entries cached as offline are still checked again when read, so only those that
                // CheckoutPaymentSupport accepts as offline bookkeeping are returned.
                if (offlineOnly && !CheckoutPaymentSupport.isOfflineBookkeepingMethod(method)) {
                    continue;
                }
                fallback.add(method);
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    private static SharedPreferences prefs(Context context) {
        // The application context is used, so the same preferences file is opened whichever
        // context the caller passes.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
