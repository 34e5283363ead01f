/*
 * Holds one marketing activity with the SKUs it covers and has no logic of its own.
 * MarketActivityFullInfo extends it to carry a single commodity and SKU per row instead of the
 * list. Each setter keeps the reference it is given and each getter returns it, so the activiSkus
 * list is shared with whoever set it.
 */
package com.zendavo.retailcashier.bean;

import java.util.List;

/**
 * A marketing activity (tb_market_activi) with the SKUs it applies to.
 */
public class MarketActivi {
    private Integer id;
    private Integer merchId;
    private Integer shopId;
    private String activiName;
    private String shortName;
    /**
     * Boxed code; this class gives none of its values a meaning.
     */
    private Integer activiType;
    /**
     * A Double holds binary floating point, so a value such as 0.1 is not stored exactly, and any
     * arithmetic on it carries that rounding.
     */
    private Double discount;
    /**
     * Start and end are text as stored; nothing here parses them or checks that the start comes
     * before the end.
     */
    private String effectStartTime;
    private String effectEndTime;
    private Integer status;
    private Integer effectScope;
    /**
     * Uses the same floating-point representation as discount, and is null when the row has no
     * value.
     */
    private Double scopePrice;
    private String createTime;
    private String updateTime;
    private Integer removed;
    /**
     * Null until set, and empty when the activity covers no SKUs.
     */
    private List<MarketActiviSku> activiSkus;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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

    public String getActiviName() {
        return activiName;
    }

    public void setActiviName(String activiName) {
        this.activiName = activiName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public Integer getActiviType() {
        return activiType;
    }

    public void setActiviType(Integer activiType) {
        this.activiType = activiType;
    }

    public Double getDiscount() {
        return discount;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public String getEffectStartTime() {
        return effectStartTime;
    }

    public void setEffectStartTime(String effectStartTime) {
        this.effectStartTime = effectStartTime;
    }

    public String getEffectEndTime() {
        return effectEndTime;
    }

    public void setEffectEndTime(String effectEndTime) {
        this.effectEndTime = effectEndTime;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getEffectScope() {
        return effectScope;
    }

    public void setEffectScope(Integer effectScope) {
        this.effectScope = effectScope;
    }

    public Double getScopePrice() {
        return scopePrice;
    }

    public void setScopePrice(Double scopePrice) {
        this.scopePrice = scopePrice;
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

    public Integer getRemoved() {
        return removed;
    }

    public void setRemoved(Integer removed) {
        this.removed = removed;
    }

    public List<MarketActiviSku> getActiviSkus() {
        return activiSkus;
    }

    public void setActiviSkus(List<MarketActiviSku> activiSkus) {
        this.activiSkus = activiSkus;
    }
}
