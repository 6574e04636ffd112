/*
 * Parses JSON array text into a typed list through one shared Gson instance. getParameterized
 * builds List<cls> at runtime, so elements come back as cls objects rather than generic maps.
 */
package com.lanvavia.uhmcs.utils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * Gson 字符串转列表：把 JSON 数组文本解析为 List&lt;T&gt;。
 */
public class GsonSandL {

    private static final GsonSandL INSTANCE = new GsonSandL();
    private final Gson gson = new Gson();

    public static GsonSandL getInstance() {
        return INSTANCE;
    }

    /** 空文本返回 null；格式错误时抛出 JsonSyntaxException。 */
    @SuppressWarnings("unchecked")
    public <T> List<T> GsonStoL(String json, Class<T> cls) {
        return (List<T>) gson.fromJson(json, TypeToken.getParameterized(List.class, cls).getType());
    }
}
