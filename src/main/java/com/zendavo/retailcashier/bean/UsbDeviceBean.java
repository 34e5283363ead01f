/*
 * Describes a USB device by vendor id, product id, serial number and product name, together with
 * Integer settings for purpose, status, paper width, print type, enabled and cut. Apart from
 * getDesc, every member is a plain get or set pair. getDesc joins the three identifying strings
 * into one text key.
 */
package com.zendavo.retailcashier.bean;

public class UsbDeviceBean {
    private String vendorId;
    private String productId;
    private String serialNumber;
    private String productName;

    /**
     * purpose, deviceStatus, enabled and withCut are Integers with no values defined in this
     * class, and each is null until set.
     */
    private Integer purpose;

    private Integer deviceStatus;
    private Integer paperWidth;
    private Integer printType;
    private Integer enabled;

    private Integer withCut;

    public String getVendorId() {
        return vendorId;
    }

    public void setVendorId(String vendorId) {
        this.vendorId = vendorId;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public Integer getPurpose() {
        return purpose;
    }

    public void setPurpose(Integer purpose) {
        this.purpose = purpose;
    }

    public Integer getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(Integer deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public Integer getPaperWidth() {
        return paperWidth;
    }

    public void setPaperWidth(Integer paperWidth) {
        this.paperWidth = paperWidth;
    }

    public Integer getPrintType() {
        return printType;
    }

    public void setPrintType(Integer printType) {
        this.printType = printType;
    }

    public Integer getEnabled() {
        return enabled;
    }

    public void setEnabled(Integer enabled) {
        this.enabled = enabled;
    }

    public Integer getWithCut() {
        return withCut;
    }

    public void setWithCut(Integer withCut) {
        this.withCut = withCut;
    }

    /**
     * Joins with underscores, so vendor 1234, product 5678 and serial A1 give 1234_5678_A1; a null
     * field appears as the text null, and an underscore inside a field makes the result ambiguous
     * to split back apart.
     */
    public String getDesc() {
        return vendorId + "_" + productId + "_" + serialNumber;
    }
}
