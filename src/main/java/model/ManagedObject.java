package model;

import java.io.Serializable;

/**
 * An object kept by the object store (an account, the preferences). Managed objects are
 * serializable and cloneable so that a store can hand out copies.
 */
public abstract class ManagedObject implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** Run on the original after a copy is taken for the store; nothing to prepare by default. */
    protected void prepareClone() {
    }
}
