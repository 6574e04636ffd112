package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lanvavia.uhmcs.bean.LoginBase;
import com.lanvavia.uhmcs.bean.ShopDataBean;

/**
 * 收银员会话与应用设置，保存在 "user_info" 偏好文件中。
 */
public class UserUtils {

    private static final String PREFS = "user_info";
    private static final String KEY_LANGUAGE = "language";
    /** Set only by the user's own choice; the automatic language never sets it. */
    private static final String KEY_LANGUAGE_SAVED = "language_saved";
    private static final String KEY_LOGIN = "login_base";
    private static final String KEY_SHOP_DATA = "shop_data";
    private static final String KEY_POS_OPS_GUIDE_SEEN = "pos_ops_guide_seen";

    private static final UserUtils INSTANCE = new UserUtils();

    private final Gson gson = new Gson();
    private SharedPreferences sp;
    private LoginBase loginBase;
    private ShopDataBean shopDataBean;

    private UserUtils() {
    }

    public static UserUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Loads the preferences; in Application.attachBaseContext the application context is still
     * null, so the given context serves.
     */
    public synchronized void inti(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = (app != null ? app : context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs == sp) {
            return;
        }
        sp = prefs;
        loginBase = gson.fromJson(sp.getString(KEY_LOGIN, null), LoginBase.class);
        shopDataBean = gson.fromJson(sp.getString(KEY_SHOP_DATA, null), ShopDataBean.class);
    }

    private SharedPreferences prefs(Context context) {
        if (context != null) {
            inti(context);
        }
        return sp;
    }

    public String getLanguage() {
        return sp == null ? "" : sp.getString(KEY_LANGUAGE, "");
    }

    public void setLanguage(Context context, String language) {
        prefs(context).edit().putString(KEY_LANGUAGE, language).putBoolean(KEY_LANGUAGE_SAVED, true).commit();
    }

    public boolean hasSavedLanguage() {
        return sp != null && sp.getBoolean(KEY_LANGUAGE_SAVED, false);
    }

    /**
     * Stores an automatically chosen language unless the user has chosen one.
     *
     * @return true only when the stored language changed
     */
    public boolean commitAutoLanguage(Context context, String language) {
        SharedPreferences prefs = prefs(context);
        if (hasSavedLanguage() || TextUtils.equals(getLanguage(), language)) {
            return false;
        }
        return prefs.edit().putString(KEY_LANGUAGE, language).commit();
    }

    public LoginBase getLoginBase() {
        return loginBase;
    }

    public void setLoginBase(Context context, LoginBase loginBase) {
        this.loginBase = loginBase;
        prefs(context).edit().putString(KEY_LOGIN, gson.toJson(loginBase)).commit();
    }

    /** The same instance on every call, so changes to it can be saved with setShopDataBean. */
    public ShopDataBean getShopDataBean() {
        return shopDataBean;
    }

    public void setShopDataBean(Context context, ShopDataBean shopDataBean) {
        this.shopDataBean = shopDataBean;
        prefs(context).edit().putString(KEY_SHOP_DATA, gson.toJson(shopDataBean)).commit();
    }

    public boolean isPosOpsGuideSeen() {
        return sp != null && sp.getBoolean(KEY_POS_OPS_GUIDE_SEEN, false);
    }

    public void setPosOpsGuideSeen(Context context) {
        prefs(context).edit().putBoolean(KEY_POS_OPS_GUIDE_SEEN, true).commit();
    }

    /** A stored token and at least one shop. */
    public boolean hasUsableCashierSession() {
        return loginBase != null && loginBase.getData() != null && loginBase.getData().getUserinfo() != null
                && !TextUtils.isEmpty(loginBase.getData().getUserinfo().getToken())
                && shopDataBean != null && shopDataBean.getData() != null && !shopDataBean.getData().isEmpty();
    }

    public void clearCashierSession(Context context) {
        loginBase = null;
        shopDataBean = null;
        prefs(context).edit().remove(KEY_LOGIN).remove(KEY_SHOP_DATA).commit();
    }
}
