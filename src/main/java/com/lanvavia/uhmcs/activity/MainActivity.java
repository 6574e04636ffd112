package com.lanvavia.uhmcs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.ShopDataBean;
import com.lanvavia.uhmcs.utils.LocaleContextUtils;
import com.lanvavia.uhmcs.utils.UserUtils;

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
    }
}
