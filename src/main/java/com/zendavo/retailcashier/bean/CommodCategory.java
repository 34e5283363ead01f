/*
 * Plain data holder for a category row, filled and read through its getters and setters with no
 * checks or conversion. Every field is a boxed type or a String, so an unset column stays null,
 * and unboxing it throws NullPointerException.
 */
package com.zendavo.retailcashier.bean;

/**
 * A commodity category, as stored in commod_category.
 */
public class CommodCategory {
    private Integer id;
    private Integer merchId;
    private String categoryName;
    private Integer state;
    /**
     * Times are kept as text exactly as read; nothing here parses or validates them.
     */
    private String createTime;
    private String updateTime;
    private Integer removed;
    /**
     * Boxed, so a missing sort order stays null; any comparison of categories by this field needs
     * a rule for null.
     */
    private Integer sortId;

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

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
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

    public Integer getRemoved() {
        return removed;
    }

    public void setRemoved(Integer removed) {
        this.removed = removed;
    }

    public Integer getSortId() {
        return sortId;
    }

    public void setSortId(Integer sortId) {
        this.sortId = sortId;
    }
}
