/*
 * Describes one line of an order: the SKU bought, its quantity or weight, the unit prices before
 * and after discount, the line total, and copies of commodity data such as name and category.
 * Nothing here computes skuTotalAmount from skuPrice and skuNum, so whoever fills the bean must
 * keep the total consistent. The line refers to its order only through orderId. It may carry both
 * an activity id and the activity object, and the two are set independently.
 */
package com.zendavo.retailcashier.bean;

import java.math.BigDecimal;
import java.util.Date;

public class MerchantOrderDetail {
    private Long id; // '订单明细编号',
    private String orderId; // '订单号',
    private String skuId; // '商品SKU',
    /**
     * A Double so it can hold fractional weights such as 0.35. Mixing it with the BigDecimal
     * prices needs an explicit conversion, because Double arithmetic alone drifts; for example,
     * 0.1 + 0.2 is not exactly 0.3.
     */
    private Double skuNum; // '下单数量，该字段存在2个作用：a.作为称重型商品的重量(单位:KG)； b.非称重型的数量',
    private BigDecimal rawPrice; // '商品原单价',
    private BigDecimal skuPrice; // '下单价格',
    /**
     * Not derived here: with skuPrice 12.50 and skuNum 2, the caller must store 25.00 itself, and
     * a later change to either field leaves this value stale.
     */
    private BigDecimal skuTotalAmount; // '订单总金额=实际售卖价 * 下单数量',
    /**
     * Kept as raw JSON text and not parsed in this bean, so a malformed string is only noticed by
     * whatever code reads it.
     */
    private String tagInfo; // '商品标签JSON串，比如是否新品，是否热销等。格式为：{"tags":[1, 2, 3]}，标签可以支持后续扩展',
    private String comment; // '商品下单备注',
    private Date createTime; // '创建时间',
    /**
     * Nullable Integer, so code that orders lines by it must decide where null values go.
     */
    private Integer sortby; // '排号，用于在购买列表中排列商品购买顺序',
    private Integer feeMode; // '0:克， 1:千克，2:箱',
    private BigDecimal weight; // '重量',
    private Integer commodId; // '商品编号',
    private Integer categoryId; // '类目编号',
    private String salemanInfo; // '导购信息',
    private String commodName; // '商品名称',
    private Integer activiId; // '此订单对应使用的优惠活动编号',
    private String shortName; // '商品简称，聚合支付的商品名称不能带特殊符号',
    /**
     * Typed as SkuInfo rather than text, so this bean itself never holds the JSON form the comment
     * describes.
     */
    private SkuInfo skuInfo; // 'SKU json数据,记录原单品详情、优惠活动（利率等）',

    /**
     * Set independently of activiId; neither setter updates the other, so the two can disagree.
     */
    private MarketActivi activi; //'此订单对应使用的优惠活动',


    /**
     * A Double, unlike the BigDecimal sale prices, so any cost-to-price comparison mixes the two
     * number types.
     */
    private Double costPrice; // '成本价'


    public Long getId() {
        return id;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSkuId() {
        return skuId;
    }

    public Double getSkuNum() {
        return skuNum;
    }

    public BigDecimal getRawPrice() {
        return rawPrice;
    }

    public BigDecimal getSkuPrice() {
        return skuPrice;
    }

    public BigDecimal getSkuTotalAmount() {
        return skuTotalAmount;
    }

    public String getTagInfo() {
        return tagInfo;
    }

    public String getComment() {
        return comment;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Integer getSortby() {
        return sortby;
    }

    public Integer getFeeMode() {
        return feeMode;
    }

    public BigDecimal getWeight() {
        return weight;
    }

    public Integer getCommodId() {
        return commodId;
    }

    public Integer getCategoryId() {
        return categoryId;
    }

    public String getSalemanInfo() {
        return salemanInfo;
    }

    public String getCommodName() {
        return commodName;
    }

    public SkuInfo getSkuInfo() {
        return skuInfo;
    }

    public String getShortName() {
        return shortName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setSkuId(String skuId) {
        this.skuId = skuId;
    }

    public void setSkuNum(Double skuNum) {
        this.skuNum = skuNum;
    }

    public void setRawPrice(BigDecimal rawPrice) {
        this.rawPrice = rawPrice;
    }

    public void setSkuPrice(BigDecimal skuPrice) {
        this.skuPrice = skuPrice;
    }

    public void setSkuTotalAmount(BigDecimal skuTotalAmount) {
        this.skuTotalAmount = skuTotalAmount;
    }

    public void setTagInfo(String tagInfo) {
        this.tagInfo = tagInfo;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setSortby(Integer sortby) {
        this.sortby = sortby;
    }

    public void setFeeMode(Integer feeMode) {
        this.feeMode = feeMode;
    }

    public void setWeight(BigDecimal weight) {
        this.weight = weight;
    }

    public void setCommodId(Integer commodId) {
        this.commodId = commodId;
    }

    public void setCategoryId(Integer categoryId) {
        this.categoryId = categoryId;
    }

    public void setSalemanInfo(String salemanInfo) {
        this.salemanInfo = salemanInfo;
    }

    public void setCommodName(String commodName) {
        this.commodName = commodName;
    }

    public void setSkuInfo(SkuInfo skuInfo) {
        this.skuInfo = skuInfo;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public MarketActivi getActivi() {
        return activi;
    }

    public Integer getActiviId() {
        return activiId;
    }

    public void setActivi(MarketActivi activi) {
        this.activi = activi;
    }

    public void setActiviId(Integer activiId) {
        this.activiId = activiId;
    }

    public Double getCostPrice() {
        return costPrice;
    }

    public void setCostPrice(Double costPrice) {
        this.costPrice = costPrice;
    }
}
