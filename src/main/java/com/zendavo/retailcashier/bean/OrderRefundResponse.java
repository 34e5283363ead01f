/*
 * Returns two orders together after a refund: the original order and the refund order, both as
 * MerchantOrderInfo, each set separately and possibly null.
 */
package com.zendavo.retailcashier.bean;

public class OrderRefundResponse {

    private MerchantOrderInfo origiOrderInfo;

    private MerchantOrderInfo refundInfo;

    public MerchantOrderInfo getOrigiOrderInfo() {
        return origiOrderInfo;
    }

    public void setOrigiOrderInfo(MerchantOrderInfo origiOrderInfo) {
        this.origiOrderInfo = origiOrderInfo;
    }

    public MerchantOrderInfo getRefundInfo() {
        return refundInfo;
    }

    public void setRefundInfo(MerchantOrderInfo refundInfo) {
        this.refundInfo = refundInfo;
    }
}
