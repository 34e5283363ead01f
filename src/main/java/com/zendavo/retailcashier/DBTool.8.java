package com.zendavo.retailcashier;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zendavo.retailcashier.bean.MerchantCashier;
import com.zendavo.retailcashier.bean.MerchantOrderInfo;
import com.zendavo.retailcashier.bean.OrderRefundSyncInfo;
import com.zendavo.retailcashier.bean.PrintDuiData;
import com.zendavo.retailcashier.bean.RefundInfo;
import com.zendavo.retailcashier.util.DBHelper;
import com.zendavo.retailcashier.util.LogUtil;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class DBTool {

    /**
     * True when the order's earlier refunds plus this refund equal its real amount. Only the
     * order's refund amount may be null, and it is read as zero; a null real amount or refund
     * amount throws.
     */
    private boolean isAllRefund(RefundInfo refundInfo, MerchantOrderInfo orderInfo) {
        BigDecimal refundSum = refundInfo.getRefundAmount();
        BigDecimal realMoney = orderInfo.getRealAmount();
        BigDecimal orderRefundSum = orderInfo.getRefundAmount();
        if (orderRefundSum == null) {
            orderRefundSum = new BigDecimal("0.00");
        }
        // Both sides are rounded to two places HALF_UP, and compareTo ignores scale, so 10.0 and
        // 10.00 count as equal. Example: real amount 10.00, earlier refunds 6.50, this refund 3.50
        // gives 10.00, which is a full refund.
        int compare = orderRefundSum.add(refundSum).setScale(2, RoundingMode.HALF_UP).compareTo(realMoney.setScale(2, RoundingMode.HALF_UP));
        return compare == 0;
    }

    /**
     * Same test as isAllRefund, but the refund arrives as an order with a negative real amount, so
     * its absolute value is used. Example: refund order -3.50 against an order with 6.50 already
     * refunded and a real amount of 10.00 gives true.
     */
    private boolean isAllRefundV2(MerchantOrderInfo order, MerchantOrderInfo newRefundOrderInfo) {
        BigDecimal refundSum = order.getRealAmount().abs();
        BigDecimal realMoney = newRefundOrderInfo.getRealAmount();
        BigDecimal orderRefundSum = newRefundOrderInfo.getRefundAmount();
        if (orderRefundSum == null) {
            orderRefundSum = new BigDecimal("0.00");
        }
        int compare = orderRefundSum.add(refundSum).setScale(2, RoundingMode.HALF_UP).compareTo(realMoney.setScale(2, RoundingMode.HALF_UP));
        return compare == 0;
    }

    /**
     * The refund id goes out wrapped by okReturn. A missing refund or any failure becomes an
     * errorReturn, and the db is closed in every case.
     */
    public String getRefundIdByOrderId(String orderId) {
        Log.i("DBTool", "getRefundIdByOrderId orderId:" + orderId);

        SQLiteDatabase db = DBHelper.getDb();
        try {
            String refundId = getRefundIdByOrderIdInner(orderId, db);
            if (StringUtils.isEmpty(refundId)) {
                throw new Exception("\u6ca1\u6709\u9000\u6b3e\u5355");
            }
            return okReturn(refundId);
        } catch (Exception ex) {
            return errorReturn(ex.getMessage());
        } finally {
            DBHelper.closeDb(db);
        }
    }

    /**
     * Returns "" when no row matches or the query fails. The caller treats empty as no refund. The
     * db stays open for the caller to close.
     */
    private String getRefundIdByOrderIdInner(String orderId, SQLiteDatabase db) {
        Log.i("DBTool", "getRefundIdByOrderIdInner orderId:" + orderId);

        String result = "";
        try {
            // An order can have several refunds. The highest id is taken as the latest.
            Cursor cursor = db.rawQuery("select refundId from merchant_refund_info where orderId = ? order by id desc limit 1", new String[]{orderId});
            if (cursor.moveToNext()) {
                int idx = cursor.getColumnIndex("refundId");
                result = cursor.getString(idx);
            }
            cursor.close();
        } catch (Exception ex) {
            Log.e("DBTool", "getRefundIdByOrderIdInner error:" + ex.getMessage());
        }
        return result;
    }

    /**
     * Pages through refund records filtered by optional JSON keys. With forSync set to "1", each
     * refund is paired with its order; withDetail is passed through to the row parser.
     */
    public String getRefundOrders(String queryJson) {
        Log.i("DBTool", "getRefundOrders query:" + queryJson);

        if (StringUtils.isEmpty(queryJson)) {
            return errorReturn("\u7f3a\u5c11\u67e5\u8be2\u6761\u4ef6");
        }

        JSONObject jsonObject = JSON.parseObject(queryJson);
        List<OrderRefundSyncInfo> syncList = new ArrayList<>();
        List<RefundInfo> infoList = new ArrayList<>();
        List<String> list = new ArrayList<>();
        // Placeholders are appended to the where text in the same order as their values go into
        // list. Any new filter must keep the two in step.
        String where = " a.refundAmount is not null ";
        String orderId = jsonObject.getString("orderIdMix");
        if (StringUtils.isNotEmpty(orderId)) {
            where = where + " and (a.refundId like ? or a.orderId like ?) ";
            list.add("%" + orderId + "%");
            list.add("%" + orderId + "%");
        }
        String orderId2 = jsonObject.getString("orderId");
        if (StringUtils.isNotEmpty(orderId2)) {
            where = where + " and a.orderId = ? ";
            list.add(orderId2);
        }
        String refundId = jsonObject.getString("refundId");
        if (StringUtils.isNotEmpty(refundId)) {
            where = where + " and a.refundId = ? ";
            list.add(refundId);
        }
        String beginTime = jsonObject.getString("beginTime");
        if (StringUtils.isNotEmpty(beginTime)) {
            where = where + " and a.createTime >= ? ";
            list.add(beginTime);
        }
        String endTime = jsonObject.getString("endTime");
        if (StringUtils.isNotEmpty(endTime)) {
            where = where + " and a.createTime < ? ";
            list.add(endTime);
        }
        String syncStatus = jsonObject.getString("syncStatus");
        if (StringUtils.isNotEmpty(syncStatus)) {
            where = where + " and a.syncStatus = ? ";
            list.add(syncStatus);
        }
        boolean forSync = StringUtils.equals("1", jsonObject.getString("forSync"));
        boolean withDetail = StringUtils.equals("1", jsonObject.getString("withDetail"));
        // A missing or non-numeric page becomes 0 and then 1. pageSize defaults to 25 and is
        // capped at 2500.
        int currentPage = NumberUtils.toInt(jsonObject.getString("currentPage"));
        if (currentPage <= 0) {
            currentPage = 1;
        }
        int pageSize = NumberUtils.toInt(jsonObject.getString("pageSize"));
        if (pageSize <= 0) {
            pageSize = 25;
        }
        if (pageSize > 2500) {
            pageSize = 2500;
        }
        // The same args array binds both the count query and the page query. Both use the same
        // where text, so the placeholder counts match.
        String[] args = list.toArray(new String[0]);
        Log.i("DBTool", "getRefundOrders args:" + StringUtils.join(args, ","));
        String sqlTotal = "select count(*) totoalCount from merchant_refund_info a where " + where;
        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursorTotal = db.rawQuery(sqlTotal, args);
        if (!cursorTotal.moveToNext()) {
            cursorTotal.close();
            DBHelper.closeDb(db);
            JSONObject result = new JSONObject();
            result.put("totalPages", 1);
            result.put("pageSize", pageSize);
            result.put("currentPage", currentPage);
            result.put("data", Collections.emptyList());
            return okReturn(result);
        }
        int idx = cursorTotal.getColumnIndex("totoalCount");
        int totalCount = cursorTotal.getInt(idx);
        // Ceiling division. Example: 51 rows at 25 per page gives 2 pages plus a remainder, so 3
        // pages. 0 rows gives 0 pages, while the no-row branch above reports 1.
        int totalPage = totalCount / pageSize;
        if (totalCount % pageSize > 0) {
            totalPage = totalPage + 1;
        }
        cursorTotal.close();
        // SQLite "limit offset,count" form. Example: page 3 of size 25 gives "limit 50,25".
        String offset = " order by id desc limit " + ((currentPage - 1) * pageSize) + "," + pageSize;
        String sql = "select a.*,b.cashierName from merchant_refund_info a,merchant_cashier_info b where b.id = a.cashierId and " + where + offset;
        Log.i("DBTool", "getRefundOrders sql:" + sql);
        Cursor cursor = db.rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                RefundInfo refundInfo = parseCursorToRefundInfo(cursor, withDetail, db);
                infoList.add(refundInfo);
                if (forSync) {
                    OrderRefundSyncInfo syncInfo = new OrderRefundSyncInfo();
                    syncInfo.setRefundInfo(refundInfo);
                    MerchantOrderInfo orderInfo = getOrderInfoByOrderId(refundInfo.getOrderId());
                    syncInfo.setOrderInfo(orderInfo);
                    // A negative real amount marks the fetched order as itself a refund order. The
                    // original sale is then fetched through rawOrderId and sent instead.
                    if (orderInfo.getRealAmount().compareTo(BigDecimal.ZERO) < 0) {
                        syncInfo.setOrderInfo(getOrderInfoByOrderId(orderInfo.getRawOrderId()));
                    }
                    syncList.add(syncInfo);
                }
            }
        } catch (Exception ex) {
            // An exception ends the loop early, and the rows read so far are still returned with
            // the full page counts.
            ex.printStackTrace();
        } finally {
            DBHelper.closeDb(db);
        }
        JSONObject jsonObject1 = new JSONObject();
        jsonObject1.put("totalPages", totalPage);
        jsonObject1.put("pageSize", pageSize);
        jsonObject1.put("currentPage", currentPage);
        if (forSync) {
            jsonObject1.put("data", syncList);
        } else {
            jsonObject1.put("data", infoList);
        }
        // This string is built only for the log line, with dates written in date format.
        String result = JSON.toJSONString(jsonObject1, SerializerFeature.WriteDateUseDateFormat);
        LogUtil.i("DBTool", "getRefundOrders result:" + result);
        return okReturn(jsonObject1);
    }

    /**
     * Throws when the refund id has no row. The caller owns db and must close it.
     */
    public RefundInfo getRefundDetailInfo(String refundId, SQLiteDatabase db) throws Exception {
        RefundInfo refundInfo = null;
        Cursor cursor = db.rawQuery("select * from merchant_refund_info where refundId = ?", new String[]{refundId});
        if (cursor.moveToNext()) {
            refundInfo = parseCursorToRefundInfo(cursor, true, db);
        } else {
            throw new Exception("\u9000\u6b3e\u5355\u4e0d\u5b58\u5728");
        }
        return refundInfo;
    }

    public String getRefundOrderInfo(String refundId) {
        Log.i("DBTool", "getRefundOrderInfo refundId:" + refundId);
        SQLiteDatabase db = DBHelper.getDb();

        try {
            RefundInfo refundInfo = getRefundDetailInfo(refundId, db);
            return okReturn(refundInfo);
        } catch (Exception ex) {
            Log.e("DBTool", "getRefundOrderInfo error:" + ex.getMessage());
            return errorReturn(ex.getMessage());
        } finally {
            DBHelper.closeDb(db);
        }
    }

    /**
     * Totals the cashier's orders from the end of a stored shift up to now and returns them
     * unsaved. saveShiftTradeData stores them.
     */
    public String sumShiftTradeData(String cashierId) {
        Log.i("DBTool", "sumShiftTradeData cashierId:" + cashierId);

        SQLiteDatabase db = DBHelper.getDb();
        try {
            MerchantCashier cashier = getCashierInfoById(cashierId, db);
            if (cashier == null) {
                throw new Exception("\u67e5\u8be2\u6536\u94f6\u5458\u4fe1\u606f\u5931\u8d25");
            }
            String merchId = String.valueOf(cashier.getMerchId());
            String shopId = String.valueOf(cashier.getShopId());

            Cursor cur1 = db.rawQuery(new StringBuffer()
                    .append("select workEndTime from cashier_shift_info ")
                    .append("where merchId = ? and shopId = ? and cashierId = ?")
                    .toString(), new String[]{merchId, shopId, cashierId});
            String workStartTime;
            if (cur1.moveToNext()) {
                workStartTime = cur1.getString(cur1.getColumnIndex("workEndTime"));
            } else {
                // no earlier shift: start from the shop's creation time, else the cashier's last login
                workStartTime = StringUtils.defaultString(getMerchantShopById(shopId, db).getCreateTime(), cashier.getLastLoginTime());
            }
            cur1.close();

            // Same text format as orderTime, so the string comparisons in the where clause order
            // correctly.
            String workEndTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
            // The first five placeholders echo the window and ids back as columns, so the row
            // parser reads them like a stored shift row. Bind order is those five, then start, end
            // and cashierId. Refund counts take orders with a negative real amount or status 2 or
            // 3. "bankpay" orders fall under the cash columns.
            String sql = new StringBuffer()
                    .append(" select ? workStartTime,")
                    .append(" ? workEndTime,")
                    .append(" ? merchId,")
                    .append(" ? shopId,")
                    .append(" ? cashierId,")
                    .append(" sum(realAmount) totalAllShouSum, ")
                    .append(" count(id) totalAllShouCount, ")
                    .append(" sum(refundAmount) totalRefundSum, ")
                    .append(" count(case when realAmount < 0 or status in(2,3) then 1 else null end) totalRefundCount, ")

                    .append(" sum(case payType when 'scanpay' then realAmount else 0 end) scanAllShouSum, ")
                    .append(" count(case when payType='scanpay' then 1 else null end) scanAllShouCount, ")
                    .append(" sum(case payType when 'scanpay' then refundAmount else 0 end) scanRefundSum, ")
                    .append(" count(case when payType='scanpay' and(realAmount < 0 or status in(2,3)) then 1 else null end) scanRefundCount, ")

                    .append(" sum(case payType when 'bankpay' then realAmount else 0 end) cashAllShouSum, ")
                    .append(" count(case when payType='bankpay' then 1 else null end) cashAllShouCount, ")
                    .append(" sum(case payType when 'bankpay' then refundAmount else 0 end) cashRefundSum, ")
                    .append(" count(case when payType='bankpay' and(realAmount < 0 or status in(2,3)) then 1 else null end) cashRefundCount ")
                    .append(" from merchant_order_info ")
                    .append(" where status in(1,2,3) ")
                    .append(" and orderTime >= ? and orderTime <= ? and cashierId = ?")
                    .toString();
            Log.i("DBTool", "sumShiftTradeData sql:" + sql);
            Cursor cursor = db.rawQuery(sql, new String[]{workStartTime, workEndTime, merchId, shopId, cashierId, workStartTime, workEndTime, cashierId});
            if (cursor.moveToNext()) {
                PrintDuiData printDuiData = parseCursorToPrintDuiData(cursor);
                cursor.close();
                return okReturn(printDuiData);
            }
            cursor.close();
            return errorReturn("\u7edf\u8ba1\u4ea4\u73ed\u6570\u636e\u5931\u8d25");
        } catch (Exception ex) {
            Log.e("DBTool", "sumShiftTradeData error:" + ex.getMessage());
            return errorReturn(ex.getMessage());
        } finally {
            DBHelper.closeDb(db);
        }
    }

    /**
     * Fills PrintDuiData from one row. Columns that may be absent are read only when
     * getColumnIndex finds them.
     */
    private PrintDuiData parseCursorToPrintDuiData(Cursor cursor) throws Exception {
        PrintDuiData printDuiData = new PrintDuiData();
        int idx = cursor.getColumnIndex("id");
        if (idx >= 0) {
            printDuiData.setId(cursor.getInt(idx));
        }
        idx = cursor.getColumnIndex("merchId");
        printDuiData.setMerchId(cursor.getInt(idx));
        idx = cursor.getColumnIndex("shopId");
        printDuiData.setShopId(cursor.getInt(idx));
        idx = cursor.getColumnIndex("shopName");
        if (idx > 0) {
            printDuiData.setShopName(cursor.getString(idx));
        }
        idx = cursor.getColumnIndex("cashierId");
        printDuiData.setCashierId(cursor.getInt(idx));
        idx = cursor.getColumnIndex("cashierName");
        if (idx > 0) {
            printDuiData.setCashierName(cursor.getString(idx));
        }

        idx = cursor.getColumnIndex("workStartTime");
        printDuiData.setWorkStartTime(cursor.getString(idx));
        idx = cursor.getColumnIndex("workEndTime");
        printDuiData.setWorkEndTime(cursor.getString(idx));

        idx = cursor.getColumnIndex("totalAllShouSum");
        double totalAllShouSum = cursor.getDouble(idx);
        printDuiData.setTotalAllShouSum(NumberUtils.toScaledBigDecimal(totalAllShouSum, 2, RoundingMode.HALF_UP));
        idx = cursor.getColumnIndex("totalAllShouCount");
        printDuiData.setTotalAllShouCount(cursor.getInt(idx));
        idx = cursor.getColumnIndex("totalRefundSum");
        double totalRefundSum = cursor.getDouble(idx);
        printDuiData.setTotalRefundSum(NumberUtils.toScaledBigDecimal(totalRefundSum, 2, RoundingMode.HALF_UP));
        idx = cursor.getColumnIndex("totalRefundCount");
        printDuiData.setTotalRefundCount(cursor.getInt(idx));
        // Net amount is gross minus refunds, rounded to two places. Example: 120.50 - 20.25 =
        // 100.25.
        printDuiData.setTotalRealShouSum(NumberUtils.toScaledBigDecimal(totalAllShouSum - totalRefundSum, 2, RoundingMode.HALF_UP));

        idx = cursor.getColumnIndex("scanAllShouSum");
        double scanAllShouSum = cursor.getDouble(idx);
        printDuiData.setScanAllShouSum(NumberUtils.toScaledBigDecimal(scanAllShouSum, 2, RoundingMode.HALF_UP));
        idx = cursor.getColumnIndex("scanAllShouCount");
        printDuiData.setScanAllShouCount(cursor.getInt(idx));
        idx = cursor.getColumnIndex("scanRefundSum");
        double scanRefundSum = cursor.getDouble(idx);
        printDuiData.setScanRefundSum(NumberUtils.toScaledBigDecimal(scanRefundSum, 2, RoundingMode.HALF_UP));
        idx = cursor.getColumnIndex("scanRefundCount");
        printDuiData.setScanRefundCount(cursor.getInt(idx));
        printDuiData.setScanRealShouSum(NumberUtils.toScaledBigDecimal(scanAllShouSum - scanRefundSum, 2, RoundingMode.HALF_UP));

        idx = cursor.getColumnIndex("cashAllShouSum");
        double cashAllShouSum = cursor.getDouble(idx);
        printDuiData.setCashAllShouSum(NumberUtils.toScaledBigDecimal(cashAllShouSum, 2, RoundingMode.HALF_UP));
        idx = cursor.getColumnIndex("cashAllShouCount");
        printDuiData.setCashAllShouCount(cursor.getInt(idx));
        idx = cursor.getColumnIndex("cashRefundSum");
        double cashRefundSum = cursor.getDouble(idx);
        printDuiData.setCashRefundSum(NumberUtils.toScaledBigDecimal(cashRefundSum, 2, RoundingMode.HALF_UP));
        idx = cursor.getColumnIndex("cashRefundCount");
        printDuiData.setCashRefundCount(cursor.getInt(idx));
        printDuiData.setCashRealShouSum(NumberUtils.toScaledBigDecimal(cashAllShouSum - cashRefundSum, 2, RoundingMode.HALF_UP));

        idx = cursor.getColumnIndex("createTime");
        if (idx > 0) {
            printDuiData.setCreateTime(cursor.getString(idx));
        }
        idx = cursor.getColumnIndex("syncStatus");
        if (idx > 0) {
            printDuiData.setSyncStatus(cursor.getInt(idx));
        }
        return printDuiData;
    }

    /**
     * Stores one shift summary. Empty input, unparseable JSON and a failed insert each return
     * their own numbered error.
     */
    public String saveShiftTradeData(String jsonData) {
        Log.i("DBTool", "saveShiftTradeData dataJson:" + jsonData);

        if (StringUtils.isEmpty(jsonData)) {
            return errorReturn("\u4fdd\u5b58\u4ea4\u73ed\u6570\u636e\u5931\u8d25[001]");
        }
        PrintDuiData printDuiData = JSON.parseObject(jsonData, PrintDuiData.class);
        if (printDuiData == null) {
            return errorReturn("\u4fdd\u5b58\u4ea4\u73ed\u6570\u636e\u5931\u8d25[002]");
        }

        SQLiteDatabase db = DBHelper.getDb();
        try {
            //插入
            long shiftId = db.insert("cashier_shift_info", null, genShiftTradeDataContentValue(printDuiData));
            // SQLiteDatabase.insert returns -1 on failure instead of throwing.
            if (shiftId <= 0) {
                return errorReturn("\u4fdd\u5b58\u4ea4\u73ed\u6570\u636e\u5931\u8d25[003]");
            }
            return okReturn(shiftId);
        } catch (Exception ex) {
            Log.e("DBTool", "saveShiftTradeData error:" + ex.getMessage());
            return errorReturn("\u4fdd\u5b58\u4ea4\u73ed\u6570\u636e\u5931\u8d25[" + ex.getMessage() + "]");
        } finally {
            DBHelper.closeDb(db);
        }
    }

    /**
     * syncStatus starts at 0 and createTime is set to now. Every BigDecimal amount must be
     * non-null. A null one throws inside the caller's try and comes back as an error.
     */
    private ContentValues genShiftTradeDataContentValue(PrintDuiData printDuiData) {
        ContentValues values = new ContentValues();
        String createTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        values.put("merchId", printDuiData.getMerchId());
        values.put("shopId", printDuiData.getShopId());
        values.put("cashierId", printDuiData.getCashierId());
        values.put("workStartTime", printDuiData.getWorkStartTime());
        values.put("workEndTime", printDuiData.getWorkEndTime());
        values.put("syncStatus", 0);
        values.put("createTime", createTime);

        values.put("cashAllShouSum", printDuiData.getCashAllShouSum().doubleValue());
        values.put("cashAllShouCount", printDuiData.getCashAllShouCount());
        values.put("cashRefundSum", printDuiData.getCashRefundSum().doubleValue());
        values.put("cashRefundCount", printDuiData.getCashRefundCount());
        values.put("cashRealShouSum", printDuiData.getCashRealShouSum().doubleValue());
        values.put("scanAllShouSum", printDuiData.getScanAllShouSum().doubleValue());
        values.put("scanAllShouCount", printDuiData.getScanAllShouCount());
        values.put("scanRefundSum", printDuiData.getScanRefundSum().doubleValue());
        values.put("scanRefundCount", printDuiData.getScanRefundCount());
        values.put("scanRealShouSum", printDuiData.getScanRealShouSum().doubleValue());
        values.put("totalAllShouSum", printDuiData.getTotalAllShouSum().doubleValue());
        values.put("totalAllShouCount", printDuiData.getTotalAllShouCount());
        values.put("totalRefundSum", printDuiData.getTotalRefundSum().doubleValue());
        values.put("totalRefundCount", printDuiData.getTotalRefundCount());
        values.put("totalRealShouSum", printDuiData.getTotalRealShouSum().doubleValue());
        return values;
    }

    /**
     * Sets syncStatus to 1 on merchant_order_info rows whose orderId is in the given JSON array of
     * strings.
     */
    private String batchUpdateRefundSyncStatus(String refundIdListJson) {
        Log.i("DBTool", "batchUpdateRefundSyncStatus refundIdListJson:" + refundIdListJson);

        if (StringUtils.isEmpty(refundIdListJson)) {
            return errorReturn("\u9000\u6b3e\u5355\u53f7\u4e0d\u6b63\u786e[001]");
        }
        List<String> orderIdList = JSON.parseArray(refundIdListJson, String.class);
        if (CollectionUtil.isEmpty(orderIdList)) {
            return errorReturn("\u9000\u6b3e\u5355\u53f7\u4e0d\u6b63\u786e[002]");
        }

        SQLiteDatabase db = DBHelper.getDb();
        try {
            // one placeholder per id for the "in" clause
            StringBuffer stringBuffer = new StringBuffer();
            List<String> args = new ArrayList<>();
            for (String refundId : orderIdList) {
                stringBuffer.append("?").append(",");
                // A null element becomes the text "null" and matches no ordinary id.
                args.add(String.valueOf(refundId));
            }
            // The list is non-empty here, so at least one trailing comma exists to remove.
            // Example: three ids give "?,?,?".
            stringBuffer.deleteCharAt(stringBuffer.length() - 1);

            ContentValues values = new ContentValues();
            values.put("syncStatus", 1);
            db.update("merchant_order_info", values, "orderId in (" + stringBuffer.toString() + ")", args.toArray(new String[0]));
            return okReturn("");
        } catch (Exception ex) {
            String errMessage = ex.getMessage();
            Log.e("DBTool", "batchUpdateRefundSyncStatus error:" + errMessage);
            return errorReturn(errMessage);
        } finally {
            DBHelper.closeDb(db);
        }
    }
}
