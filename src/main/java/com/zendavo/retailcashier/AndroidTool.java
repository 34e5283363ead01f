/*
 * Exposes device and data operations as public methods that return either int codes (0 for
 * success, 1 for failure) or JSON strings wrapped by CommonService.okReturn or errorReturn. USB
 * printer settings are kept in two places: the usb_printer_info table and the live connection map
 * from USBPrinterMulti, which is keyed "vendorId_productId_serialNumber". The setters write to
 * both. Ticket methods read order, merchant, cashier and shop rows through DBTool and build the
 * text with USBPrintService. They pass it to printContentWithCut, which starts one PrintThread per
 * matching connection, and each connection's lock serialises jobs to that printer. AI methods call
 * a local HTTP service and rely on the static aiServiceRunning flag, which only
 * startAiIdentifyService sets.
 */
package com.zendavo.retailcashier;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.idst.nui.NativeNui;
import com.czltek.cataandroid.CataAndroid;
import com.zendavo.retailcashier.bean.AppConfig;
import com.zendavo.retailcashier.bean.CommodInfo;
import com.zendavo.retailcashier.bean.MerchantCashier;
import com.zendavo.retailcashier.bean.MerchantInfo;
import com.zendavo.retailcashier.bean.MerchantOrderDetail;
import com.zendavo.retailcashier.bean.MerchantOrderInfo;
import com.zendavo.retailcashier.bean.MerchantShop;
import com.zendavo.retailcashier.bean.PrintConfig;
import com.zendavo.retailcashier.bean.PrintDuiData;
import com.zendavo.retailcashier.bean.SerialPortInfo;
import com.zendavo.retailcashier.bean.SkuInfo;
import com.zendavo.retailcashier.bean.UsbDeviceBean;
import com.zendavo.retailcashier.bean.WeightConfig;
import com.zendavo.retailcashier.bean.WeightData;
import com.zendavo.retailcashier.bean.aiidentify.AiStudyRequest;
import com.zendavo.retailcashier.bean.aiidentify.BaseRequest;
import com.zendavo.retailcashier.bean.aiidentify.PredictResponse;
import com.zendavo.retailcashier.bean.aiidentify.RegisterCheckResp;
import com.zendavo.retailcashier.service.CommonService;
import com.zendavo.retailcashier.service.USBPrintService;
import com.zendavo.retailcashier.service.WeigherService;
import com.zendavo.retailcashier.util.DBHelper;
import com.zendavo.retailcashier.util.USBConnectInfo;
import com.zendavo.retailcashier.util.USBContentWriter;
import com.zendavo.retailcashier.util.USBPrinterMulti;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

/**
 * Holds no per-call state apart from the print defaults and cached references set in the
 * constructor, so every method reads fresh data from SQLite or the services.
 */
public class AndroidTool
{

    private static final String TAG = "AndroidTool";

    /**
     * Singleton whose connection map is scanned by the print methods and updated by the printer
     * setters.
     */
    private USBPrinterMulti usbPrinter;

    /**
     * Captured from the static MyPandoraEntryActivity.mainActivity when this object is built, then
     * used to start the AI service and reach the sub-screen.
     */
    private MyPandoraEntryActivity mainActivity;

    private DBTool dbTool;

    /**
     * Loaded from app_config in the constructor and refreshed by setAppConfig whenever a
     * "showThumb" entry is written, so it follows the latest stored value.
     */
    public static String showThumbConfig;

    /**
     * 打印设置
     */
    private PrintConfig defaultPrintConfig;

    /**
     * Static, so it is shared by all instances. Only a successful startAiIdentifyService sets it
     * to true, and nothing here sets it back to false.
     */
    private static boolean aiServiceRunning;

    /**
     * Builds the fixed receipt settings that printOrder passes to the ticket builder: one copy,
     * one tail blank line, SKU code and raw price shown, no cut. Construction also queries the
     * database for the showThumb setting.
     */
    public AndroidTool()
    {
        usbPrinter = USBPrinterMulti.getInstance();
        mainActivity = MyPandoraEntryActivity.mainActivity;
        dbTool = new DBTool();
        defaultPrintConfig = new PrintConfig();
        defaultPrintConfig.setTailSpacelines(1);
        defaultPrintConfig.setPrintNum(1);
        defaultPrintConfig.setShowSkuCode(1);
        defaultPrintConfig.setShowRawPrice(1);
        defaultPrintConfig.setNumLeft(0);
        defaultPrintConfig.setIsWithCut(false);

        // getAppConfig(String) returns an empty string when no row exists, so showThumbConfig is
        // never null after construction.
        showThumbConfig = getAppConfig("showThumb");
    }


    /**
     * 获取USB打印设备列表
     * @return
     */
    public String getUsbPrinters()
    {
        // Only rows with device_status 1 are returned, so every bean can have its status set to 1
        // without reading the column.
        SQLiteDatabase database = DBHelper.getInstance().getWritableDatabase();

        Cursor cursor = database.rawQuery("select * from usb_printer_info where device_status = ?",new String[]{String.valueOf(1)});
        List<UsbDeviceBean> data = new ArrayList<>();
        while (cursor.moveToNext()){
            UsbDeviceBean usbPrinterInfoBean = new UsbDeviceBean();
            usbPrinterInfoBean.setVendorId(cursor.getString(cursor.getColumnIndex("vendor_id")));
            usbPrinterInfoBean.setProductId(cursor.getString(cursor.getColumnIndex("product_id")));
            usbPrinterInfoBean.setSerialNumber(cursor.getString(cursor.getColumnIndex("serial_number")));
            usbPrinterInfoBean.setProductName(cursor.getString(cursor.getColumnIndex("product_name")));
            usbPrinterInfoBean.setPurpose(cursor.getInt(cursor.getColumnIndex("purpose")));
            usbPrinterInfoBean.setDeviceStatus(1);
            usbPrinterInfoBean.setPaperWidth(cursor.getInt(cursor.getColumnIndex("paper_width")));
            usbPrinterInfoBean.setPrintType(cursor.getInt(cursor.getColumnIndex("print_type")));
            usbPrinterInfoBean.setEnabled(cursor.getInt(cursor.getColumnIndex("enabled")));
            usbPrinterInfoBean.setWithCut(cursor.getInt(cursor.getColumnIndex("with_cut")));
            data.add(usbPrinterInfoBean);
        }
        cursor.close();
        // The cursor is closed before the database handle it came from.
        database.close();

        // With no matching rows, this serialises to an empty JSON array.
        String jsonDataStr = JSON.toJSONString(data);
        Log.i(TAG, "打印机数据：" + jsonDataStr);
        return jsonDataStr;
    }

    /**
     * 设置USB打印机用途
     * @param vendorId
     * @param productId
     * @param serialNumber
     * @param purpose
     * @return
     */
    public int setUsbPrinterPurpose(String vendorId,String productId,String serialNumber,int purpose)
    {
        // Builds the same key format as the connection map. For example, vendor "1155", product
        // "22304" and serial "A1" give "1155_22304_A1".
        String desc = vendorId + "_" + productId + "_" + serialNumber;
        Map<String, USBConnectInfo> usbConnections = USBPrinterMulti.getInstance().getUsbConnections();
        USBConnectInfo usbConnectInfo = usbConnections.get(desc);
        // A printer that is not currently connected has no map entry, so only its stored row
        // changes.
        if(usbConnectInfo != null){
            usbConnectInfo.setPurpose(purpose);
            Log.i(TAG,"usbConnections" + usbConnections);
        }
        SQLiteDatabase database = DBHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("purpose",purpose);
        String whereClause = "vendor_id = ? and product_id = ? and serial_number = ?";
        // The method returns 0 even when no row matches the three identifiers.
        database.update("usb_printer_info", values, whereClause,new String[]{vendorId,productId,serialNumber});
        return 0;
    }

    /**
     * 修改USB打印机信息
     * @param dataJson
     * @return
     */
    public int updateUsbPrinter(String dataJson)
    {
        Log.i(TAG,"updateUsbPrinter json:" + dataJson);
        // Fields are read as nullable objects, so an absent key means "leave unchanged".
        JSONObject params = JSON.parseObject(dataJson);
        // Input that parses to null is treated as nothing to do and still reports success.
        if (params == null) {
            return 0;
        }
        String vendorId = params.getString("vendorId");
        String productId = params.getString("productId");
        String serialNumber = params.getString("serialNumber");
        Integer enabled = params.getInteger("enabled");
        Integer purpose = params.getInteger("purpose");
        Integer withCut = params.getInteger("withCut");
        String desc = vendorId + "_" + productId + "_" + serialNumber;
        Map<String, USBConnectInfo> usbConnections = USBPrinterMulti.getInstance().getUsbConnections();
        USBConnectInfo usbConnectInfo = usbConnections.get(desc);
        // The live connection is updated only when "enabled" is present. A request that carries
        // only purpose or withCut changes the stored row but not the in-memory connection.
        if(usbConnectInfo != null && enabled != null){
            usbConnectInfo.setEnabled(enabled);
            if (purpose != null) {
                usbConnectInfo.setPurpose(purpose);
            }
            if (withCut != null) {
                usbConnectInfo.setWithCut(withCut);
            }

            Log.i(TAG,"usbConnections" + usbConnections);
        }
        SQLiteDatabase database = DBHelper.getInstance().getWritableDatabase();
        ContentValues values = new ContentValues();
        if (enabled != null) {
            values.put("enabled", enabled);
        }
        if (purpose != null) {
            values.put("purpose", purpose);
        }
        // printType and paperWidth are stored only in the table. The kitchen split in the print
        // methods reads printType back from there through getUsbDeviceByDesc.
        Integer printType = params.getInteger("printType");
        if (printType != null) {
            values.put("print_type", printType);
        }
        Integer paperWidth = params.getInteger("paperWidth");
        if (paperWidth != null) {
            values.put("paper_width", paperWidth);
        }
        if (withCut != null) {
            values.put("with_cut", withCut);
        }

        String whereClause = "vendor_id = ? and product_id = ? and serial_number = ?";
        // Matches on the same vendor, product and serial triple used for the map key, and returns
        // 0 whatever the number of updated rows.
        database.update("usb_printer_info", values, whereClause,new String[]{vendorId,productId,serialNumber});
        return 0;
    }

    /**
     * 按用途打印内容
     * @param content
     * @param purpose 打印机用途，3-厨房打印
     */
    public int printContent(String content, int purpose)
    {
        Log.i(TAG,"printContent content:" + content + ",purpose:" + purpose);
        // A null or empty content string is the only case that fails before any printer is looked
        // at.
        if(TextUtils.isEmpty(content)){
            return 1;
        }
        Map<String, USBConnectInfo> usbConnectInfoMap = usbPrinter.getUsbConnections();
        Iterator<Map.Entry<String,USBConnectInfo>> iterator = usbConnectInfoMap.entrySet().iterator();
        Map.Entry<String, USBConnectInfo> entry ;
        // Every connection whose purpose equals the argument gets its own print thread. If none
        // match, nothing prints and the result is still 0.
        while (iterator.hasNext()){
            entry = iterator.next();
            USBConnectInfo usbConnectInfo = entry.getValue();
            if(usbConnectInfo.getPurpose() == purpose){
                String printContent = content;
                // 厨房打印内容按打印类型拆分
                if (purpose == 3 && printContent.contains("AaaaA")) {
                    String[] dataSplit = printContent.split("AaaaA", -1);
                    String desc = entry.getKey();
                    UsbDeviceBean usbPrinterInfoBean = getUsbDeviceByDesc(desc);
                    if (null == usbPrinterInfoBean) {
                        Log.i(TAG,"没有找到厨房打印机,desc=" + desc);
                        // Returning here stops the loop. Threads already started for earlier
                        // printers keep running, and later printers are not visited.
                        return 1;
                    }
                    if (usbPrinterInfoBean.getPrintType() == 1) {
                        printContent = dataSplit[0];
                    } else {
                        printContent = dataSplit[1];
                    }
                }
                // The job runs off the caller's thread, so the 0 returned below only means jobs
                // were started, not that they printed.
                PrintThread printThread = new PrintThread(usbConnectInfo,printContent);
                printThread.start();
            }
        }
        return 0;
    }

    /**
     * 按用途打印内容，带切刀的打印机使用切纸内容
     * @param content
     * @param contentWithCut
     * @param purpose 打印机用途，3-厨房打印
     */
    public int printContentWithCut(String content, String contentWithCut, int purpose)
    {
        Log.i(TAG,"printContentWithCut content:" + content + ",purpose:" + purpose);
        Log.i(TAG,"printContentWithCut contentWitcut:" + contentWithCut + ",purpose:" + purpose);
        // An empty cut variant falls back to the plain content, so printers with a cutter get the
        // same text.
        if (TextUtils.isEmpty(contentWithCut)) {
            contentWithCut = content;
        }

        // Content is checked only after the fallback, so empty content fails even when a cut
        // variant was given.
        if(TextUtils.isEmpty(content)){
            return 1;
        }
        Map<String, USBConnectInfo> usbConnectInfoMap = usbPrinter.getUsbConnections();
        Iterator<Map.Entry<String,USBConnectInfo>> iterator = usbConnectInfoMap.entrySet().iterator();
        Map.Entry<String, USBConnectInfo> entry ;
        while (iterator.hasNext()){
            entry = iterator.next();
            USBConnectInfo usbConnectInfo = entry.getValue();
            String printContent = content;
            // The variant is chosen per connection from its withCut flag, before purpose filtering
            // and the kitchen split are applied.
            if (usbConnectInfo.getWithCut() == 1) {
                printContent = contentWithCut;
            }
            if(usbConnectInfo.getPurpose() == purpose){
                // 厨房打印内容按打印类型拆分
                if (purpose == 3 && printContent.contains("AaaaA")) {
                    // The split works as in printContent, but is applied to whichever variant the
                    // connection was given.
                    String[] dataSplit = printContent.split("AaaaA", -1);
                    String desc = entry.getKey();
                    UsbDeviceBean usbPrinterInfoBean = getUsbDeviceByDesc(desc);
                    if (null == usbPrinterInfoBean) {
                        Log.i(TAG,"没有找到厨房打印机,desc=" + desc);
                        // As in printContent, returning here skips any printers still left in the
                        // map.
                        return 1;
                    }
                    if (usbPrinterInfoBean.getPrintType() == 1) {
                        printContent = dataSplit[0];
                    } else {
                        printContent = dataSplit[1];
                    }
                }
                PrintThread printThread = new PrintThread(usbConnectInfo,printContent);
                printThread.start();
            }
        }
        return 0;
    }

    /**
     * Returns the enabled, device_status 1 row whose rebuilt key matches desc, or null if none
     * does.
     */
    private UsbDeviceBean getUsbDeviceByDesc(String desc) {
        SQLiteDatabase database = DBHelper.getInstance().getWritableDatabase();

        Cursor cursor = database.rawQuery("select id,vendor_id,product_id,serial_number,purpose,paper_width,print_type,enabled from usb_printer_info where device_status = ? and enabled = ?",new String[]{String.valueOf(1),String.valueOf(1)});
        UsbDeviceBean data = null;
        while (cursor.moveToNext()){
            // vendor_id and product_id are read as integers, so the rebuilt key uses their decimal
            // form. The comparison ignores case, so serial numbers differing only in letter case
            // match.
            int vendorId = cursor.getInt(cursor.getColumnIndex("vendor_id"));
            int productId = cursor.getInt(cursor.getColumnIndex("product_id"));
            String serialNumber = cursor.getString(cursor.getColumnIndex("serial_number"));
            String rowDesc = vendorId + "_" + productId + "_" + serialNumber;
            if (rowDesc.equalsIgnoreCase(desc)) {
                data = new UsbDeviceBean();
                data.setVendorId(String.valueOf(vendorId));
                data.setProductId(String.valueOf(productId));
                data.setSerialNumber(serialNumber);
                data.setPurpose(cursor.getInt(cursor.getColumnIndex("purpose")));
                data.setPaperWidth(cursor.getInt(cursor.getColumnIndex("paper_width")));
                data.setPrintType(cursor.getInt(cursor.getColumnIndex("print_type")));
                // The first matching row wins.
                break;
            }
        }
        cursor.close();
        database.close();

        return data;
    }

    /**
     * 调用安卓应用
     * @param packageName
     * @return
     */
    public String callAdminApp(String packageName)
    {
        // getLaunchIntentForPackage gives null when the package has no launchable entry, which
        // leads to the "cannot jump" message below.
        PackageManager manager = MyApplication.getApplication().getPackageManager();
        Intent adminIntent = manager.getLaunchIntentForPackage(packageName);
        Activity mainActivity = MyActivityManager.getInstance().getCurrentActivity();
        // The three outcomes are returned as plain strings: "ok", not launchable, or not
        // installed.
        if(isApkInstalled(mainActivity,packageName)){
            if (adminIntent != null) {
                // NEW_TASK lets the launched app start in its own task.
                adminIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mainActivity.startActivity(adminIntent);
                return "ok";
            }else{
                return "不能跳转应用，请手动开启";
            }
        }else{
            return "应用未安装";
        }
    }

    /**
     * 用浏览器打开页面
     * @param url
     * @return
     */
    public int callAdminPage(String url)
    {
        int error = 0;
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent("android.intent.action.VIEW", uri);
            // The VIEW action with the BROWSABLE category targets apps that open web links.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Starting an activity from the application context rather than an activity requires
            // NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MyApplication.getApplication().startActivity(intent);
        } catch (Exception e) {
            // Any failure, including no app able to handle the URI, is reported as 1 and logged.
            error = 1;
            Log.e(TAG,"callAdminPage error:" + e.getMessage());
        }
        return error;
    }

    /**
     * 判断手机是否安装某个应用
     * @return 是否安装
     */
    private boolean isApkInstalled(Context ctx, String packageName) {
        if (TextUtils.isEmpty(packageName))
            return false;
        try {
            // The lookup throws NameNotFoundException for unknown packages, and that is the only
            // case mapped to false.
            ctx.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * 调用阿里云TTS服务
     * @param content
     * @return
     */
    public int aliTts(String content)
    {
        Log.i(TAG,"aliTts content:" + content);
        // The call result is not checked, so this method always returns 0.
        NativeNui.GetInstance().startTts("1", "", content);
        return 0;
    }

    /**
     * 打开钱箱
     * @return
     */
    public String openDrawer()
    {
        Log.i(TAG,"openDrawer");
        JSONObject resultJSON = new JSONObject();
        // Starts as success and is overwritten by the failure branches.
        resultJSON.put("errorCode",0);
        // The service reference is static and set elsewhere. Null means the drawer service is not
        // connected yet, so the method fails at once.
        IWoyouService woyouService = MyPandoraEntryActivity.woyouService;
        if(null == woyouService){
            resultJSON.put("errorCode",1);
            resultJSON.put("errorMsg","钱箱连接初始化未完成");
            return resultJSON.toJSONString();
        }
        try {
            woyouService.openDrawer(new ICallback.Stub() {
                @Override
                public void onRunResult(boolean isSuccess, int code, String msg) {
                    Log.i(TAG,"success:" + isSuccess + ",msg:" + msg);
                    if(isSuccess){
                        resultJSON.put("errorCode",0);
                    }else{
                        resultJSON.put("errorCode",1);
                        resultJSON.put("errorMsg","操作失败："+msg);
                    }
                }

                @Override
                public IBinder asBinder() {
                    // The stub is its own binder, which is what the service receives.
                    return this;
                }
            });
        } catch (Exception e) {
            resultJSON.put("errorCode",1);
            resultJSON.put("errorMsg","操作失败");
        }

        // The string is built right after openDrawer returns, so it holds whatever the callback
        // had written by then.
        String resultStr = resultJSON.toJSONString();
        Log.i(TAG,"openDrawer result:" + resultStr);
        return resultStr;
    }

    /**
     * 判断网络是否可用
     * @return
     */
    public int hasNetwork()
    {
        Log.i(TAG,"hasNetwork");
        ConnectivityManager connectivityManager =  (ConnectivityManager)MyApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network. That case and an
        // unavailable network both give 1.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if(networkInfo==null||!networkInfo.isAvailable()){//检验网络是否连接
            Log.i(TAG,"hasNetwork fail");
            return 1;
        }
        Log.i(TAG,"hasNetwork ok");
        return 0;
    }

    /**
     * 打印订单小票
     * @param orderId
     * @return
     */
    public String printOrder(String orderId)
    {
        Log.i(TAG,"printOrder orderId:" + orderId);
        USBPrintService usbPrintService = new USBPrintService();
        // A local DBTool is used here instead of the field, so each print call works with a new
        // helper.
        DBTool dbTool = new DBTool();
        MerchantOrderInfo orderInfo = dbTool.getOrderInfoByOrderId(orderId);
        List<MerchantOrderDetail> orderDetails = dbTool.getOrderDetails(orderId);
        // Attaches a CommodInfo holding only the detail's commodity name to each SKU, so the name
        // is reachable from the SKU object given to the ticket builder.
        for(MerchantOrderDetail orderDetail:orderDetails){
            SkuInfo skuInfo = orderDetail.getSkuInfo();
            CommodInfo commodInfo = new CommodInfo();
            commodInfo.setCommodName(orderDetail.getCommodName());
            skuInfo.setCommodInfo(commodInfo);
        }
        // One handle serves all three lookups and is closed in finally, on success and on error
        // alike.
        SQLiteDatabase database = DBHelper.getDb();
        MerchantInfo merchantInfo;
        MerchantCashier cashier;
        MerchantShop shop;
        try {
            merchantInfo = dbTool.getMerchantInfoById(String.valueOf(orderInfo.getMerchId()),database);
            cashier = dbTool.getCashierInfoById(String.valueOf(orderInfo.getCashierId()),database);
            shop = dbTool.getMerchantShopById(String.valueOf(orderInfo.getShopId()),database);
        } catch (Exception e) {
            return CommonService.errorReturn(e.getMessage());
        } finally{
            DBHelper.closeDb(database);
        }

        String printContent = null;
        try {
            // A builder exception is only printed. printContent stays null, printContentWithCut
            // then returns 1 for empty content, and the caller gets the order-print failure
            // message.
            printContent = usbPrintService.printUSBOrderTicketContent(orderInfo,orderDetails,merchantInfo,cashier,shop,defaultPrintConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.i(TAG,"printOrder printContent:" + printContent);
        // Purpose 1 selects the receipt printers. The empty cut variant makes printContentWithCut
        // reuse the same text for cutter printers.
        int result = printContentWithCut(printContent,"",1);
        if(1 == result){
            return CommonService.errorReturn("订单打印失败");
        }else{
            return CommonService.okReturn("");
        }
    }

    /**
     * 打印退款单
     * @param id
     * @return
     */
    public String printRefundOrder(String id)
    {
        Log.i(TAG,"printRefundOrder refundId:" + id);
        // An empty refund id is rejected before any database access.
        if(StringUtils.isEmpty(id)){
            return CommonService.errorReturn("退款单号错误");
        }
        USBPrintService usbPrintService = new USBPrintService();
        DBTool dbTool = new DBTool();
        try {
            SQLiteDatabase sqLiteDatabase = DBHelper.getDb();
            MerchantOrderInfo refundOrderInfo = dbTool.getOrderInfoByOrderId(id,sqLiteDatabase);
            // The refund row points to its original order through the raw order id. Merchant,
            // cashier and shop are then taken from the original order, not from the refund.
            MerchantOrderInfo orderInfo = dbTool.getOrderInfoByOrderId(refundOrderInfo.getRawOrderId(),sqLiteDatabase);

            MerchantInfo merchantInfo;
            MerchantCashier cashier;
            MerchantShop shop;
            try {
                merchantInfo = dbTool.getMerchantInfoById(String.valueOf(orderInfo.getMerchId()),sqLiteDatabase);
                cashier = dbTool.getCashierInfoById(String.valueOf(orderInfo.getCashierId()),sqLiteDatabase);
                shop = dbTool.getMerchantShopById(String.valueOf(orderInfo.getShopId()),sqLiteDatabase);
            } catch (Exception e) {
                return CommonService.errorReturn(e.getMessage());
            } finally{
                // Closed in finally so the handle is released even when a lookup throws.
                DBHelper.closeDb(sqLiteDatabase);
            }

            String printContent = null;
            try {
                printContent = usbPrintService.printUSBRefundTicketContent(orderInfo,refundOrderInfo,merchantInfo,cashier,shop);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            Log.i(TAG,"printRefundOrder printContent:" + printContent);
            int result = printContentWithCut(printContent,"",1);
            if(1 == result){
                return CommonService.errorReturn("订单打印失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return CommonService.errorReturn("订单打印失败");
        }

        return CommonService.okReturn("");
    }

    /**
     * 打印交接班数据
     */
    public String printShiftTradeData(String id)
    {
        Log.i(TAG,"printShiftTradeData id:" + id);
        DBTool dbTool = new DBTool();
        // A missing shift record is reported before any printer or database work starts.
        PrintDuiData printDuiData = dbTool.getPrintDuiDataById(id);
        if(printDuiData == null){
            return CommonService.errorReturn("交班数据不存在");
        }
        USBPrintService usbPrintService = new USBPrintService();
        SQLiteDatabase database = DBHelper.getDb();
        MerchantInfo merchantInfo;
        MerchantCashier cashier;
        MerchantShop shop;
        try {
            merchantInfo = dbTool.getMerchantInfoById(String.valueOf(printDuiData.getMerchId()),database);
            cashier = dbTool.getCashierInfoById(String.valueOf(printDuiData.getCashierId()),database);
            shop = dbTool.getMerchantShopById(String.valueOf(printDuiData.getShopId()),database);
        } catch (Exception e) {
            String message = e.getMessage();
            Log.e(TAG,"printShiftTradeData error:" + message);
            return CommonService.errorReturn(message);
        } finally{
            DBHelper.closeDb(database);
        }

        // There is no try here, so a builder exception goes straight to the caller. Empty content
        // still maps to the failure message through the 1 result.
        String printContent = usbPrintService.printUSBDuiTicketContent(merchantInfo,cashier,shop,printDuiData);
        int result = printContentWithCut(printContent,"",1);
        if(1 == result){
            return CommonService.errorReturn("交班数据打印失败");
        }else{
            return CommonService.okReturn("");
        }
    }

    /**
     * 获取秤配置
     * @return
     */
    public String getWeightConfig()
    {
        // Both values come from app_config: the port defaults to an empty string and the precision
        // to "3".
        WeightConfig weightConfig = new WeightConfig();
        weightConfig.setWeightPort(getWeigherPort());
        weightConfig.setWeightPrecision(getWeightPrecision());
        return CommonService.okReturn(weightConfig);
    }

    public String getSerialPorts()
    {
        WeigherService weigherService = MyPandoraEntryActivity.weigherService;
        // The service reference is static and set elsewhere. Only each port's device path is
        // returned to the caller.
        List<SerialPortInfo> serialPorts = weigherService.getSerialPorts();
        if(CollectionUtil.isEmpty(serialPorts)){
            return CommonService.errorReturn("没有发现串口设备");
        }
        List<String> serialPortNames = new ArrayList<>();
        for(SerialPortInfo serialPortInfo:serialPorts){
            serialPortNames.add(serialPortInfo.getDevicePath());
        }
        return CommonService.okReturn(serialPortNames);
    }

    /**
     * 设置秤端口号
     * @param portName
     * @return
     */
    public String setWeightPort(String portName)
    {
        SQLiteDatabase database = DBHelper.getDb();
        // Upsert keyed on config_type: the existing row is updated, otherwise a new row is
        // inserted.
        Cursor cursor = database.rawQuery("select * from app_config where config_type = ? limit 1", new String[]{"weigherPort"});
        ContentValues values = new ContentValues();
        values.put("config_value",portName);
        if(cursor.moveToNext()){
            String whereClause = "config_type = ?";
            database.update("app_config", values, whereClause, new String[]{"weigherPort"});
        } else {
            values.put("config_type","weigherPort");
            database.insert("app_config", null, values);
        }
        cursor.close();
        DBHelper.closeDb(database);
        // The port is saved before it is opened, so an open failure returns an error but the new
        // port stays stored.
        try {
            MyPandoraEntryActivity.weigherService.openWeightPort(portName);
        } catch (Exception e) {
            return CommonService.errorReturn(e.getMessage());
        }
        return CommonService.okReturn("");
    }

    /**
     * 获取秤端口号
     * @return
     */
    public String getWeigherPort()
    {
        SQLiteDatabase database = DBHelper.getDb();
        Cursor cursor = database.rawQuery("select config_value from app_config where config_type = ? limit 1", new String[]{"weigherPort"});
        // An empty string is returned when no port has been saved yet.
        String weigherPort = "";
        while(cursor.moveToNext()){
            weigherPort = cursor.getString(cursor.getColumnIndex("config_value"));
        }
        cursor.close();
        DBHelper.closeDb(database);
        return weigherPort;
    }

    /**
     * 获取秤精度
     * @return
     */
    public String getWeightPrecision()
    {
        SQLiteDatabase database = DBHelper.getDb();
        Cursor cursor = database.rawQuery("select config_value from app_config where config_type = ? limit 1", new String[]{"weigherPrecision"});
        // "3" is returned until a precision has been saved.
        String weigherPrecision = "3";
        while(cursor.moveToNext()){
            weigherPrecision = cursor.getString(cursor.getColumnIndex("config_value"));
        }
        cursor.close();
        DBHelper.closeDb(database);
        return weigherPrecision;
    }

    /**
     * 设置秤精度
     * @return
     */
    public String setWeightPrecision(String precision)
    {
        // Uses the same upsert pattern as setWeightPort, but only stores the value and does not
        // push it to the weigher service.
        SQLiteDatabase database = DBHelper.getDb();
        Cursor cursor = database.rawQuery("select * from app_config where config_type = ? limit 1", new String[]{"weigherPrecision"});
        ContentValues values = new ContentValues();
        values.put("config_value",precision);
        if(cursor.moveToNext()){
            String whereClause = "config_type = ?";
            database.update("app_config", values, whereClause, new String[]{"weigherPrecision"});
        } else {
            values.put("config_type","weigherPrecision");
            database.insert("app_config", null, values);
        }
        cursor.close();
        DBHelper.closeDb(database);
        return CommonService.okReturn("");
    }

    /**
     * 去皮
     * @return
     */
    public String takePeel()
    {
        WeigherService weigherService = MyPandoraEntryActivity.weigherService;
        // The outcome of the tare command is not checked. The method reports success once the call
        // returns without throwing.
        weigherService.takePeel();
        return CommonService.okReturn("");
    }

    /**
     * 置零
     * @return
     */
    public String turnZero()
    {
        WeigherService weigherService = MyPandoraEntryActivity.weigherService;
        // As with takePeel, success only means the zero command was issued without an exception.
        weigherService.turnZero();
        return CommonService.okReturn("");
    }

    /**
     * 获取当前重量
     * @return
     */
    public String getWeight()
    {
        // Returns the service's current WeightData as the payload, without any check of scale
        // state.
        WeightData weight = MyPandoraEntryActivity.weigherService.getWeight();
        return CommonService.okReturn(weight);
    }

    /**
     * 获取秤服务状态
     * @return
     */
    public String getWeighterState()
    {
        // Reflects a static flag in WeigherService. The failure result carries an empty message.
        if(WeigherService.usePortSuccess){
            return CommonService.okReturn("");
        }else{
            return CommonService.errorReturn("");
        }
    }

    public String getVersion()
    {
        Context context = MyApplication.getApplication();
        PackageManager packageManager = context.getPackageManager();
        String appVer = null;
        try {
            // Reads versionName of this app's own package. The catch supplies "1.0.0" if the
            // lookup fails.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            appVer = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVer = "1.0.0";
        }
        return appVer;
    }

    /**
     * 启动AI识别服务
     * @return
     */
    public String startAiIdentifyService()
    {
        // SDK 24 is Android 7.0, the minimum accepted here.
        if (android.os.Build.VERSION.SDK_INT < 24) {
            return CommonService.errorReturn("当前设备版本低于7.0，不支持AI识别服务");
        }
        // Starts the service, then polls every 100 ms up to 50 times, about 5 seconds, and blocks
        // the calling thread meanwhile. An interrupt is logged and polling goes on.
        CataAndroid.startService(mainActivity);
        int i = 0;
        do{
            if(CataAndroid.isStarted()){
                aiServiceRunning = true;
                // Success sets the shared flag that getAiDeviceStatus and the active-state check
                // depend on.
                return CommonService.okReturn("-1");
            }
            i++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.e(TAG,e.getMessage());
            }
        }while (i < 50);//5s超时
        return CommonService.errorReturn("AI识别服务启动失败");
    }

    /**
     * 激活设备
     * @param passphrase 激活码
     * @param checkOnly 仅仅检测是否已经激活
     * @return
     */
    public String activeAiIdentifyDevice(String passphrase,String checkOnly)
    {
        String deviceSerial;
        try {
            // A GET on the register endpoint reports the current registration. A non-empty
            // deviceId means the device is already active, so its serial is reused without a
            // passphrase.
            String result = OkHttp3Util.sendGet("http://127.0.0.1:17339/register",null);
            RegisterCheckResp registerCheckResp = JSON.parseObject(result,RegisterCheckResp.class);
            if(StringUtils.isNotEmpty(registerCheckResp.getDeviceId())){
                deviceSerial = registerCheckResp.getDeviceSerial();
            }else{
                // With checkOnly "1", an unregistered device returns an error instead of
                // attempting activation.
                if("1".equals(checkOnly)){
                    return CommonService.errorReturn("请使用激活码激活设备");
                }
                if(StringUtils.isEmpty(passphrase)){
                    return CommonService.errorReturn("激活码不能为空");
                }
                Map<String,Object> params = new HashMap<>();
                params.put("passphrase",passphrase);
                // Registration posts the passphrase. Success is judged by a non-empty deviceId in
                // the reply, and error code 1004 gets its own mismatch message.
                String registerResult = OkHttp3Util.postJson("http://127.0.0.1:17339/register",params);
                registerCheckResp = JSON.parseObject(registerResult,RegisterCheckResp.class);
                deviceSerial = registerCheckResp.getDeviceSerial();
                if(StringUtils.isEmpty(registerCheckResp.getDeviceId())){
                    if(registerCheckResp.getErrorCode() == 1004){
                        return CommonService.errorReturn("渠道id和激活码不匹配");
                    }else{
                        return CommonService.errorReturn("设备激活失败");
                    }
                }
            }

            // Runs after both a confirmed and a fresh registration. The two refresh calls' replies
            // are ignored, but a thrown exception still fails the activation.
            OkHttp3Util.postJson("http://127.0.0.1:17339/update-config",null);
            OkHttp3Util.postJson("http://127.0.0.1:17339/update-classifier",null);

        } catch (Exception e) {
            return CommonService.errorReturn("设备激活失败[" + e.getMessage() + "]");
        }

        // Only reached when no exception occurred. The active state 1 and the serial are cached
        // through DBTool for the getters below.
        dbTool.updateAiActiveState(1);
        dbTool.setAiDeviceSerial(deviceSerial);
        return CommonService.okReturn(deviceSerial);
    }

    public String getAiDeviceStatus()
    {
        // Without a successful startAiIdentifyService in this process, the local service is not
        // queried.
        if(!aiServiceRunning){
            return CommonService.errorReturn("服务未启动");
        }
        String response;
        try {
            response = OkHttp3Util.sendGet("http://127.0.0.1:17339/status",null);
            JSONObject responseJson = JSON.parseObject(response);
            Log.i(TAG,"getAiDeviceStatus response:" + response);
            // The parsed status JSON is passed through unchanged as the payload.
            return CommonService.okReturn(responseJson);
        } catch (Exception e) {
            Log.e(TAG,"" + e.getMessage());
            return CommonService.errorReturn(e.getMessage());
        }
    }

    /**
     * 获取AI识别服务状态
     * @return
     */
    public String getAiIdentifyServiceState()
    {
        // "1" or "0" mirrors the in-memory flag only. It is not a live check of the service.
        return CommonService.okReturn(aiServiceRunning?"1":"0");
    }

    /**
     * 获取AI识别设备激活状态
     * @return
     */
    public String getAiIdentifyDeviceActiveState()
    {
        // -1 means no cached state. Any other cached value is returned without contacting the
        // service.
        int aiActiveState = dbTool.getAiActiveState();
        if(aiActiveState != -1){
            return CommonService.okReturn(String.valueOf(aiActiveState));
        }else{
            // With the service not started, "0" is reported but not cached, so a later call can
            // still query the service.
            if(!aiServiceRunning){
                return CommonService.okReturn("0");
            }
            String result;
            try {
                result = OkHttp3Util.sendGet("http://127.0.0.1:17339/register",null);
                RegisterCheckResp registerCheckResp = JSON.parseObject(result,RegisterCheckResp.class);
                if(StringUtils.isNotEmpty(registerCheckResp.getDeviceId())){
                    // The queried result is cached, so later calls take the first branch.
                    dbTool.updateAiActiveState(1);
                    return CommonService.okReturn("1");
                }else{
                    dbTool.updateAiActiveState(0);
                    return CommonService.okReturn("0");
                }
            } catch (Exception e) {
                return CommonService.errorReturn("查询激活状态失败[" + e.getMessage() + "]");
            }
        }
    }

    public String getAiDeviceSerial()
    {
        // Returns whatever serial activation stored through DBTool, as the success payload.
        String deviceSerial = dbTool.getAiDeviceSerial();
        return CommonService.okReturn(deviceSerial);
    }

    /**
     * AI识别商品
     * @param request
     * @return
     */
    public String aiIdentify(String request)
    {
        Log.i(TAG,"aiIdentify request:" + request);
        // Only merchId and shopId are used, to scope the product lookup.
        BaseRequest baseRequest = JSON.parseObject(request,BaseRequest.class);
        String response;
        try {
            response = OkHttp3Util.sendGet("http://127.0.0.1:17339/predict-product-names",null);
            PredictResponse predictResponse = JSON.parseObject(response,PredictResponse.class);
            if(!predictResponse.isHasPrediction()){
                // Error code 0 yields the default failure text. Otherwise the service's message is
                // used if present, else the same default.
                return CommonService.errorReturn(predictResponse.getErrorCode() == 0?"识别失败":StringUtils.isNotEmpty(predictResponse.getMessage())?predictResponse.getMessage():"识别失败");
            }
            List<String> products = predictResponse.getProducts();
            if(CollectionUtil.isEmpty(products)){
                return CommonService.errorReturn("无有效结果");
            }
            String merchId = baseRequest.getMerchId();
            String shopId = baseRequest.getShopId();
            List<CommodInfo> responseData = new ArrayList<>();
            // A single handle serves the lookup for every predicted product name.
            SQLiteDatabase sqLiteDatabase = DBHelper.getDb();
            for (String product:products) {
                // Each predicted name is looked up among this merchant's and shop's commodities.
                // Results from all names are concatenated, so one commodity may appear more than
                // once.
                List<CommodInfo> commodInfos = dbTool.getCommodDbInfoByNameLike(product, merchId, shopId, sqLiteDatabase, true);
                if(CollectionUtil.isNotEmpty(commodInfos)){
                    responseData.addAll(commodInfos);
                }
            }
            DBHelper.closeDb(sqLiteDatabase);
            if(CollectionUtil.isEmpty(responseData)){
                return CommonService.errorReturn("无有效结果");
            }
            //去重
            responseData = CollectionUtil.distinct(responseData,CommodInfo::getId,false);
            return CommonService.okReturn(responseData);
        } catch (Exception e) {
            return CommonService.errorReturn("识别失败[" + e.getMessage() + "]");
        }
    }

    /**
     * AI商品学习
     * @param request
     */
    public void aiIdentifyItemStudy(String request)
    {
        Log.i(TAG,"aiIdentifyItemStudy:" + request);
        // The feedback is appended to the displayed names before sending. For example, displays
        // ["apple","pear"] with feedback "apple" become ["apple","pear","apple"], and an empty
        // list becomes ["apple"].
        AiStudyRequest aiStudyRequest = JSON.parseObject(request, AiStudyRequest.class);
        List<String> displays = aiStudyRequest.getDisplays();
        String feedback = aiStudyRequest.getFeedback();
        if(CollectionUtil.isEmpty(displays)){
            List<String> list = new ArrayList<>();
            list.add(feedback);
            aiStudyRequest.setDisplays(list);
        }else{
            aiStudyRequest.getDisplays().add(feedback);
        }
        try {
            // Send failures are only logged, and the caller gets no result.
            OkHttp3Util.postJson("http://127.0.0.1:17339/prediction-feedback-name",aiStudyRequest);
        } catch (Exception e) {
            Log.e(TAG,"aiIdentifyItemStudy response:" + e.getMessage());
        }
    }

    /**
     * 获取所有应用配置
     * @return
     */
    public String getAppConfig()
    {
        SQLiteDatabase database = DBHelper.getDb();
        // Returns every row in id order. Null values become empty strings so the payload holds no
        // nulls.
        Cursor cursor = database.rawQuery("select * from app_config order by id", new String[]{});
        List<AppConfig> configs = new ArrayList<>();
        while(cursor.moveToNext()){
            AppConfig appConfig = new AppConfig();
            appConfig.setId(cursor.getInt(cursor.getColumnIndex("id")));
            appConfig.setConfig_type(cursor.getString(cursor.getColumnIndex("config_type")));
            appConfig.setConfig_value(StringUtils.defaultString(cursor.getString(cursor.getColumnIndex("config_value"))));
            configs.add(appConfig);
        }
        cursor.close();
        DBHelper.closeDb(database);
        return CommonService.okReturn(configs);
    }

    /**
     * 设置应用配置
     * @param configListJson
     */
    public String setAppConfig(String configListJson)
    {
        Log.i(TAG,"setAppConfig configListJson:" + configListJson);
        List<AppConfig> appConfigs;
        try {
            // Parse failures are turned into null so they fall into the same format error as an
            // empty list.
            appConfigs = JSON.parseArray(configListJson, AppConfig.class);
        } catch (Exception e) {
            appConfigs = null;
        }
        if(CollectionUtil.isEmpty(appConfigs)){
            return CommonService.errorReturn("配置项格式错误");
        }
        SQLiteDatabase database = DBHelper.getDb();
        // Each entry is upserted by config_type. If a list repeats a type, the later entry wins:
        // [showThumb=1, showThumb=0] leaves "0" stored and cached.
        for(AppConfig appConfigVo:appConfigs){
            String configType = appConfigVo.getConfig_type();
            Cursor cursor = database.rawQuery("select * from app_config where config_type = ? limit 1", new String[]{configType});
            ContentValues values = new ContentValues();
            String configValue = appConfigVo.getConfig_value();
            values.put("config_value", configValue);
            if(cursor.moveToNext()){
                String whereClause = "config_type = ?";
                database.update("app_config", values, whereClause, new String[]{configType});
            } else {
                values.put("config_type",configType);
                database.insert("app_config", null, values);
            }
            cursor.close();
            // Keeps the static showThumbConfig in step with the stored value.
            if("showThumb".equals(configType)){
                showThumbConfig = configValue;
            }
        }
        DBHelper.closeDb(database);
        return CommonService.okReturn("");
    }

    /**
     * 获取指定类型配置
     * @param configType
     * @return
     */
    public String getAppConfig(String configType)
    {
        SQLiteDatabase database = DBHelper.getDb();
        // No limit is applied, but only the first row is read. A missing row or a null value gives
        // an empty string.
        Cursor cursor = database.rawQuery("select config_value from app_config where config_type = ?", new String[]{configType});
        String result = "";
        if(cursor.moveToNext()){
            result = StringUtils.defaultString(cursor.getString(cursor.getColumnIndex("config_value")));
        }
        cursor.close();
        DBHelper.closeDb(database);

        return result;
    }

    public String callSubScreenJs(String content) {
        SubScreen subScreen = mainActivity.getSubScreen();
        // Without a sub-screen, the call succeeds and does nothing.
        if (subScreen == null) {
            return CommonService.okReturn("");
        }
        Handler subScreenHandler = subScreen.handler;
        // Message code 1 carries the content to the sub-screen's handler. It is handled on that
        // handler's thread, so this method returns before it runs.
        Message msg = subScreenHandler.obtainMessage(1);
        msg.obj = content;
        subScreenHandler.sendMessage(msg);
        return CommonService.okReturn("");
    }

    /**
     * Carries one print job for a single USB connection.
     */
    private class PrintThread extends Thread {

        private USBConnectInfo connectInfo;

        private String content;

        public PrintThread(USBConnectInfo connectInfo,String content){
            this.connectInfo = connectInfo;
            this.content = content;
        }

        @Override
        public void run()
        {
            // The lock belongs to the connection, so jobs for the same printer run one at a time
            // while different printers print in parallel.
            ReentrantLock lock = connectInfo.getLock();
            lock.lock();
            try {
                Log.i(TAG,"PrintThread print content:" + content);
                USBContentWriter usbContentWriter = new USBContentWriter(connectInfo.getConnection(),connectInfo.getEndpoint());
                // A new writer is built for each job from the connection and endpoint, and the
                // content is handed to its parseXml.
                usbContentWriter.parseXml(content);
                usbContentWriter.printLine(3);
            } catch (Exception e) {
                // Failures are only logged, and the finally block always releases the lock so
                // later jobs on this printer are not blocked.
                Log.i(TAG,"PrintThread exception:" + e.getMessage());
            }finally {
                lock.unlock();
            }
        }
    }
}
