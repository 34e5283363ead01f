/*
 * Holds a held order's header and its detail lines so they can be stored and later restored as one
 * object. The details list is stored and returned by reference, so editing that list after
 * setDetails also edits this order.
 */
package com.zendavo.retailcashier.bean;

import java.util.List;

/**
 * A held (hang) order from hang_order_info with its detail lines.
 */
public class HangOrderInfo {
    private Integer id;
    private Integer merchId;
    private Integer shopId;
    private Integer cashierId;
    /**
     * Text order number, separate from the numeric row id.
     */
    private String orderId;
    /**
     * Member id and mobile are set independently; nothing here checks that they belong to the same
     * member or that both are present.
     */
    private Integer memberId;
    private String memberMobile;
    private List<MerchantOrderDetail> details;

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

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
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

    public List<MerchantOrderDetail> getDetails() {
        return details;
    }

    public void setDetails(List<MerchantOrderDetail> details) {
        this.details = details;
    }
}
