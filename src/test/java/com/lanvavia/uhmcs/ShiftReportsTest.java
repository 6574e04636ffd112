package com.lanvavia.uhmcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.lanvavia.uhmcs.activity.MainActivity;
import com.lanvavia.uhmcs.http.POSApiSerview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;

import standin.PosBackend;
import standin.PrinterStandIn;

/** Paid-out, shift totals, month report, shift handover and the AI assistant, from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class ShiftReportsTest extends PrinterRun {

    /** The text of the first job after the given count that holds the words. */
    private static String slip(int jobsBefore, String words) {
        // A one-slot array carries the match out of the lambda, which can capture only effectively
        // final locals. Each poll rescans from jobsBefore.
        String[] found = new String[1];
        AppRun.idleUntil(() -> {
            for (int i = jobsBefore; i < printer.jobs().size(); i++) {
                String text = PrinterStandIn.receiptText(printer.jobs().get(i));
                if (text.contains(words)) {
                    found[0] = text;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * Taps keypad keys found by their view tag, in the given order.
     */
    private static void keys(View popup, String... tags) {
        for (String tag : tags) {
            popup.findViewWithTag(tag).performClick();
        }
    }

    @Test
    public void paidOutIsRecordedOpensTheDrawerAndPrintsASlip() throws Exception {
        MainActivity main = mainWithPrinter();
        View paidOut = open(main, R.id.paid_out_btn);
        // Waits for the categories to load, so that Supplies is the chosen category.
        frameUntil(() -> "Supplies".equals(text(paidOut, R.id.paid_out_category_tv)));
        // Submitting an amount of 0 is refused as a missing amount.
        keys(paidOut, "0", "submit");
        assertEquals(main.getString(R.string.paid_out_amount_required), ShadowToast.getTextOfLatestToast());

        ((EditText) paidOut.findViewById(R.id.paid_out_remark_et)).setText("Napkins");
        // Job count before this submit; the slip is looked for only among jobs after it.
        int jobs = printer.jobs().size();
        Thread.sleep(600); // a second tap within half a second is ignored
        // Key c comes before 12.5, and the slip shows 12.50, not a value with the earlier 0 in it.
        keys(paidOut, "c", "1", "2", ".", "5", "submit");
        String slip = slip(jobs, "Supplies");
        assertTrue(slip, slip.contains("12.50") && slip.contains("Napkins"));
        // Searches only the new jobs for one whose first two bytes are 0x10 and 0x14.
        assertTrue("the drawer is kicked", printer.jobs().stream().skip(jobs).anyMatch(job -> job[0] == 0x10 && job[1] == 0x14));
    }

    @Test
    public void shiftTotalsArePerPaymentMethodAndPrint() {
        MainActivity main = mainWithPrinter();
        View summary = open(main, R.id.pay_method_summary_btn);
        // Three payment methods are listed. The first totals 17.50 once everything but digits and
        // dots is stripped, and the overall total contains 33.50.
        List<View> totals = rows(summary, R.id.pay_list_rv, 3);
        assertEquals("17.50", text(totals.get(0), R.id.pay_amount_tv).replaceAll("[^0-9.]", ""));
        assertTrue(text(summary, R.id.total_tv), text(summary, R.id.total_tv).contains("33.50"));

        // With the backend gone a refresh says so, and Print still gives the last totals.
        String url = POSApiSerview.POS_URL;
        // Points the API at an address where the refresh is expected to fail. finally restores it
        // even if the wait times out.
        POSApiSerview.POS_URL = "http://127.0.0.1:9/";
        try {
            summary.findViewById(R.id.refresh_btn).performClick();
            frameUntil(() -> main.getString(R.string.pay_method_summary_failed).equals(text(summary, R.id.range_tv)));
        } finally {
            POSApiSerview.POS_URL = url;
        }
        // Print still uses the totals loaded before, so the slip carries 17.50, 10.00 and 33.50.
        int jobs = printer.jobs().size();
        summary.findViewById(R.id.print_btn).performClick();
        String slip = slip(jobs, "17.50");
        assertTrue(slip, slip.contains("10.00") && slip.contains("33.50"));
    }

    @Test
    public void monthReportPrintsTheChosenDaysAndRefusesMoreThanAYear() {
        MainActivity main = mainWithPrinter();
        View report = open(main, R.id.month_report_btn);
        LocalDate today = LocalDate.now(ZoneId.of("Asia/Singapore"));
        // A range of 400 days is refused at print time with a message popup.
        pickDates(report, today.minusDays(400), today);
        int jobs = printer.jobs().size();
        report.findViewById(R.id.print_btn).performClick();
        assertEquals(main.getString(R.string.month_report_range_too_long), text(latestPopup().getContentView(), R.id.tv_message));
        latestPopup().dismiss();

        // Given today as start and yesterday as end, the start field shows yesterday, the earlier
        // of the two.
        pickDates(report, today, today.minusDays(1));
        assertEquals(today.minusDays(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), text(report, R.id.starttime_tv));
        report.findViewById(R.id.print_btn).performClick();
        // The slip for that range holds 25.50 and 6.00.
        String slip = slip(jobs, "25.50");
        assertTrue(slip, slip.contains("6.00"));
    }

    @Test
    public void handoverAsksAboutEarlierSalesAndRecordsThemSeparately() throws Exception {
        // Handover writes shift records, so this test uses a backend of its own.
        PosBackend own = AppRun.startBackend();
        try {
            MainActivity main = mainWithPrinter();
            View shift = open(main, R.id.jiaoban_btn);
            rows(shift, R.id.recyclerView, 0);
            // Handover first asks how to treat earlier sales. Cancelling records nothing.
            shift.findViewById(R.id.jiaojieban_btn).performClick();
            frameUntil(() -> latestPopup().getContentView().findViewById(R.id.btn_separate) != null);
            PopupWindow choice = latestPopup();
            choice.getContentView().findViewById(R.id.btn_cancel).performClick();
            rows(shift, R.id.recyclerView, 0);

            int jobs = printer.jobs().size();
            shift.findViewById(R.id.jiaojieban_btn).performClick();
            // Waits for a new choice popup rather than the cancelled one, which latestPopup could
            // still return.
            frameUntil(() -> latestPopup() != choice && latestPopup().getContentView().findViewById(R.id.btn_separate) != null);
            latestPopup().getContentView().findViewById(R.id.btn_separate).performClick();
            // Recording separately makes two records: this shift at 33.50 and the earlier sales at
            // 8.00. Two slips print, and the first new one holds 8.00.
            List<View> records = rows(shift, R.id.recyclerView, 2);
            assertEquals("33.50", text(records.get(0), R.id.shoukuan_tv));
            assertEquals("33.50", text(records.get(0), R.id.yingshou_tv));
            assertEquals("8.00", text(records.get(1), R.id.shoukuan_tv));
            AppRun.idleUntil(() -> printer.jobs().size() == jobs + 2);
            assertTrue(PrinterStandIn.receiptText(printer.jobs().get(jobs)).contains("8.00"));

            // Reprinting the earlier-sales record gives another slip with 8.00 after those two.
            records.get(1).findViewById(R.id.print_btn).performClick();
            slip(jobs + 2, "8.00");
        } finally {
            own.stop();
            POSApiSerview.POS_URL = backend.url();
        }
    }

    @Test
    public void assistantAnswersTypedAndSpokenQuestionsFromTodaysSales() throws Exception {
        MainActivity main = AppRun.signInToMain().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        View ai = open(main, R.id.ai_assistant_btn);
        // The quota reads 50 of 50 once the assistant has loaded.
        frameUntil(() -> main.getString(R.string.pos_ai_quota, 50, 50).equals(text(ai, R.id.status_tv)));
        String intro = text(ai, R.id.messages_tv);
        // Sending with an empty input leaves the messages unchanged.
        ai.findViewById(R.id.send_btn).performClick();
        assertEquals(intro, text(ai, R.id.messages_tv));

        ((EditText) ai.findViewById(R.id.input_et)).setText("Which is the best seller?");
        ai.findViewById(R.id.send_btn).performClick();
        frameUntil(() -> text(ai, R.id.messages_tv).contains("Today's best seller is Milk Tea (3)."));

        // The first voice tap starts recording. The test writes the clip at the cache path the app
        // reads, and the second tap sends it. The transcribed question is echoed before the sales
        // answer.
        ai.findViewById(R.id.voice_btn).performClick();
        Files.write(new File(main.getCacheDir(), "pos_ai_voice.m4a").toPath(), "how much did we sell".getBytes(StandardCharsets.UTF_8));
        ai.findViewById(R.id.voice_btn).performClick();
        frameUntil(() -> text(ai, R.id.messages_tv).contains("Today's sales are 33.50 from 3 orders."));
        assertTrue(text(ai, R.id.messages_tv).contains(main.getString(R.string.pos_ai_you, "how much did we sell")));
        // Two questions, one typed and one spoken, used 2 of the 50.
        assertEquals(main.getString(R.string.pos_ai_quota, 48, 50), text(ai, R.id.status_tv));
    }

    @Test
    public void assistantHoldsTypedTextWhileRecordingAndClosingDropsTheClip() throws Exception {
        PosBackend own = AppRun.startBackend();
        try {
            MainActivity main = AppRun.signInToMain().get();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
            View ai = open(main, R.id.ai_assistant_btn);
            frameUntil(() -> main.getString(R.string.pos_ai_quota, 50, 50).equals(text(ai, R.id.status_tv)));
            File clip = new File(main.getCacheDir(), "pos_ai_voice.m4a");
            // While recording, Send leaves the typed text in the input.
            ai.findViewById(R.id.voice_btn).performClick();
            Files.write(clip.toPath(), "how much did we sell".getBytes(StandardCharsets.UTF_8));
            EditText input = ai.findViewById(R.id.input_et);
            input.setText("Which is the best seller?");
            ai.findViewById(R.id.send_btn).performClick();
            assertEquals("Which is the best seller?", input.getText().toString());
            // Stopping the recording sends the clip, and the sales answer arrives.
            ai.findViewById(R.id.voice_btn).performClick();
            frameUntil(() -> text(ai, R.id.messages_tv).contains("Today's sales are"));

            // Back dismisses the popup without its close button; the 15 s timer then sends nothing.
            ai.findViewById(R.id.voice_btn).performClick();
            Files.write(clip.toPath(), "how much did we sell".getBytes(StandardCharsets.UTF_8));
            latestPopup().dismiss();
            // Moves the clock past the 15 s limit, then waits for app work. Splitting on the
            // phrase counts the answers, which stays at one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            AppRun.awaitAppWork();
            assertEquals(1, text(ai, R.id.messages_tv).split("Today's sales are").length - 1);
        } finally {
            own.stop();
            POSApiSerview.POS_URL = backend.url();
        }
    }
}
