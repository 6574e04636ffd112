/*
 * Holds a cart put on hold. It is built once through its constructor and read through getters,
 * with no setters. The goods list is kept as the very list passed in, so later changes to that
 * list show through this object.
 */
package com.lanvavia.uhmcs.bean;

import java.math.BigDecimal;
import java.util.List;

/**
 * 挂单：挂单时间、合计金额、备注和购物车商品行。
 */
public class RegistrationShopBean {
    private String time;
    /**
     * A BigDecimal rather than the string amounts the server beans use, so held totals can be
     * compared or summed without parsing.
     */
    private BigDecimal total_price;
    private String customer_note;
    private List<GrouponGoodsBean.GrouponGoodsModel> goods;

    public RegistrationShopBean(String time, BigDecimal total_price, String customer_note,
                                List<GrouponGoodsBean.GrouponGoodsModel> goods) {
        this.time = time;
        this.total_price = total_price;
        this.customer_note = customer_note;
        this.goods = goods;
    }

    public String getTime() {
        return time;
    }

    public BigDecimal getTotal_price() {
        return total_price;
    }

    public String getCustomer_note() {
        return customer_note;
    }

    public List<GrouponGoodsBean.GrouponGoodsModel> getGoods() {
        return goods;
    }
}
