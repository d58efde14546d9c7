/*
 * Static SDK configuration: init marks the SDK initialized only for a non-empty appkey, which
 * QtTrackAgent requires before recording events; the device id is the custom one when non-empty,
 * else deviceInfo's ANDROID_ID.
 */
package com.quick.qt.commonsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

/**
 * Replacement for the QT analytics SDK's configuration: domains, appkey, channel, log flag, store
 * path, device information and custom device id. Its server upload is not rebuilt.
 */
public class QtConfigure {

    protected static final String TAG = "QtAnalytics";
    protected static String primaryDomain;
    protected static String standbyDomain;
    protected static String appkey;
    protected static String channel;
    protected static boolean logEnabled;
    protected static boolean initialized;
    protected static String storePath;
    protected static DefaultDeviceInfo deviceInfo = new DefaultDeviceInfo();
    protected static String customDeviceId;

    public static void setCustomDomain(String primary, String standby) {
        primaryDomain = primary;
        standbyDomain = standby;
    }

    public static void preInit(Context context, String key, String channelName) {
        appkey = key;
        channel = channelName;
        storePath = context.getFilesDir().getPath();
    }

    public static void init(Context context, String key, String channelName, int deviceType, String pushSecret) {
        preInit(context, key, channelName);
        initialized = !TextUtils.isEmpty(key);
        log("init appkey=" + key + " channel=" + channelName + " domains=" + primaryDomain + "," + standbyDomain);
    }

    public static boolean getInitStatus() {
        return initialized;
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void resetStorePath() {
        storePath = null;
    }

    public static void setDeviceInfo(DefaultDeviceInfo info) {
        deviceInfo = info;
    }

    public static void setCustomDeviceId(Context context, String deviceId) {
        customDeviceId = deviceId;
    }

    public static String getUMIDString(Context context) {
        return !TextUtils.isEmpty(customDeviceId) ? customDeviceId : deviceInfo.getAndroidID(context);
    }

    protected static void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }
}
