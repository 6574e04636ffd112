/*
 * Shows a full-screen dimmed popup for choosing a cash-drawer profile and opening the drawer. The
 * spinner options come from CashDrawerConfig.allProfileIds() and are labeled by labelForProfile,
 * with ids and labels kept parallel by index. A user's change of selection is saved through
 * CashDrawerConfig, and the open button saves the current selection again before asking
 * MyPrinterHelper to open the drawer. Every spinner row and the selected view get forced dark text
 * so they stay readable on the white dropdown.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.CashDrawerConfig;
import com.lanvavia.uhmcs.utils.DialogFitHelper;
import com.lanvavia.uhmcs.utils.MyPrinterHelper;

public class MoneyBoxPopupWindow {
    private final Activity context;
    private PopupWindow popupWindow;
    /**
     * This stays false until the first onItemSelected call, which is the spinner reporting the
     * initial selection. The popup is built only once, so the flag is never reset.
     */
    private boolean spinnerReady;

    public MoneyBoxPopupWindow(Activity context) {
        this.context = context;
        initPopup();
    }

    private void initPopup() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_money_box, null);
        DialogFitHelper.fitPopupRoot(contentView);
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        contentView.setBackgroundColor(context.getColor(R.color.black60));
        popupWindow.setOutsideTouchable(true);

        // This close button is the only place in the class that dismisses the popup.
        contentView.findViewById(R.id.guanbi_btn).setOnClickListener(v -> popupWindow.dismiss());

        Spinner spinner = contentView.findViewById(R.id.spinner_drawer_profile);
        String[] ids = CashDrawerConfig.allProfileIds();
        String[] labels = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            labels[i] = labelForProfile(ids[i]);
        }
        // The light AppCompat overlay makes the adapter inflate its rows with a light theme
        // whatever the activity's theme is.
        Context popContext = new ContextThemeWrapper(context, androidx.appcompat.R.style.ThemeOverlay_AppCompat_Light);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                popContext,
                R.layout.spinner_item_money_box,
                android.R.id.text1,
                labels
        ) {
            // Both overrides recolor on every bind, because rows are recycled and reinflated while
            // scrolling the dropdown.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                applySpinnerTextColor(v);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);
                applySpinnerTextColor(v);
                return v;
            }
        };
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item_money_box);
        spinner.setAdapter(adapter);
        // The white dropdown background matches the dark text color applied to each row.
        spinner.setPopupBackgroundResource(android.R.color.white);

        String current = CashDrawerConfig.getProfile(context);
        // A stored profile that is missing from ids leaves index 0 selected. Nothing is saved for
        // that until the user changes the selection or presses open.
        int initialIndex = 0;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(current)) {
                initialIndex = i;
                break;
            }
        }
        spinner.setSelection(initialIndex);
        // The selected view only exists after the spinner's first layout, so the recolor is
        // posted.
        spinner.post(() -> applySpinnerTextColor(spinner.getSelectedView()));

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                applySpinnerTextColor(selectedView);
                // The first event reports the selection set above on the first layout, not a
                // user's choice, so it saves nothing.
                if (!spinnerReady) {
                    spinnerReady = true;
                    return;
                }
                // The bounds check keeps ids[position] from being read outside the array.
                if (position >= 0 && position < ids.length) {
                    CashDrawerConfig.setProfile(context, ids[position]);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        contentView.findViewById(R.id.open_money_box_btn).setOnClickListener(v -> {
            // getSelectedItemPosition returns -1 when nothing is selected, and that case falls
            // back to index 0.
            int pos = spinner.getSelectedItemPosition();
            if (pos < 0 || pos >= ids.length) {
                pos = 0;
            }
            // Saving first means the toast label, read back through getProfile, shows the profile
            // as it is now stored.
            CashDrawerConfig.setProfile(context, ids[pos]);
            Toast.makeText(
                    context,
                    context.getString(R.string.cash_drawer_kick_sending_with_profile, labelForProfile(CashDrawerConfig.getProfile(context))),
                    Toast.LENGTH_SHORT
            ).show();
            // The drawer is kicked only after the chosen profile has been written to
            // CashDrawerConfig.
            MyPrinterHelper.getInstance().asyncOpenMoneyBox(context);
        });
    }

    /**
     * Any view that is not a TextView is left unchanged, and that includes a null from
     * getSelectedView().
     */
    private static void applySpinnerTextColor(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(Color.parseColor("#222222"));
        }
    }

    /**
     * Five known ids get their own label. Any other id, including null, gets the automatic-profile
     * label.
     */
    private String labelForProfile(String profileId) {
        if ("imin_sdk".equals(profileId)) return context.getString(R.string.cash_drawer_profile_imin);
        if ("sunmi_dle".equals(profileId)) return context.getString(R.string.cash_drawer_profile_sunmi);
        if ("esc_p_pin2".equals(profileId)) return context.getString(R.string.cash_drawer_profile_esc_pin2);
        if ("esc_p_pin5".equals(profileId)) return context.getString(R.string.cash_drawer_profile_esc_pin5);
        if ("esc_p_long".equals(profileId)) return context.getString(R.string.cash_drawer_profile_esc_long);
        return context.getString(R.string.cash_drawer_profile_auto);
    }

    public void show() {
        // As in the note popup, the popup fills the activity window, anchored at its top-left
        // corner.
        View parent = context.getWindow().getDecorView();
        popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }
}
