package com.zendavo.retailcashier;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zendavo.retailcashier.util.DBHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * Shared test set-up: each test gets a database of its own, built by DBHelper as on a new install.
 */
final class AppFixtures {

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
        return "{\"merchId\":100,\"shopId\":200,\"cashierId\":11,\"rawAmount\":18,\"amount\":18,\"realAmount\":18,"
                + "\"status\":" + status + ",\"payType\":\"" + payType + "\",\"payMethod\":\"" + ("bankpay".equals(payType) ? "cash" : "wxbeiqrcode") + "\","
                + (createTime == null ? "" : "\"createTime\":\"" + createTime + "\",")
                + "\"detailList\":[{\"skuId\":\"sku1\",\"skuNum\":2,\"rawPrice\":5,\"skuPrice\":5,\"skuTotalAmount\":10,\"commodId\":1,"
                + "\"commodName\":\"Green tea\",\"feeMode\":1,\"costPrice\":1},"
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
