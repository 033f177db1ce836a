/*
 * Base for runnables that carry a label and an optional task index; equality, hashing and printing
 * are all built from those two values.
 */
package app.executor;

import java.util.Objects;

import app.core.Preconditions2;

// A runnable that can be associated with a task-index and a task label.
public abstract class TaggedRunnable implements Runnable {
    public final String label;
    public int index = -1;

    /**
     * Takes its label from Preconditions2.callerName(2) instead of an explicit string.
     */
    public TaggedRunnable() {
        this(Preconditions2.callerName(2));
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public TaggedRunnable(String label) {
        this.label = label;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when both label and index match; setIndex also changes the hash, so the index
        // should not change while the object sits in a hash-based collection.
        return ((this == obj) ||
                (obj instanceof TaggedRunnable) && (label.equals(((TaggedRunnable) obj).label))
                && (index == ((TaggedRunnable) obj).index));
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, index);
    }

    @Override
    public String toString() {
        // An index of -1 means unset, and the label prints alone; index 3 with label "fetch"
        // prints "3:fetch".
        String indexPrefix = index == -1 ? "" : index + ":";
        return indexPrefix + label;
    }
}
