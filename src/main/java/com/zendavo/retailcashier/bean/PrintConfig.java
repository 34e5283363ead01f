/*
 * Holds receipt printing options. The no-argument constructor gives every field a default, so a
 * fresh object returns no null until a setter stores one.
 */
package com.zendavo.retailcashier.bean;

public class PrintConfig {
    /**
     * 0 means no trailing blank lines; negative values are not rejected.
     */
    private Integer tailSpacelines; // 末尾空行数，0 不空行
    private Integer printNum; // 打印条数
    private Integer showSkuCode; // 是否显示Sku编码 ,0:不显示 1:显示
    private Integer showSkuPrice; // 是否显示单价, 0:不显示 1:显示
    private Integer showRawPrice; // 是否显示活动价, 0:不显示 1:显示
    private Integer numLeft; // 1：商品数量在左边  0：商品数量在右边
    private Boolean isWithCut; // true：打印完成切纸，false：不切割

    /**
     * Defaults: one copy, one trailing blank line, SKU code, unit price and activity price hidden,
     * quantity on the right, and no paper cut.
     */
    public PrintConfig() {
        // The chained assignment gives both fields the same boxed Integer 1; Integer is immutable,
        // so sharing the object cannot let a change to one field affect the other.
        printNum = tailSpacelines = 1;
        showSkuCode = showSkuPrice = showRawPrice = numLeft = 0;
        isWithCut = false;
    }

    public Integer getTailSpacelines() {
        return tailSpacelines;
    }

    public Integer getPrintNum() {
        return printNum;
    }

    public Integer getShowSkuCode() {
        return showSkuCode;
    }

    public Integer getShowSkuPrice() {
        return showSkuPrice;
    }

    public Integer getShowRawPrice() {
        return showRawPrice;
    }

    public Integer getNumLeft() {
        return numLeft;
    }

    public Boolean getIsWithCut() {
        return isWithCut;
    }

    public void setTailSpacelines(Integer tailSpacelines) {
        this.tailSpacelines = tailSpacelines;
    }

    public void setPrintNum(Integer printNum) {
        this.printNum = printNum;
    }

    public void setShowSkuCode(Integer showSkuCode) {
        this.showSkuCode = showSkuCode;
    }

    public void setShowSkuPrice(Integer showSkuPrice) {
        this.showSkuPrice = showSkuPrice;
    }

    public void setShowRawPrice(Integer showRawPrice) {
        this.showRawPrice = showRawPrice;
    }

    public void setNumLeft(Integer numLeft) {
        this.numLeft = numLeft;
    }

    public void setIsWithCut(Boolean isWithCut) {
        this.isWithCut = isWithCut;
    }
}
