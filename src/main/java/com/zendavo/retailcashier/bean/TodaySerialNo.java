/*
 * Hands out serial numbers 1 to 1000 in turn and stores a date beside them; nothing here compares
 * lastDate, so any daily restart depends on a caller invoking resetSerialNo.
 */
package com.zendavo.retailcashier.bean;

import java.util.Date;

public class TodaySerialNo {
    private Date lastDate;

    private int serialNo = 0;

    public Date getLastDate() {
        return lastDate;
    }

    public void setLastDate(Date lastDate) {
        this.lastDate = lastDate;
    }

    // Advances and returns the next number, starting over at 1 after 1000.
    public int getSerialNo() {
        if(serialNo>999){
            serialNo = 0;
        }
        return ++serialNo;
    }


    /**
     * After a reset the next getSerialNo call returns 1.
     */
    public void resetSerialNo(){
        serialNo = 0;
    }
}
