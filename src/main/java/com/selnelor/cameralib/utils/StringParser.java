package com.selnelor.cameralib.utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the camera's JSON replies into plain strings.
 */
public class StringParser {
    private static final String KEY_CODE = "code";
    private static final String KEY_DATA = "data";

    /**
     * Puts every top-level key of a reply except "code" into map as a string, and the keys of its
     * "data" object when it has one. Returns the number of entries put, so 0 for a reply with
     * nothing but its code, and -1 when there is no reply.
     */
    public static int getJsonValueMap(JSONObject jso, Map<String, String> map) {
        if (jso == null) {
            return -1;
        }
        int count = 0;
        Iterator<String> keys = jso.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (KEY_CODE.equals(key)) {
                continue;
            }
            JSONObject data = KEY_DATA.equals(key) ? jso.optJSONObject(key) : null;
            if (data != null) {
                count += getJsonValueMap(data, map);
            } else {
                map.put(key, jso.optString(key));
                count++;
            }
        }
        return count;
    }

    /**
     * Appends the array's items to list as strings and returns how many were appended, or -1 when
     * there is no array.
     */
    public static int getStringList(JSONArray array, List<String> list) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return array.length();
    }
}
