package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.lanvavia.uhmcs.activity.LoginActivity;
import com.lanvavia.uhmcs.activity.MainActivity;
import com.lanvavia.uhmcs.activity.StartActivity;
import com.lanvavia.uhmcs.http.POSApiSerview;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.PosBackend;

/** Drives the app as a user does, against the backend stand-in. */
public final class AppRun {

    public static final String USER = "cashier";
    public static final String PASSWORD = "123456";

    private AppRun() {
    }

    public static PosBackend startBackend() throws IOException {
        PosBackend backend = PosBackend.start(0);
        POSApiSerview.POS_URL = backend.url();
        return backend;
    }

    /** Runs the main looper until the condition holds, while replies arrive on other threads. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens the activity that {@code from} started, which must be of the given class. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        return nextController(from, type).get();
    }

    /** Like next, keeping the controller, which follows the activity through a recreate. */
    public static <T extends Activity> ActivityController<T> nextController(Activity from, Class<T> type) {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Starts the app from its launcher activity and returns the screen it routes to. */
    public static <T extends Activity> T launch(Class<T> expected) {
        return launchController(expected).get();
    }

    public static <T extends Activity> ActivityController<T> launchController(Class<T> expected) {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return nextController(start, expected);
    }

    public static void signIn(LoginActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.etUserName)).setText(user);
        ((EditText) login.findViewById(R.id.etUserPwd)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
    }

    public static ActivityController<MainActivity> signInToMain() {
        LoginActivity login = launch(LoginActivity.class);
        signIn(login, USER, PASSWORD);
        return nextController(login, MainActivity.class);
    }
}
