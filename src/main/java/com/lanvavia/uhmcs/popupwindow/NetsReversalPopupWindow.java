/*
 * Shows a dimmed popup through NestedDimPopup in which a NETS reversal type is chosen or derived.
 * The user enters or confirms a STAN or transaction ID, plus an amount for card refunds, and a
 * validated ReversalRequest goes to a listener. The static show methods work out the prefilled
 * values and an EntryMode, and showInternal inflates the layout. bind then runs once the root view
 * exists. Within bind, resolveType reads the radio groups according to entryMode and payType,
 * applyTypeUi shows the matching sections, and buildRequest validates the fields when the user
 * confirms.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.utils.NestedDimPopup;
import com.lanvavia.uhmcs.utils.NetsPosOperations;
import com.lanvavia.uhmcs.utils.UserUtils;

/**
 * NETS POS 交易冲正 / 退款弹窗
 * <p>
 * 入口：
 * 1) 终端菜单 → 冲正 / 退款（不预填 STAN）
 * 2) 支付结果弹窗 → 作废交易（按支付类型预填 STAN / TXN_ID）
 */
public class NetsReversalPopupWindow {

    /**
     * Decides where the operation comes from: in TERMINAL_MENU and FROM_PAYMENT_CHOOSE_OP
     * resolveType reads rg_terminal_operation, while in FROM_PAYMENT it derives the type from
     * payType.
     */
    public enum EntryMode {
        /** 终端菜单进入：用户选择操作类型，不预填 STAN */
        TERMINAL_MENU,
        /** 支付结果弹窗进入：按 payType 自动匹配操作类型，预填 STAN/TXN_ID */
        FROM_PAYMENT,
        /** 支付结果弹窗进入但类型无法自动判定（如 nets/nets_pos）：显示冲正/退款选择 */
        FROM_PAYMENT_CHOOSE_OP
    }

    /**
     * Called only after buildRequest has accepted the input and the popup has been dismissed;
     * cancelling never calls it.
     */
    public interface OnReversalConfirmedListener {
        void onConfirmed(NetsPosOperations.ReversalRequest request);
    }

    private final Activity activity;
    private final EntryMode entryMode;
    private final String payType;
    private final String prefilledStan;
    private final String prefilledTxnId;
    private final String prefilledAmount;
    private final String prefilledGateway;
    private final OnReversalConfirmedListener listener;
    /**
     * Reassigned inside the NestedDimPopup callback; root stays null until that callback runs, so
     * the private findViewById only works from bind onwards.
     */
    private PopupWindow popupWindow;
    private View root;

    public static void showTerminalMenu(Activity activity,
                                        OnReversalConfirmedListener listener) {
        // Empty payType and prefills leave every field blank, and resolveType returns NETSP_VOID
        // until another operation is checked.
        new NetsReversalPopupWindow(
                activity, EntryMode.TERMINAL_MENU, "", "", "", "", "", listener).showInternal();
    }

    public static void showForPayment(Activity activity, String payType, String reference,
                                       String amount, String processingGateway,
                                       OnReversalConfirmedListener listener) {
        String stan = "";
        String txnId = "";
        // For NETS card pay types the reference is treated as a transaction ID, chosen by
        // preferredReversalReference for that payType, and the STAN stays empty.
        if (NetsPosOperations.isNetsccType(payType)) {
            txnId = NetsPosOperations.preferredReversalReference(payType, reference);
        } else if (NetsPosOperations.isValidStan(reference)) {
            stan = NetsPosOperations.normalizeStan(reference);
        } else if (!TextUtils.isEmpty(reference)) {
            if (NetsPosOperations.isValidTransactionId(reference)) {
                txnId = NetsPosOperations.normalizeTransactionId(reference);
            }
            stan = reference.trim();
        }
        // Plain nets or nets_pos cannot be mapped to one operation, so they get the choose-op
        // mode; for example "NETS_POS " trims and lowercases to nets_pos.
        EntryMode mode = isAmbiguousNetsPayType(payType)
                ? EntryMode.FROM_PAYMENT_CHOOSE_OP
                : EntryMode.FROM_PAYMENT;
        new NetsReversalPopupWindow(activity, mode, payType, stan, txnId,
                amount, processingGateway, listener).showInternal();
    }

    private static boolean isAmbiguousNetsPayType(String payType) {
        if (TextUtils.isEmpty(payType)) {
            return false;
        }
        String type = payType.trim().toLowerCase();
        return "nets".equals(type) || "nets_pos".equals(type);
    }

    private NetsReversalPopupWindow(Activity activity,
                                     EntryMode entryMode,
                                     String payType,
                                     String prefilledStan,
                                     String prefilledTxnId,
                                     String prefilledAmount,
                                     String prefilledGateway,
                                     OnReversalConfirmedListener listener) {
        this.activity = activity;
        this.entryMode = entryMode;
        this.payType = payType;
        this.prefilledStan = prefilledStan;
        this.prefilledTxnId = prefilledTxnId;
        this.prefilledAmount = prefilledAmount;
        this.prefilledGateway = prefilledGateway;
        this.listener = listener;
    }

    private void showInternal() {
        // The callback sets root before calling bind, which depends on it; it also replaces
        // popupWindow with the window it is handed.
        popupWindow = NestedDimPopup.show(activity, R.layout.dialog_nets_reversal, (r, p) -> {
            popupWindow = p;
            root = r;
            bind();
        });
    }

    private void dismiss() {
        NestedDimPopup.dismiss(popupWindow);
    }

    /**
     * The generic cast is unchecked, so a wrong target type fails with ClassCastException at the
     * caller's assignment.
     */
    private <T extends View> T findViewById(int id) {
        return root.findViewById(id);
    }

    private void bind() {
        TextView tvTitle = findViewById(R.id.tv_reversal_title);
        TextView tvNote = findViewById(R.id.tv_reversal_note);
        RadioGroup rgOp = findViewById(R.id.rg_terminal_operation);
        RadioGroup rgCcAction = findViewById(R.id.rg_cc_action);
        LinearLayout layoutStan = findViewById(R.id.layout_stan);
        LinearLayout layoutCc = findViewById(R.id.layout_cc);
        EditText etStan = findViewById(R.id.et_stan);
        EditText etTxnId = findViewById(R.id.et_txn_id);
        EditText etGateway = findViewById(R.id.et_gateway);
        TextView tvAmountLabel = findViewById(R.id.tv_amount_label);
        EditText etAmount = findViewById(R.id.et_refund_amount);
        TextView tvMock = findViewById(R.id.tv_mock_badge);

        // 预填
        if (!TextUtils.isEmpty(prefilledStan)) etStan.setText(prefilledStan);
        if (!TextUtils.isEmpty(prefilledTxnId)) etTxnId.setText(prefilledTxnId);
        if (!TextUtils.isEmpty(prefilledAmount)) etAmount.setText(prefilledAmount);
        if (!TextUtils.isEmpty(prefilledGateway)) etGateway.setText(prefilledGateway);

        // The mock badge is read once per bind and does not follow later changes to the mock flag
        // while the popup is open.
        boolean mock = UserUtils.getInstance().isEcrMockMode();
        tvMock.setVisibility(mock ? View.VISIBLE : View.GONE);

        // The radio-group listeners and the initial calls all use this, so the title, note and
        // visible sections match what resolveType returns on confirm.
        Runnable refreshLayout = () -> {
            NetsPosOperations.ReversalType type = resolveType(rgOp, rgCcAction);
            applyTypeUi(type, tvTitle, tvNote, layoutStan, layoutCc,
                    rgCcAction, tvAmountLabel, etAmount);
        };

        if (entryMode == EntryMode.TERMINAL_MENU || entryMode == EntryMode.FROM_PAYMENT_CHOOSE_OP) {
            // 终端菜单、或 payType 为 nets/nets_pos（类型待确认）时：显示操作类型选择
            rgOp.setVisibility(View.VISIBLE);
            rgCcAction.setVisibility(View.GONE);
            rgOp.setOnCheckedChangeListener((g, id) -> refreshLayout.run());
            // When the payment gave a transaction ID but no valid STAN, the card void option is
            // preselected; the listener is registered just before, so this check also refreshes
            // the layout.
            if (entryMode == EntryMode.FROM_PAYMENT_CHOOSE_OP
                    && !TextUtils.isEmpty(prefilledTxnId)
                    && !NetsPosOperations.isValidStan(prefilledStan)) {
                rgOp.check(R.id.rb_op_netscc_void);
            }
            refreshLayout.run();
        } else {
            // 已知类型：隐藏操作类型选择
            rgOp.setVisibility(View.GONE);
            // Card pay types show the card action group; with nothing checked, resolveType treats
            // the action as a void.
            if (NetsPosOperations.isNetsccType(payType)) {
                rgCcAction.setVisibility(View.VISIBLE);
                rgCcAction.setOnCheckedChangeListener((g, id) -> refreshLayout.run());
            } else {
                rgCcAction.setVisibility(View.GONE);
            }
            refreshLayout.run();
        }

        findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            NetsPosOperations.ReversalType type = resolveType(rgOp, rgCcAction);
            NetsPosOperations.ReversalRequest request =
                    buildRequest(type, etStan, etTxnId, etGateway, etAmount);
            // On invalid input, buildRequest has already set an error on the offending field, so
            // the popup stays open for correction.
            if (request == null) return;
            // The popup is dismissed before the listener runs.
            dismiss();
            if (listener != null) listener.onConfirmed(request);
        });
    }

    /**
     * In the op-choosing modes, card void and card refund come from their buttons, and no check or
     * any other button gives NETSP_VOID. Otherwise card pay types give a refund only when
     * rb_cc_refund is checked, QR pay types give NETSQR_VOID, and the rest give NETSP_VOID.
     */
    private NetsPosOperations.ReversalType resolveType(RadioGroup rgOp, RadioGroup rgCcAction) {
        if (entryMode == EntryMode.TERMINAL_MENU || entryMode == EntryMode.FROM_PAYMENT_CHOOSE_OP) {
            int opId = rgOp.getCheckedRadioButtonId();
            if (opId == R.id.rb_op_netscc_void) {
                return NetsPosOperations.ReversalType.NETSCC_VOID;
            }
            if (opId == R.id.rb_op_netscc_refund) {
                return NetsPosOperations.ReversalType.NETSCC_REFUND;
            }
            return NetsPosOperations.ReversalType.NETSP_VOID;
        }
        if (NetsPosOperations.isNetsccType(payType)) {
            int ccId = rgCcAction.getCheckedRadioButtonId();
            return ccId == R.id.rb_cc_refund
                    ? NetsPosOperations.ReversalType.NETSCC_REFUND
                    : NetsPosOperations.ReversalType.NETSCC_VOID;
        }
        if (NetsPosOperations.isNetsqrType(payType)) {
            return NetsPosOperations.ReversalType.NETSQR_VOID;
        }
        return NetsPosOperations.ReversalType.NETSP_VOID;
    }

    /**
     * Card types show the transaction ID section and hide the STAN section, and only a refund
     * shows the amount. The card action group stays visible only in FROM_PAYMENT with a card
     * payType, so in the op-choosing modes the choice comes from rgOp alone.
     */
    private void applyTypeUi(NetsPosOperations.ReversalType type,
                              TextView tvTitle, TextView tvNote,
                              LinearLayout layoutStan, LinearLayout layoutCc,
                              RadioGroup rgCcAction,
                              TextView tvAmountLabel, EditText etAmount) {
        switch (type) {
            case NETSCC_VOID:
                tvTitle.setText(R.string.nets_cc_void_title);
                tvNote.setText(R.string.nets_cc_void_note);
                layoutStan.setVisibility(View.GONE);
                layoutCc.setVisibility(View.VISIBLE);
                rgCcAction.setVisibility(entryMode == EntryMode.FROM_PAYMENT
                        && NetsPosOperations.isNetsccType(payType) ? View.VISIBLE : View.GONE);
                tvAmountLabel.setVisibility(View.GONE);
                etAmount.setVisibility(View.GONE);
                break;
            case NETSCC_REFUND:
                tvTitle.setText(R.string.nets_cc_refund_title);
                tvNote.setText(R.string.nets_cc_refund_note);
                layoutStan.setVisibility(View.GONE);
                layoutCc.setVisibility(View.VISIBLE);
                rgCcAction.setVisibility(entryMode == EntryMode.FROM_PAYMENT
                        && NetsPosOperations.isNetsccType(payType) ? View.VISIBLE : View.GONE);
                tvAmountLabel.setVisibility(View.VISIBLE);
                etAmount.setVisibility(View.VISIBLE);
                break;
            case NETSQR_VOID:
                tvTitle.setText(R.string.nets_qr_void_title);
                tvNote.setText(R.string.nets_qr_void_note);
                layoutStan.setVisibility(View.VISIBLE);
                layoutCc.setVisibility(View.GONE);
                rgCcAction.setVisibility(View.GONE);
                break;
            case NETSP_VOID:
            default:
                tvTitle.setText(R.string.nets_void_title);
                tvNote.setText(R.string.nets_void_hint);
                layoutStan.setVisibility(View.VISIBLE);
                layoutCc.setVisibility(View.GONE);
                rgCcAction.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Returns null after setting an error on the first invalid field, checking the transaction ID
     * before the amount; a filled request carries only the fields its type needs.
     */
    private NetsPosOperations.ReversalRequest buildRequest(final NetsPosOperations.ReversalType type,
                                                           EditText etStan, EditText etTxnId,
                                                           EditText etGateway, EditText etAmount) {
        NetsPosOperations.ReversalRequest request = new NetsPosOperations.ReversalRequest(type);
        String gateway = etGateway.getText().toString().trim();
        switch (type) {
            case NETSCC_REFUND: {
                String txnId = etTxnId.getText().toString().trim();
                String amountText = etAmount.getText().toString().trim();
                if (!NetsPosOperations.isValidTransactionId(txnId)) {
                    etTxnId.setError(activity.getString(R.string.nets_txn_id_invalid));
                    return null;
                }
                // The amount is rejected when amountYuanToCents yields zero or less, which also
                // covers an empty amount field.
                if (NetsPosOperations.amountYuanToCents(amountText) <= 0) {
                    etAmount.setError(activity.getString(R.string.nets_refund_amount_invalid));
                    return null;
                }
                request.transactionId = NetsPosOperations.normalizeTransactionId(txnId);
                // The amount is stored as the trimmed yuan text the user typed; only the
                // transaction ID is normalized.
                request.amountYuan = amountText;
                request.processingGateway = gateway;
                return request;
            }
            case NETSCC_VOID: {
                String txnId = etTxnId.getText().toString().trim();
                if (!NetsPosOperations.isValidTransactionId(txnId)) {
                    etTxnId.setError(activity.getString(R.string.nets_txn_id_invalid));
                    return null;
                }
                request.transactionId = NetsPosOperations.normalizeTransactionId(txnId);
                request.processingGateway = gateway;
                return request;
            }
            case NETSP_VOID:
            // QR and POS voids share STAN handling and ignore the gateway and transaction ID
            // fields.
            case NETSQR_VOID: {
                String stan = etStan.getText().toString().trim();
                if (!NetsPosOperations.isValidStan(stan)) {
                    etStan.setError(activity.getString(R.string.nets_stan_invalid));
                    return null;
                }
                request.stan = NetsPosOperations.normalizeStan(stan);
                return request;
            }
            // Any other type returns null with no field error, so confirm does nothing visible.
            default:
                return null;
        }
    }
}
