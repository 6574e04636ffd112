package com.lanvavia.uhmcs.bean;

/**
 * One tender line for receipts.
 */
public class ReceiptPaymentLine {

    public String payType;
    public String displayName;
    /** Amount for display (tendered). */
    public String amount;
    /** Amount applied to the order total. */
    public String appliedAmount;
    /** The payment's own transaction id (none for cash, voucher or custom). */
    public String transactionId;

    /**
     * The applied amount is the same as the tendered amount.
     */
    public ReceiptPaymentLine(String payType, String displayName, String amount) {
        this(payType, displayName, amount, amount);
    }

    public ReceiptPaymentLine(String payType, String displayName, String amount, String appliedAmount) {
        this.payType = payType != null ? payType : "";
        this.displayName = displayName != null ? displayName : "";
        this.amount = amount != null ? amount : "";
        // A null or empty applied amount falls back to the already-normalized amount, so this
        // constructor never leaves a field null.
        this.appliedAmount = appliedAmount != null && !appliedAmount.isEmpty() ? appliedAmount : this.amount;
    }

    /**
     * Leaves every field null. appliedOrDisplay copes with that.
     */
    public ReceiptPaymentLine() {
    }

    /** Amount to print as tender applied to order. */
    public String appliedOrDisplay() {
        // Blank counts as missing here, so whitespace also falls back to amount. The result is
        // never null.
        if (appliedAmount != null && !appliedAmount.trim().isEmpty()) {
            return appliedAmount;
        }
        return amount != null ? amount : "";
    }
}
