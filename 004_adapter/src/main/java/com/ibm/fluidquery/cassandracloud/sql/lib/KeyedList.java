/*
 * Combines a list and a map: values keep insertion order, and index maps each key to its position.
 * Replacing a key keeps its place, so positions never shift.
 */
package com.ibm.fluidquery.cassandracloud.sql.lib;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A list whose entries are also found by key; put on an existing key replaces the entry in place.
 */
public class KeyedList {

    private final ArrayList<Object> values = new ArrayList<Object>();
    private final HashMap<String, Integer> index = new HashMap<String, Integer>();

    /**
     * Putting an existing key replaces the value in place: after put a=1, put b=2, put a=3, the
     * size is 2 and position 0 holds 3.
     */
    public void put(String key, Object value) {
        Integer at = index.get(key);
        if (at != null) {
            values.set(at, value);
        } else {
            index.put(key, values.size());
            values.add(value);
        }
    }

    public Object get(int position) {
        return values.get(position);
    }

    /** Returns null when the key is not held. */
    public Object get(String key) {
        Integer at = index.get(key);
        return at == null ? null : values.get(at);
    }

    /**
     * Returns -1 when the key is not held.
     */
    public int indexOf(String key) {
        Integer at = index.get(key);
        return at == null ? -1 : at;
    }

    public int size() {
        return values.size();
    }
}
