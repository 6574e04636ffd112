/*
 * Maps a pay-type key to a colour set, an icon and receipt label text, and restyles a TextView
 * button to match. applyButtonStyle is the main entry point. It routes voucher types to a
 * VoucherMethodDrawable background and member types to a gradient style. Every other type gets a
 * rounded GradientDrawable coloured from styleFor, and applyPayIcons then adds the start icon and
 * the selected check mark. Keys are trimmed and lowercased before lookup, and keys starting with
 * "nets" or "yeahpay" are folded together for icons and sizing. All sizes are dp values multiplied
 * by the density from the view's resources.
 */
package com.lanvavia.uhmcs.utils;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.display.RetailDisplayStrings;
import com.lanvavia.uhmcs.view.VoucherMethodDrawable;

import java.util.Locale;

/**
 * 各支付方式配色规范<br>
 * 横向分段：选中态实心品牌色；未选态浅底 + 品牌色描边。
 */
public final class PayBrandUtils {

    private PayBrandUtils() {
    }

    /**
     * Five-colour set for one pay type. applyButtonStyle uses the idle background, text and stroke
     * when unselected and the selected pair otherwise, so borderColor has no effect on a selected
     * button. The constructor is package-private, so callers get instances from style or styleFor,
     * which build a new object on every call.
     */
    public static final class BrandStyle {
        /** 未选中背景 */
        public final int idleBg;
        /** 未选中文字 */
        public final int idleText;
        /** 未选中描边 */
        public final int borderColor;
        /** 选中背景（实心品牌色） */
        public final int selectedBg;
        /** 选中文字 */
        public final int selectedText;

        BrandStyle(int idleBg, int idleText, int borderColor, int selectedBg, int selectedText) {
            this.idleBg = idleBg;
            this.idleText = idleText;
            this.borderColor = borderColor;
            this.selectedBg = selectedBg;
            this.selectedText = selectedText;
        }
    }

    /**
     * Prefers the label over payType and falls back to "default" when both are empty, then trims
     * and lowercases. Any key starting with "nets" collapses to "nets", so on this path the
     * netscc, netsqr and netsp cases of style are never reached. For example, " NETSqr " becomes
     * "netsqr" and then "nets".
     */
    public static BrandStyle styleFor(String payType, String payTypeLabel) {
        String t = TextUtils.isEmpty(payTypeLabel) ? payType : payTypeLabel;
        if (TextUtils.isEmpty(t)) {
            t = "default";
        }
        t = t.trim().toLowerCase(Locale.ROOT);
        if (t.startsWith("nets")) {
            t = "nets";
        }
        return style(t);
    }

    /**
     * Exact, case-sensitive match on an already normalised key, so mixed-case input falls to the
     * default branch. type must not be null, because a switch on a null String throws
     * NullPointerException; styleFor always passes a non-null key. Keys such as wechat_scan have
     * an icon but no case here, so they get the default colours.
     */
    public static BrandStyle style(String type) {
        switch (type) {
            case "wechat":
                return new BrandStyle(0xFFE8F8EF, 0xFF059669, 0xFF09BB07, 0xFF09BB07, 0xFFFFFFFF);
            case "alipay":
            case "alipay_hk":
                return new BrandStyle(0xFFE8F1FF, 0xFF0958D9, 0xFF1677FF, 0xFF1677FF, 0xFFFFFFFF);
            case "cash":
                return new BrandStyle(0xFFF1F5F9, 0xFF334155, 0xFF94A3B8, 0xFF475569, 0xFFFFFFFF);
            case "netscc":
                return new BrandStyle(0xFFFEE8EC, 0xFFC41230, 0xFFED1B2E, 0xFFED1B2E, 0xFFFFFFFF);
            case "netsqr":
                return new BrandStyle(0xFFFEE8EC, 0xFFC41230, 0xFFED1B2E, 0xFFED1B2E, 0xFFFFFFFF);
            case "netsp":
                return new BrandStyle(0xFFFEE8EC, 0xFFC41230, 0xFFED1B2E, 0xFFED1B2E, 0xFFFFFFFF);
            case "nets":
            case "nets_pos":
            case "nets_online":
                return new BrandStyle(0xFFFEE8EC, 0xFFC41230, 0xFFED1B2E, 0xFFED1B2E, 0xFFFFFFFF);
            case "octopus":
                return new BrandStyle(0xFFFFF0E5, 0xFFD65E0A, 0xFFF47B20, 0xFFF47B20, 0xFFFFFFFF);
            case "tng":
                return new BrandStyle(0xFFE0ECFF, 0xFF004999, 0xFF0066CC, 0xFF0066CC, 0xFFFFFFFF);
            case "grabpay":
                return new BrandStyle(0xFFE8F8EF, 0xFF008A3E, 0xFF00B14F, 0xFF00B14F, 0xFFFFFFFF);
            case "paynow":
                return new BrandStyle(0xFFF3E8FF, 0xFF6B21A8, 0xFF7B2D8E, 0xFF7B2D8E, 0xFFFFFFFF);
            case "payme":
                return new BrandStyle(0xFFFEE8EC, 0xFFA8000D, 0xFFDB0011, 0xFFDB0011, 0xFFFFFFFF);
            case "applepay":
                return new BrandStyle(0xFFF1F5F9, 0xFF1F2937, 0xFF2D2D2D, 0xFF2D2D2D, 0xFFFFFFFF);
            case "duitnow":
                return new BrandStyle(0xFFFEE8EC, 0xFFB81218, 0xFFE8232A, 0xFFE8232A, 0xFFFFFFFF);
            case "stripe":
                return new BrandStyle(0xFFEEEDFF, 0xFF4F46E5, 0xFF635BFF, 0xFF635BFF, 0xFFFFFFFF);
            case "stripe_in_store_checkout":
                return new BrandStyle(0xFFEEF2FF, 0xFF4338CA, 0xFF6366F1, 0xFF4F46E5, 0xFFFFFFFF);
            case "googlepay":
                return new BrandStyle(0xFFE8F1FF, 0xFF1A73E8, 0xFF4285F4, 0xFF4285F4, 0xFFFFFFFF);
            case "yeahpay":
            case "yeahpay_cloud":
            case "yeahpay_online":
            case "yeahpay_pos":
            case "yeahpay_cloud_qr":
                return new BrandStyle(0xFFEEF4FF, 0xFF1B2B6B, 0xFF2F6BFF, 0xFF2F6BFF, 0xFFFFFFFF);
            case "promptpay":
                return new BrandStyle(0xFFE0ECFF, 0xFF0B2D5C, 0xFF1E4A8C, 0xFF1E4A8C, 0xFFFFFFFF);
            case "fps":
                return new BrandStyle(0xFFE8F8EF, 0xFF007A40, 0xFF00A758, 0xFF00A758, 0xFFFFFFFF);
            case "tabby":
                return new BrandStyle(0xFFE2E8F0, 0xFF1A2332, 0xFF3BFFC6, 0xFF1A2332, 0xFF3BFFC6);
            case "truemoney":
                return new BrandStyle(0xFFFFF0E5, 0xFFE06800, 0xFFFF8300, 0xFFFF8300, 0xFFFFFFFF);
            case "mall_voucher":
                return new BrandStyle(0xFFFFFFFF, 0xFF111827, 0xFFE11D48, 0xFFE11D48, 0xFF111827);
            case "cdc_voucher":
                return new BrandStyle(0xFFFFFFFF, 0xFF111827, 0xFF0D9488, 0xFF0D9488, 0xFF111827);
            // These keys have colours here, but applyButtonStyle sends keys accepted by
            // isMemberPayType to applyMemberVipStyle instead, unless isVoucherPayType claims them
            // first.
            case "wallet":
            case "member":
                return new BrandStyle(0xFFFFFBEB, 0xFF92400E, 0xFFF59E0B, 0xFFD97706, 0xFFFFFFFF);
            default:
                return new BrandStyle(0xFFEFF6FF, 0xFF3B82F6, 0xFF3B82F6, 0xFF3B82F6, 0xFFFFFFFF);
        }
    }

    public static boolean isVoucherPayType(String payType) {
        return CheckoutPaymentSupport.isVoucherPayType(payType);
    }

    /**
     * Trims and lowercases, so " Wallet " matches. Only wallet and member are accepted, and null
     * or empty input returns false.
     */
    public static boolean isMemberPayType(String payType) {
        if (TextUtils.isEmpty(payType)) return false;
        String key = payType.trim().toLowerCase(Locale.ROOT);
        return "wallet".equals(key) || "member".equals(key);
    }

    /**
     * 支付方式对应的 PNG 图标资源；未知类型返回 0。
     * 图请放在 drawable，命名见各分支 {@code ic_pay_*}。
     */
    public static int iconResFor(String payType) {
        // Null or empty keys return 0, the same no-icon value as unknown keys, and
        // loadSizedPayIcon turns 0 into no drawable.
        if (TextUtils.isEmpty(payType)) {
            return 0;
        }
        String t = payType.trim().toLowerCase(Locale.ROOT);
        // The prefix tests run before the switch, so every nets- or yeahpay-prefixed variant,
        // including unlisted ones, gets the same family icon.
        if (t.startsWith("nets")) {
            return R.drawable.ic_pay_nets;
        }
        if (t.startsWith("yeahpay")) {
            return R.drawable.ic_pay_yeahpay;
        }
        switch (t) {
            case "wechat":
            case "wechat_scan":
            case "wechat_jsapi":
                return R.drawable.ic_pay_wechatpay;
            case "alipay":
            case "alipay_hk":
                return R.drawable.ic_pay_alipay;
            case "samsungpay":
                return R.drawable.ic_pay_samsungpay;
            case "applepay":
                return R.drawable.ic_pay_applepay;
            case "grabpay":
                return R.drawable.ic_pay_grabpay;
            case "octopus":
                return R.drawable.ic_pay_octopus;
            case "truemoney":
                return R.drawable.ic_pay_truemoney;
            case "paynow":
                return R.drawable.ic_pay_paynow;
            case "fps":
                return R.drawable.ic_pay_fps;
            case "payme":
                return R.drawable.ic_pay_payme;
            case "duitnow":
                return R.drawable.ic_pay_duitnow;
            case "wallet":
            case "member":
                return R.drawable.ic_pay_wallet_vip;
            case "stripe":
                return R.drawable.ic_pay_stripe;
            case "stripe_in_store_checkout":
                return R.drawable.ic_pay_other_wallets;
            case "cash":
                return R.drawable.ic_pay_cash;
            case "googlepay":
                return R.drawable.ic_pay_googlepay;
            case "promptpay":
                return R.drawable.ic_pay_promptpay;
            case "tng":
                return R.drawable.ic_pay_tng;
            case "mall_voucher":
                return R.drawable.ic_pay_mall_voucher;
            case "cdc_voucher":
                return R.drawable.ic_pay_cdc_voucher;
            case "tabby":
                return R.drawable.ic_pay_tabby;
            default:
                return 0;
        }
    }

    /**
     * The voucher test runs before the member test, so a key accepted by both is drawn as a
     * voucher tile. A null tv is ignored.
     */
    public static void applyButtonStyle(TextView tv, String payType, boolean selected) {
        if (tv == null) {
            return;
        }
        if (isVoucherPayType(payType)) {
            applyVoucherMethodStyle(tv, payType, selected);
            return;
        }
        // applyMemberVipStyle sets no compound drawables, so the wallet icon and check mark are
        // added here afterwards.
        if (isMemberPayType(payType)) {
            applyMemberVipStyle(tv, selected);
            applyPayIcons(tv, payType, selected);
            return;
        }
        // payType is also passed as the label, so styleFor normalises it and collapses nets
        // variants.
        BrandStyle st = styleFor(payType, payType);
        float dp = tv.getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(12 * dp);
        if (selected) {
            bg.setColor(st.selectedBg);
            tv.setTextColor(st.selectedText);
            // A selected button has no stroke and sits higher than an idle one. Alpha is set to 1
            // in both branches, which overrides any alpha set on the view elsewhere.
            tv.setElevation(2.5f * dp);
            tv.setAlpha(1f);
        } else {
            bg.setColor(st.idleBg);
            // The stroke is one dp rounded, with a floor of 1 px. For example, a density of 0.4
            // rounds to 0 and is raised to 1 px.
            bg.setStroke(Math.max(1, Math.round(dp)), st.borderColor);
            tv.setTextColor(st.idleText);
            tv.setElevation(1f * dp);
            tv.setAlpha(1f);
        }
        tv.setBackground(bg);
        // Bold is applied on top of the current typeface. Text stays on one line with an end
        // ellipsis, and the padding is 14 dp at start and end with none vertically.
        tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
        tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tv.setSingleLine(true);
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        int px14 = Math.round(14 * dp);
        tv.setPaddingRelative(px14, 0, px14, 0);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.5f);
        applyPayIcons(tv, payType, selected);
    }

    /**
     * Member 主按钮：选中为金黄渐变，未选为浅底描边。
     */
    public static void applyMemberVipStyle(TextView tv, boolean selected) {
        if (tv == null) {
            return;
        }
        float dp = tv.getResources().getDisplayMetrics().density;
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(12 * dp);
        // The gradient runs from top-left to bottom-right. The unselected stroke is 1.5 dp rounded
        // but at least 2 px, for example 3 px at density 2.
        bg.setOrientation(GradientDrawable.Orientation.TL_BR);
        if (selected) {
            bg.setColors(new int[]{0xFFF59E0B, 0xFFB45309});
            tv.setTextColor(0xFFFFFFFF);
            tv.setElevation(2f * dp);
        } else {
            bg.setColors(new int[]{0xFFFFFBEB, 0xFFFEF3C7});
            bg.setStroke(Math.max(2, Math.round(1.5f * dp)), 0xFFF59E0B);
            tv.setTextColor(0xFF92400E);
            tv.setElevation(1f * dp);
        }
        tv.setBackground(bg);
        tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
        int px14 = Math.round(14 * dp);
        tv.setPaddingRelative(px14, 0, px14, 0);
        tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        tv.setSingleLine(true);
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.5f);
    }

    /** 仅设 PNG，不改整钮配色（会员钮请用 {@link #applyMemberVipStyle}） */
    public static void applyPayIcon(TextView tv, String payType) {
        // Passes false, so any existing end check mark is removed rather than kept.
        applyPayIcons(tv, payType, false);
    }

    /**
     * DrawableStart = 品牌 PNG；选中时 DrawableEnd = 支付方式对勾（水平排列）。
     */
    public static void applyPayIcons(TextView tv, String payType, boolean selected) {
        if (tv == null) {
            return;
        }
        float dp = tv.getResources().getDisplayMetrics().density;
        // Either drawable may be null, which leaves that side empty. Both loaders set bounds
        // first, because setCompoundDrawablesRelative draws with the drawables' existing bounds.
        Drawable icon = loadSizedPayIcon(tv, payType, dp);
        Drawable check = selected ? loadSelectedCheck(tv, dp) : null;
        tv.setCompoundDrawablesRelative(icon, null, check, null);
        tv.setCompoundDrawablePadding(Math.round(8 * dp));
    }

    /**
     * 图标高度按类型取默认值，宽度随 PNG 宽高比缩放并受最大宽度限制。
     */
    private static Drawable loadSizedPayIcon(TextView tv, String payType, float dp) {
        // This normalised copy is used only for the dual-icon and size-family checks; iconResFor
        // receives the raw payType and normalises it itself.
        String t = payType == null ? "" : payType.trim().toLowerCase(Locale.ROOT);
        // wechat, wechat_scan and wechat_alipay try the side-by-side pair first; wechat_jsapi does
        // not. If either resource fails to load, the code falls back to the single icon.
        // wechat_alipay then gets none, because iconResFor maps it to 0.
        if ("wechat".equals(t) || "wechat_scan".equals(t) || "wechat_alipay".equals(t)) {
            Drawable dual = loadWechatAlipayDualIcon(tv, dp);
            if (dual != null) {
                return dual;
            }
        }
        int res = iconResFor(payType);
        if (res == 0) {
            return null;
        }
        Drawable src = ContextCompat.getDrawable(tv.getContext(), res);
        if (src == null) {
            return null;
        }
        Drawable d = src.mutate();
        boolean isYeah = t.startsWith("yeahpay");
        boolean isNets = t.startsWith("nets");
        // Sizes in dp per family: yeahpay is largest, nets is next and all others are smallest.
        // The target height is the goal, the maximum width caps wide logos, and the minimum height
        // keeps a capped logo from getting too flat.
        float maxWdp = isYeah ? 140f : (isNets ? 72f : 48f);
        float minHdp = isYeah ? 34f : (isNets ? 28f : 18f);
        float targetHdp = isYeah ? 44f : (isNets ? 36f : 26f);
        int targetH = Math.round(targetHdp * dp);
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        int outW;
        int outH;
        // Height is set to the target and width follows the aspect ratio. If that width is too
        // wide, it is clamped and the height is recomputed from the ratio, but never below the
        // minimum. Example at density 2 with a generic 100x50 icon: targetH is 52 and width 104
        // exceeds the maximum of 96, so the width becomes 96 and the height max(36, 48) = 48.
        if (w > 0 && h > 0) {
            outH = targetH;
            outW = Math.round(targetH * (float) w / h);
            int maxW = Math.round(maxWdp * dp);
            if (outW > maxW) {
                outW = maxW;
                outH = Math.max(Math.round(minHdp * dp), Math.round(maxW * (float) h / w));
            }
        } else {
            // A drawable with no intrinsic size gets a fixed 38:24 box. At density 2 that is 52 px
            // high and 82 px wide.
            outH = targetH;
            outW = Math.round(targetH * 38f / 24f);
        }
        d.setBounds(0, 0, outW, outH);
        return d;
    }

    /** 微信拨动钮：微信 pay logo + 支付宝 logo 并排。 */
    private static Drawable loadWechatAlipayDualIcon(TextView tv, float dp) {
        Drawable wechat = ContextCompat.getDrawable(tv.getContext(), R.drawable.ic_pay_wechatpay);
        Drawable alipay = ContextCompat.getDrawable(tv.getContext(), R.drawable.ic_pay_alipay);
        if (wechat == null || alipay == null) {
            return null;
        }
        Drawable w = wechat.mutate();
        Drawable a = alipay.mutate();
        int targetH = Math.round(22f * dp);
        int gap = Math.round(4f * dp);
        int wW = scaleIconWidth(w, targetH);
        int aW = scaleIconWidth(a, targetH);
        w.setBounds(0, 0, wW, targetH);
        a.setBounds(0, 0, aW, targetH);
        // Insets place the first logo on the left and the second on the right inside one combined
        // bounds. At density 2 the logos are 44 px high with an 8 px gap. If they scale to 88 and
        // 44 px wide, layer 0 gets a right inset of 52, layer 1 a left inset of 96, and the whole
        // layer is 140x44.
        LayerDrawable layer = new LayerDrawable(new Drawable[]{w, a});
        layer.setLayerInset(0, 0, 0, aW + gap, 0);
        layer.setLayerInset(1, wW + gap, 0, 0, 0);
        layer.setBounds(0, 0, wW + gap + aW, targetH);
        return layer;
    }

    /**
     * Returns the width for the given height at the same aspect ratio, never below 1 px. An icon
     * with no intrinsic size gets a square.
     */
    private static int scaleIconWidth(Drawable d, int targetH) {
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        if (w > 0 && h > 0) {
            return Math.max(1, Math.round(targetH * (float) w / h));
        }
        return targetH;
    }

    /**
     * The check mark is a 26 dp square. If the resource does not load, the result is null and the
     * end slot stays empty.
     */
    private static Drawable loadSelectedCheck(TextView tv, float dp) {
        Drawable src = ContextCompat.getDrawable(tv.getContext(), R.drawable.ic_pay_selected_check);
        if (src == null) {
            return null;
        }
        Drawable d = src.mutate();
        int sz = Math.round(26 * dp);
        d.setBounds(0, 0, sz, sz);
        return d;
    }

    /** 代金券类图形分段按钮；payType 取自 tag，缺省为 mall_voucher。 */
    public static void applyVoucherMethodStyle(TextView tv, boolean selected) {
        // A null view passes mall_voucher on, and the overload then ignores it. Otherwise the
        // tag's string form is used as the pay type.
        applyVoucherMethodStyle(tv, tv == null || tv.getTag() == null ? "mall_voucher" : tv.getTag().toString(), selected);
    }

    public static void applyVoucherMethodStyle(TextView tv, String payType, boolean selected) {
        if (tv == null) {
            return;
        }
        float dp = tv.getResources().getDisplayMetrics().density;
        // The background drawable handles the voucher look from the selection flag, density and
        // pay type. Text colour is the same dark value in both states, centred, and up to two
        // lines are allowed.
        tv.setBackground(new VoucherMethodDrawable(selected, dp, payType));
        tv.setTextColor(Color.parseColor("#111827"));
        tv.setTypeface(tv.getTypeface(), android.graphics.Typeface.BOLD);
        tv.setGravity(Gravity.CENTER);
        tv.setMaxLines(2);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.5f);
        tv.setElevation((selected ? 2f : 1f) * dp);
        tv.setCompoundDrawablesRelative(null, null, selected ? loadSelectedCheck(tv, dp) : null, null);
        tv.setCompoundDrawablePadding(Math.round(8 * dp));
        // getWidth returns 0 before the first layout, so the width is then estimated from the
        // screen.
        int tileW = tv.getWidth();
        if (tileW <= 0) {
            tileW = estimateVoucherTileWidth(tv);
        }
        // Left padding is 28% of the tile width, and right padding is larger when selected to make
        // room for the check mark. For example, a 300 px tile at density 2 gives 84 px left, and
        // 24 px right when selected or 12 px when not.
        int padH = Math.round(tileW * 0.28f);
        int padR = Math.round((selected ? 12 : 6) * dp);
        int tol = Math.round(12 * dp);
        // setPadding is skipped when the view already has this shape: no vertical padding, the
        // same right padding, and a left padding over 24 dp that is within 12 dp of the new value.
        // A repeat call whose width differs only slightly from the earlier one therefore leaves
        // the padding unchanged.
        if (tv.getPaddingTop() == 0
                && tv.getPaddingBottom() == 0
                && tv.getPaddingRight() == padR
                && tv.getPaddingLeft() > Math.round(24 * dp)
                && Math.abs(tv.getPaddingLeft() - padH) <= tol) {
            return;
        }
        tv.setPadding(padH, 0, padR, 0);
    }

    /** 视图首次布局前宽度为 0，无法直接用于 padding % */
    private static int estimateVoucherTileWidth(TextView tv) {
        // The group width is capped at 1227 dp or 96% of the screen width. From it the code takes
        // 24 dp padding per side, divides by 2.1 for a column, subtracts 4 dp and 12 dp margins,
        // halves the result and floors it at 120 dp. At density 2 on a 1080 px screen: group 1037,
        // inner 941, column 448, (448-8-24)/2 = 208, which is raised to the 240 px floor.
        DisplayMetrics dm = tv.getResources().getDisplayMetrics();
        float dp = dm.density;
        int maxContent = Math.round(1227 * dp);
        int groupW = Math.min(maxContent, Math.round(dm.widthPixels * 0.96f));
        int pad = Math.round(24 * dp);
        int inner = groupW - pad - pad;
        int columnW = Math.round(inner / 2.1f);
        int groupPadH = Math.round(4 * dp);
        int tileM = Math.round(12 * dp);
        return Math.max((columnW - groupPadH - tileM) / 2, Math.round(120 * dp));
    }

    /**
     * Empty keys give the literal "Payment" with no colon; all other keys get the display label
     * followed by a colon.
     */
    public static String receiptLabel(String payType) {
        if (TextUtils.isEmpty(payType)) {
            return "Payment";
        }
        return RetailDisplayStrings.payTypeLabel(payType) + ":";
    }

    /**
     * @param nameOverride 商家自定义支付方式时的展示名；非空时优先于品牌译名
     */
    public static String receiptLabel(String payType, String nameOverride) {
        // A non-empty override replaces the brand label and is trimmed before the colon is added.
        if (!TextUtils.isEmpty(nameOverride)) {
            return nameOverride.trim() + ":";
        }
        return receiptLabel(payType);
    }
}
