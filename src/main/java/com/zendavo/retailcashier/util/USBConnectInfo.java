package com.zendavo.retailcashier.util;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.concurrent.locks.ReentrantLock;

/**
 * One open USB printer: its connection, the bulk-out endpoint that takes print data, the lock
 * that keeps jobs on this printer one after another, and the settings of its usb_printer_info row
 * (purpose: 1 receipts, 3 kitchen; enabled and withCut: 1 or 0).
 */
public class USBConnectInfo {
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;
    private final ReentrantLock lock = new ReentrantLock();
    private int purpose;
    private int enabled;
    private int withCut;

    public USBConnectInfo(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
    }

    public UsbDeviceConnection getConnection() {
        return connection;
    }

    public UsbEndpoint getEndpoint() {
        return endpoint;
    }

    public ReentrantLock getLock() {
        return lock;
    }

    public int getPurpose() {
        return purpose;
    }

    public void setPurpose(int purpose) {
        this.purpose = purpose;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public int getWithCut() {
        return withCut;
    }

    public void setWithCut(int withCut) {
        this.withCut = withCut;
    }
}
