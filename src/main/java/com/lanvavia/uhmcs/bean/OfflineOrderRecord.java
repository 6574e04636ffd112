/*
 * Stores one row of the offline order queue through LitePal, inheriting save and query methods
 * from LitePalSupport. Each row carries the serialized checkout, its upload status, a retry count,
 * the time the next attempt is due and the last error text. Callers update these between upload
 * attempts.
 */
package com.lanvavia.uhmcs.bean;

import org.litepal.crud.LitePalSupport;

/**
 * 离线订单队列的一行（LitePal 表）。localKey 为订单号，分笔支付的中间笔为 "订单号#笔数"；
 * payloadJson 为 CheckoutBean 的 JSON；status 0 待上传，1 上传中，2 永久失败。
 */
public class OfflineOrderRecord extends LitePalSupport {
    private String localKey;
    private String orderSn;
    /**
     * payType has a setter but no getter, so it is written to the table but never read back
     * through this class.
     */
    private String payType;
    private String payloadJson;
    private int status;
    private int retryCount;
    /**
     * The time, in milliseconds, at which this row is next due. It is kept with retryCount so both
     * can be updated together after a failed attempt.
     */
    private long nextRetryAtMs;
    private long createdAtMs;
    /**
     * Write-only here like payType: there is no getter, only setUpdatedAtMs.
     */
    private long updatedAtMs;
    private String lastError;

    public String getLocalKey() {
        return localKey;
    }

    public void setLocalKey(String localKey) {
        this.localKey = localKey;
    }

    public String getOrderSn() {
        return orderSn;
    }

    public void setOrderSn(String orderSn) {
        this.orderSn = orderSn;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getPayloadJson() {
        return payloadJson;
    }

    public void setPayloadJson(String payloadJson) {
        this.payloadJson = payloadJson;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getNextRetryAtMs() {
        return nextRetryAtMs;
    }

    public void setNextRetryAtMs(long nextRetryAtMs) {
        this.nextRetryAtMs = nextRetryAtMs;
    }

    public long getCreatedAtMs() {
        return createdAtMs;
    }

    public void setCreatedAtMs(long createdAtMs) {
        this.createdAtMs = createdAtMs;
    }

    public void setUpdatedAtMs(long updatedAtMs) {
        this.updatedAtMs = updatedAtMs;
    }

    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }
}
