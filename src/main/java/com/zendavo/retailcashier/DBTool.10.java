package com.zendavo.retailcashier;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zendavo.retailcashier.bean.CommodInfo;
import com.zendavo.retailcashier.bean.CommodUnit;
import com.zendavo.retailcashier.bean.Member;
import com.zendavo.retailcashier.bean.SkuInfo;
import com.zendavo.retailcashier.service.CommodUnitService;
import com.zendavo.retailcashier.util.DBHelper;
import com.zendavo.retailcashier.util.LogUtil;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Public query methods open their own database through DBHelper and close it before returning.
 * Helpers that take a SQLiteDatabase leave closing to the caller.
 */
@SuppressWarnings("all")
public class DBTool {
    /**
     * Looks up one non-removed member of the given merchant and shop by exact mobile number.
     * Missing ids or mobile are rejected before the database is opened.
     */
    public String getMemberByMobile(String queryDataString) {
        Log.i("DBTool", "getMemberByMobile query:" + queryDataString);
        if (StringUtils.isEmpty(queryDataString))
            return errorReturn("查询会员信息失败[001]");
        JSONObject queryData = JSON.parseObject(queryDataString);
        String merchId = queryData.getString("merchId");
        String shopId = queryData.getString("shopId");
        if (StringUtils.isEmpty(merchId) || StringUtils.isEmpty(shopId))
            return errorReturn("查询会员信息失败[002]");
        String mobile = queryData.getString("mobile");
        if (StringUtils.isEmpty(mobile))
            return errorReturn("请输入会员手机号");
        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = null;
        try {
            String sql = "select * from tb_member where removed = 0 and merchId = ? and shopId = ? and mobile = ?";
            cursor = db.rawQuery(sql, new String[]{merchId, shopId, mobile});
            Member member = null;
            // Only the first matching row is used if a mobile number appears more than once.
            if (cursor.moveToNext()) {
                member = parseCursorToMember(cursor);
                Log.i("DBTool", "getMemberByMobile member:" + JSON.toJSONString(member, SerializerFeature.WriteDateUseDateFormat));
            } else {
                return errorReturn("会员不存在");
            }

            return okReturn(member);
        } catch (Exception e) {
            String reason = e.getMessage();
            Log.e("DBTool", "" + reason);
            return errorReturn(reason);
        } finally {
            // This runs on every exit from the try, including the early "member not found" return,
            // so the cursor and database are always released.
            if (cursor != null)
                cursor.close();
            DBHelper.closeDb(db);
        }
    }

    /**
     * Every column named here must be present in the select, or getColumnIndex returns -1 and the
     * read fails.
     */
    private Member parseCursorToMember(Cursor cursor) {
        Member member = new Member();
        member.setId(cursor.getInt(cursor.getColumnIndex("id")));
        member.setMemberNo(cursor.getString(cursor.getColumnIndex("memberNo")));
        member.setMemberName(cursor.getString(cursor.getColumnIndex("memberName")));
        member.setMobile(cursor.getString(cursor.getColumnIndex("mobile")));
        member.setBirthday(cursor.getString(cursor.getColumnIndex("birthday")));
        member.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
        member.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        member.setMerchId(cursor.getInt(cursor.getColumnIndex("merchId")));
        member.setShopId(cursor.getInt(cursor.getColumnIndex("shopId")));
        member.setPayBalance(cursor.getDouble(cursor.getColumnIndex("payBalance")));
        member.setCreditBalance(cursor.getDouble(cursor.getColumnIndex("creditBalance")));
        member.setCouponCount(cursor.getInt(cursor.getColumnIndex("couponCount")));
        member.setRemoved(cursor.getInt(cursor.getColumnIndex("removed")));
        return member;
    }

    /**
     * Expects {"merchId","shopId","units":[...]}. Each element is mapped to CommodUnit by field
     * name.
     */
    public String downloadUnits(String unitsStr) {
        Log.i("DBTool", "downloadUnits unitsJson:" + unitsStr);
        if (StringUtils.isEmpty(unitsStr))
            return errorReturn("同步单位信息失败[001]");
        JSONObject unitsJson = JSON.parseObject(unitsStr);
        if(unitsJson == null)
            return errorReturn("同步单位信息失败[002]");

        String merchId = unitsJson.getString("merchId");
        String shopId = unitsJson.getString("shopId");
        if(StringUtils.isEmpty(merchId) || StringUtils.isEmpty(shopId))
            return errorReturn("同步单位信息失败[003]");
        JSONArray jsonArray = unitsJson.getJSONArray("units");
        List<CommodUnit> units = new ArrayList<>();
        for(int i = 0; i < jsonArray.size(); i++) {
            CommodUnit unit = jsonArray.getObject(i, CommodUnit.class);
            units.add(unit);
        }

        try {
            // An empty unit list still records the sync time, so an empty download counts as a
            // completed sync.
            if(units.size() == 0) {
                int rtn = updateDataSyncTimeDb(merchId, shopId, "commod_unit");
                // updateDataSyncTimeDb returns 0 on success; any other value is reported as a sync
                // failure.
                if (rtn == 0) {
                    return okReturn("");
                } else {
                    return errorReturn("同步单位信息失败[004]");
                }
            }
            // Units are saved before the sync time is recorded. If saving throws, the catch
            // returns the error and no sync time is written.
            commodUnitService.updateUnits(units);
            int rtn = updateDataSyncTimeDb(merchId, shopId, "commod_unit");
            if(rtn == 0) {
                return okReturn("");
            } else {
                return errorReturn("同步单位信息失败[005]");
            }
        } catch(Exception e) {
            String reason = e.getMessage();
            Log.e("DBTool", "downloadUnits error:" + reason);
            return errorReturn(reason);
        }
    }

    public String getCommodInfoBySkuCode(String queryJson) {
        Log.i("DBTool", "getCommodInfoBySkuCode queryJson:" + queryJson);
        JSONObject queryData = JSON.parseObject(queryJson);
        String sqlAll = "";
        List<String> args = new ArrayList<>();
        // This "1" fills the first placeholder, "b.removed != ?", so removed products are
        // excluded. The args list must stay in placeholder order: this value, then merchId, shopId
        // and skuCode.
        args.add("1");
        String merchId = queryData.getString("merchId");
        if (StringUtils.isEmpty(merchId))
            return errorReturn("查询销售商品信息失败[001]");
        args.add(merchId);

        String shopId = queryData.getString("shopId");
        if (StringUtils.isEmpty(shopId))
            return errorReturn("查询销售商品信息失败[002]");
        sqlAll = " b.removed != ?  and a.merchId = ? ";
        sqlAll += " and a.shopId = ? ";
        args.add(shopId);
        String skuCode = queryData.getString("skuCode");
        if (StringUtils.isEmpty(skuCode))
            return errorReturn("查询销售商品信息失败[003]");
        sqlAll += " and a.skuCode = ? ";
        args.add(skuCode);
        String[] argsArray = args.toArray(new String[]{});
        Log.i("DBTool", "getCommodInfoBySkuCode args:" + StringUtils.join(argsArray, ","));
        SQLiteDatabase db = DBHelper.getDb();
        // 处理商品信息
		StringBuffer sql = new StringBuffer();
		sql.append("select ");
		sql.append(" a.idDesc,a.costPrice,a.price,a.skuCode,");
		sql.append(" b.id,b.categoryId,b.commodName,b.feeMode,c.unitName ");
		// The thumbnail column, its join and its read below are all gated on the same "1" check
		// and must stay in step. If the column is missing, getColumnIndex("thumbnail") returns -1
		// and the read fails.
		if(StringUtils.equals(AndroidTool.showThumbConfig, "1")) {
			sql.append(",d.thumbnail ");
		}
		sql.append(" from ");
		sql.append(" commod_sku_info a inner join commod_info b on b.id = a.commodId ");
		sql.append(" left join tb_unit c on a.unitId = c.id ");
		if(StringUtils.equals(AndroidTool.showThumbConfig, "1")) {
			sql.append(" left join commod_thumbnail d on d.commodId = b.id ");
		}
		sql.append(" where ");
		// With limit 1 the loop below runs at most once, so commodInfo holds the first matching
		// SKU only.
		sql.append(sqlAll + " limit 1 ");
		Log.i("DBTool", "getCommodInfoBySkuCode sql:" + sql);
        Cursor cursor = db.rawQuery(sql.toString(), argsArray);
        CommodInfo commodInfo = new CommodInfo();
		SkuInfo skuInfo = null;
		while(cursor.moveToNext()) {
			commodInfo.setId(cursor.getInt(cursor.getColumnIndex("id")));
			commodInfo.setCommodName(cursor.getString(cursor.getColumnIndex("commodName")));
			commodInfo.setCategoryId(cursor.getInt(cursor.getColumnIndex("categoryId")));
			// 缩略图
			if(StringUtils.equals(AndroidTool.showThumbConfig, "1")) {
				commodInfo.setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
			}
			commodInfo.setFeeMode(cursor.getInt(cursor.getColumnIndex("feeMode")));
			
			skuInfo = new SkuInfo();
			skuInfo.setIdDesc(cursor.getString(cursor.getColumnIndex("idDesc")));
			skuInfo.setPrice(cursor.getDouble(cursor.getColumnIndex("price")));
			skuInfo.setCostPrice(cursor.getDouble(cursor.getColumnIndex("costPrice")));
			skuInfo.setSkuCode(cursor.getString(cursor.getColumnIndex("skuCode")));
            skuInfo.setUnitDesc(cursor.getString(cursor.getColumnIndex("unitName")));
			commodInfo.setSkuInfo(skuInfo);
		}
		cursor.close();
		// No SKU has this code, so it is retried as a secondary code. That lookup returns null
		// when nothing matches, and okReturn then receives null.
		if(skuInfo == null) {
			commodInfo = getCommodDbInfoBySubCode(skuCode, merchId, shopId, db);
		}
        // The database is closed only after the fallback lookup, because that lookup reuses this
        // connection.
        DBHelper.closeDb(db);
        String rtn = okReturn(commodInfo);
        LogUtil.i("DBTool", "getCommodInfoBySkuCode result:" + rtn);
        return rtn;
    }

	/**
	 * Maps a secondary barcode to its SKU. The stored skuId is then matched against
	 * commod_sku_info.idDesc. Uses the caller's open database and leaves it open.
	 */
	private CommodInfo getCommodDbInfoBySubCode(String skuCode, String merchId, String shopId, SQLiteDatabase db) {
    	if(StringUtils.isEmpty(skuCode))
			return null;
    	String sql = "select * from commod_sku_sub_code where merchId = ? and shopId = ? and skuCode = ? limit 1";
		Cursor cursor = db.rawQuery(sql, new String[]{merchId, shopId, skuCode});
		CommodInfo commodInfo = null;
		if(cursor.moveToNext()) {
			String skuId = cursor.getString(cursor.getColumnIndex("skuId"));
			commodInfo = getCommodDbInfoBySkuId(skuId, db);
		}
		cursor.close();
		return commodInfo;
	}

	/**
	 * Returns one CommodInfo per SKU row, so a product with several SKUs appears once per SKU.
	 * Empty keywords give null rather than an empty list. The caller owns the database.
	 */
	public List<CommodInfo> getCommodDbInfoByNameLike(String keywords, String merchId, String shopId, SQLiteDatabase db, boolean isRepair) {
		if(StringUtils.isEmpty(keywords))
			return null;
		// Wrapping in % makes this a substring match. For example, "tea" matches "green tea 500g".
		keywords = "%" + keywords + "%";
		List<CommodInfo> commodInfos = new ArrayList<>();
		StringBuffer sql = new StringBuffer();
		sql.append("select ");
		// SKU columns are aliased because a.* already has id, merchId, shopId, state and the time
		// columns. The unaliased names read below therefore come from commod_info.
		sql.append(" a.*,b.idDesc,b.merchId skuMerchId,b.shopId skuShopId,b.commodId skuCommodId,b.price,b.supply,b.state skuState, ");
		sql.append(" b.createTime skuCreateTime,b.updateTime skuUpdateTime,b.costPrice,b.skuCode,b.profitRate,c.unitName ");
		if(StringUtils.equals(AndroidTool.showThumbConfig, "1")) {
			sql.append(" ,d.thumbnail thumbnailContent ");
		}
		sql.append(" from ");
		sql.append(" commod_info a inner join commod_sku_info b on b.commodId = a.id ");
		sql.append(" left join tb_unit c on b.unitId = c.id ");
		if(StringUtils.equals(AndroidTool.showThumbConfig, "1")) {
			sql.append(" left join commod_thumbnail d on d.commodId = a.id ");
		}
		sql.append(" where a.merchId = ? and a.shopId = ? and a.commodName like ? and a.removed != 1 ");
		if(isRepair) {
			// Repair searches keep only products with feeMode 2.
			sql.append(" and a.feeMode=2 ");
		}
		Log.i("DBTool", "getCommodDbInfoByNameLike sql:" + sql);
		Cursor cursor = db.rawQuery(sql.toString(), new String[]{merchId,shopId,keywords});
		CommodInfo commodInfo = null;
		SkuInfo skuInfo = null;
		while(cursor.moveToNext()) {
			commodInfo = new CommodInfo();
			commodInfo.setId(cursor.getInt(cursor.getColumnIndex("id")));
			commodInfo.setMerchId(cursor.getInt(cursor.getColumnIndex("merchId")));
			commodInfo.setShopId(cursor.getInt(cursor.getColumnIndex("shopId")));
			commodInfo.setCommodName(cursor.getString(cursor.getColumnIndex("commodName")));
			commodInfo.setCategoryId(cursor.getInt(cursor.getColumnIndex("categoryId")));
			commodInfo.setCommodDesc(cursor.getString(cursor.getColumnIndex("commodDesc")));
			if(StringUtils.equals(AndroidTool.showThumbConfig, "1")) {
				commodInfo.setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnailContent")));
			}
			commodInfo.setState(cursor.getInt(cursor.getColumnIndex("state")));
			commodInfo.setFeeMode(cursor.getInt(cursor.getColumnIndex("feeMode")));
			commodInfo.setRemoved(cursor.getInt(cursor.getColumnIndex("removed")));
			commodInfo.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
			commodInfo.setUpdateTime(cursor.getString(cursor.getColumnIndex("updateTime")));
			commodInfo.setAllowTalkPrice(cursor.getInt(cursor.getColumnIndex("allowTalkPrice")));
			
			skuInfo = new SkuInfo();
			skuInfo.setIdDesc(cursor.getString(cursor.getColumnIndex("idDesc")));
			skuInfo.setMerchId(cursor.getInt(cursor.getColumnIndex("skuMerchId")));
			skuInfo.setShopId(cursor.getInt(cursor.getColumnIndex("skuShopId")));
			skuInfo.setCommodId(cursor.getInt(cursor.getColumnIndex("skuCommodId")));
			skuInfo.setSupply(cursor.getDouble(cursor.getColumnIndex("supply")));
			skuInfo.setState(cursor.getInt(cursor.getColumnIndex("skuState")));
			skuInfo.setPrice(cursor.getDouble(cursor.getColumnIndex("price")));
			skuInfo.setCostPrice(cursor.getDouble(cursor.getColumnIndex("costPrice")));
			skuInfo.setCreateTime(cursor.getString(cursor.getColumnIndex("skuCreateTime")));
			skuInfo.setUpdateTime(cursor.getString(cursor.getColumnIndex("skuUpdateTime")));
			skuInfo.setSkuCode(cursor.getString(cursor.getColumnIndex("skuCode")));
			skuInfo.setProfitRate(cursor.getDouble(cursor.getColumnIndex("profitRate")));
            skuInfo.setUnitDesc(cursor.getString(cursor.getColumnIndex("unitName")));

			commodInfo.setSkuInfo(skuInfo);
			
			commodInfos.add(commodInfo);
		}
		return commodInfos;
	}

	/**
	 * Always returns a non-null CommodInfo. When no SKU matches, it has no SkuInfo and its fields
	 * keep their defaults. This query also reads memberPrice, which the barcode query does not.
	 */
	private CommodInfo getCommodDbInfoBySkuId(String skuId, SQLiteDatabase db) {
		CommodInfo commodInfo = new CommodInfo();
		StringBuffer sql = new StringBuffer();
		sql.append("select ");
		sql.append(" a.idDesc,a.costPrice,a.memberPrice,a.price,a.skuCode,");
		sql.append(" b.id,b.categoryId,b.commodName,b.feeMode,c.unitName ");
		if(StringUtils.equals(AndroidTool.showThumbConfig, "1")) {
			sql.append(",d.thumbnail ");
		}
		sql.append(" from ");
		sql.append(" commod_sku_info a inner join commod_info b on b.id = a.commodId ");
		sql.append(" left join tb_unit c on a.unitId = c.id ");
		if(StringUtils.equals(AndroidTool.showThumbConfig, "1")) {
			sql.append(" left join commod_thumbnail d on d.commodId = b.id ");
		}
		sql.append(" where a.idDesc = ? ");
		sql.append(" limit 1 ");
		Log.i("DBTool", "getCommodDbInfoBySkuId sql:" + sql);
		// a null skuId is bound as empty text so no row matches
		Cursor cursor = db.rawQuery(sql.toString(), new String[]{StringUtils.defaultString(skuId)});
		SkuInfo skuInfo = null;
		while(cursor.moveToNext()) {
			commodInfo.setId(cursor.getInt(cursor.getColumnIndex("id")));
			commodInfo.setCommodName(cursor.getString(cursor.getColumnIndex("commodName")));
			commodInfo.setCategoryId(cursor.getInt(cursor.getColumnIndex("categoryId")));
			// 缩略图
			if(StringUtils.equals(AndroidTool.showThumbConfig, "1")) {
				commodInfo.setThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail")));
			}
			commodInfo.setFeeMode(cursor.getInt(cursor.getColumnIndex("feeMode")));
			
			skuInfo = new SkuInfo();
			skuInfo.setIdDesc(cursor.getString(cursor.getColumnIndex("idDesc")));
			skuInfo.setPrice(cursor.getDouble(cursor.getColumnIndex("price")));
			skuInfo.setCostPrice(cursor.getDouble(cursor.getColumnIndex("costPrice")));
			skuInfo.setMemberPrice(cursor.getDouble(cursor.getColumnIndex("memberPrice")));
			skuInfo.setSkuCode(cursor.getString(cursor.getColumnIndex("skuCode")));
            skuInfo.setUnitDesc(cursor.getString(cursor.getColumnIndex("unitName")));
			commodInfo.setSkuInfo(skuInfo);
		}
		return commodInfo;
	}
    /**
     * Each DBTool holds its own CommodUnitService, which downloadUnits uses.
     */
    public CommodUnitService commodUnitService = new CommodUnitService();

    /**
     * Returns -1 when no row exists. A stored value that is not a number, or is null, becomes 0
     * through NumberUtils.toInt.
     */
    public int getAiActiveState() {
        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = db.rawQuery("select * from app_config where config_type = ? limit 1", new String[]{
                "aiActiveState"
        });
        int state = -1;
        while(cursor.moveToNext()) {
            String val = cursor.getString(cursor.getColumnIndex("config_value"));
            state = NumberUtils.toInt(val);
        }
        DBHelper.closeDb(db);
        return state;
    }

    /**
     * Upsert by probing: an existing aiActiveState row is updated, otherwise one is inserted. The
     * value is stored as an integer.
     */
    public void updateAiActiveState(int state) {
        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = db.rawQuery("select * from app_config where config_type = ? limit 1", new String[]{
                "aiActiveState"
        });
        ContentValues values = new ContentValues();
        values.put("config_value",state);
        if(cursor.moveToNext()) {
            db.update("app_config", values, "config_type = ?", new String[]{
                    "aiActiveState"
            });
        } else {
            values.put("config_type", "aiActiveState");
            db.insert("app_config", null, values);
        }
        DBHelper.closeDb(db);
    }

    /**
     * Returns "" when no row exists. It returns null when the row exists but its config_value is
     * null.
     */
    public String getAiDeviceSerial() {
        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = db.rawQuery("select * from app_config where config_type = ? limit 1", new String[]{
                "aiDeviceSerial"
        });
        String deviceSerial = "";
        while(cursor.moveToNext()) {
            deviceSerial = cursor.getString(cursor.getColumnIndex("config_value"));
        }
        DBHelper.closeDb(db);
        return deviceSerial;
    }

    /**
     * Same upsert pattern as updateAiActiveState, keyed by aiDeviceSerial.
     */
    public void setAiDeviceSerial(String aiDeviceSerial) {
        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = db.rawQuery("select * from app_config where config_type = ? limit 1", new String[]{
                "aiDeviceSerial"
        });
        ContentValues values = new ContentValues();
        values.put("config_value",aiDeviceSerial);
        if(cursor.moveToNext()) {
            db.update("app_config", values, "config_type = ?", new String[]{
                    "aiDeviceSerial"
            });
        } else {
            values.put("config_type", "aiDeviceSerial");
            db.insert("app_config", null, values);
        }
        DBHelper.closeDb(db);
    }
}
