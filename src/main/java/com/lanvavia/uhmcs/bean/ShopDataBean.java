/*
 * Holds the signed-in cashier's shops as a list under data. The four receipt fields are the only
 * ones with setters, so local code can overwrite the hotline, QR code address, notes and thank-you
 * text on a parsed shop. Every other field stays as the reply gave it. The tax default and tax
 * mode are strings, as in LoginBase's regional block, so both sources can be read the same way.
 */
package com.lanvavia.uhmcs.bean;

import java.util.List;

/**
 * The signed-in cashier's shops; the first one is the current shop.
 */
public class ShopDataBean {
    private List<ShopData> data;

    public List<ShopData> getData() {
        return data;
    }

    public static class ShopData {
        private String shopuid;
        private String shop_name;
        private String address;
        private String phone;
        /**
         * An int, so a reply without expiry_warn_days yields 0 rather than null.
         */
        private int expiry_warn_days;
        private String tax_rate_default;
        private String tax_mode;
        private String refund_password;
        private String receipt_hotline;
        private String receipt_qrcode_url;
        private String receipt_notes;
        private String receipt_thank_you;

        public String getShopuid() {
            return shopuid;
        }

        public String getShop_name() {
            return shop_name;
        }

        public String getAddress() {
            return address;
        }

        public String getPhone() {
            return phone;
        }

        public int getExpiry_warn_days() {
            return expiry_warn_days;
        }

        public String getTax_rate_default() {
            return tax_rate_default;
        }

        public String getTax_mode() {
            return tax_mode;
        }

        public String getRefund_password() {
            return refund_password;
        }

        public String getReceipt_hotline() {
            return receipt_hotline;
        }

        public void setReceipt_hotline(String receipt_hotline) {
            this.receipt_hotline = receipt_hotline;
        }

        public String getReceipt_qrcode_url() {
            return receipt_qrcode_url;
        }

        public void setReceipt_qrcode_url(String receipt_qrcode_url) {
            this.receipt_qrcode_url = receipt_qrcode_url;
        }

        public String getReceipt_notes() {
            return receipt_notes;
        }

        public void setReceipt_notes(String receipt_notes) {
            this.receipt_notes = receipt_notes;
        }

        public String getReceipt_thank_you() {
            return receipt_thank_you;
        }

        public void setReceipt_thank_you(String receipt_thank_you) {
            this.receipt_thank_you = receipt_thank_you;
        }
    }
}
