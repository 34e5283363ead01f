/*
 * Holds one refund with its detail lines, used both as a stored record and as a refund request.
 * Unlike the other beans, its amount is a BigDecimal and its times are Date objects. The amount
 * therefore keeps exact decimal digits, while the times are mutable objects shared by reference
 * with whoever set or reads them. The detail list is shared the same way.
 */
package com.zendavo.retailcashier.bean;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * A refund (merchant_refund_info) with its detail lines. chargePwd carries the supervisor password of a refund request.
 */
public class RefundInfo {
    /**
     * Long rather than Integer, so row ids above 2147483647 still fit.
     */
    private Long id;
    /**
     * Text refund number, separate from the numeric id.
     */
    private String refundId;
    private Integer merchId;
    private Integer shopId;
    private Integer cashierId;
    private String cashierName;
    /**
     * BigDecimal keeps decimals exact, so 0.10 plus 0.20 gives 0.30. BigDecimal.equals also
     * compares scale, so 0.3 and 0.30 are unequal there, while compareTo reports them as equal.
     */
    private BigDecimal refundAmount;
    private Date refundTime;
    private String remark;
    private Date createTime;
    private Date updateTime;
    /**
     * refundType, status and syncStatus are boxed codes whose values this class does not define;
     * each is null when unset.
     */
    private Integer refundType;
    private Integer status;
    private String outRefundNo;
    /**
     * The refund carries both orderId and rawOrderId; nothing here checks how the two relate.
     */
    private String orderId;
    private Integer syncStatus;
    private String rawOrderId;
    private String chargePwd;
    /**
     * Null until set; the getter returns the same list instance that was passed to setDetailList.
     */
    private List<RefundDetail> detailList;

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

    public Integer getCashierId() {
        return cashierId;
    }

    public void setCashierId(Integer cashierId) {
        this.cashierId = cashierId;
    }

    public String getCashierName() {
        return cashierName;
    }

    public void setCashierName(String cashierName) {
        this.cashierName = cashierName;
    }

    public BigDecimal getRefundAmount() {
        return refundAmount;
    }

    public void setRefundAmount(BigDecimal refundAmount) {
        this.refundAmount = refundAmount;
    }

    public Date getRefundTime() {
        return refundTime;
    }

    public void setRefundTime(Date refundTime) {
        this.refundTime = refundTime;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public Integer getRefundType() {
        return refundType;
    }

    public void setRefundType(Integer refundType) {
        this.refundType = refundType;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getOutRefundNo() {
        return outRefundNo;
    }

    public void setOutRefundNo(String outRefundNo) {
        this.outRefundNo = outRefundNo;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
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

    public String getChargePwd() {
        return chargePwd;
    }

    public void setChargePwd(String chargePwd) {
        this.chargePwd = chargePwd;
    }

    public List<RefundDetail> getDetailList() {
        return detailList;
    }

    public void setDetailList(List<RefundDetail> detailList) {
        this.detailList = detailList;
    }
}
