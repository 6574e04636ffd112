/*
 * Runs the app end to end as one Robolectric test, on a 1280x800 dp screen with native graphics so
 * that views draw real pixels. It starts PosBackend, points the country lookup at it, builds
 * StartActivity and follows the app to LoginActivity and then MainActivity. A PNG is saved after
 * each step. The backend is stopped in finally, so a failing step still shuts it down.
 */
package com.lanvavia.uhmcs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.lanvavia.uhmcs.activity.LoginActivity;
import com.lanvavia.uhmcs.activity.MainActivity;
import com.lanvavia.uhmcs.activity.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import standin.PosBackend;

/**
 * The start command (see README), not part of the test run: starts the backend stand-in, launches
 * the app from StartActivity, signs in with the README's account and writes a PNG of each screen
 * to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp")
public class StartApp {

    @Test
    public void run() throws IOException {
        PosBackend backend = AppRun.startBackend();
        // The country-lookup URL property is set before any activity is built, so the app's lookup
        // goes to the backend's trace path.
        System.setProperty("app.country.urls", backend.url() + "cdn-cgi/trace");
        try {
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            screenshot(start, "0-start");
            // Idling the main looper for 2000 ms lets work that StartActivity posted with a delay
            // run before next looks for the started LoginActivity.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            LoginActivity login = AppRun.next(start, LoginActivity.class);
            screenshot(login, "1-login");
            // Signs in with the AppRun account, and next then requires MainActivity to be the
            // activity that LoginActivity started.
            AppRun.signIn(login, AppRun.USER, AppRun.PASSWORD);
            MainActivity main = AppRun.next(login, MainActivity.class);
            screenshot(main, "2-main");
        } finally {
            backend.stop();
        }
    }

    /**
     * Idles the main looper first so pending layout and posted UI work are done. It then draws the
     * decor view into an ARGB_8888 bitmap of the view's current size and writes
     * target/screens/name.png, replacing any earlier file of that name. The absolute path is
     * printed for the person running it.
     */
    static void screenshot(Activity activity, String name) throws IOException {
        shadowOf(Looper.getMainLooper()).idle();
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result of mkdirs is ignored; if the directory already exists, the stream still
        // opens.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + new File(dir, name + ".png").getAbsolutePath());
    }
}
