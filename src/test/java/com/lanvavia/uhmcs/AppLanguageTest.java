package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.lanvavia.uhmcs.activity.LoginActivity;
import com.lanvavia.uhmcs.utils.AppLanguage;
import com.lanvavia.uhmcs.utils.UserUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs in a process of its own: the app resolves its language once per process. */
@RunWith(RobolectricTestRunner.class)
public class AppLanguageTest extends AppRun {

    @BeforeClass
    public static void reportThailand() {
        backend.setCountry("TH");
        System.setProperty("app.country.urls", backend.url() + "cdn-cgi/trace");
    }

    @Test
    public void englishSystemTakesTheLanguageOfTheReportedCountry() {
        AppRun.idleUntil(AppLanguage::isReady);
        assertEquals("th", UserUtils.getInstance().getLanguage());
        assertFalse(UserUtils.getInstance().hasSavedLanguage());
        LoginActivity login = AppRun.launch(LoginActivity.class);
        assertEquals("th", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
