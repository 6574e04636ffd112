/*
 * Carries one checkout as flat fields: order identity and status, payment details and amounts,
 * member, shop, user and machine identifiers, cash figures, and the goods lines flattened into a
 * single JSON string. GoodsJsonBean describes one goods line, and a list of them travels inside
 * goodsjson as text, so an order and its lines move as one object. Money amounts are Strings, so
 * whatever decimal formatting the caller sets is carried unchanged and no arithmetic happens in
 * this class.
 */
package com.lanvavia.uhmcs.bean;

/**
 * 结算单：Supermarket/addOrderzh 的请求体，也是离线队列保存的内容。goodsjson 为 GoodsJsonBean 数组的 JSON 文本。
 */
public class CheckoutBean {
    private String order_sn;
    /**
     * order_status, type, allNum and queue_no are primitives, so an object that never had them set
     * reads 0 rather than null, and a reader cannot tell an unset value from a real 0.
     */
    private int order_status;
    private String pay_type;
    private String pay_time;
    /**
     * pay_fee, total_fee, total_amount, discount_fee and coupon_fee are all strings; nothing here
     * parses them or checks that they agree with each other, so that work falls to whoever fills
     * or reads the object.
     */
    private String pay_fee;
    private String total_fee;
    private String total_amount;
    private String discount_fee;
    private String coupon_fee;
    private String member_phone;
    private String member_name;
    private int type;
    private String xf_type;
    private String order_tags;
    private String transaction_id;
    private String pay_display_name;
    private String nets_json;
    /**
     * cash_price and cash_change are stored exactly as given; nothing here computes one from the
     * other or from pay_fee.
     */
    private String cash_price;
    private String cash_change;
    /**
     * authCode, transaction_id, nets_json, pay_display_name, xf_type and order_tags have setters
     * but no getters, so within this class they can be written but not read back.
     */
    private String authCode;
    private String shop_id;
    private String user_id;
    private String machineNumber;
    /**
     * Holds the goods lines as text, not objects; getGoodsjson returns that text and it has to be
     * parsed back into GoodsJsonBean entries to reach a single line or its goods_num.
     */
    private String goodsjson;
    /**
     * allNum is set independently of goodsjson; nothing here checks it against the goods_num
     * values inside the goods text.
     */
    private int allNum;
    private int queue_no;

    /**
     * Nothing here generates order_sn, so an object built without calling setOrder_sn carries
     * null.
     */
    public String getOrder_sn() {
        return order_sn;
    }

    public void setOrder_sn(String order_sn) {
        this.order_sn = order_sn;
    }

    public int getOrder_status() {
        return order_status;
    }

    public void setOrder_status(int order_status) {
        this.order_status = order_status;
    }

    public String getPay_type() {
        return pay_type;
    }

    public void setPay_type(String pay_type) {
        this.pay_type = pay_type;
    }

    public String getPay_time() {
        return pay_time;
    }

    public void setPay_time(String pay_time) {
        this.pay_time = pay_time;
    }

    public String getPay_fee() {
        return pay_fee;
    }

    public void setPay_fee(String pay_fee) {
        this.pay_fee = pay_fee;
    }

    public String getTotal_fee() {
        return total_fee;
    }

    public void setTotal_fee(String total_fee) {
        this.total_fee = total_fee;
    }

    public void setTotal_amount(String total_amount) {
        this.total_amount = total_amount;
    }

    public String getDiscount_fee() {
        return discount_fee;
    }

    public void setDiscount_fee(String discount_fee) {
        this.discount_fee = discount_fee;
    }

    public String getCoupon_fee() {
        return coupon_fee;
    }

    public void setCoupon_fee(String coupon_fee) {
        this.coupon_fee = coupon_fee;
    }

    public String getMember_phone() {
        return member_phone;
    }

    public void setMember_phone(String member_phone) {
        this.member_phone = member_phone;
    }

    public String getMember_name() {
        return member_name;
    }

    public void setMember_name(String member_name) {
        this.member_name = member_name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setXf_type(String xf_type) {
        this.xf_type = xf_type;
    }

    public void setOrder_tags(String order_tags) {
        this.order_tags = order_tags;
    }

    public void setTransaction_id(String transaction_id) {
        this.transaction_id = transaction_id;
    }

    public void setPay_display_name(String pay_display_name) {
        this.pay_display_name = pay_display_name;
    }

    public void setNets_json(String nets_json) {
        this.nets_json = nets_json;
    }

    public String getCash_price() {
        return cash_price;
    }

    public void setCash_price(String cash_price) {
        this.cash_price = cash_price;
    }

    public String getCash_change() {
        return cash_change;
    }

    public void setCash_change(String cash_change) {
        this.cash_change = cash_change;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getShop_id() {
        return shop_id;
    }

    public void setShop_id(String shop_id) {
        this.shop_id = shop_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setMachineNumber(String machineNumber) {
        this.machineNumber = machineNumber;
    }

    public String getGoodsjson() {
        return goodsjson;
    }

    public void setGoodsjson(String goodsjson) {
        this.goodsjson = goodsjson;
    }

    public void setAllNum(int allNum) {
        this.allNum = allNum;
    }

    public int getQueue_no() {
        return queue_no;
    }

    public void setQueue_no(int queue_no) {
        this.queue_no = queue_no;
    }

    /** goodsjson 中的一行商品。 */
    public static class GoodsJsonBean {
        /**
         * goods_num is an int count while every price and discount in the line is a String, so a
         * line total is not stored and must be worked out by whoever reads the line.
         */
        private String title;
        private int goods_num;
        private String pay_price;
        private String goods_price;
        private String discount;
        private String online_type;
        private String goods_id;
        /**
         * goods_sn, sn and goods_id are independent strings copied as given; none is derived from
         * another.
         */
        private String goods_sn;
        private String sn;
        private String goods_sku_text;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public int getGoods_num() {
            return goods_num;
        }

        public void setGoods_num(int goods_num) {
            this.goods_num = goods_num;
        }

        public void setPay_price(String pay_price) {
            this.pay_price = pay_price;
        }

        public void setGoods_price(String goods_price) {
            this.goods_price = goods_price;
        }

        public void setDiscount(String discount) {
            this.discount = discount;
        }

        public void setOnline_type(String online_type) {
            this.online_type = online_type;
        }

        public void setGoods_id(String goods_id) {
            this.goods_id = goods_id;
        }

        public void setGoods_sn(String goods_sn) {
            this.goods_sn = goods_sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public String getGoods_sku_text() {
            return goods_sku_text;
        }

        public void setGoods_sku_text(String goods_sku_text) {
            this.goods_sku_text = goods_sku_text;
        }
    }
}
