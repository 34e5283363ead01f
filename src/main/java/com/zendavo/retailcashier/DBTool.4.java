package com.zendavo.retailcashier;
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
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateUtils;

public class DBTool {

	public String getOrderList(String queryJson) {
		Log.i("DBTool", "getOrderList queryJson:" + queryJson);
		JSONObject json = JSON.parseObject(queryJson);
		List<Object> argList = new ArrayList<Object>();

		// 获取传近来的参数
		String merchId = json.getString("merchId");
		// A missing merchId or shopId returns an empty first page with a fixed pageSize of 25,
		// whatever was requested.
		if (StringUtils.isEmpty(merchId)) {
			JSONObject result = new JSONObject();
			result.put("totalPages", 1);
			result.put("pageSize", 25);
			result.put("currentPage", 1);
			result.put("data", Collections.emptyList());
			return okReturn(result);
		}
		argList.add(merchId);

		String shopId = json.getString("shopId");
		if (StringUtils.isEmpty(shopId)) {
			JSONObject result = new JSONObject();
			result.put("totalPages", 1);
			result.put("pageSize", 25);
			result.put("currentPage", 1);
			result.put("data", Collections.emptyList());
			return okReturn(result);
		}
		// 拼接sql
		String sqlCondition = " 1=1 ";
		sqlCondition += " and merchId = ? ";
		sqlCondition += " and shopId = ? ";
		argList.add(shopId);

		String orderId = json.getString("orderId");
		if (StringUtils.isNotEmpty(orderId)) {
			sqlCondition += " and orderId like ? ";
			argList.add("%" + orderId + "%");
		}

		String rawOrderId = json.getString("rawOrderId");
		if (StringUtils.isNotEmpty(rawOrderId)) {
			sqlCondition += " and rawOrderId = ? ";
			argList.add(rawOrderId);
		}

		String orderIdFull = json.getString("orderIdFull");
		if (StringUtils.isNotEmpty(orderIdFull)) {
			sqlCondition += " and orderId = ? ";
			argList.add(orderIdFull);
		}

		String beginTime = json.getString("beginTime");
		if (StringUtils.isNotEmpty(beginTime)) {
			sqlCondition += " and createTime >= ? ";
			argList.add(beginTime);
		}

		String endTime = json.getString("endTime");
		if (StringUtils.isNotEmpty(endTime)) {
			sqlCondition += " and createTime < ? ";
			argList.add(endTime);
		}

		String syncStatus = json.getString("syncStatus");
		if (StringUtils.isNotEmpty(syncStatus)) {
			if (StringUtils.equals("1", syncStatus)) {//已同步
				sqlCondition += " and syncStatus = 1 ";
			} else {
				// Any value other than "1" selects unsynced orders. A null syncStatus counts as
				// unsynced, and only statuses 1, 2 and 3 are included.
				sqlCondition += " and (syncStatus = 0 or syncStatus is null) and status in(1,2,3) ";

			}
		}

		// 是否携带订单详情
		String withDetail = json.getString("withDetail");
		// NumberUtils.toInt gives 0 for a missing or non-numeric value, so the defaults below
		// apply. pageSize ends up between 1 and 2500.
		int currentPage = NumberUtils.toInt(json.getString("currentPage"));
		if (currentPage <= 0) {
			currentPage = 1;
		}
		int pageSize = NumberUtils.toInt(json.getString("pageSize"));
		if (pageSize <= 0) {
			pageSize = 25;
		}
		if (pageSize > 2500) {
			pageSize = 2500;
		}

		// Each "?" in sqlCondition and each entry in argList are added in the same order: merchId,
		// shopId, then each optional filter. Every query below reuses this one array, so a new
		// filter must append both together.
		String[] args = argList.toArray(new String[] {});
		Log.i("DBTool", "getOrderList args:" + StringUtils.join(args, ","));

		// 查总数
		String countSql = "select count(*) totoalCount from merchant_order_info  where " + sqlCondition;
		SQLiteDatabase db = DBHelper.getDb();
		Cursor countQuery = db.rawQuery(countSql, args);
		if (!countQuery.moveToNext()) {
			countQuery.close();
			DBHelper.closeDb(db);
			JSONObject result = new JSONObject();
			result.put("totalPages", 1);
			result.put("pageSize", pageSize);
			result.put("currentPage", currentPage);
			result.put("data", Collections.emptyList());
			return okReturn(result);
		}
		// The column name must match the alias spelled "totoalCount" in countSql.
		int totoalCount = countQuery.getInt(countQuery.getColumnIndex("totoalCount"));
		// This rounds the page count up. For example, 51 rows at 25 per page gives 2 full pages
		// plus 1 row, so 3 pages. Zero rows gives 0 pages, unlike the early empty replies, which
		// report 1.
		int totalPages = totoalCount / pageSize;
		if (totoalCount % pageSize > 0) {
			totalPages = totalPages + 1;
		}
		countQuery.close();

		// 排序和分页只用于列表查询，汇总查询使用不带分页的条件
		String orderLimit = " order by id desc limit " + (currentPage - 1) * pageSize + "," + pageSize;

		String queryOrderListSql = "select * from merchant_order_info where " + sqlCondition + orderLimit;
		Log.i("DBTool", "getOrderList sql:" + queryOrderListSql);
		Cursor orderListQuery = db.rawQuery(queryOrderListSql, args);
		List<MerchantOrderInfo> orderlist = new ArrayList<MerchantOrderInfo>();

		String withSum = json.getString("withSum");
		Map<String, BigDecimal> sumResultMap = new HashMap<String, BigDecimal>();
		String error = "";

		try {
			while (orderListQuery.moveToNext()) {
				orderlist.add(parseCursorToOrderInfo(orderListQuery, withDetail, db));
			}

			if (StringUtils.equals("1", withSum)) {
				// 总实收
				orderListQuery.close();
				// sqlCondition begins with "1=1", so it can follow the "and" here. Its
				// placeholders are the same as in the count query, which lets args be passed
				// unchanged.
				StringBuffer sumProfitAmountSql = new StringBuffer();
				sumProfitAmountSql.append("select ");
				sumProfitAmountSql.append(" sum(realAmount) sumProfitAmount ");
				sumProfitAmountSql.append(" from ");
				sumProfitAmountSql.append(" merchant_order_info ");
				sumProfitAmountSql.append("where status in (1,2,3) and realAmount > 0 and ");
				sumProfitAmountSql.append(sqlCondition);
				String sql = sumProfitAmountSql.toString();
				Log.i("DBTool", "sumProfitAmount sql:" + sql);
				orderListQuery = db.rawQuery(sql, args);
				double sumProfitAmount = 0D;
				if (orderListQuery.moveToNext()) {
					sumProfitAmount = orderListQuery.getDouble(orderListQuery.getColumnIndex("sumProfitAmount"));
				}
				orderListQuery.close();

				// 总退款
				StringBuffer sumRefundAmountSql = new StringBuffer();
				sumRefundAmountSql.append("select ");
				sumRefundAmountSql.append(" sum(realAmount) sumRefundAmount ");
				sumRefundAmountSql.append(" from ");
				sumRefundAmountSql.append(" merchant_order_info ");
				sumRefundAmountSql.append("where status = 1 and realAmount < 0 and ");
				sumRefundAmountSql.append(sqlCondition);
				String sql2 = sumRefundAmountSql.toString();
				Log.i("DBTool", "sumRefundAmount sql:" + sql2);
				orderListQuery = db.rawQuery(sql2, args);
				double sumRefundAmount = 0D;
				if (orderListQuery.moveToNext()) {
					sumRefundAmount = orderListQuery.getDouble(orderListQuery.getColumnIndex("sumRefundAmount"));
				}

				// 总交易通 = 实收-退款

				sumResultMap.put("sumProfitAmount",
						NumberUtils.toScaledBigDecimal(sumProfitAmount, 2, RoundingMode.HALF_UP));
				// Refund rows have negative realAmount, so negating gives a positive refund total.
				// sumRealAmount adds the unnegated sum. For example, 100.00 collected and -30.00
				// refunded gives sumRefundAmount 30.00 and sumRealAmount 70.00.
				sumResultMap.put("sumRefundAmount",
						NumberUtils.toScaledBigDecimal(sumRefundAmount, 2, RoundingMode.HALF_UP).negate());
				sumResultMap.put("sumRealAmount", NumberUtils
						.toScaledBigDecimal(sumProfitAmount + sumRefundAmount, 2, RoundingMode.HALF_UP));
			}
		} catch (Exception e) {
			error = e.getMessage();
			Log.e("DBTool", "getOrderList error:" + error);
		} finally {
			orderListQuery.close();
			DBHelper.closeDb(db);
		}

		// Only a non-empty exception message turns the reply into an error.
		if (StringUtils.isNotEmpty(error)) {
			return errorReturn(error);
		}

		JSONObject result = new JSONObject();
		result.put("totalPages", totalPages);
		result.put("pageSize", pageSize);
		result.put("currentPage", currentPage);
		result.put("data", orderlist);
		if (sumResultMap.size() > 0) {
			result.putAll(sumResultMap);
		}
		LogUtil.i("DBTool", "getOrderList result:" + JSON.toJSONString(result, SerializerFeature.WriteDateUseDateFormat));
		return okReturn(result);
	}

	/**
	 * 返回退款记录列表
	 */
	public String getRefundRecords(String payOrderId) {
		Log.i("DBTool", "getRefundRecords payOrderId:" + payOrderId);
		if (StringUtils.isEmpty(payOrderId)) {
			return errorReturn("请指定订单后操作");
		}
		SQLiteDatabase db = DBHelper.getDb();
		Cursor query = db.rawQuery("select * from tb_order_refund where orderId = ? order by refundId desc",
				new String[] { payOrderId });
		try {
			List<MerchantOrderInfo> refundRecords = new ArrayList<MerchantOrderInfo>();
			while (query.moveToNext()) {
				// Each refund is returned as an order row whose orderId equals the refund's
				// refundId. The newest refundId comes first.
				MerchantOrderInfo orderInfo = getOrderInfoByOrderId(query.getString(query.getColumnIndex("refundId")), db);
				refundRecords.add(orderInfo);
			}
			Log.i("DBTool", "getRefundRecords list:" + JSON.toJSONString(refundRecords, SerializerFeature.WriteDateUseDateFormat));
			return okReturn(refundRecords);
		} catch (Exception e) {
			e.printStackTrace();
			String errorMsg = e.getMessage();
			Log.e("DBTool", "getRefundRecords error:" + errorMsg);
			return errorReturn(errorMsg);
		} finally {
			DBHelper.closeDb(db);
		}
	}

	/**
	 * This opens and closes its own database. It returns null when no row matches or when reading
	 * fails.
	 */
	public MerchantOrderInfo getOrderInfoByOrderId(String orderId, String withDetail) {
		LogUtil.i("DBTool", "getOrderInfoByOrderId orderId:" + orderId + ",withDetail:" + withDetail);
		SQLiteDatabase db = DBHelper.getDb();
		MerchantOrderInfo orderInfo = null;
		try {
			Cursor query = db.rawQuery("select * from merchant_order_info where orderId = ?", new String[] { orderId });
			if (query.moveToNext()) {
				orderInfo = parseCursorToOrderInfo(query, withDetail, db);
			}
		} catch (Exception e) {
			String errorMsg = e.getMessage();
		} finally {
			DBHelper.closeDb(db);
		}

		return orderInfo;
	}

	/**
	 * This expects a row holding every merchant_order_info column, as from "select *". Null
	 * numeric columns read as 0. orderTime and createTime must parse as "yyyy-MM-dd HH:mm:ss";
	 * payTime, refundTime and updateTime may be empty. Amounts are rounded half-up to 2 decimals,
	 * so 3.456 becomes 3.46.
	 */
	private MerchantOrderInfo parseCursorToOrderInfo(Cursor query, String withDetail, SQLiteDatabase db) throws Exception {

		MerchantOrderInfo orderInfo = new MerchantOrderInfo();
		orderInfo.setId(query.getLong(query.getColumnIndex("id")));
		orderInfo.setMerchId(query.getInt(query.getColumnIndex("merchId")));
		orderInfo.setShopId(query.getInt(query.getColumnIndex("shopId")));
		orderInfo.setCashierId(query.getInt(query.getColumnIndex("cashierId")));
		orderInfo.setOrderSource(query.getInt(query.getColumnIndex("orderSource")));
		orderInfo.setOrderId(query.getString(query.getColumnIndex("orderId")));
		orderInfo.setPaymentId(query.getString(query.getColumnIndex("paymentId")));
		orderInfo.setRemoteOrderId(query.getString(query.getColumnIndex("remoteOrderId")));
		orderInfo.setUserOrderId(query.getString(query.getColumnIndex("userOrderId")));
		orderInfo.setBankOrderId(query.getString(query.getColumnIndex("bankOrderId")));
		orderInfo.setRawAmount(NumberUtils.toScaledBigDecimal(query.getDouble(query.getColumnIndex("rawAmount")), 2,
				RoundingMode.HALF_UP));
		orderInfo.setAmount(NumberUtils.toScaledBigDecimal(query.getDouble(query.getColumnIndex("amount")), 2, RoundingMode.HALF_UP));
		orderInfo.setRealAmount(
				NumberUtils.toScaledBigDecimal(query.getDouble(query.getColumnIndex("realAmount")), 2, RoundingMode.HALF_UP));
		orderInfo.setStatus(query.getInt(query.getColumnIndex("status")));
		orderInfo.setOrderTime(DateUtils.parseDate(query.getString(query.getColumnIndex("orderTime")), "yyyy-MM-dd HH:mm:ss"));
		// 付款完成时间可能会空
		String payTime = query.getString(query.getColumnIndex("payTime"));
		if (StringUtils.isNotEmpty(payTime)) {
			orderInfo.setPayTime(DateUtils.parseDate(payTime, "yyyy-MM-dd HH:mm:ss"));
		}
		orderInfo.setPayType(query.getString(query.getColumnIndex("payType")));
		orderInfo.setPayMethod(StringUtils.defaultString(query.getString(query.getColumnIndex("payMethod"))));

		orderInfo.setRefundAmount(
				NumberUtils.toScaledBigDecimal(query.getDouble(query.getColumnIndex("refundAmount")), 2, RoundingMode.HALF_UP));

		String refundTime = query.getString(query.getColumnIndex("refundTime"));
		if (StringUtils.isNotEmpty(refundTime)) {
			orderInfo.setRefundTime(DateUtils.parseDate(refundTime, "yyyy-MM-dd HH:mm:ss"));
		}
		orderInfo.setUserOpenId(query.getString(query.getColumnIndex("userOpenId")));
		orderInfo.setComment(query.getString(query.getColumnIndex("comment")));
		orderInfo.setDropType(query.getInt(query.getColumnIndex("dropType")));
		orderInfo.setDiscountRate(
				NumberUtils.toScaledBigDecimal(query.getDouble(query.getColumnIndex("discountRate")), 2, RoundingMode.HALF_UP));
		orderInfo.setCreateTime(DateUtils.parseDate(query.getString(query.getColumnIndex("createTime")), "yyyy-MM-dd HH:mm:ss"));
		String updateTime = query.getString(query.getColumnIndex("updateTime"));
		if (StringUtils.isNotEmpty(updateTime)) {
			orderInfo.setUpdateTime(DateUtils.parseDate(updateTime, "yyyy-MM-dd HH:mm:ss"));
		}
		orderInfo.setSalemanId(query.getInt(query.getColumnIndex("salemanId")));
		orderInfo.setCutAmount(
				NumberUtils.toScaledBigDecimal(query.getDouble(query.getColumnIndex("cutAmount")), 2, RoundingMode.HALF_UP));
		orderInfo.setMemberCouponId(query.getLong(query.getColumnIndex("memberCouponId")));
		orderInfo.setBusiType(query.getString(query.getColumnIndex("busiType")));
		orderInfo.setSyncStatus(query.getInt(query.getColumnIndex("syncStatus")));
		orderInfo.setRawOrderId(query.getString(query.getColumnIndex("rawOrderId")));
		orderInfo.setMemberId(query.getInt(query.getColumnIndex("memberId")));
		orderInfo.setMemberMobile(query.getString(query.getColumnIndex("memberMobile")));
		orderInfo.setRefundType(query.getInt(query.getColumnIndex("refundType")));
		orderInfo.setBalanceAmount(
				NumberUtils.toScaledBigDecimal(query.getDouble(query.getColumnIndex("balanceAmount")), 2, RoundingMode.HALF_UP));
		orderInfo.setCostTotalAmount(query.getDouble(query.getColumnIndex("costTotalAmount")));
		orderInfo.setProfitTotalAmount(query.getDouble(query.getColumnIndex("profitTotalAmount")));

		//是否获取明细
		if (StringUtils.equals("1", withDetail)) {
			// The left joins keep detail lines whose sku or commodity row is missing. The name is
			// aliased as commodName2 to keep it apart from the detail's own columns. The caller's
			// database is used and is not closed here.
			Cursor cursor = db.rawQuery(
					"select d.*,comd.commodName 'commodName2' from merchant_order_detail d left join commod_sku_info sku on d.skuId = sku.idDesc left join commod_info comd on sku.commodId = comd.id where orderId = ? ",
					new String[] { orderInfo.getOrderId() });
			List<MerchantOrderDetail> orderDetails = new ArrayList<MerchantOrderDetail>();
			while (cursor.moveToNext()) {
				MerchantOrderDetail orderDetail = parseCursorToDetailInfo(cursor);
				orderDetails.add(orderDetail);
			}

			cursor.close();
			orderInfo.setDetailList(orderDetails);
		}

		return orderInfo;
	}

	/**
	 * 获取订单详情
	 */
	public String getOrderDetailInfo(String orderId) {
		// 获取订单
		Log.i("DBTool", "getOrderDetailInfo orderId:" + orderId);
		// 判断订单是否存在
		MerchantOrderInfo orderInfo = getOrderInfoByOrderId(orderId);
		if (orderInfo == null) {
			return errorReturn("订单不存在");
		}

		List<MerchantOrderDetail> orderDetails = new ArrayList<MerchantOrderDetail>();

		SQLiteDatabase db = DBHelper.getDb();
		//# 查询订单明细
		try {
			// The inner joins drop detail lines whose sku or commodity row is missing.
			Cursor cursor = db.rawQuery(
					"select a.*,c.commodName,b.skuCode from merchant_order_detail a,commod_sku_info b,commod_info c where b.idDesc = a.skuId and c.id = b.commodId and a.orderId = ? ",
					new String[] { orderId });
			while (cursor.moveToNext()) {
				MerchantOrderDetail orderDetail = parseCursorToDetailInfo(cursor);
				orderDetails.add(orderDetail);
			}
			cursor.close();
			Log.i("DBTool", "getOrderDetailInfo list:" + JSON.toJSONString(orderDetails));

			return okReturn(orderDetails);
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			Log.e("DBTool", "getOrderDetailInfo error:" + errorMsg);
			return errorReturn(errorMsg);
		} finally {
			DBHelper.closeDb(db);
		}
	}

	/**
	 * 获取负单详情
	 */
	public String getNegativeOrderInfo(String orderId) {
		// 获取订单
		Log.i("DBTool", "getNegativeOrderInfo orderId:" + orderId);
		SQLiteDatabase db = DBHelper.getDb();
		// 判断订单是否存在
		MerchantOrderInfo orderInfo = null;
		try {
			orderInfo = getOrderInfoWithDetailByOrderId(orderId, db);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBHelper.closeDb(db);
		}
		if (orderInfo == null) {
			return errorReturn("订单不存在");
		}

		// A resultCode of 1 in the refund lookup reply is passed back as an error with its
		// errorMsg.
		JSONObject refundRes = JSON.parseObject(getRefundIdByOrderId(orderId));
		if (refundRes.getInteger("resultCode") == 1) {
			return errorReturn(refundRes.getString("errorMsg"));
		}

		//原订单
		orderInfo.setRawOrder(getOrderInfoByOrderId(orderInfo.getRawOrderId()));

		//退款单
		String refundId = refundRes.getString("data");
		try {
			//退款信息
			orderInfo.setRefundInfo(getRefundDetailInfo(refundId, db));
		} catch (Exception e) {
			String errorMsg = e.getMessage();
			Log.e("DBTool", "getOrderDetailInfo error:" + errorMsg);
			return errorReturn(errorMsg);
		} finally {
			DBHelper.closeDb(db);
		}

		return okReturn(orderInfo);
	}

	/**
	 * 根据skuId获取商品名称
	 */
	private String getCommodNameBySkuId(String skuId, SQLiteDatabase db) {
		// This returns an empty string when no commodity matches the sku. When several match, only
		// the first row is used.
		Cursor cursor = db.rawQuery(
				"select a.commodName from commod_info a,commod_sku_info b where b.commodId = a.id and b.idDesc = ? limit 1",
				new String[] { skuId });
		String commodName = "";
		if (cursor.moveToNext()) {
			commodName = cursor.getString(cursor.getColumnIndex("commodName"));
		}
		cursor.close();
		return commodName;
	}

	/**
	 * 获取订单详情
	 */
	public List<MerchantOrderDetail> getOrderDetails(String orderId) {
		// 获取订单
		Log.i("DBTool", "getOrderDetailInfo orderId:" + orderId);
		SQLiteDatabase db = DBHelper.getDb();

		//# 查询订单明细
		Cursor cursor = null;
		// This uses the same inner joins as getOrderDetailInfo and also reads the sku's unitId.
		cursor = db.rawQuery(
				"select a.*,c.commodName,b.skuCode,b.unitId from merchant_order_detail a,commod_sku_info b,commod_info c where b.idDesc = a.skuId and c.id = b.commodId and a.orderId = ? ",
				new String[] { orderId });

		List<MerchantOrderDetail> orderDetailList = new ArrayList<MerchantOrderDetail>();
		try {
			while (cursor.moveToNext()) {
				MerchantOrderDetail orderDetail = parseCursorToDetailInfo(cursor);
				orderDetailList.add(orderDetail);
			}
		} catch (Exception e) {
			// A read error is only logged. The lines parsed so far are returned, and the list is
			// never null.
			Log.e("DBTool", "getOrderDetails error:" + e.getMessage());
		} finally {
			cursor.close();
			DBHelper.closeDb(db);
		}

		return orderDetailList;
	}

}
