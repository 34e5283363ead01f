package com.zendavo.retailcashier;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zendavo.retailcashier.bean.HangOrderInfo;
import com.zendavo.retailcashier.bean.MerchantInfo;
import com.zendavo.retailcashier.bean.MerchantOrderDetail;
import com.zendavo.retailcashier.bean.MerchantOrderInfo;
import com.zendavo.retailcashier.bean.MerchantShop;
import com.zendavo.retailcashier.bean.SkuInfo;
import com.zendavo.retailcashier.service.CommonService;
import com.zendavo.retailcashier.util.DBHelper;
import com.zendavo.retailcashier.util.LogUtil;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * @description app数据库操作类
 */
public class DBTool {

    /**
     * Every public method without a SQLiteDatabase parameter opens its own connection with
     * DBHelper.getDb() and closes it with DBHelper.closeDb() before returning. The overloads that
     * take a db leave it open for the caller.
     */
    public CommonService commonService = new CommonService();

    private MerchantOrderDetail parseCursorToDetailInfo(Cursor cursor) throws Exception {
        MerchantOrderDetail detail = new MerchantOrderDetail();
        detail.setId(cursor.getLong(cursor.getColumnIndex("id")));
        detail.setOrderId(cursor.getString(cursor.getColumnIndex("orderId")));
        detail.setSkuId(cursor.getString(cursor.getColumnIndex("skuId")));
        detail.setSkuNum(cursor.getDouble(cursor.getColumnIndex("skuNum")));
        detail.setRawPrice(NumberUtils.toScaledBigDecimal(cursor.getDouble(cursor.getColumnIndex("rawPrice")), 2, RoundingMode.HALF_UP));
        detail.setSkuPrice(NumberUtils.toScaledBigDecimal(cursor.getDouble(cursor.getColumnIndex("skuPrice")), 2, RoundingMode.HALF_UP));
        detail.setSkuTotalAmount(NumberUtils.toScaledBigDecimal(cursor.getDouble(cursor.getColumnIndex("skuTotalAmount")), 2, RoundingMode.HALF_UP));
        // createTime must be stored as "yyyy-MM-dd HH:mm:ss", the same pattern the save methods
        // write. A null or differently formatted value throws, and in getHangOrderList that fails
        // the whole list, not just this row.
        detail.setCreateTime(DateUtils.parseDate(cursor.getString(cursor.getColumnIndex("createTime")), "yyyy-MM-dd HH:mm:ss"));
        detail.setSortby(cursor.getInt(cursor.getColumnIndex("sortby")));
        detail.setFeeMode(cursor.getInt(cursor.getColumnIndex("feeMode")));
        double weight = cursor.getDouble(cursor.getColumnIndex("weight"));
        // Zero weight (a SQL NULL also reads as 0.0) leaves weight unset rather than set to 0.00.
        if (weight > 0.0) {
            detail.setWeight(NumberUtils.toScaledBigDecimal(weight, 2, RoundingMode.HALF_UP));
        }
        detail.setCommodId(cursor.getInt(cursor.getColumnIndex("commodId")));
        detail.setCategoryId(cursor.getInt(cursor.getColumnIndex("categoryId")));
        detail.setSalemanInfo(cursor.getString(cursor.getColumnIndex("salemanInfo")));
        int commodNameIndex = cursor.getColumnIndex("commodName");
        // Optional columns. getColumnIndex gives -1 when the query didn't select a column, so
        // these are read only when the index is positive.
        if (commodNameIndex > 0) {
            String commodName = cursor.getString(commodNameIndex);
            // An empty or null commodName falls back to commodName2 when that column is present.
            // Otherwise the empty value is kept.
            if (StringUtils.isEmpty(commodName)) {
                int name2Index = cursor.getColumnIndex("commodName2");
                if (name2Index > 0) {
                    commodName = cursor.getString(name2Index);
                }
            }
            detail.setCommodName(commodName);
        }
        detail.setActiviId(cursor.getInt(cursor.getColumnIndex("activiId")));
        SkuInfo skuInfo = new SkuInfo();
        skuInfo.setPrice(detail.getSkuPrice().doubleValue());
        int skuCodeIndex = cursor.getColumnIndex("skuCode");
        if (skuCodeIndex > 0) {
            skuInfo.setSkuCode(cursor.getString(skuCodeIndex));
        }
        int unitIdIndex = cursor.getColumnIndex("unitId");
        if (unitIdIndex > 0) {
            skuInfo.setUnitId(cursor.getInt(unitIdIndex));
        }
        detail.setSkuInfo(skuInfo);
        int costPriceIndex = cursor.getColumnIndex("costPrice");
        if (costPriceIndex > 0) {
            detail.setCostPrice(cursor.getDouble(costPriceIndex));
        }
        return detail;
    }

    /**
     * 批量更新订单状态为同步成功
     * @param idJson
     * @return
     */
    public int batchUpdateSyncState(String idJson) {
        Log.i("DBTool", "batchUpdateSyncState idJson:" + idJson);
        // Empty input returns 1, but a parsed array with no ids returns 0, as does any update that
        // matched no rows. Callers only learn whether the input was non-empty.
        if (StringUtils.isEmpty(idJson)) {
            return 1;
        }
        List<String> ids = JSON.parseArray(idJson, String.class);
        if (CollectionUtil.isEmpty(ids)) {
            return 0;
        }
        // one bound placeholder per order id
        String placeholders = StringUtils.repeat("?", ",", ids.size());
        SQLiteDatabase db = DBHelper.getDb();
        ContentValues contentValues = new ContentValues();
        contentValues.put("syncStatus", 1);
        // With ids ["A","B"] the clause is orderId in (?,?), with A and B bound in that order.
        // SQLite limits bound parameters per statement, so a very large batch throws here,
        // uncaught.
        int count = db.update("merchant_order_info", contentValues, "orderId in (" + placeholders + ")", ids.toArray(new String[0]));
        Log.i("DBTool", "batchUpdateSyncState count:" + count);
        DBHelper.closeDb(db);
        return 0;
    }

    /**
     * 查询是否存在未同步的订单
     * @param queryJson
     * @return
     */
    public int existsUnsyncOrder(String queryJson) {
        Log.i("DBTool", "existsUnsyncOrder queryJson:" + queryJson);
        // queryJson must be a JSON object with merchId and shopId. An empty string gives a null
        // object, and getString then throws before any query runs.
        JSONObject queryObj = JSON.parseObject(queryJson);
        // The argument order must match the placeholders: syncStatus first, then merchId, then
        // shopId.
        List<String> args = new ArrayList<>();
        args.add("0");
        String queryCondi = " and merchId = ? ";
        args.add(queryObj.getString("merchId"));
        queryCondi += " and shopId = ? ";
        args.add(queryObj.getString("shopId"));
        String[] argsArr = args.toArray(new String[]{});
        SQLiteDatabase db = DBHelper.getDb();
        // Unsynced means syncStatus is NULL or 0, and only orders with status 1, 2 or 3 count.
        String sql = "select count(*) orderCount from merchant_order_info where (syncStatus is null or syncStatus = ?) and status in (1,2,3)" + queryCondi;
        Log.i("DBTool", "existsUnsyncOrder sql:" + sql);
        Log.i("DBTool", "existsUnsyncOrder args:" + StringUtils.join(argsArr, ","));
        Cursor cursor = db.rawQuery(sql, argsArr);
        try {
            if (cursor.moveToNext()) {
                int orderNumber = cursor.getInt(cursor.getColumnIndex("orderCount"));
                // Returns 0 when at least one unsynced order exists. Both the "none" case and any
                // query error are thrown into the catch and return 1, so they cannot be told
                // apart.
                if (orderNumber > 0) {
                    return 0;
                } else {
                    throw new Exception("没有未同步订单");
                }
            } else {
                throw new Exception("没有未同步订单");
            }
        } catch (Exception e) {
            Log.e("DBTool", "existsUnsyncOrder error:" + e.getMessage());
            return 1;
        } finally {
            cursor.close();
            DBHelper.closeDb(db);
        }
    }

    /**
     * 保存商户信息
     * @param json
     * @return
     */
    public int saveMerchantInfo(String json) {
        Log.i("DBTool", "saveMerchantInfo json:" + json);
        if (StringUtils.isEmpty(json) ) {
            return 1;
        }
        MerchantInfo merchantInfo = JSON.parseObject(json, MerchantInfo.class);
        if (merchantInfo == null) {
            return 1;
        }
        SQLiteDatabase db = DBHelper.getDb();
        // This is an upsert keyed by id. A matching row is updated in place, otherwise a new row
        // is inserted. The update's row count is not checked.
        ContentValues contentValues = genMerchantInfoContentValues(merchantInfo);
        String[] args = new String[]{String.valueOf(merchantInfo.getId())};
        Cursor cursor = db.rawQuery("select id from merchant_info where id = ? limit 1", args);
        try {
            if (cursor.moveToNext()) {
                db.update("merchant_info", contentValues, "id=?", args);
            } else {
                long rowid = db.insert("merchant_info", null, contentValues);
                if (rowid < 0) {
                    throw new Exception("新增商户信息失败");
                }
            }
        } catch (Exception e) {
            Log.e("DBTool", e.getMessage());
            return 1;
        } finally {
            DBHelper.closeDb(db);
        }
        return 0;
    }

    private ContentValues genMerchantInfoContentValues(MerchantInfo merchantInfo) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", merchantInfo.getId());
        contentValues.put("merchantId", merchantInfo.getMerchantId());
        contentValues.put("userName", merchantInfo.getUserName());
        contentValues.put("merchantName", merchantInfo.getMerchantName());
        contentValues.put("shortName", merchantInfo.getShortName());
        contentValues.put("address", merchantInfo.getAddress());
        contentValues.put("lastLoginIp", merchantInfo.getLastLoginIp());
        Date lastLoginTime = merchantInfo.getLastLoginTime();
        // Null dates are left out of the values, so an update keeps the stored lastLoginTime and
        // createTime instead of clearing them.
        if (lastLoginTime != null) {
            contentValues.put("lastLoginTime", DateFormatUtils.format(lastLoginTime, "yyyy-MM-dd HH:mm:ss"));
        }
        Date createTime = merchantInfo.getCreateTime();
        if (createTime != null) {
            contentValues.put("createTime", DateFormatUtils.format(createTime, "yyyy-MM-dd HH:mm:ss"));
        }
        return contentValues;
    }

    /**
     * 通过商户id查询商户信息
     * @param id
     * @return
     */
    public String getMerchantInfoById(String id) {
        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = db.rawQuery("select * from merchant_info where id = ? limit 1", new String[]{id});
        MerchantInfo merchantInfo = null;
        try {
            if (cursor.moveToNext()) {
                merchantInfo = parseMerchantInfo(cursor);
            }
        } catch (Exception e) {
            Log.e("DBTool", e.getMessage());
        } finally {
            DBHelper.closeDb(db);
        }
        // A missing row and a read error both produce the same error response.
        if (merchantInfo == null) {
            return errorReturn("查询商户信息失败");
        }
        return okReturn(merchantInfo);
    }

    /**
     * 通过商户id查询商户信息
     * @param id
     * @return
     */
    public MerchantInfo getMerchantInfoById(String id, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select * from merchant_info where id = ? limit 1", new String[]{id});
        MerchantInfo merchantInfo = null;
        try {
            if (cursor.moveToNext()) {
                merchantInfo = parseMerchantInfo(cursor);
            }
        } catch (Exception e) {
            Log.e("DBTool", e.getMessage());
        }
        return merchantInfo;
    }

    /**
     * Only these six columns are read back. lastLoginIp, lastLoginTime and createTime stay unset
     * on the returned bean.
     */
    private MerchantInfo parseMerchantInfo(Cursor cursor) {
        MerchantInfo merchantInfo = new MerchantInfo();
        merchantInfo.setId(cursor.getInt(cursor.getColumnIndex("id")));
        merchantInfo.setMerchantId(cursor.getString(cursor.getColumnIndex("merchantId")));
        merchantInfo.setUserName(cursor.getString(cursor.getColumnIndex("userName")));
        merchantInfo.setMerchantName(cursor.getString(cursor.getColumnIndex("merchantName")));
        merchantInfo.setShortName(cursor.getString(cursor.getColumnIndex("shortName")));
        merchantInfo.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        return merchantInfo;
    }

    /**
     * 保存门店信息
     * @param json
     * @return
     */
    public int saveMerchantShop(String json) {
        Log.i("DBTool", "saveMerchantShop json:" + json);
        if (StringUtils.isEmpty(json) ) {
            return 1;
        }
        MerchantShop merchantShop = JSON.parseObject(json, MerchantShop.class);
        if (merchantShop == null) {
            return 1;
        }
        SQLiteDatabase db = DBHelper.getDb();
        ContentValues contentValues = genMerchantShopContentValues(merchantShop);
        String[] args = new String[]{String.valueOf(merchantShop.getId())};
        Cursor cursor = db.rawQuery("select id from merchant_shop_info where id = ? limit 1", args);
        try {
            if (cursor.moveToNext()) {
                db.update("merchant_shop_info", contentValues, "id=?", args);
            } else {
                long rowid = db.insert("merchant_shop_info", null, contentValues);
                if (rowid < 0) {
                    throw new Exception("新增门店信息失败");
                }
            }
        } catch (Exception e) {
            Log.e("DBTool", e.getMessage());
            return 1;
        } finally {
            DBHelper.closeDb(db);
        }
        return 0;
    }

    /**
     * Every field is put, even when null. Unlike merchant info, an update therefore overwrites
     * stored columns with NULL for any field missing from the JSON.
     */
    private ContentValues genMerchantShopContentValues(MerchantShop merchantShop) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", merchantShop.getId());
        contentValues.put("merchId", merchantShop.getMerchId());
        contentValues.put("shopName", merchantShop.getShopName());
        contentValues.put("shopAddress", merchantShop.getShopAddress());
        contentValues.put("status", merchantShop.getStatus());
        contentValues.put("longitude", merchantShop.getLongitude());
        contentValues.put("latitude", merchantShop.getLatitude());
        contentValues.put("chargePwd", merchantShop.getChargePwd());
        contentValues.put("createTime", merchantShop.getCreateTime());
        contentValues.put("voiceReport", merchantShop.getVoiceReport());
        contentValues.put("defaultPay", merchantShop.getDefaultPay());
        contentValues.put("commodSale", merchantShop.getCommodSale());
        return contentValues;
    }

    /**
     * 通过门店id查询门店信息
     * @param id
     * @return
     */
    public String getMerchantShopById(String id) {
        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = db.rawQuery("select * from merchant_shop_info where id = ? limit 1", new String[]{id});
        MerchantShop merchantShop = null;
        try {
            if (cursor.moveToNext()) {
                merchantShop = parseMerchantShop(cursor);
            }
        } catch (Exception e) {
            Log.e("DBTool", e.getMessage());
        } finally {
            DBHelper.closeDb(db);
        }
        if (merchantShop == null) {
            return errorReturn("查询门店信息失败");
        }
        return okReturn(merchantShop);
    }

    /**
     * 通过门店id查询门店信息
     * @param id
     * @return
     */
    public MerchantShop getMerchantShopById(String id, SQLiteDatabase db) {
        Cursor cursor = db.rawQuery("select * from merchant_shop_info where id = ? limit 1", new String[]{id});
        MerchantShop merchantShop = null;
        try {
            if (cursor.moveToNext()) {
                merchantShop = parseMerchantShop(cursor);
            }
        } catch (Exception e) {
            Log.e("DBTool", e.getMessage());
        }
        return merchantShop;
    }

    /**
     * 通过门店id查询门店信息
     * @param id
     * @return
     */
    public MerchantShop getMerchantShopBeanById(String id) {
        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = db.rawQuery("select * from merchant_shop_info where id = ? limit 1", new String[]{id});
        MerchantShop merchantShop = null;
        try {
            if (cursor.moveToNext()) {
                merchantShop = parseMerchantShop(cursor);
            }
        } catch (Exception e) {
            Log.e("DBTool", e.getMessage());
        } finally {
            DBHelper.closeDb(db);
        }
        return merchantShop;
    }

    /**
     * status is saved but not read back here, so the returned bean never carries it.
     */
    private MerchantShop parseMerchantShop(Cursor cursor) throws Exception{
        MerchantShop merchantShop = new MerchantShop();
        merchantShop.setId(cursor.getInt(cursor.getColumnIndex("id")));
        merchantShop.setMerchId(cursor.getInt(cursor.getColumnIndex("merchId")));
        merchantShop.setShopName(cursor.getString(cursor.getColumnIndex("shopName")));
        merchantShop.setShopAddress(cursor.getString(cursor.getColumnIndex("shopAddress")));
        merchantShop.setLongitude(cursor.getString(cursor.getColumnIndex("longitude")));
        merchantShop.setLatitude(cursor.getString(cursor.getColumnIndex("latitude")));
        merchantShop.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
        merchantShop.setVoiceReport(cursor.getInt(cursor.getColumnIndex("voiceReport")));
        merchantShop.setDefaultPay(cursor.getInt(cursor.getColumnIndex("defaultPay")));
        merchantShop.setCommodSale(cursor.getInt(cursor.getColumnIndex("commodSale")));
        merchantShop.setChargePwd(cursor.getString(cursor.getColumnIndex("chargePwd")));
        return merchantShop;
    }

    /**
     * 保存挂单数据
     * @param json
     * @return
     */
    public String saveHangOrder(String json) {
        LogUtil.i("DBTool", "saveHangOrder json:" + json);
        // Each rejection carries its own bracketed code, so the caller can tell which check
        // failed.
        if (StringUtils.isEmpty(json)) {
            return errorReturn("挂单数据错误[010]");
        }
        MerchantOrderInfo orderInfo = JSON.parseObject(json, MerchantOrderInfo.class);
        if (orderInfo == null) {
            return errorReturn("挂单数据错误[011]");
        }
        Integer merchId = orderInfo.getMerchId();
        Integer shopId = orderInfo.getShopId();
        if (merchId == null || shopId == null) {
            return errorReturn("挂单数据错误[012]");
        }
        List<MerchantOrderDetail> details = orderInfo.getDetailList();
        // A hang order needs at least one detail line.
        if (CollectionUtil.isEmpty(details)) {
            return errorReturn("请选定商品后操作");
        }
        SQLiteDatabase db = DBHelper.getDb();
        try {
            // The hang order header and all its detail rows are written in one transaction. Any
            // throw leaves endTransaction without the success mark, so nothing is kept.
            db.beginTransaction();
            // 生成订单编号
            String todayDate = DateFormatUtils.format(new Date(), "yyyyMMdd");
            // The order number is the yyyyMMdd date of the device clock followed by
            // getTodaySerialNo(). It is also the key that links hang_order_detail rows to this
            // header.
            String orderNo = todayDate + commonService.getTodaySerialNo();
            ContentValues contentValues = new ContentValues();
            contentValues.put("orderId", orderNo);
            contentValues.put("merchId", merchId);
            contentValues.put("shopId", shopId);
            contentValues.put("cashierId", orderInfo.getCashierId());
            contentValues.put("memberId", orderInfo.getMemberId());
            contentValues.put("memberMobile", orderInfo.getMemberMobile());
            long rawid = db.insert("hang_order_info", null, contentValues);
            // insert returns -1 on failure. Any value below 1 is treated as failure.
            if (rawid < 1) {
                throw new Exception("保存挂单数据失败");
            }
            // 保存明细
            MerchantOrderInfo changedOrderInfo = new MerchantOrderInfo();
            // Only orderId is set here. It hands the new order number to
            // genOrderDetailContentValues, so details never take an orderId from the request.
            changedOrderInfo.setOrderId(orderNo);
            List<ContentValues> detailValueList = genOrderDetailContentValues(details, changedOrderInfo);
            for (ContentValues detailValues : detailValueList) {
                rawid = db.insert("hang_order_detail", null, detailValues);
                if (rawid < 1) {
                    throw new Exception("保存购物车数据失败");
                }
            }
            db.setTransactionSuccessful();
            // The return value is computed after setTransactionSuccessful. The finally block still
            // runs endTransaction, which commits before the caller sees the result.
            return okReturn(orderNo);
        } catch (Exception e) {
            return errorReturn("操作失败[" + e.getMessage() + "]");
        } finally {
            db.endTransaction();
            DBHelper.closeDb(db);
        }
    }

    /**
     * 获取挂单列表
     * @param json
     * @return
     */
    public String getHangOrderList(String json) {
        LogUtil.i("DBTool", "getHangOrderList queryJson:" + json);
        if (StringUtils.isEmpty(json)) {
            return errorReturn("查询挂单数据失败[001]");
        }
        JSONObject reqObj = JSON.parseObject(json);
        Integer merchId = reqObj.getInteger("merchId");
        Integer shopId = reqObj.getInteger("shopId");
        // Both ids must be present as integers in the request object.
        if (merchId == null || shopId ==  null) {
            return errorReturn("查询挂单数据失败[002]");
        }
        SQLiteDatabase db = DBHelper.getDb();
        try {
            // Newest hang orders come first, since ids are assigned in insert order. Each order
            // then runs its own detail query on the same db.
            Cursor cursor = db.rawQuery("select * from hang_order_info where merchId = ? and shopId = ? order by id desc",
                    new String[]{String.valueOf(merchId), String.valueOf(shopId)});
            List<HangOrderInfo> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                list.add(parseCursorToHangOrderInfo(cursor, db));
            }
            LogUtil.i("DBTool", "getHangOrderList resp:" + JSON.toJSONString(list, SerializerFeature.WriteDateUseDateFormat));
            return okReturn(list);
        } catch (Exception e) {
            LogUtil.i("DBTool", "getHangOrderList error:" + e.getMessage());
            return errorReturn("查询挂单信息失败[" + e.getMessage() + "]");
        } finally {
            DBHelper.closeDb(db);
        }
    }

    /**
     * db belongs to the caller and stays open. A detail row that fails to parse propagates the
     * exception to the caller.
     */
    private HangOrderInfo parseCursorToHangOrderInfo(Cursor cursor, SQLiteDatabase db) throws Exception {
        HangOrderInfo hangOrderInfo = new HangOrderInfo();
        hangOrderInfo.setId(cursor.getInt(cursor.getColumnIndex("id")));
        hangOrderInfo.setMerchId(cursor.getInt(cursor.getColumnIndex("merchId")));
        hangOrderInfo.setShopId(cursor.getInt(cursor.getColumnIndex("shopId")));
        hangOrderInfo.setCashierId(cursor.getInt(cursor.getColumnIndex("cashierId")));
        hangOrderInfo.setOrderId(cursor.getString(cursor.getColumnIndex("orderId")));
        hangOrderInfo.setMemberId(cursor.getInt(cursor.getColumnIndex("memberId")));
        hangOrderInfo.setMemberMobile(cursor.getString(cursor.getColumnIndex("memberMobile")));
        // 查询明细
        Cursor detailCursor = db.rawQuery("select * from hang_order_detail  where orderId = ? ",
                new String[]{hangOrderInfo.getOrderId()});
        List<MerchantOrderDetail> details = new ArrayList<>();
        while (detailCursor.moveToNext()) {
            details.add(parseCursorToDetailInfo(detailCursor));
        }
        detailCursor.close();
        hangOrderInfo.setDetails(details);
        return hangOrderInfo;
    }

    /**
     * 清除挂单数据
     * @param orderId
     * @return
     */
    public String deleteHangOrder(String orderId) {
        LogUtil.i("DBTool", "deleteHangOrder orderId:" + orderId);
        if (StringUtils.isEmpty(orderId)) {
            return errorReturn("挂单订单号不能为空");
        }
        SQLiteDatabase db = DBHelper.getDb();
        try {
            db.beginTransaction();
            // Header and details are deleted together in one transaction. An orderId that matches
            // nothing still returns ok.
            db.delete("hang_order_info", "orderId = ?", new String[]{orderId});
            db.delete("hang_order_detail", "orderId = ?", new String[]{orderId});
            db.setTransactionSuccessful();
            return okReturn(orderId);
        } catch (Exception e) {
            return errorReturn("清除挂单信息失败[" + e.getMessage() + "]");
        } finally {
            db.endTransaction();
            DBHelper.closeDb(db);
        }
    }

    /**
     * 通过订单号获取订单及明细
     * @param orderId
     * @return
     */
    public MerchantOrderInfo getOrderInfoByOrderId(String orderId) {
        // Returns null both when the order is missing and when parsing fails.
        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = db.rawQuery("select * from merchant_order_info where orderId = ?", new String[]{orderId});
        MerchantOrderInfo orderInfo = null;
        try{
            if (cursor.moveToNext()) {
                // This passes "0" to parseCursorToOrderInfo, while getOrderInfoByOrderId2 passes
                // "1".
                orderInfo = parseCursorToOrderInfo(cursor, "0", db);
            }
        } catch (Exception e) {
            Log.e("DBTool", "getOrderInfoByOrderId error:" + e.getMessage());
        } finally {
            cursor.close();
            DBHelper.closeDb(db);
        }
        return orderInfo;
    }

    /**
     * Unlike getOrderInfoByOrderId, this tells a missing order ("订单不存在") apart from a failed read,
     * and returns a JSON response rather than the bean.
     */
    public String getOrderInfoByOrderId2(String orderId) {
        Log.i("DBTool", "getOrderInfoByOrderId2 orderId:" + orderId);
        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = db.rawQuery("select * from merchant_order_info where orderId = ?", new String[]{orderId});
        try{
            if (cursor.moveToNext()) {
                MerchantOrderInfo orderInfo = parseCursorToOrderInfo(cursor, "1", db);
                Log.i("DBTool", "getOrderInfoByOrderId2 info:" + JSON.toJSONString(orderInfo, SerializerFeature.WriteDateUseDateFormat));
                return okReturn(orderInfo);
            } else {
                return errorReturn("订单不存在");
            }
        } catch (Exception e) {
            String errMsg = e.getMessage();
            Log.e("DBTool", "getOrderInfoByOrderId error:" + errMsg);
            return errorReturn("查询订单失败[" + errMsg + "]");
        } finally {
            cursor.close();
            DBHelper.closeDb(db);
        }
    }

}
