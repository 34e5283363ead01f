/*
 * Groups an original order, a related order and a RefundInfo. Like OrderRefundResponse it pairs
 * two MerchantOrderInfo values, but it also carries the RefundInfo as a separate third field, and
 * any of the three may be null.
 */
package com.zendavo.retailcashier.bean;

public class OrderRefundSyncInfo {

    private MerchantOrderInfo origiOrderInfo;

    private MerchantOrderInfo orderInfo;

    private RefundInfo refundInfo;


    public MerchantOrderInfo getOrigiOrderInfo() {
        return origiOrderInfo;
    }

    public void setOrigiOrderInfo(MerchantOrderInfo origiOrderInfo) {
        this.origiOrderInfo = origiOrderInfo;
    }

    public MerchantOrderInfo getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(MerchantOrderInfo orderInfo) {
        this.orderInfo = orderInfo;
    }

    public RefundInfo getRefundInfo() {
        return refundInfo;
    }

    public void setRefundInfo(RefundInfo refundInfo) {
        this.refundInfo = refundInfo;
    }

}
