/*
 * Exercises refunds through DBTool against a freshly seeded database for every test. Each test
 * places a sale with AppFixtures.addOrder, refunds it by amount or by items, and reads back the
 * sale, the refund record or the negative order to check statuses, amounts and stock. Two routes
 * are covered. The first is createRefundOrder followed by saveRefundOrder on a refund id. The
 * second is saveRefundOrder2 on the order id, which creates a negative order. Cash refunds settle
 * at once, while scan-pay refunds wait for the update-after-refund calls that report the payment
 * side's answer; failures are checked through their messages with errorMsg.
 */
package com.zendavo.retailcashier;

import static com.zendavo.retailcashier.AppFixtures.addOrder;
import static com.zendavo.retailcashier.AppFixtures.data;
import static com.zendavo.retailcashier.AppFixtures.errorMsg;
import static com.zendavo.retailcashier.AppFixtures.supply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Refunds through DBTool as the pages call it: refund records with createRefundOrder and
 * saveRefundOrder, and refund orders with saveRefundOrder2, partial and full.
 */
@RunWith(RobolectricTestRunner.class)
public class RefundsTest {

    /**
     * Built anew in setUp after the database is recreated and the shop seeded, so no order or
     * refund from one test shows up in another.
     */
    private DBTool dbTool;

    @Before
    public void setUp() throws Exception {
        // Recreating the database before DBTool is built and the shop seeded keeps earlier orders,
        // stock changes and refund records out of the expected counts.
        AppFixtures.freshDatabase();
        dbTool = new DBTool();
        AppFixtures.seedShop(dbTool);
    }

    private JSONObject order(String orderId) {
        // The order is read again on every call rather than cached, so each assertion sees the
        // state left by the latest refund step.
        return data(dbTool.getOrderInfoByOrderId2(orderId), JSONObject.class);
    }

    /**
     * A scan order, paid now as the payment side reports it.
     */
    private String paidScanOrder() {
        // The order is added with 0 as its third argument and then set to status 1 with syncStatus
        // 0 through updateOrder2. That is the paid state the scan refund tests start from.
        String orderId = addOrder(dbTool, "scanpay", 0, null);
        data(dbTool.updateOrder2("{\"orderId\":\"" + orderId + "\",\"status\":1,\"syncStatus\":0}"), String.class);
        return orderId;
    }

    private String refundByAmount(String orderId, double amount) {
        // Two steps are needed. createRefundOrder returns a new refund id for the order, and
        // saveRefundOrder fills it in. refundType 1 here carries a plain refundAmount, whereas the
        // tests pair refundType 0 with a detailList of items.
        String refundId = data(dbTool.createRefundOrder(orderId), String.class);
        data(dbTool.saveRefundOrder("{\"refundId\":\"" + refundId + "\",\"chargePwd\":\"123456\",\"refundType\":1,\"refundAmount\":" + amount + "}"),
                JSONObject.class);
        return refundId;
    }

    private String refundOrder2(String orderId, String refundInfo) {
        JSONObject answer = data(dbTool.saveRefundOrder2("{\"orderId\":\"" + orderId + "\",\"refundInfo\":" + refundInfo + "}"), JSONObject.class);
        // saveRefundOrder2 answers with the negative order it created under refundInfo. Later
        // lookups and the payment-side callbacks use that order's id.
        return answer.getJSONObject("refundInfo").getString("orderId");
    }

    @Test
    public void cashRefundsOfTodayMarkTheOrderPartlyThenFullyRefunded() {
        // Per the later assertions the sale totals 18. A refund of 5 marks it partly refunded
        // (status 3), and a further 13 by items brings refundAmount to 18 and the status to 2.
        String orderId = addOrder(dbTool, "bankpay", 1, null);
        String first = refundByAmount(orderId, 5);
        assertEquals(3, order(orderId).getIntValue("status"));
        assertEquals(5, order(orderId).getDoubleValue("refundAmount"), 0.001);
        assertEquals(first, data(dbTool.getRefundIdByOrderId(orderId), String.class));
        // Saving the refund must not write the chargePwd field together with its value to the log.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("\"chargePwd\":\"123456\"")));

        String refundId = data(dbTool.createRefundOrder(orderId), String.class);
        // A wrong supervisor password is rejected, and the same refund id is still usable for the
        // attempts that follow.
        assertEquals("主管密码不正确", errorMsg(dbTool.saveRefundOrder("{\"refundId\":\"" + refundId + "\",\"chargePwd\":\"000000\",\"refundType\":1,\"refundAmount\":1}")));
        // 13.01 is more than the 13 left after refunding 5 of 18, so the amount check fails.
        assertEquals("退款金额错误[002]", errorMsg(dbTool.saveRefundOrder("{\"refundId\":\"" + refundId + "\",\"chargePwd\":\"123456\",\"refundType\":1,\"refundAmount\":13.01}")));
        // Refund by items: 8 for sku2 plus 5 for sku1 equals the 13 still refundable, which fully
        // refunds the sale.
        data(dbTool.saveRefundOrder("{\"refundId\":\"" + refundId + "\",\"chargePwd\":\"123456\",\"refundType\":0,"
                + "\"detailList\":[{\"skuId\":\"sku2\",\"skuNum\":1,\"skuPrice\":8,\"skuTotalAmount\":8,\"feeMode\":1,\"commodName\":\"Apple\"},"
                + "{\"skuId\":\"sku1\",\"skuNum\":1,\"skuPrice\":5,\"skuTotalAmount\":5,\"feeMode\":1,\"commodName\":\"Green tea\"}]}"), JSONObject.class);
        JSONObject refunded = order(orderId);
        assertEquals(2, refunded.getIntValue("status"));
        assertEquals(18, refunded.getDoubleValue("refundAmount"), 0.001);

        // The saved refund holds the summed item amount of 13 and both detail lines in the order
        // sent, with each line total stored negated.
        JSONObject refund = data(dbTool.getRefundOrderInfo(refundId), JSONObject.class);
        assertEquals(13, refund.getDoubleValue("refundAmount"), 0.001);
        assertEquals(1, refund.getIntValue("status"));
        assertEquals(2, refund.getJSONArray("detailList").size());
        assertEquals(-8, refund.getJSONArray("detailList").getJSONObject(0).getDoubleValue("skuTotalAmount"), 0.001);

        // Looked up by the sale's id, the negative-order view carries the latest refund, which is
        // the one by items.
        JSONObject negative = data(dbTool.getNegativeOrderInfo(orderId), JSONObject.class);
        assertEquals(refundId, negative.getJSONObject("refundInfo").getString("refundId"));
        // Unknown ids produce answers with error messages rather than exceptions, whether looking
        // up the negative order, saving a refund or creating one.
        assertEquals("订单不存在", errorMsg(dbTool.getNegativeOrderInfo("404")));
        assertEquals("退款单不存在[404]", errorMsg(dbTool.saveRefundOrder("{\"refundId\":\"404\"}")));
        assertEquals("订单不存在", errorMsg(dbTool.createRefundOrder("404")));
    }

    @Test
    public void refundOfAnEarlierDayIsANegativeOrderLinkedToTheSale() {
        // Giving the sale an earlier creation time makes the refund a separate negative order with
        // its own id, linked back to the sale through rawOrderId.
        String orderId = addOrder(dbTool, "bankpay", 1, "2026-12-01 10:00:00");
        String refundId = refundByAmount(orderId, 6);
        JSONObject refund = data(dbTool.getRefundOrderInfo(refundId), JSONObject.class);
        String negativeId = refund.getString("orderId");
        assertEquals(orderId, refund.getString("rawOrderId"));
        // The negative order's realAmount is the refunded 6 with its sign flipped.
        assertEquals(-6, order(negativeId).getDoubleValue("realAmount"), 0.001);
        assertEquals(3, order(orderId).getIntValue("status"));

        // The view also works from the negative order's id and joins the original sale with the
        // refund record.
        JSONObject negative = data(dbTool.getNegativeOrderInfo(negativeId), JSONObject.class);
        assertEquals(orderId, negative.getJSONObject("rawOrder").getString("orderId"));
        assertEquals(refundId, negative.getJSONObject("refundInfo").getString("refundId"));
        // 6 plus the remaining 12 equals the total of 18, so the sale turns fully refunded.
        refundByAmount(orderId, 12);
        assertEquals(2, order(orderId).getIntValue("status"));
    }

    @Test
    public void scanRefundsAreSettledWhenThePaymentSideConfirms() {
        // Scan refunds are recorded but not applied. After refunds of 8 and 10 the sale keeps
        // status 1 until the payment side confirms.
        String orderId = paidScanOrder();
        String first = refundByAmount(orderId, 8);
        String second = refundByAmount(orderId, 10);
        assertEquals(1, order(orderId).getIntValue("status"));

        // With forSync the call lists unsettled refunds as refund/sale pairs with the newest
        // refund first, so index 0 holds the second refund.
        JSONObject synced = data(dbTool.getRefundOrders("{\"orderId\":\"" + orderId + "\",\"forSync\":\"1\"}"), JSONObject.class);
        JSONArray pairs = synced.getJSONArray("data");
        assertEquals(2, pairs.size());
        assertEquals(orderId, pairs.getJSONObject(1).getJSONObject("orderInfo").getString("orderId"));
        assertEquals(second, pairs.getJSONObject(0).getJSONObject("refundInfo").getString("refundId"));
        // The cashier name comes from the seeded shop, not from the refund request.
        assertEquals("Li", pairs.getJSONObject(0).getJSONObject("refundInfo").getString("cashierName"));

        // Confirming only the first refund applies only its 8, giving status 3 and refundAmount 8.
        data(dbTool.updateOrderAfterRefundSuccess("{\"refundId\":\"" + first + "\",\"outRefundNo\":\"WX1\",\"syncStatus\":2}"), JSONObject.class);
        assertEquals(3, order(orderId).getIntValue("status"));
        assertEquals(8, order(orderId).getDoubleValue("refundAmount"), 0.001);
        // The batch form takes an array of the same confirmations plus a refund time. Settling the
        // 10 brings the total to 18 and the sale to status 2.
        data(dbTool.batchUpdateOrderAfterRefundSuccess("[{\"refundId\":\"" + second + "\",\"refundTime\":\"2026-12-18 10:05:00\","
                + "\"outRefundNo\":\"WX2\",\"syncStatus\":2}]"), String.class);
        assertEquals(2, order(orderId).getIntValue("status"));
        assertEquals(18, order(orderId).getDoubleValue("refundAmount"), 0.001);
        JSONObject settled = data(dbTool.getRefundOrderInfo(second), JSONObject.class);
        assertEquals(1, settled.getIntValue("status"));
        assertEquals("WX2", settled.getString("outRefundNo"));
        // Filtering by refundId returns just that one refund.
        assertEquals(1, data(dbTool.getRefundOrders("{\"refundId\":\"" + first + "\"}"), JSONObject.class).getJSONArray("data").size());

        // An unknown refund fails with code 004. In a batch, an entry without a refundId fails
        // with code 003, wrapped in the batch message, and an empty body fails with code 001.
        assertEquals("订单信息错误[004]", errorMsg(dbTool.updateOrderAfterRefundSuccess("{\"refundId\":\"404\"}")));
        assertEquals("同步处理失败[订单信息错误[003]]", errorMsg(dbTool.batchUpdateOrderAfterRefundSuccess("[{\"syncStatus\":1}]")));
        assertEquals("订单数据错误[001]", errorMsg(dbTool.batchUpdateOrderAfterRefundSuccess("")));
        assertEquals("退款单不存在", errorMsg(dbTool.getRefundOrderInfo("404")));
    }

    @Test
    public void cashRefundOrdersReturnStockAndSettleTheSale() {
        String orderId = addOrder(dbTool, "bankpay", 1, null);
        // Stock of 690001 stands at 48 after the sale. Refunding 2 of sku1 brings it back to 50.
        assertEquals(48, supply(dbTool, "690001"), 0.001);
        // Refund by items through saveRefundOrder2. The item total of 10 is sent negated as
        // realAmount, and the cash negative order is settled at once (status 1).
        String items = refundOrder2(orderId, "{\"realAmount\":-10,\"refundType\":0,\"chargePwd\":\"123456\",\"cashierId\":11,"
                + "\"detailList\":[{\"skuId\":\"sku1\",\"skuNum\":2,\"skuPrice\":5,\"skuTotalAmount\":10,\"commodName\":\"Green tea\"}]}");
        assertEquals(50, supply(dbTool, "690001"), 0.001);
        assertEquals(3, order(orderId).getIntValue("status"));
        assertEquals(-10, order(items).getDoubleValue("realAmount"), 0.001);
        assertEquals(1, order(items).getIntValue("status"));

        // After 10 of the 18 is refunded, 8 remains, so 8.5 gets the amount error. The next call
        // sends exactly 8 with a wrong password and gets the password error instead.
        assertEquals("退款金额不正确", errorMsg(dbTool.saveRefundOrder2("{\"orderId\":\"" + orderId
                + "\",\"refundInfo\":{\"realAmount\":8.5,\"refundType\":1,\"chargePwd\":\"123456\"}}")));
        assertEquals("主管密码不正确", errorMsg(dbTool.saveRefundOrder2("{\"orderId\":\"" + orderId
                + "\",\"refundInfo\":{\"realAmount\":8,\"refundType\":1,\"chargePwd\":\"1\"}}")));
        // An amount refund sent as a positive 8 still yields a negative order of -8, which
        // completes the 18.
        String rest = refundOrder2(orderId, "{\"realAmount\":8,\"refundType\":1,\"chargePwd\":\"123456\",\"cashierId\":11}");
        assertEquals(-8, order(rest).getDoubleValue("realAmount"), 0.001);
        assertEquals(2, order(orderId).getIntValue("status"));
        assertEquals(18, order(orderId).getDoubleValue("refundAmount"), 0.001);

        // The refund records are the negative orders, newest first, each carrying the sale's id as
        // rawOrderId.
        JSONArray records = data(dbTool.getRefundRecords(orderId), JSONArray.class);
        assertEquals(2, records.size());
        assertEquals(rest, records.getJSONObject(0).getString("orderId"));
        assertEquals(orderId, records.getJSONObject(1).getString("rawOrderId"));
        // On the fully refunded sale, a refundInfo carrying only an amount is rejected with code
        // 006.
        assertEquals("订单信息错误[006]", errorMsg(dbTool.saveRefundOrder2("{\"orderId\":\"" + orderId + "\",\"refundInfo\":{\"realAmount\":1}}")));
        // An empty order id gets its own error message.
        assertEquals("请指定订单后操作", errorMsg(dbTool.getRefundRecords("")));
    }

    @Test
    public void scanRefundOrderIsSettledOrPutBackByThePaymentSide() {
        String orderId = paidScanOrder();
        // A scan refund order waits at status -1, and the stock of 690002 is not returned yet, so
        // it stays at 49 until the payment side confirms.
        String items = refundOrder2(orderId, "{\"realAmount\":-8,\"refundType\":0,\"chargePwd\":\"123456\",\"cashierId\":11,"
                + "\"detailList\":[{\"skuId\":\"sku2\",\"skuNum\":1,\"skuPrice\":8,\"skuTotalAmount\":8,\"commodName\":\"Apple\"}]}");
        assertEquals(-1, order(items).getIntValue("status"));
        assertEquals(49, supply(dbTool, "690002"), 0.001);

        // The V2 confirmation is keyed by the negative order's id. It settles that order (status
        // 1), stores outRefundNo as remoteOrderId, marks the sale partly refunded by 8 and returns
        // the item to stock.
        data(dbTool.updateOrderAfterRefundSuccessV2("{\"refundId\":\"" + items + "\",\"syncStatus\":1,\"outRefundNo\":\"WX9\","
                + "\"refundTime\":\"2026-12-18 10:00:00\"}"), String.class);
        assertEquals(1, order(items).getIntValue("status"));
        assertEquals("WX9", order(items).getString("remoteOrderId"));
        assertEquals(3, order(orderId).getIntValue("status"));
        assertEquals(8, order(orderId).getDoubleValue("refundAmount"), 0.001);
        assertEquals(50, supply(dbTool, "690002"), 0.001);

        // A failed refund puts the negative order at status 0 and leaves the sale at status 3 with
        // only its earlier refund of 8.
        String failed = refundOrder2(orderId, "{\"realAmount\":-10,\"refundType\":1,\"chargePwd\":\"123456\",\"cashierId\":11}");
        data(dbTool.updateRefundOrderAfterRefundFail("{\"refundId\":\"" + failed + "\"}"), String.class);
        assertEquals(0, order(failed).getIntValue("status"));
        assertEquals(3, order(orderId).getIntValue("status"));
        assertEquals("订单信息错误[004]", errorMsg(dbTool.updateOrderAfterRefundSuccessV2("{\"refundId\":\"404\"}")));
        assertEquals("订单信息错误[013]", errorMsg(dbTool.updateRefundOrderAfterRefundFail("{}")));
        // For an unknown id, getOrderInfoByOrderId returns null instead of an answer with an error
        // message.
        assertNull(dbTool.getOrderInfoByOrderId("404"));
    }
}
