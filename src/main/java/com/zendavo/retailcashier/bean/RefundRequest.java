/*
 * Pairs an order id with a MerchantOrderInfo describing the refund; both are plain references set
 * by the caller and may be null.
 */
package com.zendavo.retailcashier.bean;

public class RefundRequest {
    private String orderId;
    private MerchantOrderInfo refundInfo;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public MerchantOrderInfo getRefundInfo() {
        return refundInfo;
    }

    public void setRefundInfo(MerchantOrderInfo refundInfo) {
        this.refundInfo = refundInfo;
    }
}
