/*
 * Lets the user pick a date range with one date picker used twice. The first confirm stores the
 * start date and retitles the window; the second dismisses it and passes both dates to the
 * listener. A null startTime is what marks the first step.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.DisplayDateUtils;

import java.util.Calendar;

/**
 * 选择日期范围：先选开始日期，确定后再选结束日期，两者以 yyyy-MM-dd 交给 TimeOnClickListener。
 */
public class TimePopupWindow extends FullScreenPopupWindow {

    private final TextView titleTv;
    private final DatePicker datePicker;
    private String startTime;

    public TimePopupWindow(Activity context, PopupWindowOnClickListener.TimeOnClickListener listener) {
        super(context, R.layout.popupwindow_time);
        View view = popupWindow.getContentView();

        titleTv = view.findViewById(R.id.time_title_tv);
        datePicker = view.findViewById(R.id.date_picker_view);
        titleTv.setText(R.string.select_start_date);

        view.findViewById(R.id.btn_quxiao).setOnClickListener(v -> popupWindow.dismiss());
        view.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            // DatePicker months are zero-based like Calendar's, so they pass straight through. The
            // time of day left over from getInstance is dropped by the date-only format.
            c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            String picked = DisplayDateUtils.apiDateFormat().format(c.getTime());
            if (startTime == null) {
                // 第一步只记下开始日期，标题换成结束日期
                startTime = picked;
                titleTv.setText(R.string.select_end_date);
                return;
            }
            popupWindow.dismiss();
            if (listener != null) listener.onClick(startTime, picked);
        });
    }
}
