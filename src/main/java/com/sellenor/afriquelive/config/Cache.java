/*
 * Process-wide singleton around one string LruCache; the first getInstance with a non-null context
 * creates both, and before that putString is ignored and getString returns null.
 */
package com.sellenor.afriquelive.config;

import android.content.Context;
import android.util.LruCache;

public class Cache {

    private static Cache instance;
    private static LruCache<Object, Object> lru;           

    private Cache() {
    }

    public static Cache getInstance(Context ctx) {

        if (null == ctx) {            
            return null;
        }

        if (null == instance) {
            instance = new Cache();
            // Default sizeOf counts entries, so the limit is 1024 keys, least recently used
            // evicted first.
            lru = new LruCache<Object, Object>(1024);
        }

        return instance;

    }

    public void putString(String key, String value) {

        if (null == lru) {
            return;            
        }

        lru.put(key, value);

    }

    public String getString(String key) {

        if (null == lru) {
            return null;            
        }

        return (String) lru.get(key);

    }
}
