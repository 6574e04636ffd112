/*
 * A read-only handover row. The payment and refund breakdowns stay as raw JSON strings that
 * callers must parse into pay type and total pairs themselves.
 */
package com.lanvavia.uhmcs.bean;

/**
 * One shift-handover (交班) record of Supermarket/relieveShiftList; paymentjson / refundjson hold
 * the JSON arrays of {pay_type,total} collected and refunded in that shift.
 */
public class RelieveShiftBean {
    private int id;
    private long createtime;
    private String nickname;
    private String paymentjson;
    private String refundjson;

    public int getId() {
        return id;
    }

    public long getCreatetime() {
        return createtime;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPaymentjson() {
        return paymentjson;
    }

    public String getRefundjson() {
        return refundjson;
    }
}
