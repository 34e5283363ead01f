/*
 * Tests AndroidTool's USB receipt-printer calls against printers plugged in under Robolectric.
 * Each attached printer becomes a USBConnectInfo in the USBPrinterMulti singleton, keyed as
 * vendorId_productId_serial. A PrinterTap on that connection reads back the bytes each print job
 * sent. Settings such as purpose, withCut, printType and enabled must be set before printing,
 * because they decide which connections get which content. Expected bytes are built with job and
 * text.
 */
package com.zendavo.retailcashier;

import static com.zendavo.retailcashier.AppFixtures.addOrder;
import static com.zendavo.retailcashier.AppFixtures.data;
import static com.zendavo.retailcashier.AppFixtures.errorMsg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zendavo.retailcashier.util.USBConnectInfo;
import com.zendavo.retailcashier.util.USBPrinterMulti;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * USB receipt printers through AndroidTool, with printers attached under Robolectric and the bytes
 * they receive read back.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbPrintingTest {

    /**
     * ESC @ resets the printer; job puts it at the start of every expected print.
     */
    private static final byte[] RESET = {0x1B, 0x40};
    /**
     * ESC d 3 feeds three lines; job puts it at the end of every expected print.
     */
    private static final byte[] FEED_3 = {0x1B, 0x64, 3};

    private DBTool dbTool;
    private AndroidTool androidTool;
    private UsbDevice receipt;
    private UsbDevice kitchen;

    @Before
    public void setUp() throws Exception {
        // Gives each test an empty database, so the order, refund and shift tickets start from
        // known data.
        AppFixtures.freshDatabase();
        dbTool = new DBTool();
        androidTool = new AndroidTool();
        // connections of earlier tests' devices, which these tests plug in again
        USBPrinterMulti.getInstance().getUsbConnections().clear();
        // The fixture supplies vendor 1155, so these printers are keyed "1155_22304_R1" and
        // "1155_22305_K1".
        receipt = AppFixtures.usbPrinter(22304, "R1");
        kitchen = AppFixtures.usbPrinter(22305, "K1");
        AppFixtures.attach(receipt);
        AppFixtures.attach(kitchen);
    }

    /**
     * Reads from the live connection for the key, so it must be called after the printer is
     * attached and configured.
     */
    private AppFixtures.PrinterTap tap(String desc) {
        return new AppFixtures.PrinterTap(connection(desc));
    }

    private static USBConnectInfo connection(String desc) {
        return USBPrinterMulti.getInstance().getUsbConnections().get(desc);
    }

    /**
     * Builds the bytes of one whole print, reset then parts then feed. For example,
     * job(text("Bye")) gives 1B 40, the three bytes of "Bye", then 1B 64 03.
     */
    private static byte[] job(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(RESET, 0, 2);
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        out.write(FEED_3, 0, 3);
        return out.toByteArray();
    }

    /**
     * The printers are fed GBK, so Chinese text here takes two bytes per character.
     */
    private static byte[] text(String text) {
        return text.getBytes(AppFixtures.GBK);
    }

    @Test
    public void attachedPrintersAreListedAndKeepTheirSettings() {
        JSONArray printers = JSON.parseArray(androidTool.getUsbPrinters());
        assertEquals(2, printers.size());
        assertEquals("1155", printers.getJSONObject(0).getString("vendorId"));
        assertEquals("R1", printers.getJSONObject(0).getString("serialNumber"));
        assertEquals(1, printers.getJSONObject(0).getIntValue("deviceStatus"));

        // Zero means the setting was stored, and the change shows up at once in the live
        // connection.
        assertEquals(0, androidTool.setUsbPrinterPurpose("1155", "22304", "R1", 1));
        assertEquals(0, androidTool.updateUsbPrinter("{\"vendorId\":\"1155\",\"productId\":\"22305\",\"serialNumber\":\"K1\","
                + "\"enabled\":1,\"purpose\":3,\"withCut\":1,\"printType\":1,\"paperWidth\":80}"));
        assertEquals(1, connection("1155_22304_R1").getPurpose());
        assertEquals(3, connection("1155_22305_K1").getPurpose());
        assertEquals(1, connection("1155_22305_K1").getWithCut());
        JSONObject kitchenRow = JSON.parseArray(androidTool.getUsbPrinters()).getJSONObject(1);
        assertEquals(80, kitchenRow.getIntValue("paperWidth"));
        assertEquals(1, kitchenRow.getIntValue("printType"));

        // Detaching drops both the listing row and the connection entry.
        AppFixtures.detach(kitchen);
        assertEquals(1, JSON.parseArray(androidTool.getUsbPrinters()).size());
        assertFalse(USBPrinterMulti.getInstance().getUsbConnections().containsKey("1155_22305_K1"));
        // On reattach the connection gets back the stored purpose and enabled flag, so settings
        // outlive the connection.
        AppFixtures.attach(kitchen);
        assertEquals(3, connection("1155_22305_K1").getPurpose());
        assertEquals(1, connection("1155_22305_K1").getEnabled());
        // An empty update string is answered with 0, not an error.
        assertEquals(0, androidTool.updateUsbPrinter(""));
    }

    @Test
    public void contentGoesToThePrintersOfItsPurposeAsEscPos() {
        androidTool.setUsbPrinterPurpose("1155", "22304", "R1", 1);
        androidTool.setUsbPrinterPurpose("1155", "22305", "K1", 3);
        AppFixtures.PrinterTap receiptTap = tap("1155_22304_R1");
        AppFixtures.PrinterTap kitchenTap = tap("1155_22305_K1");

        // <CB> becomes centre alignment and double-size text (ESC a 1, GS ! 0x11), reset after the
        // text. Each <BR> becomes a line feed.
        assertEquals(0, androidTool.printContent("<CB>小票</CB><BR>Tea x2<BR>", 1));
        assertArrayEquals(job(new byte[]{0x1B, 0x61, 1, 0x1D, 0x21, 0x11}, text("小票"), new byte[]{0x1D, 0x21, 0, 0x1B, 0x61, 0},
                new byte[]{0x0A}, text("Tea x2"), new byte[]{0x0A}), receiptTap.next());
        // The purpose-3 printer gets nothing from purpose-1 content.
        assertEquals(0, kitchenTap.size());
        // Empty content returns 1.
        assertEquals(1, androidTool.printContent("", 1));
    }

    @Test
    public void cutterPrintersGetTheContentWithCut() {
        androidTool.updateUsbPrinter("{\"vendorId\":\"1155\",\"productId\":\"22304\",\"serialNumber\":\"R1\",\"enabled\":1,\"purpose\":1,\"withCut\":1}");
        androidTool.updateUsbPrinter("{\"vendorId\":\"1155\",\"productId\":\"22305\",\"serialNumber\":\"K1\",\"enabled\":1,\"purpose\":1,\"withCut\":0}");
        AppFixtures.PrinterTap cutter = tap("1155_22304_R1");
        AppFixtures.PrinterTap plain = tap("1155_22305_K1");

        // Printers with withCut 1 get the second text, where <CUT> becomes GS V 66 0. Printers
        // with withCut 0 get the first text.
        assertEquals(0, androidTool.printContentWithCut("Bye", "Bye<CUT>", 1));
        assertArrayEquals(job(text("Bye"), new byte[]{0x1D, 0x56, 0x42, 0}), cutter.next());
        assertArrayEquals(job(text("Bye")), plain.next());
        // An empty plain text fails with 1, even when the cut text is given.
        assertEquals(1, androidTool.printContentWithCut("", "Bye<CUT>", 1));
    }

    @Test
    public void kitchenContentIsSplitByPrintType() {
        androidTool.updateUsbPrinter("{\"vendorId\":\"1155\",\"productId\":\"22305\",\"serialNumber\":\"K1\",\"enabled\":1,\"purpose\":3,\"printType\":1}");
        AppFixtures.PrinterTap kitchenTap = tap("1155_22305_K1");
        // "AaaaA" splits kitchen content into two parts. A printer with printType 1 gets the part
        // before it.
        assertEquals(0, androidTool.printContent("Hot dishesAaaaACold dishes", 3));
        assertEquals(new String(job(text("Hot dishes")), AppFixtures.GBK), kitchenTap.nextText());

        // This update leaves out purpose, yet the printer still gets purpose-3 content. With
        // printType 2 it now gets the part after the separator.
        androidTool.updateUsbPrinter("{\"vendorId\":\"1155\",\"productId\":\"22305\",\"serialNumber\":\"K1\",\"enabled\":1,\"printType\":2}");
        assertEquals(0, androidTool.printContent("Hot dishesAaaaACold dishes", 3));
        assertEquals(new String(job(text("Cold dishes")), AppFixtures.GBK), kitchenTap.nextText());
        // An empty second part still returns 0.
        assertEquals(0, androidTool.printContent("Hot dishesAaaaA", 3));

        androidTool.updateUsbPrinter("{\"vendorId\":\"1155\",\"productId\":\"22305\",\"serialNumber\":\"K1\",\"enabled\":0}");
        // Once the only kitchen printer is disabled, nothing can print and the call returns 1.
        assertEquals(1, androidTool.printContent("Hot dishesAaaaACold dishes", 3));
    }

    @Test
    public void orderRefundAndShiftTicketsPrintOnTheReceiptPrinter() {
        AppFixtures.seedShop(dbTool);
        dbTool.downloadUnits("{\"merchId\":100,\"shopId\":200,\"units\":[{\"id\":7,\"unitNo\":\"U7\",\"unitName\":\"瓶\"}]}");
        dbTool.addCommod("{\"id\":2,\"merchId\":100,\"shopId\":200,\"commodName\":\"Apple\",\"feeMode\":1,\"state\":1,\"createTime\":\"2026-01-01 00:00:00\","
                + "\"updateTime\":\"2026-01-01 00:00:00\",\"skuInfo\":{\"idDesc\":\"sku2\",\"merchId\":100,\"shopId\":200,\"commodId\":2,\"price\":8,"
                + "\"supply\":50,\"state\":1,\"createTime\":\"2026-01-01 00:00:00\",\"updateTime\":\"2026-01-01 00:00:00\",\"costPrice\":1,"
                + "\"skuCode\":\"690002\",\"unitId\":7}}");
        androidTool.setUsbPrinterPurpose("1155", "22304", "R1", 1);
        AppFixtures.PrinterTap receiptTap = tap("1155_22304_R1");

        // Adds a paid order and sends it to the purpose-1 printer. The ticket is decoded back to
        // text for the checks.
        String orderId = addOrder(dbTool, "bankpay", 1, null);
        data(androidTool.printOrder(orderId), String.class);
        String ticket = receiptTap.nextText();
        assertTrue(ticket.contains("收银单"));
        assertTrue(ticket.contains("商户：Shop Co\n门店：Main St\n单号：" + orderId + "\n"));
        // Each item row shows name, original price and sku code. Then come price, quantity and
        // subtotal, and the quantity carries "/瓶" when the sku has unitId 7.
        assertTrue(ticket.contains("1.Green tea\n原价:5.0\n690001\n      5.0     2.0        10.00  \n"));
        assertTrue(ticket.contains("2.Apple\n原价:8.0\n690002\n      8.0     1.0/瓶     8.00   \n"));
        // The total quantity 3 is 2 + 1, and the total amount 18.00 is 10.00 + 8.00.
        assertTrue(ticket.contains("合计:         3          18.00  \n"));
        assertTrue(ticket.contains("付款方式：现金\n"));

        // The refund amount is saved as -8 but printed as 8.0.
        JSONObject refund = data(dbTool.saveRefundOrder2("{\"orderId\":\"" + orderId + "\",\"refundInfo\":{\"realAmount\":-8,\"refundType\":1,"
                + "\"chargePwd\":\"123456\",\"cashierId\":11}}"), JSONObject.class);
        data(androidTool.printRefundOrder(refund.getJSONObject("refundInfo").getString("orderId")), String.class);
        String refundTicket = receiptTap.nextText();
        assertTrue(refundTicket.contains("退款单"));
        assertTrue(refundTicket.contains("退款金额：8.0\n"));
        assertTrue(refundTicket.contains("交易单号：" + orderId + "\n"));

        // Sums cashier 11's trades, saves them as a shift and prints it by the returned id. The
        // collected 10.00 is the 18.00 order less the 8 refund.
        JSONObject shift = data(dbTool.sumShiftTradeData("11"), JSONObject.class);
        String shiftId = data(dbTool.saveShiftTradeData(shift.toJSONString()), String.class);
        data(androidTool.printShiftTradeData(shiftId), String.class);
        String shiftTicket = receiptTap.nextText();
        assertTrue(shiftTicket.contains("交班单"));
        assertTrue(shiftTicket.contains("收款金额             10.00\n"));

        // An unknown shift id and an empty refund order id come back as error messages, not
        // prints.
        assertEquals("交班数据不存在", errorMsg(androidTool.printShiftTradeData("404")));
        assertEquals("退款单号错误", errorMsg(androidTool.printRefundOrder("")));
    }
}
