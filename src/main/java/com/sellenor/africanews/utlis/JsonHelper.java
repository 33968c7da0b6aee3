/*
 * Converts a JSON object into nested Java collections by recursion: objects become HashMaps,
 * arrays become ArrayLists, and JSON null becomes Java null.
 */
package com.sellenor.africanews.utlis;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns server JSON into plain maps and lists.
 */
public class JsonHelper {

    /** The object under key as a map, or null when there is none. */
    public static Map<String, Object> getMap(JSONObject object, String key) throws JSONException {
        // optJSONObject gives null both when the key is missing and when its value isn't an
        // object, so callers see the same null for either case.
        JSONObject value = object.optJSONObject(key);
        return value == null ? null : toMap(value);
    }

    private static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        // Strings, numbers and booleans pass through exactly as org.json returned them.
        return value == JSONObject.NULL ? null : value;
    }
}
