/*
 * Shows a full-screen popup where the user picks a date range and prints a month-type shift
 * summary. The range comes from a spinner of recent months or from a custom start/end picker. The
 * range lives in two API-format strings, starttime and endtime. applyMonth, the picker callback
 * and the spinner listener each overwrite them, and refreshDateLabels copies them into the two
 * labels. printMonthSummary checks the shop data and the range length, then posts the form
 * asynchronously. On success or failure it returns to the UI thread to clear the printing flag and
 * re-enable the button. Construct the object, then call show.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.gson.Gson;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.RelieveShiftPrintBean;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.DialogFitHelper;
import com.lanvavia.uhmcs.utils.DisplayDateUtils;
import com.lanvavia.uhmcs.utils.MyPrinterHelper;
import com.lanvavia.uhmcs.utils.UserUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class MonthSummaryPopupWindow {

    /**
     * Number of spinner entries, starting with the current month at position 0 and going back one
     * month per entry.
     */
    private static final int MONTH_HISTORY = 24;
    /**
     * Limit on the inclusive day count that rangeTooLong computes, so a 366-day leap year passes
     * and 367 days fails.
     */
    private static final int MAX_RANGE_DAYS = 366;

    private final Activity context;
    private final PopupWindow popupWindow;
    private final TextView starttimeTv;
    private final TextView endtimeTv;
    private final TextView printBtn;
    private final Spinner monthSpinner;

    private String starttime;
    private String endtime;
    /**
     * Set before the request and cleared in both callbacks, so repeated taps cannot start a second
     * request while one is pending.
     */
    private boolean printing;
    /**
     * Stays false until the posted runnable runs after setup, so the listener ignores the initial
     * selection callback.
     */
    private boolean spinnerReady;

    /**
     * One spinner entry. monthZeroBased uses Calendar.MONTH numbering, where 0 is January.
     */
    private static final class MonthOption {
        int year;
        int monthZeroBased;
        String label;
    }

    private final List<MonthOption> monthOptions = new ArrayList<>();

    public MonthSummaryPopupWindow(Activity context) {
        this.context = context;
        View v = LayoutInflater.from(context).inflate(R.layout.popupwindow_month_summary, null);
        DialogFitHelper.fitPopupRoot(v);
        popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        v.setBackgroundColor(context.getColor(R.color.black60));
        popupWindow.setOutsideTouchable(true);

        starttimeTv = v.findViewById(R.id.starttime_tv);
        endtimeTv = v.findViewById(R.id.endtime_tv);
        printBtn = v.findViewById(R.id.print_btn);
        monthSpinner = v.findViewById(R.id.month_spinner);

        // Fills the range and labels with the current month before the spinner exists. The
        // spinner's initial selection of position 0 then has nothing to apply.
        applyCurrentMonth();
        bindMonthSpinner();

        v.findViewById(R.id.guanbi_btn).setOnClickListener(view -> popupWindow.dismiss());
        // A no-op listener makes the card consume its own taps instead of dismissing the popup the
        // way guanbi_btn and all_view do.
        v.findViewById(R.id.month_card).setOnClickListener(view -> { });
        v.findViewById(R.id.all_view).setOnClickListener(view -> popupWindow.dismiss());

        v.findViewById(R.id.time_btn).setOnClickListener(view ->
                new TimePopupWindow(context, (start, end) -> {
                    starttime = start;
                    endtime = end;
                    // startAfterEnd compares the strings lexicographically. The swap therefore
                    // assumes the API date format sorts like the dates it encodes.
                    if (startAfterEnd()) {
                        String tmp = starttime;
                        starttime = endtime;
                        endtime = tmp;
                    }
                    refreshDateLabels();
                }).show());

        printBtn.setOnClickListener(view -> printMonthSummary());
    }

    public void show() {
        View parent = context.getWindow().getDecorView();
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }

    private void applyCurrentMonth() {
        Calendar now = Calendar.getInstance();
        applyMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH), true);
    }

    /**
     * Builds day 1 through the month's actual last day; for example, February 2024 gives the 1st
     * to the 29th. When the flag is set and the month is today's month, the end is capped to
     * today. For example, on 15 March the range is 1 March to 15 March, while past months stay
     * whole.
     */
    private void applyMonth(int year, int monthZeroBased, boolean currentMonthCapToToday) {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.YEAR, year);
        start.set(Calendar.MONTH, monthZeroBased);
        start.set(Calendar.DAY_OF_MONTH, 1);

        Calendar end = (Calendar) start.clone();
        end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));

        // For the running month, the range ends today rather than on the last day of the month.
        if (currentMonthCapToToday) {
            Calendar today = Calendar.getInstance();
            if (end.after(today) && start.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                    && start.get(Calendar.MONTH) == today.get(Calendar.MONTH)) {
                end = today;
            }
        }

        starttime = DisplayDateUtils.apiDateFormat().format(start.getTime());
        endtime = DisplayDateUtils.apiDateFormat().format(end.getTime());
        refreshDateLabels();
    }

    private void refreshDateLabels() {
        starttimeTv.setText(DisplayDateUtils.apiDateToDisplay(starttime));
        endtimeTv.setText(DisplayDateUtils.apiDateToDisplay(endtime));
    }

    private void bindMonthSpinner() {
        monthOptions.clear();
        Calendar walk = Calendar.getInstance();
        // Anchoring on day 1 keeps each backward step a whole calendar month, such as 1 March to 1
        // February, with no end-of-month clamping.
        walk.set(Calendar.DAY_OF_MONTH, 1);

        android.os.LocaleList locales = context.getResources().getConfiguration().getLocales();
        Locale locale = locales.get(0);
        // A Chinese UI language gets a year-month pattern in that locale. Any other language gets
        // the full English month name and year, such as "March 2024".
        SimpleDateFormat monthFormat = "zh".equals(locale.getLanguage())
                ? new SimpleDateFormat("yyyy年M月", locale)
                : new SimpleDateFormat("MMMM yyyy", Locale.US);
        for (int i = 0; i < MONTH_HISTORY; i++) {
            MonthOption opt = new MonthOption();
            opt.year = walk.get(Calendar.YEAR);
            opt.monthZeroBased = walk.get(Calendar.MONTH);
            opt.label = monthFormat.format(walk.getTime());
            monthOptions.add(opt);
            walk.add(Calendar.MONTH, -1);
        }

        // The light AppCompat overlay themes the adapter's item views independently of the
        // activity theme.
        ContextThemeWrapper spinnerContext = new ContextThemeWrapper(context, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light);
        List<String> labels = new ArrayList<>();
        for (MonthOption opt : monthOptions) {
            labels.add(opt.label);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(spinnerContext,
                R.layout.spinner_item_money_box, android.R.id.text1, labels) {
            // Forces the same dark text colour on the collapsed view as on the dropdown rows,
            // whatever the layout's default is.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                if (v instanceof TextView) {
                    ((TextView) v).setTextColor(0xFF222222);
                }
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                if (v instanceof TextView) {
                    ((TextView) v).setTextColor(0xFF222222);
                }
                return v;
            }
        };
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_money_box);
        monthSpinner.setAdapter(adapter);
        monthSpinner.setPopupBackgroundResource(android.R.color.white);
        // Passing false selects the current month without animation.
        monthSpinner.setSelection(0, false);
        // Ignore selection callbacks fired before the spinner has been laid out.
        monthSpinner.post(() -> spinnerReady = true);

        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Skips early callbacks and any position outside the option list.
                if (!spinnerReady || position < 0 || position >= monthOptions.size()) {
                    return;
                }
                MonthOption opt = monthOptions.get(position);
                // Only position 0 is the running month, so only it gets capped to today.
                boolean current = position == 0;
                applyMonth(opt.year, opt.monthZeroBased, current);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private boolean startAfterEnd() {
        // Returns false if either string is null.
        if (starttime != null && endtime != null && starttime.compareTo(endtime) > 0) {
            return true;
        }
        return false;
    }

    private boolean rangeTooLong() {
        try {
            Date a = DisplayDateUtils.apiDateFormat().parse(starttime);
            Date b = DisplayDateUtils.apiDateFormat().parse(endtime);
            if (a == null || b == null) {
                return false;
            }
            // toDays truncates the millisecond gap, and the +1 makes the count inclusive: 1 Jan to
            // 31 Jan is 30 days apart, giving 31. A parse failure returns false, so the print
            // request still goes ahead.
            long days = TimeUnit.MILLISECONDS.toDays(b.getTime() - a.getTime()) + 1;
            return days > MAX_RANGE_DAYS;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void printMonthSummary() {
        if (printing) {
            return;
        }
        // Needs at least one shop entry and returns silently otherwise. Only the first entry's
        // shopuid is sent.
        if (UserUtils.getInstance().getShopDataBean() == null
                || UserUtils.getInstance().getShopDataBean().getData() == null
                || UserUtils.getInstance().getShopDataBean().getData().isEmpty()) {
            return;
        }
        if (rangeTooLong()) {
            new DeleteShopPopupWindow(context,
                    context.getString(R.string.month_report_range_too_long), true).show();
            return;
        }

        // Locks the button before the async call. Both callbacks undo this on the UI thread.
        printing = true;
        printBtn.setEnabled(false);

        Map<String, String> params = new HashMap<>();
        params.put("shop_id", "" + UserUtils.getInstance().getShopDataBean().getData().get(0).getShopuid());
        params.put("machine_number", "001");
        params.put("starttime", starttime);
        params.put("endtime", endtime);
        // Marks the request as a month summary, matching the value later written into the parsed
        // data.
        params.put("summary_type", "month");

        OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + "Supermarket/shiftDaySummary", params, context, new OkHttpUtil.OkHttpCallback() {
            @Override
            public void onSuccess(String responseBody) {
                // runOnUiThread moves the work to the main thread, where the flag and button
                // changes happen.
                context.runOnUiThread(() -> {
                    // Resetting before parsing means an error response or a parse exception still
                    // leaves the button usable.
                    printing = false;
                    printBtn.setEnabled(true);
                    try {
                        JSONObject root = new JSONObject(responseBody);
                        // A non-success response shows the localized server message and does not
                        // print.
                        if (!ApiMessageUtils.isPosApiSuccess(root)) {
                            String msg = ApiMessageUtils.localize(context, root.optString("msg"));
                            new DeleteShopPopupWindow(context, msg, true).show();
                            return;
                        }
                        RelieveShiftPrintBean bean = new Gson().fromJson(responseBody, RelieveShiftPrintBean.class);
                        // Overwrites summary_type on the parsed data before it is passed to the
                        // printer helper. The null check guards against a response with no data
                        // block.
                        if (bean.getData() != null) {
                            bean.getData().setSummary_type("month");
                        }
                        MyPrinterHelper.getInstance().asyncPrintRelieveShift(context, bean);
                        // The success dialog appears as soon as asyncPrintRelieveShift returns,
                        // not after the printout finishes.
                        new DeleteShopPopupWindow(context,
                                context.getString(R.string.month_report_success), true).show();
                    } catch (Exception e) {
                        // Parse failures are only logged and show the user nothing.
                        Log.e("MonthSummary", "parse month summary failed", e);
                    }
                });
            }

            @Override
            public void onFailure(IOException e) {
                // Network failures are logged and only re-enable the button, with no dialog.
                Log.e("MonthSummary", "month summary failed", e);
                context.runOnUiThread(() -> {
                    printing = false;
                    printBtn.setEnabled(true);
                });
            }
        });
    }
}
