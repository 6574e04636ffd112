/*
 * Base class for Robolectric tests that drive the app through its screens. Each test class gets
 * its own backend, started in @BeforeClass, and its URL is written into the static
 * POSApiSerview.POS_URL. After every test, the class waits until the app's background threads have
 * finished so leftover work cannot change shared singletons. Navigation helpers chain together:
 * launch starts StartActivity, advances 2000 ms and opens the activity it started; signIn fills
 * the login form; open and openMore return the latest popup. Waits poll the main looper with a 15
 * s wall-clock limit.
 */
package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvavia.uhmcs.activity.LoginActivity;
import com.lanvavia.uhmcs.activity.MainActivity;
import com.lanvavia.uhmcs.activity.StartActivity;
import com.lanvavia.uhmcs.http.POSApiSerview;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.PosBackend;

/** Drives the app as a user does, against the backend stand-in; a test class that extends it runs against a stand-in of its own. */
public class AppRun {

    /**
     * Credentials that signInToMain types into the login form.
     */
    public static final String USER = "cashier";
    public static final String PASSWORD = "123456";

    /** The backend stand-in of the running test class. */
    protected static PosBackend backend;

    protected AppRun() {
    }

    @BeforeClass
    public static void startClassBackend() throws IOException {
        // Starts a backend on a free port and points the app at it before any test of the class
        // runs.
        backend = startBackend();
    }

    @AfterClass
    public static void stopClassBackend() {
        // Stops this class's backend so its port and threads are gone before the next class
        // starts.
        backend.stop();
    }

    @After
    public void finishAppWork() {
        // Runs after each test so late work from this test finishes before the next one begins.
        awaitAppWork();
    }

    /**
     * Waits until the app's background work has ended (a thread inside its code, such as the catalog sync or label
     * printing, or a request in flight; the stand-ins' threads aside) and runs what that work posted. Each test gets a
     * new application, but the app's singletons (session, settings, reachability) stay in the process: late work of
     * one test, which still holds that test's activity, would change them under the next.
     */
    public static void awaitAppWork() {
        // Keeps waiting while any thread other than the current one has an app frame or an OkHttp
        // AsyncCall frame on its stack. A thread that also has a frame from the standin package is
        // ignored, because it belongs to the backend.
        idleUntil(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(t -> t.getKey() != Thread.currentThread()
                && Arrays.stream(t.getValue()).noneMatch(f -> f.getClassName().startsWith("standin."))
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith("com.lanvavia.uhmcs.")
                        || f.getClassName().equals("okhttp3.internal.connection.RealCall$AsyncCall"))));
        // One last idle runs whatever that background work posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static PosBackend startBackend() throws IOException {
        // Port 0 lets the system choose a free port.
        PosBackend backend = PosBackend.start(0);
        // Every request the app makes from now on goes to this backend, until POS_URL is set
        // again.
        POSApiSerview.POS_URL = backend.url();
        return backend;
    }

    /** Runs the main looper until the condition holds, while replies arrive on other threads. */
    public static void idleUntil(BooleanSupplier condition) {
        // The deadline is 15 s of real time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs main-looper tasks posted by replies that arrived on other threads.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The 10 ms real sleep lets those threads make progress. The loop runs about 1500
                // times at most before it times out.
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
        // peek does not consume the intent, so the wait can poll it safely.
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        // get consumes the intent, so a later call sees the next start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails if the started activity is not of the expected class.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the new activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Starts the app from its launcher activity and returns the screen it routes to. */
    public static <T extends Activity> T launch(Class<T> expected) {
        return launchController(expected).get();
    }

    public static <T extends Activity> ActivityController<T> launchController(Class<T> expected) {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Advances 2000 ms of looper time so the splash screen's delayed routing runs.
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

    public static PopupWindow latestPopup() {
        // The latest popup shown anywhere in the application, not only by one activity.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Taps a button of the main screen and returns the popup it shows. */
    public static View open(Activity main, int button) {
        main.findViewById(button).performClick();
        // Assumes the tap showed a popup. Without one, this returns whichever popup was shown
        // last.
        return latestPopup().getContentView();
    }

    /** Opens an entry of the more-functions menu and returns the popup it shows. */
    public static View openMore(Activity main, int entry) {
        main.findViewById(R.id.more_function_btn).performClick();
        // Two popups are involved: the first is the menu, and the second, returned below, is the
        // one its entry opens.
        latestPopup().getContentView().findViewById(entry).performClick();
        return latestPopup().getContentView();
    }

    /** Lays a list out so that all its rows exist, and returns it. */
    public static RecyclerView laidOut(RecyclerView rv) {
        // Measures at exactly 1000 by 2000 px so the rows that fit in that area are created. Rows
        // below that height would still not exist.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    /** The grid card whose title is the given one. */
    public static View card(Activity main, String title) {
        RecyclerView grid = laidOut(main.findViewById(R.id.recyclerView));
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            // contentEquals compares the text's characters, so a Spanned title still matches.
            if (title.contentEquals(text(child, R.id.title))) {
                return child;
            }
        }
        throw new AssertionError("no card " + title);
    }

    /** Taps a grid card and, where it opens the options picker, the named chips there and then its add button. */
    public static void pick(Activity main, String title, String... chips) {
        card(main, title).performClick();
        // The add bar is visible only when the card opened the options picker. For other cards the
        // tap has already added the item, and any chips passed are ignored.
        if (main.findViewById(R.id.beverage_add_bar).getVisibility() == View.VISIBLE) {
            for (String chip : chips) {
                ArrayList<View> found = new ArrayList<>();
                main.findViewById(R.id.beverage_options_container).findViewsWithText(found, chip, View.FIND_VIEWS_WITH_TEXT);
                // findViewsWithText also matches case-insensitive substrings, so the filter keeps
                // only an exact match. get() throws if the chip is missing.
                found.stream().filter(v -> chip.contentEquals(((TextView) v).getText())).findFirst().get().performClick();
            }
            main.findViewById(R.id.btn_add_beverage_to_cart).performClick();
        }
    }

    /** Types a code into the main screen's code field and searches it, as a scanner does. */
    public static void scan(Activity main, String code) {
        ((EditText) main.findViewById(R.id.et_tiaoxingma)).setText(code);
        main.findViewById(R.id.sousuo_btn).performClick();
    }

    /** Lets frames run (so lists lay out their rows) until the condition holds. */
    public static void frameUntil(BooleanSupplier condition) {
        idleUntil(() -> {
            // Advancing 20 ms of looper time per poll lets frame callbacks run and lists lay out.
            // idleUntil adds its 10 ms real sleep on top.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** The rows a list shows once it holds the given number. */
    public static List<View> rows(View popup, int list, int count) {
        RecyclerView rv = popup.findViewById(list);
        // Both counts must match: the adapter holding the data is not enough until the rows have
        // been laid out.
        frameUntil(() -> rv.getAdapter().getItemCount() == count && rv.getChildCount() == count);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rows.add(rv.getChildAt(i));
        }
        return rows;
    }

    /** Picks the first and the last day through the time popup that the view's time button opens. */
    public static void pickDates(View view, LocalDate start, LocalDate end) {
        view.findViewById(R.id.time_btn).performClick();
        for (LocalDate date : new LocalDate[]{start, end}) {
            View time = latestPopup().getContentView();
            ((DatePicker) time.findViewById(R.id.date_picker_view)).updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
            // Confirming the first date is expected to show the popup for the second, which the
            // next loop pass reads from latestPopup.
            time.findViewById(R.id.btn_confirm).performClick();
        }
    }
}
