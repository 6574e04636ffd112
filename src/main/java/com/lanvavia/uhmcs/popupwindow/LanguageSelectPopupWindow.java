/*
 * Shows a centered list of five languages with the stored language marked, and handles a tap on
 * any of them. A tap saves the language through the UserUtils singleton, sets the JVM default
 * Locale and closes the dialog. After the dialog closes, the registered listener is notified, or,
 * when there is none, the host Activity is recreated so the new language takes effect. The rows,
 * check marks and LANGS line up by index.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lxj.xpopup.core.CenterPopupView;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.UserUtils;

import java.util.Locale;

public class LanguageSelectPopupWindow extends CenterPopupView {

    public interface OnLanguageSelectedListener {
        void onSelected();
    }

    /**
     * This may be null, and in that case selectLanguage() falls back to recreating the activity.
     */
    private final OnLanguageSelectedListener listener;

    public LanguageSelectPopupWindow(Context context, OnLanguageSelectedListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Both arrays are filled in onCreate in the same order as LANGS, so index i in all three
     * refers to one language.
     */
    private LinearLayout[] items;
    private ImageView[] checks;

    private static final String[] LANGS = {"zh", "zh-HK", "en", "es", "th"};

    @Override
    protected int getImplLayoutId() {
        return R.layout.popupwindow_language_select;
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        items = new LinearLayout[]{
                findViewById(R.id.language_zh_item),
                findViewById(R.id.language_zh_hk_item),
                findViewById(R.id.language_en_item),
                findViewById(R.id.language_es_item),
                findViewById(R.id.language_th_item)
        };
        checks = new ImageView[]{
                findViewById(R.id.iv_check_zh),
                findViewById(R.id.iv_check_zh_hk),
                findViewById(R.id.iv_check_en),
                findViewById(R.id.iv_check_es),
                findViewById(R.id.iv_check_th)
        };

        // Only the stored language is marked when the dialog opens. A tap does not refresh the
        // marks because the dialog closes right away.
        int selectedIndex = indexOf(UserUtils.getInstance().getLanguage());
        updateSelection(selectedIndex);

        for (int i = 0; i < items.length; i++) {
            // A per-iteration copy is needed because the lambda can only capture an effectively
            // final variable.
            int index = i;
            items[i].setOnClickListener(v -> selectLanguage(LANGS[index]));
        }
    }

    private int indexOf(String language) {
        // Null input and any tag not found in LANGS fall back to index 2, which is "en". The match
        // ignores case, so "ZH-hk" finds index 1.
        if (language == null) return 2;
        for (int i = 0; i < LANGS.length; i++) {
            if (LANGS[i].equalsIgnoreCase(language)) return i;
        }
        return 2;
    }

    private void selectLanguage(String language) {
        // 保存语言设置
        UserUtils.getInstance().setLanguage(getContext(), language);

        // 设置默认语言
        Locale locale = Locale.forLanguageTag(language == null ? "en" : language);
        // This changes the process-wide default Locale used by locale-sensitive formatting for the
        // rest of the run.
        Locale.setDefault(locale);

        // 关闭后通知监听方，无监听方时重建 Activity 以应用新的语言设置
        Context ctx = getContext();
        // The activity is resolved before dismissal because the wrapped context may be a
        // ContextWrapper chain rather than the activity itself.
        Activity activity = findActivity(ctx);

        // The follow-up runs only after the dialog has finished closing, and it is posted to the
        // decor view so that recreation happens on a later frame. isFinishing is checked again
        // inside the task because the activity may start finishing in between.
        dismissWith(() -> {
            if (activity == null || activity.isFinishing()) return;
            View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
            Runnable recreateTask = () -> {
                if (activity.isFinishing()) return;
                if (listener != null) {
                    listener.onSelected();
                    return;
                }
                activity.recreate();
            };
            if (decor != null) {
                decor.post(recreateTask);
            } else {
                recreateTask.run();
            }
        });
    }

    /**
     * This walks down the getBaseContext chain. It returns null when the chain ends at a context
     * that is neither an Activity nor a ContextWrapper, such as the application's base context.
     */
    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void updateSelection(int selectedIndex) {
        for (int i = 0; i < items.length; i++) {
            boolean isSelected = (i == selectedIndex);
            items[i].setSelected(isSelected);
            checks[i].setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }
    }
}
