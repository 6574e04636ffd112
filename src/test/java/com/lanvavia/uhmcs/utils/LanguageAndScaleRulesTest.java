/*
 * Checks, under Robolectric, how country codes and locales fold into the app's five languages,
 * that an automatic language is stored only while the user has chosen none, and how the
 * UiScaleHelper level and the screen's pixel width set the scaled density.
 */
package com.lanvavia.uhmcs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LanguageAndScaleRulesTest {

    @Test
    public void countriesAndLocalesMapToTheFiveLanguages() {
        // Input is trimmed and its case ignored, so " mx " and "cn" still match.
        assertEquals("es", AppLanguage.fromCountry(" mx "));
        assertEquals("zh-HK", AppLanguage.fromCountry("TW"));
        assertEquals("zh", AppLanguage.fromCountry("cn"));
        assertEquals("en", AppLanguage.fromCountry("US"));
        // An unknown or three-letter code gives null here, while normalize falls back to en
        // instead, as the fr case shows.
        assertNull(AppLanguage.fromCountry("USA"));
        // Traditional script maps to zh-HK even with an SG region; simplified zh-CN maps to plain
        // zh.
        assertEquals("zh-HK", AppLanguage.fromLocale(Locale.forLanguageTag("zh-Hant-SG")));
        assertEquals("zh", AppLanguage.fromLocale(Locale.forLanguageTag("zh-CN")));
        assertEquals("zh-HK", AppLanguage.normalize("zh_TW"));
        assertEquals("en", AppLanguage.normalize("fr"));
    }

    @Test
    public void automaticLanguageNeverOverridesTheUsersChoice() {
        Context context = RuntimeEnvironment.getApplication();
        UserUtils user = UserUtils.getInstance();
        // The first automatic commit stores es and returns true; repeating it returns false, and
        // neither counts as a saved choice.
        assertTrue(user.commitAutoLanguage(context, "es"));
        assertFalse(user.commitAutoLanguage(context, "es"));
        assertFalse(user.hasSavedLanguage());

        // Once the user has chosen th, the automatic commit is refused and th stays.
        user.setLanguage(context, "th");
        assertFalse(user.commitAutoLanguage(context, "es"));
        assertEquals("th", user.getLanguage());
    }

    @Test
    public void scaledDensityFollowsScreenWidthAndLevel() {
        Context context = RuntimeEnvironment.getApplication();
        // 1920 px at density 2 under the default level gives 228 dpi, about 0.71 of the reported
        // 320; LEVEL_L gives 246, about 8% more.
        DisplayMetrics narrow = metrics(1920, 2f, 320);
        assertEquals(228, UiScaleHelper.scaledDensityDpi(context, narrow));
        UiScaleHelper.setLevel(context, UiScaleHelper.LEVEL_L);
        assertEquals(246, UiScaleHelper.scaledDensityDpi(context, narrow));
        // With the floor applied, 0.62 × 320 = 198.4, which gives the expected 198.
        UiScaleHelper.setLevel(context, UiScaleHelper.LEVEL_S);
        // 0.711 x 0.86 is below the floor of 0.62.
        assertEquals(198, UiScaleHelper.scaledDensityDpi(context, narrow));
        // An unknown level such as XL reads back as LEVEL_M.
        UiScaleHelper.setLevel(context, "XL");
        assertEquals(UiScaleHelper.LEVEL_M, UiScaleHelper.getLevel(context));
        // A 2800 px screen keeps the metrics' own 320 dpi, and a zero width gives -1.
        assertEquals(320, UiScaleHelper.scaledDensityDpi(context, metrics(2800, 2f, 320)));
        assertEquals(-1, UiScaleHelper.scaledDensityDpi(context, metrics(0, 2f, 320)));
    }

    /**
     * Only width, density and dpi are set; every other field keeps its default.
     */
    private static DisplayMetrics metrics(int widthPixels, float density, int densityDpi) {
        DisplayMetrics metrics = new DisplayMetrics();
        metrics.widthPixels = widthPixels;
        metrics.density = density;
        metrics.densityDpi = densityDpi;
        return metrics;
    }
}
