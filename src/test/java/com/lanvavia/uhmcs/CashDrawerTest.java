/*
 * Checks the cash drawer's Open button under different profiles chosen in the drawer settings
 * popup. With profile 4, one job with a fixed byte sequence reaches the receipt printer. With
 * profile 1, no printer job is sent and IminSDKManager's kick count goes up by one. With profile 3
 * and a LAN printer port that no one listens on, the kick-failed toast appears.
 */
package com.lanvavia.uhmcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Spinner;

import com.imin.library.IminSDKManager;
import com.lanvavia.uhmcs.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.PrinterStandIn;

/**
 * Runs at a 1280 by 800 dp screen size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class CashDrawerTest extends PrinterRun {

    @Test
    public void chosenProfileKicksThroughTheReceiptPrinterAndIminThroughItsSdk() throws Exception {
        MainActivity main = mainWithPrinter();

        View drawer = openMore(main, R.id.qianxiangshezhi_btn);
        Spinner profiles = drawer.findViewById(R.id.spinner_drawer_profile);
        // Chooses the profile by its spinner position.
        profiles.setSelection(4);
        drawer.findViewById(R.id.open_money_box_btn).performClick();
        AppRun.idleUntil(() -> printer.jobs().size() == 1);
        // The job must be exactly this byte sequence, sent as a single job.
        assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 0x70, 0x01, 0x60, 0x60}, printer.jobs().get(0));

        // Records the count first so the check below looks only for one more kick.
        int kicks = IminSDKManager.cashBoxKicks();
        profiles.setSelection(1);
        drawer.findViewById(R.id.open_money_box_btn).performClick();
        AppRun.idleUntil(() -> IminSDKManager.cashBoxKicks() == kicks + 1);
        // Still one job, so profile 1 sent nothing to the printer.
        assertEquals(1, printer.jobs().size());

        // Starting and then stopping a printer yields a port that no one listens on.
        PrinterStandIn gone = PrinterStandIn.start(0);
        gone.stop();
        // Points the receipt printer setting at that dead port.
        useLanPrinter(main, R.id.zhangdandayingji_btn, gone.port());
        drawer = openMore(main, R.id.qianxiangshezhi_btn);
        ((Spinner) drawer.findViewById(R.id.spinner_drawer_profile)).setSelection(3);
        drawer.findViewById(R.id.open_money_box_btn).performClick();
        // The failure is reported only as a toast, so the test waits for its text.
        AppRun.idleUntil(() -> main.getString(R.string.cash_drawer_kick_failed).equals(ShadowToast.getTextOfLatestToast()));
    }
}
