/*
 * Checks that on an English system the app takes its language from the country reported by the
 * backend's trace endpoint, here "TH" giving "th". The test starts the splash screen and recreates
 * it while the language is still pending. It then checks that only one LoginActivity start
 * happens, and that the language is used without being saved as the user's own choice.
 */
package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanvavia.uhmcs.activity.LoginActivity;
import com.lanvavia.uhmcs.activity.StartActivity;
import com.lanvavia.uhmcs.utils.AppLanguage;
import com.lanvavia.uhmcs.utils.UserUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Runs in a process of its own: the app resolves its language once per process. */
@RunWith(RobolectricTestRunner.class)
public class AppLanguageTest extends AppRun {

    @BeforeClass
    public static void reportThailand() throws IOException {
        // Sets the country the backend reports on its trace path.
        backend.setCountry("TH");
        // Points the app's country lookup at the backend's trace path by way of a system property.
        System.setProperty("app.country.urls", backend.url() + "cdn-cgi/trace");
        // The lookup has 700 ms: the stand-in's first connection and OkHttp's first call (its classes loaded, the
        // server's path run once) happen here, not inside it.
        new OkHttpClient().newCall(new Request.Builder().url(backend.url() + "cdn-cgi/trace").build()).execute().close();
    }

    @Test
    public void englishSystemTakesTheLanguageOfTheReportedCountry() {
        // The splash is rotated while the language is still pending: the app is started once, by the new instance.
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).create();
        // Recreates the splash screen before the language is resolved, to check that only the new
        // instance goes on to start the next screen.
        start.recreate();
        // Pumps the main looper until AppLanguage reports that the lookup has finished.
        AppRun.idleUntil(AppLanguage::isReady);
        // Advances the main looper by 2000 ms, the same delay launchController gives the splash
        // screen before it routes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(LoginActivity.class.getName(), shadowOf(start.get()).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity consumes each intent, so null here means there was no second
        // start, for instance from the destroyed first instance.
        assertNull(shadowOf(start.get()).getNextStartedActivity());

        assertEquals("th", UserUtils.getInstance().getLanguage());
        // A language derived from the country counts as not saved.
        assertFalse(UserUtils.getInstance().hasSavedLanguage());
        LoginActivity login = AppRun.launch(LoginActivity.class);
        // The next screen's resources must use the "th" locale.
        assertEquals("th", login.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
