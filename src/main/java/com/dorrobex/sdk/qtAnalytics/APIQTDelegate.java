/*
 * Runs when the application is created. It points the QT analytics SDK at the primary and standby
 * domains from the "qtAnalytics" feature config, then pre-initialises the SDK with the same app
 * key and channel that APIQTAnalytics.init reads later. The domains are set before preInit. Any
 * failure is only printed, so startup continues. The activity callbacks do nothing.
 */
package com.dorrobex.sdk.qtAnalytics;

import android.app.Activity;
import android.content.Context;

import com.quick.qt.commonsdk.QtConfigure;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;

public class APIQTDelegate  extends ApplicationDelegate{

    @Override
    public void onApplicationCreate(Context context, AppInfo info) {
        try {
            String primaryDomain =info.getFeatureValue("qtAnalytics", "primaryDomain");
            String standbyDomain =info.getFeatureValue("qtAnalytics", "standbyDomain");
            String key = info.getFeatureValue("qtAnalytics", "android_appkey");
            String channel =info.getFeatureValue("qtAnalytics", "android_channel");
            QtConfigure.setCustomDomain(primaryDomain,standbyDomain);
            QtConfigure.preInit(context,key, channel);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityFinish(Activity activity, AppInfo info) {

    }

    @Override
    public void onActivityPause(Activity activity, AppInfo info) {

    }

    @Override
    public void onActivityResume(Activity activity, AppInfo info) {

    }

    @Override
    public boolean supportMulti() {
        return false;
    }
}
