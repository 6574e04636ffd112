/*
 * Holds the shop's merchant payment accounts as a list under data. Each entry has an id, a
 * merchant, a sub-merchant id, an auth token and an int default flag. All fields are read-only
 * after parsing, and the list is null if the reply has no data key.
 */
package com.lanvavia.uhmcs.bean;

import java.util.List;

/**
 * Reply of Supermarket/paymentList: the shop's merchant payment accounts.
 */
public class PaymentBean {
    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private int id;
        private String merchant;
        private String sub_mch_id;
        private String app_auth_token;
        private int zh_default;

        public int getId() {
            return id;
        }

        public String getMerchant() {
            return merchant;
        }

        public String getSub_mch_id() {
            return sub_mch_id;
        }

        public String getApp_auth_token() {
            return app_auth_token;
        }

        public int getZh_default() {
            return zh_default;
        }
    }
}
