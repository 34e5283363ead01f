/*
 * Describes one item line of a refund, linked to its refund by the refundId string and to a
 * product through skuId, commodId, categoryId and an attached SkuInfo object. Fields are set and
 * read directly with no checks, so every field starts null. Quantity is a Double while price,
 * total amount and weight are BigDecimal, and skuTotalAmount is stored as given rather than
 * computed from skuNum and skuPrice.
 */
package com.zendavo.retailcashier.bean;

import java.math.BigDecimal;
import java.util.Date;

public class RefundDetail {
    private Long id;
    private String refundId;
    private String skuId;
    /**
     * skuNum is a Double, so fractional quantities fit; multiplying it with skuPrice needs a
     * conversion such as BigDecimal.valueOf to stay in decimal arithmetic.
     */
    private Double skuNum;
    private BigDecimal skuPrice;
    private BigDecimal skuTotalAmount;
    private String tagInfo;
    private String comment;
    /**
     * createTime is a mutable Date and the getter returns the stored object itself, so a caller
     * that changes it changes this bean as well.
     */
    private Date createTime;
    private Integer sortby;
    private Integer feeMode;
    private BigDecimal weight;
    private Integer commodId;
    private Integer categoryId;
    private String salemanInfo;
    private String commodName;
    /**
     * The setter keeps the caller's SkuInfo instance rather than a copy, so later changes to that
     * object show through here.
     */
    private SkuInfo skuInfo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getRefundId() {
        return refundId;
    }

    public void setRefundId(String refundId) {
        this.refundId = refundId;
    }

    public String getSkuId() {
        return skuId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public Double getSkuNum() {
        return skuNum;
    }

    public void setSkuNum(Double skuNum) {
        this.skuNum = skuNum;
    }

    public BigDecimal getSkuPrice() {
        return skuPrice;
    }

    public void setSkuPrice(BigDecimal skuPrice) {
        this.skuPrice = skuPrice;
    }

    public BigDecimal getSkuTotalAmount() {
        return skuTotalAmount;
    }

    public void setSkuTotalAmount(BigDecimal skuTotalAmount) {
        this.skuTotalAmount = skuTotalAmount;
    }

    public String getTagInfo() {
        return tagInfo;
    }

    public void setTagInfo(String tagInfo) {
        this.tagInfo = tagInfo;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Integer getSortby() {
        return sortby;
    }

    public void setSortby(Integer sortby) {
        this.sortby = sortby;
    }

    public Integer getFeeMode() {
        return feeMode;
    }

    public void setFeeMode(Integer feeMode) {
        this.feeMode = feeMode;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    public Integer getCommodId() {
        return commodId;
    }

    public void setCommodId(Integer commodId) {
        this.commodId = commodId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public String getSalemanInfo() {
        return salemanInfo;
    }

    public void setSalemanInfo(String salemanInfo) {
        this.salemanInfo = salemanInfo;
    }

    public String getCommodName() {
        return commodName;
    }

    public void setCommodName(String commodName) {
        this.commodName = commodName;
    }

    public SkuInfo getSkuInfo() {
        return skuInfo;
    }

    public void setSkuInfo(SkuInfo skuInfo) {
        this.skuInfo = skuInfo;
    }
}
