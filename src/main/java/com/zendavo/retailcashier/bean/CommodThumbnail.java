/*
 * Pairs a commodity id with a thumbnail string. The id is a primitive int, so an unset bean
 * reports 0 rather than null.
 */
package com.zendavo.retailcashier.bean;

public class CommodThumbnail {
    private int commodId;
    private String thumbnail;

    public int getCommodId() {
        return commodId;
    }

    public void setCommodId(int commodId) {
        this.commodId = commodId;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
