package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;

/**
 * Stand-in for the engine's module base class: one instance per page, created with the page's
 * UZWebView; jsmethod_ methods are called by the engine with a UZModuleContext.
 */
public class UZModule {

    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
        webView.addModule(this);
    }

    public Context context() {
        return mWebView.getContext();
    }

    public Context getContext() {
        return context();
    }

    public UZWidgetInfo getWidgetInfo() {
        return mWebView.getWidgetInfo();
    }

    public String getFeatureValue(String module, String key) {
        return mWebView.getAppInfo().getFeatureValue(module, key);
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        mWebView.startActivityForResult(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void insertViewToCurWindow(View child, RelativeLayout.LayoutParams params) {
        mWebView.addView(child, params);
    }

    public void removeViewFromCurWindow(View child) {
        mWebView.removeView(child);
    }

    protected void onClean() {
    }

    /** Called by the engine when the page closes. */
    public final void clean() {
        onClean();
    }
}
