package sparse;

/**
 * SparseObjectArray maps integers to Objects. Unlike a normal array of Objects,
 * there can be gaps in the indices. Keys are kept as primitive ints, so they
 * are not auto-boxed.
 *
 * Note that this container keeps its mappings in an array data structure,
 * using a binary search to find keys.
 */
public class SparseObjectArray {
    /**
     * Marks a removed slot, so its key can stay in place until gc compacts the arrays.
     */
    public static final Object DELETED = new Object();
    public boolean needsGc = false;
    public int[] keys;
    public Object[] values;
    public int size;

    public SparseObjectArray() {
        this(10);
    }

    public SparseObjectArray(int initialCapacity) {
        int initialCapacity2 = idealArraySize(initialCapacity);
        this.keys = new int[initialCapacity2];
        this.values = new Object[initialCapacity2];
        this.size = 0;
    }

    /**
     * Returns the index of key, or ~insertionPoint when key is absent. For example, keys {2,5,9}
     * with key 6 return ~2, which is -3.
     */
    public static int binarySearch(int[] a, int start, int len, int key) {
        int high = start + len;
        int low = start - 1;
        while (high - low > 1) {
            int guess = (high + low) >>> 1;
            if (a[guess] < key)
                low = guess;
            else
                high = guess;
        }
        if (high == start + len)
            return ~(start + len);
        else if (a[high] == key)
            return high;
        else
            return ~high;
    }

    /**
     * Picks the smallest 2^i − 12 (i from 4) that fits need. For example, need 40 gives 52.
     */
    public static int idealSize(int need) {
        for (int i = 4; i < 32; i++) {
            if (need <= (1 << i) - 12) {
                return (1 << i) - 12;
            }
        }

        return need;
    }

    public static int idealArraySize(int need) {
        // For example, need 10 gives idealSize(40) = 52, and 52 / 4 = 13, the default capacity.
        return idealSize(need * 4) / 4;
    }

    /**
     * Moves live entries to the front while keeping key order, then shrinks size to the number of
     * live entries.
     */
    public final void gc() {
        int n = this.size;
        int o = 0;
        int[] keys = this.keys;
        Object[] values = this.values;

        for (int i = 0; i < n; ++i) {
            Object val = values[i];
            if (val != DELETED) {
                if (i != o) {
                    keys[o] = keys[i];
                    values[o] = val;
                }

                ++o;
            }
        }

        this.needsGc = false;
        this.size = o;
    }

    /**
     * Gets the Object mapped from the specified key, or <code>null</code>
     * if no such mapping has been made.
     */
    public Object get(int key) {
        return get(key, null);
    }

    /**
     * Gets the Object mapped from the specified key, or the specified Object
     * if no such mapping has been made.
     */
    public Object get(int key, Object valueIfKeyNotFound) {
        int i = binarySearch(this.keys, 0, this.size, key);
        // A DELETED slot counts as not found.
        return i >= 0 && this.values[i] != DELETED ? this.values[i] : valueIfKeyNotFound;
    }

    /**
     * Adds a mapping from the specified key to the specified Object,
     * replacing the previous mapping if there was one.
     */
    public void put(int key, Object value) {
        int i = binarySearch(this.keys, 0, this.size, key);
        if (i >= 0) {
            this.values[i] = value;
        } else {
            int insertAtIndex = ~i;
            // Reusing a DELETED slot at the insertion point keeps keys sorted, because the new key
            // still falls between that slot's neighbours.
            if (insertAtIndex < this.size && this.values[insertAtIndex] == DELETED) {
                this.keys[insertAtIndex] = key;
                this.values[insertAtIndex] = value;
            } else {
                if (this.needsGc && this.size >= this.keys.length) {
                    this.gc();
                    // Compaction moves entries, so the insertion point has to be searched again.
                    insertAtIndex = ~binarySearch(this.keys, 0, this.size, key);
                }

                if (this.size >= this.keys.length) {
                    // For example, a full array of 13 grows to idealArraySize(14) = 116 / 4 = 29.
                    int n = idealArraySize(this.size + 1);
                    int[] nkeys = new int[n];
                    Object[] nvalues = new Object[n];
                    System.arraycopy(this.keys, 0, nkeys, 0, this.keys.length);
                    System.arraycopy(this.values, 0, nvalues, 0, this.values.length);
                    this.keys = nkeys;
                    this.values = nvalues;
                }

                // Shifts the tail right by one to open the slot, keeping the keys sorted.
                if (this.size - insertAtIndex != 0) {
                    System.arraycopy(this.keys, insertAtIndex, this.keys, insertAtIndex + 1, this.size - insertAtIndex);
                    System.arraycopy(this.values, insertAtIndex, this.values, insertAtIndex + 1, this.size - insertAtIndex);
                }

                this.keys[insertAtIndex] = key;
                this.values[insertAtIndex] = value;
                this.size++;
            }
        }
    }
}
