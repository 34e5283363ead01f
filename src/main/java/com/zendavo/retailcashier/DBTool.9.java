package com.zendavo.retailcashier;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zendavo.retailcashier.bean.Member;
import com.zendavo.retailcashier.bean.PrintDuiData;
import com.zendavo.retailcashier.util.DBHelper;
import com.zendavo.retailcashier.util.LogUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Each public method opens the database through DBHelper.getDb and closes it before returning.
 * Results are returned as strings built by okReturn or errorReturn.
 */
public class DBTool {

	// 获取交班数据
	public String getShiftTradeDataList(String queryJson) {
		Log.i("DBTool", "getShiftTradeDataList queryJson:" + queryJson);
		if (StringUtils.isEmpty(queryJson)) {
			return errorReturn("查询交班数据失败[001]");
		}
		JSONObject obj = JSON.parseObject(queryJson);
		Integer merchId = obj.getInteger("merchId");
		Integer shopId = obj.getInteger("shopId");
		if (merchId == null || shopId == null) {
			return errorReturn("查询交班数据失败[002]");
		}
		List<String> list = new ArrayList<>();
		String sql = " 1=1 ";
		sql += " and a.merchId = ? "; list.add(String.valueOf(merchId));
		sql += " and a.shopId = ? "; list.add(String.valueOf(shopId));
		String cashierId = obj.getString("cashierId");
		String createTimeBegin = obj.getString("beginTime");
		String createTimeEnd = obj.getString("endTime");
		String syncStatus = obj.getString("syncStatus");
		if (StringUtils.isNotEmpty(cashierId)) { sql += " and a.cashierId = ? "; list.add(cashierId); }
		// beginTime and endTime are whole days. The appended time turns day D into the bounds "D
		// 00:00:00" and "D 23:59:59", which are compared with createTime.
		if (StringUtils.isNotEmpty(createTimeBegin)) { sql += " and a.createTime >= ? "; list.add(createTimeBegin + " 00:00:00"); }
		if (StringUtils.isNotEmpty(createTimeEnd)) { sql += " and a.createTime < ? "; list.add(createTimeEnd + " 23:59:59"); }
		if (StringUtils.isNotEmpty(syncStatus)) { sql += " and a.syncStatus = ? "; list.add(syncStatus); }
		
		// NumberUtils.toInt yields 0 for null or non-numeric text, so a missing value falls back
		// to page 1 and size 25. Sizes above 2500 are capped.
		int currentPage = NumberUtils.toInt(obj.getString("currentPage"));
		if (currentPage <= 0) {
			currentPage = 1;
		}
		int pageSize = NumberUtils.toInt(obj.getString("pageSize"));
		if (pageSize <= 0) {
			pageSize = 25;
		} else if (pageSize > 2500) {
			pageSize = 2500;
		}
		
		// The count query and the page query share the same where clause, so both use this array.
		// Values must be added to the list in the same order as their ? placeholders.
		String[] args = (String[]) list.toArray(new String[0]);
		Log.i("DBTool", "getShiftTradeDataList args:" + StringUtils.join(args, ","));
		
		String countSQL = "select count(*) totoalCount from cashier_shift_info a where " + sql;
		SQLiteDatabase db = DBHelper.getDb();
		Cursor cursor = db.rawQuery(countSQL, args);
		if (!cursor.moveToNext()) {
			cursor.close();
			DBHelper.closeDb(db);
			JSONObject result = new JSONObject();
			result.put("totalPages", 1);
			result.put("pageSize", pageSize);
			result.put("currentPage", currentPage);
			result.put("data", Collections.emptyList());
			return okReturn(result);
		}
		
		// The alias must match the "totoalCount" name used in the count query above.
		int totalCount = cursor.getInt(cursor.getColumnIndex("totoalCount"));
		// Ceiling division, for example 51 rows with pageSize 25 gives 2 + 1 = 3 pages. With 0
		// rows totalPages is 0, not 1.
		int totalPages = totalCount/pageSize;
		if (totalCount%pageSize > 0) {
			totalPages += 1;
		}
		cursor.close();
		
		// The offset is (currentPage - 1) * pageSize, so page 3 with size 25 gives "limit 50,25".
		// A page past totalPages returns empty data.
		String limitSQL = " order by id desc limit " + ((currentPage - 1) * pageSize) + "," + pageSize;
		// Left joins keep shift rows whose shop or cashier row is missing; shopName or cashierName
		// is then null.
		String querySQL = "select a.*,b.shopName,c.cashierName from cashier_shift_info a left join merchant_shop_info b on b.id = a.shopId left join merchant_cashier_info c on c.id = a.cashierId where " + sql + limitSQL;
		Log.i("DBTool", "getShiftTradeDataList sql:" + querySQL);
		cursor = db.rawQuery(querySQL, args);
		
		List<PrintDuiData> result = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				// Unlike getMembers, a parse failure here turns the whole call into an error
				// result.
				PrintDuiData printDuiData = parseCursorToPrintDuiData(cursor);
				result.add(printDuiData);
			}
			JSONObject res = new JSONObject();
            res.put("totalPages", totalPages);
            res.put("pageSize", pageSize);
            res.put("currentPage", currentPage);
            res.put("data", result);
            LogUtil.i("DBTool", "getShiftTradeDataList result:" + JSON.toJSONString(res, SerializerFeature.WriteDateUseDateFormat));
			return okReturn(res);
		} catch (Exception e) {
			String errMsg = e.getMessage();
			Log.e("DBTool", "getShiftTradeDataList error:" + errMsg);
			return errorReturn(errMsg);
		} finally {
			cursor.close();
			DBHelper.closeDb(db);
		}
	}

	// 批量更新交班数据同步状态
    public String batchUpdateShiftTradeDataSyncStatus(String idListJson) {
        Log.i("DBTool", "batchUpdateShiftTradeDataSyncStatus idListJson:" + idListJson);
		if (StringUtils.isEmpty(idListJson)) {
			return errorReturn("更新交班数据同步状态失败[001]");
		}
		List<String> idList = JSON.parseArray(idListJson, String.class);
		if (CollectionUtil.isEmpty(idList)) {
			return errorReturn("更新交班数据同步状态失败[002]");
		}
		// ids are written into the statement as escaped SQL literals
		List<String> quotedIds = new ArrayList<>();
		for (String id : idList) {
			// Null entries are dropped before the ids are joined into the IN list.
			if (id != null) {
				quotedIds.add(DatabaseUtils.sqlEscapeString(id));
			}
		}
		String idStr = StringUtils.join(quotedIds, ",");
		SQLiteDatabase db = DBHelper.getDb();
		try {
			ContentValues values = new ContentValues();
			values.put("syncStatus", 1);
			int count = db.update("cashier_shift_info", values, "id in (" + idStr + ")", new String[0]);
            Log.i("DBTool", "batchUpdateShiftTradeDataSyncStatus count:" + count);
			// Zero rows updated is an error, so ids that match nothing report [003]. If only some
			// ids match, the call still succeeds.
			if (count <= 0) {
				throw new Exception("更新交班数据同步状态失败[003]");
			}
			return okReturn("");
		} catch (Exception e) {
			String errMsg = e.getMessage();
            Log.e("DBTool", "batchUpdateShiftTradeDataSyncStatus error:" + errMsg);
			return errorReturn(errMsg);
		} finally {
			DBHelper.closeDb(db);;
		}
	}

	// 获取收银员列表
	public String getCashierList(String queryJson) {
        Log.i("DBTool", "getCashierList queryJson:" + queryJson);
		if (StringUtils.isEmpty(queryJson)) {
			return errorReturn("查询收银员数据失败[001]");
		}
		JSONObject obj = JSON.parseObject(queryJson);
		Integer merchId = obj.getInteger("merchId");
		Integer shopId = obj.getInteger("shopId");
		if (merchId == null || shopId == null) {
			return errorReturn("查询收银员数据失败[002]");
		}
		SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = db.rawQuery("select * from merchant_cashier_info where merchId = ? and shopId = ? order by id desc", new String[] { String.valueOf(merchId), String.valueOf(shopId) });
        List<Object> result = new ArrayList<>();
        while (cursor.moveToNext()) {
        	result.add(genCashierFromDB(cursor));
        }
        cursor.close();
        DBHelper.closeDb(db);
        return okReturn(result);
	}
	
	// 根据id获取交班纸数据
	public PrintDuiData getPrintDuiDataById(String id) {
		Log.i("DBTool", "getPrintDuiDataById id:" + id);
		String querySQL = "select * from cashier_shift_info where id = ?";
		SQLiteDatabase db = DBHelper.getDb();
		try {
			Cursor cursor = db.rawQuery(querySQL, new String[] { id });
			PrintDuiData result = null;
			if (cursor.moveToNext()) {
				result = parseCursorToPrintDuiData(cursor);
			}
			cursor.close();
			return result;
		} catch (Exception e) {
			Log.e("DBTool", "getPrintDuiDataById error:" + e.getMessage());
		} finally {
			DBHelper.closeDb(db);
		}
		return null;
	}
	
	// 同步会员信息
	@SuppressWarnings("unchecked")
	public String downloadMembers(String membersJson) {
		Log.i("DBTool", "downloadMembers membersJson:" + membersJson);
		if (StringUtils.isEmpty(membersJson)) {
			return errorReturn("同步会员信息失败[001]");
		}
		JSONObject obj = JSON.parseObject(membersJson);
		if (obj == null) {
			return errorReturn("同步会员信息失败[002]");
		}
		String merchId = obj.getString("merchId");
		String shopId = obj.getString("shopId");
		if (StringUtils.isEmpty(merchId) || StringUtils.isEmpty(shopId)) {
			return errorReturn("同步会员信息失败[003]");
		}
		JSONArray membersArr = obj.getJSONArray("members");
		List<Member> members = new ArrayList<>();
		for (int i = 0; i < membersArr.size(); i++) {
			Member entry = (Member)membersArr.getObject(i, Member.class);
			members.add(entry);
		}
		// 会员表
		try {
			if (members.size() == 0) {
				// 更新同步时间
				int count = updateDataSyncTimeDb(merchId, shopId, "member_info");
				// A return of 0 from updateDataSyncTimeDb counts as success; any other value is
				// reported as error [005].
				if (count == 0) {
					return okReturn("");
				} else {
					return errorReturn("同步会员信息失败[005]");
				}
			}
			// All members are written in one transaction inside updateMembers, so one failing row
			// rolls back the whole batch and the sync time is not updated.
			updateMembers(members);
			// 更新同步时间
			int count = updateDataSyncTimeDb(merchId, shopId, "member_info");
			// Same rule as the empty-list branch: 0 is success, anything else becomes error [006].
			if (count == 0) {
				return okReturn("");
			} else {
				return errorReturn("同步会员信息失败[006]");
			}
		} catch (Exception e) {
			String errmsg = e.getMessage();
			Log.e("DBTool", "downloadMembers error:" + errmsg);
			return errorReturn(errmsg);
		}
	}

	/**
	 * Opens and closes its own database. A null or empty list does nothing and does not open it.
	 */
	public void updateMembers(List<Member> members) throws Exception {
		if (members == null || members.size() == 0) {
			return;
		}
		SQLiteDatabase db = DBHelper.getDb();
		db.beginTransaction(); // 开始事务
		try {
			for (Member spu : members) {
				updateMemberInfo(spu, db);
			}
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		} catch (Exception e) {
			String errMsg = e.getMessage();
			// Only the message is carried over. The transaction is still ended in finally, and it
			// rolls back because setTransactionSuccessful was not reached.
			throw new Exception(errMsg);
		} finally {
			db.endTransaction(); // 处理完成
			DBHelper.closeDb(db);
		}
	}
	
	// 添加会员
	public String addMember(String memberJson) {
		Log.i("DBTool", "addMember memberJson:" + memberJson);
		if (StringUtils.isEmpty(memberJson)) {
			return errorReturn("添加会员信息失败[001]");
		}
		Member member = JSON.parseObject(memberJson, Member.class);
		if (member == null) {
			return errorReturn("添加会员信息失败[002]");
		}
		SQLiteDatabase db = DBHelper.getDb();
		try {
			updateMemberInfo(member, db);
			return okReturn("");
		} catch (Exception e) {
			String errMsg = e.getMessage();
			Log.e("DBTool", "addMember error:" + errMsg);
			return errorReturn("添加会员信息失败[" + errMsg + "]");
		} finally {
			DBHelper.closeDb(db);;
		}
	}
	
	// 更新单个会员
	public String updateSingleMember(String memberJson) {
		Log.i("DBTool", "updateSingleMember memberJson:" + memberJson);
		if (StringUtils.isEmpty(memberJson)) {
			return errorReturn("更新会员信息失败[001]");
		}
		Member member = JSON.parseObject(memberJson, Member.class);
		if (member == null) {
			return errorReturn("更新会员信息失败[002]");
		}
		SQLiteDatabase db = DBHelper.getDb();
		try {
			updateMemberInfo(member, db);
			return okReturn("");
		} catch (Exception e) {
			String errMsg = e.getMessage();
			Log.e("DBTool", "updateSingleMember error:" + errMsg);
			return errorReturn("更新会员信息失败[" + errMsg + "]");
		} finally {
			DBHelper.closeDb(db);;
		}
	}
	
	// 新增或更新单个会员
	public void updateMemberInfo(Member member, SQLiteDatabase db) throws Exception {
		Integer id = member.getId();
		if (id == null) {
			throw new Exception("会员信息错误[001]");
		}
		Cursor cursor = db.rawQuery("select * from tb_member where id = ? limit 1", new String[] { String.valueOf(id) });
		ContentValues values = new ContentValues();
		values.put("id", id);
		
		String memberNo = member.getMemberNo();
		if (StringUtils.isNotEmpty(memberNo)) { values.put("memberNo", memberNo); }
		String memberName = member.getMemberName();
		if (StringUtils.isNotEmpty(memberName)) { values.put("memberName", memberName); }
		String mobile = member.getMobile();
		if (StringUtils.isNotEmpty(mobile)) { values.put("mobile", mobile); }
		String birthday = member.getBirthday();
		if (StringUtils.isNotEmpty(birthday)) { values.put("birthday", birthday); }
		String createTime = member.getCreateTime();
		if (StringUtils.isNotEmpty(createTime)) { values.put("createTime", createTime); }
		String updateTime = member.getUpdateTime();
		if (StringUtils.isNotEmpty(updateTime)) { values.put("updateTime", updateTime); }
		Integer status = member.getStatus();
		if (status != null) { values.put("status", status); }
		Integer merchId = member.getMerchId();
		if (merchId != null) {values.put("merchId", merchId); }
		Integer shopId = member.getShopId();
		if (shopId != null) {values.put("shopId", shopId); }
		Double payBalance = member.getPayBalance();
		if (payBalance != null) { values.put("payBalance", payBalance); }
		Double creditBalance = member.getCreditBalance();
		if (creditBalance != null) { values.put("creditBalance", creditBalance); }
		Integer couponCount = member.getCouponCount();
		if (couponCount != null) { values.put("couponCount", couponCount); }
		Integer removed = member.getRemoved();
		// When the incoming member has no removed flag this writes 0, so an update without that
		// field marks a stored member as not removed again.
		if (removed != null) { values.put("removed", removed); } else { values.put("removed", 0); }

		if (!cursor.moveToNext()) {
			db.insert("tb_member", null, values);
		} else {
			db.update("tb_member", values, "id = ?", new String[] { String.valueOf(id) });
		}
		
		cursor.close();
	}

	// 分页查询会员
	public String getMembers(String query) {
		Log.i("DBTool", "getMembers query:" + query);
		if (StringUtils.isEmpty(query)) {
			return errorReturn("缺少查询条件");
		}
		try {
			JSONObject obj = JSON.parseObject(query);
			String merchId = obj.getString("merchId");
			String shopId = obj.getString("shopId");
			if (StringUtils.isEmpty(merchId) || StringUtils.isEmpty(shopId)) {
				return errorReturn("查询会员数据失败[001]");
			}
			List<String> list = new ArrayList<>();
			String sql = " removed = 0 and merchId = ? and shopId = ? ";
			list.add(merchId);
			list.add(shopId);
			String mobile = obj.getString("mobile");
			// Rebuilds the full clause with a substring match on mobile. The extra argument comes
			// after merchId and shopId, matching the placeholder order.
			if (StringUtils.isNotEmpty(mobile)) { sql = " removed = 0 and merchId = ? and shopId = ? " + " and mobile like ? "; list.add("%" + mobile + "%"); }
			
			int currentPage = NumberUtils.toInt(obj.getString("currentPage"));
			if (currentPage <= 0) {
				currentPage = 1;
			}
			int pageSize = NumberUtils.toInt(obj.getString("pageSize"));
			if (pageSize <= 0) {
				pageSize = 25;
			} else if (pageSize > 2500) {
				pageSize = 2500;
			}
			
			String[] args = (String[]) list.toArray(new String[0]);
			Log.i("DBTool", "getMembers args:" + StringUtils.join(args, ","));
			
			String countSQL = "select count(*) totoalCount from tb_member where " + sql;
			SQLiteDatabase db = DBHelper.getDb();
			Cursor cursor = db.rawQuery(countSQL, args);
			if (!cursor.moveToNext()) {
				cursor.close();
				DBHelper.closeDb(db);
				JSONObject result = new JSONObject();
				result.put("totalPages", 1);
				result.put("pageSize", pageSize);
				result.put("currentPage", currentPage);
				result.put("data", Collections.emptyList());
				return okReturn(result);
			}
			
			int totalCount = cursor.getInt(cursor.getColumnIndex("totoalCount"));
			// Ceiling division as in getShiftTradeDataList: 51 rows with pageSize 25 gives 3
			// pages, and 0 rows gives 0 pages.
			int totalPages = totalCount/pageSize;
			if (totalCount%pageSize > 0) {
				totalPages += 1;
			}
			cursor.close();
			
			String limitSQL = " order by id desc limit " + ((currentPage - 1) * pageSize) + "," + pageSize;
			String querySQL = "select * from tb_member where " + sql + limitSQL;
			Log.i("DBTool", "getMembers sql:" + querySQL);
			cursor = db.rawQuery(querySQL, args);
			
			List<Member> result = new ArrayList<>();
			try {
				while (cursor.moveToNext()) {
					Member member = parseCursorToMember(cursor);
					result.add(member);
				}
			} catch (Exception e) {
				Log.e("DBTool", "getMembers error:" + e.getMessage());
			} finally {
				cursor.close();
				DBHelper.closeDb(db);
			}
			
			JSONObject res = new JSONObject();
            res.put("totalPages", totalPages);
            res.put("pageSize", pageSize);
            res.put("currentPage", currentPage);
            res.put("data", result);
            LogUtil.i("DBTool", "getMembers result:" + JSON.toJSONString(res, SerializerFeature.WriteDateUseDateFormat));
			return okReturn(res);
		} catch (Exception e) {
			return errorReturn(e.getMessage());
		}
	}

}
