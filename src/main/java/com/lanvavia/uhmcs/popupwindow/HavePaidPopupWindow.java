/*
 * Shows a full-screen dimmed popup with the have_paid image, then dismisses it on its own two
 * seconds after show. The constructor builds the window and loads the image, and show attaches it
 * to the activity's decor view and schedules the dismiss.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bumptech.glide.Glide;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.DialogFitHelper;

public class HavePaidPopupWindow {

    /**
     * Must be an Activity: both the posted centring code and show cast it.
     */
    private Context context;
    private PopupWindow popupWindow;

    public HavePaidPopupWindow(Context context) {
        this.context = context;

        initPopup();
    }

    private void initPopup() {
        View popupView = LayoutInflater.from(context).inflate(R.layout.popupwindow_have_paid, null);
        DialogFitHelper.fitPopupRoot(popupView);
        popupWindow = new PopupWindow(popupView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, true);


        // PopupWindow获取焦点
        popupWindow.setFocusable(true);
        popupWindow.setTouchable(true);
        popupWindow.setOutsideTouchable(false);
        // The black60 background on the root view dims the screen behind the image.
        popupView.setBackgroundColor(context.getColor(R.color.black60));

        // post defers this until after layout, so getWidth and getHeight return measured sizes.
        // For a 1080-pixel-wide screen and a 1000-pixel-wide view, offsetX is (1080 - 1000) / 2 =
        // 40. A view that fills the screen gives 0.
        popupView.post(() -> {
            // 获取屏幕宽度
            DisplayMetrics dm = new DisplayMetrics();
            Display defaultDisplay = ((Activity)context).getWindowManager().getDefaultDisplay();
            defaultDisplay.getMetrics(dm);

            int offsetX = (dm.widthPixels - popupView.getWidth()) / 2;
            int offsetY = (dm.heightPixels - popupView.getHeight()) / 2;

            popupWindow.update(offsetX, offsetY, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        });

        ImageView imageView = popupView.findViewById(R.id.image);
        // Glide.with(context) ties the image load to the activity's lifecycle.
        Glide.with(context).load(R.drawable.have_paid_img).into(imageView);
    }

    public void show() {
        View parent = ((Activity)(context)).getWindow().getDecorView();

        // NO_GRAVITY with 0,0 puts the popup at the top-left, and the MATCH_PARENT size fills the
        // screen from there.
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        // 2秒之后自动消失
        // 创建一个Handler对象
        Handler handler = new Handler();

        // 使用postDelayed方法延迟2秒执行Runnable
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                popupWindow.dismiss();
            }
        }, 2000); // 2秒的延迟时间
    }
}
