/*
 * Holds the custom code for one SKU of a commodity, scoped by merchant, shop and commodity ids. It
 * is a plain mutable bean with a getter and setter per field. No field is checked or defaulted, so
 * every field stays null until its setter is called.
 */
package com.zendavo.retailcashier.bean;

public class CommodSkuSubCode {
    /**
     * Kept as a String rather than a number, so callers pass and compare it as text.
     */
    private String idDesc; // '日志的序号',

    private String skuIdDesc; // '商品单品SKU',
    private String skuCode; // '单品的自定义编码，用于自定义盘点及打印条码',

    private Integer merchId; // '商户编号',
    private Integer shopId; // '店铺编号',
    private Integer commodId; // '商品编号',

    public String getIdDesc() {
        return idDesc;
    }

    public void setIdDesc(String idDesc) {
        this.idDesc = idDesc;
    }

    public String getSkuIdDesc() {
        return skuIdDesc;
    }

    public void setSkuIdDesc(String skuIdDesc) {
        this.skuIdDesc = skuIdDesc;
    }

    public String getSkuCode() {
        return skuCode;
    }

    public void setSkuCode(String skuCode) {
        this.skuCode = skuCode;
    }

    public Integer getMerchId() {
        return merchId;
    }

    public void setMerchId(Integer merchId) {
        this.merchId = merchId;
    }

    public Integer getShopId() {
        return shopId;
    }

    public void setShopId(Integer shopId) {
        this.shopId = shopId;
    }

    public Integer getCommodId() {
        return commodId;
    }

    public void setCommodId(Integer commodId) {
        this.commodId = commodId;
    }
}
