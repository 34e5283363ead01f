/*
 * Tracks the USB receipt printers the app can print to and keeps their database rows in step. init
 * registers one receiver for attach, detach and permission broadcasts and then scans once; every
 * broadcast triggers the same full scan. A scan asks for permission where it is missing, opens
 * newly seen printers, records each one in usb_printer_info and closes connections whose printer
 * has gone. Print code reads the open connections through getUsbConnections. Because scan is
 * synchronized on the single instance, two scans never run at once.
 */
package com.zendavo.retailcashier.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps the open USB receipt printers, keyed "vendorId_productId_serialNumber" with the ids in
 * decimal. init opens the printers attached when the app starts and registers for attach, detach
 * and permission events, each of which scans again. Every printer seen gets a row in
 * usb_printer_info (device_status 1 while attached, 0 once gone), and its connection takes
 * purpose, enabled and withCut from that row.
 */
public class USBPrinterMulti {

    private static final String TAG = "USBPrinterMulti";
    private static final String ACTION_USB_PERMISSION = "com.zendavo.retailcashier.USB_PERMISSION";
    /**
     * The instance is created eagerly, so every caller shares one map and one receiver.
     */
    private static final USBPrinterMulti INSTANCE = new USBPrinterMulti();

    /**
     * This map is handed out through getUsbConnections while scan changes it, and its key set can
     * be iterated while entries are removed.
     */
    private final Map<String, USBConnectInfo> usbConnections = new ConcurrentHashMap<>();

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "usb event:" + intent.getAction());
            // The intent's device extra is not read: any event leads to a rescan of the whole
            // device list.
            scan(context);
        }
    };

    public static USBPrinterMulti getInstance() {
        return INSTANCE;
    }

    public Map<String, USBConnectInfo> getUsbConnections() {
        return usbConnections;
    }

    public void init(Context context) {
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // RECEIVER_EXPORTED exists from API 33 and lets broadcasts sent from outside the app, such
        // as the system's attach and detach, reach the receiver.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }
        // The first scan picks up printers that were already plugged in, for which no attach
        // broadcast will come.
        scan(context);
    }

    /**
     * Opens every attached printer this app may use, asks permission for the others, and closes
     * the connections of printers that are gone.
     */
    public synchronized void scan(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Set<String> attached = new HashSet<>();
        SQLiteDatabase db = DBHelper.getDb();
        try {
            // Every row is marked gone before the loop, and recordPrinter sets device_status back
            // to 1 for each printer found. Only printers missing from this scan stay at 0, so this
            // step must come first.
            ContentValues gone = new ContentValues();
            gone.put("device_status", 0);
            db.update("usb_printer_info", gone, null, null);
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                UsbInterface usbInterface = findPrinterInterface(device);
                if (usbInterface == null) {
                    continue;
                }
                // A printer without permission is neither opened nor added to attached. The answer
                // comes back as ACTION_USB_PERMISSION, and that broadcast runs scan again.
                if (!usbManager.hasPermission(device)) {
                    Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
                    // From API 31 a PendingIntent must state its mutability; here it is mutable so
                    // the system can add its result to the intent.
                    int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
                    usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
                    continue;
                }
                String vendorId = String.valueOf(device.getVendorId());
                String productId = String.valueOf(device.getProductId());
                // A missing serial becomes an empty last part: vendor 1155, product 1 and no
                // serial give the key 1155_1_.
                String serialNumber = StringUtils.defaultString(device.getSerialNumber());
                String desc = vendorId + "_" + productId + "_" + serialNumber;
                USBConnectInfo connectInfo = usbConnections.get(desc);
                if (connectInfo == null) {
                    UsbDeviceConnection connection = usbManager.openDevice(device);
                    // With force true, claimInterface takes the interface from any kernel driver
                    // bound to it. If this fails, the printer is skipped and stays out of
                    // attached.
                    if (connection == null || !connection.claimInterface(usbInterface, true)) {
                        Log.e(TAG, "打开打印机失败:" + desc);
                        continue;
                    }
                    // findPrinterInterface accepts only interfaces with a bulk-out endpoint, so
                    // this endpoint is not null.
                    connectInfo = new USBConnectInfo(connection, findBulkOut(usbInterface));
                    usbConnections.put(desc, connectInfo);
                }
                attached.add(desc);
                recordPrinter(db, device, vendorId, productId, serialNumber, connectInfo);
            }
        } finally {
            DBHelper.closeDb(db);
        }
        // This loop runs after the device loop so that attached is complete; any key not in it has
        // its connection removed and closed.
        for (String desc : usbConnections.keySet()) {
            if (!attached.contains(desc)) {
                usbConnections.remove(desc).getConnection().close();
            }
        }
        Log.i(TAG, "usb printers:" + usbConnections.keySet());
    }

    /**
     * Marks the printer's row attached, adding the row for a new printer; a known printer keeps
     * its settings, which the connection then takes.
     */
    private void recordPrinter(SQLiteDatabase db, UsbDevice device, String vendorId, String productId,
                               String serialNumber, USBConnectInfo connectInfo) {
        String[] args = {vendorId, productId, serialNumber};
        String where = "vendor_id = ? and product_id = ? and serial_number = ?";
        ContentValues values = new ContentValues();
        values.put("device_status", 1);
        // update returns the number of rows it changed, so 0 means a printer that has never been
        // seen, which gets a new row already marked attached.
        if (db.update("usb_printer_info", values, where, args) == 0) {
            values.put("vendor_id", vendorId);
            values.put("product_id", productId);
            values.put("serial_number", serialNumber);
            values.put("product_name", device.getProductName());
            db.insert("usb_printer_info", null, values);
        }
        // The settings are read again on every scan, so a change to the row reaches an already
        // open connection at the next event.
        Cursor cursor = db.rawQuery("select purpose,enabled,with_cut from usb_printer_info where " + where, args);
        if (cursor.moveToNext()) {
            connectInfo.setPurpose(cursor.getInt(0));
            connectInfo.setEnabled(cursor.getInt(1));
            connectInfo.setWithCut(cursor.getInt(2));
        }
        cursor.close();
    }

    private static UsbInterface findPrinterInterface(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // The first printer-class interface that has a bulk-out endpoint is used; devices
            // without one are ignored by scan.
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && findBulkOut(usbInterface) != null) {
                return usbInterface;
            }
        }
        return null;
    }

    private static UsbEndpoint findBulkOut(UsbInterface usbInterface) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            // The first endpoint that is both bulk and host-to-device is the one that takes print
            // data.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                return endpoint;
            }
        }
        return null;
    }
}
