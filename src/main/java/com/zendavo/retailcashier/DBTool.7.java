package com.zendavo.retailcashier;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zendavo.retailcashier.bean.MerchantOrderDetail;
import com.zendavo.retailcashier.bean.MerchantOrderInfo;
import com.zendavo.retailcashier.bean.RefundDetail;
import com.zendavo.retailcashier.bean.RefundInfo;
import com.zendavo.retailcashier.util.DBHelper;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

public class DBTool {

    /**
     * Quantity and line total are stored negated for a refund, so 2 units at 5.00 become -2 and
     * -10.00, while skuPrice stays positive.
     */
    private ContentValues genRefundDetailContentValue(RefundDetail e){
        ContentValues values = new ContentValues();
        values.put("refundId", e.getRefundId());
        values.put("skuId", e.getSkuId());
        values.put("skuNum", -e.getSkuNum());
        values.put("skuPrice", e.getSkuPrice().doubleValue());
        values.put("skuTotalAmount", -e.getSkuTotalAmount().doubleValue());
        // createTime is the time of insertion, not a value taken from the detail.
        values.put("createTime", DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        values.put("feeMode", e.getFeeMode());
        BigDecimal weight = e.getWeight();
        // Without a weight the column is left out, so the table's default applies.
        if (weight != null) {
            values.put("weight", weight.doubleValue());
        }
        values.put("sortby", e.getSortby());
        values.put("commodId", e.getCommodId());
        values.put("commodName", e.getCommodName());
        values.put("categoryId", e.getCategoryId());
        values.put("salemanInfo", e.getSalemanInfo());
        return values;
    }

    /**
     * Returns the number of rows updated. Callers treat 0 as a failure.
     */
    private int updateRefundOrder(RefundInfo info, SQLiteDatabase db){//更新退货单表
        String refundId = info.getRefundId();
        ContentValues values = new ContentValues();
        values.put("orderId", info.getOrderId());
        values.put("status", info.getStatus());
        values.put("refundAmount", info.getRefundAmount().doubleValue());
        values.put("refundTime", DateFormatUtils.format(info.getRefundTime(), "yyyy-MM-dd HH:mm:ss"));
        Date updateTime = info.getUpdateTime();
        // A null updateTime leaves the stored value unchanged.
        if (updateTime != null) {
            values.put("updateTime", DateFormatUtils.format(updateTime, "yyyy-MM-dd HH:mm:ss"));
        }
        values.put("refundType", info.getRefundType());
        values.put("outRefundNo", info.getOutRefundNo());
        values.put("syncStatus", info.getSyncStatus());
        values.put("rawOrderId", info.getRawOrderId());
        return db.update("merchant_refund_info", values, "refundId = ?", new String[]{refundId});
    }

    /**
     * refundAmount is written only when set. The other columns are always overwritten.
     */
    private int updateOrderAfterRefund(MerchantOrderInfo orderInfo, SQLiteDatabase db){
        ContentValues values = new ContentValues();
        values.put("status", orderInfo.getStatus());
        BigDecimal refundAmount = orderInfo.getRefundAmount();
        if (refundAmount != null) {
            values.put("refundAmount", refundAmount.doubleValue());
        }
        values.put("refundTime", DateFormatUtils.format(orderInfo.getRefundTime(), "yyyy-MM-dd HH:mm:ss"));
        values.put("updateTime", DateFormatUtils.format(orderInfo.getUpdateTime(), "yyyy-MM-dd HH:mm:ss"));
        values.put("syncStatus", orderInfo.getSyncStatus());
        return db.update("merchant_order_info", values, "orderId = ?", new String[]{orderInfo.getOrderId()});
    }

    /**
     * Returns the first detail with the same skuId, or null if there is none. The comparison is
     * null-safe.
     */
    private MerchantOrderDetail matchOrderDetailBySkuId(List<MerchantOrderDetail> orderDetailList, String skuId){
        MerchantOrderDetail ret = null;
        for (MerchantOrderDetail orderDetail : orderDetailList) {
            if (StringUtils.equals(skuId, orderDetail.getSkuId())) {
                ret = orderDetail;
                break;
            }
        }
        return ret;
    }

    /**
     * Opens and closes its own connection. Only the first matching row is read, and errors are
     * logged and give null.
     */
    public RefundInfo getRefundOrderInfoByRefundId(String refundId, boolean withOrderDetail){
        RefundInfo orderInfo = null;
        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = db.rawQuery("select * from merchant_refund_info where refundId = ?", new String[]{refundId});
        try {
            while (cursor.moveToNext()) {
                orderInfo = parseCursorToRefundInfo(cursor, withOrderDetail, db);
                break;
            }
            cursor.close();
        } catch (Exception e) {
            Log.e("DBTool", "getRefundOrderInfoByRefundId error:" + e.getMessage());
        } finally {
            DBHelper.closeDb(db);
        }
        return orderInfo;
    }

    /**
     * The caller owns db and closes it. The cursor is always closed here.
     */
    public RefundInfo getRefundOrderInfoByRefundId(String refundId, boolean withOrderDetail, SQLiteDatabase db){
        RefundInfo orderInfo = null;
        Cursor cursor = db.rawQuery("select * from merchant_refund_info where refundId = ?", new String[]{refundId});
        try {
            while (cursor.moveToNext()) {
                orderInfo = parseCursorToRefundInfo(cursor, withOrderDetail, db);
                break;
            }
        } catch (Exception e) {
            Log.e("DBTool", "getRefundOrderInfoByRefundId error:" + e.getMessage());
        } finally {
            cursor.close();
        }
        return orderInfo;
    }

    private RefundInfo parseCursorToRefundInfo(Cursor cursor, boolean withOrderDetail, SQLiteDatabase db) throws Exception {
        RefundInfo orderInfo = new RefundInfo();
        orderInfo.setId(cursor.getLong(cursor.getColumnIndex("id")));

        orderInfo.setRefundId(cursor.getString(cursor.getColumnIndex("refundId")));
        orderInfo.setMerchId(cursor.getInt(cursor.getColumnIndex("merchId")));
        orderInfo.setShopId(cursor.getInt(cursor.getColumnIndex("shopId")));
        orderInfo.setCashierId(cursor.getInt(cursor.getColumnIndex("cashierId")));
        final int cashierNameIdx = cursor.getColumnIndex("cashierName");
        // getColumnIndex returns -1 when the column is absent, and the name is then left unset.
        if (cashierNameIdx > 0) {
            orderInfo.setCashierName(cursor.getString(cashierNameIdx));
        }

        // Amounts are stored as REAL and read back rounded HALF_UP to two decimals, so 19.995
        // becomes 20.00.
        BigDecimal refundAmountBD = NumberUtils.toScaledBigDecimal(cursor.getDouble(cursor.getColumnIndex("refundAmount")), 2, RoundingMode.HALF_UP);
        orderInfo.setRefundAmount(refundAmountBD);

        String refundTimeStr = cursor.getString(cursor.getColumnIndex("refundTime"));
        // Empty time columns leave the field null instead of failing the parse.
        if (StringUtils.isNotEmpty(refundTimeStr)) {
            Date refundTime = DateUtils.parseDate(refundTimeStr, "yyyy-MM-dd HH:mm:ss");
            orderInfo.setRefundTime(refundTime);
        }

        orderInfo.setRemark(cursor.getString(cursor.getColumnIndex("remark")));

        String createTimeStr = cursor.getString(cursor.getColumnIndex("createTime"));
        if (StringUtils.isNotEmpty(createTimeStr)) {
            Date createTime = DateUtils.parseDate(createTimeStr, "yyyy-MM-dd HH:mm:ss");
            orderInfo.setCreateTime(createTime);
        }

        String updateTimeStr = cursor.getString(cursor.getColumnIndex("updateTime"));
        if (StringUtils.isNotEmpty(updateTimeStr)) {
            Date updateTime = DateUtils.parseDate(updateTimeStr, "yyyy-MM-dd HH:mm:ss");
            orderInfo.setUpdateTime(updateTime);
        }

        orderInfo.setRefundType(cursor.getInt(cursor.getColumnIndex("refundType")));
        orderInfo.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        orderInfo.setOutRefundNo(cursor.getString(cursor.getColumnIndex("outRefundNo")));
        orderInfo.setOrderId(cursor.getString(cursor.getColumnIndex("orderId")));
        orderInfo.setSyncStatus(cursor.getInt(cursor.getColumnIndex("syncStatus")));
        orderInfo.setRawOrderId(cursor.getString(cursor.getColumnIndex("rawOrderId")));

        // Details are read on the same connection as the header.
        if (withOrderDetail) {
            Cursor detailCursor = db.rawQuery("select * from merchant_refund_detail where refundId = ?", new String[]{orderInfo.getRefundId()});
            List<RefundDetail> detailList = new ArrayList<>();
            while (detailCursor.moveToNext()) {
                detailList.add(parseCursorToRefundDetail(detailCursor));
            }
            orderInfo.setDetailList(detailList);
        }
        return orderInfo;
    }

    private RefundDetail parseCursorToRefundDetail(Cursor cursor) throws Exception {
        RefundDetail detail = new RefundDetail();
        detail.setId(cursor.getLong(cursor.getColumnIndex("id")));

        detail.setRefundId(cursor.getString(cursor.getColumnIndex("refundId")));
        detail.setSkuId(cursor.getString(cursor.getColumnIndex("skuId")));
        detail.setSkuNum(cursor.getDouble(cursor.getColumnIndex("skuNum")));

        BigDecimal skuPriceBD = NumberUtils.toScaledBigDecimal(cursor.getDouble(cursor.getColumnIndex("skuPrice")), 2, RoundingMode.HALF_UP);
        detail.setSkuPrice(skuPriceBD);
        BigDecimal totalAmountBD = NumberUtils.toScaledBigDecimal(cursor.getDouble(cursor.getColumnIndex("skuTotalAmount")), 2, RoundingMode.HALF_UP);
        detail.setSkuTotalAmount(totalAmountBD);

        String createTimeStr = cursor.getString(cursor.getColumnIndex("createTime"));
        // Unlike the header times, this is parsed with no emptiness check, so an empty createTime
        // makes the whole read throw.
        Date createTime = DateUtils.parseDate(createTimeStr, "yyyy-MM-dd HH:mm:ss");
        detail.setCreateTime(createTime);
        detail.setSortby(cursor.getInt(cursor.getColumnIndex("sortby")));
        detail.setFeeMode(cursor.getInt(cursor.getColumnIndex("feeMode")));
        BigDecimal weightBD = NumberUtils.toScaledBigDecimal(cursor.getDouble(cursor.getColumnIndex("weight")), 2, RoundingMode.HALF_UP);
        detail.setWeight(weightBD);
        detail.setCommodId(cursor.getInt(cursor.getColumnIndex("commodId")));
        detail.setCommodName(StringUtils.defaultString(cursor.getString(cursor.getColumnIndex("commodName"))));
        detail.setCategoryId(cursor.getInt(cursor.getColumnIndex("categoryId")));
        detail.setSalemanInfo(cursor.getString(cursor.getColumnIndex("salemanInfo")));
        return detail;
    }

    /**
     * Each refund goes through updateOrderAfterRefundSuccess in its own transaction, so items
     * before the first failure stay committed, and processing stops at that first failure.
     */
    public String batchUpdateOrderAfterRefundSuccess(String refundJsonArray){
        if (StringUtils.isEmpty(refundJsonArray)) {
            return errorReturn("订单数据错误[001]");
        }

        List<RefundInfo> refundInfoList = JSON.parseArray(refundJsonArray, RefundInfo.class);
        if (CollectionUtil.isEmpty(refundInfoList)) {
            return errorReturn("订单数据错误[002]");
        }

        for (RefundInfo refundInfo : refundInfoList) {
            // The single-item method takes a JSON string, so each parsed item is serialized again
            // before the call.
            String refundJson = JSON.toJSONString(refundInfo);
            String retJson = updateOrderAfterRefundSuccess(refundJson);
            JSONObject ret = JSON.parseObject(retJson);

            int resultCode = ret.getIntValue("resultCode");
            // A resultCode of 1 is treated as failure.
            if (resultCode == 1) {
                String errorMsg = ret.getString("errorMsg");
                return errorReturn("同步处理失败[" + errorMsg + "]");
            }
        }

        return okReturn("同步成功");
    }

    /**
     * Only refundId, refundTime, outRefundNo and syncStatus are taken from the incoming JSON. The
     * amounts and order links are read from the local tables.
     */
    public String updateOrderAfterRefundSuccess(String refundJson){
        Log.i("DBTool", "updateOrderAfterRefundSuccess orderJson:" + refundJson);
        if (StringUtils.isEmpty(refundJson)) {
            return errorReturn("订单信息错误[001]");
        }

        RefundInfo orderInfo = JSON.parseObject(refundJson, RefundInfo.class);
        if (orderInfo == null) {
            return errorReturn("订单信息错误[002]");
        }

        String refundId = orderInfo.getRefundId();
        if (StringUtils.isEmpty(refundId)) {
            return errorReturn("订单信息错误[003]");
        }

        // This read and the order lookup below use their own connections and run before the
        // transaction begins.
        RefundInfo refundInfo = getRefundOrderInfoByRefundId(refundId, true);
        if (refundInfo == null) {
            return errorReturn("订单信息错误[004]");
        }

        // String.valueOf turns a null orderId into the text "null", which matches no row and
        // returns error 005.
        MerchantOrderInfo baseOrderInfo = getOrderInfoByOrderId(String.valueOf(refundInfo.getOrderId()));
        if (baseOrderInfo == null) {
            return errorReturn("订单信息错误[005]");
        }
        String payType = baseOrderInfo.getPayType();

        SQLiteDatabase db = DBHelper.getDb();
        try {
            db.beginTransaction();

            String rawOrderId = baseOrderInfo.getRawOrderId();
            boolean rawIsEmpty = StringUtils.isEmpty(rawOrderId);
            Date currentDate = new Date();
            BigDecimal refundAmount = refundInfo.getRefundAmount();

            // With no rawOrderId, the base order is the original sale. Status 2 marks a full
            // refund and 3 a partial one, and the refund amount is added to what was already
            // refunded.
            if (rawIsEmpty) {
                if (StringUtils.equals(payType, "scanpay")) {
                    //判断是否全额退款
                    if (isAllRefund(refundInfo, baseOrderInfo)) {
                        baseOrderInfo.setStatus(2);
                    }else{
                        baseOrderInfo.setStatus(3);
                    }
                    baseOrderInfo.setRefundTime(orderInfo.getRefundTime());
                    baseOrderInfo.setUpdateTime(currentDate);
                    BigDecimal orgRefundAmount = baseOrderInfo.getRefundAmount();
                    baseOrderInfo.setRefundAmount(refundAmount.add(orgRefundAmount));
                }
            } else {
                // With a rawOrderId, the base order is itself the refund record and is marked 1.
                // For scanpay, the original sale accumulates the refund amount.
                baseOrderInfo.setStatus(1);
                if (StringUtils.equals(payType, "scanpay")) {
                    //查找原交易订单，累加退款金额
                    MerchantOrderInfo originOrderInfo = getOrderInfoByOrderId(rawOrderId, db);
                    BigDecimal orgRefundAmount = originOrderInfo.getRefundAmount();
                    if (orgRefundAmount == null) {
                        orgRefundAmount = BigDecimal.ZERO;
                    }
                    orgRefundAmount = refundAmount.add(orgRefundAmount);
                    originOrderInfo.setRefundAmount(orgRefundAmount);
                    originOrderInfo.setRefundTime(orderInfo.getRefundTime());
                    BigDecimal realAmount = originOrderInfo.getRealAmount();
                    // Both sides are compared at two decimals. With realAmount 100.00 and 30.00
                    // already refunded, a 70.00 refund gives 100.00 and status 2, while a 20.00
                    // refund gives 50.00 and status 3.
                    if (orgRefundAmount.setScale(2, RoundingMode.HALF_UP).compareTo(realAmount.setScale(2, RoundingMode.HALF_UP)) == 0) {
                        originOrderInfo.setStatus(2);
                    }else{
                        originOrderInfo.setStatus(3);
                    }
                    originOrderInfo.setUpdateTime(currentDate);
                    int ret = updateOrderAfterRefund(originOrderInfo, db);
                    // Throwing before setTransactionSuccessful rolls back every update made in
                    // this transaction.
                    if (ret <= 0) {
                        throw new Exception("更新原交易订单失败");
                    }
                }
            }

            baseOrderInfo.setSyncStatus(orderInfo.getSyncStatus());
            int ret = updateOrderAfterRefund(baseOrderInfo, db);
            if (ret <= 0) {
                throw new Exception("更新交易订单失败");
            }

            if (StringUtils.equals(payType, "scanpay")) {
                Date refundTime = orderInfo.getRefundTime();
                // If the result carries no refund time, the time of this update is used.
                if (refundTime == null) {
                    refundTime = currentDate;
                }
                refundInfo.setRefundTime(refundTime);
                refundInfo.setUpdateTime(currentDate);
                refundInfo.setOutRefundNo(orderInfo.getOutRefundNo());
            }
            // The refund record is marked 1 for every payType. Only scanpay also takes the times
            // and outRefundNo.
            refundInfo.setStatus(1);
            refundInfo.setSyncStatus(orderInfo.getSyncStatus());
            ret = updateRefundOrder(refundInfo, db);
            if (ret <= 0) {
                throw new Exception("更新同步状态失败");
            }

            db.setTransactionSuccessful();
            return okReturn(new JSONObject());
        } catch (Exception e) {
            String errMsg = e.getMessage();
            Log.e("DBTool", "updateOrderAfterRefundSuccess error:" + errMsg);
            return errorReturn("更新订单失败[" + errMsg + "]");
        } finally {
            db.endTransaction();
            DBHelper.closeDb(db);
        }
    }

    /**
     * In this version the refund is a merchant_order_info row keyed by refundId, and its
     * rawOrderId points to the pay order.
     */
    public String updateOrderAfterRefundSuccessV2(String refundJson) {
        Log.i("DBTool", "updateOrderAfterRefundSuccessV2 orderJson:" + refundJson);
        if (StringUtils.isEmpty(refundJson)) {
            return errorReturn("订单信息错误[001]");
        }

        RefundInfo refundInfoFromJSON = JSON.parseObject(refundJson, RefundInfo.class);
        if (refundInfoFromJSON == null) {
            return errorReturn("订单信息错误[002]");
        }
        String refundId = refundInfoFromJSON.getRefundId();
        if (StringUtils.isEmpty(refundId)) {
            return errorReturn("订单信息错误[003]");
        }

        SQLiteDatabase db = DBHelper.getDb();
        try {
            MerchantOrderInfo refundOrderInfo = getOrderInfoByOrderId(refundId, db);
            if (refundOrderInfo == null) {
                // This return happens before beginTransaction, which is why the finally block
                // checks inTransaction before ending one.
                return errorReturn("订单信息错误[004]");
            }
            String payType = refundOrderInfo.getPayType();
            MerchantOrderInfo updateRefundOrderInfo = new MerchantOrderInfo();
            updateRefundOrderInfo.setOrderId(refundId);

            db.beginTransaction();

            updateRefundOrderInfo.setStatus(1);
            updateRefundOrderInfo.setSyncStatus(refundInfoFromJSON.getSyncStatus());
            String payOrderId = refundOrderInfo.getRawOrderId();
            MerchantOrderInfo originOrderInfo = getOrderInfoByOrderId(payOrderId, db);
            MerchantOrderInfo updatePayOrderInfo = new MerchantOrderInfo();
            if (StringUtils.equals("scanpay", payType)) {
                updateRefundOrderInfo.setRemoteOrderId(refundInfoFromJSON.getOutRefundNo());
                updateRefundOrderInfo.setPayTime(refundInfoFromJSON.getRefundTime());
                updatePayOrder(updateRefundOrderInfo, db);

                BigDecimal totalRefundAmount = originOrderInfo.getRefundAmount();
                if (totalRefundAmount == null) {
                    totalRefundAmount = new BigDecimal("0");
                }

                updatePayOrderInfo.setOrderId(payOrderId);
                boolean allFund = isAllRefundV2(refundOrderInfo, originOrderInfo);
                // The refund row's realAmount is taken as an absolute value before it is added.
                // For example, -25.50 on top of 10.00 already refunded gives 35.50.
                BigDecimal refundAmount = refundOrderInfo.getRealAmount().abs();
                totalRefundAmount = totalRefundAmount.add(refundAmount);
                if (allFund) {
                    updatePayOrderInfo.setStatus(2);
                } else {
                    updatePayOrderInfo.setStatus(3);
                }
                updatePayOrderInfo.setRefundAmount(totalRefundAmount);
                updatePayOrder(updatePayOrderInfo, db);
            }

            // For bankpay, the pay order only gets syncStatus 1. Its status and refund amount are
            // left unchanged.
            if (StringUtils.equals("bankpay", payType)) {
                updatePayOrderInfo.setOrderId(payOrderId);
                updatePayOrderInfo.setSyncStatus(1);
                updatePayOrder(updatePayOrderInfo, db);
            }

            updatePayOrder(updateRefundOrderInfo, db);

            Integer refundType = refundOrderInfo.getRefundType();
            // Stock is adjusted only for refundType 0, never for bankpay, and inside the same
            // transaction so it rolls back with the order updates.
            if (refundType != null && refundType == 0 && !StringUtils.equals(payType, "bankpay")) {
                updateStockByOrderDetail(refundId, true, db);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            String errMsg = e.getMessage();
            Log.e("DBTool", "updateOrderAfterRefundSuccessV2 error:" + errMsg);
            return errorReturn(errMsg);
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
            DBHelper.closeDb(db);
        }

        return okReturn("");
    }

    /**
     * Writes only the fields that are non-null or non-empty, so a sparsely filled object changes
     * just those columns.
     */
    public void updatePayOrder(MerchantOrderInfo updateOrderInfo, SQLiteDatabase db) throws Exception{
        String orderId = updateOrderInfo.getOrderId();
        ContentValues values = new ContentValues();
        Integer syncStatus = updateOrderInfo.getSyncStatus();
        if (syncStatus != null) {
            values.put("syncStatus", syncStatus);
        }
        Date payTime = updateOrderInfo.getPayTime();
        if (payTime != null) {
            values.put("payTime", DateFormatUtils.format(payTime, "yyyy-MM-dd HH:mm:ss"));
        }
        String payMethod = updateOrderInfo.getPayMethod();
        if (StringUtils.isNotEmpty(payMethod)) {
            values.put("payMethod", payMethod);
        }
        String paymentId = updateOrderInfo.getPaymentId();
        if (StringUtils.isNotEmpty(paymentId)) {
            values.put("paymentId", paymentId);
        }
        String remoteOrderId = updateOrderInfo.getRemoteOrderId();
        if (StringUtils.isNotEmpty(remoteOrderId)) {
            values.put("remoteOrderId", remoteOrderId);
        }
        String userOrderId = updateOrderInfo.getUserOrderId();
        if (StringUtils.isNotEmpty(userOrderId)) {
            values.put("userOrderId", userOrderId);
        }
        String bankOrderId = updateOrderInfo.getBankOrderId();
        if (StringUtils.isNotEmpty(bankOrderId)) {
            values.put("bankOrderId", bankOrderId);
        }
        String userOpenId = updateOrderInfo.getUserOpenId();
        if (StringUtils.isNotEmpty(userOpenId)) {
            values.put("userOpenId", userOpenId);
        }
        Date refundTime = updateOrderInfo.getRefundTime();
        if (refundTime != null) {
            values.put("refundTime", DateFormatUtils.format(refundTime, "yyyy-MM-dd HH:mm:ss"));
        }
        BigDecimal refundAmount = updateOrderInfo.getRefundAmount();
        if (refundAmount != null) {
            values.put("refundAmount", refundAmount.doubleValue());
        }
        Integer status = updateOrderInfo.getStatus();
        if (status != null) {
            values.put("status", status);
        }
        // updateTime is always written. This keeps values non-empty, which SQLiteDatabase.update
        // requires, even when no other field is set.
        values.put("updateTime", DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        int ret = db.update("merchant_order_info", values, "orderId = ?", new String[]{orderId});
        // A missing orderId throws, which makes a calling transaction roll back.
        if (ret < 1) {
            throw new Exception("更新订单[" + orderId + "]失败");
        }
    }

    /**
     * Puts the refund order row back to status 0. The error codes 011 to 013 keep these failures
     * apart from those of the success paths.
     */
    public String updateRefundOrderAfterRefundFail(String refundJson) {
        Log.i("DBTool", "updateRefundOrderAfterRefundFail orderJson:" + refundJson);
        if (StringUtils.isEmpty(refundJson)) {
            return errorReturn("订单信息错误[011]");
        }

        RefundInfo refundInfoFromJSON = JSON.parseObject(refundJson, RefundInfo.class);
        if (refundInfoFromJSON == null) {
            return errorReturn("订单信息错误[012]");
        }
        String refundId = refundInfoFromJSON.getRefundId();
        if (StringUtils.isEmpty(refundId)) {
            return errorReturn("订单信息错误[013]");
        }

        SQLiteDatabase db = DBHelper.getDb();
        try {
            db.beginTransaction();
            ContentValues values = new ContentValues();
            values.put("status", 0);
            // The affected row count is not checked, so an unknown refundId still returns success.
            db.update("merchant_order_info", values, "orderId = ?", new String[]{refundId});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            String errMsg = e.getMessage();
            Log.e("DBTool", "updateRefundOrderAfterRefundFail error:" + errMsg);
            return errorReturn(errMsg);
        } finally {
            db.endTransaction();
            DBHelper.closeDb(db);
        }

        return okReturn("");
    }
}
