package com.zendavo.retailcashier;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zendavo.retailcashier.bean.CommodCategory;
import com.zendavo.retailcashier.bean.CommodInfo;
import com.zendavo.retailcashier.bean.SkuInfo;
import com.zendavo.retailcashier.service.CommodUnitService;
import com.zendavo.retailcashier.service.CommonService;
import com.zendavo.retailcashier.util.DBHelper;
import com.zendavo.retailcashier.util.LogUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Bridges JSON strings and the local SQLite tables for categories and commodities. Write methods
 * return 0 on success and 1 on failure. Sync methods return okReturn or errorReturn strings, and
 * the bracketed code in an error tells which step failed.
 */
public class DBTool {

    public static final String TAG = "DBTool";
    public CommonService commonService = new CommonService();
    public CommodUnitService commodUnitService = new CommodUnitService();

    /**
     * Lists one merchant's categories that are not soft-deleted, as a JSON array.
     */
    public String getCommodCategories(String queryJson) {
        Log.i(TAG, "getCommodCategories queryJson:" + queryJson);

        JSONObject queryJsonObj = JSON.parseObject(queryJson);

        List<String> args = new ArrayList<>();
        // Bound as the string "1", so rows whose removed column is 1 are excluded. Deletion in
        // this class only sets that flag.
        String condition = "1";
        String where = "select * from commod_category where removed != ? ";
        args.add(condition);

        String merchId = queryJsonObj.getString("merchId");
        where += " and merchId = ? ";
        args.add(merchId);

        // 999999 is the same default that updateCommodCategories stores for a missing sortId, so
        // null and defaulted rows sort together at the end.
        String orderBy = " ORDER BY IFNULL(sortId,999999)";

        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = db.rawQuery(where + orderBy, args.toArray(new String[0]));
        List<CommodCategory> categories = new ArrayList<>();
        while (cursor.moveToNext()) {
            CommodCategory category = new CommodCategory();
            category.setId(cursor.getInt(cursor.getColumnIndex("id")));
            category.setMerchId(cursor.getInt(cursor.getColumnIndex("merchId")));
            category.setCategoryName(cursor.getString(cursor.getColumnIndex("categoryName")));
            category.setState(cursor.getInt(cursor.getColumnIndex("state")));
            category.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
            category.setSortId(cursor.getInt(cursor.getColumnIndex("sortId")));

            categories.add(category);
        }
        cursor.close();
        DBHelper.closeDb(db);


        String result = JSON.toJSONString(categories, SerializerFeature.WriteDateUseDateFormat);
        Log.i(TAG, "getCommodCategorys result:" + result);
        return result;
    }

    /**
     * Adding and editing share the upsert in updateCommodCategories, so an add with an existing id
     * overwrites that row. Unparsable JSON returns 1.
     */
    public int addCommodCategory(String categoryJson) {
        Log.i(TAG, "addCommodCategory categoryJson:" + categoryJson);

        CommodCategory category = JSON.parseObject(categoryJson, CommodCategory.class);
        if (category == null) {
            return 1;
        }
        List<CommodCategory> categories = new ArrayList<>();
        categories.add(category);
        return updateCommodCategories(categories);
    }

    public int editCommodCategory(String categoryJson) {
        Log.i(TAG, "editCommodCategory categoryJson:" + categoryJson);
        CommodCategory category = JSON.parseObject(categoryJson, CommodCategory.class);
        if (category == null) {
            return 1;
        }
        List<CommodCategory> categories = new ArrayList<>();
        categories.add(category);
        return updateCommodCategories(categories);
    }

    /**
     * Soft delete: sets removed to 1 instead of deleting, so the rows drop out of reads that
     * filter removed != 1. Ids with no row are ignored, and the call still returns 0.
     */
    public int deleteCommodCategories(String idsJson) {
        Log.i(TAG, "deleteCommodCategories idsJson:" + idsJson);
        List<Integer> ids = JSON.parseArray(idsJson, Integer.class);
        // Returning here also keeps deleteCharAt below from running on an empty buffer.
        if (ids == null || ids.size() == 0) {
            return 1;
        }

        // one placeholder per id
        StringBuffer sb = new StringBuffer();
        String[] idArgs = new String[ids.size()];
        int index = 0;
        for (Integer id : ids) {
            sb.append("?");
            sb.append(",");
            idArgs[index++] = String.valueOf(id);
        }
        // Drops the trailing comma, e.g. three ids build "?,?,?," and become "?,?,?".
        StringBuffer placeholders = sb.deleteCharAt(sb.length() - 1);

        SQLiteDatabase db = DBHelper.getDb();
        ContentValues values = new ContentValues();
        values.put("removed", 1);
        db.update("commod_category", values, "id in (" + placeholders + ")", idArgs);
        DBHelper.closeDb(db);
        return 0;
    }

    /**
     * Stores a downloaded category list, then records the sync time for commod_category. Error
     * codes: 001 empty input, 002 unparsable, 003 missing merchId or shopId, 004 write failed, 005
     * any exception or a failed sync-time update.
     */
    public String downloadCommodCategories2(String categoriesJson) {

        Log.i(TAG, "downloadCommodCategories2 categoriesJson:" + categoriesJson);
        if (StringUtils.isEmpty(categoriesJson)) {
            return errorReturn("同步商品类目失败[001]");
        }
        JSONObject categoriesJsonObj2 = JSON.parseObject(categoriesJson);
        if (categoriesJsonObj2 == null) {
            return errorReturn("同步商品类目失败[002]");
        }
        String merchId = categoriesJsonObj2.getString("merchId");
        String shopId = categoriesJsonObj2.getString("shopId");
        if (StringUtils.isEmpty(merchId) || StringUtils.isEmpty(shopId)) {
            return errorReturn("同步商品类目失败[003]");
        }
        int result = 0;
        try {
            JSONArray categoriesJsonArr = categoriesJsonObj2.getJSONArray("categories");
            List<CommodCategory> categories = new ArrayList<>();
            for (int i = 0; i < categoriesJsonArr.size(); i++) {
                CommodCategory category = categoriesJsonArr.getObject(i, CommodCategory.class);
                categories.add(category);
            }
            // An empty list returns success without touching the sync time, unlike
            // downloadCommods2.
            if (categories.size() == 0) {
                return okReturn("");
            }
            result = updateCommodCategories(categories);
            if (result == 1) {
                return errorReturn("同步商品类目失败[004]");
            }
            // Runs only after the categories committed, so the sync time never moves ahead of data
            // that was rolled back.
            result = updateDataSyncTimeDb(merchId, shopId, "commod_category");
        } catch (Exception e) {
            Log.e(TAG, "downloadCommodCategories error:" + e.getMessage());
            result = 1;
        }
        if (result == 1) {
            return errorReturn("同步商品类目失败[005]");
        }
        return okReturn("");
    }

    /**
     * Upserts each category by id inside one transaction. The first failed insert or update stops
     * the loop, setTransactionSuccessful is then skipped, and endTransaction rolls back every row
     * of the batch.
     */
    public int updateCommodCategories(List<CommodCategory> categories) {
        if (categories == null || categories.size() == 0) {
            return 1;
        }
        boolean failed = false;

        SQLiteDatabase db = DBHelper.getDb();
        db.beginTransaction();
        for (CommodCategory category : categories) {
            // Only used to choose between insert and update.
            Cursor cursor = db.rawQuery("select * from commod_category where id = ? limit 1", new String[]{String.valueOf(category.getId())});

            ContentValues values = new ContentValues();
            values.put("id", category.getId());
            values.put("merchId", category.getMerchId());
            values.put("categoryName", category.getCategoryName());
            values.put("state", category.getState());
            values.put("createTime", category.getCreateTime());
            values.put("updateTime", category.getUpdateTime());

            values.put("removed", category.getRemoved());

            // A null sortId is stored as 999999 so it sorts last, matching the IFNULL default in
            // the reads.
            Integer sortId = category.getSortId();
            if (sortId == null) {
                sortId = 999999;
            }
            values.put("sortId", sortId);

            long ret = 0;
            if (!cursor.moveToNext()) {
                ret = db.insert("commod_category", null, values);
                if (ret < 1) {
                    failed = true;
                    cursor.close();
                    break;
                }
            } else {
                ret = db.update("commod_category", values, "id = ?", new String[]{String.valueOf(category.getId())});
                if (ret < 1) {
                    failed = true;
                    cursor.close();
                    break;
                }
            }
            cursor.close();
        }
        if (!failed) {
            db.setTransactionSuccessful();
            Log.i(TAG, "updateCommodCategories db.setTransactionSuccessful");
        }
        db.endTransaction();
        Log.i(TAG, "updateCommodCategories db.endTransaction");
        DBHelper.closeDb(db);
        return failed ? 1 : 0;
    }

    /**
     * Pages through one merchant's and shop's commodities, one result row per commod and sku pair.
     * A missing merchId or shopId returns an empty page without querying.
     */
    public String getCommods(String queryJson) {
        Log.i(TAG, "getCommods queryJson:" + queryJson);

        JSONObject queryJsonObj = JSON.parseObject(queryJson);

        List<String> args = new ArrayList<>();
        String condition = "1";
        // Both placeholders take the "1" below: soft-deleted rows are skipped and only state 1 is
        // kept. The args list must stay in the same order as the placeholders appended to this
        // clause.
        String where = " a.removed != ?  and a.state = ? ";
        args.add(condition);
        args.add(condition);
        String orderBy = " order by IFNULL(a.sortId,999999) ";
        String merchId = queryJsonObj.getString("merchId");
        if (StringUtils.isEmpty(merchId)) {
            JSONObject result = new JSONObject();
            result.put("totalPages", 1);
            result.put("pageSize", 25);
            result.put("currentPage", 1);
            result.put("data", Collections.emptyList());
            return result.toJSONString();
        }
        where += " and a.merchId = ? ";
        args.add(merchId);
        String shopId = queryJsonObj.getString("shopId");
        if (StringUtils.isEmpty(shopId)) {
            JSONObject result = new JSONObject();
            result.put("totalPages", 1);
            result.put("pageSize", 25);
            result.put("currentPage", 1);
            result.put("data", Collections.emptyList());
            return result.toJSONString();
        }
        where += " and a.shopId = ? ";
        args.add(shopId);
        // These optional filters refer to alias b, so this clause only works in queries that join
        // commod_sku_info as b. Both queries below do.
        String skuCode = queryJsonObj.getString("skuCode");
        if (StringUtils.isNotEmpty(skuCode)) {
            where += " and b.skuCode = ? ";
            args.add(skuCode);
        }
        String commodName = queryJsonObj.getString("commodName");
        if (StringUtils.isNotEmpty(commodName)) {
            where += " and a.commodName like ? ";
            args.add("%" + commodName + "%");
        }
        String mix = queryJsonObj.getString("mix");
        if (StringUtils.isNotEmpty(mix)) {
            where += " and (a.commodName like ? or b.skuCode like ?) ";
            args.add("%" + mix + "%");
            args.add("%" + mix + "%");
        }
        String categoryId = queryJsonObj.getString("categoryId");
        if (StringUtils.isNotEmpty(categoryId)) {
            where += " and a.categoryId = ? ";
            args.add(categoryId);
        }

        // NumberUtils.toInt gives 0 for a missing or non-numeric value, so these fall back to page
        // 1 and 30 rows.
        int currentPage = NumberUtils.toInt(queryJsonObj.getString("currentPage"));//当前第几页，从1开始
        if (currentPage <= 0) {
            currentPage = 1;
        }
        int pageSize = NumberUtils.toInt(queryJsonObj.getString("pageSize"));//每页显示多少条
        if (pageSize <= 0) {
            pageSize = 30;
        }

        String[] argArr = args.toArray(new String[0]);

        Log.i(TAG,"getCommods args:" + StringUtils.join(argArr,","));

        // The count joins only commod_info and commod_sku_info, because the filters never touch
        // the unit or thumbnail tables.
        String totoalCountSql = "select count(a.id) totoalCount from commod_info a,commod_sku_info b where " + where + " and b.commodId = a.id";
        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = db.rawQuery(totoalCountSql, argArr);
        if (!cursor.moveToNext()) {
            cursor.close();
            JSONObject result = new JSONObject();
            result.put("totalPages", 1);
            result.put("pageSize", pageSize);
            result.put("currentPage", currentPage);
            result.put("data", Collections.emptyList());
            DBHelper.closeDb(db);
            return result.toJSONString();
        }
        int totoalCount = cursor.getInt(cursor.getColumnIndex("totoalCount"));
        // The fallback below returns at most one commod, with totalPages 1. The db stays open for
        // those lookups and is closed afterwards.
        if (totoalCount == 0) {
            JSONObject result = new JSONObject();
            result.put("totalPages", 1);
            result.put("pageSize", pageSize);
            result.put("currentPage", currentPage);
            //无匹配结果时，按mix作为副条码再查一次
            CommodInfo commodInfo = getCommodDbInfoBySubCode(mix,merchId,shopId,db);
            if(commodInfo != null){
                List<CommodInfo> list = new ArrayList<>();
                list.add(commodInfo);
                result.put("data", list);
            }else{
                //仍无结果时，按skuCode作为副条码再查一次
                commodInfo = getCommodDbInfoBySubCode(skuCode,merchId,shopId,db);
                if(commodInfo != null){
                    List<CommodInfo> list = new ArrayList<>();
                    list.add(commodInfo);
                    result.put("data", list);
                }else {
                    result.put("data", Collections.emptyList());
                }
            }
            DBHelper.closeDb(db);
            return result.toJSONString();
        }
        // Ceiling division: 61 rows at 30 per page give 2 with remainder 1, so 3 pages.
        int totalPages = totoalCount / pageSize;
        if (totoalCount % pageSize > 0) {
            totalPages += 1;
        }

        cursor.close();

        // SQLite "limit offset,count": page 3 at 30 per page gives "limit 60,30". A page past the
        // end returns an empty data list with the real totalPages.
        String limit = "limit " + ((currentPage - 1) * pageSize) + "," + pageSize;

        StringBuilder sqlSb = new StringBuilder();
        sqlSb.append("select ");
        sqlSb.append("  a.*,b.idDesc,b.merchId skuMerchId,b.shopId skuShopId,");
        sqlSb.append("  b.commodId skuCommodId,b.price,b.supply,b.state skuState,");
        sqlSb.append("  b.createTime skuCreateTime,b.updateTime skuUpdateTime,");
        sqlSb.append("  b.costPrice,b.skuCode,b.profitRate,b.memberPrice,c.unitName ");
        // The same flag decides the extra column, the join and the read further down, and all
        // three must agree. The thumbnailContent column exists only when the join is added.
        if(StringUtils.equals(AndroidTool.showThumbConfig,"1")){
            sqlSb.append("  ,d.thumbnail thumbnailContent ");
        }
        sqlSb.append("from commod_info a inner join commod_sku_info b on b.commodId = a.id ");
        // A left join, so a sku without a unit still appears, with a null unitName.
        sqlSb.append("left join tb_unit c on b.unitId = c.id ");
        if(StringUtils.equals(AndroidTool.showThumbConfig,"1")) {
            sqlSb.append("left join commod_thumbnail d on d.commodId = a.id ");
        }
        sqlSb.append("where ").append(where).append(orderBy).append(limit);

        String sql = sqlSb.toString();
        Log.i(TAG,"getCommods sql:" + sql);

        Cursor skuCursor = db.rawQuery(sql,argArr);
        List<CommodInfo> commods = new ArrayList<>();
        while (skuCursor.moveToNext()) {
            CommodInfo commod = new CommodInfo();

            commod.setId(skuCursor.getInt(skuCursor.getColumnIndex("id")));
            commod.setMerchId(skuCursor.getInt(skuCursor.getColumnIndex("merchId")));
            commod.setShopId(skuCursor.getInt(skuCursor.getColumnIndex("shopId")));
            commod.setCommodName(skuCursor.getString(skuCursor.getColumnIndex("commodName")));
            commod.setCategoryId(skuCursor.getInt(skuCursor.getColumnIndex("categoryId")));
            commod.setCommodDesc(skuCursor.getString(skuCursor.getColumnIndex("commodDesc")));
            if (StringUtils.equals(AndroidTool.showThumbConfig,"1")) {
                commod.setThumbnail(skuCursor.getString(skuCursor.getColumnIndex("thumbnailContent")));
            }

            commod.setState(skuCursor.getInt(skuCursor.getColumnIndex("state")));
            commod.setFeeMode(skuCursor.getInt(skuCursor.getColumnIndex("feeMode")));

            commod.setRemoved(skuCursor.getInt(skuCursor.getColumnIndex("removed")));
            commod.setCreateTime(skuCursor.getString(skuCursor.getColumnIndex("createTime")));
            commod.setUpdateTime(skuCursor.getString(skuCursor.getColumnIndex("updateTime")));

            commod.setAllowTalkPrice(skuCursor.getInt(skuCursor.getColumnIndex("allowTalkPrice")));
            commod.setSortId(skuCursor.getInt(skuCursor.getColumnIndex("sortId")));

            SkuInfo skuInfo = new SkuInfo();
            skuInfo.setIdDesc(skuCursor.getString(skuCursor.getColumnIndex("idDesc")));
            skuInfo.setMerchId(skuCursor.getInt(skuCursor.getColumnIndex("skuMerchId")));
            skuInfo.setShopId(skuCursor.getInt(skuCursor.getColumnIndex("skuShopId")));
            skuInfo.setCommodId(skuCursor.getInt(skuCursor.getColumnIndex("skuCommodId")));

            skuInfo.setSupply(skuCursor.getDouble(skuCursor.getColumnIndex("supply")));
            skuInfo.setState(skuCursor.getInt(skuCursor.getColumnIndex("skuState")));
            skuInfo.setPrice(skuCursor.getDouble(skuCursor.getColumnIndex("price")));
            skuInfo.setCostPrice(skuCursor.getDouble(skuCursor.getColumnIndex("costPrice")));

            skuInfo.setCreateTime(skuCursor.getString(skuCursor.getColumnIndex("skuCreateTime")));
            skuInfo.setUpdateTime(skuCursor.getString(skuCursor.getColumnIndex("skuUpdateTime")));
            skuInfo.setSkuCode(skuCursor.getString(skuCursor.getColumnIndex("skuCode")));

            skuInfo.setProfitRate(skuCursor.getDouble(skuCursor.getColumnIndex("profitRate")));
            skuInfo.setMemberPrice(skuCursor.getDouble(skuCursor.getColumnIndex("memberPrice")));
            skuInfo.setUnitDesc(skuCursor.getString(skuCursor.getColumnIndex("unitName")));

            commod.setSkuInfo(skuInfo);

            commods.add(commod);
        }
        skuCursor.close();
        DBHelper.closeDb(db);

        JSONObject result = new JSONObject();
        result.put("totalPages", totalPages);
        result.put("pageSize", pageSize);
        result.put("currentPage", currentPage);
        result.put("data", commods);


        String resultVal = JSON.toJSONString(result, SerializerFeature.WriteDateUseDateFormat);
        return resultVal;
    }

    /**
     * Like the category methods, adding and editing share the upsert in updateCommods.
     */
    public int addCommod(String commodJson) {
        Log.i(TAG, "addCommod commodJson:" + commodJson);
        CommodInfo commodInfo = JSON.parseObject(commodJson, CommodInfo.class);
        if (commodInfo == null) {
            return 1;
        }
        List<CommodInfo> commods = new ArrayList<>();
        commods.add(commodInfo);
        return updateCommods(commods);
    }

    public int editCommod(String commodJson) {
        Log.i(TAG, "editCommod commodJson:" + commodJson);
        CommodInfo commodInfo = JSON.parseObject(commodJson, CommodInfo.class);
        if (commodInfo == null) {
            return 1;
        }
        List<CommodInfo> commods = new ArrayList<>();
        commods.add(commodInfo);
        return updateCommods(commods);
    }

    /**
     * Soft delete on commod_info only. Sku and sub-code rows are left as they are, and getCommods
     * hides the commod through a.removed.
     */
    public int delCommods(String idsJson) {
        Log.i(TAG, "delCommods idsJson:" + idsJson);
        List<Integer> idList = JSON.parseArray(idsJson, Integer.class);
        if (idList == null || idList.size() == 0) {
            return 1;
        }
        // one placeholder per id
        StringBuffer sb = new StringBuffer();
        String[] idArgs = new String[idList.size()];
        int index = 0;
        for (Integer id : idList) {
            sb.append("?");
            sb.append(",");
            idArgs[index++] = String.valueOf(id);
        }
        StringBuffer placeholders = sb.deleteCharAt(sb.length() - 1);
        SQLiteDatabase db = DBHelper.getDb();
        ContentValues values = new ContentValues();
        values.put("removed", 1);
        db.update("commod_info", values, "id in (" + placeholders + ")", idArgs);
        DBHelper.closeDb(db);
        return 0;
    }

    /**
     * Stores downloaded commods, then the sync time for commod_info. Codes: 001 empty input, 002
     * unparsable, 003 missing merchId or shopId, 005 and 007 sync-time failure, 006 write failure.
     */
    public String downloadCommods2(String commodsJson) {
        LogUtil.i(TAG, "downloadCommods2 commmodsJson:" + commodsJson);
        if (StringUtils.isEmpty(commodsJson)) {
            return errorReturn("同步商品失败[001]");
        }
        JSONObject commodsJsonObj2 = JSON.parseObject(commodsJson);
        if (commodsJsonObj2 == null) {
            return errorReturn("同步商品失败[002]");
        }
        String merchId = commodsJsonObj2.getString("merchId");
        String shopId = commodsJsonObj2.getString("shopId");
        if (StringUtils.isEmpty(merchId) || StringUtils.isEmpty(shopId)) {
            return errorReturn("同步商品失败[003]");
        }
        JSONArray commodsJsonArr = commodsJsonObj2.getJSONArray("commods");

        List<CommodInfo> commods = new ArrayList<>();
        for (int i = 0; i < commodsJsonArr.size(); i++) {
            CommodInfo commodInfo = commodsJsonArr.getObject(i, CommodInfo.class);
            commods.add(commodInfo);
        }

        // Unlike the category download, an empty list still records the sync time.
        if (commods.size() == 0) {
            int result = updateDataSyncTimeDb(merchId, shopId, "commod_info");
            if (result == 1) {
                return errorReturn("同步商品失败[005]");
            }
            return okReturn("");
        }

        int result = updateCommods(commods);
        if (result == 1) {
            return errorReturn("同步商品失败[006]");
        }

        // Only reached after updateCommods committed.
        result = updateDataSyncTimeDb(merchId, shopId, "commod_info");
        if (result == 1) {
            return errorReturn("同步商品失败[007]");
        }
        return okReturn("");
    }

    /**
     * Upserts each commod with its sku and sub codes in one transaction. Any failed write or
     * exception rolls back the whole batch, and images are updated only after a successful commit.
     */
    public int updateCommods(List<CommodInfo> commods) {

        if (commods == null || commods.size() == 0) {
            return 1;
        }
        boolean failed = false;

        SQLiteDatabase db = DBHelper.getDb();
        db.beginTransaction();
        try {
            for (CommodInfo commod : commods) {
                Cursor cursor = db.rawQuery("select * from commod_info where id = ? limit 1", new String[]{String.valueOf(commod.getId())});

                long ret = 0;

                ContentValues values = genCommodContentValues(commod);
                SkuInfo skuInfo = commod.getSkuInfo();

                Log.i(TAG, "CommodInfo:" + commod.getId() + "," + commod.getCommodName());

                // A commod without skuInfo is skipped, not counted as a failure, so the rest of
                // the batch can still commit.
                if (skuInfo == null) {
                    Log.e(TAG, "skuInfo is null:" + commod.getId());
                    continue;
                }
                ContentValues skuInfoValues = genSkuContentValues(skuInfo);
                List<ContentValues> codeValuesList = genSkuCodeContentValues(commod.getViceCodes());
                if (!cursor.moveToNext()) {
                    ret = db.insert("commod_info", null, values);
                    long subRet = db.insert("commod_sku_info", null, skuInfoValues);
                    long subCodeRet = batchInsertSubCode(codeValuesList, db);
                    // Only a negative count from batchInsertSubCode is a failure, so zero inserted
                    // codes pass.
                    if (ret < 1 || subRet < 1 || subCodeRet < 0) {
                        failed = true;
                        cursor.close();
                        break;
                    }
                } else {
                    ret = db.update("commod_info", values, "id = ?", new String[]{String.valueOf(commod.getId())});
                    // The sku row is matched by idDesc, not by commod id. If no row has that
                    // idDesc, the update returns 0 and fails the whole batch.
                    long subRet = db.update("commod_sku_info", skuInfoValues, "idDesc = ?", new String[]{String.valueOf(skuInfo.getIdDesc())});
                    // Sub codes are replaced rather than merged: all of the commod's codes are
                    // deleted and the new list is inserted. The delete count is not checked, so a
                    // commod with no codes yet still passes.
                    db.delete("commod_sku_sub_code", "commodId = ?", new String[]{String.valueOf(commod.getId())});
                    long subCodeRet = batchInsertSubCode(codeValuesList, db);

                    if (ret < 1 || subRet < 1 || subCodeRet < 0) {
                        failed = true;
                        cursor.close();
                        break;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        }
        if (!failed) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();
        DBHelper.closeDb(db);

        if (failed) {
            return 1;
        }

        // Runs after the transaction ended and the db was closed, so nothing here can undo the
        // committed rows.
        batchUpdateCommodImage(commods);
        return 0;
    }

}
