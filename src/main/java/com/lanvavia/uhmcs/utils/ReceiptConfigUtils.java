/*
 * Keeps the receipt print settings in a private SharedPreferences file and serves them through one
 * shared instance. Every getter reads a whole Snapshot through cur(), and every setter changes one
 * field through edit(), so both always agree on where a value lives: the preview copy when one is
 * set, otherwise the disk. The order the code supports is setPreview with a Snapshot (for instance
 * from captureEditing), setters that then change only that copy, and finally commitPreview to save
 * it or clearPreview to drop it. The getters and setters are not synchronized themselves, but they
 * reach the preview only through the synchronized cur() and edit().
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.ShopDataBean;

import java.util.function.Consumer;

/**
 * 小票设置，保存在 "receipt_config" 偏好文件中。
 * 预览期间（{@link #setPreview}）所有 getter/setter 只读写预览副本，{@link #commitPreview} 才写盘，
 * {@link #clearPreview} 丢弃预览即回滚。
 */
public class ReceiptConfigUtils {

    /**
     * Name of the preferences file; renaming it leaves every stored setting behind in the old
     * file.
     */
    private static final String PREFS = "receipt_config";
    private static final String KEY_RECEIPT_LANGUAGE = "receipt_language";
    /** The receipt follows the app language. */
    private static final String FOLLOW = "follow";

    /**
     * Replaced by getInstance whenever the preferences it holds are not the same object as those
     * of the current application.
     */
    private static ReceiptConfigUtils instance;

    private final SharedPreferences sp;
    /** 预览中的设置；null 表示直接读写磁盘。 */
    private Snapshot preview;

    /** 一份完整的小票设置。 */
    public static class Snapshot implements Cloneable {
        /**
         * Each field maps to exactly one key in both captureDisk and write; a new field needs both
         * updated, or its value will not survive a save and reload.
         */
        public int paperType;
        public String receiptLanguage;
        public int fontSize;
        public int shopNameSize;
        /** 1 = 小切纸留白，0 = 大。 */
        public int cutMargin;
        /** 1 = 小号信息文字，0 = 大。 */
        public int infoTextSize;
        /**
         * Stored as given; getLogoScalePercent raises anything below 40 to 40 on read, so a stored
         * 30 prints as 40 while the snapshot still holds 30.
         */
        public int logoScalePercent;
        public boolean autoPrintOnCheckout;
        public boolean showTopLogo;
        public boolean showShopName;
        public String customShopName;
        public boolean showPhone;
        public boolean showMember;
        public boolean showCashier;
        public boolean showGst;
        public boolean showTotalDue;
        public boolean showAmountPaid;
        public boolean showBarcode;
        public boolean showQrcode;
        public boolean showBottomText;
        public boolean showBottomLogo;

        /**
         * Object.clone copies field by field; every field is a primitive or an immutable String,
         * so changing the copy never changes the source.
         */
        public Snapshot copy() {
            try {
                return (Snapshot) clone();
            } catch (CloneNotSupportedException e) {
                // Snapshot implements Cloneable, so clone() cannot throw here; the AssertionError
                // only marks that unreachable branch.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Private, so getInstance is the only way to create one.
     */
    private ReceiptConfigUtils(Context context) {
        sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Bound to the application's own preferences: a new Application (one per test in a test process) gets a new one. */
    public static synchronized ReceiptConfigUtils getInstance(Context context) {
        // getApplicationContext() can return null early in startup, so the given context serves
        // instead.
        Context app = context.getApplicationContext();
        // Android returns the same SharedPreferences object for the same file name within one
        // context, so an identity check is enough to tell whether the instance still belongs to
        // the current application.
        if (instance == null || instance.sp != (app != null ? app : context).getSharedPreferences(PREFS, Context.MODE_PRIVATE)) {
            instance = new ReceiptConfigUtils(app != null ? app : context);
        }
        return instance;
    }

    /** 接口返回的店名；没有店铺数据时用默认店名。 */
    public static String apiShopName(Context context) {
        // The shop comes from ShopReceiptUtils; a name that is null or empty falls through to the
        // default below, and a present name is trimmed.
        ShopDataBean.ShopData shop = ShopReceiptUtils.getCurrentShop();
        if (shop != null && !TextUtils.isEmpty(shop.getShop_name())) {
            return shop.getShop_name().trim();
        }
        // The default is read through the context returned by LocaleContextUtils.wrapForReceipt
        // rather than the plain context.
        return LocaleContextUtils.wrapForReceipt(context).getString(R.string.receipt_default_shop_name);
    }

    // ---------------------------------------------------------------- 预览
    public synchronized Snapshot captureDisk() {
        // Reads only the disk and ignores any preview. The defaults here are what a fresh install
        // gets: paper type 1, font size 1, shop name size 2, cut margin and info text 0, logo
        // scale 60, language "follow", empty custom name, bottom logo off and every other switch
        // on.
        Snapshot s = new Snapshot();
        s.paperType = sp.getInt("paper_type", 1);
        s.receiptLanguage = sp.getString(KEY_RECEIPT_LANGUAGE, FOLLOW);
        s.fontSize = sp.getInt("font_size", 1);
        s.shopNameSize = sp.getInt("shop_name_size", 2);
        s.cutMargin = sp.getInt("cut_margin", 0);
        s.infoTextSize = sp.getInt("info_text_size", 0);
        s.logoScalePercent = sp.getInt("logo_scale_percent", 60);
        s.autoPrintOnCheckout = sp.getBoolean("auto_print_checkout", true);
        s.showTopLogo = sp.getBoolean("show_top_logo", true);
        s.showShopName = sp.getBoolean("show_shop_name", true);
        s.customShopName = sp.getString("custom_shop_name", "");
        s.showPhone = sp.getBoolean("show_phone", true);
        s.showMember = sp.getBoolean("show_member", true);
        s.showCashier = sp.getBoolean("show_cashier", true);
        s.showGst = sp.getBoolean("show_gst", true);
        s.showTotalDue = sp.getBoolean("show_total_due", true);
        s.showAmountPaid = sp.getBoolean("show_amount_paid", true);
        s.showBarcode = sp.getBoolean("show_barcode", true);
        s.showQrcode = sp.getBoolean("show_qrcode", true);
        s.showBottomText = sp.getBoolean("show_bottom_text", true);
        s.showBottomLogo = sp.getBoolean("show_bottom_logo", false);
        return s;
    }

    /** 正在编辑的设置：预览中为预览副本，否则为磁盘值。 */
    public synchronized Snapshot captureEditing() {
        // A copy of the preview, so the caller can change it without altering the live preview;
        // captureDisk already returns a fresh object.
        return preview != null ? preview.copy() : captureDisk();
    }

    public synchronized void setPreview(Snapshot snapshot) {
        // Keeps the given object itself rather than a copy, so later changes to it by the caller
        // show up at once in every getter; passing null ends the preview just as clearPreview
        // does.
        preview = snapshot;
    }

    public synchronized boolean isPreviewing() {
        return preview != null;
    }

    public synchronized void clearPreview() {
        // Nothing is written, so getters fall back to the disk values at once and every setter
        // change made during the preview is lost.
        preview = null;
    }

    /** 把预览写盘；成功后结束预览。 */
    public synchronized boolean commitPreview() {
        if (preview == null) {
            return false;
        }
        // commit() writes synchronously and reports failure; on failure the preview is kept, so
        // the caller can try again or drop it with clearPreview.
        if (!write(preview, sp.edit()).commit()) {
            return false;
        }
        preview = null;
        return true;
    }

    private static SharedPreferences.Editor write(Snapshot s, SharedPreferences.Editor e) {
        // Writes every field at once; a null language is stored as "follow" and a null custom name
        // as "".
        return e.putInt("paper_type", s.paperType)
                .putString(KEY_RECEIPT_LANGUAGE, s.receiptLanguage == null ? FOLLOW : s.receiptLanguage)
                .putInt("font_size", s.fontSize)
                .putInt("shop_name_size", s.shopNameSize)
                .putInt("cut_margin", s.cutMargin)
                .putInt("info_text_size", s.infoTextSize)
                .putInt("logo_scale_percent", s.logoScalePercent)
                .putBoolean("auto_print_checkout", s.autoPrintOnCheckout)
                .putBoolean("show_top_logo", s.showTopLogo)
                .putBoolean("show_shop_name", s.showShopName)
                .putString("custom_shop_name", s.customShopName == null ? "" : s.customShopName)
                .putBoolean("show_phone", s.showPhone)
                .putBoolean("show_member", s.showMember)
                .putBoolean("show_cashier", s.showCashier)
                .putBoolean("show_gst", s.showGst)
                .putBoolean("show_total_due", s.showTotalDue)
                .putBoolean("show_amount_paid", s.showAmountPaid)
                .putBoolean("show_barcode", s.showBarcode)
                .putBoolean("show_qrcode", s.showQrcode)
                .putBoolean("show_bottom_text", s.showBottomText)
                .putBoolean("show_bottom_logo", s.showBottomLogo);
    }

    /** 当前生效的设置（预览优先）。 */
    private synchronized Snapshot cur() {
        // Returns the live preview object rather than a copy, so getters see setter changes
        // immediately. Without a preview every call reads all the keys into a new Snapshot, even
        // when the caller wants only one value.
        return preview != null ? preview : captureDisk();
    }

    /** 修改一项：预览中只改预览，否则改完即写盘。 */
    private synchronized void edit(Consumer<Snapshot> change) {
        if (preview != null) {
            // During a preview only the preview object changes; nothing reaches the disk until
            // commitPreview.
            change.accept(preview);
            return;
        }
        // Outside a preview this is a read, change and write of the whole snapshot, so after the
        // first setter call every key exists on disk, holding its default if it was never set.
        Snapshot s = captureDisk();
        change.accept(s);
        // apply() saves in the background; SharedPreferences updates its in-memory values before
        // returning, so the next captureDisk already sees the change.
        write(s, sp.edit()).apply();
    }

    // ---------------------------------------------------------------- getter
    public int getPaperType() { return cur().paperType; }

    public int getFontSize() { return cur().fontSize; }

    public int getShopNameSize() { return cur().shopNameSize; }

    /**
     * Only the value 1 counts as small; 0 and any other number, such as 2, read as large.
     */
    public boolean isSmallCutMargin() { return cur().cutMargin == 1; }

    public boolean isSmallInfoText() { return cur().infoTextSize == 1; }

    /** "follow", or one of "zh", "zh-HK", "en", "es", "th". */
    public String getReceiptLanguage() {
        return cur().receiptLanguage;
    }

    /** The language code to print in: the app language when the setting follows it. */
    public String resolveReceiptLanguageCode(Context context) {
        String language = getReceiptLanguage();
        // A null language is handled like "follow", which can happen during a preview after
        // setReceiptLanguage(null), since only write turns null into "follow".
        if (language == null || FOLLOW.equals(language)) {
            // UserUtils returns "" when its preferences are not loaded or no app language is
            // stored. Example: "follow" with app language "th" gives "th"; a setting of "en" gives
            // "en".
            return UserUtils.getInstance().getLanguage();
        }
        return language;
    }

    public int getLogoScalePercent() { return Math.max(40, cur().logoScalePercent); }

    public boolean autoPrintOnCheckout() { return cur().autoPrintOnCheckout; }

    public boolean showTopLogo() { return cur().showTopLogo; }

    public boolean showShopName() { return cur().showShopName; }

    public String getCustomShopName() {
        // Normalises null to "", since a preview Snapshot may carry a null name that was never
        // written.
        String name = cur().customShopName;
        return name == null ? "" : name;
    }

    public boolean showPhone() { return cur().showPhone; }

    public boolean showMember() { return cur().showMember; }

    public boolean showCashier() { return cur().showCashier; }

    public boolean showGst() { return cur().showGst; }

    public boolean showTotalDue() { return cur().showTotalDue; }

    public boolean showAmountPaid() { return cur().showAmountPaid; }

    public boolean showBarcode() { return cur().showBarcode; }

    public boolean showQrcode() { return cur().showQrcode; }

    public boolean showBottomText() { return cur().showBottomText; }

    public boolean showBottomLogo() { return cur().showBottomLogo; }

    // ---------------------------------------------------------------- setter
    public void setPaperType(int v) { edit(s -> s.paperType = v); }

    public void setFontSize(int v) { edit(s -> s.fontSize = v); }

    public void setShopNameSize(int v) { edit(s -> s.shopNameSize = v); }

    public void setCutMargin(int v) { edit(s -> s.cutMargin = v); }

    public void setInfoTextSize(int v) { edit(s -> s.infoTextSize = v); }

    public void setReceiptLanguage(String v) { edit(s -> s.receiptLanguage = v); }

    public void setLogoScalePercent(int v) { edit(s -> s.logoScalePercent = v); }

    public void setAutoPrintOnCheckout(boolean v) { edit(s -> s.autoPrintOnCheckout = v); }

    public void setShowTopLogo(boolean v) { edit(s -> s.showTopLogo = v); }

    public void setShowShopName(boolean v) { edit(s -> s.showShopName = v); }

    /**
     * Null is turned into "" here, so even a preview never holds a null name from this setter.
     */
    public void setCustomShopName(String v) { edit(s -> s.customShopName = v == null ? "" : v); }

    public void setShowPhone(boolean v) { edit(s -> s.showPhone = v); }

    public void setShowMember(boolean v) { edit(s -> s.showMember = v); }

    public void setShowCashier(boolean v) { edit(s -> s.showCashier = v); }

    public void setShowGst(boolean v) { edit(s -> s.showGst = v); }

    public void setShowTotalDue(boolean v) { edit(s -> s.showTotalDue = v); }

    public void setShowAmountPaid(boolean v) { edit(s -> s.showAmountPaid = v); }

    public void setShowBarcode(boolean v) { edit(s -> s.showBarcode = v); }

    public void setShowQrcode(boolean v) { edit(s -> s.showQrcode = v); }

    public void setShowBottomText(boolean v) { edit(s -> s.showBottomText = v); }

    public void setShowBottomLogo(boolean v) { edit(s -> s.showBottomLogo = v); }
}
