/*
 * Holds one SKU of a commodity for a shop as plain fields with getters and setters: its prices,
 * stock, codes, unit, shelf-life details and the commodity it belongs to. The class has no logic
 * of its own. Every number is boxed, so a field that was never set reads null rather than 0, and a
 * caller that unboxes one must check it first.
 */
package com.zendavo.retailcashier.bean;

/**
 * A SKU (commod_sku_info). unitDesc is the unit's name and commodInfo the commodity, both filled by lookups.
 */
public class SkuInfo {
    /**
     * In the test fixtures idDesc takes values such as sku1, the same value that order details
     * carry as skuId. This class has no other id field.
     */
    private String idDesc;
    private Integer merchId;
    private Integer shopId;
    private Integer commodId;
    /**
     * In the fixtures price is what the order lines charge: 5 and 8, so an order of 2 x sku1 plus
     * 1 x sku2 comes to 2 x 5 + 8 = 18.
     */
    private Double price;
    /**
     * supply is the stock count; the fixtures seed 50 of each SKU and read it back from the
     * skuInfo that getCommods returns.
     */
    private Double supply;
    private Integer state;
    private String createTime;
    private String updateTime;
    /**
     * costPrice is kept apart from price; the fixtures seed 1 for both SKUs while their prices are
     * 5 and 8.
     */
    private Double costPrice;
    /**
     * The fixtures query getCommods by this code, for example 690001.
     */
    private String skuCode;
    private Double profitRate;
    private Integer unitId;
    private String unitDesc;
    private String commoditySpecs;
    private String place;
    private String produceDate;
    private Integer qualityDay;
    private Double memberPrice;
    private CommodInfo commodInfo;

    public String getIdDesc() {
        return idDesc;
    }

    public void setIdDesc(String idDesc) {
        this.idDesc = idDesc;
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

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Double getSupply() {
        return supply;
    }

    public void setSupply(Double supply) {
        this.supply = supply;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public Double getCostPrice() {
        return costPrice;
    }

    public void setCostPrice(Double costPrice) {
        this.costPrice = costPrice;
    }

    public String getSkuCode() {
        return skuCode;
    }

    public void setSkuCode(String skuCode) {
        this.skuCode = skuCode;
    }

    public Double getProfitRate() {
        return profitRate;
    }

    public void setProfitRate(Double profitRate) {
        this.profitRate = profitRate;
    }

    public Integer getUnitId() {
        return unitId;
    }

    public void setUnitId(Integer unitId) {
        this.unitId = unitId;
    }

    public String getUnitDesc() {
        return unitDesc;
    }

    public void setUnitDesc(String unitDesc) {
        this.unitDesc = unitDesc;
    }

    public String getCommoditySpecs() {
        return commoditySpecs;
    }

    public void setCommoditySpecs(String commoditySpecs) {
        this.commoditySpecs = commoditySpecs;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getProduceDate() {
        return produceDate;
    }

    public void setProduceDate(String produceDate) {
        this.produceDate = produceDate;
    }

    public Integer getQualityDay() {
        return qualityDay;
    }

    public void setQualityDay(Integer qualityDay) {
        this.qualityDay = qualityDay;
    }

    public Double getMemberPrice() {
        return memberPrice;
    }

    public void setMemberPrice(Double memberPrice) {
        this.memberPrice = memberPrice;
    }

    public CommodInfo getCommodInfo() {
        return commodInfo;
    }

    public void setCommodInfo(CommodInfo commodInfo) {
        this.commodInfo = commodInfo;
    }
}
