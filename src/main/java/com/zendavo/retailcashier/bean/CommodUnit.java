/*
 * Holds a unit's id, number and name with no logic. unitNo is text, so leading zeros and
 * non-digits survive and values compare as strings.
 */
package com.zendavo.retailcashier.bean;

/**
 * A commodity unit, as stored in tb_unit.
 */
public class CommodUnit {
    private Integer id;
    private String unitNo;
    private String unitName;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUnitNo() {
        return unitNo;
    }

    public void setUnitNo(String unitNo) {
        this.unitNo = unitNo;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }
}
