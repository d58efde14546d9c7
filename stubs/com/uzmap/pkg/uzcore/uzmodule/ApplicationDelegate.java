package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the engine's application delegate: a module's hooks into the app's lifecycle.
 */
public abstract class ApplicationDelegate {

    public abstract boolean supportMulti();

    public abstract void onApplicationCreate(Context context, AppInfo info);

    public abstract void onActivityFinish(Activity activity, AppInfo info);

    public abstract void onActivityPause(Activity activity, AppInfo info);

    public abstract void onActivityResume(Activity activity, AppInfo info);
}
