/*
 * Turns the shop logo value from the POS server into an absolute URL, stores or clears it through
 * UserUtils, and renders the logo as a bitmap for receipt printing. Writes go through
 * applyFromServer, to which cacheUrl delegates. getCachedUrl reads the stored value back and
 * resolves it, and loadBitmap downloads that URL only for a custom logo. loadInto never reads the
 * stored URL and always shows the bundled white logo.
 */
package com.lanvavia.uhmcs.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.http.POSApiSerview;

/**
 * 商铺主体 Logo（POS shop 接口 logo 字段）。
 * 收据页始终使用本地品牌主体。
 */
public final class ShopLogoHelper {

    private ShopLogoHelper() {
    }

    /**
     * Absolute http(s) URLs pass through trimmed. Other paths are joined to POSApiSerview.POS_URL1
     * with exactly one slash, because a trailing slash is cut from the base and a leading one is
     * added to the path, so "img/a.png" and "/img/a.png" resolve alike.
     */
    public static String resolveUrl(String rawLogo) {
        if (TextUtils.isEmpty(rawLogo)) {
            return null;
        }
        String logo = rawLogo.trim();
        if (logo.startsWith("http://") || logo.startsWith("https://")) {
            return logo;
        }
        String baseUrl = POSApiSerview.POS_URL1;
        if (baseUrl.endsWith("/")) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        }
        if (!logo.startsWith("/")) {
            logo = "/" + logo;
        }
        return baseUrl + logo;
    }

    public static String getCachedUrl(Context context) {
        return resolveUrl(UserUtils.getInstance().getShopLogoUrl());
    }

    public static void cacheUrl(Context context, String rawLogo) {
        applyFromServer(context, rawLogo);
    }

    /**
     * 从店铺详情写入：POS 指向本地默认 Logo 时视为「无商铺 Logo」，清除缓存。
     */
    public static void applyFromServer(Context context, String rawLogo) {
        // The check runs on the raw value, so an empty or built-in default path clears the stored
        // logo instead of being kept.
        if (TextUtils.isEmpty(rawLogo) || isDefaultLogoPath(rawLogo)) {
            clearCachedUrl(context);
        } else {
            UserUtils.getInstance().setShopLogoUrl(context, rawLogo.trim());
        }
    }

    public static void clearCachedUrl(Context context) {
        UserUtils.getInstance().setShopLogoUrl(context, "");
    }

    /** POS 默认 Logo 路径识别，避免误当作商铺自定义 Logo 展示或写入收据图 */
    public static boolean isDefaultLogoPath(String logoPath) {
        if (TextUtils.isEmpty(logoPath)) {
            return true;
        }
        // Matching ignores case and finds the names anywhere in the path; every .svg path also
        // counts as default.
        String path = logoPath.toLowerCase();
        return path.contains("posvox-color")
                || path.contains("posvox-white")
                || path.endsWith(".svg");
    }

    /** 是否应使用 APK 内置品牌主体（收据页已恒定本地） */
    public static boolean shouldUseLocalDefault(String resolvedUrl) {
        return isDefaultLogoPath(resolvedUrl);
    }

    /** 收据页：仅品牌主体 */
    public static void loadInto(Context context, ImageView imageView) {
        if (context == null || imageView == null) {
            return;
        }
        imageView.setImageResource(R.drawable.posvox_logo_white);
    }

    public static android.graphics.Bitmap loadBitmap(Context context) {
        if (context == null) {
            return null;
        }
        String url = getCachedUrl(context);
        if (!TextUtils.isEmpty(url) && !shouldUseLocalDefault(url)) {
            // get() blocks the calling thread until Glide finishes; any failure is swallowed and
            // the bundled color logo is drawn instead.
            try {
                android.graphics.Bitmap bitmap = Glide.with(context)
                        .asBitmap()
                        .load(url)
                        .submit()
                        .get();
                if (bitmap != null) {
                    return bitmap;
                }
            } catch (Exception ignored) {
            }
        }
        android.graphics.drawable.Drawable drawable =
                ContextCompat.getDrawable(context, R.drawable.posvox_logo_color);
        return drawableToBitmap(drawable);
    }

    private static android.graphics.Bitmap drawableToBitmap(android.graphics.drawable.Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // Drawables without an intrinsic size report -1, which Bitmap.createBitmap rejects, so
        // each side is at least 1 pixel.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
