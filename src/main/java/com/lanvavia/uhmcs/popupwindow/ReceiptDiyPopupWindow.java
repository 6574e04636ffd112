/*
 * Edits receipt print settings through the ReceiptConfigUtils singleton in a full-screen popup,
 * with a live bitmap preview of a fixed sample order. On open, each control is filled from the
 * config, a snapshot of the disk state is kept as the baseline, and a copy of it is installed as
 * the preview state before any listener is attached. Every control change then goes through one
 * shared listener, which writes all control values into the config, restyles the chips and redraws
 * the preview. Saving compares the baseline with the editing snapshot, lists the differences in a
 * confirmation dialog, and commits the preview. Dismissal clears the preview if it is still
 * active.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.bean.CheckoutBean;
import com.lanvavia.uhmcs.utils.DialogFitHelper;
import com.lanvavia.uhmcs.utils.LocaleContextUtils;
import com.lanvavia.uhmcs.utils.MyPrinterHelper;
import com.lanvavia.uhmcs.utils.ReceiptBitmapGenerator;
import com.lanvavia.uhmcs.utils.ReceiptCommandUtils;
import com.lanvavia.uhmcs.utils.ReceiptConfigUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 小票自定义设置（实时预览；仅保存时提交磁盘；关闭时回滚）
 */
public class ReceiptDiyPopupWindow {
    /**
     * Ids of the six language chips. Wiring, binding and styling all loop over this array. A new
     * language chip must also be added to bindReceiptLanguageSelection, receiptLanguageFromUi and
     * receiptLanguageLabel, or it will never be selected, saved or labelled.
     */
    private static final int[] RECEIPT_LANG_CHIP_IDS = {
            R.id.rb_receipt_lang_follow,
            R.id.rb_receipt_lang_zh,
            R.id.rb_receipt_lang_en,
            R.id.rb_receipt_lang_es,
            R.id.rb_receipt_lang_th,
            R.id.rb_receipt_lang_zh_hk
    };

    /**
     * Used for strings, resources and the config singleton, and by show() to check isFinishing
     * before attaching the popup.
     */
    private Activity context;
    private PopupWindow popupWindow;
    private ImageView ivPreview;
    private TextView tvPaperBadge;
    /**
     * Demo order rendered by both the preview bitmap and the test print. Its localized texts are
     * rebuilt whenever the chosen receipt language changes.
     */
    private CheckoutBean sampleData;
    /**
     * Disk state at open, captured again after each successful commit. describeChanges diffs the
     * editing state against it.
     */
    private ReceiptConfigUtils.Snapshot baseline;

    /**
     * Sample data must exist before init(), because init() ends with updatePreview(), which
     * renders sampleData.
     */
    public ReceiptDiyPopupWindow(Activity context) {
        this.context = context;
        initSampleData();
        init();
    }

    /**
     * The sample figures are consistent: 2 × 30.00 = 60.00 plus 1 × 28.00 = 28.00 gives the 88.00
     * total, and 2 + 1 items match allNum 3.
     */
    private void initSampleData() {
        sampleData = new CheckoutBean();
        sampleData.setMember_name(context.getString(R.string.receipt_sample_member_name));
        sampleData.setMember_phone("13800138000");
        sampleData.setTotal_amount("88.00");
        sampleData.setTotal_fee("88.00");
        sampleData.setPay_fee("88.00");
        sampleData.setDiscount_fee("0.00");
        sampleData.setCoupon_fee("0.00");
        sampleData.setAllNum(3);
        sampleData.setPay_type("cash");
        sampleData.setQueue_no(1008);
        String g1 = context.getString(R.string.receipt_sample_goods_1);
        String g2 = context.getString(R.string.receipt_sample_goods_2);
        String goodsJson = "[{\"title\":\"" + g1 + "\",\"goods_num\":2,\"pay_price\":\"60.00\",\"online_type\":\"normal\",\"goods_price\":\"30.00\"},"
                + "{\"title\":\"" + g2 + "\",\"goods_num\":1,\"pay_price\":\"28.00\",\"online_type\":\"normal\",\"goods_price\":\"28.00\",\"goods_sku_text\":\"少糖/冰/珍珠\"}]";
        sampleData.setGoodsjson(goodsJson);
    }

    /**
     * Controls are set from the config before any listener is attached. This way the initial
     * check()/setChecked calls do not trigger refreshPreview, which would write to the config
     * before the baseline is captured.
     */
    private void init() {
        View view = LayoutInflater.from(context).inflate(R.layout.popupwindow_receipt_diy, null);
        DialogFitHelper.fitPopupRoot(view);
        popupWindow = new PopupWindow(view,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ivPreview = view.findViewById(R.id.iv_preview);
        tvPaperBadge = view.findViewById(R.id.tv_preview_paper_badge);

        ReceiptConfigUtils configUtils = ReceiptConfigUtils.getInstance(context);

        RadioGroup rgPaper = view.findViewById(R.id.rg_paper_width);
        // Paper type 0 selects 58mm; any other stored value selects 80mm, matching paperLabel.
        if (configUtils.getPaperType() == 0) {
            rgPaper.check(R.id.rb_58mm);
        } else {
            rgPaper.check(R.id.rb_80mm);
        }

        RadioGroup rgFont = view.findViewById(R.id.rg_font_size);
        // Font level 0 is small and 2 is large; any other value, including out-of-range ones,
        // shows as normal.
        int fontSize = configUtils.getFontSize();
        if (fontSize == 0) {
            rgFont.check(R.id.rb_font_small);
        } else if (fontSize == 2) {
            rgFont.check(R.id.rb_font_large);
        } else {
            rgFont.check(R.id.rb_font_normal);
        }

        RadioGroup rgShopText = view.findViewById(R.id.rg_shop_text);
        // Unlike the font group, an unknown shop-name level falls back to large, matching the
        // default of 2 used in refreshPreview.
        int shopSize = configUtils.getShopNameSize();
        if (shopSize == 0) {
            rgShopText.check(R.id.rb_shop_small);
        } else if (shopSize == 1) {
            rgShopText.check(R.id.rb_shop_normal);
        } else {
            rgShopText.check(R.id.rb_shop_large);
        }

        RadioGroup rgCutMargin = view.findViewById(R.id.rg_cut_margin);
        if (configUtils.isSmallCutMargin()) {
            rgCutMargin.check(R.id.rb_cut_small);
        } else {
            rgCutMargin.check(R.id.rb_cut_large);
        }

        RadioGroup rgInfoText = view.findViewById(R.id.rg_info_text);
        if (configUtils.isSmallInfoText()) {
            rgInfoText.check(R.id.rb_info_small);
        } else {
            rgInfoText.check(R.id.rb_info_large);
        }

        bindReceiptLanguageSelection(view, configUtils.getReceiptLanguage());

        SeekBar sbLogoSize = view.findViewById(R.id.sb_logo_size);
        TextView tvLogoSizeValue = view.findViewById(R.id.tv_logo_size_value);
        // For example, a stored 100% gives progress 60. A value below 40 would give a negative
        // progress, which SeekBar clamps to 0.
        int logoPercent = configUtils.getLogoScalePercent();
        // 进度条从 0 开始，对应 logo 缩放 40%
        sbLogoSize.setProgress(logoPercent - 40);
        tvLogoSizeValue.setText(context.getString(R.string.receipt_logo_size_percent, logoPercent));

        CheckBox cbAutoPrint = view.findViewById(R.id.cb_auto_print_checkout);
        cbAutoPrint.setChecked(configUtils.autoPrintOnCheckout());

        CheckBox cbTopLogo = view.findViewById(R.id.cb_top_logo);
        cbTopLogo.setChecked(configUtils.showTopLogo());

        CheckBox cbShopName = view.findViewById(R.id.cb_shop_name);
        cbShopName.setChecked(configUtils.showShopName());

        EditText etShopName = view.findViewById(R.id.et_shop_name);
        // The field shows the custom name if one is set, otherwise the API name.
        // applyShopNameFromInput reverses this, so an untouched API name is stored as an empty
        // custom name.
        String apiShopName = ReceiptConfigUtils.apiShopName(context);
        String customName = configUtils.getCustomShopName();
        etShopName.setText(!customName.isEmpty() ? customName : apiShopName);
        etShopName.setHint(context.getString(R.string.receipt_shop_name_hint));

        CheckBox cbPhone = view.findViewById(R.id.cb_phone);
        cbPhone.setChecked(configUtils.showPhone());

        CheckBox cbMember = view.findViewById(R.id.cb_member);
        cbMember.setChecked(configUtils.showMember());

        CheckBox cbCashier = view.findViewById(R.id.cb_cashier);
        cbCashier.setChecked(configUtils.showCashier());

        CheckBox cbGst = view.findViewById(R.id.cb_gst);
        cbGst.setChecked(configUtils.showGst());

        CheckBox cbTotalDue = view.findViewById(R.id.cb_total_due);
        cbTotalDue.setChecked(configUtils.showTotalDue());

        CheckBox cbAmountPaid = view.findViewById(R.id.cb_amount_paid);
        cbAmountPaid.setChecked(configUtils.showAmountPaid());

        CheckBox cbBarcode = view.findViewById(R.id.cb_barcode);
        cbBarcode.setChecked(configUtils.showBarcode());

        CheckBox cbQrcode = view.findViewById(R.id.cb_qrcode);
        cbQrcode.setChecked(configUtils.showQrcode());

        CheckBox cbBottomText = view.findViewById(R.id.cb_bottom_text);
        cbBottomText.setChecked(configUtils.showBottomText());

        CheckBox cbBottomLogo = view.findViewById(R.id.cb_bottom_logo);
        cbBottomLogo.setChecked(configUtils.showBottomLogo());

        // The preview gets baseline.copy() rather than baseline itself, and describeChanges later
        // compares the editing state against baseline.
        baseline = configUtils.captureDisk();
        configUtils.setPreview(baseline.copy());
        // Rebuilds the sample texts through the receipt-locale context once the preview state is
        // installed.
        refreshSampleLocalizedStrings();

        // Runs on every dismissal path: close button, save, the no-change save and outside
        // touches. The isPreviewing guard keeps clearPreview from running when no preview is
        // active.
        popupWindow.setOnDismissListener(() -> {
            if (configUtils.isPreviewing()) {
                configUtils.clearPreview();
            }
        });

        // Rewrites every setting from the current state of all controls, not just the one that
        // changed. Any control can therefore trigger it, and the view argument is ignored (callers
        // pass null).
        View.OnClickListener refreshPreview = v -> {
            // Each mapping here is the inverse of the one used to populate the controls in init,
            // so reopening the popup shows the same selections.
            configUtils.setPaperType(rgPaper.getCheckedRadioButtonId() == R.id.rb_58mm ? 0 : 1);
            configUtils.setFontSize(rgFont.getCheckedRadioButtonId() == R.id.rb_font_small ? 0
                    : (rgFont.getCheckedRadioButtonId() == R.id.rb_font_large ? 2 : 1));
            int shopSizeLevel = 2;
            int shopCheckedId = rgShopText.getCheckedRadioButtonId();
            if (shopCheckedId == R.id.rb_shop_small) shopSizeLevel = 0;
            else if (shopCheckedId == R.id.rb_shop_normal) shopSizeLevel = 1;
            configUtils.setShopNameSize(shopSizeLevel);
            // Cut margin and info text store 1 for small and 0 for large. size2Label decodes this
            // as 1 = small, anything else = large.
            configUtils.setCutMargin(rgCutMargin.getCheckedRadioButtonId() == R.id.rb_cut_small ? 1 : 0);
            configUtils.setInfoTextSize(rgInfoText.getCheckedRadioButtonId() == R.id.rb_info_small ? 1 : 0);
            // The language is stored before the sample texts are rebuilt, so the redrawn preview
            // uses the newly chosen language.
            configUtils.setReceiptLanguage(receiptLanguageFromUi(view));
            refreshSampleLocalizedStrings();
            // For example, progress 25 is saved as 65% and shown as such in the label.
            int logoPct = sbLogoSize.getProgress() + 40;
            configUtils.setLogoScalePercent(logoPct);
            tvLogoSizeValue.setText(context.getString(R.string.receipt_logo_size_percent, logoPct));

            configUtils.setAutoPrintOnCheckout(cbAutoPrint.isChecked());
            configUtils.setShowTopLogo(cbTopLogo.isChecked());
            configUtils.setShowShopName(cbShopName.isChecked());
            applyShopNameFromInput(configUtils, etShopName);
            configUtils.setShowPhone(cbPhone.isChecked());
            configUtils.setShowMember(cbMember.isChecked());
            configUtils.setShowCashier(cbCashier.isChecked());
            configUtils.setShowGst(cbGst.isChecked());
            configUtils.setShowTotalDue(cbTotalDue.isChecked());
            configUtils.setShowAmountPaid(cbAmountPaid.isChecked());
            configUtils.setShowBarcode(cbBarcode.isChecked());
            configUtils.setShowQrcode(cbQrcode.isChecked());
            configUtils.setShowBottomText(cbBottomText.isChecked());
            configUtils.setShowBottomLogo(cbBottomLogo.isChecked());
            // Checked states may have changed, so chip backgrounds, colours and weights are
            // reapplied before redrawing.
            styleChipGroup(rgPaper);
            styleChipGroup(rgFont);
            styleChipGroup(rgShopText);
            styleChipGroup(rgCutMargin);
            styleChipGroup(rgInfoText);
            styleReceiptLanguageChips(view);
            updatePreview();
        };

        // Language chips use click listeners rather than a RadioGroup listener. Their wiring
        // enforces single selection, then calls refreshPreview.
        wireReceiptLanguageChips(view, refreshPreview);

        rgPaper.setOnCheckedChangeListener((g, id) -> refreshPreview.onClick(null));
        rgFont.setOnCheckedChangeListener((g, id) -> refreshPreview.onClick(null));
        rgShopText.setOnCheckedChangeListener((g, id) -> refreshPreview.onClick(null));
        rgCutMargin.setOnCheckedChangeListener((g, id) -> refreshPreview.onClick(null));
        rgInfoText.setOnCheckedChangeListener((g, id) -> refreshPreview.onClick(null));
        // During a drag, only user-driven changes redraw. onStopTrackingTouch redraws once more at
        // release, so the final value is always rendered.
        sbLogoSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    refreshPreview.onClick(null);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                refreshPreview.onClick(null);
            }
        });
        cbAutoPrint.setOnClickListener(refreshPreview);
        cbTopLogo.setOnClickListener(refreshPreview);
        cbShopName.setOnClickListener(refreshPreview);
        // Fires after every edit, so each keystroke saves the trimmed name and regenerates the
        // preview bitmap.
        etShopName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshPreview.onClick(null);
            }
        });
        cbPhone.setOnClickListener(refreshPreview);
        cbMember.setOnClickListener(refreshPreview);
        cbCashier.setOnClickListener(refreshPreview);
        cbGst.setOnClickListener(refreshPreview);
        cbTotalDue.setOnClickListener(refreshPreview);
        cbAmountPaid.setOnClickListener(refreshPreview);
        cbBarcode.setOnClickListener(refreshPreview);
        cbQrcode.setOnClickListener(refreshPreview);
        cbBottomText.setOnClickListener(refreshPreview);
        cbBottomLogo.setOnClickListener(refreshPreview);

        view.findViewById(R.id.btn_close).setOnClickListener(v -> popupWindow.dismiss());

        view.findViewById(R.id.btn_save).setOnClickListener(v -> confirmSave(configUtils));

        // Prints the sample order with a fixed order number and fixed amounts. If the command
        // bytes are null or empty, nothing is sent and no toast appears.
        view.findViewById(R.id.btn_test_print).setOnClickListener(v -> {
            byte[] testBytes = ReceiptCommandUtils.getReceiptCommands(context, sampleData,
                    "DIY-TEST-666888", "88.00", "0.00", "0.00", "0.00", "0.00", "0.00");
            if (testBytes != null && testBytes.length > 0) {
                MyPrinterHelper.getInstance().printCommand(context, testBytes);
                Toast.makeText(context, R.string.receipt_test_print_sending, Toast.LENGTH_LONG).show();
            }
        });

        // Listeners did not run while the controls were populated, so the initial chip styling
        // must be applied here.
        styleChipGroup(rgPaper);
        styleChipGroup(rgFont);
        styleChipGroup(rgShopText);
        styleChipGroup(rgCutMargin);
        styleChipGroup(rgInfoText);
        styleReceiptLanguageChips(view);

        updatePreview();
    }

    /**
     * Enforces single selection by hand: the clicked chip is checked and every other listed chip
     * is unchecked, using identity comparison. Clicks from non-RadioButton views are ignored, and
     * a null refreshPreview only skips the redraw.
     */
    private void wireReceiptLanguageChips(View rootView, View.OnClickListener refreshPreview) {
        View.OnClickListener chipListener = v -> {
            if (!(v instanceof RadioButton)) {
                return;
            }
            for (int id : RECEIPT_LANG_CHIP_IDS) {
                RadioButton rb = rootView.findViewById(id);
                if (rb != null) {
                    rb.setChecked(rb == v);
                }
            }
            styleReceiptLanguageChips(rootView);
            if (refreshPreview != null) {
                refreshPreview.onClick(v);
            }
        };
        for (int id : RECEIPT_LANG_CHIP_IDS) {
            RadioButton rb = rootView.findViewById(id);
            if (rb != null) {
                rb.setOnClickListener(chipListener);
            }
        }
    }

    /**
     * A null language and any unrecognised code both select the follow chip. Every listed chip is
     * set explicitly, so exactly one found chip ends up checked.
     */
    private void bindReceiptLanguageSelection(View rootView, String receiptLanguage) {
        if (receiptLanguage == null) {
            receiptLanguage = "follow";
        }
        int checkedId = R.id.rb_receipt_lang_follow;
        if ("zh".equals(receiptLanguage)) {
            checkedId = R.id.rb_receipt_lang_zh;
        } else if ("zh-HK".equals(receiptLanguage)) {
            checkedId = R.id.rb_receipt_lang_zh_hk;
        } else if ("en".equals(receiptLanguage)) {
            checkedId = R.id.rb_receipt_lang_en;
        } else if ("es".equals(receiptLanguage)) {
            checkedId = R.id.rb_receipt_lang_es;
        } else if ("th".equals(receiptLanguage)) {
            checkedId = R.id.rb_receipt_lang_th;
        }
        for (int id : RECEIPT_LANG_CHIP_IDS) {
            RadioButton rb = rootView.findViewById(id);
            if (rb != null) {
                rb.setChecked(id == checkedId);
            }
        }
        styleReceiptLanguageChips(rootView);
    }

    /**
     * Returns the first checked chip in this fixed order, or "follow" when none of the five
     * language chips is checked.
     */
    private String receiptLanguageFromUi(View rootView) {
        if (isReceiptLangChecked(rootView, R.id.rb_receipt_lang_zh)) {
            return "zh";
        }
        if (isReceiptLangChecked(rootView, R.id.rb_receipt_lang_zh_hk)) {
            return "zh-HK";
        }
        if (isReceiptLangChecked(rootView, R.id.rb_receipt_lang_en)) {
            return "en";
        }
        if (isReceiptLangChecked(rootView, R.id.rb_receipt_lang_es)) {
            return "es";
        }
        if (isReceiptLangChecked(rootView, R.id.rb_receipt_lang_th)) {
            return "th";
        }
        return "follow";
    }

    /**
     * A chip missing from the layout counts as unchecked.
     */
    private static boolean isReceiptLangChecked(View rootView, int id) {
        RadioButton rb = rootView.findViewById(id);
        return rb != null && rb.isChecked();
    }

    private void styleReceiptLanguageChips(View rootView) {
        for (int id : RECEIPT_LANG_CHIP_IDS) {
            RadioButton rb = rootView.findViewById(id);
            if (rb != null) {
                styleChip(rb, rb.isChecked());
            }
        }
    }

    /**
     * Selected chips get the selected background with white bold text; unselected chips get the
     * normal background with black regular text.
     */
    private void styleChip(RadioButton rb, boolean selected) {
        rb.setBackgroundResource(selected ? R.drawable.receipt_diy_chip_selected : R.drawable.receipt_diy_chip_normal);
        rb.setTextColor(selected ? context.getResources().getColor(R.color.white) : context.getResources().getColor(R.color.black));
        rb.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Only the member name and goods titles are re-read through the receipt-locale context. The
     * amounts and every other sample field keep the values set in initSampleData.
     */
    private void refreshSampleLocalizedStrings() {
        Context docCtx = LocaleContextUtils.wrapForReceipt(context);
        sampleData.setMember_name(docCtx.getString(R.string.receipt_sample_member_name));
        String g1 = docCtx.getString(R.string.receipt_sample_goods_1);
        String g2 = docCtx.getString(R.string.receipt_sample_goods_2);
        String goodsJson = "[{\"title\":\"" + g1 + "\",\"goods_num\":2,\"pay_price\":\"60.00\",\"online_type\":\"normal\",\"goods_price\":\"30.00\"},"
                + "{\"title\":\"" + g2 + "\",\"goods_num\":1,\"pay_price\":\"28.00\",\"online_type\":\"normal\",\"goods_price\":\"28.00\",\"goods_sku_text\":\"少糖/冰/珍珠\"}]";
        sampleData.setGoodsjson(goodsJson);
    }

    /**
     * Styles only direct RadioButton children; other children and nested views are skipped. A null
     * group is ignored.
     */
    private void styleChipGroup(RadioGroup group) {
        if (group == null) return;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RadioButton) {
                RadioButton rb = (RadioButton) child;
                styleChip(rb, rb.isChecked());
            }
        }
    }

    /**
     * If the generator returns null, the previous image and badge stay in place. The preview width
     * is a fixed dp value converted to pixels; for example, 280 dp at density 2.0 gives 560 px,
     * with the height following the bitmap.
     */
    private void updatePreview() {
        Bitmap bitmap = ReceiptBitmapGenerator.generateReceiptBitmap(context, sampleData, "DIY-TEST-666888");
        if (bitmap != null && ivPreview != null) {
            ReceiptConfigUtils utils = ReceiptConfigUtils.getInstance(context);
            int paperType = utils.getPaperType();
            // 预览宽度按纸宽取固定 dp 值
            float mockPaperDp = paperType == 0 ? 280f : 360f;
            int mockPaperPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, mockPaperDp,
                    context.getResources().getDisplayMetrics());
            ViewGroup.LayoutParams lp = ivPreview.getLayoutParams();
            if (lp != null) {
                lp.width = mockPaperPx;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                ivPreview.setLayoutParams(lp);
            }
            ivPreview.setImageBitmap(bitmap);
            if (tvPaperBadge != null) {
                tvPaperBadge.setText(paperType == 0 ? "58mm" : "80mm");
            }
        }
    }

    /**
     * init has already installed a preview. If the activity is finishing, the popup is never shown
     * and no dismiss listener will run, so the preview is cleared here instead.
     */
    public void show() {
        if (context != null && !context.isFinishing()) {
            popupWindow.showAtLocation(context.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        } else if (context != null) {
            ReceiptConfigUtils.getInstance(context).clearPreview();
        }
    }

    /**
     * With no differences, the popup simply closes, and the dismiss listener discards the preview.
     * Cancel in the dialog leaves the popup and the preview untouched. A failed commit keeps the
     * popup open so the user can retry.
     */
    private void confirmSave(ReceiptConfigUtils configUtils) {
        List<String> changes = describeChanges(baseline, configUtils.captureEditing());
        if (changes.isEmpty()) {
            Toast.makeText(context, R.string.receipt_changes_none, Toast.LENGTH_SHORT).show();
            popupWindow.dismiss();
            return;
        }
        StringBuilder message = new StringBuilder();
        for (int i = 0; i < changes.size(); i++) {
            if (i > 0) {
                message.append('\n');
            }
            message.append(changes.get(i));
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.receipt_changes_title)
                .setMessage(message.toString())
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    if (configUtils.commitPreview()) {
                        // The baseline is re-captured from disk before dismissing, so it reflects
                        // what was actually saved.
                        baseline = configUtils.captureDisk();
                        Toast.makeText(context, R.string.receipt_settings_saved, Toast.LENGTH_SHORT).show();
                        popupWindow.dismiss();
                    } else {
                        Toast.makeText(context, R.string.receipt_settings_save_failed, Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    /**
     * Compares display labels, not raw values. Values that map to the same label are not reported,
     * such as a blank custom name and one equal to the API name, or an unknown language code and
     * "follow". Lines appear in the order of the calls below.
     */
    private List<String> describeChanges(ReceiptConfigUtils.Snapshot before, ReceiptConfigUtils.Snapshot after) {
        List<String> out = new ArrayList<>();
        addChange(out, R.string.paperwidth, paperLabel(before.paperType), paperLabel(after.paperType));
        addChange(out, R.string.receipt_print_language_section,
                receiptLanguageLabel(before.receiptLanguage), receiptLanguageLabel(after.receiptLanguage));
        addChange(out, R.string.fontsize, size3Label(before.fontSize), size3Label(after.fontSize));
        addChange(out, R.string.receipt_shop_text_size, shopNameSizeLabel(before.shopNameSize), shopNameSizeLabel(after.shopNameSize));
        addChange(out, R.string.receipt_cut_margin, size2Label(before.cutMargin), size2Label(after.cutMargin));
        addChange(out, R.string.receipt_info_text_size, size2Label(before.infoTextSize), size2Label(after.infoTextSize));
        addChange(out, R.string.receipt_logo_size,
                context.getString(R.string.receipt_logo_size_percent, before.logoScalePercent),
                context.getString(R.string.receipt_logo_size_percent, after.logoScalePercent));
        addBool(out, R.string.receipt_auto_print_checkout, before.autoPrintOnCheckout, after.autoPrintOnCheckout);
        addBool(out, R.string.toplogo, before.showTopLogo, after.showTopLogo);
        addBool(out, R.string.storename, before.showShopName, after.showShopName);
        addChange(out, R.string.receipt_shop_name_custom,
                displayShopName(before.customShopName), displayShopName(after.customShopName));
        addBool(out, R.string.phoneadress, before.showPhone, after.showPhone);
        addBool(out, R.string.membershopinfo, before.showMember, after.showMember);
        addBool(out, R.string.cashertime, before.showCashier, after.showCashier);
        addBool(out, R.string.receipt_show_gst, before.showGst, after.showGst);
        addBool(out, R.string.receipt_show_total_due, before.showTotalDue, after.showTotalDue);
        addBool(out, R.string.receipt_show_amount_paid, before.showAmountPaid, after.showAmountPaid);
        addBool(out, R.string.barcode, before.showBarcode, after.showBarcode);
        addBool(out, R.string.qrcode, before.showQrcode, after.showQrcode);
        addBool(out, R.string.notes, before.showBottomText, after.showBottomText);
        addBool(out, R.string.footerlogo, before.showBottomLogo, after.showBottomLogo);
        return out;
    }

    /**
     * Trims the input. If it is empty or equal to the API shop name, an empty custom name is
     * stored so the API name is used; for example, " Cafe " with API name "Cafe" stores "".
     */
    private void applyShopNameFromInput(ReceiptConfigUtils configUtils, EditText input) {
        String typed = input.getText() == null ? "" : input.getText().toString().trim();
        String apiName = ReceiptConfigUtils.apiShopName(context);
        if (typed.isEmpty() || typed.equals(apiName)) {
            configUtils.setCustomShopName("");
        } else {
            configUtils.setCustomShopName(typed);
        }
    }

    /**
     * Inverse of applyShopNameFromInput for display: a null or blank custom name shows the API
     * name, so the change list never shows an empty value.
     */
    private String displayShopName(String customShopName) {
        if (customShopName == null || customShopName.trim().isEmpty()) {
            return ReceiptConfigUtils.apiShopName(context);
        }
        return customShopName.trim();
    }

    /**
     * Adds nothing when both labels are equal; otherwise formats one line from the section label
     * and the old and new labels.
     */
    private void addChange(List<String> out, int labelResId, String before, String after) {
        if (before.equals(after)) {
            return;
        }
        out.add(context.getString(R.string.receipt_change_item, context.getString(labelResId), before, after));
    }

    private void addBool(List<String> out, int labelResId, boolean before, boolean after) {
        addChange(out, labelResId, onOff(before), onOff(after));
    }

    private String onOff(boolean value) {
        return context.getString(value ? R.string.on : R.string.off);
    }

    /**
     * 0 is 58mm and every other value is 80mm, matching the radio mapping in init.
     */
    private String paperLabel(int paperType) {
        return paperType == 0 ? "58mm" : "80mm";
    }

    /**
     * A null value, "follow" and any unrecognised code all show the follow label.
     */
    private String receiptLanguageLabel(String lang) {
        if (lang == null || "follow".equals(lang)) {
            return context.getString(R.string.receipt_print_language_follow);
        }
        if ("zh".equals(lang)) {
            return context.getString(R.string.language_zh_name);
        }
        if ("zh-HK".equals(lang)) {
            return context.getString(R.string.language_zh_hk_name);
        }
        if ("en".equals(lang)) {
            return context.getString(R.string.language_en_name);
        }
        if ("es".equals(lang)) {
            return context.getString(R.string.language_es_name);
        }
        if ("th".equals(lang)) {
            return context.getString(R.string.language_th_name);
        }
        return context.getString(R.string.receipt_print_language_follow);
    }

    /**
     * Level 0 or below is small, 1 is middle, and 2 or above is large.
     */
    private String size3Label(int level) {
        if (level <= 0) {
            return context.getString(R.string.small);
        }
        if (level == 1) {
            return context.getString(R.string.middle);
        }
        return context.getString(R.string.large);
    }

    /**
     * Uses the same thresholds as size3Label, but with the shop-name size wording.
     */
    private String shopNameSizeLabel(int level) {
        if (level <= 0) {
            return context.getString(R.string.receipt_shop_size_small);
        }
        if (level == 1) {
            return context.getString(R.string.receipt_shop_size_medium);
        }
        return context.getString(R.string.receipt_shop_size_large);
    }

    /**
     * 1 means small and any other value means large, matching how refreshPreview encodes cut
     * margin and info text size.
     */
    private String size2Label(int level) {
        return context.getString(level == 1 ? R.string.small : R.string.large);
    }
}
