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

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Runs in a process of its own: the app resolves its language once per process. */
@RunWith(RobolectricTestRunner.class)
public class AppLanguageTest extends AppRun {

    @BeforeClass
    public static void reportThailand() throws IOException {
        backend.setCountry("TH");
        System.setProperty("app.country.urls", backend.url() + "cdn-cgi/trace");
        // The lookup has 700 ms: the stand-in's first connection and OkHttp's first call (its classes loaded, the
        // server's path run once) happen here, not inside it.
        new OkHttpClient().newCall(new Request.Builder().url(backend.url() + "cdn-cgi/trace").build()).execute().close();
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
