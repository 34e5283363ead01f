package com.zendavo.retailcashier;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zendavo.retailcashier.bean.CommodInfo;
import com.zendavo.retailcashier.bean.CommodSkuSubCode;
import com.zendavo.retailcashier.bean.MarketActivi;
import com.zendavo.retailcashier.bean.MarketActiviSku;
import com.zendavo.retailcashier.bean.MarketActivityFullInfo;
import com.zendavo.retailcashier.bean.MerchantCashier;
import com.zendavo.retailcashier.bean.SkuInfo;
import com.zendavo.retailcashier.util.DBHelper;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class DBTool {

    /**
     * 异步下载商品图片保存到sqlite
     *
     * @param commodities 商品列表
     */
    private void batchUpdateCommodImage(List<CommodInfo> commodities) {
        // 异步下载图片
        ExecutorService executorService = MyApplication.getExecutorService();
        for (CommodInfo commodInfo : commodities) {
            final String url = commodInfo.getThumbnail();
            if (StringUtils.isEmpty(url) || !StringUtils.startsWith(url, "http")) {
                continue;
            }
            if (StringUtils.contains(url, "default_thumb.png")) {
                Log.i("DBTool", "默认图片[" + url + "]设置为空");
                updateCommodImage(commodInfo.getId(), "");
                continue;
            }
            executorService.execute(() -> {
                try {
                    byte[] imageByte = OkHttp3Util.downloadImage(url);
                    if (null == imageByte) {
                        return;
                    }
                    String base64 = Base64.encodeToString(imageByte, Base64.NO_WRAP);
                    updateCommodImage(commodInfo.getId(), base64);
                } catch (IOException e) {
                    Log.e("DBTool", "商品[" + commodInfo.getCommodName() + "]图片下载失败:" + e.getMessage());
                }
            });
        }

    }

    private void updateCommodImage(Integer commodId, String base64) {
        SQLiteDatabase db = DBHelper.getDb();
        // 查询数据是否存在
        String querySql = "select commodId from commod_thumbnail where commodId = ?";
        // rawQuery的参数只支持String值，所以即使是int类型，也需要转成String值
        Cursor cursor = db.rawQuery(querySql, new String[]{String.valueOf(commodId)});
        ContentValues values = new ContentValues();
        values.put("thumbnail", base64);
        if (cursor.moveToNext()) {
            db.update("commod_thumbnail", values, "commodId = ?", new String[]{String.valueOf(commodId)});
        } else {
            values.put("commodId", commodId);
            db.insert("commod_thumbnail", null, values);
        }
        Log.i("DBTool", "商品[" + commodId + "]更新图片成功");
        DBHelper.closeDb(db);
    }

    /**
     * 批量保存规格子码信息
     *
     * @return -1异常
     */
    private long batchInsertSubCode(List<ContentValues> values, SQLiteDatabase db) {
        try {
            long rows = 0;
            for (ContentValues value : values) {
                rows += db.insert("commod_sku_sub_code", null, value);
            }
            return rows;
        } catch (Exception e) {
            Log.e("DBTool", "batchInsertSubCode error:" + e.getMessage());
            return -1;
        }
    }

    private ContentValues genCommodContentValues(final CommodInfo commodInfo) {
        ContentValues value = new ContentValues();
        value.put("id", commodInfo.getId());
        value.put("merchId", commodInfo.getMerchId());
        value.put("shopId", commodInfo.getShopId());
        value.put("commodName", commodInfo.getCommodName());
        value.put("categoryId", commodInfo.getCategoryId());
        value.put("commodDesc", commodInfo.getCommodDesc());
        value.put("thumbnail", commodInfo.getThumbnail());
        value.put("state", commodInfo.getState());
        value.put("feeMode", commodInfo.getFeeMode());
        value.put("removed", null != commodInfo.getRemoved() ? commodInfo.getRemoved() : 0);
        value.put("createTime", commodInfo.getCreateTime());
        value.put("updateTime", commodInfo.getUpdateTime());
        value.put("updateTime", commodInfo.getUpdateTime());
        value.put("allowTalkPrice", commodInfo.getAllowTalkPrice());
        value.put("sortId", null != commodInfo.getSortId() ? commodInfo.getSortId() : 999999);
        return value;
    }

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
        final String produceDate = StringUtils.defaultString(sku.getProduceDate());
        value.put("produceDate",
                StringUtils.isNotEmpty(produceDate) ? produceDate.substring(0, 11) : produceDate);
        value.put("qualityDay", null != sku.getQualityDay() ? sku.getQualityDay() : 0);
        value.put("memberPrice", sku.getMemberPrice());
        return value;
    }

    private List<ContentValues> genSkuCodeContentValues(final List<CommodSkuSubCode> skuCodes) {
        if (CollectionUtil.isEmpty(skuCodes)) {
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
        final MerchantCashier cashier = JSON.parseObject(jsonStr, MerchantCashier.class);
        if (null == cashier) {
            return 1;
        }
        SQLiteDatabase db = DBHelper.getDb();
        // 查询数据是否存在
        String querySql = "select * from merchant_cashier_info where loginName = ? limit 1";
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
        values.put("lastLoginTime", DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        if (cursor.moveToNext()) {
            int updateRow = db.update("merchant_cashier_info", values, "loginName = ?",
                    new String[]{cashier.getLoginName()});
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
        JSONObject jsonObject = JSON.parseObject(loginInfo);
        final String loginName = jsonObject.getString("loginName");
        final String loginPwd = jsonObject.getString("loginPwd");
        JSONObject result = new JSONObject();
        SQLiteDatabase db = DBHelper.getDb();
        //查询收银员是否存在
        String sql = "select * from merchant_cashier_info where loginName = ? limit 1";
        Cursor cursor = db.rawQuery(sql, new String[]{loginName});
        if (!cursor.moveToNext()) {
            // 收银员不存在
            result.put("resultCode", -1);
        } else if (StringUtils.equals(cursor.getString(cursor.getColumnIndex("loginPwd")),
                sha256Encrypt(loginPwd))) {
            // SHA256加密密码
            result.put("resultCode", 0);
            MerchantCashier cashier = genCashierFromDB(cursor);
            result.put("data", cashier);
            // 更新最后登录时间
            ContentValues values = new ContentValues();
            values.put("lastLoginTime", DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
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
            String sql = "select * from merchant_cashier_info where id = ? limit 1";
            Cursor cursor = db.rawQuery(sql, new String[]{cashierId});
            if (cursor.moveToNext()) {
                cashier = genCashierFromDB(cursor);
            }
            cursor.close();
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        return cashier;
    }

    /**
     * 从表中读取收银员信息
     */
    private MerchantCashier genCashierFromDB(final Cursor cursor) {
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
        String result = "";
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

    public String bytes2Hex(byte[] bts) {
        String des = "";
        String tmp = null;
        for (int i = 0; i < bts.length; i++) {
            // 默认int b = bytes[i]，但是byte是有符号类型，会多一个负值情况，需要转成无符号再转成int(tmp)
            int b = bts[i] & 0xFF;
            tmp = Integer.toHexString(b);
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
        JSONObject jsonObject = JSON.parseObject(queryParam);
        List<String> argsList = new ArrayList<>();
        final String currTime = DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
        argsList.add(currTime);
        argsList.add(currTime);
        argsList.add(jsonObject.getString("merchId"));
        argsList.add(jsonObject.getString("shopId"));
        String querySql = " where (a.removed is null or a.removed != 1) and a.status = 1 and b.activiId = a.id " +
                " and a.effectStartTime <= ? and a.effectEndtime >= ?" +
                " and a.merchId = ? and a.shopId = ? ";
        SQLiteDatabase db = DBHelper.getDb();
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
        List<MarketActivi> activities = new ArrayList<>();
        for (int i = 0; i < jsonArray.size(); i++) {
            MarketActivi activi = jsonArray.getObject(i, MarketActivi.class);
            activities.add(activi);
        }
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
        SQLiteDatabase db = DBHelper.getDb();
        db.beginTransaction();
        int errLine = 0;
        for (MarketActivi activity : activities) {
            final String activiId = String.valueOf(activity.getId());
            String dbQuerySql = "select * from tb_market_activi where id = ? limit 1";
            Cursor cursor = db.rawQuery(dbQuerySql, new String[]{activiId});
            ContentValues values = genActivityContentValues(activity);
            List<ContentValues> activiSkuValues = genActivitySkuContentValues(activity.getActiviSkus());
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
            String skuId = sku.getSkuIdDesc();
            if (StringUtils.isEmpty(skuId)) {
                skuId = sku.getSkuId();
            }
            value.put("skuId", skuId);
            list.add(value);
        }
        return list;
    }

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

}
