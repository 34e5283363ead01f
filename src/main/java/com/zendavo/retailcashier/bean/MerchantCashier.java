/*
 * Holds a cashier account together with the merchant and shop it belongs to, including their
 * names, so these can be shown without a lookup. The class only stores values and neither hashes
 * nor compares passwords. Whatever fills loginPwd must therefore supply the value already in its
 * stored form.
 */
package com.zendavo.retailcashier.bean;

/**
 * A cashier account, as stored in merchant_cashier_info. loginPwd holds the SHA-256 hex of the password.
 */
public class MerchantCashier {
    private Integer id;
    private Integer merchId;
    /**
     * The name is copied alongside merchId; nothing keeps the two in step if either one changes.
     */
    private String merchantName;
    private Integer shopId;
    private String shopName;
    private String cashierName;
    /**
     * The login name and password are plain Strings, with no checks for empty or null.
     */
    private String loginName;
    private String loginPwd;
    /**
     * Boxed status; this class does not define its values.
     */
    private Integer status;
    private String createTime;
    private String updateTime;
    /**
     * Kept as text like the other times here, unlike MerchantInfo's Date fields.
     */
    private String lastLoginTime;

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

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public Integer getShopId() {
        return shopId;
    }

    public void setShopId(Integer shopId) {
        this.shopId = shopId;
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

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getLoginPwd() {
        return loginPwd;
    }

    public void setLoginPwd(String loginPwd) {
        this.loginPwd = loginPwd;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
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

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(String lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }
}
