/*
 * Converts between objects, flat maps and JSON by reflection over the methods declared in the
 * object's own class, so inherited getters and setters are not seen. A getter such as getPath
 * becomes the key "path" with its value stored as a string. A setter receives the map entry under
 * the key derived in the same way.
 */
package com.dorrobex.moduleFileScan.utils;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class JsonHelper {

public static Map toMap(Object o) {
    Map map = new HashMap();
    Method[] ms = o.getClass().getDeclaredMethods();

    for (Method m : ms) {

        try {
            if (m.getName().startsWith("get")) {
                String key = m.getName();
                key = key.substring(key.indexOf("get") + 3);
                //首个字符小写
                key = key.toLowerCase().charAt(0) + key.substring(1);
                Object value = m.invoke(o, new Object[0]);
                // A null value becomes "" and numbers become strings, so a size of 2048 is emitted
                // as "2048".
                map.put(key, value == null ? "" : value.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    return map;
}

public static Map toMap(String json) throws JSONException {
    JSONObject jo = new JSONObject(json);
    Map map = new HashMap();
    Iterator it = jo.keys();

    while(it.hasNext()) {
        String name = (String)it.next();
        // getString gives the text form of each top-level value, so a nested object is kept as its
        // JSON text.
        map.put(name, jo.getString(name));
    }

    return map;
}

public static JSONObject toJSON(Object o) {
    return o != null?new JSONObject(toMap(o)):new JSONObject();
}

public static Object toJavaBean(Object o, Map param) {
    Method[] ms = o.getClass().getDeclaredMethods();

    for (Method m : ms) {

        try {
            if (m.getName().startsWith("set")) {
                String key = m.getName();
                key = key.substring(key.indexOf("set") + 3);
                //首个字符小写
                key = key.toLowerCase().charAt(0) + key.substring(1);
                // A missing key passes null. A null or mismatched argument, for example for a
                // primitive parameter, makes invoke throw, and that setter is skipped silently.
                m.invoke(o, new Object[]{param.get(key)});
            }
        } catch (Exception ignored) {
        }
    }

    return o;
}

public static void toJavaBean(Object o, String json) throws ParseException, JSONException {
    // All values arrive as strings, so only setters that accept a String can be filled.
    toJavaBean(o, toMap((new JSONObject(json)).toString()));
}
}
