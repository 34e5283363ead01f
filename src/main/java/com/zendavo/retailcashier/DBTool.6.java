package com.zendavo.retailcashier;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.hutool.core.collection.CollectionUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.zendavo.retailcashier.bean.MerchantOrderDetail;
import com.zendavo.retailcashier.bean.MerchantOrderInfo;
import com.zendavo.retailcashier.bean.MerchantShop;
import com.zendavo.retailcashier.bean.OrderRefundInfo;
import com.zendavo.retailcashier.bean.OrderRefundResponse;
import com.zendavo.retailcashier.bean.OrderRefundSyncInfo;
import com.zendavo.retailcashier.bean.RefundDetail;
import com.zendavo.retailcashier.bean.RefundInfo;
import com.zendavo.retailcashier.bean.RefundRequest;
import com.zendavo.retailcashier.util.DBHelper;
import com.zendavo.retailcashier.util.LogUtil;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 数据库工具类
 */
public class DBTool {
    /**
     * 根据订单号获取订单信息
     *
     * @param orderId 订单号
     * @param db      数据库连接
     * @return 订单信息，查询失败返回null
     */
    public MerchantOrderInfo getOrderInfoByOrderId(String orderId, SQLiteDatabase db) {
        // Only the first matching row is parsed, with "0" where the detail variant passes "1". Any
        // exception becomes null, so null means either not found or failed. The cursor is always
        // closed; the caller's db is not.
        String sql = "select * from merchant_order_info where orderId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{orderId});
        MerchantOrderInfo orderInfo = null;
        try {
            if (cursor.moveToNext()) {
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

        // Unlike getOrderInfoByOrderId, parse errors reach the caller instead of turning into
        // null.
        String sql = "select * from merchant_order_info where orderId = ?";
        Cursor cursor = db.rawQuery(sql, new String[]{orderId});
        MerchantOrderInfo orderInfo = null;

        if (cursor.moveToNext()) {
            orderInfo = parseCursorToOrderInfo(cursor,"1",db);
        }
        cursor.close();

        return orderInfo;
    }

    /**
     * @param rawOrderId 原始交易流水号
     * @return 退款单号或错误信息
     */
    public String createRefundOrder(String rawOrderId) {
        // This writes a placeholder refund row with status -1 and no amount, refund time or update
        // time, so those columns are left out of the insert. saveRefundOrder later loads the row
        // by refundId and fills it in.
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
        RandomUtils.nextLong(1, 32);

        String refundId = String.valueOf(BusinessConstants.ID_WORKER.nextId());

        RefundInfo refundInfo = new RefundInfo();
        refundInfo.setRefundId(refundId);
        refundInfo.setMerchId(dbOrder.getMerchId());
        refundInfo.setShopId(dbOrder.getShopId());
        refundInfo.setCashierId(dbOrder.getCashierId());
        refundInfo.setCreateTime(new Date());
        refundInfo.setStatus(-1);
        refundInfo.setOrderId(rawOrderId);

        // 保存退款单号
        SQLiteDatabase db = DBHelper.getDb();
        ContentValues values = genRefundOrderInfoContentValue(refundInfo);
        final String msg;
        try {
            // insert returns the new row id or -1, so only a positive id counts as created. The
            // finally block closes the db even when returning from inside the try.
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
     * Nullable fields are put only when they are non-null, so missing ones keep their column
     * defaults. remark and outRefundNo are the exception and are stored as "" instead of null.
     * Dates are written as "yyyy-MM-dd HH:mm:ss" in the default time zone, and the amount is
     * stored as a double.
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
     * This needs a refund row created earlier by createRefundOrder. The original order id is taken
     * from that stored row, not from the incoming JSON. The supervisor password is hashed with
     * sha256Encrypt and must equal the shop's stored value.
     */
    public String saveRefundOrder(String orderJson) {

        Log.i("DBTool", "saveRefundOrder orderJson:" + orderJson);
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
        // refundType 1 means refund by amount. Every other value sums the detail lines, but only
        // type 0 writes detail rows later.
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
                // feeMode 2 prices by weight (price × weight, e.g. 3.50 × 0.4 = 1.40). Any other
                // mode prices by count (e.g. 2.00 × 3 = 6.00). new BigDecimal(double) keeps the
                // exact binary value of the count, so the sum can carry long fractions.
                if (feeMode != null && feeMode == 2) {
                    totalRefundAmount = totalRefundAmount.add(skuPrice.multiply(detail.getWeight()));
                } else {
                    totalRefundAmount = totalRefundAmount.add(skuPrice.multiply(new BigDecimal(skuNum)));
                }
            }
            refundAmount = totalRefundAmount;
        }


        // The refundable limit is realAmount minus the amount already refunded, or the whole
        // realAmount if nothing was refunded yet. For example, real 100.00 with 30.00 refunded
        // allows at most 70.00. The check uses doubles, and the refund must be greater than 0.
        final BigDecimal amountYijinggtui = dbOrder.getRefundAmount();
        final BigDecimal realAmount = dbOrder.getRealAmount();
        double maxRefundAmount = realAmount.doubleValue();
        double maxRefundAmountSub = maxRefundAmount;
        if (amountYijinggtui != null) {
            maxRefundAmountSub = realAmount.subtract(amountYijinggtui).doubleValue();
        }

        if (refundAmount == null) {
            return errorReturn("退款金额错误[001]");
        }
        final double refundAmtTmp = refundAmount.doubleValue();
        if (refundAmtTmp <= 0 || refundAmtTmp > maxRefundAmountSub) {
            return errorReturn("退款金额错误[002]");
        }


        Date payTime = dbOrder.getPayTime();//订单支付时间


        Date refundTime = new Date();//退款动作时间
        boolean isSameDay = false;


        // 保存退款订单,采用事务
        SQLiteDatabase db = DBHelper.getDb();
        db.beginTransaction();
        String errMsg;
        try {
            // This uses the calendar day in the device's default time zone. On the same day the
            // original order is updated in place and no new order row is written. On a different
            // day a new order row with negative amounts is inserted instead.
            isSameDay = DateUtils.isSameDay(payTime, refundTime);
            String payType = dbOrder.getPayType();
            MerchantOrderInfo orderInfoNew = new MerchantOrderInfo();
            if (isSameDay) {//当天退当天的

                //当日退款只生成refundorder，不生成新的交易订单，只继续更新原订单refund refundAmt refundstatus字段
                orderInfoNew.setOrderId(orderId);

                //判断refundAmt 与  realAmt 是否相等，判断退款单是全退还是部分退
                refundAmount = refundAmount.setScale(2, RoundingMode.HALF_UP);
                BigDecimal realAmt = realAmount.setScale(2, RoundingMode.HALF_UP);
                if (refundAmount.compareTo(realAmt)==0) {
                    //全退，status为2（全部退款）
                    orderInfoNew.setStatus(2);
                } else {
                    //部分退，status为3（部分退款）
                    orderInfoNew.setStatus(3);
                }

                //银联卡支付时更新原订单的退款金额
                if (StringUtils.equals("bankpay", payType)) {
                    // Only bankpay writes the new refunded total onto the original order here. For
                    // other pay types the original row is not touched in the same-day branch.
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
                RandomUtils.nextLong(1, 32);
                String refundOrderId = String.valueOf(BusinessConstants.ID_WORKER.nextId());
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
                if (StringUtils.equals("bankpay", payType)) {
                    orderInfoNew.setStatus(1);
                } else {
                    orderInfoNew.setStatus(0);
                }


                orderInfoNew.setOrderTime(refundTime);
                orderInfoNew.setRefundTime(refundTime);
                orderInfoNew.setPayTime(refundTime);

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

                dbOrderRefunded.setRawOrderId(orderId);
                // The refund row is repointed to the new negative order, while rawOrderId keeps
                // the original order id.
                dbOrderRefunded.setOrderId(refundOrderId);

                if (StringUtils.equals("bankpay", payType)) {

                    BigDecimal refundAmountOld = dbOrder.getRefundAmount();
                    if (refundAmountOld == null) {
                        refundAmountOld = BigDecimal.ZERO;
                    }

                    dbOrder.setRefundAmount(refundAmount.add(refundAmountOld));
                    dbOrder.setRefundTime(refundTime);
                    dbOrder.setUpdateTime(refundTime);

                    //判断refundAmt 与  realAmt 是否相等，判断退款单是全退还是部分退
                    refundAmount = refundAmount.setScale(2, RoundingMode.HALF_UP);
                    BigDecimal realAmt = realAmount.setScale(2, RoundingMode.HALF_UP);
                    if (refundAmount.compareTo(realAmt)==0) {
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
            if (StringUtils.equals("bankpay", payType)) {
                dbOrderRefunded.setStatus(1);
                dbOrderRefunded.setUpdateTime(refundTime);
            }
            // The refund row update must touch at least one row; otherwise the exception rolls
            // back everything written above.
            int n2 = updateRefundOrder(dbOrderRefunded, db);
            if (n2 <= 0) {
                throw new Exception("退款操作失败[003]");
            }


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

            // The transaction is marked successful before the response is built, so the reads
            // below still run inside it. An exception after this point is still caught and
            // reported as a failure, yet endTransaction in the finally block commits, because the
            // transaction is already marked.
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
            // endTransaction rolls back unless setTransactionSuccessful was reached, and the db is
            // closed on every path.
            db.endTransaction();
            DBHelper.closeDb(db);
        }


        return errorReturn("退款失败[" + errMsg + "]");
    }

    /**
     * This works without a prior refund row. It inserts a negative order row, optional detail rows
     * and a tb_order_refund link row. The sign of the incoming realAmount is ignored through
     * abs().
     */
    public String saveRefundOrder2(String orderJson) {

        Log.i("DBTool", "saveRefundOrder2 orderJson:" + orderJson);
        if (StringUtils.isEmpty(orderJson)) {
            return errorReturn("订单信息错误[001]");
        }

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
            MerchantOrderInfo dbOrder = getOrderInfoByOrderId(rawOrderId, db);
            if (dbOrder == null) {
                return errorReturn("订单不存在");
            }

            //第一层验证：主管密码验证
            final MerchantShop dbShopInfo = getMerchantShopById(String.valueOf(dbOrder.getShopId()), db);

            if (dbShopInfo == null) {
                return errorReturn("门店信息不存在");
            }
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

            if (r < 0) {
                return errorReturn("退款金额不正确");
            }

            //生成退款单，更新原订单，更新库存
            //生成退款单号
            RandomUtils.nextLong(1, 32);

            String refundId = String.valueOf(BusinessConstants.ID_WORKER.nextId());

            //生成退款订单
            refundInfo.setOrderId(refundId);
            refundInfo.setMerchId(dbOrder.getMerchId());
            refundInfo.setShopId(dbOrder.getShopId());

            // 退款金额（负数）
            refundInfo.setRawAmount(refundAmtLocal.negate());
            refundInfo.setAmount(refundAmtLocal.negate());
            refundInfo.setOrderSource(dbOrder.getOrderSource());
            // 支付方式
            refundInfo.setPayType(dbOrder.getPayType());
            // 原支付方式
            refundInfo.setPayMethod(dbOrder.getPayMethod());


            //根据原单支付方式确定退款订单状态
            String payType = dbOrder.getPayType();

            final Date now = new Date();
            refundInfo.setCreateTime(now);
            refundInfo.setPayTime(now);
            if (StringUtils.equals("bankpay", payType)) {
                refundInfo.setRefundTime(now);
                refundInfo.setStatus(1);
            } else {
                refundInfo.setStatus(-1);
            }
            refundInfo.setRawOrderId(dbOrder.getOrderId());

            // The transaction starts only after all checks, so the early returns above leave none
            // open, which is why the finally block tests inTransaction().
            db.beginTransaction();
            //添加退款交易订单
            long n = db.insert("merchant_order_info", null, genOrderContentValues(refundInfo));
            if (n < 1) {
                throw new Exception("保存订单数据失败");
            }
            //添加订单详情
            if (refundType == 0) {//按商品退款要生成详细
                List<MerchantOrderDetail> detailList = refundInfo.getDetailList();
                if (CollectionUtil.isEmpty(detailList)) {
                    throw new Exception("按商品退款请选择商品");
                }
                List<ContentValues> contentValues2 = genOrderDetailContentValues(detailList, refundInfo);
                for (ContentValues contentValues3 : contentValues2) {
                    db.insert("merchant_order_detail", null, contentValues3);
                }
            }
            OrderRefundInfo orderRefundInfo = new OrderRefundInfo();
            orderRefundInfo.setOrderId(dbOrder.getOrderId());
            orderRefundInfo.setRefundId(refundId);
            saveOrderRefundInfo(orderRefundInfo, db);



            if (StringUtils.equals("bankpay", payType)) {
                MerchantOrderInfo dbOrderUpdate2 = new MerchantOrderInfo();
                dbOrderUpdate2.setOrderId(rawOrderId);

                //判断已退金额与原订单金额是否相等，判断是全退还是部分退
                if (r == 0) {
                    //全退，status为2
                    dbOrderUpdate2.setStatus(2);
                } else {
                    //部分退，status为3
                    dbOrderUpdate2.setStatus(3);
                }
                dbOrderUpdate2.setRefundAmount(amountYijingtuipluNow);
                dbOrderUpdate2.setSyncStatus(0);
                //更新原交易订单退款金额、退款状态
                updatePayOrder(dbOrderUpdate2, db);
            }

            // Stock is restored only for item refunds with status 1, which is set above only for
            // bankpay. getStatus() is always set just before this, so it is never null here.
            if (refundType == 0 && refundInfo.getStatus() == 1) {
                //更新库存
                updateStockByOrderDetail(refundId, true, db);
            }

            // As in saveRefundOrder, the commit is fixed here. A failure while reading back the
            // response still commits the rows but returns an error string.
            db.setTransactionSuccessful();

            //返回报文如下
            OrderRefundResponse orderRefundResponse = new OrderRefundResponse();
            // 根据订单号获取订单信息
            orderRefundResponse.setOrigiOrderInfo(getOrderInfoByOrderId(rawOrderId, db));

            orderRefundResponse.setRefundInfo(getOrderInfoWithDetailByOrderId(refundId, db));

            Log.i("DBTool", "saveRefundOrder2 response:" + JSON.toJSONString(orderRefundResponse, SerializerFeature.WriteDateUseDateFormat));

            return okReturn(orderRefundResponse);
        } catch (Exception e) {
            String msg = e.getMessage();
            Log.e("DBTool", "saveRefundOrder2 error:" + msg);
            return errorReturn("退款失败[" + msg + "]");
        } finally {
            if(db.inTransaction()){
                db.endTransaction();
            }
            DBHelper.closeDb(db);
        }

    }

    /**
     * This links the original order to its refund id. A failed insert throws so the caller's
     * transaction rolls back.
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
}
