/*
 * Holds one member's profile and account figures as read from or written to storage, with no
 * validation or arithmetic of its own. Every field is boxed or a String, so a missing column shows
 * up as null rather than zero, and unboxing any such field in arithmetic throws
 * NullPointerException.
 */
package com.zendavo.retailcashier.bean;

/**
 * A member, as stored in tb_member.
 */
public class Member {
    private Integer id;
    /**
     * Text member number, distinct from the numeric row id.
     */
    private String memberNo;
    private String memberName;
    private String mobile;
    /**
     * The birthday and the times are kept as text as stored; nothing here parses them.
     */
    private String birthday;
    private String createTime;
    private String updateTime;
    private Integer status;
    private Integer merchId;
    private Integer shopId;
    /**
     * The balances are Double, binary floating point, so sums of them can carry small errors: for
     * example, 0.1 + 0.2 yields 0.30000000000000004.
     */
    private Double payBalance;
    private Double creditBalance;
    /**
     * Boxed count, so an unset value is null, not 0.
     */
    private Integer couponCount;
    private Integer removed;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getMemberNo() {
        return memberNo;
    }

    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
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

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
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

    public Double getPayBalance() {
        return payBalance;
    }

    public void setPayBalance(Double payBalance) {
        this.payBalance = payBalance;
    }

    public Double getCreditBalance() {
        return creditBalance;
    }

    public void setCreditBalance(Double creditBalance) {
        this.creditBalance = creditBalance;
    }

    public Integer getCouponCount() {
        return couponCount;
    }

    public void setCouponCount(Integer couponCount) {
        this.couponCount = couponCount;
    }

    public Integer getRemoved() {
        return removed;
    }

    public void setRemoved(Integer removed) {
        this.removed = removed;
    }
}
