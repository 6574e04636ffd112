/*
 * Holds the cashier session and app-wide settings in one private preferences file, behind a single
 * instance created eagerly. inti must run before anything is read: the plain getters return a
 * fallback ("", 0, false or null) while no preferences are loaded, whereas the setters and the
 * label size getters take a Context and load the preferences themselves through prefs(). The login
 * and shop data are parsed from JSON once, when the preferences are loaded, and then held in
 * fields; their setters update both the field and the disk, while every other value is read from
 * SharedPreferences on each call. Every write uses commit(), which blocks until the file is saved.
 */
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
    private static final String KEY_ORDER_LIST = "order_list_json";
    private static final String KEY_CATEGORY_LIST = "category_list_json";
    private static final String KEY_REGISTRATION_SHOP = "registration_shop_json";
    private static final String KEY_SCALE_PORT = "scale_port";
    /**
     * A prefix only; getGoodsOrderJson and setGoodsOrderJson append the current shop uid to it.
     */
    private static final String KEY_GOODS_ORDER = "goods_order_json_";
    private static final String KEY_VENDOR_ID = "vendor_id";
    private static final String KEY_PRODUCT_ID = "product_id";
    private static final String KEY_LABEKS_VENDOR_ID = "labeks_vendor_id";
    private static final String KEY_LABEKS_PRODUCT_ID = "labeks_product_id";
    private static final String KEY_LABEL_WIDTH = "label_width";
    private static final String KEY_LABEL_HEIGHT = "label_height";
    private static final String KEY_SHOP_LOGO_URL = "shop_logo_url";
    private static final String KEY_ECR_IP = "ecr_ip";
    private static final String KEY_ECR_PORT = "ecr_port";
    private static final String KEY_ECR_MOCK = "ecr_mock";
    private static final String KEY_YEAHPAY_MID = "yeahpay_mid";
    private static final String KEY_YEAHPAY_MOCK = "yeahpay_mock";
    private static final String KEY_YEAHPAY_TRANSPORT = "yeahpay_transport";
    private static final String KEY_YEAHPAY_USB_KEY = "yeahpay_usb_key";
    private static final String KEY_YEAHPAY_UART_PORT = "yeahpay_uart_port";

    /**
     * Built when the class loads, with no Context, so sp starts null.
     */
    private static final UserUtils INSTANCE = new UserUtils();

    private final Gson gson = new Gson();
    /**
     * Null until inti runs; replaced only when inti is given a different preferences object.
     */
    private SharedPreferences sp;
    /**
     * Null when nothing is stored, because Gson returns null for null JSON input.
     */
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
        // The same preferences object means they are already loaded, so repeated calls neither
        // re-read anything nor overwrite changes held in memory.
        if (prefs == sp) {
            return;
        }
        sp = prefs;
        // A different preferences object, such as after a new application starts, reloads both
        // beans from that file and discards the ones in memory; malformed JSON makes Gson throw
        // here.
        loginBase = gson.fromJson(sp.getString(KEY_LOGIN, null), LoginBase.class);
        shopDataBean = gson.fromJson(sp.getString(KEY_SHOP_DATA, null), ShopDataBean.class);
    }

    private SharedPreferences prefs(Context context) {
        // With a null context nothing is loaded and the current sp is returned, which is still
        // null if inti never ran, so the caller's edit() would then throw.
        if (context != null) {
            inti(context);
        }
        return sp;
    }

    public String getLanguage() {
        return sp == null ? "" : sp.getString(KEY_LANGUAGE, "");
    }

    public void setLanguage(Context context, String language) {
        // Also sets the saved flag, which makes every later commitAutoLanguage call return false
        // without writing.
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
        // prefs is called first so that the checks below read loaded preferences. Example: no
        // saved flag, stored "en", automatic "th" writes "th" and returns true; a second call with
        // "th" returns false.
        SharedPreferences prefs = prefs(context);
        if (hasSavedLanguage() || TextUtils.equals(getLanguage(), language)) {
            return false;
        }
        // Leaves the saved flag unset, so a later automatic choice can still replace this one; a
        // failed commit also returns false.
        return prefs.edit().putString(KEY_LANGUAGE, language).commit();
    }

    public LoginBase getLoginBase() {
        return loginBase;
    }

    public void setLoginBase(Context context, LoginBase loginBase) {
        SharedPreferences prefs = prefs(context);
        // The field changes before the write, so it holds the new value even when the commit
        // fails.
        this.loginBase = loginBase;
        prefs.edit().putString(KEY_LOGIN, gson.toJson(loginBase)).commit();
    }

    /** The same instance on every call, so changes to it can be saved with setShopDataBean. */
    public ShopDataBean getShopDataBean() {
        return shopDataBean;
    }

    public void setShopDataBean(Context context, ShopDataBean shopDataBean) {
        SharedPreferences prefs = prefs(context);
        this.shopDataBean = shopDataBean;
        prefs.edit().putString(KEY_SHOP_DATA, gson.toJson(shopDataBean)).commit();
    }

    public boolean isPosOpsGuideSeen() {
        return sp != null && sp.getBoolean(KEY_POS_OPS_GUIDE_SEEN, false);
    }

    public void setPosOpsGuideSeen(Context context) {
        prefs(context).edit().putBoolean(KEY_POS_OPS_GUIDE_SEEN, true).commit();
    }

    /** A stored token and at least one shop. */
    public boolean hasUsableCashierSession() {
        // Any missing link in the chain gives false; for example, a valid token with an empty shop
        // list is not a usable session.
        return loginBase != null && loginBase.getData() != null && loginBase.getData().getUserinfo() != null
                && !TextUtils.isEmpty(loginBase.getData().getUserinfo().getToken())
                && shopDataBean != null && shopDataBean.getData() != null && !shopDataBean.getData().isEmpty();
    }

    public void clearCashierSession(Context context) {
        SharedPreferences prefs = prefs(context);
        // Only the login and the shop data go; language, device ids, goods orders and terminal
        // settings stay stored.
        loginBase = null;
        shopDataBean = null;
        prefs.edit().remove(KEY_LOGIN).remove(KEY_SHOP_DATA).commit();
    }

    /** The current (first) shop's id, or "" without shop data. */
    public String getCurrentShopUid() {
        if (shopDataBean == null || shopDataBean.getData() == null || shopDataBean.getData().isEmpty()) {
            return "";
        }
        // Always the first shop in the list; a null uid there is returned as "".
        String uid = shopDataBean.getData().get(0).getShopuid();
        return uid == null ? "" : uid;
    }

    /** The shop's currency code from the login's regional settings, "" when it has none. */
    public String getCurrencyType() {
        if (loginBase == null || loginBase.getData() == null || loginBase.getData().getUserinfo() == null
                || loginBase.getData().getUserinfo().getRegional() == null
                || loginBase.getData().getUserinfo().getRegional().getCurrency() == null) {
            return "";
        }
        return loginBase.getData().getUserinfo().getRegional().getCurrency();
    }

    /** Offline orders of older versions, kept as one JSON list. */
    public String getOrderListJson() {
        // Returns "" when nothing is stored or when the preferences are not loaded yet.
        return getString(KEY_ORDER_LIST, "");
    }

    public void setOrderListJson(Context context, String json) {
        prefs(context).edit().putString(KEY_ORDER_LIST, json).commit();
    }

    public void setCategoryListBeanJson(Context context, String json) {
        prefs(context).edit().putString(KEY_CATEGORY_LIST, json).commit();
    }

    public String getCategoryListBeanJson() {
        return getString(KEY_CATEGORY_LIST, "");
    }

    /** 挂单：RegistrationShopBean 列表的 JSON */
    public String getRegistrationShopJson() {
        return getString(KEY_REGISTRATION_SHOP, "");
    }

    public void setRegistrationShopJson(Context context, String json) {
        prefs(context).edit().putString(KEY_REGISTRATION_SHOP, json).commit();
    }

    /** 商品网格的顺序：当前门店商品 id 列表的 JSON */
    public String getGoodsOrderJson() {
        // The key is per shop: uid "S1" reads "goods_order_json_S1", and with no shop data the key
        // is the bare prefix, shared by every shop-less state.
        return getString(KEY_GOODS_ORDER + getCurrentShopUid(), "");
    }

    public void setGoodsOrderJson(Context context, String json) {
        // prefs(context) is evaluated before getCurrentShopUid, so a first call loads the shop
        // data before the key is built.
        prefs(context).edit().putString(KEY_GOODS_ORDER + getCurrentShopUid(), json).commit();
    }

    /** 电子秤串口路径 */
    public String getScalePort() {
        return getString(KEY_SCALE_PORT, "");
    }

    public void setScalePort(Context context, String port) {
        prefs(context).edit().putString(KEY_SCALE_PORT, port).commit();
    }

    /** USB ids of the receipt printer. */
    public int getVENDOR_ID() {
        // 0 both when unset and before the preferences are loaded.
        return getInt(KEY_VENDOR_ID, 0);
    }

    public void setVENDOR_ID(Context context, int vendorId) {
        prefs(context).edit().putInt(KEY_VENDOR_ID, vendorId).commit();
    }

    public int getPRODUCT_ID() {
        return getInt(KEY_PRODUCT_ID, 0);
    }

    public void setPRODUCT_ID(Context context, int productId) {
        prefs(context).edit().putInt(KEY_PRODUCT_ID, productId).commit();
    }

    /** USB ids of the label printer. */
    public int getLABEKS_VENDOR_ID() {
        return getInt(KEY_LABEKS_VENDOR_ID, 0);
    }

    public void setLABEKS_VENDOR_ID(Context context, int vendorId) {
        prefs(context).edit().putInt(KEY_LABEKS_VENDOR_ID, vendorId).commit();
    }

    public int getLABEKS_PRODUCT_ID() {
        return getInt(KEY_LABEKS_PRODUCT_ID, 0);
    }

    public void setLABEKS_PRODUCT_ID(Context context, int productId) {
        prefs(context).edit().putInt(KEY_LABEKS_PRODUCT_ID, productId).commit();
    }

    /** Label size in mm; 0 when unset, and the callers use their defaults. */
    public int getLabelWidth(Context context) {
        // Unlike the other getters this loads the preferences through the context first, so it
        // works before any other inti call; there is no setter for these sizes in this class.
        return prefs(context).getInt(KEY_LABEL_WIDTH, 0);
    }

    public int getLabelHeight(Context context) {
        return prefs(context).getInt(KEY_LABEL_HEIGHT, 0);
    }

    public String getShopLogoUrl() {
        return getString(KEY_SHOP_LOGO_URL, "");
    }

    public void setShopLogoUrl(Context context, String url) {
        prefs(context).edit().putString(KEY_SHOP_LOGO_URL, url).commit();
    }

    /** NETS terminal (ECR) link. */
    public String getEcrIp() {
        return getString(KEY_ECR_IP, "");
    }

    public int getEcrPort() {
        return getInt(KEY_ECR_PORT, 0);
    }

    public boolean isEcrMockMode() {
        // Off by default, including before the preferences are loaded.
        return sp != null && sp.getBoolean(KEY_ECR_MOCK, false);
    }

    /** Saved from the NETS panel of the POS terminal settings. */
    public void setEcrConfig(Context context, String ip, int port, boolean mock) {
        // All three values go into a single commit, so they are saved together.
        prefs(context).edit().putString(KEY_ECR_IP, ip).putInt(KEY_ECR_PORT, port).putBoolean(KEY_ECR_MOCK, mock).commit();
    }

    /** YeahPay terminal: merchant id, mock mode, transport ("usb", "uart" or automatic), USB "vid:pid", UART path. */
    public String getYeahPayMid() {
        return getString(KEY_YEAHPAY_MID, "");
    }

    public boolean isYeahPayMockMode() {
        return sp != null && sp.getBoolean(KEY_YEAHPAY_MOCK, false);
    }

    public String getYeahPayTransportMode() {
        return getString(KEY_YEAHPAY_TRANSPORT, "");
    }

    public String getYeahPayUsbDeviceKey() {
        return getString(KEY_YEAHPAY_USB_KEY, "");
    }

    public String getYeahPayUartPort() {
        return getString(KEY_YEAHPAY_UART_PORT, "");
    }

    /** Saved from the YeahPay panel of the POS terminal settings. */
    public void setYeahPayConfig(Context context, String mid, boolean mock, String transport, String usbKey) {
        // Leaves the UART port alone; setYeahPayUartPort stores that separately.
        prefs(context).edit().putString(KEY_YEAHPAY_MID, mid).putBoolean(KEY_YEAHPAY_MOCK, mock)
                .putString(KEY_YEAHPAY_TRANSPORT, transport).putString(KEY_YEAHPAY_USB_KEY, usbKey).commit();
    }

    public void setYeahPayUartPort(Context context, String port) {
        prefs(context).edit().putString(KEY_YEAHPAY_UART_PORT, port).commit();
    }

    private String getString(String key, String fallback) {
        // Every plain getter goes through this or getInt, which return the fallback while no
        // preferences are loaded.
        return sp == null ? fallback : sp.getString(key, fallback);
    }

    private int getInt(String key, int fallback) {
        return sp == null ? fallback : sp.getInt(key, fallback);
    }
}
