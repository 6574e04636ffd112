package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Apply user-selected locale to {@link Context} so resources resolve correctly (e.g. zh, en).
 */
public class LocaleContextUtils {

    private LocaleContextUtils() {
    }

    /**
     * Use in {@link android.app.Application#attachBaseContext(Context)} and
     * {@link android.app.Activity#attachBaseContext(Context)}.
     * Also applies the {@link UiScaleHelper} scaled densityDpi to the configuration.
     */
    public static Context attachBaseContext(Context base) {
        try {
            // Preferences are loaded from base before the language is read. Any failure returns
            // base unchanged, so attaching never throws.
            UserUtils.getInstance().inti(base);
            return applyLocaleAndScale(base, UserUtils.getInstance().getLanguage(), true);
        } catch (Throwable ignored) {
            return base;
        }
    }

    /**
     * Like {@link #attachBaseContext} but without density scaling; returns null for a null context.
     */
    public static Context wrap(Context base) {
        if (base == null) {
            return null;
        }
        return applyLocaleAndScale(base, UserUtils.getInstance().getLanguage(), false);
    }

    /**
     * Wraps the context with the receipt language resolved by {@link ReceiptConfigUtils}.
     */
    public static Context wrapForReceipt(Context base) {
        if (base == null) {
            return null;
        }
        String code = ReceiptConfigUtils.getInstance(base).resolveReceiptLanguageCode(base);
        return applyLocaleAndScale(base, code, false);
    }

    private static Context applyLocaleAndScale(Context base, String languageCode, boolean applyDensityScale) {
        Locale locale = localeForCode(languageCode);
        // Only the app's own language becomes the process-wide default Locale; a receipt language
        // stays on the wrapped context.
        if (TextUtils.equals(languageCode, UserUtils.getInstance().getLanguage())) {
            Locale.setDefault(locale);
        }
        // Copies the current configuration so base itself is left unmodified.
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(locale);
        config.setLocales(new LocaleList(locale));
        if (applyDensityScale) {
            int scaledDpi =
                    UiScaleHelper.scaledDensityDpi(base, base.getResources().getDisplayMetrics());
            // A non-positive scaled dpi keeps the device densityDpi.
            if (scaledDpi > 0) {
                config.densityDpi = scaledDpi;
            }
        }
        return base.createConfigurationContext(config);
    }

    /** Apply stored app locale to an existing {@link Context} (e.g. after switching language). */
    public static void applyStoredLocale(Context context) {
        if (context == null) {
            return;
        }
        try {
            Locale locale = localeForCode(UserUtils.getInstance().getLanguage());
            Locale.setDefault(locale);
            Resources res = context.getResources();
            // Unlike applyLocaleAndScale, this edits the given context's live configuration in
            // place.
            Configuration config = res.getConfiguration();
            config.setLocale(locale);
            config.setLocales(new LocaleList(locale));
            res.updateConfiguration(config, res.getDisplayMetrics());
        } catch (Throwable ignored) {
        }
    }

    /** Maps a stored language code to a {@link Locale}; null or empty gives English. */
    private static Locale localeForCode(String code) {
        if (code == null || code.isEmpty()) {
            return Locale.ENGLISH;
        }
        // Trimming and '_' to '-' let "zh_CN", "zh-rCN" and "zh-CN" all match. Matching ignores
        // case.
        String c = code.trim().replace('_', '-');
        if ("zh".equalsIgnoreCase(c) || "zh-CN".equalsIgnoreCase(c) || "zh-rCN".equalsIgnoreCase(c)) {
            return Locale.forLanguageTag("zh-CN");
        }
        if ("zh-HK".equalsIgnoreCase(c) || "zh-rHK".equalsIgnoreCase(c)) {
            return Locale.forLanguageTag("zh-HK");
        }
        if ("en".equalsIgnoreCase(c)) {
            return Locale.ENGLISH;
        }
        if ("es".equalsIgnoreCase(c)) {
            return Locale.forLanguageTag("es");
        }
        if ("th".equalsIgnoreCase(c)) {
            return Locale.forLanguageTag("th");
        }
        // Any other code is passed through as a BCP 47 tag, e.g. "fr" or "pt-BR".
        return Locale.forLanguageTag(c);
    }
}
