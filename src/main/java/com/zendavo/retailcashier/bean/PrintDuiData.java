/*
 * Carries a set of summary figures for a period between a start time and an end time: an overall
 * count, then three parallel groups named cash, scan and total, each with sums held as BigDecimal
 * and counts held as Integer, plus merchant, shop and cashier identifiers and names. It has no
 * logic of its own. Every setter stores its argument as given and every getter returns it, so each
 * field stays null until something sets it. No relation among the groups is computed or checked,
 * so whoever fills the fields must produce consistent numbers.
 */
package com.zendavo.retailcashier.bean;

import java.math.BigDecimal;

public class PrintDuiData {
    private Integer id;
    /**
     * Times are plain strings; no format is parsed or enforced here, so getters return exactly the
     * text that was set.
     */
    private String workStartTime;
    private String workEndTime;
    /**
     * Counts use Integer rather than int so an unset value stays null; unboxing such a null into
     * an int throws NullPointerException.
     */
    private Integer sumCount;
    /**
     * Amounts use BigDecimal, which keeps decimal values exact where double would round; combining
     * them should use BigDecimal arithmetic such as add rather than converting to double.
     */
    private BigDecimal cashAllShouSum;
    private Integer cashAllShouCount;
    private BigDecimal cashRefundSum;
    private Integer cashRefundCount;
    private BigDecimal cashRealShouSum;
    private BigDecimal scanAllShouSum;
    private Integer scanAllShouCount;
    private BigDecimal scanRefundSum;
    private Integer scanRefundCount;
    private BigDecimal scanRealShouSum;
    /**
     * The total group is stored on its own: nothing here makes totalAllShouSum equal
     * cashAllShouSum plus scanAllShouSum, so any such sum is left to the code that sets it.
     */
    private BigDecimal totalAllShouSum;
    private Integer totalAllShouCount;
    private BigDecimal totalRefundSum;
    private Integer totalRefundCount;
    private BigDecimal totalRealShouSum;
    private Integer merchId;
    private Integer shopId;
    /**
     * createTime is a String here, unlike the Date used in RefundDetail, so the two cannot be
     * compared without parsing.
     */
    private String createTime;
    /**
     * syncStatus is a bare Integer; this class defines no allowed values for it.
     */
    private Integer syncStatus;
    private Integer cashierId;
    private String shopName;
    private String cashierName;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getWorkStartTime() {
        return workStartTime;
    }

    public String getWorkEndTime() {
        return workEndTime;
    }

    public Integer getSumCount() {
        return sumCount;
    }

    public BigDecimal getCashAllShouSum() {
        return cashAllShouSum;
    }

    public Integer getCashAllShouCount() {
        return cashAllShouCount;
    }

    public BigDecimal getCashRefundSum() {
        return cashRefundSum;
    }

    public Integer getCashRefundCount() {
        return cashRefundCount;
    }

    public BigDecimal getCashRealShouSum() {
        return cashRealShouSum;
    }

    public BigDecimal getScanAllShouSum() {
        return scanAllShouSum;
    }

    public Integer getScanAllShouCount() {
        return scanAllShouCount;
    }

    public BigDecimal getScanRefundSum() {
        return scanRefundSum;
    }

    public Integer getScanRefundCount() {
        return scanRefundCount;
    }

    public BigDecimal getScanRealShouSum() {
        return scanRealShouSum;
    }

    public BigDecimal getTotalAllShouSum() {
        return totalAllShouSum;
    }

    public Integer getTotalAllShouCount() {
        return totalAllShouCount;
    }

    public BigDecimal getTotalRefundSum() {
        return totalRefundSum;
    }

    public Integer getTotalRefundCount() {
        return totalRefundCount;
    }

    public BigDecimal getTotalRealShouSum() {
        return totalRealShouSum;
    }

    /**
     * Setters assign without validation, so null, negative or mutually inconsistent values are
     * accepted exactly as passed.
     */
    public void setWorkStartTime(String workStartTime) {
        this.workStartTime = workStartTime;
    }

    public void setWorkEndTime(String workEndTime) {
        this.workEndTime = workEndTime;
    }

    public void setSumCount(Integer sumCount) {
        this.sumCount = sumCount;
    }

    public void setCashAllShouSum(BigDecimal cashAllShouSum) {
        this.cashAllShouSum = cashAllShouSum;
    }

    public void setCashAllShouCount(Integer cashAllShouCount) {
        this.cashAllShouCount = cashAllShouCount;
    }

    public void setCashRefundSum(BigDecimal cashRefundSum) {
        this.cashRefundSum = cashRefundSum;
    }

    public void setCashRefundCount(Integer cashRefundCount) {
        this.cashRefundCount = cashRefundCount;
    }

    public void setCashRealShouSum(BigDecimal cashRealShouSum) {
        this.cashRealShouSum = cashRealShouSum;
    }

    public void setScanAllShouSum(BigDecimal scanAllShouSum) {
        this.scanAllShouSum = scanAllShouSum;
    }

    public void setScanAllShouCount(Integer scanAllShouCount) {
        this.scanAllShouCount = scanAllShouCount;
    }

    public void setScanRefundSum(BigDecimal scanRefundSum) {
        this.scanRefundSum = scanRefundSum;
    }

    public void setScanRefundCount(Integer scanRefundCount) {
        this.scanRefundCount = scanRefundCount;
    }

    public void setScanRealShouSum(BigDecimal scanRealShouSum) {
        this.scanRealShouSum = scanRealShouSum;
    }

    public void setTotalAllShouSum(BigDecimal totalAllShouSum) {
        this.totalAllShouSum = totalAllShouSum;
    }

    public void setTotalAllShouCount(Integer totalAllShouCount) {
        this.totalAllShouCount = totalAllShouCount;
    }

    public void setTotalRefundSum(BigDecimal totalRefundSum) {
        this.totalRefundSum = totalRefundSum;
    }

    public void setTotalRefundCount(Integer totalRefundCount) {
        this.totalRefundCount = totalRefundCount;
    }

    public void setTotalRealShouSum(BigDecimal totalRealShouSum) {
        this.totalRealShouSum = totalRealShouSum;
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

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public Integer getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(Integer syncStatus) {
        this.syncStatus = syncStatus;
    }

    public Integer getCashierId() {
        return cashierId;
    }

    public void setCashierId(Integer cashierId) {
        this.cashierId = cashierId;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public String getCashierName() {
        return cashierName;
    }

    public void setCashierName(String cashierName) {
        this.cashierName = cashierName;
    }
}
