/*
 * Bridges calls from a web-view script to the QT analytics SDK. Each jsmethod_ method reads its
 * arguments from the UZModuleContext, turns any "properties" JSON object into a Map, and forwards
 * the values to QtConfigure, QtTrackAgent or SpmAgent. init takes the app key and channel from the
 * module's "qtAnalytics" feature config and replies with the SDK's init status.
 * setAndroidDeviceInfo installs a CustomDeviceInfo whose values from the script take precedence
 * over the SDK defaults. Exceptions caught inside a method go back to the caller as an error
 * object built by genErrObj, while several plain forwarding methods have no catch at all.
 */
package com.dorrobex.sdk.qtAnalytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quick.qt.analytics.QtTrackAgent;
import com.quick.qt.commonsdk.DefaultDeviceInfo;
import com.quick.qt.commonsdk.QtConfigure;
import com.quick.qt.commonsdk.utils.UMUtils;
import com.quick.qt.spm.SpmAgent;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class APIQTAnalytics extends UZModule {

    /**
     * Log tag, used only by the main-process log line in setUserProfile.
     */
    public final static String TAG ="APIQTAnalytics";

    public APIQTAnalytics(UZWebView webView) {
        super(webView);
    }

    /**
     * The whole argument object is handed to CustomDeviceInfo, so the script can override any
     * subset of identifiers and leave the rest to the defaults.
     */
    public void jsmethod_setAndroidDeviceInfo(UZModuleContext moduleContext) {
        try{
            QtConfigure.setDeviceInfo(new CustomDeviceInfo(moduleContext.asJSONObject()));
        }catch(Throwable e){
            genErrObj(moduleContext, e.getMessage());
        }
    }

    /**
     * Every getter follows one rule: if the stored JSON has the exact key (case-sensitive, e.g.
     * "WiFiMac", "AndroidID"), that string is returned, otherwise the DefaultDeviceInfo value.
     * Because has() only checks that the key exists, a key given as "" returns "" instead of
     * falling back.
     */
    public class CustomDeviceInfo extends DefaultDeviceInfo{
        /**
         * May be null, and each getter checks for that before reading, then falls back to the
         * default.
         */
        JSONObject jsonObject;
        public CustomDeviceInfo(JSONObject jsonObject) {
            this.jsonObject=jsonObject;
        }

        @Override
        public String getMCCMNC(Context context) {
            if(jsonObject!=null&&jsonObject.has("MCCMNC")){
                return jsonObject.optString("MCCMNC");
            }
            return super.getMCCMNC(context);
        }

        @Override
        public String getGaid(Context context) {
            if(jsonObject!=null&&jsonObject.has("GAID")){
                return jsonObject.optString("GAID");
            }
            return super.getGaid(context);
        }

        @Override
        public String getImei(Context context) {
            if(jsonObject!=null&&jsonObject.has("IMEI")){
                return jsonObject.optString("IMEI");
            }
            return super.getImei(context);
        }

        @Override
        public String getWifiMac(Context context) {
            if(jsonObject!=null&&jsonObject.has("WiFiMac")){
                return jsonObject.optString("WiFiMac");
            }
            return super.getWifiMac(context);
        }

        @Override
        public String getImsi(Context context) {
            if(jsonObject!=null&&jsonObject.has("IMSI")){
                return jsonObject.optString("IMSI");
            }
            return super.getImsi(context);
        }

        @Override
        public String getAndroidID(Context context) {
            if(jsonObject!=null&&jsonObject.has("AndroidID")){
                return jsonObject.optString("AndroidID");
            }
            return super.getAndroidID(context);
        }

        @Override
        public String getOaid(Context context) {
            if(jsonObject!=null&&jsonObject.has("OAID")){
                return jsonObject.optString("OAID");
            }
            return super.getOaid(context);
        }

        @Override
        public String getSerial() {
            if(jsonObject!=null&&jsonObject.has("Serial")){
                return jsonObject.optString("Serial");
            }
            return super.getSerial();
        }
    }

    /**
     * Has no catch, so an exception here propagates out of the method instead of going through
     * genErrObj, and no reply is sent.
     */
    public void jsmethod_resetStorePath(UZModuleContext moduleContext) {
        QtConfigure.resetStorePath();
    }

    /**
     * Only logEnabled comes from the call arguments; the key and channel come from feature config.
     * Both checks run before any SDK call, so a missing context or an empty key returns an error
     * without configuring anything.
     */
    public void jsmethod_init(UZModuleContext moduleContext) {
        try{
            String key = getFeatureValue("qtAnalytics", "android_appkey");
            String channel =getFeatureValue("qtAnalytics", "android_channel");
            boolean logEnabled = moduleContext.optBoolean("logEnabled");
            if(moduleContext.getContext()==null){
                genErrObj(moduleContext, "context is null, pls check!");
                return;
            }
            if(TextUtils.isEmpty(key)) {
                genErrObj(moduleContext, "android_appkey is null, pls check!");
                return;
            }
            // Set ahead of QtConfigure.init. With automatic activity page collection off, page
            // tracking relies on the script calling onPageStart/onPageEnd.
            QtConfigure.setLogEnabled(logEnabled);
            QtTrackAgent.disableActivityPageCollection();
            QtConfigure.init(moduleContext.getContext(), key, channel, 1, "");
            // The reply carries getInitStatus under "status". A JSONException here is only
            // printed, and the success reply is still sent without that field.
            JSONObject result=new JSONObject();
            try {
                result.put("status", QtConfigure.getInitStatus());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            moduleContext.success(result,true);
        }catch(Throwable e){
            genErrObj(moduleContext, e.getMessage());
        }
    }

    public void jsmethod_enableSDK(UZModuleContext moduleContext){
        QtTrackAgent.enableSDK();
    }

    public void jsmethod_disableSDK(UZModuleContext moduleContext) {
        QtTrackAgent.disableSDK();
    }

    public void jsmethod_onKillProcess(UZModuleContext moduleContext){
        QtTrackAgent.onKillProcess(moduleContext.getContext());
    }

    public void jsmethod_setCustomDeviceId(UZModuleContext moduleContext) {
        try{
            String deviceId = moduleContext.optString("deviceId");
            QtConfigure.setCustomDeviceId(moduleContext.getContext(), deviceId);
        }catch(Throwable e){
            genErrObj(moduleContext, e.getMessage());
        }
    }

    /**
     * Synchronous call that returns its value directly as the result. It has no catch, so a
     * failure propagates.
     */
    public ModuleResult jsmethod_getUMIDString_sync(UZModuleContext moduleContext) {
        String deviceId = QtConfigure.getUMIDString(moduleContext.getContext());
        return new ModuleResult(deviceId);
    }

    public void jsmethod_onProfileSignIn(UZModuleContext moduleContext) {
        try{
            String userId = moduleContext.optString("userId");
            QtTrackAgent.onProfileSignIn(userId);
        }catch(Throwable e){
            genErrObj(moduleContext, e.getMessage());
        }
    }

    public void jsmethod_onProfileSignOff(UZModuleContext moduleContext) {
        QtTrackAgent.onProfileSignOff();
    }
    //账号打点
    public void jsmethod_setUserProfile(UZModuleContext moduleContext) {
        // Profile data is sent as an ordinary event with the fixed id "$$_user_profile". The
        // main-process check is only logged and does not stop the call.
        try{
            Log.i(TAG, "isMainProcess: "+UMUtils.isMainProgress(moduleContext.getContext()));
            JSONObject properties = moduleContext.optJSONObject("properties");
            // Copies the JSON entries into a Map one by one. opt returns the raw values, so nested
            // JSONObject/JSONArray and JSONObject.NULL pass through unchanged. A missing or empty
            // object yields an empty map, which is still sent. The same conversion is repeated in
            // the property methods below.
            Map<String, Object> map = new HashMap<>();
            if (properties != null && properties.length()>0) {
                Iterator<String> keys = properties.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, properties.opt(key));
                }
            }
            QtTrackAgent.onEventObject(moduleContext.getContext(), "$$_user_profile", map);
        }catch(Throwable e){
            genErrObj(moduleContext, e.getMessage());
        }
    }

    /**
     * If "properties" is absent, an empty map is registered rather than an error being raised.
     */
    public void jsmethod_registerGlobalProperties(UZModuleContext moduleContext) {
        try{
            JSONObject properties = moduleContext.optJSONObject("properties");
            Map<String, Object> map = new HashMap<>();
            if (properties != null && properties.length()>0) {
                Iterator<String> keys = properties.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, properties.opt(key));
                }
            }
            QtTrackAgent.registerGlobalProperties(moduleContext.getContext(), map);
        }catch(Throwable e){
            genErrObj(moduleContext, e.getMessage());
        }
    }

    public void jsmethod_unregisterGlobalProperty(UZModuleContext moduleContext) {
        try{
            String propertyName = moduleContext.optString("propertyName");
            QtTrackAgent.unregisterGlobalProperty(moduleContext.getContext(), propertyName);
        }catch(Throwable e){
            genErrObj(moduleContext, e.getMessage());
        }
    }

    /**
     * On failure this both sends an error through genErrObj and returns an empty ModuleResult, so
     * the caller sees the error and an empty result.
     */
    public ModuleResult jsmethod_getGlobalProperty_sync(UZModuleContext moduleContext) {
        try{
            String propertyName = moduleContext.optString("propertyName");
            Object value = QtTrackAgent.getGlobalProperty(moduleContext.getContext(), propertyName);
            return new ModuleResult(value);
        }catch(Throwable e){
            genErrObj(moduleContext, e.getMessage());
            return new ModuleResult();
        }
    }
    /**
     * Returns the SDK's string of all global properties as is. Unlike the single-property getter,
     * it has no catch.
     */
    public ModuleResult jsmethod_getGlobalProperties_sync(UZModuleContext moduleContext) {
        String properties = QtTrackAgent.getGlobalProperties(moduleContext.getContext());
        return new ModuleResult(properties);
    }

    public void jsmethod_clearGlobalProperties(UZModuleContext moduleContext) {
        QtTrackAgent.clearGlobalProperties(moduleContext.getContext());
    }

    /**
     * Together with onPageEnd, this is the page-tracking path, because init turns off automatic
     * activity page collection.
     */
    public void jsmethod_onPageStart(UZModuleContext moduleContext) {
        try{
            String pageName = moduleContext.optString("pageName");
            QtTrackAgent.onPageStart(pageName);
        }catch(Throwable e){
            genErrObj(moduleContext, e.getMessage());
        }
    }

    public void jsmethod_onPageEnd(UZModuleContext moduleContext) {
        try{
            String pageName = moduleContext.optString("pageName");
            QtTrackAgent.onPageEnd(pageName);
        }catch(Throwable e){
            genErrObj(moduleContext, e.getMessage());
        }
    }

    public void jsmethod_skipMe(UZModuleContext moduleContext){
        try{
            String pageName = moduleContext.optString("pageName");
            QtTrackAgent.skipMe(moduleContext.getContext(), pageName);
        }catch(Throwable e){
            genErrObj(moduleContext, e.getMessage());
        }
    }

    public void jsmethod_setPageProperty(UZModuleContext moduleContext) {
        try{
            String pageName = moduleContext.optString("pageName");
            JSONObject properties = moduleContext.optJSONObject("properties");
            Map<String, Object> map = new HashMap<>();
            if (properties != null && properties.length()>0) {
                Iterator<String> keys = properties.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, properties.opt(key));
                }
            }
            QtTrackAgent.setPageProperty(moduleContext.getContext(), pageName, map);
        }catch(Throwable e){
            genErrObj(moduleContext, e.getMessage());
        }
    }

    /**
     * Unlike the other property methods, this goes to SpmAgent and passes neither a context nor a
     * pageName.
     */
    public void jsmethod_setNextPageProperty(UZModuleContext moduleContext) {
        try{
            JSONObject properties = moduleContext.optJSONObject("properties");
            Map<String, Object> map = new HashMap<>();
            if (properties != null && properties.length()>0) {
                Iterator<String> keys = properties.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, properties.opt(key));
                }
            }
            SpmAgent.updateNextPageProperties(map);
        }catch(Throwable e){
            genErrObj(moduleContext, e.getMessage());
        }
    }

    /**
     * eventId is passed on as read and is not checked for emptiness.
     */
    public void jsmethod_onEventObject(UZModuleContext moduleContext) {
        try{
            String eventId = moduleContext.optString("eventId");
            String pageName  = moduleContext.optString("pageName");
            JSONObject properties = moduleContext.optJSONObject("properties");
            Map<String, Object> map = new HashMap<>();
            if (properties != null && properties.length()>0) {
                Iterator<String> keys = properties.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, properties.opt(key));
                }
            }
            // With a non-empty pageName, the overload that ties the event to that page is used.
            // With an empty or absent pageName, the three-argument form is used.
            if(!TextUtils.isEmpty(pageName)){
                QtTrackAgent.onEventObject(moduleContext.getContext(), eventId, map, pageName);
            }else{
                QtTrackAgent.onEventObject(moduleContext.getContext(), eventId, map);
            }
        }catch(Throwable e){
            genErrObj(moduleContext, e.getMessage());
        }
    }


    /**
     * Builds {"msg": msg} and sends it as the error. Because org.json put with a null value
     * removes the key, an exception with no message yields an empty object.
     */
    private void genErrObj(UZModuleContext moduleContext, String msg) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("msg", msg);
        } catch (Throwable ignored) {
        }
        moduleContext.error(ret, true);
    }
}
