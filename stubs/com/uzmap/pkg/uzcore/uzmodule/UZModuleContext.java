/*
 * Wraps one script call's parameters, defaulting to an empty object, and records each answer in
 * order before handing it to the page's host.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the engine's call context: the script's parameters of one call, and its callback.
 * Each answer is kept in order as "success {...}" or "error {...}" and handed to the host.
 */
public class UZModuleContext {

    private final String mMethod;
    private final JSONObject mParams;
    private final UZWebView mWebView;
    public final List<String> answers = new ArrayList<>();

    public UZModuleContext(String method, JSONObject params, UZWebView webView) {
        mMethod = method;
        mParams = params != null ? params : new JSONObject();
        mWebView = webView;
    }

    public Context getContext() {
        return mWebView.getContext();
    }

    public JSONObject asJSONObject() {
        return mParams;
    }

    public boolean isNull(String name) {
        return mParams.isNull(name);
    }

    public String optString(String name) {
        return mParams.optString(name);
    }

    public String optString(String name, String fallback) {
        return mParams.optString(name, fallback);
    }

    public int optInt(String name) {
        return mParams.optInt(name);
    }

    public int optInt(String name, int fallback) {
        return mParams.optInt(name, fallback);
    }

    public double optDouble(String name) {
        return mParams.optDouble(name);
    }

    public double optDouble(String name, double fallback) {
        return mParams.optDouble(name, fallback);
    }

    public boolean optBoolean(String name) {
        return mParams.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return mParams.optBoolean(name, fallback);
    }

    public JSONObject optJSONObject(String name) {
        return mParams.optJSONObject(name);
    }

    public JSONArray optJSONArray(String name) {
        return mParams.optJSONArray(name);
    }

    /** The array's items as strings, or null when there is no array. */
    public List<String> optArray(String name) {
        JSONArray array = mParams.optJSONArray(name);
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public void success(JSONObject ret) {
        success(ret, true);
    }

    /**
     * The delete flag is ignored here, so every answer is recorded; in the engine, true removes
     * the callback after this answer.
     */
    public void success(JSONObject ret, boolean delete) {
        answer("success " + ret);
    }

    public void error(JSONObject err) {
        error(err, true);
    }

    public void error(JSONObject err, boolean delete) {
        answer("error " + err);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        answer("error " + err);
    }

    private synchronized void answer(String line) {
        answers.add(line);
        mWebView.answer(mMethod, line);
    }
}
