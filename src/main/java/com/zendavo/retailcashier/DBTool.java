/*
 * Keeps the cashier's local SQLite copy of catalog, activity, member, merchant and shop data, and
 * records sales, hang orders, refunds and shift totals, trading everything with callers as JSON
 * strings. Each download method parses a payload, upserts it through a transactional update
 * method, and only then stamps data_sysnc_time so the next sync knows where it stopped. A sale
 * moves from addOrder through updateOrder2, which deducts stock once on payment, to
 * saveRefundOrder2, whose negative order is settled by updateOrderAfterRefundSuccessV2 or
 * updateRefundOrderAfterRefundFail. Private gen* helpers turn beans into ContentValues and parse*
 * helpers turn cursor rows back into beans. AndroidTool.showThumbConfig decides whether commod
 * queries join thumbnails.
 */
package com.zendavo.retailcashier;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zendavo.retailcashier.bean.CommodCategory;
import com.zendavo.retailcashier.bean.CommodInfo;
import com.zendavo.retailcashier.bean.CommodSkuSubCode;
import com.zendavo.retailcashier.bean.CommodUnit;
import com.zendavo.retailcashier.bean.HangOrderInfo;
import com.zendavo.retailcashier.bean.MarketActivi;
import com.zendavo.retailcashier.bean.MarketActiviSku;
import com.zendavo.retailcashier.bean.MarketActivityFullInfo;
import com.zendavo.retailcashier.bean.Member;
import com.zendavo.retailcashier.bean.MerchantCashier;
import com.zendavo.retailcashier.bean.MerchantInfo;
import com.zendavo.retailcashier.bean.MerchantOrderDetail;
import com.zendavo.retailcashier.bean.MerchantOrderInfo;
import com.zendavo.retailcashier.bean.MerchantShop;
import com.zendavo.retailcashier.bean.OrderRefundInfo;
import com.zendavo.retailcashier.bean.OrderRefundResponse;
import com.zendavo.retailcashier.bean.OrderRefundSyncInfo;
import com.zendavo.retailcashier.bean.PrintDuiData;
import com.zendavo.retailcashier.bean.RefundDetail;
import com.zendavo.retailcashier.bean.RefundInfo;
import com.zendavo.retailcashier.bean.RefundRequest;
import com.zendavo.retailcashier.bean.SkuInfo;
import com.zendavo.retailcashier.service.CommodUnitService;
import com.zendavo.retailcashier.service.CommonService;
import com.zendavo.retailcashier.util.DBHelper;
import com.zendavo.retailcashier.util.LogUtil;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * app数据库操作类: bridges the pages' JSON strings and the local SQLite tables. Write methods
 * return 0 on success and 1 on failure. Sync methods return okReturn or errorReturn strings, and
 * the bracketed code in an error tells which step failed.
 *
 * Every public method without a SQLiteDatabase parameter opens its own connection with
 * DBHelper.getDb() and closes it with DBHelper.closeDb() before returning. The overloads that
 * take a db leave it open for the caller.
 */
@SuppressWarnings("all")
public class DBTool {

    /**
     * Log tag for the methods that pass TAG; many later methods log with the literal "DBTool",
     * which is the same text.
     */
    public static final String TAG = "DBTool";
    /**
     * Supplies the daily serial number that saveHangOrder appends to today's date to build a
     * hang-order number.
     */
    public CommonService commonService = new CommonService();
    /**
     * Receives the unit list in downloadUnits, which stamps the commod_unit sync time itself once
     * the service returns.
     */
    public CommodUnitService commodUnitService = new CommodUnitService();

    /**
     * Lists one merchant's categories that are not soft-deleted, ordered by sortId, and returns a
     * bare JSON array without the okReturn wrapper. The query JSON must parse to an object, since
     * merchId is read from it right away.
     */
    public String getCommodCategories(String queryJson) {
        Log.i(TAG, "getCommodCategories queryJson:" + queryJson);

        JSONObject queryJsonObj = JSON.parseObject(queryJson);

        List<String> args = new ArrayList<>();
        // Rows whose removed equals 1 are excluded; in SQLite a null removed makes the != test
        // null as well, so such rows are left out too.
        String condition = "1";
        String where = "select * from commod_category where removed != ? ";
        args.add(condition);

        String merchId = queryJsonObj.getString("merchId");
        where += " and merchId = ? ";
        args.add(merchId);

        // IFNULL maps a null sortId to 999999, the same default updateCommodCategories writes, so
        // unsorted categories come last.
        String orderBy = " ORDER BY IFNULL(sortId,999999)";

        SQLiteDatabase db = DBHelper.getDb();
        // Arguments bind in placeholder order: "1" for removed, then merchId.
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


        // An empty result serializes as "[]", so callers always get an array.
        String result = JSON.toJSONString(categories, SerializerFeature.WriteDateUseDateFormat);
        Log.i(TAG, "getCommodCategorys result:" + result);
        return result;
    }

    /**
     * Wraps one parsed category in a list and reuses updateCommodCategories, which inserts or
     * updates by id; add and edit therefore do the same thing and an existing id is overwritten.
     */
    public int addCommodCategory(String categoryJson) {
        Log.i(TAG, "addCommodCategory categoryJson:" + categoryJson);

        // parseObject gives null for empty text, which is reported as 1 before any connection is
        // opened.
        CommodCategory category = JSON.parseObject(categoryJson, CommodCategory.class);
        if (category == null) {
            return 1;
        }
        List<CommodCategory> categories = new ArrayList<>();
        categories.add(category);
        return updateCommodCategories(categories);
    }

    /**
     * Same path as addCommodCategory: a category whose id is not yet stored is inserted rather
     * than rejected.
     */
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
     * Soft-deletes categories by setting removed to 1, so getCommodCategories stops listing them
     * while the rows stay. Only a null or empty id list returns 1; ids that match no row still
     * give 0.
     */
    public int deleteCommodCategories(String idsJson) {
        Log.i(TAG, "deleteCommodCategories idsJson:" + idsJson);
        List<Integer> ids = JSON.parseArray(idsJson, Integer.class);
        // An empty list is rejected before the placeholder string is built, so the in clause never
        // ends up as "()".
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
        // Drops the trailing comma: ids [3,7] give "?,?" with args {"3","7"}.
        StringBuffer placeholders = sb.deleteCharAt(sb.length() - 1);

        SQLiteDatabase db = DBHelper.getDb();
        ContentValues values = new ContentValues();
        values.put("removed", 1);
        db.update("commod_category", values, "id in (" + placeholders + ")", idArgs);
        DBHelper.closeDb(db);
        return 0;
    }

    /**
     * Saves a downloaded category list and then records the commod_category sync time for the
     * merchant and shop. Codes: 001 empty input, 002 unparsable, 003 missing merchId or shopId,
     * 004 write failure, 005 sync-time failure or any exception.
     */
    public String downloadCommodCategories2(String categoriesJson) {

        Log.i(TAG, "downloadCommodCategories2 categoriesJson:" + categoriesJson);
        if (StringUtils.isEmpty(categoriesJson)) {
            return errorReturn("同步商品类目失败[001]");
        }
        JSONObject categoriesJsonObj = JSON.parseObject(categoriesJson);
        if (categoriesJsonObj == null) {
            return errorReturn("同步商品类目失败[002]");
        }
        String merchId = categoriesJsonObj.getString("merchId");
        String shopId = categoriesJsonObj.getString("shopId");
        if (StringUtils.isEmpty(merchId) || StringUtils.isEmpty(shopId)) {
            return errorReturn("同步商品类目失败[003]");
        }
        // result carries 0 or 1 from the write and then from the sync-time stamp; the exception
        // path forces it to 1.
        int result = 0;
        try {
            // A missing categories array makes the size() call throw, which lands in the catch and
            // is reported as [005].
            JSONArray categoriesJsonArr = categoriesJsonObj.getJSONArray("categories");
            List<CommodCategory> categories = new ArrayList<>();
            for (int i = 0; i < categoriesJsonArr.size(); i++) {
                CommodCategory category = categoriesJsonArr.getObject(i, CommodCategory.class);
                categories.add(category);
            }
            // An empty list returns success without stamping the sync time, whereas
            // downloadCommods2 stamps it for an empty list.
            if (categories.size() == 0) {
                return okReturn("");
            }
            // updateCommodCategories would also reject an empty list with 1, but the check above
            // returns first, so 1 here always means a failed write.
            result = updateCommodCategories(categories);
            if (result == 1) {
                return errorReturn("同步商品类目失败[004]");
            }
            // The stamp runs only after the write committed, so a failed write never moves the
            // sync time forward.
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
     * Upserts each category by id inside one transaction. The first insert or update that affects
     * no row sets failed and stops the loop; the transaction then ends unmarked, so every row
     * written in this call is rolled back. Returns 1 for a null or empty list or any failure,
     * otherwise 0.
     */
    public int updateCommodCategories(List<CommodCategory> categories) {
        if (categories == null || categories.size() == 0) {
            return 1;
        }
        boolean failed = false;

        SQLiteDatabase db = DBHelper.getDb();
        db.beginTransaction();
        for (CommodCategory category : categories) {
            // The lookup only decides between insert and update; its columns are never read.
            Cursor cursor = db.rawQuery("select * from commod_category where id = ? limit 1", new String[]{String.valueOf(category.getId())});

            ContentValues values = new ContentValues();
            values.put("id", category.getId());
            values.put("merchId", category.getMerchId());
            values.put("categoryName", category.getCategoryName());
            values.put("state", category.getState());
            values.put("createTime", category.getCreateTime());
            values.put("updateTime", category.getUpdateTime());

            // removed is copied as given, so a category sent without it is stored with a null
            // removed.
            values.put("removed", category.getRemoved());

            // A missing sortId is stored as 999999, matching the IFNULL default in
            // getCommodCategories.
            Integer sortId = category.getSortId();
            if (sortId == null) {
                sortId = 999999;
            }
            values.put("sortId", sortId);

            long ret = 0;
            if (!cursor.moveToNext()) {
                ret = db.insert("commod_category", null, values);
                // insert returns -1 on failure, so anything below 1 counts as failed.
                if (ret < 1) {
                    failed = true;
                    // The cursor is closed before break because the close at the end of the loop
                    // body is skipped by it.
                    cursor.close();
                    break;
                }
            } else {
                // update returns the number of rows changed; 0 means the row found a moment ago
                // was not updated.
                ret = db.update("commod_category", values, "id = ?", new String[]{String.valueOf(category.getId())});
                if (ret < 1) {
                    failed = true;
                    cursor.close();
                    break;
                }
            }
            cursor.close();
        }
        // Only a loop that finished without failure commits; endTransaction below rolls back
        // otherwise.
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
     * Returns one page of sale-enabled, non-removed commods for a merchant and shop, one entry per
     * commod-sku pair, as a bare JSON object with totalPages, pageSize, currentPage and data.
     * Filters are exact skuCode, a name substring, a mix term matching name or skuCode, and
     * category. When nothing matches it tries mix and then skuCode as a sub code and returns at
     * most that one commod.
     */
    public String getCommods(String queryJson) {
        Log.i(TAG, "getCommods queryJson:" + queryJson);

        JSONObject queryJsonObj = JSON.parseObject(queryJson);

        List<String> args = new ArrayList<>();
        // The same "1" binds both a.removed != ? and a.state = ?, so only state 1 rows that are
        // not removed are listed.
        String condition = "1";
        String where = " a.removed != ?  and a.state = ? ";
        args.add(condition);
        args.add(condition);
        String orderBy = " order by IFNULL(a.sortId,999999) ";
        String merchId = queryJsonObj.getString("merchId");
        // A missing merchId or shopId returns an empty page with pageSize 25, not wrapped by
        // okReturn, so callers read this method's output as is.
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
        String skuCode = queryJsonObj.getString("skuCode");
        // skuCode, commodName, mix and categoryId each append their clause and argument together,
        // so args stay in the same order as the ? marks in where.
        if (StringUtils.isNotEmpty(skuCode)) {
            where += " and b.skuCode = ? ";
            args.add(skuCode);
        }
        String commodName = queryJsonObj.getString("commodName");
        if (StringUtils.isNotEmpty(commodName)) {
            where += " and a.commodName like ? ";
            args.add("%" + commodName + "%");
        }
        // mix is bound twice, once for the name and once for the sku code, as a substring pattern:
        // mix "12" becomes "%12%".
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

        // Missing or non-numeric page values become 0 through NumberUtils.toInt and then fall back
        // to page 1.
        int currentPage = NumberUtils.toInt(queryJsonObj.getString("currentPage"));//当前第几页，从1开始
        if (currentPage <= 0) {
            currentPage = 1;
        }
        // The default page size here is 30, while the early empty pages above report 25.
        int pageSize = NumberUtils.toInt(queryJsonObj.getString("pageSize"));//每页显示多少条
        if (pageSize <= 0) {
            pageSize = 30;
        }

        String[] argArr = args.toArray(new String[0]);

        Log.i(TAG,"getCommods args:" + StringUtils.join(argArr,","));

        // The count joins with a comma and b.commodId = a.id, the same rows the inner join below
        // returns, so totalCount counts commod-sku pairs.
        String countSql = "select count(a.id) totalCount from commod_info a,commod_sku_info b where " + where + " and b.commodId = a.id";
        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = db.rawQuery(countSql, argArr);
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
        int totalCount = cursor.getInt(cursor.getColumnIndex("totalCount"));
        // A zero count triggers the sub-code lookups; a single hit is returned as a one-element
        // data list and totalPages stays 1.
        if (totalCount == 0) {
            JSONObject result = new JSONObject();
            result.put("totalPages", 1);
            result.put("pageSize", pageSize);
            result.put("currentPage", currentPage);
            //无匹配结果时，按mix作为副条码再查一次
            CommodInfo commodInfo = getCommodDbInfoBySubCode(mix,merchId,shopId,db);
            // getCommodDbInfoBySubCode returns null for an empty code, so a query without mix
            // falls straight through to the skuCode try.
            if(commodInfo != null){
                List<CommodInfo> list = new ArrayList<>();
                list.add(commodInfo);
                result.put("data", list);
            }else{
                //仍无结果时，按skuCode作为副条码再查一次
                commodInfo = getCommodDbInfoBySubCode(skuCode,merchId,shopId,db);
                // The object found by sub code comes from getCommodDbInfoBySkuId and holds fewer
                // fields than a normal page entry: id, name, category, fee mode and the sku's
                // code, prices and unit.
                if(commodInfo != null){
                    List<CommodInfo> list = new ArrayList<>();
                    list.add(commodInfo);
                    result.put("data", list);
                }else {
                    result.put("data", Collections.emptyList());
                }
            }
            cursor.close();
            DBHelper.closeDb(db);
            return result.toJSONString();
        }
        // Ceiling division: 61 rows at 30 per page give 2 whole pages plus a remainder, so 3
        // pages.
        int totalPages = totalCount / pageSize;
        if (totalCount % pageSize > 0) {
            totalPages += 1;
        }

        cursor.close();

        // SQLite offset,count form: page 3 with size 30 gives "limit 60,30".
        String limit = "limit " + ((currentPage - 1) * pageSize) + "," + pageSize;

        StringBuilder sqlSb = new StringBuilder();
        sqlSb.append("select ");
        // Sku columns that share a name with commod columns are aliased (skuMerchId, skuState and
        // so on) so getColumnIndex reads the right table's value.
        sqlSb.append("  a.*,b.idDesc,b.merchId skuMerchId,b.shopId skuShopId,");
        sqlSb.append("  b.commodId skuCommodId,b.price,b.supply,b.state skuState,");
        sqlSb.append("  b.createTime skuCreateTime,b.updateTime skuUpdateTime,");
        sqlSb.append("  b.costPrice,b.skuCode,b.profitRate,b.memberPrice,c.unitName ");
        // With thumbnails enabled the stored base64 image is selected as thumbnailContent; the
        // read below is gated by the same switch, since the column exists only then.
        if(StringUtils.equals(AndroidTool.showThumbConfig,"1")){
            sqlSb.append("  ,d.thumbnail thumbnailContent ");
        }
        sqlSb.append("from commod_info a inner join commod_sku_info b on b.commodId = a.id ");
        // The left join keeps skus with no unit row; their unitDesc is then null.
        sqlSb.append("left join tb_unit c on b.unitId = c.id ");
        if(StringUtils.equals(AndroidTool.showThumbConfig,"1")) {
            sqlSb.append("left join commod_thumbnail d on d.commodId = a.id ");
        }
        // The page query reuses argArr from the count query, so both must keep the same
        // placeholders in the same order.
        sqlSb.append("where ").append(where).append(orderBy).append(limit);

        String sql = sqlSb.toString();
        Log.i(TAG,"getCommods sql:" + sql);

        Cursor skuCursor = db.rawQuery(sql,argArr);
        List<CommodInfo> commods = new ArrayList<>();
        while (skuCursor.moveToNext()) {
            CommodInfo commod = new CommodInfo();

            // Columns from a.* keep their plain names, so id, merchId and state here are the
            // commod's own values.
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

            // The sku is nested under its commod; each commod-sku pair yields a separate
            // CommodInfo.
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

        // Serialized with WriteDateUseDateFormat like okReturn, but without the resultCode
        // wrapper.
        JSONObject result = new JSONObject();
        result.put("totalPages", totalPages);
        result.put("pageSize", pageSize);
        result.put("currentPage", currentPage);
        result.put("data", commods);


        return JSON.toJSONString(result, SerializerFeature.WriteDateUseDateFormat);
    }

    /**
     * Parses one commod and upserts it through updateCommods together with its sku and sub codes;
     * add and edit are the same operation.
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

    /**
     * Identical to addCommod; an id not yet stored is inserted, and a successful write also queues
     * its thumbnail download.
     */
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
     * Soft-deletes commods by setting removed to 1, which drops them from getCommods and name
     * searches while skus, sub codes and thumbnails remain. Returns 0 whenever the id list is
     * non-empty, whether or not rows matched.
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
        // Trailing comma removed: three ids give "?,?,?".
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
     * unparsable or no commods array, 003 missing merchId or shopId, 005 and 007 sync-time failure,
     * 006 write failure.
     */
    public String downloadCommods2(String commodsJson) {
        LogUtil.i(TAG, "downloadCommods2 commmodsJson:" + commodsJson);
        if (StringUtils.isEmpty(commodsJson)) {
            return errorReturn("同步商品失败[001]");
        }
        JSONObject commodsJsonObj = JSON.parseObject(commodsJson);
        if (commodsJsonObj == null) {
            return errorReturn("同步商品失败[002]");
        }
        String merchId = commodsJsonObj.getString("merchId");
        String shopId = commodsJsonObj.getString("shopId");
        if (StringUtils.isEmpty(merchId) || StringUtils.isEmpty(shopId)) {
            return errorReturn("同步商品失败[003]");
        }
        // A missing commods array is reported with the same [002] code as an unparsable body.
        JSONArray commodsJsonArr = commodsJsonObj.getJSONArray("commods");
        if (commodsJsonArr == null) {
            return errorReturn("同步商品失败[002]");
        }

        List<CommodInfo> commods = new ArrayList<>();
        for (int i = 0; i < commodsJsonArr.size(); i++) {
            CommodInfo commodInfo = commodsJsonArr.getObject(i, CommodInfo.class);
            commods.add(commodInfo);
        }

        // An empty list still stamps the sync time, so a sync that brought no changes is recorded.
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

        // The time is stamped only after updateCommods committed; image downloads it queued may
        // still be running.
        result = updateDataSyncTimeDb(merchId, shopId, "commod_info");
        if (result == 1) {
            return errorReturn("同步商品失败[007]");
        }
        return okReturn("");
    }

    /**
     * Upserts each commod, its single sku and its sub codes in one transaction and commits only if
     * every write succeeded, then queues thumbnail downloads for the whole list. A commod without
     * skuInfo is logged and skipped without failing the batch. Returns 1 for a null or empty list,
     * a failed write or any exception, otherwise 0.
     */
    public int updateCommods(List<CommodInfo> commods) {

        if (commods == null || commods.size() == 0) {
            return 1;
        }
        boolean failed = false;

        // One connection and one transaction cover every commod; the image tasks queued afterwards
        // open their own connections.
        SQLiteDatabase db = DBHelper.getDb();
        db.beginTransaction();
        try {
            for (CommodInfo commod : commods) {
                // Existence is checked on commod_info only; the sku and sub-code writes follow the
                // same insert-or-update choice.
                Cursor cursor = db.rawQuery("select * from commod_info where id = ? limit 1", new String[]{String.valueOf(commod.getId())});

                long ret = 0;

                ContentValues values = genCommodContentValues(commod);
                SkuInfo skuInfo = commod.getSkuInfo();

                Log.i(TAG, "CommodInfo:" + commod.getId() + "," + commod.getCommodName());

                // Skipping here leaves the commod unwritten, because its commod row is written
                // only in the branches below.
                if (skuInfo == null) {
                    Log.e(TAG, "skuInfo is null:" + commod.getId());
                    cursor.close();
                    continue;
                }
                ContentValues skuInfoValues = genSkuContentValues(skuInfo);
                // A null or empty viceCodes list yields no values; batchInsertSubCode then returns
                // 0, which passes the check.
                List<ContentValues> codeValuesList = genSkuCodeContentValues(commod.getViceCodes());
                if (!cursor.moveToNext()) {
                    ret = db.insert("commod_info", null, values);
                    long subRet = db.insert("commod_sku_info", null, skuInfoValues);
                    long subCodeRet = batchInsertSubCode(codeValuesList, db);
                    // The sub-code check is < 0 because batchInsertSubCode returns -1 when an
                    // insert throws and a sum of row ids otherwise, which is 0 for no codes.
                    if (ret < 1 || subRet < 1 || subCodeRet < 0) {
                        failed = true;
                        cursor.close();
                        break;
                    }
                } else {
                    ret = db.update("commod_info", values, "id = ?", new String[]{String.valueOf(commod.getId())});
                    // The sku row is matched by idDesc, not by commod id, so an idDesc not yet
                    // stored updates no row and fails the batch.
                    long subRet = db.update("commod_sku_info", skuInfoValues, "idDesc = ?", new String[]{String.valueOf(skuInfo.getIdDesc())});
                    // Sub codes are replaced wholesale: every code of the commod is deleted and
                    // the current list reinserted, so codes dropped on the server disappear here.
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
        // Ending without setTransactionSuccessful undoes every commod, sku and sub-code write of
        // this call.
        db.endTransaction();
        DBHelper.closeDb(db);

        if (failed) {
            return 1;
        }

        // Downloads are queued only after commit, so a rolled-back batch never triggers image
        // writes.
        batchUpdateCommodImage(commods);
        return 0;
    }

    /**
     * 异步下载商品图片保存到sqlite
     *
     * @param commodities 商品列表
     */
    private void batchUpdateCommodImage(List<CommodInfo> commodities) {
        // 异步下载图片
        ExecutorService executorService = MyApplication.getExecutorService();
        // Each commod is handled on its own; entries without an http URL keep whatever thumbnail
        // row they had.
        for (CommodInfo commodInfo : commodities) {
            final String url = commodInfo.getThumbnail();
            if (StringUtils.isEmpty(url) || !StringUtils.startsWith(url, "http")) {
                continue;
            }
            // The default placeholder image is not downloaded; its thumbnail is cleared right away
            // on the calling thread.
            if (StringUtils.contains(url, "default_thumb.png")) {
                Log.i("DBTool", "默认图片[" + url + "]设置为空");
                updateCommodImage(commodInfo.getId(), "");
                continue;
            }
            // Each download runs on the executor from MyApplication and writes through
            // updateCommodImage, which opens its own connection, so writes can land after
            // updateCommods has returned.
            executorService.execute(() -> {
                try {
                    byte[] imageByte = OkHttp3Util.downloadImage(url);
                    // A null body means nothing to store; the old thumbnail row is left as it was.
                    if (null == imageByte) {
                        return;
                    }
                    // NO_WRAP keeps the base64 on one line; this text is what getCommods returns
                    // as the thumbnail.
                    String base64 = Base64.encodeToString(imageByte, Base64.NO_WRAP);
                    updateCommodImage(commodInfo.getId(), base64);
                } catch (IOException e) {
                    // Only IOException is caught; a failure is logged for that commod and does not
                    // affect the others.
                    Log.e("DBTool", "商品[" + commodInfo.getCommodName() + "]图片下载失败:" + e.getMessage());
                }
            });
        }

    }

    /**
     * Upserts the base64 image of one commod into commod_thumbnail, keyed by commodId; an empty
     * base64 clears the image but keeps the row. It opens and closes its own connection so it can
     * run from executor threads.
     */
    private void updateCommodImage(Integer commodId, String base64) {
        SQLiteDatabase db = DBHelper.getDb();
        // 查询数据是否存在
        String querySql = "select commodId from commod_thumbnail where commodId = ?";
        // rawQuery的参数只支持String值，所以即使是int类型，也需要转成String值
        Cursor cursor = db.rawQuery(querySql, new String[]{String.valueOf(commodId)});
        ContentValues values = new ContentValues();
        values.put("thumbnail", base64);
        // Existing row: only thumbnail changes. New row: commodId is added to the same values
        // before the insert.
        if (cursor.moveToNext()) {
            db.update("commod_thumbnail", values, "commodId = ?", new String[]{String.valueOf(commodId)});
        } else {
            values.put("commodId", commodId);
            db.insert("commod_thumbnail", null, values);
        }
        Log.i("DBTool", "商品[" + commodId + "]更新图片成功");
        cursor.close();
        DBHelper.closeDb(db);
    }

    /**
     * 批量保存规格子码信息
     *
     * @return -1异常
     */
    private long batchInsertSubCode(List<ContentValues> values, SQLiteDatabase db) {
        // Runs on the caller's connection inside its transaction; it neither opens nor closes db.
        try {
            long rows = 0;
            for (ContentValues value : values) {
                // The returned total is a sum of new row ids, not a row count; only the -1 from
                // the catch is read as failure by updateCommods.
                rows += db.insert("commod_sku_sub_code", null, value);
            }
            return rows;
        } catch (Exception e) {
            Log.e("DBTool", "batchInsertSubCode error:" + e.getMessage());
            return -1;
        }
    }

    /**
     * Maps a commod to commod_info columns, storing removed 0 and sortId 999999 when the bean
     * leaves them null, so list filters treat it as active and ordering puts it last.
     */
    private ContentValues genCommodContentValues(final CommodInfo commodInfo) {
        ContentValues value = new ContentValues();
        value.put("id", commodInfo.getId());
        value.put("merchId", commodInfo.getMerchId());
        value.put("shopId", commodInfo.getShopId());
        value.put("commodName", commodInfo.getCommodName());
        value.put("categoryId", commodInfo.getCategoryId());
        value.put("commodDesc", commodInfo.getCommodDesc());
        // thumbnail holds the image URL from the server; the downloaded image itself lives in
        // commod_thumbnail.
        value.put("thumbnail", commodInfo.getThumbnail());
        value.put("state", commodInfo.getState());
        value.put("feeMode", commodInfo.getFeeMode());
        value.put("removed", null != commodInfo.getRemoved() ? commodInfo.getRemoved() : 0);
        value.put("createTime", commodInfo.getCreateTime());
        value.put("updateTime", commodInfo.getUpdateTime());
        value.put("allowTalkPrice", commodInfo.getAllowTalkPrice());
        value.put("sortId", null != commodInfo.getSortId() ? commodInfo.getSortId() : 999999);
        return value;
    }

    /**
     * Maps one sku to commod_sku_info columns; unitId and qualityDay default to 0, specs and place
     * to empty text.
     */
    private ContentValues genSkuContentValues(final SkuInfo sku) {
        ContentValues value = new ContentValues();
        value.put("idDesc", sku.getIdDesc());
        value.put("merchId", sku.getMerchId());
        value.put("shopId", sku.getShopId());
        value.put("commodId", sku.getCommodId());
        value.put("supply", sku.getSupply());
        value.put("state", sku.getState());
        value.put("price", sku.getPrice());
        value.put("costPrice", sku.getCostPrice());
        value.put("createTime", sku.getCreateTime());
        value.put("updateTime", sku.getUpdateTime());
        value.put("skuCode", sku.getSkuCode());
        value.put("profitRate", sku.getProfitRate());
        value.put("unitId", null != sku.getUnitId() ? sku.getUnitId() : 0);
        value.put("commoditySpecs", StringUtils.defaultString(sku.getCommoditySpecs()));
        value.put("place", StringUtils.defaultString(sku.getPlace()));
        // A non-empty produceDate keeps only its first ten characters, such as the date part of a
        // "yyyy-MM-dd HH:mm:ss" value, so it must be at least ten characters long or substring
        // throws.
        final String produceDate = StringUtils.defaultString(sku.getProduceDate());
        value.put("produceDate",
                StringUtils.isNotEmpty(produceDate) ? produceDate.substring(0, 10) : produceDate);
        value.put("qualityDay", null != sku.getQualityDay() ? sku.getQualityDay() : 0);
        value.put("memberPrice", sku.getMemberPrice());
        return value;
    }

    /**
     * Builds one commod_sku_sub_code row per sub code; the code's idDesc becomes the id column and
     * its skuIdDesc becomes skuId, which getCommodDbInfoBySubCode later follows to the sku.
     */
    private List<ContentValues> genSkuCodeContentValues(final List<CommodSkuSubCode> skuCodes) {
        if (CollectionUtil.isEmpty(skuCodes)) {
            // An empty immutable list lets callers loop without a null check.
            return Collections.emptyList();
        }
        List<ContentValues> ls = new ArrayList<>(skuCodes.size());
        for (CommodSkuSubCode skuCode : skuCodes) {
            ContentValues value = new ContentValues();
            value.put("id", skuCode.getIdDesc());
            value.put("merchId", skuCode.getMerchId());
            value.put("shopId", skuCode.getShopId());
            value.put("commodId", skuCode.getCommodId());
            value.put("skuId", skuCode.getSkuIdDesc());
            value.put("skuCode", skuCode.getSkuCode());
            ls.add(value);
        }
        return ls;
    }

    /**
     * 保存收银员信息
     *
     * @return 0成功 1失败
     */
    public int saveCashier(final String jsonStr) {
        Log.i("DBTool", "saveCashier");
        // loginPwd is stored exactly as received; localLoginVerify compares it with the SHA-256
        // hex of the typed password, so callers must pass that digest, not the plain password.
        final MerchantCashier cashier = JSON.parseObject(jsonStr, MerchantCashier.class);
        if (null == cashier) {
            return 1;
        }
        SQLiteDatabase db = DBHelper.getDb();
        // 查询数据是否存在
        String querySql = "select * from merchant_cashier_info where loginName = ? limit 1";
        // Cashiers are matched by loginName, not id, so a save with a known login name overwrites
        // that row, id included.
        Cursor cursor = db.rawQuery(querySql, new String[]{cashier.getLoginName()});
        ContentValues values = new ContentValues();
        values.put("id", cashier.getId());
        values.put("merchId", cashier.getMerchId());
        values.put("merchantName", cashier.getMerchantName());
        values.put("shopId", cashier.getShopId());
        values.put("shopName", cashier.getShopName());
        values.put("cashierName", cashier.getCashierName());
        values.put("loginName", cashier.getLoginName());
        values.put("loginPwd", cashier.getLoginPwd());
        values.put("status", cashier.getStatus());
        values.put("createTime", cashier.getCreateTime());
        values.put("updateTime", cashier.getUpdateTime());
        // Saving counts as a login: lastLoginTime is set to now on both insert and update.
        values.put("lastLoginTime", DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        if (cursor.moveToNext()) {
            int updateRow = db.update("merchant_cashier_info", values, "loginName = ?",
                    new String[]{cashier.getLoginName()});
            // update returns 0 when the row vanished between the lookup and the write.
            if (updateRow < 1) {
                cursor.close();
                DBHelper.closeDb(db);
                return 1;
            }
        } else {
            long insertRowID = db.insert("merchant_cashier_info", null, values);
            if (insertRowID < 0) {
                cursor.close();
                DBHelper.closeDb(db);
                return 1;
            }
        }
        cursor.close();
        DBHelper.closeDb(db);
        return 0;
    }

    /**
     * 本地登录验证
     *
     * @return {"resultCode":0,"data":{}}
     */
    public String localLoginVerify(final String loginInfo) {
        Log.i("DBTool", "localLoginVerify");
        // loginInfo must be a JSON object with loginName and loginPwd; resultCode is -1 for an
        // unknown cashier, 0 for success and 1 for a wrong password.
        JSONObject jsonObject = JSON.parseObject(loginInfo);
        final String loginName = jsonObject.getString("loginName");
        final String loginPwd = jsonObject.getString("loginPwd");
        JSONObject result = new JSONObject();
        SQLiteDatabase db = DBHelper.getDb();
        //查询收银员是否存在
        String sql = "select * from merchant_cashier_info where loginName = ? limit 1";
        // Lookup is by loginName alone; merchant and shop are not checked.
        Cursor cursor = db.rawQuery(sql, new String[]{loginName});
        if (!cursor.moveToNext()) {
            // 收银员不存在
            result.put("resultCode", -1);
        } else if (StringUtils.equals(cursor.getString(cursor.getColumnIndex("loginPwd")),
                sha256Encrypt(loginPwd))) {
            // SHA256加密密码
            result.put("resultCode", 0);
            // The cashier row read back from the table becomes the reply's data.
            MerchantCashier cashier = genCashierFromDB(cursor);
            result.put("data", cashier);
            // 更新最后登录时间
            ContentValues values = new ContentValues();
            values.put("lastLoginTime", DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
            // Only a successful login updates lastLoginTime; failed attempts leave the row
            // unchanged.
            db.update("merchant_cashier_info", values, "loginName = ?",
                    new String[]{cashier.getLoginName()});
        } else {
            // 用户名或密码错误
            result.put("resultCode", 1);
        }
        cursor.close();
        DBHelper.closeDb(db);
        String resultStr = result.toJSONString();
        Log.i("DBTool", "localLoginVerify resultCode:" + result.getInteger("resultCode"));
        return resultStr;
    }

    /**
     * Looks up a cashier by id on its own connection and wraps it with okReturn; a missing row or
     * a read error gives an error reply.
     */
    public String getCashierById(final String cashierId) {
        Log.i("DBTool", "getCashierById cashierId:" + cashierId);
        SQLiteDatabase db = DBHelper.getDb();
        String sql = "select * from merchant_cashier_info where id = ? limit 1";
        Cursor cursor = db.rawQuery(sql, new String[]{cashierId});
        MerchantCashier cashier = null;
        try {
            if (cursor.moveToNext()) {
                cashier = genCashierFromDB(cursor);
            }
        } catch (Exception e) {
            Log.e("DBTool", e.getMessage());
        } finally {
            cursor.close();
            DBHelper.closeDb(db);
        }
        if (null == cashier) {
            return errorReturn("查询收银员信息失败");
        }
        return okReturn(cashier);

    }

    /**
     * 查询收银员信息
     */
    public MerchantCashier getCashierInfoById(final String cashierId, SQLiteDatabase db) throws Exception {
        MerchantCashier cashier = null;
        try {
            // Uses the caller's connection and leaves it open; returns null when no row matches.
            String sql = "select * from merchant_cashier_info where id = ? limit 1";
            Cursor cursor = db.rawQuery(sql, new String[]{cashierId});
            if (cursor.moveToNext()) {
                cashier = genCashierFromDB(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            // Rethrows with only the message, so the caller sees a plain Exception without the
            // original type.
            throw new Exception(e.getMessage());
        }
        return cashier;
    }

    /**
     * 从表中读取收银员信息
     */
    private MerchantCashier genCashierFromDB(final Cursor cursor) {
        // Fills the fields the login and list paths use; updateTime is not read, so beans from
        // here carry no update time.
        MerchantCashier cashier = new MerchantCashier();
        cashier.setId(cursor.getInt(cursor.getColumnIndex("id")));
        cashier.setMerchId(cursor.getInt(cursor.getColumnIndex("merchId")));
        cashier.setMerchantName(cursor.getString(cursor.getColumnIndex("merchantName")));
        cashier.setShopId(cursor.getInt(cursor.getColumnIndex("shopId")));
        cashier.setShopName(cursor.getString(cursor.getColumnIndex("shopName")));
        cashier.setCashierName(cursor.getString(cursor.getColumnIndex("cashierName")));
        cashier.setLoginName(cursor.getString(cursor.getColumnIndex("loginName")));
        cashier.setLoginPwd(cursor.getString(cursor.getColumnIndex("loginPwd")));
        cashier.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        cashier.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
        cashier.setLastLoginTime(cursor.getString(cursor.getColumnIndex("lastLoginTime")));
        return cashier;
    }

    /**
     * SHA-256加密
     */
    public String sha256Encrypt(final String srcStr) {
        // Returns the lowercase hex digest, 64 characters for SHA-256, or null if the algorithm is
        // unavailable; srcStr must not be null since getBytes runs before the try.
        String result = "";
        // getBytes uses the platform default charset, so the digest of non-ASCII text depends on
        // it.
        byte[] btInput = srcStr.getBytes();
        try {
            // 获得SHA-256 散列算法
            MessageDigest mdInst = MessageDigest.getInstance("SHA-256");
            //使用 指定的字节数组更新摘要
            mdInst.update(btInput);
            //获得密文
            byte[] md = mdInst.digest();
            //把密文转成十六进制的字符串形式
            result = bytes2Hex(md);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        return result;
    }

    /**
     * Hex-encodes each byte as two lowercase digits: a byte of -1 gives "ff" and 10 gives "0a", so
     * the output is twice the input length.
     */
    public String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            // 默认int b = bytes[i]，但是byte是有符号类型，会多一个负值情况，需要转成无符号再转成int(tmp)
            int b = bts[i] & 0xFF;
            tmp = Integer.toHexString(b);
            // toHexString drops leading zeros, so single-digit values are padded back to two
            // characters.
            if (tmp.length() == 1) {
                des += "0";
            }
            des += tmp;
        }
        return des;
    }

    /**
     * 查询商品活动
     */
    public String getCommodAcitivities(final String queryParam) {
        Log.i("DBTool", "getCommodAcitivities queryJson:" + queryParam);
        // Returns, inside okReturn, every activity-sku pair of the shop whose activity is enabled,
        // not removed and running now, newest activity first.
        JSONObject jsonObject = JSON.parseObject(queryParam);
        List<String> argsList = new ArrayList<>();
        // The time bounds compare text, which works because stored times share the zero-padded
        // "yyyy-MM-dd HH:mm:ss" form, so text order equals time order.
        final String currTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        argsList.add(currTime);
        argsList.add(currTime);
        argsList.add(jsonObject.getString("merchId"));
        argsList.add(jsonObject.getString("shopId"));
        // Here a null removed counts as not removed, because of the explicit is null test.
        String querySql = " where (a.removed is null or a.removed != 1) and a.status = 1 and b.activiId = a.id " +
                " and a.effectStartTime <= ? and a.effectEndtime >= ?" +
                " and a.merchId = ? and a.shopId = ? ";
        SQLiteDatabase db = DBHelper.getDb();
        // The comma join with b.activiId = a.id yields one row per activity sku; an activity
        // without skus is not returned.
        String sql = "select a.*,b.* from tb_market_activi a,tb_market_activi_sku b  " +
                querySql + " order by a.id desc, b.commodId desc ";
        Log.i("DBTool", "getCommodAcitivities sql:" + sql);
        String[] args = argsList.toArray(new String[]{});
        Log.i("DBTool", "getCommodAcitivities args:" + StringUtils.join(args, ","));
        String resultJson;
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, args);
            List<MarketActivityFullInfo> resultList = new ArrayList<>();
            while (cursor.moveToNext()) {
                resultList.add(genActivityInfoFromDB(cursor));
            }
            Log.i("DBTool", "getCommodAcitivities list:" + JSON.toJSONString(resultList));
            // An empty list is still a success with data [].
            resultJson = okReturn(resultList);
        } catch (Exception e) {
            e.printStackTrace();
            String errorMsg = e.getMessage();
            Log.e("DBTool", "getCommodAcitivities error:" + errorMsg);
            resultJson = errorReturn(errorMsg);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            DBHelper.closeDb(db);
        }
        return resultJson;
    }


    /**
     * Reads one joined row into a full-info bean: the activity columns first, then the sku columns
     * commodId, skuId, effectScope and scopePrice.
     */
    private MarketActivityFullInfo genActivityInfoFromDB(final Cursor cursor) {
        MarketActivityFullInfo activi = new MarketActivityFullInfo();
        activi.setId(cursor.getInt(cursor.getColumnIndex("id")));
        activi.setMerchId(cursor.getInt(cursor.getColumnIndex("merchId")));
        activi.setShopId(cursor.getInt(cursor.getColumnIndex("shopId")));
        activi.setActiviName(cursor.getString(cursor.getColumnIndex("activiName")));
        activi.setShortName(cursor.getString(cursor.getColumnIndex("shortName")));
        activi.setActiviType(cursor.getInt(cursor.getColumnIndex("activiType")));
        activi.setDiscount(cursor.getDouble(cursor.getColumnIndex("discount")));
        activi.setEffectStartTime(cursor.getString(cursor.getColumnIndex("effectStartTime")));
        // The column is spelled effectEndtime in SQL and effectEndTime where it is written; SQLite
        // treats column names case-insensitively, so both refer to the same column.
        activi.setEffectEndTime(cursor.getString(cursor.getColumnIndex("effectEndtime")));
        activi.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        activi.setCreateTime(cursor.getString(cursor.getColumnIndex("createTime")));
        activi.setUpdateTime(cursor.getString(cursor.getColumnIndex("updateTime")));
        activi.setRemoved(cursor.getInt(cursor.getColumnIndex("removed")));

        activi.setCommodId(cursor.getInt(cursor.getColumnIndex("commodId")));
        activi.setSkuId(cursor.getString(cursor.getColumnIndex("skuId")));
        activi.setEffectScope(cursor.getInt(cursor.getColumnIndex("effectScope")));
        activi.setScopePrice(cursor.getDouble(cursor.getColumnIndex("scopePrice")));

        return activi;
    }

    /**
     * 同步商品活动配置
     */
    public String downloadCommodActivities2(final String jsonStr) {
        Log.i("DBTool", "downloadCommodActivities2 activitiesJson:" + jsonStr);
        if (StringUtils.isEmpty(jsonStr)) {
            return errorReturn("同步活动配置失败[001]");
        }
        JSONObject jsonObject = JSON.parseObject(jsonStr);
        if (null == jsonObject) {
            return errorReturn("同步活动配置失败[002]");
        }
        final String merchId = jsonObject.getString("merchId");
        final String shopId = jsonObject.getString("shopId");
        if (StringUtils.isEmpty(merchId) || StringUtils.isEmpty(shopId)) {
            return errorReturn("同步活动配置失败[003]");
        }
        JSONArray jsonArray = jsonObject.getJSONArray("activities");
        // Codes: 001 empty input, 002 unparsable or no activities array, 003 missing merchId or
        // shopId, 005 and 007 sync-time failure, 006 write failure.
        if (jsonArray == null) {
            return errorReturn("同步活动配置失败[002]");
        }
        List<MarketActivi> activities = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            MarketActivi activi = jsonArray.getObject(i, MarketActivi.class);
            activities.add(activi);
        }
        // An empty list only stamps the commod_activi sync time and leaves stored activities as
        // they were.
        if (activities.size() == 0) {
            int r = updateDataSyncTimeDb(merchId, shopId, "commod_activi");
            if (r == 1) {
                return errorReturn("同步活动配置失败[005]");
            }
            return okReturn("");
        }
        // 保存业务数据
        if (updateCommodActivities(activities) == 1) {
            return errorReturn("同步活动配置失败[006]");
        }
        // 更新最新同步时间
        if (updateDataSyncTimeDb(merchId, shopId, "commod_activi") == 1) {
            return errorReturn("同步活动配置失败[007]");
        }
        return okReturn("");
    }

    /**
     * 批量更新商品活动
     *
     * @return 0成功 1失败
     */
    private int updateCommodActivities(final List<MarketActivi> activities) {
        if (activities == null || activities.size() == 0) {
            return 1;
        }
        // All activities share one connection and one transaction.
        SQLiteDatabase db = DBHelper.getDb();
        db.beginTransaction();
        // errLine becomes 1 on any failed write; the transaction commits only while it is still 0.
        int errLine = 0;
        for (MarketActivi activity : activities) {
            final String activiId = String.valueOf(activity.getId());
            String dbQuerySql = "select * from tb_market_activi where id = ? limit 1";
            Cursor cursor = db.rawQuery(dbQuerySql, new String[]{activiId});
            ContentValues values = genActivityContentValues(activity);
            // Each activity's activiSkus list must be non-null, since genActivitySkuContentValues
            // iterates it directly.
            List<ContentValues> activiSkuValues = genActivitySkuContentValues(activity.getActiviSkus());
            // An existing activity is updated and its sku links replaced: every link of the
            // activity is deleted and the current list reinserted.
            if (cursor.moveToNext()) {
                // 活动更新
                int rows = db.update("tb_market_activi", values,
                        "id = ?", new String[]{activiId});
                if (rows < 1) {
                    cursor.close();
                    errLine = 1;
                    break;
                } else {
                    // 删除活动下全部商品
                    db.delete("tb_market_activi_sku", "activiId = ?",
                            new String[]{activiId});
                    for (ContentValues activiSkuValue : activiSkuValues) {
                        long insertId = db.insert("tb_market_activi_sku", null, activiSkuValue);
                        // insert returns -1 on failure; setting errLine keeps the whole
                        // transaction from committing.
                        if (insertId < 1) {
                            errLine = 1;
                            break;
                        }
                    }
                }
            } else {
                // 新增活动
                long rowID = db.insert("tb_market_activi", null, values);
                if (rowID < 1) {
                    cursor.close();
                    errLine = 1;
                    break;
                } else {
                    for (ContentValues activiSkuValue : activiSkuValues) {
                        long insertId = db.insert("tb_market_activi_sku", null, activiSkuValue);
                        if (insertId < 1) {
                            errLine = 1;
                            break;
                        }
                    }
                }
            }
            cursor.close();
        }
        if (errLine == 0) {
            db.setTransactionSuccessful();
        }
        db.endTransaction();
        DBHelper.closeDb(db);
        if (errLine != 0) {
            return 1;
        }
        return 0;
    }

    /**
     * 生成活动配置对应的表value
     */
    private ContentValues genActivityContentValues(final MarketActivi activity) {
        ContentValues value = new ContentValues();
        value.put("id", activity.getId());
        value.put("merchId", activity.getMerchId());
        value.put("shopId", activity.getShopId());
        value.put("activiName", activity.getActiviName());
        value.put("shortName", activity.getShortName());
        value.put("activiType", activity.getActiviType());
        value.put("discount", activity.getDiscount());
        value.put("effectStartTime", activity.getEffectStartTime());
        value.put("effectEndTime", activity.getEffectEndTime());
        value.put("status", activity.getStatus());
        // effectScope and scopePrice are written to the activity row; genActivityInfoFromDB reads
        // the same names from the joined result.
        value.put("effectScope", activity.getEffectScope());
        value.put("scopePrice", activity.getScopePrice());
        value.put("createTime", activity.getCreateTime());
        value.put("updateTime", activity.getUpdateTime());
        value.put("removed", activity.getRemoved());
        return value;
    }

    /**
     * 生成活动商品配置对应的表value
     */
    private List<ContentValues> genActivitySkuContentValues(final List<MarketActiviSku> skus) {
        List<ContentValues> list = new ArrayList<>();
        for (MarketActiviSku sku : skus) {
            ContentValues value = new ContentValues();
            value.put("activiId", sku.getActiviId());
            value.put("commodId", sku.getCommodId());
            // skuIdDesc is preferred; the plain skuId is used when it is empty.
            String skuId = sku.getSkuIdDesc();
            if (StringUtils.isEmpty(skuId)) {
                skuId = sku.getSkuId();
            }
            value.put("skuId", skuId);
            list.add(value);
        }
        return list;
    }

    /**
     * Upserts the update time for a business type keyed by type alone, without merchId or shopId;
     * updateDataSyncTimeDb is the per-merchant, per-shop form. Returns 0 on success and 1 on
     * failure.
     */
    private int updateDownloadTime(final String bussinessType) {
        String sql = "select * from data_sysnc_time where bissi_type = ? limit 1";
        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = db.rawQuery(sql, new String[]{bussinessType});
        ContentValues values = new ContentValues();
        values.put("bissi_type", bussinessType);
        values.put("update_time", DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        if (cursor.moveToNext()) {
            int rows = db.update("data_sysnc_time", values, "bissi_type = ?", new String[]{bussinessType});
            if (rows < 1) {
                cursor.close();
                DBHelper.closeDb(db);
                return 1;
            }
        } else {
            long rowId = db.insert("data_sysnc_time", null, values);
            if (rowId < 0) {
                cursor.close();
                DBHelper.closeDb(db);
                return 1;
            }
        }
        cursor.close();
        DBHelper.closeDb(db);
        return 0;
    }

    /**
     * 更新业务数据同步时间
     */
    public String updateDataSyncTime(final String params) {
        // Codes: 001 empty input, 002 unparsable, 003 a missing merchId, shopId or bussinessType;
        // a failed write returns the message without a code.
        if (StringUtils.isEmpty(params)) {
            return errorReturn("处理失败[001]");
        }
        JSONObject jsonObject = JSON.parseObject(params);
        if (null == jsonObject) {
            return errorReturn("处理失败[002]");
        }
        final String merchId = jsonObject.getString("merchId");
        final String shopId = jsonObject.getString("shopId");
        final String bussinessType = jsonObject.getString("bussinessType");
        if (StringUtils.isEmpty(merchId) || StringUtils.isEmpty(shopId) || StringUtils.isEmpty(bussinessType)) {
            return errorReturn("处理失败[003]");
        }
        if (updateDataSyncTimeDb(merchId, shopId, bussinessType) == 1) {
            return errorReturn("处理失败");
        }

        return okReturn("");
    }

    /**
     * Applies a payment result to a stored order and returns an okReturn or errorReturn string. It
     * always writes syncStatus and updateTime, writes payment fields according to the stored
     * payType, and sets status only when the request marks the order paid. Stock is deducted
     * through updateStockByOrderDetail on the same connection, without a transaction.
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

        // The order update and the stock changes below are separate writes, since no transaction
        // is opened here.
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

        // payType and status come from the stored row, not the request, so the request cannot
        // change which fields are written or cause a second deduction.
        String payType = cursor.getString(cursor.getColumnIndex("payType"));
        int storedStatus = cursor.getInt(cursor.getColumnIndex("status"));
        Integer syncStatus = merchantOrderInfo.getSyncStatus();
        ContentValues contentValues = new ContentValues();
        contentValues.put("syncStatus", syncStatus);

        String formatDateStr = null;
        Date payTime = merchantOrderInfo.getPayTime();
        // A missing payTime defaults to now.
        if (payTime == null) {
            payTime = new Date();
        }
        formatDateStr = DateFormatUtils.format(payTime, "yyyy-MM-dd HH:mm:ss");
        // scanpay orders get every payment reference from the request; payTypes containing
        // "balance" get only payTime; any other payType keeps its stored payment fields.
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
        // Any status other than 1 is ignored, so this call cannot move an order to a refund or
        // cancelled state.
        if (status != null) {
            if (status == 1) {
                // 更新订单状态是支付 才更新
                contentValues.put("status", status);
            }
        }

        String dateFormat = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        contentValues.put("updateTime", dateFormat);

        // update holds the affected-row count; it decides the reply only after the stock step.
        int update = db.update("merchant_order_info", contentValues, "orderId = ?", new String[]{orderId});
        // Stock is deducted only when all four hold: this call marks the order paid (status 1),
        // the stored order was not paid yet, the stored payType is not bankpay, and busiType is
        // not CHONGZHI. A null stored payType also passes the bankpay test.
        if (!StringUtils.equals(payType, "bankpay") && status != null && status == 1 && storedStatus != 1) {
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
     * Adjusts commod_sku_info.supply for each detail of an order, subtracting for a sale and
     * adding back when isReturn is true. Quantities use their absolute value, so refund details
     * stored with negative skuNum still add back a positive amount: skuNum -2 with isReturn gives
     * supply + 2.0. It runs on the caller's connection and transaction.
     */
    private void updateStockByOrderDetail(String orderId, boolean isReturn, SQLiteDatabase db) {
        String sql = "select skuId,skuNum from merchant_order_detail where orderId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{orderId});
        while (cursor.moveToNext()) {
            String skuId = cursor.getString(cursor.getColumnIndex("skuId"));
            double skuNum = Math.abs(cursor.getDouble(cursor.getColumnIndex("skuNum")));
            String updateSql;
            if (isReturn) {
                // skuNum is a double written into the SQL text; the sku is matched by idDesc
                // through a bound argument.
                updateSql = "update commod_sku_info set supply = supply + " + skuNum + " where idDesc = ?";
            } else {
                updateSql = "update commod_sku_info set supply = supply - " + skuNum + " where idDesc = ?";
            }
            Log.i("DBTool", "updateStockByOrderDetail sql:" + updateSql);
            db.execSQL(updateSql, new String[]{skuId});
        }
        cursor.close();
    }

    /**
     * Older update entry returning 0 or 1. For scene "pay" it writes syncStatus and, for scanpay
     * orders, the payment fields, status 1 and updateTime; scene "refund" returns 0 without
     * writing; any other scene returns 1. It never touches stock.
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

            // Non-scanpay orders get only syncStatus, and their updateTime is left unchanged.
            if (StringUtils.equals(payType, "scanpay")) {
                Date payTime = merchantOrderInfo.getPayTime();
                // A missing payTime is written as empty text, which parseCursorToOrderInfo reads
                // as not paid yet.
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

            // An update that matches no row returns 1.
            int update = db.update("merchant_order_info", contentValues, "orderId = ?", new String[]{orderId});
            cursor.close();
            DBHelper.closeDb(db);
            if (update < 1) {
                return 1;
            }
            return 0;
        }
        cursor.close();
        DBHelper.closeDb(db);
        // Unknown scenes still need the order to exist; a missing order has already returned 1.
        if (StringUtils.equals("refund", scene)) {
            return 0;
        }
        return 1;
    }

    /**
     * Upserts the time of the last successful download for one business type, merchant and shop,
     * using now as update_time. Returns 0 on success and 1 when the insert or update fails.
     * Download methods call it only after their data committed.
     */
    private int updateDataSyncTimeDb(String merchId, String shopId, String bussinessType) {
        SQLiteDatabase db = DBHelper.getDb();
        String selectSql = "select * from data_sysnc_time where bissi_type = ? and merchId = ? and shopId = ? limit 1";
        // args is reused for the update's where clause, so its order must match both where texts:
        // type, merchId, shopId.
        String[] args = new String[]{bussinessType, merchId, shopId};
        Cursor cursor = db.rawQuery(selectSql, args);
        boolean flag;
        ContentValues contentValues = new ContentValues();
        contentValues.put("bissi_type", bussinessType);
        String dateFormat = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        contentValues.put("update_time", dateFormat);
        if (!cursor.moveToNext()) {
            // merchId and shopId are added only for inserts; updates leave them because they are
            // part of the key.
            contentValues.put("merchId", merchId);
            contentValues.put("shopId", shopId);
            long rowId = db.insert("data_sysnc_time", null, contentValues);
            if (rowId < 0) {
                flag = true;
            } else {
                flag = false;
            }
        } else {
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
     * Returns the stored update_time for a type, merchant and shop, or empty text inside a success
     * reply when none is stored. Codes: 001 empty input, 002 missing a key field.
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
        // The loop body runs at most once; the break ends it after the single row.
        while (cursor.moveToNext()) {
            String updateTime = cursor.getString(cursor.getColumnIndex("update_time"));
            if (StringUtils.isNotEmpty(updateTime))
                lastDownloadTime = updateTime;
            break;
        }
        cursor.close();
        DBHelper.closeDb(db);
        return okReturn(lastDownloadTime);
    }

    /**
     * Creates a new order with its detail rows in one transaction and returns the generated
     * orderId with createTime, orderTime and, when present, payTime. Any orderId in the input is
     * replaced with one from ID_WORKER. An order already paid (status 1) deducts stock inside the
     * same transaction, except CHONGZHI orders.
     */
    public String addOrder(String orderJson) {
        LogUtil.i("DBTool", "addOrder orderJson:" + orderJson);
        MerchantOrderInfo merchantOrderInfo = JSON.parseObject(orderJson, MerchantOrderInfo.class);
        if(merchantOrderInfo == null) {
            return errorReturn("订单信息解析异常");
        }
        // The finally below always ends this transaction, whether the inserts succeed or throw.
        SQLiteDatabase db = DBHelper.getDb();
        db.beginTransaction();
        // The generated id is set before the content values are built so the order and its details
        // share it.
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
                if (insert < 1)
                    throw new Exception("保存订单数据失败");

                // 保存购物车信息
                List<MerchantOrderDetail> detailList = merchantOrderInfo.getDetailList();
                // Detail rows get the order's id and createTime; a refundType of 0 stores negative
                // quantities and totals.
                List<ContentValues> list = genOrderDetailContentValues(detailList, merchantOrderInfo);
                for (ContentValues cv : list) {
                    insert = db.insert("merchant_order_detail", null, cv);
                    if (insert < 1)
                        throw new Exception("保存购物车数据失败");
                }

                Integer status = merchantOrderInfo.getStatus();
                // Orders paid at creation deduct stock here; orders paid later deduct in
                // updateOrder2 when their status first becomes 1.
                if (status != null && status == 1) {
                    if (!StringUtils.equals(merchantOrderInfo.getBusiType(), "CHONGZHI"))
                        updateStockByOrderDetail(orderIdStr, false, db);   // 下单后就可以减去库存
                }
                // Committing only after all inserts and the stock update means a failed detail
                // insert leaves neither the order nor a stock change.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                isError = true;
                errorMsg = e.getMessage();
                Log.e("DBTool", "addOrder error:" + errorMsg);
            }
        } finally {
            // endTransaction runs in finally, so a thrown error rolls back instead of leaving the
            // transaction open.
            db.endTransaction();
            DBHelper.closeDb(db);
        }

        if (isError)
            return errorReturn("创建订单失败[" + errorMsg + "]");

        JSONObject data = new JSONObject();
        data.put("orderId", merchantOrderInfo.getOrderId());
        // contentValues is non-null here, because the error check above returns whenever building
        // or inserting failed.
        data.put("createTime", contentValues.get("createTime"));
        data.put("orderTime", contentValues.get("orderTime"));
        // genOrderContentValues sets payTime only for non-scanpay orders, so scanpay replies carry
        // no payTime.
        String payTime = (String) contentValues.get("payTime");
        if (!StringUtils.isEmpty(payTime))
            data.put("payTime", payTime);
        LogUtil.i("DBTool", "addOrder response:" + JSON.toJSONString(data, SerializerFeature.WriteDateUseDateFormat));
        return okReturn(data);
    }

    /**
     * Turns order details into merchant_order_detail rows. refundType 0 flips the sign of skuNum
     * and skuTotalAmount while unit prices stay positive: skuNum 2 and total 10.00 become -2.0 and
     * -10.0. Each detail's skuNum must be non-null.
     */
    private List<ContentValues> genOrderDetailContentValues(List<MerchantOrderDetail> detailList, MerchantOrderInfo merchantOrderInfo) {
        List<ContentValues> list = new ArrayList<>();

        // 退款单的数量和金额记为负数
        Integer refundType = merchantOrderInfo.getRefundType();
        int sign = 1;
        if (refundType != null) {
            if (refundType == 0)
                sign = -1;
        }

        for (MerchantOrderDetail info : detailList) {
            ContentValues contentValues = new ContentValues();

            contentValues.put("orderId", merchantOrderInfo.getOrderId());
            contentValues.put("skuId", info.getSkuId());
            contentValues.put("skuNum", info.getSkuNum().doubleValue() * sign);
            contentValues.put("rawPrice", defaultBigDecimalDoubleValue(info.getRawPrice()));
            contentValues.put("skuPrice", defaultBigDecimalDoubleValue(info.getSkuPrice()));
            contentValues.put("skuTotalAmount", sign * defaultBigDecimalDoubleValue(info.getSkuTotalAmount()));
            contentValues.put("tagInfo", info.getTagInfo());
            contentValues.put("comment", info.getComment());
            // Every detail gets the order's createTime, or now when it is missing.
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
            // Weight is stored only when positive, so unweighed items leave the column unset and
            // parseCursorToDetailInfo skips it.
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
                // ROUND_UP rounds away from zero at two places: 1.231 becomes 1.24.
                costPrice = BigDecimal.valueOf(costPrice).setScale(2, BigDecimal.ROUND_UP).doubleValue();
                contentValues.put("costPrice", costPrice);
            }

            list.add(contentValues);
        }
        return list;
    }

    /**
     * Null-safe conversion for optional amounts; null becomes 0.0.
     */
    private double defaultBigDecimalDoubleValue(BigDecimal bigDecimal) {
        if (bigDecimal == null)
            return 0d;
        return bigDecimal.doubleValue();
    }

    /**
     * Maps an order to merchant_order_info columns. orderTime and createTime both come from the
     * order's createTime or now, and payTime gets the same value unless payType is scanpay, which
     * is paid later. rawAmount, amount and realAmount must be non-null.
     */
    private ContentValues genOrderContentValues(MerchantOrderInfo info) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("merchId", info.getMerchId());
        contentValues.put("shopId", info.getShopId());

        // 收银员
        contentValues.put("cashierId", info.getCashierId());
        // orderSource is 1 for every order written here, including refund orders built from other
        // orders.
        contentValues.put("orderSource", 1);

        contentValues.put("orderId", info.getOrderId());
        contentValues.put("paymentId", info.getPaymentId());

        // Reference ids default to empty text instead of null.
        contentValues.put("remoteOrderId", StringUtils.defaultString(info.getRemoteOrderId()));
        contentValues.put("userOrderId", StringUtils.defaultString(info.getUserOrderId()));
        contentValues.put("bankOrderId", StringUtils.defaultString(info.getBankOrderId()));

        contentValues.put("rawAmount", info.getRawAmount().doubleValue());
        contentValues.put("amount", info.getAmount().doubleValue());
        contentValues.put("realAmount", info.getRealAmount().doubleValue());
        contentValues.put("status", info.getStatus());

        // One formatted time serves orderTime, createTime and, for non-scanpay orders, payTime.
        Date createTime = info.getCreateTime();
        if (createTime == null)
            createTime = new Date();
        String formatDateStr = DateFormatUtils.format(createTime, "yyyy-MM-dd HH:mm:ss");
        contentValues.put("orderTime", formatDateStr);

        String payType = info.getPayType();
        contentValues.put("payType", payType);
        if (!StringUtils.equals("scanpay", payType))
            contentValues.put("payTime", formatDateStr);

        contentValues.put("payMethod", info.getPayMethod());
        // A missing refund total is stored as 0, so later refunds add to zero.
        contentValues.put("refundAmount", info.getRefundAmount() != null ? info.getRefundAmount().doubleValue() : 0d);
        // A missing refundTime is stored as empty text; parseCursorToOrderInfo leaves refundTime
        // unset for it.
        contentValues.put("refundTime", info.getRefundTime() != null ? DateFormatUtils.format(info.getRefundTime(), "yyyy-MM-dd HH:mm:ss") : "");
        contentValues.put("userOpenId", info.getUserOpenId());
        contentValues.put("comment", info.getComment());
        contentValues.put("dropType", info.getDropType());
        contentValues.put("discountRate", info.getDiscountRate() != null ? info.getDiscountRate().doubleValue() : 0d);
        contentValues.put("fetchNo", info.getFetchNo());

        contentValues.put("createTime", formatDateStr);
        contentValues.put("updateTime", DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));

        contentValues.put("salemanId", info.getSalemanId());
        contentValues.put("cutAmount", info.getCutAmount() != null ? info.getCutAmount().doubleValue() : 0d);
        contentValues.put("memberCouponId", info.getMemberCouponId());
        contentValues.put("busiType", info.getBusiType());
        contentValues.put("syncStatus", info.getSyncStatus());
        contentValues.put("rawOrderId", StringUtils.defaultString(info.getRawOrderId()));

        // memberId, memberMobile and refundType are written only when present, leaving those
        // columns unset otherwise.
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
            // Balance, cost and profit totals are rounded up to two places, away from zero: 2.001
            // becomes 2.01.
            balanceAmount = balanceAmount.setScale(2, BigDecimal.ROUND_UP);
            contentValues.put("balanceAmount", balanceAmount.doubleValue());
        }

        Double costTotalAmount = info.getCostTotalAmount();
        if (costTotalAmount != null) {
            costTotalAmount = BigDecimal.valueOf(costTotalAmount).setScale(2, BigDecimal.ROUND_UP).doubleValue();
            contentValues.put("costTotalAmount", costTotalAmount);
        }

        Double profitTotalAmount = info.getProfitTotalAmount();
        if (profitTotalAmount != null) {
            profitTotalAmount = BigDecimal.valueOf(profitTotalAmount).setScale(2, BigDecimal.ROUND_UP).doubleValue();
            contentValues.put("profitTotalAmount", profitTotalAmount);
        }

        return contentValues;
    }


    /**
     * Builds the failure reply {"resultCode":1,"errorMsg":...}; getNegativeOrderInfo and
     * batchUpdateOrderAfterRefundSuccess parse it back and test resultCode.
     */
    public static String errorReturn(String errorMsg) {
        JSONObject response = new JSONObject();
        response.put("resultCode", 1);
        response.put("errorMsg", errorMsg);
        return response.toJSONString();
    }

    /**
     * Builds the success reply {"resultCode":0,"data":...}, serializing Date fields in data as
     * formatted text rather than epoch numbers.
     */
    public static String okReturn(Object data) {
        JSONObject response = new JSONObject();
        response.put("resultCode", 0);
        response.put("data", data);
        return JSON.toJSONString(response, SerializerFeature.WriteDateUseDateFormat);
    }

	/**
	 * Returns, inside okReturn, one page of a shop's orders newest first, with optional filters on
	 * order id, raw order id, a create-time range and sync state. withDetail "1" adds detail
	 * lines; withSum "1" adds received, refunded and net totals over every matching order, not
	 * just the page.
	 */
	public String getOrderList(String queryJson) {
		Log.i("DBTool", "getOrderList queryJson:" + queryJson);
		JSONObject json = JSON.parseObject(queryJson);
		// Args are collected as objects, but only strings are added, so the toArray into String[]
		// below succeeds.
		List<Object> argList = new ArrayList<Object>();

		// 获取传近来的参数
		String merchId = json.getString("merchId");
		// A missing merchId or shopId gives an empty page wrapped in okReturn, unlike getCommods,
		// which returns it unwrapped.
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
			// orderId is a substring match and orderIdFull below an exact one; both may be given
			// together.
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
			// Times compare as "yyyy-MM-dd HH:mm:ss" text; the range includes beginTime and
			// excludes endTime.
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
			// syncStatus "1" lists synced orders; any other value lists unsynced orders that are
			// paid, fully refunded or partly refunded, the same set existsUnsyncOrder counts.
			if (StringUtils.equals("1", syncStatus)) {//已同步
				sqlCondition += " and syncStatus = 1 ";
			} else {
				sqlCondition += " and (syncStatus = 0 or syncStatus is null) and status in(1,2,3) ";

			}
		}

		// 是否携带订单详情
		String withDetail = json.getString("withDetail");
		int currentPage = NumberUtils.toInt(json.getString("currentPage"));
		if (currentPage <= 0) {
			currentPage = 1;
		}
		int pageSize = NumberUtils.toInt(json.getString("pageSize"));
		if (pageSize <= 0) {
			pageSize = 25;
		}
		// pageSize ends up between 1 and 2500, default 25.
		if (pageSize > 2500) {
			pageSize = 2500;
		}

		String[] args = argList.toArray(new String[] {});
		Log.i("DBTool", "getOrderList args:" + StringUtils.join(args, ","));

		// 查总数
		String countSql = "select count(*) totalCount from merchant_order_info  where " + sqlCondition;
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
		// The column name must match the alias "totalCount" in countSql.
		int totalCount = countQuery.getInt(countQuery.getColumnIndex("totalCount"));
		// Ceiling division: 51 orders at 25 per page give 3 pages.
		int totalPages = totalCount / pageSize;
		if (totalCount % pageSize > 0) {
			totalPages = totalPages + 1;
		}
		countQuery.close();

		// 排序和分页只用于列表查询，汇总查询使用不带分页的条件
		String orderLimit = " order by id desc limit " + (currentPage - 1) * pageSize + "," + pageSize;

		// The paging clause is appended only to the list query; the sum queries below reuse
		// sqlCondition without it.
		String queryOrderListSql = "select * from merchant_order_info where " + sqlCondition + orderLimit;
		Log.i("DBTool", "getOrderList sql:" + queryOrderListSql);
		Cursor orderListQuery = db.rawQuery(queryOrderListSql, args);
		List<MerchantOrderInfo> orderlist = new ArrayList<MerchantOrderInfo>();

		String withSum = json.getString("withSum");
		Map<String, BigDecimal> sumResultMap = new HashMap<String, BigDecimal>();
		String error = "";

		try {
			while (orderListQuery.moveToNext()) {
				// Each row is parsed on the same connection, which parseCursorToOrderInfo also
				// uses for detail queries.
				orderlist.add(parseCursorToOrderInfo(orderListQuery, withDetail, db));
			}

			// Sums reuse sqlCondition and args, so they cover every matching order across all
			// pages.
			if (StringUtils.equals("1", withSum)) {
				// 总实收
				orderListQuery.close();
				StringBuffer sumProfitAmountSql = new StringBuffer();
				sumProfitAmountSql.append("select ");
				sumProfitAmountSql.append(" sum(realAmount) sumProfitAmount ");
				sumProfitAmountSql.append(" from ");
				sumProfitAmountSql.append(" merchant_order_info ");
				// Received total: realAmount of paid and refunded orders above zero, so negative
				// refund orders are excluded.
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
				// Refund total: status 1 orders with negative realAmount, which are the refund
				// orders, so this sum is negative.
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
				// Sums are rounded HALF_UP to two places; the refund sum is negated to read
				// positive, and the net adds the negative sum: received 100.00 and refunds -30.00
				// give 30.00 refunded and 70.00 net.
				sumResultMap.put("sumRefundAmount",
						NumberUtils.toScaledBigDecimal(sumRefundAmount, 2, RoundingMode.HALF_UP).negate());
				sumResultMap.put("sumRealAmount", NumberUtils
						.toScaledBigDecimal(sumProfitAmount + sumRefundAmount, 2, RoundingMode.HALF_UP));
			}
		} catch (Exception e) {
			error = StringUtils.defaultIfEmpty(e.getMessage(), e.toString());
			Log.e("DBTool", "getOrderList error:" + error);
		} finally {
			// Closes whichever cursor is current: the list cursor, or the last sum cursor when
			// sums were run.
			orderListQuery.close();
			DBHelper.closeDb(db);
		}

		// Any exception turns the reply into an error, with its message or else its type.
		if (StringUtils.isNotEmpty(error)) {
			return errorReturn(error);
		}

		JSONObject result = new JSONObject();
		result.put("totalPages", totalPages);
		result.put("pageSize", pageSize);
		result.put("currentPage", currentPage);
		result.put("data", orderlist);
		if (sumResultMap.size() > 0) {
			// The sum keys sit beside the paging fields in the same object.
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
		// tb_order_refund links a sale order to its refund orders; each refundId is loaded from
		// merchant_order_info, newest first, and one that is not found is added as null.
		Cursor query = db.rawQuery("select * from tb_order_refund where orderId = ? order by refundId desc",
				new String[] { payOrderId });
		try {
			List<MerchantOrderInfo> refundRecords = new ArrayList<MerchantOrderInfo>();
			while (query.moveToNext()) {
				// Uses the connection overload so the outer cursor stays valid while each order is
				// read.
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
			query.close();
			DBHelper.closeDb(db);
		}
	}

	/**
	 * Loads one order, with detail lines when withDetail is "1", on its own connection; returns
	 * null when no row matches or parsing fails, since the exception is swallowed.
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
			query.close();
		} catch (Exception e) {
		} finally {
			DBHelper.closeDb(db);
		}

		return orderInfo;
	}

	/**
	 * Reads the current merchant_order_info row into a bean, rounding amounts HALF_UP to two
	 * places and parsing times with "yyyy-MM-dd HH:mm:ss". orderTime and createTime must be
	 * present and well formed or DateUtils throws; payTime, refundTime and updateTime may be
	 * empty. withDetail "1" also loads the detail lines on the same db.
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
		// Numeric columns that are null, such as memberCouponId or memberId, are read as 0.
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
			// Details left-join sku and commod so a line survives a deleted sku; commodName2 is
			// the current catalog name, which parseCursorToDetailInfo uses when the stored name is
			// empty.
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
		// The order is only checked for existence; the reply holds just the detail lines.
		if (orderInfo == null) {
			return errorReturn("订单不存在");
		}

		List<MerchantOrderDetail> orderDetails = new ArrayList<MerchantOrderDetail>();

		SQLiteDatabase db = DBHelper.getDb();
		//# 查询订单明细
		try {
			// Inner joins keep only lines whose sku and commod still exist locally.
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
			// Only the connection is closed in finally; the cursor is closed on the success path.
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
			// Loads the refund order with its detail lines; this first connection is closed before
			// the other lookups, which open their own.
			orderInfo = getOrderInfoWithDetailByOrderId(orderId, db);
		} catch (Exception e) {
			e.printStackTrace();
			return errorReturn(e.getMessage());
		} finally {
			DBHelper.closeDb(db);
		}
		if (orderInfo == null) {
			return errorReturn("订单不存在");
		}

		// getRefundIdByOrderId returns its own JSON reply, so it is parsed back and a resultCode
		// of 1 is passed on as this method's error.
		JSONObject refundRes = JSON.parseObject(getRefundIdByOrderId(orderId));
		if (refundRes.getInteger("resultCode") == 1) {
			return errorReturn(refundRes.getString("errorMsg"));
		}

		//原订单
		orderInfo.setRawOrder(getOrderInfoByOrderId(orderInfo.getRawOrderId()));

		//退款单
		String refundId = refundRes.getString("data");
		// A new connection is opened for the refund record because the first one was closed above.
		db = DBHelper.getDb();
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
		Cursor cursor = db.rawQuery(
				"select a.commodName from commod_info a,commod_sku_info b where b.commodId = a.id and b.idDesc = ? limit 1",
				new String[] { skuId });
		// Returns empty text when no commod is joined to the sku.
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
		// This uses the same inner joins as getOrderDetailInfo and also reads the sku's unitId.
		Cursor cursor = db.rawQuery(
				"select a.*,c.commodName,b.skuCode,b.unitId from merchant_order_detail a,commod_sku_info b,commod_info c where b.idDesc = a.skuId and c.id = b.commodId and a.orderId = ? ",
				new String[] { orderId });

		List<MerchantOrderDetail> orderDetailList = new ArrayList<MerchantOrderDetail>();
		// A parse error is logged and the lines read so far are returned.
		try {
			while (cursor.moveToNext()) {
				MerchantOrderDetail orderDetail = parseCursorToDetailInfo(cursor);
				orderDetailList.add(orderDetail);
			}
		} catch (Exception e) {
			Log.e("DBTool", "getOrderDetails error:" + e.getMessage());
		} finally {
			cursor.close();
			DBHelper.closeDb(db);
		}

		return orderDetailList;
	}

    /**
     * Reads one detail row from any of the detail queries, including hang_order_detail; the
     * optional columns commodName, commodName2, skuCode, unitId and costPrice are read only when
     * the query selected them. The nested SkuInfo carries the line's price, not the catalog price.
     */
    private MerchantOrderDetail parseCursorToDetailInfo(Cursor cursor) throws Exception {
        MerchantOrderDetail detail = new MerchantOrderDetail();
        detail.setId(cursor.getLong(cursor.getColumnIndex("id")));
        detail.setOrderId(cursor.getString(cursor.getColumnIndex("orderId")));
        detail.setSkuId(cursor.getString(cursor.getColumnIndex("skuId")));
        detail.setSkuNum(cursor.getDouble(cursor.getColumnIndex("skuNum")));
        detail.setRawPrice(NumberUtils.toScaledBigDecimal(cursor.getDouble(cursor.getColumnIndex("rawPrice")), 2, RoundingMode.HALF_UP));
        detail.setSkuPrice(NumberUtils.toScaledBigDecimal(cursor.getDouble(cursor.getColumnIndex("skuPrice")), 2, RoundingMode.HALF_UP));
        detail.setSkuTotalAmount(NumberUtils.toScaledBigDecimal(cursor.getDouble(cursor.getColumnIndex("skuTotalAmount")), 2, RoundingMode.HALF_UP));
        detail.setCreateTime(DateUtils.parseDate(cursor.getString(cursor.getColumnIndex("createTime")), "yyyy-MM-dd HH:mm:ss"));
        detail.setSortby(cursor.getInt(cursor.getColumnIndex("sortby")));
        detail.setFeeMode(cursor.getInt(cursor.getColumnIndex("feeMode")));
        double weight = cursor.getDouble(cursor.getColumnIndex("weight"));
        // Zero or missing weight leaves weight null, matching how genOrderDetailContentValues
        // stores only positive weights.
        if (weight > 0.0) {
            detail.setWeight(NumberUtils.toScaledBigDecimal(weight, 2, RoundingMode.HALF_UP));
        }
        detail.setCommodId(cursor.getInt(cursor.getColumnIndex("commodId")));
        detail.setCategoryId(cursor.getInt(cursor.getColumnIndex("categoryId")));
        detail.setSalemanInfo(cursor.getString(cursor.getColumnIndex("salemanInfo")));
        int commodNameIndex = cursor.getColumnIndex("commodName");
        if (commodNameIndex > 0) {
            String commodName = cursor.getString(commodNameIndex);
            // An empty stored name falls back to commodName2, the catalog name selected by
            // parseCursorToOrderInfo's detail query.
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
        // skuPrice was set just above from a non-null BigDecimal, so this conversion always has a
        // value.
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
        if (StringUtils.isEmpty(idJson)) {
            return 1;
        }
        // An empty input string returns 1; a parsed empty list returns 0 because there is nothing
        // to mark.
        List<String> ids = JSON.parseArray(idJson, String.class);
        if (CollectionUtil.isEmpty(ids)) {
            return 0;
        }
        // one bound placeholder per order id
        String placeholders = StringUtils.repeat("?", ",", ids.size());
        SQLiteDatabase db = DBHelper.getDb();
        ContentValues contentValues = new ContentValues();
        contentValues.put("syncStatus", 1);
        // repeat builds "?,?,?" for three ids; the reply is 0 whatever count is, so ids that match
        // no order are only visible in the log.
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
        JSONObject queryObj = JSON.parseObject(queryJson);
        // Returns 0 when at least one paid or refunded order (status 1, 2 or 3) of the shop is
        // unsynced, meaning syncStatus 0 or null, and 1 when there is none; args bind "0",
        // merchId, shopId.
        List<String> args = new ArrayList<>();
        args.add("0");
        String queryCondi = " and merchId = ? ";
        args.add(queryObj.getString("merchId"));
        queryCondi += " and shopId = ? ";
        args.add(queryObj.getString("shopId"));
        String[] argsArr = args.toArray(new String[]{});
        SQLiteDatabase db = DBHelper.getDb();
        String sql = "select count(*) orderCount from merchant_order_info where (syncStatus is null or syncStatus = ?) and status in (1,2,3)" + queryCondi;
        Log.i("DBTool", "existsUnsyncOrder sql:" + sql);
        Log.i("DBTool", "existsUnsyncOrder args:" + StringUtils.join(argsArr, ","));
        Cursor cursor = db.rawQuery(sql, argsArr);
        try {
            if (cursor.moveToNext()) {
                int orderNumber = cursor.getInt(cursor.getColumnIndex("orderCount"));
                if (orderNumber > 0) {
                    return 0;
                } else {
                    // Having no unsynced orders is routed through the exception path, which logs
                    // it and returns 1.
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
        ContentValues contentValues = genMerchantInfoContentValues(merchantInfo);
        // Upserts by id; an update that changes no row still returns 0, and only a failed insert
        // returns 1.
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
            cursor.close();
            DBHelper.closeDb(db);
        }
        return 0;
    }

    /**
     * Times are written as "yyyy-MM-dd HH:mm:ss" text and only when set, so an update keeps stored
     * times the bean lacks.
     */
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
            cursor.close();
            DBHelper.closeDb(db);
        }
        if (merchantInfo == null) {
            // Both a missing row and a parse error lead to this error reply.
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
        // Leaves db open for the caller; returns null when no row matches.
        cursor.close();
        return merchantInfo;
    }

    /**
     * Reads identity, name and address fields only; lastLoginIp, lastLoginTime and createTime are
     * not read back.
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
        // chargePwd is stored as given; both refund methods compare it with the SHA-256 hex of the
        // typed supervisor password, so the stored value must be that digest.
        ContentValues contentValues = genMerchantShopContentValues(merchantShop);
        String[] args = new String[]{String.valueOf(merchantShop.getId())};
        Cursor cursor = db.rawQuery("select id from merchant_shop_info where id = ? limit 1", args);
        try {
            if (cursor.moveToNext()) {
                // Same upsert-by-id rule as saveMerchantInfo: an update that changes nothing is
                // still success.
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
            cursor.close();
            DBHelper.closeDb(db);
        }
        return 0;
    }

    /**
     * Copies every shop field as is, including status, which parseMerchantShop does not read back.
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
            cursor.close();
            DBHelper.closeDb(db);
        }
        // A missing row and a parse error both end here.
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
        // db stays open; saveRefundOrder2 and sumShiftTradeData call this inside their own
        // connection.
        cursor.close();
        return merchantShop;
    }

    /**
     * 通过门店id查询门店信息
     * @param id
     * @return
     */
    public MerchantShop getMerchantShopBeanById(String id) {
        // Same lookup as getMerchantShopById but returns the bean, or null, using its own
        // connection; saveRefundOrder uses it.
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
            cursor.close();
            DBHelper.closeDb(db);
        }
        return merchantShop;
    }

    private MerchantShop parseMerchantShop(Cursor cursor) throws Exception{
        // Location values are read as text; status is not read.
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
        if (StringUtils.isEmpty(json)) {
            return errorReturn("挂单数据错误[010]");
        }
        MerchantOrderInfo orderInfo = JSON.parseObject(json, MerchantOrderInfo.class);
        if (orderInfo == null) {
            return errorReturn("挂单数据错误[011]");
        }
        // Codes: 010 empty input, 011 unparsable, 012 missing merchId or shopId; an order without
        // detail lines is rejected before any write.
        Integer merchId = orderInfo.getMerchId();
        Integer shopId = orderInfo.getShopId();
        if (merchId == null || shopId == null) {
            return errorReturn("挂单数据错误[012]");
        }
        List<MerchantOrderDetail> details = orderInfo.getDetailList();
        if (CollectionUtil.isEmpty(details)) {
            return errorReturn("请选定商品后操作");
        }
        SQLiteDatabase db = DBHelper.getDb();
        try {
            db.beginTransaction();
            // 生成订单编号
            String todayDate = DateFormatUtils.format(new Date(), "yyyyMMdd");
            // The hang-order number is today's date as yyyyMMdd followed by the serial from
            // commonService.
            String orderNo = todayDate + commonService.getTodaySerialNo();
            ContentValues contentValues = new ContentValues();
            contentValues.put("orderId", orderNo);
            contentValues.put("merchId", merchId);
            contentValues.put("shopId", shopId);
            contentValues.put("cashierId", orderInfo.getCashierId());
            contentValues.put("memberId", orderInfo.getMemberId());
            contentValues.put("memberMobile", orderInfo.getMemberMobile());
            long rowId = db.insert("hang_order_info", null, contentValues);
            if (rowId < 1) {
                throw new Exception("保存挂单数据失败");
            }
            // 保存明细
            MerchantOrderInfo changedOrderInfo = new MerchantOrderInfo();
            changedOrderInfo.setOrderId(orderNo);
            List<ContentValues> detailValueList = genOrderDetailContentValues(details, changedOrderInfo);
            for (ContentValues detailValues : detailValueList) {
                // hang_order_detail has no costPrice column
                detailValues.remove("costPrice");
                rowId = db.insert("hang_order_detail", null, detailValues);
                if (rowId < 1) {
                    throw new Exception("保存购物车数据失败");
                }
            }
            db.setTransactionSuccessful();
            // Returns the hang-order number so the caller can remove it later with
            // deleteHangOrder.
            return okReturn(orderNo);
        } catch (Exception e) {
            return errorReturn("操作失败[" + e.getMessage() + "]");
        } finally {
            // endTransaction in finally rolls back whenever setTransactionSuccessful was not
            // reached.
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
        if (merchId == null || shopId ==  null) {
            return errorReturn("查询挂单数据失败[002]");
        }
        SQLiteDatabase db = DBHelper.getDb();
        try {
            // Newest hang orders first; each is returned with its lines loaded on the same
            // connection.
            Cursor cursor = db.rawQuery("select * from hang_order_info where merchId = ? and shopId = ? order by id desc",
                    new String[]{String.valueOf(merchId), String.valueOf(shopId)});
            List<HangOrderInfo> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                list.add(parseCursorToHangOrderInfo(cursor, db));
            }
            cursor.close();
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
     * Reads one hang order and loads its lines from hang_order_detail by orderId through
     * parseCursorToDetailInfo.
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
            // Header and lines are deleted in one transaction; deleting a number that does not
            // exist still succeeds.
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
        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = db.rawQuery("select * from merchant_order_info where orderId = ?", new String[]{orderId});
        MerchantOrderInfo orderInfo = null;
        try{
            if (cursor.moveToNext()) {
                // withDetail "0" skips the detail lines; getOrderInfoByOrderId2 and
                // getOrderInfoWithDetailByOrderId load them.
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
     * Loads one order with its detail lines and wraps it with okReturn; a missing order or a parse
     * error becomes an error reply.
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

    /**
     * 根据订单号获取订单信息
     *
     * @param orderId 订单号
     * @param db      数据库连接
     * @return 订单信息，查询失败返回null
     */
    public MerchantOrderInfo getOrderInfoByOrderId(String orderId, SQLiteDatabase db) {
        String sql = "select * from merchant_order_info where orderId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{orderId});
        MerchantOrderInfo orderInfo = null;
        try {
            if (cursor.moveToNext()) {
                // Parse errors are logged and give null, the same as a missing order.
                orderInfo = parseCursorToOrderInfo(cursor, "0", db);
            }
        } catch (Exception e) {
            Log.e("DBTool", "getOrderInfoByOrderId error:" + e.getMessage());
        } finally {
            cursor.close();
        }

        return orderInfo;
    }
    /**
     * 根据订单号获取订单信息（含明细）
     *
     * @param orderId 订单号
     * @param db      数据库连接
     * @return 订单信息，订单不存在返回null
     */
    public MerchantOrderInfo getOrderInfoWithDetailByOrderId(String orderId, SQLiteDatabase db) throws Exception {

        String sql = "select * from merchant_order_info where orderId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{orderId});
        MerchantOrderInfo orderInfo = null;

        // Unlike the other lookups, parse errors propagate to the caller; the cursor is still
        // closed.
        try {
            if (cursor.moveToNext()) {
                orderInfo = parseCursorToOrderInfo(cursor,"1",db);
            }
        } finally {
            cursor.close();
        }

        return orderInfo;
    }

    /**
     * @param rawOrderId 原始交易流水号
     * @return 退款单号或错误信息
     */
    public String createRefundOrder(String rawOrderId) {
        Log.i("DBTool", "createRefundOrder orderId:" + rawOrderId);
        // 退款订单号
        if (StringUtils.isEmpty(rawOrderId)) {
            return errorReturn("订单号有误");
        }

        // 检查订单号是否存在
        MerchantOrderInfo dbOrder = getOrderInfoByOrderId(rawOrderId);
        if (dbOrder == null) {
            return errorReturn("订单不存在");
        }

        // The refund id comes from ID_WORKER, the same generator as order ids.
        String refundId = String.valueOf(BusinessConstants.ID_WORKER.nextId());

        RefundInfo refundInfo = new RefundInfo();
        refundInfo.setRefundId(refundId);
        refundInfo.setMerchId(dbOrder.getMerchId());
        refundInfo.setShopId(dbOrder.getShopId());
        refundInfo.setCashierId(dbOrder.getCashierId());
        refundInfo.setCreateTime(new Date());
        // Status -1 is the starting state; saveRefundOrder later rewrites status, amount and time
        // through updateRefundOrder.
        refundInfo.setStatus(-1);
        refundInfo.setOrderId(rawOrderId);

        // 保存退款单号
        SQLiteDatabase db = DBHelper.getDb();
        ContentValues values = genRefundOrderInfoContentValue(refundInfo);
        // msg is assigned only in the catch, which is the only way to reach the final return.
        final String msg;
        try {
            long n = db.insert("merchant_refund_info", null, values);
            if (n > 0) {
                return okReturn(refundId);
            } else {
                return errorReturn("创建退款订单失败");
            }
        } catch (Exception e) {
            msg = e.getMessage();
            Log.e("DBTool", "createRefundOrder" + e.getMessage());
        } finally {
            DBHelper.closeDb(db);
        }

        return errorReturn("创建退款订单失败[" + msg + "]");
    }

    /**
     * Maps a refund record to merchant_refund_info; amount, times, type, status and syncStatus are
     * added only when set, while remark and outRefundNo default to empty text.
     */
    private ContentValues genRefundOrderInfoContentValue(RefundInfo dbOrderRefunded) {
        ContentValues values = new ContentValues();
        values.put("refundId", dbOrderRefunded.getRefundId());

        values.put("merchId", dbOrderRefunded.getMerchId());
        values.put("shopId", dbOrderRefunded.getShopId());
        values.put("cashierId", dbOrderRefunded.getCashierId());

        BigDecimal rawAmount = dbOrderRefunded.getRefundAmount();
        if (rawAmount != null) {
            values.put("refundAmount", rawAmount.doubleValue());
        }

        Date refundTime = dbOrderRefunded.getRefundTime();
        if (refundTime != null) {
            values.put("refundTime", DateFormatUtils.format(refundTime, "yyyy-MM-dd HH:mm:ss"));
        }

        values.put("remark", StringUtils.defaultString(dbOrderRefunded.getRemark()));

        Date createTime = dbOrderRefunded.getCreateTime();
        if (createTime != null) {
            values.put("createTime", DateFormatUtils.format(createTime, "yyyy-MM-dd HH:mm:ss"));
        }

        Date updateTime = dbOrderRefunded.getUpdateTime();
        if (updateTime != null) {
            values.put("updateTime", DateFormatUtils.format(updateTime, "yyyy-MM-dd HH:mm:ss"));
        }

        Integer refundType = dbOrderRefunded.getRefundType();
        if (refundType != null) {
            values.put("refundType", refundType);
        }

        Integer status = dbOrderRefunded.getStatus();
        if (status != null) {
            values.put("status", status);
        }


        values.put("outRefundNo", StringUtils.defaultString(dbOrderRefunded.getOutRefundNo()));
        values.put("orderId", dbOrderRefunded.getOrderId());


        Integer syncStatus = dbOrderRefunded.getSyncStatus();
        if (syncStatus != null) {
            values.put("syncStatus", syncStatus);
        }


        return values;
    }

    /**
     * The refund JSON as it may be logged: the supervisor password is replaced by ***.
     */
    private static String maskChargePwd(String orderJson) {
        // Matches the chargePwd key with a quoted or bare value: {"chargePwd":"123","x":1} is
        // logged as {"chargePwd":"***","x":1}; null input gives empty text.
        return StringUtils.defaultString(orderJson).replaceAll("\"chargePwd\"\\s*:\\s*(\"[^\"]*\"|[^,}]*)", "\"chargePwd\":\"***\"");
    }

    /**
     * Completes a refund created by createRefundOrder after checking the supervisor password and
     * the amount. A refund on the payment day only updates the refund record and, for bankpay, the
     * sale order's totals; a later refund also inserts a negative order linked through rawOrderId.
     * All writes share one transaction, and the reply carries the refund, the sale order and, for
     * a later refund, the negative order.
     */
    public String saveRefundOrder(String orderJson) {

        Log.i("DBTool", "saveRefundOrder orderJson:" + maskChargePwd(orderJson));
        if (StringUtils.isEmpty(orderJson)) {
            return errorReturn("订单信息错误");
        }
        RefundInfo orderRefunded = JSON.parseObject(orderJson, RefundInfo.class);
        if (orderRefunded == null) {
            return errorReturn("订单信息格式错误");
        }
        String refundId = orderRefunded.getRefundId();
        if (StringUtils.isEmpty(refundId)) {
            return errorReturn("没有退款单号");
        }

        //传过来的是退款订单对象
        final RefundInfo dbOrderRefunded = getRefundOrderInfoByRefundId(refundId, false);
        if (dbOrderRefunded == null) {
            return errorReturn("退款单不存在[" + refundId + "]");
        }


        String chargePwd = orderRefunded.getChargePwd();
        if (StringUtils.isEmpty(chargePwd)) {
            return errorReturn("请输入主管密码");
        }


        final MerchantShop dbShopInfo = getMerchantShopBeanById(String.valueOf(dbOrderRefunded.getShopId()));

        if (dbShopInfo == null) {
            return errorReturn("门店信息不存在");
        }


        // The typed password is hashed and compared with the stored digest, so both must be
        // SHA-256 hex.
        final String chargePwdLocalEncrypt = sha256Encrypt(chargePwd);
        final String chargePwdDbEncrypt = dbShopInfo.getChargePwd();
        if (!StringUtils.equals(chargePwdLocalEncrypt, chargePwdDbEncrypt)) {
            return errorReturn("主管密码不正确");
        }


        String orderId = dbOrderRefunded.getOrderId();

        // 检查订单号是否存在
        MerchantOrderInfo dbOrder = getOrderInfoByOrderId(orderId);
        if (dbOrder == null) {
            return errorReturn("交易订单不存在");
        }


        Integer refundType = orderRefunded.getRefundType();

        BigDecimal refundAmount;
        // refundType 1 refunds a typed amount; any other value refunds selected lines, priced here
        // rather than taken from the request.
        if (refundType == 1) {
            //按金额退款
            refundAmount = orderRefunded.getRefundAmount();
        } else {
            //按商品退款
            List<RefundDetail> detailList = orderRefunded.getDetailList();
            if (CollectionUtil.isEmpty(detailList)) {
                return errorReturn("按商品退款没有选定商品");
            }
            BigDecimal totalRefundAmount = new BigDecimal(0);
            for (RefundDetail detail :
                    detailList) {
                BigDecimal skuPrice = detail.getSkuPrice();
                Double skuNum = detail.getSkuNum();
                Integer feeMode = detail.getFeeMode();
                // Weighed lines (feeMode 2) use price times weight, others price times count: 3.50
                // × 1.2 plus 2.00 × 3 gives 10.20.
                if (feeMode != null && feeMode == 2) {
                    totalRefundAmount = totalRefundAmount.add(skuPrice.multiply(detail.getWeight()));
                } else {
                    totalRefundAmount = totalRefundAmount.add(skuPrice.multiply(new BigDecimal(skuNum)));
                }
            }
            refundAmount = totalRefundAmount;
        }


        // The sale order's stored refund total, which parseCursorToOrderInfo reads as 0.00 for a
        // null column.
        final BigDecimal amountYijinggtui = dbOrder.getRefundAmount();
        final BigDecimal realAmount = dbOrder.getRealAmount();
        // The most that may still be refunded is realAmount minus what was already refunded: 50.00
        // paid and 20.00 refunded allows up to 30.00.
        double maxRefundAmount = realAmount.doubleValue();
        double maxRefundAmountSub = maxRefundAmount;
        if (amountYijinggtui != null) {
            maxRefundAmountSub = realAmount.subtract(amountYijinggtui).doubleValue();
        }

        if (refundAmount == null) {
            return errorReturn("退款金额错误[001]");
        }
        final double refundAmtTmp = refundAmount.doubleValue();
        // Zero or negative amounts and anything above the remaining amount are rejected before any
        // write.
        if (refundAmtTmp <= 0 || refundAmtTmp > maxRefundAmountSub) {
            return errorReturn("退款金额错误[002]");
        }


        // The sale order's payTime decides between a same-day and a later refund.
        Date payTime = dbOrder.getPayTime();//订单支付时间


        Date refundTime = new Date();//退款动作时间
        boolean isSameDay = false;


        // 保存退款订单,采用事务
        SQLiteDatabase db = DBHelper.getDb();
        // One transaction covers the order updates, the refund record and its lines.
        db.beginTransaction();
        String errMsg;
        try {
            // Same-day means payTime and now fall on the same calendar day.
            isSameDay = DateUtils.isSameDay(payTime, refundTime);
            String payType = dbOrder.getPayType();
            MerchantOrderInfo orderInfoNew = new MerchantOrderInfo();
            if (isSameDay) {//当天退当天的

                //当日退款只生成refundorder，不生成新的交易订单，只继续更新原订单refund refundAmt refundstatus字段
                orderInfoNew.setOrderId(orderId);

                //判断已退金额加本次refundAmt 与  realAmt 是否相等，判断是全退还是部分退
                refundAmount = refundAmount.setScale(2, RoundingMode.HALF_UP);
                BigDecimal realAmt = realAmount.setScale(2, RoundingMode.HALF_UP);
                // Full when the earlier refunds plus this one equal realAmount at two places:
                // 20.00 + 30.00 against 50.00 gives status 2, otherwise 3.
                if (refundAmount.add(amountYijinggtui).compareTo(realAmt)==0) {
                    //全退，status为2（全部退款）
                    orderInfoNew.setStatus(2);
                } else {
                    //部分退，status为3（部分退款）
                    orderInfoNew.setStatus(3);
                }

                //银联卡支付时更新原订单的退款金额
                if (StringUtils.equals("bankpay", payType)) {
                    // Only bankpay writes the new status and total now; other payTypes leave the
                    // sale order untouched here.
                    orderInfoNew.setRefundAmount(refundAmount.add(amountYijinggtui));
                    orderInfoNew.setRefundTime(refundTime);
                    orderInfoNew.setUpdateTime(refundTime);
                    orderInfoNew.setSyncStatus(0);
                    //更新原交易订单退款金额，退款时间，更新时间，退款状态
                    int n = updateOrderAfterRefund(orderInfoNew, db);
                    if (n <= 0) {
                        throw new Exception("退款操作失败[001]");
                    }
                }

                dbOrderRefunded.setRawOrderId(orderId);
            } else {
                //跨天退款
                //跨天退款为增加多一条金额为负的退款订单，需要生成新订单
                String refundOrderId = String.valueOf(BusinessConstants.ID_WORKER.nextId());
                // The negative order copies the sale order's shop, cashier and payment references
                // so it reports under the same payment.
                orderInfoNew.setMerchId(dbOrder.getMerchId());
                orderInfoNew.setShopId(dbOrder.getShopId());
                orderInfoNew.setCashierId(dbOrder.getCashierId());

                orderInfoNew.setPaymentId(dbOrder.getPaymentId());
                orderInfoNew.setRemoteOrderId(dbOrder.getRemoteOrderId());
                orderInfoNew.setUserOrderId(dbOrder.getUserOrderId());

                orderInfoNew.setBankOrderId(dbOrder.getBankOrderId());

                orderInfoNew.setPayType(dbOrder.getPayType());

                orderInfoNew.setPayMethod(dbOrder.getPayMethod());
                orderInfoNew.setUserOpenId(dbOrder.getUserOpenId());

                orderInfoNew.setOrderId(refundOrderId);
                // bankpay refund orders are complete at once (status 1); others start at 0.
                if (StringUtils.equals("bankpay", payType)) {
                    orderInfoNew.setStatus(1);
                } else {
                    orderInfoNew.setStatus(0);
                }


                orderInfoNew.setOrderTime(refundTime);
                orderInfoNew.setRefundTime(refundTime);
                orderInfoNew.setPayTime(refundTime);

                // All three amounts are the negated refund: a 30.00 refund is stored as -30.00,
                // while refundAmount on this order is 0.
                orderInfoNew.setRawAmount(refundAmount.negate());
                orderInfoNew.setAmount(refundAmount.negate());
                orderInfoNew.setRealAmount(refundAmount.negate());
                orderInfoNew.setRefundAmount(new BigDecimal(0));

                orderInfoNew.setCreateTime(refundTime);
                orderInfoNew.setUpdateTime(refundTime);
                orderInfoNew.setSyncStatus(0);
                orderInfoNew.setRawOrderId(orderId);


                ContentValues values = genOrderContentValues(orderInfoNew);


                long n = db.insert("merchant_order_info", null, values);
                if (n < 1) {
                    throw new Exception("退款操作失败[002]");
                }

                // The refund record now points at the negative order, with rawOrderId keeping the
                // sale order.
                dbOrderRefunded.setRawOrderId(orderId);
                dbOrderRefunded.setOrderId(refundOrderId);

                if (StringUtils.equals("bankpay", payType)) {

                    // Later bankpay refunds also add to the sale order's running refund total and
                    // set its full or partial status, by the same rule as same-day refunds.
                    BigDecimal refundAmountOld = dbOrder.getRefundAmount();
                    if (refundAmountOld == null) {
                        refundAmountOld = BigDecimal.ZERO;
                    }

                    dbOrder.setRefundAmount(refundAmount.add(refundAmountOld));
                    dbOrder.setRefundTime(refundTime);
                    dbOrder.setUpdateTime(refundTime);

                    //判断已退金额加本次refundAmt 与  realAmt 是否相等，判断是全退还是部分退
                    refundAmount = refundAmount.setScale(2, RoundingMode.HALF_UP);
                    BigDecimal realAmt = realAmount.setScale(2, RoundingMode.HALF_UP);
                    if (refundAmount.add(refundAmountOld).compareTo(realAmt)==0) {
                        //全退，status为2（全部退款）
                        dbOrder.setStatus(2);
                    } else {
                        //部分退，status为3（部分退款）
                        dbOrder.setStatus(3);
                    }
                    //更新原交易订单退款金额，退款时间，更新时间，退款状态
                    int n2 = updateOrderAfterRefund(dbOrder, db);
                    if (n2 <= 0) {
                        throw new Exception("更新原交易订单失败");
                    }
                }

            }

            //保存退款单 保存退款单明细
            dbOrderRefunded.setRefundAmount(refundAmount);
            dbOrderRefunded.setRefundType(refundType);
            dbOrderRefunded.setRefundTime(refundTime);
            // bankpay refunds are marked done (status 1) immediately; others keep the status
            // already on the record.
            if (StringUtils.equals("bankpay", payType)) {
                dbOrderRefunded.setStatus(1);
                dbOrderRefunded.setUpdateTime(refundTime);
            }
            // updateRefundOrder needs a non-null refundTime and refundAmount, both set just above.
            int n2 = updateRefundOrder(dbOrderRefunded, db);
            if (n2 <= 0) {
                throw new Exception("退款操作失败[003]");
            }


            // Line refunds store their lines with negated quantity and total through
            // genRefundDetailContentValue.
            if (refundType == 0) {
                //按商品退款要生成详细
                List<RefundDetail> detailList = orderRefunded.getDetailList();
                for (RefundDetail refundDetail : detailList) {
                    refundDetail.setRefundId(dbOrderRefunded.getRefundId());
                    long n1 = db.insert("merchant_refund_detail", null, genRefundDetailContentValue(refundDetail));
                    if (n1 <= 0) {
                        throw new Exception("退款操作失败[004]");
                    }
                }

            }

            // The reads below run on the same connection inside the transaction and see its
            // writes; endTransaction in finally then commits.
            db.setTransactionSuccessful();

            //查询退款单信息
            RefundInfo refundInfoTmp = getRefundOrderInfoByRefundId(refundId, true, db);
            OrderRefundSyncInfo orderRefundResponse = new OrderRefundSyncInfo();
            orderRefundResponse.setOrigiOrderInfo(getOrderInfoByOrderId(orderId, db)); //原始交易订单信息
            if (! isSameDay) {//跨天退款
                // 根据订单号获取订单信息
                orderRefundResponse.setOrderInfo(getOrderInfoByOrderId(orderInfoNew.getOrderId(), db));//冲正订单
            }
            orderRefundResponse.setRefundInfo(refundInfoTmp);


            LogUtil.i("DBTool", "saveRefundOrder response:" + JSON.toJSONString(orderRefundResponse, SerializerFeature.WriteDateUseDateFormat));
            return okReturn(orderRefundResponse);
        } catch (Exception e) {
            errMsg = e.getMessage();
            Log.e("DBTool", errMsg + "");
        } finally {
            db.endTransaction();
            DBHelper.closeDb(db);
        }


        // Reached only through the catch, since the try returns on success.
        return errorReturn("退款失败[" + errMsg + "]");
    }

    /**
     * Creates a refund as a negative order in one call: checks the supervisor password and that
     * earlier refunds plus this one stay within the sale's realAmount, inserts the negative order
     * and its lines, and links it in tb_order_refund. bankpay refunds finish at once, updating the
     * sale order and returning stock for line refunds; other payTypes stay at status -1 until
     * updateOrderAfterRefundSuccessV2 or updateRefundOrderAfterRefundFail settles them.
     */
    public String saveRefundOrder2(String orderJson) {

        Log.i("DBTool", "saveRefundOrder2 orderJson:" + maskChargePwd(orderJson));
        if (StringUtils.isEmpty(orderJson)) {
            return errorReturn("订单信息错误[001]");
        }

        // Codes: 001 empty input, 002 unparsable, 003 no sale order id, 004 no refundInfo, 005 no
        // amount, 006 no refundType.
        RefundRequest refundRequest = JSON.parseObject(orderJson, RefundRequest.class);
        if (refundRequest == null) {
            return errorReturn("订单信息错误[002]");
        }
        // 获取原始订单号
        String rawOrderId = refundRequest.getOrderId();
        if (StringUtils.isEmpty(rawOrderId)) {
            return errorReturn("订单信息错误[003]");
        }

        MerchantOrderInfo refundInfo = refundRequest.getRefundInfo();
        if (refundInfo == null) {
            return errorReturn("订单信息错误[004]");
        }

        BigDecimal refundAmtNow = refundInfo.getRealAmount();
        if (refundAmtNow == null) {
            return errorReturn("订单信息错误[005]");
        }

        Integer refundType = refundInfo.getRefundType();
        if (refundType == null) {
            return errorReturn("订单信息错误[006]");
        }

// 第一层验证：主管密码验证
        String chargePwd = refundInfo.getChargePwd();
        if (StringUtils.isEmpty(chargePwd)) {
            return errorReturn("请输入主管密码");
        }


        SQLiteDatabase db = DBHelper.getDb();
        try {
            // All lookups use this one connection; the transaction starts only after validation,
            // so early returns have nothing to roll back.
            MerchantOrderInfo dbOrder = getOrderInfoByOrderId(rawOrderId, db);
            if (dbOrder == null) {
                return errorReturn("订单不存在");
            }

            //第一层验证：主管密码验证
            final MerchantShop dbShopInfo = getMerchantShopById(String.valueOf(dbOrder.getShopId()), db);

            if (dbShopInfo == null) {
                return errorReturn("门店信息不存在");
            }
            // Same digest comparison as saveRefundOrder, against the shop of the sale order.
            final String chargePwdLocalEncrypt = sha256Encrypt(chargePwd);
            final String chargePwdDbEncrypt = dbShopInfo.getChargePwd();
            if (!StringUtils.equals(chargePwdLocalEncrypt, chargePwdDbEncrypt)) {
                return errorReturn("主管密码不正确");
            }


            //第二层验证：退款金额验证
            //校验退款金额是否正确
            //本次待退金额
            BigDecimal refundAmtLocal = refundAmtNow.abs();

            //原订单金额
            final BigDecimal amountRawOrderLocal = dbOrder.getRealAmount().setScale(2, BigDecimal.ROUND_HALF_UP);
            //已退金额+本次待退金额
            final BigDecimal amountYijingtuipluNow = dbOrder.getRefundAmount().add(refundAmtLocal).setScale(2, BigDecimal.ROUND_HALF_UP);
            //退款验证1：不能超出原订单金额
            int r = amountRawOrderLocal.compareTo(amountYijingtuipluNow);

            // r compares realAmount with earlier refunds plus this one, both at two places: 100.00
            // paid, 40.00 refunded and 60.00 now give r = 0 (full); 50.00 now gives r > 0
            // (partial); 70.00 gives r < 0 and is rejected.
            if (r < 0) {
                return errorReturn("退款金额不正确");
            }

            //生成退款单，更新原订单，更新库存
            //生成退款单号

            String refundId = String.valueOf(BusinessConstants.ID_WORKER.nextId());

            //生成退款订单
            refundInfo.setOrderId(refundId);
            // The request's refundInfo is reused as the new order: its orderId becomes the refund
            // id and merchant and shop come from the sale order.
            refundInfo.setMerchId(dbOrder.getMerchId());
            refundInfo.setShopId(dbOrder.getShopId());

            // 退款金额（负数）
            refundInfo.setRawAmount(refundAmtLocal.negate());
            refundInfo.setAmount(refundAmtLocal.negate());
            refundInfo.setRealAmount(refundAmtLocal.negate());
            refundInfo.setOrderSource(dbOrder.getOrderSource());
            // 支付方式
            refundInfo.setPayType(dbOrder.getPayType());
            // 原支付方式
            refundInfo.setPayMethod(dbOrder.getPayMethod());


            //根据原单支付方式确定退款订单状态
            String payType = dbOrder.getPayType();

            // One timestamp serves createTime, payTime and, for bankpay, refundTime.
            final Date now = new Date();
            refundInfo.setCreateTime(now);
            refundInfo.setPayTime(now);
            // Only bankpay refunds are final at creation; others get -1 and wait for a result
            // call.
            if (StringUtils.equals("bankpay", payType)) {
                refundInfo.setRefundTime(now);
                refundInfo.setStatus(1);
            } else {
                refundInfo.setStatus(-1);
            }
            // rawOrderId links the negative order to the sale order; the V2 success path follows
            // it.
            refundInfo.setRawOrderId(dbOrder.getOrderId());

            // Every write below is undone if any later step throws.
            db.beginTransaction();
            //添加退款交易订单
            long n = db.insert("merchant_order_info", null, genOrderContentValues(refundInfo));
            if (n < 1) {
                throw new Exception("保存订单数据失败");
            }
            //添加订单详情
            if (refundType == 0) {//按商品退款要生成详细
                // Lines are stored with negated quantities and totals because refundInfo carries
                // refundType 0.
                List<MerchantOrderDetail> detailList = refundInfo.getDetailList();
                if (CollectionUtil.isEmpty(detailList)) {
                    throw new Exception("按商品退款请选择商品");
                }
                List<ContentValues> detailValueList = genOrderDetailContentValues(detailList, refundInfo);
                for (ContentValues detailValues : detailValueList) {
                    db.insert("merchant_order_detail", null, detailValues);
                }
            }
            OrderRefundInfo orderRefundInfo = new OrderRefundInfo();
            orderRefundInfo.setOrderId(dbOrder.getOrderId());
            orderRefundInfo.setRefundId(refundId);
            // tb_order_refund is what getRefundRecords reads to list the refunds of a sale order.
            saveOrderRefundInfo(orderRefundInfo, db);



            if (StringUtils.equals("bankpay", payType)) {
                MerchantOrderInfo dbOrderUpdate = new MerchantOrderInfo();
                dbOrderUpdate.setOrderId(rawOrderId);

                //判断已退金额与原订单金额是否相等，判断是全退还是部分退
                if (r == 0) {
                    //全退，status为2
                    dbOrderUpdate.setStatus(2);
                } else {
                    //部分退，status为3
                    dbOrderUpdate.setStatus(3);
                }
                // The sale order gets the new total, status 2 for r = 0 or 3 otherwise, and
                // syncStatus 0 so it is sent again.
                dbOrderUpdate.setRefundAmount(amountYijingtuipluNow);
                dbOrderUpdate.setSyncStatus(0);
                //更新原交易订单退款金额、退款状态
                updatePayOrder(dbOrderUpdate, db);
            }

            // Stock returns here only for bankpay, the one case with status 1; other line refunds
            // return stock in updateOrderAfterRefundSuccessV2, so each refund restores stock once.
            if (refundType == 0 && refundInfo.getStatus() == 1) {
                //更新库存
                updateStockByOrderDetail(refundId, true, db);
            }

            db.setTransactionSuccessful();

            //返回报文如下
            OrderRefundResponse orderRefundResponse = new OrderRefundResponse();
            // 根据订单号获取订单信息
            orderRefundResponse.setOrigiOrderInfo(getOrderInfoByOrderId(rawOrderId, db));

            // The refund order is read back with its lines; the sale order without them.
            orderRefundResponse.setRefundInfo(getOrderInfoWithDetailByOrderId(refundId, db));

            Log.i("DBTool", "saveRefundOrder2 response:" + JSON.toJSONString(orderRefundResponse, SerializerFeature.WriteDateUseDateFormat));

            return okReturn(orderRefundResponse);
        } catch (Exception e) {
            String msg = e.getMessage();
            Log.e("DBTool", "saveRefundOrder2 error:" + msg);
            return errorReturn("退款失败[" + msg + "]");
        } finally {
            // Early returns happen before beginTransaction, so endTransaction is called only when
            // a transaction is open.
            if(db.inTransaction()){
                db.endTransaction();
            }
            DBHelper.closeDb(db);
        }

    }

    /**
     * Inserts the sale-to-refund link on the caller's transaction and throws on failure so the
     * whole refund rolls back.
     */
    private void saveOrderRefundInfo(OrderRefundInfo orderRefundInfo, SQLiteDatabase db) throws Exception {
        ContentValues values = new ContentValues();
        values.put("orderId", orderRefundInfo.getOrderId());
        values.put("refundId", orderRefundInfo.getRefundId());
        long n = db.insert("tb_order_refund", null, values);
        if (n <= 0) {
            throw new Exception("退款数据更新失败[010]");
        }
    }

    /**
     * Builds a merchant_refund_detail row with quantity and total negated and the unit price kept
     * positive: 2 items totalling 7.00 store -2.0 and -7.0. skuNum, skuPrice and skuTotalAmount
     * must be non-null.
     */
    private ContentValues genRefundDetailContentValue(RefundDetail e){
        ContentValues values = new ContentValues();
        values.put("refundId", e.getRefundId());
        values.put("skuId", e.getSkuId());
        values.put("skuNum", -e.getSkuNum());
        values.put("skuPrice", e.getSkuPrice().doubleValue());
        values.put("skuTotalAmount", -e.getSkuTotalAmount().doubleValue());
        values.put("createTime", DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        values.put("feeMode", e.getFeeMode());
        BigDecimal weight = e.getWeight();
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
     * Overwrites the refund record's order link, status, amount, time, type, outRefundNo,
     * syncStatus and rawOrderId by refundId and returns the row count; refundAmount and refundTime
     * must be set, and updateTime is written only when present.
     */
    private int updateRefundOrder(RefundInfo info, SQLiteDatabase db){//更新退货单表
        String refundId = info.getRefundId();
        ContentValues values = new ContentValues();
        values.put("orderId", info.getOrderId());
        values.put("status", info.getStatus());
        values.put("refundAmount", info.getRefundAmount().doubleValue());
        values.put("refundTime", DateFormatUtils.format(info.getRefundTime(), "yyyy-MM-dd HH:mm:ss"));
        Date updateTime = info.getUpdateTime();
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
     * refundAmount, refundTime and updateTime are written only when set. The other columns are
     * always overwritten.
     */
    private int updateOrderAfterRefund(MerchantOrderInfo orderInfo, SQLiteDatabase db){
        ContentValues values = new ContentValues();
        values.put("status", orderInfo.getStatus());
        BigDecimal refundAmount = orderInfo.getRefundAmount();
        if (refundAmount != null) {
            values.put("refundAmount", refundAmount.doubleValue());
        }
        if (orderInfo.getRefundTime() != null) {
            values.put("refundTime", DateFormatUtils.format(orderInfo.getRefundTime(), "yyyy-MM-dd HH:mm:ss"));
        }
        if (orderInfo.getUpdateTime() != null) {
            values.put("updateTime", DateFormatUtils.format(orderInfo.getUpdateTime(), "yyyy-MM-dd HH:mm:ss"));
        }
        values.put("syncStatus", orderInfo.getSyncStatus());
        // Returns the affected row count; every caller treats 0 as failure and throws to roll
        // back.
        return db.update("merchant_order_info", values, "orderId = ?", new String[]{orderInfo.getOrderId()});
    }

    /**
     * Returns the first detail whose skuId equals the given one, or null; StringUtils.equals also
     * matches two nulls.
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
     * Loads the first refund record with this id on its own connection, optionally with lines;
     * errors are logged and give null.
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
        } catch (Exception e) {
            Log.e("DBTool", "getRefundOrderInfoByRefundId error:" + e.getMessage());
        } finally {
            cursor.close();
            DBHelper.closeDb(db);
        }
        return orderInfo;
    }

    /**
     * Same lookup on the caller's connection, left open; saveRefundOrder uses it inside its
     * transaction.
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

    /**
     * Reads a merchant_refund_info row; cashierName is read only when the query joined it, as
     * getRefundOrders does. Empty time columns stay unset, and with withOrderDetail the lines are
     * loaded from merchant_refund_detail on the same connection.
     */
    private RefundInfo parseCursorToRefundInfo(Cursor cursor, boolean withOrderDetail, SQLiteDatabase db) throws Exception {
        RefundInfo orderInfo = new RefundInfo();
        orderInfo.setId(cursor.getLong(cursor.getColumnIndex("id")));

        orderInfo.setRefundId(cursor.getString(cursor.getColumnIndex("refundId")));
        orderInfo.setMerchId(cursor.getInt(cursor.getColumnIndex("merchId")));
        orderInfo.setShopId(cursor.getInt(cursor.getColumnIndex("shopId")));
        orderInfo.setCashierId(cursor.getInt(cursor.getColumnIndex("cashierId")));
        final int cashierNameIdx = cursor.getColumnIndex("cashierName");
        if (cashierNameIdx > 0) {
            orderInfo.setCashierName(cursor.getString(cashierNameIdx));
        }

        BigDecimal refundAmountBD = NumberUtils.toScaledBigDecimal(cursor.getDouble(cursor.getColumnIndex("refundAmount")), 2, RoundingMode.HALF_UP);
        orderInfo.setRefundAmount(refundAmountBD);

        String refundTimeStr = cursor.getString(cursor.getColumnIndex("refundTime"));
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

        if (withOrderDetail) {
            Cursor detailCursor = db.rawQuery("select * from merchant_refund_detail where refundId = ?", new String[]{orderInfo.getRefundId()});
            List<RefundDetail> detailList = new ArrayList<>();
            while (detailCursor.moveToNext()) {
                detailList.add(parseCursorToRefundDetail(detailCursor));
            }
            detailCursor.close();
            orderInfo.setDetailList(detailList);
        }
        return orderInfo;
    }

    /**
     * Reads one refund line; createTime must be present and well formed, and weight is always set,
     * 0.00 when the column is null.
     */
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
     * Runs updateOrderAfterRefundSuccess for each refund in the array in turn, each in its own
     * transaction. It stops at the first failure and reports its message; refunds already
     * processed stay committed.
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
            // Each item is serialized again because the single-refund method takes JSON.
            String refundJson = JSON.toJSONString(refundInfo);
            String retJson = updateOrderAfterRefundSuccess(refundJson);
            JSONObject ret = JSON.parseObject(retJson);

            int resultCode = ret.getIntValue("resultCode");
            if (resultCode == 1) {
                String errorMsg = ret.getString("errorMsg");
                return errorReturn("同步处理失败[" + errorMsg + "]");
            }
        }

        return okReturn("同步成功");
    }

    /**
     * Settles a refund record from saveRefundOrder after the payment side succeeded. The record's
     * order is either the sale order (same-day refund, no rawOrderId) or the negative order (later
     * refund). For scanpay the sale order's refund total and full or partial status are updated;
     * the order and the record get the incoming syncStatus, and the record gets status 1. Codes
     * 001 to 005 cover bad input, a missing record and a missing order.
     */
    public String updateOrderAfterRefundSuccess(String refundJson){
        Log.i("DBTool", "updateOrderAfterRefundSuccess orderJson:" + refundJson);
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

        RefundInfo refundInfo = getRefundOrderInfoByRefundId(refundId, true);
        if (refundInfo == null) {
            return errorReturn("订单信息错误[004]");
        }

        MerchantOrderInfo baseOrderInfo = getOrderInfoByOrderId(String.valueOf(refundInfo.getOrderId()));
        if (baseOrderInfo == null) {
            return errorReturn("订单信息错误[005]");
        }
        String payType = baseOrderInfo.getPayType();

        // The lookups above used their own connections; this one holds the transaction.
        SQLiteDatabase db = DBHelper.getDb();
        try {
            db.beginTransaction();

            String rawOrderId = baseOrderInfo.getRawOrderId();
            boolean rawIsEmpty = StringUtils.isEmpty(rawOrderId);
            Date currentDate = new Date();
            BigDecimal refundAmount = refundInfo.getRefundAmount();

            // No rawOrderId: the base order is the sale order; for scanpay its status and total
            // change here, for other payTypes only syncStatus is written below.
            if (rawIsEmpty) {
                if (StringUtils.equals(payType, "scanpay")) {
                    //判断是否全额退款
                    if (isAllRefund(refundInfo, baseOrderInfo)) {
                        baseOrderInfo.setStatus(2);
                    }else{
                        baseOrderInfo.setStatus(3);
                    }
                    baseOrderInfo.setRefundTime(refundInfoFromJSON.getRefundTime());
                    baseOrderInfo.setUpdateTime(currentDate);
                    BigDecimal orgRefundAmount = baseOrderInfo.getRefundAmount();
                    // The base order's refundAmount comes from parseCursorToOrderInfo, which never
                    // leaves it null.
                    baseOrderInfo.setRefundAmount(refundAmount.add(orgRefundAmount));
                }
            } else {
                // With rawOrderId the base order is the negative refund order, which now becomes
                // complete (status 1).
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
                    originOrderInfo.setRefundTime(refundInfoFromJSON.getRefundTime());
                    BigDecimal realAmount = originOrderInfo.getRealAmount();
                    // Full when the new running total equals realAmount at two places: 50.00 paid,
                    // 20.00 before and 30.00 now give status 2.
                    if (orgRefundAmount.setScale(2, RoundingMode.HALF_UP).compareTo(realAmount.setScale(2, RoundingMode.HALF_UP)) == 0) {
                        originOrderInfo.setStatus(2);
                    }else{
                        originOrderInfo.setStatus(3);
                    }
                    originOrderInfo.setUpdateTime(currentDate);
                    int ret = updateOrderAfterRefund(originOrderInfo, db);
                    if (ret <= 0) {
                        throw new Exception("更新原交易订单失败");
                    }
                }
            }

            baseOrderInfo.setSyncStatus(refundInfoFromJSON.getSyncStatus());
            // updateOrderAfterRefund writes status for the base order in every branch; for
            // non-scanpay same-day refunds that is the status it already had.
            int ret = updateOrderAfterRefund(baseOrderInfo, db);
            if (ret <= 0) {
                throw new Exception("更新交易订单失败");
            }

            // scanpay records take the gateway's refund number and time, with the time defaulting
            // to now.
            if (StringUtils.equals(payType, "scanpay")) {
                Date refundTime = refundInfoFromJSON.getRefundTime();
                if (refundTime == null) {
                    refundTime = currentDate;
                }
                refundInfo.setRefundTime(refundTime);
                refundInfo.setUpdateTime(currentDate);
                refundInfo.setOutRefundNo(refundInfoFromJSON.getOutRefundNo());
            }
            // The record is marked done whatever the payType.
            refundInfo.setStatus(1);
            refundInfo.setSyncStatus(refundInfoFromJSON.getSyncStatus());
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
            // Rolls back on any thrown error; every write above is on this one transaction.
            db.endTransaction();
            DBHelper.closeDb(db);
        }
    }

    /**
     * Settles a negative refund order from saveRefundOrder2 once the payment side reports success:
     * the refund order becomes status 1 with the incoming syncStatus, the sale order's total and
     * status are updated for scanpay, bankpay sale orders are marked synced, and non-bankpay line
     * refunds return stock. All writes share one transaction.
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
            // refundId here is the negative order's orderId in merchant_order_info, not a
            // merchant_refund_info id.
            MerchantOrderInfo refundOrderInfo = getOrderInfoByOrderId(refundId, db);
            if (refundOrderInfo == null) {
                return errorReturn("订单信息错误[004]");
            }
            String payType = refundOrderInfo.getPayType();
            MerchantOrderInfo updateRefundOrderInfo = new MerchantOrderInfo();
            updateRefundOrderInfo.setOrderId(refundId);

            // The refund order is read before the transaction starts.
            db.beginTransaction();

            updateRefundOrderInfo.setStatus(1);
            updateRefundOrderInfo.setSyncStatus(refundInfoFromJSON.getSyncStatus());
            String payOrderId = refundOrderInfo.getRawOrderId();
            // payOrderId is the sale order, reached through rawOrderId; it is loaded before any
            // write.
            MerchantOrderInfo originOrderInfo = getOrderInfoByOrderId(payOrderId, db);
            MerchantOrderInfo updatePayOrderInfo = new MerchantOrderInfo();
            if (StringUtils.equals("scanpay", payType)) {
                // For scanpay, outRefundNo is kept as the refund order's remoteOrderId and
                // refundTime as its payTime.
                updateRefundOrderInfo.setRemoteOrderId(refundInfoFromJSON.getOutRefundNo());
                updateRefundOrderInfo.setPayTime(refundInfoFromJSON.getRefundTime());
                updatePayOrder(updateRefundOrderInfo, db);

                BigDecimal totalRefundAmount = originOrderInfo.getRefundAmount();
                if (totalRefundAmount == null) {
                    totalRefundAmount = new BigDecimal("0");
                }

                updatePayOrderInfo.setOrderId(payOrderId);
                // isAllRefundV2 adds this refund's absolute amount to the sale order's stored
                // total, so it must see the total from before this refund, which was read above.
                boolean allRefund = isAllRefundV2(refundOrderInfo, originOrderInfo);
                BigDecimal refundAmount = refundOrderInfo.getRealAmount().abs();
                // The total grows by the absolute refund: 40.00 stored plus a -60.00 order gives
                // 100.00.
                totalRefundAmount = totalRefundAmount.add(refundAmount);
                if (allRefund) {
                    updatePayOrderInfo.setStatus(2);
                } else {
                    updatePayOrderInfo.setStatus(3);
                }
                updatePayOrderInfo.setRefundAmount(totalRefundAmount);
                updatePayOrder(updatePayOrderInfo, db);
            }

            if (StringUtils.equals("bankpay", payType)) {
                updatePayOrderInfo.setOrderId(payOrderId);
                // bankpay sale orders were already updated by saveRefundOrder2; only their sync
                // flag is set here.
                updatePayOrderInfo.setSyncStatus(1);
                updatePayOrder(updatePayOrderInfo, db);
            }

            // Marks the refund order status 1 with the incoming syncStatus for every payType.
            updatePayOrder(updateRefundOrderInfo, db);

            Integer refundType = refundOrderInfo.getRefundType();
            // Non-bankpay line refunds return stock here; bankpay ones did so when created.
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
     * Partial update of one order by orderId: each field is written only when set, and a missing
     * order throws so the caller's transaction rolls back.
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
        // updateTime is the only column always written, set to now.
        values.put("updateTime", DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        int ret = db.update("merchant_order_info", values, "orderId = ?", new String[]{orderId});
        if (ret < 1) {
            throw new Exception("更新订单[" + orderId + "]失败");
        }
    }

    /**
     * Marks a refund order as failed by setting its status to 0 in merchant_order_info; the sale
     * order and stock are not touched. Codes 011 to 013 cover the input; an id matching no order
     * still returns success.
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

    /**
     * True when the order's stored refund total plus this refund equals realAmount at two places,
     * HALF_UP: 30.00 stored, 20.00 now and 50.00 paid give true.
     */
    private boolean isAllRefund(RefundInfo refundInfo, MerchantOrderInfo orderInfo) {
        BigDecimal refundSum = refundInfo.getRefundAmount();
        BigDecimal realMoney = orderInfo.getRealAmount();
        BigDecimal orderRefundSum = orderInfo.getRefundAmount();
        if (orderRefundSum == null) {
            orderRefundSum = new BigDecimal("0.00");
        }
        int compare = orderRefundSum.add(refundSum).setScale(2, RoundingMode.HALF_UP).compareTo(realMoney.setScale(2, RoundingMode.HALF_UP));
        return compare == 0;
    }

    /**
     * Same test, taking this refund as the absolute realAmount of a negative refund order: -20.00
     * counts as 20.00.
     */
    private boolean isAllRefundV2(MerchantOrderInfo refundOrderInfo, MerchantOrderInfo orderInfo) {
        BigDecimal refundSum = refundOrderInfo.getRealAmount().abs();
        BigDecimal realMoney = orderInfo.getRealAmount();
        BigDecimal orderRefundSum = orderInfo.getRefundAmount();
        if (orderRefundSum == null) {
            orderRefundSum = new BigDecimal("0.00");
        }
        int compare = orderRefundSum.add(refundSum).setScale(2, RoundingMode.HALF_UP).compareTo(realMoney.setScale(2, RoundingMode.HALF_UP));
        return compare == 0;
    }

    /**
     * Returns the newest refund id for an order inside okReturn, or an error reply with a fixed
     * message when there is none.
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
     * Returns empty text when there is no refund record or the query fails.
     */
    private String getRefundIdByOrderIdInner(String orderId, SQLiteDatabase db) {
        Log.i("DBTool", "getRefundIdByOrderIdInner orderId:" + orderId);

        String result = "";
        try {
            // order by id desc limit 1 picks the newest record when an order has several refunds.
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
     * Returns one page of refund records that have an amount, newest first, with the cashier's
     * name. Filters: orderIdMix as a substring of refund or order id, exact order and refund ids,
     * a create-time range and syncStatus. With forSync "1" each entry pairs the record with its
     * order, using the sale order when the record points at a negative order.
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
        // Only records with a refundAmount are listed; createRefundOrder writes none, and
        // saveRefundOrder sets it.
        String where = " a.refundAmount is not null ";
        String orderIdMix = jsonObject.getString("orderIdMix");
        if (StringUtils.isNotEmpty(orderIdMix)) {
            where = where + " and (a.refundId like ? or a.orderId like ?) ";
            list.add("%" + orderIdMix + "%");
            list.add("%" + orderIdMix + "%");
        }
        String orderId = jsonObject.getString("orderId");
        if (StringUtils.isNotEmpty(orderId)) {
            where = where + " and a.orderId = ? ";
            list.add(orderId);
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
        // currentPage and pageSize follow the same defaults and cap as getOrderList.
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
        String[] args = list.toArray(new String[0]);
        Log.i("DBTool", "getRefundOrders args:" + StringUtils.join(args, ","));
        String sqlTotal = "select count(*) totalCount from merchant_refund_info a where " + where;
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
        int idx = cursorTotal.getColumnIndex("totalCount");
        int totalCount = cursorTotal.getInt(idx);
        // Ceiling division, as in the other list methods.
        int totalPage = totalCount / pageSize;
        if (totalCount % pageSize > 0) {
            totalPage = totalPage + 1;
        }
        cursorTotal.close();
        String offset = " order by id desc limit " + ((currentPage - 1) * pageSize) + "," + pageSize;
        // The inner join with merchant_cashier_info keeps only records whose cashier is stored
        // locally.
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
                    MerchantOrderInfo orderInfo = getOrderInfoByOrderId(refundInfo.getOrderId(), db);
                    syncInfo.setOrderInfo(orderInfo);
                    // A negative realAmount marks a refund order; its rawOrderId leads to the sale
                    // order, which replaces it in the sync entry.
                    if (orderInfo.getRealAmount().compareTo(BigDecimal.ZERO) < 0) {
                        syncInfo.setOrderInfo(getOrderInfoByOrderId(orderInfo.getRawOrderId(), db));
                    }
                    syncList.add(syncInfo);
                }
            }
        } catch (Exception ex) {
            // A parse error stops the loop and the page returns what was read.
            ex.printStackTrace();
        } finally {
            cursor.close();
            DBHelper.closeDb(db);
        }
        JSONObject res = new JSONObject();
        res.put("totalPages", totalPage);
        res.put("pageSize", pageSize);
        res.put("currentPage", currentPage);
        if (forSync) {
            res.put("data", syncList);
        } else {
            res.put("data", infoList);
        }
        String result = JSON.toJSONString(res, SerializerFeature.WriteDateUseDateFormat);
        LogUtil.i("DBTool", "getRefundOrders result:" + result);
        return okReturn(res);
    }

    /**
     * Loads a refund record with its lines on the caller's connection and throws with a fixed
     * message when none exists.
     */
    public RefundInfo getRefundDetailInfo(String refundId, SQLiteDatabase db) throws Exception {
        RefundInfo refundInfo = null;
        Cursor cursor = db.rawQuery("select * from merchant_refund_info where refundId = ?", new String[]{refundId});
        if (cursor.moveToNext()) {
            refundInfo = parseCursorToRefundInfo(cursor, true, db);
        } else {
            cursor.close();
            throw new Exception("\u9000\u6b3e\u5355\u4e0d\u5b58\u5728");
        }
        cursor.close();
        return refundInfo;
    }

    /**
     * Wraps getRefundDetailInfo in a reply using its own connection.
     */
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
     * Totals a cashier's orders since the end of their last shift into a PrintDuiData reply:
     * received sums and counts for all, scanpay and bankpay orders, refund sums and counts, and
     * net amounts. Nothing is saved here; saveShiftTradeData stores the result when the shift is
     * closed.
     */
    public String sumShiftTradeData(String cashierId) {
        Log.i("DBTool", "sumShiftTradeData cashierId:" + cashierId);

        SQLiteDatabase db = DBHelper.getDb();
        try {
            // getCashierInfoById supplies the merchant and shop ids, which are then bound as text.
            MerchantCashier cashier = getCashierInfoById(cashierId, db);
            if (cashier == null) {
                throw new Exception("\u67e5\u8be2\u6536\u94f6\u5458\u4fe1\u606f\u5931\u8d25");
            }
            String merchId = String.valueOf(cashier.getMerchId());
            String shopId = String.valueOf(cashier.getShopId());

            // The newest shift's end time becomes this shift's start, so each shift starts where
            // the last one ended.
            Cursor lastShiftCursor = db.rawQuery(new StringBuffer()
                    .append("select workEndTime from cashier_shift_info ")
                    .append("where merchId = ? and shopId = ? and cashierId = ? order by id desc")
                    .toString(), new String[]{merchId, shopId, cashierId});
            String workStartTime;
            if (lastShiftCursor.moveToNext()) {
                workStartTime = lastShiftCursor.getString(lastShiftCursor.getColumnIndex("workEndTime"));
            } else {
                // no earlier shift: start from the shop's creation time, else the cashier's last login
                workStartTime = StringUtils.defaultString(getMerchantShopById(shopId, db).getCreateTime(), cashier.getLastLoginTime());
            }
            lastShiftCursor.close();

            // End time is now, formatted like orderTime so the text comparison works.
            String workEndTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
            // The first five ? bind the echoed columns and the last three the filters, so the
            // argument array lists start, end, merchId, shopId, cashierId, then start, end,
            // cashierId.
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
            // Refund counts include negative refund orders and sale orders with status 2 or 3;
            // refund sums add each order's stored refundAmount.
            Log.i("DBTool", "sumShiftTradeData sql:" + sql);
            Cursor cursor = db.rawQuery(sql, new String[]{workStartTime, workEndTime, merchId, shopId, cashierId, workStartTime, workEndTime, cashierId});
            // An aggregate query without group by returns one row, so the error reply after this
            // is a fallback.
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
     * Maps either a sumShiftTradeData row or a cashier_shift_info row; id, shopName, cashierName,
     * createTime and syncStatus are read only when the query has them. Net sums are computed here
     * as received minus refunded: 500.00 received and 30.00 refunded give 470.00.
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
        // The net is rounded after subtracting, HALF_UP at two places.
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
     * Inserts a finished shift with syncStatus 0 and returns the new row id; every sum in the
     * input must be set.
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
     * createTime is the save time, not the shift's end; every BigDecimal sum is required since
     * doubleValue is called on it.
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
     * Marks the given ids as synced in merchant_order_info, where refund orders from
     * saveRefundOrder2 use their refund id as orderId. Codes 001 and 002 cover empty input.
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
                args.add(String.valueOf(refundId));
            }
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

	// 获取交班数据
	public String getShiftTradeDataList(String queryJson) {
		// Returns one page of a shop's shift records, newest first, with shop and cashier names,
		// filtered by cashier, a create-date range and syncStatus.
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
		// Dates are widened to whole days: a beginTime D matches from "D 00:00:00" and an endTime
		// D through "D 23:59:59".
		if (StringUtils.isNotEmpty(createTimeBegin)) { sql += " and a.createTime >= ? "; list.add(createTimeBegin + " 00:00:00"); }
		if (StringUtils.isNotEmpty(createTimeEnd)) { sql += " and a.createTime <= ? "; list.add(createTimeEnd + " 23:59:59"); }
		if (StringUtils.isNotEmpty(syncStatus)) { sql += " and a.syncStatus = ? "; list.add(syncStatus); }
		
		int currentPage = NumberUtils.toInt(obj.getString("currentPage"));
		if (currentPage <= 0) {
			currentPage = 1;
		}
		// pageSize ends up between 1 and 2500, default 25.
		int pageSize = NumberUtils.toInt(obj.getString("pageSize"));
		if (pageSize <= 0) {
			pageSize = 25;
		} else if (pageSize > 2500) {
			pageSize = 2500;
		}
		
		String[] args = list.toArray(new String[0]);
		Log.i("DBTool", "getShiftTradeDataList args:" + StringUtils.join(args, ","));
		
		String countSQL = "select count(*) totalCount from cashier_shift_info a where " + sql;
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
		
		// The alias must match the "totalCount" name used in the count query above.
		int totalCount = cursor.getInt(cursor.getColumnIndex("totalCount"));
		int totalPages = totalCount/pageSize;
		if (totalCount%pageSize > 0) {
			totalPages += 1;
		}
		cursor.close();
		
		String limitSQL = " order by id desc limit " + ((currentPage - 1) * pageSize) + "," + pageSize;
		// Left joins keep shifts whose shop or cashier is not stored; their names come back null.
		String querySQL = "select a.*,b.shopName,c.cashierName from cashier_shift_info a left join merchant_shop_info b on b.id = a.shopId left join merchant_cashier_info c on c.id = a.cashierId where " + sql + limitSQL;
		Log.i("DBTool", "getShiftTradeDataList sql:" + querySQL);
		cursor = db.rawQuery(querySQL, args);
		
		List<PrintDuiData> result = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				// parseCursorToPrintDuiData picks up shopName and cashierName from the joins.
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
        // Marks shift records as synced by id; null ids are skipped, and an update that touches no
        // row is error 003.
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
			if (id != null) {
				// sqlEscapeString wraps each id in single quotes and doubles embedded quotes, so
				// the ids enter the SQL as literals: a'b becomes 'a''b'.
				quotedIds.add(DatabaseUtils.sqlEscapeString(id));
			}
		}
		String idStr = StringUtils.join(quotedIds, ",");
		SQLiteDatabase db = DBHelper.getDb();
		try {
			ContentValues values = new ContentValues();
			values.put("syncStatus", 1);
			// An empty String[] is passed because no placeholders are used.
			int count = db.update("cashier_shift_info", values, "id in (" + idStr + ")", new String[0]);
            Log.i("DBTool", "batchUpdateShiftTradeDataSyncStatus count:" + count);
			if (count <= 0) {
				throw new Exception("更新交班数据同步状态失败[003]");
			}
			return okReturn("");
		} catch (Exception e) {
			String errMsg = e.getMessage();
            Log.e("DBTool", "batchUpdateShiftTradeDataSyncStatus error:" + errMsg);
			return errorReturn(errMsg);
		} finally {
			DBHelper.closeDb(db);
		}
	}

	// 获取收银员列表
	public String getCashierList(String queryJson) {
        // Lists every cashier of a shop newest first, whatever their status.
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
        // The numeric ids are bound as text.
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
		// Loads one stored shift record, or returns null when it is missing or unreadable.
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
		// Stores downloaded members in one transaction and stamps the member_info sync time.
		// Codes: 001 empty input, 002 unparsable or no members array, 003 missing merchId or
		// shopId, 005 and 006 sync-time failure; a write failure returns the exception message.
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
		if (membersArr == null) {
			return errorReturn("同步会员信息失败[002]");
		}
		List<Member> members = new ArrayList<>();
		for (int i = 0; i < membersArr.size(); i++) {
			Member entry = membersArr.getObject(i, Member.class);
			members.add(entry);
		}
		// 会员表
		try {
			// An empty list only records the sync time.
			if (members.size() == 0) {
				// 更新同步时间
				int count = updateDataSyncTimeDb(merchId, shopId, "member_info");
				if (count == 0) {
					return okReturn("");
				} else {
					return errorReturn("同步会员信息失败[005]");
				}
			}
			// updateMembers throws on any failure, so the stamp below runs only after every member
			// committed.
			updateMembers(members);
			// 更新同步时间
			int count = updateDataSyncTimeDb(merchId, shopId, "member_info");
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
	 * Upserts all members in one transaction; any failure rolls back all of them and is rethrown
	 * with the message only.
	 */
	public void updateMembers(List<Member> members) throws Exception {
		if (members == null || members.size() == 0) {
			return;
		}
		// One connection and transaction are shared by every updateMemberInfo call.
		SQLiteDatabase db = DBHelper.getDb();
		db.beginTransaction(); // 开始事务
		try {
			for (Member member : members) {
				updateMemberInfo(member, db);
			}
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		} catch (Exception e) {
			String errMsg = e.getMessage();
			throw new Exception(errMsg);
		} finally {
			db.endTransaction(); // 处理完成
			DBHelper.closeDb(db);
		}
	}
	
	// 添加会员
	public String addMember(String memberJson) {
		// Inserts or updates one member through updateMemberInfo without a transaction; add and
		// update are the same upsert.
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
			DBHelper.closeDb(db);
		}
	}
	
	// 更新单个会员
	public String updateSingleMember(String memberJson) {
		// Same upsert as addMember; only the error text differs.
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
			DBHelper.closeDb(db);
		}
	}
	
	// 新增或更新单个会员
	public void updateMemberInfo(Member member, SQLiteDatabase db) throws Exception {
		// Upserts one member by id on the caller's connection. Only non-empty fields are written,
		// so an update keeps stored values the input lacks; removed is always written, 0 when
		// absent, so an update without it sets removed back to 0.
		Integer id = member.getId();
		if (id == null) {
			throw new Exception("会员信息错误[001]");
		}
		// A member without id is rejected before any query.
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
		// Returns one page of a shop's non-removed members newest first, optionally filtered by a
		// mobile substring.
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
			// The mobile filter rebuilds the whole condition with the extra like clause; its
			// pattern is the mobile wrapped in %.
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
			
			String[] args = list.toArray(new String[0]);
			Log.i("DBTool", "getMembers args:" + StringUtils.join(args, ","));
			
			String countSQL = "select count(*) totalCount from tb_member where " + sql;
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
			
			int totalCount = cursor.getInt(cursor.getColumnIndex("totalCount"));
			// Ceiling division: 26 members at 25 per page give 2 pages.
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

    /**
     * Finds a non-removed member of the shop by exact mobile and returns the first match, or an
     * error reply when there is none.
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
            // Exact match here; getMembers uses a substring match instead.
            cursor = db.rawQuery(sql, new String[]{merchId, shopId, mobile});
            Member member = null;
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
            if (cursor != null)
                cursor.close();
            DBHelper.closeDb(db);
        }
    }

    /**
     * updateTime is not read back; null numeric columns come back as 0.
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
     * Stores downloaded units through commodUnitService and stamps the commod_unit sync time.
     * Codes: 001 empty input, 002 unparsable or no units array, 003 missing ids, 004 and 005
     * sync-time failure; other failures return the exception message.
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
        if(jsonArray == null)
            return errorReturn("同步单位信息失败[002]");
        List<CommodUnit> units = new ArrayList<>();
        for(int i = 0; i < jsonArray.size(); i++) {
            CommodUnit unit = jsonArray.getObject(i, CommodUnit.class);
            units.add(unit);
        }

        try {
            if(units.size() == 0) {
                int rtn = updateDataSyncTimeDb(merchId, shopId, "commod_unit");
                if (rtn == 0) {
                    return okReturn("");
                } else {
                    return errorReturn("同步单位信息失败[004]");
                }
            }
            // updateUnits may throw; the catch returns its message and no sync time is stamped.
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

    /**
     * Finds the sale item for a scanned code: first the sku whose own skuCode matches in this shop
     * with a non-removed commod, then a sub code. The reply is okReturn of the commod, whose data
     * is null when the sub-code lookup finds nothing.
     */
    public String getCommodInfoBySkuCode(String queryJson) {
        Log.i("DBTool", "getCommodInfoBySkuCode queryJson:" + queryJson);
        JSONObject queryData = JSON.parseObject(queryJson);
        String sqlAll = "";
        List<String> args = new ArrayList<>();
        // Args bind in placeholder order: "1" for b.removed, merchId, shopId, skuCode.
        args.add("1");
        String merchId = queryData.getString("merchId");
        if (StringUtils.isEmpty(merchId))
            return errorReturn("查询销售商品信息失败[001]");
        args.add(merchId);

        String shopId = queryData.getString("shopId");
        if (StringUtils.isEmpty(shopId))
            return errorReturn("查询销售商品信息失败[002]");
        // Here a is commod_sku_info and b is commod_info, the reverse of getCommods, so the shop
        // filter is on the sku and removed on the commod.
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
		sql.append(sqlAll + " limit 1 ");
		Log.i("DBTool", "getCommodInfoBySkuCode sql:" + sql);
        Cursor cursor = db.rawQuery(sql.toString(), argsArray);
        CommodInfo commodInfo = new CommodInfo();
		SkuInfo skuInfo = null;
		// limit 1 means the loop runs at most once; skuInfo stays null when nothing matched.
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
		// No direct match: the code is tried as a sub code, which may yield null or a commod
		// without skuInfo.
		if(skuInfo == null) {
			commodInfo = getCommodDbInfoBySubCode(skuCode, merchId, shopId, db);
		}
        DBHelper.closeDb(db);
        String rtn = okReturn(commodInfo);
        LogUtil.i("DBTool", "getCommodInfoBySkuCode result:" + rtn);
        return rtn;
    }

	/**
	 * Resolves an alternate code: finds its commod_sku_sub_code row in the shop and loads the
	 * commod through the stored skuId. Returns null for an empty code or no match.
	 */
	private CommodInfo getCommodDbInfoBySubCode(String skuCode, String merchId, String shopId, SQLiteDatabase db) {
    	if(StringUtils.isEmpty(skuCode))
			return null;
    	String sql = "select * from commod_sku_sub_code where merchId = ? and shopId = ? and skuCode = ? limit 1";
		// Sub codes are scoped to merchant and shop; the first match wins.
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
	 * Lists a shop's non-removed commods whose name contains keywords, one entry per commod-sku
	 * pair, with thumbnails when enabled. isRepair limits the result to weighed commods (feeMode
	 * 2). Returns null for empty keywords and a possibly empty list otherwise.
	 */
	public List<CommodInfo> getCommodDbInfoByNameLike(String keywords, String merchId, String shopId, SQLiteDatabase db, boolean isRepair) {
		if(StringUtils.isEmpty(keywords))
			return null;
		keywords = "%" + keywords + "%";
		List<CommodInfo> commodInfos = new ArrayList<>();
		StringBuffer sql = new StringBuffer();
		sql.append("select ");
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
		// Unlike getCommods, this query does not filter on state, so disabled commods are
		// included.
		sql.append(" where a.merchId = ? and a.shopId = ? and a.commodName like ? and a.removed != 1 ");
		if(isRepair) {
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
		cursor.close();
		return commodInfos;
	}

	/**
	 * Loads the commod and sku for a sku idDesc. It always returns a CommodInfo; when no row
	 * matches, every field, skuInfo included, stays unset.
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
		cursor.close();
		return commodInfo;
	}
    /**
     * Reads aiActiveState from app_config: -1 when no row exists and 0 when the stored text is not
     * a number.
     */
    public int getAiActiveState() {
        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = db.rawQuery("select * from app_config where config_type = ? limit 1", new String[]{
                "aiActiveState"
        });
        int state = -1;
        // limit 1 means at most one iteration.
        while(cursor.moveToNext()) {
            String val = cursor.getString(cursor.getColumnIndex("config_value"));
            state = NumberUtils.toInt(val);
        }
        cursor.close();
        DBHelper.closeDb(db);
        return state;
    }

    /**
     * Upserts aiActiveState in app_config, keyed by config_type.
     */
    public void updateAiActiveState(int state) {
        SQLiteDatabase db = DBHelper.getDb();
        Cursor cursor = db.rawQuery("select * from app_config where config_type = ? limit 1", new String[]{
                "aiActiveState"
        });
        ContentValues values = new ContentValues();
        // The int is stored in config_value; getAiActiveState reads it back as text and parses it.
        values.put("config_value",state);
        if(cursor.moveToNext()) {
            db.update("app_config", values, "config_type = ?", new String[]{
                    "aiActiveState"
            });
        } else {
            values.put("config_type", "aiActiveState");
            db.insert("app_config", null, values);
        }
        cursor.close();
        DBHelper.closeDb(db);
    }

    /**
     * Reads aiDeviceSerial from app_config, or empty text when no row exists; a stored null comes
     * back as null.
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
        cursor.close();
        DBHelper.closeDb(db);
        return deviceSerial;
    }

    /**
     * Upserts aiDeviceSerial the same way updateAiActiveState upserts its value.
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
        cursor.close();
        DBHelper.closeDb(db);
    }
}
