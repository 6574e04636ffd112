package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.lanvavia.uhmcs.view.MyPresentation;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import standin.PosBackend;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class CustomerDisplayTest {

    /** Display.TYPE_EXTERNAL (hidden in the SDK): a display of this type is a presentation display. */
    private static final int EXTERNAL_DISPLAY = 2;

    private static PosBackend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = AppRun.startBackend();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** The customer display showing on the second screen. */
    private static MyPresentation customerDisplay() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MyPresentation && dialog.isShowing()) {
                return (MyPresentation) dialog;
            }
        }
        throw new AssertionError("no customer display");
    }

    @Test
    public void mainScreenShowsTheShopsBannersOnTheCustomerDisplay() {
        ShadowDisplayManager.addDisplay("w1024dp-h600dp", EXTERNAL_DISPLAY);
        AppRun.signInToMain();
        MyPresentation display = customerDisplay();
        ViewFlipper banners = display.findViewById(R.id.convenientBanner);
        AppRun.idleUntil(() -> banners.getChildCount() == 2
                && ((ImageView) banners.getChildAt(0)).getDrawable() != null);
        assertEquals(View.VISIBLE, banners.getVisibility());
        assertEquals(View.GONE, display.findViewById(R.id.payment_panel).getVisibility());
        assertEquals(View.GONE, display.findViewById(R.id.outcome_panel).getVisibility());
    }
}
