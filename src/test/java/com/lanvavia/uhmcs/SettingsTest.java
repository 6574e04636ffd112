package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvavia.uhmcs.activity.LoginActivity;
import com.lanvavia.uhmcs.activity.MainActivity;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.UserUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import standin.PosBackend;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class SettingsTest extends AppRun {

    @Test
    public void languageChoiceChangesTheScreensAndSurvivesARestart() {
        ActivityController<MainActivity> main = AppRun.signInToMain();
        openMore(main.get(), R.id.yuyangshezhi_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.language_zh_item).performClick();
        // The Chinese choice takes effect on a recreated screen. The test waits until the current
        // activity's logout button shows the Chinese text, and only then checks the stored
        // language.
        AppRun.idleUntil(() -> main.get().findViewById(R.id.tuichudenglv_btn) != null
                && "退出登录".contentEquals(((Button) main.get().findViewById(R.id.tuichudenglv_btn)).getText()));
        assertEquals("zh", UserUtils.getInstance().getLanguage());
        assertTrue(UserUtils.getInstance().hasSavedLanguage());

        MainActivity again = AppRun.launch(MainActivity.class);
        assertEquals("退出登录", ((Button) again.findViewById(R.id.tuichudenglv_btn)).getText().toString());
    }

    @Test
    public void hongKongChoiceMakesChineseForHongKongTheDefaultLocale() {
        MainActivity main = AppRun.signInToMain().get();
        openMore(main, R.id.yuyangshezhi_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.language_zh_hk_item).performClick();
        // Choosing Hong Kong sets the JVM's default locale to zh-HK.
        assertEquals(Locale.forLanguageTag("zh-HK"), Locale.getDefault());
    }

    @Test
    public void spanishChoiceTranslatesTheMainScreenButtons() {
        ActivityController<MainActivity> main = AppRun.signInToMain();
        MainActivity before = main.get();
        openMore(before, R.id.yuyangshezhi_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.language_es_item).performClick();
        // Waits for the recreated activity before reading its clear button.
        AppRun.idleUntil(() -> main.get() != before);
        assertEquals("Vaciar", ((Button) main.get().findViewById(R.id.qingkong_btn)).getText().toString());
    }

    @Test
    public void scaleChoiceChangesTheDensityOfTheNextScreen() {
        ActivityController<MainActivity> main = AppRun.signInToMain();
        MainActivity before = main.get();
        // The density at the starting scale, read before small is chosen.
        int medium = before.getResources().getConfiguration().densityDpi;
        openMore(before, R.id.display_scale_btn);
        latestPopup().getContentView().findViewById(R.id.btn_scale_s).performClick();
        AppRun.idleUntil(() -> main.get() != before);
        int small = main.get().getResources().getConfiguration().densityDpi;
        assertTrue(small + " < " + medium, small < medium);
        // A fresh launch keeps the small density, so the scale choice is stored.
        assertEquals(small, AppRun.launch(MainActivity.class).getResources().getConfiguration().densityDpi);
    }

    @Test
    public void guideShowsOnceAfterSignIn() {
        AppRun.signInToMain();
        // The guide dialog shows right after sign-in. OK marks it seen in UserUtils.
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        guide.findViewById(R.id.btn_ok).performClick();
        AppRun.idleUntil(() -> !guide.isShowing());
        assertTrue(UserUtils.getInstance().isPosOpsGuideSeen());

        // Counts the dialogs shown before a relaunch. An equal count afterwards means no dialog,
        // the guide included, was shown again.
        int shown = ShadowDialog.getShownDialogs().size();
        AppRun.launch(MainActivity.class);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void releaseListShowsTheBackendsReleasesAndDownloadsTheChosenApk() throws Exception {
        LoginActivity login = AppRun.launch(LoginActivity.class);
        login.findViewById(R.id.btnAppUpdate).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        ListView releases = list.findViewById(R.id.lvReleases);
        AppRun.idleUntil(() -> releases.getAdapter() != null);
        // The backend offers two releases. The first, 1.0.0, carries the current badge and the
        // second carries the recommended badge.
        assertEquals(2, releases.getAdapter().getCount());
        View installed = releases.getAdapter().getView(0, null, releases);
        assertEquals("1.0.0", ((TextView) installed.findViewById(R.id.tvVersionName)).getText().toString());
        assertEquals(View.VISIBLE, installed.findViewById(R.id.tvBadgeCurrent).getVisibility());
        View newer = releases.getAdapter().getView(1, null, releases);
        assertEquals(View.VISIBLE, newer.findViewById(R.id.tvBadgeRecommended).getVisibility());

        // Clicking the second release asks for confirmation. After that, a second alert follows,
        // and its positive button leads to the install intent.
        releases.performItemClick(newer, 1, 2);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent install = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // The download is saved under the external cache's apk_update folder with a name starting
        // posvox-retail-1.1.0-. Its bytes equal the backend's retail-pos-1.1.0.apk.
        File[] saved = new File(login.getExternalCacheDir(), "apk_update").listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().startsWith("posvox-retail-1.1.0-"));
        byte[] served;
        try (InputStream in = new URL(backend.url() + "apk/retail-pos-1.1.0.apk").openStream()) {
            served = in.readAllBytes();
        }
        assertTrue(Arrays.equals(served, java.nio.file.Files.readAllBytes(saved[0].toPath())));
    }

    @Test
    public void stoppedBackendShowsTheFailureText() throws Exception {
        // Starts a second backend and stops it at once. The finally block puts POS_URL back to the
        // shared backend so later tests reach it.
        PosBackend stopped = AppRun.startBackend();
        stopped.stop();
        try {
            LoginActivity login = AppRun.launch(LoginActivity.class);
            login.findViewById(R.id.btnAppUpdate).performClick();
            TextView empty = ShadowDialog.getLatestDialog().findViewById(R.id.tvEmpty);
            AppRun.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
            // The empty-list text begins with the failure message and has more after it, the
            // detail filled into the message's argument.
            String failed = login.getString(R.string.app_update_failed, "");
            assertTrue(empty.getText().toString(), empty.getText().toString().startsWith(failed));
            assertNotEquals(failed, empty.getText().toString());
        } finally {
            POSApiSerview.POS_URL = backend.url();
        }
    }
}
