/*
 * Models one member lookup response: an int code, a message and a list of DataBean member rows
 * read through getters.
 */
package com.lanvavia.uhmcs.bean;

import java.util.List;

/**
 * 会员查询结果：{"code":1,"msg":"...","data":[会员...]}
 */
public class ClubCardBean {
    private int code;
    private String msg;
    private List<DataBean> data;

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public List<DataBean> getData() {
        return data;
    }

    public void setData(List<DataBean> data) {
        this.data = data;
    }

    /**
     * DataBean has getters only, so its fields get values only by being written directly, as a
     * JSON deserializer does by field name; renaming a field stops it matching its key. amount and
     * balance are strings and must be parsed before any arithmetic.
     */
    public static class DataBean {
        private String id;
        private String name;
        private String number;
        private String phone;
        private String card_no;
        private String amount;
        private String balance;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getNumber() {
            return number;
        }

        public String getPhone() {
            return phone;
        }

        public String getCard_no() {
            return card_no;
        }

        public String getAmount() {
            return amount;
        }

        public String getBalance() {
            return balance;
        }
    }
}
