/*
 * Manages the app's single SQLite file "app.db": a lazily built singleton helper creates the
 * schema and migrates it one version at a time up to 39, and a static lock serializes access to
 * the connection. Callers get the writable database through getDb, which takes the lock, and must
 * hand it back through closeDb, which closes it and releases the lock, on the same thread. A new
 * file gets only the printer table from onCreate and then runs the same upgrade chain as an old
 * file, starting from version 1, so fresh and upgraded installs pass through the same steps.
 * onUpgrade maps each version being left to one private step method that issues DDL or seed
 * statements.
 */
package com.zendavo.retailcashier.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zendavo.retailcashier.MyApplication;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Extends SQLiteOpenHelper so the framework picks between onCreate and onUpgrade from the version
 * stored in the file; the private constructor means only DbHolder can build one.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Version handed to SQLiteOpenHelper; raising it makes the framework call onUpgrade with the
     * stored version as oldVersion, so each new step needs both a higher value here and a matching
     * case in onUpgrade.
     */
    private static final int CURRENT_DATABASE_VERSION = 39;
    /**
     * Starting point onCreate passes to onUpgrade, so a brand-new file replays every step from
     * upgradeToVersion2 onward.
     */
    private static final int FIRST_DATABASE_VERSION = 1;

    /**
     * Shared by every caller of getDb and held from getDb until closeDb, so a second thread
     * calling getDb blocks until the first one closes. Being reentrant, the same thread can take
     * it again, and each take needs its own unlock.
     */
    private static ReentrantLock lock = new ReentrantLock();

    /**
     * Returns the holder's instance; the JVM initializes DbHolder, and so builds the helper, only
     * on first access, and class initialization guarantees that happens once even with concurrent
     * callers.
     */
    public static DBHelper getInstance() {
        return DBHelper.DbHolder.HELPER;
    }

    /**
     * Waits for the lock, then opens or reuses the writable connection; the first open of the file
     * is when onCreate or onUpgrade runs. The lock is not released here, so every call must be
     * paired with closeDb on the same thread, otherwise other threads calling getDb wait
     * indefinitely.
     */
    public static SQLiteDatabase getDb() {
        Log.i("DBTool", "getDb...");
        lock.lock();
        Log.i("DBTool", "getDb locked");
        return DBHelper.getInstance().getWritableDatabase();
    }

    /**
     * Counterpart of getDb: closes the connection, then releases one hold of the lock.
     * ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread does not
     * hold the lock, so this must run on the thread that called getDb, once per getDb.
     */
    public static void closeDb(SQLiteDatabase db) {
        db.close();
        lock.unlock();
        Log.i("DBTool", "closeDb unlocked");
    }

    /**
     * Holder for the lazily built singleton: the application object as context, file name app.db,
     * no custom cursor factory, and CURRENT_DATABASE_VERSION.
     */
    private static class DbHolder {
        private static DBHelper HELPER = new DBHelper(MyApplication.getApplication(), "app.db", null, CURRENT_DATABASE_VERSION);
    }

    /**
     * 带全部参数的构造函数
     *
     * @param context    上下文
     * @param name       数据库名称
     * @param cursorFactory      游标工厂
     * @param version    当前数据库版本
     */
    private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        // The superclass only records these values; no file is opened until a database is
        // requested through getWritableDatabase.
        super(context, name, cursorFactory, version);
    }

    /**
     * Called by SQLiteOpenHelper when the file has no schema version yet. Only usb_printer_info is
     * created directly because the first upgrade step alters it; every other table comes from the
     * upgrade chain.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 在这里执行创建表的语句
        db.execSQL("create table usb_printer_info(id INTEGER primary key autoincrement," +
                "vendor_id TEXT," +
                "product_id TEXT," +
                "serial_number TEXT," +
                "product_name TEXT," +
                "purpose INTEGER," +
                "device_status INTEGER)");
        // Replays the chain so a fresh database ends with the same tables and the same app_config
        // seed row as one upgraded over time: i runs 1 through 38, calling upgradeToVersion2
        // through upgradeToVersion39 except at 11 and 21.
        onUpgrade(db, FIRST_DATABASE_VERSION, CURRENT_DATABASE_VERSION);
    }

    /**
     * Each loop index i is the version being left, so case i runs the step that produces version
     * i+1. Example: oldVersion 10, newVersion 13 runs i=10 (upgradeToVersion11), i=11 (falls to
     * default) and i=12 (upgradeToVersion13).
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The bound is exclusive: the last pass has i = newVersion - 1, which runs the step that
        // reaches newVersion itself; oldVersion 38 and newVersion 39 make exactly one pass.
        for (int i = oldVersion; i < newVersion; i++) {
            switch (i) {
                case 1:
                    upgradeToVersion2(db);
                    break;
                case 2:
                    upgradeToVersion3(db);
                    break;
                case 3:
                    upgradeToVersion4(db);
                    break;
                case 4:
                    upgradeToVersion5(db);
                    break;
                case 5:
                    upgradeToVersion6(db);
                    break;
                case 6:
                    upgradeToVersion7(db);
                    break;
                case 7:
                    upgradeToVersion8(db);
                    break;
                case 8:
                    upgradeToVersion9(db);
                    break;
                case 9:
                    upgradeToVersion10(db);
                    break;
                case 10:
                    upgradeToVersion11(db);
                    break;
                // Reached right after i=11 passes through default, so versions 11 and 12 have the
                // same schema.
                case 12:
                    upgradeToVersion13(db);
                    break;
                case 13:
                    upgradeToVersion14(db);
                    break;
                case 14:
                    upgradeToVersion15(db);
                    break;
                case 15:
                    upgradeToVersion16(db);
                    break;
                case 16:
                    upgradeToVersion17(db);
                    break;
                case 17:
                    upgradeToVersion18(db);
                    break;
                case 18:
                    upgradeToVersion19(db);
                    break;
                case 19:
                    upgradeToVersion20(db);
                    break;
                case 20:
                    upgradeToVersion21(db);
                    break;
                // Reached right after i=21 passes through default, so versions 21 and 22 have the
                // same schema.
                case 22:
                    upgradeToVersion23(db);
                    break;
                case 23:
                    upgradeToVersion24(db);
                    break;
                case 24:
                    upgradeToVersion25(db);
                    break;
                case 25:
                    upgradeToVersion26(db);
                    break;
                case 26:
                    upgradeToVersion27(db);
                    break;
                case 27:
                    upgradeToVersion28(db);
                    break;
                case 28:
                    upgradeToVersion29(db);
                    break;
                case 29:
                    upgradeToVersion30(db);
                    break;
                case 30:
                    upgradeToVersion31(db);
                    break;
                case 31:
                    upgradeToVersion32(db);
                    break;
                case 32:
                    upgradeToVersion33(db);
                    break;
                case 33:
                    upgradeToVersion34(db);
                    break;
                case 34:
                    upgradeToVersion35(db);
                    break;
                case 35:
                    upgradeToVersion36(db);
                    break;
                case 36:
                    upgradeToVersion37(db);
                    break;
                case 37:
                    upgradeToVersion38(db);
                    break;
                case 38:
                    upgradeToVersion39(db);
                    break;
                default:
                    // 11、21 没有升级脚本
                    break;
            }
        }
    }

    /**
     * Existing printer rows receive 58 for paper_width through the column default.
     */
    private void upgradeToVersion2(SQLiteDatabase db) {
        db.execSQL("alter table usb_printer_info add column paper_width INTEGER default 58");
    }

    /**
     * Existing printer rows get print_type 2 and enabled 0 from the defaults; SQLiteOpenHelper
     * runs onUpgrade inside a transaction, so a failure in the second ALTER also undoes the first.
     */
    private void upgradeToVersion3(SQLiteDatabase db) {
        db.execSQL("alter table usb_printer_info add column print_type INTEGER default 2");
        db.execSQL("alter table usb_printer_info add column enabled INTEGER default 0");
    }

    /**
     * Existing printer rows get with_cut 0 from the default.
     */
    private void upgradeToVersion4(SQLiteDatabase db) {
        db.execSQL("alter table usb_printer_info add column with_cut INTEGER default 0");
    }

    /**
     * Creates the catalog, SKU, marketing activity, cashier, sync-time, order and order-detail
     * tables in one step. The statements are built first and executed together at the end in a
     * fixed order.
     */
    private void upgradeToVersion5(SQLiteDatabase db) {
        //创建商品类目表
        String commodCategorySQL = "CREATE TABLE commod_category (" +
                "  id INTEGER NOT NULL PRIMARY KEY," +
                "  merchId INTEGER NOT NULL DEFAULT 0," +
                "  categoryName TEXT NOT NULL," +
                "  state INTEGER DEFAULT 1," +
                "  createTime TEXT NOT NULL," +
                "  updateTime TEXT NOT NULL," +
                "removed INTEGER" +
                ")";

        //创建商品和服务项表
        String commodInfoSQL = "CREATE TABLE `commod_info` (" +
                "  `id` INTEGER NOT NULL PRIMARY KEY," +
                "  `merchId` INTEGER NOT NULL," +
                "  `shopId` INTEGER NOT NULL," +
                "  `categoryId` INTEGER," +
                "  `commodName` TEXT NOT NULL," +
                "  `commodDesc` TEXT," +
                "  `thumbnail` TEXT," +
                "  `feeMode` INTEGER DEFAULT 1," +
                "  `state` INTEGER DEFAULT 2," +
                "  `removed` INTEGER DEFAULT 0," +
                "  `createTime` TEXT NOT NULL," +
                "  `updateTime` TEXT NOT NULL, allowTalkPrice INTEGER" +
                ")";

        //创建商品sku表
        String commodSkuInfoSQL = "CREATE TABLE `commod_sku_info` (" +
                "  `idDesc` TEXT NOT NULL PRIMARY KEY," +
                "  `merchId` INTEGER NOT NULL DEFAULT 0," +
                "  `shopId` INTEGER NOT NULL DEFAULT 0," +
                "  `commodId` INTEGER NOT NULL," +
                "  `price` NUMERIC NOT NULL DEFAULT 0.00," +
                "  `supply` INTEGER NOT NULL DEFAULT -1," +
                "  `state` INTEGER NOT NULL DEFAULT 1," +
                "  `createTime` TEXT NOT NULL," +
                "  `updateTime` TEXT NOT NULL," +
                "  `costPrice` NUMERIC NOT NULL DEFAULT 0.00," +    //成本价
                "  `skuCode` TEXT" +    //sku编码
                ")";

        //创建商品sku表索引
        String[] commodSkuInfoIndexSQL = {
            "CREATE INDEX idx_commod_id on commod_sku_info (commodId)",  //商品id索引
                "CREATE INDEX idx_sku_code on commod_sku_info (skuCode)", //sku编号索引
        };

        //创建营销活动表
        String skuTagInfoSQL = "CREATE TABLE `tb_market_activi` (" +
                "  `id` INTEGER NOT NULL PRIMARY KEY," +
                "  `merchId` INTEGER NOT NULL," +
                "  `shopId` INTEGER NOT NULL," +
                "  `activiName` TEXT NOT NULL DEFAULT ''," +
                "  `shortName` TEXT," +
                "  `activiType` INTEGER," +
                "  `discount` NUMERIC," +
                "  `effectStartTime` TEXT," +
                "  `effectEndtime` TEXT," +
                "  `createTime` TEXT," +
                "  `updateTime` TEXT," +
                "  `status` INTEGER," +
                "removed INTEGER)";

        // Links activities to products and SKUs; the composite primary key allows one row per
        // activity, product and SKU combination.
        String marketSkuActiviSQL = "CREATE TABLE `tb_market_activi_sku` (" +
                "  `activiId` INTEGER NOT NULL," +
                "  `commodId` INTEGER NOT NULL," +
                "  `skuId` INTEGER," +
                "  PRIMARY KEY (`activiId`, `commodId`, `skuId`)" +
                ")";

        // Cashier accounts stored together with the merchant and shop names they belong to.
        String merchantCashierSQL = "CREATE TABLE `merchant_cashier_info` (" +
                "  `id` INTEGER NOT NULL PRIMARY KEY," +
                "  `merchId` INTEGER NOT NULL, merchantName TEXT NOT NULL, `shopId` INTEGER, shopName TEXT NOT NULL," +
                "`cashierName` TEXT NOT NULL," +
                "  `loginName` TEXT NOT NULL," +
                "  `loginPwd` TEXT NOT NULL," +
                "  `status` INTEGER DEFAULT 1," +    //状态
                "  `loginToken` TEXT," +
                "  `lastLoginIp` TEXT," +
                "  `lastLoginTime` TEXT," +
                "  `createTime` TEXT NOT NULL," +
                "  `updateTime` TEXT NOT NULL" +
                ")";

        //创建数据同步时间表
        String dataSysncTimeSQL = "CREATE TABLE `data_sysnc_time` (" +
                "  `id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "  `bissi_type` TEXT NOT NULL," +
                "  `update_time` TEXT NOT NULL" +
                ")";

        //创建订单表
        String orderInfoSQL = "CREATE TABLE `merchant_order_info` ( " +
                "`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "`merchId` INTEGER NOT NULL, " +
                "`shopId` INTEGER NOT NULL, " +
                "`tableId` INTEGER, " +    //桌位id
                "`cashierId` INTEGER, " +    //收银员id
                "`orderSource` INTEGER, " +    //订单来源
                "`orderId` TEXT NOT NULL, " +    //订单号
                "`paymentId` TEXT, " +    //第三方支付平台的单号
                "`remoteOrderId` TEXT, " + //线上订单号
                "`userOrderId` TEXT, "  +  //用户可见的订单id
                "`bankOrderId` TEXT, "  +  //银行订单号
                "`rawAmount` NUMERIC NOT NULL, " + //原始订单总金额
                "`amount` NUMERIC NOT NULL, " +
                "`realAmount` NUMERIC NOT NULL, " +    //真实支付金额
                "`status` INTEGER DEFAULT 0, " +    //订单状态
                "`orderTime` TEXT, " +    //订单时间
                "`payTime` TEXT, " +   //支付时间
                "`payType` TEXT, " +   //支付类型
                "`payMethod` TEXT, "  +  //支付渠道
                "`refundAmount` NUMERIC DEFAULT 0.00, " +    //退款金额
                "`refundTime` TEXT, " +    //退款时间
                "`userOpenId` TEXT, " +    //用户openid
                "`comment` TEXT, " +    //订单备注
                "`dropType` INTEGER, " +    //抹零类型
                "`discountRate` NUMERIC, " +    //折扣率
                "`createTime` TEXT NOT NULL, " +
                "`updateTime` TEXT NOT NULL, " +
                "`fetchNo` TEXT, " +    //取餐号
                "`salemanId` INTEGER, " +
                "`cutAmount` NUMERIC DEFAULT 0.00, " +    //抹零金额
                "`memberCouponId` INTEGER, " +    //使用的优惠券
                "`busiType` TEXT)";    //业务类型

        // Index on the text order number, which is separate from the integer id key.
        String orderIndex = "create index `order_id` on merchant_order_info(`orderId`)";

        //创建订单明细表
        String orderDetailSQL = "CREATE TABLE `merchant_order_detail` (" +
                "  `id` INTEGER NOT NULL PRIMARY KEY," +
                "  `orderId` INTEGER NOT NULL," +
                "  `skuId` TEXT NOT NULL," +
                "  `skuNum` INTEGER NOT NULL," +
                "  `skuPrice` NUMERIC NOT NULL," +
                "  `skuTotalAmount` NUMERIC NOT NULL," +
                "  `tagInfo` TEXT," +
                "  `comment` TEXT," +
                "  `createTime` TEXT NOT NULL," +
                "  `sortby` INTEGER," +
                "  `feeMode` INTEGER NOT NULL DEFAULT 1," +    //计费类型
                "  `weight` NUMERIC NOT NULL DEFAULT 0.00," + //重量
                "  `commodId` INTEGER," +//商品id
                "  `categoryId` INTEGER," +
                "  `salemanInfo` TEXT," +
                "  `activiId` INTEGER" +
                ")";

        // Tables run before their indexes, because CREATE INDEX fails on a table that does not
        // exist yet: the SKU indexes follow commod_sku_info and orderIndex follows
        // merchant_order_info.
        db.execSQL(commodCategorySQL);
        db.execSQL(commodInfoSQL);
        db.execSQL(commodSkuInfoSQL);
        // Runs both SKU index statements in array order.
        for (String indexSQL : commodSkuInfoIndexSQL) {
            db.execSQL(indexSQL);
        }
        db.execSQL(skuTagInfoSQL);
        db.execSQL(marketSkuActiviSQL);
        db.execSQL(merchantCashierSQL);
        db.execSQL(dataSysncTimeSQL);
        db.execSQL(orderInfoSQL);
        db.execSQL(orderIndex);
        db.execSQL(orderDetailSQL);
    }

    /**
     * Added without a default, so existing detail rows hold NULL in rawPrice.
     */
    private void upgradeToVersion6(SQLiteDatabase db) {
        db.execSQL("alter table merchant_order_detail add column rawPrice NUMERIC");
    }

    /**
     * Added without a default, so existing orders hold NULL in syncStatus.
     */
    private void upgradeToVersion7(SQLiteDatabase db) {
        db.execSQL("alter table merchant_order_info add column syncStatus INTEGER");
    }

    /**
     * Rebuilds merchant_order_detail by dropping it outright, so rows stored in it are not carried
     * over; the new definition adds AUTOINCREMENT to id and includes rawPrice directly, the column
     * step 6 had added.
     */
    private void upgradeToVersion8(SQLiteDatabase db) {
        db.execSQL("drop table merchant_order_detail");
        String orderDetailSQL = "CREATE TABLE `merchant_order_detail` ( " +
                "`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "`orderId` INTEGER NOT NULL, " +
                "`skuId` TEXT NOT NULL, " +
                "`skuNum` INTEGER NOT NULL, " +
                "`skuPrice` NUMERIC NOT NULL, " +
                "`skuTotalAmount` NUMERIC NOT NULL, " +
                "`tagInfo` TEXT, " +
                "`comment` TEXT, " +
                "`createTime` TEXT NOT NULL, " +
                "`sortby` INTEGER, " +
                "`feeMode` INTEGER NOT NULL DEFAULT 1, " + //计费类型
                "`weight` NUMERIC NOT NULL DEFAULT 0.00, " + //重量
                "`commodId` INTEGER, " +//商品id
                "`categoryId` INTEGER, " +
                "`salemanInfo` TEXT, " +
                "`activiId` INTEGER, " +
                "rawPrice NUMERIC" +
                ")";
        db.execSQL(orderDetailSQL);
        // Dropping the table above also removed its indexes, so idx_order_id is created fresh
        // here; step 32 drops and recreates it again under the same name.
        db.execSQL("CREATE INDEX idx_order_id on merchant_order_detail (orderId)");
    }

    /**
     * Adds merchant and shop tables; merchant_info declares no primary key, so the schema itself
     * does not require its id values to be unique.
     */
    private void upgradeToVersion9(SQLiteDatabase db) {
        String merchantSQL = "CREATE TABLE `merchant_info` ( " +
                "`id` INTEGER NOT NULL, " +
                "`merchantId` TEXT NOT NULL, " +
                "`userName` TEXT, " +
                "`pwd` TEXT, " +
                "`userState` INTEGER, " +
                "`payKey` TEXT, " +
                "`merchantName` TEXT NOT NULL, " +
                "`shortName` TEXT, " +
                "`address` TEXT, " +
                "`userType` TEXT, " +
                "`lastLoginIp` TEXT, " +
                "`loginToken` TEXT, " +
                "`lastLoginTime` TEXT, " +
                "`createTime` TEXT, " +
                "`updateTime` TEXT, " +
                "`busi` INTEGER, " +
                "`openid` TEXT)";

        // id is the primary key here; chargePwd takes a fixed text default whenever a row is
        // inserted without it.
        String merchantShopSQL = "CREATE TABLE `merchant_shop_info` ( " +
                "`id` INTEGER NOT NULL PRIMARY KEY, " +
                "`merchId` INTEGER NOT NULL, " +
                "`shopName` TEXT NOT NULL, " +
                "`shopAddress` TEXT, " +
                "`status` INTEGER, " +
                "`chargePwd` TEXT NOT NULL DEFAULT 'a320480f534776bddb5cdb54b1e93d210a3c7d199e80a23c1b2178497b184c76', " +
                "`longitude` TEXT, " +
                "`latitude` TEXT, " +
                "`createTime` TEXT NOT NULL, " +
                "`updateTime` TEXT, " +
                "`voiceReport` INTEGER, " +
                "`orderModel` INTEGER, " +
                "`defaultPay` INTEGER, " +
                "`tableSale` INTEGER, " +
                "`commodSale` INTEGER)";

        db.execSQL(merchantSQL);
        db.execSQL(merchantShopSQL);
    }

    /**
     * Adds held-order header and detail tables, whose detail layout matches merchant_order_detail
     * as rebuilt in step 8, plus rawOrderId on orders and the refund header and detail tables.
     */
    private void upgradeToVersion10(SQLiteDatabase db) {
        String hungOrderSQL = "CREATE TABLE hang_order_info ( " +
                "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "orderId TEXT NOT NULL" +
                ")";
        //创建挂单明细表
        String hangOrderDetailSQL = "CREATE TABLE hang_order_detail ( " +
                "id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " +
                "orderId INTEGER NOT NULL, " +
                "skuId TEXT NOT NULL, " +
                "skuNum INTEGER NOT NULL, " +
                "skuPrice NUMERIC NOT NULL, " +
                "skuTotalAmount NUMERIC NOT NULL, " +
                "tagInfo TEXT, " +
                "comment TEXT, " +
                "createTime TEXT NOT NULL, " +
                "sortby INTEGER, " +
                "feeMode INTEGER NOT NULL DEFAULT 1, " +    //计费类型
                "weight NUMERIC NOT NULL DEFAULT 0.0, " + //重量
                "commodId INTEGER, " +//商品id
                "categoryId INTEGER, " +
                "salemanInfo TEXT, " +
                "activiId INTEGER, " +
                "rawPrice NUMERIC" +
                ")";
        db.execSQL(hungOrderSQL);
        db.execSQL(hangOrderDetailSQL);
        db.execSQL("CREATE INDEX idx_hang_order_id on hang_order_detail (orderId)");

        // Existing orders receive an empty string rather than NULL for rawOrderId because of the
        // default.
        db.execSQL("alter table merchant_order_info add column rawOrderId TEXT default ''");

        // Refund header keyed by an autoincrement id; refundId holds the text refund number that
        // step 11 indexes.
        String refundInfo = "CREATE TABLE `merchant_refund_info` (" +
                "`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "`refundId` TEXT," +
                "`merchId` INTEGER NOT NULL," +
                "`shopId` INTEGER NOT NULL," +
                "`cashierId` INTEGER," +
                "`refundAmount` NUMERIC," +
                "`refundTime` TEXT," +
                "`remark` TEXT," +
                "`createTime` TEXT NOT NULL," +
                "`updateTime` TEXT," +
                "`refundType` INTEGER," + //退款类型
                "`status` INTEGER DEFAULT 0," + //退款状态
                "`outRefundNo` TEXT," +
                "`orderId` INTEGER NOT NULL" +
                ")";

        // Refund lines point to their header through the text refundId, not through the header's
        // integer id.
        String refundDetail = "CREATE TABLE `merchant_refund_detail` (" +
                "`id` INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "`refundId` TEXT NOT NULL," +
                "`skuId` INTEGER NOT NULL," +
                "`skuNum` INTEGER NOT NULL," +
                "`skuPrice` NUMERIC NOT NULL," +
                "`skuTotalAmount` NUMERIC NOT NULL," +
                "`tagInfo` TEXT," +
                "`comment` TEXT," +
                "`createTime` TEXT NOT NULL," +
                "`feeMode` INTEGER NOT NULL DEFAULT 1," +    //计费类型
                "`weight` NUMERIC," + //重量
                "`sortby` INTEGER," +
                "`commodId` INTEGER," +//商品id
                "`categoryId` INTEGER," +
                "`salemanInfo` TEXT" +
                ")";
        db.execSQL(refundInfo);
        db.execSQL(refundDetail);
    }

    /**
     * Reached from case 10. Existing refunds get syncStatus 0 from the default, and the new index
     * serves lookups by refund number.
     */
    private void upgradeToVersion11(SQLiteDatabase db) {
        db.execSQL("alter table merchant_refund_info add column syncStatus INTEGER default 0");
        db.execSQL("CREATE INDEX idx_refund_id on merchant_refund_info (refundId)");
    }

    /**
     * Existing held-order lines get an empty commodName from the default.
     */
    private void upgradeToVersion13(SQLiteDatabase db) {
        db.execSQL("alter table hang_order_detail add column commodName TEXT default ''");
    }

    /**
     * Existing order lines get an empty commodName from the default.
     */
    private void upgradeToVersion14(SQLiteDatabase db) {
        db.execSQL("alter table merchant_order_detail add column commodName TEXT default ''");
    }

    /**
     * Three nullable columns without defaults; existing held orders get NULL in each.
     */
    private void upgradeToVersion15(SQLiteDatabase db) {
        db.execSQL("alter table hang_order_info add column merchId INTEGER");
        db.execSQL("alter table hang_order_info add column shopId INTEGER");
        db.execSQL("alter table hang_order_info add column cashierId INTEGER");
    }

    /**
     * Shift summary table holding the All, Refund and Real sums and counts for the cash, scan and
     * total groups; every figure is NOT NULL with no default, so each insert must supply all of
     * them.
     */
    private void upgradeToVersion16(SQLiteDatabase db) {
        String shiftInfoSQL = "create table cashier_shift_info(" +
                " id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                " cashierId INTEGER NOT NULL," +
                " workStartTime TEXT NOT NULL," +
                " workEndTime TEXT NOT NULL," +
                " cashAllShouSum NUMERIC NOT NULL," +
                " cashAllShouCount INTEGER NOT NULL," +
                " cashRefundSum NUMERIC NOT NULL," +
                " cashRefundCount INTEGER NOT NULL," +
                " cashRealShouSum NUMERIC NOT NULL, " +
                " scanAllShouSum NUMERIC NOT NULL," +
                " scanAllShouCount INTEGER NOT NULL," +
                " scanRefundSum NUMERIC NOT NULL," +
                " scanRefundCount INTEGER NOT NULL," +
                " scanRealShouSum NUMERIC NOT NULL, " +
                " totalAllShouSum NUMERIC NOT NULL," +
                " totalAllShouCount INTEGER NOT NULL," +
                " totalRefundSum NUMERIC NOT NULL," +
                " totalRefundCount INTEGER NOT NULL," +
                " totalRealShouSum NUMERIC NOT NULL" +
                ")";
        db.execSQL(shiftInfoSQL);
    }

    /**
     * Nullable, so existing shift rows hold NULL for both ids.
     */
    private void upgradeToVersion17(SQLiteDatabase db) {
        db.execSQL("alter table cashier_shift_info add column merchId INTEGER");
        db.execSQL("alter table cashier_shift_info add column shopId INTEGER");
    }

    /**
     * Existing shift rows get NULL for both new columns.
     */
    private void upgradeToVersion18(SQLiteDatabase db) {
        db.execSQL("alter table cashier_shift_info add column createTime TEXT");
        db.execSQL("alter table cashier_shift_info add column syncStatus INTEGER");
    }

    /**
     * Existing sync-time rows get NULL merchId and shopId.
     */
    private void upgradeToVersion19(SQLiteDatabase db) {
        db.execSQL("alter table data_sysnc_time add column merchId INTEGER");
        db.execSQL("alter table data_sysnc_time add column shopId INTEGER");
    }

    /**
     * No default, so existing refund lines hold NULL in commodName.
     */
    private void upgradeToVersion20(SQLiteDatabase db) {
        db.execSQL("alter table merchant_refund_detail add column commodName TEXT");
    }

    /**
     * Reached from case 20; since i=21 then falls to default, the next step to run is
     * upgradeToVersion23.
     */
    private void upgradeToVersion21(SQLiteDatabase db) {
        db.execSQL("alter table merchant_refund_info add column rawOrderId TEXT");
    }

    /**
     * NUMBER is not a built-in SQLite type; under SQLite's affinity rules a declared type
     * containing none of INT, CHAR, CLOB, TEXT, BLOB, REAL, FLOA or DOUB gets NUMERIC affinity.
     */
    private void upgradeToVersion23(SQLiteDatabase db) {
        db.execSQL("alter table tb_market_activi add column effectScope INTEGER");
        db.execSQL("alter table tb_market_activi add column scopePrice NUMBER");
        db.execSQL("alter table merchant_order_info add column memberId INTEGER");
        db.execSQL("alter table merchant_order_info add column memberMobile TEXT");
    }

    /**
     * Maps orders to refunds by their text numbers; the composite primary key rejects a repeated
     * order and refund pair.
     */
    private void upgradeToVersion24(SQLiteDatabase db) {
        String tbOrderRefund = "CREATE TABLE `tb_order_refund` (" +
                "  `orderId` TEXT NOT NULL," +
                "  `refundId` TEXT NOT NULL," +
                "  PRIMARY KEY (`orderId`,refundId)" +
                ");";
        db.execSQL(tbOrderRefund);
    }

    /**
     * Adds refundType to orders and creates the member table keyed by id; the tab characters
     * inside the strings are only whitespace to SQLite.
     */
    private void upgradeToVersion25(SQLiteDatabase db) {
        db.execSQL("alter table merchant_order_info add column refundType INTEGER");
        String tableSql = "CREATE TABLE `tb_member` (" +
                "\t`id` INTEGER NOT NULL PRIMARY KEY," +
                "\t`memberNo` TEXT NOT NULL," +
                "\t`memberName` TEXT," +
                "\t`mobile` TEXT," +
                "\t`birthday` TEXT," +
                "\t`createTime` TEXT," +
                "\t`updateTime` TEXT," +
                "\t`status` INTEGER," +
                "\t`openId` TEXT," +
                "\t`sessionKey` TEXT," +
                "\t`avatarUrl` TEXT," +
                "\t`loginToken` TEXT," +
                "\t`unionId` TEXT," +
                "\t`passwd` TEXT," +
                "\t`merchId` INTEGER," +
                "\t`shopId` INTEGER," +
                "\t`payBalance` NUMBER," +
                "\t`creditBalance` NUMBER," +
                "\t`removed` INTEGER" +
                ")";

        db.execSQL(tableSql);

    }

    /**
     * No default, so existing members hold NULL in couponCount.
     */
    private void upgradeToVersion26(SQLiteDatabase db) {
        db.execSQL("alter table tb_member add column couponCount INTEGER");
    }

    /**
     * Existing held orders get NULL for both member columns.
     */
    private void upgradeToVersion27(SQLiteDatabase db) {
        db.execSQL("alter table hang_order_info add column memberId INTEGER");
        db.execSQL("alter table hang_order_info add column memberMobile TEXT");
    }

    /**
     * No default, so existing orders hold NULL in balanceAmount.
     */
    private void upgradeToVersion28(SQLiteDatabase db) {
        db.execSQL("alter table merchant_order_info add column balanceAmount NUMBER");
    }

    /**
     * Existing rows get 0 rather than NULL in all four new columns because each has a default of
     * 0.
     */
    private void upgradeToVersion29(SQLiteDatabase db) {
        db.execSQL("alter table merchant_order_info add column costTotalAmount NUMBER default 0");
        db.execSQL("alter table merchant_order_info add column profitTotalAmount NUMBER default 0");
        db.execSQL("alter table merchant_order_detail add column costPrice NUMBER default 0");
        db.execSQL("alter table commod_sku_info add column profitRate NUMBER default 0");
    }

    /**
     * Key and value table; config_type carries no UNIQUE constraint, so the schema allows several
     * rows with the same type.
     */
    private void upgradeToVersion30(SQLiteDatabase db) {
        String config = "CREATE TABLE app_config (" +
                "    id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT," +
                "    config_type  TEXT    NOT NULL," +
                "    config_value TEXT    DEFAULT ''" +
                ")";

        db.execSQL(config);
    }

    /**
     * SQLite has no column-comment clause: the bracketed text is kept as the declared type, and
     * its affinity comes from the words inside, INTEGER for the INTEGER ones and TEXT for the TEXT
     * ones.
     */
    private void upgradeToVersion31(SQLiteDatabase db) {
        db.execSQL("alter table commod_sku_info add column unitId [INTEGER comment '商品单位id'] default 0");
        db.execSQL("alter table commod_sku_info add column commoditySpecs [TEXT comment '规格描述'] default ''");
        db.execSQL("alter table commod_sku_info add column place [TEXT comment '产地'] default ''");
        db.execSQL("alter table commod_sku_info add column produceDate [TEXT comment '生产日期'] default ''");
        db.execSQL("alter table commod_sku_info add column qualityDay [INTEGER comment '保质期，单位：天'] default 0");

    }

    /**
     * SQLite cannot change a column's declared type in place, so the table is copied aside,
     * dropped, recreated and refilled, then the copy is dropped and the index rebuilt.
     */
    private void upgradeToVersion32(SQLiteDatabase db) {
        // CREATE TABLE ... AS SELECT copies the rows but not the constraints, defaults or indexes,
        // which the scratch copy does not need.
        db.execSQL("CREATE TABLE sqlitestudio_temp_table AS SELECT * FROM merchant_order_detail");
        // Dropping the table also drops idx_order_id, which is recreated at the end of this step.
        db.execSQL("DROP TABLE merchant_order_detail");
        // Same columns in the same order as before; skuNum is now declared DECIMAL (10, 3), which
        // SQLite gives NUMERIC affinity, and all constraints and defaults are written out again.
        db.execSQL("CREATE TABLE merchant_order_detail (" +
                "    id             INTEGER         NOT NULL" +
                "                                   PRIMARY KEY AUTOINCREMENT," +
                "    orderId        INTEGER         NOT NULL," +
                "    skuId          TEXT            NOT NULL," +
                "    skuNum         DECIMAL (10, 3) NOT NULL," +
                "    skuPrice       NUMERIC         NOT NULL," +
                "    skuTotalAmount NUMERIC         NOT NULL," +
                "    tagInfo        TEXT," +
                "    comment        TEXT," +
                "    createTime     TEXT            NOT NULL," +
                "    sortby         INTEGER," +
                "    feeMode        INTEGER         NOT NULL" +
                "                                   DEFAULT 1," +
                "    weight         NUMERIC         NOT NULL" +
                "                                   DEFAULT 0.0," +
                "    commodId       INTEGER," +
                "    categoryId     INTEGER," +
                "    salemanInfo    TEXT," +
                "    activiId       INTEGER," +
                "    rawPrice       NUMERIC," +
                "    commodName     TEXT            DEFAULT ''," +
                "    costPrice      NUMBER          DEFAULT 0" +
                ")");

        // Columns are listed on both sides and match the table as it stood after step 29: rawPrice
        // from step 8, commodName from 14, costPrice from 29. A column present in the old table
        // but missing from these lists would not be carried over; ids are copied unchanged.
        db.execSQL("INSERT INTO merchant_order_detail " +
                "(" +
                "    id," +
                "    orderId," +
                "    skuId," +
                "    skuNum," +
                "    skuPrice," +
                "    skuTotalAmount," +
                "    tagInfo," +
                "    comment," +
                "    createTime," +
                "    sortby," +
                "    feeMode," +
                "    weight," +
                "    commodId," +
                "    categoryId," +
                "    salemanInfo," +
                "    activiId," +
                "    rawPrice," +
                "    commodName," +
                "    costPrice" +
                ")" +
                "SELECT " +
                "    id," +
                "    orderId," +
                "    skuId," +
                "    skuNum," +
                "    skuPrice," +
                "    skuTotalAmount," +
                "    tagInfo," +
                "    comment," +
                "    createTime," +
                "    sortby," +
                "    feeMode," +
                "    weight," +
                "    commodId," +
                "    categoryId," +
                "    salemanInfo," +
                "    activiId," +
                "    rawPrice," +
                "    commodName," +
                "    costPrice" +
                " FROM sqlitestudio_temp_table");
        // Removing the scratch table frees its name for step 33, whose CREATE TABLE ... AS would
        // fail if it still existed.
        db.execSQL("DROP TABLE sqlitestudio_temp_table");
        // Recreated with the same name and column as in step 8.
        db.execSQL("CREATE INDEX idx_order_id ON merchant_order_detail (" +
                "    orderId" +
                ")");

    }

    /**
     * Same copy, drop, recreate and refill sequence as step 32, applied to hang_order_detail to
     * change skuNum's declared type.
     */
    private void upgradeToVersion33(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE sqlitestudio_temp_table AS SELECT * FROM hang_order_detail");
        db.execSQL("DROP TABLE hang_order_detail");
        // Matches the held-order detail table as it stood after step 13; it has no costPrice
        // because step 29 added that column only to merchant_order_detail.
        db.execSQL("CREATE TABLE hang_order_detail (" +
                "    id             INTEGER         NOT NULL" +
                "                                   PRIMARY KEY AUTOINCREMENT," +
                "    orderId        INTEGER         NOT NULL," +
                "    skuId          TEXT            NOT NULL," +
                "    skuNum         DECIMAL (10, 3) NOT NULL," +
                "    skuPrice       NUMERIC         NOT NULL," +
                "    skuTotalAmount NUMERIC         NOT NULL," +
                "    tagInfo        TEXT," +
                "    comment        TEXT," +
                "    createTime     TEXT            NOT NULL," +
                "    sortby         INTEGER," +
                "    feeMode        INTEGER         NOT NULL" +
                "                                   DEFAULT 1," +
                "    weight         NUMERIC         NOT NULL" +
                "                                   DEFAULT 0.0," +
                "    commodId       INTEGER," +
                "    categoryId     INTEGER," +
                "    salemanInfo    TEXT," +
                "    activiId       INTEGER," +
                "    rawPrice       NUMERIC," +
                "    commodName     TEXT            DEFAULT ''" +
                ")");

        // The column lists cover every column the table had before this step, so all held-order
        // lines are copied with their ids.
        db.execSQL("INSERT INTO hang_order_detail " +
                "(" +
                "  id," +
                "  orderId," +
                "  skuId," +
                "  skuNum," +
                "  skuPrice," +
                "  skuTotalAmount," +
                "  tagInfo," +
                "  comment," +
                "  createTime," +
                "  sortby," +
                "  feeMode," +
                "  weight," +
                "  commodId," +
                "  categoryId," +
                "  salemanInfo," +
                "  activiId," +
                "  rawPrice," +
                "  commodName" +
                ") " +
                "SELECT id," +
                "     orderId," +
                "     skuId," +
                "     skuNum," +
                "     skuPrice," +
                "     skuTotalAmount," +
                "     tagInfo," +
                "     comment," +
                "     createTime," +
                "     sortby," +
                "     feeMode," +
                "     weight," +
                "     commodId," +
                "     categoryId," +
                "     salemanInfo," +
                "     activiId," +
                "     rawPrice," +
                "     commodName" +
                " FROM sqlitestudio_temp_table");
        // Drops the scratch table so the name is free for later use.
        db.execSQL("DROP TABLE sqlitestudio_temp_table");
        // The earlier idx_hang_order_id vanished with the dropped table, so it is recreated here
        // under the same name.
        db.execSQL("CREATE INDEX idx_hang_order_id ON hang_order_detail (" +
                "    orderId" +
                ")");

    }

    /**
     * SKU sub-code table: id is TEXT with no primary key declared, and the COMMENT word plus its
     * quoted text become part of each declared type; the INTEGER or TEXT in front still sets the
     * affinity.
     */
    private void upgradeToVersion34(SQLiteDatabase db) {

        String commodSkuCodeSQL = "CREATE TABLE `commod_sku_sub_code` (" +
                "\t`id` TEXT NOT NULL," +
                "\t`merchId` INTEGER COMMENT '商户id' NOT NULL," +
                "\t`shopId` INTEGER COMMENT '门店id' NOT NULL," +
                "\t`commodId` INTEGER COMMENT '商品id' NOT NULL," +
                "\t`skuId` TEXT COMMENT 'sku主键' NOT NULL ," +
                "\t`skuCode` TEXT COMMENT '副码货号' NOT NULL" +
                ")";
        db.execSQL(commodSkuCodeSQL);

        // Supports looking up sub-codes by the SKU they belong to; it runs after the CREATE TABLE
        // it depends on.
        String commodSkuCodeIdxSQL = "CREATE INDEX idx_sku_id ON commod_sku_sub_code (" +
                "    skuId" +
                ")";
        db.execSQL(commodSkuCodeIdxSQL);

    }

    /**
     * Unit table keyed by id; both bracketed declared types contain TEXT and so get TEXT affinity.
     */
    private void upgradeToVersion35(SQLiteDatabase db) {
        String sql = "CREATE TABLE tb_unit (" +
                "    id  INTEGER NOT NULL PRIMARY KEY," +
                "    unitNo   [TEXT COMMENT '单位编号'] NOT NULL," +
                "    unitName [TEXT COMMENT '单位名称'] NOT NULL" +
                ")";
        db.execSQL(sql);
    }

    /**
     * One thumbnail row per product, keyed by commodId, so a second plain insert for the same
     * product fails on the primary key.
     */
    private void upgradeToVersion36(SQLiteDatabase db) {
        String sql = "CREATE TABLE commod_thumbnail (" +
                "    commodId             INTEGER NOT NULL" +
                "                           PRIMARY KEY," +
                "    thumbnail      [TEXT comment '缩略图Base64内容']" +
                ");";

        db.execSQL(sql);
    }

    /**
     * With a default of null, existing categories and products have NULL sortId until it is
     * written.
     */
    private void upgradeToVersion37(SQLiteDatabase db) {
        String categorySql = "alter table commod_category add column sortId [INTEGER comment '排序值，升序'] default null";
        String commodSql = "alter table commod_info add column sortId [INTEGER comment '排序值，升序'] default null";
        db.execSQL(categorySql);
        db.execSQL(commodSql);
    }

    /**
     * Seeds app_config with config_type ticketsNum and value '1'. A fresh database also runs this
     * step through onCreate, so every database receives this row from here exactly once.
     */
    private void upgradeToVersion38(SQLiteDatabase db) {
        String sql = "insert into app_config(config_type,config_value) values('ticketsNum','1')";
        db.execSQL(sql);
    }

    /**
     * memberPrice gets NUMERIC affinity from its bracketed NUMBER type, and existing SKUs get 0
     * from the default.
     */
    private void upgradeToVersion39(SQLiteDatabase db) {
        String sql = "alter table commod_sku_info add column memberPrice [NUMBER comment '会员价'] default 0";
        db.execSQL(sql);
    }


}
