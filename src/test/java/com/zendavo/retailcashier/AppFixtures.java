package com.zendavo.retailcashier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zendavo.retailcashier.util.DBHelper;
import com.zendavo.retailcashier.util.USBConnectInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.Charset;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Shared test set-up: each test gets a database of its own, built by DBHelper as on a new install.
 */
final class AppFixtures {

    static final Charset GBK = Charset.forName("GBK");

    private AppFixtures() {
    }

    static void freshDatabase() throws Exception {
        Field holder = Class.forName(DBHelper.class.getName() + "$DbHolder").getDeclaredField("HELPER");
        holder.setAccessible(true);
        ((DBHelper) holder.get(null)).close();
        Constructor<DBHelper> constructor = DBHelper.class.getDeclaredConstructor(
                Context.class, String.class, SQLiteDatabase.CursorFactory.class, int.class);
        constructor.setAccessible(true);
        holder.set(null, constructor.newInstance(RuntimeEnvironment.getApplication(), "app.db", null, 39));
    }

    static final String SHA256_123456 = "8d969eef6ecad3c29a3a629280e686cf0c3f5d5a86aff3ca12020c923adc6c92";

    /**
     * Merchant 100, shop 200 (supervisor password 123456), cashier 11 and two SKUs in stock:
     * sku1 "Green tea" at 5.00 and sku2 "Apple" at 8.00, 50 of each.
     */
    static void seedShop(DBTool dbTool) {
        dbTool.saveMerchantInfo("{\"id\":100,\"merchantId\":\"M100\",\"merchantName\":\"Shop Co\"}");
        dbTool.saveMerchantShop("{\"id\":200,\"merchId\":100,\"shopName\":\"Main St\",\"chargePwd\":\"" + SHA256_123456
                + "\",\"createTime\":\"2026-01-01 00:00:00\"}");
        dbTool.saveCashier("{\"id\":11,\"merchId\":100,\"merchantName\":\"Shop Co\",\"shopId\":200,\"shopName\":\"Main St\","
                + "\"cashierName\":\"Li\",\"loginName\":\"13800001111\",\"loginPwd\":\"" + SHA256_123456 + "\",\"status\":1,"
                + "\"createTime\":\"2026-01-01 00:00:00\",\"updateTime\":\"2026-01-01 00:00:00\"}");
        String[][] skus = {{"1", "Green tea", "5", "690001"}, {"2", "Apple", "8", "690002"}};
        for (String[] sku : skus) {
            dbTool.addCommod("{\"id\":" + sku[0] + ",\"merchId\":100,\"shopId\":200,\"categoryId\":1,\"commodName\":\"" + sku[1]
                    + "\",\"feeMode\":1,\"state\":1,\"createTime\":\"2026-01-01 00:00:00\",\"updateTime\":\"2026-01-01 00:00:00\","
                    + "\"skuInfo\":{\"idDesc\":\"sku" + sku[0] + "\",\"merchId\":100,\"shopId\":200,\"commodId\":" + sku[0]
                    + ",\"price\":" + sku[2] + ",\"supply\":50,\"state\":1,\"createTime\":\"2026-01-01 00:00:00\","
                    + "\"updateTime\":\"2026-01-01 00:00:00\",\"costPrice\":1,\"skuCode\":\"" + sku[3] + "\"}}");
        }
    }

    /**
     * An order of cashier 11: 2 x sku1 at 5.00 and 1 x sku2 at 8.00 (18.00), paid by payType,
     * created at createTime (null for now).
     */
    static String order(String payType, int status, String createTime) {
        return "{\"merchId\":100,\"shopId\":200,\"cashierId\":11,\"rawAmount\":18,\"amount\":18,\"realAmount\":18,\"costTotalAmount\":5.2,\"profitTotalAmount\":12.8,"
                + "\"status\":" + status + ",\"payType\":\"" + payType + "\",\"payMethod\":\"" + ("bankpay".equals(payType) ? "cash" : "wxbeiqrcode") + "\","
                + (createTime == null ? "" : "\"createTime\":\"" + createTime + "\",")
                + "\"detailList\":[{\"skuId\":\"sku1\",\"skuNum\":2,\"rawPrice\":5,\"skuPrice\":5,\"skuTotalAmount\":10,\"commodId\":1,"
                + "\"commodName\":\"Green tea\",\"feeMode\":1,\"costPrice\":2.1},"
                + "{\"skuId\":\"sku2\",\"skuNum\":1,\"rawPrice\":8,\"skuPrice\":8,\"skuTotalAmount\":8,\"commodId\":2,"
                + "\"commodName\":\"Apple\",\"feeMode\":1,\"costPrice\":1}]}";
    }

    /**
     * Adds the order through DBTool and returns its order id.
     */
    static String addOrder(DBTool dbTool, String payType, int status, String createTime) {
        return data(dbTool.addOrder(order(payType, status, createTime)), JSONObject.class).getString("orderId");
    }

    /**
     * The stock of sku1 and sku2, as getCommods reports it.
     */
    static double supply(DBTool dbTool, String skuCode) {
        return JSON.parseObject(dbTool.getCommods("{\"merchId\":100,\"shopId\":200,\"skuCode\":\"" + skuCode + "\"}"))
                .getJSONArray("data").getJSONObject(0).getJSONObject("skuInfo").getDoubleValue("supply");
    }

    /**
     * A USB printer as Android sees it: one interface of the printer class with a bulk-out
     * endpoint.
     */
    static UsbDevice usbPrinter(int productId, String serial) {
        UsbEndpoint bulkOut = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        usbInterface.setEndpoints(new UsbEndpoint[]{bulkOut});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/" + productId, 1155, productId, 0, 0, 0, "POS", "Receipt Printer 58",
                "1.0", new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
    }

    /**
     * Plugs the device in with permission, as Android does: the device list changes and the
     * attach broadcast goes out.
     */
    static void attach(UsbDevice device) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    static void detach(UsbDevice device) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(UsbManager.class)).removeUsbDevice(device);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
    }

    /**
     * Collects what the app sends to one printer. The connection's pipe holds 1024 bytes, so it
     * is read all the time, also between print jobs.
     */
    static final class PrinterTap {
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private final InputStream in;

        PrinterTap(USBConnectInfo connectInfo) {
            ShadowUsbDeviceConnection connection = Shadow.extract(connectInfo.getConnection());
            in = connection.getOutgoingDataStream();
            Thread reader = new Thread(() -> {
                byte[] buffer = new byte[1024];
                while (true) {
                    try {
                        int n = in.read(buffer);
                        if (n < 0) {
                            return;
                        }
                        synchronized (received) {
                            received.write(buffer, 0, n);
                        }
                    } catch (IOException betweenJobs) {
                        // the job's thread has ended: wait for the next one
                        pause(10);
                    }
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        private int taken;

        int size() {
            synchronized (received) {
                return received.size();
            }
        }

        /**
         * Everything received, once the pipe is empty and nothing more has come for 300 ms. The
         * pipe wakes a waiting reader only once a second, so bytes may wait in it that long.
         */
        byte[] all() {
            for (int last = -1; size() != last || pending(); ) {
                last = size();
                pause(300);
            }
            synchronized (received) {
                return received.toByteArray();
            }
        }

        /**
         * What has come since the last call, waiting (10 s at most) for it to start.
         */
        byte[] next() {
            for (int i = 0; i < 200 && size() <= taken; i++) {
                pause(50);
            }
            byte[] all = all();
            byte[] part = java.util.Arrays.copyOfRange(all, taken, all.length);
            taken = all.length;
            return part;
        }

        private boolean pending() {
            try {
                return in.available() > 0;
            } catch (IOException e) {
                return false;
            }
        }

        String nextText() {
            return new String(next(), GBK);
        }
    }

    /**
     * A real pause (Robolectric's SystemClock does not wait), for work on other threads.
     */
    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    /**
     * The data of an okReturn answer; fails the test on an error answer.
     */
    static <T> T data(String answer, Class<T> type) {
        JSONObject result = JSON.parseObject(answer);
        if (result.getIntValue("resultCode") != 0) {
            throw new AssertionError("error answer: " + answer);
        }
        return result.getObject("data", type);
    }

    static String errorMsg(String answer) {
        JSONObject result = JSON.parseObject(answer);
        if (result.getIntValue("resultCode") != 1) {
            throw new AssertionError("not an error answer: " + answer);
        }
        return result.getString("errorMsg");
    }
}
