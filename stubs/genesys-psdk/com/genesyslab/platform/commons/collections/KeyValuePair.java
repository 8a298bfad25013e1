// Stand-in for the Genesys Platform SDK (commons.collections.KeyValuePair): one key with a string,
// integer or nested-collection value.
package com.genesyslab.platform.commons.collections;

public class KeyValuePair {
    private final String key;
    private final Object value;

    public KeyValuePair(String key, String value) {
        this(key, (Object) value);
    }

    public KeyValuePair(String key, int value) {
        this(key, (Object) value);
    }

    public KeyValuePair(String key, KeyValueCollection value) {
        this(key, (Object) value);
    }

    KeyValuePair(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getStringKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }

    /** The value as text; null when it is a nested collection. */
    public String getStringValue() {
        return value instanceof KeyValueCollection || value == null ? null : value.toString();
    }

    public int getIntValue() {
        return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    /** The value as a nested collection; null when it is not one. */
    public KeyValueCollection getTKVValue() {
        return value instanceof KeyValueCollection ? (KeyValueCollection) value : null;
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
