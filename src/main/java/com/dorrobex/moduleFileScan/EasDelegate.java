package com.dorrobex.moduleFileScan;

import android.app.Activity;
import android.content.Context;

import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;

/**
 * Application delegate that reports supportMulti as false; its create, finish, pause and resume
 * callbacks do nothing.
 */
public class EasDelegate extends ApplicationDelegate {

    @Override
    public boolean supportMulti() {
        return false;
    }

    @Override
    public void onApplicationCreate(Context context, AppInfo appInfo) {

    }

    @Override
    public void onActivityFinish(Activity activity, AppInfo appInfo)
    {

    }
    @Override
    public void onActivityPause(Activity activity, AppInfo appInfo) {

    }
    @Override
    public void onActivityResume(Activity activity, AppInfo appInfo) {

    }
}
