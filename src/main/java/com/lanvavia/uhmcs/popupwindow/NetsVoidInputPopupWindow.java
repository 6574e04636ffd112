/*
 * Shows a dimmed popup asking for the STAN of the transaction to void, optionally prefilled, and
 * passes the normalized STAN to a listener only after it validates. show builds an instance, and
 * showInternal inflates the layout through NestedDimPopup, whose callback stores the root and
 * window before bind wires up the buttons. An invalid STAN sets a field error and keeps the popup
 * open.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.NestedDimPopup;
import com.lanvavia.uhmcs.utils.NetsPosOperations;
import com.lanvavia.uhmcs.utils.UserUtils;

/**
 * NETS 交易作废
 * 输入要作废的原交易 STAN。
 */
public class NetsVoidInputPopupWindow {

    public interface OnStanConfirmedListener {
        void onConfirmed(String stan);
    }

    private final Activity activity;
    private final String initialStan;
    private final OnStanConfirmedListener listener;
    private PopupWindow popupWindow;
    private View root;

    public static void show(Activity activity, String initialStan, OnStanConfirmedListener listener) {
        new NetsVoidInputPopupWindow(activity, initialStan, listener).showInternal();
    }

    private NetsVoidInputPopupWindow(Activity activity, String initialStan, OnStanConfirmedListener listener) {
        this.activity = activity;
        this.initialStan = initialStan;
        this.listener = listener;
    }

    private void showInternal() {
        // root is assigned before bind, which looks up every view through it.
        popupWindow = NestedDimPopup.show(activity, R.layout.dialog_nets_void_input, (r, p) -> {
            popupWindow = p;
            root = r;
            bind();
        });
    }

    private void dismiss() {
        NestedDimPopup.dismiss(popupWindow);
    }

    private <T extends View> T findViewById(int id) {
        return root.findViewById(id);
    }

    private void bind() {
        EditText etStan = findViewById(R.id.et_nets_stan);
        TextView tvMock = findViewById(R.id.tv_mock_badge);

        if (!TextUtils.isEmpty(initialStan)) {
            etStan.setText(initialStan);
        }
        // The mock badge is read once when the popup binds.
        boolean mock = UserUtils.getInstance().isEcrMockMode();
        tvMock.setVisibility(mock ? View.VISIBLE : View.GONE);

        findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            String stan = etStan.getText().toString().trim();
            if (!NetsPosOperations.isValidStan(stan)) {
                etStan.setError(activity.getString(R.string.nets_stan_invalid));
                return;
            }
            // The popup is dismissed before the listener runs; cancel closes it without calling
            // the listener.
            dismiss();
            if (listener != null) {
                listener.onConfirmed(NetsPosOperations.normalizeStan(stan));
            }
        });
    }
}
