/*
 * Only string and asset values fit here; the library's DataMap holds many more types.
 */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

/** STAND-IN: the keyed values of a data item (see {@link Wearable}). */
public final class DataMap {
    private final Map<String, Object> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putAsset(String key, Asset value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    public Asset getAsset(String key) {
        Object value = values.get(key);
        return value instanceof Asset ? (Asset) value : null;
    }
}
