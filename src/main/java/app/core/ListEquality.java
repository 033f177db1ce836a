package app.core;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ListEquality {

    /**
     * Sorts both lists in place, so callers see their lists reordered; they must be mutable.
     */
    public static boolean equalsIgnoringOrder(List list1, List list2, Comparator comparator) {
        // Sort both lists with the same comparator so their order does not matter.
        Collections.sort(list1, comparator);
        Collections.sort(list2, comparator);
        return list1.equals(list2);
    }
}
