/*
 * Reads the data envelope of API responses, accepting fields that arrive either as JSON values or
 * as JSON text. dataObject unwraps data, and listFromEnvelope and pagination read fields from its
 * result. A missing or differently typed field yields a new empty object or array, while malformed
 * text throws JSONException.
 */
package com.lanvavia.uhmcs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * pos-api 响应解析：兼容 {@code data}、{@code pagination}、各数组字段以 JSON 字符串形式返回的情况。
 */
public final class PosApiJsonUtils {

    private PosApiJsonUtils() {
    }

    /**
     * 取 {@code data} 为对象；若 {@code data} 为字符串形式的 JSON 则再解析。
     */
    @NonNull
    public static JSONObject dataObject(@Nullable JSONObject root) throws JSONException {
        if (root == null) {
            return new JSONObject();
        }
        // If data is already an object, the same instance is returned, so changes to it show in
        // root. Text equal to "null" in any letter case counts as empty.
        Object d = root.opt("data");
        if (d instanceof JSONObject) {
            return (JSONObject) d;
        }
        if (d instanceof String) {
            String ds = ((String) d).trim();
            if (ds.isEmpty() || "null".equalsIgnoreCase(ds)) {
                return new JSONObject();
            }
            return new JSONObject(ds);
        }
        return new JSONObject();
    }

    @NonNull
    public static JSONArray arrayField(@Nullable JSONObject obj, @NonNull String name) throws JSONException {
        if (obj == null) {
            return new JSONArray();
        }
        Object v = obj.opt(name);
        if (v instanceof JSONArray) {
            return (JSONArray) v;
        }
        // Text values are parsed as an array, and blank text gives an empty array.
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) {
                return new JSONArray();
            }
            return new JSONArray(s);
        }
        return new JSONArray();
    }

    /**
     * 从响应根对象的 {@code data} 中取某列表字段。
     */
    @NonNull
    public static JSONArray listFromEnvelope(@Nullable JSONObject root, @NonNull String field) throws JSONException {
        JSONObject data = dataObject(root);
        return arrayField(data, field);
    }

    @NonNull
    public static JSONObject pagination(@Nullable JSONObject root) throws JSONException {
        JSONObject data = dataObject(root);
        // Unwraps the same way as dataObject, except that the text "null" is not special-cased and
        // goes to the parser.
        Object p = data.opt("pagination");
        if (p instanceof JSONObject) {
            return (JSONObject) p;
        }
        if (p instanceof String) {
            String ps = ((String) p).trim();
            if (ps.isEmpty()) {
                return new JSONObject();
            }
            return new JSONObject(ps);
        }
        return new JSONObject();
    }
}
