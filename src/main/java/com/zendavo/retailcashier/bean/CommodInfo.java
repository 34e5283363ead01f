/*
 * Holds a commodity row together with the SKU it is sold as and that SKU's secondary codes, so one
 * object carries all of an item's data. Nothing is computed or checked here: each setter stores
 * its argument as given and each getter returns it. The SkuInfo and the code list are therefore
 * shared with whoever set them, and changes made through either reference are seen by both.
 */
package com.zendavo.retailcashier.bean;

import java.util.List;

/**
 * A commodity (commod_info) with the SKU it is sold as and that SKU's secondary codes.
 */
public class CommodInfo {
    private Integer id;
    private Integer merchId;
    private Integer shopId;
    /**
     * Refers to its category by id only; no CommodCategory object is held.
     */
    private Integer categoryId;
    private String commodName;
    private String commodDesc;
    private String thumbnail;
    /**
     * Boxed, so a row without a value yields null here.
     */
    private Integer feeMode;
    private Integer state;
    private Integer removed;
    /**
     * Kept as text, unlike MerchantInfo, which uses Date for its times.
     */
    private String createTime;
    private String updateTime;
    private Integer allowTalkPrice;
    private Integer sortId;
    /**
     * Null until set, so check it before reading data through it.
     */
    private SkuInfo skuInfo;
    /**
     * Returns the same list instance that was passed to setViceCodes; it is null until set and may
     * be empty.
     */
    private List<CommodSkuSubCode> viceCodes;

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

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public String getCommodName() {
        return commodName;
    }

    public void setCommodName(String commodName) {
        this.commodName = commodName;
    }

    public String getCommodDesc() {
        return commodDesc;
    }

    public void setCommodDesc(String commodDesc) {
        this.commodDesc = commodDesc;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Integer getFeeMode() {
        return feeMode;
    }

    public void setFeeMode(Integer feeMode) {
        this.feeMode = feeMode;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Integer getRemoved() {
        return removed;
    }

    public void setRemoved(Integer removed) {
        this.removed = removed;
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

    public Integer getAllowTalkPrice() {
        return allowTalkPrice;
    }

    public void setAllowTalkPrice(Integer allowTalkPrice) {
        this.allowTalkPrice = allowTalkPrice;
    }

    public Integer getSortId() {
        return sortId;
    }

    public void setSortId(Integer sortId) {
        this.sortId = sortId;
    }

    public SkuInfo getSkuInfo() {
        return skuInfo;
    }

    public void setSkuInfo(SkuInfo skuInfo) {
        this.skuInfo = skuInfo;
    }

    public List<CommodSkuSubCode> getViceCodes() {
        return viceCodes;
    }

    public void setViceCodes(List<CommodSkuSubCode> viceCodes) {
        this.viceCodes = viceCodes;
    }
}
