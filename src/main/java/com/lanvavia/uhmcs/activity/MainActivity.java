package com.lanvavia.uhmcs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.ShopDataBean;
import com.lanvavia.uhmcs.popupwindow.LanguageSelectPopupWindow;
import com.lanvavia.uhmcs.popupwindow.MoreFunctionPopupWindow;
import com.lanvavia.uhmcs.popupwindow.PosOpsGuidePopupWindow;
import com.lanvavia.uhmcs.popupwindow.PosSettingsPopupWindow;
import com.lanvavia.uhmcs.util.AppReleaseDialog;
import com.lanvavia.uhmcs.utils.LocaleContextUtils;
import com.lanvavia.uhmcs.utils.NestedDimPopup;
import com.lanvavia.uhmcs.utils.UiScaleHelper;
import com.lanvavia.uhmcs.utils.UserUtils;
import com.lxj.xpopup.XPopup;

/**
 * 收银主界面。
 */
public class MainActivity extends Activity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextUtils.attachBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        UserUtils user = UserUtils.getInstance();
        ShopDataBean.ShopData shop = user.getShopDataBean().getData().get(0);
        ((TextView) findViewById(R.id.tv_main_shop_name)).setText(shop.getShop_name());
        ((TextView) findViewById(R.id.tv_nickname)).setText(user.getLoginBase().getData().getUserinfo().getNickname());
        findViewById(R.id.tuichudenglv_btn).setOnClickListener(v -> {
            user.clearCashierSession(this);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
        findViewById(R.id.more_function_btn).setOnClickListener(v -> MoreFunctionPopupWindow.show(this, position -> {
            if (position == MoreFunctionPopupWindow.LANGUAGE) {
                new XPopup.Builder(this).asCustom(new LanguageSelectPopupWindow(this, null)).show();
            } else if (position == MoreFunctionPopupWindow.DISPLAY_SCALE) {
                showDisplayScale();
            } else if (position == MoreFunctionPopupWindow.APP_UPDATE) {
                AppReleaseDialog.show(this);
            }
        }));
        findViewById(R.id.pos_setting_btn).setOnClickListener(v -> PosSettingsPopupWindow.show(this));
        if (!user.isPosOpsGuideSeen()) {
            new XPopup.Builder(this).asCustom(new PosOpsGuidePopupWindow(this)).show();
        }
    }

    /** S / M / L; the choice recreates the screen with the scaled density. */
    private void showDisplayScale() {
        NestedDimPopup.show(this, R.layout.popupwindow_display_scale, (contentView, popupWindow) -> {
            String[] levels = {UiScaleHelper.LEVEL_S, UiScaleHelper.LEVEL_M, UiScaleHelper.LEVEL_L};
            int[] buttons = {R.id.btn_scale_s, R.id.btn_scale_m, R.id.btn_scale_l};
            for (int i = 0; i < levels.length; i++) {
                String level = levels[i];
                contentView.findViewById(buttons[i]).setSelected(level.equals(UiScaleHelper.getLevel(this)));
                contentView.findViewById(buttons[i]).setOnClickListener(v -> {
                    NestedDimPopup.dismiss(popupWindow);
                    UiScaleHelper.applyAndRecreate(this, level);
                });
            }
        });
    }
}
