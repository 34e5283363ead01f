package com.zendavo.retailcashier.bean.aiidentify;

/**
 * The merchant and shop a recognition request is for.
 */
public class BaseRequest {
    private String merchId;
    private String shopId;

    public String getMerchId() {
        return merchId;
    }

    public void setMerchId(String merchId) {
        this.merchId = merchId;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }
}
