/*
 * Tests the analytics module on a Robolectric page by reading what the analytics SDK logs under
 * the QtAnalytics tag. setUp enables the SDK, clears global properties and runs init with logging
 * on, so each test starts from the same state. events() parses the logged "event " lines, then
 * clears the log, so each look sees only events recorded since the previous one. The tests cover
 * init with and without an app key, enabling and disabling, device identity, accounts, global
 * properties, and how page names and page properties are attached to events.
 */
package com.dorrobex.sdk.qtAnalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import support.Page;

@RunWith(RobolectricTestRunner.class)
public class APIQTAnalyticsTest {

    private Page page;
    private APIQTAnalytics module;

    @Before
    public void setUp() throws Exception {
        page = new Page();
        module = new APIQTAnalytics(page.webView);
        // Enabling and clearing come first, so a test starts enabled and with no global
        // properties, whatever an earlier test left.
        module.jsmethod_enableSDK(page.call("{}"));
        module.jsmethod_clearGlobalProperties(page.call("{}"));
        // logEnabled makes the SDK write its events to the log that events() reads.
        UZModuleContext init = page.call("{\"logEnabled\": true}");
        module.jsmethod_init(init);
        assertTrue(Page.success(init).getBoolean("status"));
    }

    /** The events the analytics SDK recorded since the last look. */
    private List<JSONObject> events() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QtAnalytics")) {
            // Only lines starting with "event " carry an event, and the JSON that follows that
            // prefix is parsed.
            if (item.msg.startsWith("event ")) {
                events.add(new JSONObject(item.msg.substring("event ".length())));
            }
        }
        // Clearing means the next call returns only events logged after this one.
        ShadowLog.clear();
        return events;
    }

    @Test
    public void delegatePreInitsFromTheFeatureAndInitAnswersStatus() throws Exception {
        AppInfo info = page.webView.getAppInfo();
        // The delegate preinitialises from the widget's qtAnalytics feature. Its first log line
        // must contain the android_appkey that the feature gives.
        new APIQTDelegate().onApplicationCreate(RuntimeEnvironment.getApplication(), info);
        assertFalse(new APIQTDelegate().supportMulti());
        assertEquals("example-appkey", info.getFeatureValue("qtAnalytics", "android_appkey"));
        assertTrue(ShadowLog.getLogsForTag("QtAnalytics").get(0).msg.contains("example-appkey"));
    }

    @Test
    public void initWithoutAppkeyIsAnError() throws Exception {
        File widget = new File(page.activity.getFilesDir(), "nokey");
        widget.mkdirs();
        // A widget whose qtAnalytics feature has no android_appkey, so init on a page built from
        // it must fail.
        java.nio.file.Files.write(new File(widget, "config.xml").toPath(),
                "<widget><feature name=\"qtAnalytics\"/></widget>".getBytes());
        Page other = new Page(widget.getPath());
        UZModuleContext init = other.call("{}");
        new APIQTAnalytics(other.webView).jsmethod_init(init);
        assertEquals("android_appkey is null, pls check!", Page.error(init).getString("msg"));
    }

    @Test
    public void enableAndDisableDecideWhetherEventsAreRecorded() throws Exception {
        module.jsmethod_disableSDK(page.call("{}"));
        module.jsmethod_onEventObject(page.call("{\"eventId\": \"off\"}"));
        // While the SDK is disabled, onEventObject records nothing.
        assertTrue(events().isEmpty());
        module.jsmethod_enableSDK(page.call("{}"));
        module.jsmethod_onEventObject(page.call("{\"eventId\": \"on\"}"));
        assertEquals("on", events().get(0).getString("event"));
        module.jsmethod_onKillProcess(page.call("{}"));
        // The log was cleared by the previous events() call, so the first line now is the one
        // onKillProcess wrote.
        module.jsmethod_resetStorePath(page.call("{}"));
        assertTrue(ShadowLog.getLogsForTag("QtAnalytics").get(0).msg.startsWith("process ends: "));
    }

    @Test
    public void deviceIdentity() throws Exception {
        module.jsmethod_setAndroidDeviceInfo(page.call("{\"IMEI\": \"imei-1\"}"));
        module.jsmethod_setCustomDeviceId(page.call("{\"deviceId\": \"device-1\"}"));
        // A custom device id set after the device info is what getUMIDString answers.
        assertEquals("device-1", module.jsmethod_getUMIDString_sync(page.call("{}")).value);
    }

    @Test
    public void customDeviceInfoFallsBackPerKey() throws Exception {
        // CustomDeviceInfo is an inner class, so it is created through the module instance.
        APIQTAnalytics.CustomDeviceInfo info = module.new CustomDeviceInfo(new JSONObject("{\"IMEI\": \"imei-1\", \"wifiMac\": \"x\"}"));
        assertEquals("imei-1", info.getImei(page.activity));
        // A value given in the JSON is not always used. wifiMac "x" still gives an empty string,
        // while IMEI is taken as given.
        assertEquals("", info.getWifiMac(page.activity));
        // A null JSON gives empty strings instead of failing.
        assertEquals("", module.new CustomDeviceInfo(null).getImei(page.activity));
    }

    @Test
    public void accountIsRecordedWithEvents() throws Exception {
        module.jsmethod_onProfileSignIn(page.call("{\"userId\": \"user-1\"}"));
        module.jsmethod_setUserProfile(page.call("{\"properties\": {\"level\": 3}}"));
        JSONObject profile = events().get(0);
        // setUserProfile is recorded as an event named "$$_user_profile". It carries the signed-in
        // account and the given properties.
        assertEquals("$$_user_profile", profile.getString("event"));
        assertEquals("user-1", profile.getString("account"));
        assertEquals(3, profile.getJSONObject("properties").getInt("level"));
        module.jsmethod_onProfileSignOff(page.call("{}"));
        module.jsmethod_onEventObject(page.call("{\"eventId\": \"after\"}"));
        // After sign-off, events no longer carry an account key.
        assertFalse(events().get(0).has("account"));
    }

    @Test
    public void globalProperties() throws Exception {
        module.jsmethod_registerGlobalProperties(page.call("{\"properties\": {\"version\": \"1.0\", \"theme\": \"dark\"}}"));
        assertEquals("1.0", module.jsmethod_getGlobalProperty_sync(page.call("{\"propertyName\": \"version\"}")).value);
        module.jsmethod_unregisterGlobalProperty(page.call("{\"propertyName\": \"theme\"}"));
        // After one of the two properties is unregistered, the whole set is answered as a JSON
        // string holding only the other.
        assertEquals("{\"version\":\"1.0\"}", module.jsmethod_getGlobalProperties_sync(page.call("{}")).value);
        module.jsmethod_clearGlobalProperties(page.call("{}"));
        assertEquals("{}", module.jsmethod_getGlobalProperties_sync(page.call("{}")).value);
        // After clearing, the set is "{}" and a single lookup answers null.
        assertNull(module.jsmethod_getGlobalProperty_sync(page.call("{\"propertyName\": \"version\"}")).value);
    }

    @Test
    public void pagesCarryTheirPropertiesIntoEvents() throws Exception {
        // Properties set before onPageStart go to the next page started, so "detail" carries
        // "from" as well as its own "item".
        module.jsmethod_setNextPageProperty(page.call("{\"properties\": {\"from\": \"home\"}}"));
        module.jsmethod_onPageStart(page.call("{\"pageName\": \"detail\"}"));
        module.jsmethod_setPageProperty(page.call("{\"pageName\": \"detail\", \"properties\": {\"item\": 42}}"));
        module.jsmethod_onEventObject(page.call("{\"eventId\": \"buy\", \"properties\": {\"price\": 9.9}}"));
        JSONObject buy = events().get(0);
        assertEquals("detail", buy.getString("page"));
        assertEquals("home", buy.getJSONObject("pageProperties").getString("from"));
        assertEquals(42, buy.getJSONObject("pageProperties").getInt("item"));
        module.jsmethod_onPageEnd(page.call("{\"pageName\": \"detail\"}"));
        // After skipMe, starting "splash" sets no current page, so later events carry no page.
        module.jsmethod_skipMe(page.call("{\"pageName\": \"splash\"}"));
        module.jsmethod_onPageStart(page.call("{\"pageName\": \"splash\"}"));
        module.jsmethod_onEventObject(page.call("{\"eventId\": \"idle\"}"));
        assertFalse(events().get(0).has("page"));
    }

    @Test
    public void onEventObjectWithAndWithoutPageName() throws Exception {
        module.jsmethod_onPageStart(page.call("{\"pageName\": \"list\"}"));
        // An explicit pageName takes precedence over the current page "list".
        module.jsmethod_onEventObject(page.call("{\"eventId\": \"share\", \"pageName\": \"other\", \"properties\": {\"to\": \"x\"}}"));
        // An empty pageName counts as none, so this event takes the current page "list".
        module.jsmethod_onEventObject(page.call("{\"eventId\": \"view\", \"pageName\": \"\"}"));
        List<JSONObject> events = events();
        assertEquals("other", events.get(0).getString("page"));
        assertEquals("x", events.get(0).getJSONObject("properties").getString("to"));
        assertEquals("list", events.get(1).getString("page"));
    }
}
