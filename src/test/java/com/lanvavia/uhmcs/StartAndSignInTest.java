/*
 * Robolectric tests of sign-in: signing in to the main screen and out again, rejecting an empty or
 * wrong password while staying on the login screen, and typing a user name with the on-screen
 * letter keyboard. Each test drives real activities through the static AppRun helpers (launch,
 * signIn, next, idleUntil). It then checks views, the latest toast and the cashier-session flag in
 * the UserUtils singleton. collectButtons walks the keyboard dialog's view tree so that key can
 * find a key by its label.
 */
package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvavia.uhmcs.activity.LoginActivity;
import com.lanvavia.uhmcs.activity.MainActivity;
import com.lanvavia.uhmcs.utils.UserUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartAndSignInTest extends AppRun {

    @Test
    public void startRoutesToLoginWithoutSessionAndToMainWithOne() {
        // signInToMain returns an activity controller, and get() gives the MainActivity whose
        // header text views hold the signed-in shop and user names.
        MainActivity main = AppRun.signInToMain().get();
        assertEquals("Orchard Mini Mart", ((TextView) main.findViewById(R.id.tv_main_shop_name)).getText().toString());
        assertEquals("Alice Tan", ((TextView) main.findViewById(R.id.tv_nickname)).getText().toString());

        AppRun.launch(MainActivity.class);

        // Tapping the sign-out button has to start LoginActivity, which next checks, and it has to
        // leave UserUtils without a usable cashier session.
        main.findViewById(R.id.tuichudenglv_btn).performClick();
        AppRun.next(main, LoginActivity.class);
        assertFalse(UserUtils.getInstance().hasUsableCashierSession());
        AppRun.launch(LoginActivity.class);
    }

    @Test
    public void wrongPasswordAndEmptyFieldShowMessageAndStay() {
        LoginActivity login = AppRun.launch(LoginActivity.class);
        // An empty password gives the enter-password toast straight away, and the test reads it
        // with no idling.
        AppRun.signIn(login, AppRun.USER, "");
        assertEquals(login.getString(R.string.enter_password), ShadowToast.getTextOfLatestToast());

        AppRun.signIn(login, AppRun.USER, "wrong");
        Button btnLogin = login.findViewById(R.id.btnLogin);
        // The wrong-password case waits until the login button is enabled again before it reads
        // the toast, so the check sees the outcome of the finished attempt.
        AppRun.idleUntil(btnLogin::isEnabled);
        assertEquals(login.getString(R.string.Password_error), ShadowToast.getTextOfLatestToast());
        // No started activity and no finishing means the cashier stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertFalse(UserUtils.getInstance().hasUsableCashierSession());
    }

    @Test
    public void letterKeyboardTypesIntoUserName() {
        LoginActivity login = AppRun.launch(LoginActivity.class);
        login.findViewById(R.id.btnOpenAlphaKeyboard).performClick();
        Dialog keyboard = ShadowDialog.getLatestDialog();
        assertTrue(keyboard.isShowing());
        List<Button> keys = new ArrayList<>();
        collectButtons(keyboard.getWindow().getDecorView(), keys);
        // Worked sequence: "c" types c; the shift key makes the letter keys show capitals, so a
        // key labelled "A" is now there and types A; backspace removes the A; "B" then types B,
        // which leaves "cB".
        key(keys, "c").performClick();
        key(keys, "⇧").performClick();
        key(keys, "A").performClick();
        key(keys, "⌫").performClick();
        key(keys, "B").performClick();
        assertEquals("cB", ((EditText) login.findViewById(R.id.etUserName)).getText().toString());
        // The done key, whose label comes from a string resource, closes the keyboard dialog.
        key(keys, login.getString(R.string.login_alpha_keyboard_done)).performClick();
        assertFalse(keyboard.isShowing());
    }

    /**
     * Returns the first button whose text equals label; contentEquals compares against the
     * button's CharSequence text. When no key matches, the test fails with an AssertionError that
     * names the label.
     */
    private static Button key(List<Button> keys, String label) {
        for (Button key : keys) {
            if (label.contentEquals(key.getText())) {
                return key;
            }
        }
        throw new AssertionError("no key " + label);
    }

    /**
     * Depth-first walk that appends buttons in layout order. It does not look inside a Button, and
     * views that are neither Button nor ViewGroup are skipped.
     */
    private static void collectButtons(View view, List<Button> out) {
        if (view instanceof Button) {
            out.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
