/*
 * Holds one server-side order parsed from the order list and pickup queue replies, with its
 * snake_case fields matching the reply's keys. Money amounts stay as strings, while status, refund
 * flag, consumption type, queue number, pickup state and the two times are ints. The nested types
 * hold the order's goods rows and its payment records. After parsing, only pickup_status and the
 * contents of the payment records can be changed, so these are the parts that callers update in
 * place.
 */
package com.lanvavia.uhmcs.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务端订单：Supermarket/orderList 的 data.data[] 与 Supermarket/pickupQueueList 的 data[] 元素。
 * order_status 2 为已结清；refund_type 2 为已退款；xf_type 2 为会员充值。
 */
public class LastOrderBean {
    private String order_sn;
    private String pay_type;
    private String pay_fee;
    private String total_fee;
    private String total_amount;
    private String coupon_fee;
    private String discount_fee;
    private int order_status;
    private int refund_type;
    private String transaction_id;
    /**
     * paytime and createtime are ints here, while RelieveShiftBean keeps its createtime as a long,
     * so the two beans cannot share time-handling code without converting.
     */
    private int paytime;
    private int createtime;
    /**
     * The queue number and the pickup state belong to the pickup queue reply; pickup_status is the
     * only order field with a setter.
     */
    private int queue_no;
    private int pickup_status;
    /**
     * Goods rows of the order; no code here assigns this field, so it stays null when the parsed
     * reply has no order_item key.
     */
    private List<GoodsJsonBean> order_item;
    private int xf_type;
    private String number;
    private String phone;
    private String cash_user_sn;
    private String machineNumber;
    /** 该单的各笔支付记录（组合支付时多笔）。 */
    private ArrayList<PaymentlogBean> paymentlog;

    public String getOrder_sn() {
        return order_sn;
    }

    public String getPay_type() {
        return pay_type;
    }

    public String getPay_fee() {
        return pay_fee;
    }

    public String getTotal_fee() {
        return total_fee;
    }

    public String getTotal_amount() {
        return total_amount;
    }

    public String getCoupon_fee() {
        return coupon_fee;
    }

    public String getDiscount_fee() {
        return discount_fee;
    }

    public int getOrder_status() {
        return order_status;
    }

    public int getRefund_type() {
        return refund_type;
    }

    public String getTransaction_id() {
        return transaction_id;
    }

    public int getPaytime() {
        return paytime;
    }

    public int getCreatetime() {
        return createtime;
    }

    public int getQueue_no() {
        return queue_no;
    }

    public int getPickup_status() {
        return pickup_status;
    }

    /**
     * Lets callers change the pickup state on the parsed object itself, so every holder of this
     * same instance sees the new value.
     */
    public void setPickup_status(int pickup_status) {
        this.pickup_status = pickup_status;
    }

    public List<GoodsJsonBean> getOrder_item() {
        return order_item;
    }

    public int getXf_type() {
        return xf_type;
    }

    public String getNumber() {
        return number;
    }

    public String getPhone() {
        return phone;
    }

    public String getCash_user_sn() {
        return cash_user_sn;
    }

    public String getMachineNumber() {
        return machineNumber;
    }

    /** 返回订单自身保存的支付记录（调用方会改写其中的元素），无记录时为 null。 */
    public ArrayList<PaymentlogBean> resolvedPaymentLogs() {
        return paymentlog;
    }

    /** 一笔支付记录；order_status 4 为已退款。 */
    public static class PaymentlogBean {
        private String order_sn;
        private String pay_type;
        private String transaction_id;
        private String receivedmoney;
        private int order_status;
        private String pay_display_name;
        private String applied_fee;
        private String face_amount;
        private String change_amount;

        public String getOrder_sn() {
            return order_sn;
        }

        public void setOrder_sn(String order_sn) {
            this.order_sn = order_sn;
        }

        public String getPay_type() {
            return pay_type;
        }

        public void setPay_type(String pay_type) {
            this.pay_type = pay_type;
        }

        public String getTransaction_id() {
            return transaction_id;
        }

        public void setTransaction_id(String transaction_id) {
            this.transaction_id = transaction_id;
        }

        public String getReceivedmoney() {
            return receivedmoney;
        }

        public void setReceivedmoney(String receivedmoney) {
            this.receivedmoney = receivedmoney;
        }

        public int getOrder_status() {
            return order_status;
        }

        public void setOrder_status(int order_status) {
            this.order_status = order_status;
        }

        public String getPay_display_name() {
            return pay_display_name;
        }

        public String getApplied_fee() {
            return applied_fee;
        }

        public String getFace_amount() {
            return face_amount;
        }

        public String getChange_amount() {
            return change_amount;
        }
    }

    /** 订单中的一行商品。 */
    public static class GoodsJsonBean {
        private String title;
        private String goods_sku_text;
        private String goods_price;
        private int goods_num;
        private String discounted_price;
        private String pay_price;

        public String getTitle() {
            return title;
        }

        public String getGoods_sku_text() {
            return goods_sku_text;
        }

        public String getGoods_price() {
            return goods_price;
        }

        public int getGoods_num() {
            return goods_num;
        }

        public String getDiscounted_price() {
            return discounted_price;
        }

        public String getPay_price() {
            return pay_price;
        }
    }
}
