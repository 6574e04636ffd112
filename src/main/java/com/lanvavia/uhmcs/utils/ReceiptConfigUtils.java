package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 小票设置，保存在 "receipt_config" 偏好文件中。
 */
public class ReceiptConfigUtils {

    private static final String PREFS = "receipt_config";
    private static final String KEY_RECEIPT_LANGUAGE = "receipt_language";
    /** The receipt follows the app language. */
    private static final String FOLLOW = "follow";

    private static ReceiptConfigUtils instance;

    private final SharedPreferences sp;

    private ReceiptConfigUtils(Context context) {
        sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized ReceiptConfigUtils getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null) {
            instance = new ReceiptConfigUtils(app != null ? app : context);
        }
        return instance;
    }

    /** "follow", or one of "zh", "zh-HK", "en", "es", "th". */
    public String getReceiptLanguage() {
        return sp.getString(KEY_RECEIPT_LANGUAGE, FOLLOW);
    }

    /** The language code to print in: the app language when the setting follows it. */
    public String resolveReceiptLanguageCode(Context context) {
        String language = getReceiptLanguage();
        if (language == null || FOLLOW.equals(language)) {
            return UserUtils.getInstance().getLanguage();
        }
        return language;
    }
}
