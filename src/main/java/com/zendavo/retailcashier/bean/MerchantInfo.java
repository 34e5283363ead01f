/*
 * Holds a merchant's identity, names, address and last login as a plain data object. Its times are
 * java.util.Date, which is mutable and is stored and returned by reference. Changing a Date
 * obtained from a getter therefore changes the value held here.
 */
package com.zendavo.retailcashier.bean;

import java.util.Date;

/**
 * A merchant, as stored in merchant_info.
 */
public class MerchantInfo {
    /**
     * Numeric row id; merchantId below is a separate text identifier.
     */
    private Integer id;
    private String merchantId;
    private String userName;
    private String merchantName;
    private String shortName;
    private String address;
    /**
     * The last login's address is kept as text, with no format checks.
     */
    private String lastLoginIp;
    private Date lastLoginTime;
    private Date createTime;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getLastLoginIp() {
        return lastLoginIp;
    }

    public void setLastLoginIp(String lastLoginIp) {
        this.lastLoginIp = lastLoginIp;
    }

    public Date getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(Date lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}
