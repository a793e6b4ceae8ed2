package com.belvenix.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide cache of objects built without a config file, such as derived data sources.
 */
public class DataStructCache {

    /**
     * Entries are never removed; a put under an existing id replaces it. A null id or object
     * throws.
     */
    private static final Map<String, Object> objects = new ConcurrentHashMap<String, Object>();

    public static Object getCachedObjectWithNoConfigFile(String id) {
        return objects.get(id);
    }

    public static void addCachedObjectWithNoConfigFile(String id, Object object) {
        objects.put(id, object);
    }
}
