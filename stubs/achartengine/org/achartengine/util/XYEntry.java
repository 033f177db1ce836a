package org.achartengine.util;

/*
 * Stand-in for the AChartEngine library (org.achartengine:achartengine 1.2.0), which is not served
 * here: only the members the app calls.
 */

import java.util.Map;

/** One x/y pair taken out of an {@link IndexXYMap}. */
public class XYEntry<K, V> implements Map.Entry<K, V> {
    private final K key;
    private V value;

    public XYEntry(K key, V value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public K getKey() {
        return key;
    }

    @Override
    public V getValue() {
        return value;
    }

    @Override
    public V setValue(V object) {
        V old = value;
        value = object;
        return old;
    }
}
