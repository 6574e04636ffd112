package com.lanvavia.uhmcs.bean;

import java.math.BigDecimal;

/**
 * 挂单：挂单时间、合计金额、备注。
 */
public class RegistrationShopBean {
    private String time;
    private BigDecimal total_price;
    private String customer_note;

    public String getTime() {
        return time;
    }

    public BigDecimal getTotal_price() {
        return total_price;
    }

    public String getCustomer_note() {
        return customer_note;
    }
}
