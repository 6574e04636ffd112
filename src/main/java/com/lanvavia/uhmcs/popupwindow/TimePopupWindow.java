package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.DialogFitHelper;
import com.lanvavia.uhmcs.utils.DisplayDateUtils;

import java.util.Calendar;

/**
 * 选择日期范围：先选开始日期，确定后再选结束日期，两者以 yyyy-MM-dd 交给 TimeOnClickListener。
 */
public class TimePopupWindow {

    private final Activity context;
    private final PopupWindow popupWindow;
    private final TextView titleTv;
    private final DatePicker datePicker;
    private String startTime;

    public TimePopupWindow(Activity context, PopupWindowOnClickListener.TimeOnClickListener listener) {
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_time, null);
        DialogFitHelper.fitPopupRoot(view);
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        view.setBackgroundColor(context.getColor(R.color.black60));

        titleTv = view.findViewById(R.id.time_title_tv);
        datePicker = view.findViewById(R.id.date_picker_view);
        titleTv.setText(R.string.select_start_date);

        view.findViewById(R.id.btn_quxiao).setOnClickListener(v -> popupWindow.dismiss());
        view.findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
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

    public void show() {
        popupWindow.showAtLocation(context.getWindow().getDecorView(), Gravity.NO_GRAVITY, 0, 0);
    }
}
