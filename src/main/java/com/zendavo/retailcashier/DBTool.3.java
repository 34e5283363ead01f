package com.zendavo.retailcashier;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zendavo.retailcashier.bean.MerchantOrderDetail;
import com.zendavo.retailcashier.bean.MerchantOrderInfo;
import com.zendavo.retailcashier.util.DBHelper;
import com.zendavo.retailcashier.util.LogUtil;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class DBTool {

    /**
     * Updates an existing order from a JSON MerchantOrderInfo and returns the errorReturn/okReturn
     * envelope. The order must already exist under its orderId.
     */
    public String updateOrder2(String params) {
        Log.i("DBTool", "updateOrder2 orderJson:" + params);
        if(StringUtils.isEmpty(params)) {
            return errorReturn("订单信息错误[001]");
        }
        MerchantOrderInfo merchantOrderInfo = JSON.parseObject(params, MerchantOrderInfo.class);
        if(merchantOrderInfo == null) {
            return errorReturn("订单信息错误[002]");
        }
        String orderId = merchantOrderInfo.getOrderId();
        if (StringUtils.isEmpty(orderId)) {
            return errorReturn("订单信息错误[003]");
        }

        SQLiteDatabase db = DBHelper.getDb();

        // 查看订单是否存在
        String sql = "select * from merchant_order_info where orderId = ? limit 1";
        String[] args = new String[]{orderId};
        Cursor cursor = db.rawQuery(sql, args);
        if (!cursor.moveToNext()) {
            Log.e("DBTool", "订单[" + orderId + "]不存在");
            cursor.close();
            DBHelper.closeDb(db);
            return errorReturn("订单不存在");
        }

        String payType = cursor.getString(cursor.getColumnIndex("payType"));
        Integer syncStatus = merchantOrderInfo.getSyncStatus();
        ContentValues contentValues = new ContentValues();
        contentValues.put("syncStatus", syncStatus);

        String formatDateStr = null;
        Date payTime = merchantOrderInfo.getPayTime();
        // A missing payTime falls back to the current time. It is written only for scanpay and
        // balance types.
        if (payTime == null) {
            payTime = new Date();
        }
        formatDateStr = DateFormatUtils.format(payTime, "yyyy-MM-dd HH:mm:ss");
        // payType comes from the stored row, not from the incoming JSON, so the caller cannot
        // change which payment fields get written.
        if (StringUtils.equals(payType, "scanpay")) {
            contentValues.put("payMethod", merchantOrderInfo.getPayMethod());
            contentValues.put("paymentId", merchantOrderInfo.getPaymentId());
            contentValues.put("remoteOrderId", merchantOrderInfo.getRemoteOrderId());
            contentValues.put("userOrderId", merchantOrderInfo.getUserOrderId());
            contentValues.put("bankOrderId", merchantOrderInfo.getBankOrderId());
            contentValues.put("userOpenId", merchantOrderInfo.getUserOpenId());
            contentValues.put("payTime", formatDateStr);
        } else if (StringUtils.contains(payType, "balance")) {
            contentValues.put("payTime", formatDateStr);
        }

        Integer status = merchantOrderInfo.getStatus();
        // Any status other than 1 is ignored, so this method can move an order to paid but to no
        // other status.
        if (status != null) {
            if (status == 1) {
                // 更新订单状态是支付 才更新
                contentValues.put("status", status);
            }
        }

        String dateFormat = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        contentValues.put("updateTime", dateFormat);

        // Only the columns put above are written. For a payType that is neither scanpay nor
        // balance, that is syncStatus, updateTime and possibly status.
        int update = db.update("merchant_order_info", contentValues, "orderId = ?", new String[]{orderId});
        // Stock is deducted only when all three hold: this call marks the order paid (status 1),
        // the stored payType is not bankpay, and busiType is not CHONGZHI. A null stored payType
        // also passes the bankpay test.
        if (!StringUtils.equals(payType, "bankpay") && status != null && status == 1) {
            if (!StringUtils.equals(merchantOrderInfo.getBusiType(), "CHONGZHI")) {
                // 除了在线充值订单之外 其他订单做减库存操作
                updateStockByOrderDetail(orderId, false, db);
            }
        }
        cursor.close();
        DBHelper.closeDb(db);
        if (update < 1) {
            return errorReturn("更新订单失败");
        }
        return okReturn("");
    }

    /**
     * Runs on the caller's open connection and leaves it open. When called from addOrder it runs
     * inside that transaction, so its changes roll back with the order insert.
     */
    private void updateStockByOrderDetail(String orderId, boolean isReturn, SQLiteDatabase db) {
        String sql2 = "select skuId,skuNum from merchant_order_detail where orderId = ?";
        Cursor cursor2 = db.rawQuery(sql2, new String[]{orderId});
        while (cursor2.moveToNext()) {
            String skuId = cursor2.getString(cursor2.getColumnIndex("skuId"));
            // Refund detail rows store negative quantities, so the sign is dropped here and only
            // isReturn sets the direction. A stored -2.0 with isReturn false still runs "supply -
            // 2.0".
            double skuNum = Math.abs(cursor2.getDouble(cursor2.getColumnIndex("skuNum")));
            String updateSql;
            if (isReturn) {
                // skuNum goes into the SQL as Java's double text, for example "3.0". skuId stays a
                // bound argument.
                updateSql = "update commod_sku_info set supply = supply + " + skuNum + " where idDesc = ?";
            } else {
                updateSql = "update commod_sku_info set supply = supply - " + skuNum + " where idDesc = ?";
            }
            Log.i("DBTool", "updateStockByOrderDetail sql:" + updateSql);
            db.execSQL(updateSql, new String[]{skuId});
        }
    }

    /**
     * Returns 0 on success and 1 on any error. Only scene "pay" writes. "refund" returns 0 without
     * changing anything, and any other scene returns 1.
     */
    public int updateOrder(String orderJson, String scene) {
        Log.i("DBTool", "updateOrder orderJson:" + orderJson);
        Log.i("DBTool", "updateOrder scene:" + scene);
        if(StringUtils.isEmpty(orderJson) || StringUtils.isEmpty(scene)) {
            return 1;
        }
        MerchantOrderInfo merchantOrderInfo = JSON.parseObject(orderJson, MerchantOrderInfo.class);
        if(merchantOrderInfo == null) {
            return 1;
        }

        String orderId = merchantOrderInfo.getOrderId();
        if (StringUtils.isEmpty(orderId)) {
            return 1;
        }

        SQLiteDatabase db = DBHelper.getDb();

        // 查看订单是否存在
        String sql = "select * from merchant_order_info where orderId = ? limit 1";
        String[] args = new String[]{orderId};
        Cursor cursor = db.rawQuery(sql, args);
        if (!cursor.moveToNext()) {
            Log.e("DBTool", "订单[" + orderId + "]不存在");
            cursor.close();
            DBHelper.closeDb(db);
            return 1;
        }

        if (StringUtils.equals("pay", scene)) {
            String payType = cursor.getString(cursor.getColumnIndex("payType"));
            Integer syncStatus = merchantOrderInfo.getSyncStatus();

            ContentValues contentValues = new ContentValues();
            contentValues.put("syncStatus", syncStatus);

            // Outside scanpay only syncStatus is written. status and updateTime change only for
            // scanpay orders.
            if (StringUtils.equals(payType, "scanpay")) {
                Date payTime = merchantOrderInfo.getPayTime();
                // Unlike updateOrder2, a missing payTime is stored as an empty string, not the
                // current time.
                contentValues.put("payTime", payTime != null ? DateFormatUtils.format(payTime, "yyyy-MM-dd HH:mm:ss") : "");
                contentValues.put("payMethod", merchantOrderInfo.getPayMethod());
                contentValues.put("paymentId", merchantOrderInfo.getPaymentId());
                contentValues.put("remoteOrderId", merchantOrderInfo.getRemoteOrderId());
                contentValues.put("userOrderId", merchantOrderInfo.getUserOrderId());
                contentValues.put("bankOrderId", merchantOrderInfo.getBankOrderId());
                contentValues.put("userOpenId", merchantOrderInfo.getUserOpenId());

                Integer status = merchantOrderInfo.getStatus();
                if (status != null) {
                    if (status == 1)   // 更新订单状态是支付 才更新
                        contentValues.put("status", status);
                }

                String dateFormat = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                contentValues.put("updateTime", dateFormat);
            }

            int update = db.update("merchant_order_info", contentValues, "orderId = ?", new String[]{orderId});
            cursor.close();
            DBHelper.closeDb(db);
            if (update < 1) {
                return 1;
            }
            return 0;
        } else if (StringUtils.equals("refund", scene)) {
            return 0;
        }
        return 1;
    }

    /**
     * Upserts the sync time for one business type, merchant and shop. It inserts a row when none
     * matches, otherwise it refreshes update_time. Returns 0 on success, or 1 when the insert
     * returns -1 or the update changes no row.
     */
    private int updateDataSyncTimeDb(String merchId, String shopId, String bussinessType) {
        SQLiteDatabase db = DBHelper.getDb();
        String selectSql = "select * from data_sysnc_time where bissi_type = ? and merchId = ? and shopId = ? limit 1";
        String[] args = new String[]{bussinessType, merchId, shopId};
        Cursor cursor = db.rawQuery(selectSql, args);
        boolean flag;
        ContentValues contentValues = new ContentValues();
        contentValues.put("bissi_type", bussinessType);
        String dateFormat = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        contentValues.put("update_time", dateFormat);
        if (!cursor.moveToNext()) {
            contentValues.put("merchId", merchId);
            contentValues.put("shopId", shopId);
            long l = db.insert("data_sysnc_time", null, contentValues);
            if (l < 0) {
                flag = true;
            } else {
                flag = false;
            }
        } else {
            // args is in the same order as the placeholders in the where clause.
            int update = db.update("data_sysnc_time", contentValues, "bissi_type = ? and merchId = ? and shopId = ?", args);
            if (update < 1) {
                flag = true;
            } else {
                flag = false;
            }
        }
        cursor.close();
        DBHelper.closeDb(db);
        if (!flag) {
            return 0;
        }
        return 1;
    }

    /**
     * All three keys are required. Returns the stored update_time as data, or an empty string when
     * there is no row or the time is empty.
     */
    public String getLastDownloadTime2(String params) {
        Log.i("DBTool", "getLastDownloadTime2 jsonString:" + params);
        if(StringUtils.isEmpty(params)) {
            return errorReturn("查询数据更新时间错误[001]");
        }
        JSONObject jsonObject = JSON.parseObject(params);
        String merchId = jsonObject.getString("merchId");
        String shopId = jsonObject.getString("shopId");
        final String bussinessType = jsonObject.getString("bussinessType");
        if (StringUtils.isEmpty(merchId) || StringUtils.isEmpty(shopId) || StringUtils.isEmpty(bussinessType)) {
            return errorReturn("查询数据更新时间错误[002]");
        }

        SQLiteDatabase db = DBHelper.getDb();
        String selectSql = "select * from data_sysnc_time where bissi_type = ? and merchId = ? and shopId = ? limit 1";
        String[] args = new String[]{bussinessType, merchId, shopId};
        Cursor cursor = db.rawQuery(selectSql, args);
        String lastDownloadTime = "";
        while (cursor.moveToNext()) {
            String updateTime = cursor.getString(cursor.getColumnIndex("update_time"));
            if (StringUtils.isNotEmpty(updateTime))
                lastDownloadTime = updateTime;
            // Only the first row is read.
            break;
        }
        cursor.close();
        DBHelper.closeDb(db);
        return okReturn(lastDownloadTime);
    }

    /**
     * Saves a new order and its detail lines in one transaction. Returns the generated orderId,
     * createTime, orderTime and, when set, payTime.
     */
    public String addOrder(String orderJson) {
        LogUtil.i("DBTool", "addOrder orderJson:" + orderJson);
        MerchantOrderInfo merchantOrderInfo = JSON.parseObject(orderJson, MerchantOrderInfo.class);
        if(merchantOrderInfo == null) {
            return errorReturn("订单信息解析异常");
        }
        SQLiteDatabase db = DBHelper.getDb();
        db.beginTransaction();
        RandomUtils.nextLong(1L, 32L);
        // Any orderId in the incoming JSON is replaced by this generated id. The detail rows and
        // the stock update use the same id.
        final Long nextId = BusinessConstants.ID_WORKER.nextId();
        final String orderIdStr = String.valueOf(nextId);
        merchantOrderInfo.setOrderId(orderIdStr);
        String errorMsg = "";
        boolean isError = false;
        ContentValues contentValues = null;
        try {
            long insert;
            try {
                // 保存订单信息
                contentValues = genOrderContentValues(merchantOrderInfo);
                insert = db.insert("merchant_order_info", null, contentValues);
                // insert returns -1 on failure. Throwing skips setTransactionSuccessful, so
                // endTransaction rolls back the order, its details and any stock change.
                if (insert < 1)
                    throw new Exception("保存订单数据失败");

                // 保存购物车信息
                List<MerchantOrderDetail> detailList = merchantOrderInfo.getDetailList();
                // A null detail list or a null skuNum throws inside the try. The error is reported
                // and the whole order is rolled back.
                List<ContentValues> list = genOrderDetailContentValues(detailList, merchantOrderInfo);
                for (ContentValues cv : list) {
                    insert = db.insert("merchant_order_detail", null, cv);
                    if (insert < 1)
                        throw new Exception("保存购物车数据失败");
                }

                Integer status = merchantOrderInfo.getStatus();
                if (status != null && status == 1) {
                    if (!StringUtils.equals(merchantOrderInfo.getBusiType(), "CHONGZHI"))
                        updateStockByOrderDetail(orderIdStr, false, db);   // 下单后就可以减去库存
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                isError = true;
                errorMsg = e.getMessage();
                Log.e("DBTool", "addOrder error:" + errorMsg);
            }
        } finally {
            db.endTransaction();
            DBHelper.closeDb(db);
        }

        if (isError)
            return errorReturn("创建订单失败[" + errorMsg + "]");

        // contentValues is non-null here. It is null only when genOrderContentValues threw, and in
        // that case the method already returned above.
        JSONObject data = new JSONObject();
        data.put("orderId", merchantOrderInfo.getOrderId());
        data.put("createTime", contentValues.get("createTime"));
        data.put("orderTime", contentValues.get("orderTime"));
        // Scanpay orders have no payTime at creation, so the response leaves it out.
        String payTime = (String) contentValues.get("payTime");
        if (!StringUtils.isEmpty(payTime))
            data.put("payTime", payTime);
        LogUtil.i("DBTool", "addOrder response:" + JSON.toJSONString(data, SerializerFeature.WriteDateUseDateFormat));
        return okReturn(data);
    }

    /**
     * With refundType 0 the order is a refund: skuNum and skuTotalAmount are negated and unit
     * prices stay positive. For example, 3 units totalling 15.00 become -3.0 and -15.0.
     */
    private List<ContentValues> genOrderDetailContentValues(List<MerchantOrderDetail> detailList, MerchantOrderInfo merchantOrderInfo) {
        List<ContentValues> list = new ArrayList<>();

        // 退款单的数量和金额记为负数
        Integer refundType = merchantOrderInfo.getRefundType();
        int i = 1;
        if (refundType != null) {
            if (refundType == 0)
                i = -1;
        }

        for (MerchantOrderDetail info : detailList) {
            ContentValues contentValues = new ContentValues();

            contentValues.put("orderId", merchantOrderInfo.getOrderId());
            contentValues.put("skuId", info.getSkuId());
            contentValues.put("skuNum", info.getSkuNum().doubleValue() * i);
            contentValues.put("rawPrice", defaultBigDecimalDoubleValue(info.getRawPrice()));
            contentValues.put("skuPrice", defaultBigDecimalDoubleValue(info.getSkuPrice()));
            contentValues.put("skuTotalAmount", i * defaultBigDecimalDoubleValue(info.getSkuTotalAmount()));
            contentValues.put("tagInfo", info.getTagInfo());
            contentValues.put("comment", info.getComment());
            // A null createTime falls back to the current time separately for each line.
            Date createTime = merchantOrderInfo.getCreateTime();
            if (createTime == null) {
                createTime = new Date();
            }
            String formatCreate = DateFormatUtils.format(createTime, "yyyy-MM-dd HH:mm:ss");
            contentValues.put("createTime", formatCreate);
            contentValues.put("sortby", info.getSortby());

            Integer feeMode = info.getFeeMode();
            if (feeMode != null) {
                contentValues.put("feeMode", feeMode);
            }

            double weight = defaultBigDecimalDoubleValue(info.getWeight());
            // Weight is stored only when positive. Null or zero leaves the column out.
            if (weight > 0) {
                contentValues.put("weight", weight);
            }

            contentValues.put("commodId", info.getCommodId());
            contentValues.put("categoryId", info.getCategoryId());

            contentValues.put("salemanInfo", info.getSalemanInfo());
            contentValues.put("activiId", info.getActiviId());
            contentValues.put("commodName", info.getCommodName());

            Double costPrice = info.getCostPrice();
            if (costPrice != null) {
                // ROUND_UP rounds away from zero, so 1.231 becomes 1.24 and -1.231 becomes -1.24.
                costPrice = new BigDecimal(costPrice).setScale(2, BigDecimal.ROUND_UP).doubleValue();
                contentValues.put("costPrice", costPrice);
            }

            list.add(contentValues);
        }
        return list;
    }

    /**
     * Null amounts count as 0.
     */
    private double defaultBigDecimalDoubleValue(BigDecimal bigDecimal) {
        if (bigDecimal == null)
            return 0d;
        return bigDecimal.doubleValue();
    }

    /**
     * Builds the merchant_order_info row. rawAmount, amount and realAmount must be non-null or
     * this throws.
     */
    private ContentValues genOrderContentValues(MerchantOrderInfo info) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("merchId", info.getMerchId());
        contentValues.put("shopId", info.getShopId());

        // 收银员
        contentValues.put("cashierId", info.getCashierId());
        // Every order saved here gets orderSource 1.
        contentValues.put("orderSource", 1);

        contentValues.put("orderId", info.getOrderId());
        contentValues.put("paymentId", info.getPaymentId());

        // Null external ids are stored as empty strings.
        contentValues.put("remoteOrderId", StringUtils.defaultString(info.getRemoteOrderId()));
        contentValues.put("userOrderId", StringUtils.defaultString(info.getUserOrderId()));
        contentValues.put("bankOrderId", StringUtils.defaultString(info.getBankOrderId()));

        contentValues.put("rawAmount", info.getRawAmount().doubleValue());
        contentValues.put("amount", info.getAmount().doubleValue());
        contentValues.put("realAmount", info.getRealAmount().doubleValue());
        contentValues.put("status", info.getStatus());

        Date createTime = info.getCreateTime();
        if (createTime == null)
            createTime = new Date();
        String formatDateStr = DateFormatUtils.format(createTime, "yyyy-MM-dd HH:mm:ss");
        contentValues.put("orderTime", formatDateStr);

        String payType = info.getPayType();
        contentValues.put("payType", payType);
        // Non-scanpay orders count as paid at creation, so payTime equals orderTime. Scanpay
        // orders get payTime later through updateOrder or updateOrder2.
        if (!StringUtils.equals("scanpay", payType))
            contentValues.put("payTime", formatDateStr);

        contentValues.put("payMethod", info.getPayMethod());
        contentValues.put("refundAmount", info.getRefundAmount() != null ? info.getRefundAmount().doubleValue() : 0d);
        contentValues.put("refundTime", info.getRefundTime() != null ? DateFormatUtils.format(info.getRefundTime(), "yyyy-MM-dd HH:mm:ss") : "");
        contentValues.put("userOpenId", info.getUserOpenId());
        contentValues.put("comment", info.getComment());
        contentValues.put("dropType", info.getDropType());
        contentValues.put("discountRate", info.getDiscountRate() != null ? info.getDiscountRate().doubleValue() : 0d);
        contentValues.put("fetchNo", info.getFetchNo());

        // createTime and orderTime hold the same string. updateTime is the current time.
        contentValues.put("createTime", formatDateStr);
        contentValues.put("updateTime", DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));

        contentValues.put("salemanId", info.getSalemanId());
        contentValues.put("cutAmount", info.getCutAmount() != null ? info.getCutAmount().doubleValue() : 0d);
        contentValues.put("memberCouponId", info.getMemberCouponId());
        contentValues.put("busiType", info.getBusiType());
        contentValues.put("syncStatus", info.getSyncStatus());
        contentValues.put("rawOrderId", StringUtils.defaultString(info.getRawOrderId()));

        // From here on, optional fields are left out of the insert when null or empty.
        Integer memberId = info.getMemberId();
        if (memberId != null)
            contentValues.put("memberId", memberId);

        String memberMobile = info.getMemberMobile();
        if (StringUtils.isNotEmpty(memberMobile))
            contentValues.put("memberMobile", memberMobile);

        Integer refundType = info.getRefundType();
        if (refundType != null)
            contentValues.put("refundType", refundType);

        BigDecimal balanceAmount = info.getBalanceAmount();
        if (balanceAmount != null) {
            // Rounds away from zero to cents, so 10.001 becomes 10.01.
            balanceAmount = balanceAmount.setScale(2, BigDecimal.ROUND_UP);
            contentValues.put("balanceAmount", balanceAmount.doubleValue());
        }

        Double costTotalAmount = info.getCostTotalAmount();
        if (costTotalAmount != null) {
            costTotalAmount = new BigDecimal(costTotalAmount).setScale(2, BigDecimal.ROUND_UP).doubleValue();
            contentValues.put("costTotalAmount", costTotalAmount);
        }

        Double profitTotalAmount = info.getProfitTotalAmount();
        if (profitTotalAmount != null) {
            profitTotalAmount = new BigDecimal(profitTotalAmount).setScale(2, BigDecimal.ROUND_UP).doubleValue();
            contentValues.put("profitTotalAmount", profitTotalAmount);
        }

        return contentValues;
    }


    /**
     * Error envelope: resultCode 1 with errorMsg and no data.
     */
    public static String errorReturn(String errorMsg) {
        JSONObject response = new JSONObject();
        response.put("resultCode", 1);
        response.put("errorMsg", errorMsg);
        return response.toJSONString();
    }

    /**
     * Success envelope: resultCode 0 with data. WriteDateUseDateFormat writes Date values as
     * formatted text, not epoch millis.
     */
    public static String okReturn(Object data) {
        JSONObject response = new JSONObject();
        response.put("resultCode", 0);
        response.put("data", data);
        return JSON.toJSONString(response, SerializerFeature.WriteDateUseDateFormat);
    }
}
