package com.zendavo.retailcashier.bean;

/**
 * A serial port found on the device: its name and its device path.
 */
public class SerialPortInfo {
    private Integer id;
    private String deviceName;
    private String devicePath;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDevicePath() {
        return devicePath;
    }

    public void setDevicePath(String devicePath) {
        this.devicePath = devicePath;
    }
}
