/*
 * Runs the catalogue and account side of DBTool against a database rebuilt for each test, passing
 * JSON strings the way pages do. Some calls answer with a bare int (0 on success, 1 on refused
 * input). Others return a JSON envelope that AppFixtures.data and errorMsg take apart. Most tests
 * write through one method and read back through another, so both the stored row and the query
 * that finds it are covered. Download calls are also checked for their numbered error messages
 * when the merchant, shop or list is missing.
 */
package com.zendavo.retailcashier;

import static com.zendavo.retailcashier.AppFixtures.data;
import static com.zendavo.retailcashier.AppFixtures.errorMsg;
import static com.zendavo.retailcashier.AppFixtures.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.zendavo.retailcashier.service.CommodUnitService;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Catalogue, sync times, cashiers, merchant and members through DBTool as the pages call it.
 */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    private DBTool dbTool;

    @Before
    public void setUp() throws Exception {
        AppFixtures.freshDatabase();
        dbTool = new DBTool();
        // showThumbConfig is a static field on AndroidTool, so it is reset here; the thumbnail
        // test sets it, and the value would otherwise carry into later tests.
        AndroidTool.showThumbConfig = "";
    }

    /**
     * Builds one category for merchant 100. A null sortId leaves the key out altogether, which is
     * how the ordering test gets a category with no sort position.
     */
    private static String category(int id, String name, Integer sortId) {
        return "{\"id\":" + id + ",\"merchId\":100,\"categoryName\":\"" + name + "\",\"state\":1,"
                + "\"createTime\":\"2026-12-01 09:00:00\",\"updateTime\":\"2026-12-01 09:00:00\",\"removed\":0"
                + (sortId == null ? "" : ",\"sortId\":" + sortId) + "}";
    }

    /**
     * Builds one commodity with a single SKU nested under skuInfo. The SKU idDesc is "sku" plus
     * the id, so id 1 gives sku1. Stock is 50 and unitId is 7, the unit the units test downloads.
     */
    private static String commod(int id, String name, int categoryId, String skuCode, double price) {
        return "{\"id\":" + id + ",\"merchId\":100,\"shopId\":200,\"categoryId\":" + categoryId + ",\"commodName\":\"" + name
                + "\",\"feeMode\":1,\"state\":1,\"createTime\":\"2026-12-01 09:00:00\",\"updateTime\":\"2026-12-01 09:00:00\","
                + "\"skuInfo\":{\"idDesc\":\"sku" + id + "\",\"merchId\":100,\"shopId\":200,\"commodId\":" + id + ",\"price\":" + price
                + ",\"supply\":50,\"state\":1,\"createTime\":\"2026-12-01 09:00:00\",\"updateTime\":\"2026-12-01 09:00:00\","
                + "\"costPrice\":1.5,\"skuCode\":\"" + skuCode + "\",\"unitId\":7,\"produceDate\":\"2026-11-30\",\"qualityDay\":30}}";
    }

    /**
     * getCommods answers with the page object itself, holding rows under data and a totalPages
     * count, so it is parsed directly instead of going through data().
     */
    private JSONObject commods(String query) {
        return json(dbTool.getCommods(query));
    }

    @Test
    public void categoriesAreAddedEditedListedInOrderAndSoftDeleted() {
        // The categories go in with sortId 2, 1 and none. The listing below is therefore Drinks
        // (1), then Fresh fruit (2), then Bakery, which has no sortId and comes last.
        assertEquals(0, dbTool.addCommodCategory(category(1, "Fruit", 2)));
        assertEquals(0, dbTool.addCommodCategory(category(2, "Drinks", 1)));
        assertEquals(0, dbTool.addCommodCategory(category(3, "Bakery", null)));
        assertEquals(0, dbTool.editCommodCategory(category(1, "Fresh fruit", 2)));

        JSONArray listed = JSON.parseArray(dbTool.getCommodCategories("{\"merchId\":100}"));
        assertEquals("Drinks", listed.getJSONObject(0).getString("categoryName"));
        assertEquals("Fresh fruit", listed.getJSONObject(1).getString("categoryName"));
        assertEquals("Bakery", listed.getJSONObject(2).getString("categoryName"));

        // Ids 1 and 3 drop out of the listing, leaving only id 2.
        assertEquals(0, dbTool.deleteCommodCategories("[1,3]"));
        listed = JSON.parseArray(dbTool.getCommodCategories("{\"merchId\":100}"));
        assertEquals(1, listed.size());
        assertEquals(2, listed.getJSONObject(0).getIntValue("id"));

        // An empty payload and an empty id array are both answered with 1 instead of throwing.
        assertEquals(1, dbTool.addCommodCategory(""));
        assertEquals(1, dbTool.deleteCommodCategories("[]"));
    }

    @Test
    public void downloadedCategoriesAreStoredWithTheirSyncTime() {
        String download = "{\"merchId\":100,\"shopId\":200,\"categories\":[" + category(1, "Fruit", 1) + "," + category(2, "Drinks", 2) + "]}";
        data(dbTool.downloadCommodCategories2(download), String.class);
        assertEquals(2, JSON.parseArray(dbTool.getCommodCategories("{\"merchId\":100}")).size());
        // The sync time is read per bussinessType, here commod_category, and comes back as
        // yyyy-MM-dd HH:mm:ss, which is all the regex checks.
        String syncTime = data(dbTool.getLastDownloadTime2("{\"merchId\":100,\"shopId\":200,\"bussinessType\":\"commod_category\"}"), String.class);
        assertTrue(syncTime.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        // An empty payload fails with [001], and a payload without shopId fails with [003].
        assertEquals("同步商品类目失败[001]", errorMsg(dbTool.downloadCommodCategories2("")));
        assertEquals("同步商品类目失败[003]", errorMsg(dbTool.downloadCommodCategories2("{\"merchId\":100,\"categories\":[]}")));
    }

    @Test
    public void syncTimeIsKeptPerBusinessTypeMerchantAndShop() {
        String query = "{\"merchId\":100,\"shopId\":200,\"bussinessType\":\"member_info\"}";
        // Before any update, the time for this merchant, shop and type reads as the empty string,
        // not null.
        assertEquals("", data(dbTool.getLastDownloadTime2(query), String.class));
        data(dbTool.updateDataSyncTime(query), String.class);
        assertNotNull(data(dbTool.getLastDownloadTime2(query), String.class));
        // The same merchant and type with shop 201 still reads empty, so the time written for shop
        // 200 is kept per shop as well.
        assertEquals("", data(dbTool.getLastDownloadTime2("{\"merchId\":100,\"shopId\":201,\"bussinessType\":\"member_info\"}"), String.class));

        // An update without bussinessType is refused with [003], and an empty read query fails
        // with [001].
        assertEquals("处理失败[003]", errorMsg(dbTool.updateDataSyncTime("{\"merchId\":100,\"shopId\":200}")));
        assertEquals("查询数据更新时间错误[001]", errorMsg(dbTool.getLastDownloadTime2("")));
    }

    @Test
    public void commoditiesArePagedFilteredEditedAndDeleted() {
        assertEquals(0, dbTool.addCommod(commod(1, "Green tea", 10, "690001", 3.5)));
        assertEquals(0, dbTool.addCommod(commod(2, "Black tea", 10, "690002", 4.0)));
        assertEquals(0, dbTool.addCommod(commod(3, "Apple", 20, "690003", 6.8)));

        // With three rows and pageSize 2, totalPages is 2 (three divided by two, rounded up), and
        // page 2 holds the one row left over.
        JSONObject page2 = commods("{\"merchId\":100,\"shopId\":200,\"pageSize\":2,\"currentPage\":2}");
        assertEquals(2, page2.getIntValue("totalPages"));
        assertEquals(1, page2.getJSONArray("data").size());

        // commodName matches as a substring, so "tea" finds both teas. skuCode finds the apple,
        // whose nested skuInfo carries the price 6.8.
        JSONObject teas = commods("{\"merchId\":100,\"shopId\":200,\"commodName\":\"tea\"}");
        assertEquals(2, teas.getJSONArray("data").size());
        JSONObject byCode = commods("{\"merchId\":100,\"shopId\":200,\"skuCode\":\"690003\"}");
        assertEquals("Apple", byCode.getJSONArray("data").getJSONObject(0).getString("commodName"));
        assertEquals(6.8, byCode.getJSONArray("data").getJSONObject(0).getJSONObject("skuInfo").getDoubleValue("price"), 0.001);
        assertEquals(1, commods("{\"merchId\":100,\"shopId\":200,\"categoryId\":20}").getJSONArray("data").size());

        assertEquals(0, dbTool.editCommod(commod(3, "Red apple", 20, "690003", 7.2)));
        assertEquals(0, dbTool.delCommods("[1]"));
        JSONArray all = commods("{\"merchId\":100,\"shopId\":200}").getJSONArray("data");
        assertEquals(2, all.size());
        // The mix field also finds a row by SKU code, and here it returns the name set by the
        // edit.
        assertEquals("Red apple", commods("{\"merchId\":100,\"shopId\":200,\"mix\":\"690003\"}")
                .getJSONArray("data").getJSONObject(0).getString("commodName"));

        // A query without merchId returns no rows, and empty input to add or delete returns 1.
        assertEquals(0, commods("{\"shopId\":200}").getJSONArray("data").size());
        assertEquals(1, dbTool.addCommod(""));
        assertEquals(1, dbTool.delCommods("[]"));
    }

    @Test
    public void downloadedCommoditiesKeepSkusSubCodesAndThumbnails() throws Exception {
        byte[] image = "PNG-bytes".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system choose a free loopback port, which is read back from getAddress()
        // to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/thumb.png", exchange -> {
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            // a unit lookup on this thread, as a receipt print makes, must not keep the database to itself
            new CommodUnitService().selectById(7);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/thumb.png";
            // The first commodity gains a thumbnail URL on the local server and one sub code,
            // SUB-1, tied to SKU sku1. The second commodity stays plain.
            String withThumb = commod(1, "Green tea", 10, "690001", 3.5)
                    .replace("\"feeMode\":1,", "\"feeMode\":1,\"thumbnail\":\"" + url + "\",\"viceCodes\":[{\"idDesc\":\"c1\",\"skuIdDesc\":\"sku1\","
                            + "\"skuCode\":\"SUB-1\",\"merchId\":100,\"shopId\":200,\"commodId\":1}],");
            String download = "{\"merchId\":100,\"shopId\":200,\"commods\":[" + withThumb + "," + commod(2, "Apple", 20, "690003", 6.8) + "]}";
            data(dbTool.downloadCommods2(download), String.class);

            // showThumb is set to 1 before reading. The thumbnail field may still be null right
            // after the download returns, so the loop below polls for it.
            new AndroidTool().setAppConfig("[{\"config_type\":\"showThumb\",\"config_value\":\"1\"}]");
            String thumbnail = null;
            // At most 100 polls, 50 ms apart, give about five seconds before a still-null
            // thumbnail fails the assertion.
            for (int i = 0; i < 100 && thumbnail == null; i++) {
                Thread.sleep(50);
                thumbnail = commods("{\"merchId\":100,\"shopId\":200,\"skuCode\":\"690001\"}")
                        .getJSONArray("data").getJSONObject(0).getString("thumbnail");
            }
            // The stored thumbnail is the served bytes as single-line Base64, not the URL.
            assertEquals(Base64.encodeToString(image, Base64.NO_WRAP), thumbnail);
        } finally {
            // The server is stopped in finally, so it is released even when the wait or an
            // assertion fails.
            server.stop(0);
        }

        // Lookups by the main code and by the sub code both reach commodity 1. The sub-code hit is
        // checked through its SKU idDesc, sku1.
        JSONObject byMain = data(dbTool.getCommodInfoBySkuCode("{\"merchId\":100,\"shopId\":200,\"skuCode\":\"690001\"}"), JSONObject.class);
        JSONObject bySub = data(dbTool.getCommodInfoBySkuCode("{\"merchId\":100,\"shopId\":200,\"skuCode\":\"SUB-1\"}"), JSONObject.class);
        assertEquals("Green tea", byMain.getString("commodName"));
        assertEquals("sku1", bySub.getJSONObject("skuInfo").getString("idDesc"));
        // An unknown code yields null data rather than an error message.
        assertNull(data(dbTool.getCommodInfoBySkuCode("{\"merchId\":100,\"shopId\":200,\"skuCode\":\"NOPE\"}"), JSONObject.class));
        // A lookup without skuCode gives [003]. A download without shopId gives [003], and one
        // without the commods list gives [002].
        assertEquals("查询销售商品信息失败[003]", errorMsg(dbTool.getCommodInfoBySkuCode("{\"merchId\":100,\"shopId\":200}")));
        assertEquals("同步商品失败[003]", errorMsg(dbTool.downloadCommods2("{\"merchId\":100,\"commods\":[]}")));
        assertEquals("同步商品失败[002]", errorMsg(dbTool.downloadCommods2("{\"merchId\":100,\"shopId\":200}")));
    }

    @Test
    public void downloadedUnitsNameTheSkuUnit() {
        // Unit 7 is the unitId that every commod() SKU carries, so after this download the listing
        // fills skuInfo.unitDesc with unit 7's name.
        data(dbTool.downloadUnits("{\"merchId\":100,\"shopId\":200,\"units\":[{\"id\":7,\"unitNo\":\"U7\",\"unitName\":\"瓶\"},"
                + "{\"id\":8,\"unitNo\":\"U8\",\"unitName\":\"箱\"}]}"), String.class);
        dbTool.addCommod(commod(1, "Green tea", 10, "690001", 3.5));
        assertEquals("瓶", commods("{\"merchId\":100,\"shopId\":200}").getJSONArray("data")
                .getJSONObject(0).getJSONObject("skuInfo").getString("unitDesc"));

        // A unit without unitName fails the whole download with a message that has no number.
        assertEquals("商品单位信息错误", errorMsg(dbTool.downloadUnits("{\"merchId\":100,\"shopId\":200,\"units\":[{\"id\":9,\"unitNo\":\"U9\"}]}")));
        assertEquals("同步单位信息失败[003]", errorMsg(dbTool.downloadUnits("{\"merchId\":100,\"units\":[]}")));
        assertEquals("同步单位信息失败[002]", errorMsg(dbTool.downloadUnits("{\"merchId\":100,\"shopId\":200}")));
    }

    @Test
    public void activitiesInEffectAreListedPerSku() {
        // Activity 5 is still in effect and covers two SKUs: the first is named through skuIdDesc
        // and the second through skuId. Activity 6's end time has already passed.
        String activity = "{\"merchId\":100,\"shopId\":200,\"activities\":[{\"id\":5,\"merchId\":100,\"shopId\":200,\"activiName\":\"Tea week\","
                + "\"activiType\":1,\"discount\":0.8,\"effectStartTime\":\"2020-01-01 00:00:00\",\"effectEndTime\":\"2099-01-01 00:00:00\","
                + "\"status\":1,\"removed\":0,\"activiSkus\":[{\"activiId\":5,\"commodId\":1,\"skuIdDesc\":\"sku1\"},{\"activiId\":5,\"commodId\":2,\"skuId\":\"sku2\"}]},"
                + "{\"id\":6,\"merchId\":100,\"shopId\":200,\"activiName\":\"Over\",\"activiType\":1,\"discount\":0.5,"
                + "\"effectStartTime\":\"2020-01-01 00:00:00\",\"effectEndTime\":\"2021-01-01 00:00:00\",\"status\":1,\"activiSkus\":[{\"activiId\":6,\"commodId\":3}]}]}";
        data(dbTool.downloadCommodActivities2(activity), String.class);
        JSONArray listed = data(dbTool.getCommodAcitivities("{\"merchId\":100,\"shopId\":200}"), JSONArray.class);
        // Only activity 5's two SKU rows are listed; the ended activity 6 adds none. Each row
        // carries its activity's discount, here 0.8.
        assertEquals(2, listed.size());
        assertEquals("sku2", listed.getJSONObject(0).getString("skuId"));
        assertEquals(0.8, listed.getJSONObject(1).getDoubleValue("discount"), 0.001);

        // A download without merchId gives [003], and one without the activities list gives [002].
        assertEquals("同步活动配置失败[003]", errorMsg(dbTool.downloadCommodActivities2("{\"shopId\":200,\"activities\":[]}")));
        assertEquals("同步活动配置失败[002]", errorMsg(dbTool.downloadCommodActivities2("{\"merchId\":100,\"shopId\":200}")));
    }

    @Test
    public void cashiersLogInLocallyWithTheirPassword() {
        // The stored loginPwd is the fixture constant, while the login below sends the plain text
        // 123456 and is accepted.
        String cashier = "{\"id\":11,\"merchId\":100,\"merchantName\":\"Shop Co\",\"shopId\":200,\"shopName\":\"Main St\",\"cashierName\":\"Li\","
                + "\"loginName\":\"13800001111\",\"loginPwd\":\"" + AppFixtures.SHA256_123456 + "\",\"status\":1,\"createTime\":\"2026-12-01 09:00:00\",\"updateTime\":\"2026-12-01 09:00:00\"}";
        assertEquals(0, dbTool.saveCashier(cashier));
        assertEquals(0, dbTool.saveCashier(cashier.replace("\"id\":11", "\"id\":12").replace("13800001111", "13800002222")));

        // localLoginVerify returns resultCode 0 with the cashier under data for the right
        // password. It returns 1 for a wrong password and -1 for an unknown login name.
        JSONObject ok = json(dbTool.localLoginVerify("{\"loginName\":\"13800001111\",\"loginPwd\":\"123456\"}"));
        assertEquals(0, ok.getIntValue("resultCode"));
        assertEquals("Li", ok.getJSONObject("data").getString("cashierName"));
        assertEquals(1, json(dbTool.localLoginVerify("{\"loginName\":\"13800001111\",\"loginPwd\":\"654321\"}")).getIntValue("resultCode"));
        assertEquals(-1, json(dbTool.localLoginVerify("{\"loginName\":\"13899999999\",\"loginPwd\":\"123456\"}")).getIntValue("resultCode"));

        // Cashier ids are passed as plain strings, not JSON. An unknown id gives a message with no
        // number.
        assertEquals("13800002222", data(dbTool.getCashierById("12"), JSONObject.class).getString("loginName"));
        assertEquals("查询收银员信息失败", errorMsg(dbTool.getCashierById("99")));
        assertEquals(2, data(dbTool.getCashierList("{\"merchId\":100,\"shopId\":200}"), JSONArray.class).size());
        // The list call needs shopId as well as merchId; without shopId it fails with [002].
        assertEquals("查询收银员数据失败[002]", errorMsg(dbTool.getCashierList("{\"merchId\":100}")));
        assertEquals(1, dbTool.saveCashier(""));
    }

    @Test
    public void merchantAndShopAreSavedAndReadBack() {
        // Saving merchant 100 a second time overwrites it, so the read-back shows the second name.
        assertEquals(0, dbTool.saveMerchantInfo("{\"id\":100,\"merchantId\":\"M100\",\"merchantName\":\"Shop Co\",\"shortName\":\"SC\",\"address\":\"1 Main St\"}"));
        assertEquals(0, dbTool.saveMerchantInfo("{\"id\":100,\"merchantId\":\"M100\",\"merchantName\":\"Shop Company\"}"));
        assertEquals("Shop Company", data(dbTool.getMerchantInfoById("100"), JSONObject.class).getString("merchantName"));
        // A full shop record saves, and defaultPay comes back as the number 3. The bare shop
        // below, with only id and merchId, is refused with 1.
        assertEquals(0, dbTool.saveMerchantShop("{\"id\":200,\"merchId\":100,\"shopName\":\"Main St\",\"chargePwd\":\"" + AppFixtures.SHA256_123456
                + "\",\"createTime\":\"2026-01-01 08:00:00\",\"defaultPay\":3}"));
        JSONObject shop = data(dbTool.getMerchantShopById("200"), JSONObject.class);
        assertEquals("Main St", shop.getString("shopName"));
        assertEquals(3, shop.getIntValue("defaultPay"));

        assertEquals("查询商户信息失败", errorMsg(dbTool.getMerchantInfoById("101")));
        assertEquals("查询门店信息失败", errorMsg(dbTool.getMerchantShopById("201")));
        assertEquals(1, dbTool.saveMerchantInfo(""));
        assertEquals(1, dbTool.saveMerchantShop("{\"id\":201,\"merchId\":100}"));
    }

    @Test
    public void membersAreSyncedAddedUpdatedAndFound() {
        // Two members arrive by download, and only the first has a payBalance. A third member is
        // then added directly, and member 2 is renamed by an update carrying only its id and name.
        String members = "{\"merchId\":100,\"shopId\":200,\"members\":["
                + "{\"id\":1,\"memberNo\":\"V1\",\"memberName\":\"Wang\",\"mobile\":\"13900000001\",\"merchId\":100,\"shopId\":200,\"payBalance\":50.5,\"status\":1},"
                + "{\"id\":2,\"memberNo\":\"V2\",\"memberName\":\"Zhao\",\"mobile\":\"13900000002\",\"merchId\":100,\"shopId\":200,\"status\":1}]}";
        data(dbTool.downloadMembers(members), String.class);
        data(dbTool.addMember("{\"id\":3,\"memberNo\":\"V3\",\"memberName\":\"Sun\",\"mobile\":\"13900000003\",\"merchId\":100,\"shopId\":200}"), String.class);
        data(dbTool.updateSingleMember("{\"id\":2,\"memberName\":\"Zhao Min\"}"), String.class);

        // Three members with pageSize 2 give totalPages 2, and Sun, the directly added member 3,
        // comes first.
        JSONObject page = data(dbTool.getMembers("{\"merchId\":100,\"shopId\":200,\"pageSize\":2}"), JSONObject.class);
        assertEquals(2, page.getIntValue("totalPages"));
        assertEquals("Sun", page.getJSONArray("data").getJSONObject(0).getString("memberName"));
        // mobile matches a fragment here, so 0002 finds only member 2.
        assertEquals(1, data(dbTool.getMembers("{\"merchId\":100,\"shopId\":200,\"mobile\":\"0002\"}"), JSONObject.class).getJSONArray("data").size());

        // Lookup by full mobile returns the name set by the partial update, and member 1's
        // downloaded payBalance of 50.5 reads back as a number.
        JSONObject found = data(dbTool.getMemberByMobile("{\"merchId\":100,\"shopId\":200,\"mobile\":\"13900000002\"}"), JSONObject.class);
        assertEquals("Zhao Min", found.getString("memberName"));
        assertEquals(50.5, data(dbTool.getMemberByMobile("{\"merchId\":100,\"shopId\":200,\"mobile\":\"13900000001\"}"), JSONObject.class)
                .getDoubleValue("payBalance"), 0.001);
        assertEquals("会员不存在", errorMsg(dbTool.getMemberByMobile("{\"merchId\":100,\"shopId\":200,\"mobile\":\"13900000009\"}")));
        assertEquals("请输入会员手机号", errorMsg(dbTool.getMemberByMobile("{\"merchId\":100,\"shopId\":200}")));
        // addMember without an id wraps the inner member error [001] inside its own message.
        assertEquals("添加会员信息失败[会员信息错误[001]]", errorMsg(dbTool.addMember("{\"memberName\":\"No id\"}")));
        // An empty download fails with [001], and one without the members list fails with [002].
        assertEquals("同步会员信息失败[001]", errorMsg(dbTool.downloadMembers("")));
        assertEquals("同步会员信息失败[002]", errorMsg(dbTool.downloadMembers("{\"merchId\":100,\"shopId\":200}")));
    }
}
