/*
 * Keeps its state in static fields: global properties, per-page properties, the signed-in account
 * and the current page. onPageStart moves SpmAgent's next-page properties onto the started page
 * unless that page was skipped. onEventObject, when enabled and initialized, builds one JSON event
 * from these, counts it and only passes it to the log.
 */
package com.quick.qt.analytics;

import android.content.Context;

import com.quick.qt.commonsdk.QtConfigure;
import com.quick.qt.spm.SpmAgent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Replacement for the QT analytics SDK's agent: global, page and next-page properties, the signed-in
 * account and the current page, and each event recorded with them while the SDK is enabled.
 */
public class QtTrackAgent extends QtConfigure {

    private static boolean enabled = true;
    private static String account;
    private static String currentPage;
    private static final Map<String, Object> globalProperties = new HashMap<>();
    private static final Map<String, Map<String, Object>> pageProperties = new HashMap<>();
    private static final Set<String> skippedPages = new HashSet<>();
    private static int pending;

    public static void enableSDK() {
        enabled = true;
    }

    public static void disableSDK() {
        enabled = false;
    }

    public static void disableActivityPageCollection() {
    }

    public static void onKillProcess(Context context) {
        log("process ends: " + pending + " events recorded");
        pending = 0;
    }

    public static void onProfileSignIn(String userId) {
        account = userId;
    }

    public static void onProfileSignOff() {
        account = null;
    }

    public static void registerGlobalProperties(Context context, Map<String, Object> properties) {
        globalProperties.putAll(properties);
    }

    public static void unregisterGlobalProperty(Context context, String name) {
        globalProperties.remove(name);
    }

    public static Object getGlobalProperty(Context context, String name) {
        return globalProperties.get(name);
    }

    public static String getGlobalProperties(Context context) {
        return new JSONObject(globalProperties).toString();
    }

    public static void clearGlobalProperties(Context context) {
        globalProperties.clear();
    }

    public static void onPageStart(String pageName) {
        if (skippedPages.contains(pageName)) {
            return;
        }
        currentPage = pageName;
        if (!SpmAgent.nextPageProperties.isEmpty()) {
            setPageProperty(null, pageName, new HashMap<>(SpmAgent.nextPageProperties));
            SpmAgent.nextPageProperties.clear();
        }
    }

    public static void onPageEnd(String pageName) {
        if (pageName != null && pageName.equals(currentPage)) {
            currentPage = null;
        }
    }

    public static void skipMe(Context context, String pageName) {
        skippedPages.add(pageName);
        onPageEnd(pageName);
    }

    public static void setPageProperty(Context context, String pageName, Map<String, Object> properties) {
        Map<String, Object> page = pageProperties.get(pageName);
        if (page == null) {
            page = new HashMap<>();
            pageProperties.put(pageName, page);
        }
        page.putAll(properties);
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> properties) {
        onEventObject(context, eventId, properties, currentPage);
    }

    public static void onEventObject(Context context, String eventId, Map<String, Object> properties, String pageName) {
        if (!enabled || !initialized) {
            return;
        }
        try {
            JSONObject event = new JSONObject();
            event.put("event", eventId);
            event.put("properties", new JSONObject(properties));
            event.put("page", pageName);
            Map<String, Object> page = pageProperties.get(pageName);
            event.put("pageProperties", new JSONObject(page != null ? page : new HashMap<>()));
            event.put("globalProperties", new JSONObject(globalProperties));
            event.put("account", account);
            event.put("deviceId", getUMIDString(context));
            pending++;
            log("event " + event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
