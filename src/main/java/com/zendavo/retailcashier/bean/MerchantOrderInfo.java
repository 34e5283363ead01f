/*
 * Carries one order header: who placed and handled it (merchant, shop, table, cashier, saleman,
 * member), the ids the order is known by at each payment party, its amounts, status and
 * timestamps, and its list of MerchantOrderDetail lines. It is a plain mutable bean in which no
 * setter checks or derives anything. As a result, amount, rawAmount and realAmount match
 * detailList only if the code filling them keeps them so. A refund order can point back to the
 * order it reverses, both through rawOrderId and through a nested rawOrder, and can also carry a
 * RefundInfo; each of these is set separately.
 */
package com.zendavo.retailcashier.bean;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class MerchantOrderInfo {
    /**
     * id is the numeric Long key, while orderId is the String order number; the two are separate,
     * and neither is filled from the other.
     */
    private Long id; // '订单编号',
    private Integer merchId; // '商户号',
    private Integer shopId; // '店铺号，用于将订单按商户下的店铺汇总，便于商户内实现门店隔离',
    private Integer tableId; // '开台功能时的餐桌号',
    private Integer cashierId; // '收银员编号',
    private Integer orderSource; // '1:微信小程序； 2:支付宝小程序； 3:收银APP',
    private String orderId; // '订单号',
    /**
     * Four more identifiers follow orderId, one per payment party; all are free text, and no
     * format is checked.
     */
    private String paymentId; // '支付订单id',
    private String remoteOrderId; // '远程支付平台的订单id',
    private String userOrderId; // '顾客的支付订单id',
    private String bankOrderId; // '银联或第三方的流水单号',
    /**
     * The three amounts are independent BigDecimals. None is computed from detailList or from the
     * others here, so each changes only through its own setter.
     */
    private BigDecimal rawAmount; // '原价金额 = 商品原价金额汇总',
    private BigDecimal amount; // '订单金额 = 总金额汇总',
    private BigDecimal realAmount; // '实付金额 = raw_price摊分效果',
    /**
     * Stored as a nullable Integer with no range check, so any value from the caller, including
     * null, is kept as is.
     */
    private Integer status; // '订单状态： 0:待付款， 1:已付款， 2:投诉中， 3:已退款， -1:已关闭',
    private Date orderTime; // '下单时间',
    private Date payTime; // '付款时间',
    /**
     * Holds numeric codes as a String, so a comparison must use string equality with a value such
     * as "10", not an int.
     */
    private String payType; // '10:现金支付,20:扫码支付,30:微信小程序支付,40:银联/数字人名币,50:卡券核销',
    private String payMethod; // '微信,支付宝,现金,银联',
    private BigDecimal refundAmount; // '退款金额',
    private Date refundTime; // '实际退款时间',
    private String userOpenId; // '下单用户openId',
    private String comment; // '订单备注',
    /**
     * Only stored here; this bean applies no rounding, whichever type is chosen.
     */
    private Integer dropType; // '抹零类型 0=无抹零 1:四舍五入，向个位四舍五入(抹分) 2:向下抹零(抹分) 3:向上抹零(抹分) 4:抹角 ',
    /**
     * A fraction rather than a percentage: 70 percent of the price is 0.7, and 1 means no
     * discount.
     */
    private BigDecimal discountRate; // '折扣，如7折这里是0.7',
    private String fetchNo; // '取餐编号',
    private Date createTime; // '记录创建时间',
    private Date updateTime; // '最后更新时间',
    private Integer salemanId; // '商品导购id',
    private BigDecimal cutAmount; // '剪彩金额',
    /**
     * A Long, like id, while the other reference ids are Integers.
     */
    private Long memberCouponId; // '订单使用的顾客优惠券id',
    private String busiType; // '订单业务类型：10:商户收银台， 20:商户点餐台',
    /**
     * The getter returns the same list object that was set, so changes made through either
     * reference are shared; it is null if never set.
     */
    private List<MerchantOrderDetail> detailList; // '商品订单详情列表',
    /**
     * Summary text and count for display. They are not derived from detailList here, so they can
     * disagree with it.
     */
    private String commodSkuNameDesc;  // '商品名称多个用逗号隔开
    private Integer commodSkuCount; //商品数量'
    private String merchantName;   //商户名称'
    private String shopName;         //店铺名称

    /**
     * Nested copy of the original order. Setting it does not set rawOrderId, so code that reads
     * one cannot assume the other is filled.
     */
    private MerchantOrderInfo rawOrder;// 原单，主要用作退款订单关联原单
    private String rawOrderId;  //原单订单编号，退款时使用
    /**
     * A nullable Integer; no setter enforces the step values listed in the comment.
     */
    private Integer syncStatus;     //同步状态， 0 初始状态 1 轮询查询中 2 同步成功 3 同步失败  4 重建订单中 5 操作完成
    /**
     * Refund details attached to this order. They are kept apart from refundAmount and refundTime,
     * which are not filled from them here.
     */
    private RefundInfo refundInfo;

    private Integer memberId; //会员id
    private String memberMobile; //会员电话
    /**
     * Held as a String and returned unchanged by its getter.
     */
    private String chargePwd; //储值密码
    private Integer refundType; //退款类型
    /**
     * The part of the payment taken from stored value; nothing here checks it against amount.
     */
    private BigDecimal balanceAmount; //使用储值卡支付的金额

    /**
     * Cost and profit are Doubles while the sale amounts are BigDecimals, and profit is not
     * computed from cost here.
     */
    private Double costTotalAmount;//成本总金额
    private Double profitTotalAmount;//毛利

    public Long getId() {
        return id;
    }

    public Integer getMerchId() {
        return merchId;
    }

    public Integer getShopId() {
        return shopId;
    }

    public Integer getTableId() {
        return tableId;
    }

    public Integer getCashierId() {
        return cashierId;
    }

    public Integer getOrderSource() {
        return orderSource;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getRemoteOrderId() {
        return remoteOrderId;
    }

    public String getUserOrderId() {
        return userOrderId;
    }

    public String getBankOrderId() {
        return bankOrderId;
    }

    public BigDecimal getRawAmount() {
        return rawAmount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getRealAmount() {
        return realAmount;
    }

    public Integer getStatus() {
        return status;
    }

    public Date getOrderTime() {
        return orderTime;
    }

    public Date getPayTime() {
        return payTime;
    }

    public String getPayType() {
        return payType;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public BigDecimal getRefundAmount() {
        return refundAmount;
    }

    public Date getRefundTime() {
        return refundTime;
    }

    public String getUserOpenId() {
        return userOpenId;
    }

    public String getComment() {
        return comment;
    }

    public Integer getDropType() {
        return dropType;
    }

    public BigDecimal getDiscountRate() {
        return discountRate;
    }

    public String getFetchNo() {
        return fetchNo;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public Integer getSalemanId() {
        return salemanId;
    }

    public BigDecimal getCutAmount() {
        return cutAmount;
    }

    public Long getMemberCouponId() {
        return memberCouponId;
    }

    public String getBusiType() {
        return busiType;
    }

    public List<MerchantOrderDetail> getDetailList() {
        return detailList;
    }

    public String getCommodSkuNameDesc() {
        return commodSkuNameDesc;
    }

    public Integer getCommodSkuCount() {
        return commodSkuCount;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getShopName() {
        return shopName;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setMerchId(Integer merchId) {
        this.merchId = merchId;
    }

    public void setShopId(Integer shopId) {
        this.shopId = shopId;
    }

    public void setTableId(Integer tableId) {
        this.tableId = tableId;
    }

    public void setCashierId(Integer cashierId) {
        this.cashierId = cashierId;
    }

    public void setOrderSource(Integer orderSource) {
        this.orderSource = orderSource;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }

    public void setRemoteOrderId(String remoteOrderId) {
        this.remoteOrderId = remoteOrderId;
    }

    public void setUserOrderId(String userOrderId) {
        this.userOrderId = userOrderId;
    }

    public void setBankOrderId(String bankOrderId) {
        this.bankOrderId = bankOrderId;
    }

    public void setRawAmount(BigDecimal rawAmount) {
        this.rawAmount = rawAmount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setRealAmount(BigDecimal realAmount) {
        this.realAmount = realAmount;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setOrderTime(Date orderTime) {
        this.orderTime = orderTime;
    }

    public void setPayTime(Date payTime) {
        this.payTime = payTime;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public void setRefundAmount(BigDecimal refundAmount) {
        this.refundAmount = refundAmount;
    }

    public void setRefundTime(Date refundTime) {
        this.refundTime = refundTime;
    }

    public void setUserOpenId(String userOpenId) {
        this.userOpenId = userOpenId;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDropType(Integer dropType) {
        this.dropType = dropType;
    }

    public void setDiscountRate(BigDecimal discountRate) {
        this.discountRate = discountRate;
    }

    public void setFetchNo(String fetchNo) {
        this.fetchNo = fetchNo;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setSalemanId(Integer salemanId) {
        this.salemanId = salemanId;
    }

    public void setCutAmount(BigDecimal cutAmount) {
        this.cutAmount = cutAmount;
    }

    public void setMemberCouponId(Long memberCouponId) {
        this.memberCouponId = memberCouponId;
    }

    public void setBusiType(String busiType) {
        this.busiType = busiType;
    }

    public void setDetailList(List<MerchantOrderDetail> detailList) {
        this.detailList = detailList;
    }

    public void setCommodSkuNameDesc(String commodSkuNameDesc) {
        this.commodSkuNameDesc = commodSkuNameDesc;
    }

    public void setCommodSkuCount(Integer commodSkuCount) {
        this.commodSkuCount = commodSkuCount;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public Integer getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(Integer syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getRawOrderId() {
        return rawOrderId;
    }

    public void setRawOrderId(String rawOrderId) {
        this.rawOrderId = rawOrderId;
    }

    public RefundInfo getRefundInfo() {
        return refundInfo;
    }

    public void setRefundInfo(RefundInfo refundInfo) {
        this.refundInfo = refundInfo;
    }

    /**
     * Returns the nested order object itself, so edits through it change that order; nothing here
     * limits how deep a chain of rawOrder links can go.
     */
    public MerchantOrderInfo getRawOrder() {
        return rawOrder;
    }

    public void setRawOrder(MerchantOrderInfo rawOrder) {
        this.rawOrder = rawOrder;
    }

    public Integer getMemberId() {
        return memberId;
    }

    public void setMemberId(Integer memberId) {
        this.memberId = memberId;
    }

    public String getMemberMobile() {
        return memberMobile;
    }

    public void setMemberMobile(String memberMobile) {
        this.memberMobile = memberMobile;
    }

    public String getChargePwd() {
        return chargePwd;
    }

    public void setChargePwd(String chargePwd) {
        this.chargePwd = chargePwd;
    }

    public Integer getRefundType() {
        return refundType;
    }

    public void setRefundType(Integer refundType) {
        this.refundType = refundType;
    }

    public BigDecimal getBalanceAmount() {
        return balanceAmount;
    }

    public void setBalanceAmount(BigDecimal balanceAmount) {
        this.balanceAmount = balanceAmount;
    }

    public Double getCostTotalAmount() {
        return costTotalAmount;
    }

    public void setCostTotalAmount(Double costTotalAmount) {
        this.costTotalAmount = costTotalAmount;
    }

    public Double getProfitTotalAmount() {
        return profitTotalAmount;
    }

    public void setProfitTotalAmount(Double profitTotalAmount) {
        this.profitTotalAmount = profitTotalAmount;
    }
}
