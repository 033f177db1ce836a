package org.achartengine.util;

/*
 * Stand-in for the AChartEngine library (org.achartengine:achartengine 1.2.0), which is not served
 * here: only the members the app calls.
 */

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * A map sorted by key (x) that can also be read by position, as the library's IndexXYMap: the
 * entries' positions follow the sorted key order.
 */
public class IndexXYMap<K, V> extends TreeMap<K, V> {
    private final List<K> indexList = new ArrayList<K>();

    @Override
    public V put(K key, V value) {
        V old = super.put(key, value);
        if (old == null && !indexList.contains(key)) {
            int at = Collections.binarySearch(keyList(), key, comparatorOrNatural());
            indexList.add(at < 0 ? -at - 1 : at, key);
        }
        return old;
    }

    /** Puts the pair at the given position of the index (the caller keeps the keys sorted). */
    public void put(int index, K key, V value) {
        super.put(key, value);
        indexList.remove(key);
        indexList.add(index, key);
    }

    @Override
    public V remove(Object key) {
        indexList.remove(key);
        return super.remove(key);
    }

    @Override
    public void clear() {
        indexList.clear();
        super.clear();
    }

    public K getXByIndex(int index) {
        return indexList.get(index);
    }

    public V getYByIndex(int index) {
        return get(indexList.get(index));
    }

    /** The position of the key, or a negative number when it is absent. */
    public int getIndexForKey(K key) {
        return indexList.indexOf(key);
    }

    /** Removes the pair at the position and returns it. */
    public XYEntry<K, V> removeByIndex(int index) {
        K key = indexList.remove(index);
        return new XYEntry<K, V>(key, super.remove(key));
    }

    private List<K> keyList() {
        return indexList;
    }

    @SuppressWarnings("unchecked")
    private java.util.Comparator<K> comparatorOrNatural() {
        java.util.Comparator<? super K> c = comparator();
        if (c != null) {
            return (java.util.Comparator<K>) c;
        }
        return (a, b) -> ((Comparable<K>) a).compareTo(b);
    }
}
