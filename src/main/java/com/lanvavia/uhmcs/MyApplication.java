package com.lanvavia.uhmcs;

import android.app.Application;
import android.content.Context;

import com.lanvavia.uhmcs.utils.AppLanguage;
import com.lanvavia.uhmcs.utils.LocaleContextUtils;
import com.lanvavia.uhmcs.utils.MyUsbDeviceHelper;

import org.litepal.LitePal;

public class MyApplication extends Application {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleContextUtils.attachBaseContext(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LitePal.initialize(this);
        AppLanguage.resolve(this);
        MyUsbDeviceHelper.getInstance().init(this);
    }
}
