/*
 * Runs order, held-order and shift flows through DBTool on a database rebuilt and seeded by
 * AppFixtures.seedShop, then checks stored rows, stock and totals. AppFixtures.order builds an
 * order payload from a pay method, a status and an optional time. addOrder stores such an order
 * and returns its id. The orders asserted here each have a real amount of 18, and stock for the
 * seeded SKUs is read by code through AppFixtures.supply, starting at 50.
 */
package com.zendavo.retailcashier;

import static com.zendavo.retailcashier.AppFixtures.addOrder;
import static com.zendavo.retailcashier.AppFixtures.data;
import static com.zendavo.retailcashier.AppFixtures.errorMsg;
import static com.zendavo.retailcashier.AppFixtures.supply;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Orders, held orders and shift totals through DBTool as the pages call it.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    private DBTool dbTool;

    @Before
    public void setUp() throws Exception {
        AppFixtures.freshDatabase();
        dbTool = new DBTool();
        AppFixtures.seedShop(dbTool);
    }

    /**
     * Unwraps one order by id, with its lines under detailList.
     */
    private JSONObject orderInfo(String orderId) {
        return data(dbTool.getOrderInfoByOrderId2(orderId), JSONObject.class);
    }

    @Test
    public void paidOrderIsStoredWithItsLinesAndTakesStock() {
        // A paid order (status 1) takes stock at once: 690001 falls from 50 to 48 and 690002 from
        // 50 to 49. Its payTime equals its orderTime.
        JSONObject added = data(dbTool.addOrder(AppFixtures.order("bankpay", 1, null)), JSONObject.class);
        String orderId = added.getString("orderId");
        assertEquals(added.getString("orderTime"), added.getString("payTime"));
        assertEquals(48, supply(dbTool, "690001"), 0.001);
        assertEquals(49, supply(dbTool, "690002"), 0.001);

        JSONObject order = orderInfo(orderId);
        assertEquals(18, order.getDoubleValue("realAmount"), 0.001);
        assertEquals(2, order.getJSONArray("detailList").size());
        // 2.1 is the first line's costPrice. The profit of 12.8 is the real amount of 18 less the
        // cost total of 5.2.
        assertEquals("2.1 5.2 12.8", order.getJSONArray("detailList").getJSONObject(0).getDouble("costPrice") + " "
                + order.getDouble("costTotalAmount") + " " + order.getDouble("profitTotalAmount"));
        // getOrderDetailInfo returns the lines alone, each with its nested skuInfo; the first line
        // totals 10.
        JSONArray lines = data(dbTool.getOrderDetailInfo(orderId), JSONArray.class);
        assertEquals("690001", lines.getJSONObject(0).getJSONObject("skuInfo").getString("skuCode"));
        assertEquals(10, lines.getJSONObject(0).getDoubleValue("skuTotalAmount"), 0.001);

        assertEquals("订单不存在", errorMsg(dbTool.getOrderInfoByOrderId2("404")));
        assertEquals("订单不存在", errorMsg(dbTool.getOrderDetailInfo("404")));
        assertEquals("订单信息解析异常", errorMsg(dbTool.addOrder("")));
        // An order without detailList fails with the create-failure prefix, and stock stays at 48,
        // so the failed create took nothing.
        assertTrue(errorMsg(dbTool.addOrder(AppFixtures.order("bankpay", 1, null).replace("\"detailList\"", "\"noLines\""))).startsWith("创建订单失败"));
        assertEquals(48, supply(dbTool, "690001"), 0.001);
    }

    @Test
    public void scanOrderTakesStockWhenItIsPaid() {
        // An unpaid scan order (status 0) leaves stock at 50.
        String orderId = addOrder(dbTool, "scanpay", 0, null);
        assertEquals(50, supply(dbTool, "690001"), 0.001);
        // updateOrder takes an action name. pay stores paymentId and returns 0, and refund returns
        // 0. An unrecognised action such as other returns 1, as does an unknown order.
        assertEquals(0, dbTool.updateOrder("{\"orderId\":\"" + orderId + "\",\"syncStatus\":0,\"paymentId\":\"P1\"}", "pay"));
        assertEquals("P1", orderInfo(orderId).getString("paymentId"));
        assertEquals(0, dbTool.updateOrder("{\"orderId\":\"" + orderId + "\"}", "refund"));
        assertEquals(1, dbTool.updateOrder("{\"orderId\":\"" + orderId + "\"}", "other"));
        assertEquals(1, dbTool.updateOrder("{\"orderId\":\"404\"}", "pay"));

        // updateOrder2 with status 1 marks the scan order paid with its method and time, and stock
        // drops to 48. Repeating status 1 leaves stock at 48, so it is not taken twice.
        data(dbTool.updateOrder2("{\"orderId\":\"" + orderId + "\",\"status\":1,\"syncStatus\":0,\"payMethod\":\"alibeiqrcode\","
                + "\"payTime\":\"2026-12-01 10:00:00\"}"), String.class);
        JSONObject paid = orderInfo(orderId);
        assertEquals(1, paid.getIntValue("status"));
        assertEquals("alibeiqrcode", paid.getString("payMethod"));
        assertEquals(48, supply(dbTool, "690001"), 0.001);
        data(dbTool.updateOrder2("{\"orderId\":\"" + orderId + "\",\"status\":1,\"syncStatus\":1}"), String.class);
        assertEquals(48, supply(dbTool, "690001"), 0.001);
        assertEquals("订单不存在", errorMsg(dbTool.updateOrder2("{\"orderId\":\"404\",\"status\":1}")));
        // An unknown order gives the not-found message, and a payload without orderId gives [003].
        assertEquals("订单信息错误[003]", errorMsg(dbTool.updateOrder2("{\"status\":1}")));
    }

    @Test
    public void orderListIsFilteredPagedSummedAndSyncStateIsKept() {
        String first = addOrder(dbTool, "bankpay", 1, "2026-12-01 09:00:00");
        String second = addOrder(dbTool, "scanpay", 1, "2026-12-02 09:00:00");
        addOrder(dbTool, "bankpay", 1, "2026-12-03 09:00:00");

        // withSum totals every matching order, not just the page. Three orders give sumRealAmount
        // 54 (3 × 18), while the page holds two rows and totalPages is 2.
        JSONObject page = data(dbTool.getOrderList("{\"merchId\":100,\"shopId\":200,\"pageSize\":2,\"currentPage\":1,\"withSum\":\"1\"}"), JSONObject.class);
        assertEquals(2, page.getIntValue("totalPages"));
        assertEquals(2, page.getJSONArray("data").size());
        assertEquals(54, page.getDoubleValue("sumRealAmount"), 0.001);
        // The time window returns the second order first, and withDetail attaches its two lines
        // under detailList.
        JSONObject inDays = data(dbTool.getOrderList("{\"merchId\":100,\"shopId\":200,\"beginTime\":\"2026-12-02 00:00:00\","
                + "\"endTime\":\"2026-12-03 00:00:00\",\"withDetail\":\"1\"}"), JSONObject.class);
        assertEquals(second, inDays.getJSONArray("data").getJSONObject(0).getString("orderId"));
        assertEquals(2, inDays.getJSONArray("data").getJSONObject(0).getJSONArray("detailList").size());
        assertEquals(0, data(dbTool.getOrderList("{\"merchId\":100}"), JSONObject.class).getJSONArray("data").size());

        // existsUnsyncOrder reads 0 while unsynced orders remain and 1 once none do. It is 0 with
        // three unsynced orders and 1 after all three are marked.
        assertEquals(0, dbTool.existsUnsyncOrder("{\"merchId\":100,\"shopId\":200}"));
        assertEquals(0, dbTool.batchUpdateSyncState("[\"" + first + "\",\"" + second + "\"]"));
        // After two orders are marked, filtering on syncStatus 0 leaves only the third.
        JSONObject unsynced = data(dbTool.getOrderList("{\"merchId\":100,\"shopId\":200,\"syncStatus\":\"0\"}"), JSONObject.class);
        assertEquals(1, unsynced.getJSONArray("data").size());
        dbTool.batchUpdateSyncState("[\"" + unsynced.getJSONArray("data").getJSONObject(0).getString("orderId") + "\"]");
        assertEquals(1, dbTool.existsUnsyncOrder("{\"merchId\":100,\"shopId\":200}"));
        assertEquals(1, dbTool.batchUpdateSyncState(""));
    }

    @Test
    public void heldOrderIsSavedListedAndCleared() {
        // saveHangOrder returns the number it gives the held order. The list shows that number as
        // orderId, along with the two lines under details and the member mobile.
        String orderNo = data(dbTool.saveHangOrder("{\"merchId\":100,\"shopId\":200,\"cashierId\":11,\"memberMobile\":\"13900000001\","
                + "\"detailList\":[{\"skuId\":\"sku1\",\"skuNum\":2,\"skuPrice\":5,\"skuTotalAmount\":10,\"commodName\":\"Green tea\",\"costPrice\":1.2},"
                + "{\"skuId\":\"sku2\",\"skuNum\":1,\"skuPrice\":8,\"skuTotalAmount\":8,\"commodName\":\"Apple\",\"costPrice\":3}]}"), String.class);
        JSONArray held = data(dbTool.getHangOrderList("{\"merchId\":100,\"shopId\":200}"), JSONArray.class);
        assertEquals(1, held.size());
        assertEquals(orderNo, held.getJSONObject(0).getString("orderId"));
        assertEquals(2, held.getJSONObject(0).getJSONArray("details").size());
        assertEquals("13900000001", held.getJSONObject(0).getString("memberMobile"));

        // Deleting returns the deleted number, and the list is empty afterwards.
        assertEquals(orderNo, data(dbTool.deleteHangOrder(orderNo), String.class));
        assertEquals(0, data(dbTool.getHangOrderList("{\"merchId\":100,\"shopId\":200}"), JSONArray.class).size());

        // No lines and a missing merchId give different messages, the second with [012]. Listing
        // without shopId gives [002].
        assertEquals("请选定商品后操作", errorMsg(dbTool.saveHangOrder("{\"merchId\":100,\"shopId\":200,\"detailList\":[]}")));
        assertEquals("挂单数据错误[012]", errorMsg(dbTool.saveHangOrder("{\"shopId\":200}")));
        assertEquals("查询挂单数据失败[002]", errorMsg(dbTool.getHangOrderList("{\"merchId\":100}")));
        assertEquals("挂单订单号不能为空", errorMsg(dbTool.deleteHangOrder("")));
    }

    /**
     * Sums the open shift of cashier 11, whose id is passed as a plain string.
     */
    private JSONObject sumShift() {
        return data(dbTool.sumShiftTradeData("11"), JSONObject.class);
    }

    /**
     * Sets workEndTime on the summed JSON and saves it, returning the shift id that the sync call
     * later takes.
     */
    private String saveShift(JSONObject shift, String workEndTime) {
        shift.put("workEndTime", workEndTime);
        return data(dbTool.saveShiftTradeData(shift.toJSONString()), String.class);
    }

    @Test
    public void shiftIsSummedByPayTypeWithItsRefundsSavedAndSynced() {
        String cash = addOrder(dbTool, "bankpay", 1, "2026-06-01 10:00:00");
        addOrder(dbTool, "scanpay", 1, "2026-06-01 11:00:00");
        // The refund of 5 on the bankpay order is entered as realAmount -5, with the charge
        // password in plain text.
        data(dbTool.saveRefundOrder2("{\"orderId\":\"" + cash + "\",\"refundInfo\":{\"realAmount\":-5,\"refundType\":1,"
                + "\"chargePwd\":\"123456\",\"cashierId\":11}}"), JSONObject.class);

        JSONObject shift = sumShift();
        assertEquals("2026-01-01 00:00:00", shift.getString("workStartTime"));
        // Worked totals: two sales of 18 less the 5 refund give 31 across 3 records. On the
        // bankpay side, 18 less 5 gives cashAllShouSum 13. The scan sale gives 18 with no scan
        // refunds.
        assertEquals(31, shift.getDoubleValue("totalAllShouSum"), 0.001);
        assertEquals(3, shift.getIntValue("totalAllShouCount"));
        assertEquals(13, shift.getDoubleValue("cashAllShouSum"), 0.001);
        assertEquals(5, shift.getDoubleValue("cashRefundSum"), 0.001);
        assertEquals(2, shift.getIntValue("cashRefundCount"));
        assertEquals(8, shift.getDoubleValue("cashRealShouSum"), 0.001);
        assertEquals(18, shift.getDoubleValue("scanAllShouSum"), 0.001);
        assertEquals(0, shift.getIntValue("scanRefundCount"));
        String shiftId = saveShift(shift, shift.getString("workEndTime"));

        // The saved shift is listed as unsynced, with the cashier's name and its cash total. Once
        // marked, it leaves the unsynced list.
        JSONObject list = data(dbTool.getShiftTradeDataList("{\"merchId\":100,\"shopId\":200,\"syncStatus\":\"0\"}"), JSONObject.class);
        assertEquals(1, list.getJSONArray("data").size());
        assertEquals("Li", list.getJSONArray("data").getJSONObject(0).getString("cashierName"));
        assertEquals(13, list.getJSONArray("data").getJSONObject(0).getDoubleValue("cashAllShouSum"), 0.001);
        data(dbTool.batchUpdateShiftTradeDataSyncStatus("[\"" + shiftId + "\"]"), String.class);
        assertEquals(0, data(dbTool.getShiftTradeDataList("{\"merchId\":100,\"shopId\":200,\"syncStatus\":\"0\"}"), JSONObject.class)
                .getJSONArray("data").size());

        // An unknown shift id gives [003], a list without shopId gives [002], an empty save gives
        // [001], and an unknown cashier gives the cashier-not-found message.
        assertEquals("更新交班数据同步状态失败[003]", errorMsg(dbTool.batchUpdateShiftTradeDataSyncStatus("[\"999\"]")));
        assertEquals("查询交班数据失败[002]", errorMsg(dbTool.getShiftTradeDataList("{\"merchId\":100}")));
        assertEquals("保存交班数据失败[001]", errorMsg(dbTool.saveShiftTradeData("")));
        assertEquals("查询收银员信息失败", errorMsg(dbTool.sumShiftTradeData("99")));
    }

    @Test
    public void eachShiftStartsWhereTheLatestShiftEnded() {
        // Each summary starts at the latest saved workEndTime, so earlier orders drop out. The
        // second and third shifts each count only the single 18 order placed after the previous
        // end.
        addOrder(dbTool, "bankpay", 1, "2026-06-01 10:00:00");
        saveShift(sumShift(), "2026-06-30 00:00:00");
        addOrder(dbTool, "bankpay", 1, "2026-07-15 10:00:00");
        JSONObject second = sumShift();
        assertEquals("2026-06-30 00:00:00", second.getString("workStartTime"));
        assertEquals(18, second.getDoubleValue("totalAllShouSum"), 0.001);
        saveShift(second, "2026-08-01 00:00:00");

        addOrder(dbTool, "scanpay", 1, "2026-09-01 10:00:00");
        JSONObject third = sumShift();
        assertEquals("2026-08-01 00:00:00", third.getString("workStartTime"));
        assertEquals(18, third.getDoubleValue("totalAllShouSum"), 0.001);
        // The third shift's only order is a scanpay, so all of its 18 falls under scanAllShouSum.
        assertEquals(18, third.getDoubleValue("scanAllShouSum"), 0.001);
    }
}
