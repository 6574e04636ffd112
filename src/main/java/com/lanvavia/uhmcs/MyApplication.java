/*
 * Sets up process-wide services once at startup and links the offline order queue to backend
 * reachability. The locale wrapper is applied in attachBaseContext, before onCreate, so every
 * later context uses the chosen language. In onCreate LitePal is initialized before the language,
 * USB and queue helpers, and the static resync listener is registered last, once per process.
 */
package com.lanvavia.uhmcs;

import android.app.Application;
import android.content.Context;

import com.lanvavia.uhmcs.utils.AppLanguage;
import com.lanvavia.uhmcs.http.BackendReachability;
import com.lanvavia.uhmcs.utils.LocaleContextUtils;
import com.lanvavia.uhmcs.utils.MyUsbDeviceHelper;
import com.lanvavia.uhmcs.utils.OfflineOrderQueue;

import org.litepal.LitePal;

public class MyApplication extends Application {

    /** 离线订单队列：后端恢复可达时立即续传。 */
    private static final BackendReachability.Listener RESYNC_ON_BACKEND = reachable -> {
        if (reachable) {
            OfflineOrderQueue.getInstance().requestSync("backend-restored");
        }
    };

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
        OfflineOrderQueue.getInstance().init(this);
        BackendReachability.getInstance().addListener(RESYNC_ON_BACKEND);
    }
}
