/*
 * Checks AndroidTool's AI recognition calls under Robolectric. The tests cover the service state
 * before and after start, refused activations, a prediction refused while the device is not
 * activated, and the feedback request built from study input. Each test gets a fresh database, a
 * stopped service and an entry activity that has been set up.
 */
package com.zendavo.retailcashier;

import static com.zendavo.retailcashier.AppFixtures.data;
import static com.zendavo.retailcashier.AppFixtures.errorMsg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The AI product recognition jobs through AndroidTool, with the recognition service's stand-in,
 * whose licence check refuses every activation.
 */
@RunWith(RobolectricTestRunner.class)
public class AiIdentifyTest {

    private AndroidTool androidTool;

    @Before
    public void setUp() throws Exception {
        AppFixtures.freshDatabase();
        // the service flag lives for the whole process; each test starts with the service stopped
        Field running = AndroidTool.class.getDeclaredField("aiServiceRunning");
        running.setAccessible(true);
        running.set(null, false);
        // setup takes the activity through create, start and resume before AndroidTool is built.
        Robolectric.buildActivity(MyPandoraEntryActivity.class).setup();
        androidTool = new AndroidTool();
    }

    @Test
    public void beforeTheServiceStartsNothingIsAsked() {
        // data fails the test on any error answer, so these calls must succeed while the service
        // is stopped; only getAiDeviceStatus answers with an error.
        assertEquals("0", data(androidTool.getAiIdentifyServiceState(), String.class));
        assertEquals("服务未启动", errorMsg(androidTool.getAiDeviceStatus()));
        assertEquals("0", data(androidTool.getAiIdentifyDeviceActiveState(), String.class));
        assertEquals("", data(androidTool.getAiDeviceSerial(), String.class));
    }

    @Test
    public void startedServiceAnswersItsStatus() {
        // The start call itself answers -1, yet the state read next is 1, and the status says
        // running but not activated.
        assertEquals("-1", data(androidTool.startAiIdentifyService(), String.class));
        assertEquals("1", data(androidTool.getAiIdentifyServiceState(), String.class));
        JSONObject status = data(androidTool.getAiDeviceStatus(), JSONObject.class);
        assertTrue(status.getBooleanValue("running"));
        assertFalse(status.getBooleanValue("activated"));
    }

    @Test
    public void activationIsCheckedAndRefused() {
        androidTool.startAiIdentifyService();
        // The second argument changes the check: an empty code gets one message with 1 and another
        // with 0, and a filled code is refused. Afterwards the stored state, the aiActiveState
        // config and the serial are unchanged.
        assertEquals("请使用激活码激活设备", errorMsg(androidTool.activeAiIdentifyDevice("", "1")));
        assertEquals("激活码不能为空", errorMsg(androidTool.activeAiIdentifyDevice("", "0")));
        assertEquals("渠道id和激活码不匹配", errorMsg(androidTool.activeAiIdentifyDevice("ABCD-1234", "0")));
        assertEquals("0", data(androidTool.getAiIdentifyDeviceActiveState(), String.class));
        assertEquals("0", androidTool.getAppConfig("aiActiveState"));
        assertEquals("", data(androidTool.getAiDeviceSerial(), String.class));
    }

    @Test
    public void unactivatedServiceMakesNoPrediction() {
        androidTool.startAiIdentifyService();
        assertEquals("设备未激活", errorMsg(androidTool.aiIdentify("{\"merchId\":\"100\",\"shopId\":\"200\"}")));
    }

    @Test
    public void studyFeedbackIsSentWithTheNamesShown() {
        androidTool.startAiIdentifyService();
        androidTool.aiIdentifyItemStudy("{\"displays\":[\"Apple\"],\"feedback\":\"Pear\"}");
        androidTool.aiIdentifyItemStudy("{\"feedback\":\"Banana\"}");
        // The sent feedback is observed through the CataAndroid log tag, keeping only messages for
        // the /prediction-feedback-name path.
        String received = ShadowLog.getLogsForTag("CataAndroid").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("/prediction-feedback-name")).reduce("", String::concat);
        // The chosen name is appended to the names shown. A request without displays yields a list
        // of just the feedback. received is the assertion message, so a failure shows what was
        // logged.
        assertTrue(received, received.contains("\"displays\":[\"Apple\",\"Pear\"]"));
        assertTrue(received, received.contains("\"displays\":[\"Banana\"]"));
    }
}
