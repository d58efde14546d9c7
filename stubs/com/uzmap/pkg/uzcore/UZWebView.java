package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Stand-in for the engine's page view, which is not in this repository: the page's layout that
 * modules insert their views into, the app's widget and config.xml, and the bridge that routes
 * activity results back to the module that asked and hands each module answer to the host.
 */
public class UZWebView extends RelativeLayout {

    private final AppInfo mAppInfo;
    private final List<UZModule> mModules = new ArrayList<>();
    private final SparseArray<UZModule> mPendingResults = new SparseArray<>();
    /** The host's receiver of answers: method ("name.method") and the answer line. */
    public BiConsumer<String, String> host;

    public UZWebView(Activity activity, AppInfo appInfo) {
        super(activity);
        mAppInfo = appInfo;
    }

    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    public UZWidgetInfo getWidgetInfo() {
        return mAppInfo.getWidgetInfo();
    }

    public void addModule(UZModule module) {
        mModules.add(module);
    }

    public void startActivityForResult(UZModule module, Intent intent, int requestCode) {
        mPendingResults.put(requestCode, module);
        ((Activity) getContext()).startActivityForResult(intent, requestCode);
    }

    /** The page activity's result, handed to the module that started that request. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UZModule module = mPendingResults.get(requestCode);
        mPendingResults.remove(requestCode);
        if (module != null) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void answer(String method, String line) {
        if (host != null) {
            host.accept(method, line);
        }
    }

    /** The page closes: every module cleans up. */
    public void destroy() {
        for (UZModule module : mModules) {
            module.clean();
        }
        mModules.clear();
    }
}
