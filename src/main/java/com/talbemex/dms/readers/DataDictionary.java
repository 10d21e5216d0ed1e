package com.talbemex.dms.readers;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values a reader reports with a payload, such as its read region or timing.
 */
public class DataDictionary {
    private final Map<String, Object> map;

    public DataDictionary() {
        this(new HashMap<String, Object>());
    }

    private DataDictionary(Map<String, Object> map) {
        this.map = map;
    }

    public void setValue(String name, Object value) {
        map.put(name, value);
    }

    public Object getValue(String name) {
        return map.get(name);
    }

    public Map<String, Object> getMap() {
        return map;
    }

    public void clear() {
        map.clear();
    }

    public DataDictionary copy() {
        return new DataDictionary(new HashMap<>(map));
    }
}
