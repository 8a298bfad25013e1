// Stand-in for the Genesys Platform SDK (commons.collections.KeyValueCollection): an ordered list of
// key/value pairs (user data, extensions, reasons, annexes and options).
package com.genesyslab.platform.commons.collections;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KeyValueCollection implements Iterable<Object> {
    private final List<KeyValuePair> pairs = new ArrayList<>();

    public void add(KeyValuePair pair) {
        pairs.add(pair);
    }

    public void addPair(KeyValuePair pair) {
        pairs.add(pair);
    }

    public void addString(String key, String value) {
        pairs.add(new KeyValuePair(key, value));
    }

    public void addInt(String key, int value) {
        pairs.add(new KeyValuePair(key, value));
    }

    public void addList(String key, KeyValueCollection value) {
        pairs.add(new KeyValuePair(key, value));
    }

    /** Adds a string, number or collection value; anything else is added as its text. */
    public void addObject(String key, Object value) {
        if (value instanceof Number) {
            addInt(key, ((Number) value).intValue());
        } else if (value instanceof KeyValueCollection) {
            addList(key, (KeyValueCollection) value);
        } else {
            addString(key, value == null ? null : value.toString());
        }
    }

    public KeyValuePair getPair(String key) {
        for (KeyValuePair pair : pairs) {
            if (pair.getStringKey().equals(key)) {
                return pair;
            }
        }
        return null;
    }

    public boolean containsKey(String key) {
        return getPair(key) != null;
    }

    public String getString(String key) {
        KeyValuePair pair = getPair(key);
        return pair == null ? null : pair.getStringValue();
    }

    public Integer getInt(String key) {
        KeyValuePair pair = getPair(key);
        return pair == null ? null : pair.getIntValue();
    }

    public KeyValueCollection getList(String key) {
        KeyValuePair pair = getPair(key);
        return pair == null ? null : pair.getTKVValue();
    }

    /** Removes every pair with this key. */
    public void remove(String key) {
        pairs.removeIf(pair -> pair.getStringKey().equals(key));
    }

    public int size() {
        return pairs.size();
    }

    public int length() {
        return pairs.size();
    }

    @Override
    public Iterator<Object> iterator() {
        return new ArrayList<Object>(pairs).iterator();
    }

    @Override
    public String toString() {
        return pairs.toString();
    }
}
