package com.zendavo.retailcashier.bean;

/**
 * Links an order to one of its refunds (tb_order_refund).
 */
public class OrderRefundInfo {
    private String orderId;
    private String refundId;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getRefundId() {
        return refundId;
    }

    public void setRefundId(String refundId) {
        this.refundId = refundId;
    }
}
