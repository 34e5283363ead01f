/*
 * Holds one shop's settings under a merchant: name, address, coordinates, status, and switches for
 * voice report, order creation mode, default payment and which sale modes are on, plus the
 * merchant name for display. It is a plain bean with a getter and setter per field. It has no
 * validation or defaults, so every field is null until set. The flag fields are nullable Integers,
 * so code reading them has to handle null as well as the listed codes.
 */
package com.zendavo.retailcashier.bean;

import java.util.Date;

public class MerchantShop {
    private Integer id; //  '编号',
    private Integer merchId; //  '商户号',
    private String shopName; //  '店铺名称',
    private String shopAddress; //  '店铺地址',
    private Integer status; //  '商户状态 0:正常 -1:禁用',
    /**
     * Coordinates are kept as strings, so they must be parsed before any distance or map
     * arithmetic, and an unparseable value only surfaces at that point.
     */
    private String longitude; //  '经度',
    private String latitude; //  '纬度',
    private String chargePwd; //  '储值密码',
    /**
     * createTime is a String while updateTime is a Date, so the two cannot be compared directly
     * without converting one of them.
     */
    private String createTime; //  '创建时间',
    private Date updateTime; //  '最后更新时间',
    private Integer voiceReport; //  '语音播报',
    private Integer orderModel; //  '订单生成模式，0 等待用户点击生成 1 支付成功后立即生成',
    private Integer defaultPay; //  '默认支付 1 微信 2支付宝 3现金 4微信境外 6微信云闪付 7云闪付',
    /**
     * These switches use 1 for on and 2 for off, not 0, so a zero-versus-nonzero test would treat
     * both values as on.
     */
    private Integer tableSale; // 1开启台销 2关闭台销''
    private Integer commodSale; // 1开启标品销售 2关闭标品销售',
    private String merchantName; // 商户名称',


    public Integer getId() {
        return id;
    }

    public Integer getMerchId() {
        return merchId;
    }

    public String getShopName() {
        return shopName;
    }

    public String getShopAddress() {
        return shopAddress;
    }

    public Integer getStatus() {
        return status;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getChargePwd() {
        return chargePwd;
    }

    public String getCreateTime() {
        return createTime;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public Integer getVoiceReport() {
        return voiceReport;
    }

    public Integer getOrderModel() {
        return orderModel;
    }

    public Integer getDefaultPay() {
        return defaultPay;
    }

    public Integer getTableSale() {
        return tableSale;
    }

    public Integer getCommodSale() {
        return commodSale;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setMerchId(Integer merchId) {
        this.merchId = merchId;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setShopAddress(String shopAddress) {
        this.shopAddress = shopAddress;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setChargePwd(String chargePwd) {
        this.chargePwd = chargePwd;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public void setVoiceReport(Integer voiceReport) {
        this.voiceReport = voiceReport;
    }

    public void setOrderModel(Integer orderModel) {
        this.orderModel = orderModel;
    }

    public void setDefaultPay(Integer defaultPay) {
        this.defaultPay = defaultPay;
    }

    public void setTableSale(Integer tableSale) {
        this.tableSale = tableSale;
    }

    public void setCommodSale(Integer commodSale) {
        this.commodSale = commodSale;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }
}
