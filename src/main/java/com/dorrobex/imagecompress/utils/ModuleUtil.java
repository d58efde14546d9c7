/*
 * Copies a key/value map into a new JSONObject, either returning it or sending it to a script
 * callback as a success reply.
 */
package com.dorrobex.imagecompress.utils;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleUtil {

    public static void successResult(UZModuleContext uzModuleContext, LinkedHashMap<String, Object> linkedHashMap) {
        // A null context sends nothing; a null or empty map sends an empty object.
        if (uzModuleContext == null) return;
        JSONObject result = new JSONObject();
        try {
            if (linkedHashMap != null && linkedHashMap.size() > 0) {
                for (String key : linkedHashMap.keySet()) {
                    result.put(key, linkedHashMap.get(key));
                }
            }
            // If put throws a JSONException, the stack trace is printed and no success reply is
            // sent.
            uzModuleContext.success(result, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty object for a null map; entries put before a JSONException stay in the
     * result.
     */
    public static JSONObject getResultJson(LinkedHashMap<String, Object> linkedHashMap) {
        JSONObject result = new JSONObject();
        if (linkedHashMap != null) {
            try {
                if (linkedHashMap.size() > 0) {
                    for (String key : linkedHashMap.keySet()) {
                        result.put(key, linkedHashMap.get(key));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
