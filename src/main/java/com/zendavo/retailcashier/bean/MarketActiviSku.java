/*
 * Links an activity id to one commodity and one SKU of it, as a bare bean with getters and setters
 * and no checks.
 */
package com.zendavo.retailcashier.bean;

public class MarketActiviSku {
    private Integer activiId; // '优惠编号',
    private Integer commodId; // '商品编号',
    /**
     * The SKU id is text, while the activity and commodity ids are nullable Integers, so any of
     * the three may be absent.
     */
    private String skuId; // '单品编号',
    private String skuIdDesc; // '商品的一个单品编号明细描述',

    public Integer getActiviId() {
        return activiId;
    }

    public void setActiviId(Integer activiId) {
        this.activiId = activiId;
    }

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

    public String getSkuIdDesc() {
        return skuIdDesc;
    }

    public void setSkuIdDesc(String skuIdDesc) {
        this.skuIdDesc = skuIdDesc;
    }
}
