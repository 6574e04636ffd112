/*
 * Shows the splash layout and then opens the main screen when a usable cashier session exists, or
 * the login screen otherwise. Two triggers call tryNavigate: the language-readiness callback and a
 * fixed timeout post. Navigation waits until at least MIN_SPLASH_MS has passed and the language is
 * ready, but the LANGUAGE_WAIT_MS timeout forces it even if the language is not ready. The
 * navigated flag makes sure only the first successful attempt opens a screen.
 */
package com.lanvavia.uhmcs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.AppLanguage;
import com.lanvavia.uhmcs.utils.LocaleContextUtils;
import com.lanvavia.uhmcs.utils.UserUtils;

/**
 * 启动页：最短展示 {@value MIN_SPLASH_MS}ms，至多等待 {@value LANGUAGE_WAIT_MS}ms 语言解析完成后跳转。
 */
public class StartActivity extends Activity {

    private static final long MIN_SPLASH_MS = 400L;
    private static final long LANGUAGE_WAIT_MS = 2000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long splashStartElapsed;
    private boolean navigated;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the locale helper so resources resolve in the app's chosen
        // language from the start.
        super.attachBaseContext(LocaleContextUtils.attachBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        splashStartElapsed = SystemClock.elapsedRealtime();
        // Posting through the main-looper handler runs tryNavigate on the main thread, whichever
        // thread invokes the callback.
        AppLanguage.whenReady(() -> handler.post(this::tryNavigate));
        handler.postDelayed(this::tryNavigate, LANGUAGE_WAIT_MS);
    }

    private void tryNavigate() {
        // A splash destroyed by a rotation is not finishing, but its readiness post still arrives;
        // only the new instance navigates.
        if (navigated || isFinishing() || isDestroyed()) {
            return;
        }
        long elapsed = SystemClock.elapsedRealtime() - splashStartElapsed;
        // Past LANGUAGE_WAIT_MS both checks are skipped. For example, if the language is still not
        // ready when the 2000 ms post fires, navigation proceeds anyway.
        if (elapsed < LANGUAGE_WAIT_MS) {
            if (elapsed < MIN_SPLASH_MS) {
                // Readiness at 100 ms re-posts after 300 ms, so the splash stays up for the full
                // minimum time.
                handler.postDelayed(this::tryNavigate, MIN_SPLASH_MS - elapsed);
                return;
            }
            if (!AppLanguage.isReady()) {
                // No re-post here: a later readiness callback or the timeout post retries.
                return;
            }
        }
        navigated = true;
        navigateNext();
    }

    private void navigateNext() {
        boolean toMain = false;
        // If the session check throws, toMain stays false and the user goes to login.
        try {
            toMain = UserUtils.getInstance().hasUsableCashierSession();
        } catch (Throwable ignored) {
        }
        try {
            if (toMain) {
                startActivity(new Intent(this, MainActivity.class));
            } else {
                startActivity(new Intent(this, LoginActivity.class));
            }
        } catch (Throwable ignored) {
            // If starting the chosen screen throws, the session is cleared before falling back to
            // login.
            UserUtils.getInstance().clearCashierSession(this);
            startActivity(new Intent(this, LoginActivity.class));
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        // Drops pending tryNavigate posts so no timeout fires against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
