package com.zendavo.retailcashier.bean;

/**
 * One row of an activity joined with one of its SKUs: the activity's fields plus the commodity
 * and SKU it applies to.
 */
public class MarketActivityFullInfo extends MarketActivi {
    private Integer commodId;
    private String skuId;

    public Integer getCommodId() {
        return commodId;
    }

    public void setCommodId(Integer commodId) {
        this.commodId = commodId;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }
}
