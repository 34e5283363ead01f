/*
 * Launches the entry activity under Robolectric and drives AndroidTool against device pieces that
 * Robolectric shadows replace: the drawer service binding, a second display, the package manager
 * and the connectivity manager. Tests that need a shadow set it up before start(), so it is in
 * place when the activity launches. AndroidTool calls answer with an int code, a plain string or a
 * JSON envelope, depending on the call.
 */
package com.zendavo.retailcashier;

import static com.zendavo.retailcashier.AppFixtures.data;
import static com.zendavo.retailcashier.AppFixtures.errorMsg;
import static com.zendavo.retailcashier.AppFixtures.idle;
import static com.zendavo.retailcashier.AppFixtures.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;

import woyou.aidlservice.jiuiv5.DrawerService;

/**
 * Cash drawer, speech, customer display, other apps, network, version and app settings through
 * AndroidTool with the app started.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    private Application app;
    private MyPandoraEntryActivity activity;
    private AndroidTool androidTool;

    @Before
    public void setUp() throws Exception {
        AppFixtures.freshDatabase();
        app = RuntimeEnvironment.getApplication();
        // woyouService is static on the entry activity, so it is cleared before each test and a
        // service bound by one test does not remain for the next.
        MyPandoraEntryActivity.woyouService = null;
    }

    /**
     * AndroidTool is created only after the activity is set up and idle() has run.
     */
    private void start() {
        activity = Robolectric.buildActivity(MyPandoraEntryActivity.class).setup().get();
        idle();
        androidTool = new AndroidTool();
    }

    @Test
    public void drawerOpensThroughTheBoundService() {
        DrawerService drawer = new DrawerService();
        // Binding to this component returns the DrawerService fake, and its open count shows
        // openDrawer reached it exactly once.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("woyou.aidlservice.jiuiv5", "woyou.aidlservice.jiuiv5.IWoyouService"), drawer);
        start();
        assertEquals(0, json(androidTool.openDrawer()).getIntValue("errorCode"));
        assertEquals(1, drawer.getOpenCount());
    }

    @Test
    public void drawerWithoutItsServiceIsReported() {
        // With the service unbindable, openDrawer reports errorCode 1 with the not-initialised
        // message.
        shadowOf(app).declareActionUnbindable("woyou.aidlservice.jiuiv5.IWoyouService");
        start();
        JSONObject result = json(androidTool.openDrawer());
        assertEquals(1, result.getIntValue("errorCode"));
        assertEquals("钱箱连接初始化未完成", result.getString("errorMsg"));
    }

    @Test
    public void textIsSpoken() {
        start();
        // Each spoken text returns 0. The second call is log entry 1 under the speech tag, written
        // as "speak: " followed by the text.
        assertEquals(0, androidTool.aliTts("收款 18 元"));
        assertEquals(0, androidTool.aliTts("欢迎光临"));
        assertEquals("speak: 欢迎光临", ShadowLog.getLogsForTag("NativeNui").get(1).msg);
    }

    @Test
    public void scriptsRunOnTheCustomerDisplay() {
        // Adding a display with these qualifiers gives the activity a sub screen, where the
        // WebView is the first child of the content view.
        ShadowDisplayManager.addDisplay("w800dp-h480dp");
        start();
        data(androidTool.callSubScreenJs("showTotal('18.00')"), String.class);
        data(androidTool.callSubScreenJs("showWelcome()"), String.class);
        // idle() runs before reading, and the last script the WebView evaluated is the second one,
        // so the calls reached it in order.
        idle();
        WebView display = (WebView) ((ViewGroup) activity.getSubScreen().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("showWelcome()", shadowOf(display).getLastEvaluatedJavascript());
    }

    @Test
    public void withoutASecondDisplayScriptsAreDropped() {
        start();
        // With a single display, getSubScreen is null and the script call is still accepted.
        assertNull(activity.getSubScreen());
        data(androidTool.callSubScreenJs("showWelcome()"), String.class);
    }

    @Test
    public void otherAppsAndPagesAreStarted() {
        start();
        // The app's own package starts its entry activity and returns "ok". An unknown package
        // gets the not-installed message, and an installed package with no launchable activity
        // gets a different message.
        assertEquals("ok", androidTool.callAdminApp("com.zendavo.retailcashier"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyPandoraEntryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("应用未安装", androidTool.callAdminApp("com.example.unknown"));

        PackageInfo service = new PackageInfo();
        service.packageName = "com.example.service";
        service.applicationInfo = new ApplicationInfo();
        service.applicationInfo.packageName = "com.example.service";
        shadowOf(app.getPackageManager()).installPackage(service);
        assertEquals("不能跳转应用，请手动开启", androidTool.callAdminApp("com.example.service"));

        // callAdminPage opens the URL through an ACTION_VIEW intent and returns 0; a null URL
        // returns 1.
        assertEquals(0, androidTool.callAdminPage("https://shop.example/admin"));
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://shop.example/admin", page.getDataString());
        assertEquals(1, androidTool.callAdminPage(null));
    }

    @Test
    public void networkAndVersionAreReported() {
        start();
        // hasNetwork returns 0 while an active network exists and 1 once it is null, the reverse
        // of a boolean.
        assertEquals(0, androidTool.hasNetwork());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(1, androidTool.hasNetwork());
        assertEquals("1.2.0", androidTool.getVersion());
    }

    @Test
    public void appSettingsAreStoredAndReadBack() throws Exception {
        start();
        data(androidTool.setAppConfig("[{\"config_type\":\"showThumb\",\"config_value\":\"1\"},"
                + "{\"config_type\":\"ticketsNum\",\"config_value\":\"2\"}]"), String.class);
        // Setting showThumb also updates the static AndroidTool.showThumbConfig, which is read
        // without a database query.
        assertEquals("1", AndroidTool.showThumbConfig);
        assertEquals("2", androidTool.getAppConfig("ticketsNum"));
        // A key with no stored value reads as the empty string. The full list holds both rows,
        // with showThumb at index 1.
        assertEquals("", androidTool.getAppConfig("none"));
        JSONArray all = data(androidTool.getAppConfig(), JSONArray.class);
        assertEquals(2, all.size());
        assertEquals("showThumb", all.getJSONObject(1).getString("config_type"));

        // An empty array, an empty string and a single object that is not an array all get the
        // same format message.
        assertEquals("配置项格式错误", errorMsg(androidTool.setAppConfig("[]")));
        assertEquals("配置项格式错误", errorMsg(androidTool.setAppConfig("")));
        assertEquals("配置项格式错误", errorMsg(androidTool.setAppConfig("{\"config_type\":\"ticketsNum\",\"config_value\":\"9\"}")));
        // the rejected payloads leave the database free for other threads
        String fromOtherThread = Executors.newSingleThreadExecutor().submit(() -> androidTool.getAppConfig("ticketsNum"))
                .get(5, TimeUnit.SECONDS);
        // The five-second limit on get() turns a database still held after the rejected calls into
        // a timeout failure. The other thread must still read 2, so nothing was overwritten.
        assertEquals("2", fromOtherThread);
        assertTrue(data(androidTool.getAppConfig(), JSONArray.class).size() == 2);
    }
}
